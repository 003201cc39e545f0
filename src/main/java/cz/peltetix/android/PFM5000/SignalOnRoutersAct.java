/*
 * Drives a screen that polls a measuring device over a Bluetooth link and shows the radio signal
 * strength at this side, at up to three routers and at the sensor, plus the converter battery. A
 * self-reposting timer task calls sendCommand, which picks a command by the current state and
 * hands it to the shared Fix12 object. Replies come back through mHandler to readReply12 or
 * readReply129, which update the views and move the state on. The normal cycle alternates a full
 * read with one signal read per hop, walked by distance from this side through the active routers
 * to the sensor. Turning routers on for the first time inserts a chunked memory write of the
 * router addresses and a set-routers command before signal reads resume. Valve, medium and unit
 * settings live in Radio4000, are loaded from and saved to shared preferences, and are edited
 * through child activities whose results come back in onActivityResult.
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

public class SignalOnRoutersAct extends Activity
{

    /**
     * Link object created lazily in setupBluetooth and stopped in onDestroy; it stays null until
     * Bluetooth is set up, so the timer checks it before use.
     */
    Bluetooth4000 bluetooth4000=null;
    private BluetoothAdapter bluetoothAdapter = null;

    /**
     * Holds valve, medium, unit and device data; created in setupFirst and used by the timer for
     * its delays, so it is never created when onCreate finishes early for lack of an adapter.
     */
    Radio4000 radio4000=null;



    // Message types sent from the Bluetooth4000 Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;

    // Request codes for the settings activities
    public static final int MESSAGE_GO_SELECT_VALVE = 100;
    public static final int MESSAGE_GO_CHANGE_PRESETTING = 101;
    public static final int MESSAGE_GO_SELECT_MEDIUM = 102;
    public static final int MESSAGE_GO_SET_DIRECT_KV = 103;
    public static final int MESSAGE_GO_SET_TEMPERATURE = 104;
    public static final int MESSAGE_GO_PROPORTIONAL_MEASURE = 105;


    // Key names received from the Bluetooth4000 Handler
    public static final String DEVICE_NAME = "devname";
    public static final String TOAST = "toast";

    // Intent request codes
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;

    private TextView textViewMeCaption;
    private TextView textViewMe;

    private TextView textViewConverterBatteryCaption;
    private TextView textViewConverterBattery;

    private TextView textViewRouter1Caption;
    private TextView textViewRouter1;
    private TextView textViewRouter2Caption;
    private TextView textViewRouter2;
    private TextView textViewRouter3Caption;
    private TextView textViewRouter3;
    private TextView textViewSensorCaption;
    private TextView textViewSensor;

    private ProgressBar progressMe;
    private ProgressBar progressConverterBattery;
    private ProgressBar progressRouter1;
    private ProgressBar progressRouter2;
    private ProgressBar progressRouter3;
    private ProgressBar progressSensor;

    private TextView textViewStatus;

    private MediaPlayer mMediaPlayer;


    /**
     * The state decides which command each timer tick sends; readReply12, setSignal, cmUseRouters
     * and the zero-setting dialogs change it.
     */
    private static final int STATE_MEASURE = 0;
    private static final int STATE_ZERO = 1;
    private static final int STATE_WRITE_MEM = 2;
    private static final int STATE_SET_ROUTERS = 3;
    private static final int STATE_MEASURE_SIGNAL = 5;
    /**
     * Starts at 0, which is STATE_MEASURE, so the first tick after connecting requests a full
     * read.
     */
    private int state;

    private String connectedDeviceName;

    /**
     * Device memory address that receives bufferRouters; EXTRA_MEM_SIZE is the most bytes one
     * write command carries.
     */
    private final static int ADR_ROUTERS = 0x00010400;
    private final static int LENGTH_ROUTERS = 18;
    private final static int EXTRA_MEM_SIZE = 4;
    /**
     * Set after the device acknowledges CM_SET_ROUTERS, so later toggles of the routers switch
     * skip the write sequence.
     */
    private boolean writtenRouters = false;
    /**
     * Progress of the chunked write: target address on the device, offset into bufferRouters, and
     * bytes still to send; each acknowledged chunk advances the first two and shrinks the third by
     * EXTRA_MEM_SIZE.
     */
    public int writeMemAddr = 0;
    public int writeMemSource = 0;
    public int writeMemLen = 0;

    /**
     * Hop whose signal is requested next: 0 is this side, 1 to 3 the routers, 4 the sensor;
     * setSignal advances it after each RSSI reply.
     */
    private byte distance = 0;
    private final static byte DISTANCE_ME = 0;
    private final static byte DISTANCE_ROUTER_1 = 1;
    private final static byte DISTANCE_ROUTER_2 = 2;
    private final static byte DISTANCE_ROUTER_3 = 3;
    private final static byte DISTANCE_SENSOR = 4;

    public int sekundy = 100;

    public static final String SOUND = "sound";
    public static final String SOUND_DEFAULT = "1";

    /**
     * Loaded from the SOUND preference; gates the beep played on each accepted reply in the two
     * measuring states.
     */
    private boolean isSound = true;

    private boolean isMultiSourceSensor = true;

    /**
     * Sensor number, 0 or 1, sent as the first parameter of every command except the memory write;
     * toggled by cmChangeSensor.
     */
    private int indexSensor = 0;


    /**
     * Scratch helper shared by sendWriteMem and decodeRouters; each use sets it first and then
     * reads it back.
     */
    public Ubyte ubyte = new Ubyte();
    Fix12 fix12 = null;

    /**
     * Router addresses as raw bytes, filled by decodeRouters in the order router 1, 2, 3, six
     * bytes each, and copied out in chunks during STATE_WRITE_MEM.
     */
    byte[] bufferRouters = new byte[LENGTH_ROUTERS];

    /**
     * useRouters is the on-screen switch; countRouters comes from preferences and is forced to 0
     * when the stored addresses fail to parse.
     */
    private boolean useRouters = false;
    private int countRouters = 0;
    String addrOfRouter1;
    String addrOfRouter2;
    String addrOfRouter3;

    /**
     * Commands sent since the last reply; shown in the status line and reset to 0 by every
     * MESSAGE_READ.
     */
    private int countSendings = 0;
    private Button buttonChangeSensor;

    /**
     * Handler for the polling loop; onStart and onStop add and remove its single pending post.
     */
    private Handler mHandler1s = new Handler();
    private Runnable mUpdateTimeTask = new Runnable() {
        @Override
        public void run() {

            // Runs on each tick and re-posts itself, so one pending post keeps the loop alive. A
            // command is sent only when the link is connected. The delay for the
            // next tick is still computed and posted while disconnected.
            if (bluetooth4000 != null) {
                if (bluetooth4000.getState() == Bluetooth4000.STATE_CONNECTED) {
                    sendCommand();
                }
            }
            // Radio4000 computes the delay from the active router count and, in signal mode, also
            // from the current hop.
            int time;
            if (state==STATE_MEASURE_SIGNAL){
                time = radio4000.timeOutSignals(activeRouters(), distance);
            } else {
                time = radio4000.timeOutRouters(activeRouters());
            }
            // Write steps are resent every 200 ms until acknowledged, because the state only moves
            // on when readReply12 sees the matching reply.
            if ((state==STATE_WRITE_MEM)||(state==STATE_SET_ROUTERS))
            {
                time = 200;
            }
            mHandler1s.postDelayed(mUpdateTimeTask, time);
        }
    };

    /**
     * Router count sent to the device: countRouters when the switch is on, else 0; it also bounds
     * how far setSignal walks distance.
     */
    private byte activeRouters() {
        return (useRouters ? (byte)countRouters : 0);
    }

    /**
     * Called from the timer only while connected; it resends the current state's command on every
     * tick until a reply changes the state, and counts each send for the status line.
     */
    void sendCommand() {
        countSendings++;
        switch (state) {
            case STATE_MEASURE:
                message(getString(R.string.measure)+": "+Integer.toString(countSendings)+"x");
                sendMeasure();
                break;
            case STATE_ZERO:
                message(getString(R.string.sensor_zero_setting)+": "+Integer.toString(countSendings)+"x");
                sendSensorZeroSetting();
                break;
            case STATE_WRITE_MEM:
                message(getString(R.string.writing_routers)+": "+Integer.toString(writeMemAddr)+" "+Integer.toString(countSendings)+"x");
                // At most EXTRA_MEM_SIZE bytes of the current chunk go into the shared Fix12
                // buffer before sending; with 18 bytes the chunks are 4, 4, 4, 4 and 2, taken from
                // offsets 0, 4, 8, 12 and 16.
                int countB = EXTRA_MEM_SIZE;
                if (countB>writeMemLen){
                    countB = writeMemLen;
                }
                for(int i=0;i<countB;i++) {
                    fix12.buffer128[i] = bufferRouters[writeMemSource+i];
                }
                sendWriteMem();
                break;
            case STATE_SET_ROUTERS:
                message(getString(R.string.set_routers)+": "+Integer.toString(countSendings)+"x");
                sendSetRouters();
                break;
            case STATE_MEASURE_SIGNAL:
                message(getString(R.string.signal)+": "+Integer.toString(countSendings)+"x");
                sendMeasureSignal();
                break;
        }
    }

    /**
     * Requests a full reading from the selected sensor through the active routers; returns false
     * without sending when the link is not connected.
     */
    boolean sendMeasure() {
        boolean r = false;
        Log.d(this.toString(), "sendMeasure");
        if (bluetooth4000.getState() == Bluetooth4000.STATE_CONNECTED) {

            fix12.command(fix12.CM_READ_ALL, (byte) indexSensor, activeRouters(), (byte) 0,null);
            Log.d(this.toString(), "sendMeasure - > Write");
            r = true;
        }
        return r;
    }

    void message(String string) {
        textViewStatus.setText(string);
    }

    /**
     * Builds one write-memory command from writeMemAddr and writeMemLen; it does not check the
     * link itself because sendCommand is only reached while connected.
     */
    boolean sendWriteMem() {
        boolean r = false;
        byte lenb;
        int len=0;

        // len stays between 0 and EXTRA_MEM_SIZE, so it never reaches the upper four bits of lenb.
        if (writeMemLen>=EXTRA_MEM_SIZE){
            len=EXTRA_MEM_SIZE;
        } else {
            len =writeMemLen;
        }
        lenb = ubyte.set(len);
        ubyte.set(writeMemAddr);
        // high nibble of the address goes into the upper 4 bits of the length byte
        lenb = (byte) ((ubyte.hilo()<<4) + lenb);
        ubyte.set(writeMemAddr);
        fix12.command(fix12.CM_WRITE_MEM, lenb, ubyte.lo(), ubyte.hi(),fix12.buffer128);
        r = true;
        return r;
    }

    /**
     * Asks for the signal strength at hop distance; byte 7 of the reply is shown by setSignal.
     */
    boolean sendMeasureSignal() {

        Log.d(this.toString(), "sendMeasure");
        boolean r = false;
        if (bluetooth4000.getState() == Bluetooth4000.STATE_CONNECTED) {

            fix12.command(fix12.CM_READ_RSSI, (byte)indexSensor, activeRouters(), distance,null);

            Log.d(this.toString(), "sendMeasureSignal - > Write");
            r = true;
        }
        return r;
    }

    /**
     * Sends the zero command for the selected sensor; it is repeated each tick until readReply12
     * sees a CM_ZERO reply.
     */
    boolean sendSensorZeroSetting() {

        Log.d(this.toString(), "sendZero");
        boolean r = false;
        if (bluetooth4000.getState() == Bluetooth4000.STATE_CONNECTED) {
            fix12.command(fix12.CM_ZERO, (byte) indexSensor, (byte) 0, (byte) 0,null);
            Log.d(this.toString(), "sendZero - > Write");
            r = true;
        }
        return r;
    }

    /**
     * Sends the set-routers command after the memory write; on every call it also resets
     * writeMemAddr and writeMemLen to the full router table.
     */
    boolean sendSetRouters() {
        boolean r = false;
        writeMemAddr = ADR_ROUTERS; // adr do pameti routeru
        writeMemLen = LENGTH_ROUTERS; // delka pameti routeru, tj. 6 bytu adresa * 3 routery

        Log.d(this.toString(), "setRouters");

        if (bluetooth4000.getState() == Bluetooth4000.STATE_CONNECTED) {

            fix12.command(fix12.CM_SET_ROUTERS, (byte)indexSensor, (byte) 0, (byte) 0,null);
            Log.d(this.toString(), "setRouters - > Write");
            r = true;
        }
        return r;
    }

    /**
     * Opens the device picker; the chosen address comes back to onActivityResult under
     * REQUEST_CONNECT_DEVICE.
     */
    private void BTConnect(){
        // Launch the DeviceListActivity to see devices and do scan
        Intent serverIntent = new Intent(this, DeviceListActivity.class);
        startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
    }

    /**
     * Stops the link and releases the beep player; the polling loop was already removed in onStop.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(this.toString(), "on destroy");
        if (bluetooth4000 != null)
            bluetooth4000.stop();
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }


    }

    /**
     * Handles a 12-byte reply only when fix12.response accepts it; byte 3 carries the command code
     * the reply answers and is checked against the command the current state sends, so replies to
     * other commands leave the state unchanged.
     */
    void readReply12(byte[] readBuf) {
        if (fix12.response(readBuf,12)) {
            switch (state) {
                // A full-read reply is accepted without checking byte 3 and starts the signal
                // round.
                case STATE_MEASURE:
                    if ((mMediaPlayer!=null)&&isSound)
                        mMediaPlayer.start(); // no need to call prepare(); create() did that for you
                    state = STATE_MEASURE_SIGNAL;
                    break;
                case STATE_ZERO:
                    if (readBuf[3] == fix12.CM_ZERO) {	// reply on sensor zero setting
                        cmSenzorZeroSettingNext();
                    }
                    break;
                // Each acknowledged chunk moves the window on by 4; once the last chunk of 4 or
                // fewer bytes is acknowledged, the device is told to apply the routers. With 18
                // bytes this takes five acknowledged writes, the last one carrying 2 bytes.
                case STATE_WRITE_MEM:
                    if (readBuf[3] == fix12.CM_WRITE_MEM) {
                        if (writeMemLen>EXTRA_MEM_SIZE){
                            writeMemLen -= EXTRA_MEM_SIZE;
                            writeMemAddr += EXTRA_MEM_SIZE;
                            writeMemSource += EXTRA_MEM_SIZE;
                        } else {
                            state = STATE_SET_ROUTERS;
                        }
                    }
                    break;
                // After this acknowledgement writtenRouters stays true for the life of the
                // activity, so switching routers off and on again does not rewrite them.
                case STATE_SET_ROUTERS:
                    if (readBuf[3] == fix12.CM_SET_ROUTERS) {
                        state = STATE_MEASURE_SIGNAL;
                        writtenRouters = true;
                    }
                    break;
                case STATE_MEASURE_SIGNAL:
                    if ((mMediaPlayer!=null)&&isSound)
                        mMediaPlayer.start(); // no need to call prepare(); create() did that for you
                    // The beep plays for any accepted reply in this state, but only an RSSI reply
                    // updates a row and advances the hop.
                    if (readBuf[3] == fix12.CM_READ_RSSI) {
                        setSignal(readBuf[7]);
                    }
                    break;
            }
        }
    }



    /**
     * Decodes a 129-byte device info block into radio4000, shows its summary in the status line
     * and shows the converter battery; a battery value of 0 or less blanks the text but still sets
     * the bar.
     */
    void readReply129(byte[] readBuf) {
        radio4000.decodeBuffer(readBuf);
        textViewStatus.setText(radio4000.deviceInfoStr());
        String s;
        int v=radio4000.converterBattery;
        if (v>0){
            s=Integer.toString(v)+"%";
        } else {
            s="";
        }
        progressConverterBattery.setProgress(v);
        textViewConverterBattery.setText(s);
    }

    /**
     * Shows one signal value on the row for the current hop, with blank text when the value is 0
     * or negative, then advances the hop.
     */
    private void setSignal(byte buff) {
        String s;
        if (buff>0){
            s=Byte.toString(buff)+"%";
        } else {
            s="";
        }
        switch (distance){
            case DISTANCE_ME:
                progressMe.setProgress(buff);
                textViewMe.setText(s);
                break;
            case DISTANCE_ROUTER_1:
                textViewRouter1.setText(s);
                progressRouter1.setProgress(buff);
                break;
            case DISTANCE_ROUTER_2:
                textViewRouter2.setText(s);
                progressRouter2.setProgress(buff);
                break;
            case DISTANCE_ROUTER_3:
                textViewRouter3.setText(s);
                progressRouter3.setProgress(buff);
                break;
            case DISTANCE_SENSOR://znamena odposlouchani vysilace cidla a jeho voleni
                textViewSensor.setText(s);
                progressSensor.setProgress(buff);
                break;
        }
        // Hop order is 0, then 1 up to activeRouters(), then 4, then back to a full read; with two
        // routers active the hops are 0, 1, 2, 4, and with routers off they are 0, 4.
        if (distance == DISTANCE_SENSOR){
            state = STATE_MEASURE;
            distance = DISTANCE_ME;
        } else {
            distance++;
            if (distance>activeRouters()) {
                distance = DISTANCE_SENSOR;
            }
        }
    }


    /**
     * Receives events from Bluetooth4000 on the thread that created the activity, so it can touch
     * the views directly.
     */
    private final Handler mHandler = new Handler() {
        @Override

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_STATE_CHANGE:
                    switch (msg.arg1) {
                        case Bluetooth4000.STATE_CONNECTED: // connected
                            textViewStatus.setText(R.string.title_connected_to);
                            textViewStatus.append("\n" + connectedDeviceName);
                            break;
                        case Bluetooth4000.STATE_CONNECTING: // connecting
                            textViewStatus.setText(R.string.title_connecting);
                            break;
                        case Bluetooth4000.STATE_NONE: // none
                            textViewStatus.setText(R.string.title_not_connected);
                            break;
                    }
                    break;
                case MESSAGE_WRITE:
                    break;
                case MESSAGE_READ:
                    // arg1 is the reply length; only 12 and 129 are handled, and any read, handled
                    // or not, clears the send counter.
                    byte[] readBuf = (byte[]) msg.obj;
                    int dataLength = msg.arg1;
                    if (dataLength==12)
                        readReply12(readBuf);
                    if (dataLength==129)
                        readReply129(readBuf);

                    countSendings = 0;
                    break;
                case MESSAGE_DEVICE_NAME:
                    // save the connected device's name
                    connectedDeviceName = msg.getData().getString(DEVICE_NAME);
                    break;
                case MESSAGE_TOAST:
                    Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST),
                            Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Builds the views and beep player, then either finishes when there is no Bluetooth adapter,
     * or asks to enable Bluetooth and sets up Radio4000 and Fix12; the link itself is created
     * later in onStart or onActivityResult.
     */
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.signal_on_routers);

        Log.d(this.toString(), "on create");
        initUI();
        mMediaPlayer = MediaPlayer.create(this, R.raw.beep);
        mMediaPlayer.setLooping(false);

        // Get local Bluetooth adapter
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        useRouters = false;

	    // If the adapter is null, then Bluetooth is not supported
        if (bluetoothAdapter == null) {
            Toast.makeText(this, R.string.device_does_not_have_bluetooth, Toast.LENGTH_LONG).show();
            // Returning here leaves radio4000 and fix12 null.
            finish();
            return;
        }else {
            // If BT is not on, request that it be enabled.
	        // setupBluetooth() will then be called during onActivityResult
            if (!bluetoothAdapter.isEnabled()) {
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
	        }

            // setupFirst runs even while the enable request is pending, so fix12 exists before
            // setupBluetooth hands it the link.
            setupFirst();
            refreshTexts();
        }

    }


    /**
     * Looks up every view this screen writes to; it must run after setContentView and before any
     * reply or refreshTexts touches them.
     */
    void initUI(){
        textViewMeCaption = (TextView) findViewById(R.id.textViewMeCaption);
        textViewConverterBatteryCaption = (TextView) findViewById(R.id.textViewConverterBatteryCaption);

        textViewRouter1Caption = (TextView) findViewById(R.id.textRouter1Caption);
        textViewRouter2Caption = (TextView) findViewById(R.id.textRouter2Caption);
        textViewRouter3Caption = (TextView) findViewById(R.id.textRouter3Caption);
        textViewSensorCaption = (TextView) findViewById(R.id.textSensorCaption);

        textViewMe = (TextView) findViewById(R.id.textViewMe);
        textViewConverterBattery = (TextView) findViewById(R.id.textViewConverterBattery);

        textViewRouter1 = (TextView) findViewById(R.id.textRouter1);
        textViewRouter2 = (TextView) findViewById(R.id.textRouter2);
        textViewRouter3 = (TextView) findViewById(R.id.textRouter3);
        textViewSensor = (TextView) findViewById(R.id.textSensor);

        progressMe = (ProgressBar) findViewById(R.id.progressMe);
        progressConverterBattery = (ProgressBar) findViewById(R.id.progressConverterBattery);

        progressRouter1 = (ProgressBar) findViewById(R.id.progressRouter1);
        progressRouter2 = (ProgressBar) findViewById(R.id.progressRouter2);
        progressRouter3 = (ProgressBar) findViewById(R.id.progressRouter3);
        progressSensor = (ProgressBar) findViewById(R.id.progressSensor);

        textViewStatus = (TextView) findViewById(R.id.textStatus);

        buttonChangeSensor = (Button) findViewById(R.id.buttonChangeSensor);
    }

    /**
     * Removing before posting keeps one pending tick, so a restart does not run two loops; the
     * link is created here only when Bluetooth is already on, otherwise the enable result creates
     * it.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.d(this.toString(), "on start");
        mHandler1s.removeCallbacks(mUpdateTimeTask);
        mHandler1s.postDelayed(mUpdateTimeTask, 100);
        if (bluetoothAdapter.isEnabled()){
            if (bluetooth4000 == null)
                setupBluetooth();
        }
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        Log.d(this.toString(), "on resume");
        if (bluetooth4000 != null) {
            // Only if the state is none (0), do we know that we haven't started already
            if (bluetooth4000.getState() == Bluetooth4000.STATE_NONE) {
                // Start the Bluetooth services
                bluetooth4000.start();
            }
        }
    }

    /**
     * Settings are saved on every pause, so edits from the child activities are kept even if the
     * activity is later destroyed.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.d(this.toString(), "on pause");
        saveConfig();
    }

    /**
     * With the tick loop removed, no commands are sent while the screen is stopped; onStart posts
     * it again.
     */
    @Override
    public void onStop() {
        super.onStop();
        Log.d(this.toString(), "on stop");
        mHandler1s.removeCallbacks(mUpdateTimeTask);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_measure, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }


    /**
     * The focused view is passed to the cm methods, and none of them use it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent serverIntent;
        switch (item.getItemId()) {
            case R.id.button_scan:
                // Launch the DeviceListActivity to see devices and do scan
                serverIntent = new Intent(this, DeviceListActivity.class);
                startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
                return true;
            case R.id.itemSelectValve:
                cmSelectValve(getCurrentFocus());
                return true;
            case R.id.itemChangePresetting:
                cmChangePresetting(getCurrentFocus());
                return true;
            case R.id.itemSelectMedium:
                cmSelectMedium(getCurrentFocus());
                return true;
            case R.id.itemSetDirectKv:
                cmSetDirectKv(getCurrentFocus());
                return true;
            case R.id.itemSetTemperature:
                cmSetTemperature(getCurrentFocus());
                return true;
            case R.id.itemSensorZeroSetting:
                cmSenzorZeroSetting(getCurrentFocus());
                return true;

        }
        return false;
    }

    /**
     * Settings results are applied only with RESULT_OK and a non-null intent; any missing extra
     * falls back to the current Radio4000 value, and each settings case ends with refreshTexts.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE:
                // When DeviceListActivity returns with a device to connect
                if (resultCode == Activity.RESULT_OK) {
                    // Get the device MAC address
                    String address = data.getExtras()
                            .getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                    // Get the BLuetoothDevice object
                    BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
                    // Attempt to connect to the device
                    bluetooth4000.connect(device);
                }else {
                    // Cancelling the device picker closes this screen as well.
                    Toast.makeText(this, getString(R.string.device_does_not_have_bluetooth_enabled), Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
            case REQUEST_ENABLE_BT:
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    // Bluetooth is now enabled, so set up a session
                    setupBluetooth();
                } else {
                    // User did not enable Bluetooth or an error occurred
                    Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            case MESSAGE_GO_SELECT_VALVE:
                // Both returned strings must differ from the empty string before the valve is
                // changed.
                if ((resultCode == Activity.RESULT_OK)&& (data!=null)) {
                    String manufacturer = data.getStringExtra("manufacturer");
                    String valveFileStr = data.getStringExtra("valve_file_str");
                    if ((!"".equals(manufacturer))&&(!"".equals(valveFileStr))){
                        radio4000.setManufacturerAndValve(manufacturer, valveFileStr);
                        refreshTexts();
                    }
                }
                break;
            case MESSAGE_GO_CHANGE_PRESETTING:
                // Presetting and direct Kv are exclusive modes: a new presetting turns direct Kv
                // off, and a new Kv under MESSAGE_GO_SET_DIRECT_KV turns it on.
                if ((resultCode == Activity.RESULT_OK)&& (data!=null)) {
                    double presetting = data.getDoubleExtra("presetting", radio4000.presettingValue());
                    radio4000.setPresettingValue(presetting);
                    radio4000.setIsDirectKv(false);
                    refreshTexts();
                }
                break;
            case MESSAGE_GO_SELECT_MEDIUM:
                if ((resultCode == Activity.RESULT_OK)&& (data!=null)) {
                    double concentration;
                    int medium_index;
                    medium_index = data.getIntExtra("index", radio4000.mediumIndex());
                    concentration = data.getDoubleExtra("concentration", radio4000.concentrationValue());
                    radio4000.setConcentrationValue(concentration);
                    radio4000.setMediumIndex(medium_index);
                    refreshTexts();
                }
                break;
            case MESSAGE_GO_SET_DIRECT_KV:
                if ((resultCode == Activity.RESULT_OK)&& (data!=null)) {
                    double kv;
                    kv = data.getDoubleExtra("kv", radio4000.directKv());
                    radio4000.setDirectKv(kv);
                    radio4000.setIsDirectKv(true);
                    refreshTexts();
                }
                break;
            case MESSAGE_GO_SET_TEMPERATURE:
                if ((resultCode == Activity.RESULT_OK)&& (data!=null)) {
                    double temperature;
                    temperature = data.getDoubleExtra("temperature", radio4000.temperatureValue());
                    radio4000.setTemperatureValue(temperature);
                    refreshTexts();
                }
                break;
        }
    }

    /**
     * Creates the link only once, wires it into fix12 so commands can be sent, and then opens the
     * device picker.
     */
    private void setupBluetooth() {
        // Initialize the Bluetooth4000 service to perform bluetooth connections
        if (bluetooth4000==null)
            bluetooth4000 = new Bluetooth4000(this, mHandler);
        if (fix12!=null)
            fix12.setBluetooth(bluetooth4000);

        BTConnect();
    }

    /**
     * Must run before setupBluetooth and before the timer fires, because both use radio4000 and
     * fix12; loadValve runs before loadConfig, which then selects the saved valve.
     */
    private void setupFirst() {

        radio4000 = new Radio4000(this);
        fix12 = new Fix12();
	    radio4000.loadValve();
	    loadConfig();
	    refreshTexts();
    }

    /**
     * Sets only the three router captions, each to the router label plus its number.
     */
    public void refreshTexts() {
        textViewRouter1Caption.setText(R.string.router);
        textViewRouter1Caption.append(" 1");
        textViewRouter2Caption.setText(R.string.router);
        textViewRouter2Caption.append(" 2");
        textViewRouter3Caption.setText(R.string.router);
        textViewRouter3Caption.append(" 3");
    }

    /**
     * Reads saved settings with defaults; numeric values are stored as strings, so each is parsed
     * in its own try block, and a bad entry skips only its own setter while the rest still load.
     */
    public void loadConfig() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String s;
        float f;
        if (pref != null) {
            s = pref.getString("manufacturer", "Danfoss");
            String val = pref.getString("valve", "MSV-F  DN 15.xml");
            radio4000.setManufacturerAndValve(s, val);
            f = pref.getFloat("presetting", 1.0f);
            radio4000.setPresettingValue(f);
            boolean isd = pref.getBoolean("is_direct_kv", false);
            radio4000.setIsDirectKv(isd);
            f = pref.getFloat("direct_kv", 1.0f);
            radio4000.setDirectKv(f);

            try{
                s = pref.getString("pressure_unit", "2");
                int pressUnit = Integer.valueOf(s);
                radio4000.setPressureUnit(pressUnit);
            } catch (Exception e){}
            try{
                s = pref.getString("flow_unit", "5");
                int flowUnit = Integer.valueOf(s);
                radio4000.setFlowUnit(flowUnit);
            } catch (Exception e){}
            try{
                s = pref.getString("temperature_unit", "0");
                int temperatureUnit = Integer.valueOf(s);
                radio4000.setTemperatureUnit(temperatureUnit);
            } catch (Exception e){}
            try{
                s = pref.getString("medium", "0");
                int medium = Integer.valueOf(s);
                radio4000.setMediumIndex(medium);
            } catch (Exception e){}
            try{
                s = pref.getString("concentration", "25");
                float conc = Float.valueOf(s);
                radio4000.setConcentrationValue(conc);
            } catch (Exception e){}
            try{
                s = pref.getString("temperature", "20");
                float temperature = Float.valueOf(s);
                radio4000.setTemperatureValue(temperature);
            } catch (Exception e){}
            try{
                isSound = pref.getBoolean(SOUND, true);
            } catch (Exception e){}
            try{
                // Only the value 1 selects the multi-source sensor; the default "0" and any other
                // number clear it.
                s = pref.getString("sensor_type", "0");
                int st = Integer.valueOf(s);
                isMultiSourceSensor = st==1;
            } catch (Exception e){}
            // Any parse failure or bad address drops the router count to 0, which makes
            // activeRouters() return 0 even with the switch on.
            try{
                s = pref.getString("count_of_routers", "0");
                countRouters = Integer.valueOf(s);
                addrOfRouter1 = pref.getString("address_of_router_1", "");
                addrOfRouter2 = pref.getString("address_of_router_2", "");
                addrOfRouter3 = pref.getString("address_of_router_3", "");
                boolean okRouters = decodeRouters();
                if (!okRouters)
                    countRouters = 0;
            } catch (Exception e){ countRouters = 0; }
        }
    }

    // Parses the 12 hex digit router addresses into bufferRouters, 6 bytes each
    private boolean decodeRouters() {
        // Fills routers in order and returns false at the first address whose length is not 12; a
        // non-hex pair throws NumberFormatException to the caller. Each pair is read base 16, so
        // "AB" gives 171. With countRouters 0, nothing is checked and true is returned.
        boolean r = true;
        int len=0;
        if (countRouters!=0) {
            if (addrOfRouter1.length() != 12) {
                r = false;
            } else {
                for (int i = 0; i < 6; i++) {
                    bufferRouters[len++] = ubyte.set(Integer.parseInt(addrOfRouter1.substring(i * 2, i * 2 + 2), 16));
                }
                if (countRouters != 1) {
                    if (addrOfRouter2.length() != 12) {
                        r = false;
                    } else {
                        for (int i = 0; i < 6; i++) {
                            bufferRouters[len++] = ubyte.set(Integer.parseInt(addrOfRouter2.substring(i * 2, i * 2 + 2), 16));
                        }
                        if (countRouters != 2) {
                            if (addrOfRouter3.length() != 12) {
                                r = false;
                            } else {
                                for (int i = 0; i < 6; i++) {
                                    bufferRouters[len++] = ubyte.set(Integer.parseInt(addrOfRouter3.substring(i * 2, i * 2 + 2), 16));
                                }
                            }
                        }
                    }
                }
            }
        }
        return r;
    }

    /**
     * Writes back valve, presetting, Kv mode and value, medium, concentration and temperature;
     * units, sound, sensor type and router entries are only read by loadConfig. Medium,
     * concentration and temperature are stored as strings so loadConfig's parsers can read them.
     */
    public void saveConfig() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor e;
        double v;
        String s;
        if (pref != null) {
            e = pref.edit();

            String man = radio4000.manufacturerStr();
            e.putString("manufacturer", man);
            String val = radio4000.valveFileStr();
            e.putString("valve", val);
            v = radio4000.presettingValue();
            e.putFloat("presetting", (float)v);
            boolean isd = radio4000.isDirectKv();
            e.putBoolean("is_direct_kv", isd);
            v = radio4000.directKv();
            e.putFloat("direct_kv", (float)v);

            int medium = radio4000.mediumIndex();
            s = Integer.toString(medium);
            e.putString("medium", s);

            double conc = radio4000.concentrationValue();
            s = Double.toString(conc);
            e.putString("concentration", s);

            double temperature = radio4000.temperatureValue();
            s = Double.toString(temperature);
            e.putString("temperature", s);

            e.commit();
        }
    }


    /**
     * Button handler that reopens the device picker.
     */
    public void clickOnConnect(View theButton) {
        BTConnect();
    }

    /**
     * Each launcher packs the current Radio4000 values into extras and starts a child activity
     * with its own request code, so onActivityResult can route the result.
     */
    public void cmSelectValve(View view) {
        Bundle b = new Bundle();
        Intent mIntent = new Intent(this, SelectValveAct.class);
        b.putString("manufacturer", radio4000.manufacturerStr());
        b.putString("valve_name", radio4000.valveName());
        b.putString("valve_file_str", radio4000.valveFileStr());
        mIntent.putExtras(b);
        startActivityForResult(mIntent, MESSAGE_GO_SELECT_VALVE);
    }


    public void cmChangePresetting(View view) {
        Bundle b = new Bundle();
        Intent mIntent = new Intent(this, ChangePresettingAct.class);
        b.putDouble("presetting", radio4000.presettingValue());
        b.putDouble("min_presetting", radio4000.minPresettingValue());
        b.putDouble("max_presetting", radio4000.maxPresettingValue());
        b.putString("manufacturer", radio4000.manufacturerStr());
        b.putString("valve", radio4000.valveName());
        mIntent.putExtras(b);
        startActivityForResult(mIntent, MESSAGE_GO_CHANGE_PRESETTING);
    }

    public void cmSelectMedium(View view) {
        Bundle b = new Bundle();
        Intent mIntent = new Intent(this, SelectMediumAct.class);

        b.putDouble("concentration", radio4000.concentrationValue());
        b.putInt("medium_index", radio4000.mediumIndex());
        mIntent.putExtras(b);
        startActivityForResult(mIntent, MESSAGE_GO_SELECT_MEDIUM);
    }


    public void cmSetDirectKv(View view) {
        Bundle b = new Bundle();
        Intent mIntent = new Intent(this, SetDirectKvAct.class);
        b.putDouble("kv", radio4000.directKv());
        mIntent.putExtras(b);
        startActivityForResult(mIntent, MESSAGE_GO_SET_DIRECT_KV);
    }

    public void cmSetTemperature(View view) {
        Bundle b = new Bundle();
        Intent mIntent = new Intent(this, SetTemperatureAct.class);
        b.putDouble("temperature", radio4000.temperatureValue());
        b.putInt("temperature_Index", radio4000.TemperatureUnit());
        mIntent.putExtras(b);
        startActivityForResult(mIntent, MESSAGE_GO_SET_TEMPERATURE);
    }

    /**
     * No case in onActivityResult handles this request code, so this child's result is not
     * applied.
     */
    public void cmProportionalMeasure(View view) {
        Bundle b = new Bundle();
        Intent mIntent = new Intent(this, MeasureProportionalAct.class);
        mIntent.putExtras(b);
        startActivityForResult(mIntent, MESSAGE_GO_PROPORTIONAL_MEASURE);
    }

    /**
     * Returns the current valve, presetting and measured values to the caller and closes the
     * screen.
     */
    public void cmOk(View view) {
        Intent resultData = new Intent();
        resultData.putExtra("manufacturer", radio4000.manufacturerStr());
        resultData.putExtra("valve_file", radio4000.valveFileStr());
        resultData.putExtra("presetting", radio4000.presettingValue());
        resultData.putExtra("pressure", radio4000.pressureValue());
        resultData.putExtra("flow", radio4000.flowValue());
        resultData.putExtra("temperature", radio4000.temperatureValue());
        setResult(Activity.RESULT_OK, resultData);
        finish();
    }

    /**
     * Shows a dialog with the string resource Radio4000 picks for the current valve flow.
     */
    public void cmInfo(View view) {
        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
        dlgAlert.setMessage(getString(radio4000.valveFlowMessage()));
        dlgAlert.setTitle(getString(R.string.info));
        dlgAlert.setCancelable(true);
        dlgAlert.setIcon(R.drawable.info);
        dlgAlert.setPositiveButton(getString(R.string.ok),null);
        dlgAlert.create().show();
    }



    /**
     * Switches between sensors 0 and 1, swaps the button icon and clears old readings; the toast
     * shows the sensor number counted from 1.
     */
    public void cmChangeSensor(View view) {
        clearSignals();
        if (indexSensor==0){
            buttonChangeSensor.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sensor2, 0, 0, 0);
            indexSensor=1;
        } else {
            buttonChangeSensor.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sensor1, 0, 0, 0);
            indexSensor = 0;
        }
        Toast.makeText(this, getString(R.string.change)+": "+Integer.toString(indexSensor+1), Toast.LENGTH_LONG).show();
    }

    /**
     * Blanks every reading, battery included, so values from the previous sensor or router setup
     * do not stay on screen.
     */
    private void clearSignals(){
        String s="";
        byte v=0;
        progressMe.setProgress(v);
        textViewMe.setText(s);

        progressRouter1.setProgress(v);
        textViewRouter1.setText(s);

        progressRouter2.setProgress(v);
        textViewRouter2.setText(s);

        progressRouter3.setProgress(v);
        textViewRouter3.setText(s);

        progressSensor.setProgress(v);
        textViewSensor.setText(s);

        progressConverterBattery.setProgress(v);
        textViewConverterBattery.setText(s);
    }

    /**
     * Toggles router use and clears readings; while the table has not been acknowledged, turning
     * routers on starts the write on the next tick from ADR_ROUTERS and offset 0.
     */
    public void cmUseRouters(View view) {
        clearSignals();
        useRouters = !useRouters;
        String mess=getString(R.string.use_routers)+": ";
        if (useRouters){
            mess += getString(R.string.yes);
        } else {
            mess += getString(R.string.no);
        }
        Toast.makeText(this, mess, Toast.LENGTH_LONG).show();
        if ((!writtenRouters)&&useRouters) {
            state = STATE_WRITE_MEM;
            writeMemAddr = ADR_ROUTERS;
            writeMemLen = LENGTH_ROUTERS;
            writeMemSource = 0;
        }
    }

    /**
     * Confirming the dialog sets STATE_ZERO, so the timer starts sending the zero command;
     * cancelling leaves the state as it was.
     */
    public void cmSenzorZeroSetting(View view) {

        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
        dlgAlert.setMessage(getString(R.string.sensor_zero_setting1));
        dlgAlert.setTitle(getString(R.string.sensor_zero_setting));
        dlgAlert.setCancelable(true);
        dlgAlert.setIcon(R.drawable.knoflik_a64);
        dlgAlert.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int whichButton){
                        state = STATE_ZERO;
                    }
                });
        dlgAlert.create().show();

    }

    /**
     * Runs on the CM_ZERO reply: it returns to signal reading and shows the second-step dialog,
     * whose OK calls cmSenzorZeroSettingFinal.
     */
    private void cmSenzorZeroSettingNext() {

        state = STATE_MEASURE_SIGNAL;
        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
        dlgAlert.setMessage(getString(R.string.sensor_zero_setting2));
        dlgAlert.setTitle(getString(R.string.sensor_zero_setting));
        dlgAlert.setCancelable(true);
        dlgAlert.setIcon(R.drawable.knoflik_b64);
        dlgAlert.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int whichButton){
                        cmSenzorZeroSettingFinal();
                    }
                });
        dlgAlert.create().show();
    }

    private void cmSenzorZeroSettingFinal() {

    }
}
