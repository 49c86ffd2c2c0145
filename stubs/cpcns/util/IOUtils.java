/* Stand-in for the maker's cpcns.util (not served by any registry): only the members this project calls, handed on to commons-io. */
package cpcns.util;

import java.io.Closeable;

public class IOUtils {
	public static void closeQuietly(Closeable closeable){
		org.apache.commons.io.IOUtils.closeQuietly(closeable);
	}
}
