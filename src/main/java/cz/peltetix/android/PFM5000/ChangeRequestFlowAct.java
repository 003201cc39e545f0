/*
 * Lets the user enter a requested flow between 0 and 1E7 and returns it as the FLOW double extra
 * with RESULT_OK. onCreate takes the unit index and current flow from the extras and uses one Flow
 * object to format both limits and the current value. cmOk parses and range-checks the entry.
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

public class ChangeRequestFlowAct extends Activity {

	public static final String FLOW = "flow";
	public static final String FLOW_INDEX = "flow_index";
	TextView textViewCaption;
	TextView textViewRecentFlow;
	TextView textViewMinFlow;
	TextView textViewMaxFlow;
	EditText editTextFlow;
	String text;
	
	/**
	 * After onCreate this holds the passed flow. cmOk restores it when an entry is rejected and
	 * returns it when the field is empty.
	 */
	Flow flow;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		flow = new Flow(this);
		super.onCreate(savedInstanceState);
		Log.d(toString(), "ChangeFlowAct - onCreate");

		setContentView(R.layout.change_requested_flow);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
        	flow.unitIndex = bundle.getInt(FLOW_INDEX);
        	textViewCaption = (TextView) findViewById(R.id.textViewCaption);
        	textViewCaption.setText(
        			flow.captionStr(
        			getString(R.string.requested_flow)));
        	flow.value = 0;
    		textViewMinFlow = (TextView) findViewById(R.id.textViewMinFlow);
    		textViewMinFlow.setText(R.string.min);
    		textViewMinFlow.append(": " + flow.valueStr());
    		flow.value = 1E7;
    		textViewMaxFlow = (TextView) findViewById(R.id.textViewMaxFlow);
    		textViewMaxFlow.setText(R.string.max);
    		textViewMaxFlow.append(": " + flow.valueStr());
        	flow.value = bundle.getDouble(FLOW);
        	editTextFlow = (EditText) findViewById(R.id.editTextFlow);
        	editTextFlow.setText(flow.valueStr());
        	textViewRecentFlow = (TextView) findViewById(R.id.textViewRecentFlow);
    		textViewRecentFlow.setText(R.string.recent);
    		textViewRecentFlow.append(": " + flow.valueStr());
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
	 * A comma becomes a point before flow.fromStr parses the text; a NumberFormatException shows a
	 * toast and keeps the screen open. With empty input, the passed flow is returned unchanged.
	 */
	public void cmOk(View view) {
        Intent resultData = new Intent();
        String input = editTextFlow.getText().toString().replace(',', '.');
        if (input.length() > 0) {
        	double passed = flow.value;
        	try {
        		flow.value = flow.fromStr(input);
            	// The limits are the ones displayed in onCreate. A rejected value gives way to the
            	// passed one again.
            	if (flow.value > 1E7) {
            		flow.value = passed;
            		Toast.makeText(this, R.string.value_greater_than_maximum, Toast.LENGTH_LONG).show();
            		return;            	
            	}
            	if (flow.value < 0) {
            		flow.value = passed;
            		Toast.makeText(this, R.string.value_less_than_minimum, Toast.LENGTH_LONG).show();
            		return;            	
            	}
        	} catch (NumberFormatException e) {
        		Toast.makeText(this, R.string.wrong_number_format, Toast.LENGTH_LONG).show();
        		return;
        	}
        }
    	resultData.putExtra(FLOW, flow.value);
        setResult(Activity.RESULT_OK, resultData);
        finish();
	}

	/**
	 * Clearing and confirming sends back the passed flow, because cmOk skips parsing on empty
	 * input.
	 */
	public void cmClear(View view) {
		editTextFlow.setText("");
	}
	
}
