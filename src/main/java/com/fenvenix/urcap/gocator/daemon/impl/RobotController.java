/*
 * Sends script text to the robot controller over a local socket and can wait for the robot to
 * connect back with a reply. sendRobotRetCommand starts a listener thread on port 5050, sends the
 * command, then joins the thread and returns what the robot wrote, as comma-joined lines. The
 * other methods open a fresh connection on each call, write one command and close it.
 */
package com.fenvenix.urcap.gocator.daemon.impl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Logger;

public final class RobotController {

	/**
	 * Also used as the accept timeout; if nothing connects within this time, the listener records
	 * an error.
	 */
	private static final int RESPONSE_TIMEOUT_MS = 5000;// how long to wait for the robot to connect back

	/**
	 * Monitor on the specifed port for a robot connect and return the response
	 */
	private class CommandListener implements Runnable {

		private String robotResponse = "";
		public boolean running = true;

		@Override
		public void run() {
			int port = 5050;//Port listening for the robot response
			try (ServerSocket serverSocket = new ServerSocket(port)) {
				serverSocket.setSoTimeout(RESPONSE_TIMEOUT_MS);
				Socket socket = serverSocket.accept();
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				while (running) {
					String line = in.readLine();
					// End of stream means the robot closed its side, which ends the reply.
					if (line == null) {
						socket.close();
						serverSocket.close();
						break;
					}
					if (!"null".equals(line)) {
						robotResponse += line+",";
					}
				}
			} catch (IOException e) {
				// Covers an accept timeout as well as read failures; sendRobotRetCommand turns
				// this marker into an exception.
				robotResponse = "error";
			}
		}

		public String getResponse() {
			return robotResponse;
		}
	}

	private CommandListener createCommandListner() {
		return new CommandListener();
	}

	public static String sendRobotRetCommand(String command) throws Exception {
		RobotController rcs = new RobotController();
		CommandListener commandListner = rcs.createCommandListner();
		Thread robotListnerThread = new Thread(commandListner);
		// Started before sending, so the listener is already opening its port when the command
		// goes out.
		robotListnerThread.start();//Start the listening port
		RobotController.sendRobotCommand(command);
		// Waits until the robot closes the connection or the accept times out.
		robotListnerThread.join();
		String response = commandListner.getResponse();
		if (response.equals("error")) {
			throw new Exception("Error waiting for robot response");
		}
		return response;
	}

	public static void sendRobotCommand(String command, Logger LOGGER) throws IOException, InterruptedException {
		LOGGER.info("Enter");
		String hostname = "127.0.0.1";
		int port = 30002;//Robot controller port
		Socket socket = new Socket(hostname, port);
		LOGGER.info("Socket Created");
		PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
		LOGGER.info("Writing Command: " + command);
		out.println(command);
		socket.close();
		// Pauses one second after each send before returning to the caller.
		Thread.sleep(1000);
	}

	public static void sendRobotCommand(String command) throws IOException, InterruptedException {
		String hostname = "127.0.0.1";
		int port = 30002;//Robot controller port
		Socket socket = new Socket(hostname, port);
		PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
		out.println(command);
		socket.close();
		Thread.sleep(1000);
	}

	//Send Messages to the logs tab of the Robot
	public static void sendRobotLogMessage(String message) throws IOException {
		String hostname = "127.0.0.1";
		int port = 30002;//Robot controller port
		Socket socket = new Socket(hostname, port);
		PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
		// Keep the message inside the script string literal
		String safeMessage = message == null ? null : message.replace('"', '\'').replace('\n', ' ').replace('\r', ' ');
		// Sent as a small sec program whose only step is textmsg, which shows the message in the
		// robot's log.
		String command = "sec logMsg():\n" + "textmsg(\"" + safeMessage + "\")\n" + "end\n";
		out.println(command);
		socket.close();
	}

}
