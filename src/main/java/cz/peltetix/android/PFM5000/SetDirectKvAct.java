/*
 * Edits a Kv value between 0 and 50000. The starting value comes from the "kv" extra and is shown
 * with two decimals. cmOk returns the checked value under "kv" with RESULT_OK, or shows a toast
 * and keeps the screen open.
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

public class SetDirectKvAct extends Activity {
	TextView textViewMin, textViewMax, textViewRecent;
	EditText editTextKv;
	private double kv;
	String kvStr;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(SetDirectKvAct.this.toString(),"SetDirectKvAct - onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_direct_kv);
		// retrive fields
		editTextKv = (EditText)findViewById(R.id.editTextKv);
		// intent
		Intent intent = getIntent();
		Bundle b = intent.getExtras();
		// Without extras, kv stays 0.0 and the recent, min and max labels are left as the layout
		// gives them.
		if (b != null) {
			kv = b.getDouble("kv");
			// Formatting uses the device locale, so the field may hold a comma; cmOk turns commas
			// back into dots.
			kvStr = String.format("%.2f", kv);
			Log.i("dd","Extra:" + kvStr);
			editTextKv.setText(kvStr);
			textViewRecent = (TextView)findViewById(R.id.textViewRecent);
			textViewRecent.setText(R.string.recent);
			textViewRecent.append(": " + String.format("%.1f", kv));
			textViewMin = (TextView)findViewById(R.id.textViewMin);
			textViewMin.setText(R.string.min);
			textViewMin.append(": " + String.format("%.1f", 0.00));
			textViewMax = (TextView)findViewById(R.id.textViewMax);
			textViewMax.setText(R.string.max);
			textViewMax.append(": " + String.format("%.1f", 50000.0));
		}
	}

	@Override
	public void onStart() {
		Log.d(SetDirectKvAct.this.toString(),"SetDirectKvAct - onStart");
		super.onStart();
	}

	@Override
	synchronized public void onResume() {
		Log.d(SetDirectKvAct.this.toString(),"SetDirectKvAct - onResume");
		super.onResume();
	}

	@Override
	public void onDestroy() {
		Log.d(SetDirectKvAct.this.toString(),"SetDirectKvAct - onDestroy");
		super.onDestroy();
	}

	@Override
	public void onStop() {
		Log.d(SetDirectKvAct.this.toString(),"SetDirectKvAct - onStop");
		super.onStop();
	}

	public void cmOk(View v) {
		// create return parameters
		Intent resultData = new Intent();
		// read data
		String kvStr = editTextKv.getText().toString().replace(',','.');
		// Empty text skips parsing and returns the starting kv unchanged. Values above 50000 or
		// below 0 show a toast and return without finishing.
		if (kvStr.length() > 0) try {
			double value = Double.valueOf(kvStr);
			if (value > 50000.0) {
				Toast.makeText(this, R.string.value_greater_than_maximum, Toast.LENGTH_LONG).show();
				return;
			} else if (value < 0.0) { 
				Toast.makeText(this, R.string.value_less_than_minimum, Toast.LENGTH_LONG).show();
				return;
			} 
			kv = value;
		} catch (NumberFormatException e) {
			Toast.makeText(this, R.string.wrong_number_format, Toast.LENGTH_LONG).show();
			return;
		}
		resultData.putExtra("kv",kv);
		// finish
		setResult(RESULT_OK, resultData);
		finish();
	}

	public void cmClear(View v) {
		editTextKv.setText("");
	}
}
