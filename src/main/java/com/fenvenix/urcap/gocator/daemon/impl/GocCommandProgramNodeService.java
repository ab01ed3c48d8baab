/*
 * Describes the command program node to the URCap framework: its id, title and class-path HTML
 * layout, and that it is current and takes no children. It creates a fresh
 * GocCommandProgramNodeContribution for each node from the API and that node's data model.
 */
package com.fenvenix.urcap.gocator.daemon.impl;

import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.contribution.ProgramNodeService;
import com.ur.urcap.api.domain.URCapAPI;
import com.ur.urcap.api.domain.data.DataModel;

import java.io.InputStream;

public class GocCommandProgramNodeService implements ProgramNodeService {

	@Override
	public String getId() {
		return "GocCommandNode";
	}

	@Override
	public String getTitle() {
		return  "Gocator Command";
	}

	@Override
	public InputStream getHTML() {
		InputStream is = getClass().getResourceAsStream("/com/fenvenix/urcap/gocator/daemon/impl/html/commandprogramnode.html");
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
		return new GocCommandProgramNodeContribution(api, model);
	}
}
