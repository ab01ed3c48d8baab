/*
 * Edits and emits a Gocator Receive program node that reads real-world values from the sensor into
 * a URScript global variable. Each UI handler clears the error label. When the input differs from
 * what the DataModel holds, the handler calls saveVar, which checks the fields, replaces the
 * node's GlobalVariable when its name changes, and writes the settings back through VarToModel.
 * openView goes the other way: VarFromModel rebuilds the settings, the widgets are filled, and
 * InputTypeChange refreshes the output list. generateScript reads the same model keys and writes a
 * GetRealWorld call through the installation's XML-RPC variable, then shapes the result by output
 * type.
 */
package com.fenvenix.urcap.gocator.daemon.impl;

import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.domain.URCapAPI;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.script.ScriptWriter;
import com.ur.urcap.api.domain.value.expression.InvalidExpressionException;
import com.ur.urcap.api.domain.variable.GlobalVariable;
import com.ur.urcap.api.domain.variable.VariableException;
import com.ur.urcap.api.domain.variable.VariableFactory;
import com.ur.urcap.api.ui.annotation.Input;
import com.ur.urcap.api.ui.annotation.Label;
import com.ur.urcap.api.ui.annotation.Select;
import com.ur.urcap.api.ui.component.InputCheckBox;
import com.ur.urcap.api.ui.component.InputEvent;
import com.ur.urcap.api.ui.component.InputTextField;
import com.ur.urcap.api.ui.component.LabelComponent;
import com.ur.urcap.api.ui.component.SelectDropDownList;
import com.ur.urcap.api.ui.component.SelectEvent;

import java.util.Arrays;
import java.util.logging.Logger;

public class GocReceiveProgramNodeContribution implements ProgramNodeContribution {
    /**
     * DataModel keys for the node's settings. The name stored under GO_MODEL_VARNAME also serves
     * as a key of its own, under which the GlobalVariable object is stored.
     */
    private final static String GO_MODEL_VARINTYPE = "gocator_varintype";
    private final static String GO_MODEL_VAROUTTYPE = "gocator_varouttype";
    private final static String GO_MODEL_VARID = "gocator_varid";
    private final static String GO_MODEL_VARNAME = "gocator_varname";
    private final static String GO_MODEL_VARFLIP = "gocator_varflip";
    /**
     * Static, so all instances share one logger and each constructor reassigns it; a failed setup
     * is only printed.
     */
    private static Logger LOGGER;
    private final DataModel model;
    private final URCapAPI api;
    private final VariableFactory variableFactory;

