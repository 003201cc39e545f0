/*
 * Lets the user pick a valve, adjust its presetting and tick which quantities (flow, pressure,
 * temperature) a new record should hold, then moves on to the next record screen. onCreate binds
 * the views, builds the helper objects, restores the last valve and check-box state from the
 * default shared preferences, then refreshes the labels and the Continue button. Valve choice and
 * presetting changes happen in child activities; their results come back through onActivityResult
 * and update the shared valve object. The selection is written back to preferences on Continue and
 * in onStop. An OK from the next screen closes this one with OK as well.
 */
package cz.peltetix.android.PFM5000;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

public class RecordNewSelectionAct extends Activity
{
    TextView textViewValve;
    TextView textViewPresetting;
    CheckBox checkBoxFlow;
    CheckBox checkBoxPressure;
    CheckBox checkBoxTemperature;
    Button buttonContinue;
    Button buttonProjectChangePresetting;
    /**
     * Shared by every method here: the valve is read from preferences, replaced by the valve
     * picker and edited by the presetting screen, and its text and presetting drive both labels
     * and the presetting button.
     */
    Valve valve = null;
    Pressure pressure = null;
    Pressure disposalPressure = null;
    Flow flow = null;
    Flow requestedFlow = null;
    Flow initialFlow = null;
    Temperature temperature = null;
    Medium medium = null;
    Concentration concentration = null;
    int calculationType = 0;
    private static final String MANUFACTURER = "manufacturer";
    private static final String PRESSURE_UNIT = "pressure_unit";
    private static final String TEMPERATURE_UNIT = "temperature_unit";
    private static final String MEDIUM2 = "medium";
    private static final String FLOW_UNIT = "flow_unit";
    private static final String CONCENTRATION2 = "concentration";
    private static final String TEMPERATURE2 = "temperature";
    private static final String PRESETTING = "presetting";
    private static final String REQUESTED_FLOW = "requested_flow";
    private static final String CHECK_FLOW = "check_flow";
    private static final String CHECK_PRESSURE = "check_pressure";
    private static final String CHECK_TEMPERATURE = "check_temperature";
    private static final String RECORD_OPTIONS = "record_options";
    /**
     * Request codes passed to startActivityForResult; onActivityResult dispatches on them to tell
     * which child screen answered.
     */
    public static final int MESSAGE_GO_SELECT_VALVE = 100;
    private static final int MESSAGE_GO_CHANGE_PRESETTING = 101;
    private static final int MESSAGE_GO_CONTINUE = 102;
    /**
     * Bit mask of the ticked boxes, built by cmChangeState (pressure adds 1, temperature 2, flow
     * 4) and saved under RECORD_OPTIONS.
     */
    int options = 0;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {	
    	Log.d(this.toString(), "CalculationsAct - onCreate");
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.records_new_selection);

        // spojení komponent
        textViewValve = (TextView) findViewById(R.id.textValve);
        textViewPresetting = (TextView) findViewById(R.id.textPresetting);
        checkBoxFlow = (CheckBox) findViewById(R.id.checkBoxFlow);
        checkBoxPressure = (CheckBox) findViewById(R.id.checkBoxPressure);
        checkBoxTemperature = (CheckBox) findViewById(R.id.checkBoxTemperature);
        buttonContinue = (Button) findViewById(R.id.buttonContinue);
        buttonProjectChangePresetting = (Button) findViewById(R.id.buttonProjectChangePresetting);	

    	// tady na záčátku inicializuji promìnné tøídního typu
        valve = new Valve(this);            	
        pressure = new Pressure(this);
        disposalPressure = new Pressure(this);
        flow = new Flow(this);
        requestedFlow = new Flow(this);  
        initialFlow = new Flow(this);            	
    	temperature = new Temperature(this);
    	medium = new Medium(this); 
    	concentration = new Concentration(this); 
    	
