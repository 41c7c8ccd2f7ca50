/*
 * Manages the probe installer and template files kept on the central server. At startup it takes
 * expected checksums either from a one-time properties file or from a cache, prunes the install
 * folder against an allow list, and deletes any kept file whose computed checksum differs from the
 * expected one. The NmsUtil variant flags (isOPMCentral_OR_OPMPlusCentral, isOPMPlusCentral,
 * isOPMCentral, isNCMCentral) choose which files are handled, which installer name is served and
 * which default install folder is proposed. It also supplies default server URL, ports and install
 * paths, and support details read from a key=value text file.
 */
package com.me.opmanager.itomee.rd.noc;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.netflow.dbutils.PortCheckerUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.me.opmanager.itomee.rd.fw.RemoteDeploymentUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

public class ProbeDeploymentUtil extends RemoteDeploymentUtil {
	
	private static final String WIN_OPM_PROBE_X64 = "ManageEngine_OpManager_Probe_64bit.exe";
	private static final String WIN_OPM_PLUS_PROBE_X64 = "ManageEngine_OpManager_Nexus_Probe_64bit.exe";
	private static final String WIN_NCM_PROBE_X64 = "ManageEngine_NCM_Probe_64bit.exe";
	private static final String LIN_OPM_PROBE_X64 = "ManageEngine_OpManager_Probe_64bit.bin";
	private static final String LIN_OPM_PROBE_ARM64 = "ManageEngine_OpManager_Probe_ARM_64bit.bin";
	private static final String LIN_OPM_PLUS_PROBE_X64 = "ManageEngine_OpManager_Nexus_Probe_64bit.bin";
	private static final String LIN_OPM_PLUS_PROBE_ARM64 = "ManageEngine_OpManager_Plus_Probe_ARM_64bit.bin";
	private static final String LIN_NCM_PROBE_X64 = "ManageEngine_NCM_Probe_64bit.bin";
	private static final String LIN_NCM_PROBE_ARM64 = "ManageEngine_NCM_Probe_ARM_64bit.bin";

	private static final String WIN_OPM_PROBE_TEMPLATE_ISS = "OPMProbe_template.iss";
	private static final String WIN_OPM_PROBE_MSSQL_TEMPLATE_ISS = "OPMProbe_MSSQL_template.iss";
	private static final String WIN_OPM_PLUS_PROBE_TEMPLATE_ISS = "OPMNexusProbe_template.iss";
	private static final String WIN_OPM_PLUS_PROBE_MSSQL_TEMPLATE_ISS = "OPMNexusProbe_MSSQL_template.iss";
	private static final String WIN_NCM_PROBE_TEMPLATE_ISS = "NCMProbe_template.iss";
	private static final String WIN_NCM_PROBE_MSSQL_TEMPLATE_ISS = "NCMProbe_MSSQL_template.iss";
	private static final String WIN_OPM_PROBE_ISS = "OPMProbe.iss";
	private static final String WIN_OPM_PLUS_PROBE_ISS = "OPMNexusProbe.iss";
	private static final String WIN_NCM_PROBE_ISS = "NCMProbe.iss";

	/**
	 * Checksums are settled first, then installation status is updated.
	 */
	public static void performStartupOperations() {
		checkAndUpdateChecksumsOnStartup();
	    checkAndUpdateStatusOnStartup();
	}

	public static void checkAndUpdateStatusOnStartup() {

        ProbeDeploymentStatusMessageConstants statusMessageConstants = new ProbeDeploymentStatusMessageConstants();
        // Hands the inherited overload the table and column names plus two numeric codes, each
        // paired with the completed or failed message.
        checkAndUpdateStatusOnStartup("RegionalServerInfo", "NAME", 13,statusMessageConstants.installationCompleted(),11,statusMessageConstants.installationFailed());
    }
	
