/*
 * Runs a two-valve flow measurement screen that talks to a sensor over Bluetooth and shows one
 * panel per valve. A repeating timer calls sendCommand, which sends the command for the current
 * state through fix12: a measurement, a sensor zeroing, a chunk of router memory, or a set-routers
 * command. Replies come back through mHandler from Bluetooth4000 and are split by length: 12-byte
 * acknowledgements in readReply12 move the state machine on, and 129-byte data in readReply129 is
 * decoded by radio4000 and shown in the panel of the sensor that was polled. Valve and medium
 * settings are edited in child activities and applied in onActivityResult. Settings are loaded
 * from shared preferences in setupFirst and saved in onPause.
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
import android.widget.ToggleButton;

/**
 * Activity hosting both measurement panels; state, indexSensor and the write-memory fields are
 * shared between the timer task, the reply handler and the click callbacks, all running on the
 * main thread.
 */
public class MeasureProportionalAct extends Activity {

	// selected device
	// =================================================
	public static final String DEVICE_NAME = "devname";

	// states of this activity
	// =================================================
	private static final int STATE_MEASURE = 0;
	/**
	 * Zeroing: entered when the user confirms the first zeroing dialog, left when a CM_ZERO
	 * acknowledgement arrives.
	 */
	private static final int STATE_ZERO = 1;
	/**
	 * Writing bufferRouters into device memory in chunks; each acknowledged chunk advances
	 * writeMemAddr, writeMemSource and writeMemLen.
	 */
	private static final int STATE_WRITE_MEM = 2;
	/**
	 * Reached after the last memory chunk is acknowledged; an acknowledged CM_SET_ROUTERS returns
	 * to STATE_MEASURE.
	 */
	private static final int STATE_SET_ROUTERS = 3;

	/**
	 * Starts as 0, which is STATE_MEASURE, so measuring begins as soon as the link is connected.
	 */
	private int state;

	// parameters of the start intent
	// =================================================
	public static final String MANUFACTURER = "manufacturer";
	/**
	 * Read together with MANUFACTURER in setupFirst to preselect the first valve, and returned
	 * under the same key by cmOk.
	 */
	public static final String VALVE_FILE = "valve_file";
	public static final String PRESETTING = "presetting";
	public static final String MEASURE = "measure";
	public static final String PRESSURE = "pressure";
	public static final String FLOW = "flow";
	/**
	 * Shown in the caption only until the first measure tick, which overwrites the caption with
	 * savedCaption.
	 */
	public static final String CAPTION = "caption";
	public static final String CAPTION2 = "caption2";

	// messages sent to the activities
	public static final String TOAST = "toast";
	public static final String BUTTON_TEXT = "button_text";

	// request codes of the child activities
	public static final int MESSAGE_GO_SELECT_VALVE = 100;
	/**
	 * Codes 100 to 105 edit the first valve or shared settings; onActivityResult switches on these
	 * together with REQUEST_CONNECT_DEVICE and REQUEST_ENABLE_BT, so all of them must stay
	 * distinct.
	 */
	public static final int MESSAGE_GO_CHANGE_PRESETTING = 101;
	public static final int MESSAGE_GO_SELECT_MEDIUM = 102;
	public static final int MESSAGE_GO_SET_DIRECT_KV = 103;
	public static final int MESSAGE_GO_SET_TEMPERATURE = 104;
	public static final int MESSAGE_GO_SET_REQUESTED_FLOW = 105;
	/**
	 * Second-valve codes are the first-valve codes plus 100.
	 */
	public static final int MESSAGE_GO_SELECT_VALVE_2 = 200;
	public static final int MESSAGE_GO_CHANGE_PRESETTING_2 = 201;
	public static final int MESSAGE_GO_SET_REQUESTED_FLOW_2 = 205;

	// bluetoothAdapter == null: Device does not support Bluetooth
	private BluetoothAdapter bluetoothAdapter = null;
	// bluetooth transmiter and receiver service
	Bluetooth4000 bluetooth4000 = null;
	// Radio
	Radio4000 radio4000 = null;
	// String for storing the device name
	private String connectedDeviceName = null;
	public static final String SOUND = "sound";
	/**
	 * Set once a set-routers command is acknowledged; after that, neither router toggle starts
	 * another memory write, whichever sensor turned routers on.
	 */
	private boolean writtenRouters = false;

	// Is using routers in room 1 and 2 ?
	private ToggleButton buttonUseRouters;
	/**
	 * Both router toggles stay hidden unless setupFirst finds a multi-source sensor and at least
	 * one decoded router.
	 */
	private ToggleButton buttonUseRouters2;
	private Button buttonInfo;
	/**
	 * The info buttons are shown by readReply129 only when the valve reports a flow message.
	 */
	private Button buttonInfo2;

	// remote routers
	public static final String SOUND_DEFAULT = "1";
	/**
	 * Three routers of 6 bytes each, matching what decodeRouters can write into bufferRouters.
	 */
	private static final int LENGTH_ROUTERS = 18;
	/**
	 * Largest payload of one write-memory command; the 18 router bytes go as chunks of 4, 4, 4, 4
	 * and 2, which is five commands.
	 */
	private static final int EXTRA_MEM_SIZE = 4;
	/**
	 * Device memory address where the router block starts; sendWriteMem splits it across the
	 * command bytes.
	 */
	private static final int ADR_ROUTERS = 0x10400;
	// memory
	public int writeMemAddr = 0;
	/**
	 * Offset into bufferRouters of the next chunk; it moves in step with writeMemAddr.
	 */
	public int writeMemSource = 0;
	public int writeMemLen = 0;

	// repetition
	public int sekundy = 100;
	// sound
	private MediaPlayer mMediaPlayer;
	// is enabled
	private boolean isSelectMediumEnabled = true;
	private boolean isSetDirectKvEnabled = true;
	private boolean isSetTemperatureEnabled = true;
	private boolean isSound = true;
	/**
	 * True only when the sensor_type preference parses to 1; it changes the timer period and
	 * allows the router toggles.
	 */
	private boolean isMultiSourceSensor = true;

	/**
	 * Sensor the next command addresses; sendMeasure alternates it between 0 and 1, and the router
	 * toggles force it.
	 */
	private int indexSensor = 0;
	/**
	 * Sensor whose data the next 129-byte reply belongs to; it picks the panel readReply129
	 * updates.
	 */
	private int indexSensorRead = 0;

	/**
	 * Progress bars show the flow as a percentage from radio4000.
	 */
	private ProgressBar progressBarFlow;
	private ProgressBar progressBarFlow2;

