/*
 * Registers the valid-measurement node type with the URCap platform. It supplies the id and title,
 * an HTML layout loaded from the classpath, permission for children and a factory returning one
 * GocValidProgramNodeContribution per node. It is NonUserInsertable and marked deprecated, so
 * users cannot add it from the insert menu.
 */
package com.fenvenix.urcap.gocator.daemon.impl;

import com.ur.urcap.api.contribution.NonUserInsertable;
import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.contribution.ProgramNodeService;
import com.ur.urcap.api.domain.URCapAPI;
import com.ur.urcap.api.domain.data.DataModel;

import java.io.InputStream;

/*
 * Check Gocator measurement Validation.
 */
public class GocValidProgramNodeService implements ProgramNodeService, NonUserInsertable {

    /*************************************************************************
     * ProgramNodeService Methods
     ************************************************************************/
    @Override
    public String getId() {
        return "GocValidNode";
    }

    @Override
    public String getTitle() {
        return "Valid";
    }

    @Override
    public InputStream getHTML() {
        InputStream is = getClass().getResourceAsStream("/com/fenvenix/urcap/gocator/daemon/impl/html/ValidProgramNode.html");
        return is;
    }

    @Override
    public boolean isDeprecated() {
        return true;
    }

    @Override
    public boolean isChildrenAllowed() {
        return true;
    }

    @Override
    public ProgramNodeContribution createNode(URCapAPI api, DataModel model) {
        // The contribution reads its ValidNodeType from this model, so the service keeps no
        // per-node state.
        return new GocValidProgramNodeContribution(api, model);
    }
}