	public static void checkAndUpdateChecksumsOnStartup(){

		try {
			File checkSum = new File(FileConstants.REMOTE_PROBE_INSTALL_CONF_DIR + "ProbeInstallersChecksum.properties");
			ArrayList<String> allowedFileNames = getAllowedFileNamesAtStartup();
			HashMap<String, String> allowedFileChecksums = new HashMap<>();
			// The properties file is read only on a fresh start, when ppm-applied.txt exists under
			// rootDir, or when either system property is "true" in any case; otherwise cached
			// checksums are used.
			boolean isFileLoadAllowed =  NmsUtil.isFreshStart() ||
									new File(PureUtils.rootDir+"ppm-applied.txt").exists() ||
									System.getProperty("isPPMFirstStart", "false").equalsIgnoreCase("true") || 
										System.getProperty("probeCheckSumUpdateAllowed", "false").equalsIgnoreCase("true");
			// Three paths: file present and loading allowed, so read it; present but not allowed,
			// so use the cache and still delete the file; absent, so use the cache.
			if (checkSum.exists() && checkSum.isFile()) {
				if (isFileLoadAllowed) {
					try (FileInputStream fis = new FileInputStream(checkSum)) {
						Properties props = new Properties();
						props.load(fis);

						// The combined flag registers both OPM and OPM Plus files and removes the
						// NCM templates from the conf folder; the NCM branch does the reverse.
						// With neither flag set, only installer_template.properties is registered.
						if (NmsUtil.isOPMCentral_OR_OPMPlusCentral) {
							upsertChecksum(WIN_OPM_PROBE_X64, props.getProperty(WIN_OPM_PROBE_X64), allowedFileNames, allowedFileChecksums);
							upsertChecksum(LIN_OPM_PROBE_X64, props.getProperty(LIN_OPM_PROBE_X64), allowedFileNames, allowedFileChecksums);
							upsertChecksum(LIN_OPM_PROBE_ARM64, props.getProperty(LIN_OPM_PROBE_ARM64), allowedFileNames, allowedFileChecksums);

							upsertChecksum(WIN_OPM_PLUS_PROBE_X64, props.getProperty(WIN_OPM_PLUS_PROBE_X64), allowedFileNames, allowedFileChecksums);
							upsertChecksum(LIN_OPM_PLUS_PROBE_X64, props.getProperty(LIN_OPM_PLUS_PROBE_X64), allowedFileNames, allowedFileChecksums);
							upsertChecksum(LIN_OPM_PLUS_PROBE_ARM64, props.getProperty(LIN_OPM_PLUS_PROBE_ARM64), allowedFileNames, allowedFileChecksums);
							upsertChecksum(WIN_OPM_PROBE_TEMPLATE_ISS, props.getProperty(WIN_OPM_PROBE_TEMPLATE_ISS), allowedFileNames, allowedFileChecksums);
							upsertChecksum(WIN_OPM_PROBE_MSSQL_TEMPLATE_ISS, props.getProperty(WIN_OPM_PROBE_MSSQL_TEMPLATE_ISS), allowedFileNames, allowedFileChecksums);
							upsertChecksum(WIN_OPM_PLUS_PROBE_TEMPLATE_ISS, props.getProperty(WIN_OPM_PLUS_PROBE_TEMPLATE_ISS), allowedFileNames, allowedFileChecksums);
							upsertChecksum(WIN_OPM_PLUS_PROBE_MSSQL_TEMPLATE_ISS, props.getProperty(WIN_OPM_PLUS_PROBE_MSSQL_TEMPLATE_ISS), allowedFileNames, allowedFileChecksums);

							checkAndDeleteFileOnStartup(FileConstants.REMOTE_PROBE_INSTALL_CONF_DIR+WIN_NCM_PROBE_TEMPLATE_ISS); // No I18N
							checkAndDeleteFileOnStartup(FileConstants.REMOTE_PROBE_INSTALL_CONF_DIR+WIN_NCM_PROBE_MSSQL_TEMPLATE_ISS); // No I18N
						} else if (NmsUtil.isNCMCentral) {
							upsertChecksum(WIN_NCM_PROBE_X64, props.getProperty(WIN_NCM_PROBE_X64), allowedFileNames, allowedFileChecksums);
							upsertChecksum(LIN_NCM_PROBE_X64, props.getProperty(LIN_NCM_PROBE_X64), allowedFileNames, allowedFileChecksums);
							upsertChecksum(LIN_NCM_PROBE_ARM64, props.getProperty(LIN_NCM_PROBE_ARM64), allowedFileNames, allowedFileChecksums);
							upsertChecksum(WIN_NCM_PROBE_TEMPLATE_ISS, props.getProperty(WIN_NCM_PROBE_TEMPLATE_ISS), allowedFileNames, allowedFileChecksums);
							upsertChecksum(WIN_NCM_PROBE_MSSQL_TEMPLATE_ISS, props.getProperty(WIN_NCM_PROBE_MSSQL_TEMPLATE_ISS), allowedFileNames, allowedFileChecksums);

							checkAndDeleteFileOnStartup(FileConstants.REMOTE_PROBE_INSTALL_CONF_DIR+WIN_OPM_PROBE_TEMPLATE_ISS); //No I18N
							checkAndDeleteFileOnStartup(FileConstants.REMOTE_PROBE_INSTALL_CONF_DIR+WIN_OPM_PROBE_MSSQL_TEMPLATE_ISS); //No I18N
							checkAndDeleteFileOnStartup(FileConstants.REMOTE_PROBE_INSTALL_CONF_DIR+WIN_OPM_PLUS_PROBE_TEMPLATE_ISS); //No I18N
							checkAndDeleteFileOnStartup(FileConstants.REMOTE_PROBE_INSTALL_CONF_DIR+WIN_OPM_PLUS_PROBE_MSSQL_TEMPLATE_ISS); //No I18N
						}

						// Registered whatever the variant, so it is always part of the checked
						// set.
						upsertChecksum("installer_template.properties", props.getProperty("installer_template.properties"), allowedFileNames, allowedFileChecksums);//No I18N
					} catch (Exception e) {
						OpManagerLogger.DISTERR.fail("Exception in loading checksum from property file", e);
					}
					// Deleted even when loading threw, so on the next start the cache path is
					// taken.
					checkSum.delete();
				} else {
					// The cache lookup returns a map whose "checksumToFileCache" entry holds the
					// per-file checksums; the raw cast assumes it is a HashMap.
					allowedFileChecksums = (HashMap)loadCheckSumCache(allowedFileNames).get("checksumToFileCache");//No I18N
					checkSum.delete();
				}
			} else{
				allowedFileChecksums = (HashMap)loadCheckSumCache(allowedFileNames).get("checksumToFileCache");//No I18N
			}
			// Called with the startup list, which lacks the three generated .iss names and
			// installer.properties that getAllowedFileNames adds.
			removeInvalidFilesFromFolder(FileConstants.REMOTE_PROBE_INSTALL_DIR , allowedFileNames);
			
			// Validates the same per-variant set that the load step registered, so each file
			// checked has had a chance to get an expected checksum.
			if (NmsUtil.isOPMCentral_OR_OPMPlusCentral) {
				validateChecksumForExistingFiles(WIN_OPM_PROBE_X64, allowedFileNames, allowedFileChecksums);
				validateChecksumForExistingFiles(WIN_OPM_PLUS_PROBE_X64, allowedFileNames, allowedFileChecksums);
				validateChecksumForExistingFiles(LIN_OPM_PROBE_X64, allowedFileNames, allowedFileChecksums);
				validateChecksumForExistingFiles(LIN_OPM_PROBE_ARM64, allowedFileNames, allowedFileChecksums);
				validateChecksumForExistingFiles(LIN_OPM_PLUS_PROBE_X64, allowedFileNames, allowedFileChecksums);
				validateChecksumForExistingFiles(LIN_OPM_PLUS_PROBE_ARM64, allowedFileNames, allowedFileChecksums);
				validateChecksumForExistingFiles(WIN_OPM_PROBE_TEMPLATE_ISS, allowedFileNames, allowedFileChecksums);
				validateChecksumForExistingFiles(WIN_OPM_PROBE_MSSQL_TEMPLATE_ISS, allowedFileNames, allowedFileChecksums);
				validateChecksumForExistingFiles(WIN_OPM_PLUS_PROBE_TEMPLATE_ISS, allowedFileNames, allowedFileChecksums);
				validateChecksumForExistingFiles(WIN_OPM_PLUS_PROBE_MSSQL_TEMPLATE_ISS, allowedFileNames, allowedFileChecksums);
			} else if (NmsUtil.isNCMCentral) {
				validateChecksumForExistingFiles(WIN_NCM_PROBE_X64, allowedFileNames, allowedFileChecksums);
				validateChecksumForExistingFiles(LIN_NCM_PROBE_X64, allowedFileNames, allowedFileChecksums);
				validateChecksumForExistingFiles(LIN_NCM_PROBE_ARM64, allowedFileNames, allowedFileChecksums);
				validateChecksumForExistingFiles(WIN_NCM_PROBE_TEMPLATE_ISS, allowedFileNames, allowedFileChecksums);
				validateChecksumForExistingFiles(WIN_NCM_PROBE_MSSQL_TEMPLATE_ISS, allowedFileNames, allowedFileChecksums);
			}
			validateChecksumForExistingFiles("installer_template.properties", allowedFileNames, allowedFileChecksums);//No I18N
		} catch (Exception e) {
			OpManagerLogger.DISTERR.fail("ProbeDeploymentValidation: baseline init failed", e);
		}
	}
	
