/*
 * Holds the value types passed between the URCap's UI code and the daemon client, plus static
 * helpers for images, the about dialog, reading the robot's TCP pose and writing URScript. The
 * enums convert between their constants and the integer indices or labels that go to the daemon or
 * appear in lists. The snapshot and pose classes carry results from the daemon back to the UI.
 * Every logger made through setupLogger comes from the one shared logManager, and the about dialog
 * switches that manager's verbosity. writeScanFunction writes the globals and the gocator_trigger
 * and gocator_scan functions that other generated lines call.
 */
package com.fenvenix.urcap.gocator.daemon.impl;

import com.ur.urcap.api.domain.script.ScriptWriter;
import com.ur.urcap.api.domain.variable.GlobalVariable;
import com.ur.urcap.api.ui.component.LabelComponent;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

/**
 * Types and helpers shared by the installation, the program nodes and the daemon interface
 */
public class GocatorMisc {

	/**
	 * Declared before LOGGER because static fields initialise in textual order and setupLogger
	 * reads this field; if the two were swapped, LOGGER's initialiser would see null.
	 */
	public static final LogManager logManager = new LogManager(true);
	private static final Logger LOGGER = setupLogger(GocatorMisc.class.getName());
	private static final String LOGO_PATH = "/com/fenvenix/urcap/gocator/daemon/impl/logos/LMI.png";

	/**
	 * Every class gets its logger here, so all records pass through the one shared LogManager.
	 */
	public static Logger setupLogger(String className) {
		return logManager.newLogger(className);
	}

	// ---------------TYPES -------------------//

	public enum GoFamily {
		Unsupported(-1), Gocator2(2), Gocator3(3);

		private final int index;

		GoFamily(int index) {
			this.index = index;
		}

		/**
		 * An unknown index maps to Unsupported rather than to null, so callers can compare the
		 * result without a null check; for example, fromIndex(1) gives Unsupported.
		 */
		public static GoFamily fromIndex(int index) {
			for (GoFamily family : values()) {
				if (family.index == index) return family;
			}
			return Unsupported;
		}
	}

	public enum MountType {
		ON_ARM_MOUNT(0, "On-Arm Mount"), FIXED_MOUNT(1, "Fixed Mount");

		private final int index;
		private final String label;

		MountType(int index, String label) {
			this.index = index;
			this.label = label;
		}

		public int index() {
			return index;
		}

		public String label() {
			return label;
		}

		/**
		 * Unlike GoFamily.fromIndex, any index other than 0 or 1 gives null, so callers must
		 * handle that case.
		 */
		public static MountType fromIndex(int index) {
			for (MountType mount : values()) {
				if (mount.index == index) return mount;
			}
			return null;
		}
	}

	public enum GocatorOutputType {
		Double, XYZ, XYZRPY, Pose;

		/**
		 * The index is the declaration position, so reordering or inserting constants changes the
		 * index of every constant after that point.
		 */
		public int getIndex() {
			return ordinal();
		}

		public String getLabel() {
			return name();
		}

		/**
		 * Matches the exact constant name, case included; any other text gives null.
		 */
		public static GocatorOutputType byLabel(String label) {
			for (GocatorOutputType type : values()) {
				if (type.getLabel().equals(label)) return type;
			}
			return null;
		}
	}

	public enum GocatorControllerStatus {
	    IDLE,
	    CONNECTED,
	    RUNNING,
	    ERROR;
	}
	public enum GocatorInputType {
	        /**
	         * Each constant carries its selection index, how many consecutive measurement ids it
	         * reads, and its prompt text; in a Swing label, a prompt that starts with <html>
	         * renders as HTML, so <br> breaks the line.
	         */
	        XYZRPY(0,6,"<html>6 Measurements (X,Y,Z,Roll,Pitch,Yaw)<br>starting at ID:"),
	        PoseFeature(1,1,"Pose Feature ID:"),
	        XYZ(2,3,"3 Measurements (X,Y,Z) starting with ID:"),
	        PointFeature(3,1,"Point Feature ID:"),
	        XYZ_Angle(4,4,"4 Measurements (X,Y,Z, and Z Angle) starting at ID:"),
	        Pose_Matrix(5,12,"<html>12 Measurements (representing pose matrix)<br>starting with this ID:"),
	        Single_Measurement(6,1,"Measurement ID:");
	
