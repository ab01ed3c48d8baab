/*
 * Adds a program node that sets up linear conveyor tracking from a chosen line feature and an
 * encoder resolution. Both values live in the node's DataModel under MODEL_LINE_FEATURE and
 * MODEL_RESOLUTION. The UI handlers write the DataModel, and openView reads it back into the
 * injected components. isDefined and generateScript resolve the stored feature name against the
 * program's geometric features. The emitted script records encoder readings through the
 * installation's XML-RPC variable around the start of tracking, runs the child nodes, and then
 * stops tracking and removes the encoder home.
 */
package com.fenvenix.urcap.gocator.daemon.impl;

import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.domain.URCapAPI;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.feature.Feature;
import com.ur.urcap.api.domain.feature.FeatureLine;
import com.ur.urcap.api.domain.feature.FeatureModel;
import com.ur.urcap.api.domain.script.ScriptWriter;
import com.ur.urcap.api.domain.util.Filter;
import com.ur.urcap.api.ui.annotation.Input;
import com.ur.urcap.api.ui.annotation.Label;
import com.ur.urcap.api.ui.annotation.Select;
import com.ur.urcap.api.ui.component.InputEvent;
import com.ur.urcap.api.ui.component.InputTextField;
import com.ur.urcap.api.ui.component.LabelComponent;
import com.ur.urcap.api.ui.component.SelectDropDownList;
import com.ur.urcap.api.ui.component.SelectEvent;

import java.util.Collection;
import java.util.logging.Logger;

public class GocConveyorProgramNodeContribution implements ProgramNodeContribution {
	/**
	 * This logger is static, so all instances share it, and each constructor reassigns it; every
	 * handler and script method logs through it.
	 */
	private static Logger LOGGER;
    
	private static final String MODEL_LINE_FEATURE = "featConveyorDir";
	private static final String MODEL_RESOLUTION = "resolution";
	private static final String DEFAULT_LINE_FEATURE = "";
	private static final double DEFAULT_RESOLUTION = 1.0;
	/**
	 * resolution_Change does not store resolutions below this value; it puts the stored value back
	 * in the field instead.
	 */
	private static final double RESOLUTION_MINIMUM = 1.0;

	private final DataModel model;
	private final URCapAPI api;
	/**
	 * Fetched once in the constructor and used both to list line features and to look features up
	 * by name.
	 */
	private final FeatureModel featureModel;

	/**
	 * The framework injects these components by matching the ids to elements in the node's HTML.
	 */
	@Select(id = "lstDirectionFeature")
	private SelectDropDownList lstDirectionFeature;
	@Input(id = "txtResolution")
	private InputTextField txtResolution;
	@Label(id = "lblError")
	private LabelComponent lblError;
	@Label(id = "imgLMI")
	private LabelComponent imgLMI;

