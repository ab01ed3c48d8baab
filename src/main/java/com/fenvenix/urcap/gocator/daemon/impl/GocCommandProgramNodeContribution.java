/*
 * Program node that runs one sensor command chosen from a list the daemon supplies, with a timeout
 * field shown only for SetTimeout. UI events write the choice and the parameter into the node's
 * data model. openView rebuilds the list through the installation node's XML-RPC interface and
 * restores the saved choice. generateScript turns the stored command into a URScript call that
 * shows a blocking error popup when the call does not return 1. Commands are stored in compact
 * form and shown as spaced labels.
 */
package com.fenvenix.urcap.gocator.daemon.impl;

import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.domain.URCapAPI;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.script.ScriptWriter;
import com.ur.urcap.api.ui.annotation.Div;
import com.ur.urcap.api.ui.annotation.Input;
import com.ur.urcap.api.ui.annotation.Label;
import com.ur.urcap.api.ui.annotation.Select;
import com.ur.urcap.api.ui.component.DivComponent;
import com.ur.urcap.api.ui.component.InputEvent;
import com.ur.urcap.api.ui.component.InputTextField;
import com.ur.urcap.api.ui.component.LabelComponent;
import com.ur.urcap.api.ui.component.SelectDropDownList;
import com.ur.urcap.api.ui.component.SelectEvent;

import java.util.logging.Logger;

public class GocCommandProgramNodeContribution implements ProgramNodeContribution {

	/**
	 * Static and reassigned by every constructor, so all instances share the logger set up most
	 * recently.
	 */
	private static Logger LOGGER;

    private static String SET_TIMEOUT_COMMAND = "SetTimeout";
	private static String MODEL_COMMAND = "command";
    private static String DEFAULT_COMMAND = "";
    private static String DEFAULT_COMMAND_LABEL = "<No Command>";

	private static String MODEL_PARAM_0 = "param0";

	private static int DEFAULT_PARAM_0 = 30000000; //DEFAULT_TRIGGER_TIMEOUT (30 seconds in microseconds)

	private final DataModel model;
	private final URCapAPI api;

	@Select(id = "lstCommands")
	private SelectDropDownList lstCommands;
	@Div (id = "divParam0")
	private DivComponent divParam0;
	@Label(id = "paramInt0Label")
	private LabelComponent paramInt0Label;
	@Input(id = "paramInt0")
	private InputTextField paramInt0;
	@Label  (id="imgLMI")
	private LabelComponent imgLMI;

