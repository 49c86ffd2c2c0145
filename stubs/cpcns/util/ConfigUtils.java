/* Stand-in for the maker's cpcns.util (not served by any registry): only the members this project calls. */
package cpcns.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class ConfigUtils {
	/**
	 * 读取类旁边的配置文件
	 * @param required 为false时文件可以不存在，返回空的配置
	 */
	public static Properties load(Class<?> type, String name, boolean required){
		Properties p = new Properties();
		InputStream is = type.getResourceAsStream(name);
		if(is == null){
			if(required){
				throw new IllegalStateException("Not found "+name);
			}
			return p;
		}
		try {
			p.load(is);
			return p;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}finally{
			IOUtils.closeQuietly(is);
		}
	}

	public static boolean booleanValue(Properties p, String key, boolean def){
		String value = p.getProperty(key);
		return value == null ? def : Boolean.parseBoolean(value.trim());
	}
}