    public GocReceiveProgramNodeContribution(URCapAPI api, DataModel model) {
        try {
            LOGGER = GocatorMisc.setupLogger(this.getClass().getName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        LOGGER.info("Enter");
        this.api = api;
        this.model = model;
        // The factory is kept so that saveVar can create variables through createUrVariable.
        variableFactory = api.getVariableModel().getVariableFactory();
        LOGGER.info("Exit");
    }
    //region Event Handlers
    @Input(id = "btnSave")
    public void btnSave_onClick(InputEvent event) {
        // Reacts only to the press event. Unlike the text handlers, it saves even when nothing
        // changed.
        if (event.getEventType() == InputEvent.EventType.ON_PRESSED) {
            LOGGER.info("btnNew_onClick Enter");
            setError("");
            saveVar();
        }
    }

    @Input(id = "txtVar")
    public void txtVar_Change(InputEvent event) {
        if (event.getEventType() == InputEvent.EventType.ON_CHANGE) {
            LOGGER.info("Enter");
            setError("");
            // Saves only when the name differs from the stored one, so committing the same text
            // again does not delete and recreate the variable.
            if (!txtVar.getText().equals(model.get(GO_MODEL_VARNAME, ""))) saveVar();
        }
    }

    @Input(id = "numId")
    public void numId_Change(InputEvent event) {
        if (event.getEventType() == InputEvent.EventType.ON_CHANGE) {
            LOGGER.info("Enter");
            setError("");
            // The parsed id is compared with the stored id, which defaults to -1 when unset, so an
            // unchanged number causes no save.
            if (GocatorMisc.parseNumber(numId.getText()) != model.get(GO_MODEL_VARID, -1)) saveVar();
        }
    }

    @Select(id = "lstInputType")
    private void lstInputType_OnChange(SelectEvent event) {
        if (event.getEvent() == SelectEvent.EventType.ON_SELECT) {
            LOGGER.info("Enter");
            setError("");
            // InputTypeChange may rebuild the output list and save, so this handler does not call
            // saveVar itself.
            InputTypeChange();
        }
    }

    @Select(id = "lstOutputType")
    private void lstOutputType_OnChange(SelectEvent event) {
        if (event.getEvent() == SelectEvent.EventType.ON_SELECT) {
            LOGGER.info("lstOutputType_OnChange Enter");
            setError("");
            // OutputTypeChange toggles the flip checkbox and saves only when the output type
            // really changed.
            OutputTypeChange();
        }
    }

    @Input(id = "chkFlip")
    public void chkFlip_Change(InputEvent event) {
        if (event.getEventType() == InputEvent.EventType.ON_CHANGE) {
            LOGGER.info("Enter");
            setError("");
            // The flip state is not compared with the model, so every change saves.
            saveVar();
        }
    }
    //endregion

    //region MIscellaneous
    private GlobalVariable createUrVariable(String varName)
            throws VariableException, InvalidExpressionException {
        LOGGER.info("Enter");
        GlobalVariable result = null;
        try {
            LOGGER.info("Creating Global Variable and Setting into model: " + varName);
            // The variable is stored in the model under its own name, which is the key saveVar,
            // removeVar and VarFromModel use to find it.
            result = variableFactory.createGlobalVariable(varName);
            model.set(varName, result);
        } catch (VariableException ex) {
            LOGGER.severe(ex.getLocalizedMessage());
            ex.printStackTrace();
            throw ex; // a rejected name leaves no variable: saveVar shows the error and drops the node's variable
        }
        return result;
    }

    /**
     * Reads every widget and builds a GoVariable only when both the name and the id are filled.
     * Otherwise, or on any exception such as a non-integer id or a rejected variable name, it
     * drops the stored variable, shows the message and clears every setting key through
     * VarToModel(null).
     */
    private void saveVar() {
        GocatorMisc.GoVariable gocVar;
        GocatorMisc.GocatorInputType inType = GocatorMisc.GocatorInputType.byLabel((String) lstInputType.getSelectedItem());
        GocatorMisc.GocatorOutputType outType = GocatorMisc.GocatorOutputType.byLabel((String) lstOutputType.getSelectedItem());
        String varName = txtVar.getText();
        String idText = numId.getText();
        boolean flip = chkFlip.isSelected();
        LOGGER.info("id = " + idText + " ; name = " + varName + " ; flip = " + flip);
        LOGGER.info("inType = " + inType.getLabel() + " ; outType = " + outType.getLabel());
        if (!"".equals(varName) && !"".equals(idText)) {
            try {
                // Integer.parseInt rejects text such as "2.5" or "abc", and the
                // NumberFormatException goes to the catch below.
                int id = Integer.parseInt(idText);
                String oldName = model.get(GO_MODEL_VARNAME, "");
                // The existing GlobalVariable is found under the old name and reused only when the
                // name is unchanged. For example, changing just the id from 3 to 4 keeps the same
                // variable, while renaming "a" to "b" removes "a" and creates "b".
                GlobalVariable ur_var = model.get(oldName, (GlobalVariable) null);
                if (ur_var == null || !varName.equals(oldName)) {
                    //delete
                    removeVar();
                    //create new
                    ur_var = createUrVariable(varName);
                }
                gocVar = GocatorMisc.GoVariable.New(varName, id, inType, outType, flip, ur_var);
                LOGGER.info("Sanity: [" + gocVar.getName()
                        + ", " + Integer.toString(gocVar.getFirstId())
                        + ", " + gocVar.getFlip()
                        + ", " + gocVar.getInType().getLabel()
                        + ", " + gocVar.getOutType().getLabel()
                        + " ]");
            } catch (Exception e) {
                removeVar();
                gocVar = null;
                setError(e.getLocalizedMessage());
                e.printStackTrace();
            }
        } else {
            //delete
            removeVar();
            gocVar = null;
            setError("All values are required");
        }
        // Runs on every path, so the model matches the outcome: either the full settings or empty
        // strings.
        VarToModel(gocVar);
    }

    /**
     * Deletes the stored GlobalVariable and the name key, and does nothing when no name is stored.
     * The other setting keys stay until VarToModel overwrites them.
     */
    private void removeVar() {
        LOGGER.info("Remove the previous variable");
        //get old name
        String oldName = model.get(GO_MODEL_VARNAME, "");
        //delete
        if (!oldName.isEmpty()) {
            LOGGER.info("Old var name is " + oldName);
            if (model.isSet(oldName)) {
                LOGGER.info("Removing " + oldName);
                model.remove(oldName);
            }
            model.remove(GO_MODEL_VARNAME);
        }
    }

    /**
     * Stores the type labels rather than the enum values, so VarFromModel can pass them to byLabel
     * and openView can pass them to selectItem.
     */
    private void VarToModel(GocatorMisc.GoVariable var) {
        LOGGER.info("Enter");
        if (var != null) {
            model.set(GO_MODEL_VARNAME, var.getName());
            model.set(GO_MODEL_VARID, var.getFirstId());
            model.set(GO_MODEL_VARINTYPE, var.getInType().getLabel());
            model.set(GO_MODEL_VAROUTTYPE, var.getOutType().getLabel());
            model.set(GO_MODEL_VARFLIP, var.getFlip());
        } else {
            // A null variable blanks every key. An empty name is what isDefined and VarFromModel
            // treat as no variable.
            model.set(GO_MODEL_VARNAME, "");
            model.set(GO_MODEL_VARID, "");
            model.set(GO_MODEL_VARINTYPE, "");
            model.set(GO_MODEL_VAROUTTYPE, "");
            model.set(GO_MODEL_VARFLIP, "");
        }
    }

    /**
     * Returns null when no name is stored. Unset keys fall back to id 0, XYZRPY input, Pose output
     * and no flip.
     */
    private GocatorMisc.GoVariable VarFromModel() {
        LOGGER.info("Enter");
        String name = model.get(GO_MODEL_VARNAME, "");
        if (name.equals("")) return null;
        int id = model.get(GO_MODEL_VARID, 0);
        GocatorMisc.GocatorInputType inType = GocatorMisc.GocatorInputType.byLabel(model.get(GO_MODEL_VARINTYPE, GocatorMisc.GocatorInputType.XYZRPY.getLabel()));
        GocatorMisc.GocatorOutputType outType = GocatorMisc.GocatorOutputType.byLabel(model.get(GO_MODEL_VAROUTTYPE, GocatorMisc.GocatorOutputType.Pose.getLabel()));
        // Looked up with the variable name as key, the same key createUrVariable stored it under.
        GlobalVariable urVar = model.get(name, (GlobalVariable) null);
        boolean flip = model.get(GO_MODEL_VARFLIP, false);
        return GocatorMisc.GoVariable.New(name, id, inType, outType, flip, urVar);
    }

    /**
     * An empty message hides the label instead of showing blank text. Handlers call this with ""
     * first so that an old error disappears.
     */
    private void setError(String msg) {
        if (msg.equals("")) lblError.setVisible(false);
        else {
            lblError.setVisible(true);
            lblError.setText(msg);
        }
    }
    //endregion

    //region GUI Elements
    @Label(id = "lblInputType")
    private LabelComponent lblInputType;
    /**
     * Each annotated field is bound to the HTML element with the same id, and handlers with a
     * matching id receive that element's events.
     */
    @Select(id = "lstInputType")
    private SelectDropDownList lstInputType;
    @Label(id = "lblOutputType")
    private LabelComponent lblOutputType;
    @Select(id = "lstOutputType")
    private SelectDropDownList lstOutputType;
    @Label(id = "lblIdExplain")
    private LabelComponent lblIdExplain;
    @Input(id = "numId")
    private InputTextField numId;
    @Label(id = "lblVarName")
    private LabelComponent lblVarName;
    @Input(id = "txtVar")
    private InputTextField txtVar;
    @Input(id = "chkFlip")
    private InputCheckBox chkFlip;
    @Label(id = "lblError")
    private LabelComponent lblError;

    @Label(id = "imgLMI")
    private LabelComponent imgLMI;
    //endregion

    //region UR API Events

    public void openView() {
        LOGGER.info("Enter");
        // The input list must be filled before a stored label can be selected in it.
        initTypeLists();
        lblInputType.setText("Input Type:");
        lblOutputType.setText("Output Type:");
        lblVarName.setText("Variable Name:");
        chkFlip.setText("Flip Around X");
        //load from model
        GocatorMisc.GoVariable model_var = VarFromModel();
        // With a stored variable the widgets show its settings. Otherwise the name is left empty
        // and the id shows 0.
        if (model_var != null) {
            LOGGER.info("goVar = { " + model_var.getName()
                    + "," + String.valueOf(model_var.getFirstId())
                    + "," + model_var.getInType().getLabel()
                    + "," + model_var.getOutType().getLabel()
                    + " }");
            txtVar.setText(model_var.getName());
            numId.setText(String.valueOf(model_var.getFirstId()));
            lstInputType.selectItem(model_var.getInType().getLabel());
            lstOutputType.selectItem(model_var.getOutType().getLabel());
            chkFlip.setSelected(model_var.getFlip());
        } else {
            txtVar.setText("");
            numId.setText("0");
        }
        // Called even when no variable is stored, so the id explanation and the output list match
        // the selected input type; it may also save.
        InputTypeChange();
        //logo
        GocatorMisc.loadLogos(this.getClass(), imgLMI);
        // Hides any message the saves above have just shown, such as the required-values error for
        // a new node with an empty name.
        setError("");
    }

    /**
     * Offers three input types in a fixed order. Removing the items first stops a reopened view
     * from adding them twice.
     */
    private void initTypeLists() {
        LOGGER.info("Enter");
        lstInputType.removeAllItems();
        GocatorMisc.GocatorInputType[] supportedInputs = {
                GocatorMisc.GocatorInputType.Single_Measurement,
                GocatorMisc.GocatorInputType.XYZRPY,
                GocatorMisc.GocatorInputType.XYZ
        };
        for (GocatorMisc.GocatorInputType supported : supportedInputs) {
            lstInputType.addItem(supported.getLabel());
        }
    }

    /**
     * Shows the id explanation for the selected input type. When that type differs from the stored
     * one, it refills the output list with the outputs that type allows.
     */
    private void InputTypeChange() {
        LOGGER.info("Enter");
        GocatorMisc.GocatorInputType inType = GocatorMisc.GocatorInputType.byLabel((String) lstInputType.getSelectedItem());
        //change explanation label based on inType_str
        LOGGER.info("Change the 'First Id' explanation");
        lblIdExplain.setText(inType.getExplanation());
        //if different input type
        if (inType.name().equals(model.get(GO_MODEL_VARINTYPE, ""))) {
            LOGGER.info("Input Type not changed");
            return;
        } else {
            //change the OutputType list to reflect the selected InputType
            LOGGER.info("Change the OutputType List");
            // The current selection is read before the list is cleared so that it can be restored.
            String last_outtype_str = (String) lstOutputType.getSelectedItem();
            LOGGER.info("Last OutputType was: " + last_outtype_str);
            lstOutputType.removeAllItems();
            for (GocatorMisc.GocatorOutputType outputType : inType.getOutputTypes()) {
                lstOutputType.addItem(outputType.getLabel());
            }
            //try to keep OutputType the same
            LOGGER.info("Attempt to restore same output type");
            // If output X was selected and the new input type still lists X, X stays selected.
            // Otherwise the first entry is chosen and OutputTypeChange runs to update the flip
            // box.
            if (last_outtype_str != null && Arrays.asList(inType.getOutputTypes()).contains(GocatorMisc.GocatorOutputType.byLabel(last_outtype_str))) {
                //replace with last value
                lstOutputType.selectItem(last_outtype_str);
            } else {
                //select first item
                lstOutputType.selectItemAtIndex(0);
                OutputTypeChange();
            }
            // Saves after the lists settle, so the model holds the new input type and a matching
            // output.
            saveVar();
        }
        LOGGER.info("Exit");
    }

    /**
     * Shows the flip checkbox only for Pose and XYZRPY, the two outputs whose script adds pi to
     * element 3. Saves when the selected output differs from the stored label.
     */
    private void OutputTypeChange() {
        LOGGER.info("Enter");
        GocatorMisc.GocatorOutputType outType = GocatorMisc.GocatorOutputType.byLabel((String) lstOutputType.getSelectedItem());
        boolean showFlip = (outType == GocatorMisc.GocatorOutputType.Pose || outType == GocatorMisc.GocatorOutputType.XYZRPY);
        chkFlip.setVisible(showFlip);
        if (!lstOutputType.getSelectedItem().equals(model.get(GO_MODEL_VAROUTTYPE, ""))) {
            saveVar();
        }
    }

    public void closeView() {
        LOGGER.info("Enter");
    }

    @Override
    public String getTitle() {
        return "Gocator Receive";
    }

    @Override
    public boolean isDefined() {
        // The node counts as defined exactly when a variable name is stored, which only a
        // successful saveVar leaves behind.
        return (!"".equals(model.get(GO_MODEL_VARNAME, "")));
    }

    @Override
    public void generateScript(ScriptWriter writer) {
        LOGGER.info("Enter");
        try {
            LOGGER.info("Getting UR Variable");
            // Settings come from the model, not the widgets, so the script can be generated while
            // the view is closed.
            GocatorMisc.GoVariable model_var = VarFromModel();
            GlobalVariable ur_var = model_var.getUrVar();
            writer.assign("M_PI", "3.1415926535897932384626433832795");
            // These constants are written into the script so that its branches compare outTypeIdx
            // with the same indexes the Java enums use.
            writer.assign("OUT_TYPE_DOUBLE", String.valueOf(GocatorMisc.GocatorOutputType.Double.getIndex()));
            writer.assign("OUT_TYPE_XYZ", String.valueOf(GocatorMisc.GocatorOutputType.XYZ.getIndex()));
            writer.assign("OUT_TYPE_XYZRPY", String.valueOf(GocatorMisc.GocatorOutputType.XYZRPY.getIndex()));
            writer.assign("OUT_TYPE_POSE", String.valueOf(GocatorMisc.GocatorOutputType.Pose.getIndex()));
            writer.assign("inTypeIdx", String.valueOf(model_var.getInType().getIndex()));
            writer.assign("outTypeIdx", String.valueOf(model_var.getOutType().getIndex()));
            writer.assign("bFlip",(model_var.getFlip() ? "True" : "False"));
            String outArray = model_var.getName() + "_outArray";
            // The sensor call goes through the installation's XML-RPC variable. The result array
            // is named after the variable, so a variable "part" reads into "part_outArray".
            writer.assign(outArray, getInstallation().getXMLRPCVariable() + ".GetRealWorld(inTypeIdx, "+model_var.GetStringIds()+")");
            // Only one branch runs on the robot. Double copies the array as it is, XYZ keeps its
            // first three elements, XYZRPY copies all of it, Pose builds a pose, and any other
            // index assigns 0.
            writer.ifCondition("outTypeIdx == OUT_TYPE_DOUBLE");
            writer.assign(ur_var, outArray);
            writer.elseIfCondition("outTypeIdx == OUT_TYPE_XYZ");
            writer.assign(ur_var,  "["+outArray+"[0]," +outArray+"[1]," +outArray+"[2]]");
            writer.elseIfCondition("outTypeIdx == OUT_TYPE_XYZRPY");
            writer.ifCondition("bFlip");
            // With flip set, pi is added to element 3, the roll in XYZRPY order, before the value
            // is stored.
            writer.appendLine(outArray+"[3] = "+outArray+"[3] + M_PI");
            writer.end();
            writer.assign(ur_var, outArray);
            writer.elseIfCondition("outTypeIdx == OUT_TYPE_POSE");
            writer.ifCondition("bFlip");
            writer.appendLine(outArray+"[3] = "+outArray+"[3] + M_PI");
            writer.end();
            // rpy2rotvec turns elements 3 to 5 into the rotation vector that a URScript pose p[x,
            // y, z, rx, ry, rz] needs.
            writer.assign("rot", "rpy2rotvec(["+outArray+"[3], "+outArray+"[4], "+outArray+"[5]])");
            writer.assign(ur_var, "p["+outArray+"[0], "+outArray+"[1], "+outArray+"[2], rot[0], rot[1], rot[2]]");
            writer.elseCondition();
            writer.assign(ur_var, "0");
            writer.end();
        } catch (Exception e) {
            // Any exception is logged and shown in the node's error label instead of being passed
            // on.
            LOGGER.severe(e.getLocalizedMessage());
            setError(e.getLocalizedMessage());
            e.printStackTrace();
        }
    }
    //endregion

    private GocatorInstallationNodeContribution getInstallation() {
        // The installation node holds the XML-RPC variable name used in the script.
        return (GocatorInstallationNodeContribution) api.getInstallationNode(GocatorInstallationNodeContribution.class);
    }
}
