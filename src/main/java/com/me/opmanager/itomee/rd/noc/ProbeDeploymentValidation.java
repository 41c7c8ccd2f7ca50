/*
 * Validates probe deployment assets for the central server. The constructor first fills the
 * inherited allowedFileNames from ProbeDeploymentUtil.getAllowedFileNames, then loads the checksum
 * cache and checks, for the active variant, that each listed file has a cached checksum.
 * validateDeploymentAssets then checks a single template chosen by the request's OS. Names are set
 * before the baseline because the baseline checks work on file names.
 */
package com.me.opmanager.itomee.rd.noc;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.itomee.rd.fw.RemoteDeploymentRequest;
import com.me.opmanager.itomee.rd.fw.RemoteDeploymentValidation;

import java.io.File;

public class ProbeDeploymentValidation extends RemoteDeploymentValidation {

    /**
     * These values must stay identical to the private names in ProbeDeploymentUtil, since both
     * classes refer to the same files by these strings.
     */
    public static final String WIN_OPM_PROBE_X64 = "ManageEngine_OpManager_Probe_64bit.exe";
    public static final String WIN_OPM_PLUS_PROBE_X64 = "ManageEngine_OpManager_Nexus_Probe_64bit.exe";
    public static final String WIN_NCM_PROBE_X64 = "ManageEngine_NCM_Probe_64bit.exe";
    public static final String LIN_OPM_PROBE_X64 = "ManageEngine_OpManager_Probe_64bit.bin";
    public static final String LIN_OPM_PROBE_ARM64 = "ManageEngine_OpManager_Probe_ARM_64bit.bin";
    public static final String LIN_OPM_PLUS_PROBE_X64 = "ManageEngine_OpManager_Nexus_Probe_64bit.bin";
    public static final String LIN_OPM_PLUS_PROBE_ARM64 = "ManageEngine_OpManager_Plus_Probe_ARM_64bit.bin";
    public static final String LIN_NCM_PROBE_X64 = "ManageEngine_NCM_Probe_64bit.bin";
    public static final String LIN_NCM_PROBE_ARM64 = "ManageEngine_NCM_Probe_ARM_64bit.bin";

    public static final String WIN_OPM_PROBE_TEMPLATE_ISS = "OPMProbe_template.iss";
    public static final String WIN_OPM_PROBE_MSSQL_TEMPLATE_ISS = "OPMProbe_MSSQL_template.iss";
    public static final String WIN_OPM_PLUS_PROBE_TEMPLATE_ISS = "OPMNexusProbe_template.iss";
    public static final String WIN_OPM_PLUS_PROBE_MSSQL_TEMPLATE_ISS = "OPMNexusProbe_MSSQL_template.iss";
    public static final String WIN_NCM_PROBE_TEMPLATE_ISS = "NCMProbe_template.iss";
    public static final String WIN_NCM_PROBE_MSSQL_TEMPLATE_ISS = "NCMProbe_MSSQL_template.iss";
    public static final String WIN_OPM_PROBE_ISS = "OPMProbe.iss";
    public static final String WIN_OPM_PLUS_PROBE_ISS = "OPMNexusProbe.iss";
    public static final String WIN_NCM_PROBE_ISS = "NCMProbe.iss";

    public ProbeDeploymentValidation() {
        initAllowedNames();
        initBaseline();
    }

    private void initAllowedNames() {
        allowedFileNames = ProbeDeploymentUtil.getAllowedFileNames();

    }

    private void initBaseline() {
        try {
            loadCheckSumCache();

            // Only one branch runs. isOPMCentral is tested before isOPMPlusCentral, and with no
            // flag set only the cache load happens.
            if (NmsUtil.isOPMCentral) {
                validateCheckSumAvailableInCache(WIN_OPM_PROBE_X64);
                validateCheckSumAvailableInCache(LIN_OPM_PROBE_X64);
                validateCheckSumAvailableInCache(LIN_OPM_PROBE_ARM64);
                validateCheckSumAvailableInCache(WIN_OPM_PROBE_TEMPLATE_ISS);
                validateCheckSumAvailableInCache(WIN_OPM_PROBE_MSSQL_TEMPLATE_ISS);
            } else if (NmsUtil.isOPMPlusCentral) {
                validateCheckSumAvailableInCache(WIN_OPM_PLUS_PROBE_X64);
                validateCheckSumAvailableInCache(LIN_OPM_PLUS_PROBE_X64);
                validateCheckSumAvailableInCache(WIN_OPM_PLUS_PROBE_TEMPLATE_ISS);
                validateCheckSumAvailableInCache(WIN_OPM_PLUS_PROBE_MSSQL_TEMPLATE_ISS);
            } else if (NmsUtil.isNCMCentral) {
                validateCheckSumAvailableInCache(WIN_NCM_PROBE_X64);
                validateCheckSumAvailableInCache(LIN_NCM_PROBE_X64);
                validateCheckSumAvailableInCache(WIN_NCM_PROBE_TEMPLATE_ISS);
                validateCheckSumAvailableInCache(WIN_NCM_PROBE_MSSQL_TEMPLATE_ISS);
            }
        } catch (Exception e) {
            // A failure is logged, and the object is still constructed.
            OpManagerLogger.DISTERR.fail("ProbeDeploymentValidation: baseline init failed", e);
        }
    }

    /**
     * The name is resolved under the conf folder; a file that cannot be deleted now is removed at
     * JVM exit.
     */
    private void checkAndDeleteFileOnStartup(String fileName) {
        File f = new File(FileConstants.REMOTE_PROBE_INSTALL_CONF_DIR + fileName);
        if(f.exists()){
            if(!f.delete()){
                f.deleteOnExit();
            }
        }

    }

    @Override
    public boolean validateDeploymentAssets(RemoteDeploymentRequest rreq) {
        // The cast is outside the try, so a request of another type throws ClassCastException to
        // the caller rather than returning false.
        ProbeDeploymentRequest req = (ProbeDeploymentRequest)rreq;
        boolean allOk = true;
        try {
            // Any OS other than "windows" (any case), including null, is validated against
            // installer_template.properties.
            if ("windows".equalsIgnoreCase(req.getOs())) {
                // The Windows template name comes from the request itself, so it depends on what
                // the request selected.
                File template = new File(FileConstants.REMOTE_PROBE_INSTALL_CONF_DIR + req.getWindowsTemplateFileName());
                allOk &= validateFile(template);
            } else {
                File template = new File(FileConstants.REMOTE_PROBE_INSTALL_CONF_DIR + "installer_template.properties"); // No I18N
                allOk &= validateFile(template);
            }
            // Only one check feeds allOk, so the result equals that validateFile call.
            return allOk;
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("Deployment asset validation failed", e);
            return false;
        }
    }
}
