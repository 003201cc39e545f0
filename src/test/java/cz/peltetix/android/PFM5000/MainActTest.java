/*
 * Drives the main menu and the settings screen through Robolectric. One test checks the version
 * text and that the settings button starts PreferenceAct with every expected preference key. The
 * other changes sensor_type through the real settings screen and checks which main-menu buttons
 * show. A settings change reaches the main menu only when the settings result is delivered back to
 * MainAct, so chooseSensorType always ends by feeding that result back.
 */
package cz.peltetix.android.PFM5000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.ListPreference;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActTest {

	@Test
	public void startsOnMainMenuWithVersionAndOpensSettings() {
		MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
		assertEquals("Version 1.0", ((TextView) main.findViewById(R.id.textVersion)).getText().toString());

		main.findViewById(R.id.buttonSettings).performClick();
		Intent settings = shadowOf(main).getNextStartedActivity();
		assertEquals(PreferenceAct.class.getName(), settings.getComponent().getClassName());
		PreferenceAct prefs = Robolectric.buildActivity(PreferenceAct.class, settings).setup().get();
		// A missing key fails assertNotNull with the key itself as the message, so the failure
		// names the absent preference.
		for (String key : new String[] {"pressure_unit", "flow_unit", "temperature_unit", "sensor_type", "count_of_routers",
				"address_of_router_1", "address_of_router_2", "address_of_router_3", "sound", "project_name",
				"branch_name", "project_filename"}) {
			assertNotNull(key, prefs.findPreference(key));
		}
	}

	@Test
	public void sensorTypeInSettingsShowsOrHidesProportionalAndSignal() {
		MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
		assertEquals(View.GONE, main.findViewById(R.id.buttonMeasureProportional).getVisibility());

		// Value "1" shows both the proportional button and the router-signal button; "0" hides the
		// proportional button and the signal image again.
		chooseSensorType(main, "1");
		assertEquals(View.VISIBLE, main.findViewById(R.id.buttonMeasureProportional).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.buttonSignalOnRouters).getVisibility());

		chooseSensorType(main, "0");
		assertEquals(View.GONE, main.findViewById(R.id.buttonMeasureProportional).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.imageViewSignal).getVisibility());
	}

	/**
	 * Each call builds a fresh PreferenceAct from the intent the settings button has just started,
	 * so it can be called repeatedly on the same MainAct.
	 */
	private void chooseSensorType(MainAct main, String value) {
		main.findViewById(R.id.buttonSettings).performClick();
		Intent settings = shadowOf(main).getNextStartedActivity();
		PreferenceAct prefs = Robolectric.buildActivity(PreferenceAct.class, settings).setup().get();
		ListPreference sensorType = (ListPreference) prefs.findPreference("sensor_type");
		// setValue stores the choice in the preferences the main menu reads when the result comes
		// back.
		sensorType.setValue(value);
		prefs.finish();
		// back on the main menu
		shadowOf(main).receiveResult(settings, Activity.RESULT_CANCELED, null);
	}
}
