// Stand-in for the central server's PureUtils: rootDir is the setting central.home (default: the
// working directory).
package com.adventnet.nms.util;

import java.io.File;

public class PureUtils {

	public static String rootDir = new File(System.getProperty("central.home", ".")).getAbsolutePath() + File.separator;
}
