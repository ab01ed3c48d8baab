/*
 * Collects records from every logger it creates under one parent logger. That parent always copies
 * them into an in-memory buffer and, when verbose, also into a live file in /tmp. Callers build
 * the manager once, take per-class loggers from newLogger and may switch the live file with
 * setVerbosity. SaveLogToUsb asks for a USB drive, writes the buffered Java log there, and has the
 * daemon write its own log next to it over XML-RPC.
 */
package com.fenvenix.urcap.gocator.daemon.impl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import javax.swing.JOptionPane;

import org.apache.xmlrpc.XmlRpcException;

public class LogManager {

	private final static String LOG_FILE = "gocatorLogger.log", LIVE_LOG_FILE = "/tmp/" + LOG_FILE;

	boolean javaVerbosity = true;
	Logger parentLogger = null;
	/**
	 * Grows for the life of the manager and nothing clears it, so a saved log holds every record
	 * since construction.
	 */
	ByteArrayOutputStream loggerContent = new ByteArrayOutputStream();
	FileHandler fh = null;
	StreamHandler sh = null;

	public LogManager(boolean verbosity) {
		javaVerbosity = verbosity;

		parentLogger = Logger.getLogger("parentLogger");
		PrintStream prStr = new PrintStream(loggerContent);
		sh = new StreamHandler(prStr, new SimpleFormatter());
		sh.setFormatter(new SimpleFormatter());

		try {
			fh = new FileHandler(LIVE_LOG_FILE, false);//overwrite log file
			fh.setFormatter(new SimpleFormatter());
		} catch (Exception e) {
			// Logged before any handler is attached to the parent, so this message does not reach
			// the buffer.
			parentLogger.severe("Live logging unavailable do to error: " + e.getMessage());
			fh = null;
		}

		parentLogger.addHandler(sh);
		if (javaVerbosity && fh != null)
			parentLogger.addHandler(fh);
	}

	public Logger newLogger(String className) {
		Logger LOGGER = Logger.getLogger(className);
		LOGGER.setParent(parentLogger);
		LOGGER.setUseParentHandlers(true);
		// CONFIG lets CONFIG, INFO, WARNING and SEVERE records through and drops FINE and lower.
		LOGGER.setLevel(Level.CONFIG);
		return LOGGER;
	}

	public void setVerbosity(boolean verbose) {
		javaVerbosity = verbose;
		// The handler count shows whether the file handler is attached: the stream handler is
		// always there, so fewer than two means only it is.
		if (javaVerbosity && fh != null && parentLogger.getHandlers().length < 2) {
			parentLogger.addHandler(fh);
		}
		if (!javaVerbosity && parentLogger.getHandlers().length >= 2) {
			parentLogger.removeHandler(fh);
		}
	}

	/**
	 * Save the log file debug messages
	 */
	public void SaveLog(String fileName) throws IOException {
		OutputStream outputStream = new FileOutputStream(fileName);
		// The stream handler buffers its output, so flushing first puts the latest records into
		// loggerContent before it is copied.
		sh.flush();
		loggerContent.writeTo(outputStream);
		outputStream.close();
	}

	public void SaveLogToUsb(XmlRpcMyDaemonInterface xmlRpcDaemonInterface) throws IOException, XmlRpcException, UnknownResponseException, GocatorMisc.GocatorException {
		parentLogger.info("Saving logs");
		String fileToSave = GetLogFileOutputName();
		if (fileToSave != "") {
			parentLogger.info("Saving Java side log to file: " + fileToSave);
			SaveLog(fileToSave);
			// Builds the daemon log name by replacing the extension, so a path ending in
			// gocatorLogger.log gets one ending in gocatorLogger.daemon.log.
			String daemonFileToSave = fileToSave.substring(0, fileToSave.lastIndexOf(".")) + ".daemon.log";
			parentLogger.info("Saving Daemon side log to file: " + daemonFileToSave);
			xmlRpcDaemonInterface.SaveLog(daemonFileToSave);
			JOptionPane.showMessageDialog(null, "<html>Log Files Saved on USB drive:<br>" + fileToSave + "<br>" + daemonFileToSave);
		}
	}

	private String GetLogFileOutputName() {
		try {
			Object options[] = null;
			File usbDir = new File("/programs/usbdisk").getCanonicalFile();
			parentLogger.info("usbDir = " + usbDir);
			int response = 0;// 1 is the "Cancel" choice
			// Keeps asking until the drive folder exists or the user picks Cancel, index 1 of the
			// options; if the folder is already there, no dialog appears and response stays 0.
			while (!usbDir.exists() && response != 1) {
				options = new Object[]{"Retry", "Cancel"};// default index is 0 in the options array
				response = JOptionPane.showOptionDialog(null,
						"Please Insert a USB drive and press 'Retry'",
						"LMI Technologies", JOptionPane.OK_CANCEL_OPTION,
						JOptionPane.INFORMATION_MESSAGE, null, options, options[0]);
			}
			// A response of 0 means the drive was found, so the log goes to gocatorLogger.log at
			// the drive root.
			if (response == 0)
				return usbDir.toString() + "/" + LOG_FILE;
		} catch (Exception e) {
			parentLogger.severe("Could not locate usb library path");
		}
		// An empty name tells SaveLogToUsb to save nothing.
		return "";
	}
}
