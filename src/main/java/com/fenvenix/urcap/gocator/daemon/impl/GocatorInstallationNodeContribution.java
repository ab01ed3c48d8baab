/*
 * Builds the robot installation screen that controls a local helper daemon and, through that
 * daemon's XML-RPC server on the loopback address, discovers a sensor, connects to it, sets up its
 * job and runs a robot-to-sensor calibration. The constructor reads an enabled flag from the
 * DataModel and starts or stops the daemon. It waits up to five seconds for the daemon and then
 * connects automatically when exactly one sensor is found. openView fills the widgets and starts a
 * one-second timer; each tick runs on the AWT event thread and refreshes the daemon, sensor and
 * calibration status. GrabPose fills the robotPose and sensorPose fields, SavePose sends that pair
 * to the daemon, and Calibrate becomes available from four saved poses. generateScript writes the
 * same XML-RPC endpoint into the robot program.
 */
package com.fenvenix.urcap.gocator.daemon.impl;

import com.fenvenix.urcap.gocator.daemon.impl.GocatorMisc.GoURPose;
import com.fenvenix.urcap.gocator.daemon.impl.GocatorMisc.GocatorControllerStatus;
import com.fenvenix.urcap.gocator.daemon.impl.GocatorMisc.GocatorException;
import com.fenvenix.urcap.gocator.daemon.impl.GocatorMisc.MountType;
import com.fenvenix.urcap.gocator.daemon.impl.GocatorMisc.PoseSnapshot;
import com.ur.urcap.api.contribution.DaemonContribution;
import com.ur.urcap.api.contribution.InstallationNodeContribution;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.script.ScriptWriter;
import com.ur.urcap.api.ui.annotation.Div;
import com.ur.urcap.api.ui.annotation.Img;
import com.ur.urcap.api.ui.annotation.Input;
import com.ur.urcap.api.ui.annotation.Label;
import com.ur.urcap.api.ui.annotation.Select;
import com.ur.urcap.api.ui.annotation.Touch;
import com.ur.urcap.api.ui.component.DivComponent;
import com.ur.urcap.api.ui.component.ImgComponent;
import com.ur.urcap.api.ui.component.InputButton;
import com.ur.urcap.api.ui.component.InputEvent;
import com.ur.urcap.api.ui.component.LabelComponent;
import com.ur.urcap.api.ui.component.SelectDropDownList;
import com.ur.urcap.api.ui.component.SelectEvent;
import com.ur.urcap.api.ui.component.TouchEvent;

import java.awt.EventQueue;
import java.awt.Image;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

