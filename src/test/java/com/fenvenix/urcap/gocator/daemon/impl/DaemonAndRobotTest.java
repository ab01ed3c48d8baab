/*
 * Checks the shared helpers against a running daemon and robot: writing to the live log and a
 * saved copy, sending robot scripts and reading the robot pose, decoding daemon replies into
 * snapshots, measurements and statuses, mapping GocatorException codes, and the id list a
 * GoVariable produces. Each test starts from the fresh PolyScope that Host builds. Commands typed
 * through run set what the sensor and robot report before the calls under test.
 */
package com.fenvenix.urcap.gocator.daemon.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.fenvenix.urcap.gocator.daemon.impl.GocatorMisc.GoURPose;
import com.fenvenix.urcap.gocator.daemon.impl.GocatorMisc.GoVariable;
import com.fenvenix.urcap.gocator.daemon.impl.GocatorMisc.GocatorControllerStatus;
import com.fenvenix.urcap.gocator.daemon.impl.GocatorMisc.GocatorException;
import com.fenvenix.urcap.gocator.daemon.impl.GocatorMisc.GocatorException.kStatus;
import com.fenvenix.urcap.gocator.daemon.impl.GocatorMisc.GocatorInputType;
import com.fenvenix.urcap.gocator.daemon.impl.GocatorMisc.GocatorOutputType;
import com.fenvenix.urcap.gocator.daemon.impl.GocatorMisc.MeasSnapshot;
import com.fenvenix.urcap.gocator.daemon.impl.GocatorMisc.MountType;

import java.io.File;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.junit.Test;

import standin.PolyScope;

public class DaemonAndRobotTest extends Host {

	@Test
	public void loggingWritesTheLiveLogAndSavesTheRecords() throws Exception {
		Logger logger = GocatorMisc.setupLogger("LoggingTest");
		logger.info("record for the live log");
		logger.info("record for the saved log");
		// The live log at /tmp/gocatorLogger.log holds a record as soon as it is logged, while
		// SaveLog writes the collected records to any chosen path.
		assertShows("record for the live log", new String(Files.readAllBytes(new File("/tmp/gocatorLogger.log").toPath())));
		File saved = File.createTempFile("gocator", ".log");
		GocatorMisc.logManager.SaveLog(saved.getPath());
		assertShows("record for the saved log", new String(Files.readAllBytes(saved.toPath())));
		saved.delete();
	}

	@Test(timeout = 30000)
	public void robotControllerReachesTheRobotAndReadsItsPose() throws Exception {
		RobotController.sendRobotLogMessage("calibration \"done\"");
		RobotController.sendRobotCommand("def hello():\n  textmsg(\"hello robot\")\nend\n");
		// The robot log shows the message with its double quotes turned into single quotes,
		// followed by the text from the executed script.
		assertShows("[calibration 'done', hello robot]", PolyScope.getRobot().log.toString());
		try {
			// A script that never sends a reply must make sendRobotRetCommand give up with this
			// message; the 30-second test timeout keeps a hang from stalling the suite.
			RobotController.sendRobotRetCommand("def noAnswer():\n  textmsg(\"no answer\")\nend\n");
			fail("a robot that never connects back must end the wait");
		} catch (Exception e) {
			assertEquals("Error waiting for robot response", e.getMessage());
		}
		run("robot 0.25 -0.5 0.125 0.1 3.1 -0.2");
		GoURPose pose = GocatorMisc.getRobotCoordinate();
		// The reported pose must come back unchanged, in X, Y, Z, RX, RY, RZ order.
		assertArrayEquals(new double[]{0.25, -0.5, 0.125, 0.1, 3.1, -0.2},
				new double[]{pose.getX(), pose.getY(), pose.getZ(), pose.getRX(), pose.getRY(), pose.getRZ()}, 1e-12);
	}

	@Test
	public void daemonInterfaceDecodesSnapshotsMeasurementsAndSensorStart() throws Exception {
		run("sensor 127.0.0.4 Gocator3", "robot 0.1 0.2 0.3 0 0 0");
		daemon.GocConnect("127.0.0.4");
		assertEquals(GocatorMisc.GoFamily.Gocator3, daemon.SensorFamily());
		// Measurements are keyed by their requested id, and the array form follows the request
		// order; here ids 6 to 8 report the same values as ids 0 to 2.
		MeasSnapshot snapshot = daemon.GocScanMeasurements(new int[]{0, 1, 2, 6, 7, 8});
		assertNotNull(snapshot.image);
		assertEquals(300.0, snapshot.measurements.get(0), 1e-9);
		assertEquals(-250.0, snapshot.measurements.get(8), 1e-9);
		assertArrayEquals(new double[]{300, -100, -250, 300, -100, -250}, daemon.GocGetMeasurments(), 1e-9);
		daemon.GocStartSensor();
		assertEquals(GocatorControllerStatus.RUNNING, daemon.GocGetStatus());
	}

	@Test
	public void daemonStatusesBecomeGocatorExceptions() throws Exception {
		// An unknown address gives kERROR_NOT_FOUND, starting without a connection gives
		// kERROR_STATE, a missing matrix file gives kERROR_NOT_FOUND, and calibrating from a
		// single saved pose pair gives kERROR.
		assertStatus(kStatus.kERROR_NOT_FOUND, () -> daemon.GocConnect("127.0.0.9"));
		assertStatus(kStatus.kERROR_STATE, () -> daemon.GocStartSensor());
		assertStatus(kStatus.kERROR_NOT_FOUND, () -> daemon.GocGetMatrixValues("transform.xml"));
		daemon.GocSavePose(new GoURPose(0, 0, 0, 0, 0, 0), new GoURPose(1, 2, 3, 0, 0, 0));
		assertStatus(kStatus.kERROR, () -> daemon.GocCalibrate("transform.xml", MountType.ON_ARM_MOUNT, 0));
		assertEquals(kStatus.kERROR_FORMAT, new GocatorException(-984).getStatus());
		assertEquals(kStatus.kERROR_UNKNOWN, new GocatorException(-5).getStatus());
	}

	interface Call {
		void run() throws Exception;
	}

	/**
	 * Passes only when call throws a GocatorException with this status. If no exception is thrown,
	 * the test reaches fail, whose AssertionError is not caught here; any other exception
	 * propagates.
	 */
	private static void assertStatus(kStatus status, Call call) throws Exception {
		try {
			call.run();
			fail("expected " + status);
		} catch (GocatorException e) {
			assertEquals(status, e.getStatus());
		}
	}

	@Test
	public void variablesListTheIdsTheirInputTypeReads() {
		// XYZ reads three ids, so first id 4 gives [4, 5, 6]; the label with a space maps back to
		// Pose_Matrix.
		assertEquals("[4, 5, 6]", GoVariable.New("v", 4, GocatorInputType.XYZ, GocatorOutputType.XYZ, false, null).GetStringIds());
		assertEquals(GocatorInputType.Pose_Matrix, GocatorInputType.byLabel("Pose Matrix"));
		assertArrayEquals(new GocatorOutputType[]{GocatorOutputType.XYZ}, GocatorInputType.PointFeature.getOutputTypes());
	}
}
