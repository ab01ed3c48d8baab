/*
 * Describes the calibrate program node to the URCap framework: its id, its title and its HTML
 * layout from the class path, and that it is current and takes no child nodes. It builds a
 * GocCalibProgramNodeContribution for each node from the API and that node's data model.
 */
package com.fenvenix.urcap.gocator.daemon.impl;

import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.contribution.ProgramNodeService;
import com.ur.urcap.api.domain.URCapAPI;
import com.ur.urcap.api.domain.data.DataModel;

import java.io.InputStream;

public class GocCalibProgramNodeService implements ProgramNodeService {

    @Override
    public String getId() {
        return "GocCalibNode";
    }

    @Override
    public String getTitle() {
        return  "Gocator Calibrate";
    }

    @Override
    public InputStream getHTML() {
        // Class.getResourceAsStream yields null if the resource is absent from the bundle.
        InputStream is = getClass().getResourceAsStream("/com/fenvenix/urcap/gocator/daemon/impl/html/calibprogramnode.html");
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
        return new GocCalibProgramNodeContribution(api, model);
    }
}
