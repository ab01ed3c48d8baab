/*
 * Adds a program node that loads a job by name. The text field writes the name to the DataModel
 * key "gocator_JobName", and isDefined accepts any non-empty name. generateScript hands that name
 * and the installation's XML-RPC variable name to GocatorMisc.writeLoadJob.
 */
package com.fenvenix.urcap.gocator.daemon.impl;

import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.domain.URCapAPI;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.script.ScriptWriter;
import com.ur.urcap.api.ui.annotation.Input;
import com.ur.urcap.api.ui.annotation.Label;
import com.ur.urcap.api.ui.component.InputEvent;
import com.ur.urcap.api.ui.component.InputTextField;
import com.ur.urcap.api.ui.component.LabelComponent;

public class GocLoadJobProgramNodeContribution implements ProgramNodeContribution {
    
    private final DataModel model;
    private final URCapAPI api;
    
    @Label(id="lblJobName")
    private LabelComponent lblJobName;
    
    @Input(id="txtJobName")
    private InputTextField txtJobName;
    
    @Label(id = "imgLMI")
	private LabelComponent imgLMI;

    public GocLoadJobProgramNodeContribution(URCapAPI api, DataModel model){
        this.api = api;
        this.model = model;
    }

    
    @Input(id="txtJobName")
    public void txtJobName_onChange(InputEvent event){
        if(event.getEventType() == InputEvent.EventType.ON_CHANGE){
            // Each change is stored as typed, without trimming, so a name made only of spaces
            // still counts as defined.
            model.set("gocator_JobName", txtJobName.getText());
        }
    }
    
    public void openView() {
        lblJobName.setText("Enter Job File Name:");
        // If no name is stored, the field starts empty.
        txtJobName.setText(model.get("gocator_JobName", ""));
        GocatorMisc.loadLogos(this.getClass(), imgLMI);
    }

    public void closeView() {
    }

    public String getTitle() {
        return "Gocator Load Job";
    }

    public boolean isDefined() {
        // The node stays undefined until a non-empty name is stored.
        if(!model.get("gocator_JobName", "").equals("")){
            return true;
        }else{
            return false;
        }
    }

    public void generateScript(ScriptWriter writer) {
    	// All script text for loading the job is written by GocatorMisc.writeLoadJob.
    	GocatorMisc.writeLoadJob(writer, model.get("gocator_JobName", ""), getInstallation().getXMLRPCVariable());
    }

    private GocatorInstallationNodeContribution getInstallation() {
		return ((GocatorInstallationNodeContribution)api.getInstallationNode(GocatorInstallationNodeContribution.class));
	}
}
