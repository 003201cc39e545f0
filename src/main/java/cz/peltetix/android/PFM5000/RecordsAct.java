/*
 * Shows one measurement record in two tabs: a header tab with place, date, description, valve,
 * presetting and file name, and an item tab listing each sample's date, time, flow, pressure and
 * temperature. onCreate builds the tabs, creates the record holder, copies the valve, units,
 * medium and sensor type from the default shared preferences into it, and binds the views. The
 * options menu starts a new record, opens a saved .reco file, reads a record through the
 * communication screen, or saves under a new name. Each child activity reports back through
 * onActivityResult, which loads or decodes into the record, redraws it with showRecord and saves
 * it. Reading a record always goes on to the save dialog.
 */
package cz.peltetix.android.PFM5000;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RecordsAct extends Activity 
{
	/**
	 * Application name, used as the folder name under external storage; it is set in onCreate, so
	 * createDirs needs onCreate to have run.
	 */
	public String DEVICE;
	private TextView textPlace;
	private TextView textDate;
	private TextView textDescription;
	private TextView textValve;
	private TextView textPresetting;
	private TextView textFileName;
	private TextView textDateCaption;
	private TextView textFlowCaption;
	private TextView textPressureCaption;
	private TextView textTemperatureCaption;
	private TextView textTimeCaption;
	private ListView listItems;

	
	Fix12 fix12 = null;
	public  Ubyte ubyte = new Ubyte();

	private Record4000 record4000;
	private String fileName;
	/**
	 * Formatted sample values, one entry per record item in the same order as record4000.records;
	 * rebuilt by showRecord and read by position in RecordsAdapter.
	 */
	List<String> listFlow = new ArrayList<String>();
	List<String> listPressure = new ArrayList<String>();
	List<String> listTemperature = new ArrayList<String>();
	
    /**
     * Set by loadConfig from sensor_type: 0 for the standard sensor, 400 otherwise.
     */
    private int shiftStandardSensor;
	private boolean isStandardSensor;

	private static final int MESSAGE_GO_SELECT_FILE_OPEN = 100;
	private static final int MESSAGE_GO_RECORD_SAVE_AS = 103; 
	public static final int MESSAGE_RECORDS_FOR_DECODING = 1000;

    private static final String MANUFACTURER = "manufacturer";
	private static final String PRESSURE_UNIT = "pressure_unit";
    private static final String TEMPERATURE_UNIT = "temperature_unit";
	private static final String MEDIUM2 = "medium";
    private static final String FLOW_UNIT = "flow_unit";	
    private static final String CONCENTRATION2 = "concentration";
    private static final String TEMPERATURE2 = "temperature";

	TabHost tabHost;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
    	setContentView(R.layout.records2);
		
    	DEVICE = getString( R.string.app_name );
    	
    	tabHost = (TabHost)findViewById(R.id.tabhost);
        tabHost.setup();                 

        TabHost.TabSpec spec = tabHost.newTabSpec("tag1");
        spec.setContent(R.id.tab1);
        spec.setIndicator(getString(R.string.record_info));
        tabHost.addTab(spec);
        
        spec = tabHost.newTabSpec("tag2");
        spec.setContent(R.id.tab2);
        spec.setIndicator( getString(R.string.record_items));
        tabHost.addTab(spec);              
    	record4000 = new Record4000(this);
		fix12 = new Fix12();
		// Order matters: loadConfig fills record4000 before refreshTexts reads its unit captions,
		// and refreshTexts assigns listItems, which setAdapter needs.
		loadConfig();
		refreshTexts();
		
		// Starts as an empty list, because listFlow is still empty at this point.
		listItems.setAdapter(new RecordsAdapter());
	}
	
	public void loadConfig()
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		if( pref != null )
		{
			// valve
	        record4000.valve.manufacturerStr = pref.getString(MANUFACTURER, "Danfoss");
	        record4000.valve.valveFileStr = pref.getString("valve", "MSV-F  DN 15.xml");
	        record4000.valve.n = pref.getFloat("presetting", 1.0f);
           // loading valve file
	        record4000.valve.loadValve();
	        
			record4000.valve.isDirectKv = false;
	        try
	        {
		        // Unit choices are stored as strings and parsed to indexes. A value that does not
		        // parse leaves the record's own default for that unit, and each field has its own
		        // try, so one bad value does not stop the rest.
		        String pressUnitStr = pref.getString(PRESSURE_UNIT, "2");
		        record4000.pressure.unitIndex = Integer.valueOf(pressUnitStr);
	        }
	        catch(Exception e)
	        {					
	        }
	        try
	        {
		        String flowUnitStr = pref.getString(FLOW_UNIT, "5");
		        record4000.flow.unitIndex = Integer.valueOf(flowUnitStr);
	        }
	        catch(Exception e)
	        {					
	        }        
	        try
	        {
		        String temperatureUnitStr = pref.getString(TEMPERATURE_UNIT, "0");
		        record4000.temperature.unitIndex = Integer.valueOf(temperatureUnitStr);
	        }
	        catch(Exception e)
	        {					
	        }        
	        try
	        {
		        String mediumStr = pref.getString(MEDIUM2, "0");
		        record4000.medium.unitIndex = Integer.valueOf(mediumStr);
	        }
	        catch(Exception e)
	        {					
	        }        
	        try
	        {
		        String concStr = pref.getString(CONCENTRATION2, "25");
		        // Example: the default "25" gives a concentration of 25.0.
		        record4000.concentration.value = Float.valueOf(concStr).floatValue();
	        }
	        catch(Exception e)
	        {					
	        }        
	        try
	        {
		        String temperatureStr = pref.getString(TEMPERATURE2, "20");
		        record4000.temperature.value = Float.valueOf(temperatureStr).floatValue();
	        }
	        catch(Exception e)
	        {					
	        }     
	        try
	        {
		        String sensor_type= pref.getString("sensor_type", "0");
	        	// Example: "0" gives a standard sensor with shift 0 and "1" gives shift 400; an
	        	// unparsable value falls back to the standard sensor.
	        	isStandardSensor = Integer.valueOf(sensor_type)==0;
	        	shiftStandardSensor = isStandardSensor ? 0 : 400;
	        }
	        catch(Exception e)
	        {					
	        	isStandardSensor = true;
	        	shiftStandardSensor = 0;
	        }        
		}
	}

	public void refreshTexts()
	{
        // Besides the captions, this binds every view field that showRecord uses, plus the list,
        // so it must run before either of them.
        textPlace = (TextView) findViewById(R.id.textPlace);
        textDate = (TextView) findViewById(R.id.textDate);
        textDescription = (TextView) findViewById(R.id.textDescription);
        textValve = (TextView) findViewById(R.id.textValve);
        textPresetting = (TextView) findViewById(R.id.textPresetting);
        textFileName = (TextView) findViewById(R.id.textFileName);
        textDateCaption = (TextView) findViewById(R.id.textDateCaption2);
        textTimeCaption = (TextView) findViewById(R.id.textTimeCaption);
        textFlowCaption = (TextView) findViewById(R.id.textFlowCaption);
        textPressureCaption = (TextView) findViewById(R.id.textPressureCaption);
        textTemperatureCaption = (TextView) findViewById(R.id.textTemperatureCaption);
        
        listItems = (ListView) findViewById(R.id.list);
        textDateCaption.setText(R.string.date);
        textTimeCaption.setText(R.string.time);
        // Captions come from the unit objects, so they follow the units loaded from preferences.
        textFlowCaption.setText(record4000.flow.captionStr());
        textPressureCaption.setText(record4000.pressure.captionStr());
        textTemperatureCaption.setText(record4000.temperature.captionStr());
	}
	
	public void onStop()
	{
		super.onStop();
		
		Log.d(this.toString(), "on stop");

	}	

	public void showRecord() 
	{		
		textPlace.setText(record4000.place);
		textDate.setText(record4000.date);
		textDescription.setText(record4000.description);
		textValve.setText(record4000.valve.descriptionStr());
		textPresetting.setText(record4000.valve.presettingStr(false));	
		textFileName.setText(fileName);
		listFlow.clear();
		listPressure.clear();
		listTemperature.clear();
		
		// The record's shared flow, pressure and temperature objects serve as formatters: each
		// sample is copied into value and formatted with the configured unit, so after the loop
		// they hold the last sample's values. All three lists get one entry per sample, which
		// keeps them aligned.
		for (int i=0; i<record4000.count; i++)
		{
			record4000.flow.value = record4000.records[i].flow;
			listFlow.add(record4000.flow.valueStr() );
			record4000.pressure.value = record4000.records[i].pressure;
			listPressure.add(record4000.pressure.valueStr() );
			record4000.temperature.value = record4000.records[i].temperature;
			listTemperature.add(record4000.temperature.valueStr() );
		}
		
		// A fresh adapter is needed because the adapter copies listFlow into an array when it is
		// built.
		listItems.setAdapter( new RecordsAdapter() );	
		
	}

    // Menu ---------------------------------------------------------------------------------------  
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_records, menu);
		return true;
	}  	

    public boolean onOptionsItemSelected(MenuItem item)
    {
		// Unknown item ids return false so the framework can handle them.
		boolean retVal = true;

        switch (item.getItemId())
        {
			case R.id.itemNewRecord:
				cmNewRecord( this.getCurrentFocus() );
				break;
			case R.id.itemOpenRecord:
				cmOpenRecord( this.getCurrentFocus() );
				break;
			case R.id.itemRecordSaveAs:				
				cmRecordSaveAs(this.getCurrentFocus());	
				break;
			case R.id.itemReadRecord:
				cmReadRecord( this.getCurrentFocus() );
				break;
				default:
				retVal = false;
        }

        return retVal;
    }
    
  	private void cmReadRecord(View currentFocus) 
	{
    	createDirs(); // create directory for records
		Intent intent = new Intent( getBaseContext(), RecordsComunicationAct.class );
		// The same code goes both as an extra and as the request code.
		intent.putExtra("request_code", RecordsComunicationAct.MESSAGE_GO_RECORD_READ);
		startActivityForResult(intent, RecordsComunicationAct.MESSAGE_GO_RECORD_READ);
	}
	
 	public void onActivityResult(int request_code, int result_code, Intent data) 
 	{
		switch (request_code) 
		{
			case MESSAGE_GO_SELECT_FILE_OPEN:
	    		if(result_code == Activity.RESULT_OK && data != null)
				{	
					fileName = data.getStringExtra("file_name");		
					// fileName is kept so the save dialog later offers it as the default name.
					record4000.loadRecord(fileName);
					showRecord();
	    		}
	    		break;
			case RecordsComunicationAct.MESSAGE_GO_RECORD_READ:
	    		if(result_code == Activity.RESULT_OK )
				{						
        			// Decoding uses the sensor type from preferences; the decoded record is shown,
        			// and the save dialog opens at once so it can be stored.
        			record4000.decodeRecord(isStandardSensor);
					showRecord();
					cmRecordSaveAs(this.getCurrentFocus());	
	    		}
	    		break;
	    		
			case MESSAGE_GO_RECORD_SAVE_AS:
	    		if(result_code == Activity.RESULT_OK && data != null)
				{	
	    			fileName = data.getStringExtra("name");
	    			// A name without any dot gets .reco, so run1 becomes run1.reco while run1.txt
	    			// stays as typed; the file label changes only when saveRecord reports success.
	    			fileName=addExtension(fileName,".reco");	    			
	    			if (record4000.saveRecord(fileName))
						textFileName.setText(fileName);	                
	    		}
    		    break;    		    
		}
	}

    // Convert fileName   
	String addExtension(String tPath, String tExt)
	{
		// A dot anywhere in the path counts as an extension.
		if(tPath.lastIndexOf(".") == -1)
			return tPath+tExt;
		else
			return tPath;
	}
    


 	
	public void cmNewRecord( View v )
	{
        createDirs(); // create directory for records
		Intent intent = new Intent( getBaseContext(), RecordNewSelectionAct.class );
		startActivityForResult(intent, RecordsComunicationAct.MESSAGE_GO_RECORD_NEW);
	}

 	public void cmOpenRecord( View v )
	{
        createDirs(); // create directory for records
        // opening records dialog window
		Intent intent = new Intent( getBaseContext(), FileDialogAct.class );
		// The file dialog opens in the record's default folder and lists only .reco files.
		intent.putExtra("default_path", record4000.defaultPath());
		intent.putExtra("caption", getString(R.string.open_record));
		intent.putExtra("filter", "*.reco");
		startActivityForResult(intent, MESSAGE_GO_SELECT_FILE_OPEN);
	}

	public void cmRecordSaveAs( View v )
	{
		Bundle bundle = new Bundle();	
		Intent intent = new Intent(this, RenameAct.class );
		bundle.putString("caption", getString(R.string.save_record_as));
		// Offers the current file name, which is null if no record has been opened or saved yet.
		bundle.putString("name", fileName );
		intent.putExtras(bundle);
		startActivityForResult(intent, MESSAGE_GO_RECORD_SAVE_AS);
	}
    private void createDirs()
    {		
		// Builds <external storage>/<app name>/Records; mkdirs creates any missing parent folders
		// and does nothing when the folder already exists.
		String dirname = Environment.getExternalStorageDirectory().getAbsolutePath();	
		File dir = new File(dirname+"/"+DEVICE+"/Records");
		dir.mkdirs();			
    }

	/**
	 * The item count is the size of listFlow when the adapter is built; getView fills each row
	 * from the record item and the three formatted lists at the same position.
	 */
	class RecordsAdapter extends ArrayAdapter 
	{
		RecordsAdapter() 
		{
			super(RecordsAct.this, R.layout.record_item_view, listFlow.toArray());
		}

		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View row = convertView;
			ViewWrapper wrapper = null;

			// A new row is inflated only when there is none to reuse; its ViewWrapper is stored in
			// the tag so that reused rows skip the view lookups.
			if (row == null) 
			{
				LayoutInflater inflater = getLayoutInflater();

				row = inflater.inflate(R.layout.record_item_view, parent, false);
				wrapper = new ViewWrapper(row);
				row.setTag(wrapper);
			} 
			else
			{ 
				wrapper = (ViewWrapper) row.getTag();
			}
	
			wrapper.getDate().setText(record4000.records[position].date);
			wrapper.getTime().setText(record4000.records[position].time);
			wrapper.getFlow().setText(listFlow.get(position));	
			wrapper.getPressure().setText(listPressure.get(position));
			wrapper.getTemperature().setText(listTemperature.get(position));
			return row;
		}
	}

	/**
	 * Holds one row's view and looks up each TextView on first use, caching it for later calls.
	 */
	class ViewWrapper 
	{
		View base;
		TextView textDate   = null;
		TextView textTime   = null;
		TextView textFlow   = null;
		TextView textPressure = null;
		TextView textTemperature = null;
		
		ViewWrapper(View base) 
		{
			this.base = base;
		}

		TextView getDate() 
		{
			if (textDate == null)
				textDate = (TextView) base.findViewById(R.id.textDate);

			return (textDate);
		}
		
		TextView getTime() 
		{
			if (textTime == null)
				textTime = (TextView) base.findViewById(R.id.textTime);

			return (textTime);
		}
		
		TextView getFlow() 
		{
			if (textFlow == null)
				textFlow = (TextView) base.findViewById(R.id.textFlow);

			return (textFlow);
		}
		TextView getPressure() 
		{
			if (textPressure == null)
				textPressure = (TextView) base.findViewById(R.id.textPressure);

			return (textPressure);
		}
		TextView getTemperature() 
		{
			if (textTemperature == null)
				textTemperature = (TextView) base.findViewById(R.id.textTemperature);

			return (textTemperature);
		}		
	}
}
