package cn.intracircle.cnt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.support.v4.view.ViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start runner: runs the app under Robolectric from the manifest's launcher, or from SchemeActivity with
 * a link, through the steps in target/start/steps.txt (one a line), printing after each step the current
 * activity and its views and saving a PNG of the screen under target/start/. Started by ./start.sh, not by
 * the test run (its name matches no surefire pattern).
 *
 * Steps: type:ID=TEXT, sms:ID=PHONE (type the last SMS code the backend stand-in logged for PHONE), click:ID,
 * row:ID:N (click row N of a list), page:ID:N (show page N of a ViewPager), back, wait:SECONDS.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StartApp {

	private static final File DIR = new File("target/start");

	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final List<Intent> forResult = new ArrayList<>();
	private int shot = 0;

	@Test
	public void run() throws Exception {
		// the first window shown loads the graphics (seconds): a blank one takes that before the app's
		// first screen, whose timers (a splash ad's countdown) then run on the clock that the steps advance
		Robolectric.buildActivity(Activity.class).setup().pause().stop().destroy();
		ShadowChoreographer.setPaused(true);
		Application app = RuntimeEnvironment.getApplication();
		String link = System.getProperty("start.link", "");
		Intent first;
		if (link.isEmpty()) {
			first = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		} else {
			first = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
			first.setClassName(app, "com.sysato.me.ui.activity.SchemeActivity");
		}
		if (first == null) {
			System.out.println("START: the manifest names no launcher activity");
			return;
		}
		if (!launch(first, null)) {
			return;
		}
		settle(1);
		report("start");
		File steps = new File(DIR, "steps.txt");
		List<String> lines = steps.exists() ? Files.readAllLines(steps.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>();
		for (String step : lines) {
			step = step.trim();
			if (step.isEmpty()) {
				continue;
			}
			try {
				perform(step);
			} catch (RuntimeException e) {
				System.out.println("STEP FAILED: " + step + ": " + e);
			}
			settle(1);
			report(step);
			if (stack.isEmpty()) {
				System.out.println("START: no activity is left");
				return;
			}
		}
	}

	private Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Starts the activity an intent names; says plainly when its class is not built. */
	private boolean launch(Intent intent, Intent requestedBy) {
		Application app = RuntimeEnvironment.getApplication();
		ComponentName component = intent.getComponent();
		if (component == null) {
			ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
			if (info == null || info.activityInfo == null) {
				System.out.println("START: no activity in the manifest answers " + intent);
				return false;
			}
			component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
			intent = new Intent(intent).setComponent(component);
		}
		Class<? extends Activity> cls;
		try {
			cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			System.out.println("START: " + component.getClassName() + " is not yet built (it is out of the build)");
			return false;
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
		if (!stack.isEmpty()) {
			stack.get(stack.size() - 1).pause();
		}
		stack.add(controller);
		forResult.add(requestedBy);
		controller.setup();
		return true;
	}

	/** Runs the main looper and the app's background work for a while, then follows started and finished activities. */
	private void settle(double seconds) throws Exception {
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
			follow();
		} while (System.currentTimeMillis() < end && !stack.isEmpty());
	}

	private void follow() {
		List<Intent> requests = new ArrayList<>();
		if (!stack.isEmpty()) {
			ShadowActivity.IntentForResult forResult;
			while ((forResult = shadowOf(top()).getNextStartedActivityForResult()) != null) {
				if (forResult.requestCode >= 0) {
					requests.add(forResult.intent);
				}
			}
		}
		List<Intent> started = new ArrayList<>();
		Intent next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			started.add(0, next);
		}
		for (Intent intent : started) {
			boolean wantsResult = false;
			for (Intent r : requests) {
				wantsResult |= r == intent || r.filterEquals(intent);
			}
			launch(intent, wantsResult ? intent : null);
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> controller = stack.get(i);
			Activity activity = controller.get();
			if (activity.isFinishing() || activity.isDestroyed()) {
				Intent request = forResult.get(i);
				stack.remove(i);
				forResult.remove(i);
				if (!activity.isDestroyed()) {
					controller.pause().stop().destroy();
				}
				if (i > 0 && i == stack.size()) {
					ActivityController<? extends Activity> below = stack.get(i - 1);
					if (request != null) {
						shadowOf(below.get()).receiveResult(request, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
					}
					below.resume();
				}
			}
		}
	}

	private View find(String idName) {
		Activity activity = top();
		int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
		if (id == 0) {
			throw new IllegalArgumentException("no id named " + idName);
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		View view = null;
		if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
			view = findShown(dialog.getWindow().getDecorView(), id);
		}
		if (view == null) {
			view = findShown(activity.getWindow().getDecorView(), id);
		}
		if (view == null) {
			view = activity.getWindow().getDecorView().findViewById(id);
		}
		if (view == null) {
			throw new IllegalArgumentException("no view " + idName + " on " + activity.getClass().getSimpleName());
		}
		return view;
	}

	/** The first view with the id that is shown (pages of a pager may hold the same ids). */
	private static View findShown(View view, int id) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view.getId() == id) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = findShown(group.getChildAt(i), id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private void perform(String step) throws Exception {
		System.out.println("STEP: " + step);
		if (step.equals("back")) {
			top().onBackPressed();
		} else if (step.startsWith("wait:")) {
			settle(Double.parseDouble(step.substring(5)));
		} else if (step.startsWith("type:")) {
			String[] parts = step.substring(5).split("=", 2);
			((TextView) find(parts[0])).setText(parts.length > 1 ? parts[1] : "");
		} else if (step.startsWith("click:")) {
			View view = find(step.substring(6));
			if (!view.performClick()) {
				view.callOnClick();
			}
		} else if (step.startsWith("sms:")) {
			// types the last SMS code the backend stand-in wrote to its log for the phone number
			String[] parts = step.substring(4).split("=", 2);
			String code = BackendStandIn.lastSmsCode(parts[1]);
			if (code == null) {
				throw new IllegalStateException("the stand-in's log holds no SMS code for " + parts[1]);
			}
			((TextView) find(parts[0])).setText(code);
		} else if (step.startsWith("page:")) {
			String[] parts = step.substring(5).split(":");
			((ViewPager) find(parts[0])).setCurrentItem(Integer.parseInt(parts[1]), false);
		} else if (step.startsWith("row:")) {
			String[] parts = step.substring(4).split(":");
			AdapterView<?> list = (AdapterView<?>) find(parts[0]);
			int position = Integer.parseInt(parts[1]);
			View row = list.getChildAt(position - list.getFirstVisiblePosition());
			list.performItemClick(row, position, list.getItemIdAtPosition(position));
		} else {
			throw new IllegalArgumentException("unknown step");
		}
	}

	private void report(String step) throws Exception {
		Activity activity = top();
		if (activity == null) {
			return;
		}
		System.out.println("== after [" + step + "]: " + activity.getClass().getName());
		View root = activity.getWindow().getDecorView();
		print(root, 1);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
			System.out.println("  dialog:");
			print(dialog.getWindow().getDecorView(), 2);
		}
		DIR.mkdirs();
		File png = new File(DIR, String.format("step-%02d.png", shot++));
		if (root.getWidth() > 0 && root.getHeight() > 0) {
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("  screen: " + png.getPath());
		}
	}

	private void print(View view, int depth) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String name = "";
		if (view.getId() != View.NO_ID) {
			try {
				name = view.getResources().getResourceEntryName(view.getId());
			} catch (RuntimeException e) {
				name = "#" + view.getId();
			}
		}
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < depth; i++) {
			line.append("  ");
		}
		line.append(name.isEmpty() ? "-" : name).append(" ").append(view.getClass().getSimpleName());
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			line.append(" \"").append(((TextView) view).getText()).append("\"");
		}
		if (!name.isEmpty() || view instanceof TextView) {
			System.out.println(line);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), name.isEmpty() && !(view instanceof TextView) ? depth : depth + 1);
			}
		}
	}
}
