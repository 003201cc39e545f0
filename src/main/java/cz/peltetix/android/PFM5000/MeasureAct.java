/*
 * Runs a measuring screen that polls a Bluetooth device on a timer and shows the decoded flow,
 * pressure and temperature for one of two sensors. A Runnable that schedules itself again calls
 * sendCommand, which picks the command from the state field: normally a measure request, otherwise
 * a zero-setting request, chunked writes of router addresses, or a set-routers request. Replies
 * come back through mHandler to readReply12 or readReply129, which move the state on or refresh
 * the views. Valve, presetting, medium and unit settings live in radio4000. They are loaded from
 * and saved to the default SharedPreferences and are edited in child screens whose results arrive
 * in onActivityResult. Commands go out through fix12, which gets the Bluetooth4000 link in
 * setupBluetooth, so setupFirst must have created fix12 before that.
 */
package cz.peltetix.android.PFM5000;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

// measure with the PFM device connected over Bluetooth (BT)
public class MeasureAct extends Activity {
    // Intent request codes
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    /**
     * Request codes for the child screens. They share onActivityResult's switch with
     * REQUEST_CONNECT_DEVICE and REQUEST_ENABLE_BT, so every value must differ from the others.
     * The 2xx variants are used while the second sensor (indexSensor 1) is selected.
     */
    public static final int MESSAGE_GO_SELECT_VALVE = 100;
	public static final int MESSAGE_GO_SELECT_VALVE_2 = 200;
    public static final int MESSAGE_GO_CHANGE_PRESETTING_2 = 201;
    public static final int MESSAGE_GO_SET_DIRECT_KV_2 = 203;

    public static final int MESSAGE_GO_CHANGE_PRESETTING = 101;
    public static final int MESSAGE_GO_SELECT_MEDIUM = 102;
    public static final int MESSAGE_GO_SET_DIRECT_KV = 103;
    public static final int MESSAGE_GO_SET_TEMPERATURE = 104;
    public static final int MESSAGE_GO_PROPORTIONAL_MEASURE = 105;

	public static final String VALVE_FILE = "valve_file"; // name of valve file
	
	/**
	 * Preference key for the beep played on each measured reply; loadConfig reads it as a boolean
	 * that defaults to true.
	 */
	public static final String SOUND = "sound"; 
	public static final String SOUND_DEFAULT = "1"; 
    /**
     * Extra keys read from the starting intent in setupFirst and written back in cmOk; MEASURE
     * takes FLOW or PRESSURE as its value to limit the screen to one quantity. DEVICE_NAME and
     * TOAST are Bundle keys of messages arriving at mHandler.
     */
    public static final String CAPTION = "caption"; 
    public static final String TOAST = "toast"; 
    public static final String MEASURE = "measure"; 
    public static final String PRESETTING = "presetting"; 
    public static final String PRESSURE = "pressure"; 
    public static final String FLOW = "flow"; 
    public static final String MANUFACTURER = "manufacturer"; 
    public static final String BUTTON_TEXT = "button_text"; 
    public static final String CAPTION2 = "caption2"; 
    public static final String DEVICE_NAME = "devname"; 

    // Message types sent from the Bluetooth Service Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    /**
     * These are matched against msg.what in mHandler, which is a separate space from the request
     * codes, so sharing values such as 1 and 2 with them has no effect. MESSAGE_READ carries the
     * reply bytes in obj and their length in arg1.
     */
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;

    /**
     * States of the timer-driven command loop. On matching replies STATE_WRITE_MEM moves to
     * STATE_SET_ROUTERS and then back to STATE_MEASURE, and STATE_ZERO returns to STATE_MEASURE
     * once the zero reply arrives.
     */
    private static final int STATE_MEASURE = 0;
    private static final int STATE_ZERO = 1;
    private static final int STATE_WRITE_MEM = 2;
    private static final int STATE_SET_ROUTERS = 3;

    /**
     * Null until setupBluetooth creates it; onStart, onResume, onDestroy and the timer test for
     * null before using it.
     */
    Bluetooth4000 bluetooth4000 = null; 
    private BluetoothAdapter bluetoothAdapter = null; 
    /**
     * Created in onCreate with looping off, so start() plays the beep once per measured reply; it
     * is released and nulled in onDestroy, and readReply129 checks for that null.
     */
    private MediaPlayer mMediaPlayer;	// for signaling ok measure
    
    	
	
    private TextView textViewStatus; 			// status of Bluetooth
    private TextView textViewMedium; 	// name of medium
    private TextView textViewMediumCapt; 	// caption for name of medium
    private TextView textViewValve; 	// name of valve
    private TextView textViewValveCapt; // caption for name of valve
    private TextView textViewPresetting;// presetting
    private TextView textViewPresettingCapt; //caption for presetting
    private TextView textViewPressure; 	// pressure
    private TextView textViewPressureCapt; // caption for pressure
    private TextView textViewFlow; 		// flow
    private TextView textViewFlowCapt; 	// caption for flow
    private TextView textViewTemperature; 	// temperature
    private TextView textViewTemperatureCapt; 	// caption for temperature
	private TextView textViewCaption; 	// caption for header
	private TextView textViewCaption2; 	// caption for 2. row
    private Button buttonOk; 			// button ok
    private Button buttonInfo; 			// button info
    private Button buttonChangeSensor; 	// button for change sensor
    private ToggleButton buttonUseRouters; 	// toggle button use routers

    private String connectedDeviceName = null; 

    Radio4000 radio4000 = null; // global model of device PFM

    /**
     * Created in setupFirst and given the Bluetooth4000 link in setupBluetooth. Its buffer128
     * holds the data bytes of each memory write.
     */
    Fix12 fix12 = null; 
    /**
     * One of the STATE_* values. It starts at STATE_MEASURE (0) and is changed by the zero-setting
     * dialog, cmUseRouters and readReply12.
     */
    private int state; 
    /**
     * Set once the device acknowledges CM_SET_ROUTERS. While false, switching routers on in
     * cmUseRouters starts the write sequence again.
     */
    private boolean writtenRouters = false; 
    /**
     * Cursor of the chunked router write: device address, offset into bufferRouters and bytes
     * still to write. readReply12 moves all three by EXTRA_MEM_SIZE after each acknowledged chunk.
     */
    public int writeMemAddr = 0; 
    public int writeMemSource = 0; 
    public int writeMemLen = 0; 
    public int sekundy = 100; 
    /**
     * Menu flags set in setupFirst from the MEASURE extra and applied in onPrepareOptionsMenu.
     */
    private boolean isSelectValveEnabled = true; 
    private boolean isChangePresettingEnabled = true; 
    private boolean isSelectMediumEnabled = true; 
    private boolean isSetDirectKvEnabled = true; 
    private boolean isSetTemperatureEnabled = true; 
    private boolean isSound = true; // is sound on?
    private boolean isMultiSourceSensor = true; // is sensor with more sources?

    /**
     * 0 selects the first sensor and 1 the second. It is sent as the sensor byte of every command
     * and picks which valve, presetting and direct Kv getters are used.
     */
    private int indexSensor = 0; // index of current sensor (1. or 2.)
    public Ubyte ubyte = new Ubyte();

