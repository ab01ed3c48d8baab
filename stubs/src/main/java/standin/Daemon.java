/* Stand-in for the Gocator daemon and its sensors (a server that commands the sensor, not rebuilt): an XML-RPC
 * server at 127.0.0.1:40564/RPC2 serving the methods XmlRpcMyDaemonInterface calls, on fake sensors added with
 * the PolyScope stand-in's sensor command. Status codes are GoSDK's: kOK 1, kERROR 0, kERROR_STATE -1000,
 * kERROR_NOT_FOUND -999, kERROR_FORMAT -984. */
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.server.XmlRpcServerConfigImpl;
import org.apache.xmlrpc.webserver.WebServer;

/**
 * Runs an XML-RPC server on the loopback address and sends each request through the synchronized
 * call to dispatch, which reads and changes shared state: the connected sensor's address (empty
 * means disconnected), the running and calibrated flags, the saved pose pairs and the last
 * snapshot values. Measurements come from the Robot's current TCP pose taken against the fixed
 * TARGET. Calibrate needs at least four saved pairs. It averages their offsets into a
 * translation-only 4x4 matrix, writes the rows, separated by "//", to a file in the temp folder,
 * and clears the pairs. readMatrix checks that same format when a file is read back. Stop drops
 * the connection along with the server.
 */
public class Daemon {
	static final int OK = 1, ERROR = 0, ERROR_STATE = -1000, ERROR_NOT_FOUND = -999, ERROR_FORMAT = -984;
	// the GoFamily index of each family
	static final Map<String, Integer> FAMILIES = new LinkedHashMap<String, Integer>();
	static {
		FAMILIES.put("Gocator2", 2);
		FAMILIES.put("Gocator3", 3);
	}
	// where the fake sensors see the calibration target, in the robot's base frame (m)
	private static final double[] TARGET = {0.4, 0.1, 0.05};

	private final Robot robot;
	private final File folder;
	private final Map<String, Integer> sensors = new LinkedHashMap<String, Integer>();
	private final List<double[]> posePairs = new ArrayList<double[]>();
	private final StringBuilder log = new StringBuilder();
	private WebServer server;
	private String connectedIp = "";
	private boolean running, calibrated, verbose = true;
	private Object[] lastValues = {};

	public Daemon(Robot robot) throws IOException {
		this.robot = robot;
		folder = Files.createTempDirectory("gocator-daemon").toFile();
	}

	public synchronized void addSensor(String ip, String family) {
		Integer index = FAMILIES.get(family);
		if (index == null) throw new IllegalArgumentException("family must be one of " + FAMILIES.keySet());
		sensors.put(ip, index);
	}

	public File getFolder() {
		return folder;
	}

	public synchronized void start(int port) throws IOException {
		if (server != null) return;
		// closing its socket at once lets a restarted daemon bind the port without waiting for the listener's timeout
		server = new WebServer(port, InetAddress.getLoopbackAddress()) {
			@Override
			public synchronized void shutdown() {
				super.shutdown();
				try {
					serverSocket.close();
				} catch (IOException e) {
					log(e);
				}
			}
		};
		server.getXmlRpcServer().setHandlerMapping(name -> request -> call(name, request));
		((XmlRpcServerConfigImpl) server.getXmlRpcServer().getConfig()).setEnabledForExtensions(true);
		server.start();
		log("daemon started on port " + port);
	}

	// a restarted daemon has lost its connection
	public synchronized void stop() {
		if (server == null) return;
		server.shutdown();
		server = null;
		connectedIp = "";
		running = false;
		log("daemon stopped");
	}

	private void log(String line) {
		log.append(new Date()).append(' ').append(line).append('\n');
	}

	private synchronized Object call(String method, XmlRpcRequest request) throws XmlRpcException {
		Object[] args = new Object[request.getParameterCount()];
		for (int i = 0; i < args.length; i++) args[i] = request.getParameter(i);
		Object result = dispatch(method, args);
		if (verbose) log(method + java.util.Arrays.deepToString(args) + " -> " + (result instanceof Object[] ? java.util.Arrays.deepToString((Object[]) result) : result));
		return result;
	}

