/*
 * Defines a program node that runs its child nodes when the script's measurement-valid expression
 * is false. Construction adds a "Measurement Invalid" comment as the first child. The title starts
 * as "Invalid" and can be replaced through setTitle. generateScript wraps whatever children exist
 * in an if-not block.
 */
package com.fenvenix.urcap.gocator.daemon.impl;

import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.domain.URCapAPI;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.program.ProgramModel;
import com.ur.urcap.api.domain.program.nodes.ProgramNodeFactory;
import com.ur.urcap.api.domain.program.structure.TreeNode;
import com.ur.urcap.api.domain.program.structure.TreeStructureException;
import com.ur.urcap.api.domain.script.ScriptWriter;
import com.ur.urcap.api.ui.annotation.Label;
import com.ur.urcap.api.ui.component.LabelComponent;

/*
 * Measurement Invalid.
 */
public class GocInvalidProgramNodeContribution implements ProgramNodeContribution {
    /*
     * (non-Javadoc) Scope: global
     */
    private final URCapAPI api;
    /**
     * Display title returned by getTitle; it is held only in this object, so each construction
     * resets it to "Invalid".
     */
    private String title;
    /*
     * (non-Javadoc) Scope: Element
     */
    @Label(id = "imgLMI")
    private LabelComponent imgLMI;

    public GocInvalidProgramNodeContribution(URCapAPI api, DataModel model) {
        System.out.println("GOCATOR_INFO:: GocInvalidProgramNodeContribution::Contruct Enter");
        this.api = api;

        title = "Invalid";

        createSubtree();
    }

    private void createSubtree() {
        System.out.println("GOCATOR_INFO:: GocInvalidProgramNodeContribution::createSubtree Enter");

        ProgramModel programModel = api.getProgramModel();
        ProgramNodeFactory nf = programModel.getProgramNodeFactory();
        TreeNode root = programModel.getRootTreeNode(this);

        try {
            // If the tree refuses the child, the exception is dropped and the node is built
            // without the comment.
            root.addChild(nf.createCommentNode().setComment("Measurement Invalid"));
        } catch (TreeStructureException e) {

        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /*************************************************************************
     * ProgramNodeContribution Methods
     ************************************************************************/
    @Override
    public void openView() {
        GocatorMisc.loadLogos(getClass(), imgLMI);
    }

    @Override
    public void closeView() {
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public boolean isDefined() {
        // Always reports complete, since there is no setting that must be filled before script
        // generation.
        return true;
    }

    @Override
    public void generateScript(ScriptWriter writer) {
        // Opens an if-not block: the children written next run when the measurement-valid
        // expression is false, and end closes the block.
        writer.ifNotCondition("gocator_isMeasValid");
        writer.writeChildren();
        writer.end();
    }
}
