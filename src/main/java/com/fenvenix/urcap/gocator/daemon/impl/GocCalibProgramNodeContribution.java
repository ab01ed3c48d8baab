/*
 * Backs a robot-program node that runs a hand-eye calibration between the robot and a line or
 * snapshot sensor reached through the installation node's XML-RPC daemon. The annotated fields
 * bind the node's UI, and each handler validates its input and stores it in the DataModel under
 * the MODEL_ keys, which are the only state kept across views. openView fills the lists, loads the
 * stored values into the fields and saves them straight back, and closeView saves again. At run
 * time generateScript connects to the sensor, loads the job, defines two script helper functions,
 * clears saved poses and writes the pose sequence for the selected mount type. isDefined gates the
 * node on a chosen sensor, a job name and, for a fixed-mount line sensor, a direction feature.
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
import com.ur.urcap.api.ui.annotation.Div;
import com.ur.urcap.api.ui.annotation.Input;
import com.ur.urcap.api.ui.annotation.Label;
import com.ur.urcap.api.ui.annotation.Select;
import com.ur.urcap.api.ui.annotation.Touch;
import com.ur.urcap.api.ui.component.DivComponent;
import com.ur.urcap.api.ui.component.InputButton;
import com.ur.urcap.api.ui.component.InputCheckBox;
import com.ur.urcap.api.ui.component.InputEvent;
import com.ur.urcap.api.ui.component.InputTextField;
import com.ur.urcap.api.ui.component.LabelComponent;
import com.ur.urcap.api.ui.component.SelectDropDownList;
import com.ur.urcap.api.ui.component.SelectEvent;
import com.ur.urcap.api.ui.component.TouchEvent;

import java.awt.Image;
import java.net.URL;
import java.util.Collection;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

public class GocCalibProgramNodeContribution implements ProgramNodeContribution {
  /**
   * Static, but reassigned by every constructor call, so every instance logs through the logger
   * set up most recently.
   */
  private static Logger LOGGER;        
  /**
   * File name passed to the daemon's Calibrate call in both generated calibration scripts.
   */
  private static final String CALIB_MATRIX_FILE = "transform.xml";
  private static final String MODEL_NUM_POSES = "numPoses";
  private static final String MODEL_MAX_ANGLE = "maxAngle";
  private static final String MODEL_MAX_PPC = "maxPPC";
  private static final String MODEL_SNS_IP = "sensorIP";
  private static final String MODEL_LENGTH = "surfaceLength";
  private static final String MODEL_SPEED = "speed";
  private static final String MODEL_ACC = "acceleration";
  private static final String MODEL_JOB_NAME = "gocator_JobName";
  private static final String MODEL_MOUNT_TYPE = "MountType";
  private static final String MODEL_USE_RADIUS = "useRadius";
  private static final String MODEL_RADIUS = "radius";
  private static final String MODEL_LINE_FEATURE  = "featConveyorDir";
  /**
   * Defaults are returned by model.get whenever a key is unset. The numeric-field handlers remove
   * the key on a zero entry, so these values then apply.
   */
  private static final double DEFAULT_MAX_ANGLE = 10.0;
  private static final int DEFAULT_NUM_POSES = 8;
  private static final int DEFAULT_MAX_PPC = 6;
  /**
   * The mount type is stored as the enum's integer index, not its label or ordinal. showTab,
   * loadModel and the script writers all convert it with fromIndex.
   */
  private static final int DEFAULT_MOUNT_TYPE = GocatorMisc.MountType.ON_ARM_MOUNT.index();
  private static final double DEFAULT_LENGTH = 150;
  private static final double DEFAULT_SPEED  = 100;
  private static final double DEFAULT_ACC    = 1000;
  private static final String DEFAULT_JOB_NAME = "";
  private static final boolean DEFAULT_USE_RADIUS = false;
  private static final double DEFAULT_RADIUS = 100;
  private static final String DEFAULT_LINE_FEATURE = "";
  /**
   * Inclusive limits checked by the surface length, speed and acceleration handlers. The script
   * writers divide these values by 1000, so they are millimetres, mm/s and mm/s².
   */
  private static final double SURFACE_LENGTH_MINIMUM = 1;
  private static final double SURFACE_LENGTH_MAXIMUM = 10000;
  private static final double SPEED_MINIMUM  = 1;
  private static final double SPEED_MAXIMUM  = 10000;
  private static final double ACC_MINIMUM    = 1;
  private static final double ACC_MAXIMUM    = 10000;

  private final DataModel model;
  private final URCapAPI api;
  /**
   * Taken from the program API in the constructor. It supplies the geometric features that fill
   * the direction list and whose poses are written into the fixed-mount script.
   */
  private final FeatureModel featureModel;
  
  //Sensor Tab
  @Input(id = "cmdTabSensor")
  private InputButton cmdTabSensor;
  
  //Physical Tab
  @Input(id = "cmdTabPhysical")
  private InputButton cmdTabPhysical;
  
  //G2 Movement Tab
  @Input(id = "cmdTabG2Movement")
  private InputButton cmdTabG2Movement;
  
  /**
   * The three tab panels. showTab makes at most one of them visible.
   */
  @Div(id = "divTabSensor")
  private DivComponent divTabSensor;
	
  @Div(id = "divTabPhysical")
  private DivComponent divTabPhysical;  
	
  @Div(id = "divTabG2Movement")
  private DivComponent divTabG2Movement;
  
  @Select(id = "lstSensorSn") private SelectDropDownList lstSensorSn;
  @Label(id = "btnRefresh")   private LabelComponent btnRefresh;  
  @Label(id = "lblJobName")   private LabelComponent lblJobName;
  @Input(id = "txtJobName")   private InputTextField txtJobName;
  @Label(id = "lblWalkThrough")   private LabelComponent lblWalkThrough;
  @Input(id = "numPoses")     private InputTextField txtNumPoses;
  @Input(id = "maxAngle")     private InputTextField txtMaxAngle;
  @Input(id = "maxPPC")       private InputTextField txtMaxPPC; 
  /**
   * Always hidden when the view opens.
   */
  @Div(id = "divHardcodedParams") private DivComponent divHardcodedParams;
  
  @Select(id = "lstMountType") private SelectDropDownList lstMountType;
  @Label(id = "btnLineRefresh") private LabelComponent btnLineRefresh;
  /**
   * Shown on the Physical tab only for the on-arm mount. The fixed-mount panel replaces it for a
   * line sensor.
   */
  @Div(id = "divOnArmMountParams") private DivComponent divOnArmMountParams;  
  
  @Div(id = "divFixedMountParams") private DivComponent divFixedMountParams;  
  
  @Div(id = "divG2FixedMountParams") private DivComponent divG2FixedMountParams;    
  @Input(id = "chkRadius")    private InputCheckBox chkRadius;  
  @Div(id = "divRadius") private DivComponent divRadius;  
  @Input(id = "txtRadius") private InputTextField txtRadius;  
  @Input(id = "surfaceLength")   private InputTextField txtSurfaceLength;
  @Input(id = "speed")        private InputTextField txtSpeed;
  @Input(id = "acceleration")        private InputTextField txtAcceleration;
  @Select(id = "lstDirectionFeature") private SelectDropDownList lstDirectionFeature;
  
  @Label(id = "lblError") private LabelComponent lblError;  
  @Label(id = "imgLMI") private LabelComponent imgLMI;

  
  /**
   * If logger setup throws, the exception is printed and construction still goes on to store the
   * API, the model and the feature model.
   */
  public GocCalibProgramNodeContribution(URCapAPI api, DataModel model) {
    try {
      LOGGER = GocatorMisc.setupLogger(this.getClass().getName());
      LOGGER.info("Logger setup complete");
    } catch (Exception e) {
      e.printStackTrace();
    }
    
    this.api = api;
    this.model = model;
    featureModel = api.getProgramAPIProvider().getProgramAPI().getFeatureModel();
  }
  
