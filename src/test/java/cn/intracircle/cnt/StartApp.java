/*
 * Runs the app under Robolectric as one long test. run builds the first activity, then reads steps
 * from a text file. After each step it settles: it idles the main looper, runs started services,
 * follows activities that started or finished, and gives surfaces. It then reports the screen as a
 * view tree and a PNG. Activities live in a stack of controllers that only launch and follow
 * change. Steps find views through windows(), which searches a shown popup, then a dialog, then
 * the top activity. The nested shadows replace the microphone and the download service.
 */
package cn.intracircle.cnt;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import android.support.v4.view.ViewPager;

import com.sysato.me.util.PinyinUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The start runner: runs the app under Robolectric from the manifest's launcher, or from SchemeActivity with
 * a link, through the steps in target/start/steps.txt (one a line), printing after each step the current
 * activity and its views and saving a PNG of the screen under target/start/. Started by ./start.sh, not by
 * the test run (its name matches no surefire pattern).
 *
 * Steps: type:ID=TEXT, sms:ID=PHONE (type the last SMS code the backend stand-in logged for PHONE), click:ID,
 * click:ID:N (the N-th shown view inside ID that takes a click),
 * text:TEXT (click the shown view with that text, or its nearest clickable parent), tap:TEXT (a finger on the
 * place where that text is shown, even under a view that takes touches: the uppermost view there takes the touch,
 * as an ad does), until:TEXT (let the app run until that text is shown), row:ID:N (a finger on row N
 * of a list), long:ID:N and long:ID (a long press on a row or a view), hold:ID:SECONDS (a finger pressed on the
 * view for that long, then lifted: hold-to-talk), page:ID:N (show page N of a ViewPager),
 * push:JSON (a GeTui push payload), link:URL (a link opened elsewhere on the device), back, wait:SECONDS.
 *
 * The device it stands for, from system properties set by ./start.sh: start.gallery (a folder whose pictures the
 * MediaStore holds), start.contacts (NAME=PHONE;... the contacts provider holds), camera.frame.file (what the
 * camera stand-in sees; scan screens get their surface) and location.* (the Baidu stand-in's place). A contact's sort
 * key is its name's pinyin, as on a device set to Chinese. Its download
 * service (Downloads) fetches what the app enqueues.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = { StartApp.Microphone.class, StartApp.Downloads.class })
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StartApp {

	// Folder for screenshots and default downloads, and where steps.txt is read from.
	private static final File DIR = new File("target/start");

	// The activity back stack, bottom first. top() is its last entry.
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/** Activities that finished in onCreate: never started, so they are only destroyed. */
	private final List<Activity> createdOnly = new ArrayList<>();
	// Parallel to stack: at each index, the intent that asked for that activity's result, or null.
	private final List<Intent> forResult = new ArrayList<>();
	/** The request code each screen's start for a result was given (like starts from two screens look alike). */
	private final Map<Intent, Integer> requestCodes = new IdentityHashMap<>();
	// Number of the next screenshot, so the files are step-00.png, step-01.png and so on, in
	// report order.
	private int shot = 0;
	// The toast printed last, so report prints each toast only once.
	private Toast lastToast;
	// Keyed by service class name, in creation order. Each service is built once and kept for all
	// later starts.
	private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	// Counts across all services, so every startCommand gets a new start id.
	private int startId = 0;
	// Surface views that have already been given a surface, compared by identity, so the callbacks
	// fire only once per view.
	private final Map<SurfaceView, Boolean> surfaces = new IdentityHashMap<>();

	@Test
	public void run() throws Exception {
		// the first window shown loads the graphics (seconds): a blank one takes that before the app's
		// first screen, whose timers (a splash ad's countdown) then run on the clock that the steps advance
		Robolectric.buildActivity(Activity.class).setup().pause().stop().destroy();
		// With the choreographer paused, frame callbacks follow the main looper's clock, which
		// settle moves forward.
		ShadowChoreographer.setPaused(true);
		// Robolectric lists the services bound among the started ones: those the application bound while it
		// started are not run as started services
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
			// Empties the queue without running anything, so runServices later sees only services
			// started after this point.
			continue;
		}
		Application app = RuntimeEnvironment.getApplication();
		// An empty start.link means a normal start from the launcher intent.
		String link = System.getProperty("start.link", "");
		Intent first;
		if (link.isEmpty()) {
			first = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		} else {
			first = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
			// Naming the class skips intent resolution, so the link always goes to SchemeActivity.
			first.setClassName(app, "com.sysato.me.ui.activity.SchemeActivity");
		}
		if (first == null) {
			System.out.println("START: the manifest names no launcher activity");
			return;
		}
		// device and downloads run before launch, so the first activity's onCreate already sees
		// the providers, the storage and the download package.
		device();
		downloads();
		if (!launch(first, null)) {
			return;
		}
		// One second lets the first screen and its first requests run before the start report.
		settle(1);
		report("start");
		File steps = new File(DIR, "steps.txt");
		// Without steps.txt, the run ends after the start report.
		List<String> lines = steps.exists() ? Files.readAllLines(steps.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>();
		for (String step : lines) {
			step = step.trim();
			if (step.isEmpty()) {
				continue;
			}
			System.out.println("STEP: " + step);
			try {
				// a step whose view is not there yet waits for it (at most 20 seconds), as a person waits for
				// the screen: a splash ad holds the welcome screen for its countdown
				for (int waited = 0;; waited++) {
					try {
						perform(step);
						break;
					} catch (IllegalArgumentException e) {
						String m = String.valueOf(e.getMessage());
						// Any other message, or the 101st failure (100 retries of 0.2 s, about 20
						// s), ends the retries and goes to the outer catch.
						if (waited >= 100 || !m.startsWith("no shown view ")) {
							throw e;
						}
						settle(0.2);
					}
				}
			} catch (RuntimeException e) {
				System.out.println("STEP FAILED: " + step + ": " + e);
				// A failed step is reported and the run goes on to the next one. Only unexpected
				// errors print a stack trace, as argument errors carry their own message.
				if (!(e instanceof IllegalArgumentException)) {
					e.printStackTrace(System.out);
				}
			}
			try {
				settle(1);
			} catch (RuntimeException e) {
				// what would stop the app on a device ends the run
				System.out.println("APP CRASHED after " + step + ":");
				e.printStackTrace(System.out);
				return;
			}
			report(step);
			// follow removes activities that finished, so an empty stack means the last one is
			// gone.
			if (stack.isEmpty()) {
				System.out.println("START: no activity is left");
				return;
			}
		}
	}

	private Activity top() {
		// Null when the stack is empty. find and perform call methods on the result without
		// checking it.
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Starts the activity an intent names; says plainly when its class is not built. */
	private boolean launch(Intent intent, Intent requestedBy) {
		Application app = RuntimeEnvironment.getApplication();
		ComponentName component = intent.getComponent();
		// An implicit intent is resolved through the package manager. A copy gets the component
		// that was found, so the caller's intent is left unchanged.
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
			// A class absent from the build is reported and the intent is dropped, instead of
			// failing the run.
			cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			System.out.println("START: " + component.getClassName() + " is not yet built (it is out of the build)");
			return false;
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
		if (!stack.isEmpty()) {
			// The activity below is only paused, not stopped, so follow needs just resume() when
			// it is back on top.
			stack.get(stack.size() - 1).pause();
		}
		stack.add(controller);
		// Added together with the controller, so stack and forResult keep the same indexes.
		forResult.add(requestedBy);
		// as on a device, an activity that finishes in onCreate is neither started nor resumed
		controller.create();
		if (controller.get().isFinishing()) {
			// Such an activity stays in the stack until follow sees it finishing and destroys it,
			// without pause or stop.
			createdOnly.add(controller.get());
		} else {
			controller.start().postCreate(null).resume().visible();
		}
		return true;
	}

	/** Runs the main looper and the app's background work for a while, then follows started and finished activities. */
	private void settle(double seconds) throws Exception {
		// End time by the wall clock. Each round moves the looper clock 100 ms and sleeps 50 ms of
		// real time, so background threads get time too.
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		// The body runs at least once, so settle(0) still idles and follows once. The loop also
		// ends early when no activity is left.
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
			follow();
			giveSurfaces();
		} while (System.currentTimeMillis() < end && !stack.isEmpty());
	}

	private void follow() {
		// Services run first, so activities they start are among those picked up below.
		runServices();
		List<Intent> requests = new ArrayList<>();
		if (!stack.isEmpty()) {
			ShadowActivity.IntentForResult forResult;
			while ((forResult = shadowOf(top()).getNextStartedActivityForResult()) != null) {
				// A negative request code marks a plain start, not a request for a result, so it
				// is left out.
				if (forResult.requestCode >= 0) {
					requests.add(forResult.intent);
					requestCodes.put(forResult.intent, forResult.requestCode);
				}
			}
		}
		List<Intent> started = new ArrayList<>();
		Intent next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			// Inserting at the front reverses the order in which the shadow hands the intents out,
			// and launch runs them in that reversed order.
			started.add(0, next);
		}
		for (Intent intent : started) {
			Intent request = null;
			for (Intent r : requests) {
				// Keeps the first request that is the same object or equal under filterEquals,
				// which ignores extras.
				request = request == null && (r == intent || r.filterEquals(intent)) ? r : request;
			}
			launch(intent, request);
		}
		// Walks from the top down, so removing index i never shifts an entry not yet visited.
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> controller = stack.get(i);
			Activity activity = controller.get();
			if (activity.isFinishing() || activity.isDestroyed()) {
				Intent request = forResult.get(i);
				stack.remove(i);
				forResult.remove(i);
				// An activity that finished in onCreate was never started, so it only gets
				// destroy. Others get pause and stop first. One that is already destroyed is only
				// removed.
				if (!activity.isDestroyed() && createdOnly.remove(activity)) {
					controller.destroy();
				} else if (!activity.isDestroyed()) {
					controller.pause().stop().destroy();
				}
				// After removal, i == stack.size() only if the removed activity was the top.
				// Removing index 2 from a stack of 3 leaves size 2, so the activity at index 1
				// gets the result and resumes.
				if (i > 0 && i == stack.size()) {
					ActivityController<? extends Activity> below = stack.get(i - 1);
					if (request != null) {
						// The request code is removed from the map, so each entry is used once.
						// The result code and data are what the finished activity set.
						shadowOf(below.get()).callOnActivityResult(requestCodes.remove(request), shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
					}
					below.resume();
				}
			}
		}
		// a screen started while another finished (from onActivityResult) is followed too
		if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null) {
			// Repeats the whole pass for activities started from onActivityResult or resume above.
			follow();
		}
	}

	private View find(String idName) {
		Activity activity = top();
		int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
		// getIdentifier returns 0 for an unknown name. The message here does not start with "no
		// shown view", so the step fails at once instead of waiting.
		if (id == 0) {
			throw new IllegalArgumentException("no id named " + idName);
		}
		View view = null;
		for (View root : windows()) {
			// Keeps the first hit in window order, so a view in a popup or dialog wins over the
			// activity's.
			view = view == null ? findShown(root, id) : view;
		}
		if (view == null) {
			throw new IllegalArgumentException("no shown view " + idName + " on " + activity.getClass().getSimpleName());
		}
		// A view that was found still counts as not shown while something that takes touches
		// covers its centre, so the step retries.
		return uncovered(view, idName + " on " + activity.getClass().getSimpleName());
	}

	/** The view, unless another that takes touches covers it: then no shown view (a step waits for it). */
	private static View uncovered(View view, String what) {
		View cover = coveredBy(view);
		if (cover != null) {
			throw new IllegalArgumentException("no shown view " + what + ": covered by " + cover.getClass().getSimpleName());
		}
		return view;
	}

	/** A view drawn above the given one in its window that covers its middle and takes touches (a guide's mask), or null. */
	private static View coveredBy(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// Only the centre point is tested. A view at (40, 100) sized 200 by 80 is tested at (140,
		// 140).
		int x = at[0] + view.getWidth() / 2;
		int y = at[1] + view.getHeight() / 2;
		// Climbs through every ancestor. At each level, only siblings after the current child are
		// checked, since later children are drawn over earlier ones.
		for (View child = view; child.getParent() instanceof ViewGroup; child = (View) child.getParent()) {
			ViewGroup parent = (ViewGroup) child.getParent();
			for (int i = parent.indexOfChild(child) + 1; i < parent.getChildCount(); i++) {
				View above = parent.getChildAt(i);
				above.getLocationInWindow(at);
				// A cover must be visible and clickable, or have a click listener. A visible view
				// with neither, such as a plain image, does not count.
				if (above.getVisibility() == View.VISIBLE && (above.isClickable() || above.hasOnClickListeners())
						&& x >= at[0] && x < at[0] + above.getWidth() && y >= at[1] && y < at[1] + above.getHeight()) {
					return above;
				}
			}
		}
		return null;
	}

	/** The first view with the id that is shown (pages of a pager may hold the same ids). */
	private static View findShown(View view, int id) {
		// A view that is not VISIBLE hides its whole subtree, so the search stops there.
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view.getId() == id) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// Depth-first in child order, returning the first match.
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
		if (step.equals("back")) {
			top().onBackPressed();
		} else if (step.startsWith("wait:")) {
			settle(Double.parseDouble(step.substring(5)));
		} else if (step.startsWith("type:")) {
			// split with limit 2 keeps any further '=' in the text. "type:ID" with no '=' clears
			// the field.
			String[] parts = step.substring(5).split("=", 2);
			// a finger puts the caret in the field first: it takes the focus (screens save a field when it loses it)
			find(parts[0]).requestFocus();
			((TextView) find(parts[0])).setText(parts.length > 1 ? parts[1] : "");
		} else if (step.startsWith("click:")) {
			// "click:grid:3" clicks the fourth entry, since N counts from 0 over clickables in
			// tree order.
			String[] parts = step.substring(6).split(":");
			View view = find(parts[0]);
			if (parts.length > 1) {
				// the N-th shown view inside that takes a click (a picture slot, a cell with no id or text)
				List<View> clickable = clickables(view, new ArrayList<View>());
				click(clickable.get(Integer.parseInt(parts[1])));
			} else if (!enabled(view, parts[0]).performClick()) {
				view.callOnClick();
			}
		} else if (step.startsWith("sms:")) {
			// types the last SMS code the backend stand-in wrote to its log for the phone number
			String[] parts = step.substring(4).split("=", 2);
			// The phone number after '=' is required. Without it, an
			// ArrayIndexOutOfBoundsException is reported as a failed step.
			String code = BackendStandIn.lastSmsCode(parts[1]);
			if (code == null) {
				throw new IllegalStateException("the stand-in's log holds no SMS code for " + parts[1]);
			}
			((TextView) find(parts[0])).setText(code);
		} else if (step.startsWith("page:")) {
			String[] parts = step.substring(5).split(":");
			((ViewPager) find(parts[0])).setCurrentItem(Integer.parseInt(parts[1]), false);
		} else if (step.startsWith("row:")) {
			// a finger on the row: the row's own click listener when it has one, else the list's item click
			String[] parts = step.substring(4).split(":");
			// list() returns null when no AdapterView is inside, and the checks below then throw a
			// NullPointerException that fails the step.
			AdapterView<?> list = list(find(parts[0]));
			int position = Integer.parseInt(parts[1]);
			View row = row(list, position);
			// a disabled row (or list) takes no finger
			if (row != null && row.hasOnClickListeners() ? !row.isEnabled() : !list.isEnabled()
					|| list.getAdapter() instanceof ListAdapter && !((ListAdapter) list.getAdapter()).isEnabled(position)) {
				throw new IllegalArgumentException("no shown view row " + position + " of " + parts[0] + ": not enabled");
			}
			// Falls back to the list's item click when no row is laid out, the row has no
			// listener, or its click was not handled.
			if (row == null || !row.hasOnClickListeners() || !row.performClick()) {
				list.performItemClick(row, position, list.getItemIdAtPosition(position));
			}
		} else if (step.startsWith("long:")) {
			String[] parts = step.substring(5).split(":");
			View view = find(parts[0]);
			// "long:ID" long-presses the view. "long:ID:N" long-presses row N and falls back to
			// the list's item-long-click listener.
			if (parts.length == 1) {
				view.performLongClick();
			} else {
				AdapterView<?> list = list(view);
				int position = Integer.parseInt(parts[1]);
				View row = row(list, position);
				// The listener is called directly, with a null row when the row could not be laid
				// out.
				if ((row == null || !row.isLongClickable() || !row.performLongClick()) && list.getOnItemLongClickListener() != null) {
					list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
				}
			}
		} else if (step.startsWith("hold:")) {
			// a finger pressed on the view, held while the time passes, then lifted
			String[] parts = step.substring(5).split(":");
			View view = find(parts[0]);
			long down = SystemClock.uptimeMillis();
			// The point (1, 1) is in the view's own coordinates, near its top-left corner. The up
			// event reuses this down time, so both belong to one press.
			view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
			// Settling in between lets the app's timers for the held press run. hold:talk:3 keeps
			// the finger down for about 3 s.
			settle(Double.parseDouble(parts[1]));
			view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
		} else if (step.startsWith("text:")) {
			// text: needs an uncovered match and clicks it or its nearest clickable parent. tap:
			// below touches the spot even when the text is covered.
			click(findText(step.substring(5), true));
		} else if (step.startsWith("tap:")) {
			tap(findText(step.substring(4), false));
		} else if (step.startsWith("until:")) {
			// lets the app run until the text is shown (at most 30 seconds)
			for (int i = 0; i < 150 && !stack.isEmpty(); i++) {
				try {
					findText(step.substring(6), false);
					break;
				} catch (IllegalArgumentException e) {
					settle(0.2);
				}
			}
		} else if (step.startsWith("link:")) {
			// a link opened elsewhere on the device (a browser, a message) goes to the screen the manifest names for it
			launch(new Intent(Intent.ACTION_VIEW, Uri.parse(step.substring(5))), null);
		} else if (step.startsWith("push:")) {
			// what the GeTui service hands the app for a pushed message
			Application app = RuntimeEnvironment.getApplication();
			// The action is built from the package name, and the broadcast is limited to the app's
			// own package.
			Intent push = new Intent("com.igexin.sdk.action." + app.getPackageName()).setPackage(app.getPackageName());
			push.putExtra("action", 10001);
			push.putExtra("payload", step.substring(5).getBytes(StandardCharsets.UTF_8));
			app.sendBroadcast(push);
		} else {
			// An unknown step's message does not start with "no shown view", so it fails at once
			// without retries.
			throw new IllegalArgumentException("unknown step");
		}
	}

	/** The services the app started run: each is created once, each start is delivered to it. */
	private void runServices() {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			// Intents without a component are taken off the queue and dropped.
			if (intent.getComponent() == null) {
				continue;
			}
			String name = intent.getComponent().getClassName();
			try {
				ServiceController<? extends Service> service = services.get(name);
				if (service == null) {
					service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
					services.put(name, service);
				}
				// withIntent replaces the controller's intent, so onStartCommand gets this start's
				// intent, with flags 0 and a new start id.
				service.withIntent(intent).startCommand(0, ++startId);
			} catch (ClassNotFoundException e) {
				System.out.println("START: " + name + " is not yet built (it is out of the build)");
			} catch (RuntimeException e) {
				// A service that throws is reported and the next queued start still runs, so one
				// failing service does not end the run.
				System.out.println("START: service " + name + " failed: " + e);
			}
		}
	}

	/** A finger on the place where the text is shown: the touch goes to the uppermost view there. */
	private static void tap(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// Centre of the view in window coordinates: a view at (40, 100) sized 200 by 80 gives
		// (140.0, 140.0). Dispatching from the root lets the view uppermost at that point take the
		// touch.
		float x = at[0] + view.getWidth() / 2f;
		float y = at[1] + view.getHeight() / 2f;
		View root = view.getRootView();
		long now = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// The up comes 100 ms after the down, short of a long press, so it reads as a tap.
		root.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** The list the view is, or the first list inside it (a pull-to-refresh or sticky-header list wraps one). */
	private static AdapterView<?> list(View view) {
		if (view instanceof AdapterView || !(view instanceof ViewGroup)) {
			return (AdapterView<?>) view;
		}
		ViewGroup group = (ViewGroup) view;
		// Depth-first: the first child that is a list, or holds one, wins.
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof AdapterView || child instanceof ViewGroup && list(child) != null) {
				return list(child);
			}
		}
		return null;
	}

	/** Row N of the list, scrolled into view when it is not laid out. */
	private View row(AdapterView<?> list, int position) {
		// Row views exist only for laid-out positions. The child index is the position minus the
		// first visible one, so row 12 with row 10 first visible is child 2. An index out of range
		// gives null.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		if (row == null) {
			// setSelection scrolls the list so the row is laid out on the next idle. The row can
			// still be null afterwards.
			list.setSelection(position);
			shadowOf(Looper.getMainLooper()).idle();
			row = list.getChildAt(position - list.getFirstVisiblePosition());
		}
		return row;
	}

	/** A click on the view, or on its nearest parent that takes one (a list row: the list's item click). */
	private static void click(View view) {
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			// A clickable view sitting directly in a list is clicked only if it has a listener.
			// Otherwise the branch below uses the list's item click for it.
			if (v.hasOnClickListeners() || (v.isClickable() && !(v.getParent() instanceof AdapterView))) {
				enabled(v, v.getClass().getSimpleName()).performClick();
				return;
			}
			if (v.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				enabled(list, list.getClass().getSimpleName());
				// getPositionForView gives the row's adapter position, including the offset of the
				// first visible row.
				int position = list.getPositionForView(v);
				list.performItemClick(v, position, list.getItemIdAtPosition(position));
				return;
			}
		}
		// With no clickable ancestor, the original view is clicked anyway, and it still throws
		// when that view is disabled.
		enabled(view, view.getClass().getSimpleName()).performClick();
	}

	/** The view, unless it is not enabled: a finger presses nothing there, so a step waits for it as for a hidden one. */
	private static View enabled(View view, String what) {
		if (!view.isEnabled()) {
			throw new IllegalArgumentException("no shown view " + what + ": not enabled");
		}
		return view;
	}

	private static List<View> clickables(View view, List<View> found) {
		if (view.getVisibility() == View.VISIBLE && view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View child = group.getChildAt(i);
				// A visible child counts when it takes clicks, and every visible child of a list
				// counts as a row. Counted children are not searched further; the others are
				// searched for nested clickables.
				if (child.getVisibility() == View.VISIBLE && (child.hasOnClickListeners() || child.isClickable() || group instanceof AdapterView)) {
					found.add(child);
				} else {
					clickables(child, found);
				}
			}
		}
		return found;
	}

	/** The windows a person sees, the uppermost first: a popup window, a dialog, the activity. */
	private List<View> windows() {
		List<View> roots = new ArrayList<>();
		PopupWindow popup = shownPopup();
		if (popup != null) {
			roots.add(popup.getContentView());
		}
		Dialog dialog = shownDialog();
		if (dialog != null) {
			roots.add(dialog.getWindow().getDecorView());
		}
		// The activity window always comes last, so it is searched only after any popup and
		// dialog.
		roots.add(top().getWindow().getDecorView());
		return roots;
	}

	/** The latest dialog while it shows over the screen on top (one of a screen below is hidden with it). */
	private Dialog shownDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only the latest dialog is considered. An older dialog still showing under it is not
		// searched.
		return dialog != null && dialog.isShowing() && dialog.getWindow() != null && onTop(dialog.getContext()) ? dialog : null;
	}

	private PopupWindow shownPopup() {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return popup != null && popup.isShowing() && popup.getContentView() != null && onTop(popup.getContentView().getContext()) ? popup : null;
	}

	/** Whether the context belongs to the screen on top (or to no screen). */
	private boolean onTop(android.content.Context context) {
		// Unwraps ContextWrapper layers, such as a theme wrapper around an activity. An
		// application context unwraps to a non-activity and so counts as on top.
		while (context instanceof android.content.ContextWrapper && !(context instanceof Activity)) {
			context = ((android.content.ContextWrapper) context).getBaseContext();
		}
		return !(context instanceof Activity) || context == top();
	}

	/**
	 * The shown text view whose text is the given one (else that contains it), in the uppermost window that has one;
	 * to be pressed, only when no view above it takes touches.
	 */
	private View findText(String text, boolean pressed) {
		// Exact matches in every window are tried before any substring match, so "OK" finds a
		// button reading exactly "OK" before a label that only contains it.
		for (boolean whole : new boolean[] { true, false }) {
			for (View root : windows()) {
				View found = findText(root, text, whole);
				if (found != null) {
					return pressed ? uncovered(found, "with the text " + text) : found;
				}
			}
		}
		throw new IllegalArgumentException("no shown view with the text " + text);
	}

	private static View findText(View view, String text, boolean whole) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView) {
			// The shown text is trimmed of leading and trailing spaces before the compare; the
			// text asked for is not.
			String shown = ((TextView) view).getText().toString().trim();
			if (whole ? shown.equals(text) : shown.contains(text)) {
				return view;
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// Children are visited from last to first, so the one drawn uppermost in a group is
			// found first.
			for (int i = group.getChildCount() - 1; i >= 0; i--) {
				View found = findText(group.getChildAt(i), text, whole);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** A scan screen's SurfaceView gets its surface as on a device, once it is shown. */
	private void giveSurfaces() {
		if (stack.isEmpty()) {
			return;
		}
		for (SurfaceView view : surfaceViews(top().getWindow().getDecorView(), new ArrayList<SurfaceView>())) {
			// on a device the surface comes once the view is laid out
			if (view.getWidth() > 0 && surfaces.put(view, Boolean.TRUE) == null) {
				SurfaceHolder holder = view.getHolder();
				ShadowSurfaceView.FakeSurfaceHolder fake = ((ShadowSurfaceView) org.robolectric.shadow.api.Shadow.extract(view)).getFakeSurfaceHolder();
				// Iterates over a copy, so a callback may add or remove callbacks while it is
				// being called.
				for (SurfaceHolder.Callback callback : new ArrayList<>(fake.getCallbacks())) {
					callback.surfaceCreated(holder);
					// Reports a fixed RGBA_8888 format with the view's current size.
					callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
				}
			}
		}
	}

	private static List<SurfaceView> surfaceViews(View view, List<SurfaceView> found) {
		// Hidden subtrees are skipped, so a hidden scan view gets no surface until it is shown.
		if (view.getVisibility() != View.VISIBLE) {
			return found;
		}
		if (view instanceof SurfaceView) {
			found.add((SurfaceView) view);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				surfaceViews(group.getChildAt(i), found);
			}
		}
		return found;
	}

	/** The device's speaker, and its pictures and contacts as its media and contacts providers would answer them. */
	private static void device() {
		// its speaker plays any sound it is given, a second long
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				// Every source reports a 1000 ms duration and no preparation delay.
				return new ShadowMediaPlayer.MediaInfo(1000, 0);
			}
		});
		// its storage card is in and has room (voice recordings are refused without one), and holds the app's
		// external files, as a device's does (the ad SDK's FileProvider shares its downloads from there)
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		holdsAppFiles();
		// Registers total, free and available block counts, with half the blocks free and
		// available.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
		// the normal permissions the manifest asks for are granted at install
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
				Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.VIBRATE);
		// its network: a mobile one, or Wi-Fi when start.network is wifi
		if ("wifi".equals(System.getProperty("start.network"))) {
			ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
			shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		}
		String gallery = System.getProperty("start.gallery", "");
		if (!gallery.isEmpty()) {
			DeviceProvider media = new DeviceProvider();
			File[] files = new File(gallery).listFiles();
			if (files != null) {
				// Sorting fixes the _id order: the first image in name order gets _id 1.
				Arrays.sort(files);
				for (File f : files) {
					// The extension match ignores case, so "IMG.JPG" and "a.webp" are added but
					// "notes.txt" is not.
					if (f.isFile() && f.getName().matches("(?i).*\\.(png|jpe?g|gif|bmp|webp)")) {
						// date_added is lastModified in seconds. _id is the row count plus one, so
						// ids run 1, 2, 3.
						media.add("_id", media.rows.size() + 1, "_data", f.getAbsolutePath(), "_display_name", f.getName(),
								"mime_type", "image/*", "date_added", f.lastModified() / 1000);
					}
				}
			}
			// Registered under the "media" authority, so every MediaStore URI reaches this one
			// provider, whatever its path.
			ShadowContentResolver.registerProviderInternal("media", media);
		}
		String contacts = System.getProperty("start.contacts", "");
		if (!contacts.isEmpty()) {
			DeviceProvider people = new DeviceProvider();
			for (String contact : contacts.split(";")) {
				// "A=1;B=2" gives two rows with _id and contact_id 1 and 2. An entry without '='
				// is skipped.
				String[] parts = contact.split("=", 2);
				if (parts.length == 2) {
					// sort_key lets DeviceProvider.query order the contacts when it is asked to
					// sort by that column.
					people.add("_id", people.rows.size() + 1, "contact_id", people.rows.size() + 1, "display_name", parts[0],
							"sort_key", PinyinUtils.toPinyin(parts[0]), "data1", parts[1]);
				}
			}
			ShadowContentResolver.registerProviderInternal("com.android.contacts", people);
		}
	}

	/** The external storage is the folder that holds the app's external files (Android/...), as on a device. */
	public static void holdsAppFiles() {
		File external = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
		// Climbs from the app's external files folder up to the "Android" folder and uses its
		// parent, so X/Android/data/pkg/files becomes X.
		while (!external.getName().equals("Android")) {
			external = external.getParentFile();
		}
		ShadowEnvironment.setExternalStorageDirectory(external.getParentFile().toPath());
	}

	/** A provider of the device that answers queries from its rows, with the columns asked. */
	public static class DeviceProvider extends ContentProvider {
		/**
		 * Each row is a column map in insertion order. The first row's keys give the default
		 * projection and the columns that can be sorted on.
		 */
		final List<Map<String, Object>> rows = new ArrayList<>();

		/**
		 * The arguments alternate column name and value. An odd count throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public void add(Object... pairs) {
			Map<String, Object> row = new LinkedHashMap<>();
			for (int i = 0; i < pairs.length; i += 2) {
				row.put((String) pairs[i], pairs[i + 1]);
			}
			rows.add(row);
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			if (projection == null) {
				// With no projection asked, the cursor uses the first row's columns, or just _id
				// when there are no rows.
				projection = rows.isEmpty() ? new String[] { "_id" } : rows.get(0).keySet().toArray(new String[0]);
			}
			MatrixCursor cursor = new MatrixCursor(projection);
			List<Map<String, Object>> sorted = new ArrayList<>(rows);
			// Sorts only when the sort string is exactly a column of the first row, such as
			// "sort_key"; "sort_key ASC" leaves insertion order. The selection is always ignored.
			// Values are compared as strings, so _id 10 sorts before 2.
			if (sort != null && !rows.isEmpty() && rows.get(0).containsKey(sort)) {
				final String column = sort;
				Collections.sort(sorted, new Comparator<Map<String, Object>>() {
					@Override
					public int compare(Map<String, Object> a, Map<String, Object> b) {
						return String.valueOf(a.get(column)).compareTo(String.valueOf(b.get(column)));
					}
				});
			}
			for (Map<String, Object> row : sorted) {
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					// A column that a row lacks comes out as null in the cursor.
					values[i] = row.get(projection[i]);
				}
				cursor.addRow(values);
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The provider is read-only: insert, delete and update change nothing.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The device has its download provider (enabled), so the app may hand it downloads: see Downloads. */
	private static void downloads() {
		PackageInfo provider = new PackageInfo();
		provider.packageName = "com.android.providers.downloads";
		provider.applicationInfo = new android.content.pm.ApplicationInfo();
		provider.applicationInfo.packageName = provider.packageName;
		provider.applicationInfo.enabled = true;
		// Installs only a package entry. The downloads themselves run in the Downloads shadow.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(provider);
	}

	/**
	 * The device's download service, as far as the app uses it: an enqueued request's URL is fetched (from the
	 * stand-ins) to its destination, or to the service's own folder target/start/downloads; queries answer the
	 * download's row (status, sizes, reason, local URI and file name, as the download provider's cursor does);
	 * each change of the row is notified on content://downloads/all_downloads/ID (and my_downloads/ID); at the end
	 * the completion notification is shown (when the request asks for it) and ACTION_DOWNLOAD_COMPLETE is sent.
	 */
	@Implements(DownloadManager.class)
	public static class Downloads extends ShadowDownloadManager {
		/**
		 * Static maps keyed by download id, shared by the enqueuing thread, the fetch threads and
		 * the main thread, and guarded by the Downloads class lock. Their insertion order is the
		 * order query returns rows in.
		 */
		private static final Map<Long, File> files = new LinkedHashMap<>();
		/**
		 * The last reason for each id: 0 while running or on success, and the HTTP code or
		 * ERROR_HTTP_DATA_ERROR on failure.
		 */
		private static final Map<Long, Integer> reasons = new LinkedHashMap<>();

		@Implementation
		@Override
		protected long enqueue(DownloadManager.Request request) {
			// super.enqueue keeps the request under a new id, so getRequest can find it later.
			final long id = super.enqueue(request);
			final ShadowRequest row = org.robolectric.shadow.api.Shadow.extract(request);
			Uri destination = row.getDestination();
			File file = destination != null ? new File(destination.getPath())
					: new File(new File(DIR, "downloads"), row.getUri().getLastPathSegment());
			synchronized (Downloads.class) {
				row.setStatus(DownloadManager.STATUS_PENDING);
				files.put(id, file);
			}
			Thread download = new Thread("download " + id) {
				@Override
				public void run() {
					fetch(id, row);
				}
			};
			// A daemon thread, so an unfinished download does not keep the JVM alive after the
			// run.
			download.setDaemon(true);
			download.start();
			return id;
		}

		private static void fetch(long id, ShadowRequest row) {
			File file;
			synchronized (Downloads.class) {
				file = files.get(id);
			}
			long done = 0;
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(row.getUri().toString()).openConnection();
				int code = connection.getResponseCode();
				// Any final status other than 200 fails the download, with the HTTP code as its
				// reason.
				if (code != 200) {
					System.out.println("DOWNLOAD " + row.getUri() + " failed: HTTP " + code);
					update(id, row, DownloadManager.STATUS_FAILED, code, 0, 0);
					return;
				}
				// -1 when the server sends no length. query then reports -1 as the total size.
				long total = connection.getContentLengthLong();
				update(id, row, DownloadManager.STATUS_RUNNING, 0, total, 0);
				// Creates the folder first. The file is then written from the start, replacing any
				// earlier content.
				file.getParentFile().mkdirs();
				try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(file)) {
					byte[] buffer = new byte[16 * 1024];
					for (int n; (n = in.read(buffer)) > 0;) {
						out.write(buffer, 0, n);
						done += n;
						// One row update per buffer read, each waiting for the main thread, so
						// observers see progress in steps of at most 16 KiB.
						update(id, row, DownloadManager.STATUS_RUNNING, 0, total, done);
					}
				}
				System.out.println("DOWNLOAD " + row.getUri() + " -> " + file.getPath() + " (" + file.length() + " bytes)");
				update(id, row, DownloadManager.STATUS_SUCCESSFUL, 0, total, done);
			} catch (IOException e) {
				System.out.println("DOWNLOAD " + row.getUri() + " failed: " + e);
				// A read error fails the download with ERROR_HTTP_DATA_ERROR. The total becomes 0
				// and the bytes counted so far are kept.
				update(id, row, DownloadManager.STATUS_FAILED, DownloadManager.ERROR_HTTP_DATA_ERROR, 0, done);
			}
		}

		/**
		 * The download's row changes on the main thread and the observers are told, as the provider updates its
		 * row and notifies; the next change waits until this one is made, so each is seen in its order. A final
		 * status completes the download.
		 */
		private static void update(final long id, final ShadowRequest row, final int status, final int reason, final long total,
				final long bytes) {
			// The latch makes the fetch thread wait until the main thread has applied this change.
			// If the main looper does not run within 60 s, the thread goes on and the change is
			// applied later.
			final java.util.concurrent.CountDownLatch made = new java.util.concurrent.CountDownLatch(1);
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					synchronized (Downloads.class) {
						row.setStatus(status);
						row.setTotalSize(total);
						row.setBytesSoFar(bytes);
						reasons.put(id, reason);
					}
					Application app = RuntimeEnvironment.getApplication();
					app.getContentResolver().notifyChange(Uri.parse("content://downloads/all_downloads/" + id), null);
					app.getContentResolver().notifyChange(Uri.parse("content://downloads/my_downloads/" + id), null);
					if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
						completed(app, id);
					}
					made.countDown();
				}
			});
			try {
				made.await(60, java.util.concurrent.TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// Restores the interrupt flag so the fetch thread can still see it.
				Thread.currentThread().interrupt();
			}
		}

		private static void completed(Application app, long id) {
			ShadowRequest row = org.robolectric.shadow.api.Shadow.extract(requestOf(id));
			int visibility = row.getNotificationVisibility();
			// The notification is posted only for the two visibilities that include completion.
			// The broadcast below is sent in every case.
			if (visibility == DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
					|| visibility == DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION) {
				CharSequence title = row.getTitle();
				// The title falls back to the URL's last path segment when the request has none.
				Notification done = new Notification.Builder(app, "downloads").setSmallIcon(android.R.drawable.stat_sys_download_done)
						.setContentTitle(title != null && title.length() > 0 ? title : row.getUri().getLastPathSegment())
						.setContentText(row.getStatus() == DownloadManager.STATUS_SUCCESSFUL ? "Download complete" : "Download unsuccessful")
						.build();
				((NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).notify("download", (int) id, done);
			}
			app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.getPackageName())
					.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		}

		private static DownloadManager.Request requestOf(long id) {
			DownloadManager manager = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.DOWNLOAD_SERVICE);
			return ((ShadowDownloadManager) org.robolectric.shadow.api.Shadow.extract(manager)).getRequest(id);
		}

		@Implementation
		@Override
		protected Cursor query(DownloadManager.Query query) {
			ShadowQuery filter = org.robolectric.shadow.api.Shadow.extract(query);
			long[] ids = filter.getIds();
			MatrixCursor cursor = new MatrixCursor(new String[] { DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
					DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_URI, DownloadManager.COLUMN_LOCAL_URI,
					DownloadManager.COLUMN_LOCAL_FILENAME, DownloadManager.COLUMN_TITLE, DownloadManager.COLUMN_DESCRIPTION,
					DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR });
			synchronized (Downloads.class) {
				for (Map.Entry<Long, File> entry : files.entrySet()) {
					long id = entry.getKey();
					// A null id list means all downloads. Otherwise an id is included when any
					// listed id equals it.
					boolean asked = ids == null;
					for (int i = 0; ids != null && i < ids.length; i++) {
						asked |= ids[i] == id;
					}
					DownloadManager.Request request = getRequest(id);
					// Ids whose request the base shadow no longer holds are skipped.
					if (!asked || request == null) {
						continue;
					}
					ShadowRequest row = org.robolectric.shadow.api.Shadow.extract(request);
					// a download to the service's own folder is reached through the provider, one to a file by its path
					String local = row.getDestination() != null ? Uri.fromFile(entry.getValue()).toString()
							: "content://downloads/all_downloads/" + id;
					Integer reason = reasons.get(id);
					// A total of 0 or less is reported as -1. A missing reason is reported as 0.
					cursor.addRow(new Object[] { id, row.getStatus(), reason == null ? 0 : reason, row.getUri().toString(), local,
							entry.getValue().getPath(), row.getTitle() == null ? "" : row.getTitle().toString(),
							row.getDescription() == null ? "" : row.getDescription().toString(),
							row.getTotalSize() > 0 ? row.getTotalSize() : -1, row.getBytesSoFar() });
				}
			}
			return cursor;
		}
	}

	private void report(String step) throws Exception {
		Activity activity = top();
		if (activity == null) {
			return;
		}
		System.out.println("== after [" + step + "]: " + activity.getClass().getName());
		View root = activity.getWindow().getDecorView();
		// Prints the activity's view tree first, then a dialog and a popup only when they belong
		// to the top activity.
		print(root, 1);
		Dialog dialog = shownDialog();
		if (dialog != null) {
			System.out.println("  dialog:");
			print(dialog.getWindow().getDecorView(), 2);
		}
		PopupWindow popup = shownPopup();
		if (popup != null) {
			System.out.println("  popup:");
			print(popup.getContentView(), 2);
		}
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		// Every notification still posted is printed after each step, not only new ones.
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			System.out.println("  notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
					+ n.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
		Toast toast = ShadowToast.getLatestToast();
		// Compared by identity, so the same toast is never printed twice, but a new toast with the
		// same text is.
		if (toast != null && toast != lastToast) {
			lastToast = toast;
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		}
		DIR.mkdirs();
		// shot advances even when no PNG is written, so file numbers can skip. Past 99 they take
		// three digits.
		File png = new File(DIR, String.format("step-%02d.png", shot++));
		// A window that is not laid out has size 0, and createBitmap would throw for it, so
		// nothing is drawn then.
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
		// Hidden subtrees are left out entirely.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String name = "";
		if (view.getId() != View.NO_ID) {
			try {
				// getResourceEntryName throws for an id that is not in the resources. Such a view
				// prints as "#" followed by its number.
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
		if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
			line.append(" (").append(((AdapterView<?>) view).getAdapter().getCount()).append(" rows)");
		}
		// Only views with an id, text views and lists get a line. Other views print nothing and
		// pass their depth on.
		if (!name.isEmpty() || view instanceof TextView || view instanceof AdapterView) {
			System.out.println(line);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				// Children of an unnamed view that is not a TextView keep its depth, so unprinted
				// wrappers add no indentation.
				print(group.getChildAt(i), name.isEmpty() && !(view instanceof TextView) ? depth : depth + 1);
			}
		}
	}

	/** The device's microphone hears silence: a recording is an AMR file of silent frames (20 ms each) as long as it ran. */
	@Implements(MediaRecorder.class)
	public static class Microphone extends ShadowMediaRecorder {
		/**
		 * Under Robolectric, SystemClock follows the looper clock that settle advances, so the
		 * length comes from that clock.
		 */
		private long started;

		@Implementation
		@Override
		protected void start() {
			super.start();
			started = SystemClock.uptimeMillis();
		}

		@Implementation
		@Override
		protected void stop() {
			super.stop();
			// One byte per 20 ms: a 3 s hold gives 3000 / 20 = 150 frame bytes after the 6-byte
			// header. A stop within 20 ms writes only the header.
			byte[] frames = new byte[(int) ((SystemClock.uptimeMillis() - started) / 20)];
			Arrays.fill(frames, (byte) 0x7C);
			// Writes to the output path that was set on the recorder. A write failure becomes
			// unchecked, since stop declares no IOException.
			try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
				out.write("#!AMR\n".getBytes(StandardCharsets.US_ASCII));
				out.write(frames);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
