/*
 * Checks the file names, URL, ports, folders and support details that ProbeDeploymentUtil derives
 * from the product flags, the central's settings and the customerInfo file. setUp clears every
 * product flag, so each test begins with no product set, and tearDown removes the port settings.
 */
package com.me.opmanager.itomee.rd.noc;

import static com.me.opmanager.itomee.rd.noc.ProbeDeploymentUtil.*;
import static org.junit.Assert.*;

import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ProbeDeploymentUtilTest {

	@Before
	public void setUp() {
		NmsUtil.isOPMCentral = NmsUtil.isOPMPlusCentral = NmsUtil.isNCMCentral = NmsUtil.isOPMCentral_OR_OPMPlusCentral = false;
	}

	@After
	public void tearDown() {
		System.clearProperty("central.httpsPort");
		System.clearProperty("central.httpPort");
	}

	@Test
	public void installerFileNamesFollowProductAndArchitecture() {
		// With no flag set, the Windows name ignores the architecture, and "ARM" in any letter
		// case selects the ARM Linux installer.
		assertEquals("ManageEngine_OpManager_Probe_64bit.exe", getWindowsInstallerFileName("arm"));
		assertEquals("ManageEngine_OpManager_Probe_ARM_64bit.bin", getLinuxInstallerFileName("ARM"));
		NmsUtil.isOPMPlusCentral = true;
		assertEquals("ManageEngine_OpManager_Nexus_Probe_64bit.exe", getWindowsInstallerFileName(null));
		// With isOPMPlusCentral set, the ARM Linux name differs from the other Nexus names, and
		// "aarch64" is expected to count as not ARM.
		assertEquals("ManageEngine_OpManager_Plus_Probe_ARM_64bit.bin", getLinuxInstallerFileName("Arm"));
		assertEquals("ManageEngine_OpManager_Nexus_Probe_64bit.bin", getLinuxInstallerFileName("aarch64"));
		NmsUtil.isOPMPlusCentral = false;
		NmsUtil.isNCMCentral = true;
		assertEquals("ManageEngine_NCM_Probe_64bit.exe", getWindowsInstallerFileName("x64"));
		assertEquals("ManageEngine_NCM_Probe_64bit.bin", getLinuxInstallerFileName(null));
	}

	@Test
	public void defaultCentralUrlTakesHttpsThenHttpThen8060() {
		// The web server ports come from the settings central.httpsPort and central.httpPort, and
		// removing them one at a time shows the order in which they are tried; only the host part
		// is matched loosely.
		System.setProperty("central.httpsPort", "9443");
		System.setProperty("central.httpPort", "9080");
		assertTrue(getDefaultCentralURL().matches("https://.+:9443"));
		System.clearProperty("central.httpsPort");
		assertTrue(getDefaultCentralURL().matches("http://.+:9080"));
		System.clearProperty("central.httpPort");
		assertTrue(getDefaultCentralURL().matches("http://.+:8060"));
	}

	@Test
	public void defaultPorts() {
		assertEquals(Map.of("httpsPort", 8061, "httpPort", 8060), getDefaultPortDetails());
	}

	@Test
	public void defaultDirectoriesFollowProduct() {
		assertEquals("C:\\Program Files\\ManageEngine\\OpManagerProbe", getDefaultWindowsDirectory());
		NmsUtil.isOPMPlusCentral = true;
		assertEquals("/opt/ManageEngine/OpManagerNexus_Probe", getDefaultLinuxDirectory());
		NmsUtil.isOPMPlusCentral = false;
		NmsUtil.isNCMCentral = true;
		assertEquals("C:\\Program Files\\ManageEngine\\NCMProbe", getDefaultWindowsDirectory());
	}

	@Test
	public void supportInfoIsReadFromCustomerInfo() throws Exception {
		File customerInfo = new File(FileConstants.BLOG_DIR, "customerInfo.txt");
		customerInfo.delete();
		assertNull(getDefaultSupportInfo());
		customerInfo.getParentFile().mkdirs();
		// The line without '=' is dropped, so only two entries are expected in the map.
		Files.writeString(customerInfo.toPath(), "name=Acme\nphone\nemail=help@acme.test\n");
		assertEquals(Map.of("name", "Acme", "email", "help@acme.test"), getDefaultSupportInfo().toMap());
	}
}
