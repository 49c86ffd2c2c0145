/*
 * Runs the real web.xml in an embedded Jetty on loopback, using a temporary folder as the web app
 * base. It then calls /check with a plain GET, a multipart upload of a V2 licence and a raw
 * octet-stream body. Each call must answer "false", and the refused upload must not be written
 * under WEB-INF/license. A final check runs CheckServlet's static check on the same servlet
 * context.
 */
package com.dorvador.register.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dorvador.register.Authorizer;
import com.dorvador.register.TestLicences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CheckServletTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String call(URL url, String type, byte[] body) throws Exception{
		HttpURLConnection c = (HttpURLConnection)url.openConnection();
		// Without a body the request stays a GET; with one it is sent with the given content type.
		if(body != null){
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", type);
			try(OutputStream os = c.getOutputStream()){
				os.write(body);
			}
		}
		try(Scanner s = new Scanner(c.getInputStream(), "UTF-8")){
			// The \A delimiter makes the whole response body one token.
			return s.useDelimiter("\\A").next();
		}
	}

	@Test
	public void webAppServesTheLicenceStatusAndRefusesUploads() throws Exception{
		File base = tmp.newFolder();
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		// No port is set, so Jetty picks a free one, read back after start.
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		WebAppContext app = new WebAppContext(base.getPath(), "/");
		app.setDescriptor("src/main/webapp/WEB-INF/web.xml");
		// The web app loads classes from the test classpath first, so the servlet sees the same
		// Authorizer and machine code as the test.
		app.setParentLoaderPriority(true);
		server.setHandler(app);
		server.start();
		try {
			URL url = new URL("http://127.0.0.1:"+connector.getLocalPort()+"/check");
			assertEquals("false", call(url, null, null));
			byte[] lic = TestLicences.licence(Authorizer.V2, Authorizer.code());
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// A hand-built multipart body with boundary b and a file field named file.
			body.write(("--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"my.lic\"\r\n"
					+"Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			body.write(lic);
			body.write("\r\n--b--\r\n".getBytes("UTF-8"));
			assertEquals("false", call(url, "multipart/form-data; boundary=b", body.toByteArray()));
			// A refused upload leaves no licence file behind.
			assertFalse(new File(base, "WEB-INF/license/.lic").exists());
			assertEquals("false", call(url, "application/octet-stream", lic));
			assertFalse(CheckServlet.check(app.getServletContext()));
		} finally {
			server.stop();
		}
	}
}
