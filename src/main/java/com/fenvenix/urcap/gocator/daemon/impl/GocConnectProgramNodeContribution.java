/*
 * Program node that connects the robot program to one sensor and sets up its calibration. The view
 * lists sensor addresses found by the daemon. It lets the user either load a stored calibration
 * matrix, shown as formatted rows, or pick a mount type, and saves each choice in the node's data
 * model. All daemon access goes through the installation node's XML-RPC interface. generateScript
 * emits URScript that connects to the saved address and then either loads the matrix file or
 * clears calibration for the mount type, with each call guarded by a popup when it does not return
 * 1.
 */
package com.fenvenix.urcap.gocator.daemon.impl;

import com.fenvenix.urcap.gocator.daemon.impl.GocatorMisc.GocatorException;
import com.fenvenix.urcap.gocator.daemon.impl.GocatorMisc.MountType;
import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.domain.URCapAPI;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.script.ScriptWriter;
import com.ur.urcap.api.ui.annotation.Div;
import com.ur.urcap.api.ui.annotation.Input;
import com.ur.urcap.api.ui.annotation.Label;
import com.ur.urcap.api.ui.annotation.Select;
import com.ur.urcap.api.ui.annotation.Touch;
import com.ur.urcap.api.ui.component.DivComponent;
import com.ur.urcap.api.ui.component.InputCheckBox;
import com.ur.urcap.api.ui.component.InputEvent;
import com.ur.urcap.api.ui.component.LabelComponent;
import com.ur.urcap.api.ui.component.SelectDropDownList;
import com.ur.urcap.api.ui.component.SelectEvent;
import com.ur.urcap.api.ui.component.TouchEvent;

import java.awt.Image;
import java.net.URL;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

public class GocConnectProgramNodeContribution implements ProgramNodeContribution {

	/**
	 * Static and reassigned by every constructor, so all instances share the logger set up most
	 * recently.
	 */
	private static Logger LOGGER;

	/**
	 * Used both to read the matrix for display and as the argument of the generated
	 * LoadCalibMatrix call.
	 */
	private static final String CALIB_MATRIX_FILE = "transform.xml";

	private final DataModel model;
	private final URCapAPI api;

	@Label(id = "lblGocatorStatus")
	private LabelComponent lblGocatorStatus;

	@Select(id = "lstSensorSn")
	private SelectDropDownList lstSensorSn;
	@Label(id = "btnRefresh")
	private LabelComponent btnRefresh;

	@Input(id = "chkLoadCalib")
	private InputCheckBox chkLoadCalib;

	@Label(id = "lblCalibError")
	private LabelComponent lblError;

	@Div(id = "divMatrix")
	private DivComponent divMatrix;
	@Label(id ="matTransform0")
	private LabelComponent matTransform0;
	@Label(id ="matTransform1")
	private LabelComponent matTransform1;
	@Label(id ="matTransform2")
	private LabelComponent matTransform2;
	@Label(id ="matTransform3")
	private LabelComponent matTransform3;

	@Div(id = "divMount")
	private DivComponent divMount;
	@Select(id = "lstMountType")
	private SelectDropDownList lstMountType;

	@Label(id = "imgLMI")
	private LabelComponent imgLMI;

