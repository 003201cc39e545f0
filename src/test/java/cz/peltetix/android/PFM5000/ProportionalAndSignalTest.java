/*
 * Tests the two screens the main menu offers only with sensor type 1. MeasureProportionalAct shows
 * both sensors on two panels, and SignalOnRoutersAct reports signal strength for each hop. Every
 * test starts a multi-source meter and settings with two routers, so both router addresses can be
 * written to the meter's table. Helpers from the measure and project tests handle dialogs and
 * valve choice, and the meter's arrays for sensor 0 and sensor 1 feed panel 1 and panel 2.
 */
package cz.peltetix.android.PFM5000;

import static cz.peltetix.android.PFM5000.MeasureActTest.answer;
import static cz.peltetix.android.PFM5000.ProjectsActTest.clearAndOk;
import static cz.peltetix.android.PFM5000.MeasureActTest.message;
import static cz.peltetix.android.PFM5000.MeasureActTest.selectValve;
import static cz.peltetix.android.PFM5000.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProportionalAndSignalTest {

	PressureMeter meter;

	@Before
	public void setUp() throws Exception {
		meter = AndroidHost.start();
		// Set before the settings commit, so every screen opened in a test sees the multi-source
		// meter and both routers.
		meter.multiSource = true;
		settings().putString("sensor_type", "1").putString("count_of_routers", "2")
				.putString("address_of_router_1", "A1B2C3D4E5F6").putString("address_of_router_2", "0102030405AB").commit();
	}

	static int progress(android.app.Activity screen, int id) {
		// The bar holds an int, so fractions are truncated: 49.8 % shows as 49.
		return ((ProgressBar) screen.findViewById(id)).getProgress();
	}

	@Test
	public void proportionalMeasureAlternatesTheSensorsOnTheirPanels() {
		MeasureProportionalAct proportional = fromMain(R.id.buttonMeasureProportional, MeasureProportionalAct.class).activity;
		connect(proportional);
		selectValve(proportional, R.id.itemSelectValve2, "Herz", "Orifice DN 20");
		// The longer run gives both sensors time to be read before their panels are checked.
		run(4100);
		assertEquals("110", text(proportional, R.id.textFlow));	// 12.5 kPa over MSV-F DN 15 at 1
		// The orifice's Kv 5.2 at 20 kPa gives 5.2 * sqrt(200000) = 5.2 * 447.2 ≈ 2326.
		assertEquals("2326", text(proportional, R.id.textFlow2));	// 20 kPa over the Kv 5.2 orifice
		assertTrue(text(proportional, R.id.textStatus2).contains("Address:1234"));
		assertEquals("-----", text(proportional, R.id.textFlowProc));	// nothing requested yet
	}

	@Test
	public void requestedFlowPerSensorGivesThePercentage() {
		MeasureProportionalAct proportional = fromMain(R.id.buttonMeasureProportional, MeasureProportionalAct.class).activity;
		connect(proportional);
		// Sensor 1 at 12.5 kPa and presetting 1 gives 109.6 l/h, so a request of 220 makes 49.8 %.
		answer(proportional, R.id.itemSetRequestedFlow, SetRequestedFlowAct.class, R.id.editTextFlow, "220").returnResult();
		answer(proportional, R.id.itemChangePresetting2, ChangePresettingAct.class, R.id.editTextPresetting, "4").returnResult();
		// Presetting 4 on sensor 2 gives 1.21 * 447.2 ≈ 541 l/h, and 1082 is twice that, for
		// exactly 50.0 %.
		answer(proportional, R.id.itemSetRequestedFlow2, SetRequestedFlowAct.class, R.id.editTextFlow, "1082").returnResult();
		run(4100);
		assertEquals("49.8%", text(proportional, R.id.textFlowProc));	// 109.6 of 220 l/h
		assertEquals(49, progress(proportional, R.id.progressBarFlow));
		assertEquals("50.0%", text(proportional, R.id.textFlowProc2));	// Kv 1.21 at 20 kPa: 541 l/h
		assertEquals("4.00 Kv=1.21 Kvs=1.21", text(proportional, R.id.textPresetting2));

		// The refused request is cleared and confirmed, which returns the earlier 220.
		clearAndOk(answer(proportional, R.id.itemSetRequestedFlow, SetRequestedFlowAct.class, R.id.editTextFlow, "20000000"), R.id.editTextFlow);
		assertEquals("Value is greater than maximum", ShadowToast.getTextOfLatestToast());
		// Confirming an empty field in a fresh dialog also keeps the earlier request.
		answer(proportional, R.id.itemSetRequestedFlow2, SetRequestedFlowAct.class, R.id.editTextFlow, "").returnResult();
		run(4100);
		assertEquals("49.8%", text(proportional, R.id.textFlowProc));	// the requested flows stay
		assertEquals("50.0%", text(proportional, R.id.textFlowProc2));
	}

	@Test
	public void infoOfTheSecondPanelShowsTheSecondValvesMessage() {
		MeasureProportionalAct proportional = fromMain(R.id.buttonMeasureProportional, MeasureProportionalAct.class).activity;
		connect(proportional);
		selectValve(proportional, R.id.itemSelectValve2, "Danfoss", "AB QM  DN 10");
		answer(proportional, R.id.itemChangePresetting2, ChangePresettingAct.class, R.id.editTextPresetting, "50").returnResult();
		meter.pressurePa[1] = 12000;	// below dp = 13 kPa at 50 %; valve 1 has no message
		run(4100);
		proportional.findViewById(R.id.buttonInfo2).performClick();
		assertEquals(proportional.getString(R.string.info_less_80), message());
	}

	@Test
	public void requestedFlowIsShownAndKeptInTheSettingsUnit() {
		// Flow unit 2 is m3/h, so typed values are converted and kept in l/h.
		settings().putString("flow_unit", "2").commit();	// m3/h
		MeasureProportionalAct proportional = fromMain(R.id.buttonMeasureProportional, MeasureProportionalAct.class).activity;
		answer(proportional, R.id.itemSetRequestedFlow2, SetRequestedFlowAct.class, R.id.editTextFlow, "1.2").returnResult();
		shadowOf(proportional).clickMenuItem(R.id.itemSetRequestedFlow2);
		Child<SetRequestedFlowAct> again = opened(proportional, SetRequestedFlowAct.class);
		// The reopened dialog shows the stored value in the settings unit with two decimals, and
		// the recent line shows what was typed.
		assertEquals("1.20", text(again.activity, R.id.editTextFlow));
		assertEquals("Recent: 1.2", text(again.activity, R.id.textViewRecent));
		again.activity.findViewById(R.id.buttonOk).performClick();
		again.returnResult();
		// The 1.2 m3/h is kept internally as 1200 l/h.
		assertEquals(1200, proportional.radio4000.requestedFlowValue2(), 0.001);	// l/h
	}

	@Test
	public void routerTogglesWriteTheTableAndSetTheRoutersOfEachSensor() {
		MeasureProportionalAct proportional = fromMain(R.id.buttonMeasureProportional, MeasureProportionalAct.class).activity;
		connect(proportional);
		proportional.findViewById(R.id.buttonUseRouters).performClick();
		// The second toggle is pressed while the first sensor's router write is still running, and
		// both writes must land.
		waitFor(() -> proportional.writeMemSource > 0);
		proportional.findViewById(R.id.buttonUseRouters2).performClick();	// while the first write runs
		// The row holds six bytes per router, so byte 11 is the last byte of the second address,
		// and waiting for it waits for the whole row.
		waitFor(() -> meter.routerTable[1][11] != 0);
		assertEquals((byte) 0xA1, meter.routerTable[1][0]);
		assertEquals((byte) 0xAB, meter.routerTable[1][11]);
		meter.pressurePa[1] = 30000;
		run(12000);
		// On the default valve, 0.31 * sqrt(300000) = 0.31 * 547.7 ≈ 170 shows on the second panel
		// once its reading arrives.
		assertEquals("170", text(proportional, R.id.textFlow2));
	}

	@Test
	public void signalOnRoutersMeasuresEachHopAndStartsOver() {
		SignalOnRoutersAct signal = fromMain(R.id.buttonSignalOnRouters, SignalOnRoutersAct.class).activity;
		connect(signal);
		// The first round is complete when the sensor's value appears; index 0 of the meter's
		// signal array feeds this device's value and index 4 feeds the sensor's.
		waitFor(() -> !text(signal, R.id.textSensor).isEmpty());
		assertEquals("64%", text(signal, R.id.textViewConverterBattery));
		assertEquals("90%", text(signal, R.id.textViewMe));
		assertEquals("50%", text(signal, R.id.textSensor));
		// Empty while routers are off.
		assertEquals("", text(signal, R.id.textRouter1));	// routers off

		signal.cmUseRouters(null);
		waitFor(() -> signal.writeMemSource > 0);
		signal.cmUseRouters(null);	// off and on again mid-write
		signal.cmUseRouters(null);
		meter.signal[4] = 45;
		// The new sensor value shows only after a round that also fills both router values.
		waitFor(() -> text(signal, R.id.textSensor).equals("45%"));
		assertEquals("80%", text(signal, R.id.textRouter1));
		assertEquals("70%", text(signal, R.id.textRouter2));
		assertEquals(80, progress(signal, R.id.progressRouter1));
		assertEquals((byte) 0x01, meter.routerTable[0][6]);

		meter.signal[0] = 33;	// a new round
		// A new value at index 0 appears later, so measuring starts over from the first hop.
		waitFor(() -> text(signal, R.id.textViewMe).equals("33%"));
	}

	@Test
	public void zeroSettingAndSensorChangeOnTheSignalScreen() {
		SignalOnRoutersAct signal = fromMain(R.id.buttonSignalOnRouters, SignalOnRoutersAct.class).activity;
		connect(signal);
		shadowOf(signal).clickMenuItem(R.id.itemSensorZeroSetting);
		AlertDialog first = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestDialog() != first);
		assertTrue(message().startsWith("Zero is set"));
		assertEquals(12500, meter.offsetPa[0], 0);
		// After the zero setting, the signal readout resumes with the sensor's 50 %.
		waitFor(() -> text(signal, R.id.textSensor).equals("50%"));	// signal measuring goes on

		signal.findViewById(R.id.buttonChangeSensor).performClick();
		// Changing sensor clears the sensor value until the other sensor has been measured.
		assertEquals("", text(signal, R.id.textSensor));
		shadowOf(signal).clickMenuItem(R.id.itemSensorZeroSetting);
		AlertDialog second = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// A new confirmation dialog, so the wait below cannot be satisfied by the first one.
		assertNotSame(first, second);
		second.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Zeroing now goes to sensor 1, whose offset becomes its 20000 Pa reading.
		waitFor(() -> meter.offsetPa[1] == 20000);	// the second sensor now
	}
}
