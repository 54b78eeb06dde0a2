package com.pelvovia.decaycalcfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.time.Duration;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app from the launcher on a new database and drives it as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	ActivityController<DecaycalcFree> main;

	@Before
	public void launch() throws Exception {
		// CalcDbAdapter keeps one adapter for the JVM; forget it so each test starts on a new install.
		Field instance = CalcDbAdapter.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.pelvovia.decaycalcfree");
		main = Robolectric.buildActivity(DecaycalcFree.class, launch).setup();
	}

	DecaycalcFree calc() {
		return main.get();
	}

	void tap(String... tags) {
		for (String tag : tags) {
			calc().getWindow().getDecorView().findViewWithTag(tag).performClick();
		}
	}

	void longPress(String tag) {
		calc().getWindow().getDecorView().findViewWithTag(tag).performLongClick();
		idle();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	String display() {
		return text(calc(), R.id.textView1);
	}

	String status() {
		return text(calc(), R.id.textViewStatus);
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Picks a menu item on the main screen. */
	void menu(int id) {
		shadowOf(calc()).clickMenuItem(id);
	}

	/** Opens the activity that the given one started last, with the main screen behind it. */
	<T extends Activity> T next(Activity from, Class<T> type) {
		Intent i = shadowOf(from).getNextStartedActivity();
		if (from == calc()) {
			main.pause().stop();
		}
		return Robolectric.buildActivity(type, i).setup().get();
	}

	/** Returns to the main screen. */
	void back() {
		main.restart().resume();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	static void press(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	static void idle() {
		// Frames and the work that waits for them run on the looper's clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}
}
