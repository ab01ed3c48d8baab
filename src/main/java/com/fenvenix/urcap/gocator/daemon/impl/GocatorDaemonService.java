package com.fenvenix.urcap.gocator.daemon.impl;

import com.ur.urcap.api.contribution.DaemonContribution;
import com.ur.urcap.api.contribution.DaemonService;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Daemon service used to interface with the daemon by the UR program
 */
public class GocatorDaemonService implements DaemonService {

	private DaemonContribution daemonContribution;

	public GocatorDaemonService() {
	}

	public void init(DaemonContribution daemonContribution) {
		// Kept for getDaemon; it stays null until init runs.
		this.daemonContribution = daemonContribution;
		try {
			// Install all files and folders inside the .urcap daemon folder
			daemonContribution.installResource(new URL("file:com/fenvenix/urcap/gocator/daemon/impl/daemon/"));
		} catch (MalformedURLException e) {
		}
	}

	public URL getExecutable() {
		try {
			// This points inside the folder installed by init, so init must run first.
			return new URL("file:com/fenvenix/urcap/gocator/daemon/impl/daemon/bin/linux_x86/GocatorDaemon");
		} catch (MalformedURLException e) {
		}
		return null;
	}

	public DaemonContribution getDaemon() {
		return daemonContribution;
	}
}