	// ubyte decoder
	public Ubyte ubyte = new Ubyte();

	/**
	 * Created in setupFirst, which runs in onCreate before onStart calls setupBluetooth, so it
	 * exists when it is handed the Bluetooth4000.
	 */
	Fix12 fix12 = null;

	/**
	 * Router addresses from preferences, each expected as 12 hex digits.
	 */
	String addrOfRouter1;
	String addrOfRouter2;
	String addrOfRouter3;

	// ----
	byte[] bufferRouters = new byte[LENGTH_ROUTERS];

	/**
	 * Per-sensor router use; activeRouters reports countRouters only for the sensor whose flag is
	 * set.
	 */
	private boolean useRouters = false;
	private boolean useRouters2 = false;
	/**
	 * Number of routers to use, forced to 0 when preferences fail to parse or decode.
	 */
	private int countRouters = 0;

	// count of sending
	// --------------------------------------------------------
	private int countSendings = 0;

	/**
	 * The first status view also shows the connection state; the second is only written for sensor
	 * 1.
	 */
	private TextView textViewStatus, textViewStatus2;

	/**
	 * Flow views per panel: caption, value and percentage.
	 */
	private TextView textViewFlowCapt, textViewFlow, textViewFlowProc, textViewFlowCapt2, textViewFlow2,
			textViewFlowProc2;

	private TextView textViewValveCapt, textViewValve, textViewValveCapt2, textViewValve2;
	private TextView textViewPresettingCapt, textViewPresetting, textViewPresettingCapt2, textViewPresetting2;

	private TextView textViewCaption;
	private TextView textViewCaption2;

	// caption text, restored after each sent command and reply
	public String savedCaption = "";

