// Stand-in for the central server's FileConstants: the folders below PureUtils.rootDir.
package com.adventnet.nms.util;

public class FileConstants {

	public static final String REMOTE_PROBE_INSTALL_DIR = PureUtils.rootDir + "RemoteProbeInstall/";
	public static final String REMOTE_PROBE_INSTALL_CONF_DIR = PureUtils.rootDir + "conf/RemoteProbeInstall/";
	public static final String BLOG_DIR = PureUtils.rootDir + "blog/";
}
