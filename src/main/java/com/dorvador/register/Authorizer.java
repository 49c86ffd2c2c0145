/*
 * Checks and creates signed license blobs that are bound to a machine code. A blob is a run of
 * length-prefixed byte segments, written by writeData and read by readData, in the order version,
 * payload, signature, signer certificate. verify picks a handler by the version segment. The
 * handler compares the payload's machine code with the expected bytes, checks the signature with
 * the embedded certificate's public key, then checks that certificate against a CA certificate
 * loaded from a class resource named after the version (for example "v1.cer"). The static
 * algorithm map is shared by signing and checking.
 */
package com.dorvador.register;

import cpcns.util.FileUtils;
import cpcns.util.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Authorizer {
	private static Log log = LogFactory.getLog(Authorizer.class);
	public static final String CER = ".cer";
	public static final String V1 = "v1";//使用SHA1
	public static final String V2 = "v2";
	/**
	 * Maps a version tag to a Signature algorithm name; both versions use the same algorithm and
	 * differ only in payload layout (see doV1 and doV2) and in which CA resource is used.
	 */
	protected static Map<String,String> algorithms = new HashMap<String,String>();
	static{
		algorithms.put(V1, "SHA1withRSA");
		algorithms.put(V2, "SHA1withRSA");
	}
	/**
	 * 获取机器码
	 * @return
	 */
	public static String code(){
		return MachineCode.code();
	}
	/**
	 * 根据版本号获取算法
	 * @param v
	 * @return
	 */
	public static String algorithm(String v){
		// Besides null, an unknown version also yields null, from the map lookup.
		if(v == null){
			return v;
		}
		return algorithms.get(v);
	}
	/**
	 * 校验
	 * @param src 已知的数据
	 * @param data 包含的数据
	 * @return
	 * @throws IOException
	 */
	public static boolean verify(byte[] src, InputStream data) throws IOException{
		// Expected segments: [0] version, [1] payload, [2] signature, [3] certificate.
		byte[][] ret = readData(data);					//读取数据的字节数据到lsit中
		String v = new String(ret[0], "UTF-8");			//第一段数据为版本号
		// An unknown version throws rather than returning false; Checker.check(byte[]) catches it
		// and reports false.
		if(!algorithms.containsKey(v)){
			throw new UnsupportedOperationException("Unkown version "+v);
		}
		if(V1.equals(v)){
			return doV1(src, ret, v);
		}else if(V2.equals(v)){
			return doV2(src, ret, v);
		}
		return false;
	}
	
	/**
	 * In v1 the payload segment is the raw machine code, so the signature covers exactly those
	 * bytes.
	 */
	private static boolean doV1(byte[] src, byte[][] ret, String v){
		byte[] code = ret[1];
		if(Arrays.equals(src, code)){
			byte[] result = ret[2];
			byte[] cer = ret[3];
			return verify(code, result, cer, algorithm(v), Authorizer.class.getResourceAsStream(V1+CER));
		}
		return false;
	}
	
	/**
	 * In v2 the payload is itself a length-prefixed blob whose first segment is the machine code,
	 * so more fields can travel with it; the signature covers the whole nested payload.
	 */
	private static boolean doV2(byte[] src, byte[][] ret, String v) throws IOException{
		byte[] source = ret[1];
		byte[][] data = readData(new ByteArrayInputStream(source));
		byte[] code = data[0];
		if(Arrays.equals(src, code)){
			byte[] result = ret[2];
			byte[] cer = ret[3];
			return verify(source, result, cer, algorithm(v), Authorizer.class.getResourceAsStream(V2+CER));
		}
		return false;
	}
	/**
	 * 校验
	 * @param src 源
	 * @param ret 签名信息
	 * @param cer 证书信息
	 * @param algorithm 
	 * @param CACer CA的证书信息
	 * @return
	 */
	public static boolean verify(byte[] src, byte[] ret, byte[] cer, String algorithm, InputStream CACer){
		// Two steps must both pass: the signature against the leaf certificate's key, then the
		// leaf certificate against the CA key; any exception (bad certificate, unknown algorithm,
		// missing CA resource) is logged and gives false.
		try {
			X509Certificate x509 = load(new ByteArrayInputStream(cer));
			Signature sig = Signature.getInstance(algorithm);
			sig.initVerify(x509.getPublicKey());
			sig.update(src);
			if(!sig.verify(ret)){
				return false;
			}
			// puk returns null when the CA certificate cannot be loaded; the failure this causes
			// inside verify(X509Certificate, PublicKey) is caught there and gives false.
			return verify(x509, puk(CACer));
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return false;
		}
	}
	
	/**
	 * A SignatureException means the certificate was not signed by this key and gives false
	 * without a log entry; any other failure is logged first.
	 */
	private static boolean verify(X509Certificate cer, PublicKey puk){
		try {
			cer.verify(puk);
			return true;
		} catch (SignatureException e) {
			return false;
		}catch (Exception e) {
			log.error(e.getMessage(), e);
			return false;
		}
	}
	/**
	 * 签名
	 * @param data
	 * @param pik 私钥
	 * @param v
	 * @return
	 */
	public static byte[] sign(byte[] data, PrivateKey pik, String v){
		// Returns null if signing fails, for example for an unknown version.
		return sign(pik, data, algorithm(v));
	}
	
	protected static byte[] sign(PrivateKey pik,byte[] data, String algorithm){
		try {
			Signature signature = Signature.getInstance(algorithm);
			signature.initSign(pik);
			signature.update(data);
			return signature.sign();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}
	/**
	 * 读取数据
	 * @param data
	 * @return
	 * @throws IOException
	 */
	public static byte[][] readData(InputStream data) throws IOException{
		// A null stream gives null, not an empty array.
		if(data == null){
			return null;
		}
		DataInputStream dis = new DataInputStream(data);//二进制流
		ArrayList<byte[]> list = new ArrayList<byte[]>();
		try {
			// Ends when readInt hits the end of the stream (an EOFException, caught below) or when
			// read returns -1; e.g. bytes 00 00 00 02 76 31 give one segment "v1".
			while(true){
				int l = dis.readInt();
				byte[] b = new byte[l];
				int ret = dis.read(b, 0, l);
				if(ret == -1){
					break;
				}
				list.add(b);
			}
		} catch (IOException e) {
			//读到流末尾时结束
		}
		return list.toArray(new byte[list.size()][]);
	}
	/**
	 * 写入数据
	 * @param os
	 * @param data
	 * @throws IOException
	 */
	public static void writeData(OutputStream os, byte[]... data) throws IOException{
		DataOutputStream dos = new DataOutputStream(os);//二进制流
		try{
			// Each segment is a 4-byte big-endian length followed by its bytes, the layout
			// readData expects.
			for(byte[] b : data){
				dos.writeInt(b.length);
				dos.write(b);
			}
		}finally{
			// Closing the DataOutputStream also closes os, so the caller cannot write to it
			// afterwards.
			IOUtils.closeQuietly(dos);
		}
	}
	
	/**
	 * The stream is closed in every case; null is returned if parsing fails.
	 */
	private static PublicKey puk(InputStream x509){
		try {
			X509Certificate cer = load(x509);
			return cer.getPublicKey();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return null;
		}finally{
			IOUtils.closeQuietly(x509);
		}
	}
	
	/**
	 * Closes the given stream after parsing, even when parsing fails.
	 */
	public static X509Certificate load(InputStream cer) throws Exception {
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			Certificate c = cf.generateCertificate(cer);
			return (X509Certificate) c;
		} finally {
			IOUtils.closeQuietly(cer);
		}
	}

	public static void main(String[] args) {
		try {
			System.out.println(verify("CCC".getBytes(), FileUtils.openInputStream(new File("D:/p12/custom/out"))));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
