/*
 * Recomputes the expected machine code and requires MachineCode, Authorizer and Coder to return
 * it. The expected value is the MD5 of the raw hardware addresses of every non-loopback interface
 * that has a hardware address and at least one bound IP address, taken in enumeration order. It is
 * written as uppercase hex, or a fixed code when no interface qualifies.
 */
package com.dorvador.register;

import static org.junit.Assert.assertEquals;

import com.dorvador.register.web.Coder;

import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.codec.binary.Hex;
import org.junit.Test;

public class MachineCodeTest {
	@Test
	public void codeIsTheMd5OfTheMacsInUse() throws Exception{
		// LinkedHashSet drops repeated addresses but keeps enumeration order, which the digest
		// depends on.
		Set<String> macs = new LinkedHashSet<String>();
		for(NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())){
			if(!ni.isLoopback() && ni.getHardwareAddress() != null && ni.getInetAddresses().hasMoreElements()){
				macs.add(Hex.encodeHexString(ni.getHardwareAddress()));
			}
		}
		String expected = "0000-0000-0000-0000";
		if(!macs.isEmpty()){
			MessageDigest md = MessageDigest.getInstance("MD5");
			for(String mac : macs){
				// Hex text is decoded back so the digest covers raw address bytes, not their text.
				md.update(Hex.decodeHex(mac));
			}
			// 16 digest bytes become 32 uppercase hex characters.
			expected = Hex.encodeHexString(md.digest()).toUpperCase();
		}
		assertEquals(expected, MachineCode.code());
		assertEquals(expected, Authorizer.code());
		assertEquals(expected, new Coder().code());
	}
}