	public GocConnectProgramNodeContribution(URCapAPI api, DataModel model) {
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

	@Select(id = "lstSensorSn")
	private void lstSensorSn_OnChange(SelectEvent event) {
		if (event.getEvent() == SelectEvent.EventType.ON_SELECT) {
			LOGGER.info("Enter");
			// Index 0 is the first entry, either the placeholder or the Error entry. Selecting it
			// clears the address, so isDefined returns false.
			if (lstSensorSn.getSelectedIndex() == 0) {
				model.remove("sensorIP");
			} else {
				model.set("sensorIP", (String)lstSensorSn.getSelectedItem());
			}
			setError("");
		}
	}

	@Input(id = "chkLoadCalib")
	public void chkLoadCalib_onClick(InputEvent event) {
		if (event.getEventType() == InputEvent.EventType.ON_CHANGE) {
			LOGGER.info("Enter");
			// The checkbox state is saved twice, once as text and once as a boolean; openView and
			// generateScript read the boolean key.
			model.set("calibMatrixFile", String.valueOf(chkLoadCalib.isSelected()));
			model.set("chkLoadCalib",chkLoadCalib.isSelected());
			HandleLoadCalibCheckbox();
		}
	}

	@Touch(id = "btnRefresh")
	public void btnRefresh_onTouch(TouchEvent touchEvent) {
		if (touchEvent.getEventType() == TouchEvent.EventType.ON_PRESSED) {
			updateSensorList();
		}
	}

	@Select(id = "lstMountType")
	private void lstMountType_OnChange(SelectEvent event) {
		LOGGER.info("Enter");
		if (event.getEvent() == SelectEvent.EventType.ON_SELECT) {
			// Stored as the list index, which populateMountTypes and generateScript map back
			// through MountType.fromIndex.
			model.set("lstMountType",lstMountType.getSelectedIndex());
			setError("");
		}
	}

	/**
	 * An empty message hides the error label; any other text shows it.
	 */
	private void setError(String localizedMessage) {
		if (localizedMessage.equals("")) {
			lblError.setVisible(false);
		} else {
			lblError.setVisible(true);
			lblError.setText(localizedMessage);
		}
	}

	/**
	 * Rebuilds the address list from daemon discovery. It keeps the on-screen selection, or the
	 * stored address when nothing is selected, and reselects it only if that address was found
	 * again. Returns the number of sensors found, or 0 with a single Error entry when discovery
	 * fails.
	 */
	private int updateSensorList() {

		String [] snsrsIP = null;

		//Save User Selection
		String curSelection = (String) lstSensorSn.getSelectedItem();

		//If not Selected - get from model (loading)
		if(curSelection == null) {
			curSelection = model.get("sensorIP", "");
		}

		lstSensorSn.removeAllItems();
		lstSensorSn.addItem("<No Sensor>");

		try {
			System.out.println("GOCATOR_INFO:::Attempting xmlRpcDaemonInterface.GocDiscover()");
			snsrsIP = getInstallation().getXmlRpcDaemonInterface().GocDiscover();

			//Add to List, check if currentSelection is in list
			boolean curExists = false;
			for (String ip : snsrsIP) {
				System.out.println("GOCATOR_INFO:::Adding "+ip+" to list box");
				lstSensorSn.addItem(ip);
				curExists |= curSelection.equals(ip);
			}

			if(curExists) {
				lstSensorSn.selectItem(curSelection);
			}

			return snsrsIP.length;
		} catch (Exception e) {
			LOGGER.severe(e.getMessage());
			lstSensorSn.removeAllItems();
			lstSensorSn.addItem("Error");
			return 0;
		}
	}

	/**
	 * Rows are separated by // and elements by /, with one row per label; an empty string hides
	 * the matrix area instead.
	 */
	private void writeMatrix(String matrix) {
		LOGGER.info("Write Matrix String: "+matrix);
		if("".equals(matrix)){
			divMatrix.setVisible(false);
		} else {

			divMatrix.setVisible(true);

			LabelComponent [] matLabels;
			matLabels = new LabelComponent [4];
			matLabels[0] = matTransform0;
			matLabels[1] = matTransform1;
			matLabels[2] = matTransform2;
			matLabels[3] = matTransform3;

			//Clear out the old values
			for(LabelComponent lbl : matLabels) {
				// All four labels are cleared first so that rows missing from a shorter string
				// show no stale values.
				lbl.setText("");
			}

			//To make all the numbers line up nicely for 2 wide numbers: "-17.088", "  8.868"
			final int PADDING = 7;

			int i = 0;
			for(String row : matrix.split("//")) {
				String res = "";
				for(String elem : row.split("/")) {
					if(!"".equals(elem)) {
						// Each non-empty element is shown with three decimals, left-justified in
						// at least seven characters; for example, the row 2/-0.5 becomes "2.000
						// -0.500 ".
						final double val = Double.valueOf(elem);
						final String s = String.format("%.3f", val);
						res += String.format("%1$-" + PADDING + "s", s);
					}
				}
				//Print String
				matLabels[i].setText(res);
				i++;
			}
		}
	}

	/**
	 * When checked, it hides the mount type choice and asks the daemon for the matrix file, then
	 * either shows the matrix or maps a not-found or format status to a recalibrate message. When
	 * unchecked, it hides the matrix and shows the mount type choice again.
	 */
	private void HandleLoadCalibCheckbox() {
		if(chkLoadCalib.isSelected()){

			setError("");

			LOGGER.info("Hidint Mount Type Selection Box");
			divMount.setVisible(false);
			try {
				LOGGER.info("Load transform file");
				String calibMat = getInstallation().getXmlRpcDaemonInterface().GocGetMatrixValues(CALIB_MATRIX_FILE);
				LOGGER.info("matrix = /"+calibMat+"/");
				LOGGER.info("Write the matrix to the labels");
				writeMatrix(calibMat);
			} catch (GocatorMisc.GocatorException e) {
				if (e.getStatus() == GocatorException.kStatus.kERROR_NOT_FOUND) {
					setError("Matrix File Not Found, Please Recalibrate");
				}
				else if(e.getStatus() == GocatorException.kStatus.kERROR_FORMAT) {
					setError("Matrix Format Error, Please Recalibrate");
				}
				else {
					setError("Matrix Load Error: "+ e.getMessage()  +", Please Recalibrate");
				}
			} catch (Exception e) {
				LOGGER.severe(e.getMessage());
				setError("Error: "+e.getMessage());
			}

		} else {
			LOGGER.info("Not loading matrix - Clear labels");
			writeMatrix("");

			LOGGER.info("Showing Mount Type Selection Box");
			divMount.setVisible(true);
		}
	}

	private void populateMountTypes() {
		lstMountType.removeAllItems();
		for (MountType mt : MountType.values()) {
			lstMountType.addItem(mt.label());
		}

		// A node with no stored mount type defaults to the on-arm mount.
		MountType mountType = MountType.fromIndex(model.get("lstMountType", MountType.ON_ARM_MOUNT.index()));
		lstMountType.selectItem(mountType.label());

	}

	@Override
	public void openView() {
		LOGGER.info("Enter");

		chkLoadCalib.setText("Load Calibration Matrix");
		setRefreshButton(true);
		// Discovery runs on every open, so the stored address is reselected only if that sensor is
		// found again.
		updateSensorList();

		populateMountTypes();
		chkLoadCalib.setSelected(model.get("chkLoadCalib", false));
		// Runs after the checkbox is restored from the model so that the visible areas and the
		// matrix match the saved state.
		HandleLoadCalibCheckbox();

		GocatorMisc.loadLogos(getClass(), imgLMI);

		LOGGER.info("Exit");

	}

	/**
	 * Sets the refresh icon from the bundle, greyed when disabled. If the image cannot be read,
	 * the button falls back to the text Refresh, or to no text when disabled.
	 */
	private void setRefreshButton(boolean enabled) {
		btnRefresh.setEnabled(enabled);
		try {
			URL iconPath = getClass().getResource("/com/fenvenix/urcap/gocator/daemon/impl/logos/refresh.png");
			Image image = ImageIO.read(iconPath);
			if(enabled){
				btnRefresh.setImage(image);
			} else {
				btnRefresh.setImage(GocatorMisc.toGreyImage(image));
			}
		} catch (Exception e) {
			System.out.println("GOCATOR Error:: setRefreshButton - "+e);

			//If image is not found - set button text
			if(enabled) { btnRefresh.setText("Refresh"); }
			else 		{ btnRefresh.setText(""); }
		}

	}

	@Override
	public void closeView() {
	}

	@Override
	public String getTitle() {
		return "Gocator Connect";
	}

	@Override
	public boolean isDefined() {
		// Only a chosen sensor address makes the node defined; the calibration settings are
		// optional.
		boolean defined = model.isSet("sensorIP");
		if (!defined) LOGGER.warning("defined = False");
		return defined;
	}

	// Write the script that will go into the program
	@Override
	public void generateScript(ScriptWriter writer) {
		final int kOK = 1;

		String snsIp = model.get("sensorIP", "");

		// When no address is stored, no connect call is written.
		if(!snsIp.equals("")){
			writer.ifCondition(getInstallation().getXMLRPCVariable() + ".ConnectIp(\"" + snsIp + "\") != " + kOK);
			writer.appendLine("popup(\"Error connecting to sensor at " + snsIp +  "\" , error=True, blocking=True)");
			writer.end();
		}

		if(model.get("chkLoadCalib", false)){
			writer.ifCondition(getInstallation().getXMLRPCVariable() + ".LoadCalibMatrix(\"" + CALIB_MATRIX_FILE + "\") != " + kOK);
			writer.appendLine("popup(\"Error Loading Calibration "+CALIB_MATRIX_FILE+". Continue without calibration?\" , warning=True, blocking=True)");
			writer.end();
		} else {
			MountType mountType = MountType.fromIndex(model.get("lstMountType",MountType.ON_ARM_MOUNT.index()));

			try {
				LOGGER.info("Clear Calibartion");
				writer.ifCondition(getInstallation().getXMLRPCVariable() + ".ClearCalibration("+mountType.index()+") != " + kOK);
				writer.appendLine("popup(\"Error Clearing Calibration\" , warning=True, blocking=True)");
				writer.end();
				// Besides writing the script call, this clears calibration on the daemon at once,
				// during script generation. A failure here is only logged.
				getInstallation().getXmlRpcDaemonInterface().GocClearCalibration(mountType);
			} catch (Exception e) {
				LOGGER.severe("Error: "+e);
			}
		}
	}

	// Get the installation node that has this program node
	private GocatorInstallationNodeContribution getInstallation() {
		return (GocatorInstallationNodeContribution) api.getInstallationNode(GocatorInstallationNodeContribution.class);
	}
}
