/*
 * Lets the user enter an input pressure and returns it as the PRESSURE double extra with
 * RESULT_OK. The caller supplies the current value and a unit index. onCreate shows the limits and
 * that value through one shared Pressure object, and cmOk parses, range-checks and returns the
 * entry.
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

public class ChangeInputPressureAct extends Activity {

	public static final String PRESSURE = "pressure";
	public static final String PRESSURE_INDEX = "pressure_index";

	TextView textViewCaption;
	TextView textViewRecentPressure;
	TextView textViewMinPressure;
	TextView textViewMaxPressure;
	EditText editTextPressure;
	String text;
	
	Pressure pressure;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// onCreate reuses this object to format the minimum, the maximum and the passed value in
		// turn, so value ends up holding the passed pressure.
		pressure = new Pressure(this);
		super.onCreate(savedInstanceState);
		Log.d(toString(), "ChangePressureAct - onCreate");

		setContentView(R.layout.change_input_pressure);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
        	// Without extras, nothing below runs and the layout stays as inflated.
        	pressure.unitIndex = bundle.getInt(PRESSURE_INDEX);
        	textViewCaption = (TextView) findViewById(R.id.textViewCaption);
        	textViewCaption.setText(
        			pressure.captionStr(
        			getString(R.string.input_pressure)));
        	pressure.value = -200000.0;
    		textViewMinPressure = (TextView) findViewById(R.id.textViewMinPressure);
    		textViewMinPressure.setText(R.string.min);
    		textViewMinPressure.append(": " + pressure.valueStr());
    		pressure.value = 2.2E6;
    		textViewMaxPressure = (TextView) findViewById(R.id.textViewMaxPressure);
    		textViewMaxPressure.setText(R.string.max);
    		textViewMaxPressure.append(": " + pressure.valueStr());
        	// Assigned last so the edit field, the recent label and the fallback in cmOk all use
        	// the passed value.
        	pressure.value = bundle.getDouble("pressure");
        	editTextPressure = (EditText) findViewById(R.id.editTextPressure);
        	editTextPressure.setText(pressure.valueStr());
        	textViewRecentPressure = (TextView) findViewById(R.id.textViewRecentPressure);
    		textViewRecentPressure.setText(R.string.recent);
    		textViewRecentPressure.append(": " + pressure.valueStr());
        }
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStop() {
		super.onStop();
	}	

	/**
	 * Empty input returns the passed pressure unchanged. A comma becomes a point, so "1,5" is read
	 * as 1.5. Parse failures and out-of-range values show a toast and return without finishing, so
	 * the user can correct the entry.
	 */
	public void cmOk(View view) {
        Intent resultData = new Intent();
        String input = editTextPressure.getText().toString().replace(',', '.');
        if (input.length() > 0) {
        	double passed = pressure.value;
        	try {
        		pressure.value = pressure.fromStr(input);
            	// These limits are the same ones shown at onCreate. A rejected value gives way to
            	// the passed one again.
            	if (pressure.value > 2.2E6) {
            		pressure.value = passed;
            		Toast.makeText(this, R.string.value_greater_than_maximum, Toast.LENGTH_LONG).show();
            		return;            	
            	}
            	if (pressure.value < -200000.0) {
            		pressure.value = passed;
            		Toast.makeText(this, R.string.value_less_than_minimum, Toast.LENGTH_LONG).show();
            		return;            	
            	}
        	} catch (NumberFormatException e) {
        		Toast.makeText(this, R.string.wrong_number_format, Toast.LENGTH_LONG).show();
        		return;
        	}
        }
    	resultData.putExtra(PRESSURE, pressure.value);
        setResult(Activity.RESULT_OK, resultData);
        finish();
	}
	
	public void cmClear(View view) {
		editTextPressure.setText("");
	}	
	
}
