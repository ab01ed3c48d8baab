/*
 * Program node that stores one flag, whether the script waits for a scan to finish, in the node's
 * data model and turns it into a single gocator_trigger call. The constructor reads the flag from
 * the model, and the checkbox handler changes it. openView pushes the flag back into the checkbox,
 * the note label and the model. generateScript reads the same field, so the last checked state is
 * what runs.
 */
package com.fenvenix.urcap.gocator.daemon.impl;

import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.domain.URCapAPI;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.script.ScriptWriter;
import com.ur.urcap.api.ui.annotation.Div;
import com.ur.urcap.api.ui.annotation.Input;
import com.ur.urcap.api.ui.annotation.Label;
import com.ur.urcap.api.ui.component.DivComponent;
import com.ur.urcap.api.ui.component.InputCheckBox;
import com.ur.urcap.api.ui.component.InputEvent;
import com.ur.urcap.api.ui.component.LabelComponent;

import java.util.logging.Logger;

public class GocTriggerProgramNodeContribution implements ProgramNodeContribution {
	private final static String MODEL_KEY_WAIT = "gocator_waitForScan", EXPOSURE_NOTE = "<html><b>Note:</b> User is responsible to keep the sensor steady through exposure time";
	private final static boolean DEFAULT_KEY_WAIT = true;
	private static Logger LOGGER;
	private final DataModel model;
	private final URCapAPI api;

	/**
	 * Working copy of the model value; the checkbox handler passes every change on to the model
	 * through updateModel.
	 */
	private boolean waitForScan;
	@Input(id = "chkWait")
	private InputCheckBox chkWait;
	@Label(id = "lblNote")
	private LabelComponent lblNote;
	@Div(id = "g2settings")
	private DivComponent g2settings;
	@Label(id = "imgLMI")
	private LabelComponent imgLMI;

	public GocTriggerProgramNodeContribution(final URCapAPI api, final DataModel model) {
		try {
			LOGGER = GocatorMisc.setupLogger(getClass().getName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		LOGGER.info("Enter");
		this.api = api;
		this.model = model;
		// A node with nothing stored yet starts as true, meaning the script waits.
		waitForScan = model.get(MODEL_KEY_WAIT, DEFAULT_KEY_WAIT);
	}

	@Input(id = "chkWait")
	public void chkWait_onClick(InputEvent event) {
		LOGGER.info("Enter");
		// Only change events update the setting; other event types on the checkbox are ignored.
		if (event.getEventType() == InputEvent.EventType.ON_CHANGE) {
			waitForScan = chkWait.isSelected();
			setExposureNote();
			updateModel();
		}
	}

	private void updateModel() {
		LOGGER.info("Enter");
		model.set(MODEL_KEY_WAIT, waitForScan);
	}

	private void updateGui() {
		chkWait.setSelected(waitForScan);
		setExposureNote();
	}

	private void setExposureNote() {
		// The note about holding the sensor steady is shown only when the script does not wait;
		// with waiting on, the label is hidden.
		String msg = waitForScan ? "" : EXPOSURE_NOTE;
		if (msg.equals("")) {
			lblNote.setVisible(false);
		} else {
			lblNote.setVisible(true);
			lblNote.setText(msg);
		}
	}

	public void openView() {
		LOGGER.info("Enter");
		chkWait.setText("Wait for scan to finish");
		// The g2settings block of the shared page is always hidden for this node.
		g2settings.setVisible(false);

		updateGui();
		updateModel();

		GocatorMisc.loadLogos(getClass(), imgLMI);
	}

	public void closeView() {
		//do nothing
	}

	public String getTitle() {
		return "Gocator Trigger";
	}

	/**
	 * Always reports the node as complete, so it never stops the program from running.
	 */
	public boolean isDefined() {
		return true;
	}

	public void generateScript(ScriptWriter writer) {
		LOGGER.info("Enter");
		// For example, an unchecked box gives the script line gocator_trigger(False), using the
		// script's True and False literals.
		writer.appendLine("gocator_trigger("
				+ (waitForScan ? "True" : "False") + ")");
	}

	private GocatorInstallationNodeContribution getInstallation() {
		return (GocatorInstallationNodeContribution) api.getInstallationNode(GocatorInstallationNodeContribution.class);
	}
}
