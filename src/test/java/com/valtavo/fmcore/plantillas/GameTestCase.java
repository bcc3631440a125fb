package com.valtavo.fmcore.plantillas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valtavo.fmcore.ConfComprar;
import com.valtavo.fmcore.Login;
import com.valtavo.fmcore.MainMenu;
import com.valtavo.utils.Database;

import gameserver.GameServer;

import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app in Robolectric against the stand-in game server, which every test starts from
 * game.json.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestCase {

	/**
	 * One server serves every test in the run: the first test builds it on the port of gameURL, so
	 * the app's requests reach it, and later tests only reset it.
	 */
	protected static GameServer server = null;

	@Before
	public void startServer() throws Exception {
		if (server == null) {
			server = new GameServer(new URL(CommonActivity.gameURL).getPort());
		}
		// Static fields keep their values from one test to the next, so each test puts them back
		// to these before the app starts.
		server.reset();
		Database.db = null;
		Login.firstTime = true;
		Login.fromLogout = false;
		MainMenu.showNewspaper = true;
		ConfComprar.stCostes = 0;
		CommonActivity.lastReceivedData = null;
	}

	/**
	 * Every controller start() built, oldest first, so they can be torn down newest first after
	 * the test.
	 */
	private static final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

	@After
	public void stopActivitiesAndDownloads() {
		// Stopping cancels the activities' timers, which would otherwise post into the next test.
		for (int i = started.size() - 1; i >= 0; i--) {
			// A failure while tearing one activity down is ignored, so that the others are still
			// stopped.
			try {
				started.get(i).pause().stop().destroy();
			} catch (RuntimeException e) {
			}
		}
		started.clear();
		// The shared download cache's thread is stopped and the field cleared, so no download
		// carries over into the next test.
		if (CommonActivity.dcache != null) {
			CommonActivity.dcache.stopThread();
			CommonActivity.dcache = null;
		}
	}

	/** Runs the main looper until the condition holds, while the app's background work goes on. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Gives up after 15 s of wall-clock time, failing with "timed out".
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Advances the paused main looper by 10 ms, running whatever became due. The sleep
			// below lets the app's other threads make progress in real time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.call()) {
				return;
			}
			// The condition is checked before the deadline, so a condition that holds on the last
			// pass still passes.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/** Runs the main looper for a while, so that the app's timers tick meanwhile. */
	public static void runFor(long millis) throws Exception {
		final long end = System.currentTimeMillis() + millis;
		// Counts wall-clock time. Each pass also moves the looper clock 10 ms, so app timers run
		// at roughly real speed.
		waitFor(() -> System.currentTimeMillis() > end);
	}

	public static <T extends Activity> T start(Class<T> clase, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(clase, intent);
		started.add(controller);
		// setup() takes the activity through create, start and resume, and makes it visible.
		return controller.setup().get();
	}

	/** The controller of an activity that start() built, to drive its lifecycle. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> controller(T activity) {
		for (ActivityController<?> c : started) {
			// Matches the same object, not an equal one.
			if (c.get() == activity) {
				return (ActivityController<T>) c;
			}
		}
		throw new AssertionError("not started by start()");
	}

	/** Waits for the activity to start another one, and checks which one. */
	public static Intent nextIntent(final Activity from, Class<? extends Activity> clase) throws Exception {
		// An array, because the lambda can only assign into it. It hides the field of the same
		// name.
		final Intent[] started = new Intent[1];
		waitFor(() -> {
			// Each call hands over the next started intent once, so a second call waits for
			// another start.
			started[0] = shadowOf(from).getNextStartedActivity();
			return started[0] != null;
		});
		assertEquals(clase.getName(), started[0].getComponent().getClassName());
		return started[0];
	}

	/** Waits for the activity to start another one, and builds that one from its intent. */
	public static <T extends Activity> T next(Activity from, Class<T> clase) throws Exception {
		return start(clase, nextIntent(from, clase));
	}

	public static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static boolean visible(Activity activity, int id) {
		View v = activity.findViewById(id);
		// Null when the layout lacks the id. isShown also needs every parent to be visible.
		return v != null && v.isShown();
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	public static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	public static void waitForText(final Activity activity, final int id, final String text) throws Exception {
		waitFor(() -> text(activity, id).equals(text));
	}

	public static void waitVisible(final Activity activity, final int id, final boolean shown) throws Exception {
		waitFor(() -> visible(activity, id) == shown);
	}

	public static void waitForDialog() throws Exception {
		waitFor(() -> dialogText() != null);
	}

	/**
	 * Energy grows a point at every multiple of 120 s; tests that read it start early in such a
	 * period so that no point arrives while they run.
	 */
	public static void awayFromEnergyTick() throws InterruptedException {
		// Waits while 91–119 s into a 120 s period. At second 90 it goes on with about 29 s before
		// the next point.
		while (System.currentTimeMillis() / 1000 % 120 > 90) {
			Thread.sleep(500);
		}
	}

	/** A server reply that the next activity built takes, as if its request had just answered. */
	public static void giveReply(JSONObject reply) {
		CommonActivity.lastReceivedData = reply;
	}

	/** The server's reply an activity was given. */
	public static JSONObject receivedData(CommonActivity activity) {
		return activity.receivedData;
	}

	/** The rows of the activity's list (R.id.lista). */
	public static int rows(Activity activity) {
		return ((ListView) activity.findViewById(com.valtavo.fmcore.R.id.lista)).getAdapter().getCount();
	}

	/** Lays a list out tall enough to hold every row, as a screen that scrolls would show them. */
	private static ListView laidOut(Activity activity, int listId) {
		ListView list = (ListView) activity.findViewById(listId);
		// measure(0, 0) is UNSPECIFIED. The 8000 px height makes the list create a child for each
		// row, and child i is row i only because the list is not scrolled.
		list.measure(0, 0);
		list.layout(0, 0, 480, 8000);
		return list;
	}

	/** Clicks a view of one row of the activity's list. */
	public static void clickRow(Activity activity, int row, int id) {
		laidOut(activity, com.valtavo.fmcore.R.id.lista).getChildAt(row).findViewById(id).performClick();
	}

	/** The row of a list whose text view shows the given text. */
	public static View row(Activity activity, int listId, int textId, String text) {
		ListView list = laidOut(activity, listId);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (text(list.getChildAt(i), textId).equals(text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** Starts the app as the user of the server's game, whose id the session keeps from before. */
	public static Login loginAsUser() throws Exception {
		Database.initialize(RuntimeEnvironment.getApplication());
		// Session values are stored as text.
		Database.db.setVarSession("user_rm", "" + server.state.getJSONObject("partida").getInt("user_rm"));
		return start(Login.class, null);
	}

	/** Clicks a button (dialog_boton_positivo, _negativo, _neutral) of the dialog shown last. */
	public static void clickDialog(int button) {
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		idle();
	}

	/** The text of the dialog shown last, or null when none is showing. */
	public static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		// The latest dialog may already have been dismissed.
		if (d == null || !d.isShowing()) {
			return null;
		}
		return ((TextView) d.findViewById(com.valtavo.fmcore.R.id.dialog_text)).getText().toString();
	}
}
