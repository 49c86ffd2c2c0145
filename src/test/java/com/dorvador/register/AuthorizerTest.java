/*
 * Checks Authorizer's framing, signature and licence rules using the tests' own keys from
 * TestLicences. writeData and readData must round-trip arbitrary byte segments, and reading from a
 * null stream gives null. The five-argument verify accepts a signature only for the data it was
 * made over and only against the issuing CA. The two-argument verify refuses licences built here
 * for both versions, and a version segment it does not know raises UnsupportedOperationException.
 */
package com.dorvador.register;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.KeyStore;

import org.junit.Test;

public class AuthorizerTest {
	private static InputStream cer(KeyStore ks, String alias) throws Exception{
		return new ByteArrayInputStream(ks.getCertificate(alias).getEncoded());
	}

	@Test
	public void writeDataThenReadDataGivesTheSegmentsBack() throws Exception{
		// The segments mix UTF-8 text, bytes including the negative value -1, and a 300-byte block
		// longer than 255, so the framing must keep every length and byte value.
		byte[][] data = {"v2".getBytes("UTF-8"), {0, 1, 2, -1}, new byte[300]};
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		Authorizer.writeData(os, data);
		assertArrayEquals(data, Authorizer.readData(new ByteArrayInputStream(os.toByteArray())));
		// A null stream yields null rather than throwing.
		assertNull(Authorizer.readData(null));
	}

	@Test
	public void signatureVerifiesOnlyForItsDataAndTheIssuingCa() throws Exception{
		KeyStore ks = TestLicences.store();
		// parts returns version, signed data, signature and the issued certificate, so indexes 1
		// to 3 feed verify.
		byte[][] p = TestLicences.parts(Authorizer.V1, "CODE");
		String algorithm = Authorizer.algorithm(Authorizer.V1);
		assertTrue(Authorizer.verify(p[1], p[2], p[3], algorithm, cer(ks, "ca")));
		assertFalse(Authorizer.verify("OTHER".getBytes("UTF-8"), p[2], p[3], algorithm, cer(ks, "ca")));
		// Passing the issued certificate itself in place of the CA fails, so verify needs the
		// issuer, not merely a certificate matching the signature.
		assertFalse(Authorizer.verify(p[1], p[2], p[3], algorithm, cer(ks, "key")));
	}

	@Test
	public void licencesAreRefusedWithoutTheIssuersCertificates() throws Exception{
		byte[] code = Authorizer.code().getBytes("UTF-8");
		for(String v : new String[]{Authorizer.V1, Authorizer.V2}){
			byte[] lic = TestLicences.licence(v, Authorizer.code());
			// Even data equal to this machine's code is refused, because only the five-argument
			// verify is handed the test CA.
			assertFalse(v, Authorizer.verify(code, new ByteArrayInputStream(lic)));
			assertFalse(v, Authorizer.verify("OTHER".getBytes("UTF-8"), new ByteArrayInputStream(lic)));
		}
	}

	@Test(expected = UnsupportedOperationException.class)
	public void unknownVersionThrows() throws Exception{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// Two segments, an unrecognised version followed by the code; verify must throw instead of
		// returning false.
		Authorizer.writeData(os, "v3".getBytes("UTF-8"), Authorizer.code().getBytes("UTF-8"));
		Authorizer.verify(Authorizer.code().getBytes("UTF-8"), new ByteArrayInputStream(os.toByteArray()));
	}
}