	private Object dispatch(String method, Object[] args) throws XmlRpcException {
		boolean connected = !connectedIp.isEmpty();
		switch (method) {
			case "Status": return !connected ? "IDLE" : running ? "RUNNING" : "CONNECTED";
			case "Version": return "Gocator daemon stand-in 1.0 (" + sensors.size() + " sensors)";
			case "jDiscover": return sensors.keySet().toArray();
			case "ConnectedIp": return connectedIp;
			case "ConnectIp":
				if (!sensors.containsKey(args[0])) return ERROR_NOT_FOUND;
				connectedIp = (String) args[0];
				running = false;
				return OK;
			case "Disconnect":
				if (!connected) return ERROR_STATE;
				connectedIp = "";
				running = false;
				return OK;
			case "SensorFamilyByIp": return sensors.containsKey(args[0]) ? sensors.get(args[0]) : ERROR_NOT_FOUND;
			case "SensorFamily": return connected ? sensors.get(connectedIp) : ERROR_STATE;
			case "StartSensor":
			case "StopSensor":
			case "SetupJob":
				if (!connected) return ERROR_STATE;
				if (!method.equals("SetupJob")) running = method.equals("StartSensor");
				return OK;
			case "SetTimeout": return ((Integer) args[0]) > 0 ? OK : ERROR;
			case "jAvailableCommands": return new Object[]{"StartSensor", "StopSensor", "ClearPoints", "SetTimeout"};
			case "gocSnapshot": return snapshot((Object[]) args[0]);
			case "gocPoseSnapshot": {
				double[] pose = sensorPose();
				return new Object[]{connected ? 1 : 0, boxed(pose), png(pose)};
			}
			case "GetMeasurments": return lastValues;
			case "SavePose": {
				double[] pair = new double[12];
				for (int i = 0; i < 12; i++) pair[i] = (Double) args[i];
				posePairs.add(pair);
				return posePairs.size();
			}
			case "PoseCount": return posePairs.size();
			case "ClearPoints":
				posePairs.clear();
				return OK;
			case "IsCalibrated": return calibrated;
			case "Calibrate": return calibrate((String) args[0]);
			case "ClearCalibration":
				calibrated = false;
				return OK;
			case "LoadCalibMatrix": {
				Object[] matrix = readMatrix((String) args[0]);
				calibrated |= (Integer) matrix[0] == OK;
				return matrix[0];
			}
			case "gocGetMatrixValues": return readMatrix((String) args[0]);
			case "SaveLog":
				try {
					Files.write(new File((String) args[0]).toPath(), log.toString().getBytes(StandardCharsets.UTF_8));
					return OK;
				} catch (IOException e) {
					return ERROR;
				}
			case "Verbosity": return verbose;
			case "SetVerbosity":
				verbose = (Boolean) args[0];
				log("verbosity " + verbose);
				return OK;
			default: throw new XmlRpcException("No such method: " + method);
		}
	}

	// what the connected sensor measures of the target from the robot's TCP pose: mm and degrees
	private double[] sensorPose() {
		if (connectedIp.isEmpty()) return new double[6];
		double[] tcp = robot.getPose();
		double[] pose = new double[6];
		for (int i = 0; i < 3; i++) pose[i] = (TARGET[i] - tcp[i]) * 1000;
		for (int i = 3; i < 6; i++) pose[i] = -Math.toDegrees(tcp[i]);
		return pose;
	}

	private Object[] snapshot(Object[] ids) {
		double[] pose = sensorPose();
		Object[] values = new Object[ids.length];
		for (int i = 0; i < ids.length; i++) values[i] = pose[Math.abs((Integer) ids[i]) % 6];
		lastValues = values;
		return new Object[]{values, png(pose)};
	}

	private static Object[] boxed(double[] values) {
		Object[] result = new Object[values.length];
		for (int i = 0; i < values.length; i++) result[i] = values[i];
		return result;
	}

	// a height map whose shade follows the measured z
	private static byte[] png(double[] pose) {
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_BYTE_GRAY);
		int shade = (int) Math.abs(pose[2]) % 256;
		for (int x = 0; x < 64; x++) for (int y = 0; y < 48; y++) image.getRaster().setSample(x, y, 0, (shade + x + y) % 256);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", bytes);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}

	// the sensor-to-robot transform: the mean offset between each robot position and what the sensor measured
	private String calibrate(String fileName) {
		if (posePairs.size() < 4) return "";
		double[] t = new double[3];
		for (double[] pair : posePairs) {
			for (int i = 0; i < 3; i++) t[i] += (pair[i] * 1000 + pair[6 + i]) / posePairs.size();
		}
		String matrix = "1.0/0.0/0.0/" + t[0] + "//0.0/1.0/0.0/" + t[1] + "//0.0/0.0/1.0/" + t[2] + "//0.0/0.0/0.0/1.0";
		try {
			Files.write(new File(folder, fileName).toPath(), matrix.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			return "";
		}
		calibrated = true;
		posePairs.clear(); // as the installation shows: no poses left once calibrated
		return matrix;
	}

	private Object[] readMatrix(String fileName) {
		File file = new File(folder, fileName);
		if (!file.isFile()) return new Object[]{ERROR_NOT_FOUND, ""};
		try {
			String matrix = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
			String[] rows = matrix.split("//");
			if (rows.length != 4) return new Object[]{ERROR_FORMAT, ""};
			for (String row : rows) {
				String[] elements = row.split("/");
				if (elements.length != 4) return new Object[]{ERROR_FORMAT, ""};
				for (String element : elements) Double.parseDouble(element);
			}
			return new Object[]{OK, matrix};
		} catch (IOException | NumberFormatException e) {
			return new Object[]{ERROR_FORMAT, ""};
		}
	}
}