        // Views and helper objects must exist before this, because loadConfig writes into the
        // valve and the check boxes, and cmChangeState reads the restored boxes to set Continue's
        // initial state.
        loadConfig();
    	refreshTexts();
    	refreshButtons();
		cmChangeState(this.getCurrentFocus());    	
 	}
    
	
	public void loadConfig()
    {        
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		if( pref != null )
		{
			// valve
	        valve.manufacturerStr = pref.getString(MANUFACTURER,"Danfoss");
	        valve.valveFileStr = pref.getString("valve","MSV-F  DN 15.xml");
            // loading valve file
	        valve.loadValve();
	        // The stored presetting is applied after the valve file is loaded, and the direct-Kv
	        // flag is cleared.
	        valve.n = pref.getFloat(PRESETTING, 1.0f);
			valve.isDirectKv = false;

		    try
		    {
		    	// Each box is restored in its own try, so a failing read leaves that box as it is
		    	// while the others are still restored; a missing key gives unchecked.
		    	boolean checked = pref.getBoolean(CHECK_FLOW, false);
		    	checkBoxFlow.setChecked(checked);
		    }
		    catch(Exception e)
		    {					
		    }        
		    try
		    {
		    	boolean checked = pref.getBoolean(CHECK_PRESSURE, false);
		    	checkBoxPressure.setChecked(checked);
		    }
		    catch(Exception e)
		    {					
		    }        
		    try
		    {
		    	boolean checked = pref.getBoolean(CHECK_TEMPERATURE, false);
		    	checkBoxTemperature.setChecked(checked);
		    }
		    catch(Exception e)
		    {					
		    }        
		}
    }
    
    public void saveConfig()
    {
    	// Stores the valve, presetting, box states and option mask under the same keys that
    	// loadConfig reads; commit writes synchronously.
    	SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(this).edit();
		if( pref != null )
		{	
	        pref.putString(MANUFACTURER,valve.manufacturerStr);
	        pref.putString("valve",valve.valveFileStr);
	        pref.putFloat(PRESETTING,(float)valve.n);
			pref.putBoolean(CHECK_FLOW, checkBoxFlow.isChecked());	
			pref.putBoolean(CHECK_PRESSURE, checkBoxPressure.isChecked());	
			pref.putBoolean(CHECK_TEMPERATURE, checkBoxTemperature.isChecked());	
			pref.putInt(RECORD_OPTIONS, options);
			pref.commit();
		}
    }
    
	@Override	
	public void onActivityResult(int request_code, int result_code, Intent data) 
	{
		switch (request_code) 
		{
			case MESSAGE_GO_SELECT_VALVE:
	    		if(result_code == Activity.RESULT_OK && data != null)
				{	
					String manufacturer = data.getStringExtra(  MANUFACTURER );
					String valveName =  (String) data.getStringExtra("valve_file_str" );	
					// An empty manufacturer or file name leaves the current valve unchanged;
					// otherwise the new file is loaded and the presetting button is refreshed as
					// well, since the new valve may or may not have a presetting.
					if (!"".equals(manufacturer) && !"".equals(valveName))
					{		
						valve.manufacturerStr=manufacturer;
						valve.valveFileStr=valveName;
				        // loading valve file
				        valve.loadValve();
				        refreshTexts();
				    	refreshButtons();
					}
	    		}
	    		break;
			case MESSAGE_GO_CHANGE_PRESETTING:
	    		if(result_code == Activity.RESULT_OK && data != null)
				{	
					// A missing extra keeps the current presetting.
					double presetting = data.getDoubleExtra("presetting", valve.n);
				    valve.n = presetting;
        			valve.isDirectKv = false;
					refreshTexts();
	    		}
	    		break;
			case MESSAGE_GO_CONTINUE:
	    		if(result_code == Activity.RESULT_OK)
				{					
					// OK from the next screen is passed back to whoever started this activity, and
					// this screen closes.
					setResult(Activity.RESULT_OK);   
					finish();
	    		}
	    		break;
    		}
	}

    public void refreshTexts()
    { 
		textViewValve.setText(valve.descriptionStr());
		textViewPresetting.setText(valve.presettingStr(false));
    }
    
    public void refreshButtons()
    {    	
    	// INVISIBLE rather than GONE keeps the button's space in the layout when the valve has no
    	// presetting.
    	buttonProjectChangePresetting.setVisibility((valve.hasPresetting()) ? View.VISIBLE : View.INVISIBLE);
	}	
    
  	public void onStart()
	{
    	Log.d(this.toString(), "CalculationsAct - onStart");
		super.onStart();
	}
	
    public synchronized void onResume()
    {    	
    	Log.d(this.toString(), "CalculationsAct - onResume");
    	super.onResume();
	}
	
    public void onDestroy ()	
	{
    	Log.d(this.toString(), "CalculationsAct - onDestroy");
		super.onDestroy();
	}
    
  	public void onStop() 
	{	
     	Log.d(this.toString(), "CalculationsAct - onStop");   
		super.onStop();

		// The selection is saved whenever the screen leaves the foreground, not only on Continue.
		saveConfig();
  	}
  	
  	
  	public void cmChangeState(View v)
  	{  		  
  		// Recomputed from scratch on each call, so it matches the current boxes. Continue is
  		// enabled only for masks 1, 2, 3, 5 and 7, that is when pressure is ticked or temperature
  		// is ticked alone; flow with temperature (4 + 2 = 6) keeps it disabled.
  		options = 0;
		if (checkBoxPressure.isChecked())
			options += 1;
		if (checkBoxTemperature.isChecked())
			options += 2;
		if (checkBoxFlow.isChecked())
			options += 4;
		// 0 nothing selected, 4 flow only, 6 flow and temperature
		if (options == 0 || options == 4 || options == 6)
	  		buttonContinue.setEnabled(false);
		else
			buttonContinue.setEnabled(true);
  	}
    
		
	public void cmSelectValve( View v ) 
	{		
	    Bundle bundle = new Bundle();
	    Intent mIntent = new Intent(this, SelectValveAct.class); 
    	bundle.putString(MANUFACTURER, valve.manufacturerStr);
    	// The picker gets the current valve's display name and file name; its result returns the
    	// manufacturer and file name under MANUFACTURER and valve_file_str.
    	bundle.putString("valve_name", valve.valveName());
        bundle.putString("valve_file_str", valve.valveFileStr);
	    mIntent.putExtras(bundle);
	    startActivityForResult(mIntent, MESSAGE_GO_SELECT_VALVE);
	}
	
	public void cmChangePresetting( View v ) 
	{	
	    Bundle bundle = new Bundle();
	    Intent mIntent = new Intent(this, ChangePresettingAct.class); 
	    // The current presetting and the valve's allowed minimum and maximum go to the presetting
	    // screen, whose result comes back under presetting.
	    bundle.putDouble("presetting", valve.n);
	    bundle.putDouble("min_presetting", valve.nMin);
	    bundle.putDouble("max_presetting", valve.nMax);
    	bundle.putString(MANUFACTURER,valve.manufacturerStr);
    	bundle.putString("valve",valve.valveName());
	    mIntent.putExtras(bundle);
	    startActivityForResult(mIntent, MESSAGE_GO_CHANGE_PRESETTING);
	}	
	public void cmContinue( View v ) 
	{							 
	    Bundle bundle = new Bundle();
	    Intent intent = new Intent(this, RecordsNewOptionsAct.class );
	    intent.putExtras(bundle);
    	// Saved first, so the stored preferences already hold this selection and option mask when
    	// the next screen starts; the bundle it gets is empty.
    	saveConfig();
		startActivityForResult(intent, MESSAGE_GO_CONTINUE);
	}
}
