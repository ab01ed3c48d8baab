/*
 * Registers the Gocator Trigger program node with the robot software. It supplies the node's id
 * and title and the HTML page for its view. For each node it builds a new
 * GocTriggerProgramNodeContribution around that node's data model. The node cannot hold child
 * nodes.
 */
package com.fenvenix.urcap.gocator.daemon.impl;

import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.contribution.ProgramNodeService;
import com.ur.urcap.api.domain.SoftwareVersion;
import com.ur.urcap.api.domain.URCapAPI;
import com.ur.urcap.api.domain.URCapAPIFacade;
import com.ur.urcap.api.domain.data.DataModel;

import java.io.InputStream;

/**
 * Service for the GocTriggerProgramNodeContribution program node
 */
public class GocTriggerProgramNodeService implements ProgramNodeService {

	public String getId() {
		// IDREF: ProgramNode.id
		return "GocatorTriggerNode";
	}

	public String getTitle() {
		// IDREF: ProgramNode.title
		return "Gocator Trigger";
	}

	@SuppressWarnings("deprecation")
	public InputStream getHTML() {
		InputStream is;
		// Starts at 3, and the catch below also falls back to 3, so a failure to read the software
		// version still leads to a page being chosen.
		int ver = 3;

		try {
			SoftwareVersion urVer = URCapAPIFacade.getURCapAPI().getSoftwareVersion();
			ver = urVer.getMajorVersion();
		} catch (Exception e) {
			ver = 3;//assume if something goes wrong could be 3
		}

		if (ver >= 5) {
			is = getClass().getResourceAsStream("/com/fenvenix/urcap/gocator/daemon/impl/html/trigger_scan_programnode.html");
		} else {
			is = getClass().getResourceAsStream("/com/fenvenix/urcap/gocator/daemon/impl/html/trigger_scan_programnode.html");
		}
		return is;
	}

	public boolean isDeprecated() {
		return false;
	}

	@SuppressWarnings("deprecation")
	public boolean isChildrenAllowed() {
		return false;
	}

	/**
	 * Each call makes a separate contribution bound to that node's own data model.
	 */
	public ProgramNodeContribution createNode(final URCapAPI api, final DataModel model) {
		return new GocTriggerProgramNodeContribution(api, model);
	}
}
