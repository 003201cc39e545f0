/*
 * Lets the user set up a new recording (place, description, period with its unit, and number of
 * records), keeps those settings in the default shared preferences and then hands over to
 * RecordsComunicationAct. Values go from preferences into the Record4000 object in loadConfig,
 * from the object into the text fields in refreshTexts, and from the fields back into the object
 * in readTexts before saveConfig writes them. Settings are saved when the start button is pressed
 * and whenever the screen stops, so edits are kept either way. A RESULT_OK from the recording
 * screen closes this one and passes RESULT_OK up to its caller.
 */
package cz.peltetix.android.PFM5000;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

public class RecordsNewOptionsAct extends Activity {
    // data
    Record4000 record = null;
	/**
	 * Set by the unit spinner: 24 when the third entry (position 2) is chosen, otherwise 60.
	 */
	int maxPeriodNumber;
    // controlls
    EditText editPlace, editDescription, editPeriodOfRecords, editNumberOfRecords;
    Spinner spinnerPeriodList;
    // preferences
	public static final String RECORD_PLACE = "record_place";
	public static final String RECORD_DESCRIPTION = "record_description";
	public static final String RECORD_PERIOD = "record_period";
	public static final String RECORD_PERIOD_TYPE = "record_period_type";
	public static final String RECORD_PERIOD_SEC = "record_period_sec";
	public static final String RECORD_PERIOD_MIN = "record_period_min";
	public static final String RECORD_PERIOD_HOUR = "record_period_hour";
	public static final String RECORD_COUNT = "record_count";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(this.toString(),"RecordsNewOptionsAct - onCreate");    	
        super.onCreate(savedInstanceState);    	
        setContentView(R.layout.records_new_options);
        // The record must exist before loadConfig fills its fields. loadConfig touches no views,
        // so it can run before they are looked up.
        record = new Record4000(this);
        this.loadConfig();
		editPlace = (EditText) findViewById(R.id.editPlace);
		editDescription = (EditText) findViewById(R.id.editDescription);
		editPeriodOfRecords = (EditText) findViewById(R.id.editPeriodOfRecords);
		editNumberOfRecords = (EditText) findViewById(R.id.editNumberOfRecords);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,R.array.period_list,android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerPeriodList = (Spinner)findViewById(R.id.spinnerPeriodTypeHHMMSS);
		spinnerPeriodList.setAdapter(adapter);
		// The saved unit index is applied before the listener is attached. The spinner positions
		// 0, 1 and 2 are the same numbers that saveConfig maps to its seconds, minutes and hours
		// keys.
		spinnerPeriodList.setSelection(record.periodTypeHHMMSS);
		spinnerPeriodList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (position == 2) maxPeriodNumber = 24; else maxPeriodNumber = 60;
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		// Runs last because it needs both the loaded record and the four text fields.
		refreshTexts();
    }
    
    private void refreshTexts () {
    	editPlace.setText(record.place);
    	editDescription.setText(record.description);
    	editPeriodOfRecords.setText(record.periodStr());
    	editNumberOfRecords.setText(record.countStr());
    }
    
    private void readTexts () {
    	record.place = editPlace.getText().toString();
    	record.description = editDescription.getText().toString();
    	String periodStr = editPeriodOfRecords.getText().toString();
    	// Empty or non-numeric text keeps the value that the field was filled with.
    	try {
    		record.period = Integer.parseInt(periodStr);
    	} catch (NumberFormatException e) {
    	}
    	String numberStr = editNumberOfRecords.getText().toString();
    	try {
    		record.count = Integer.parseInt(numberStr);
    	} catch (NumberFormatException e) {
    	}
    	// The spinner position is stored as it is. It must stay 0, 1 or 2 for saveConfig to put
    	// the period under one of its three unit keys.
    	record.periodTypeHHMMSS = spinnerPeriodList.getSelectedItemPosition();
    }    

	public void loadConfig() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		if (pref != null) {
			// Each key falls back to a default when absent. A first run therefore shows place1,
			// description1, period 1 with unit index 1, and a count of 1.
			record.place = pref.getString(RECORD_PLACE,"place1");
			record.description = pref.getString(RECORD_DESCRIPTION,"description1");
			record.period = pref.getInt(RECORD_PERIOD,1);
			record.periodTypeHHMMSS = pref.getInt(RECORD_PERIOD_TYPE,1);			
			record.count = pref.getInt(RECORD_COUNT,1);
		}
	}

	public void saveConfig() {
		SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(this).edit();
		if (pref != null) {
			// Pulls the current field contents into the record first, so what gets saved is what
			// the user sees, not what was loaded.
			readTexts();
			pref.putString(RECORD_PLACE,record.place);
			pref.putString(RECORD_DESCRIPTION,record.description);
			pref.putInt(RECORD_PERIOD,record.period);
			pref.putInt(RECORD_PERIOD_TYPE,record.periodTypeHHMMSS);
			// The period is written under exactly one of the seconds, minutes or hours keys,
			// chosen by the unit index, and the other two get 0. For example, unit 1 with period 5
			// stores sec 0, min 5, hour 0. An index outside 0 to 2 stores 0 in all three.
			int i1 = 0; if (record.periodTypeHHMMSS == 0) i1 = record.period;
			int i2 = 0; if (record.periodTypeHHMMSS == 1) i2 = record.period;
			int i3 = 0; if (record.periodTypeHHMMSS == 2) i3 = record.period;
			pref.putInt(RECORD_PERIOD_SEC,i1);
			pref.putInt(RECORD_PERIOD_MIN,i2);
			pref.putInt(RECORD_PERIOD_HOUR,i3);
			pref.putInt(RECORD_COUNT,record.count);
			// commit writes the edits synchronously before the method returns.
			pref.commit();
		}
	}

	@Override
	public void onStart() {		
        Log.d(this.toString(),"RecordsNewOptionsAct - onStart");
        super.onStart();
	}
	 
	@Override
	public synchronized void onResume() {
        Log.d(this.toString(),"RecordsNewOptionsAct - onResume");
        super.onResume();
	}
	 
	@Override
	public void onDestroy() {
        Log.d(this.toString(),"RecordsNewOptionsAct - onDestroy");
        super.onDestroy();
	}
	 
	@Override
	public void onStop() {
        Log.d(this.toString(),"RecordsNewOptionsAct - onStop");
        super.onStop();
        // Saving here keeps the preferences current even when the user leaves without starting a
        // recording.
        saveConfig();
	}
     
	// start recording
    public void cmStartRecording (View v) {
		// Saves first so the preferences hold the latest field values when the recording screen is
		// launched.
		saveConfig();
		Bundle b = new Bundle();
		// activity definition
		Intent intent = new Intent(this, RecordsComunicationAct.class);
		intent.putExtra("request_code", RecordsComunicationAct.MESSAGE_GO_RECORD_NEW);
		intent.putExtras(b);
		// Request code 100 is what onActivityResult matches. The "request_code" extra is a
		// separate value.
		startActivityForResult(intent, 100);
	}

    @Override
 	public void onActivityResult(int requestCode, int resultCode, Intent data) {
 		switch(requestCode) {
 			case 100: 
				if (resultCode == RESULT_OK) { 
					// Any other result code, such as RESULT_CANCELED when the user backs out,
					// leaves this screen open for another try.
					setResult(RESULT_OK);
					finish();
				}
				break;
				
 		}
 	}
}
