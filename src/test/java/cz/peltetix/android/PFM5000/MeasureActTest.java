/*
 * Exercises MeasureAct and its dialogs against a simulated PressureMeter started before every
 * test. It covers live readings, flow derived from pressure and valve Kv, dialogs that refuse
 * out-of-range input, zero setting, the second sensor, routers and valve messages. Tests change
 * the meter's fields and then let the screen run before reading its text views, so the meter is
 * the state the test and the screen share. answer, selectValve and message are reused by the other
 * screen tests; answer leaves the open dialog to the caller, which either returns its result or
 * clears the field when the value was refused.
 */
package cz.peltetix.android.PFM5000;

import static cz.peltetix.android.PFM5000.ProjectsActTest.clearAndOk;
import static cz.peltetix.android.PFM5000.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Spinner;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeasureActTest {

	/**
	 * Simulated meter shared with the screen; its arrays are indexed by sensor, 0 for the first
	 * and 1 for the second.
	 */
	PressureMeter meter;

	@Before
	public void setUp() throws Exception {
		// A fresh meter for each test, so pressures and offsets changed by one test never leak
		// into the next.
		meter = AndroidHost.start();
	}

	@Test
	public void connectsToThePairedMeterAndShowsLiveReadings() {
		MeasureAct measure = fromMain(R.id.buttonMeasure, MeasureAct.class).activity;
		connect(measure);
		assertTrue(text(measure, R.id.textStatus).startsWith("Connected to"));

		// With Kv 0.31 the flow is 0.31 * sqrt(10 * 12500) = 0.31 * 353.6 ≈ 109.6, shown rounded
		// as 110.
		run(2100);
		assertEquals("12.5", text(measure, R.id.textPressure));	// kPa, the default unit
		// MSV-F DN 15 at presetting 1: Kv 0.31, flow = Kv * sqrt(10 * 12500 Pa) l/h
		assertEquals("110", text(measure, R.id.textFlow));
		assertEquals("20.0", text(measure, R.id.textTemperature));
		String status = text(measure, R.id.textStatus);
		assertTrue(status, status.contains(PressureMeter.NAME) && status.contains("Address:1234")
				&& status.contains("Power:87%") && status.contains("Calibration:15.3.2027"));

		// Raising the first sensor to 40000 Pa gives 0.31 * sqrt(400000) = 0.31 * 632.5 ≈ 196.
		meter.pressurePa[0] = 40000;
		run(2100);
		assertEquals("40.0", text(measure, R.id.textPressure));
		assertEquals("196", text(measure, R.id.textFlow));
	}

	/** Opens the dialog from the menu, types the value and presses OK. */
	static <T extends Activity> Child<T> answer(Activity screen, int item, Class<T> dialog, int field, String value) {
		// The Child is returned without handing back its result, because a refused value keeps the
		// dialog open and the caller must either return it or clear it first.
		shadowOf(screen).clickMenuItem(item);
		Child<T> child = opened(screen, dialog);
		type(child.activity, field, value);
		child.activity.findViewById(R.id.buttonOk).performClick();
		return child;
	}

	static void selectValve(Activity screen, int item, String manufacturer, String valve) {
		shadowOf(screen).clickMenuItem(item);
		Child<SelectValveAct> select = opened(screen, SelectValveAct.class);
		Spinner manufacturers = (Spinner) select.activity.findViewById(R.id.spinnerManufacturers);
		// Spinners are positioned by the index of the wanted name in the activity's own lists, and
		// settle follows each selection so its listener has run before the next step reads a list.
		manufacturers.setSelection(select.activity.listManufacturers.indexOf(manufacturer));
		settle();
		Spinner valves = (Spinner) select.activity.findViewById(R.id.spinnerValves);
		valves.setSelection(select.activity.listNames.indexOf(valve));
		settle();
		select.activity.findViewById(R.id.buttonOk).performClick();
		// The result goes back to the screen that opened the chooser, which then shows the new
		// valve.
		select.returnResult();
	}

	@Test
	public void choicesChangeTheFlowAndAreKeptAfterReopening() {
		Child<MeasureAct> first = fromMain(R.id.buttonMeasure, MeasureAct.class);
		MeasureAct measure = first.activity;
		connect(measure);

		// Presetting 4 gives Kv 1.21, and 1.21 * 353.6 ≈ 428.
		answer(measure, R.id.itemChangePresetting, ChangePresettingAct.class, R.id.editTextPresetting, "4").returnResult();
		run(2100);
		assertEquals("428", text(measure, R.id.textFlow));	// Kv 1.21

		shadowOf(measure).clickMenuItem(R.id.itemSelectMedium);
		// Position 1 of the medium spinner is the glycol mixture named in the asserted medium
		// text.
		Child<SelectMediumAct> medium = opened(measure, SelectMediumAct.class);
		((Spinner) medium.activity.findViewById(R.id.spinnerMedium)).setSelection(1);
		type(medium.activity, R.id.editTextConcentration, "30");
		medium.activity.findViewById(R.id.buttonOk).performClick();
		medium.returnResult();
		run(2100);
		assertEquals("386", text(measure, R.id.textFlow));	// ethylene glycol 30 % at 20 °C
		assertEquals("Ethylene glycol (30%)", text(measure, R.id.textMedium));

		// With the temperature sensor reported as disconnected, the typed 60 °C is used instead of
		// the measured 20 °C, which moves the flow from 386 to 446.
		meter.temperatureConnected = false;	// the typed temperature counts only then
		answer(measure, R.id.itemSetTemperature, SetTemperatureAct.class, R.id.editTemperature, "60").returnResult();
		run(2100);
		assertEquals("446", text(measure, R.id.textFlow));
		assertEquals("Temperature [°C] (not connected)", text(measure, R.id.textTemperatureCaption));

		answer(measure, R.id.itemSetDirectKv, SetDirectKvAct.class, R.id.editTextKv, "2").returnResult();
		run(2100);
		assertEquals("737", text(measure, R.id.textFlow));
		assertEquals("Direct Kv", text(measure, R.id.textValve));

		selectValve(measure, R.id.itemSelectValve, "Herz", "Orifice DN 20");
		assertEquals("Herz measuring orifice DN 20", text(measure, R.id.textValve));
		// Destroying the first screen and opening a new one checks that the valve and the medium
		// survive between screen instances.
		first.controller.pause().stop().destroy();

		MeasureAct again = fromMain(R.id.buttonMeasure, MeasureAct.class).activity;
		assertEquals("Herz measuring orifice DN 20", text(again, R.id.textValve));
		assertEquals("Ethylene glycol (30%)", text(again, R.id.textMedium));
		connect(again);
		run(2100);
		// The orifice's Kv 5.2 at 12.5 kPa, with the kept glycol and the 60 °C setting.
		assertEquals("1916", text(again, R.id.textFlow));	// Kv 5.2, glycol at 60 °C
	}

	@Test
	public void dialogsRefuseValuesOutOfRangeOrNotNumbers() {
		MeasureAct measure = fromMain(R.id.buttonMeasure, MeasureAct.class).activity;
		// MSV-F DN 15 takes presettings 1 to 8
		assertTrue(answer(measure, R.id.itemChangePresetting, ChangePresettingAct.class, R.id.editTextPresetting, "9")
				.activity.isFinishing() == false);
		// A value over the maximum of 8 shows this toast and keeps the dialog open, which the
		// isFinishing check above proves.
		assertEquals("Value is greater than maximum", ShadowToast.getTextOfLatestToast());
		// Each answer opens a new dialog from the menu; 0.5 is below the minimum of 1, and text
		// that is not a number gets its own toast.
		answer(measure, R.id.itemChangePresetting, ChangePresettingAct.class, R.id.editTextPresetting, "0.5");
		assertEquals("Value is less than minimum", ShadowToast.getTextOfLatestToast());
		answer(measure, R.id.itemChangePresetting, ChangePresettingAct.class, R.id.editTextPresetting, "four");
		assertEquals("Wrong number format", ShadowToast.getTextOfLatestToast());
		// clearAndOk empties the refused field and confirms, which returns the value the dialog
		// started with rather than the refused 201.
		clearAndOk(answer(measure, R.id.itemSetTemperature, SetTemperatureAct.class, R.id.editTemperature, "201"), R.id.editTemperature);
		assertEquals("Value is greater than maximum", ShadowToast.getTextOfLatestToast());
		clearAndOk(answer(measure, R.id.itemSelectMedium, SelectMediumAct.class, R.id.editTextConcentration, "81"), R.id.editTextConcentration);
		// After the refused concentration the presetting line is unchanged: Kv 0.31 at presetting
		// 1.
		assertEquals("1.00 Kv=0.31 Kvs=0.31", text(measure, R.id.textPresetting));
		clearAndOk(answer(measure, R.id.itemSetDirectKv, SetDirectKvAct.class, R.id.editTextKv, "-1"), R.id.editTextKv);
		assertEquals("Value is less than minimum", ShadowToast.getTextOfLatestToast());
		// after a refused value, an empty field returns what the dialog was given
		assertEquals(20, measure.radio4000.temperatureValue(), 0);
		// A temperature of 20, a concentration of 25 and a Kv of 1 are the values each dialog was
		// opened with, so no refused value reached radio4000.
		assertEquals(25, measure.radio4000.concentrationValue(), 0);
		assertEquals(1, measure.radio4000.directKv(), 0);
	}

	@Test
	public void zeroSettingZeroesTheSensorAndReadingsFollowTheNewZero() {
		MeasureAct measure = fromMain(R.id.buttonMeasure, MeasureAct.class).activity;
		connect(measure);
		run(2100);
		// The first dialog asks for confirmation; its positive button starts the zero setting, and
		// waiting for a different latest dialog waits for the result message.
		shadowOf(measure).clickMenuItem(R.id.itemSensorZeroSetting);
		AlertDialog first = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestDialog() != first);
		assertEquals("Zero is set. Close the bypass and connect the valve.",
				shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
		// The offset of sensor 0 now equals the 12500 Pa it was reading, so the next reading is
		// 13500 - 12500 = 1000 Pa, shown as 1.0 kPa.
		assertEquals(12500, meter.offsetPa[0], 0);

		meter.pressurePa[0] = 13500;
		run(2100);
		assertEquals("1.0", text(measure, R.id.textPressure));
	}

	@Test
	public void secondSensorAndRoutersOfAMultiSourceSensor() {
		// Sensor type 1 with one router configured makes the router button appear; the settings
		// are committed before the screen opens so that it reads them on start.
		settings().putString("sensor_type", "1").putString("count_of_routers", "1")
				.putString("address_of_router_1", "A1B2C3D4E5F6").commit();
		MeasureAct measure = fromMain(R.id.buttonMeasure, MeasureAct.class).activity;
		connect(measure);
		// The chosen valve belongs to the first sensor only, so changing sensor shows the second
		// sensor's default valve.
		selectValve(measure, R.id.itemSelectValve, "Herz", "Orifice DN 20");

		measure.findViewById(R.id.buttonChangeSensor).performClick();
		assertEquals("Danfoss MSV-F DN 15", text(measure, R.id.textValve));
		run(2100);
		assertEquals("20.0", text(measure, R.id.textPressure));	// the meter's second sensor

		assertEquals(View.VISIBLE, measure.findViewById(R.id.buttonUseRouters).getVisibility());
		measure.findViewById(R.id.buttonUseRouters).performClick();
		// Waits until a router-table write has begun, so the two clicks below switch routers off
		// and on again while that write is still running.
		waitFor(() -> measure.writeMemSource > 0);
		measure.findViewById(R.id.buttonUseRouters).performClick();	// off and on again mid-write
		measure.findViewById(R.id.buttonUseRouters).performClick();
		// Row 1 of the meter's router table receives the six bytes of the configured address;
		// waiting on the last byte waits for the whole write, and the first and last bytes match
		// the settings string.
		waitFor(() -> meter.routerTable[1][5] != 0);
		assertEquals((byte) 0xA1, meter.routerTable[1][0]);
		assertEquals((byte) 0xF6, meter.routerTable[1][5]);
		meter.pressurePa[1] = 30000;
		run(3100);
		assertEquals("30.0", text(measure, R.id.textPressure));
	}

	@Test
	public void typeSixValveShowsItsFlowMessage() {
		MeasureAct measure = fromMain(R.id.buttonMeasure, MeasureAct.class).activity;
		connect(measure);
		// The two spaces in the valve name are part of its list entry, so indexOf must match them
		// exactly.
		selectValve(measure, R.id.itemSelectValve, "Danfoss", "AB QM  DN 10");
		// For this valve the presetting is a percentage, and 50 sets the differential pressures dp
		// of 13 kPa and dp1 of 21 kPa that choose the message.
		answer(measure, R.id.itemChangePresetting, ChangePresettingAct.class, R.id.editTextPresetting, "50").returnResult();
		run(2100);	// 12.5 kPa is below dp = 13 kPa at 50 %
		// The info button shows only while a valve message applies; at 25 kPa, above dp1, it hides
		// again.
		assertEquals(View.VISIBLE, measure.findViewById(R.id.buttonInfo).getVisibility());
		measure.findViewById(R.id.buttonInfo).performClick();
		assertTrue(message().startsWith("The differential pressure is too low"));

		meter.pressurePa[0] = 15000;	// between dp and dp1 = 21 kPa: 50 % of 150 l/h
		run(2100);
		// Between dp and dp1 the flow is the presetting share of the valve's 150 l/h: 50 % gives
		// 75.
		assertEquals("75", text(measure, R.id.textFlow));
		measure.findViewById(R.id.buttonInfo).performClick();
		assertTrue(message().startsWith("The differential pressure is low"));

		meter.pressurePa[0] = 25000;
		run(2100);
		assertEquals(View.GONE, measure.findViewById(R.id.buttonInfo).getVisibility());
	}

	@Test
	public void infoOfTheSecondSensorShowsItsValvesMessage() {
		MeasureAct measure = fromMain(R.id.buttonMeasure, MeasureAct.class).activity;
		connect(measure);
		// The valve and presetting chosen after the sensor change belong to the second sensor, so
		// its 12 kPa picks the message while the first valve has none.
		measure.findViewById(R.id.buttonChangeSensor).performClick();
		selectValve(measure, R.id.itemSelectValve, "Danfoss", "AB QM  DN 10");
		answer(measure, R.id.itemChangePresetting, ChangePresettingAct.class, R.id.editTextPresetting, "50").returnResult();
		meter.pressurePa[1] = 12000;	// below dp = 13 kPa at 50 %; valve 1 has no message
		run(2100);
		measure.findViewById(R.id.buttonInfo).performClick();
		assertEquals(measure.getString(R.string.info_less_80), message());
	}

	@Test
	public void changePresettingFollowsTheSelectedSensorsValve() {
		settings().putString("sensor_type", "1").commit();
		MeasureAct measure = fromMain(R.id.buttonMeasure, MeasureAct.class).activity;
		connect(measure);
		selectValve(measure, R.id.itemSelectValve, "Herz", "Orifice DN 20");	// no presetting
		measure.findViewById(R.id.buttonChangeSensor).performClick();
		// The options menu is built by hand from a PopupMenu so that onPrepareOptionsMenu can run
		// and the item's enabled state can be read directly.
		Menu menu = new PopupMenu(measure, null).getMenu();
		measure.onCreateOptionsMenu(menu);
		measure.onPrepareOptionsMenu(menu);
		// The orifice on the first sensor has no presetting, yet the item is enabled because the
		// second sensor's valve has one.
		assertTrue(menu.findItem(R.id.itemChangePresetting).isEnabled());

		shadowOf(measure).clickMenuItem(R.id.itemChangePresetting);
		ChangePresettingAct change = opened(measure, ChangePresettingAct.class).activity;
		// The dialog shows the second sensor's valve and its presetting, not the first sensor's
		// orifice.
		assertEquals("Valve: MSV-F  DN 15", text(change, R.id.textViewValve));
		assertEquals("1.00", text(change, R.id.editTextPresetting));
	}

	/**
	 * Fails the test when no dialog has been shown; otherwise returns the message of the latest
	 * one.
	 */
	static String message() {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertNotNull(dialog);
		return shadowOf(dialog).getMessage().toString();
	}
}