public class GocatorInstallationNodeContribution
        implements
            InstallationNodeContribution {

    /**
     * Static and reassigned by every constructor call, so all instances share whichever logger was
     * set up last.
     */
    static private Logger LOGGER;

    /**
     * Loopback host of the daemon's XML-RPC server; generateScript writes the same host into the
     * program, so the UI and the robot program reach one server.
     */
    private static final String XMLRPC_SERVER_IP = "127.0.0.1";
    /**
     * Port paired with XMLRPC_SERVER_IP; it is used both for the Java client and in the generated
     * rpc_factory URL.
     */
    private static final int XMLRPC_SERVER_PORT = 40564;
    /**
     * Script variable that holds the RPC proxy in the robot program; it is also passed to the
     * scan-function writer so that code calls through the same proxy.
     */
    private static final String XMLRPC_VARIABLE = "gocatorDaemon";
    /**
     * DataModel key for whether the daemon should run; isDaemonEnabled treats a missing key as
     * true.
     */
    private static final String ENABLED_KEY = "enabled";
    /**
     * File name handed to the daemon with every calibration request.
     */
    private static final String CALIBRATION_FILE_NAME = "transform.xml";

    private final DataModel model;
    private final GocatorDaemonService daemonService;
    private final XmlRpcMyDaemonInterface xmlRpcDaemonInterface;

    /**
     * Created anew by each openView and cancelled by closeView, because a cancelled Timer cannot
     * be scheduled again.
     */
    private Timer uiTimer;

    @Div(id = "divDaemonControl")
    private DivComponent divDaemonControl;

    @Label(id = "lblDaemonStatus")
    private LabelComponent daemonStatusLabel;

    @Input(id = "btnEnableDaemon")
    private InputButton enableDaemonButton;

    @Div(id = "divMainForm")
    private DivComponent divMainForm;

    @Div(id = "divStatusDeprecated")
    private DivComponent divStatusDeprecated;

    // Connection Area
    @Select(id = "lstSensorSn")
    private SelectDropDownList lstSensorSn;
    /**
     * Acts only through btnRefresh_onTouch; setRefreshButton gives it an icon or a text fallback.
     */
    @Label(id = "btnRefresh")
    private LabelComponent btnRefresh; // we fake a button with blank label
    @Input(id = "btnConnect")
    private InputButton btnConnect;
    @Input(id = "btnJobSetup")
    private InputButton btnJobSetup;
    @Label(id = "lblGocatorStatus")
    private LabelComponent lblGocatorStatus;
    @Label(id = "lblError")
    private LabelComponent lblError;

    @Div(id = "divCalibration")
    private DivComponent divCalibration;
    // Calibration Area
    @Div(id = "divG2Info")
    private DivComponent divG2Info;
    @Div(id = "divG3Info")
    private DivComponent divG3Info;
    @Div(id = "divUnsupported")
    private DivComponent divUnsupported;
    @Label(id = "lblCalibStatus")
    private LabelComponent lblCalibStatus;
    @Div(id = "divMounting")
    private DivComponent divMounting;
    @Select(id = "lstMountType")
    private SelectDropDownList lstMountType;
    @Input(id = "btnGrabImage")
    private InputButton btnGrabImage;
    @Img(id = "imgHeightMap")
    private ImgComponent imgHeightMap;
    @Label(id = "lblPoseCheck")
    private LabelComponent lblPoseCheck;
    @Label(id = "lblSensorPose")
    private LabelComponent lblSensorPose;
    @Label(id = "lblRobotPose")
    private LabelComponent lblRobotPose;
    @Input(id = "btnSavePose")
    private InputButton btnSavePose;
    @Input(id = "btnCalibrate")
    private InputButton btnCalibrate;
    @Input(id = "btnClear")
    private InputButton btnClear;
    @Label(id = "lblCalibError")
    private LabelComponent lblCalibError;
    @Label(id = "matTransform0")
    private LabelComponent matTransform0;
    @Label(id = "matTransform1")
    private LabelComponent matTransform1;
    @Label(id = "matTransform2")
    private LabelComponent matTransform2;
    @Label(id = "matTransform3")
    private LabelComponent matTransform3;
    // About Area
    @Label(id = "imgLMI")
    private LabelComponent imgLMI;

    /**
     * Current mount-type choice, set from the drop-down index and sent with every calibration
     * request.
     */
    private MountType mountType = MountType.ON_ARM_MOUNT;
    /**
     * Filled by GrabPose and read by SavePose; GrabPose resets it to null first, so a failed grab
     * never reuses an old pose.
     */
    private GoURPose robotPose;
    private GoURPose sensorPose;

    /**
     * The order matters: the XML-RPC client must exist before applyDesiredDaemonStatus, which
     * polls its reachability, and initialConnect needs the daemon up. This constructor can block
     * for up to five seconds.
     */
    public GocatorInstallationNodeContribution(GocatorDaemonService daemonService, DataModel model) {

        try {
            // If logger setup throws here, the trace is printed and construction carries on.
            LOGGER = GocatorMisc.setupLogger(getClass().getName());
        } catch (Exception e) {
            e.printStackTrace();
        }

        LOGGER.info("Enter");

        this.daemonService = daemonService;
        this.model = model;

        // Created before the daemon is started so awaitDaemonRunning can use isReachable to tell
        // when the server answers.
        xmlRpcDaemonInterface = new XmlRpcMyDaemonInterface(XMLRPC_SERVER_IP, XMLRPC_SERVER_PORT);

        applyDesiredDaemonStatus();
        initialConnect();
    }

    /**
     * Connects only when the controller reports IDLE and discovery returns exactly one address;
     * with zero or several, the user picks from the list. Every failure is logged and swallowed,
     * so the constructor still completes when the daemon is unreachable.
     */
    private void initialConnect() {
        try {
            // connect automatically if exactly one sensor is discovered
            if (xmlRpcDaemonInterface.GocGetStatus() == GocatorControllerStatus.IDLE) {
                LOGGER.info("Attempting xmlRpcDaemonInterface.GocDiscover()");
                String[] snsrsIP = xmlRpcDaemonInterface.GocDiscover();
                if (snsrsIP.length == 1) {
                    LOGGER.log(Level.INFO, "Attemp connect to: {0}", snsrsIP[0]);
                    xmlRpcDaemonInterface.GocConnect(snsrsIP[0]);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "GocDiscover(): {0}", e);
        }
    }

    /**
     * Toggles between connect and disconnect based on the controller status. The button is
     * disabled at once so a second tap cannot fire a second request. After a connect it stays
     * disabled until the timer sees CONNECTED or RUNNING and re-enables it; a disconnect
     * re-enables it directly.
     */
    @Input(id = "btnConnect")
    public void btnConnect_OnClick(InputEvent event) {
        if (event.getEventType() != InputEvent.EventType.ON_CHANGE) {
            return;
        }
        setError("");
        btnConnect.setEnabled(false);

        try {
            if (xmlRpcDaemonInterface.GocGetStatus() == GocatorControllerStatus.IDLE) {
                // The list holds sensor addresses, so the selected item is passed straight to
                // GocConnect as the address.
                String ipAddress = lstSensorSn.getSelectedItem().toString();
                LOGGER.log(Level.INFO, "Attemp connect to: {0}", ipAddress);
                xmlRpcDaemonInterface.GocConnect(ipAddress);
                // Shows the info panel that matches the sensor family as soon as the connect call
                // returns, without waiting for the next timer tick.
                showCalibrationDiv();
            } else {
                LOGGER.info("Attempting Disconnect");
                xmlRpcDaemonInterface.GocDisconnect();
                btnConnect.setEnabled(true);
            }
        } catch (Exception e) {
            setError("Connection Error: " + e.getMessage());
            LOGGER.log(Level.SEVERE, "::btnConnect_OnClick:: {0}", e);
        }
    }

    /**
     * Runs only while the controller is CONNECTED or RUNNING, and only after the user confirms a
     * modal dialog, because setup removes existing trigger settings and tools. The button is
     * disabled here and re-enabled by the timer's CONNECTED or RUNNING branch. The sensor-specific
     * exception type produces a firmware hint; other failures are only logged.
     */
    @Input(id = "btnJobSetup")
    public void btnJobSetup_OnClick(InputEvent event) {
        if (event.getEventType() != InputEvent.EventType.ON_CHANGE) {
            return;
        }
        setError("");
        btnJobSetup.setEnabled(false);

        try {
            // Reads the status twice, so both calls must succeed and the state may change between
            // them.
            if (xmlRpcDaemonInterface.GocGetStatus() == GocatorControllerStatus.CONNECTED ||
                    xmlRpcDaemonInterface.GocGetStatus() == GocatorControllerStatus.RUNNING) {
                int reply = JOptionPane.showConfirmDialog(null,
                        "Setup Job will remove trigger settings "
                                + "and tools from your Gocator session. Continue?",
                        "Setup Job",
                        JOptionPane.YES_NO_OPTION);
                if (reply == JOptionPane.YES_OPTION) {
                    LOGGER.log(Level.INFO, "Attemp setup job");
                    xmlRpcDaemonInterface.GocSetupJob();
                    JOptionPane.showMessageDialog(null, "Setup Job completed successfully");
                } else {
                    LOGGER.log(Level.INFO, "User chose no to setup job");
                }
            } else {
                LOGGER.warning("Trying to setup job while not connected");
                btnJobSetup.setEnabled(false); // just to be sure
            }

        } catch (GocatorException e) {
            LOGGER.log(Level.SEVERE, "{0}", e);
            JOptionPane.showMessageDialog(null,
                    "Cannot setup Gocator's RobotCalibration tool. Please make "
                            + "sure you are using the correct FW on your sensor.");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "::btnConnect_OnClick:: {0}", e);
        }
    }

    /**
     * Reacts to the press of the label-based refresh button and runs discovery again.
     */
    @Touch(id = "btnRefresh")
    public void btnRefresh_onTouch(TouchEvent touchEvent) {
        if (touchEvent.getEventType() == TouchEvent.EventType.ON_PRESSED) {
            setError("");
            updateSensorList();
        }
    }

    /**
     * Converts the selected index with MountType.fromIndex. This relies on populateMountTypes
     * adding the labels in MountType.values() order.
     */
    @Select(id = "lstMountType")
    private void lstMountType_OnChange(SelectEvent event) {
        LOGGER.info("Enter");

        if (event.getEvent() == SelectEvent.EventType.ON_SELECT) {
            mountType = MountType.fromIndex(lstMountType.getSelectedIndex());
            setError("");
        }
    }

    /**
     * Each ON_CHANGE clears the error and fetches a new robot and sensor pose pair.
     */
    @Input(id = "btnGrabImage")
    public void btnGrabImage_OnClick(InputEvent event) {
        LOGGER.info("Enter");

        if (event.getEventType() == InputEvent.EventType.ON_CHANGE) {
            setError("");
            GrabPose();
        }
    }

    /**
     * Sends the last grabbed pose pair to the daemon.
     */
    @Input(id = "btnSavePose")
    public void btnSavePose_OnClick(InputEvent event) {
        if (event.getEventType() != InputEvent.EventType.ON_CHANGE) {
            return;
        }
        LOGGER.info("Enter");
        setError("");
        SavePose();
    }

    /**
     * Runs calibration with the poses the daemon has collected so far.
     */
    @Input(id = "btnCalibrate")
    public void btnCalibrate_OnClick(InputEvent event) {
        if (event.getEventType() != InputEvent.EventType.ON_CHANGE) {
            return;
        }
        setError("");
        Calibrate();
    }

    /**
     * Removes every collected pose on the daemon, clears the matrix labels and resets the counters
     * to zero, which disables both Calibrate and Clear. On failure the Calibrate button shows
     * "Error" instead.
     */
    @Input(id = "btnClear")
    public void btnClear_OnClick(InputEvent event) {
        if (event.getEventType() != InputEvent.EventType.ON_CHANGE) {
            return;
        }
        setError("");

        try {
            xmlRpcDaemonInterface.GocClearPoints();

            writeMatrix(null); // clear
            updateCalibButton(0);

        } catch (Exception e) {
            LOGGER.severe("updateCalibStatus : " + e);
            setError("Error: " + e);
            btnCalibrate.setText("Error");
            e.printStackTrace();
        }
    }

    @Touch(id = "imgLMI")
    public void imgLMI_onTouch(TouchEvent touchEvent) {
        if (touchEvent.getEventType() == TouchEvent.EventType.ON_PRESSED) {
            setError("");
            GocatorMisc.ShowAboutDialog(xmlRpcDaemonInterface);
        }
    }

    /**
     * Saves enabled=true in the model so the daemon also starts on later constructions, then
     * starts it and waits on the UI thread. The error is cleared for every event type, before the
     * ON_CHANGE check.
     */
    @Input(id = "btnEnableDaemon")
    public void onStartClick(InputEvent event) {
        LOGGER.info("Enter onStartClick");
        setError("");

        if (event.getEventType() != InputEvent.EventType.ON_CHANGE) {
            return;
        }

        setDaemonEnabled(true);

        applyDesiredDaemonStatus();
    }

    /**
     * Fetches the robot pose and the sensor snapshot independently, so one failing does not stop
     * the other. Save Pose is enabled only when both poses are non-null; otherwise it stays
     * disabled and a cross icon is shown.
     */
    public void GrabPose() {
        btnSavePose.setEnabled(false);
        lblPoseCheck.setVisible(false);
        robotPose = null;
        sensorPose = null;

        try {
            LOGGER.info("btnGrabImage_OnClick Getting robot coordinates");
            robotPose = GocatorMisc.getRobotCoordinate();

            LOGGER.info("Robot Coordinates: " + robotPose);
            updateRobotCoordinates(robotPose);
        } catch (Exception e) {
            lblRobotPose.setText("Error getting pose from Robot");
            e.printStackTrace();
        }

        // if we cannot get a sensor sample btnSavePose stays disabled
        PoseSnapshot snapshot = null;
        try {
            LOGGER.info("btnGrabImage_OnClick Getting sensor coordinates");
            // The snapshot carries both the sensor pose and a height-map image, which the next
            // block displays.
            snapshot = xmlRpcDaemonInterface.GocPoseSnapshot(2);
            sensorPose = snapshot.pose;
            updateSensorCoordinates(sensorPose);
        } catch (Exception e) {
            lblSensorPose.setText("Error getting pose from Sensor");
            btnSavePose.setEnabled(false);
            e.printStackTrace();
        }

        // When the sensor request failed, snapshot is still null, so reading its image throws and
        // the catch leaves the old image in place.
        try {
            LOGGER.info("Setting snapshot image");
            imgHeightMap.setVisible(true);
            imgHeightMap.setImage(GocatorMisc.scaleImage(snapshot.image, 184));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (robotPose != null && sensorPose != null) {
            lblPoseCheck.setText("Pose Received");
            // A missing or unreadable icon is ignored; the label keeps its text.
            try {
                URL iconPath = getClass()
                        .getResource("/com/fenvenix/urcap/gocator/daemon/impl/logos/CheckV.png");
                lblPoseCheck.setImage(GocatorMisc.scaleImage(ImageIO.read(iconPath), 16));
            } catch (IOException e) {
            }

            btnSavePose.setEnabled(true);
        } else {
            lblPoseCheck.setText("Pose Not Received");
            try {
                URL iconPath = getClass()
                        .getResource("/com/fenvenix/urcap/gocator/daemon/impl/logos/CheckX.png");
                lblPoseCheck.setImage(GocatorMisc.scaleImage(ImageIO.read(iconPath), 16));
            } catch (IOException e) {
            }

            btnSavePose.setEnabled(false);
        }
        lblPoseCheck.setVisible(true);
    }

    /**
     * Save Pose is disabled first so the same pair cannot be stored twice; only the next
     * successful GrabPose enables it again. The daemon returns the total number of stored poses,
     * and that number drives the Calibrate button. On failure the button text is replaced by an
     * error string.
     */
    public void SavePose() {
        try {
            btnSavePose.setEnabled(false);
            LOGGER.info("Saving Pose");
            int pointCount = xmlRpcDaemonInterface.GocSavePose(robotPose, sensorPose);
            LOGGER.info("Updating Calib Button");
            updateCalibButton(pointCount);
        } catch (Exception e) {
            btnSavePose.setText("GOCATOR_ERROR: btnSavePose_OnClick");
            e.printStackTrace();
        }
    }

    /**
     * Calls the daemon with the calibration file name, the mount type and a quality value of 0.0,
     * and gets the transform back as a string. On success the pose counter is set to 0 locally,
     * without asking the daemon. Both failure branches write to lblCalibError; the generic branch
     * also logs the full stack trace.
     */
    public void Calibrate() {
        lblCalibError.setText("");
        
        try {
            final double calibQuality = 0.0;
            String matrix = xmlRpcDaemonInterface.GocCalibrate(
                    CALIBRATION_FILE_NAME, mountType, calibQuality);
            updateCalibButton(0);
            
            writeMatrix(matrix);
            
        } catch (GocatorException e) {
            lblCalibError.setText("Error during Calibration - Status code " + e);
            LOGGER.severe("Error during Calibration");
        } catch (Exception e) {
            lblCalibError.setText("Error during Calibration");
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            String sStackTrace = sw.toString(); 
            LOGGER.severe("Error during Calibration");
            LOGGER.severe(sStackTrace);
        }
    }

    /**
     * Expects rows separated by "//" and elements by "/", and skips empty elements. Each value is
     * printed with three decimals and left-padded to seven characters. For example
     * "1/0/0/5//0/1/0/2" fills the first label with "1.000  0.000  0.000  5.000  " and the second
     * one in the same way. A null matrix only clears the four labels.
     */
    private void writeMatrix(String matrix) {
        LOGGER.info("Write Matrix String: " + matrix);
        LabelComponent[] matLabels = {matTransform0, matTransform1, matTransform2, matTransform3};
        // clear labels
        for (LabelComponent lbl : matLabels) {
            lbl.setText("");
        }

        if (matrix != null) {
            int PADDING = 7;
            int i = 0;
            String res;
            for (String row : matrix.split("//")) {
                res = "";
                for (String elem : row.split("/")) {
                    if (!elem.isEmpty()) {
                        // A non-numeric element throws NumberFormatException to the caller;
                        // Calibrate catches it in its generic branch.
                        double val = Double.valueOf(elem);
                        String s = String.format("%.3f", val);
                        // pad val
                        res += String.format("%1$-" + PADDING + "s", s);
                    }
                }
                matLabels[i].setText(res);
                ++i;
            }
        }
    }

    /**
     * Treats null as empty and hides the error label whenever the message is empty, so
     * setError("") is how every handler clears old errors.
     */
    public void setError(String msg) {
        if (msg == null) {
            msg = "";
        }

        lblError.setText(msg);
        lblError.setVisible(!msg.isEmpty());
    }

    /**
     * Sets static button texts, reads the pose count from the daemon, fills the mount list, runs
     * discovery and loads the logo before the timer starts. The timer thread is a daemon thread,
     * so it does not keep the JVM alive. Its delay is 0 and its period 1000 ms, and each tick is
     * posted to EventQueue so that widgets are only touched on the AWT event thread.
     */
    public void openView() {
        divStatusDeprecated.setVisible(false);
        enableDaemonButton.setText("Restart Daemon");

        // Connection Area
        setRefreshButton(true);
        btnConnect.setText("Connect");
        btnJobSetup.setText("Setup Job");

        // Calibration Area
        btnGrabImage.setText("Get Pose");
        lblSensorPose.setText("[]");
        lblRobotPose.setText("[]");
        btnSavePose.setText("Save Pose");
        btnSavePose.setEnabled(false);
        btnClear.setText("Clear");
        lblPoseCheck.setVisible(false);
        // The no-argument overload asks the daemon for the stored pose count and falls back to 0.
        updateCalibButton();

        // Mounting
        populateMountTypes();

        // Discover available sensors
        updateSensorList();

        // About
        GocatorMisc.loadLogos(getClass(), imgLMI);

        // start UI timer
        uiTimer = new java.util.Timer(true); // run as daemon
        uiTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                java.awt.EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        updateUI();
                    }
                });
            }
        }, 0, 1000); // runs instantaneously and then repeats every second
    }

    /**
     * Daemon state comes first, since it decides whether the main form is visible at all; then the
     * controller status, then the calibration icon.
     */
    private void updateUI() {
        updateDaemonState();
        updateGocatorState();
        updateCalibStatus();
    }

    /**
     * Shows a calibrated or uncalibrated icon. If the icon cannot be read as an image, text is
     * shown instead, using the value already fetched. If the daemon query itself fails, the label
     * is hidden.
     */
    private void updateCalibStatus() {
        lblCalibStatus.setText("");
        boolean calib = false;

        try {
            calib = xmlRpcDaemonInterface.GocIsCalibrated();

            if (calib) {
                URL iconPath = getClass()
                        .getResource("/com/fenvenix/urcap/gocator/daemon/impl/logos/Calibrated.png");
                Image image = ImageIO.read(iconPath);
                lblCalibStatus.setImage(image);
                lblCalibStatus.setVisible(true);
            } else {
                URL iconPath = getClass()
                        .getResource("/com/fenvenix/urcap/gocator/daemon/impl/logos/Uncalibrated.png");
                Image image = ImageIO.read(iconPath);
                lblCalibStatus.setImage(image);
                lblCalibStatus.setVisible(true);
            }
        } catch (IOException e) {
            lblCalibStatus.setVisible(true);
            lblCalibStatus.setText(calib ? "Calibrated": "UnCalibrated");
            LOGGER.severe("updateCalibStatus : " + e);
            e.printStackTrace();
        } catch (Exception e) {
            lblCalibStatus.setVisible(false);
            lblCalibStatus.setText("Calibration Status Unknown");
            LOGGER.severe("updateCalibStatus : " + e);
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the list in MountType.values() order, which lstMountType_OnChange depends on, and
     * then reselects the current mountType by its label.
     */
    private void populateMountTypes() {
        lstMountType.removeAllItems();
        for (MountType mt : MountType.values()) {
            lstMountType.addItem(mt.label());
        }
        lstMountType.selectItem(mountType.label());
    }

    /**
     * The state starts as ERROR, so a failed status call runs the ERROR branch of the second
     * switch. A failed icon load also lands in the catch and disables Connect, but the state that
     * was read is kept. For example, CONNECTED with a missing icon still re-enables Connect in the
     * second switch.
     */
    private void updateGocatorState() {
        GocatorControllerStatus state = GocatorControllerStatus.ERROR;

        try { // set status image
            state = xmlRpcDaemonInterface.GocGetStatus();
            switch (state) {
                case IDLE:
                    lblGocatorStatus.setImage(
                            ImageIO.read(getClass()
                                    .getResource("/com/fenvenix/urcap/gocator/daemon/impl/logos/Idle.png")));
                    break;
                case CONNECTED:
                    lblGocatorStatus.setImage(
                            ImageIO.read(getClass()
                                    .getResource("/com/fenvenix/urcap/gocator/daemon/impl/logos/Connected.png")));
                    break;
                case RUNNING:
                    lblGocatorStatus.setImage(
                            ImageIO.read(getClass()
                                    .getResource("/com/fenvenix/urcap/gocator/daemon/impl/logos/Running.png")));
                    break;
                case ERROR:
                    lblGocatorStatus.setImage(
                            ImageIO.read(getClass()
                                    .getResource("/com/fenvenix/urcap/gocator/daemon/impl/logos/Error.png")));
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            btnConnect.setEnabled(false);
        }

        // The calibration section is shown only while a sensor is CONNECTED or RUNNING.
        divCalibration.setVisible(state == GocatorControllerStatus.CONNECTED || state == GocatorControllerStatus.RUNNING);
        switch (state) {
            case IDLE:
                btnConnect.setText("Connect");
                setRefreshButton(true);
                lstSensorSn.setEnabled(true);
                btnJobSetup.setEnabled(false);
                // While IDLE, discovery runs on every one-second tick. updateSensorList keeps the
                // previous selection and is also what re-enables Connect in this state.
                updateSensorList();
                break;
            case CONNECTED:
                btnConnect.setText("Disconnect");
                btnConnect.setEnabled(true);
                btnJobSetup.setEnabled(true);
                setRefreshButton(false);
                lstSensorSn.setEnabled(false);
                break;
            case RUNNING:
                btnConnect.setText("Disconnect");
                btnConnect.setEnabled(true);
                btnJobSetup.setEnabled(true);
                setRefreshButton(false);
                lstSensorSn.setEnabled(false);
                break;
            case ERROR:
                btnConnect.setEnabled(false);
                btnJobSetup.setEnabled(false);
                setRefreshButton(true);
                lstSensorSn.setEnabled(true);
                break;
            default:
                break;
        }
    }

    /**
     * The label always gets the failure text. STOPPED and ERROR show the daemon control and hide
     * the main form; RUNNING does the reverse. Any other state leaves the visibility unchanged.
     */
    private void updateDaemonState() {
        DaemonContribution.State state = getDaemonState();

        daemonStatusLabel.setText("Gocator Daemon had failed.");
        switch (state) {
            case RUNNING:
                // Daemon is running so display the view without the control to start daemon
                divDaemonControl.setVisible(false);
                divMainForm.setVisible(true);
                enableDaemonButton.setEnabled(false);
                break;
            case STOPPED:
            case ERROR:
                divDaemonControl.setVisible(true);
                divMainForm.setVisible(false);
                enableDaemonButton.setEnabled(true);
                break;
            default:
                break;
        }
    }

    private void updateCalibButton() {
        try {
            updateCalibButton(xmlRpcDaemonInterface.GocPoseCount());
        } catch (Exception e) {
            LOGGER.info("GOCATOR ERROR: updateCalibButton - " + e);
            updateCalibButton(0);
        }
    }

    /**
     * Calibrate needs at least four poses and Clear needs at least one. For example, 3 gives
     * "Calibrate: 3 Poses" with Calibrate disabled and Clear enabled.
     */
    private void updateCalibButton(int poseCount) {
        btnCalibrate.setText("Calibrate: " + poseCount + " Poses");
        btnCalibrate.setEnabled(poseCount >= 4);
        btnClear.setEnabled(poseCount > 0);
    }

    private void updateRobotCoordinates(GoURPose robotPose) {
        lblRobotPose.setText(robotPose.toString());
    }

    private void updateSensorCoordinates(GoURPose sensorPose) {
        // A null sensor pose is shown as "Invalid" instead of throwing.
        lblSensorPose.setText(sensorPose == null ? "Invalid" : sensorPose.toString());
    }

    /**
     * Uses the color icon when enabled and a greyscale copy when disabled, so the fake button
     * looks inactive. If the icon cannot be loaded, it falls back to text: "Refresh" when enabled
     * and empty when disabled.
     */
    private void setRefreshButton(boolean enabled) {
        btnRefresh.setEnabled(enabled);
        try {
            URL iconPath = getClass().getResource("/com/fenvenix/urcap/gocator/daemon/impl/logos/refresh.png");
            Image image = ImageIO.read(iconPath);
            if (enabled) {
                btnRefresh.setImage(image);
            } else {
                btnRefresh.setImage(GocatorMisc.toGreyImage(image));
            }
        } catch (Exception e) { // fall back to a text label
            LOGGER.info("GOCATOR Error:: setRefreshButton - " + e);
            if (enabled) {
                btnRefresh.setText("Refresh");
            } else {
                btnRefresh.setText("");
            }
        }
    }

    /**
     * When connected, the list holds only the connected address, which leaves nothing to choose.
     * Otherwise it rediscovers sensors and restores the previous selection if it is still found;
     * for example, selection "a" with discovery ["b","a"] keeps "a" selected. The method returns 1
     * when connected, the number of sensors found otherwise, and 0 on any error.
     */
    private int updateSensorList() {
        
        
        try {
            // Discover available sensors
            // if connected to sensor then there is no selection as only
            // connected sensor is returned
            String connectedIP = xmlRpcDaemonInterface.ConnectedIp();
            String[] snsrsIP = null;

            if (connectedIP != null && !connectedIP.isEmpty()) {
                lstSensorSn.removeAllItems();
                lstSensorSn.addItem(connectedIP);
                // Runs on each refresh while connected, so the family panel stays in step with the
                // connected sensor.
                showCalibrationDiv();
            } else { // not connected, so discover 
                String curSelection;
                curSelection = (String) lstSensorSn.getSelectedItem();
                curSelection = (curSelection == null ? "" : curSelection);

                lstSensorSn.removeAllItems();
                // Enabled before discovery and disabled again below if nothing is found or
                // discovery throws.
                btnConnect.setEnabled(true);

                snsrsIP = xmlRpcDaemonInterface.GocDiscover();
                if (snsrsIP.length == 0) {
                    // A placeholder item takes the place of addresses, and Connect is disabled so
                    // the placeholder cannot be used as an address.
                    lstSensorSn.addItem("No Sensors Found");
                    btnConnect.setEnabled(false);
                }

                boolean curExists = false;
                for (String ip : snsrsIP) {
                    LOGGER.info("Adding " + ip + " to list box");
                    lstSensorSn.addItem(ip);
                    curExists |= curSelection.equals(ip);
                }
                if (curExists) {
                    lstSensorSn.selectItem(curSelection);
                }
            }
            // only the connected sensor is listed when connected
            return snsrsIP == null ? 1 : snsrsIP.length;
        } catch (Exception e) {
            LOGGER.severe(e.getMessage());
            setError(e.getMessage());
            btnConnect.setEnabled(false);
            return 0;
        }
    }

    /**
     * Hides all three family panels, then shows the Gocator3 panel, the Gocator2 panel, or the
     * unsupported panel for any other family. If the family query fails, all three stay hidden.
     */
    private void showCalibrationDiv() {
        divG2Info.setVisible(false);
        divG3Info.setVisible(false);
        divUnsupported.setVisible(false);

        try {
            switch (xmlRpcDaemonInterface.SensorFamily()) {
                case Gocator3:
                    divG3Info.setVisible(true);
                    break;
                case Gocator2:
                    divG2Info.setVisible(true);
                    break;
                default:
                    divUnsupported.setVisible(true);
                    break;
            }
        } catch (Exception e) {
            LOGGER.severe("Cannot get sensor's family: " + e); 
            e.printStackTrace();
        }        
    }

    /**
     * Stops the periodic refresh; the next openView creates a new timer.
     */
    public void closeView() {
        if (uiTimer != null) {
            uiTimer.cancel();
        }
    }

    /**
     * The node counts as defined only while the daemon is RUNNING.
     */
    public boolean isDefined() {
        return getDaemonState() == DaemonContribution.State.RUNNING;
    }

    public void generateScript(ScriptWriter writer) {
        writer.assign(XMLRPC_VARIABLE, "rpc_factory(\"xmlrpc\", \"http://"
                + XMLRPC_SERVER_IP + ":" + Integer.toString(XMLRPC_SERVER_PORT)
                + "/RPC2\")");
        GocatorMisc.writeScanFunction(writer, getXMLRPCVariable());
    }

    /**
     * Enabled is the default, so a fresh installation starts the daemon and waits up to 5000 ms.
     * If the wait is interrupted, a message goes to stderr. When the flag is false, the daemon is
     * stopped instead.
     */
    private void applyDesiredDaemonStatus() {
        if (isDaemonEnabled()) {
            try {
                awaitDaemonRunning(5000);
            } catch (Exception e) { // warn that could not set title
                System.err.println("Could not set the title in the" +
                        " daemon process.");
            }
        } else {
            daemonService.getDaemon().stop();
        }
    }

    /**
     * Starts the daemon, then polls every 100 ms until it reports RUNNING and its XML-RPC server
     * answers, or until the timeout passes. A timeout returns without an error. Timing uses
     * System.nanoTime: 5000 ms becomes 5,000,000,000 ns, which allows about 50 polls.
     */
    private void awaitDaemonRunning(long timeOutMilliSeconds) throws InterruptedException {
        daemonService.getDaemon().start();

        long endTime = System.nanoTime() + timeOutMilliSeconds * 1000 * 1000;
        while (System.nanoTime() < endTime &&
                (daemonService.getDaemon().getState() != DaemonContribution.State.RUNNING
                        || !xmlRpcDaemonInterface.isReachable())) {
            Thread.sleep(100);
        }
    }

    private DaemonContribution.State getDaemonState() {
        return daemonService.getDaemon().getState();
    }

    /**
     * Missing keys default to true, so the daemon runs unless the user's setting says otherwise.
     */
    private Boolean isDaemonEnabled() {
        return model.get(ENABLED_KEY, true);
    }

    /**
     * Saved in the installation's DataModel, so the choice outlives this object.
     */
    private void setDaemonEnabled(Boolean enable) {
        model.set(ENABLED_KEY, enable);
    }

    public XmlRpcMyDaemonInterface getXmlRpcDaemonInterface() {
        return xmlRpcDaemonInterface;
    }

    public String getXMLRPCVariable() {
        return XMLRPC_VARIABLE;
    }

}
