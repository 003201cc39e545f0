/*
 * Tests how Radio4000 decodes a 129-byte measurement block and the flow, percentage and time-out
 * values that follow from it. block() fills only the bytes the decoder reads, at fixed offsets, so
 * each case changes one or two bytes to reach its branch. One Radio4000 instance keeps its state
 * from call to call. The tests therefore decode a block before calculateFlow and before reading
 * the percentage getters.
 */
package cz.peltetix.android.PFM5000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Radio4000Test {

	Radio4000 radio = new Radio4000(RuntimeEnvironment.getApplication());

	/**
	 * Starts from an all-zero frame. The status goes to byte 0, the name is copied from offset 12,
	 * and the calibration year, month and day go to 46 to 48. The copy length counts characters,
	 * so only single-byte names fit.
	 */
	static byte[] block(int status, String name, int year, int month, int day) {
		byte[] b = new byte[129];
		b[0] = (byte) status;
		b[1] = (byte) 0x8C; b[2] = 0x43; b[3] = 0x50;	// 12500 Pa
		b[5] = (byte) 0x83; b[6] = 0x20;	// 20 °C
		b[9] = 87;
		System.arraycopy(name.getBytes(), 0, b, 12, name.length());
		b[44] = (byte) 0xD2; b[45] = 0x04;	// 1234
		b[46] = (byte) year; b[47] = (byte) month; b[48] = (byte) day;
		b[127] = 64;
		return b;
	}

	@Test
	public void decodesTheMeasureBlock() {
		radio.setTemperatureValue(5);
		// The two leading spaces are expected to be trimmed off the decoded name.
		byte[] b = block(0, "  PFM 5000", 26, 3, 15);
		b[12 + 10] = 1;	// the name ends at the first control byte
		b[12 + 11] = 'X';
		assertTrue(radio.decodeBuffer(b));
		assertEquals(12500, radio.pressureValue(), 0);
		assertEquals(20, radio.temperatureValue(), 0);
		assertEquals("PFM 5000", radio.deviceName);
		assertEquals(1234, radio.deviceVC);
		assertEquals(87, radio.deviceBattery);
		assertEquals(64, radio.converterBattery);
		// The expiry is expected one year after the calibration date, with the two-digit year 26
		// read in the 2000s.
		assertEquals("15.3.2027", radio.deviceCalibrationDateExpired);
	}

	@Test
	public void keepsTheTypedTemperatureWithoutSensorAndChecksTheDate() {
		radio.setTemperatureValue(5);
		// Status 0x20 leaves the typed temperature of 5 in place instead of the block's 20. The
		// expected expiry shows that day 29 of month 2 comes back to the 28th in a year without
		// it.
		radio.decodeBuffer(block(0x20, "PFM", 26, 2, 29));
		assertEquals(5, radio.temperatureValue(), 0);
		assertEquals("28.2.2027", radio.deviceCalibrationDateExpired);
		// Month 13 is not a valid date, so the expiry becomes the text Unknown.
		radio.decodeBuffer(block(0, "PFM", 26, 13, 1));
		assertEquals("Unknown", radio.deviceCalibrationDateExpired);
		assertFalse(radio.valveFlowHasMessage());
	}

	@Test
	public void percentageOfRequestedFlowAndItsLimits() {
		radio.decodeBuffer(block(0, "PFM", 26, 3, 15));	// 12500 Pa
		radio.setIsDirectKv(true);
		radio.setDirectKv(1);
		radio.calculateFlow();
		assertEquals("-----", radio.flowValueProcStr());	// nothing requested
		assertEquals(0, radio.flowValueProc());
		// Asking for twice the measured flow gives 50; asking for half gives 200. The integer
		// getter has no 100 cap in this range.
		radio.setRequestedFlowValue(radio.flowValue() * 2);
		assertEquals("50.0%", radio.flowValueProcStr());
		assertEquals(50, radio.flowValueProc());
		radio.setRequestedFlowValue(radio.flowValue() / 2);
		assertEquals(200, radio.flowValueProc());	// may pass 100
		radio.setDirectKv(30000);	// over 10^7 l/h
		radio.calculateFlow();
		// Past the limit the integer getter reports 100 and the text shows dashes.
		assertEquals(100, radio.flowValueProc());
		assertEquals("-----", radio.flowValueProcStr());
		byte[] negative = block(0, "PFM", 26, 3, 15);
		// Flipping byte 2 makes the decoded pressure negative, and both percentage getters fall to
		// 0.
		negative[2] = (byte) 0xC3;	// -12500 Pa: no flow
		radio.decodeBuffer(negative);
		radio.calculateFlow();
		assertEquals(0, radio.flowValueProc());
		assertEquals(0, radio.flowValueProc2());
	}

	@Test
	public void timeOutsGrowWithRoutersAndHops() {
		// The expected values rise by 5000 from 0 to 3 routers but drop to 2200 at 4, so the
		// mapping is not a single linear step.
		assertEquals(2020, radio.timeOutRouters(0));
		assertEquals(7020, radio.timeOutRouters(3));
		assertEquals(2200, radio.timeOutRouters(4));
		// With the first argument at 3 or more, or on a hop that does not exist, the expected
		// time-out is 4000.
		assertEquals(1200, radio.timeOutSignals(0, 4));
		assertEquals(4000, radio.timeOutSignals(0, 1));	// no such hop without routers
		assertEquals(2500, radio.timeOutSignals(1, 4));
		assertEquals(2500, radio.timeOutSignals(2, 2));
		assertEquals(4000, radio.timeOutSignals(3, 4));
		assertEquals(4000, radio.timeOutSignals(5, 0));
	}
}
