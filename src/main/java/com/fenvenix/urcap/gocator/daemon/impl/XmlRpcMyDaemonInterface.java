package com.fenvenix.urcap.gocator.daemon.impl;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import com.fenvenix.urcap.gocator.daemon.impl.GocatorMisc.GoFamily;
import com.fenvenix.urcap.gocator.daemon.impl.GocatorMisc.GoURPose;
import com.fenvenix.urcap.gocator.daemon.impl.GocatorMisc.GocatorControllerStatus;
import com.fenvenix.urcap.gocator.daemon.impl.GocatorMisc.GocatorException;
import com.fenvenix.urcap.gocator.daemon.impl.GocatorMisc.GocatorException.kStatus;
import com.fenvenix.urcap.gocator.daemon.impl.GocatorMisc.MeasSnapshot;
import com.fenvenix.urcap.gocator.daemon.impl.GocatorMisc.MountType;
import com.fenvenix.urcap.gocator.daemon.impl.GocatorMisc.PoseSnapshot;

public class XmlRpcMyDaemonInterface {

	/**
	 * Built once in the constructor and reused for every call, so all commands go to the same host
	 * and port.
	 */
	private final XmlRpcClient client;

	public XmlRpcMyDaemonInterface(String host, int port) {
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		// Turns on the Apache XML-RPC extensions for this client's requests and replies.
		config.setEnabledForExtensions(true);
		try {
			config.setServerURL(new URL("http://" + host + ":" + port + "/RPC2"));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		// The library takes this value in milliseconds, so opening a connection may wait up to ten
		// seconds before the call fails.
		config.setConnectionTimeout(10000);
		client = new XmlRpcClient();
		client.setConfig(config);
	}

	// ---------------STATUS COMMANDS -------------------//

	public boolean isReachable() {
		// Sends the same "Status" call as GocGetStatus but ignores the reply; only an
		// XmlRpcException counts as unreachable.
		try {
			client.execute("Status", new ArrayList<Object>());
		} catch (XmlRpcException e) {
			return false;
		}
		return true;
	}
	public GocatorControllerStatus GocGetStatus() throws XmlRpcException, UnknownResponseException {
		Object result = client.execute("Status", new ArrayList<Object>());
		// The status is looked up by the exact text the daemon returns, so the reply must match a
		// GocatorControllerStatus name.
		return GocatorControllerStatus.valueOf(processString(result));
	}

	public String GocGetVersion() throws XmlRpcException, UnknownResponseException {
		Object result = client.execute("Version", new ArrayList<Object>());
		return processString(result);
	}

	public void SaveLog(String fileName) throws XmlRpcException, UnknownResponseException, GocatorException {
		ArrayList<String> args = new ArrayList<String>();
		args.add(fileName);
		Object result = client.execute("SaveLog", args);
		processkStatus(result);
	}
	public boolean Verbosity()  throws XmlRpcException, UnknownResponseException{
		ArrayList<String> args = new ArrayList<String>();
		Object result = client.execute("Verbosity", args);
		return processBoolean(result);
	}
	public void SetVerbosity(boolean verbose) throws XmlRpcException, UnknownResponseException, GocatorException {
		ArrayList<Boolean> args = new ArrayList<Boolean>();
		args.add(verbose);
		Object result = client.execute("SetVerbosity", args);
		processkStatus(result);
	}

	// ---------------COMUNICATION COMMANDS -------------------//

	public String[] AvailableCommands() throws XmlRpcException, UnknownResponseException {
		Object result = client.execute("jAvailableCommands", new ArrayList<Object>());
		return processStringArray(result);
	}
	
	/**
	 * The reply must be an array whose elements are all strings; an empty array gives an empty
	 * result.
	 */
	public String[] GocDiscover() throws XmlRpcException, UnknownResponseException {
		Object result = client.execute("jDiscover", new ArrayList<Object>());
		return processStringArray(result);
	}
	
	public String ConnectedIp() throws XmlRpcException, UnknownResponseException {
		Object result = client.execute("ConnectedIp", new ArrayList<Object>());
		return processString(result);
	}

	/**
	 * True only when the family reported for that address is Gocator3; any other family gives
	 * false.
	 */
	public boolean IsSnapshotSensorByIp(String ip) throws XmlRpcException, UnknownResponseException {
		return SensorFamilyByIp(ip)==GoFamily.Gocator3;
	}

	public GoFamily SensorFamilyByIp(String ip) throws XmlRpcException, UnknownResponseException  {
		ArrayList<String> args = new ArrayList<String>();
		args.add(ip);
		Object result = client.execute("SensorFamilyByIp", args);
		return processFamily(result);
	}
	
	public GoFamily SensorFamily() throws XmlRpcException, UnknownResponseException  {
		ArrayList<String> args = new ArrayList<String>();
		Object result = client.execute("SensorFamily", args);
		return processFamily(result);
	}
	
	public void GocConnect(String ip) throws XmlRpcException, UnknownResponseException, GocatorException {
		ArrayList<String> args = new ArrayList<String>();
		args.add(ip);
		processkStatus(client.execute("ConnectIp", args));
	}

	public void GocDisconnect() throws XmlRpcException, UnknownResponseException, GocatorException {
		ArrayList<String> args = new ArrayList<String>();
		processkStatus(client.execute("Disconnect", args));
	}

	// ---------------SENSOR COMMANDS -------------------//

	public void GocStartSensor() throws XmlRpcException, UnknownResponseException, GocatorException {
		ArrayList<String> args = new ArrayList<String>();
		processkStatus(client.execute("StartSensor", args));
	}

	public void GocSetupJob() throws UnknownResponseException, XmlRpcException, GocatorException {
		Object result = client.execute("SetupJob", new ArrayList<Object>());
		processkStatus(result);
	}

	/**
	 * Only the first six ids are sent, so measIds must hold at least six entries or the loop
	 * throws before any call is made. The same array is later used to key the returned values.
	 */
	public MeasSnapshot GocScanMeasurements(int[] measIds) throws XmlRpcException, UnknownResponseException {
		ArrayList<Integer> arrIds = new ArrayList<Integer>();
		for(int i=0; i<6; i++) arrIds.add(measIds[i]);
		// Positional arguments are the id list followed by a fixed 0.
		Object[] args = { arrIds, 0 };
		Object result = client.execute("gocSnapshot", args);
		return processMeasSnapshot(measIds,result);
	}
	
	/**
	 * Sends the caller's method code followed by a fixed true.
	 */
	public PoseSnapshot GocPoseSnapshot(int method) throws XmlRpcException, UnknownResponseException {
		Object[] args = { method, true };
		Object result = client.execute("gocPoseSnapshot", args);
		return processPoseSnapshot(result);
	}
	
	public double[] GocGetMeasurments() throws XmlRpcException, UnknownResponseException {
		Object result = client.execute("GetMeasurments", new ArrayList<Object>());
		return processDoubleArray(result);
	}

	/**
	 * Sends twelve doubles in a fixed order: robot x, y, z, rx, ry, rz, then the sensor's values
	 * in the same order. The daemon's integer reply is returned unchanged.
	 */
	public int GocSavePose(GoURPose robot, GoURPose sensor) throws XmlRpcException, UnknownResponseException {
		ArrayList<Double> args = new ArrayList<Double>();
		args.add(robot.getX());
		args.add(robot.getY());
		args.add(robot.getZ());
		args.add(robot.getRX());
		args.add(robot.getRY());
		args.add(robot.getRZ());
		args.add(sensor.getX());
		args.add(sensor.getY());
		args.add(sensor.getZ());
		args.add(sensor.getRX());
		args.add(sensor.getRY());
		args.add(sensor.getRZ());
		return processInteger(client.execute("SavePose", args));
	}

	public int GocPoseCount() throws XmlRpcException, UnknownResponseException {
		return processInteger(client.execute("PoseCount", new ArrayList<Object>()));
	}

	public void GocClearPoints() throws XmlRpcException, UnknownResponseException {
		// The reply is not inspected, so this only fails on transport or server errors.
		client.execute("ClearPoints", new ArrayList<Object>());
	}

	public boolean GocIsCalibrated() throws UnknownResponseException, XmlRpcException {
		Object result = client.execute("IsCalibrated", new ArrayList<Object>());
		return processBoolean(result);
	}

	/**
	 * Sends the file name, the mount's index, the length, and two fixed zeros. An empty string
	 * reply is treated as failure.
	 */
	public String GocCalibrate(String fileName, MountType mount, double length) throws XmlRpcException, UnknownResponseException, GocatorException {
		ArrayList<Object> args = new ArrayList<Object>();
		args.add(fileName);
		args.add(mount.index());
		args.add(length);
		args.add(0);
		args.add(0);
		String result =  processString(client.execute("Calibrate", args));
		if(result.isEmpty()) throw new GocatorException(kStatus.kERROR);
		return result;
	}

	/**
	 * Uses the on-arm mount when the caller gives none.
	 */
	public void GocClearCalibration() throws XmlRpcException, UnknownResponseException, GocatorException {
		GocClearCalibration(MountType.ON_ARM_MOUNT);
	}

	public void GocClearCalibration(MountType mount) throws XmlRpcException, UnknownResponseException, GocatorException {
		ArrayList<Object> args = new ArrayList<Object>();
		args.add(mount.index());
		Object result=client.execute("ClearCalibration", args);
		int status=processInteger(result);
		// Here 1 means success; any other integer is thrown as the status code of a
		// GocatorException.
		if(status!=1)
			throw new GocatorException(status);
	}

	public void GocLoadCalibMatrix(String fileName) throws XmlRpcException, UnknownResponseException, GocatorException {
		ArrayList<String> args = new ArrayList<String>();
		args.add(fileName);
		Object result=client.execute("LoadCalibMatrix", args);
		int status=processInteger(result);
		if(status!=1)
			throw new GocatorException(status);
	}
	
	public String GocGetMatrixValues(String fileName) throws UnknownResponseException, XmlRpcException, GocatorException {
		ArrayList<String> args = new ArrayList<String>();
		args.add(fileName);
		// The reply must be an array of at least two elements: an integer status, then the matrix
		// text. This cast and the indexing happen outside the process helpers, so a reply of
		// another shape raises a runtime exception rather than UnknownResponseException.
		Object[] result=(Object[])client.execute("gocGetMatrixValues", args);
		int status=processInteger(result[0]);
		if(status!=1)
			throw new GocatorException(status);
		String matrix=processString(result[1]);
		// A status of 1 with empty matrix text is reported as kERROR_NOT_FOUND.
		if(matrix.isEmpty()) throw new GocatorException(kStatus.kERROR_NOT_FOUND);
		return matrix;
	}

	/**
	 * Accepts only a boxed Integer; a Double such as 1.0 is rejected instead of being converted.
	 */
	private int processInteger(Object response) throws UnknownResponseException {
		if (response instanceof Integer) {
			Integer val = (Integer) response;
			return val.intValue();
		}
		throw new UnknownResponseException();
	}

	private double processDouble(Object response) throws UnknownResponseException {
		if (response instanceof Double) {
			Double val = (Double) response;
			return val.doubleValue();
		}
		throw new UnknownResponseException();
	}

	private boolean processBoolean(Object response) throws UnknownResponseException {
		if (response instanceof Boolean) {
			Boolean val = (Boolean) response;
			return val.booleanValue();
		}
		throw new UnknownResponseException();
	}

	private String processString(Object response) throws UnknownResponseException {
		if (response instanceof String)
			return (String)response;
		throw new UnknownResponseException();
	}

	/**
	 * Each element is type-checked before it is copied, so one non-string element rejects the
	 * whole reply.
	 */
	private String[] processStringArray(Object response) throws UnknownResponseException {
		if (response instanceof Object[]) {
			Object[] responseArray=(Object[])response;		
			String[] outArray=new String[responseArray.length];
			for (int i = 0; i < responseArray.length; i++) {
				if (!(responseArray[i] instanceof String)) throw new UnknownResponseException();
				outArray[i] = responseArray[i].toString();
			}
			return outArray;
		}
		throw new UnknownResponseException();
	}
	
	/**
	 * Every element must decode as a Double, so a reply {1.5, 2} fails on the Integer 2. Any
	 * failure inside, including a wrong top-level type, is rethrown as UnknownResponseException.
	 */
	private double[] processDoubleArray(Object response) throws UnknownResponseException {
		try {
			if (!(response instanceof Object[]))
				throw new UnknownResponseException();
			Object[] responseArray = (Object[]) response;
			double[] outArray = new double[responseArray.length];
			for (int i = 0; i < responseArray.length; i++)
				outArray[i] = processDouble(responseArray[i]);
			return outArray;
		} catch (Exception e) {
			throw new UnknownResponseException();
		}
	}
	
	/**
	 * Expects a reply array of [integer valid flag, double array pose, image bytes]. Any cast,
	 * index or decode failure is printed and becomes UnknownResponseException.
	 */
	private PoseSnapshot processPoseSnapshot(Object result) throws UnknownResponseException {
		try {
			Object[] objArray = (Object[]) result;
			boolean valid = (processInteger(objArray[0]) == 1);
			double[] poseDoubleArray = processDoubleArray(objArray[1]);
			// When the flag is not 1, the pose is null but the image is still decoded and returned
			// together with valid=false.
			GoURPose pose = valid ? new GoURPose(poseDoubleArray) : null;
			System.out.println("GOCATOR_INFO::processSnapshot: objArray[2] instanceof byte[] = " + (objArray[2] instanceof byte[]));
			byte[] bytes = (byte[]) objArray[2];
			System.out.println("GOCATOR_INFO::processSnapshot: bytes.length = " + bytes.length);
			// ImageIO.read returns null when no installed reader recognizes the bytes, so the
			// snapshot can hold a null image without an exception.
			BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
			System.out.println("GOCATOR_INFO::processSnapshot: Image Created Succesfuly");
			return new PoseSnapshot(img, pose, valid);
		} catch (Exception e) {
			e.printStackTrace();
			throw new UnknownResponseException();
		}
	}

	/**
	 * Expects a reply array of [double array of values, image bytes].
	 */
	private MeasSnapshot processMeasSnapshot(int[] measIds,Object result) throws UnknownResponseException {
		try {
			Object[] objArray = (Object[]) result;
			double[] measDoubleArray = processDoubleArray(objArray[0]);
			Map<Integer, Double> measMap= new HashMap<Integer, Double>();
			// The i-th value is keyed by measIds[i]. For example, ids {5,7,...} and values {0.2,
			// 1.4} give 5→0.2 and 7→1.4. Duplicate ids keep the later value, and more values than
			// ids ends in UnknownResponseException.
			for(int i=0; i<measDoubleArray.length;i++) measMap.put(measIds[i], measDoubleArray[i]);
			System.out.println("GOCATOR_INFO::processSnapshot: objArray[1] instanceof byte[] = " + (objArray[1] instanceof byte[]));
			byte[] bytes = (byte[]) objArray[1];
			System.out.println("GOCATOR_INFO::processSnapshot: bytes.length = " + bytes.length);
			BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
			System.out.println("GOCATOR_INFO::processSnapshot: Image Created Succesfuly");
			return new MeasSnapshot(img, measMap);
		} catch (Exception e) {
			e.printStackTrace();
			throw new UnknownResponseException();
		}
	}
	
	/**
	 * The integer reply is mapped through GoFamily.fromIndex.
	 */
	private GoFamily processFamily(Object response) throws UnknownResponseException {
		return GoFamily.fromIndex(processInteger(response));
	}

	/**
	 * Every status reply becomes a GocatorException first, and it is thrown only when its status
	 * is not kOK, so a kOK reply returns normally.
	 */
	private void processkStatus(Object response) throws UnknownResponseException, GocatorException {
		GocatorException e=new GocatorException(processInteger(response));
		if(e.getStatus()!=GocatorException.kStatus.kOK) throw e; 
	}
}
