/*
 * Runs one exchange with a Bluetooth-connected device, chosen by the "request_code" extra: either
 * programming a new record header or reading a stored record back. setupFirst loads preferences
 * into a Record4000 and sets the starting state; startRecord also fills the shared eeprom buffer
 * first. A 500 ms timer calls sendCommand, which sends the fix12 command for the current state.
 * Each reply reaches readReply through mHandler, which moves state on and clears countToReply so
 * the next command follows. The run ends when state reaches STATE_RETURN_OK or
 * STATE_RETURN_CANCELED, which set the activity result and finish.
 */
package cz.peltetix.android.PFM5000;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class RecordsComunicationAct extends Activity
{
	
		// Message types sent from the MBluetooth Handler
		public static final int MESSAGE_STATE_CHANGE = 1;  // receive
		public static final int MESSAGE_READ = 2;  // receive
		public static final int MESSAGE_WRITE = 3;
		public static final int MESSAGE_DEVICE_NAME = 4; // receive
		public static final int MESSAGE_TOAST = 5; // receive

		// Request codes passed in the "request_code" extra
		public static final int MESSAGE_GO_RECORD_NEW = 101;
		/**
		 * Values of the "request_code" extra read in setupFirst: 101 runs startRecord, 102 runs
		 * readRecord.
		 */
		public static final int MESSAGE_GO_RECORD_READ = 102;

		// Key names received from the Bluetooth Handler
		public static final String DEVICE_NAME = "devname";
		public static final String TOAST = "toast";
		
		// Intent request codes
		private static final int REQUEST_CONNECT_DEVICE = 1;
		/**
		 * Told apart in onActivityResult: 1 for the device picker, 2 for the enable-Bluetooth
		 * prompt.
		 */
		private static final int REQUEST_ENABLE_BT = 2;
	    public static final String VALVE_FILE = "valve_file";
		public static final String MANUFACTURER = "manufacturer";
		public static final String PRESETTING = "presetting";
		
		private TextView textViewCaption2;
		private TextView textViewStatus;
		 
		/**
		 * Created once in setupBluetooth and null until then, which the timer and lifecycle
		 * methods check before using it.
		 */
		Bluetooth4000 bluetooth4000 = null;
	
		private BluetoothAdapter bluetoothAdapter = null;
		
	    /**
	     * Both are created in setupFirst; fix12 receives bluetooth4000 later in setupBluetooth.
	     */
	    Record4000 record = null;
	    Fix12 fix12 = null;

	    // Name of the connected device
	    private String connectedDeviceName = null;


	    public static final String BUTTON_TEXT = "button_text";
	    public static final String CAPTION = "caption";
	    public static final String CAPTION2 = "caption2";
	    
	    public int sekundy = 100;
	    /**
	     * Current step of the state machine, one of the STATE_ constants. sendCommand picks the
	     * command from it; readReply, the dialog buttons, startRecord and readRecord change it.
	     */
	    public int state = 0;
	    
	    /**
	     * Values 1 to 8 drive the new-record flow and 101 to 107 the read flow; 8 and 200 end the
	     * activity on the next sendCommand.
	     */
	    private static final int STATE_INITIAL = 0;
	    private static final int STATE_IS_RECORDING_NEW = 1;
	    private static final int STATE_TEST_RECORD_NEW = 3;
	    private static final int STATE_WRITE_MEM = 4;
	    private static final int STATE_SET_TIME = 5;  
	    private static final int STATE_SET_DATE = 6;  
	    private static final int STATE_START_RECORD = 7;  
	    private static final int STATE_RETURN_OK = 8;  
	    private static final int STATE_IS_RECORDING = 101;
	    /**
	     * Has no case in sendCommand, so nothing is sent while the stop-record dialog waits for an
	     * answer.
	     */
	    private static final int STATE_QUERY_STOP_RECORD = 102;  
	    private static final int STATE_TEST_RECORD = 103;  
	    private static final int STATE_STOP_RECORD = 104;  
	    private static final int STATE_READ_VC = 105;  
	    private static final int STATE_READ_MEM = 106;  
	    private static final int STATE_ERASE = 107;  
	    private static final int STATE_RETURN_CANCELED = 200;  
	    
	    public Ubyte ubyte = new Ubyte();
	    /**
	     * Static, so every instance of the activity shares the same buffer, and the data stays
	     * after this instance finishes.
	     */
	    static EEprom eeprom = new EEprom();
		
	    /**
	     * Next block to write and bytes still to write, set by startRecord; readReply advances
	     * both by EXTRA_MEM_SIZE after each acknowledged block.
	     */
	    public int writeMemAddr = 0;
	    public int writeMemLen = 0;
	    
	   
	    int requestCode = 0;
	    
	    //**************************************************************
	    public int readMemAddr = 0;
	    /**
	     * Next block to read and bytes still to read, advanced the same way by the long-reply path
	     * of readReply.
	     */
	    public int readMemLen = 0;
	    
	    public int countToReply = 0;
	    
		// ***************** Timer 0,5sec - start *************************
	    
		private Handler mHandler1s = new Handler();
	    
	    /**
	     * Polls only while bluetooth4000 is connected. After sendCommand sets countToReply to 3, the ticks count it down 3, 2, 1, 0,
	     * -1 and the fifth tick resends, so an unanswered command repeats after about 2.5 s. A
	     * reply sets it to 0, so the next command goes out on the second tick.
	     */
	    private Runnable mUpdateTimeTask = new Runnable() {
			   public void run() {
				   
				   Log.d(this.toString(), "Timer - 500ms");
				   
				   // Without a connection nothing is counted or sent, but the task still reposts
				   // itself, so polling resumes once connected.
				   if(bluetooth4000 != null)
				   if(bluetooth4000.getState() == Bluetooth4000.STATE_CONNECTED)
				   {
					   // max 3*0,5 = 1,5sec
					   if(countToReply > COUNT_TO_REPLY_ERROR) countToReply = COUNT_TO_REPLY_ERROR;
					   // v čekání na odpověď
					   if(countToReply >= 0) countToReply--;
					   else
						   // vyvolat další odesílání
						   sendCommand();
				   }
				   
				   // Reschedules itself; onStart starts the chain and onStop removes it.
				   mHandler1s.postDelayed(mUpdateTimeTask, 500); // milisec
			   }
		};
		
	// *************** Timer 0,5sec - end ***************************

		// ***************** Handler, timer ***************************

		/** The Handler that gets information back from the MBluetooth */
		private final Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				byte[] readBuf;
				// The handler is built on the main thread, so these messages from the
				// Bluetooth4000 made in setupBluetooth run on the UI thread and may touch views.
				switch (msg.what) {
				case MESSAGE_STATE_CHANGE:
					switch (msg.arg1) {
					case Bluetooth4000.STATE_CONNECTED: // connected
						textViewStatus.setText(R.string.title_connected_to);
						textViewStatus.append("\n"+ connectedDeviceName );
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
					readBuf = (byte[]) msg.obj;
					// arg1 carries the count of valid bytes in readBuf. countToReply is cleared
					// only after readReply has updated state, so the second tick afterwards sends
					// the command for the new state.
					readReply(readBuf, msg.arg1);
					// vynulovat čítač pro vyvolání další komunikace
					countToReply = 0;
					break;
				case MESSAGE_DEVICE_NAME:
					// save the connected device's name
					connectedDeviceName = msg.getData().getString(DEVICE_NAME);
					break;
				case MESSAGE_TOAST:
					Toast.makeText(getApplicationContext(), msg.getData().getString("toast"),
							Toast.LENGTH_SHORT).show();
					break;
					
				}
			}
		};
	
		
		// *************** Communication & stete machine **************
		
		void sendCommand()
		 {

			 
			 // vynulovat čítač pro přijetí odpovědi
			  countToReply = COUNT_TO_REPLY;

			

			 // countToReply is reloaded on every call, even in STATE_INITIAL and
			 // STATE_QUERY_STOP_RECORD, which have no case and send nothing; in those states the
			 // timer only idles.
			 switch(state)
	 		 {
			// Both is-recording states send the same register query; only readReply treats their
			// answers differently.
			case STATE_IS_RECORDING_NEW:

				message(getString(R.string.test_is_device_recording));
				sendIsRecording();
				
				break;
			case STATE_TEST_RECORD_NEW:

				message(getString(R.string.test_record));
				sendTestRecord();

				break;
				
			case STATE_SET_TIME:
				message(getString(R.string.writing_time));
				sendWriteTime();
				
				break;
			case STATE_SET_DATE:
				message(getString(R.string.writing_the_date));
				sendWriteDate();
				
				break;
			case STATE_WRITE_MEM:
				// Shows the block address so progress is visible during the multi-block write.
				message(getString(R.string.writing_header)+": "+Integer.toString(writeMemAddr));
				sendWriteMem128();
				
				break;
			case STATE_START_RECORD:
				message(getString(R.string.start_record));
				sendStartRecord();
				
				break;
				
			case STATE_RETURN_OK:
				
				// State is reset before finishing, so ticks that fire before the activity stops
				// send nothing.
				state = STATE_INITIAL;
				returnOk();
				
				break;
			
			case STATE_IS_RECORDING:
				
				message(getString(R.string.test_is_device_recording));
				sendIsRecording();
				
				break;
				
			case STATE_TEST_RECORD:

				message(getString(R.string.test_record));
				sendTestRecord();

				break;
			case STATE_STOP_RECORD:

				message(getString(R.string.stop_recording));
				sendStopRecord();

				break;
				
			case STATE_READ_VC:
				message(getString(R.string.reading_serial_number));
				sendReadVC();

				break;
			case STATE_READ_MEM:
				message(getString(R.string.reading)+": "+Integer.toString(readMemAddr));
				sendReadMem128();

				break;
			case STATE_ERASE:
				message(getString(R.string.erase_record));
				sendEraseRecord();

				break;
			case STATE_RETURN_CANCELED:
				
				state = STATE_INITIAL;
				returnCanceled();
				
				break;
	            }
		 }
		
		/**
		 * Asks whether to stop the device and shows recordsRemaining. The dialog does not block:
		 * each answer only sets state, and the timer's next sendCommand acts on it. Yes leads to
		 * STATE_STOP_RECORD, and no leads to STATE_RETURN_CANCELED.
		 */
		private void showMessageBox()
		{

		    AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
		    dlgAlert.setMessage(
		    		String.format("%d ",recordsRemaining) + 
		    		getString(R.string.records_remaining) + 
		    		"\n" + 
		    		getString(R.string.stop_recording_ot)
		    		);
		    dlgAlert.setTitle(getString(R.string.sensor_is_recording));
		    dlgAlert.setCancelable(true);
		    dlgAlert.setIcon(R.drawable.stop);
		    dlgAlert.setPositiveButton(
		    		getString(R.string.yes), 
		    		new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog, int whichButton) {
			    			state = STATE_STOP_RECORD;
		    			}
		    		}
		    		);
		    dlgAlert.setNegativeButton(
		    		getString(R.string.no), 
		    		new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog, int whichButton) {
			    			state = STATE_RETURN_CANCELED;
		    			}
		    		}
		    		);
		    // Back or a tap outside answers "no".
		    dlgAlert.setOnCancelListener(
		    		new DialogInterface.OnCancelListener() {
		    			public void onCancel(DialogInterface dialog) {
			    			state = STATE_RETURN_CANCELED;
		    			}
		    		}
		    		);

		    dlgAlert.create().show();
		}
		
		/**
		 * Requests EXTRA_MEM_SIZE bytes from readMemAddr, even for the last block; the long-reply
		 * path of readReply keeps only what fits in eeprom.data.
		 */
		private void sendReadMem128()
		{
			byte lenb = ubyte.set(EXTRA_MEM_SIZE); // delka bytu k precteni
			// lenb has to be taken before this call, because it replaces the value in the shared
			// ubyte whose lo() and hi() then give the address.
			ubyte.set(readMemAddr);
			fix12.command(fix12.CM_READ_128, lenb,ubyte.lo(),ubyte.hi(), null);
		}
		
		/**
		 * Reads the 2-byte word at ADR_VC; readReply writes it back to eeprom.data[7] and [8], the
		 * same offset.
		 */
		private void sendReadVC()
		{
			byte lenb = ubyte.set(2); 
			ubyte.set(ADR_VC);
			fix12.command(fix12.CM_READ_MEM, lenb,ubyte.lo(),ubyte.hi(), null);
		}
		
		
		private void sendStopRecord()
		{
			
			fix12.command(fix12.CM_STOP_RECORD,
							(byte)0,
							(byte)0,
							(byte)0,
							null);
		}
	
		
		
		/**
		 * 
		 * @param buffer
		 * @param len
		 */
		void readReply(byte[] buffer,int len)
		{
			// A reply longer than EXTRA_MEM_SIZE bytes is taken as block-read data, whatever the
			// state; a shorter one is a command acknowledgement checked by fix12.response. A block
			// that fails responseExtraBytes changes nothing, so the timer requests the same block
			// again.
			if(len > EXTRA_MEM_SIZE)
				{
				if(fix12.responseExtraBytes(buffer, len))
				   {
					// Copies at most len-1 bytes and stops at the end of buffer or of eeprom.data,
					// so a block near the end of memory is cut short instead of overflowing.
					for(int i = 0; i < len - 1 && i < buffer.length
							&& readMemAddr + i < eeprom.data.length; ++i)
					   {
					   eeprom.data[readMemAddr + i] = buffer[i];
					   }
					// Example: readMemLen 906 steps through 806, 706 … 106, 6. The block received
					// while it is 6 ends reading after 10 blocks, and the flow moves on to erasing
					// the device.
					if(readMemLen >EXTRA_MEM_SIZE)
					{
						readMemLen -= EXTRA_MEM_SIZE;
						readMemAddr += EXTRA_MEM_SIZE;
					}
					else
					{
						state = STATE_ERASE;
					}
				   }
				   return;
				}
	            		
			// A reply failing fix12.response leaves state unchanged, so the same command is sent
			// again.
			if(fix12.response(buffer, len))
	            {
				   switch(state)
					{
					case STATE_IS_RECORDING_NEW:
						// This is the REG_RECORD_COUNT register read by sendIsRecording. A
						// non-zero value means recording still runs, so a new record is refused.
						recordsRemaining = fix12.responseWord;
						// Je záznam aktivní
						if(recordsRemaining > 0)
						{
							// Vygenerovat zprávu a skončit
							Toast.makeText(
									this,
									getString(R.string.device_is_recording_please_read_records_first),
									Toast.LENGTH_LONG)
									.show();
							state = STATE_RETURN_CANCELED;
						} 
						// Není aktivní pokračovat dál
						else state = STATE_TEST_RECORD_NEW;
						break;
					// This is the REG_ZAZNAM register. A value above ADR_RECORD_START means record
					// data is stored and has not been read, so the header write is refused.
					case STATE_TEST_RECORD_NEW:

						// Není přejmenován na Recorded, musím jej zpracovat ...
						if(fix12.responseWord > ADR_RECORD_START)
						{
							// Vygeneruji chybové hlášení a končím
							Toast.makeText(
							this,
							getString(R.string.device_is_recording_please_read_records_first),
							Toast.LENGTH_LONG)
							.show();
							state = STATE_RETURN_CANCELED;
						}
						else state = STATE_WRITE_MEM; // Pokračuji v zapisování
						
						break;
					case STATE_WRITE_MEM:
						
							// Example for a standard sensor: writeMemLen 664 becomes 564, 464 …
							// 64. The acknowledgement of the 64-byte block ends writing after 7
							// blocks.
							if(writeMemLen > EXTRA_MEM_SIZE)
							{
								writeMemLen -= EXTRA_MEM_SIZE;
								writeMemAddr += EXTRA_MEM_SIZE;
							}
							else
							{
								// Refreshes bufferDate and bufferTime just before they are sent,
								// so the device clock is set to the current time, not the time
								// startRecord put into the header.
								record.dateTimeToBuffers();
								state = STATE_SET_DATE;
							}
						break;
					// After the header, the order is date, then time, then start recording, then
					// RESULT_OK.
					case STATE_SET_TIME:
						state = STATE_START_RECORD;
						break;
					case STATE_SET_DATE:
						state = STATE_SET_TIME;
						break;
					case STATE_START_RECORD:
						state = STATE_RETURN_OK;
						break;
						
						
						//******** I am reading *************************
						
					case STATE_IS_RECORDING:
						recordsRemaining = fix12.responseWord;
						if(recordsRemaining > 0)
						{
							state = STATE_QUERY_STOP_RECORD;
							// state stays STATE_QUERY_STOP_RECORD, which sends nothing, until a
							// dialog button sets the next state.
							showMessageBox();
							// záznam je aktivní. Je jedno, jestli se
							// povedl zápis časové konfigrurace
							// zastav a pokračuj
						}
						else
							state = STATE_TEST_RECORD; // už neběží
						
						break;
					// When data is stored, reading starts at the sensor type's first header
					// address and runs up to the reported word plus 2 bytes.
					case STATE_TEST_RECORD:

						// Není přejmenován na Recorded, musím jej zpracovat ...
						if(fix12.responseWord > ADR_RECORD_START)
						{
							// Výborně, tak začnu číst konfiguraci
							state = STATE_READ_VC;
					        // Tady nastavit adresy pro číst...
							if(isStandardSensor)
							readMemAddr = ADR_RECORD_OPTIONS;
							else
							readMemAddr = ADR_RECORD_MANUFACT;
							// Example: a standard sensor with responseWord 5000 gives 5000 - 4096
							// + 2 = 906 bytes to read.
							readMemLen = fix12.responseWord - readMemAddr+2;

							// v Eeprom uložím délku celého záznamu v bytech..
							eeprom.length = fix12.responseWord;
							
						}
						else
						{
							Toast.makeText(
							this,
							R.string.no_records,
							Toast.LENGTH_LONG)
							.show();
							state = STATE_RETURN_CANCELED;
						}
							
						
						break;
					// The device accepted the stop; its record register is checked again next.
					case STATE_STOP_RECORD:
						
						// stop a pokračuj
						state = STATE_TEST_RECORD;
						
						break;
					// The serial-number word goes to the offset that sendReadVC read it from
					// (ADR_VC).
					case STATE_READ_VC:
						// uložím serial number
						ubyte.set(fix12.responseWord);
						eeprom.data[7] = ubyte.lo();
						eeprom.data[8] = ubyte.hi();
						// zahajuji čtení další části, EXTRA_MEM_SIZE
						state = STATE_READ_MEM;
						break;
					// Block data arrives through the long-reply path above. A short reply here
					// changes nothing, and the timer asks for the block again.
					case STATE_READ_MEM:
						break;
					// Erase acknowledged, so the read flow ends with RESULT_OK.
					case STATE_ERASE:
						state = STATE_RETURN_OK;
						break;
						
					}
	            }
		}

		/**
		 * Any data read stays in the static eeprom after finish().
		 */
		private void returnOk()
		{
			this.setResult(RESULT_OK);
			finish();
		}
		
		private void returnCanceled()
		{
			this.setResult(RESULT_CANCELED);
			finish();
		}


		// **************Common **************************************
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			// setupFirst runs even while the enable-Bluetooth prompt is pending. The state it sets
			// waits, because the timer sends only when connected.
			super.onCreate(savedInstanceState);
			setContentView(R.layout.records_comunication);
			Log.d(this.toString(), "on create");
			// Set up the window layout
			
			textViewCaption2 = (TextView)findViewById(R.id.textCaption2);
			textViewStatus = (TextView)findViewById(R.id.textStatus);
			
			// Get local Bluetooth adapter
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

	        // If the adapter is null, then Bluetooth is not supported
	        
			if (bluetoothAdapter == null) 
			{
	            Toast.makeText(this, getString(R.string.device_does_not_have_bluetooth), Toast.LENGTH_LONG).show();
	            finish();
	        }
			
	        else
	        {
				// If BT is not on, request that it be enabled.
	            // setupBluetooth() will then be called during onActivityResult
				if (!bluetoothAdapter.isEnabled()) 
				{
					Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
				}
				// setup apps    
				setupFirst();
	        }
		}
		
		@Override
		public void onStart() {
			super.onStart();
			Log.d(this.toString(), "on start");

			// Removing first keeps a single timer chain when onStart runs again.
			mHandler1s.removeCallbacks(mUpdateTimeTask);
			mHandler1s.postDelayed(mUpdateTimeTask, 100);
			
				// If Bluetooth is off, setup waits for the REQUEST_ENABLE_BT result instead.
				if(bluetoothAdapter.isEnabled())
				{
					// If bluetooth is not running
					if(bluetooth4000 == null)
						// setup bt if nobody else did it
			        	setupBluetooth();
				}
		}
		
		@Override
		public synchronized void onResume() {
			super.onResume();
			Log.d(this.toString(), "on resume");
			// Starts the service only from STATE_NONE, so a connection in progress or already up
			// is left alone.
			if (bluetooth4000 != null)
			{
				// Only if the state is none (0), do we know that we haven't started already
				if (bluetooth4000.getState() == Bluetooth4000.STATE_NONE)
					bluetooth4000.start();
			}
		}
		
		@Override
		public void onDestroy() {
			super.onDestroy();
			Log.d(this.toString(), "on destroy");
			// Stops the Bluetooth4000 created in setupBluetooth.
			if (bluetooth4000 != null)
				bluetooth4000.stop();
		}
		
		@Override
		public void onPause() {
			super.onPause();
			Log.d(this.toString(), "on pause");
		}
		
		@Override
		public void onStop() {
			super.onStop();
			Log.d(this.toString(), "on stop");

			// Polling pauses while the activity is not visible; onStart restarts it, and the
			// pending command for the current state then goes out.
			mHandler1s.removeCallbacks(mUpdateTimeTask);
		}
		
		public void refreshTexts()
		{
		}
		
		/**
		 * Set by loadConfig and used to place the header. Standard sensors use ADR_RECORD_OPTIONS.
		 * Other sensors use ADR_RECORD_MANUFACT, with options, place and description shifted by
		 * 400.
		 */
		private boolean isStandardSensor;
		private int shiftStandardSensor;
		
		
		/**
		 * Device memory addresses. ADR_VC holds the 2-byte word read by sendReadVC; the others
		 * place header fields.
		 */
		private static final int ADR_VC = 7;
		private static final int ADR_RECORD_OPTIONS = 4096;
		private static final int ADR_RECORD_PLACE = 4100;
		private static final int ADR_RECORD_DESC = 4140;
		private static final int ADR_RECORD_MANUFACT = 4180;
		private static final int ADR_RECORD_VALVE = 4280;
		private static final int ADR_RECORD_PRESET = 4380;
		private static final int ADR_RECORD_DIRECT_KV = 4384;
		private static final int ADR_RECORD_PERIOD = 4390;
		private static final int ADR_RECORD_START_TIME = 4393;
		private static final int ADR_RECORD_START_DATE = 4396;
		private static final int ADR_RECORD_COUNT = 4399;
		/**
		 * End of the header range that startRecord writes; register values above it mean stored
		 * data.
		 */
		private static final int ADR_RECORD_START = 4760;
		public static final String MEASURE = "measure";
		public static final String STANDARD_SENSOR = "standard_sensor";
		public static final String FLOW = "flow";
		public static final String PRESSURE = "pressure";
		/**
		 * Largest block moved by one read or write command.
		 */
		private static final byte EXTRA_MEM_SIZE = 100;
		public int recordsRemaining;
		/**
		 * Bit flags inside record.options.
		 */
		private static final byte OPTIONS_UNICODE = 16;
		private static final byte OPTIONS_DIRECT_KV = 8;
		private static final byte OPTIONS_FLOW = 4;
		/**
		 * Register numbers sent in the length byte of CM_READ_REG.
		 */
		private static final byte REG_RECORD_COUNT = 12;
		private static final byte REG_ZAZNAM = 11;
		
		/**
		 * countToReply is reloaded with COUNT_TO_REPLY on each send and clamped to
		 * COUNT_TO_REPLY_ERROR by the timer.
		 */
		private static final int COUNT_TO_REPLY = 3;
		private static final int COUNT_TO_REPLY_ERROR = 3;
		
		
		/**
		 * Copies preferences into record, using the defaults when a key is absent. It needs record
		 * to exist, which setupFirst ensures by creating it first.
		 */
		public void loadConfig()         
		{
			SharedPreferences pref;          
		 
		 	pref = PreferenceManager.getDefaultSharedPreferences(this);          
			
			if(pref != null)          
			{   
				 record.options = pref.getInt("record_options", 7);         
				 record.place = pref.getString("record_place", "Place1"); 
				 record.description = pref.getString("record_description", "Description1");           
		         record.periodSec = pref.getInt("record_period_sec", 1);    
		         record.periodMin = pref.getInt("record_period_min", 0);    
		         record.periodHour = pref.getInt("record_period_hour", 0); 
		         record.count = pref.getInt("record_count", 1);
				 record.valve.manufacturerStr = pref.getString(MANUFACTURER, "Danfoss");
				 record.valve.valveFileStr = pref.getString("valve","MSV-F  DN 15.xml");           
				 record.valve.n = pref.getFloat(PRESETTING,1.0f);

				 record.valve.isDirectKv = pref.getBoolean("is_direct_kv",false);           
				 record.valve.directKv = pref.getFloat("direct_kv",1.0f);
				 
				 // Jestli se nepovede nahrát je to ok,
				 // protože standard sensor bude 0 = default
				try
				{
					// sensor_type is a number kept as a string. "0" gives a standard sensor with
					// shift 0, and any other integer gives a shift of 400. Text that does not
					// parse falls back to standard.
					String sensor_type = pref.getString("sensor_type","0");
					isStandardSensor = (Integer.valueOf(sensor_type) == 0); 
					shiftStandardSensor = isStandardSensor ? 0 : 400; 
				}
				catch(Exception ex)
				{
					isStandardSensor = true;
					shiftStandardSensor = 0; 
				}
				
			}
		}
		 
		public void clickOnConnect(View theButton)        
		{           
			BTConnect();    
		}   
	
		/**
		 * Sends the next block: at most EXTRA_MEM_SIZE bytes of eeprom.data from writeMemAddr,
		 * copied into fix12.buffer128. Example: writeMemLen 64 sends 64 bytes.
		 */
		void sendWriteMem128()
		{
			// Vypočítám počet bytů k zapsání, buď bude větší než 100
			// nebo zbytek z writeMemLen

			int len;
			
			if(writeMemLen >= EXTRA_MEM_SIZE) len = EXTRA_MEM_SIZE;
			else len = writeMemLen;
			
			for(int i = 0; i < len; ++i)
			{
				fix12.buffer128[i] = eeprom.data[writeMemAddr + i];
			}
			byte lenb = ubyte.set(len); // delka bytu k zapsani
			ubyte.set(writeMemAddr);
			fix12.command(fix12.CM_WRITE_128, lenb,ubyte.lo(),ubyte.hi(), fix12.buffer128);
		}

		/**
		 * These two commands send the buffers filled by record.dateTimeToBuffers.
		 */
		void sendWriteTime()
		{
			fix12.command(fix12.CM_SET_TIME,(byte)0,(byte)0,(byte)0, record.bufferTime);
		}

		void sendWriteDate()
		{
			fix12.command(fix12.CM_SET_DATE,(byte)0,(byte)0,(byte)0,record.bufferDate);
		}
		
		void sendStartRecord()
		{
			fix12.command(fix12.CM_START_RECORD,(byte)0,(byte)0,(byte)0,null);
		}
		
		/**
		 * Both register reads pass the register number in the length byte; readReply reads the
		 * result from fix12.responseWord.
		 */
		void sendTestRecord()
		{
			fix12.command(fix12.CM_READ_REG, REG_ZAZNAM, (byte)0,(byte)0,null);
		}
		
		void sendIsRecording()
		{
			fix12.command(fix12.CM_READ_REG, REG_RECORD_COUNT, (byte)0,(byte)0,null);
		}
		
		/**
		 * Sent only after the whole record has been read.
		 */
		void sendEraseRecord()
		{
			fix12.command(fix12.CM_ERASE_RECORDS,(byte)0,(byte)0,(byte)0,null);
		}

		 void message(String text)
		 {
			textViewStatus.setText(text);
		 }

		 void messageAppend(String text)
		 {
			textViewStatus.append(text);
		 }
		
		
		/**
		 * These helpers fill eeprom.data only; nothing reaches the device until the
		 * STATE_WRITE_MEM blocks.
		 */
		void writeMemByte(int adr, byte b)                                           
		{                                                                                   
			eeprom.data[adr] = b;                                      
		}
		 
		/**
		 * Stores two bytes: ubyte.lo() at adr and ubyte.hi() at adr+1.
		 */
		void writeMemInt(int adr, int  i)                                           
		{                                                                                   
		  ubyte.set(i);                                                                   
		  eeprom.data[adr] = ubyte.lo();                                                 
		  eeprom.data[adr+1] = ubyte.hi();                                               
		}                                      
		 
		/**
		 * Both narrow the double to float and let fix12 place it in eeprom.data at adr;
		 * startRecord uses only the Intel variant.
		 */
		void writeMemFloatPic(int adr, double number)
		{
			fix12.intelToPic(eeprom.data, adr, (float) number);
		}
		void writeMemFloatIntel(int adr, double number)
		{
			fix12.intelToIntel(eeprom.data, adr, (float) number);
		}
		
		
		/**
		 * Writes exactly max characters, two bytes each through writeMemInt. Longer strings are
		 * cut and shorter ones padded with zeros. Example: "AB" with max 3 fills 6 bytes: 'A',
		 * 'B', then 0.
		 */
		void writeMemString(int adr, String s, int max)
		{
			char[] chars = s.toCharArray();
			int len = s.length();
			for(int i = 0; i < max; ++i)
			{
				if(i < len)
					writeMemInt(adr,  chars[i]);
				else
					writeMemInt(adr,  0);
				adr += 2;
			}
		}
		
		// vrací true pokud vše proběhlo v pořádku
		boolean startRecord()
		{
			textViewCaption2.setText(R.string.new_record);
			// With the default options 7, this gives 23. The flow bit 4 is set and the direct-Kv
			// bit 8 is not, so the valve fields and presetting are written but directKv is not.
			record.options |= OPTIONS_UNICODE; // Synchronizuji s programem
			// Only options, place and description move by shiftStandardSensor; the other fields
			// use fixed addresses.
			writeMemByte(ADR_RECORD_OPTIONS + shiftStandardSensor, 
						 ubyte.set(record.options));
			writeMemString(ADR_RECORD_PLACE + shiftStandardSensor, record.place, 40  );
			writeMemString(ADR_RECORD_DESC + shiftStandardSensor, record.description, 40);
			
			if((record.options & OPTIONS_FLOW ) > 0)
			{
			writeMemString(ADR_RECORD_MANUFACT, record.valve.manufacturerStr,40 );
			writeMemString(ADR_RECORD_VALVE, record.valve.valveFileStr, 40 );
			writeMemFloatIntel(ADR_RECORD_PRESET, record.valve.n);
			}
			
			if((record.options & OPTIONS_DIRECT_KV) > 0)
			{
			writeMemFloatIntel(ADR_RECORD_DIRECT_KV, record.valve.directKv);
			}
			
			writeMemByte(ADR_RECORD_PERIOD, ubyte.set(record.periodSec));
			writeMemByte(ADR_RECORD_PERIOD+1, ubyte.set(record.periodMin));
			writeMemByte(ADR_RECORD_PERIOD+2, ubyte.set(record.periodHour));
			
			// Fills the time and date buffers, whose first three bytes are copied into the header.
			record.dateTimeToBuffers();
			
			writeMemByte(ADR_RECORD_START_TIME, record.bufferTime[0]);
			writeMemByte(ADR_RECORD_START_TIME+1, record.bufferTime[1]);
			writeMemByte(ADR_RECORD_START_TIME+2, record.bufferTime[2]);
			writeMemByte(ADR_RECORD_START_DATE, record.bufferDate[0]);
			writeMemByte(ADR_RECORD_START_DATE+1, record.bufferDate[1]);
			writeMemByte(ADR_RECORD_START_DATE+2, record.bufferDate[2]);
			
			writeMemInt(ADR_RECORD_COUNT, record.count);
			
			// Example: a standard sensor writes 4760 - 4096 = 664 bytes from 4096; other sensors
			// write 580 bytes from 4180.
			if(isStandardSensor)
			writeMemAddr = ADR_RECORD_OPTIONS;
			else
			writeMemAddr = ADR_RECORD_MANUFACT;
			
			if(isStandardSensor)
			writeMemLen = ADR_RECORD_START - ADR_RECORD_OPTIONS;
			else
			writeMemLen = ADR_RECORD_START - ADR_RECORD_MANUFACT;
			
			// Only arms the state machine; the first command goes out once the timer finds a
			// connection.
			state = STATE_IS_RECORDING_NEW;
			
			return true;
		}


		// vrací true pokud vše proběhlo v pořádku
		boolean readRecord()
		{
			// readMemLen stays 0 here; readReply sets it once the device reports how much is
			// stored.
			textViewCaption2.setText(R.string.read_record);
			
			if(isStandardSensor)
			readMemAddr = ADR_RECORD_OPTIONS;
			else
			readMemAddr = ADR_RECORD_MANUFACT;
	
			readMemLen = 0;
			state = STATE_IS_RECORDING;
			return true;
		}

		//***********************************************
		

		
		// **************** Bluetooth ***************************************
		
		/**
		 * bt connect
		 * 
		 */
		
        private void BTConnect()
		{
		           // Launch the DeviceListActivity to see devices and do scan
	            Intent serverIntent = new Intent(
	            		this, 
	            		DeviceListActivity.class);
	            // The chosen address comes back to onActivityResult under REQUEST_CONNECT_DEVICE.
	            startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
        }
		

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Either refusal finishes the activity without calling setResult.
			switch (requestCode) 
			
			{
				case REQUEST_CONNECT_DEVICE:
					// When DeviceListActivity returns with a device to connect
					if (resultCode == Activity.RESULT_OK) {
						// Get the device MAC address
						String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
						// Get the BLuetoothDevice object
						BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
						// Attempt to connect to the device
						bluetooth4000.connect(device);
					}
					else
					{
						// device is not connected
						Toast.makeText(
								this,
								getString(R.string.device_does_not_have_bluetooth_enabled),
								Toast.LENGTH_LONG).show();
						finish(); // app without connection is nonsense
					}
					break;
				case REQUEST_ENABLE_BT:
					// When the request to enable Bluetooth returns
					if (resultCode == Activity.RESULT_OK) {
						// Bluetooth is now enabled, so listen for MBluetooth session
						setupBluetooth();
					} else {
						// user did not enable Bluetooth or an error occured
						Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
						finish();
					}
					break;
			}
		}
		
		/**
		 * Builds the Bluetooth4000 only once and hands it to fix12, so commands go out over it,
		 * then opens the device picker. fix12 already exists here because setupFirst runs in
		 * onCreate.
		 */
		private void setupBluetooth() {
			if(bluetooth4000 == null)
	            // Initialize the MBluetoothService to perform bluetooth connections
	            bluetooth4000 = new Bluetooth4000(this, mHandler);
			
			if(fix12 != null)
				fix12.setBluetooth(bluetooth4000);    
			BTConnect();
    	}
	
		private void setupFirst() {
            // Creates record and fix12 before loadConfig and the flow start, which both use them.
            record = new Record4000(this);
			fix12 = new Fix12();

	        loadConfig(); // Load the configuration from preferences

			// ************ code pro start activity *************************

            if (getIntent().hasExtra("request_code"))
            	requestCode = getIntent().getIntExtra("request_code", 0);

            // distribuce aktivit na požadované funkce podle requestCode
            
            switch(requestCode)
            {
            // Any other or missing request_code leaves state at STATE_INITIAL, so the activity
            // connects but sends nothing.
            case MESSAGE_GO_RECORD_NEW:
            	startRecord();
            	break;
            case MESSAGE_GO_RECORD_READ:
            	readRecord();
            	break;
            }
		}

}
