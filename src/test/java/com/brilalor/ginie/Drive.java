package com.brilalor.ginie;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.brilalor.ginie.util.DbAdapter;
import com.brilalor.ginie.util.UserInfo;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stub.MemberServer;
import stub.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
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

	/** Registers a member with the server stand-in, as the app's join request does. */
	public static void join(String id, String passwd) throws IOException {
		URL url = new URL("http://127.0.0.1:" + System.getProperty("ginie.port") + "/msg/?mT=join&id=" + id
				+ "&passwd=" + passwd + "&phone=01011112222&sex=1&birthday=1990-3-7");
		try (InputStream in = url.openStream()) {
			assertTrue(new String(in.readAllBytes()).contains("<code>Y</code>"));
		}
	}

	private static void pointAt(int port) {
		System.setProperty("ginie.server", "127.0.0.1");
		System.setProperty("ginie.port", String.valueOf(port));
	}

	public static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("com.brilalor.ginie", 0);
	}

	/** Stores a local user, made the default one when asked, and returns its uno. */
	public static long user(String name, boolean asDefault) {
		UserInfo info = new UserInfo();
		info.name = name;
		info.birth = "1990.03.07";
		DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication()).open();
		long uno = db.insertUserData(info);
		db.close();
		if (asDefault) {
			prefs().edit().putInt("defaultUno", (int) uno).commit();
		}
		return uno;
	}

	/** Attaches the scanner stand-in with the picture below, water value 20 and 33.0 degrees. */
	public static void attachScanner() {
		Scanner.attach(picture(), 20, 330);
	}

	/**
	 * A 320x240 skin-toned picture (brightness 188, 187 with its marks) holding five small dark
	 * spots of 3x3 pixels and three long thin dark lines of 200x1 pixels.
	 */
	public static BufferedImage picture() {
		BufferedImage picture = new BufferedImage(Scanner.WIDTH, Scanner.HEIGHT, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = picture.createGraphics();
		g.setColor(new Color(224, 180, 160));
		g.fillRect(0, 0, Scanner.WIDTH, Scanner.HEIGHT);
		g.setColor(new Color(110, 75, 60));
		for (int i = 0; i < 5; i++) {
			g.fillRect(30 + i * 50, 40, 3, 3);
		}
		for (int i = 0; i < 3; i++) {
			g.fillRect(40, 120 + i * 30, 200, 1);
		}
		return picture;
	}

	/** The task list the device reports: numRunning screens of the app, LogoActivity on top. */
	public static void tasks(int numRunning) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), LogoActivity.class);
		task.numRunning = numRunning;
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Collections.singletonList(task));
	}

	public static <T extends Activity> T open(Class<T> screen) {
		return open(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
	}

	private static final List<ActivityController<?>> opened = new ArrayList<>();
	private static Application openedIn;

	public static <T extends Activity> T open(Class<T> screen, Intent intent) {
		if (openedIn != RuntimeEnvironment.getApplication()) {
			// A new test: the screens of the one before went with its application.
			opened.clear();
			openedIn = RuntimeEnvironment.getApplication();
		}
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		opened.add(controller);
		return controller.get();
	}

	/** Destroys the screens the test opened, as Android does when they go, stopping their work. */
	public static void closeAll() {
		for (ActivityController<?> controller : opened) {
			controller.pause().stop().destroy();
		}
		opened.clear();
	}

	/** The intent of the next screen the app started, of the given class when one is given. */
	public static Intent started(Class<? extends Activity> screen) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no screen started", intent);
		if (screen != null) {
			assertEquals(screen.getName(), intent.getComponent().getClassName());
		}
		return intent;
	}

	/** Whether the app has started a screen that the test has not taken yet. */
	public static boolean startedAny() {
		return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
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

	public static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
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