    /**
     * Router addresses packed as 6-byte groups at offsets 0, 6 and 12 by decodeRouters. Its 18
     * bytes equal LENGTH_ROUTERS, the amount that sendCommand copies out during STATE_WRITE_MEM.
     */
    byte[] bufferRouters = new byte[18];
    /**
     * Toggled by cmUseRouters; activeRouters reports countRouters only while this is true.
     */
    private boolean useRouters = false;
    private int countRouters = 0; // count of used routers
    /**
     * Reset to 0 on every received reply, so the "Nx" shown in the status is the number of sends
     * since the last reply.
     */
    private int countSendings = 0; // count of sending command
    public String savedCaption = ""; // caption for header
    /**
     * Largest number of data bytes one memory-write command carries. An 18-byte write therefore
     * goes out as chunks of 4, 4, 4, 4 and 2.
     */
    private static final int EXTRA_MEM_SIZE = 4;

    /**
     * Device address where the router block is written. Each acknowledged chunk moves the address
     * up by 4, so the last chunk of 18 bytes goes to 0x10410.
     */
    private static final int ADR_ROUTERS = 0x10400; 

    /**
     * Totals 18, the full size of bufferRouters.
     */
    private static final int LENGTH_ROUTERS = 2+16; 

    /**
     * Hex strings from preferences, each expected to be 12 characters long; decodeRouters turns
     * them into bufferRouters.
     */
    String addrOfRouter1;
    String addrOfRouter2;
    String addrOfRouter3;
    

    /**
     * Builds the screen, hides the optional controls that setupFirst may show again, and prepares
     * the beep. With no adapter the activity finishes. Otherwise a disabled adapter triggers an
     * enable request, and setupFirst runs in either case, so settings are loaded before the link
     * exists.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.measure);
        Log.d(this.toString(), "on create");

        initUI();

        // Hidden by default; setupFirst shows each one only when the intent extras or the sensor
        // settings ask for it.
        textViewCaption2.setVisibility(View.GONE); 
        buttonOk.setVisibility(View.GONE); 
        buttonInfo.setVisibility(View.GONE); 
        buttonChangeSensor.setVisibility(View.GONE); 
        buttonUseRouters.setVisibility(View.GONE); 
        
        mMediaPlayer = MediaPlayer.create(this, R.raw.beep); 
        mMediaPlayer.setLooping(false); 
        
        // Get local Bluetooth adapter
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); // get address of bluetooth adapter
        // Routers start off on every creation, and only cmUseRouters turns them on.
        useRouters = false; 
        
        // If the adapter is null, then Bluetooth is not supported
        if (bluetoothAdapter == null) {
            Toast.makeText(this, R.string.device_does_not_have_bluetooth,
                    Toast.LENGTH_LONG).show();
            finish();
        } else { 
	        // If BT is not on, request that it be enabled.
	        // setupBluetooth() will then be called during onActivityResult
	        if (!bluetoothAdapter.isEnabled()) {
	            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
	            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);	// return to activate method
	        }
	        // setup the session
	        setupFirst();
        }
    }
    
    /**
     * Binds every view field. It must run before any other method touches the views, because they
     * stay null until then.
     */
    void initUI() {
    	textViewCaption = (TextView)findViewById(R.id.textCaption);
    	textViewCaption2 = (TextView)findViewById(R.id.textCaption2);
    	textViewFlow = (TextView)findViewById(R.id.textFlow);
    	textViewFlowCapt = (TextView)findViewById(R.id.textFlowCaption);
    	textViewPressure = (TextView)findViewById(R.id.textPressure);
    	textViewPressureCapt = (TextView)findViewById(R.id.textPressureCaption);
    	textViewTemperature = (TextView)findViewById(R.id.textTemperature);
    	textViewTemperatureCapt = (TextView)findViewById(R.id.textTemperatureCaption);
    	textViewValve = (TextView)findViewById(R.id.textValve);
    	textViewValveCapt = (TextView)findViewById(R.id.textValveCaption);
    	textViewPresetting = (TextView)findViewById(R.id.textPresetting);
    	textViewPresettingCapt = (TextView)findViewById(R.id.textPresettingCaption);
    	textViewMedium = (TextView)findViewById(R.id.textMedium);
    	textViewMediumCapt = (TextView)findViewById(R.id.textMediumCaption);

    	buttonOk = (Button)findViewById(R.id.buttonOk);
    	buttonInfo = (Button)findViewById(R.id.buttonInfo);
    	buttonChangeSensor = (Button)findViewById(R.id.buttonChangeSensor);
    	buttonUseRouters = (ToggleButton)findViewById(R.id.buttonUseRouters);
    	textViewStatus = (TextView)findViewById(R.id.textStatus);

    }


    
    /**
     * Restarts the polling timer and creates the Bluetooth link if the adapter is on and no link
     * exists yet.
     */
    @Override
	public void onStart() {
        super.onStart();
        Log.d(this.toString(), "on start");

        // Removing the pending run first keeps only one run queued, so repeated onStart calls
        // never double the polling rate; the first tick comes after 100 ms.
        mHandler1s.removeCallbacks(mUpdateTimeTask);
        mHandler1s.postDelayed(mUpdateTimeTask, 100);
        
        // When the adapter was off, setupBluetooth runs from onActivityResult instead, once the
        // user enables it.
        if (bluetoothAdapter.isEnabled() && bluetooth4000 == null)
        	setupBluetooth();
    }

    /**
     * Starts the Bluetooth4000 service again only when it reports STATE_NONE, so an existing
     * connection or connection attempt is left alone.
     */
    @Override
	public synchronized void onResume() {
        super.onResume();
        Log.d(this.toString(), "on resume");

        if (bluetooth4000 != null && bluetooth4000.getState() == Bluetooth4000.STATE_NONE) {	// not connected
        	bluetooth4000.start();
        }
    }

    /**
     * Stops the link and frees the media player. Nulling mMediaPlayer keeps readReply129 from
     * starting the released player.
     */
    @Override
	public void onDestroy() {
        super.onDestroy();
        Log.d(this.toString(), "on destroy");
        
        if (bluetooth4000 != null) {
        	bluetooth4000.stop();
        }
		if (mMediaPlayer != null) {	// release media player
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
    }
    
    /**
     * Saving here stores the settings each time the screen leaves the foreground, including when a
     * child settings screen opens.
     */
    @Override
	public void onPause() {
    	super.onPause();
        Log.d(this.toString(), "on pause");
        saveConfig();
    }

    /**
     * Cancels the pending poll so no commands are sent while the screen is hidden; onStart
     * schedules it again.
     */
    @Override
	public void onStop() {
        super.onStop();
        Log.d(this.toString(), "on stop");
        
        mHandler1s.removeCallbacks(mUpdateTimeTask);
    }

    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_measure, menu);

