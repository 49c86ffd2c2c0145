/* Stand-in for the maker's cpcns.util (not served by any registry): only the members this project calls, handed on to commons-io. */
package cpcns.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileUtils {
	public static FileInputStream openInputStream(File file) throws IOException{
		return org.apache.commons.io.FileUtils.openInputStream(file);
	}

	public static byte[] readFileToByteArray(File file) throws IOException{
		return org.apache.commons.io.FileUtils.readFileToByteArray(file);
	}

	public static void writeByteArrayToFile(File file, byte[] data) throws IOException{
		org.apache.commons.io.FileUtils.writeByteArrayToFile(file, data);
	}

	public static boolean deleteQuietly(File file){
		return org.apache.commons.io.FileUtils.deleteQuietly(file);
	}
}
