// Stand-in for the central server's NmsUtil: the product flags and the fresh-start flag come from
// the settings of the same names.
package com.adventnet.nms.util;

public class NmsUtil {

	public static boolean isOPMCentral = Boolean.getBoolean("isOPMCentral");
	public static boolean isOPMPlusCentral = Boolean.getBoolean("isOPMPlusCentral");
	public static boolean isNCMCentral = Boolean.getBoolean("isNCMCentral");
	public static boolean isOPMCentral_OR_OPMPlusCentral = isOPMCentral || isOPMPlusCentral;

	public static boolean isFreshStart() {
		return Boolean.getBoolean("isFreshStart");
	}
}
