// Stand-in for the central server, which hosts this module: it plays the central's part at startup
// and before one deployment. Arguments: the OS, then the Windows template name (for Linux, the
// architecture).
package com.me.opmanager.itomee.rd.noc;

import com.me.opmanager.itomee.rd.fw.RemoteDeploymentUtil;

import java.sql.Connection;
import java.sql.Statement;

public class CentralStart {

	public static void main(String[] args) throws Exception {
		try (Connection con = RemoteDeploymentUtil.getConnection(); Statement st = con.createStatement()) {
			st.execute("CREATE TABLE IF NOT EXISTS RegionalServerInfo (NAME VARCHAR(255))"); // No I18N
		}
		ProbeDeploymentUtil.performStartupOperations();

		String os = args.length > 0 ? args[0] : "windows"; // No I18N
		String second = args.length > 1 ? args[1] : null;
		boolean isWindows = "windows".equalsIgnoreCase(os); // No I18N
		System.out.println("Installer: " + (isWindows ? ProbeDeploymentUtil.getWindowsInstallerFileName(null) : ProbeDeploymentUtil.getLinuxInstallerFileName(second))); // No I18N
		boolean valid = new ProbeDeploymentValidation().validateDeploymentAssets(new ProbeDeploymentRequest(os, second));
		System.out.println("Deployment assets valid: " + valid); // No I18N
	}
}
