/* Stand-in for the maker's cpcns.util (not served by any registry): only the members this project calls, read from os.name and os.arch. */
package cpcns.util;

import java.util.Locale;

public class OS {
	private static final String NAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
	private static final String ARCH = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);

	public static boolean isWindows(){
		return NAME.startsWith("windows");
	}

	public static boolean isLinux(){
		return NAME.startsWith("linux");
	}

	public static boolean isArm(){
		return ARCH.startsWith("arm") || ARCH.startsWith("aarch64");
	}

	public static boolean isMips(){
		return ARCH.startsWith("mips");
	}

	/**
	 * 64位的架构
	 */
	public static boolean isX64(){
		return ARCH.contains("64");
	}
}
