/*
 * Lets the user edit a temperature received in the "temperature" intent extra, shown and typed in
 * the unit chosen in preferences, and returns it in °C under the same key. onCreate creates a
 * Temperature, has loadConfig set its unit index, then fills the labels and the edit box. cmOk
 * converts and range-checks the typed text against minT and maxT before finishing, and cmClear
 * empties the box. The single Temperature object holds the working value throughout, so every
 * format and parse goes through its value field.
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

public class SetTemperatureAct extends Activity {    

	/**
	 * Limits in °C, equal to Temperature.MINTEMPER and MAXTEMPER; cmOk compares them with the
	 * value after fromStr has converted the typed text.
	 */
	public static final double minT = -20;
	public static final double maxT = 200;
	
	TextView textViewCaption;     // title
    TextView textViewMin;     
    TextView textViewMax; 
    TextView textViewRecent;

    EditText editTemperature;
    
    Temperature temperature = null;  

    String s;     

	
    /** Activity lifecycle */

    public void onCreate(Bundle savedInstanceState) {
        Log.d(this.toString(), "SetTemperatureAct - onCreate");
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.set_temperature);  
        editTemperature = (EditText) findViewById(R.id.editTemperature);        
    
        Bundle extras = getIntent().getExtras(); 
 
        temperature = new Temperature(this);        
        
        // Runs before any label is built, since unitStr and valueStr read temperature.unitIndex.
        loadConfig();            

        if (extras != null) {
        	/* HEADER */
            textViewCaption = (TextView)findViewById(R.id.textViewCaption);
            textViewCaption.setText(R.string.temperature);             
            textViewCaption.append("  ["+temperature.unitStr()+"]");
            
            /* Min temperature */            
        	textViewMin = (TextView)findViewById(R.id.textViewMin);
            textViewMin.setText(R.string.min);             
            // temperature.value serves as scratch for formatting the limits, so the received value
            // has to be loaded last; e.g. with °F, maxT shows as 392.0.
            temperature.value = minT;
            textViewMin.append(": "+temperature.valueStr());
            
            /* Max temperature */   
            textViewMax = (TextView)findViewById(R.id.textViewMax);
            textViewMax.setText(R.string.max);             
            temperature.value = maxT;
            textViewMax.append(": "+temperature.valueStr());            
                        
            /* Recent temperature */
            temperature.value = extras.getDouble("temperature");                
            // valueStr turns any value below -20 °C into "-----", so a received temperature under
            // the minimum shows that text in the box and the recent label.
            editTemperature.setText(temperature.valueStr());
            
        	textViewRecent = (TextView)findViewById(R.id.textViewRecent);
            textViewRecent.setText(R.string.recent);             
            textViewRecent.append(": "+temperature.valueStr());               
            
                                               
        }             
    }

	public void onStart() {
		Log.d(this.toString(), "SetTemperatureAct - onStart");
		super.onStart();
	}

	public synchronized void onResume() {
		Log.d(this.toString(), "SetTemperatureAct - onResume");		
		super.onResume();
	}

	public void onDestroy() {
		Log.d(this.toString(), "SetTemperatureAct - onDestroy");		
		super.onDestroy();
	}

	public void onStop() {
		Log.d(this.toString(), "SetTemperatureAct - onStop");		
		super.onStop();   
	}
	
	public void loadConfig () {
    	
		SharedPreferences mySharedPreferencesRead = PreferenceManager.getDefaultSharedPreferences(this);
		
		
		if (mySharedPreferencesRead != null) {
			try {
				// A stored unit that is not an integer makes Integer.valueOf throw; the empty
				// catch then leaves unitIndex at its initial 0, which is °C.
				String s = mySharedPreferencesRead.getString(Temperature.TEMPERATURE_UNIT, Temperature.TEMPERATURE_UNIT_DEFAULT);					
				temperature.unitIndex = Integer.valueOf(s); 	
			} catch (Exception ex) {				
							
			}      
		}
	}
	

    /** Button onCLick **/
    public void cmOk(View v) {   
    	
        Intent resultIntent = new Intent();
        // The received value in °C, put back when the typed one is out of range.
        double passed = temperature.value;
        
        try {
        	temperature.fromStr(editTemperature.getText().toString());           
        } catch (final NumberFormatException e) {};
        
        String s = editTemperature.getText().toString().replace(',', '.');
        // With empty text, temperature.value is still the received value, because the earlier
        // parse of an empty string throws and is ignored, so it is returned unchecked.
        if (s.length()>0) {       
	        try {
	        	// fromStr converts from the display unit to °C: "400" in °F gives (400-32)/1.8 ≈
	        	// 204.4, above maxT, while "250" in K gives -23.15, below minT.
	        	temperature.fromStr(s);       
	    		// A rejected value gives way to the passed one again.
	    		if (temperature.value > maxT) {
	    			temperature.value = passed;
	    			Toast.makeText(this, R.string.value_greater_than_maximum, Toast.LENGTH_LONG).show();  
	    			return;
	    		} else 	if (temperature.value < minT) {
	    			temperature.value = passed;
	    			Toast.makeText(this, R.string.value_less_than_minimum, Toast.LENGTH_LONG).show();  
	    			return;
	    		}
	            
	        } catch (final NumberFormatException e) {
	        	Toast.makeText(this, R.string.wrong_number_format, Toast.LENGTH_LONG).show();  
	            return;
	        }    
        }         
        
        // The returned value is in °C, whatever unit the box used.
        resultIntent.putExtra("temperature", temperature.value); 
        setResult(Activity.RESULT_OK, resultIntent);   

        finish();  
    }
    
    public void cmClear(View v) {
    	editTemperature.setText("");
    }
}