/**
  * UI
*/
  
  private enum Tab {
    SETUP,
    MOUNTING,
    PARAMS;
  }

  /**
   * Recovers the current tab from the single disabled tab button. This lets a mount-type or sensor
   * change redraw the same tab. If no button is disabled, it falls back to SETUP.
   */
  private void showTab() {
    Tab tab;
       
    if (!cmdTabSensor.isEnabled()) {
      tab = Tab.SETUP;
    } else if (!cmdTabPhysical.isEnabled()) {
      tab = Tab.MOUNTING;
    } else if (!cmdTabG2Movement.isEnabled()) {
      tab = Tab.PARAMS;
    } else {
      tab = Tab.SETUP;
    }
    
    showTab(tab);
  }
  
  /**
   * Enables every button and hides every panel, then disables and shows only the chosen tab. When
   * the stored sensor is not a line sensor, the motion tab is hidden and a request for it becomes
   * SETUP.
   */
  private void showTab(Tab tab) {
    cmdTabSensor.setEnabled(true);
    cmdTabPhysical.setEnabled(true);
    cmdTabG2Movement.setEnabled(true);
    divTabSensor.setVisible(false);
    divTabPhysical.setVisible(false);
    divTabG2Movement.setVisible(false);
    
    // Makes a daemon call for the stored IP. It returns false when no sensor is stored or the call
    // fails, so the motion tab and the fixed-mount options stay hidden then.
    boolean isLaserLine = isLaserLine();
    if (isLaserLine) {
      cmdTabG2Movement.setVisible(true);
    } else {
      cmdTabG2Movement.setVisible(false);
      divTabG2Movement.setVisible(false);
      if (tab == Tab.PARAMS) {
        //Default to the Setup Tab if we are on the G2 Movement Tab and we removed the sensor
       tab = Tab.SETUP; 
      }
    }
    GocatorMisc.MountType mt = GocatorMisc.MountType.fromIndex(model.get(MODEL_MOUNT_TYPE, DEFAULT_MOUNT_TYPE));
    switch(tab) {
      case SETUP:
        cmdTabSensor.setEnabled(false);
        divTabSensor.setVisible(true);
        break;
      case MOUNTING:
        cmdTabPhysical.setEnabled(false);
        divTabPhysical.setVisible(true);
        divOnArmMountParams.setVisible(false);
        divFixedMountParams.setVisible(false);
        if (mt == GocatorMisc.MountType.ON_ARM_MOUNT) {
          divOnArmMountParams.setVisible(true);
        } else {
          // For a fixed mount with a snapshot sensor, both mount panels stay hidden.
          divFixedMountParams.setVisible(isLaserLine); // Only if it is a laser, should we display some options
        }
        break;
      case PARAMS:
        cmdTabG2Movement.setEnabled(false);
        divTabG2Movement.setVisible(true);
        break;
    }
  }
  
  @Input(id = "cmdTabSensor")
  public void cmdTabSensor_OnClick(final InputEvent event) {
    // Only ON_CHANGE switches tabs. Other event types from the button are ignored.
    if (event.getEventType() == InputEvent.EventType.ON_CHANGE) {
      showTab(Tab.SETUP);
    }
  }
    
  @Input(id = "cmdTabPhysical")
  public void cmdTabPhysical_OnClick(final InputEvent event) {
    if (event.getEventType() == InputEvent.EventType.ON_CHANGE) {
      showTab(Tab.MOUNTING);
    }
  }
  @Input(id = "cmdTabG2Movement")
  public void cmdTabG2Movement_OnClick(final InputEvent event) {
    if (event.getEventType() == InputEvent.EventType.ON_CHANGE) {
      showTab(Tab.PARAMS);
    }
  }
  
 //Setup Sensor Tab
  @Select(id = "lstSensorSn")
  private void lstSensorSn_OnChange(final SelectEvent event) {
    LOGGER.info("Enter");
    if (event.getEvent() == SelectEvent.EventType.ON_SELECT) {
      // Index 0 is the "<No Sensor>" entry that updateSensorList always inserts first. Picking it
      // clears the stored IP, which in turn makes isDefined false.
      if (lstSensorSn.getSelectedIndex() == 0) {
        model.remove(MODEL_SNS_IP);
      } else {
        model.set(MODEL_SNS_IP,(String) lstSensorSn.getSelectedItem());
      }
      setError("");
      // The sensor type decides whether the motion tab exists, so the current tab is redrawn after
      // the IP changes.
      showTab();
    }
  }
  
  @Touch(id = "btnRefresh")
  public void btnRefresh_onTouch(final TouchEvent touchEvent) {
    LOGGER.info("Enter");
    if (touchEvent.getEventType() == TouchEvent.EventType.ON_PRESSED) {
      // Rediscovers sensors through the daemon and keeps the current choice if it is still
      // present.
      updateSensorList();
    }
  }
   
    
  @Input(id = "txtJobName")
  public void txtJobName_onChange(final InputEvent event) {
    if (event.getEventType() == InputEvent.EventType.ON_CHANGE) {
      // This handler is the only place the job name is stored; saveModel does not write it.
      // isDefined therefore stays false until the user edits this field.
      model.set(MODEL_JOB_NAME, txtJobName.getText());  
    }
  }
  
  @Input(id = "numPoses")
  public void numPoses_Change(InputEvent event) {
    LOGGER.info("Enter");
    if (event.getEventType() == InputEvent.EventType.ON_CHANGE) {
      setError("");
      // Text that is not an integer makes parseInt throw before the model changes.
      int numPoses = Integer.parseInt(txtNumPoses.getText());
      LOGGER.info("numPoses = " + numPoses);
      // Zero means "use the default". The key is removed, and the field shows 8 so that saveModel
      // on closing stores 8 instead of 0.
      if (numPoses == 0) {
        if (model.isSet(MODEL_NUM_POSES)) {
          model.remove(MODEL_NUM_POSES);
        }        
        txtNumPoses.setText(Integer.toString(DEFAULT_NUM_POSES)); // show the default, so that closing the view does not save 0
      } else {
        model.set(MODEL_NUM_POSES, numPoses);
      }
    }
  }
  
  @Input(id = "maxAngle")
  public void maxAngle_Change(final InputEvent event) {
    LOGGER.info("Enter");
    if (event.getEventType() == InputEvent.EventType.ON_CHANGE) {
      setError("");  
      double maxAngle = Double.parseDouble(txtMaxAngle.getText());
      LOGGER.info("maxAngle = " + maxAngle);
      // Same zero rule as the pose count. A typed 0 or 0.0 clears the key and shows 10.0.
      if (maxAngle == 0) {
        if (model.isSet(MODEL_MAX_ANGLE)) {
          model.remove(MODEL_MAX_ANGLE);
        }        
        txtMaxAngle.setText(Double.toString(DEFAULT_MAX_ANGLE)); // show the default, so that closing the view does not save 0
      } else {
        model.set(MODEL_MAX_ANGLE, maxAngle);
      }
    }
  }
  
  @Input(id = "maxPPC")
  public void maxPPC_Change(final InputEvent event) {
    LOGGER.info("Enter");
    if (event.getEventType() == InputEvent.EventType.ON_CHANGE) { 
      setError("");        
      int maxPPC = Integer.parseInt(txtMaxPPC.getText());
      LOGGER.info("maxPPC = " + maxPPC);     
      // Same zero rule. A typed 0 clears the key and shows the default of 6, which also keeps the
      // on-arm ring arithmetic from dividing by zero.
      if (maxPPC == 0) {
        if (model.isSet(MODEL_MAX_PPC)) {
          model.remove(MODEL_MAX_PPC);
        }
        txtMaxPPC.setText(Integer.toString(DEFAULT_MAX_PPC)); // show the default, so that closing the view does not save 0
      } else {
        model.set(MODEL_MAX_PPC, maxPPC);
      }
    }
  }
  
  @Input(id = "chkRadius")
  public void chkRadius_onClick(final InputEvent event) {
    LOGGER.info("Enter");
    if (event.getEventType() == InputEvent.EventType.ON_CHANGE) {
      // Stores the flag and shows or hides the radius panel in one step.
      setUseRadius(chkRadius.isSelected());
    }
    
  }
  
  @Input(id = "txtRadius")
  public void radius_Change(final InputEvent event) {
    LOGGER.info("Enter");
    if (event.getEventType() == InputEvent.EventType.ON_CHANGE) {
      setError("");        
      double radius = GocatorMisc.parseNumber(txtRadius.getText());
      LOGGER.info("radius = " + radius);
      // A NaN result from the helper parse puts the stored radius back in the field, or 100.0 if
      // none is stored. Any other number, including zero or a negative one, is stored unchanged.
      if (Double.isNaN(radius)) {
        txtRadius.setText(Double.toString(model.get(MODEL_RADIUS, DEFAULT_RADIUS)));
      } else {
        model.set(MODEL_RADIUS, radius);
      }
    }
  }
  
  @Select(id = "lstMountType")
  private void lstMountType_OnChange(final SelectEvent event) {
    LOGGER.info("Enter");
    if (event.getEvent() == SelectEvent.EventType.ON_SELECT) {
      // The list was filled in values() order by populateMountTypes, and fromIndex turns the
      // position back into a mount type. setMountType then stores it and redraws the tab so the
      // right mount panel appears.
      setMountType(GocatorMisc.MountType.fromIndex(lstMountType.getSelectedIndex()));
      setError("");           
    }
  }
  
  @Select(id = "lstDirectionFeature")
  private void lstDirectionFeature_OnChange(final SelectEvent event) {
    LOGGER.info("Enter");
    if (event.getEvent() == SelectEvent.EventType.ON_SELECT) {
      // Index 0 is the "<No Feature>" entry. Removing the key makes the fixed-mount script fall
      // back to the zero pose, and makes isDefined false for a fixed-mount line sensor.
      if (lstDirectionFeature.getSelectedIndex() == 0) {
        model.remove(MODEL_LINE_FEATURE);
      } else {
        model.set(MODEL_LINE_FEATURE,(String) lstDirectionFeature.getSelectedItem());
      }
      
      setError("");
    }
  }
  
  @Touch(id = "btnLineRefresh")
  public void btnLineRefresh_onTouch(final TouchEvent touchEvent) {
    LOGGER.info("Enter");
    if (touchEvent.getEventType() == TouchEvent.EventType.ON_PRESSED) {
      // Rebuilds the feature list, which clears the current selection. The stored feature name is
      // kept until a new selection is made.
      populateLineFeatures();
    }
  }
  
  
  
  @Input(id = "surfaceLength")
  public void surfaceLength_Change(final InputEvent event) {
    LOGGER.info("Enter");
  
    if (event.getEventType() == InputEvent.EventType.ON_CHANGE) {
      setError("");        
      double surfaceLength = GocatorMisc.parseNumber(txtSurfaceLength.getText());
      // NaN fails both comparisons, so unparsable text is reverted like an out-of-range value. For
      // example, 0.5 or 20000 puts back the stored length, or 150.0 if none is stored.
      if (surfaceLength >= SURFACE_LENGTH_MINIMUM && surfaceLength <= SURFACE_LENGTH_MAXIMUM) {
        model.set(MODEL_LENGTH, surfaceLength);
      } else {
        LOGGER.warning("Trying to set the surface length outside of bounds");
        txtSurfaceLength.setText(Double.toString(model.get(MODEL_LENGTH, DEFAULT_LENGTH)));
      }
     
    }
  }
  
  @Input(id = "speed")
  public void speed_Change(final InputEvent event) {
    LOGGER.info("Enter");
    if (event.getEventType() == InputEvent.EventType.ON_CHANGE) {
      setError("");        
      double speed = GocatorMisc.parseNumber(txtSpeed.getText());
      // Same inclusive 1 to 10000 check. A rejected entry restores the stored speed, or 100.0.
      if (speed >= SPEED_MINIMUM && speed <= SPEED_MAXIMUM) {
        model.set(MODEL_SPEED, speed);
      } else {
        LOGGER.warning("Trying to set the speed outside of bounds");
        txtSpeed.setText(Double.toString(model.get(MODEL_SPEED, DEFAULT_SPEED)));
      }
    }
  }
  
  @Input(id = "acceleration")
  public void acceleration_Change(final InputEvent event) {
    LOGGER.info("Enter");
    if (event.getEventType() == InputEvent.EventType.ON_CHANGE) {
      setError("");        
      double acceleration = GocatorMisc.parseNumber(txtAcceleration.getText());
      
      // Same inclusive check. A rejected entry restores the stored acceleration, or 1000.0.
      if(acceleration >= ACC_MINIMUM && acceleration <= ACC_MAXIMUM) {
        model.set(MODEL_ACC, acceleration);
      } else {
        LOGGER.warning("Trying to set the acceleration outside of bounds");
        txtAcceleration.setText(Double.toString(model.get(MODEL_ACC, DEFAULT_ACC)));
      }
    }
  }
  
  private void setError(String s) {
    LOGGER.info("Enter");
    // An empty message hides the label, so every handler calls setError("") to clear an old
    // message before acting.
    if (s.equals("")) {
      lblError.setVisible(false);
    } else {
      lblError.setVisible(true);
      lblError.setText(s);
    }
  }
  
  private void setRefreshButton(LabelComponent btn, boolean enabled) {
    LOGGER.info("Enter");
    btn.setEnabled(enabled);
    
    try {
      // Loads the icon from the classpath on every call. When disabled, a grey copy is used. If
      // the resource cannot be read, the button shows text instead, and disabled means no text.
      URL iconPath = this.getClass().getResource("/com/fenvenix/urcap/gocator/daemon/impl/logos/refresh.png");
      Image image = ImageIO.read(iconPath);
      if (enabled) {
        btn.setImage(image);
      } else {
        btn.setImage(GocatorMisc.toGreyImage(image));
      }
    } catch (Exception e) {
      LOGGER.severe(e.toString());
      if (enabled) {
        btn.setText("<Refresh>");      
      } else {
        btn.setText("");              
      }
    }
  }

  private int updateSensorList() {
    LOGGER.info("Enter");
    
    String[] snsrsIP = null;
    // Before the first discovery the list has no selection, so the stored IP is used to decide
    // what to reselect once the list is rebuilt.
    String curSelection = (String) lstSensorSn.getSelectedItem();
    boolean curExists = false;
    if (curSelection == null) {
      curSelection = model.get(MODEL_SNS_IP, "");
    }
    
    lstSensorSn.removeAllItems();
    // Always at index 0, which the selection handler reads as "no sensor".
    lstSensorSn.addItem("<No Sensor>");

    try {
      LOGGER.info("Attempting xmlRpcDaemonInterface.GocDiscover()");
      snsrsIP = getInstallation().getXmlRpcDaemonInterface().GocDiscover();
      for(String ip : snsrsIP) {
        LOGGER.info("Adding " + ip + " to list box");
        lstSensorSn.addItem(ip);
        curExists |= curSelection.equals(ip);
      }
      // The old choice is reselected only if discovery returned that exact IP string. Otherwise no
      // sensor entry is selected, but the model still holds the previous IP.
      if(curExists) lstSensorSn.selectItem(curSelection);
    } catch (Exception e) {
      LOGGER.severe(e.getMessage());
      lstSensorSn.removeAllItems();
      lstSensorSn.addItem("Error");
      return 0;
    }

    return snsrsIP.length;
  }

  /**
   * Copies stored values, or defaults, into the fields. It must run after the mount type and
   * feature lists are filled, or their selections cannot match.
   */
  private void loadModel() {
    LOGGER.info("Enter");
    txtMaxAngle.setText(Double.toString(model.get(MODEL_MAX_ANGLE, DEFAULT_MAX_ANGLE)));
    txtNumPoses.setText(Integer.toString(model.get(MODEL_NUM_POSES, DEFAULT_NUM_POSES)));    
    txtMaxPPC.setText(Integer.toString(model.get(MODEL_MAX_PPC, DEFAULT_MAX_PPC)));      
    txtSurfaceLength.setText(Double.toString(model.get(MODEL_LENGTH, DEFAULT_LENGTH)));
    txtSpeed.setText(Double.toString(model.get(MODEL_SPEED, DEFAULT_SPEED)));
    txtAcceleration.setText(Double.toString(model.get(MODEL_ACC, DEFAULT_ACC)));
    lstMountType.selectItemAtIndex(model.get(MODEL_MOUNT_TYPE, DEFAULT_MOUNT_TYPE));
    chkRadius.setSelected(model.get(MODEL_USE_RADIUS,DEFAULT_USE_RADIUS));
    txtRadius.setText(Double.toString(model.get(MODEL_RADIUS, DEFAULT_RADIUS)));
    // selectItem matches by name. With no match, or with the empty default, the index is -1, and
    // index 0 ("<No Feature>") is chosen instead.
    lstDirectionFeature.selectItem(model.get(MODEL_LINE_FEATURE, DEFAULT_LINE_FEATURE));
    if (lstDirectionFeature.getSelectedIndex() == -1) {
      lstDirectionFeature.selectItemAtIndex(0);
    }
  }
  
  /**
   * Parses every numeric field back into the model, so each key becomes set after the first
   * openView. The calls to setUseRadius and setMountType also update the radius panel and redraw
   * the tab.
   */
  private void saveModel() {
    LOGGER.info("Enter");
    
    model.set(MODEL_MAX_ANGLE, Double.parseDouble(txtMaxAngle.getText()));
    model.set(MODEL_NUM_POSES, Integer.parseInt(txtNumPoses.getText()));
    model.set(MODEL_MAX_PPC, Integer.parseInt(txtMaxPPC.getText()));
    model.set(MODEL_LENGTH, Double.parseDouble(txtSurfaceLength.getText()));
    model.set(MODEL_SPEED, Double.parseDouble(txtSpeed.getText()));
    model.set(MODEL_ACC,Double.parseDouble(txtAcceleration.getText()));
    model.set(MODEL_RADIUS, Double.parseDouble(txtRadius.getText()));
    setUseRadius(chkRadius.isSelected());
    setMountType(GocatorMisc.MountType.fromIndex(lstMountType.getSelectedIndex()));
  }
  
  private boolean isSnapshot() {
    LOGGER.info("Enter");  
      try {
        String sensorIP = model.get(MODEL_SNS_IP, "");
        if (sensorIP == "") return false;
        return getInstallation().getXmlRpcDaemonInterface().IsSnapshotSensorByIp(sensorIP);              
      } catch (Exception e) { 
        LOGGER.severe(e.getMessage());
      }  
      
      return false;
  }
  
  private boolean isLaserLine() {
    LOGGER.info("Enter");  
      try {
        String sensorIP = model.get(MODEL_SNS_IP, "");
        if (sensorIP == "") return false;
        return !(getInstallation().getXmlRpcDaemonInterface().IsSnapshotSensorByIp(sensorIP));              
      } catch (Exception e) { 
        LOGGER.severe(e.getMessage());
        
      }  
      return false;
  }
  /**
   * The list is rebuilt in enum order, then the stored mount type is selected by its label.
   */
  private void populateMountTypes() {
    lstMountType.removeAllItems();
    for (GocatorMisc.MountType mount : GocatorMisc.MountType.values()) {
      lstMountType.addItem(mount.label());
    }
    lstMountType.selectItem(GocatorMisc.MountType.fromIndex(model.get(MODEL_MOUNT_TYPE, DEFAULT_MOUNT_TYPE)).label());
  }

  private void setUseRadius(boolean selected) {
    divRadius.setVisible(selected);
    model.set(MODEL_USE_RADIUS, selected);    
  }
  
  /**
   * Storing the index must come before showTab, because showTab reads the mount type back from the
   * model.
   */
  private void setMountType(GocatorMisc.MountType mt) {
    model.set(MODEL_MOUNT_TYPE, mt.index());
    showTab();    
  }
  
	@Override
	public void openView() {
	  LOGGER.info("Enter");
  
    cmdTabSensor.setText("Sensor Setup");
	  cmdTabPhysical.setText("Physical Setup");
    cmdTabG2Movement.setText("G2 Motion");
    // Opening always starts on the sensor tab, whatever tab was active before.
    showTab(Tab.SETUP);
    
    //SETUP
    lblJobName.setText("Enter Job File Name:");
    txtJobName.setText(model.get(MODEL_JOB_NAME, DEFAULT_JOB_NAME));
    lblWalkThrough.setText("<html><i>&nbsp;&nbsp;&nbsp;Please position the robot so that the sensor <br>&nbsp;&nbsp;&nbsp;is looking at the ball bar from above</i>");    
    
    //MOUNTING
    populateMountTypes();
    // Both lists are filled here before loadModel runs, so the stored selections can be matched.
    populateLineFeatures();
    setRefreshButton(btnLineRefresh, true);
    setError("");
    divHardcodedParams.setVisible(false);
    updateSensorList();
    setRefreshButton(btnRefresh, true);
    
    loadModel();
    // Saving right after loading writes the defaults into the model as set keys, and syncs the
    // radius panel and the tab layout with the stored values.
    saveModel();
    
    GocatorMisc.loadLogos(this.getClass(), imgLMI);
    
    LOGGER.info("Exit");
	}

	@Override
	public void closeView() {
	  LOGGER.info("Enter");
	  saveModel();
	}
	
  @Override
  public String getTitle() {
    return "Gocator Calibrate";
  }

  @Override
  public boolean isDefined() {   
    // True when the mount is on-arm, a direction feature is stored, or the sensor is not a line
    // sensor. Only a fixed mount with a line sensor needs the feature. The isLaserLine check makes
    // a daemon call and returns false on failure.
    boolean notG2FixedMountNoLineFeature = (model.get(MODEL_MOUNT_TYPE,DEFAULT_MOUNT_TYPE) == GocatorMisc.MountType.ON_ARM_MOUNT.index()) || // On-Arm Mount Types don't require line feature
                    model.isSet(MODEL_LINE_FEATURE) || !isLaserLine(); // Check that the drop down is set or it is a snap shot sensor 
    
    if (!model.isSet(MODEL_SNS_IP))                 {LOGGER.warning("Sensor Not Selected");}
    if (!model.isSet(MODEL_JOB_NAME))               {LOGGER.warning("Job Name Not Selected");}
    if (!notG2FixedMountNoLineFeature)              {LOGGER.warning("G2 Fixed Mount Must Set a Conveyor Direction"); }
    
    // The warnings above only log. This expression is the real test.
    boolean defined = model.isSet(MODEL_SNS_IP) && // Sensor Connected Must be set
                      model.isSet(MODEL_JOB_NAME) && // Job Name Must be set
                      notG2FixedMountNoLineFeature;  // If it is a fixed mount G2, we need the line feature to be defined
    return defined;
  }
  
  private void writeSphericalToPoseFunction(ScriptWriter writer) 
  {
      // Generates a script wrapper that copies the pose into a plain list for the XML-RPC call,
      // then rebuilds a pose from the 6-element array the daemon returns.
      String xmlrpcVariable = getInstallation().getXMLRPCVariable();
      writer.appendLine( "def SphericalToPose(zeroLoc, radius_mm, phi, theta):");
      writer.appendLine( "    zeroLocArr = [ zeroLoc[0], zeroLoc[1], zeroLoc[2], zeroLoc[3], zeroLoc[4], zeroLoc[5] ]");
      writer.appendLine( "    pArr = " + xmlrpcVariable + ".SphericalToPose(zeroLocArr, radius_mm, phi, theta)");
      writer.appendLine( "    return p[ pArr[0], pArr[1], pArr[2], pArr[3], pArr[4], pArr[5] ]");
      writer.appendLine( "end");
  }
  
  private void writeScanCalibPoseFunctions(ScriptWriter writer) 
  {
      LOGGER.info("Enter");
      String xmlrpcVariable = getInstallation().getXMLRPCVariable();
      // The stored millimetre values are converted to SI units for the script scan call. For
      // example, the defaults 150, 100 and 1000 become 0.15 m, 0.1 m/s and 1.0 m/s².
      double length = model.get(MODEL_LENGTH, DEFAULT_LENGTH);
      double speed  = model.get(MODEL_SPEED, DEFAULT_SPEED);
      double acceleration  = model.get(MODEL_ACC, DEFAULT_ACC);
      
      double distance_meters = length / 1000.0; // mm to meters
      double speed_meters = speed / 1000.0; // mm/sec to m/sec
      double acc_meters = acceleration / 1000.0; // mm/sec2 to m/sec2
      
      writer.appendLine( "def ScanCalibPose(tcpPoseMid, conveyorDirPose = p[0,0,0,0,0,0]):");
      // A pose outside the safety limits is not visited. The function returns the daemon's current
      // pose count, so the caller's validCount stays correct.
      writer.appendLine( "  if (not is_within_safety_limits(tcpPoseMid)):");
      writer.appendLine( "    textmsg(\"Pose was skipped due to safety limits\")");
      writer.appendLine( "    return " + xmlrpcVariable + ".PoseCount()");
      writer.appendLine( "  end");
      // A snapshot sensor is moved to the pose and triggered once. A line sensor is swept along
      // the configured distance instead. Both branches read the measurements with the same index
      // list and save them with the reported TCP pose.
      writer.appendLine( "  if (" + xmlrpcVariable + ".IsSnapshotSensor()):");
      writer.appendLine( "    movel(tcpPoseMid)");
      writer.appendLine( "    tcpPose = gocator_trigger(True)");      
      writer.appendLine( "    sensor_matrix = " + xmlrpcVariable + ".GetMeasurments([0,3,6,9,1,4,7,10,2,5,8,11])");
      writer.appendLine( "    tcpPose_list = [ tcpPose[0], tcpPose[1], tcpPose[2], tcpPose[3], tcpPose[4], tcpPose[5] ]");
      // The return value is the daemon's result, and the calibration code stores it as validCount.
      // validCount is therefore a count reported by the daemon, not a local counter.
      writer.appendLine( "    return " + xmlrpcVariable + ".SavePoseMatrix(tcpPose_list, sensor_matrix)");
      
      writer.appendLine( "  else:");
      writer.appendLine( "    tcpPose = gocator_scan(tcpPoseMid , distance=" + distance_meters + ", armSpeed=" + speed_meters + ", armAcc=" + acc_meters + ", conveyorDirPose = conveyorDirPose)");      
      writer.appendLine( "    sensor_matrix = " + xmlrpcVariable + ".GetMeasurments([0,3,6,9,1,4,7,10,2,5,8,11])");
      writer.appendLine( "    tcpPose_list = [ tcpPose[0], tcpPose[1], tcpPose[2], tcpPose[3], tcpPose[4], tcpPose[5] ]");
      writer.appendLine( "    return " + xmlrpcVariable + ".SavePoseMatrix(tcpPose_list, sensor_matrix)");

      writer.appendLine( "  end");
      writer.appendLine( "end");
  }
  
  //Auto Calibrate for the configured mount type
  private void writeAutoCalib(ScriptWriter writer) 
  {
    GocatorMisc.MountType mount = GocatorMisc.MountType.fromIndex(model.get(MODEL_MOUNT_TYPE, DEFAULT_MOUNT_TYPE));
    // Any other mount type only logs, and no calibration moves are generated.
    switch (mount) {
      case FIXED_MOUNT:
        // Auto Calibrate for the fixed mount type
        writeAutoCalibFixedMount(writer);
        break;
      case ON_ARM_MOUNT:
        writeAutoCalibOnArm(writer);
        break;
      default:
        LOGGER.severe("Mount Type not supported");
        break;
    }  
  }
  
  private void populateLineFeatures() {
    lstDirectionFeature.removeAllItems();
    Collection<Feature> lineFeatureList =
             featureModel.getGeomFeatures(new Filter<Feature>() {
                public boolean accept(Feature element) {
                  LOGGER.info("Feature " + element.getName() + " pose = /" + element.getPose().toString() + "/");
                  return (element instanceof FeatureLine);
                  
                }
              }) ;
    lstDirectionFeature.addItem("<No Feature>");
    for(Feature feature : lineFeatureList) {
      lstDirectionFeature.addItem(feature.getName());
    }
  }
  
  /**
   * Searches all geometric features, not just lines, and returns the first pose whose name
   * matches, formatted as a script pose literal. An empty or unknown name gives the zero pose.
   */
  private String getFeatureStringByName(String name) {
    for(Feature feature : featureModel.getGeomFeatures()) 
    {     
      if (feature.getName().equals(name))
        return feature.getPose().toString();
    }
    return "p[0,0,0,0,0,0]"; // Return a default pose if no pose is found. 
  }
  
  private void writeAutoCalibFixedMount(ScriptWriter writer) 
  {
      LOGGER.info("Enter");
      double maxAngle = model.get(MODEL_MAX_ANGLE, DEFAULT_MAX_ANGLE);
      double length = model.get(MODEL_LENGTH, DEFAULT_LENGTH);
      double distance_meters = length/1000.0;
      
      int numPoses = model.get(MODEL_NUM_POSES, DEFAULT_NUM_POSES);
      int mountIndex = GocatorMisc.MountType.FIXED_MOUNT.index();
      String featConveyorDirName = model.get(MODEL_LINE_FEATURE, DEFAULT_LINE_FEATURE);
      String conveyorDirPose = getFeatureStringByName(featConveyorDirName);
      
      double speed  = model.get(MODEL_SPEED, DEFAULT_SPEED);
      double acceleration  = model.get(MODEL_ACC, DEFAULT_ACC);
      
      double rx, ry;
      writer.assign("validCount", "0");
      writer.assign("initTcpPose", "get_actual_tcp_pose()");
      writer.assign("zeroLoc", "get_actual_tcp_pose()");

                 
      // Each ring holds numPoses-1 poses, and the inner loop counts this variable down, so the
      // outer loop ends after the first ring. For the default of 8 it writes one ring of 7 tilts
      // at maxAngle plus the zero pose, giving 8 entries.
      int ringsPoseCount = numPoses - 1;
            
      writer.appendLine("relativePoses = [ p[0,0,0,0,0,0]");
      for(int n = 0; n < ringsPoseCount; n++)
      { 
        // The tilt is converted from degrees to radians and split into rx and ry by the ring angle
        // theta. For example, 10° at theta 0 gives rx ≈ 0.1745 and ry 0.
        double angle = maxAngle*(n+1)*Math.PI/180; 
        for (double theta = 0; theta < (Math.PI*2) - Math.PI/(numPoses-1); theta+=(Math.PI*2)/(numPoses-1)) // half a step short of 2*PI, so rounding adds no second pose at 0
        {
            rx = angle*Math.cos(theta);
            ry = angle*Math.sin(theta);
            
            writer.appendLine("   , p[0,0,0, " + rx + "," + ry + ", 0]");
            ringsPoseCount = ringsPoseCount - 1;
        }
      }  
      writer.appendLine("]");
      
      writer.assign("i","0");
      writer.whileCondition("i < length(relativePoses)");
      
        // Each relative rotation is subtracted from the starting TCP pose with pose_sub. The
        // script checks safety limits here, and ScanCalibPose checks them again.
        writer.assign("curr_pose", "pose_sub(zeroLoc, relativePoses[i])");
        writer.ifCondition("is_within_safety_limits(curr_pose)") ; 
          writer.assign("validCount", "ScanCalibPose(curr_pose, "+ conveyorDirPose + ") # Scan the pose");
        writer.elseCondition() ;    
          writer.appendLine( "textmsg(\"Pose was skipped due to safety limits\")");
        writer.end();
      writer.assign ("i","i + 1");
      writer.end();
      
      // Returns to the starting pose before checking results. At least 4 valid poses are needed
      // before Calibrate is called.
      writer.appendLine("movel(initTcpPose)");
      writer.ifCondition("validCount < 4");
        writer.appendLine("" + 
          "popup(\"Not enough valid poses received (4 required"
            + " - Please see log). Refer to the Gocator UI to validate"
              + " the scan quality\", error=True , blocking=True)");
        writer.appendLine("textmsg(\"Number of valid poses\", validCount)");
      writer.elseCondition();
        // Calibrate gets the file name, the mount index, the scan distance in metres, and speed
        // and acceleration as stored in millimetre units. An empty returned matrix is reported as
        // failure.
        writer.assign("oMatrix", getInstallation().getXMLRPCVariable() 
                + ".Calibrate(\"" + CALIB_MATRIX_FILE + "\", " 
                + mountIndex + ", " + distance_meters + ", " + speed + ", " + acceleration + ")");
        if (GocatorMisc.logManager.javaVerbosity) writer.appendLine("textmsg(\"oMatrix\", oMatrix)");
        if (GocatorMisc.logManager.javaVerbosity) writer.appendLine("textmsg(\"len(oMatrix)\", length(oMatrix))");
        writer.ifCondition("length(oMatrix) == 0");
          writer.appendLine("popup(\"Calibration Failed\", error=True, blocking=True)");
        // Having fewer valid poses than requested still counts as success, and the count is only
        // logged.
        writer.elseIfCondition("validCount < " + numPoses);
          writer.appendLine("textmsg(\"Number of valid poses\", validCount)");
        writer.end();
      writer.end();  
  }
  
  private void writeAutoCalibOnArm(ScriptWriter writer) 
  {
      LOGGER.info("Enter");
      double maxAngle = model.get(MODEL_MAX_ANGLE, DEFAULT_MAX_ANGLE);
      int numPoses = model.get(MODEL_NUM_POSES, DEFAULT_NUM_POSES);
      int maxPPC   = model.get(MODEL_MAX_PPC, DEFAULT_MAX_PPC); 
      int mountIndex = GocatorMisc.MountType.ON_ARM_MOUNT.index();
      double length = model.get(MODEL_LENGTH, DEFAULT_LENGTH);
      double distance_meters = length/1000.0;
      boolean useRadius = model.get(MODEL_USE_RADIUS, DEFAULT_USE_RADIUS);
      double radius_mm = model.get(MODEL_RADIUS, DEFAULT_RADIUS);
      
      double speed  = model.get(MODEL_SPEED, DEFAULT_SPEED);
      double acceleration  = model.get(MODEL_ACC, DEFAULT_ACC);
      
      double phi, theta;
      writer.assign("validCount", "0");
      writer.assign("zeroLoc", "get_actual_tcp_pose()");

      // A configured radius is used as is. Otherwise the dome radius is the starting TCP height,
      // converted from metres to millimetres.
      writer.assign("domeRadius", useRadius ? Double.toString(radius_mm) : "zeroLoc[2]*1000");       
      int ringsPoseCount = numPoses - 1;
      
      int perimPts = 0;
      // Poses after the first are spread over ceil((numPoses-1)/maxPPC) rings. For the defaults
      // (8, 6) that gives 7 poses, 2 rings and 3 points per ring. With 5 poses and maxPPC 6, it
      // gives one ring of 4.
      if (ringsPoseCount < maxPPC) {
        perimPts = ringsPoseCount;
      }
      else 
      {
        perimPts = (int)(ringsPoseCount / Math.ceil((double)ringsPoseCount / maxPPC));
      }
 
      int diameters = (int)Math.ceil((double)ringsPoseCount / maxPPC); // rings needed for the poses after the first
      
      //First point
      writer.assign("curr_pose", "SphericalToPose(zeroLoc, domeRadius, 0.0, 0.0)");
      writer.assign("validCount", "ScanCalibPose(curr_pose) # Scan the pose");
        
      for(int d = 0; d<diameters; d++)
      {
        // Rings are evenly spaced in tilt up to maxAngle. With 2 rings and 10°, the tilts are 5°
        // and then 10°, each in radians.
        phi = maxAngle/diameters*(d+1)*Math.PI/180;
        // If we are on the last ring, place all leftover points on it so we don't chase the tail
        if (d == diameters - 1) perimPts += numPoses - ((perimPts*diameters)+1); 
        for (theta = 0; theta < (Math.PI*2) - Math.PI/perimPts; theta+=(Math.PI*2)/(perimPts)) // half a step short of 2*PI, so rounding adds no second pose at 0
        {
            // Each pose is computed at run time by the daemon from the starting pose, the dome
            // radius, the tilt phi and the ring angle theta.
            writer.assign("curr_pose", "SphericalToPose(zeroLoc, domeRadius, " + phi + ", " + theta + ")");
            writer.assign("validCount", "ScanCalibPose(curr_pose) # Scan the pose");
            ringsPoseCount = ringsPoseCount - 1;
        }
      }  
     
      // Returns to the starting pose with a 0.5 acceleration before the result checks. These
      // mirror the fixed-mount version but pass the on-arm mount index.
      writer.appendLine("movel(zeroLoc, a=0.5)");
      writer.ifCondition("validCount < 4");
        writer.appendLine("" + 
          "popup(\"Not enough valid poses received (4 required"
            + " - Please see log). Refer to the Gocator UI to validate"
              + " the scan quality\", error=True , blocking=True)");
        writer.appendLine("textmsg(\"Number of valid poses\", validCount)");
      writer.elseCondition();
        writer.assign("oMatrix", getInstallation().getXMLRPCVariable() 
                + ".Calibrate(\"" + CALIB_MATRIX_FILE + "\", " 
                + mountIndex + ", " + distance_meters + ", " + speed + ", " + acceleration + ")");
        if (GocatorMisc.logManager.javaVerbosity) writer.appendLine("textmsg(\"oMatrix\", oMatrix)");
        if (GocatorMisc.logManager.javaVerbosity) writer.appendLine("textmsg(\"len(oMatrix)\", length(oMatrix))");
        writer.ifCondition("length(oMatrix) == 0");
          writer.appendLine("popup(\"Calibration Failed\", error=True, blocking=True)");
        writer.elseIfCondition("validCount < " + numPoses);
          writer.appendLine("textmsg(\"Number of valid poses\", validCount)");
        writer.end();
      writer.end();  
  }

  
  
  
  @Override
  public void generateScript(ScriptWriter writer) {
    LOGGER.info("Enter");
    // The value ConnectIp must return for success. Any other value raises a blocking error popup.
    int kOK = 1;
    
    String snsIp = model.get(MODEL_SNS_IP, "");
    // With no stored IP, no connect call is written, and the script relies on whatever connection
    // the daemon already has.
    if (!snsIp.equals("")) {
        writer.ifCondition(getInstallation().getXMLRPCVariable() + ".ConnectIp(\"" + snsIp + "\") != " + kOK);
          writer.appendLine("popup(\"Error connecting to sensor at " + snsIp + "\" , error=True, blocking=True)");
        writer.end();
    }
    GocatorMisc.writeLoadJob(writer, model.get(MODEL_JOB_NAME, DEFAULT_JOB_NAME), getInstallation().getXMLRPCVariable());

    // Both helper functions are defined before writeAutoCalib writes the calls that use them.
    writeScanCalibPoseFunctions(writer);
    writeSphericalToPoseFunction(writer);
    
    // Clear previously saved calibration poses
    writer.appendLine(getInstallation().getXMLRPCVariable() + ".ClearPoints()");
    writeAutoCalib(writer);
  }

  
  /**
   * Called in every daemon or script-variable access. The cast relies on the API returning this
   * installation node type.
   */
  private GocatorInstallationNodeContribution getInstallation() {
    LOGGER.info("Enter");
    return (GocatorInstallationNodeContribution) api.getInstallationNode(GocatorInstallationNodeContribution.class);
  }

}
