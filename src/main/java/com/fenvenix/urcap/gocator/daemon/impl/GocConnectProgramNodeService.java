/*
 * Describes the connect program node to the URCap framework: its id, title and class-path HTML
 * layout, and that it is current and childless. It creates a fresh
 * GocConnectProgramNodeContribution for each node from the API and that node's data model.
 */
package com.fenvenix.urcap.gocator.daemon.impl;

import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.contribution.ProgramNodeService;
import com.ur.urcap.api.domain.URCapAPI;
import com.ur.urcap.api.domain.data.DataModel;

import java.io.InputStream;

public class GocConnectProgramNodeService implements ProgramNodeService {

	@Override
	public String getId() {
		return "GocConnnectNode";
	}

	@Override
	public String getTitle() {
		return  "Gocator Connect";
	}

	@Override
	public InputStream getHTML() {
	    InputStream is = getClass().getResourceAsStream("/com/fenvenix/urcap/gocator/daemon/impl/html/connectprogramnode.html");
	    return is;
	}

	@Override
	public boolean isDeprecated() {
		return false;
	}

	@Override
	public boolean isChildrenAllowed() {
		return false;
	}

	@Override
	public ProgramNodeContribution createNode(URCapAPI api, DataModel model) {
		return new GocConnectProgramNodeContribution(api, model);
	}
}
