package stub;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, its host here (a stand-in for an Android device): launches
 * LogoActivity as the launcher would, lets the screens run their course, keeps the back stack as
 * Android does (a screen that opens pauses and stops the one below, a finished one is destroyed
 * and its result handed to the screen that started it for one), answers the device's camera and
 * gallery, and prints the screen it reaches: the activity, the texts it shows and those of an open
 * dialog. It does the host's part only. System properties:
 *   ginie.server, ginie.port      where the member server runs (read by the app's Preference);
 *   ginie.saved=ID:PASSWORD       the sign-in an earlier session saved, with auto-login on;
 *   ginie.picture=FILE            attach the scanner stand-in showing this picture, with
 *   ginie.water=N, ginie.temperature=TENTHS   its readings (default 20 and 330);
 *   ginie.photo=FILE              the picture the camera takes and the gallery hands out (without
 *                                 it both answer as a user backing out would);
 *   ginie.screen=NAME             the activity started by name instead of LogoActivity;
 *   ginie.steps=...               the user's steps, by view id name: a (tap), a=text (type),
 *                                 a~MILLIS (hold), a#N (tap row N of a list, child N of a layout),
 *                                 @TEXT (tap the open dialog's button or item showing TEXT), back.
 * Run: mvn -q test -Dtest=StartApp [-D...]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	private static final long STEP_MILLIS = 50, QUIET_MILLIS = 3000, MAX_MILLIS = 60000;

	/** A screen on the back stack, with the screen that started it for a result and its request code. */
	private static class Screen {
		final ActivityController<? extends Activity> controller;
		final Screen caller;
		final int requestCode;
		boolean stopped;

		Screen(ActivityController<? extends Activity> controller, Screen caller, int requestCode) {
			this.controller = controller;
			this.caller = caller;
			this.requestCode = requestCode;
		}

		Activity activity() {
			return controller.get();
		}
	}

	private final List<Screen> screens = new ArrayList<>();
	private Activity closed;
	private CharSequence lastToast;
	private File photo;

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
		String photoName = System.getProperty("ginie.photo");
		photo = photoName == null ? null : new File(photoName).getAbsoluteFile();
		Gallery.install();
		// The device's task list: the app's first screen.
		ComponentName first = new ComponentName(RuntimeEnvironment.getApplication(),
				"com.brilalor.ginie." + System.getProperty("ginie.screen", "LogoActivity"));
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = first;
		task.numRunning = 1;
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
		launch(new Intent().setComponent(first), -1);
		settle();
		String steps = System.getProperty("ginie.steps", "");
		for (String step : steps.isEmpty() ? new String[0] : steps.split(",")) {
			System.out.println("> " + step);
			if (top() == null) {
				System.out.println("  (the app has closed)");
				break;
			}
			step(step);
			settle();
		}
	}

	private void step(String step) {
		Dialog dialog = dialog();
		if (step.equals("back")) {
			for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
				KeyEvent key = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
				if (dialog != null) {
					dialog.dispatchKeyEvent(key);
				} else {
					top().activity().dispatchKeyEvent(key);
				}
			}
			return;
		}
		if (step.startsWith("@")) {
			View item = dialog == null ? null : withText(dialog.getWindow().getDecorView(), step.substring(1));
			if (item == null) {
				System.out.println("  (no dialog showing " + step.substring(1) + ")");
			} else {
				touch(item, STEP_MILLIS);
			}
			return;
		}
		String name = step.split("[=~#]")[0];
		Activity screen = top().activity();
		int id = screen.getResources().getIdentifier(name, "id", screen.getPackageName());
		View view = dialog == null ? null : dialog.findViewById(id);
		view = view != null ? view : screen.findViewById(id);
		String value = step.substring(name.length());
		if (view == null) {
			System.out.println("  (no view " + name + " on this screen)");
		} else if (value.startsWith("=")) {
			((EditText) view).setText(value.substring(1));
		} else if (value.startsWith("~")) {
			touch(view, Long.parseLong(value.substring(1)));
		} else if (value.startsWith("#")) {
			View row = row((ViewGroup) view, Integer.parseInt(value.substring(1)) - 1);
			if (row == null) {
				System.out.println("  (no row " + value.substring(1) + " in " + name + ")");
			} else {
				touch(row, STEP_MILLIS);
			}
		} else {
			touch(view, STEP_MILLIS);
		}
	}

	/** Child i of a layout, or row i of a list, scrolled into sight as a user would. */
	private static View row(ViewGroup group, int i) {
		if (!(group instanceof AdapterView)) {
			return group.getChildAt(i);
		}
		AdapterView<?> list = (AdapterView<?>) group;
		if (i < list.getFirstVisiblePosition() || i > list.getLastVisiblePosition()) {
			list.setSelection(i);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLIS));
		}
		return list.getChildAt(i - list.getFirstVisiblePosition());
	}

	/**
	 * A real touch on the middle of the view: down, then up after the given time. A list takes the
	 * touches of its rows, so a view in a list is touched through the list.
	 */
	private static void touch(View view, long holdMillis) {
		View target = view;
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f, targetX = x, targetY = y;
		for (View v = view; v.getParent() instanceof ViewGroup; v = (View) v.getParent()) {
			ViewGroup parent = (ViewGroup) v.getParent();
			x += v.getLeft() - parent.getScrollX();
			y += v.getTop() - parent.getScrollY();
			if (parent instanceof AdapterView || parent instanceof RecyclerView) {
				target = parent;
				targetX = x;
				targetY = y;
				break;
			}
		}
		long down = SystemClock.uptimeMillis();
		target.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, targetX, targetY, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
		target.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, targetX, targetY, 0));
	}

	/** The first view below root that shows the text, scrolling a list to the item first. */
	private static View withText(View root, String text) {
		for (View view : shown(root)) {
			if (view instanceof AdapterView) {
				Adapter adapter = ((AdapterView<?>) view).getAdapter();
				for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
					if (text.equals(String.valueOf(adapter.getItem(i)))) {
						row((ViewGroup) view, i);
					}
				}
			}
		}
		for (View view : shown(root)) {
			if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
				return view;
			}
		}
		return null;
	}

	/** The dialog open over the screen on top: the last one shown by it that still shows. */
	private Dialog dialog() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0 && top() != null; i--) {
			Context owner = dialogs.get(i).getContext();
			while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
				owner = ((ContextWrapper) owner).getBaseContext();
			}
			if (dialogs.get(i).isShowing() && owner == top().activity()) {
				return dialogs.get(i);
			}
		}
		return null;
	}

	/** The screen on top of the back stack, or null once the app has closed. */
	private Screen top() {
		return screens.isEmpty() ? null : screens.get(screens.size() - 1);
	}

	/** Opens a screen of the app over the one on top, which pauses and stops as on Android. */
	private void launch(Intent intent, int requestCode) throws ClassNotFoundException {
		Screen below = top();
		if (below != null && !below.stopped) {
			below.controller.pause();
		}
		Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		screens.add(new Screen(Robolectric.buildActivity(screen, intent).setup(), requestCode >= 0 ? below : null, requestCode));
		if (below != null && !below.stopped) {
			below.controller.stop();
			below.stopped = true;
		}
	}

	/**
	 * Destroys the screens that have finished, handing each one's result to the screen that started
	 * it for one, and brings back the screen that comes on top. Returns whether any closed.
	 */
	private boolean closeFinished() {
		boolean any = false;
		for (int i = screens.size() - 1; i >= 0; i--) {
			Screen screen = screens.get(i);
			if (!screen.activity().isFinishing()) {
				continue;
			}
			screens.remove(i);
			if (!screen.stopped) {
				screen.controller.pause();
			}
			Screen back = i == screens.size() ? top() : null;
			if (back != null && back.stopped) {
				back.controller.restart();
			}
			if (screen.caller != null && screens.contains(screen.caller)) {
				shadowOf(screen.caller.activity()).callOnActivityResult(screen.requestCode,
						shadowOf(screen.activity()).getResultCode(), shadowOf(screen.activity()).getResultIntent());
			}
			if (back != null && back.stopped) {
				back.controller.resume();
				back.stopped = false;
			}
			if (!screen.stopped) {
				screen.controller.stop();
			}
			screen.controller.destroy();
			closed = screen.activity();
			any = true;
		}
		return any;
	}

	/**
	 * The device's camera and gallery: the camera writes ginie.photo where the app asks, a pick
	 * hands out its content URI from the gallery; without the photo both answer RESULT_CANCELED.
	 * The screen that asked pauses and stops while they show, as on Android. Returns false for
	 * other screens outside the app.
	 */
	private boolean answer(Intent intent, int requestCode) throws Exception {
		Intent asked = Intent.ACTION_CHOOSER.equals(intent.getAction()) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
		boolean camera = MediaStore.ACTION_IMAGE_CAPTURE.equals(asked.getAction());
		if (requestCode < 0 || top() == null || !camera && !Intent.ACTION_GET_CONTENT.equals(asked.getAction())
				&& !Intent.ACTION_PICK.equals(asked.getAction())) {
			return false;
		}
		int result = Activity.RESULT_CANCELED;
		Intent data = null;
		if (photo != null && camera) {
			Uri output = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(output)) {
				BitmapFactory.decodeFile(photo.getPath()).compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
			result = Activity.RESULT_OK;
		} else if (photo != null) {
			data = new Intent().setData(Gallery.add(photo));
			result = Activity.RESULT_OK;
		}
		System.out.println("  " + (camera ? "camera" : "gallery") + ": " + (photo != null ? photo.getName() : "backed out"));
		Screen caller = top();
		caller.controller.pause().stop().restart();
		shadowOf(caller.activity()).callOnActivityResult(requestCode, result, data);
		caller.controller.resume();
		return true;
	}

	/** Runs the app until it has started or closed no screen for a while, then prints the screen on top. */
	private void settle() throws Exception {
		long start = System.currentTimeMillis(), lastChange = start;
		while (System.currentTimeMillis() - lastChange < QUIET_MILLIS && System.currentTimeMillis() - start < MAX_MILLIS) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLIS));
			CharSequence toast = ShadowToast.getTextOfLatestToast();
			if (toast != null && toast != lastToast) {
				lastToast = toast;
				System.out.println("  toast: " + toast);
			}
			// The screens started since the last look, oldest first.
			List<IntentForResult> started = new ArrayList<>();
			Activity any = top() != null ? top().activity() : closed;
			for (IntentForResult next; (next = shadowOf(any).getNextStartedActivityForResult()) != null; ) {
				started.add(0, next);
			}
			for (IntentForResult next : started) {
				if (next.intent.getComponent() != null
						&& next.intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
					launch(next.intent, next.requestCode);
				} else if (!answer(next.intent, next.requestCode)) {
					System.out.println("  started outside the app: " + next.intent);
				}
				lastChange = System.currentTimeMillis();
			}
			if (closeFinished()) {
				lastChange = System.currentTimeMillis();
			}
			Thread.sleep(STEP_MILLIS);
		}
		Activity screen = top() != null ? top().activity() : closed;
		System.out.println("screen: " + screen.getClass().getSimpleName() + (top() == null ? " (closed)" : ""));
		print(screen.getWindow().getDecorView());
		Dialog dialog = dialog();
		if (dialog != null) {
			System.out.println("dialog:");
			print(dialog.getWindow().getDecorView());
		}
	}

	/** The views below root that show, root first. */
	private static List<View> shown(View root) {
		List<View> views = new ArrayList<>();
		if (root.getVisibility() == View.VISIBLE) {
			views.add(root);
			for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
				views.addAll(shown(((ViewGroup) root).getChildAt(i)));
			}
		}
		return views;
	}

	/** Prints the texts below root, and the size of each picture an image view shows. */
	private static void print(View root) {
		for (View view : shown(root)) {
			if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
				System.out.println("  " + ((TextView) view).getText().toString().replace('\n', ' '));
			} else if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable
					&& ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap() != null) {
				Bitmap picture = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
				System.out.println("  picture " + (view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId()) + " ")
						+ picture.getWidth() + "x" + picture.getHeight());
			}
		}
	}
}
