package com.brilalor.ginie;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stub.MemberServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app under Robolectric for the tests: the member server stand-in on a free local
 * port, screens opened as Android opens them, and the main looper.
 */
public final class Drive {
	public static MemberServer server;

	/** Starts the member server stand-in and points the app's server setting at it. */
	public static MemberServer startServer(String latestVersion) throws IOException {
		server = new MemberServer(latestVersion, "127.0.0.1/ginie.apk");
		pointAt(server.start(0));
		return server;
	}

	public static void stopServer() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/** Points the app's server setting at a local port where nothing listens. */
	public static void serverDown() throws IOException {
		stopServer();
		try (ServerSocket socket = new ServerSocket(0)) {
			pointAt(socket.getLocalPort());
		}
	}

	private static void pointAt(int port) {
		System.setProperty("ginie.server", "127.0.0.1");
		System.setProperty("ginie.port", String.valueOf(port));
	}

	public static <T extends Activity> T open(Class<T> screen) {
		return open(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
	}

	public static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The intent of the next screen the app started, which must be of the given class. */
	public static Intent started(Class<? extends Activity> screen) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no screen started, expected " + screen.getSimpleName(), intent);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Opens the next screen the app started, as Android would. */
	public static <T extends Activity> T follow(Class<T> screen) {
		return open(screen, started(screen));
	}

	/**
	 * Runs the main looper, with its clock, until the condition holds, while background threads do
	 * their work.
	 */
	public static void waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			}
		}
		fail("timed out waiting for " + what);
	}

	public static void click(Activity screen, int id) {
		View view = screen.findViewById(id);
		assertNotNull(view);
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	public static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
