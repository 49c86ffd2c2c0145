package com.dorvador.register;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;

/**
 * The tests' own CA (alias ca) and a key it issued (alias key), in src/test/resources/test.p12,
 * and licences signed with that key. The CA is only handed to Authorizer's public verify call.
 */
public class TestLicences {
	public static KeyStore store() throws Exception{
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try(InputStream is = TestLicences.class.getResourceAsStream("/test.p12")){
			ks.load(is, "changeit".toCharArray());
		}
		return ks;
	}

	/** 版本, 签名的数据 (v1: 机器码; v2: 以机器码开头的数据), 签名, 证书 */
	public static byte[][] parts(String v, String code) throws Exception{
		KeyStore ks = store();
		byte[] src = code.getBytes("UTF-8");
		// v2 signs the code and "user" packed with writeData; v1 signs the code bytes alone.
		if(Authorizer.V2.equals(v)){
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			Authorizer.writeData(os, src, "user".getBytes("UTF-8"));
			src = os.toByteArray();
		}
		// Signed by key, not ca, and carries key's certificate, so verifying needs the CA as
		// issuer.
		byte[] sig = Authorizer.sign(src, (PrivateKey)ks.getKey("key", "changeit".toCharArray()), v);
		return new byte[][]{v.getBytes("UTF-8"), src, sig, ks.getCertificate("key").getEncoded()};
	}

	public static byte[] licence(String v, String code) throws Exception{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// The four parts packed as readData reads them back.
		Authorizer.writeData(os, parts(v, code));
		return os.toByteArray();
	}
}
