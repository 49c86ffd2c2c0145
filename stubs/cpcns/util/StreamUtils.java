/* Stand-in for the maker's cpcns.util (not served by any registry): only the members this project calls, handed on to commons-io. */
package cpcns.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {
	/**
	 * 把流写入文件，流不关闭
	 */
	public static void store(InputStream is, File file) throws IOException{
		org.apache.commons.io.FileUtils.copyToFile(is, file);
	}
}
