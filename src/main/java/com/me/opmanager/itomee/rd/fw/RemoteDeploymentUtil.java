package com.me.opmanager.itomee.rd.fw;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

/**
 * Remote deployment helpers shared by the products. Deployment statuses, the checksum baseline and
 * the whitelisted installers are kept in the central's database, reached through plain JDBC at the
 * URL in rd.db.url.
 */
public class RemoteDeploymentUtil {

	/**
	 * Opens a connection to the central's database and creates the framework's tables if absent.
	 */
	public static Connection getConnection() throws SQLException {
		Connection con = DriverManager.getConnection(System.getProperty("rd.db.url", "jdbc:h2:" + PureUtils.rootDir + "db/remotedeployment")); // No I18N
		try (Statement st = con.createStatement()) {
			st.execute("CREATE TABLE IF NOT EXISTS RemoteDeploymentStatus (NAME VARCHAR(255), STATUS INT, MESSAGE VARCHAR(1024))"); // No I18N
			st.execute("CREATE TABLE IF NOT EXISTS RemoteDeploymentChecksum (FILENAME VARCHAR(255) PRIMARY KEY, CHECKSUM VARCHAR(128))"); // No I18N
			st.execute("CREATE TABLE IF NOT EXISTS RemoteDeploymentWhiteList (CATEGORY VARCHAR(255), FILENAME VARCHAR(255))"); // No I18N
		}
		return con;
	}

	/**
	 * SHA-256 of the file's bytes, as hex.
	 */
	public static String computeChecksum(File file) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()))); // No I18N
	}

	/**
	 * A null checksum or a name that is not allowed is skipped.
	 */
	public static void upsertChecksum(String fileName, String checksum, List<String> allowedFileNames, Map<String, String> checksums) throws SQLException {
		if (checksum == null || !allowedFileNames.contains(fileName)) {
			return;
		}
		try (Connection con = getConnection();
				PreparedStatement update = con.prepareStatement("UPDATE RemoteDeploymentChecksum SET CHECKSUM=? WHERE FILENAME=?")) { // No I18N
			update.setString(1, checksum);
			update.setString(2, fileName);
			if (update.executeUpdate() == 0) {
				try (PreparedStatement insert = con.prepareStatement("INSERT INTO RemoteDeploymentChecksum (FILENAME, CHECKSUM) VALUES (?, ?)")) { // No I18N
					insert.setString(1, fileName);
					insert.setString(2, checksum);
					insert.executeUpdate();
				}
			}
		}
		checksums.put(fileName, checksum);
	}

	/**
	 * The cached checksums of the allowed names, under the key "checksumToFileCache".
	 */
	public static Map<String, Object> loadCheckSumCache(List<String> allowedFileNames) throws SQLException {
		HashMap<String, String> checksums = new HashMap<>();
		try (Connection con = getConnection(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("SELECT FILENAME, CHECKSUM FROM RemoteDeploymentChecksum")) { // No I18N
			while (rs.next()) {
				if (allowedFileNames.contains(rs.getString(1))) {
					checksums.put(rs.getString(1), rs.getString(2));
				}
			}
		}
		Map<String, Object> cache = new HashMap<>();
		cache.put("checksumToFileCache", checksums); // No I18N
		return cache;
	}

	public static void removeInvalidFilesFromFolder(String folder, List<String> allowedFileNames) {
		File[] files = new File(folder).listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isFile() && !allowedFileNames.contains(f.getName())) {
				OpManagerLogger.DISTOUT.log("Removing file " + f.getName() + " that is not allowed from " + folder, 1);
				f.delete();
			}
		}
	}

	/**
	 * Null when the installer passes, else the reason. The checksum is compared only when one is
	 * expected.
	 */
	public static String validateUploadedInstaller(File installerFile, List<String> allowedFileNames, String expectedChecksum) {
		if (!allowedFileNames.contains(installerFile.getName())) {
			return "Installer name " + installerFile.getName() + " is not allowed"; // No I18N
		}
		if (!installerFile.isFile()) {
			return "Installer " + installerFile.getName() + " is not an existing file"; // No I18N
		}
		if (expectedChecksum != null) {
			try {
				if (!expectedChecksum.equalsIgnoreCase(computeChecksum(installerFile))) {
					return "Checksum mismatch for installer " + installerFile.getName(); // No I18N
				}
			} catch (Exception e) {
				return "Checksum of installer " + installerFile.getName() + " could not be computed: " + e.getMessage(); // No I18N
			}
		}
		return null;
	}

	/**
	 * A name is recorded once under its category, however often it is whitelisted.
	 */
	public static void whiteListInstaller(String category, String installerName) {
		try (Connection con = getConnection();
				PreparedStatement select = con.prepareStatement("SELECT 1 FROM RemoteDeploymentWhiteList WHERE CATEGORY=? AND FILENAME=?")) { // No I18N
			select.setString(1, category);
			select.setString(2, installerName);
			try (ResultSet rs = select.executeQuery()) {
				if (rs.next()) {
					return;
				}
			}
			try (PreparedStatement insert = con.prepareStatement("INSERT INTO RemoteDeploymentWhiteList (CATEGORY, FILENAME) VALUES (?, ?)")) { // No I18N
				insert.setString(1, category);
				insert.setString(2, installerName);
				insert.executeUpdate();
			}
		} catch (SQLException e) {
			OpManagerLogger.DISTERR.fail("Exception in whitelisting installer " + installerName, e);
		}
	}

	/**
	 * A deployment whose status is neither completed nor failed was cut off by a stop of the
	 * server. It is completed when its probe has registered, a row of tableName whose nameColumn
	 * equals its NAME, else failed.
	 */
	public static void checkAndUpdateStatusOnStartup(String tableName, String nameColumn, int completedStatus, String completedMessage, int failedStatus, String failedMessage) {
		try (Connection con = getConnection()) {
			updateCutOffDeployments(con, " AND NAME IN (SELECT " + nameColumn + " FROM " + tableName + ")", completedStatus, completedMessage, completedStatus, failedStatus); // No I18N
			updateCutOffDeployments(con, "", failedStatus, failedMessage, completedStatus, failedStatus);
		} catch (SQLException e) {
			OpManagerLogger.DISTERR.fail("Exception in updating deployment status on startup", e);
		}
	}

	private static void updateCutOffDeployments(Connection con, String condition, int status, String message, int completedStatus, int failedStatus) throws SQLException {
		try (PreparedStatement ps = con.prepareStatement("UPDATE RemoteDeploymentStatus SET STATUS=?, MESSAGE=? WHERE STATUS<>? AND STATUS<>?" + condition)) { // No I18N
			ps.setInt(1, status);
			ps.setString(2, message);
			ps.setInt(3, completedStatus);
			ps.setInt(4, failedStatus);
			ps.executeUpdate();
		}
	}
}