	        private int index;
	        private int numMeas;
	        private String explain;
	
	        GocatorInputType(int index, int numMeas, String explain){
	            this.index = index;
	            this.numMeas = numMeas;
	            this.explain = explain;
	        }
	
	        public int getIndex(){
	            return index;
	        }
	        public String getExplanation(){
	            return explain;
	        }
	        public int getNumMeas(){
	            return numMeas;
	        }
	        /**
	         * Underscores become spaces, so Pose_Matrix is labelled "Pose Matrix"; byLabel
	         * reverses this only because no constant name contains a space.
	         */
	        public String getLabel(){
	            return name().replace('_', ' ');
	        }
	        public static GocatorInputType byLabel(String label){
	            for (GocatorInputType type : values()) {
	                if (type.getLabel().equals(label)) return type;
	            }
	            return null;
	        }
	        // what each input's measurements can be received as
	        public GocatorOutputType[] getOutputTypes(){
	            // A new array is built on every call, so callers may change it. XYZRPY,
	            // PoseFeature and Pose_Matrix fall to the default and offer all three pose-capable
	            // outputs, while the three inputs listed with XYZ offer only XYZ.
	            switch (this) {
	                case Single_Measurement:
	                    return new GocatorOutputType[]{GocatorOutputType.Double};
	                case XYZ:
	                case PointFeature:
	                case XYZ_Angle:
	                    return new GocatorOutputType[]{GocatorOutputType.XYZ};
	                default:
	                    return new GocatorOutputType[]{GocatorOutputType.Pose, GocatorOutputType.XYZRPY, GocatorOutputType.XYZ};
	            }
	        }
	}
	public static class GoURPose {
		private final double[] values;

		/**
		 * The varargs array is cloned, so later writes to the caller's array leave the pose
		 * unchanged. The getters and toString read indices 0 to 5, so at least six values are
		 * needed, or they throw ArrayIndexOutOfBoundsException.
		 */
		public GoURPose(double... values) {
			this.values = values.clone();
		}

		public double getX() { return values[0]; }
		public double getY() { return values[1]; }
		public double getZ() { return values[2]; }
		public double getRX() { return values[3]; }
		public double getRY() { return values[4]; }
		public double getRZ() { return values[5]; }

		@Override
		public String toString() {
			// Each value gets three decimals; for example, 3.14 prints as 3.140.
			return String.format("[%.3f, %.3f, %.3f, %.3f, %.3f, %.3f]", values[0], values[1], values[2], values[3], values[4], values[5]);
		}
	}

	public static class MeasSnapshot {
		public final Image image;
		public final Map<Integer, Double> measurements;

		public MeasSnapshot(Image image, Map<Integer, Double> measurements) {
			this.image = image;
			this.measurements = measurements;
		}
	}

	public static class PoseSnapshot {
		public final Image image;
		public final GoURPose pose;
		public final boolean valid;

		public PoseSnapshot(Image image, GoURPose pose, boolean valid) {
			this.image = image;
			this.pose = pose;
			this.valid = valid;
		}
	}

	public static class GocatorException extends Exception {
		// GoSDK status codes
		public enum kStatus {
			/**
			 * kERROR_UNKNOWN is the fallback that fromCode returns for any code not listed.
			 */
			kOK(1), kERROR(0), kERROR_STATE(-1000), kERROR_NOT_FOUND(-999), kERROR_FORMAT(-984), kERROR_UNKNOWN(Integer.MIN_VALUE);

			private final int code;

			kStatus(int code) {
				this.code = code;
			}

