/*
 * Test helpers that act as the user and as Android for the Robolectric screen tests. Robolectric
 * only records the activities an app starts. opened() takes the next recorded intent and builds
 * that screen, and Child.returnResult later delivers its result to the parent. App time moves only
 * in the steps taken by run and settle: the main looper runs in 100 ms slices, with short real
 * sleeps so the meter and link threads can answer.
 */
package cz.peltetix.android.PFM5000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Drives the screens as a user and the host would: opens, answers, returns, lets time pass. */
final class Screens {

	private Screens() {
	}

	/** A screen that another one started for a result. */
	static final class Child<T extends Activity> {
		final Activity parent;
		/**
		 * The request is kept so the result reaches the parent matched to the intent it sent.
		 */
		final Intent request;
		final ActivityController<T> controller;
		final T activity;

		Child(Activity parent, Intent request, ActivityController<T> controller) {
			this.parent = parent;
			this.request = request;
			this.controller = controller;
			this.activity = controller.get();
		}

		/** Hands the child's result back to its parent, as Android does when the child finishes. */
		void returnResult() {
			assertTrue("finished", activity.isFinishing());
			// The child is taken through the end of its lifecycle before its result is delivered,
			// as on a device.
			controller.pause().stop().destroy();
			shadowOf(parent).receiveResult(request, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
		}
	}

	static <T extends Activity> Child<T> opened(Activity parent, Class<T> type) {
		// getNextStartedActivity removes the intent it returns, so each opened call takes the next
		// screen started, in order.
		Intent request = shadowOf(parent).getNextStartedActivity();
		assertEquals(type.getName(), request.getComponent().getClassName());
		return new Child<T>(parent, request, Robolectric.buildActivity(type, request).setup());
	}

	static <T extends Activity> Child<T> fromMain(int button, Class<T> type) {
		MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
		main.findViewById(button).performClick();
		return opened(main, type);
	}

	/** Picks the meter in the device list that the screen opened, and waits for the link. */
	static void connect(Activity screen) {
		AndroidHost.meter.reopen();
		Child<DeviceListActivity> list = opened(screen, DeviceListActivity.class);
		ListView paired = (ListView) list.activity.findViewById(R.id.paired_devices);
		// Position 0 is taken to be the meter among the paired devices.
		shadowOf(paired).performItemClick(0);
		list.returnResult();
		// The link counts as up once the status text shows the meter's name.
		waitFor(() -> text(screen, R.id.textStatus).contains(PressureMeter.NAME));
	}

	/** Lets the app's timers run for ms, and the meter answer each command they send. */
	static void run(long ms) {
		// Runs in 100 ms slices, so a value that is not a multiple rounds up: 150 gives two
		// slices, 200 ms.
		for (long t = 0; t < ms; t += 100) {
			ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
			settle();
		}
	}

	/** Runs the app until the condition holds, for at most a minute of its time. */
	static void waitFor(BooleanSupplier condition) {
		// 600 steps of 100 ms allow 60 s of app time before the final assertion fails.
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) run(100);
		assertTrue("condition not reached", condition.getAsBoolean());
	}

	/** Gives the meter and the link threads real time, and hands their messages to the app. */
	static void settle() {
		// Three rounds of a 5 ms sleep and a looper pass, so a reply and the follow-up it triggers
		// can both be handled. An interrupt only shortens a sleep.
		for (int i = 0; i < 3; i++) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Presses a button of the dialog shown last. */
	static void press(int which) {
		((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
		// Settling after the click lets the work that the button started get done before the
		// caller checks.
		settle();
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static void type(Activity screen, int id, String value) {
		((TextView) screen.findViewById(id)).setText(value);
	}

	static SharedPreferences.Editor settings() {
		// Returns an editor; the caller must apply or commit its changes.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
	}
}
