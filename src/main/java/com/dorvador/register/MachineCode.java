/*
 * Works out a machine identifier and caches it. The static initializer reads code.properties; when
 * its "native" flag is set (default true) it copies a platform-specific native library out of the
 * class resources into a temp file and loads it. code() tries the native method first, then an MD5
 * digest of the network MAC addresses, then a fixed default, and stores the result in the
 * singleton's field. Because code() is synchronized, concurrent first calls compute the value
 * once.
 */
package com.dorvador.register;

import cpcns.util.ConfigUtils;
import cpcns.util.Hex;
import cpcns.util.IOUtils;
import cpcns.util.OS;
import cpcns.util.StreamUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MachineCode {
	private static Log log = LogFactory.getLog(MachineCode.class);
	private static MachineCode instance = new MachineCode();
	private String code;
	/**
	 * Set only by the static initializer; it also gates the native attempt in code().
	 */
	private static boolean useNative;
	//加载配置文件和本地库
	static{
		Properties p = ConfigUtils.load(MachineCode.class, "code.properties", false);
		useNative = ConfigUtils.booleanValue(p, "native", true);
		//使用本地方法的标志，如果使用获取机器码的方法
		if(useNative){
			load();
		}
	}
	
	/**
	 * 加载dll或so
 	 */
	private static void load(){
		try {
			String os = null;
			// Picks the resource path, e.g. 64-bit Windows gives "lib/win/b64/mcode" with a ".dll"
			// temp suffix; mips and arm are tested before linux, so a Linux ARM host uses the arm
			// folder.
			String bit = OS.isX64()?"b64":"b32";
			String suffix = "so";//后缀名
			if(OS.isWindows()){
				os = "win";
				suffix = "dll";
			}else if(OS.isMips()){
				os = "mips";
			}else if(OS.isArm()){
				os = "arm";
			}else if(OS.isLinux()){
				os = "linux";
			}
			// On an unrecognized OS nothing is loaded, so the native call later fails and code()
			// falls back to MAC addresses.
			if(os == null){
				log.warn("Unkown os:"+System.getProperty("os.name")+", arch:"+System.getProperty("os.arch"));
			}else{
				if(log.isDebugEnabled()){
					log.debug("OS is "+os+" "+bit);
				}
				String name = "lib/"+os+"/"+bit+"/mcode";
				InputStream is = MachineCode.class.getResourceAsStream(name);
				if(is != null){	
					File file = extract(is, suffix);//释放到临时文件
					System.load(file.getAbsolutePath());//加载本地库
				}
			}
		} catch (Throwable e) {
			log.error(e.getMessage());
		}
	}
	
	/**
	 * The temp file is removed at JVM exit; on an IO error null is returned, and load's Throwable
	 * catch then logs the failure of file.getAbsolutePath().
	 */
	private static File extract(InputStream is, String suffix){
		try {
			File file = File.createTempFile("mc_", "."+suffix);
			StreamUtils.store(is, file);
			file.deleteOnExit();
			return file;
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			return null;
		}finally{
			IOUtils.closeQuietly(is);
		}
	}
	
	/**
	 * 获取机器码
	 * @return
	 */
	public static synchronized String code(){
		String code = instance.code;
		// Only the first call computes a value; later calls return the cached one.
		if(code == null){
			if(useNative){
				try {
					if(log.isDebugEnabled()){
						log.debug("Get machine code using native...");
					}
					code = instance.Code();
					instance.code = code;
				} catch (Throwable e) {
					log.error("Native error : "+e.getMessage());
				}
			}
			if(code == null || code.trim().length() == 0){
				try {
					if(log.isDebugEnabled()){
						log.debug("Get machine code using MAC...");
					}
					code = instance.mac();
					instance.code = code;
				} catch (Exception e) {
					log.error("MAC error : "+e.getMessage());
				}
			}
			// Reached when both native and MAC methods give null or blank.
			if(code == null || code.trim().length() == 0){
				log.warn("Return default code");
				code = "0000-0000-0000-0000";
				instance.code = code;
			}
			if(log.isInfoEnabled()){
				log.info("Machine code is : "+code);
			}
		}
		return code;
	}
	
	/**
	 * Uses non-loopback interfaces that have a hardware address and at least one bound address.
	 * The LinkedHashSet drops duplicate MACs and keeps enumeration order, which the digest depends
	 * on. The result is the MD5 of the raw MAC bytes as 32 uppercase hex characters; with no
	 * usable interface it returns null.
	 */
	private String mac() throws Exception{
		Set<String> macs = new LinkedHashSet<String>();
		Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
		while(nis.hasMoreElements()){
			NetworkInterface ni = nis.nextElement();
			if(ni.isLoopback()){
				continue;
			}
			byte[] mac = ni.getHardwareAddress();
			if(mac == null){
				continue;
			}
			//判断是否有IP地址
			boolean use = false;
			Enumeration<InetAddress> ias = ni.getInetAddresses();
			while(ias.hasMoreElements()){
				String ip = ias.nextElement().getHostAddress();
				if(ip == null){
					continue;
				}
				if(log.isDebugEnabled()){
					log.debug("Find IP : "+ip);
				}
				use = true;
				break;
			}
			if(use){
				macs.add(Hex.encodeHexString(mac));
			}
		}
		if(macs.isEmpty()){
			log.warn("Not found any valied mac");
			return null;
		}
		
		MessageDigest md = MessageDigest.getInstance("MD5");//生成信息摘要
		for(String mac : macs){
			md.update(Hex.decodeHexString(mac));//添加摘要数据
		}
		byte[] b = md.digest();
		return Hex.encodeHexString(b).toUpperCase();
	}
	
	/**
	 * Implemented by the library loaded in load().
	 */
	private native String Code();
	
	public static void main(String[] args) {
		System.out.println(code());
	}
}
