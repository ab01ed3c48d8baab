/*
 * Drives the installation node through the PolyScope view, control by control: registration at
 * start-up, daemon restart, listing and connecting sensors, automatic connection, job setup,
 * manual calibration, the about dialog and the installation script. Each line that element reads
 * back shows a control's type, state and text, so the assertions fix both what the user sees and
 * what the daemon then reports. The 1.2-second waits give the view time to update after connection
 * and daemon actions.
 */
package com.fenvenix.urcap.gocator.daemon.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ur.urcap.api.contribution.DaemonService;
import com.ur.urcap.api.contribution.InstallationNodeService;
import com.ur.urcap.api.contribution.ProgramNodeService;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import standin.PolyScope;

public class InstallationTest extends Host {

	@Test
	public void startRegistersTheNodesAndRunsTheDaemon() {
		// Start-up registers one installation node, one daemon and ten program nodes; the Valid
		// and Invalid nodes are listed as deprecated and not insertable, yet they still take
		// children.
		assertEquals(1, polyScope.registered(InstallationNodeService.class).size());
		assertEquals(1, polyScope.registered(DaemonService.class).size());
		assertEquals(10, polyScope.registered(ProgramNodeService.class).size());
		String nodes = run("nodes");
		assertShows("GocValidNode \"Valid\" deprecated=true children=true insertable=false", nodes);
		assertShows("GocInvalidNode \"Invalid\" deprecated=true children=true insertable=false", nodes);
		assertTrue(daemon.isReachable());
	}

	@Test
	public void restartControlShowsWhenTheDaemonStopsAndBringsItBack() {
		// With the daemon stopped, opening the installation shows only the restart control;
		// clicking it brings the daemon back and hides the control again.
		run("daemon stop", "open installation", "wait 1.2");
		assertEquals("divDaemonControl div", element("divDaemonControl"));
		assertShows("hidden", element("divMainForm"));
		run("click btnEnableDaemon", "wait 1.2");
		assertShows("hidden", element("divDaemonControl"));
		assertTrue(daemon.isReachable());
	}

	@Test
	public void sensorsAreListedConnectedAndDisconnected() throws Exception {
		run("open installation");
		// With no sensor found, the list shows a placeholder and Connect stays disabled.
		assertShows("items=[No Sensors Found]", element("lstSensorSn"));
		assertShows("disabled", element("btnConnect"));

		// Connecting a Gocator2 reveals the G2 info and calibration sections and relabels the
		// button Disconnect; disconnecting reverses both and leaves the connected IP empty.
		connectSensor("127.0.0.2", "Gocator2");
		assertShows("\"Disconnect\"", element("btnConnect"));
		assertEquals("divG2Info div", element("divG2Info"));
		assertEquals("divCalibration div", element("divCalibration"));
		assertEquals("127.0.0.2", daemon.ConnectedIp());

		run("click btnConnect", "wait 1.2");
		assertShows("\"Connect\"", element("btnConnect"));
		assertShows("hidden", element("divCalibration"));
		assertEquals("", daemon.ConnectedIp());
	}

	@Test
	public void installationConnectsAloneToTheOnlySensorFound() throws Exception {
		run("sensor 127.0.0.3 Gocator3");
		InstallationNodeService service = (InstallationNodeService) polyScope.registered(InstallationNodeService.class).get(0);
		// Creating the node directly, with exactly one sensor present, connects to that sensor
		// without any click.
		service.createInstallationNode(null, new PolyScope.Model());
		assertEquals("127.0.0.3", daemon.ConnectedIp());
	}

	@Test
	public void setupJobAsksThenRunsOnTheSensor() {
		connectSensor("127.0.0.2", "Gocator2");
		// Setup Job asks first and runs only after Yes; the final OK dismisses the completion
		// message.
		assertShows("dialog Setup Job: Setup Job will remove trigger settings", run("click btnJobSetup"));
		assertShows("dialog Message: Setup Job completed successfully [OK]", run("answer Yes"));
		run("answer OK");
	}

