package com.me.opmanager.itomee.rd.noc;

import com.me.opmanager.itomee.rd.fw.RemoteDeploymentRequest;

/**
 * A probe deployment: the target OS and the template that a Windows deployment uses.
 */
public class ProbeDeploymentRequest extends RemoteDeploymentRequest {

    private final String windowsTemplateFileName;

    public ProbeDeploymentRequest(String os, String windowsTemplateFileName) {
        super(os);
        this.windowsTemplateFileName = windowsTemplateFileName;
    }

    public String getWindowsTemplateFileName() {
        return windowsTemplateFileName;
    }
}
