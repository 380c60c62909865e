package com.my.arch;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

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

	/** A form POST with the fields given as name, value, ..., as the app sends it; the JSON reply. */
	public static JSONObject post(String url, String... kv) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2)
			form.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
		return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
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
