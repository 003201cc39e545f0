/*
 * Lets the user enter a valve presetting within limits given by the caller and returns it as the
 * "presetting" double extra with RESULT_OK. onCreate stores the minimum, maximum and current
 * presetting from the extras and shows them with the manufacturer and valve name. cmOk parses the
 * entry, checks it against the stored limits and finishes only when it is accepted.
 */
package cz.peltetix.android.PFM5000;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class ChangePresettingAct extends Activity {

    public static final String PRESETTING = "presetting";
    public static final String MIN_PRESETING = "min_presetting";
    public static final String MAX_PRESETTING = "max_presetting";
    public static final String MANUFACTURER = "manufacturer";
    public static final String VALVE = "valve";

	TextView textViewRecentPresetting;
	TextView textViewMaxPresetting;
	TextView textViewMinPresetting;
	TextView textViewValve;
	TextView textViewManufacturer;
	EditText editTextPresetting;
	String text;
	/**
	 * Filled from the extras in onCreate. cmOk checks against the two limits and returns
	 * presetting, which keeps the passed value unless a valid entry replaces it.
	 */
	private double minPresetting;
	private double maxPresetting;
	private double presetting;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Used only to format numbers with presettingStr; valve.n is set to the minimum, maximum
        // and current values in turn before each call.
        Valve valve = new Valve(this);
		super.onCreate(savedInstanceState);
		Log.d(toString(), "ChangePresettingAct - onCreate");

		setContentView(R.layout.change_presetting);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
        	minPresetting = valve.n = bundle.getDouble(MIN_PRESETING);
        	textViewMinPresetting = (TextView) findViewById(R.id.textViewMinPresetting);
        	textViewMinPresetting.setText(R.string.min);
        	textViewMinPresetting.append(": " + valve.presettingStr(false));
        	maxPresetting = valve.n = bundle.getDouble(MAX_PRESETTING);
        	textViewMaxPresetting = (TextView) findViewById(R.id.textViewMaxPresetting);
        	textViewMaxPresetting.setText(R.string.max);
        	textViewMaxPresetting.append(": " + valve.presettingStr(false));
        	presetting = valve.n = bundle.getDouble(PRESETTING);
        	editTextPresetting = (EditText) findViewById(R.id.editTextPresetting);
        	editTextPresetting.setText(valve.presettingStr(false));
        	textViewRecentPresetting = (TextView) findViewById(R.id.textViewRecentPresetting);
        	textViewRecentPresetting.setText(R.string.recent);
        	textViewRecentPresetting.append(": " + valve.presettingStr(false));
        	textViewManufacturer = (TextView) findViewById(R.id.textViewManufacturer);
        	textViewManufacturer.setText(R.string.manufacturer);
        	textViewManufacturer.append(": " + bundle.getString(MANUFACTURER));
        	textViewValve = (TextView) findViewById(R.id.textViewValve);
        	textViewValve.setText(R.string.valve);
        	textViewValve.append(": " + bundle.getString(VALVE));
        }
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(toString(), "ChangePresettingAct - onCreate");
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		Log.d(toString(), "ChangePresettingAct - onResume");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(toString(), "ChangePresettingAct - onDestroy");
	}

	@Override
	public void onStop() {
		Log.d(toString(), "ChangePresettingAct - onStop");
		super.onStop();
	}	

	/**
	 * Clearing the field and pressing OK returns the passed presetting, because empty input is not
	 * parsed.
	 */
	public void cmClear(View view) {
		editTextPresetting.setText("");
	}
	
	/**
	 * After a comma becomes a point, Double.valueOf parses the text with no unit conversion. The
	 * bounds are inclusive: with limits 1 and 7, "7" is accepted while "7,5" gives 7.5 and is
	 * rejected. Empty input returns the passed presetting; a rejected entry shows a toast and
	 * keeps the screen open.
	 */
	public void cmOk(View view) {
        Intent resultData = new Intent();
        String input = editTextPresetting.getText().toString().replace(',', '.');
        if (input.length() > 0) {
        	try {
            	double value = Double.valueOf(input);
            	if (value > maxPresetting) {
            		Toast.makeText(this, R.string.value_greater_than_maximum, Toast.LENGTH_LONG).show();
            		return;            	
            	}
            	if (value < minPresetting) {
            		Toast.makeText(this, R.string.value_less_than_minimum, Toast.LENGTH_LONG).show();
            		return;            	
            	}
            	presetting = value;
        	} catch (NumberFormatException e) {
        		Toast.makeText(this, R.string.wrong_number_format, Toast.LENGTH_LONG).show();
        		return;
        	}
        }
    	resultData.putExtra("presetting", presetting);
        setResult(Activity.RESULT_OK, resultData);
        finish();
	}
	
}
