/* Stand-in for the maker's cpcns.util (not served by any registry): only the members this project calls, handed on to commons-codec. */
package cpcns.util;

import org.apache.commons.codec.DecoderException;

public class Hex {
	public static String encodeHexString(byte[] data){
		return org.apache.commons.codec.binary.Hex.encodeHexString(data);
	}

	public static byte[] decodeHexString(String data){
		try {
			return org.apache.commons.codec.binary.Hex.decodeHex(data);
		} catch (DecoderException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}
}