	public GocCommandProgramNodeContribution(URCapAPI api, DataModel model) {
		try {
			LOGGER	= GocatorMisc.setupLogger(getClass().getName());
			LOGGER.info("Logger setup complete");
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.api = api;
		this.model = model;
    	LOGGER.info("Exit");
	}

    @Select(id = "lstCommands")
    private void lstCommands_OnChange(SelectEvent event) {
    	if (event.getEvent() == SelectEvent.EventType.ON_SELECT) {
    		LOGGER.info("Enter");

    		// The list shows spaced labels, so the selection is turned back into the compact
    		// command name before it is compared or stored.
    		String curSelection = labelToCommand(lstCommands.getSelectedItem());
    		String prevSelection = model.get(MODEL_COMMAND, DEFAULT_COMMAND_LABEL);

    		// The placeholder label maps to the empty command, which removes the key so isDefined
    		// returns false.
    		if(curSelection == null || curSelection.equals(DEFAULT_COMMAND)) {
    			model.remove(MODEL_COMMAND);
        		divParam0.setVisible(false);
    		}
    		else if (curSelection != prevSelection) {
    			model.set(MODEL_COMMAND, curSelection);
        		if(curSelection.equals(SET_TIMEOUT_COMMAND)) {
        			ShowTimeoutParams();
        		} else {
            		divParam0.setVisible(false);
        		}
    			
    		}
        }
    }

    @Input(id = "paramInt0")
	public void paramInt0_Change(InputEvent event) {
		if (event.getEventType() == InputEvent.EventType.ON_CHANGE) {
    		LOGGER.info("Enter");
			try {
				// A non-numeric entry leaves the model unchanged and puts the stored value, or the
				// default, back into the field.
				model.set(MODEL_PARAM_0, Integer.valueOf(paramInt0.getText()));
			} catch (NumberFormatException e) {
				paramInt0.setText(String.valueOf(model.get(MODEL_PARAM_0, DEFAULT_PARAM_0)));
			}
		}
	}
    
    private void updateCommandList() {
		String [] availCommands = null;

		//Save User Selection
		String curSelection = labelToCommand(lstCommands.getSelectedItem());

		//If not Selected - get from model (loading)
		if(curSelection == null) {
    		curSelection = model.get(MODEL_COMMAND, DEFAULT_COMMAND);
		}

		lstCommands.removeAllItems();
		
		try {
			lstCommands.addItem(DEFAULT_COMMAND_LABEL);			
			availCommands = getInstallation().getXmlRpcDaemonInterface().AvailableCommands();
			
			//Add to List, check if currentSelection is in list
			boolean curExists = false;
			for (String cmd : availCommands) {
				lstCommands.addItem(commandToLabel(cmd));
				curExists |= curSelection.equals(cmd);
			}
			
			if(curExists) {
				lstCommands.selectItem(commandToLabel(curSelection));
			} else {
				lstCommands.selectItem(DEFAULT_COMMAND_LABEL);
			}

		} catch (Exception e) {
			LOGGER.severe(e.getMessage());
			lstCommands.removeAllItems();
			lstCommands.addItem("Error");
		}
    }
    
    private void loadModel() {
		// Selecting the stored label here lets updateCommandList read it back as the current
		// selection when it rebuilds the list.
		String cmdLabel = commandToLabel(model.get(MODEL_COMMAND, DEFAULT_COMMAND));
		lstCommands.selectItem(cmdLabel);
		paramInt0.setText(String.valueOf(model.get(MODEL_PARAM_0, DEFAULT_PARAM_0)));
    }

    private void ShowTimeoutParams() {
		divParam0.setVisible(true);
		paramInt0Label.setText("Timeout:");
		paramInt0.setText(String.valueOf(model.get(MODEL_PARAM_0, DEFAULT_PARAM_0)));
    }

	@Override
	public void openView() {
		LOGGER.info("Enter");
		// loadModel must run before updateCommandList so the saved command survives the list being
		// cleared and refilled.
		loadModel();
		updateCommandList();
		divParam0.setVisible(false);

    	String curSelection = labelToCommand(lstCommands.getSelectedItem());
		if(curSelection.equals(SET_TIMEOUT_COMMAND)) {
			ShowTimeoutParams();
		}

		GocatorMisc.loadLogos(getClass(), imgLMI);
		LOGGER.info("Exit");
	}

	@Override
	public void closeView() {
	}

	@Override
	public String getTitle() {
		String cmd = model.get(MODEL_COMMAND, DEFAULT_COMMAND);
		// Example: a stored SetTimeout gives the title "Gocator SetTimeout"; no command gives
		// "Gocator Command".
		if(cmd.equals(DEFAULT_COMMAND)) {
			return "Gocator Command";
		} else {
			return "Gocator "+cmd;
		}
	}

	@Override
	public boolean isDefined() {
		boolean defined = !model.get(MODEL_COMMAND, DEFAULT_COMMAND).equals(DEFAULT_COMMAND);
		if (!defined) LOGGER.warning("defined = False");
		return defined;
	}

	@Override
	public void generateScript(ScriptWriter writer) {
		// The value the daemon calls return on success; any other result triggers the popup.
		final int kOK = 1;

		String cmd = model.get(MODEL_COMMAND, DEFAULT_COMMAND);

		if(cmd.equals(SET_TIMEOUT_COMMAND)){
			int timeout = model.get(MODEL_PARAM_0, DEFAULT_PARAM_0);
			// Example: with the default timeout, this writes an if on the installation's variable
			// followed by .SetTimeout(30000000) != 1.
			writer.ifCondition(getInstallation().getXMLRPCVariable() + "." + cmd + "(" + String.valueOf(timeout) + ") != " + kOK);
			writer.appendLine("popup(\"Error running command " + cmd +  "\" , error=True, blocking=True)");
			writer.end();
		} else if (!cmd.equals(DEFAULT_COMMAND)) {
			writer.ifCondition(getInstallation().getXMLRPCVariable() + "." + cmd + "() != " + kOK);
			writer.appendLine("popup(\"Error running command " + cmd +  "\" , error=True, blocking=True)");
			writer.end();
		}
	}

	// Get the installation node that has this program node
	private GocatorInstallationNodeContribution getInstallation() {
		return (GocatorInstallationNodeContribution) api.getInstallationNode(GocatorInstallationNodeContribution.class);
	}

	/**
	 * Inserts spaces at word boundaries. The first rule turns SetTimeout into Set Timeout. The
	 * second splits before a capital followed by a lower-case letter, so XMLData becomes XML Data.
	 * The third separates a digit from a preceding letter.
	 */
	private static String commandToLabel(Object command) {
		if(command == null) return null;
		if(command == DEFAULT_COMMAND) return DEFAULT_COMMAND_LABEL;

		String result = (String)command;
		result = result.replaceAll("([a-z0-9])([A-Z])", "$1 $2");
		result = result.replaceAll("([^_\\s])([A-Z][a-z])", "$1 $2");
		result = result.replaceAll("([^_\\s\\d])(\\d)", "$1 $2");

		return result;
	}

	/**
	 * Reverses commandToLabel by deleting all whitespace, so Set Timeout becomes SetTimeout.
	 */
	private static String labelToCommand(Object command) {
		if(command == null) return null;
		if(command == DEFAULT_COMMAND_LABEL) return DEFAULT_COMMAND;
		return ((String)command).replaceAll("\\s+", "");
	}
}
