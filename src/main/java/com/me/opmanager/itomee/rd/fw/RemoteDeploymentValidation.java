/*
 * Checks the files that a deployment needs against an allowed-name list and a SHA-256 baseline
 * read from the central's database. A subclass sets allowedFileNames, calls loadCheckSumCache,
 * then passes each needed file to validateFile from validateDeploymentAssets. Until the cache is
 * loaded it is empty, so every file fails for want of a baseline.
 */
package com.me.opmanager.itomee.rd.fw;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Checks a deployment's assets against the cached checksum baseline before it is deployed.
 */
public abstract class RemoteDeploymentValidation {

    protected List<String> allowedFileNames;
    protected Map<String, String> checksumCache = new HashMap<>();

    protected void loadCheckSumCache() throws Exception {
        // Replaces the whole map, so names that are no longer in the baseline or in
        // allowedFileNames are forgotten; the cast holds because the utility stores a
        // String-to-String map under this key.
        checksumCache = (Map<String, String>) RemoteDeploymentUtil.loadCheckSumCache(allowedFileNames).get("checksumToFileCache"); // No I18N
    }

    protected boolean validateCheckSumAvailableInCache(String fileName) {
        if (checksumCache.get(fileName) == null) {
            OpManagerLogger.DISTOUT.log("File " + fileName + " has no baseline checksum.", 1);
            return false;
        }
        return true;
    }

    /**
     * True only when the name is allowed and the file's checksum equals the cached one.
     */
    protected boolean validateFile(File file) {
        String fileName = file.getName();
        if (!allowedFileNames.contains(fileName)) {
            OpManagerLogger.DISTOUT.log("File " + fileName + " is not allowed.", 1);
            return false;
        }
        if (!validateCheckSumAvailableInCache(fileName)) {
            return false;
        }
        try {
            // equalsIgnoreCase lets an upper-case baseline match the lower-case hex that
            // computeChecksum returns; a read error, such as a deleted file, lands in the catch
            // and yields false.
            if (!checksumCache.get(fileName).equalsIgnoreCase(RemoteDeploymentUtil.computeChecksum(file))) {
                OpManagerLogger.DISTOUT.log("Checksum mismatch for file " + fileName + ".", 1);
                return false;
            }
        } catch (Exception e) {
            OpManagerLogger.DISTOUT.log("File " + fileName + " could not be checked: " + e.getMessage(), 1);
            return false;
        }
        return true;
    }

    public abstract boolean validateDeploymentAssets(RemoteDeploymentRequest req);
}