			/**
			 * Scans the six constants in turn; any other code, such as -5, gives kERROR_UNKNOWN.
			 */
			public static kStatus fromCode(int code) {
				for (kStatus status : values()) {
					if (status.code == code) return status;
				}
				return kERROR_UNKNOWN;
			}
		}

		private final kStatus status;

		public GocatorException(int code) {
			// The message names the status and keeps the raw code, so an unrecognised code still
			// shows in logs: -984 gives "kERROR_FORMAT (-984)" and -5 gives "kERROR_UNKNOWN (-5)".
			super(kStatus.fromCode(code) + " (" + code + ")");
			status = kStatus.fromCode(code);
		}

		public GocatorException(kStatus status) {
			// Goes through the code so that both constructors produce the same message format.
			this(status.code);
		}

		public kStatus getStatus() {
			return status;
		}
	}

	public static class GoVariable {
		private final String name;
		private final int firstId;
		private final GocatorInputType inType;
		private final GocatorOutputType outType;
		private final boolean flip;
		private final GlobalVariable urVar;

		/**
		 * Private, so instances are created only through New.
		 */
		private GoVariable(String name, int firstId, GocatorInputType inType, GocatorOutputType outType, boolean flip, GlobalVariable urVar) {
			this.name = name;
			this.firstId = firstId;
			this.inType = inType;
			this.outType = outType;
			this.flip = flip;
			this.urVar = urVar;
		}

		public static GoVariable New(String name, int firstId, GocatorInputType inType, GocatorOutputType outType, boolean flip, GlobalVariable urVar) {
			return new GoVariable(name, firstId, inType, outType, flip, urVar);
		}

		public String getName() { return name; }
		public int getFirstId() { return firstId; }
		public GocatorInputType getInType() { return inType; }
		public GocatorOutputType getOutType() { return outType; }
		public boolean getFlip() { return flip; }
		public GlobalVariable getUrVar() { return urVar; }

		// URScript list of the measurement ids the input type reads, from the first id on
		public String GetStringIds() {
			// Starting from firstId, lists as many consecutive ids as the input type reads. For
			// example, firstId 4 with XYZ (three measurements) gives "[4, 5, 6]", and Pose_Matrix
			// from 1 gives twelve ids ending at 12.
			StringBuilder ids = new StringBuilder("[");
			for (int i = 0; i < inType.getNumMeas(); i++) {
				ids.append(i == 0 ? "" : ", ").append(firstId + i);
			}
			return ids.append("]").toString();
		}
	}