	/**
	 * Builds a new list on every call (startup names plus generated files), so callers may add to
	 * it without affecting other callers.
	 */
	public static ArrayList<String> getAllowedFileNames() {
		ArrayList<String> allowedFileNames = getAllowedFileNamesAtStartup();
		allowedFileNames.add(WIN_OPM_PROBE_ISS);
		allowedFileNames.add(WIN_OPM_PLUS_PROBE_ISS);
		allowedFileNames.add(WIN_NCM_PROBE_ISS);
		allowedFileNames.add("installer.properties");
		return allowedFileNames;
	}

	/**
	 * Holds all 16 installer and template names for every variant, whatever flag is set.
	 */
	public static ArrayList<String> getAllowedFileNamesAtStartup() {
		ArrayList<String> allowedFileNames = new ArrayList<>();
		allowedFileNames.add(WIN_OPM_PROBE_X64);
		allowedFileNames.add(WIN_OPM_PLUS_PROBE_X64);
		allowedFileNames.add(WIN_NCM_PROBE_X64);
		allowedFileNames.add(LIN_OPM_PROBE_X64);
		allowedFileNames.add(LIN_OPM_PROBE_ARM64);
		allowedFileNames.add(LIN_OPM_PLUS_PROBE_X64);
		allowedFileNames.add(LIN_OPM_PLUS_PROBE_ARM64);
		allowedFileNames.add(LIN_NCM_PROBE_X64);
		allowedFileNames.add(LIN_NCM_PROBE_ARM64);
		allowedFileNames.add(WIN_OPM_PROBE_TEMPLATE_ISS);
		allowedFileNames.add(WIN_OPM_PROBE_MSSQL_TEMPLATE_ISS);
		allowedFileNames.add(WIN_OPM_PLUS_PROBE_TEMPLATE_ISS);
		allowedFileNames.add(WIN_OPM_PLUS_PROBE_MSSQL_TEMPLATE_ISS);
		allowedFileNames.add("installer_template.properties");
		allowedFileNames.add(WIN_NCM_PROBE_TEMPLATE_ISS);
		allowedFileNames.add(WIN_NCM_PROBE_MSSQL_TEMPLATE_ISS);
		return allowedFileNames;
	}