        return true;
    }
    
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Non-short-circuit & evaluates all three terms. Presetting can be changed only when
        // direct Kv is off and the valve has a presetting, both for the selected sensor, and the
        // start mode allows it (for either sensor).
        boolean isPresettingEnabled = isChangePresettingEnabled & (indexSensor == 0 ?
        	!radio4000.isDirectKv() & radio4000.valveHasPresetting() :
        	!radio4000.isDirectKv2() & radio4000.valveHasPresetting2());
        
        // The presetting item is shown together with valve selection but greyed out through
        // isPresettingEnabled, while the other items are only shown or hidden.
        menu.findItem(R.id.itemChangePresetting).setEnabled(isPresettingEnabled); 
        menu.findItem(R.id.itemChangePresetting).setVisible(isSelectValveEnabled); 
        menu.findItem(R.id.itemSelectValve).setVisible(isSelectValveEnabled); 
        menu.findItem(R.id.itemSelectMedium).setVisible(isSelectMediumEnabled); 
        menu.findItem(R.id.itemSetDirectKv).setVisible(isSetDirectKvEnabled); 
        menu.findItem(R.id.itemSetTemperature).setVisible(isSetTemperatureEnabled); 
        
        return true; 
    }

    /**
     * Maps menu items to the same handlers as the on-screen buttons and passes the focused view,
     * which those handlers do not use. Unmatched ids return false.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false; 
        
        Intent serverIntent = null; 
        switch (item.getItemId()) {
        case R.id.button_scan:
            // Launch the DeviceListActivity to see devices and do scan
            serverIntent = new Intent(this, DeviceListActivity.class);
            startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
            result = true; 
            break; 
        case R.id.itemSelectValve:
        	cmSelectValve(getCurrentFocus());
            result = true; 
        	break; 
        case R.id.itemChangePresetting:
        	cmChangePresetting(getCurrentFocus());
            result = true; 
        	break; 
        case R.id.itemSelectMedium:
        	cmSelectMedium(getCurrentFocus());
            result = true; 
        	break; 
        case R.id.itemSetDirectKv:
        	cmSetDirectKv(getCurrentFocus());
            result = true; 
        	break; 
        case R.id.itemSetTemperature:
        	cmSetTemperature(getCurrentFocus());
            result = true; 
        	break; 
        case R.id.itemSensorZeroSetting: 
        	cmSenzorZeroSetting(getCurrentFocus()); 
            result = true; 
        	break; 
        }
        return result; 
    }
    
    /**
     * Router count sent with each measure request and used to choose the poll interval:
     * countRouters while routers are switched on, otherwise 0.
     */
    private byte activeRouters() {
    	return (byte) (useRouters ? countRouters : 0); 
    }

    /**
     * Created during construction on the main thread, so its runs happen there. The poll Runnable
     * reschedules itself on it, so only removeCallbacks in onStop ends the loop.
     */
    private Handler mHandler1s = new Handler(); 
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
           
            // A command goes out only while connected, but the task keeps rescheduling itself
            // regardless, so polling resumes by itself after a reconnect.
            if (bluetooth4000 != null && bluetooth4000.getState() == Bluetooth4000.STATE_CONNECTED) {	// is connected?
            	sendCommand(); 	// <<-- send command
            }

            // Delay before the next tick: 2000 ms by default, or the value timeOutRouters gives
            // for the active router count on multi-source sensors. It becomes 200 ms while router
            // memory is written or set, so that sequence finishes quickly.
            int time = 2000; 

            if (isMultiSourceSensor)
            	time = radio4000.timeOutRouters(activeRouters()); 

            if (state == STATE_WRITE_MEM || state == STATE_SET_ROUTERS)
            	time = 200; // <<-- short time for write to router memories 

            mHandler1s.postDelayed(mUpdateTimeTask, time); 
        }

    };


//**************************************
    void sendCommand() {
        // Called once per tick while connected. A command that gets no reply is sent again on
        // every tick from the unchanged state, and the count shown in the status keeps growing.
        countSendings++; 
        switch (state) {
	    	case STATE_MEASURE: {
	    		// The trailing star marks a measure request that has been sent; readReply12 sets
	    		// the caption back to savedCaption.
	    		textViewCaption.setText(savedCaption);
	    		textViewCaption.append(" *"); 
	    		sendMeasure(); 
	    		break; 
	    	}
	    	case STATE_ZERO: {
	    		message(getString(R.string.sensor_zero_setting) +": "+ Integer.toString(countSendings) + "x");
	    		sendSensorZeroSetting(); 
	    		break; 
	    	}
	    	case STATE_WRITE_MEM: {
	    		message(getString(R.string.writing_routers) +": "+Integer.toString(writeMemAddr) + " " + Integer.toString(countSendings) + "x");
	    		
	    		// Copies at most 4 bytes of the current chunk from bufferRouters at writeMemSource
	    		// into the start of fix12.buffer128. Example: with writeMemLen 18 and
	    		// writeMemSource 0 it copies bytes 0 to 3. On the last pass writeMemLen is 2 and
	    		// writeMemSource is 16, so bytes 16 and 17 are copied.
	    		int countB = EXTRA_MEM_SIZE; 
	    		if (countB > writeMemLen)
	    			countB = writeMemLen; 
	    		for (int i = 0; i < countB; i++) {
	    			fix12.buffer128[i] = bufferRouters[writeMemSource + i]; 
	    		}
	    		sendWriteMem(); 
	    		break; }
	    	case STATE_SET_ROUTERS: {
	    		message(getString(R.string.set_routers) +": "+ Integer.toString(countSendings) + "x");
	    		sendSetRouters(); 
	    		break; 
	    	}
    	}
    }
    
    
    void message(String text) {
		textViewStatus.setText( text); 
    }
    
    
    // *******************************************  SENDING
    // write content of buffer128 on the memory (command 8)
    // return: 	true 	... always
    boolean sendWriteMem() {
    	int len = 0; 
    	
    	// Same chunk length that sendCommand copied: the smaller of writeMemLen and 4.
    	if (writeMemLen >= EXTRA_MEM_SIZE) 
    		len = EXTRA_MEM_SIZE; 
    	else
    		len = writeMemLen; 
    	
    	byte lenb = ubyte.set(len); 
    	ubyte.set(writeMemAddr); 
    	// The length byte carries len in its low four bits and ubyte.hilo(), taken after loading
    	// writeMemAddr, shifted into the high four bits. The lo() and hi() of the same address
    	// follow as the next two command bytes. For example, a 4-byte chunk puts 4 in the low
    	// nibble.
    	lenb = (byte) ((ubyte.hilo() << 4) + lenb); 
        ubyte.set(writeMemAddr); 
    	
    	// Unlike the other senders, this one does not check the connection state; it runs only
    	// from sendCommand, which the timer calls only while connected.
    	fix12.command(fix12.CM_WRITE_MEM, lenb, ubyte.lo() , ubyte.hi(), fix12.buffer128); 
		return true; 
    }
    
    // measure command (command 33)
    // return: 	true 	... send OK
    //         	false 	... BT error
    boolean sendMeasure() {
    	boolean result = false; 
    	
    	Log.d(this.toString(), "sendMeasure");  
    	if (bluetooth4000.getState() == Bluetooth4000.STATE_CONNECTED) {
            // Sends the selected sensor and the active router count, so with routers switched off
            // this request carries 0.
            fix12.command(fix12.CM_READ_ALL, (byte) indexSensor, activeRouters(), (byte) 0, null); 
            Log.d(this.toString(), "sendMeasure - > Write"); 
            result = true; 
    	}
    	return result; 
    }
    
    // sensor zero setting (command 20)
    // return: 	true 	... send OK
    //         	false 	... BT error
    boolean sendSensorZeroSetting() {
    	boolean result = false; 
    	
    	Log.d(this.toString(), "sendZero"); 
    	if (bluetooth4000.getState() == Bluetooth4000.STATE_CONNECTED) {
            fix12.command(fix12.CM_ZERO, (byte) indexSensor, (byte) 0, (byte) 0, null);
            Log.d(this.toString(), "sendZero - > Write"); 
            result = true; 
    	}
    	
    	return result; 
    }
    
    // put addresses of routers to register (command 0x29)
    // return: 	true 	... send OK
    //         	false 	... BT error
    boolean sendSetRouters() {
    	boolean result = false; 

    	
    	// Puts the address and length back to the start and full size of the router block on every
    	// send; writeMemSource is left unchanged.
    	writeMemAddr = ADR_ROUTERS; 
        writeMemLen = LENGTH_ROUTERS; 

    	Log.d(this.toString(), "setRouters"); 
    	if (bluetooth4000.getState() == Bluetooth4000.STATE_CONNECTED) {
            fix12.command(fix12.CM_SET_ROUTERS, (byte) indexSensor, (byte) 0, (byte) 0, null); 
            Log.d(this.toString(), "setRouters - > Write"); 
            result = true; 
    	}
    	
    	return result; 
    }
    
    
