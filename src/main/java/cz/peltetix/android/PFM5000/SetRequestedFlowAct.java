/*
 * Lets the user edit a flow value received in the "flow" intent extra and returns it under the
 * same key with RESULT_OK. onCreate has loadConfig read the unit index from the default shared
 * preferences, then fills the caption, the edit box and the recent, min and max labels. cmOk
 * parses and range-checks the typed text and finishes, while cmClear empties the box. The shared
 * Flow object holds the received flow in its value field until cmOk replaces it with a parsed one.
 */
package cz.peltetix.android.PFM5000;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class SetRequestedFlowAct extends Activity {    

	TextView textViewCaption;     // title
    TextView textViewMin;     
    TextView textViewMax; 
    TextView textViewRecent;
    EditText editFlow;

    Flow flow = null;
     
    /**
     * Flow as received in the extra, kept so a rejected entry in cmOk can put it back; it stays 0
     * when no extras arrive.
     */
    private double requestedFlow ;   
 
    String s;     

	
    /** Activity lifecycle */

    public void onCreate(Bundle savedInstanceState) {
        Log.d(this.toString(), "SetRequestedFlowAct - onCreate");
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.set_requested_flow);  
        editFlow = (EditText) findViewById(R.id.editTextFlow);        
    
        Bundle extras = getIntent().getExtras(); 
 
        // Must exist before loadConfig, which writes flow.unitIndex into it; the caption and
        // displayed numbers are built only after that.
        flow = new Flow(this);        
        
        loadConfig();            

        if (extras != null) {
        	/* HEADER */
            textViewCaption = (TextView)findViewById(R.id.textViewCaption);
            textViewCaption.setText(R.string.flow);             
            textViewCaption.append("  ["+flow.unitStr()+"]");

            /* Recent flow */
            requestedFlow = extras.getDouble("flow");           
            flow.value = requestedFlow;
            // The received flow is multiplied by unitKoef for display, e.g. 1.5 with a factor of 2
            // shows as "3.00"; the recent label below uses one decimal instead.
            s = String.format("%.2f", requestedFlow * flow.unitKoef());
            Log.i("dd", "Extra:" + s);              
            editFlow.setText(s);
 
        	textViewRecent = (TextView)findViewById(R.id.textViewRecent);
            textViewRecent.setText(R.string.recent);             
            textViewRecent.append(": "+String.format("%.1f", requestedFlow * flow.unitKoef()));

            /* Min flow */            
        	textViewMin = (TextView)findViewById(R.id.textViewMin);
            textViewMin.setText(R.string.min);             
            // The 0 shown here and the 1E07 shown below are the same limits cmOk enforces on
            // flow.value.
            textViewMin.append(": "+String.format("%.1f", 0.0));
            
            /* Max flow */
            textViewMax = (TextView)findViewById(R.id.textViewMax);
            textViewMax.setText(R.string.max);             
            textViewMax.append(": "+String.format("%.1f", 1E07));            
                        
        }             
    }

	public void onStart() {
		Log.d(this.toString(), "SetRequestedFlowAct - onStart");
		super.onStart();
	}

	public synchronized void onResume() {
		Log.d(this.toString(), "SetRequestedFlowAct - onResume");		
		super.onResume();
	}

	public void onDestroy() {
		Log.d(this.toString(), "SetRequestedFlowAct - onDestroy");		
		super.onDestroy();
	}

	public void onStop() {
		Log.d(this.toString(), "SetRequestedFlowAct - onStop");		
		super.onStop();   
	}
	

    /** Button onCLick **/
     
    public void cmOk(View v) {   
        Intent resultIntent = new Intent();
        
        // Commas become dots, so text typed with a decimal comma, as String.format can produce
        // under some default locales, reaches fromStr with a dot.
        String s = editFlow.getText().toString().replace(',', '.');
        // An empty box skips parsing and validation, so the received flow is returned as it
        // stands.
        if (s.length()>0) {       
	        try {
	        	flow.fromStr(s);       
	    		// A rejected value returns before setResult, leaving the activity open for another
	    		// try, with the received flow in place again.
	    		if (flow.value > 1E07) {
	    			flow.value = requestedFlow;
	    			Toast.makeText(this, R.string.value_greater_than_maximum, Toast.LENGTH_LONG).show();  
	    			return;
	    		} else 	if (flow.value < 0.0) {
	    			flow.value = requestedFlow;
	    			Toast.makeText(this, R.string.value_less_than_minimum, Toast.LENGTH_LONG).show();  
	    			return;
	    		}
	            
	        } catch (final NumberFormatException e) {
	        	// Unparseable text also returns without setting a result, so the activity stays
	        	// open.
	        	Toast.makeText(this, R.string.wrong_number_format, Toast.LENGTH_LONG).show();  
	            return;
	        }    
        }         
        
        // The caller reads the result from the same "flow" key it sent.
        resultIntent.putExtra("flow", flow.value); 
        setResult(Activity.RESULT_OK, resultIntent);   

        finish();  
    }
    
    public void cmClear(View v) {
    	// After clearing, cmOk skips parsing and returns flow.value with no bounds check.
    	editFlow.setText("");
    }
    
	public void loadConfig () {
    	
		SharedPreferences mySharedPreferencesRead = PreferenceManager.getDefaultSharedPreferences(this);
		
		
		if (mySharedPreferencesRead != null) {
			try {
				// The unit is stored as a string with default "5"; if it is not an integer,
				// Integer.valueOf throws and the empty catch leaves flow.unitIndex as Flow set it.
				String s = mySharedPreferencesRead.getString("flow_unit", "5");	
				flow.unitIndex = Integer.valueOf(s); 	
			} catch (Exception ex) {
				
							
			}      
		}
	}
        
   
}
