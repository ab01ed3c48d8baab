/*
 * Registers the Gocator Receive node type. It names the node, serves its HTML layout from the
 * classpath, allows no child nodes, and builds a GocReceiveProgramNodeContribution for each node
 * with that node's DataModel.
 */
package com.fenvenix.urcap.gocator.daemon.impl;

import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.contribution.ProgramNodeService;
import com.ur.urcap.api.domain.URCapAPI;
import com.ur.urcap.api.domain.data.DataModel;

import java.io.InputStream;

public class GocReceiveProgramNodeService
	implements ProgramNodeService {

    @Override
    public String getId() {
        return "GocatorReceiveNode";
    }

    @Override
    public String getTitle() {
        return "Gocator Receive";
    }

    @Override
    public InputStream getHTML() {
        // Element ids in this HTML must match the contribution's annotated fields and handlers.
        // getResourceAsStream returns null when the path is not found.
        InputStream result = this.getClass().getResourceAsStream("/com/fenvenix/urcap/gocator/daemon/impl/html/receiveprogramnode.html");
        return result;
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
        return new GocReceiveProgramNodeContribution(api, model);
    }
}
