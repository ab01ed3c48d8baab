/* Stand-in for the UR robot controller (a device, not rebuilt): a listener on 127.0.0.1:30002 that reads each
 * script until the sender closes, prints its textmsg texts as robot log lines, and answers a script that opens a
 * socket and sends get_actual_tcp_pose() by connecting there and sending its TCP pose. */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Robot implements Runnable {
	private static final Pattern TEXTMSG = Pattern.compile("textmsg\\(\"([^\"]*)\"");
	private static final Pattern SOCKET_OPEN = Pattern.compile("socket_open\\(\\s*\"([^\"]+)\"\\s*,\\s*(\\d+)");
	private static final Pattern SEND_POSE = Pattern.compile("socket_send_(line|string)\\(\\s*get_actual_tcp_pose\\(\\)");

	private final ServerSocket server;
	public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
	private volatile double[] tcpPose = {0.3, -0.1, 0.4, 0, Math.PI, 0};

	public Robot(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(this, "robot stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	public void setPose(double[] pose) {
		tcpPose = pose.clone();
	}

	public double[] getPose() {
		return tcpPose.clone();
	}

	public String poseString() {
		double[] p = tcpPose;
		return String.format(Locale.ROOT, "p[%s, %s, %s, %s, %s, %s]", p[0], p[1], p[2], p[3], p[4], p[5]);
	}

	@Override
	public void run() {
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				runScript(readAll(socket.getInputStream()));
			} catch (IOException e) {
				if (!server.isClosed()) System.out.println("robot: " + e);
			}
		}
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		for (int n; (n = in.read(chunk)) > 0; ) buffer.write(chunk, 0, n);
		return buffer.toString("UTF-8");
	}

	private void runScript(String script) {
		Matcher text = TEXTMSG.matcher(script);
		while (text.find()) {
			log.add(text.group(1));
			System.out.println("robot log: " + text.group(1));
		}
		Matcher open = SOCKET_OPEN.matcher(script);
		if (open.find() && SEND_POSE.matcher(script).find()) {
			sendPose(open.group(1), Integer.parseInt(open.group(2)));
		}
	}

	// The script's socket_open may run before its listener is up: retry for a few seconds, as the controller does
	private void sendPose(String host, int port) {
		for (int attempt = 0; attempt < 50; attempt++) {
			try (Socket socket = new Socket(host, port)) {
				PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
				out.println(poseString());
				return;
			} catch (IOException e) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException interrupted) {
					return;
				}
			}
		}
		System.out.println("robot: could not connect to " + host + ":" + port);
	}
}
