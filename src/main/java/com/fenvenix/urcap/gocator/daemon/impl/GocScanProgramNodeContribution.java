/*
 * Edits and emits a Gocator Scan program node that holds a surface length, a speed and an
 * acceleration. Each text handler parses its field and stores the value only when it lies within 1
 * to 10000. An entry out of range is replaced by the stored value or its default. openView fills
 * the fields from the model, and generateScript reads the same keys, divides them by 1000 and
 * writes a scan call whose form depends on the mount type that the sensor reports through the
 * installation's XML-RPC variable.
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
import com.ur.urcap.api.ui.component.InputEvent;
import com.ur.urcap.api.ui.component.InputTextField;
import com.ur.urcap.api.ui.component.LabelComponent;

import java.util.logging.Logger;

public class GocScanProgramNodeContribution implements ProgramNodeContribution {
	
	/**
	 * DataModel keys. The values are doubles and are read with the defaults below when unset.
	 */
	private static final String MODEL_LENGTH = "surfaceLength";
	private static final String MODEL_SPEED = "speed";
	private static final String MODEL_ACC = "acceleration";

	/**
	 * Defaults apply while no value is stored. The bounds are inclusive, so both 1.0 and 10000.0
	 * are accepted.
	 */
	private final static double DEFAULT_LENGTH = 150.0;
	private final static double SURFACE_LENGTH_MINIMUM = 1.0;
	private final static double SURFACE_LENGTH_MAXIMUM = 10000.0;
	
	private final static double DEFAULT_SPEED = 100.0;
	private final static double SPEED_MINIMUM = 1.0;
	private final static double SPEED_MAXIMUM = 10000.0;
	
	private final static double DEFAULT_ACC = 1000.0;
	private final static double ACC_MINIMUM = 1.0;
	private final static double ACC_MAXIMUM = 10000.0;
	/**
	 * Static, so all instances share one logger and each constructor reassigns it.
	 */
	private static Logger LOGGER;

	private final DataModel model;
    private final URCapAPI api;
	
	public GocScanProgramNodeContribution(URCapAPI api, DataModel model) {
		try {
			LOGGER = GocatorMisc.setupLogger(this.getClass().getName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		LOGGER.info("Enter");
        this.api = api;
		this.model = model;
	}
	
	// GUI Stuff
	@Div(id = "g3settings")
	private DivComponent g3settings;
	/**
	 * Fields are bound to the HTML elements with the same id, and each text field also has a
	 * handler below.
	 */
	@Input(id = "surfaceLength")
	private InputTextField txtSurfaceLength;
	@Input(id = "speed")
	private InputTextField txtSpeed;
	@Input(id = "acceleration")
	private InputTextField txtAcceleration;

	@Label(id = "imgLMI")
	private LabelComponent imgLMI;
	
	@Input(id = "surfaceLength")
	public void surfaceLength_Change(InputEvent event) {
		LOGGER.info("Enter");
		if (event.getEventType() == InputEvent.EventType.ON_CHANGE) {
			double length = GocatorMisc.parseNumber(txtSurfaceLength.getText());
			// only change model state ON_CHANGE and if value is within bounds
			if (length >= SURFACE_LENGTH_MINIMUM && length <= SURFACE_LENGTH_MAXIMUM)
				model.set(MODEL_LENGTH, length);
			else {
				LOGGER.warning("Trying to set the surface length outside of bounds");
				// For example, 0.5 or 20000 is rejected and the field shows the stored length
				// again, or 150.0 if none was set.
				txtSurfaceLength.setText(Double.toString(model.get(MODEL_LENGTH, DEFAULT_LENGTH)));
			}
		}
	}
	
	@Input(id = "speed")
	public void speed_Change(InputEvent event) {
		LOGGER.info("Enter");
		if (event.getEventType() == InputEvent.EventType.ON_CHANGE) {
			double speed = GocatorMisc.parseNumber(txtSpeed.getText());
			// only change model state ON_CHANGE and if value is within bounds
			if (speed >= SPEED_MINIMUM && speed <= SPEED_MAXIMUM)
				model.set(MODEL_SPEED, speed);
			else {
				LOGGER.warning("Trying to set the speed outside of bounds");
				// Same rule as for the length: an entry outside 1 to 10000 goes back to the stored
				// speed, or to 100.0.
				txtSpeed.setText(Double.toString(model.get(MODEL_SPEED, DEFAULT_SPEED)));
			}
		}
	}

	@Input(id = "acceleration")
	public void acceleration_Change(InputEvent event) {
		LOGGER.info("Enter");
		if (event.getEventType() == InputEvent.EventType.ON_CHANGE) {
			double acc = GocatorMisc.parseNumber(txtAcceleration.getText());
			// only change model state ON_CHANGE and if value is within bounds
			if (acc >= ACC_MINIMUM && acc <= ACC_MAXIMUM)
				model.set(MODEL_ACC, acc);
			else {
				LOGGER.warning("Trying to set the acceleration outside of bounds");
				// An entry out of range goes back to the stored acceleration, or to 1000.0.
				txtAcceleration.setText(Double.toString(model.get(MODEL_ACC, DEFAULT_ACC)));
			}
		}
	}

	/**
	 * Writes each stored value, or its default, into its field.
	 */
	private void updateGui() {
		txtSurfaceLength.setText(Double.toString(model.get(MODEL_LENGTH, DEFAULT_LENGTH)));
		txtSpeed.setText(Double.toString(model.get(MODEL_SPEED, DEFAULT_SPEED)));
		txtAcceleration.setText(Double.toString(model.get(MODEL_ACC, DEFAULT_ACC)));
	}

	@Override
	public void openView() {
		LOGGER.info("Enter");
		//by default the G3 settings should be hidden
		g3settings.setVisible(false);
		updateGui();
		GocatorMisc.loadLogos(this.getClass(), imgLMI);
	}

	@Override
	public void closeView() {
	}

	@Override
	public String getTitle() {
		return "Gocator Scan";
	}
	
	@Override
	public boolean isDefined() {
		// Always defined, since every setting has a default.
		return true;
	}

	@Override
	public void generateScript(ScriptWriter writer) {
		LOGGER.info("Enter");
		double length = model.get(MODEL_LENGTH, DEFAULT_LENGTH);
		double speed = model.get(MODEL_SPEED, DEFAULT_SPEED);
		double acceleration = model.get(MODEL_ACC, DEFAULT_ACC);

		//Meters please
		double distance_meters = (length/1000);
		// For example, the default length 150.0 becomes 0.15, speed 100.0 becomes 0.1 and
		// acceleration 1000.0 becomes 1.0.
		double speed_meters = (speed/1000);
		double acc_meters = (acceleration/1000);
		
		// The mount check runs on the robot when the program runs. The fixed-mount branch takes no
		// arguments, so only the other branch uses length, speed and acceleration.
		writer.ifCondition(getInstallation().getXMLRPCVariable()+".GetMount() == "+GocatorMisc.MountType.FIXED_MOUNT.index());
		writer.appendLine("gocator_scan_g2fm()");
		writer.elseCondition();
		// The scan starts from the TCP pose at the moment this line runs.
		writer.appendLine("gocator_scan(get_actual_tcp_pose(), distance="+distance_meters+", armSpeed="+speed_meters+", armAcc="+acc_meters+")");
		writer.end();
	}

	private GocatorInstallationNodeContribution getInstallation() {
        // The installation node supplies the XML-RPC variable name used in the mount check.
        return (GocatorInstallationNodeContribution) api.getInstallationNode(GocatorInstallationNodeContribution.class);
    }
}
