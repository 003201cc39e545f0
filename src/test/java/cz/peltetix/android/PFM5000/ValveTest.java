/*
 * Checks how Valve gets Kv for each valve type, the flow it then derives from pressure, and
 * loading a valve file. valve() sets the type, the presetting n, nDiv 2 and the leading
 * coefficients, then runs calculateKv, which reads all of them. Flow is checked with default
 * medium, temperature and concentration objects, so the expected flows follow from Kv and pressure
 * alone.
 */
package cz.peltetix.android.PFM5000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ValveTest {

	Context context = RuntimeEnvironment.getApplication();
	Medium water = new Medium(context);
	Temperature temperature = new Temperature(context);
	Concentration concentration = new Concentration(context);

	Valve valve(int type, double n, double... koef) {
		Valve v = new Valve(context);
		v.type = type;
		v.n = n;
		v.nDiv = 2;
		// Only the leading coefficients are overwritten; the rest keep the values the constructor
		// gave them.
		System.arraycopy(koef, 0, v.koef, 0, koef.length);
		v.calculateKv();
		return v;
	}

	@Test
	public void kvFollowsTheValveType() {
		// the presetting picks the polynomial segment: below nDiv, below 2 nDiv, above
		double[] segments = {1, 0, 0, 0, 0, 2, 0, 0, 0, 0, 3, 1, 0, 0, 0};
		// Each segment is a polynomial of five coefficients in n. 1.5 is below nDiv and gives 1, 3
		// is below 4 and gives 2, and 5 uses the third segment: 3 + 1 × 5 = 8.
		assertEquals(1, valve(Valve.COMMON_VALVE, 1.5, segments).kv, 0);
		assertEquals(2, valve(Valve.COMMON_VALVE, 3, segments).kv, 0);
		assertEquals(8, valve(Valve.COMMON_VALVE, 5, segments).kv, 0);
		// 0.5 + 1 × 2 = 2.5.
		assertEquals(2.5, valve(Valve.RANGE_1_2, 2, 0.5, 1).kv, 0);
		double[] orifice = new double[16];
		orifice[15] = 5.2;
		// The orifice's Kv comes from coefficient 15 whatever n is.
		assertEquals(5.2, valve(Valve.MEASURING_ORIFICE, 1, orifice).kv, 0);
		assertEquals(3, valve(Valve.DIRECT_KV_TYPE, 3).kv, 0);
		// MSV-BD: Kv and the exponent from 4-term curves, the exponent 8 places on
		Valve bd = valve(Valve.DANFOSS_MSV_BD_TYPE, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0.5);
		assertEquals(2, bd.kv, 0);
		assertEquals(0.5, bd.acko, 0);
		Valve regul = valve(Valve.REGUL_DANFOSS, 50, 10000, 60, 0, 0, 0, 16000, 100, 0, 0, 0, 150, 0, 0, 0, 0, 0.9);
		// dp = 10000 + 60 × 50 and dp1 = 16000 + 100 × 50, and the nominal flow is coefficient 10.
		assertEquals(13000, regul.dp, 1e-9);
		assertEquals(21000, regul.dp1, 1e-9);
		assertEquals(150, regul.flowNominal, 0);
		Valve direct = valve(Valve.COMMON_VALVE, 1.5, segments);
		direct.isDirectKv = true;
		direct.directKv = 7;
		// isDirectKv overrides the type, and directKv becomes Kv.
		direct.calculateKv();
		assertEquals(7, direct.kv, 0);
	}

	@Test
	public void flowFormulaWithItsNoFlowAndZeroCases() {
		Valve v = valve(Valve.COMMON_VALVE, 1, 2, 0, 0, 0, 0, 2, 0, 0, 0, 0, 2);
		// Kv is 2, and the expected flow 2 × √(10 × 10) = 20 fits the √(10 × Pa) rule of the
		// record tests.
		assertEquals(20, v.calculateFlow(10, water, temperature, concentration), 1e-9);
		assertEquals(0, v.calculateFlow(0, water, temperature, concentration), 0);
		// Zero pressure gives no flow as 0, while negative pressure gives NOFLOW.
		assertEquals(Valve.NOFLOW, v.calculateFlow(-1, water, temperature, concentration), 0);

		Valve regul = valve(Valve.REGUL_DANFOSS, 50, 10000, 60, 0, 0, 0, 16000, 100, 0, 0, 0, 150, 0, 0, 0, 0, 0.9);
		// Below dp (13000) there is no flow; between dp and dp1 half the nominal 150 is expected.
		// Above dp1 no message is shown.
		assertEquals(Valve.NOFLOW, regul.calculateFlow(12000, water, temperature, concentration), 0);
		assertEquals(75, regul.calculateFlow(14000, water, temperature, concentration), 1e-9);
		assertTrue(regul.flowHasMessage(14000));
		assertEquals(R.string.info_less_80, regul.flowMessage(12000));
		assertEquals(R.string.info_more_80, regul.flowMessage(14000));
		assertFalse(regul.flowHasMessage(22000));

		Valve bd = valve(Valve.DANFOSS_MSV_BD_TYPE, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0.5);
		// Exponent 0.5 on ten times the pressure: 2 × 1000000^0.5 = 2000 and 2 × 250000^0.5 =
		// 1000.
		assertEquals(2000, bd.calculateFlow(100000, water, temperature, concentration), 1e-9);
		assertEquals(1000, bd.calculateFlow(25000, water, temperature, concentration), 1e-9);
	}

	@Test
	public void loadsTheValveFileAndClampsThePresetting() {
		Valve v = new Valve(context);
		v.manufacturerStr = "Danfoss";
		v.valveFileStr = "MSV-F  DN 15.xml";
		v.n = 12;
		assertTrue(v.loadValve());
		assertEquals("Danfoss MSV-F DN 15", v.descriptionStr());
		// The presetting of 12 is expected to be clamped to 8 when the file is loaded.
		assertEquals(8, v.n, 0);
		assertEquals(0.05 + 2 + 0.64, v.kv, 1e-12);
		v.valveFileStr = "missing.xml";
		assertFalse(v.loadValve());
		// valveName drops the file's .xml extension.
		assertEquals("MSV-F  DN 15", new Valve(context) {{ valveFileStr = "MSV-F  DN 15.xml"; }}.valveName());
	}
}
