/*
 * Builds each program node in a fresh PolyScope, fills in its controls by typing, selecting and
 * clicking, and checks two things: the program tree, where each node reads defined or undefined,
 * and the URScript the node generates. The tests cover connecting with or without a stored
 * calibration, loading jobs, triggering, scanning, resetting out-of-bounds numeric fields, the
 * receive node's input and output choices and validation, daemon commands, conveyor tracking,
 * ball-bar calibration for on-arm and fixed mounts, and the Valid and Invalid wrappers. The
 * connect, load-job and command calls are each checked against 1, with a blocking error popup
 * otherwise.
 */
package com.fenvenix.urcap.gocator.daemon.impl;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ProgramNodesTest extends Host {

	@Test
	public void connectNodeConnectsAndClearsOrLoadsTheCalibration() throws Exception {
		run("sensor 127.0.0.2 Gocator2", "open GocConnnectNode");
		// The node stays undefined until a sensor is picked.
		assertEquals("1 Gocator Connect (undefined)\n", run("tree"));
		run("select lstSensorSn 127.0.0.2");
		assertEquals("1 Gocator Connect (defined)\n", run("tree"));
		String script = polyScope.script();
		assertShows("if gocatorDaemon.ConnectIp(\"127.0.0.2\") != 1:\n  popup(\"Error connecting to sensor at 127.0.0.2\" , error=True, blocking=True)\nend\n", script);
		// Without Load Calibration the node clears the stored calibration; checking the box
		// switches the script to loading transform.xml instead.
		assertShows("if gocatorDaemon.ClearCalibration(0) != 1:", script);
		run("click chkLoadCalib");
		assertShows("if gocatorDaemon.LoadCalibMatrix(\"transform.xml\") != 1:", polyScope.script());
	}

	@Test
	public void connectNodeReportsAMissingOrMalformedMatrixFile() throws Exception {
		run("open GocConnnectNode", "click chkLoadCalib");
		// A missing file and a file that can't be read as a matrix give different messages;
		// clicking the box off and on again makes the node re-read the file written into the
		// daemon folder.
		assertEquals("lblCalibError label \"Matrix File Not Found, Please Recalibrate\"", element("lblCalibError"));
		Files.write(new File(polyScope.getDaemon().getFolder(), "transform.xml").toPath(), "1/0/0/0//0/1".getBytes());
		run("click chkLoadCalib", "click chkLoadCalib");
		assertEquals("lblCalibError label \"Matrix Format Error, Please Recalibrate\"", element("lblCalibError"));
	}

	@Test
	public void loadJobNodeLoadsTheNamedJob() throws Exception {
		run("open GocLoadJobNode", "type txtJobName part7");
		assertEquals("1 Gocator Load Job (defined)\n", run("tree"));
		// The job name is the only value the node needs, and the script follows the writeLoadJob
		// pattern.
		assertShows("if gocatorDaemon.LoadJob(\"part7\") != 1:\n  popup(\"Error loading job part7\" , error=True, blocking=True)\nend\n", polyScope.script());
	}

	@Test
	public void triggerNodeTriggersWithOrWithoutWaiting() throws Exception {
		run("open GocatorTriggerNode");
		// By default the trigger waits for its result; clicking chkWait makes it return at once
		// and shows a note.
		assertShows("end\ngocator_trigger(True)\n", polyScope.script());
		run("click chkWait");
		assertShows("lblNote label \"<html><b>Note:</b>", element("lblNote"));
		assertShows("end\ngocator_trigger(False)\n", polyScope.script());
	}

	@Test
	public void scanNodeScansWithItsLengthSpeedAndAcceleration() throws Exception {
		run("open GocatorScanNode", "type surfaceLength 200", "type speed 50", "type acceleration 500");
		// Entries are divided by 1000 in the script: 200 becomes 0.2, 50 becomes 0.05 and 500
		// becomes 0.5. A mount of 1, the fixed-mount index, runs the fixed-mount scan instead.
		assertShows("if gocatorDaemon.GetMount() == 1:\n  gocator_scan_g2fm()\nelse:\n"
				+ "  gocator_scan(get_actual_tcp_pose(), distance=0.2, armSpeed=0.05, armAcc=0.5)\nend\n", polyScope.script());
	}

	@Test
	public void valuesOutOfBoundsAreReset() {
		// An entry outside its bounds is reset: length 0 goes back to the earlier 200, while speed
		// 10001 and acceleration 0.5 go to 100 and 1000.
		run("open GocatorScanNode", "type surfaceLength 200", "type surfaceLength 0", "type speed 10001", "type acceleration 0.5");
		assertEquals("surfaceLength text \"200.0\"", element("surfaceLength"));
		assertEquals("speed text \"100.0\"", element("speed"));
		assertEquals("acceleration text \"1000.0\"", element("acceleration"));
		// Non-numeric text, including empty text, parses to NaN and is reset the same way.
		run("type surfaceLength x", "type speed", "type acceleration -");
		assertEquals("surfaceLength text \"200.0\"", element("surfaceLength"));
		assertEquals("speed text \"100.0\"", element("speed"));
		assertEquals("acceleration text \"1000.0\"", element("acceleration"));
		// The calibrate node has its own defaults: length 150, speed 100, acceleration 1000 and
		// radius 100.
		run("open GocCalibNode", "type surfaceLength 20000", "type speed 0", "type acceleration 10001", "type txtRadius x");
		assertEquals("surfaceLength text \"150.0\"", element("surfaceLength"));
		assertEquals("speed text \"100.0\"", element("speed"));
		assertEquals("acceleration text \"1000.0\"", element("acceleration"));
		assertEquals("txtRadius text \"100.0\"", element("txtRadius"));
	}

	@Test
	public void receiveNodeFillsItsVariableFromTheMeasurements() throws Exception {
		run("open GocatorReceiveNode");
		// Only three input types are offered here, and the default single measurement can only be
		// received as a Double.
		assertShows("items=[Single Measurement, XYZRPY, XYZ]", element("lstInputType"));
		assertShows("items=[Double] selected=Double", element("lstOutputType"));
		run("type txtVar part", "select lstInputType XYZRPY", "type numId 4");
		// XYZRPY offers the pose-capable outputs with Pose selected and shows the flip option; XYZ
		// offers only XYZ and hides the option.
		assertShows("items=[Pose, XYZRPY, XYZ] selected=Pose", element("lstOutputType"));
		assertEquals("chkFlip checkbox \"Flip Around X\" unchecked", element("chkFlip"));
		run("select lstInputType XYZ");
		assertShows("items=[XYZ] selected=XYZ", element("lstOutputType"));
		assertShows("hidden", element("chkFlip"));
		run("select lstInputType XYZRPY");
		assertEquals("1 Gocator Receive (defined)\n", run("tree"));
		String script = polyScope.script();
		// Six ids starting at 4, as GetStringIds produces them for XYZRPY.
		assertShows("part_outArray = gocatorDaemon.GetRealWorld(inTypeIdx, [4, 5, 6, 7, 8, 9])\n", script);
		// With flip set, pi is added to the roll before the angles become a rotation vector for
		// the pose.
		assertShows("elif outTypeIdx == OUT_TYPE_POSE:\n  if bFlip:\n    part_outArray[3] = part_outArray[3] + M_PI\n  end\n"
				+ "  rot = rpy2rotvec([part_outArray[3], part_outArray[4], part_outArray[5]])\n"
				+ "  part = p[part_outArray[0], part_outArray[1], part_outArray[2], rot[0], rot[1], rot[2]]\n", script);

		run("type txtVar");
		// Each invalid entry shows an error and leaves the node undefined: an empty variable name,
		// a non-numeric id (reported with the parse exception's message), and a name that starts
		// with a digit.
		assertEquals("lblError label \"All values are required\"", element("lblError"));
		assertEquals("1 Gocator Receive (undefined)\n", run("tree"));
		run("type txtVar part", "type numId x");
		assertEquals("lblError label \"For input string: \"x\"\"", element("lblError"));
		assertEquals("1 Gocator Receive (undefined)\n", run("tree"));
		run("type numId 4", "type txtVar 1part");
		assertEquals("lblError label \"Illegal variable name: 1part\"", element("lblError"));
		assertEquals("1 Gocator Receive (undefined)\n", run("tree"));
	}

	@Test
	public void commandNodeRunsTheChosenDaemonCommand() throws Exception {
		run("open GocCommandNode");
		// No Command leaves the node undefined. Set Timeout shows one integer parameter and names
		// the node after the command; Start Sensor takes no parameter.
		assertShows("items=[<No Command>, Start Sensor, Stop Sensor, Clear Points, Set Timeout] selected=<No Command>", element("lstCommands"));
		assertEquals("1 Gocator Command (undefined)\n", run("tree"));
		run("select lstCommands Set Timeout", "type paramInt0 5000");
		assertEquals("paramInt0Label label \"Timeout:\"", element("paramInt0Label"));
		assertEquals("1 Gocator SetTimeout (defined)\n", run("tree"));
		assertShows("if gocatorDaemon.SetTimeout(5000) != 1:\n  popup(\"Error running command SetTimeout\" , error=True, blocking=True)\nend\n", polyScope.script());
		run("select lstCommands Start Sensor");
		assertShows("hidden", element("divParam0"));
		assertShows("if gocatorDaemon.StartSensor() != 1:", polyScope.script());
		run("select lstCommands <No Command>");
		assertEquals("1 Gocator Command (undefined)\n", run("tree"));
	}

	@Test
	public void conveyorNodeTracksTheConveyorAroundItsChildren() throws Exception {
		// The conveyor direction is the difference between the belt feature's two poses. The child
		// trigger runs after tracking starts and before it stops. Starting saves the encoder
		// before and after setting up tracking and sets the home from those two readings; stopping
		// also removes that home.
		run("feature belt p[0,0,0,0,0,0] p[0.5,0,0,0,0,0]", "open GocConveyorNode", "select lstDirectionFeature belt",
				"open GocatorTriggerNode under 1");
		assertEquals("1 Gocator Conveyor (defined)\n2   Gocator Trigger (defined)\n", run("tree"));
		assertShows("def gocator_conveyor_tracking_0():\n   gocatorDaemon.SaveEncoder(0)\n"
				+ "   track_conveyor_linear(pose_sub(p[0.5, 0.0, 0.0, 0.0, 0.0, 0.0], p[0.0, 0.0, 0.0, 0.0, 0.0, 0.0]), 1.0)\n"
				+ "   gocatorDaemon.SaveEncoder(1)\n   gocatorDaemon.SetEncoderHomeFromMemory(0, 1)\nend\n"
				+ "gocator_conveyor_tracking_0()\ngocator_trigger(True)\nstop_conveyor_tracking()\ngocatorDaemon.RemoveEncoderHome()\n",
				polyScope.script());
	}

	@Test
	public void calibrateNodeCalibratesOnArm() throws Exception {
		// The node is defined only once it has both a sensor and a job name.
		run("sensor 127.0.0.2 Gocator2", "open GocCalibNode", "select lstSensorSn 127.0.0.2");
		assertEquals("1 Gocator Calibrate (undefined)\n", run("tree"));
		run("type txtJobName ballbar");
		assertEquals("1 Gocator Calibrate (defined)\n", run("tree"));
		String script = polyScope.script();
		assertShows("if gocatorDaemon.LoadJob(\"ballbar\") != 1:", script);
		// The dome radius is the starting TCP height in millimetres. Calibrate receives the matrix
		// file, mount 0 for on-arm, the 150 mm length as 0.15, and the default speed and
		// acceleration.
		assertShows("gocatorDaemon.ClearPoints()\nvalidCount = 0\nzeroLoc = get_actual_tcp_pose()\ndomeRadius = zeroLoc[2]*1000\n"
				+ "curr_pose = SphericalToPose(zeroLoc, domeRadius, 0.0, 0.0)\n", script);
		assertShows("  oMatrix = gocatorDaemon.Calibrate(\"transform.xml\", 0, 0.15, 100.0, 1000.0)\n", script);
		// Zeros in numPoses, maxAngle and maxPPC still leave a scan pose: a pose at nonzero angles
		// is generated and scanned before the move back to zeroLoc.
		run("type numPoses 0", "type maxAngle 0", "type maxPPC 0", "close");
		assertShows("curr_pose = SphericalToPose(zeroLoc, domeRadius, 0.17453292519943295, 4.71238898038469)\n"
				+ "validCount = ScanCalibPose(curr_pose) # Scan the pose\nmovel(zeroLoc, a=0.5)\n", polyScope.script());
	}

	@Test
	public void calibrateNodeOnAFixedLaserNeedsTheConveyorLine() throws Exception {
		run("sensor 127.0.0.2 Gocator2", "feature belt p[0,0,0,0,0,0] p[0.5,0,0,0,0,0]", "open GocCalibNode",
				"select lstSensorSn 127.0.0.2", "type txtJobName ballbar", "click cmdTabPhysical", "select lstMountType Fixed Mount");
		// Fixed mount shows its own parameters and keeps the node undefined until a conveyor
		// direction feature is chosen.
		assertEquals("divFixedMountParams div", element("divFixedMountParams"));
		assertEquals("1 Gocator Calibrate (undefined)\n", run("tree"));
		run("select lstDirectionFeature belt");
		assertEquals("1 Gocator Calibrate (defined)\n", run("tree"));
		String script = polyScope.script();
		// The fixed-mount script scans each pose with a conveyor offset and passes mount 1 to
		// Calibrate.
		assertShows("relativePoses = [ p[0,0,0,0,0,0]\n", script);
		assertShows("validCount = ScanCalibPose(curr_pose, p[0.0, 0.0, 0.0, 0.0, 0.0, 0.0]) # Scan the pose", script);
		assertShows("oMatrix = gocatorDaemon.Calibrate(\"transform.xml\", 1, 0.15, 100.0, 1000.0)", script);
	}

	@Test
	public void validAndInvalidNodesWrapTheirCommentChild() throws Exception {
		run("open GocValidNode", "open GocInvalidNode");
		// Each wrapper gets a comment child, and the script places the children inside an if on
		// gocator_isMeasValid, the flag that gocator_trigger sets.
		assertEquals("1 Valid (defined)\n2   Comment: Measurement Valid\n3 Invalid (defined)\n4   Comment: Measurement Invalid\n", run("tree"));
		assertShows("\nif gocator_isMeasValid:\n  # Measurement Valid\nend\nif not gocator_isMeasValid:\n  # Measurement Invalid\nend\n",
				polyScope.script());
	}
}