	// =================================================
	// Interface objects
	// =================================================
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Views must be bound by initUI before setupFirst writes texts into them.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.measure_proportional);
		Log.d(toString(), "on create");

		initUI();

		// The buttons start hidden; setupFirst and readReply129 decide when they appear.
		buttonUseRouters.setVisibility(View.GONE);
		buttonUseRouters2.setVisibility(View.GONE);
		buttonInfo.setVisibility(View.GONE);
		buttonInfo2.setVisibility(View.GONE);

		// load sounds
		// -------------------------------------------------------------------------------------------
		mMediaPlayer = MediaPlayer.create(this, R.raw.beep);
		// One short beep per data reply, not a loop.
		mMediaPlayer.setLooping(false); // Set looping

		// Get local Bluetooth adapter
		// --------------------------------------------------------
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// Routers start off even if preferences define some; the user must turn them on with a
		// toggle.
		useRouters = false;

		// If the adapter is null, then Bluetooth is not supported
		// --------------------------------------------------------

		if (bluetoothAdapter == null) {
			// Without an adapter the activity ends and setupFirst is never called.
			Toast.makeText(this, R.string.device_does_not_have_bluetooth, Toast.LENGTH_LONG).show();
			finish();
		} else {
			// Bluetooth is supported on this device
			// --------------------------------------------------------

			if (!bluetoothAdapter.isEnabled()) {
				// If Bluetooth is not enabled
				// Request that Bluetooth be enabled.
				// --------------------------------------------------------
				Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				// The answer arrives in onActivityResult as REQUEST_ENABLE_BT, which calls
				// setupBluetooth on success.
				startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
			}

			// Runs whether or not the enable request is pending, so radio4000 and fix12 exist
			// before the first timer tick.
			setupFirst();

		}
	}

	// =================================================

	void initUI() {

		// Looks up every view the rest of the class writes to; any later access to a view field
		// depends on this having run.
		textViewCaption = (TextView) findViewById(R.id.textCaption);

		textViewFlowCapt = (TextView) findViewById(R.id.textFlowCaption);
		textViewFlow = (TextView) findViewById(R.id.textFlow);
		textViewFlowProc = (TextView) findViewById(R.id.textFlowProc);

		textViewFlowCapt2 = (TextView) findViewById(R.id.textFlowCaption2);
		textViewFlow2 = (TextView) findViewById(R.id.textFlow2);
		textViewFlowProc2 = (TextView) findViewById(R.id.textFlowProc2);

		textViewValve = (TextView) findViewById(R.id.textValve);
		textViewValveCapt = (TextView) findViewById(R.id.textValveCaption);
		textViewValve2 = (TextView) findViewById(R.id.textValve2);
		textViewValveCapt2 = (TextView) findViewById(R.id.textValveCaption2);

		textViewPresetting = (TextView) findViewById(R.id.textPresetting);
		textViewPresettingCapt = (TextView) findViewById(R.id.textPresettingCaption);
		textViewPresetting2 = (TextView) findViewById(R.id.textPresetting2);
		textViewPresettingCapt2 = (TextView) findViewById(R.id.textPresettingCaption2);

		buttonUseRouters = (ToggleButton) findViewById(R.id.buttonUseRouters);
		buttonUseRouters2 = (ToggleButton) findViewById(R.id.buttonUseRouters2);
		buttonInfo = (Button) findViewById(R.id.buttonInfo);
		buttonInfo2 = (Button) findViewById(R.id.buttonInfo2);

		textViewStatus = (TextView) findViewById(R.id.textStatus);
		textViewStatus2 = (TextView) findViewById(R.id.textStatus2);

		progressBarFlow = (ProgressBar) findViewById(R.id.progressBarFlow);
		progressBarFlow2 = (ProgressBar) findViewById(R.id.progressBarFlow2);

	}

	/**
	 * Starts the polling timer and, when Bluetooth is already on, creates the link service and
	 * opens the device list.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Log.d(toString(), "on start");

		// Start the timer for repetition
		// ----------------------------------------------------------------------------------------
		mHandler1s.removeCallbacks(mUpdateTimeTask);
		// Removing first ensures a restart never leaves two timer chains queued; the first tick
		// comes after 100 ms.
		mHandler1s.postDelayed(mUpdateTimeTask, 100);

		// if Bluetooth device is present, enabled it and the object is not
		// existing yet
		if (!bluetoothAdapter.isEnabled())
			return;
		else if (bluetooth4000 == null)
			setupBluetooth();
	}

	@Override
	public synchronized void onResume() {
		// Restarts the link service only when it has reached STATE_NONE, so an already running
		// service is left alone.
		super.onResume();

		Log.d(toString(), "on resume");
		// Performing this check in onResume() covers the case in which
		// Bluetooth was not enabled during onStart(), so we were paused to
		// enable it...
		if (bluetooth4000 != null) {
			// Only if the state is none (0), do we know that we haven't
			// started already
			if (bluetooth4000.getState() == Bluetooth4000.STATE_NONE) {
				// Start the Bluetooth services
				bluetooth4000.start();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.d(toString(), "on destroy");

		// Stops the Bluetooth service before the media player is released.
		if (bluetooth4000 != null)
			bluetooth4000.stop();

		// The activity is about to be destroyed.
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			// Nulling the player makes readReply129 skip the beep.
			mMediaPlayer = null;

		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(toString(), "on pause");

		// Saving on pause keeps the valve settings even if the process is killed afterwards.
		saveConfig();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Removing the task stops all polling, so no commands are sent while the activity is not
		// visible.
		Log.d(toString(), "on stop");
		// stop repetition
		mHandler1s.removeCallbacks(mUpdateTimeTask);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_measure_proportional, menu);
		// Returning true shows the inflated menu.
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu is about to show, so the presetting items follow the current
		// valve and Kv mode.
		super.onPrepareOptionsMenu(menu);

		// Check if presetting is used
		// -----------------------------------------------------
		boolean isPresettingEnabled = !radio4000.isDirectKv() & radio4000.valveHasPresetting();
		boolean isPresettingEnabled2 = !radio4000.isDirectKv2() & radio4000.valveHasPresetting2();

		// Special options
		// ----------------------------------------------------------------------------------
		menu.findItem(R.id.itemChangePresetting).setEnabled(isPresettingEnabled);
		menu.findItem(R.id.itemChangePresetting2).setEnabled(isPresettingEnabled2);

		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each handled item opens a device list or a child activity; the view passed on is ignored
		// by the called methods.
		switch (item.getItemId()) {

		case R.id.button_scan:
			Intent serverIntent = new Intent(this, DeviceListActivity.class);
			startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
			return true;

		case R.id.itemSelectValve:
			cmSelectValve(getCurrentFocus());
			return true;

		case R.id.itemChangePresetting:
			cmChangePresetting(getCurrentFocus());
			return true;

		case R.id.itemSelectValve2:
			cmSelectValve2(getCurrentFocus());
			return true;

		case R.id.itemChangePresetting2:
			cmChangePresetting2(getCurrentFocus());
			return true;

		case R.id.itemSetRequestedFlow:
			cmSetRequestedFlow(getCurrentFocus());
			return true;

		case R.id.itemSetRequestedFlow2:
			cmSetRequestedFlow2(getCurrentFocus());
			return true;

		}

		// Items not handled here fall back to false.
		return false;
	}

	// =========================================================
	// timer for repetition
	// =========================================================
	private Handler mHandler1s = new Handler();

	// This is the runnable that is called for the timed events
	private Runnable mUpdateTimeTask = new Runnable() {
		// One timer tick: send the command for the current state, then schedule the next tick.
		@Override
		public void run() {
			// Default period of 2000 ms; a multi-source sensor uses the period radio4000 derives
			// from the active router count, and memory writing and router setup use 200 ms.
			int time = 2000;
			// 3: connected
			if (bluetooth4000 != null && bluetooth4000.getState() == Bluetooth4000.STATE_CONNECTED) {
				// The timer keeps rescheduling while disconnected but sends nothing; because the
				// state only advances on an acknowledgement, a lost reply just repeats the same
				// command next tick.
				sendCommand();
			}

			if (isMultiSourceSensor)
				time = radio4000.timeOutRouters(activeRouters());
			if (state == STATE_WRITE_MEM || state == STATE_SET_ROUTERS)
				time = 200;
			mHandler1s.postDelayed(mUpdateTimeTask, time);
		}
	};

	// send command repetition
	// ----------------------------------------------------
	private byte activeRouters() {
		// Router count to send with a command for the sensor about to be polled. Example:
		// countRouters 2, useRouters true, useRouters2 false gives 2 for sensor 0 and 0 for sensor
		// 1.
		byte res = 0;
		if (indexSensor == 0)
			res = useRouters ? (byte) countRouters : 0;
		else
			res = useRouters2 ? (byte) countRouters : 0;
		return res;
	}

	void sendCommand() {
		// Counts repeats of the current command; mHandler resets it on every received reply, so
		// the status shows how often a command was retried.
		countSendings++;
		if (state == STATE_MEASURE) {
			// The trailing asterisk marks a request in flight; readReply12 restores the plain
			// caption.
			textViewCaption.setText(savedCaption);
			textViewCaption.append(" *");
			sendMeasure();
		}
		if (state == STATE_ZERO) {
			// Zeroing is repeated with its retry count until the CM_ZERO acknowledgement arrives.
			message(getString(R.string.sensor_zero_setting) + ": " + Integer.toString(countSendings) + "x");
			sendSensorZeroSetting();
		}
		if (state == STATE_WRITE_MEM) {
			message(getString(R.string.writing_routers) + ": " + Integer.toString(writeMemAddr) + " "
					+ Integer.toString(countSendings) + "x");
			// Copies the current chunk, at most 4 bytes, from bufferRouters into the command
			// payload. Example: the third chunk has writeMemSource 8 and copies bytes 8 to 11; the
			// last has writeMemLen 2 and copies two.
			int countB = EXTRA_MEM_SIZE;
			if (countB > writeMemLen)
				countB = writeMemLen;
			for (int i = 0; i < countB; i++) {
				fix12.buffer128[i] = bufferRouters[writeMemSource + i];
			}
			// The same chunk is resent on each tick until readReply12 advances the offsets.
			sendWriteMem();
		}

		if (state == STATE_SET_ROUTERS) {
			message(getString(R.string.set_routers) + ": " + Integer.toString(countSendings) + "x");
			// The set-routers command is repeated until its acknowledgement returns the state to
			// measuring.
			sendSetRouters();
		}

	}

	/**
	 * Writes to the status line of the sensor the next command addresses.
	 */
	void message(String text) {
		if (indexSensor == 0)
			textViewStatus.setText(text);
		else
			textViewStatus2.setText(text);
	}

	/**
	 * Builds one write-memory command: the chunk length is the smaller of writeMemLen and 4, for
	 * example 2 for the last chunk of 18 bytes.
	 */
	boolean sendWriteMem() {
		// count
		int len = EXTRA_MEM_SIZE;
		if (writeMemLen >= EXTRA_MEM_SIZE)
			len = EXTRA_MEM_SIZE;
		else
			len = writeMemLen;

		byte lenb = ubyte.set(len);

		ubyte.set(writeMemAddr);
		// The length byte carries ubyte.hilo() of the address in its upper four bits and the chunk
		// length in its lower four, which only fits because the length never exceeds 4.
		lenb = (byte) ((ubyte.hilo() << 4) + lenb);

		// The address is loaded into ubyte again so that lo() and hi() supply the next two command
		// bytes.
		ubyte.set(writeMemAddr);

		// 8: write memory
		fix12.command(fix12.CM_WRITE_MEM, lenb, ubyte.lo(), ubyte.hi(), fix12.buffer128);

		return true;
	}

	/**
	 * Sends one measurement request and then points indexSensor at the other sensor, so the two
	 * sensors are polled on alternate ticks.
	 */
	boolean sendMeasure() {
		Log.d(toString(), "sendMeasure");
		if (bluetooth4000.getState() == Bluetooth4000.STATE_CONNECTED) {
			// 33: measuring
			fix12.command(fix12.CM_READ_ALL, (byte) indexSensor, activeRouters(), (byte) 0, null);
			Log.d(toString(), "sendMeasure - > Write");
			// Records which sensor the coming data belongs to before indexSensor flips.
			this.indexSensorRead = indexSensor;
			// 1 - indexSensor maps 0 to 1 and 1 to 0.
			indexSensor = 1 - indexSensor;
			return true;
		}
		return false;
	}

	/**
	 * Zeroing addresses the sensor selected by indexSensor; returns false when not connected.
	 */
	boolean sendSensorZeroSetting() {
		Log.d(toString(), "sendZero");
		if (bluetooth4000.getState() == Bluetooth4000.STATE_CONNECTED) {
			// 20: sensor zero setting
			fix12.command(fix12.CM_ZERO, (byte) indexSensor, (byte) 0, (byte) 0, null);
			Log.d(toString(), "sendZero - > Write");
			return true;
		}
		return false;
	}

	boolean sendSetRouters() {
		// Puts the write parameters back at the start of the router block before the set-routers
		// command goes out.
		writeMemAddr = ADR_ROUTERS;
		writeMemLen = LENGTH_ROUTERS;
		Log.d(toString(), "setRouters");
		if (bluetooth4000.getState() == Bluetooth4000.STATE_CONNECTED) {
			// 41: set routers
			fix12.command(fix12.CM_SET_ROUTERS, (byte) indexSensor, (byte) 0, (byte) 0, null);
			Log.d(toString(), "setRouters - > Write");
			return true;
		}
		return false;
	}

	// =========================================================
	// Communication devices
	// =========================================================

	// Intent request codes

	// -------
	private static final int REQUEST_CONNECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;

	// Message types sent from the Bluetooth4000 Handler
	// change of the connection state
	public static final int MESSAGE_STATE_CHANGE = 1;
	// read a message: a string of text
	public static final int MESSAGE_READ = 2;
	// send a message: a string of text
	public static final int MESSAGE_WRITE = 3;
	// received the name of the connected device
	public static final int MESSAGE_DEVICE_NAME = 4;
	// received toast: a string of text
	public static final int MESSAGE_TOAST = 5;
	// =========================================================
	private void BTConnect() {
		// Launch the DeviceListActivity to see devices and do scan
		Intent serverIntent = new Intent(this, DeviceListActivity.class);
		// The chosen device comes back through onActivityResult as REQUEST_CONNECT_DEVICE.
		startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
	}

	// Received reply 0x0c
	// ==================================================
	void readReply12(byte[] readBuf) {
		// Handles a 12-byte acknowledgement; byte 3 holds the command being answered, and each
		// state reacts only to its own command code.
		textViewCaption.setText(savedCaption);
		// Nothing changes state unless fix12.response accepts the reply.
		if (fix12.response(readBuf, 12)) {

			// reply carrying the index of the measured sensor
			if (state == STATE_MEASURE) {
				if (readBuf[3] == fix12.CM_MEASURE) {
					// Byte 4 names the sensor whose data follows, overriding the index recorded in
					// sendMeasure so the data lands in the right panel.
					indexSensorRead = readBuf[4];
				}
			}
			// received reply from sensor zero setting
			// ----------------------------------------
			else if (state == STATE_ZERO) {
				if (readBuf[3] == fix12.CM_ZERO) {
					// Zeroing is acknowledged: the second dialog appears and measuring resumes.
					cmSenzorZeroSettingNext();
				}
			}
			// received writing to memory
			// ----------------------------------------
			else if (state == STATE_WRITE_MEM) {
				if (readBuf[3] == fix12.CM_WRITE_MEM) {
					// Advances to the next chunk. Example with 18 bytes: the length goes 18, 14,
					// 10, 6, 2, and the acknowledgement of the 2-byte chunk moves on to
					// STATE_SET_ROUTERS.
					if (writeMemLen > EXTRA_MEM_SIZE) {
						writeMemLen -= EXTRA_MEM_SIZE;
						writeMemAddr += EXTRA_MEM_SIZE;
						writeMemSource += EXTRA_MEM_SIZE;
					} else {
						state = STATE_SET_ROUTERS;
					}
				}
			}
			// SET_ROUTERS
			// ---------------------------------------------
			else if (state == STATE_SET_ROUTERS) {
				if (readBuf[3] == fix12.CM_SET_ROUTERS) {
					// Router setup is complete; measuring resumes and later toggles will not write
					// the block again.
					state = STATE_MEASURE;
					this.writtenRouters = true;
				}
			}
		}

	}

	// Received reply 0x81
	// ==================================================
	void readReply129(byte[] readBuf) {

		// Handles a 129-byte measurement reply: beep if sound is on, decode it, then update the
		// panel chosen by indexSensorRead.
		if (mMediaPlayer != null && isSound)
			mMediaPlayer.start();

		// decode buffer
		// ==========================
		radio4000.decodeBuffer(readBuf);

		if (indexSensorRead == 0) {
			radio4000.calculateFlow();
			textViewStatus.setText(radio4000.deviceInfoStr());
			textViewFlow.setText(radio4000.flowValueStr());
			textViewFlowProc.setText(radio4000.flowValueProcStr());
			progressBarFlow.setProgress(radio4000.flowValueProc());
			// When shown, the info button lets cmInfo display the valve flow message.
			buttonInfo.setVisibility(radio4000.valveFlowHasMessage() ? View.VISIBLE : View.GONE);
		} else {
			radio4000.calculateFlow2();
			textViewStatus2.setText(radio4000.deviceInfoStr());
			textViewFlow2.setText(radio4000.flowValueStr());
			textViewFlowProc2.setText(radio4000.flowValueProcStr2());
			progressBarFlow2.setProgress(radio4000.flowValueProc2());
			buttonInfo2.setVisibility(radio4000.valveFlowHasMessage2() ? View.VISIBLE : View.GONE);
		}

	}

	// Receiving data from new activity
	// ==================================================
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Dispatches results of the Bluetooth requests and of every child activity by request
		// code.
		switch (requestCode) {
		// A cancelled device selection ends the activity.
		case REQUEST_CONNECT_DEVICE:
			// When DeviceListActivity returns with a device to connect
			if (resultCode == Activity.RESULT_OK) {
				// Get the device MAC address
				String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
				// Get the BLuetoothDevice object
				BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
				// Attempt to connect to the device
				bluetooth4000.connect(device);
			} else {
				Toast.makeText(this, getString(R.string.device_does_not_have_bluetooth_enabled), Toast.LENGTH_LONG)
						.show();
				finish();
			}
			break;

		// Success sets up the link service that onCreate could not create while Bluetooth was off.
		case REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {
				// Bluetooth is now enabled, so set up a session
				setupBluetooth();
			} else {
				// User did not enable Bluetooth or an error occured
				Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
				finish();
			}
			break;

		case MESSAGE_GO_SELECT_VALVE:
			if (resultCode == RESULT_OK) {
				if (data != null) {
					String manufacturer = data.getStringExtra("manufacturer");
					String valveFile = data.getStringExtra("valve_file_str");
					// An empty manufacturer or valve file leaves the current valve unchanged.
					if (!"".equals(manufacturer) && !"".equals(valveFile)) {
						radio4000.setManufacturerAndValve(manufacturer, valveFile);
						refreshTexts();
					}
				}
			}
			break;

		case MESSAGE_GO_CHANGE_PRESETTING:
			if (resultCode == RESULT_OK) {
				if (data != null) {
					// The current value is the default, so a missing extra keeps it.
					double presetting = data.getDoubleExtra("presetting", radio4000.presettingValue());
					radio4000.setPresettingValue(presetting);
					// Picking a presetting leaves direct Kv mode; setting a Kv value turns it back
					// on.
					radio4000.setIsDirectKv(false);
					refreshTexts();
				}
			}
			break;

		case MESSAGE_GO_SELECT_MEDIUM:
			if (resultCode == RESULT_OK) {
				if (data != null) {
					// The medium index and concentration default to the current values when
					// absent.
					int index = data.getIntExtra("index", radio4000.mediumIndex());
					double concentration = data.getDoubleExtra("concentration", radio4000.concentrationValue());
					radio4000.setConcentrationValue(concentration);
					radio4000.setMediumIndex(index);
					refreshTexts();
				}
			}
			break;

		case MESSAGE_GO_SET_DIRECT_KV:
			if (resultCode == RESULT_OK) {
				if (data != null) {
					// Setting a Kv value also switches the first panel into direct Kv mode.
					double kv = data.getDoubleExtra("kv", radio4000.directKv());
					radio4000.setDirectKv(kv);
					radio4000.setIsDirectKv(true);
					refreshTexts();
				}
			}
			break;

		case MESSAGE_GO_SET_TEMPERATURE:
			if (resultCode == RESULT_OK) {
				if (data != null) {
					double temperature = data.getDoubleExtra("temperature", radio4000.temperatureValue());
					radio4000.setTemperatureValue(temperature);
					refreshTexts();
				}
			}
			break;

		case MESSAGE_GO_SET_REQUESTED_FLOW:
			if (resultCode == RESULT_OK) {
				if (data != null) {
					double requestedFlow = data.getDoubleExtra("flow", radio4000.requestedFlowValue());
					radio4000.setRequestedFlowValue(requestedFlow);
					refreshTexts();
				}
			}
			break;

		case MESSAGE_GO_SELECT_VALVE_2:
			if (resultCode == RESULT_OK) {
				if (data != null) {
					String manufacturer = data.getStringExtra("manufacturer");
					String valveFile = data.getStringExtra("valve_file_str");
					if (!"".equals(manufacturer) && !"".equals(valveFile)) {
						radio4000.setManufacturerAndValve2(manufacturer, valveFile);
						refreshTexts();
					}
				}
			}
			break;

		case MESSAGE_GO_CHANGE_PRESETTING_2:
			if (resultCode == RESULT_OK) {
				if (data != null) {
					double presetting = data.getDoubleExtra("presetting", radio4000.presettingValue());
					radio4000.setPresettingValue2(presetting);
					radio4000.setIsDirectKv2(false);
					refreshTexts();
				}
			}
			break;

		case MESSAGE_GO_SET_REQUESTED_FLOW_2:
			if (resultCode == RESULT_OK) {
				if (data != null) {
					double requestedFlow = data.getDoubleExtra("flow", radio4000.requestedFlowValue2());
					radio4000.setRequestedFlowValue2(requestedFlow);
					refreshTexts();
				}
			}
			break;

		}
	}

	// Setup Bluetooth
	// ==================================================
	private void setupBluetooth() {

		// Initialize the Bluetooth4000 service to perform bluetooth connections
		// -------------------------------------------------------------------------------
		if (bluetooth4000 == null)
			bluetooth4000 = new Bluetooth4000(this, mHandler);

		// Hands the link service to fix12 so its commands go over this connection.
		if (fix12 != null)
			fix12.setBluetooth(bluetooth4000);

		// Opens the device list straight away to choose the sensor.
		BTConnect();

	}

	private void setupFirst() {
		// Order matters: the valve is loaded, then preferences override it, then start-intent
		// extras override the preferences.
		radio4000 = new Radio4000(this);
		fix12 = new Fix12();
		radio4000.loadValve();
		loadConfig();

		isSelectMediumEnabled = true;
		isSetDirectKvEnabled = true;
		isSetTemperatureEnabled = true;

		// countRouters is only known after loadConfig, so the toggles are decided here.
		if (isMultiSourceSensor && countRouters > 0) {
			buttonUseRouters.setVisibility(View.VISIBLE);
			buttonUseRouters2.setVisibility(View.VISIBLE);
		}

		if (getIntent().hasExtra(MANUFACTURER) && getIntent().hasExtra(VALVE_FILE)) {
			String m = getIntent().getStringExtra(MANUFACTURER);
			String v = getIntent().getStringExtra(VALVE_FILE);
			radio4000.setManufacturerAndValve(m, v);
		}

		if (getIntent().hasExtra(PRESETTING)) {
			double n = getIntent().getDoubleExtra(PRESETTING, radio4000.presettingValue());
			radio4000.setPresettingValue(n);
		}

		// savedCaption is what every measure tick and acknowledgement restores; the CAPTION extra
		// only shows until then.
		savedCaption = getString(R.string.measure);
		if (getIntent().hasExtra(CAPTION)) {
			String s = getIntent().getStringExtra(CAPTION);
			textViewCaption.setText(s);
		}

		refreshTexts();
	}

	public void refreshTexts() {

		// Both panels share one flow caption; the valve and presetting texts are per panel.
		textViewFlowCapt.setText(radio4000.flowCaptionStr());
		textViewValve.setText(radio4000.valveDescriptionStr());
		textViewPresetting.setText(radio4000.presettingStr());

		textViewFlowCapt2.setText(radio4000.flowCaptionStr());
		textViewValve2.setText(radio4000.valveDescriptionStr2());
		textViewPresetting2.setText(radio4000.presettingStr2());
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Handler of incoming messages from clients.
	private final Handler mHandler = new Handler() {
		// Handles messages posted by the Bluetooth4000 service on the main thread.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// received byte codes
			// ----------------------------------------------------------------------------------
			case MESSAGE_READ:
				// arg1 carries the received byte count; only 12-byte and 129-byte replies are
				// decoded, but any read resets the retry count.
				byte[] readBuf = (byte[]) msg.obj;

				int data_length = msg.arg1;

				if (data_length == 12)
					readReply12(readBuf);
				if (data_length == 129)
					readReply129(readBuf);
				countSendings = 0;
				break;

			// sent byte codes
			// -----------------------------------------------------------------------------------
			case MESSAGE_WRITE:
				break;

			// messages
			// -----------------------------------------------------------------------------------------------
			case MESSAGE_DEVICE_NAME:
				// save the connected device's name
				connectedDeviceName = msg.getData().getString(DEVICE_NAME);
				break;

			case MESSAGE_STATE_CHANGE:

				switch (msg.arg1) {
				// connected
				case Bluetooth4000.STATE_CONNECTED:
					// Shows the name stored from the earlier MESSAGE_DEVICE_NAME message.
					textViewStatus.setText(R.string.title_connected_to);
					textViewStatus.append("\n" + connectedDeviceName);
					break;
				// connecting
				case Bluetooth4000.STATE_CONNECTING:
					textViewStatus.setText(R.string.title_connecting);
					break;

				// none
				case Bluetooth4000.STATE_NONE:
					textViewStatus.setText(R.string.title_not_connected);
					break;
				}

				break;

			case MESSAGE_TOAST:
				Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST), Toast.LENGTH_SHORT).show();
				break;

			default:

				break;
			}
		}
	};

	// CALL BACK METHODS
	// ******************************************************

	// =================================================
	// ON CLICK
	// =================================================
	// =================================================
	public void clickOnConnect(View theButton) {
		BTConnect();
	}

	// Select valve
	// =================================================
	public void cmSelectValve(View view) {
		// Passes the current first-valve selection; the choice returns under
		// MESSAGE_GO_SELECT_VALVE.
		Bundle bundle = new Bundle();
		Intent mIntent = new Intent(this, SelectValveAct.class);
		bundle.putString("manufacturer", radio4000.manufacturerStr());
		bundle.putString("valve_name", radio4000.valveName());
		bundle.putString("valve_file_str", radio4000.valveFileStr());
		mIntent.putExtras(bundle);
		startActivityForResult(mIntent, MESSAGE_GO_SELECT_VALVE);
	}

	// Select valve 2
	// =================================================
	public void cmSelectValve2(View view) {
		// Same as cmSelectValve but with the second valve's values and its own request code.
		Bundle bundle = new Bundle();
		Intent mIntent = new Intent(this, SelectValveAct.class);
		bundle.putString("manufacturer", radio4000.manufacturerStr2());
		bundle.putString("valve_name", radio4000.valveName2());
		bundle.putString("valve_file_str", radio4000.valveFileStr2());
		mIntent.putExtras(bundle);
		startActivityForResult(mIntent, MESSAGE_GO_SELECT_VALVE_2);
	}

	// Change presetting
	// =================================================
	public void cmChangePresetting(View view) {
		Bundle bundle = new Bundle();
		Intent mIntent = new Intent(this, ChangePresettingAct.class);
		// The allowed presetting range for the valve is passed with the current value.
		bundle.putDouble("presetting", radio4000.presettingValue());
		bundle.putDouble("min_presetting", radio4000.minPresettingValue());
		bundle.putDouble("max_presetting", radio4000.maxPresettingValue());
		bundle.putString("manufacturer", radio4000.manufacturerStr());
		bundle.putString("valve", radio4000.valveName());
		mIntent.putExtras(bundle);
		startActivityForResult(mIntent, MESSAGE_GO_CHANGE_PRESETTING);
	}

	// Change presetting 2
	// =================================================
	public void cmChangePresetting2(View view) {
		Bundle bundle = new Bundle();
		Intent mIntent = new Intent(this, ChangePresettingAct.class);
		// Same as cmChangePresetting but for the second valve.
		bundle.putDouble("presetting", radio4000.presettingValue2());
		bundle.putDouble("min_presetting", radio4000.minPresettingValue2());
		bundle.putDouble("max_presetting", radio4000.maxPresettingValue2());
		bundle.putString("manufacturer", radio4000.manufacturerStr2());
		bundle.putString("valve", radio4000.valveName2());

		mIntent.putExtras(bundle);
		startActivityForResult(mIntent, MESSAGE_GO_CHANGE_PRESETTING_2);
	}

	// Select medium
	// =================================================
	public void cmSelectMedium(View view) {
		// Passes the current concentration and medium index to the medium picker.
		Bundle bundle = new Bundle();
		Intent mIntent = new Intent(this, SelectMediumAct.class);
		bundle.putDouble("concentration", radio4000.concentrationValue());
		bundle.putInt("medium_index", radio4000.mediumIndex());
		mIntent.putExtras(bundle);
		startActivityForResult(mIntent, MESSAGE_GO_SELECT_MEDIUM);
	}

	// Set direct kv
	// =================================================

	public void cmSetDirectKv(View view) {
		Bundle bundle = new Bundle();
		Intent mIntent = new Intent(this, SetDirectKvAct.class);
		// Passes the current direct Kv of the first valve.
		bundle.putDouble("kv", radio4000.directKv());
		mIntent.putExtras(bundle);
		startActivityForResult(mIntent, MESSAGE_GO_SET_DIRECT_KV);
	}

	// Set temperature
	// =================================================
	public void cmSetTemperature(View view) {
		Bundle bundle = new Bundle();
		Intent mIntent = new Intent(this, SetTemperatureAct.class);
		// The temperature is passed with its unit index.
		bundle.putDouble("temperature", radio4000.temperatureValue());
		bundle.putInt("temperature_Index", radio4000.TemperatureUnit());
		mIntent.putExtras(bundle);
		startActivityForResult(mIntent, MESSAGE_GO_SET_TEMPERATURE);
	}

	// Set Requested Flow
	// =================================================
	public void cmSetRequestedFlow(View view) {
		Bundle bundle = new Bundle();
		Intent mIntent = new Intent(this, SetRequestedFlowAct.class);
		bundle.putDouble("flow", radio4000.requestedFlowValue());
		// Both requested-flow editors get the same flow unit index.
		bundle.putInt("flow_Index", radio4000.FlowUnit());
		mIntent.putExtras(bundle);
		startActivityForResult(mIntent, MESSAGE_GO_SET_REQUESTED_FLOW);
	}

	// Set Requested Flow 2
	// =================================================
	public void cmSetRequestedFlow2(View view) {
		Bundle bundle = new Bundle();
		Intent mIntent = new Intent(this, SetRequestedFlowAct.class);
		bundle.putDouble("flow", radio4000.requestedFlowValue2());
		bundle.putInt("flow_Index", radio4000.FlowUnit());
		mIntent.putExtras(bundle);
		startActivityForResult(mIntent, MESSAGE_GO_SET_REQUESTED_FLOW_2);
	}

	// OK
	// =================================================
	public void cmOk(View view) {
		// Returns the first valve's settings and measured values to the caller, using the same
		// extra keys the caller can pass in.
		Intent resultData = new Intent();
		resultData.putExtra(MANUFACTURER, radio4000.manufacturerStr());
		resultData.putExtra(VALVE_FILE, radio4000.valveFileStr());
		resultData.putExtra(PRESETTING, radio4000.presettingValue());
		resultData.putExtra(PRESSURE, radio4000.pressureValue());
		resultData.putExtra(FLOW, radio4000.flowValue());
		resultData.putExtra("temperature", radio4000.temperatureValue());
		setResult(RESULT_OK, resultData);
		finish();
	}

	// Info
	// =================================================
	public void cmInfo(View view) {
		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
		// valveFlowMessage returns a string resource id, resolved here.
		dlgAlert.setMessage(getString(radio4000.valveFlowMessage()));
		dlgAlert.setTitle(getString(R.string.info));
		dlgAlert.setCancelable(true);
		dlgAlert.setIcon(R.drawable.info);
		dlgAlert.setPositiveButton(getString(R.string.ok), null);
		dlgAlert.create().show();
	}

	/**
	 * Same dialog for the second valve's flow message.
	 */
	public void cmInfo2(View view) {
		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
		dlgAlert.setMessage(getString(radio4000.valveFlowMessage2()));
		dlgAlert.setTitle(getString(R.string.info));
		dlgAlert.setCancelable(true);
		dlgAlert.setIcon(R.drawable.info);
		dlgAlert.setPositiveButton(getString(R.string.ok), null);
		dlgAlert.create().show();
	}

	// Use Routers
	// =================================================
	public void cmUseRouters(View view) {
		// Toggles routers for sensor 0 and points the next commands at it.
		this.useRouters = !useRouters;
		this.indexSensor = 0;
		String mess = getString(R.string.use_routers) + ": ";
		if (useRouters)
			mess += getString(R.string.yes);
		else
			mess += getString(R.string.no);
		Toast.makeText(this, mess, Toast.LENGTH_LONG).show();

		// The first time routers are turned on, a memory write of the whole router block starts
		// from offset 0; later toggles only change the flag.
		if (!writtenRouters && useRouters) {
			state = STATE_WRITE_MEM;
			writeMemAddr = ADR_ROUTERS;
			writeMemLen = LENGTH_ROUTERS;
			writeMemSource = 0;
		}
	}

	// Use Routers 2
	// =================================================
	public void cmUseRouters2(View view) {
		// Same as cmUseRouters for sensor 1.
		this.useRouters2 = !useRouters2;
		this.indexSensor = 1;
		String mess = getString(R.string.use_routers) + ": ";
		if (useRouters2)
			mess += getString(R.string.yes);
		else
			mess += getString(R.string.no);
		Toast.makeText(this, mess, Toast.LENGTH_LONG).show();

		if (!writtenRouters && useRouters2) {
			state = STATE_WRITE_MEM;
			writeMemAddr = ADR_ROUTERS;
			writeMemLen = LENGTH_ROUTERS;
			writeMemSource = 0;
		}
	}

	// Sensor zero setting
	// =================================================
	public void cmSenzorZeroSetting(View view) {
		// Zeroing starts only when the user confirms the dialog; the timer then sends CM_ZERO
		// until it is acknowledged.
		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
		dlgAlert.setMessage(getString(R.string.sensor_zero_setting1));
		dlgAlert.setTitle(getString(R.string.sensor_zero_setting));
		dlgAlert.setCancelable(true);
		dlgAlert.setIcon(R.drawable.knoflik_a64);
		dlgAlert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				state = STATE_ZERO;
			}

		});
		dlgAlert.create().show();

	}

	// Sensor zero setting
	// =================================================
	private void cmSenzorZeroSettingNext() {
		// Measuring resumes before the second dialog is shown, so polling does not wait for the
		// user.
		state = STATE_MEASURE;
		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
		dlgAlert.setMessage(getString(R.string.sensor_zero_setting2));
		dlgAlert.setTitle(getString(R.string.sensor_zero_setting));
		dlgAlert.setCancelable(true);
		dlgAlert.setIcon(R.drawable.knoflik_b64);
		dlgAlert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				cmSenzorZeroSettingFinal();
			}

		});
		dlgAlert.create().show();

	}

	private void cmSenzorZeroSettingFinal() {

	}

	// Load configuration
	// =================================================
	public void loadConfig() {
		// Reads every setting into radio4000 and the router fields; called once from setupFirst
		// after radio4000 exists.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		if (pref != null) {

			// These defaults apply when no setting has been saved yet.
			String man = pref.getString("manufacturer", "Danfoss");
			String val = pref.getString("valve", "MSV-F  DN 15.xml");
			radio4000.setManufacturerAndValve(man, val);

			String man2 = pref.getString("manufacturer2", "Danfoss");
			String val2 = pref.getString("valve2", "MSV-F  DN 15.xml");
			radio4000.setManufacturerAndValve2(man2, val2);

			// Presetting and Kv are stored as floats, so saved values come back with float
			// precision.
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

			// List-type settings are stored as strings; a value that fails to parse leaves the
			// current radio4000 setting in place.
			try {
				String pressUnitStr = pref.getString("pressure_unit", "2");

				int pressUnit = Integer.valueOf(pressUnitStr);
				radio4000.setPressureUnit(pressUnit);

			} catch (Exception e) {
			}
			;

			try {
				String flowUnitStr = pref.getString("flow_unit", "5");
				int flowUnit = Integer.valueOf(flowUnitStr);
				radio4000.setFlowUnit(flowUnit);

			} catch (Exception e) {
			}
			;

			try {
				String temperatureUnitStr = pref.getString("temperature_unit", "0");
				int temperatureUnit = Integer.valueOf(temperatureUnitStr);
				radio4000.setTemperatureUnit(temperatureUnit);

			} catch (Exception e) {
			}
			;

			try {
				String mediumStr = pref.getString("medium", "0");
				int medium = Integer.valueOf(mediumStr);
				radio4000.setMediumIndex(medium);

			} catch (Exception e) {
			}
			;

			try {
				String concStr = pref.getString("concentration", "25");
				float conc = Float.valueOf(concStr);
				radio4000.setConcentrationValue(conc);

			} catch (Exception e) {
			}
			;

			try {
				String temperatureStr = pref.getString("temperature", "20");
				float temperature = Float.valueOf(temperatureStr);
				radio4000.setTemperatureValue(temperature);

			} catch (Exception e) {
			}
			;

			try {
				String requestedFlowStr = pref.getString("requested_flow", "0");
				float requestedFlow = Float.valueOf(requestedFlowStr);
				radio4000.setRequestedFlowValue(requestedFlow);

			} catch (Exception e) {
			}
			;

			try {
				String requestedFlowStr2 = pref.getString("requested_flow_2", "0");
				float requestedFlow2 = Float.valueOf(requestedFlowStr2);
				radio4000.setRequestedFlowValue2(requestedFlow2);

			} catch (Exception e) {
			}
			;

			try {
				// Sound is on unless the setting turns it off.
				this.isSound = pref.getBoolean("sound", true);
			} catch (Exception e) {
			}
			;

			try {
				String sensor_type = pref.getString("sensor_type", "0");
				// sensor_type "1" selects the multi-source sensor; any other number clears it, and
				// a parse failure keeps the previous value.
				this.isMultiSourceSensor = (Integer.valueOf(sensor_type) == 1);
			} catch (Exception e) {
			}
			;

			try {
				// A count that does not parse, or addresses that do not decode, leave countRouters
				// at 0, which hides the router toggles.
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
			;

		}
	}

	// decodes the hex addresses of the routers into bufferRouters
	private boolean decodeRouters() {
		// Fills bufferRouters from the address strings: count 1 uses the first address, count 2
		// the first two, any other nonzero count all three. Each address must be 12 hex digits,
		// giving 6 bytes; for example "0A1B2C3D4E5F" gives 0x0A, 0x1B, 0x2C, 0x3D, 0x4E, 0x5F. A
		// wrong length returns false, and a non-hex digit throws, which loadConfig catches. A
		// count of 0 returns true and writes nothing.
		boolean res = true;
		int len = 0;
		if (countRouters != 0) {
			if (addrOfRouter1.length() != 12) {
				res = false;
			} else {
				for (int i = 0; i < 6; i++)
					bufferRouters[len++] = ubyte.set(Integer.parseInt(addrOfRouter1.substring(i * 2, i * 2 + 2), 16));

				if (countRouters != 1) {
					if (addrOfRouter2.length() != 12) {
						res = false;
					} else {
						for (int i = 0; i < 6; i++)
							bufferRouters[len++] = ubyte
									.set(Integer.parseInt(addrOfRouter2.substring(i * 2, i * 2 + 2), 16));
						if (countRouters != 2) {
							if (addrOfRouter3.length() != 12) {
								res = false;
							} else {
								for (int i = 0; i < 6; i++)
									bufferRouters[len++] = ubyte.set(Integer
											.parseInt(addrOfRouter3.substring(i * 2, i * 2 + 2), 16));
							}
						}
					}
				}
			}
		}

		return res;
	}

	// Save configuration
	// =================================================
	public void saveConfig() {
		// Writes the valve and medium settings back under the keys loadConfig reads; units, sound,
		// sensor type and router settings are not written here.
		SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(this).edit();
		String s;
		if (pref != null) {
			s = radio4000.manufacturerStr();
			pref.putString("manufacturer", s);
			s = radio4000.valveFileStr();
			pref.putString("valve", s);

			s = radio4000.manufacturerStr2();
			pref.putString("manufacturer2", s);
			s = radio4000.valveFileStr2();
			pref.putString("valve2", s);

			// Doubles are narrowed to float to match the getFloat reads.
			double d = radio4000.presettingValue();
			pref.putFloat("presetting", (float) d);
			d = radio4000.presettingValue2();
			pref.putFloat("presetting2", (float) d);

			boolean b = radio4000.isDirectKv();
			pref.putBoolean("is_direct_kv", b);
			b = radio4000.isDirectKv2();
			pref.putBoolean("is_direct_kv2", b);

			pref.putFloat("direct_kv", (float) radio4000.directKv());
			pref.putFloat("direct_kv2", (float) radio4000.directKv2());

			int index = radio4000.mediumIndex();
			s = Integer.toString(index);
			pref.putString("medium", s);

			// Stored as strings because loadConfig reads these keys with getString and parses
			// them.
			d = radio4000.concentrationValue();
			s = Double.toString(d);
			pref.putString("concentration", s);

			d = radio4000.temperatureValue();
			s = Double.toString(d);
			pref.putString("temperature", s);

			d = radio4000.requestedFlowValue();
			s = Double.toString(d);
			pref.putString("requested_flow", s);

			d = radio4000.requestedFlowValue2();
			s = Double.toString(d);
			pref.putString("requested_flow_2", s);

			// commit writes synchronously before onPause returns.
			pref.commit();
		}
	}
}
