/*
 * Tests how Record4000 turns a recorder memory image into records, saves them to a file and loads
 * them back, and how two setup screens choose the quantities and the period. image() rewrites the
 * static EEprom.data and EEprom.length that decodeRecord reads, so every case rebuilds the image
 * before it decodes. Option bits 1, 2 and 4 add the pressure, temperature and valve/flow parts to
 * the header and the samples, as image() lays them out.
 */
package cz.peltetix.android.PFM5000;

import static cz.peltetix.android.PFM5000.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Spinner;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Record4000Test {

	Record4000 record = new Record4000(RuntimeEnvironment.getApplication());

	/** A memory image: header at 4096 and samples of sizeBytes from 4760, day by day. */
	static void image(int options, int samples, int... days) {
		// EEprom.data is static and shared, so clearing it drops every earlier image before the
		// new one is written.
		byte[] m = EEprom.data;
		java.util.Arrays.fill(m, (byte) 0);
		m[4096] = (byte) options;
		String place = "Cellar";
		// Text fields take two bytes per character with the low byte first and a zero high byte,
		// so the place steps by 2 from offset 4100.
		for (int i = 0; i < place.length(); i++) m[4100 + 2 * i] = (byte) place.charAt(i);
		if ((options & 4) != 0) {
			String valve = "MSV-F  DN 15.xml";
			for (int i = 0; i < 7; i++) m[4180 + 2 * i] = (byte) "Danfoss".charAt(i);
			for (int i = 0; i < valve.length(); i++) m[4280 + 2 * i] = (byte) valve.charAt(i);
			int preset = Float.floatToIntBits(4f);	// IEEE, low byte first
			for (int i = 0; i < 4; i++) m[4380 + i] = (byte) (preset >> (8 * i));
		}
		// The header stores day 30, month 12 and year 26 in that order. decodeRecord is expected
		// to print them day first with a four-digit year.
		m[4396] = 30; m[4397] = 12; m[4398] = 26;
		// The sample count is a single byte, so at most 255 samples fit.
		m[4399] = (byte) samples;
		// Each sample has 4 time bytes plus 4 for each recorded value. Options 17 give 8 bytes and
		// options 23 give 12.
		int size = 4 + ((options & 1) != 0 ? 4 : 0) + ((options & 2) != 0 ? 4 : 0);
		for (int s = 0; s < samples; s++) {
			int at = 4760 + s * size;
			// Seconds, minutes, hours and day of month. Only the day is stored, so a day below the
			// previous one, such as 30 then 2, makes decodeRecord move to the next month and,
			// here, the next year.
			m[at] = 5; m[at + 1] = 30; m[at + 2] = 14; m[at + 3] = (byte) days[s];
			if ((options & 1) != 0) PressureMeter.pic(m, at + 4, 12500);
			if ((options & 2) != 0) PressureMeter.pic(m, at + 8, 21.5);
		}
		// The length marks the end of the samples: 4760 + 2 × 8 = 4776 for the first case.
		EEprom.length = 4760 + samples * size;
	}

	@Test
	public void decodesTheMemoryImageWithItsOptionsAndDates() {
		image(16 + 1, 2, 30, 2);	// pressure only; the second sample in the next month and year
		assertTrue(record.decodeRecord(true));
		assertEquals("Cellar", record.place);
		assertEquals("30.12.2026", record.date);
		assertEquals(2, record.recordCount);
		assertEquals("30.12.2026", record.records[0].date);
		assertEquals("14:30:05", record.records[0].time);
		assertEquals("2.1.2027", record.records[1].date);
		assertEquals(12500, record.records[1].pressure, 0);
		// An unrecorded temperature reads as -1000, and without option 4 the flow stays 0.
		assertEquals(-1000, record.records[1].temperature, 0);	// no temperature recorded
		assertEquals(0, record.records[1].flow, 0);

		image(16 + 4 + 2 + 1, 1, 3);	// with flow: Kv of the recorded presetting 4 is 1.21
		record.decodeRecord(true);
		assertEquals(4, record.valve.n, 0);
		// The expected flow is Kv 1.21 times the square root of ten times the 12500 Pa sample.
		assertEquals(1.21 * Math.sqrt(125000), record.records[0].flow, 1e-6);
		assertEquals(21.5, record.records[0].temperature, 0);

		image(1, 1, 3);
		// An option byte of 0 is expected to decode as options 1, so old images without options
		// still yield pressure.
		EEprom.data[4096] = 0;	// no options: read as pressure only
		record.decodeRecord(true);
		assertEquals(1, record.options);
		assertEquals(12500, record.records[0].pressure, 0);
	}

	@Test
	public void savedRecordLoadsUnchanged() {
		image(16 + 4 + 2 + 1, 2, 30, 2);
		record.decodeRecord(true);
		record.description = "Pump 2";
		// saveRecord does not create the Records folder; it returns false until the folder exists.
		assertFalse(record.saveRecord("cellar.reco"));	// no Records folder yet
		new File(record.defaultPath()).mkdirs();
		assertTrue(record.saveRecord("cellar.reco"));

		// A fresh instance, so every checked value must come back from the file itself.
		Record4000 loaded = new Record4000(RuntimeEnvironment.getApplication());
		assertTrue(loaded.loadRecord("cellar.reco"));
		assertEquals("Cellar", loaded.place);
		assertEquals("Pump 2", loaded.description);
		assertEquals("30.12.2026", loaded.date);
		assertEquals("MSV-F  DN 15.xml", loaded.valve.valveFileStr);
		assertEquals(4, loaded.valve.n, 0);
		assertEquals(record.options, loaded.options);
		assertEquals("2.1.2027", loaded.records[1].date);
		assertEquals("14:30:05", loaded.records[1].time);
		assertEquals(record.records[1].flow, loaded.records[1].flow, 1e-9);
		assertEquals(21.5, loaded.records[1].temperature, 0);
		// A file that does not exist makes loadRecord return false.
		assertFalse(loaded.loadRecord("missing.reco"));
	}

	@Test
	public void continueNeedsPressureOrTemperatureAndFlowNeedsPressure() {
		RecordNewSelectionAct select = Robolectric.buildActivity(RecordNewSelectionAct.class).setup().get();
		int[] boxes = {R.id.checkBoxPressure, R.id.checkBoxTemperature, R.id.checkBoxFlow};
		// Goes through all eight choices of the three boxes: bit 0 pressure, bit 1 temperature,
		// bit 2 flow.
		for (int options = 0; options < 8; options++) {
			for (int b = 0; b < 3; b++) ((android.widget.CheckBox) select.findViewById(boxes[b])).setChecked((options & (1 << b)) != 0);
			// cmChangeState recomputes whether Continue is enabled from the boxes just set.
			select.cmChangeState(null);
			// Continue needs at least one quantity, and flow (bit 4) needs pressure, so 0, 4 and 6
			// are refused.
			boolean allowed = options == 1 || options == 2 || options == 3 || options == 5 || options == 7;
			assertEquals("options " + options, allowed, select.findViewById(R.id.buttonContinue).isEnabled());
		}
	}

	@Test
	public void periodGoesToSecondsMinutesOrHours() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		String[] keys = {"record_period_sec", "record_period_min", "record_period_hour"};
		// Spinner position 0, 1 or 2 picks seconds, minutes or hours. On pause and stop the period
		// is stored under that key and the other two are set to 0.
		for (int type = 0; type < 3; type++) {
			ActivityController<RecordsNewOptionsAct> options = Robolectric.buildActivity(RecordsNewOptionsAct.class).setup();
			type(options.get(), R.id.editPeriodOfRecords, "7");
			((Spinner) options.get().findViewById(R.id.spinnerPeriodTypeHHMMSS)).setSelection(type);
			options.pause().stop();
			for (int k = 0; k < 3; k++) assertEquals(keys[k], k == type ? 7 : 0, pref.getInt(keys[k], -1));
		}
		ActivityController<RecordsNewOptionsAct> cleared = Robolectric.buildActivity(RecordsNewOptionsAct.class).setup();
		type(cleared.get(), R.id.editPeriodOfRecords, "");
		type(cleared.get(), R.id.editNumberOfRecords, "many");
		// An empty period and a non-numeric count are not stored, so record_period and
		// record_count keep the values they already had.
		cleared.pause().stop();	// leaving keeps the stored values
		assertEquals(7, pref.getInt("record_period", -1));
		assertEquals(1, pref.getInt("record_count", -1));
	}
}
