/*
 * Lets the user choose a valve by manufacturer from files bundled in the app assets and shows the
 * valve's picture. Manufacturer names are the text nodes of Valves/MANFLIST.XML, a manufacturer's
 * valves are the file names in its Valves/<manufacturer> asset folder, and the picture is a PNG
 * under ValveImages. Choosing a manufacturer reloads the valve list and choosing a valve reloads
 * the picture, both through spinner listeners. These listeners also update manufacturerStr,
 * valveFileStr and valveName, which start from the intent extras and are returned by cmOk under
 * the same keys.
 */
package cz.peltetix.android.PFM5000;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SelectValveAct extends Activity {

	// values
	public static final String MANUFACTURER = "manufacturer";
	public static final String VALVE_FILE_STR = "valve_file_str";
	public static final String VALVE_NAME = "valve_name";
	//data
	String manufacturerStr, valveFileStr, valveName;
    // controls
	private Spinner mSpinnerManufacturers = null, mSpinnerValves = null;
	private ImageView imageValve = null;
	/**
	 * Parallel lists: entry i of listNames is the label shown at spinner position i, and entry i
	 * of listFiles is that valve's asset file name.
	 */
	List<String> listFiles = new ArrayList<String>();
	List<String> listNames = new ArrayList<String>();
	List<String> listManufacturers = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(SelectValveAct.this.toString(),"selectvalve - onCreate");
		setContentView(R.layout.select_valve);
        // controls
        mSpinnerManufacturers = (Spinner)findViewById(R.id.spinnerManufacturers);
        mSpinnerValves = (Spinner)findViewById(R.id.spinnerValves);
        imageValve = (ImageView)findViewById(R.id.imageValve);
        // read intent
     	Bundle b = getIntent().getExtras();
     	if (b != null) {
     	 	manufacturerStr = b.getString(MANUFACTURER);
     	 	valveName = b.getString(VALVE_NAME);
    	 	valveFileStr = b.getString(VALVE_FILE_STR);
     	}
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(SelectValveAct.this.toString(),"selectvalve - onStart");
		// load valves
		loadManufacturers(manufacturerStr);
		// Loading runs in onStart rather than onCreate, so the lists are rebuilt each time the
		// screen becomes visible. They are built from the fields as they stand, which keeps the
		// latest selection after returning to the screen.
		loadValves(manufacturerStr,valveName);
    	loadImage(manufacturerStr,valveFileStr);
    	Log.d(SelectValveAct.this.toString(),"selectvalve - loaded");
	}

	@Override
	synchronized public void onResume() {
		super.onResume();
		Log.d(SelectValveAct.this.toString(),"selectvalve - onResume");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(SelectValveAct.this.toString(),"selectvalve - onDestroy");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d(SelectValveAct.this.toString(),"selectvalve - onStop");
	}		

	public boolean loadManufacturers(String selectedManufacturer) {
		boolean loaded = false;
		XmlPullParserFactory factory = null;
		XmlPullParser xpp = null;
		try {
			factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(false);
			xpp = factory.newPullParser();
			Environment.getExternalStorageDirectory().getAbsolutePath();
			String fileName = "Valves/MANFLIST.XML";
			InputStream ins = getAssets().open(fileName);
			// The list file is read as UTF-16 text.
			xpp.setInput(ins, "UTF-16");
	    	int eventType = xpp.getEventType();
	    	listManufacturers.clear();
			while (eventType != XmlPullParser.END_DOCUMENT) {
		        // Every non-blank text node counts as one manufacturer, in document order,
		        // whatever element holds it. The trim and length check drop the whitespace between
		        // tags.
		        if (eventType == XmlPullParser.TEXT) {
		        	String item = xpp.getText().trim();
		        	if (item.length() > 0) {
		        		Log.d(SelectValveAct.this.toString(), "Parse Text " + xpp.getText());
		        		listManufacturers.add(item);
		        	}
		        }
		        eventType = xpp.next();
			}
			ins.close();
			//create a list of items for the spinner.
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,listManufacturers);
			//set the view for the Drop down list
			dataAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
			//set the ArrayAdapter to the spinner
			mSpinnerManufacturers.setAdapter(dataAdapter);				
			// selected item
			int position = dataAdapter.getPosition(selectedManufacturer);
			// getPosition matches by equals. An unknown or null manufacturer gives -1, and the
			// spinner stays at its first item.
			if (position >= 0) mSpinnerManufacturers.setSelection(position);
			//add items listener for spinner.
			mSpinnerManufacturers.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				    manufacturerStr = listManufacturers.get(position);
				    // valveName is passed as the preferred valve, so it stays selected if the new
				    // manufacturer has a valve with the same name.
				    loadValves(manufacturerStr,valveName);
				}
				public void onNothingSelected(AdapterView<?> parent) {}
			});
			loaded = true;
		} catch (IOException | XmlPullParserException e) {}
		// On a read or parse error the method returns false, and the manufacturer spinner keeps
		// its previous adapter, if any.
		return loaded;
	}

	public void loadValves(String selectedManufacturer,String selectedValveStr) {
		Valve valve = new Valve(this);
		Environment.getExternalStorageDirectory().getAbsolutePath();
		String folder = "Valves" + '/' + selectedManufacturer;
		// load valve files
		listFiles.clear();
		listNames.clear();
		try {
			String[] seznam = getAssets().list(folder);
			// One Valve object is reused for all files. Only its file name changes before
			// valveName() derives the label, so each list entry pairs a file with the name
			// computed from that file.
			for (String s : seznam) if (s != null) {
				valve.valveFileStr = s;
				listFiles.add(valve.valveFileStr);
				listNames.add(valve.valveName().trim());
			}
		} catch (IOException e) {
			// If the folder cannot be listed, the lists stay empty and the spinner gets an empty
			// adapter.
			e.printStackTrace();
		}
		//create a list of items for the spinner.
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,listNames);
		//set the view for the Drop down list
		dataAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		//set the ArrayAdapter to the spinner
		mSpinnerValves.setAdapter(dataAdapter);		
		int position = dataAdapter.getPosition(selectedValveStr);
		if (position >= 0) mSpinnerValves.setSelection(position);
		//add items listener for spinner.
		mSpinnerValves.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				valveFileStr = listFiles.get(position);
				valveName = listNames.get(position);
				loadImage(manufacturerStr,valveFileStr);
			}
			public void onNothingSelected(AdapterView<?> parent) {}
		});
	}

    public void loadImage(String manufacturer,String valveFileStr) {
		Valve valve = new Valve(this);
		valve.manufacturerStr = manufacturer;
		valve.valveFileStr = valveFileStr;
    	valve.loadValve();
    	// The picture name comes from the loaded valve data and is lower-cased; an image value of
    	// "Abc" opens ValveImages/abc.png.
    	String imageStr = valve.image.toLowerCase();
    	imageStr = "ValveImages/" + imageStr + ".png";
    	try {
    		AssetManager am = getAssets();
    		BufferedInputStream buf = new BufferedInputStream(am.open(imageStr));
    		Bitmap bitmap = BitmapFactory.decodeStream(buf);
    		imageValve.setImageBitmap(bitmap);
            buf.close();
    	} catch (IOException e) {
    		// A missing or unreadable picture falls back to the no_image drawable.
    		imageValve.setImageResource(R.drawable.no_image);
    	}
	}

	// commands
	public void cmOk(View v) {
		// create return parameters
		Intent resultData = new Intent();
		// read data 
		int index = mSpinnerValves.getSelectedItemPosition();
		// -1, the spinner's no-selection value, becomes 0.
		if (index < 0) index = 0;
		if (index > listFiles.size()) index = 0;
	 	manufacturerStr = mSpinnerManufacturers.getItemAtPosition(mSpinnerManufacturers.getSelectedItemPosition()).toString();
	 	// With an empty valve list, the file name from the intent or the last selection is
	 	// returned unchanged. valveName is not read from the spinner here; it holds whatever the
	 	// listener or the intent last set.
	 	if (listFiles.size() > 0) {
	 		valveFileStr = listFiles.get(index);
	 	}
	 	resultData.putExtra(MANUFACTURER,manufacturerStr);
	 	resultData.putExtra(VALVE_FILE_STR,valveFileStr);
	 	resultData.putExtra(VALVE_NAME,valveName);
		// finish
		setResult(RESULT_OK, resultData);
		finish();
	}
}
