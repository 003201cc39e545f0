/*
 * Drives CalculationsAct from the main screen through its dialogs. The tests choose a valve and
 * presetting, which must survive a new activity; compute the pressure loss of a flow; and find the
 * presetting for a requested flow from two meter measurements. One test calls the bisection
 * directly. requestFlow and presettingFor bundle the dialog steps that several tests repeat.
 */
package cz.peltetix.android.PFM5000;

import static cz.peltetix.android.PFM5000.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CalculationsActTest {

	static Child<ChangeRequestFlowAct> requestFlow(CalculationsAct calculations, int button, String flow) {
		calculations.findViewById(button).performClick();
		Child<ChangeRequestFlowAct> dialog = opened(calculations, ChangeRequestFlowAct.class);
		type(dialog.activity, R.id.editTextFlow, flow);
		dialog.activity.findViewById(R.id.buttonOk).performClick();
		// The caller decides whether to return the result, since a rejected value keeps the dialog
		// open.
		return dialog;
	}

	@Test
	public void valveAndPresettingAreChosenAndKept() {
		Child<CalculationsAct> first = fromMain(R.id.buttonCalculations, CalculationsAct.class);
		CalculationsAct calculations = first.activity;
		calculations.findViewById(R.id.buttonProjectChangeValve).performClick();
		Child<SelectValveAct> select = opened(calculations, SelectValveAct.class);
		((Spinner) select.activity.findViewById(R.id.spinnerValves)).setSelection(select.activity.listNames.indexOf("AB QM  DN 10"));
		settle();
		select.activity.findViewById(R.id.buttonOk).performClick();
		select.returnResult();
		calculations.findViewById(R.id.buttonProjectChangePresetting).performClick();
		Child<ChangePresettingAct> presetting = opened(calculations, ChangePresettingAct.class);
		type(presetting.activity, R.id.editTextPresetting, "60");
		presetting.activity.findViewById(R.id.buttonOk).performClick();
		presetting.returnResult();
		// The valve is shown with its maker and in a form different from the list entry "AB QM  DN
		// 10".
		assertEquals("Danfoss AB-QM DN 10", text(calculations, R.id.textValve));
		assertEquals(" 60%", text(calculations, R.id.textPresetting));
		// The first activity is fully destroyed, so the values seen again come from outside it.
		first.controller.pause().stop().destroy();

		CalculationsAct again = fromMain(R.id.buttonCalculations, CalculationsAct.class).activity;
		assertEquals("Danfoss AB-QM DN 10", text(again, R.id.textValve));
		assertEquals(" 60%", text(again, R.id.textPresetting));
	}

	@Test
	public void pressureLossOfTheRequestedFlowInTheSettingsUnit() {
		CalculationsAct calculations = fromMain(R.id.buttonCalculations, CalculationsAct.class).activity;
		// 300 / 0.31 is 967.7, which squared is about 936,500, and times 0.1 gives about 93,650
		// Pa, shown rounded as 93.7 kPa.
		requestFlow(calculations, R.id.buttonCalculatePressureLoss, "300").returnResult();
		// 0.1 (300 l/h / Kv 0.31)^2 Pa, shown in kPa
		assertEquals("Pressure loss [kPa]: 93.7", text(calculations, R.id.textResults));

		// An unparsable value is refused with a toast and the dialog stays open.
		assertFalse(requestFlow(calculations, R.id.buttonCalculatePressureLoss, "lots").activity.isFinishing());
		assertEquals("Wrong number format", ShadowToast.getTextOfLatestToast());
		requestFlow(calculations, R.id.buttonCalculatePressureLoss, "-3");
		assertEquals("Value is less than minimum", ShadowToast.getTextOfLatestToast());
	}

	/** Enters the flow, then measures the initial flow and the closed pressure with the meter. */
	CalculationsAct presettingFor(PressureMeter meter, String requested) {
		meter.pressurePa[0] = 12500;
		CalculationsAct calculations = fromMain(R.id.buttonCalculations, CalculationsAct.class).activity;
		requestFlow(calculations, R.id.buttonCalculatePresetting, requested).returnResult();
		// The first pass measures the initial flow at 12.5 kPa, the second the closed pressure at
		// 20 kPa; each measure screen is opened by the step before it.
		for (double pressure : new double[] {12500, 20000}) {
			meter.pressurePa[0] = pressure;
			Child<MeasureAct> measure = opened(calculations, MeasureAct.class);
			connect(measure.activity);
			waitFor(() -> measure.activity.findViewById(R.id.buttonOk).isEnabled());
			measure.activity.findViewById(R.id.buttonOk).performClick();
			measure.returnResult();
		}
		return calculations;
	}

	@Test
	public void presettingForTheRequestedFlowFromTwoMeasurements() throws Exception {
		PressureMeter meter = AndroidHost.start();
		// 109.6 l/h at presetting 1 with 12.5 kPa; 20 kPa when closed
		assertEquals("Presetting: 2.09", text(presettingFor(meter, "150"), R.id.textResults));
		// Flows of 100 and 200 l/h need presettings outside the valve's range.
		assertEquals("Presetting is out of range", text(presettingFor(meter, "100"), R.id.textResults));
		assertEquals("Presetting is out of range", text(presettingFor(meter, "200"), R.id.textResults));
		// Kv 3.8 needed, above Kv 2.69 at 8: the valve keeps the presetting it had
		CalculationsAct calculations = presettingFor(meter, "178");
		assertEquals("Presetting is out of range", text(calculations, R.id.textResults));
		assertEquals(1, calculations.valve.n, 0);
	}

	@Test
	public void bisectionFindsThePresettingWithinTheValveRange() {
		CalculationsAct calculations = Robolectric.buildActivity(CalculationsAct.class).setup().get();
		// 0.05 + 0.25 × 5 + 0.25 is Kv 1.55, which the bisection must turn back into presetting 5
		// within 1e-4.
		assertTrue(calculations.vypocetNzKv(0.05 + 0.25 * 5 + 0.25));	// Kv at presetting 5
		assertEquals(5, calculations.valve.n, 1e-4);
		assertFalse(calculations.vypocetNzKv(0.2));	// below Kv at presetting 1
		assertFalse(calculations.vypocetNzKv(3));	// above Kv at presetting 8
		calculations.valve.nMin = 1.5;	// a minimum between the halving steps
		calculations.valve.n = 1.6;
		calculations.valve.calculateKv();
		assertTrue(calculations.vypocetNzKv(calculations.valve.kvs));
		assertEquals(1.6, calculations.valve.n, 1e-4);

		assertEquals(4, calculations.SERMINUS(5, 3), 0);
		assertEquals(0, calculations.SERMINUS(3, 3), 0);
		assertEquals(-1, calculations.SERMINUS(3, 5), 0);
	}
}
