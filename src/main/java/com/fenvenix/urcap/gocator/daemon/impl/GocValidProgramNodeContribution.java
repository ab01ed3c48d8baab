/*
 * Defines a program node that guards its children with one of four checks chosen by ValidNodeType:
 * measurement valid, invalid, pass or fail. The type is read from the DataModel at construction
 * and written back by setType, so it survives saving. It drives the title, the first child's
 * comment text and the condition that generateScript emits. Construction adds a "Measurement
 * Valid" comment as the first child, which setType later renames.
 */
package com.fenvenix.urcap.gocator.daemon.impl;

import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.domain.URCapAPI;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.program.ProgramModel;
import com.ur.urcap.api.domain.program.nodes.ProgramNode;
import com.ur.urcap.api.domain.program.nodes.ProgramNodeFactory;
import com.ur.urcap.api.domain.program.nodes.builtin.CommentNode;
import com.ur.urcap.api.domain.program.structure.TreeNode;
import com.ur.urcap.api.domain.program.structure.TreeStructureException;
import com.ur.urcap.api.domain.script.ScriptWriter;
import com.ur.urcap.api.ui.annotation.Label;
import com.ur.urcap.api.ui.component.LabelComponent;

/*
 * Measurement Valid.
 */
public class GocValidProgramNodeContribution implements ProgramNodeContribution {
    // Valid Node type.
    public enum ValidNodeType {
        /**
         * Each name is stored as text in the DataModel and read back with valueOf, so renaming a
         * constant stops saved nodes of that type from loading.
         */
        Valid, Invalid, Pass, Fail
    };

    /*
     * (non-Javadoc) Scope: global
     */
    private final DataModel model;
    private final URCapAPI api;
    private ValidNodeType type;
    /*
     * (non-Javadoc) Scope: Element
     */
    @Label(id = "imgLMI")
    private LabelComponent imgLMI;

    public GocValidProgramNodeContribution(URCapAPI api, DataModel model) {
        System.out.println("GOCATOR_INFO:: GocValidProgramNodeContribution::Contruct Enter");
        this.api = api;
        this.model = model;

        // A missing key yields Valid; a stored string that matches no constant makes valueOf throw
        // IllegalArgumentException.
        type = ValidNodeType.valueOf(model.get("ValidNodeType", ValidNodeType.Valid.name()));

        createSubtree();
    }

    private void createSubtree() {
        System.out.println("GOCATOR_INFO:: GocValidProgramNodeContribution::createSubTrees Enter");

        ProgramModel programModel = api.getProgramModel();
        ProgramNodeFactory nf = programModel.getProgramNodeFactory();
        TreeNode root = programModel.getRootTreeNode(this);
        try {
            root.addChild(nf.createCommentNode().setComment("Measurement Valid"));
        } catch (TreeStructureException e) {

        }
    }

    // Set node type.
    public void setType(ValidNodeType type) {
        this.type = type;
        // Persisting the name keeps the choice when the program is reloaded and the constructor
        // reads it back.
        model.set("ValidNodeType", type.name());

        ProgramModel programModel = api.getProgramModel();
        TreeNode root = programModel.getRootTreeNode(this);
        // Expects the comment added by createSubtree at child 0; for example, setType(Pass)
        // renames it to "Pass", and a non-comment node there is left unchanged.
        ProgramNode programNode = root.getChildren().get(0).getProgramNode();
        if (programNode instanceof CommentNode) {
            CommentNode commentNode = (CommentNode) programNode;
            commentNode.setComment(type.name());
        }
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
        return type.name();
    }

    @Override
    public boolean isDefined() {
        return true;
    }

    @Override
    public void generateScript(ScriptWriter writer) {
        switch (type) {
        case Valid:
            // Valid and Invalid test the valid expression with opposite polarity, and Pass and
            // Fail do the same with the pass expression; for example, Fail emits if-not on the
            // pass expression, so children run when the measurement did not pass.
            writer.ifCondition("gocator_isMeasValid");
            break;
        case Invalid:
            writer.ifNotCondition("gocator_isMeasValid");
            break;
        case Pass:
            writer.ifCondition("gocator_isMeasPass");
            break;
        case Fail:
            writer.ifNotCondition("gocator_isMeasPass");
            break;
        }
        
        writer.writeChildren();
        writer.end();
    }
}
