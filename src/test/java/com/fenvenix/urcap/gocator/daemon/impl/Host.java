package com.fenvenix.urcap.gocator.daemon.impl;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;

import standin.PolyScope;

/** Starts the PolyScope stand-in on a new Activator, with the daemon and robot stand-ins behind it. */
public abstract class Host {
	protected PolyScope polyScope;
	/**
	 * Same port as the rpc_factory URL in the installation script.
	 */
	protected final XmlRpcMyDaemonInterface daemon = new XmlRpcMyDaemonInterface("127.0.0.1", 40564);

	@Before
	public void start() throws Exception {
		// A new Activator per test, so no state carries between tests.
		polyScope = new PolyScope(new Activator());
	}

	@After
	public void stop() {
		polyScope.shutdown();
	}

	/** Runs the typed commands and returns what they show. */
	protected String run(String... commands) {
		StringBuilder out = new StringBuilder();
		for (String command : commands) out.append(polyScope.run(command));
		return out.toString();
	}

	/** The open view's line for an element. */
	protected String element(String id) {
		for (String line : run("view").split("\n")) {
			// The trailing space keeps an id from matching a longer id that starts with it.
			if (line.startsWith(id + " ")) return line;
		}
		throw new AssertionError("no element " + id);
	}

	protected void assertShows(String text, String shown) {
		assertTrue("expected \"" + text + "\" in:\n" + shown, shown.contains(text));
	}

	protected String connectSensor(String ip, String family) {
		return run("sensor " + ip + " " + family, "open installation", "click btnRefresh", "select lstSensorSn " + ip,
				"click btnConnect", "wait 1.2");
	}
}
