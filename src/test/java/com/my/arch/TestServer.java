package com.my.arch;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import server.ReplacementServer;

/** The replacement server for the tests, started once on the port that surefire's arch.server names. */
public final class TestServer {

	private static ReplacementServer server;

	public static synchronized ReplacementServer get() throws Exception {
		if (server == null) {
			String address = System.getProperty("arch.server");
			server = ReplacementServer.start(Integer.parseInt(address.substring(address.lastIndexOf(':') + 1)));
		}
		return server;
	}

	/** Runs the main looper until the condition holds: the app's AsyncTasks talk to the server on other threads. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		if (!condition.getAsBoolean()) throw new AssertionError("timed out");
	}
}