// DEVICE ///////////////////////////////////////////////////  BT CONNECTING
    private void BTConnect() {
    	// connect with BT device
        Intent serverIntent = new Intent(this, DeviceListActivity.class);
        // The picked address comes back in onActivityResult as REQUEST_CONNECT_DEVICE, where
        // bluetooth4000.connect is called on it.
        startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
    }
    
    /**
     * Handles 12-byte acknowledgements. Byte 3 is compared with the command expected in the
     * current state only when fix12.response accepts the buffer, so a stray or stale reply leaves
     * the state unchanged and the timer sends the command again. In STATE_MEASURE only the caption
     * changes.
     */
    void readReply12(final byte[] readBuf) {
    	textViewCaption.setText(savedCaption); 
        if (fix12.response(readBuf, 12)) {
    		switch (state) {
	    		case STATE_ZERO: {
	    			if (readBuf[3] == fix12.CM_ZERO) {	// reply on sensor zero setting
	    	
	    				cmSenzorZeroSettingNext(); 
	    			}
	
	    		break; }
	    		
	    		case STATE_WRITE_MEM: {
	    			if (readBuf[3] == fix12.CM_WRITE_MEM) {	// reply on write memory
	    				
	    				// Trace for 18 bytes: after each acknowledgement writeMemLen goes 18, 14,
	    				// 10, 6, 2. At 2 the chunk was the last one, so the next acknowledgement
	    				// switches to STATE_SET_ROUTERS. A length of exactly 4 also ends after a
	    				// single chunk.
	    				if (writeMemLen > EXTRA_MEM_SIZE) {
	    					writeMemLen -= EXTRA_MEM_SIZE; 
	    					writeMemAddr += EXTRA_MEM_SIZE; 
	    					writeMemSource += EXTRA_MEM_SIZE; 
	    				} else { 
	    					state = STATE_SET_ROUTERS; // end of write, go to set routers
	    				}
	    			}
	    		break; }
	    		
	    		case STATE_SET_ROUTERS: {
	    			if (readBuf[3] == fix12.CM_SET_ROUTERS) {	// reply on set routers
	    				// writtenRouters then stays true for the rest of this activity, so later
	    				// router toggles skip the write.
	    				state  = STATE_MEASURE; // back to measurement
	    				writtenRouters = true; 
	    			}
	    		break; }
    		}
        }
    }
    
    // reply with measured values
    void readReply129(final byte[] readBuf) {
    	// Handles a 129-byte reply with measured values. It beeps if sound is on, lets radio4000
    	// decode the buffer, computes flow for the selected sensor, and shows the info button only
    	// when that sensor's valve has a flow message.
    	if (mMediaPlayer != null && isSound) {
    		mMediaPlayer.start(); // play 'beep'
    	}
    	
		radio4000.decodeBuffer(readBuf); 
		textViewStatus.setText(radio4000.deviceInfoStr()); 

		if (indexSensor == 0) {
			radio4000.calculateFlow(); 
			buttonInfo.setVisibility(radio4000.valveFlowHasMessage() ? View.VISIBLE : View.GONE); 
		} else {
			radio4000.calculateFlow2(); 
			buttonInfo.setVisibility(radio4000.valveFlowHasMessage2() ? View.VISIBLE : View.GONE); 
		}

		textViewFlow.setText(radio4000.flowValueStr()); 
		textViewPressure.setText(radio4000.pressureValueStr()); 
		textViewTemperature.setText(radio4000.temperatureValueStr()); 
		textViewTemperatureCapt.setText(radio4000.temperatureCaptionStr()); 
		buttonOk.setEnabled(true); 

    }        
    	
    /**
     * Dispatches by request code. Each settings result is applied only with RESULT_OK and non-null
     * data, and each extra is read with the current radio4000 value as its default, so a missing
     * extra writes back the current value; refreshTexts then redraws the labels. Cancelling the
     * device picker or the enable request finishes the activity.
     */
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) { 	// respond to activities
    	case REQUEST_CONNECT_DEVICE:
    		if (resultCode == Activity.RESULT_OK) {	// connect to bluetooth, after scan
    			// Get the device MAC address
    			String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
    			// Get the BLuetoothDevice object
    			BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
    			// Attempt to connect to the device
    			bluetooth4000.connect(device);
    		} else {
                Toast.makeText(this, getString(R.string.device_does_not_have_bluetooth_enabled),
                		Toast.LENGTH_LONG).show();
                finish();
    		}
    		break;
    	case REQUEST_ENABLE_BT:
    		if (resultCode == Activity.RESULT_OK) {	// return from activation of BT
    			setupBluetooth();
    		} else {
    			Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
    			finish();
    		}
    		break;
    	case MESSAGE_GO_SELECT_VALVE: 
	    	// Return from selecting valve
	    	if (resultCode == RESULT_OK && data != null) {
                String manufacturer = data.getStringExtra("manufacturer");
	    		String valveFile = data.getStringExtra("valve_file_str"); 
               
                // An empty string for either extra skips the change and keeps the current valve.
                if (!"".equals(manufacturer) && !"".equals(valveFile)) {
                	radio4000.setManufacturerAndValve(manufacturer, valveFile); 
                	refreshTexts(); 
                }
	    	}
			break; 
		case MESSAGE_GO_SELECT_VALVE_2: 
	    	// Return from selecting valve
	    	if (resultCode == RESULT_OK && data != null) {
                String manufacturer = data.getStringExtra("manufacturer");
	    		String valveFile = data.getStringExtra("valve_file_str"); 
               
                if (!"".equals(manufacturer) && !"".equals(valveFile)) {
                	radio4000.setManufacturerAndValve2(manufacturer, valveFile); 
                	refreshTexts(); 
                }
	    	}
			break; 
       	case MESSAGE_GO_CHANGE_PRESETTING:
	    		// change presetting
	    	if (resultCode == RESULT_OK && data != null) {
	    		double value = data.getDoubleExtra("presetting", radio4000.presettingValue()); 
	    		radio4000.setPresettingValue(value); 
	    		// Presetting and direct Kv are alternatives for a sensor. Accepting a presetting
	    		// turns direct Kv off, and accepting a Kv turns it on. onPrepareOptionsMenu uses
	    		// this flag to enable the presetting item.
	    		radio4000.setIsDirectKv(false); // change presetting than KV
	    		refreshTexts(); 
            }
   		break; 
   		
    	case MESSAGE_GO_CHANGE_PRESETTING_2:
    		// change presetting
    	if (resultCode == RESULT_OK && data != null) {
    		double value = data.getDoubleExtra("presetting", radio4000.presettingValue2()); 
    		radio4000.setPresettingValue2(value); 
    		radio4000.setIsDirectKv2(false); // change presetting than KV
    		refreshTexts(); 
            }
		break; 

    	case MESSAGE_GO_SELECT_MEDIUM:
    		// Return from Select medium
    		if (resultCode == RESULT_OK && data != null) {
    			int index = data.getIntExtra("index", radio4000.mediumIndex()); 
    			double conc = data.getDoubleExtra("concentration", radio4000.concentrationValue()); 
    			radio4000.setConcentrationValue(conc); 
    			radio4000.setMediumIndex(index); 
    			refreshTexts(); 
    		}
    		break; 
    		
    	case MESSAGE_GO_SET_DIRECT_KV:
    		// Return from direct KV
    		if (resultCode == RESULT_OK && data != null) {
    			double kV = data.getDoubleExtra("kv", radio4000.directKv()); 
    			radio4000.setDirectKv(kV); 
    			radio4000.setIsDirectKv(true); // change setting by KV than presetting
    			refreshTexts(); 
    		}
    		break; 
    		
    	case MESSAGE_GO_SET_DIRECT_KV_2:
    		// Return from direct KV
    		if (resultCode == RESULT_OK && data != null) {
    			double kV = data.getDoubleExtra("kv", radio4000.directKv2()); 
    			radio4000.setDirectKv2(kV); 
    			radio4000.setIsDirectKv2(true); // change setting by KV than presetting
    			refreshTexts(); 
    		}
    		break; 
    		
    	case MESSAGE_GO_SET_TEMPERATURE:
    		// Return from set temperature
    		if (resultCode == RESULT_OK && data != null) {
    			double t = data.getDoubleExtra("temperature", radio4000.temperatureValue()); 
    			radio4000.setTemperatureValue(t); 
    			refreshTexts(); 
    		}
    		break; 

    	}
    }
    
    // **********************************************************
    
    private void setupBluetooth() {
        // Initialize the BluetoothService to perform bluetooth connections
    	if (bluetooth4000 == null) {
    		bluetooth4000 = new Bluetooth4000(this, mHandler);
    	}
    	
    	// fix12 already exists here because setupFirst ran in onCreate. Handing it the link before
    	// BTConnect lets the timer's commands go out over this connection.
    	if (fix12 != null)
    		fix12.setBluetooth(bluetooth4000); 
    	
    	BTConnect(); 
    }
    
    /**
     * Creates the model and command objects and loads stored settings, then lets extras of the
     * starting intent override them, so intent values win over preferences. loadConfig must come
     * before the multi-source buttons are shown, because their visibility depends on the sensor
     * type and router count it loads.
     */
    private void setupFirst() {
    	radio4000 = new Radio4000(this); 
        fix12 = new Fix12(); 
        radio4000.loadValve(); 	// load valve data

    	loadConfig(); 
    	
        // set visibility
        isSelectValveEnabled = true; 	// first, enable (with config)
        isChangePresettingEnabled = true; 
        isSelectMediumEnabled = true; 
        isSetDirectKvEnabled = true; 
        isSetTemperatureEnabled = true; 
        
        // show buttons, for multi sources sensor
        if (isMultiSourceSensor) {
        	buttonChangeSensor.setVisibility(View.VISIBLE); 
        	// The router toggle appears only with a nonzero countRouters, which loadConfig sets to
        	// 0 when the addresses fail to decode.
        	if (countRouters > 0) {
        		buttonUseRouters.setVisibility(View.VISIBLE); 
        	}
        }
        
        // Initialize with "valve" and presetting in intent
        if (getIntent().hasExtra(MANUFACTURER) && getIntent().hasExtra(VALVE_FILE)) {
            String manufacturer = getIntent().getStringExtra(MANUFACTURER);              
        	String valve = getIntent().getStringExtra(VALVE_FILE); 
        	radio4000.setManufacturerAndValve(manufacturer, valve); 
        }
        
        if (getIntent().hasExtra(PRESETTING)) { 	// Initialize with presetting in intent
            double presettingValue = getIntent().getDoubleExtra(PRESETTING, radio4000.presettingValue()); 
            radio4000.setPresettingValue(presettingValue); 
        }
        
        // savedCaption always holds a header text so that sendCommand and readReply12 can restore
        // it, but it is put on screen here only when a CAPTION extra exists.
        savedCaption = getString(R.string.measure); 
        if (getIntent().hasExtra(CAPTION)) { 	// Initialize with caption in intent
        	savedCaption = getIntent().getStringExtra(CAPTION); 
        	textViewCaption.setText(savedCaption); 
        }

        if (getIntent().hasExtra(CAPTION2)) { 	// Initialize with second caption in intent
            String caption2 = getIntent().getStringExtra(CAPTION2); 
            textViewCaption2.setText(caption2); 
            textViewCaption2.setVisibility(View.VISIBLE); 
        }
        
        if (getIntent().hasExtra(BUTTON_TEXT)) { 	// does intent contain textButton
            String buttonText = getIntent().getStringExtra(BUTTON_TEXT); 
            
            buttonOk.setText(buttonText); 
            buttonOk.setVisibility(View.VISIBLE); 
            // Stays disabled until readReply129 receives the first measurement, so the result can
            // only be returned after a reading.
            buttonOk.setEnabled(false); 	// enable button after reading
        }

        if (getIntent().hasExtra(MEASURE)) {
            String measure = getIntent().getStringExtra(MEASURE); 
            
            // FLOW hides the pressure views and keeps only the medium and temperature menu items.
            // PRESSURE hides the flow and temperature views and every menu item. Any other value
            // leaves the screen as it is.
            if (measure.equals(FLOW)) { 	// measure flow only? 
            	textViewPressure.setVisibility(View.GONE); 
            	textViewPressureCapt.setVisibility(View.GONE); 
            	
                isSelectValveEnabled = false; 
                isChangePresettingEnabled = false; 
                isSelectMediumEnabled = true; 
                isSetDirectKvEnabled = false; 
                isSetTemperatureEnabled = true; 
            }

            if (measure.equals(PRESSURE)) { 	// measure pressure only? 
            	textViewFlow.setVisibility(View.GONE); 
            	textViewFlowCapt.setVisibility(View.GONE); 
            	textViewTemperature.setVisibility(View.GONE); 
            	textViewTemperatureCapt.setVisibility(View.GONE); 
            	
                isSelectValveEnabled = false; 
                isChangePresettingEnabled = false; 
                isSelectMediumEnabled = false; 
                isSetDirectKvEnabled = false; 
                isSetTemperatureEnabled = false; 
            }

        }
    	
    	refreshTexts(); 	// refresh captions
    }
    
    // refresh caption of valve file, manufacturer, presetting, medium, flow, pressure
    public void refreshTexts() {
    	// Redraws every label from radio4000. Valve and presetting come from the selected sensor,
    	// while the other values are shared by both sensors.
    	textViewFlow.setText(radio4000.flowValueStr()); 
    	textViewFlowCapt.setText(radio4000.flowCaptionStr()); 
    	textViewPressure.setText(radio4000.pressureValueStr()); 
    	textViewPressureCapt.setText(radio4000.pressureCaptionStr()); 
    	textViewTemperature.setText(radio4000.temperatureValueStr()); 
    	textViewTemperatureCapt.setText(radio4000.temperatureCaptionStr()); 
        if (indexSensor == 0) {
        	textViewValve.setText(radio4000.valveDescriptionStr());
        	textViewPresetting.setText(radio4000.presettingStr());
        } else {
        	textViewValve.setText(radio4000.valveDescriptionStr2());
        	textViewPresetting.setText(radio4000.presettingStr2());
        }
    	textViewMedium.setText(radio4000.mediumStr()); 
    	
    }
    
    /**
     * Reads stored settings into radio4000 and into the sensor and router fields. Each value
     * stored as a string is parsed in its own try block, so a malformed one is skipped without
     * stopping the rest. Router addresses of the wrong length, or with a non-hex character
     * (parseInt throws), set countRouters to 0, which keeps the router toggle hidden and makes
     * activeRouters return 0.
     */
    public void loadConfig() {

    	
    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this); 
		if (pref != null) {

			String man = pref.getString("manufacturer", "Danfoss"); 
			String val = pref.getString("valve", "MSV-F  DN 15.xml"); 
			radio4000.setManufacturerAndValve(man,val);
			String man2 = pref.getString("manufacturer2", "Danfoss"); 
			String val2 = pref.getString("valve2", "MSV-F  DN 15.xml"); 
			radio4000.setManufacturerAndValve2(man2,val2);
			// Presetting and direct Kv are stored as floats, so saveConfig narrows the model's
			// doubles to float when writing them.
			float presseting = pref.getFloat("presetting", 1.0f); 
			radio4000.setPresettingValue(presseting);  

			float presseting2 = pref.getFloat("presetting2", 1.0f); 
			radio4000.setPresettingValue2(presseting2);  

			boolean isd = pref.getBoolean("is_direct_kv", false); 
			radio4000.setIsDirectKv(isd);  

			boolean isd2 = pref.getBoolean("is_direct_kv2", false); 
			radio4000.setIsDirectKv2(isd2);  
			
			float dirkv = pref.getFloat("direct_kv", 1.0f); 
			radio4000.setDirectKv(dirkv);  

			float dirkv2 = pref.getFloat("direct_kv2", 1.0f); 
			radio4000.setDirectKv2(dirkv2);  

			
		try {
			 // Unit and medium indices are stored as strings, for example "2" by default for the
			 // pressure unit, and parsed with Integer.valueOf.
			 String pressUnitStr = pref.getString("pressure_unit", "2"); 
			 int pressUnit = Integer.valueOf(pressUnitStr); 
			 radio4000.setPressureUnit(pressUnit);
		} catch (Exception e) {
		}

		try {
			 String flowUnitStr = pref.getString("flow_unit", "5"); 
			 int flowUnit = Integer.valueOf(flowUnitStr); 
			 radio4000.setFlowUnit(flowUnit);
		} catch (Exception e) {
		}

		try {
			 String temperatureUnitStr = pref.getString("temperature_unit", "0"); 
			 int temperatureUnit = Integer.valueOf(temperatureUnitStr); 
			 radio4000.setTemperatureUnit(temperatureUnit);
		} catch (Exception e) {
		}

		
		try {
			String mediumStr = pref.getString("medium", "0"); 
			int medium = Integer.valueOf(mediumStr); 
			radio4000.setMediumIndex(medium);
			 
		} catch (Exception e) {
		}

		try {
			 String concStr = pref.getString("concentration", "25"); 
			 float conc = Float.valueOf(concStr); 
			 radio4000.setConcentrationValue(conc);
		} catch (Exception e) {
		}

		try {
			String temperatureStr = pref.getString("temperature", "20"); 
			float temperature = Float.valueOf(temperatureStr); 
			radio4000.setTemperatureValue(temperature);
			 
		} catch (Exception e) {
		}

		try {
			isSound = pref.getBoolean(SOUND, true );
		} catch (Exception e) {
		}

		try {
			String sensor_type = pref.getString("sensor_type", "0"); 	// default is single source
			// Only "1" selects a multi-source sensor; any other number, including the default "0",
			// gives a single-source one. A value that fails to parse leaves the field at its
			// initial true.
			isMultiSourceSensor = Integer.valueOf(sensor_type) == 1; 
		} catch (Exception e) {
		}
		try {
			String countStr = pref.getString("count_of_routers", "0"); 
			countRouters = Integer.valueOf(countStr); 
			addrOfRouter1 = pref.getString("address_of_router_1", ""); 
			addrOfRouter2 = pref.getString("address_of_router_2", ""); 
			addrOfRouter3 = pref.getString("address_of_router_3", ""); 
			
			boolean okRouters = decodeRouters(); 
			if (!okRouters)
				countRouters = 0; 
			
		} catch (Exception e) {
			countRouters = 0; 
		}
		
		}
    }
    
    // from addrOfRouterns to buffer routers
    // return: true   ... OK
    //         false  ... mistake
    private boolean decodeRouters() {
    	// Parses 1 to 3 addresses depending on countRouters, each as six two-digit hex bytes
    	// written one after another from bufferRouters[0]. Example: "0A1B2C3D4E5F" as the first
    	// address fills bytes 0 to 5 with 0x0A, 0x1B, 0x2C, 0x3D, 0x4E and 0x5F. A later address
    	// of the wrong length makes the result false, but the bytes of earlier addresses stay
    	// written. With countRouters 0 nothing is checked and the result is true.
    	boolean result = true; 
    	int b = 0;
    	
    	if (countRouters != 0) {
	    	if (addrOfRouter1.length() != 12)
	    		result  = false; 
	    	else {
		    	for (int i = 0; i < 6; i++) {
		    		bufferRouters[b++] = ubyte.set(Integer.parseInt(addrOfRouter1.substring(i*2, i*2 + 2), 16)); 
		    	}
		
		    	if (countRouters != 1) {
			    	if (addrOfRouter2.length() != 12)
			    		result  = false; 
			    	else {
				
				    	for (int i = 0; i < 6; i++) {
				    		bufferRouters[b++] = ubyte.set(Integer.parseInt(addrOfRouter2.substring(i*2, i*2 + 2), 16)); 
				    	}
			    	
				    	if (countRouters != 2) {
					    	if (addrOfRouter3.length() != 12)
					    		result  = false; 
					    	else {
						    	for (int i = 0; i < 6; i++) {
						    		bufferRouters[b++] = ubyte.set(Integer.parseInt(addrOfRouter3.substring(i*2, i*2 + 2), 16)); 
						    	}
					    	}
				    	}
			    	}
		    	}
	    	}
    	}
	    	
    	return result; 
    }
    
    /**
     * Writes both sensors' valve, presetting and direct Kv settings, plus medium, concentration
     * and temperature. The last three go in as strings because loadConfig parses them from
     * strings. Units, sound, sensor type and routers are read in loadConfig but never written
     * here. commit() stores the values synchronously.
     */
    public void saveConfig() {
		SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(this).edit(); 
		
		if (pref != null) {
            String man = radio4000.manufacturerStr(); 
            pref.putString("manufacturer", man);  

            String val = radio4000.valveFileStr(); 
            pref.putString("valve", val); 

            double presseting = radio4000.presettingValue(); 
            pref.putFloat("presetting", (float)presseting);  

            boolean isd = radio4000.isDirectKv(); 
            pref.putBoolean("is_direct_kv", isd);  
            pref.putFloat("direct_kv", (float)radio4000.directKv());  

            String man2 = radio4000.manufacturerStr2(); 
            pref.putString("manufacturer2", man2);  

            String val2 = radio4000.valveFileStr2(); 
            pref.putString("valve2", val2); 
            
            double presseting2 = radio4000.presettingValue2(); 
            pref.putFloat("presetting2", (float)presseting2);  
            
            boolean isd2 = radio4000.isDirectKv2(); 
            pref.putBoolean("is_direct_kv2", isd2);  
            pref.putFloat("direct_kv2", (float)radio4000.directKv2());  

            int medium = radio4000.mediumIndex(); 
            String mediumStr = Integer.toString(medium); 
            pref.putString("medium", mediumStr);  
            
            double conc = radio4000.concentrationValue(); 
            String concStr = Double.toString(conc); 
            pref.putString("concentration", concStr);  

            double temperature = radio4000.temperatureValue(); 
            String temperatureStr = Double.toString(temperature); 
            pref.putString("temperature", temperatureStr);  

            pref.commit(); 
		}
    }
    

    /**
     * Layout click handler; reconnecting goes through the same device picker as startup.
     */
    public void clickOnConnect(View theButton) {
    	// connect with BT device
       	BTConnect(); 
    }
    
    // Button "Select Valve"
    public void cmSelectValve(View view) {

        // Passes the selected sensor's current manufacturer, valve name and valve file. The
        // request code records which sensor asked, so onActivityResult stores the returned valve
        // for that sensor.
        Bundle bundle = new Bundle();
        Intent mIntent = new Intent(this, SelectValveAct.class);

        // for select valve values of current
    	if (indexSensor == 0) {
	        bundle.putString("manufacturer", radio4000.manufacturerStr());
	        bundle.putString("valve_name", radio4000.valveName());
	        bundle.putString("valve_file_str", radio4000.valveFileStr()); 
	
	        mIntent.putExtras(bundle);
	        startActivityForResult(mIntent, MESSAGE_GO_SELECT_VALVE); // GO TO SELECT VALVE  ACTIVITY
    	} else {
	        bundle.putString("manufacturer", radio4000.manufacturerStr2());
	        bundle.putString("valve_name", radio4000.valveName2());
	        bundle.putString("valve_file_str", radio4000.valveFileStr2()); 
	
	        mIntent.putExtras(bundle);
	        startActivityForResult(mIntent, MESSAGE_GO_SELECT_VALVE_2); // GO TO SELECT VALVE  ACTIVITY
    		
    	}
    }
	    
    // Button "Change presetting"
    public void cmChangePresetting(View view) {

        // Passes the current presetting with the valve's minimum and maximum for the selected
        // sensor, using the matching request code. An accepted result also turns direct Kv off for
        // that sensor.
        Intent mIntent = new Intent(this, ChangePresettingAct.class); 
        Bundle bundle = new Bundle();

    	if (indexSensor == 0) {
            bundle.putDouble("presetting", radio4000.presettingValue()); // current presetting
            bundle.putDouble("min_presetting", radio4000.minPresettingValue()); // minimal presetting
            bundle.putDouble("max_presetting", radio4000.maxPresettingValue()); // maximal presetting
            bundle.putString("manufacturer", radio4000.manufacturerStr());
            bundle.putString("valve", radio4000.valveName());

            mIntent.putExtras(bundle);
            startActivityForResult(mIntent, MESSAGE_GO_CHANGE_PRESETTING); // GO TO CHANGE PRESETTING  ACTIVITY
        } else {
            bundle.putDouble("presetting", radio4000.presettingValue2()); // current presetting
            bundle.putDouble("min_presetting", radio4000.minPresettingValue2()); // minimal presetting
            bundle.putDouble("max_presetting", radio4000.maxPresettingValue2()); // maximal presetting
            bundle.putString("manufacturer", radio4000.manufacturerStr2());
            bundle.putString("valve", radio4000.valveName2());

            mIntent.putExtras(bundle);
            startActivityForResult(mIntent, MESSAGE_GO_CHANGE_PRESETTING_2); // GO TO CHANGE PRESETTING  ACTIVITY
        	
        }
    }
    
    // Button "Select Medium"
    public void cmSelectMedium(View view) {

        // Medium and concentration are shared by both sensors, so one request code serves either
        // one.
        Intent mIntent = new Intent(this, SelectMediumAct.class); 
        Bundle bundle = new Bundle();
        
        bundle.putDouble("concentration", radio4000.concentrationValue()); // current concentration
        bundle.putInt("medium_index", radio4000.mediumIndex()); // current fluid

        mIntent.putExtras(bundle);
        startActivityForResult(mIntent, MESSAGE_GO_SELECT_MEDIUM); // GO TO SELECT medium  ACTIVITY
    }
    
    // Button "Set direct KV"
    public void cmSetDirectKv(View view) {

        // Uses the same per-sensor split as cmChangePresetting; an accepted value switches that
        // sensor to direct Kv.
        Intent mIntent = new Intent(this, SetDirectKvAct.class); 
        Bundle bundle = new Bundle();
        
        if (indexSensor == 0) {
	        bundle.putDouble("kv", radio4000.directKv()); 	// current
	
	        mIntent.putExtras(bundle);
	        
	        startActivityForResult(mIntent, MESSAGE_GO_SET_DIRECT_KV); // GO TO SET DIRECT KV  ACTIVITY
        } else {
	        bundle.putDouble("kv", radio4000.directKv2()); 	// current
	
	        mIntent.putExtras(bundle);
	        
	        startActivityForResult(mIntent, MESSAGE_GO_SET_DIRECT_KV_2); // GO TO SET DIRECT KV  ACTIVITY
        	
        }
     }
    
    // Button "Set temperature"
    public void cmSetTemperature(View view) {

        // Passes the current temperature and the temperature unit index; only the temperature is
        // read back in onActivityResult.
        Intent mIntent = new Intent(this, SetTemperatureAct.class); 
        Bundle bundle = new Bundle();
        
        bundle.putDouble("temperature", radio4000.temperatureValue()); 	// current
        bundle.putInt("temperature_Index", radio4000.TemperatureUnit()); 	// current
        
        mIntent.putExtras(bundle);
        
        startActivityForResult(mIntent, MESSAGE_GO_SET_TEMPERATURE); // GO TO SET TEMPERATURE  ACTIVITY
     }
     
    // Button "Proportional measurement"
    public void cmProportionalMeasure(View view) {

        // Opens with an empty Bundle. onActivityResult has no case for
        // MESSAGE_GO_PROPORTIONAL_MEASURE, so anything this screen returns is ignored.
        Bundle bundle = new Bundle();
        
        Intent mIntent = new Intent(this, MeasureProportionalAct.class); 

        mIntent.putExtras(bundle);
        startActivityForResult(mIntent, MESSAGE_GO_PROPORTIONAL_MEASURE); // GO TO PROPORTIONAL  ACTIVITY
     }
     
    /**
     * Returns the current results to the starting activity and closes this one. Manufacturer,
     * valve file and presetting come from the first-sensor getters whatever indexSensor is. Their
     * keys match the extras setupFirst reads, plus pressure, flow and temperature.
     */
    public void cmOk(View view) {
    	
        Intent resultData = new Intent();
        resultData.putExtra(MANUFACTURER, radio4000.manufacturerStr());
        resultData.putExtra(VALVE_FILE, radio4000.valveFileStr());
        resultData.putExtra(PRESETTING, radio4000.presettingValue());
        resultData.putExtra(PRESSURE, radio4000.pressureValue());
        resultData.putExtra(FLOW, radio4000.flowValue());
        resultData.putExtra("temperature", radio4000.temperatureValue());

        setResult(Activity.RESULT_OK, resultData);
        finish();
    	}
    
    /**
     * valveFlowMessage yields a string resource id, which getString resolves; the dialog has only
     * an OK button that dismisses it.
     */
    public void cmInfo(View view) {

		AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);

		dlgAlert.setMessage(getString(indexSensor == 0 ? radio4000.valveFlowMessage() : radio4000.valveFlowMessage2()));
		dlgAlert.setTitle(getString(R.string.info));
		dlgAlert.setCancelable(true);
		dlgAlert.setIcon(R.drawable.info); 
		dlgAlert.setPositiveButton(getString(R.string.ok),
		        null);
	
		dlgAlert.create().show();

    }
    
    /**
     * Flips indexSensor between 0 and 1, swaps the button icon and shows the new sensor number
     * counted from 1. From the next tick on, every command carries the new index.
     */
    public void cmChangeSensor(View view) {
    	if (indexSensor == 0) {
    		buttonChangeSensor.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sensor2, 0, 0, 0); 
    		indexSensor = 1; 
    	} else {
    		buttonChangeSensor.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sensor1, 0, 0, 0); 
    		indexSensor = 0;
    	}  
    	
    	Toast.makeText(this, getString(R.string.change) + ": " + Integer.toString(indexSensor+1), Toast.LENGTH_LONG).show();
    	refreshTexts(); 
    }
    
    /**
     * Toggles whether measure requests include the router count. When routers are switched on
     * before the device has acknowledged CM_SET_ROUTERS, the state becomes STATE_WRITE_MEM with
     * the cursor at the start of the 18-byte block. The next ticks then write the block in 4-byte
     * chunks and send set-routers before measuring resumes. Switching routers off does not stop a
     * write already running.
     */
    public void cmUseRouters(View view) {
    	
		useRouters = !useRouters; 

        String mess = getString(R.string.use_routers) + ": "; 
        if (useRouters)
            mess += getString(R.string.yes); 
        else
        	mess += getString(R.string.no); 
        
        Toast.makeText(this, mess, Toast.LENGTH_LONG).show();

        if (!writtenRouters && useRouters)
        {
			state = STATE_WRITE_MEM; 
			writeMemAddr = ADR_ROUTERS; 
			writeMemLen = LENGTH_ROUTERS; 
			writeMemSource = 0; 
    	}
    }
    
    /**
     * Asks for confirmation, and only OK moves the loop to STATE_ZERO. After that each tick sends
     * CM_ZERO until readReply12 sees its reply. Cancelling leaves measuring untouched.
     */
    public void cmSenzorZeroSetting(View view) {
    	
 		AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);

		dlgAlert.setMessage(getString(R.string.sensor_zero_setting1));
		dlgAlert.setTitle(getString(R.string.sensor_zero_setting));
		dlgAlert.setCancelable(true);
		dlgAlert.setIcon(R.drawable.knoflik_a64); 
		dlgAlert.setPositiveButton(getString(R.string.ok),
		        new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	state = STATE_ZERO; 
                    }
                });
	
        dlgAlert.create().show();

    }

    /**
     * Called from readReply12 on the zero reply. Setting STATE_MEASURE first means measuring
     * resumes at the next tick even while the second dialog is open.
     */
    private void cmSenzorZeroSettingNext() {
    	state = STATE_MEASURE; 
    	
 		AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);

		dlgAlert.setMessage(getString(R.string.sensor_zero_setting2));
		dlgAlert.setTitle(getString(R.string.sensor_zero_setting));
		dlgAlert.setCancelable(true);
		dlgAlert.setIcon(R.drawable.knoflik_b64); 
		dlgAlert.setPositiveButton(getString(R.string.ok),
		        new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	cmSenzorZeroSettingFinal(); 
                    }
                });
	
        dlgAlert.create().show();

    }
    private void cmSenzorZeroSettingFinal() {
    	
    }
    
    // The Handler for incoming messages from Bluetooth interface
    private final Handler mHandler = new Handler() {
        // Runs on the main thread and receives state changes, read data, the device name and toast
        // text from the Bluetooth4000 it was given to. Reads are dispatched by length only: 12
        // bytes go to readReply12, 129 bytes to readReply129, and any other length is dropped.
        // Every read resets countSendings regardless of its length.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MESSAGE_STATE_CHANGE:
                switch (msg.arg1) {
                // The status shows connectedDeviceName, which arrives in a separate
                // MESSAGE_DEVICE_NAME message.
                case Bluetooth4000.STATE_CONNECTED:	// connected
                    textViewStatus.setText(R.string.title_connected_to);
                    textViewStatus.append("\n" + connectedDeviceName);
                    break;
                case Bluetooth4000.STATE_CONNECTING:	// connecting
                    textViewStatus.setText(R.string.title_connecting);
                    break;
                case Bluetooth4000.STATE_NONE:	// not connected
                    textViewStatus.setText(R.string.title_not_connected);
                    break;
                }
                break;
            case MESSAGE_WRITE:
            	break;
            case MESSAGE_READ:
                final byte[] readBuf = (byte[]) msg.obj;
                final int data_length = msg.arg1;

                if (data_length == 12)		// short reply on command
                	readReply12(readBuf); 

                if (data_length == 129)	// reply with measured values
                	readReply129(readBuf); 
                
                countSendings = 0; 	// reading is ok
                break;
            case MESSAGE_DEVICE_NAME:				// Save the connected device's name
                connectedDeviceName = msg.getData().getString(DEVICE_NAME);
                break;
            case MESSAGE_TOAST:
                Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST),
                               Toast.LENGTH_SHORT).show();
                break;
            }
        }
    };


}
