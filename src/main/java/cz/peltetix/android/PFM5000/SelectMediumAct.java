/*
 * Lets the user pick a medium from a fixed list and, for every medium except the first, enter a
 * concentration in percent between 0 and 80. The starting medium index and concentration come from
 * the intent extras. The spinner hides the concentration controls when the first medium is chosen.
 * cmOk checks the typed value and returns the index and concentration with RESULT_OK, or shows a
 * toast and stays open when the input is rejected.
 */
package cz.peltetix.android.PFM5000;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class SelectMediumAct extends Activity {
    // data
	Concentration concentration = null;
	/**
	 * Spinner position of the medium. It is 0 when the intent has no extras, and cmOk sets it to
	 * -1 if nothing is selected.
	 */
	int mediumIndex;
    // controls
	Spinner spinnerMedium;
	EditText editTextConcentration;
	TextView textViewConcentrationCapt, textViewRecent, textViewMin, textViewMax;
	Button buttonClear;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(this.toString(),"SelectMediumAct - onCreate");
		setContentView(R.layout.select_medium);
        // retrive fields
        spinnerMedium = (Spinner)findViewById(R.id.spinnerMedium);
        editTextConcentration = (EditText)findViewById(R.id.editTextConcentration);
        buttonClear = (Button)findViewById(R.id.buttonClear);
		concentration = new Concentration(this);
		// read intent
		Bundle b = getIntent().getExtras();
		if (b != null) {
			mediumIndex = b.getInt("medium_index");
			// Without extras, the concentration keeps whatever value Concentration starts with.
			concentration.value = b.getDouble("concentration");
		}
		editTextConcentration.setText(concentration.valueStr());
		// texts
		textViewRecent = (TextView)findViewById(R.id.textViewRecent);
		textViewRecent.setText(R.string.recent);
		// String.format without a locale uses the device locale, so the decimal separator may be a
		// comma. cmOk accepts either separator.
		textViewRecent.append(": " + String.format("%.1f", concentration.value));
		textViewMin = (TextView)findViewById(R.id.textViewMin);
		textViewMin.setText(R.string.min);
		textViewMin.append(": " + String.format("%.1f", 0.0));
		textViewMax = (TextView)findViewById(R.id.textViewMax);
		textViewMax.setText(R.string.max);
		// The 0 and 80 shown here are the same limits that cmOk enforces.
		textViewMax.append(": " + String.format("%.1f", 80.0));
        // spinnerMedium
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,R.array.medium_list,android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerMedium.setAdapter(adapter);
        spinnerMedium.setSelection(mediumIndex);
        spinnerMedium.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            	// the first medium (water) needs no concentration
            	boolean enab = (position == 0);
            	editTextConcentration.setVisibility(enab ? View.GONE : View.VISIBLE);
    			textViewConcentrationCapt.setVisibility(enab ? View.GONE : View.VISIBLE);      	
    			textViewRecent.setVisibility(enab ? View.GONE : View.VISIBLE);      	
    			textViewMin.setVisibility(enab ? View.GONE : View.VISIBLE);      	
    			textViewMax.setVisibility(enab ? View.GONE : View.VISIBLE);      	
    			buttonClear.setVisibility(enab ? View.GONE : View.VISIBLE);      	
            }
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        // textViewConcentrationCaption
		textViewConcentrationCapt = (TextView)findViewById(R.id.textViewConcentrationCapt);
		textViewConcentrationCapt.setText(R.string.concentration);
		textViewConcentrationCapt.append(" [%]");
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(SelectMediumAct.this.toString(),"SelectMediumAct - onStart");
	}

	@Override
	synchronized public void onResume() {
		super.onResume();
		Log.d(SelectMediumAct.this.toString(),"SelectMediumAct - onResume");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(SelectMediumAct.this.toString(),"SelectMediumAct - onDestroy");
	}

	@Override
	public void onStop() {
		Log.d(SelectMediumAct.this.toString(),"SelectMediumAct - onStop");
		super.onStop();
	}

	// commands
	public void cmOk(View v) {
		// create return parameters
		Intent resultData = new Intent();
		// read data
		String s = editTextConcentration.getText().toString().replace(',','.');
		mediumIndex = spinnerMedium.getSelectedItemPosition();
		// An empty field skips parsing and keeps the current concentration, so clearing the field
		// and pressing OK returns the previous value.
		if (s.length() > 0) try {
			double value = Double.valueOf(s);
			// Values outside 0 to 80 show a toast and return without finishing, leaving the screen
			// open for a correction. The limits 0 and 80 themselves are accepted.
			if (value > 80.0) {
				Toast.makeText(this, R.string.value_greater_than_maximum, Toast.LENGTH_LONG).show();
				return;
			} else if (value < 0.0) {
				Toast.makeText(this, R.string.value_less_than_minimum, Toast.LENGTH_LONG).show();
				return;
			}
			concentration.value = value;
		} catch (NumberFormatException e) {
			Toast.makeText(this, R.string.wrong_number_format, Toast.LENGTH_LONG).show();
			return;
		}
		// finish
		if (mediumIndex != -1) {
			// Only a real selection is returned. -1, the spinner's no-selection value, closes the
			// screen with RESULT_CANCELED and no extras.
			resultData.putExtra("index",mediumIndex);
			resultData.putExtra("concentration", concentration.value);
			setResult(RESULT_OK, resultData);
		} else setResult(RESULT_CANCELED);
		finish();
	}

	public void cmClear(View v) {
		editTextConcentration.setText("");
	}
}
