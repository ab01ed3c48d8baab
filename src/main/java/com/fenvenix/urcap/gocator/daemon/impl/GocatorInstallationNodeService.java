/*
 * Registers the Gocator installation node, giving its title and HTML page and building a
 * GocatorInstallationNodeContribution for the installation. The single daemon service passed in at
 * construction is handed to every contribution it creates, so they share it.
 */
package com.fenvenix.urcap.gocator.daemon.impl;

import com.ur.urcap.api.contribution.InstallationNodeContribution;
import com.ur.urcap.api.contribution.InstallationNodeService;
import com.ur.urcap.api.domain.URCapAPI;
import com.ur.urcap.api.domain.data.DataModel;

import java.io.InputStream;

/**
 * Proxy for the GocatorInstallationNodeContribution installation
 */
public class GocatorInstallationNodeService implements InstallationNodeService {

	private final GocatorDaemonService daemonService;

	public GocatorInstallationNodeService(final GocatorDaemonService daemonService) {
		this.daemonService = daemonService;
	}

	public InstallationNodeContribution createInstallationNode(final URCapAPI api, final DataModel model) {
		// The api argument is not passed on; the contribution gets only the daemon service and the
		// model.
		return new GocatorInstallationNodeContribution(daemonService, model);
	}

	public String getTitle() {
		return "Gocator";
	}

	public InputStream getHTML() {
		InputStream is;
		is = getClass().getResourceAsStream("/com/fenvenix/urcap/gocator/daemon/impl/html/installation5.html");
		return is;
	}
}
