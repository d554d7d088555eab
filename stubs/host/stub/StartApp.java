package stub;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brilalor.ginie.LogoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, its host here (a stand-in for an Android device): launches
 * LogoActivity as the launcher would, lets the screens run their course, opens each screen the app
 * starts, and prints the screen it reaches: the activity and the texts it shows. It does the host's
 * part only. System properties:
 *   ginie.server, ginie.port      where the member server runs (read by the app's Preference);
 *   ginie.saved=ID:PASSWORD       the sign-in an earlier session saved, with auto-login on;
 *   ginie.picture=FILE            attach the scanner stand-in showing this picture, with
 *   ginie.water=N, ginie.temperature=TENTHS   its readings (default 20 and 330);
 *   ginie.steps=a,b=text,...      the user's taps on views by id name, and text typed into them.
 * Run: mvn -q test -Dtest=StartApp [-D...]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	private static final long STEP_MILLIS = 50, QUIET_MILLIS = 3000, MAX_MILLIS = 60000;

	private final List<Activity> screens = new ArrayList<>();
	private CharSequence lastToast;

	@Test
	public void start() throws Exception {
		String saved = System.getProperty("ginie.saved");
		if (saved != null) {
			RuntimeEnvironment.getApplication().getSharedPreferences("com.brilalor.ginie", 0).edit()
					.putString("id", saved.substring(0, saved.indexOf(':')))
					.putString("passwd", saved.substring(saved.indexOf(':') + 1))
					.putBoolean("isauto", true).commit();
		}
		String picture = System.getProperty("ginie.picture");
		if (picture != null) {
			Scanner.attach(ImageIO.read(new File(picture)), Integer.getInteger("ginie.water", 20),
					Integer.getInteger("ginie.temperature", 330));
		}
		Gallery.install();
		// The device's task list: the app's first screen.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), LogoActivity.class);
		task.numRunning = 1;
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
		launch(new Intent(RuntimeEnvironment.getApplication(), LogoActivity.class));
		settle();
		String steps = System.getProperty("ginie.steps", "");
		for (String step : steps.isEmpty() ? new String[0] : steps.split(",")) {
			Activity screen = current();
			String name = step.contains("=") ? step.substring(0, step.indexOf('=')) : step;
			View view = screen.findViewById(screen.getResources().getIdentifier(name, "id", screen.getPackageName()));
			System.out.println("> " + step);
			if (view == null) {
				System.out.println("  (no view " + name + " on this screen)");
			} else if (step.contains("=")) {
				((EditText) view).setText(step.substring(step.indexOf('=') + 1));
			} else {
				view.performClick();
			}
			settle();
		}
	}

	private void launch(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		screens.add(Robolectric.buildActivity(screen, intent).setup().get());
	}

	/** The screen on top: the last one opened that has not finished. */
	private Activity current() {
		for (int i = screens.size() - 1; i >= 0; i--) {
			if (!screens.get(i).isFinishing()) {
				return screens.get(i);
			}
		}
		return screens.get(screens.size() - 1);
	}

	/** Runs the app until it has started no screen for a while, then prints the screen on top. */
	private void settle() throws Exception {
		long start = System.currentTimeMillis(), lastChange = start;
		while (System.currentTimeMillis() - lastChange < QUIET_MILLIS && System.currentTimeMillis() - start < MAX_MILLIS) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLIS));
			CharSequence toast = ShadowToast.getTextOfLatestToast();
			if (toast != null && toast != lastToast) {
				lastToast = toast;
				System.out.println("  toast: " + toast);
			}
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && next.getComponent() != null
					&& next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
				launch(next);
				lastChange = System.currentTimeMillis();
			} else if (next != null) {
				System.out.println("  started outside the app: " + next);
			}
			Thread.sleep(STEP_MILLIS);
		}
		Activity screen = current();
		System.out.println("screen: " + screen.getClass().getSimpleName() + (screen.isFinishing() ? " (closed)" : ""));
		print(screen.getWindow().getDecorView());
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText().toString().replace('\n', ' '));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
