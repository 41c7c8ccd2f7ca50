package com.me.opmanager.itomee.rd.fw;

/**
 * A deployment to a remote machine, with the OS that it targets.
 */
public class RemoteDeploymentRequest {

    private final String os;

    public RemoteDeploymentRequest(String os) {
        this.os = os;
    }

    public String getOs() {
        return os;
    }
}