	@Test
	public void manualCalibrationFromFourPoses() throws Exception {
		connectSensor("127.0.0.2", "Gocator2");
		run("robot 0.1 0.2 0.3 0 3.14 0", "click btnGrabImage");
		// The robot pose label uses GoURPose.toString, with three decimals per value; the height
		// map is scaled so that its larger side is 184 pixels.
		assertEquals("lblRobotPose label \"[0.100, 0.200, 0.300, 0.000, 3.140, 0.000]\"", element("lblRobotPose"));
		assertEquals("lblSensorPose label \"[300.000, -100.000, -250.000, -0.000, -179.909, -0.000]\"", element("lblSensorPose"));
		assertShows("image=184x138", element("imgHeightMap"));
		run("click btnSavePose");
		// One saved pose leaves Calibrate disabled; after four it is enabled, and its label counts
		// the poses.
		assertEquals("btnCalibrate button disabled \"Calibrate: 1 Poses\"", element("btnCalibrate"));
		for (int i = 2; i <= 4; i++) run("robot 0." + i + " 0.2 0.3 0 3.14 0", "click btnGrabImage", "click btnSavePose");
		assertEquals("btnCalibrate button \"Calibrate: 4 Poses\"", element("btnCalibrate"));

		run("click btnCalibrate");
		// After calibrating, the first matrix row is shown and the daemon reports calibrated;
		// Clear then empties the matrix display and the daemon's saved poses, including the one
		// just added.
		assertEquals("matTransform0 label \"1.000  0.000  0.000  400.000\"", element("matTransform0"));
		assertTrue(daemon.GocIsCalibrated());
		run("click btnGrabImage", "click btnSavePose", "click btnClear");
		assertEquals("matTransform0 label", element("matTransform0"));
		assertEquals(0, daemon.GocPoseCount());
	}

	@Test
	public void aboutSavesBothLogsAndTurnsVerbosityOffAndOn() throws Exception {
		// The USB folder is created only if it is absent and removed only if this test created it,
		// while both log files are deleted either way.
		File usb = new File("/programs/usbdisk");
		boolean made = usb.mkdirs();
		try {
			run("open installation");
			assertShows("Daemon version: Gocator daemon stand-in", run("click imgLMI"));
			assertShows("Log Files Saved on USB drive", run("answer Save Logs"));
			run("answer OK");
			// Save Logs writes both the local log and the daemon's own log, and each holds a
			// record of this action.
			assertShows("Saving logs", new String(Files.readAllBytes(new File(usb, "gocatorLogger.log").toPath())));
			assertShows("Version[] -> Gocator daemon stand-in", new String(Files.readAllBytes(new File(usb, "gocatorLogger.daemon.log").toPath())));
		} finally {
			new File(usb, "gocatorLogger.log").delete();
			new File(usb, "gocatorLogger.daemon.log").delete();
			if (made) usb.delete();
		}
		// Verbosity starts on, so the first toggle turns both the local LogManager and the daemon
		// off, and the second turns both back on.
		run("click imgLMI", "answer Verbose Off");
		assertFalse(GocatorMisc.logManager.javaVerbosity);
		assertFalse(daemon.Verbosity());
		run("click imgLMI", "answer Verbose On");
		assertTrue(GocatorMisc.logManager.javaVerbosity);
		assertTrue(daemon.Verbosity());
	}

	@Test
	public void installationScriptMakesTheDaemonAndTheGocatorFunctions() throws Exception {
		String script = polyScope.script();
		// The installation script opens the XML-RPC proxy to the daemon on port 40564, then
		// carries writeScanFunction's output with the globals first.
		assertTrue(script, script.startsWith("gocatorDaemon = rpc_factory(\"xmlrpc\", \"http://127.0.0.1:40564/RPC2\")\n"
				+ "gocator_isMeasValid = False\ngocator_isMeasPass = False\ndef gocator_trigger(wait):\n"));
		assertShows("def gocator_scan(tcpPoseMid, distance, armSpeed, armAcc, conveyorDirPose=p[0,0,0,0,0,0]):", script);
		assertShows("def gocator_scan_g2fm():", script);
	}
}
