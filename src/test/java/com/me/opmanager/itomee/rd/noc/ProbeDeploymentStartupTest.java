/*
 * Runs probe deployment startup against the real install and conf folders under PureUtils.rootDir
 * and the shared database. setUp sets the product flags, empties both folders and clears the
 * tables, so each test starts with no baseline. The tests expect a run with
 * probeCheckSumUpdateAllowed set to take ProbeInstallersChecksum.properties into the stored
 * baseline and delete the file. They expect later runs to check installers against that stored
 * baseline and delete any that do not match.
 */
package com.me.opmanager.itomee.rd.noc;

import static com.me.opmanager.itomee.rd.noc.ProbeDeploymentUtil.*;
import static org.junit.Assert.*;

import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.itomee.rd.fw.RemoteDeploymentUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ProbeDeploymentStartupTest {

	private static final File INSTALL_DIR = new File(FileConstants.REMOTE_PROBE_INSTALL_DIR);
	private static final File CONF_DIR = new File(FileConstants.REMOTE_PROBE_INSTALL_CONF_DIR);
	private static final String WIN_OPM = "ManageEngine_OpManager_Probe_64bit.exe";
	private static final String LIN_OPM = "ManageEngine_OpManager_Probe_64bit.bin";
	private static final String OPM_TEMPLATE = "OPMProbe_template.iss";

	@Before
	public void setUp() throws Exception {
		// NmsUtil computes isOPMCentral_OR_OPMPlusCentral only once, when the class loads, so the
		// tests set it together with the flags it combines.
		NmsUtil.isOPMCentral = NmsUtil.isOPMCentral_OR_OPMPlusCentral = true;
		NmsUtil.isOPMPlusCentral = NmsUtil.isNCMCentral = false;
		for (File dir : new File[] {INSTALL_DIR, CONF_DIR}) {
			dir.mkdirs();
			for (File f : dir.listFiles()) {
				f.delete();
			}
		}
		// getConnection creates only the framework's three tables, but the startup status update
		// selects from RegionalServerInfo, so the test creates that table before any run.
		sql("CREATE TABLE IF NOT EXISTS RegionalServerInfo (NAME VARCHAR(255))", "DELETE FROM RegionalServerInfo", "DELETE FROM RemoteDeploymentStatus",
				"DELETE FROM RemoteDeploymentChecksum", "DELETE FROM RemoteDeploymentWhiteList");
	}

	@After
	public void tearDown() {
		// Cleared after each test so that a failed assertion does not leave checksum updates
		// enabled for the next test.
		System.clearProperty("probeCheckSumUpdateAllowed");
	}

	@Test
	public void startupLoadsAllowedChecksumFileThenUsesCache() throws Exception {
		// kept matches its listed digest, changed does not, unknown.exe is not an allowed name,
		// and the NCM template is not allowed on this central; only kept is expected to survive.
		File kept = write(INSTALL_DIR, WIN_OPM, "opm");
		File changed = write(INSTALL_DIR, LIN_OPM, "changed");
		File unknown = write(INSTALL_DIR, "unknown.exe", "x");
		File ncmTemplate = write(CONF_DIR, "NCMProbe_template.iss", "ncm");
		File checksums = writeChecksums(WIN_OPM, "opm", LIN_OPM, "original");
		System.setProperty("probeCheckSumUpdateAllowed", "true");
		performStartupOperations();
		assertTrue(kept.exists());
		assertFalse(changed.exists() || unknown.exists() || ncmTemplate.exists() || checksums.exists());

		// Without the property the stored baseline decides, so the Windows installer rewritten
		// with new content no longer matches and is removed.
		System.clearProperty("probeCheckSumUpdateAllowed");
		write(INSTALL_DIR, WIN_OPM, "tampered");
		performStartupOperations();
		assertFalse(kept.exists());
	}

	@Test
	public void checksumFileNotAllowedIsDeletedAndCacheStillChecks() throws Exception {
		writeChecksums(WIN_OPM, "opm");
		System.setProperty("probeCheckSumUpdateAllowed", "true");
		performStartupOperations();
		System.clearProperty("probeCheckSumUpdateAllowed");

		// The new properties file lists the tampered content's digest, yet it is expected to be
		// deleted unread, because the first run's baseline still rejects the installer.
		File tampered = write(INSTALL_DIR, WIN_OPM, "tampered");
		File checksums = writeChecksums(WIN_OPM, "tampered");
		performStartupOperations();
		assertFalse(checksums.exists());
		assertFalse(tampered.exists());
	}

	@Test
	public void startupResolvesDeploymentsCutOffByStop() throws Exception {
		// probeA is running and registered, so it gets status 13 with the completed message.
		// probeB is unregistered, so it gets 11 with the failed message. probeC already holds 11,
		// one of the final statuses that the update skips, so its old message stays.
		sql("INSERT INTO RegionalServerInfo VALUES ('probeA'), ('probeC')",
				"INSERT INTO RemoteDeploymentStatus VALUES ('probeA', 4, 'running'), ('probeB', 4, 'running'), ('probeC', 11, 'old')");
		performStartupOperations();
		assertEquals(List.of("probeA 13 Probe installation completed", "probeB 11 Probe installation failed", "probeC 11 old"),
				rows("SELECT NAME, STATUS, MESSAGE FROM RemoteDeploymentStatus ORDER BY NAME"));
	}

	@Test
	public void uploadedInstallerMustBeAllowedAndExist() throws Exception {
		// INSTALL_DIR was emptied in setUp, so the LIN_OPM file does not exist and fails the
		// existence check, while the NCM installer name passes on this central.
		assertNull(validateUploadedInstaller(write(INSTALL_DIR, "ManageEngine_NCM_Probe_64bit.exe", "ncm")));
		assertNotNull(validateUploadedInstaller(write(INSTALL_DIR, "other.exe", "x")));
		assertNotNull(validateUploadedInstaller(new File(INSTALL_DIR, LIN_OPM)));
	}

	@Test
	public void opmPlusArmInstallerIsAllowedAndSurvivesStartup() throws Exception {
		// isOPMCentral_OR_OPMPlusCentral stays true from setUp; the ARM file has no baseline
		// entry, yet it is expected to remain after startup.
		NmsUtil.isOPMCentral = false;
		NmsUtil.isOPMPlusCentral = true;
		File arm = write(INSTALL_DIR, getLinuxInstallerFileName("arm"), "arm");
		assertNull(validateUploadedInstaller(arm));
		performStartupOperations();
		assertTrue(arm.exists());
	}

	@Test
	public void tamperedArmInstallersAreDeletedOnNcmAndOpmPlus() throws Exception {
		NmsUtil.isOPMCentral = false;
		// Runs once with isNCMCentral set and once with isOPMPlusCentral set. The properties file
		// is rewritten on each pass because startup consumes it, and the file name labels a
		// failing assertion.
		for (boolean ncm : new boolean[] {true, false}) {
			NmsUtil.isNCMCentral = ncm;
			NmsUtil.isOPMPlusCentral = NmsUtil.isOPMCentral_OR_OPMPlusCentral = !ncm;
			File arm = write(INSTALL_DIR, getLinuxInstallerFileName("arm"), "altered");
			writeChecksums(arm.getName(), "original");
			System.setProperty("probeCheckSumUpdateAllowed", "true");
			performStartupOperations();
			assertFalse(arm.getName(), arm.exists());
		}
	}

	@Test
	public void installerIsWhitelistedOnce() throws Exception {
		// A second call adds no row; the category is expected to be ProbeInstaller.
		whiteListProbeInstaller(WIN_OPM);
		whiteListProbeInstaller(WIN_OPM);
		assertEquals(List.of("ProbeInstaller " + WIN_OPM), rows("SELECT CATEGORY, FILENAME FROM RemoteDeploymentWhiteList"));
	}

	@Test
	public void deploymentAssetsAreCheckedAgainstBaseline() throws Exception {
		write(CONF_DIR, OPM_TEMPLATE, "tpl");
		File linuxTemplate = write(CONF_DIR, "installer_template.properties", "props");
		writeChecksums(OPM_TEMPLATE, "tpl", "installer_template.properties", "props");
		System.setProperty("probeCheckSumUpdateAllowed", "true");
		performStartupOperations();
		// The Windows request is checked through its template, the Linux one through
		// installer_template.properties, and both are listed in the baseline above.
		ProbeDeploymentRequest windows = new ProbeDeploymentRequest("windows", OPM_TEMPLATE);
		ProbeDeploymentRequest linux = new ProbeDeploymentRequest("linux", null);
		assertTrue(new ProbeDeploymentValidation().validateDeploymentAssets(windows));

		// Changing the Windows template breaks only the Windows check; deleting the Linux template
		// makes its checksum unreadable, so the Linux check fails as well.
		write(CONF_DIR, OPM_TEMPLATE, "changed");
		assertFalse(new ProbeDeploymentValidation().validateDeploymentAssets(windows));
		assertTrue(new ProbeDeploymentValidation().validateDeploymentAssets(linux));
		linuxTemplate.delete();
		assertFalse(new ProbeDeploymentValidation().validateDeploymentAssets(linux));
	}

	private static File write(File dir, String name, String content) throws Exception {
		File f = new File(dir, name);
		Files.writeString(f.toPath(), content);
		return f;
	}

	/** Writes ProbeInstallersChecksum.properties: each name with the SHA-256 of the content after it. */
	private static File writeChecksums(String... namesAndContents) throws Exception {
		StringBuilder props = new StringBuilder();
		for (int i = 0; i < namesAndContents.length; i += 2) {
			// Hashes the UTF-8 bytes, which is what Files.writeString writes by default, so
			// writing "opm" to a file and listing "opm" here give equal digests; the arguments
			// must come in name-content pairs.
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
			props.append(namesAndContents[i]).append('=').append(HexFormat.of().formatHex(digest)).append('\n');
		}
		return write(CONF_DIR, "ProbeInstallersChecksum.properties", props.toString());
	}

	private static void sql(String... statements) throws Exception {
		try (Connection con = RemoteDeploymentUtil.getConnection(); Statement st = con.createStatement()) {
			for (String s : statements) {
				st.execute(s);
			}
		}
	}

	private static List<String> rows(String query) throws Exception {
		List<String> rows = new ArrayList<>();
		try (Connection con = RemoteDeploymentUtil.getConnection(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(query)) {
			while (rs.next()) {
				// Joins the columns with spaces, for example probeB, 11 and its message become
				// "probeB 11 Probe installation failed".
				StringBuilder row = new StringBuilder(rs.getString(1));
				for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++) {
					row.append(' ').append(rs.getString(i));
				}
				rows.add(row.toString());
			}
		}
		return rows;
	}
}