	// The number a text field holds, or NaN when it holds none: NaN fails every bounds check, so the field is reset
	public static double parseNumber(String text) {
		// Double.parseDouble trims surrounding whitespace and accepts exponent forms, so " 2e2 "
		// reads as 200.0.
		try {
			return Double.parseDouble(text);
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	// ---------------IMAGES -------------------//

	public static void loadLogos(Class<?> contributionClass, LabelComponent label) {
		try {
			// A missing resource or an unreadable file lands in the catch, which replaces the
			// image with a text label so the UI still shows something.
			label.setImage(ImageIO.read(contributionClass.getResource(LOGO_PATH)));
		} catch (Exception e) {
			LOGGER.warning("LMI logo not loaded: " + e);
			label.setText("LMI Technologies");
		}
	}

	// Scale so that the larger side is size pixels
	public static Image scaleImage(Image image, int size) {
		// getWidth(null) returns -1 while an image's size is not yet known, so the image must be
		// fully loaded before it is scaled.
		int width = image.getWidth(null), height = image.getHeight(null);
		// Example: a 640x480 image with size 184 gives a scale of 0.2875, hence 184x138.
		// Math.max(1, ...) keeps a very thin side from rounding to zero, which BufferedImage
		// rejects.
		double scale = (double) size / Math.max(width, height);
		return draw(image, Math.max(1, (int) Math.round(width * scale)), Math.max(1, (int) Math.round(height * scale)), BufferedImage.TYPE_INT_ARGB);
	}

	public static Image toGreyImage(Image image) {
		// Keeps the same size but redraws into a single-channel grey buffer, which converts the
		// colour during the draw.
		return draw(image, image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_BYTE_GRAY);
	}

	private static BufferedImage draw(Image image, int width, int height, int type) {
		BufferedImage result = new BufferedImage(width, height, type);
		Graphics2D g = result.createGraphics();
		g.drawImage(image, 0, 0, width, height, null);
		// Releases the graphics context; the returned image keeps what was drawn.
		g.dispose();
		return result;
	}

	// ---------------DIALOGS -------------------//

	public static void ShowAboutDialog(XmlRpcMyDaemonInterface daemon) {
		String version;
		try {
			// If the daemon can't be reached, the dialog still opens and shows "unavailable" as
			// the version.
			version = daemon.GocGetVersion();
		} catch (Exception e) {
			version = "unavailable";
		}
		// Read once before the dialog, so the button label, the new local setting and the value
		// sent to the daemon all come from the same state.
		boolean verbose = logManager.javaVerbosity;
		Object[] options = {"Save Logs", verbose ? "Verbose Off" : "Verbose On", "Close"};
		// Returns the index into options (0 Save Logs, 1 toggle, 2 Close), or -1 if the dialog is
		// dismissed; in that case neither branch runs.
		int choice = JOptionPane.showOptionDialog(null, "Gocator URCap - Daemon version: " + version, "About",
				JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, options[2]);
		try {
			if (choice == 0) {
				// Both actions call the daemon, so their errors are logged and shown to the user
				// instead of propagating.
				logManager.SaveLogToUsb(daemon);
			} else if (choice == 1) {
				logManager.setVerbosity(!verbose);
				daemon.SetVerbosity(!verbose);
				LOGGER.info("Verbose logging " + (verbose ? "off" : "on"));
			}
		} catch (Exception e) {
			LOGGER.severe("About: " + e);
			JOptionPane.showMessageDialog(null, "Error: " + e.getMessage());
		}
	}

	// ---------------ROBOT -------------------//

	public static GoURPose getRobotCoordinate() throws Exception {
		// The script opens a socket to port 5050 on the local host and sends the actual TCP pose
		// as one line, which sendRobotRetCommand is expected to hand back as the response.
		String response = RobotController.sendRobotRetCommand("def gocatorGetPose():\n"
				+ "  socket_open(\"127.0.0.1\", 5050, \"gocatorPose\")\n"
				+ "  socket_send_line(get_actual_tcp_pose(), \"gocatorPose\")\n"
				+ "  socket_close(\"gocatorPose\")\n"
				+ "end\n");
		// Only the text between the first '[' and the first ']' is parsed, so a reply such as
		// p[0.25, -0.5, 0.125, 0.1, 3.1, -0.2] yields six values; a reply without that bracket
		// pair, or with any other count, throws.
		int start = response.indexOf('['), end = response.indexOf(']');
		if (start < 0 || end < start) throw new Exception("Unexpected robot pose: " + response);
		String[] parts = response.substring(start + 1, end).split(",");
		if (parts.length != 6) throw new Exception("Unexpected robot pose: " + response);
		double[] pose = new double[6];
		for (int i = 0; i < 6; i++) pose[i] = Double.parseDouble(parts[i].trim());
		return new GoURPose(pose);
	}

	// ---------------SCRIPT -------------------//

	public static void writeLoadJob(ScriptWriter writer, String jobName, String xmlrpcVariable) {
		// Matches kStatus.kOK's code, so the generated if shows the popup for every other daemon
		// result.
		final int kOK = 1;
		// For job part7 and variable gocatorDaemon this writes: if gocatorDaemon.LoadJob("part7")
		// != 1:, then the blocking error popup, then end.
		writer.ifCondition(xmlrpcVariable + ".LoadJob(\"" + jobName + "\") != " + kOK);
		writer.appendLine("popup(\"Error loading job " + jobName + "\" , error=True, blocking=True)");
		writer.end();
	}

	public static void writeScanFunction(ScriptWriter writer, String xmlrpcVariable) {
		// Assigned at the script's top level so the functions below can bind them with global and
		// later program lines can read them.
		writer.assign("gocator_isMeasValid", "False");
		writer.assign("gocator_isMeasPass", "False");

		writer.appendLine("def gocator_trigger(wait):");
		writer.appendLine("  global gocator_isMeasValid");
		writer.appendLine("  global gocator_isMeasPass");
		// The pose is read before Trigger, so the returned TCP pose is where the robot stood when
		// the scan began, not where it is after any wait.
		writer.appendLine("  tcpPose = get_actual_tcp_pose()");
		writer.appendLine("  status = " + xmlrpcVariable + ".Trigger(wait)");
		writer.appendLine("  gocator_isMeasValid = (status == 1)");
		// A pass result only counts for a valid measurement, so an invalid trigger leaves
		// gocator_isMeasPass False.
		writer.appendLine("  gocator_isMeasPass = gocator_isMeasValid and " + xmlrpcVariable + ".IsDecisionPass()");
		writer.appendLine("  if not gocator_isMeasValid:");
		writer.appendLine("    textmsg(\"Gocator trigger status \", status)");
		writer.appendLine("  end");
		writer.appendLine("  return tcpPose");
		writer.appendLine("end");

		// a linear pass of distance meters centred on tcpPoseMid, along the conveyor line if given, else along the tool's x axis
		writer.appendLine("def gocator_scan(tcpPoseMid, distance, armSpeed, armAcc, conveyorDirPose=p[0,0,0,0,0,0]):");
		writer.appendLine("  global gocator_isMeasValid");
		// Only the direction's translation is measured; the default all-zero pose gives 0, which
		// takes the tool-x branch. Example: a conveyorDirPose x of 0.5 with distance 0.2 gives k
		// 0.2 and a halfPass x of 0.1, so the pass runs from 0.1 before tcpPoseMid to 0.1 after
		// it.
		writer.appendLine("  dirLength = sqrt(pow(conveyorDirPose[0], 2) + pow(conveyorDirPose[1], 2) + pow(conveyorDirPose[2], 2))");
		writer.appendLine("  if dirLength > 0:");
		writer.appendLine("    k = distance / 2 / dirLength");
		writer.appendLine("    halfPass = p[conveyorDirPose[0] * k, conveyorDirPose[1] * k, conveyorDirPose[2] * k, 0, 0, 0]");
		writer.appendLine("    startPose = pose_sub(tcpPoseMid, halfPass)");
		writer.appendLine("    endPose = pose_add(tcpPoseMid, halfPass)");
		writer.appendLine("  else:");
		writer.appendLine("    startPose = pose_trans(tcpPoseMid, p[-distance / 2, 0, 0, 0, 0, 0])");
		writer.appendLine("    endPose = pose_trans(tcpPoseMid, p[distance / 2, 0, 0, 0, 0, 0])");
		writer.appendLine("  end");
		// Triggers without waiting at the start pose so the sensor acquires while the second movel
		// sweeps the part; WaitForScan must then return 1 for the scan to stay valid.
		writer.appendLine("  movel(startPose, a=armAcc, v=armSpeed)");
		writer.appendLine("  tcpPose = gocator_trigger(False)");
		writer.appendLine("  movel(endPose, a=armAcc, v=armSpeed)");
		writer.appendLine("  gocator_isMeasValid = gocator_isMeasValid and (" + xmlrpcVariable + ".WaitForScan() == 1)");
		writer.appendLine("  return tcpPose");
		writer.appendLine("end");

		// fixed mount laser line: the sensor scans what passes under it
		writer.appendLine("def gocator_scan_g2fm():");
		// No robot move overlaps this scan, so the trigger waits for its result.
		writer.appendLine("  return gocator_trigger(True)");
		writer.appendLine("end");
	}
}