	/**
	 * If the immediate delete fails, the file is instead scheduled for removal when the JVM exits.
	 */
	private static void checkAndDeleteFileOnStartup(String fileName) {
		File f = new File(fileName);
		if(f.exists()){
			if(!f.delete()){
				f.deleteOnExit();
			}
		}
	}

	/**
	 * Returns false only for a name outside the list or a checksum mismatch, in which case the
	 * file is deleted. A missing expected checksum, or any exception, leaves the file in place and
	 * returns true.
	 */
	private static boolean validateChecksumForExistingFiles(String fileName, List<String> allowedFileNames, Map<String, String> allowedFileChecksums) {
		try {
			if (!allowedFileNames.contains(fileName)) {
				OpManagerLogger.DISTOUT.log("File " + fileName + " is not allowed.", 1);
				return false;
			}
			File f;
			// Templates (.iss, installer.sh_template, installer_template.properties) resolve under
			// the conf folder; binaries resolve under the install folder.
			if(fileName.endsWith(".iss") || fileName.equals("installer.sh_template") || fileName.equals("installer_template.properties")) { // No I18N
				f = new File(FileConstants.REMOTE_PROBE_INSTALL_CONF_DIR + fileName);
			} else {
				f = new File(FileConstants.REMOTE_PROBE_INSTALL_DIR + fileName);
			}
			String newChecksum = computeChecksum(f);
			String existingChecksum = allowedFileChecksums.get(fileName);
			if (existingChecksum == null) {
				return true;
			}
			
			// The comparison ignores case, so checksums that differ only in letter case still
			// match.
			if (!existingChecksum.equalsIgnoreCase(newChecksum)) {
				OpManagerLogger.DISTOUT.log("Checksum mismatch for baseline file " + fileName + ". Deleting file.", 1);
				f.delete();
				return false;
			}
		} catch (Exception e) {
			OpManagerLogger.DISTOUT.log("Skipping baseline for " + fileName + " : " + e.getMessage(), 1);
		}
		return true;
	}

