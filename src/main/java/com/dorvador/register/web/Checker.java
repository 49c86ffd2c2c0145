/*
 * Binds license bytes to the current machine by checking them through Authorizer against Coder's
 * machine code, and keeps the file ".lic" in a given folder in step with the result. Valid bytes
 * overwrite that file and an invalid stored file is deleted, so the file only stays in place while
 * its content passes the check.
 */
package com.dorvador.register.web;

import com.dorvador.register.Authorizer;

import cpcns.util.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Checker {
	private static Log log = LogFactory.getLog(Checker.class);
	private static final String LIC = ".lic";
	private File license;
	private Coder coder;
	
	public Checker(File dir){
		this(dir, new Coder());
	}
	
	public Checker(File dir, Coder coder){
		this.license = license(dir);
		// A null coder is replaced with a default one.
		this.coder = coder != null ? coder : new Coder();
	}
	
	private File license(File dir){
		if(!dir.exists()){
			dir.mkdirs();
		}
		return new File(dir, LIC);
	}
	
	/**
	 * 检查lic
	 * @param dir
	 * @return
	 */
	public static boolean check(File dir){
		File file = new File(dir, LIC);
		if(!file.exists()){
			return false;
		}
		byte[] b = null;
		try {
			b = FileUtils.readFileToByteArray(file);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
		// A read error leaves b null, which gives false; valid bytes are rewritten to the same
		// file.
		return new Checker(file.getParentFile()).check(b);
	}
	
	public boolean check() throws IOException{
		boolean ret = false;
		if(license.exists()){
			byte[] b = FileUtils.readFileToByteArray(license);
			ret = check(b);
			// Deleting an invalid license makes later checks return false until a valid one is
			// uploaded.
			if(!ret){
				FileUtils.deleteQuietly(license);
			}
		}
		return ret;
	}
	
	public boolean check(byte[] lic){
		if(lic == null || lic.length == 0){
			return false;
		}
		String code = coder.code();
		try {
			// The machine code's UTF-8 bytes must equal the code bytes carried in the license
			// payload.
			boolean b = Authorizer.verify(code.getBytes("UTF-8"), new ByteArrayInputStream(lic));
			if(b){
				FileUtils.writeByteArrayToFile(license, lic);
			}
			return b;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return false;
		}
	}
	
	/**
	 * Returns the stored license's segments [version, payload, signature, certificate] if it is
	 * valid, else null.
	 */
	public byte[][] license() throws IOException {
		if(check()){
			byte[] b = FileUtils.readFileToByteArray(license);
			if(b != null){
				return Authorizer.readData(new ByteArrayInputStream(b));
			}
		}
		return null;
	}
}