	public GocConveyorProgramNodeContribution(URCapAPI api, DataModel model) {
		try {
			LOGGER = GocatorMisc.setupLogger(this.getClass().getName());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		this.api = api;
		this.model = model;
		this.featureModel = api.getProgramAPIProvider().getProgramAPI().getFeatureModel();
	}
	
	/**
	 * Index 0 is the "<No Feature>" placeholder, so choosing it removes the key instead of storing
	 * the placeholder text, which leaves isDefined false.
	 */
	@Select(id = "lstDirectionFeature")
	private void lstDirectionFeature_OnChange(SelectEvent event) {
		LOGGER.info("Enter");
		if (event.getEvent() == SelectEvent.EventType.ON_SELECT) {
			setError("");
			if (lstDirectionFeature.getSelectedIndex() == 0) {
				this.model.remove(MODEL_LINE_FEATURE);
			} else {
				this.model.set(MODEL_LINE_FEATURE, (String)lstDirectionFeature.getSelectedItem());
			}
		}
	}
	
	private void populateLineFeatures() {
		lstDirectionFeature.removeAllItems();
		// The filter keeps only FeatureLine instances and logs both point poses of each one.
		Collection<Feature> lineFeatureList = featureModel.getGeomFeatures(new Filter<Feature>(){
			@Override
			public boolean accept(Feature element) {
				if (element instanceof FeatureLine) {
					LOGGER.info("Line Feature " + element.getName() + 
							"\n  Point1 = /" + ((FeatureLine)element).getPoint1().getPose().toString() + "/" +
							"\n  Point2 = /" + ((FeatureLine)element).getPoint2().getPose().toString() + "/\n");
				}				
				return element instanceof FeatureLine;
			}
		});
		
		// The placeholder goes in first so real features start at index 1, which the index-0 check
		// in the select handler relies on.
		lstDirectionFeature.addItem("<No Feature>");
		for (Feature feature : lineFeatureList) {
			lstDirectionFeature.addItem(feature.getName());
		}
	}
	
	/**
	 * Linear search over every geometric feature that returns the first name match or null; if two
	 * features share a name, the earlier one wins.
	 */
	private Feature getFeatureByName(String name) {
		for (Feature feature : this.featureModel.getGeomFeatures()) {
			if (feature.getName().equals(name)) {
				return feature;
			}
		}
		
		return null;
	}
	
	@Input(id = "txtResolution")
	public void resolution_Change(InputEvent event) {
		LOGGER.info("Enter");
		if (event.getEventType() == InputEvent.EventType.ON_CHANGE) {
			setError("");
			// For example, an entry of 0.5 fails the check below, is not stored, and the field
			// shows the stored value again, or 1.0 if none is stored.
			double resolution = GocatorMisc.parseNumber(txtResolution.getText());
			if (resolution >= RESOLUTION_MINIMUM) {
				this.model.set(MODEL_RESOLUTION, resolution);
			} else {
				LOGGER.warning("Trying to set the resolution outside of bounds");
				txtResolution.setText(Double.toString(this.model.get(MODEL_RESOLUTION, DEFAULT_RESOLUTION)));
			}
		}
	}

	/**
	 * The list must be filled before loadModel so selectItem can find the stored name, and
	 * saveModel then writes the shown resolution so the key is set even on a new node.
	 */
	public void openView() {
		LOGGER.info("Enter");
		
		populateLineFeatures();
		loadModel();
		saveModel();
		GocatorMisc.loadLogos(this.getClass(), imgLMI);
		
		LOGGER.info("Exit");
	}

	public void closeView() {
	}

	public String getTitle() {
		return "Gocator Conveyor";
	}

	public boolean isDefined() {
		// Deleting or renaming the selected feature makes the name lookup return null, so the node
		// becomes undefined.
		boolean defined = getFeatureByName(this.model.get(MODEL_LINE_FEATURE, DEFAULT_LINE_FEATURE)) != null && this.model.isSet(MODEL_RESOLUTION);
		if (!defined) {
			LOGGER.warning("defined = False");
		}
		return defined;
	}
	
	private void loadModel() {
		LOGGER.info("Enter");
		
		txtResolution.setText(Double.toString(this.model.get(MODEL_RESOLUTION, DEFAULT_RESOLUTION)));
		// If the stored name is not in the list, because no key exists or the feature is gone,
		// nothing is selected and the placeholder is chosen below.
		lstDirectionFeature.selectItem(this.model.get(MODEL_LINE_FEATURE, DEFAULT_LINE_FEATURE));
		
		if (lstDirectionFeature.getSelectedIndex() == -1)  {
			lstDirectionFeature.selectItemAtIndex(0);
		}
	}
	
	private void saveModel() {
		LOGGER.info("Enter");
		
		// The field text was produced by Double.toString in loadModel, so parseDouble reads back
		// the same value.
		this.model.set(MODEL_RESOLUTION, Double.parseDouble(txtResolution.getText()));
	}

	public void generateScript(ScriptWriter writer) {
		
		double resolution = this.model.get(MODEL_RESOLUTION, DEFAULT_RESOLUTION);
		String featConveyorDirName = this.model.get(MODEL_LINE_FEATURE, DEFAULT_LINE_FEATURE);
		
		FeatureLine featConveyorDir = (FeatureLine)getFeatureByName(featConveyorDirName);
	
		// Conveyor direction is the difference between the two points of the line feature
		String conveyorDirPose = "pose_sub(" + featConveyorDir.getPoint2().getPose().toString() + ", " + featConveyorDir.getPoint1().getPose().toString() + ")";
	
		// Every daemon call in the script is prefixed with this variable name.
		String gocatorDaemon = getInstallation().getXMLRPCVariable();
		LOGGER.info("Setting encoder home position for Gocator and start Tracking for robot");
		// The tracking start is wrapped in a script function that is called right after its
		// definition; encoder slot 0 is saved before tracking starts and slot 1 after, and then
		// both slots are passed to SetEncoderHomeFromMemory.
		writer.appendLine("def gocator_conveyor_tracking_0():");
			writer.appendLine("   " + gocatorDaemon + ".SaveEncoder(0)");
			writer.appendLine("   track_conveyor_linear(" + conveyorDirPose + ", " + resolution + ")");
			writer.appendLine("   " + gocatorDaemon + ".SaveEncoder(1)");
			writer.appendLine("   " + gocatorDaemon + ".SetEncoderHomeFromMemory(0, 1)");
		writer.appendLine("end");
		
		LOGGER.info("Start the conveyor tracking process");
		writer.appendLine("gocator_conveyor_tracking_0()");
		
		LOGGER.info("Running sub program while tracking");
		// Child node script goes between start and stop, so the children run while tracking is
		// active.
		writer.writeChildren();
		
		LOGGER.info("Stop Tracking");
		writer.appendLine("stop_conveyor_tracking()");
		writer.appendLine(gocatorDaemon + ".RemoveEncoderHome()");
	}
	
	/**
	 * An empty message hides the label; any other text shows it with that message.
	 */
	private void setError(String localizedMessage) {
		LOGGER.info("Enter");
		
		if (localizedMessage.equals("")) {
			lblError.setVisible(false);
		} else {
			lblError.setVisible(true);
			lblError.setText(localizedMessage);
		}
		
	}
	
	private GocatorInstallationNodeContribution getInstallation() {
		// Returns the installation node whose XML-RPC variable name the script uses.
		return ((GocatorInstallationNodeContribution)api.getInstallationNode(GocatorInstallationNodeContribution.class));
	}
}