	/**
	 * Checks against the full list, generated files included, with no third argument.
	 */
	public static String validateUploadedInstaller(File installerFile) {
		return validateUploadedInstaller(installerFile, getAllowedFileNames(), null);
	}

	/**
	 * Only the variant flag picks the name. OPM Plus is checked before OPM, and with no flag set
	 * the OPM x64 installer is returned.
	 */
	public static String getWindowsInstallerFileName(String architecture) {
		if (NmsUtil.isOPMPlusCentral) {
			return WIN_OPM_PLUS_PROBE_X64;
		} else if (NmsUtil.isOPMCentral) {
			return WIN_OPM_PROBE_X64;
		} else if (NmsUtil.isNCMCentral) {
			return WIN_NCM_PROBE_X64;
		}
		return WIN_OPM_PROBE_X64;
	}

	public static String getLinuxInstallerFileName(String architecture) {
		// Only the exact text "arm" (any case) picks ARM. For example, "ARM" gives the ARM64
		// binary, while "aarch64" or null gives x64.
		boolean isArm = "arm".equalsIgnoreCase(architecture);
		if (NmsUtil.isOPMPlusCentral) {
			return isArm ? LIN_OPM_PLUS_PROBE_ARM64 : LIN_OPM_PLUS_PROBE_X64;
		} else if (NmsUtil.isOPMCentral) {
			return isArm ? LIN_OPM_PROBE_ARM64 : LIN_OPM_PROBE_X64;
		} else if (NmsUtil.isNCMCentral) {
			return isArm ? LIN_NCM_PROBE_ARM64 : LIN_NCM_PROBE_X64;
		}
		return isArm ? LIN_OPM_PROBE_ARM64 : LIN_OPM_PROBE_X64;
	}

