/*
 * Drives the records screens end to end against the simulated meter that AndroidHost starts: a new
 * recording is set up, the meter's clock is run, then the data are downloaded, saved and reopened.
 * Each screen is started from its parent and taken up with Screens.opened, and Child.returnResult
 * passes results back. The steps follow the app's own order: menu, selection, options,
 * communication, then the device list. The meter object is read directly to check what the app
 * sent to it.
 */
package cz.peltetix.android.PFM5000;

import static cz.peltetix.android.PFM5000.ProjectsActTest.enter;
import static cz.peltetix.android.PFM5000.ProjectsActTest.rename;
import static cz.peltetix.android.PFM5000.ProjectsActTest.selectValveIn;
import static cz.peltetix.android.PFM5000.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RecordsActTest {

	PressureMeter meter;
	RecordsAct records;

	@Before
	public void setUp() throws Exception {
		// The returned meter is the one that answers the app's link, and the assertions read its
		// fields.
		meter = AndroidHost.start();
		records = fromMain(R.id.buttonRecords, RecordsAct.class).activity;
	}

	/** New record: valve MSV-F DN 15 at 4, all quantities, every 10 s, count samples. */
	Child<RecordsComunicationAct> newRecord(int count) {
		shadowOf(records).clickMenuItem(R.id.itemNewRecord);
		Child<RecordNewSelectionAct> selection = opened(records, RecordNewSelectionAct.class);
		RecordNewSelectionAct select = selection.activity;
		select.findViewById(R.id.buttonProjectChangeValve).performClick();
		selectValveIn(select, "MSV-F  DN 15");
		enter(select, R.id.buttonProjectChangePresetting, ChangePresettingAct.class, R.id.editTextPresetting, "4");
		// Clears any box left checked by stored settings, so the clicks below start from all off.
		for (int box : new int[] {R.id.checkBoxFlow, R.id.checkBoxPressure, R.id.checkBoxTemperature}) {
			if (((android.widget.CheckBox) select.findViewById(box)).isChecked()) select.findViewById(box).performClick();
		}
		select.findViewById(R.id.checkBoxFlow).performClick();
		select.findViewById(R.id.checkBoxTemperature).performClick();
		// Flow and temperature without pressure keep Continue disabled.
		assertFalse(select.findViewById(R.id.buttonContinue).isEnabled());	// flow needs pressure
		select.findViewById(R.id.checkBoxPressure).performClick();
		select.findViewById(R.id.buttonContinue).performClick();

		Child<RecordsNewOptionsAct> options = opened(select, RecordsNewOptionsAct.class);
		type(options.activity, R.id.editPlace, "Boiler room");
		type(options.activity, R.id.editDescription, "Pump 2");
		type(options.activity, R.id.editPeriodOfRecords, "10");
		((Spinner) options.activity.findViewById(R.id.spinnerPeriodTypeHHMMSS)).setSelection(0);	// seconds
		type(options.activity, R.id.editNumberOfRecords, Integer.toString(count));
		options.activity.findViewById(R.id.buttonStartRecording).performClick();

		Child<RecordsComunicationAct> communication = opened(options.activity, RecordsComunicationAct.class);
		connect(communication.activity);
		waitFor(() -> communication.activity.isFinishing());
		return communication;
	}

	Child<RecordsComunicationAct> readRecord() {
		shadowOf(records).clickMenuItem(R.id.itemReadRecord);
		Child<RecordsComunicationAct> communication = opened(records, RecordsComunicationAct.class);
		connect(communication.activity);
		return communication;
	}

	static String row(ListView list, int position) {
		// Builds a new row view from the adapter and joins its four texts with spaces. The tests
		// compare only the end because the time column follows the clock.
		View row = list.getAdapter().getView(position, null, list);
		StringBuilder s = new StringBuilder();
		for (int id : new int[] {R.id.textTime, R.id.textPressure, R.id.textTemperature, R.id.textFlow}) {
			s.append(((android.widget.TextView) row.findViewById(id)).getText()).append(' ');
		}
		return s.toString().trim();
	}

	@Test
	public void newRecordingWritesTheHeaderSetsTheClockAndStarts() {
		Child<RecordsComunicationAct> communication = newRecord(5);
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(communication.activity).getResultCode());
		assertTrue(meter.recording);
		assertEquals(5, meter.remaining);
		assertEquals(10, meter.periodSec);
		// All three quantity bits, plus 16 as the app sends them.
		assertEquals(16 + 7, meter.options);
		assertEquals('B', meter.memory[4100]);	// the place, UTF-16LE
		assertEquals('o', meter.memory[4102]);
		// Setting up a recording sets the meter's clock to the phone's current time.
		assertEquals(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR), meter.clock.get(java.util.Calendar.YEAR));

		// A second recording request while the meter still records is refused with a toast and a
		// cancelled result.
		Child<RecordsComunicationAct> again = newRecord(5);	// while the meter still records
		assertEquals("The device is recording, please read the records first", ShadowToast.getTextOfLatestToast());
		assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(again.activity).getResultCode());
	}

	@Test
	public void downloadShowsTheRecordAndItsSamplesThenSavesAndOpensIt() {
		newRecord(5).returnResult();
		// 10 s gives the first sample at 12500 Pa and 20 °C. After the change, 50 s more completes
		// the five 10 s samples, and the meter stops.
		meter.advanceClock(10);
		meter.pressurePa[0] = 20000;
		meter.temperatureC = 55;
		meter.advanceClock(50);
		assertFalse(meter.recording);

		Child<RecordsComunicationAct> communication = readRecord();
		waitFor(() -> communication.activity.isFinishing());
		communication.returnResult();
		assertEquals(4760, meter.pointer);	// read and erased
		assertEquals("Boiler room", text(records, R.id.textPlace));
		assertEquals("Pump 2", text(records, R.id.textDescription));
		assertEquals("Danfoss MSV-F DN 15", text(records, R.id.textValve));
		assertEquals("4.00", text(records, R.id.textPresetting));
		ListView items = (ListView) records.findViewById(R.id.list);
		assertEquals(5, items.getAdapter().getCount());
		String first = row(items, 0);
		// 1.21 × √(10 × 12500) ≈ 427.8, shown as 428.
		assertTrue(first, first.endsWith(" 12.5 20.0 428"));	// Kv 1.21 at 12.5 kPa
		String last = row(items, 4);
		// The last sample is taken after the change: 1.21 × √(10 × 20000) ≈ 541.1, shown as 541.
		assertTrue(last, last.endsWith(" 20.0 55.0 541"));

		assertEquals("", rename(records, "site1"));	// save as follows the download
		assertTrue(new File(Environment.getExternalStorageDirectory(), "PFM5000/Records/site1.reco").exists());
		assertEquals("site1.reco", text(records, R.id.textFileName));

		// A second records screen from a new main screen, so what it shows can only come from the
		// saved file.
		RecordsAct other = fromMain(R.id.buttonRecords, RecordsAct.class).activity;
		shadowOf(other).clickMenuItem(R.id.itemOpenRecord);
		Child<FileDialogAct> open = opened(other, FileDialogAct.class);
		// The saved file is the only entry, so position 0 opens it.
		shadowOf((ListView) open.activity.findViewById(R.id.list)).performItemClick(0);
		open.returnResult();
		assertEquals("Boiler room", text(other, R.id.textPlace));
		assertEquals("4.00", text(other, R.id.textPresetting));
		ListView opened = (ListView) other.findViewById(R.id.list);
		assertEquals(5, opened.getAdapter().getCount());
		// The reopened rows must match the downloaded rows exactly.
		assertEquals(first, row(opened, 0));
		assertEquals(last, row(opened, 4));
	}

	@Test
	public void readingWithNothingRecordedOrWhileRecording() {
		// Reading from a meter that has recorded nothing ends with the No records toast.
		Child<RecordsComunicationAct> empty = readRecord();
		waitFor(() -> empty.activity.isFinishing());
		assertEquals("No records", ShadowToast.getTextOfLatestToast());
		empty.returnResult();

		newRecord(5).returnResult();
		meter.advanceClock(20);	// two samples, three to go
		Child<RecordsComunicationAct> dismissed = readRecord();
		// While the meter records, reading first asks whether to stop, so the test waits for that
		// dialog.
		waitFor(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestDialog() != null);
		android.app.Dialog asked = org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
		asked.cancel();	// back: the recording goes on
		waitFor(() -> dismissed.activity.isFinishing());
		assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(dismissed.activity).getResultCode());
		assertTrue(meter.recording);
		dismissed.returnResult();
		Child<RecordsComunicationAct> running = readRecord();
		// Waits for a new dialog, not the one that was just cancelled.
		waitFor(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestDialog() != asked);
		press(DialogInterface.BUTTON_POSITIVE);	// stop it
		waitFor(() -> running.activity.isFinishing());
		assertFalse(meter.recording);
		running.returnResult();
		ListView items = (ListView) records.findViewById(R.id.list);
		// Row 1 is the second sample taken before the stop, still at 12.5 kPa.
		assertTrue(row(items, 1), row(items, 1).endsWith(" 12.5 20.0 428"));
	}
}
