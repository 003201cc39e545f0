/*
 * Checks the unit classes: each holds its value in one base unit (Pa, l/h, °C), and unitIndex
 * picks the unit shown. valueStr and captionStr format in that unit, and fromStr converts typed
 * text from it back to the base unit. Values past the limits show as dashes.
 */
package cz.peltetix.android.PFM5000;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnitsTest {

	Context context = RuntimeEnvironment.getApplication();

	@Test
	public void pressureConvertsFromPascalsAndMarksOutOfRange() {
		Pressure p = new Pressure(context);
		p.value = 150000;
		// Index 5 shows bar with three decimals: 150000 Pa gives 1.500. Index 2 gives 150.0 kPa.
		p.unitIndex = 5;
		assertEquals("1.500", p.valueStr());
		assertEquals("Pressure [bar]", p.captionStr());
		p.unitIndex = 2;
		assertEquals("150.0", p.valueStr());
		// fromStr reads the text in the current unit, here kPa, so 2.5 gives 2500 Pa.
		assertEquals(2500, p.fromStr("2.5"), 1e-3);	// kPa back to Pa
		p.value = Pressure.MAXPRESS + 1;
		assertEquals("-----", p.valueStr());
	}

	@Test
	public void flowConvertsFromLitresPerHourAndMarksNoFlow() {
		Flow f = new Flow(context);
		f.value = 1000;
		f.unitIndex = 2;
		assertEquals("1.0", f.valueStr());
		assertEquals("Flow [m3/h]", f.captionStr());
		f.unitIndex = 4;
		// Index 4 shows a whole number with no decimals.
		assertEquals("17", f.valueStr());
		// The initializer block sets the unit before fromStr reads it: 2 m3/h gives 2000 l/h.
		assertEquals(2000, new Flow(context) {{ unitIndex = 2; }}.fromStr("2"), 1e-3);
		f.value = Flow.NOFLOW;
		assertEquals("-----", f.valueStr());
	}

	@Test
	public void temperatureConvertsFromCelsius() {
		Temperature t = new Temperature(context);
		t.value = 100;
		t.unitIndex = 1;
		// 100 °C × 9/5 + 32 = 212 °F, and fromStr turns 212 back into 100.
		assertEquals("212.0", t.valueStr());
		assertEquals(100, t.fromStr("212"), 1e-5);
		t.unitIndex = 2;
		assertEquals("373.2", t.valueStr());	// 373.15 K
		// A fresh Temperature counts as not connected, and its caption says so.
		assertEquals("Temperature [K] (not connected)", t.captionStrMeasure());
	}

	@Test
	public void mediumFactorsFollowMediumConcentrationAndTemperature() {
		Medium m = new Medium(context);
		Temperature t = new Temperature(context);
		Concentration c = new Concentration(context);
		c.value = 30;
		t.value = 0;
		// The default medium gives a factor of exactly 1.
		assertEquals(1.0, m.koef(t, c), 0);
		m.unitIndex = Medium.MEDIUM_ETHYLENGLYKOL;
		assertEquals(1.4926, m.koef(t, c), 1e-4);
		t.value = -20;	// at and below -20 °C every medium counts as water
		assertEquals(1.0, m.koef(t, c), 0);
		t.value = 20;
		m.unitIndex = Medium.MEDIUM_PRPYLENGLYKOL;
		// The expected propylene glycol factor at 20 °C and 30 % is assembled from its terms,
		// within 1e-3.
		assertEquals(1.0761 - 0.0857 + 0.0091 + 30 * (0.00749 + 0.000146 - 0.000854 + 0.000135), m.koef(t, c), 1e-3);
		// AB-QM factor: between the 25 % and 30 % curves
		c.value = 27.5;
		// Each curve is quadratic in temperature, taken at 20 °C. 27.5 % is halfway between them,
		// so the mean is the expected value.
		double at25 = (2.90460349548142e-06 * 20 + 0.000256233455015672) * 20 + 0.9496672992404;
		double at30 = (4.3555816861325e-06 * 20 + 6.93874839531935e-05) * 20 + 0.947900794837824;
		assertEquals((at25 + at30) / 2, m.koefABQM(t, c), 1e-12);
		// The label rounds the concentration, so 27.5 shows as 28%.
		assertEquals("Propylene glycol (28%)", m.str(c));
	}
}
