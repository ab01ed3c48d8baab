/*
 * Registers the load-job program node with the framework: it gives the node id and title, loads
 * the HTML layout from the classpath, does not allow child nodes, and creates a
 * GocLoadJobProgramNodeContribution for each node's DataModel.
 */
package com.fenvenix.urcap.gocator.daemon.impl;

import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.contribution.ProgramNodeService;
import com.ur.urcap.api.domain.URCapAPI;
import com.ur.urcap.api.domain.data.DataModel;

import java.io.InputStream;

public class GocLoadJobProgramNodeService implements ProgramNodeService {

    public String getId() {
        return "GocLoadJobNode";
    }

    public String getTitle() {
        return "Gocator Load Job"; 
    }

    public InputStream getHTML() {      
        // If no resource exists at this path, this returns null.
        InputStream is = this.getClass().getResourceAsStream("/com/fenvenix/urcap/gocator/daemon/impl/html/LoadJobProgramNode.html");
        return is;
    }

    public boolean isDeprecated() {
        return false;
    }

    public boolean isChildrenAllowed() {
        // The job-load step is a leaf, so child nodes cannot be placed under it.
        return false;
    }

    public ProgramNodeContribution createNode(URCapAPI api, DataModel model) {
        return new GocLoadJobProgramNodeContribution(api, model);
    }  
}
