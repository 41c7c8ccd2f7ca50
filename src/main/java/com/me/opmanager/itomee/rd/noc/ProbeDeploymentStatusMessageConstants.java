package com.me.opmanager.itomee.rd.noc;

/**
 * The messages stored with a probe deployment's final status.
 */
public class ProbeDeploymentStatusMessageConstants {

	public String installationCompleted() {
		return "Probe installation completed"; // No I18N
	}

	public String installationFailed() {
		return "Probe installation failed"; // No I18N
	}
}