	/**
	 * The host name stays "localhost" if the lookup throws. HTTPS is preferred over HTTP, and with
	 * neither key present the URL uses HTTP on 8060, the same as getDefaultHttpPort.
	 */
	public static String getDefaultCentralURL() {
		String hostName = "localhost";
		try {
			hostName = InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			// ignore
		}
		HashMap portDet = PortCheckerUtil.getInstance().getWebServerPort();
		if (portDet.containsKey("HTTPS_PORT")) {
			return "https://" + hostName + ":" + portDet.get("HTTPS_PORT");
		} else if (portDet.containsKey("HTTP_PORT")) {
			return "http://" + hostName + ":" + portDet.get("HTTP_PORT");
		}
		return "http://" + hostName + ":8060";
	}

	public static HashMap<String, Integer> getDefaultPortDetails() {
		HashMap<String, Integer> portDetails = new HashMap<>();
		portDetails.put("httpsPort", getDefaultHttpsPort());
		portDetails.put("httpPort", getDefaultHttpPort());
		return portDetails;
	}

	public static int getDefaultHttpsPort() {
		return 8061;
	}

	public static int getDefaultHttpPort() {
		return 8060;
	}

	/**
	 * Joins the home path and the product path; for example, with only isNCMCentral set this is
	 * C:\Program Files followed by a product path ending in \NCMProbe.
	 */
	public static String getDefaultWindowsDirectory() {
        return getDefaultWindowsHomePath() + getDefaultWindowsProductPath();
    }
    
    public static String getDefaultWindowsHomePath() {
        return "C:\\Program Files";
    }
    
    public static String getDefaultWindowsProductPath() {
        return "\\ManageEngine" + "\\"+getDefaultProductDirName();
    }
    
    /**
     * Same composition as the Windows form, but with /opt and forward slashes.
     */
    public static String getDefaultLinuxDirectory() {
        return getDefaultLinuxHomePath() + getDefaultLinuxProductPath();
    }
    
    public static String getDefaultLinuxHomePath() {
        return "/opt";
    }
    
    public static String getDefaultLinuxProductPath() {
        return "/ManageEngine" + "/"+getDefaultProductDirName();
    }
    
    /**
     * Flags are tested in the order OPM Plus, OPM, NCM; with none set the OPM folder name is used.
     */
    public static String getDefaultProductDirName(){
		if(NmsUtil.isOPMPlusCentral) {
			return "OpManagerNexus_Probe";
		}else if(NmsUtil.isOPMCentral) {
			return "OpManagerProbe";
		}else if(NmsUtil.isNCMCentral) {
			return "NCMProbe";
		}
		return "OpManagerProbe";
	}

	/**
	 * Returns null when the file is missing. If the file exists but its first line is empty, has
	 * no '=', or has no value after '=', the result is an empty object and no later line is read.
	 */
	public static JSONObject getDefaultSupportInfo() {
		File customerInfo = new File(FileConstants.BLOG_DIR+"customerInfo.txt");
		JSONObject supportInfoJSON = null;
		if(customerInfo.exists()){
			supportInfoJSON = new JSONObject();
			try(BufferedReader br = new BufferedReader(new FileReader(customerInfo))) {
				String line = br.readLine();
				if (line != null && line.contains("=")) { // No I18N
					// Splitting on every '=' keeps only the text up to the second one, so "a=b=c"
					// stores a as b.
					String[] keyValue = line.split("=");	// No I18N
					if (keyValue.length > 1) {
						supportInfoJSON.put(keyValue[0], keyValue[1]);
						while ((line = br.readLine()) != null) {
							keyValue = line.split("=");	// No I18N
							if (keyValue.length > 1) {
								// A repeated key is overwritten by its later line.
								supportInfoJSON.put(keyValue[0], keyValue[1]);
							}
						}
					}
				}
			}catch(Exception e){
				// On a read failure, the keys read so far are still returned.
				e.printStackTrace();
			}
		}
		return supportInfoJSON;
	}
	
	public static void whiteListProbeInstaller(String installerName) {
		// Registers the name under the "ProbeInstaller" category.
		whiteListInstaller("ProbeInstaller", installerName);
	}
}
