package cz.peltetix.android.PFM5000;

import static cz.peltetix.android.PFM5000.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeasureActTest {

	PressureMeter meter;

	@Before
	public void setUp() throws Exception {
		meter = AndroidHost.start();
	}

	@Test
	public void connectsToThePairedMeterAndShowsLiveReadings() {
		MeasureAct measure = fromMain(R.id.buttonMeasure, MeasureAct.class).activity;
		connect(measure);
		assertTrue(text(measure, R.id.textStatus).startsWith("Connected to"));

		run(2100);
		assertEquals("12.5", text(measure, R.id.textPressure));	// kPa, the default unit
		// MSV-F DN 15 at presetting 1: Kv 0.31, flow = Kv * sqrt(10 * 12500 Pa) l/h
		assertEquals("110", text(measure, R.id.textFlow));
		assertEquals("20.0", text(measure, R.id.textTemperature));
		String status = text(measure, R.id.textStatus);
		assertTrue(status, status.contains(PressureMeter.NAME) && status.contains("Address:1234")
				&& status.contains("Power:87%") && status.contains("Calibration:15.3.2027"));

		meter.pressurePa[0] = 40000;
		run(2100);
		assertEquals("40.0", text(measure, R.id.textPressure));
		assertEquals("196", text(measure, R.id.textFlow));
	}
}
