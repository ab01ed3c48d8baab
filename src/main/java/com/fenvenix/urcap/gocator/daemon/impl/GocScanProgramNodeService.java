/*
 * Registers the Gocator Scan node type. It supplies the id and title, serves the scan settings
 * HTML from the classpath, allows no child nodes, and creates a GocScanProgramNodeContribution
 * bound to each new node's DataModel.
 */
package com.fenvenix.urcap.gocator.daemon.impl;

import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.contribution.ProgramNodeService;
import com.ur.urcap.api.domain.URCapAPI;
import com.ur.urcap.api.domain.data.DataModel;

import java.io.InputStream;

public class GocScanProgramNodeService implements ProgramNodeService {
	
	@Override
	public boolean isChildrenAllowed() {
		return false;
	}

	@Override
	public String getId() {
		return "GocatorScanNode";
	}

	@Override
	public String getTitle() {
		return "Gocator Scan";
	}

	@Override
	public InputStream getHTML() {
		// This HTML must hold the surfaceLength, speed, acceleration, g3settings and imgLMI ids
		// that the contribution binds to.
		InputStream result = this.getClass().getResourceAsStream("/com/fenvenix/urcap/gocator/daemon/impl/html/trigger_scan_programnode.html");
		return result;
	}

    @Override
    public boolean isDeprecated() {
        return false;
    }

    @Override
	public ProgramNodeContribution createNode(URCapAPI api, DataModel model) {
		return new GocScanProgramNodeContribution(api, model);
	}

}
