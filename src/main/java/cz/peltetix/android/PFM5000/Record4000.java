/*
 * Holds one recorded measurement session: header data (place, description, start date, count,
 * option bits, sensor serial and valve settings) plus the records array. A session is filled in
 * one of two ways. decodeRecord parses the static eeprom byte image at fixed addresses chosen by
 * the option bits. loadRecord reads back the UTF-16 XML that saveRecord writes into the Records
 * folder under external storage. The pressure, flow and temperature helpers are shared formatters:
 * each record*Str method loads a value into one of them and returns its text in the unit set by
 * the matching set*Unit method.
 */
package cz.peltetix.android.PFM5000;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class Record4000 {
	private static final int ADR_ADR_ZAZN = 0x7F58;
	private static final int ADR_RECORD_END = 0x7f00;
	private static final int ADR_RECORD_START = 0x1298;
	private static final int ADR_RECORD_COUNT = 0x112F;
	private static final int ADR_RECORD_START_DATE = 0x112C;
	private static final int ADR_RECORD_START_TIME = 0x1129;
	private static final int ADR_RECORD_PERIOD = 0x1126;
	private static final int ADR_RECORD_DIRECT_KV = 0x1120;
	private static final int ADR_RECORD_PRESET = 0x111C;
	private static final int ADR_RECORD_VALVE = 0x10B8;
	private static final int ADR_RECORD_MANUFACT = 0x1054;
	private static final int ADR_RECORD_DESC = 0x102C;
	private static final int ADR_RECORD_PLACE = 0x1004;
	private static final int ADR_RECORD_OPTIONS = 0x1000;
	private static final int ADR_VC = 0x0007;
	private static final int MAXRECORDS2 = 3467;
	private static final int MAXRECORDS3 = 2311;
	/**
	 * Bits of the options header byte: two-byte characters in strings, a stored direct Kv, valve
	 * data with computed flow, a temperature per record and a pressure per record.
	 */
	private static final byte OPTIONS_UNICODE = 0x10;
	private static final byte OPTIONS_DIRECT_KV = 0x08;
	private static final byte OPTIONS_FLOW = 0x04;
	private static final byte OPTIONS_TEMPERATURE = 0x02;
	private static final byte OPTIONS_PRESSURE = 0x01;

	public final static String VERSION = "1.0";
	/**
	 * Size of the records array allocated in the constructor; decodeRecord stops after this many
	 * entries.
	 */
	public final static int MAXRECORDS = 3500;
	private static final int HEADER_OPTIONS = 0;
	private static final int HEADER_SEC = 1;
	private static final int HEADER_MIN = 2;
	private static final int HEADER_HOUR = 3;
	private static final int HEADER_DAY = 4;
	private static final int HEADER_MONTH = 5;
	private static final int HEADER_YEAR = 6;
	private static final int HEADER_START_SEC = 7;
	private static final int HEADER_START_MIN = 8;
	private static final int HEADER_START_HOUR = 9;
	private static final int HEADER_START_DAY = 10;
	private static final int HEADER_START_MONTH = 11;
	private static final int HEADER_START_YEAR = 12;
	/**
	 * Filled from the Device and Version tags by loadRecord; saveRecord writes DEVICE and VERSION
	 * instead.
	 */
	String device = "";
	String version = "";
	String place = "";
	String description = "";
	String date = "";
	/**
	 * Latest date seen by loadRecord, starting with the header Date; a Measure without its own
	 * Date gets this value when its Time is read.
	 */
	String lastDate;
	/**
	 * Count from the memory header or the Count tag; saveRecord writes this many entries, while
	 * recordCount holds how many decodeRecord actually filled.
	 */
	int count = 0;
	int recordCount = 0;
	int options = 0x00;
	String sensorSN = "";
	/**
	 * decodeRecord sets isChanged; a successful saveRecord clears both flags.
	 */
	boolean isChanged;
	boolean isNew;
	public int period;
	public int periodHour;
	public int periodMin;
	public int periodSec;
	public int periodTypeHHMMSS;
	public RecordItem4000 record2;
	Ubyte ubyte = new Ubyte();
	/**
	 * Static, so every instance decodes the same memory image; its data must be filled before
	 * decodeRecord runs.
	 */
	static EEprom eeprom = new EEprom();
	public String DEVICE;
	Pressure pressure = null;
	Flow flow = null;
	Temperature temperature = null;
	Valve valve = null;
	Medium medium = null;
	Concentration concentration = null;
	public RecordItem4000[] records;
	byte[] bufferDate;
	byte[] bufferTime;
	Context context;

	/**
	 * Creates every RecordItem4000 up front, so both loaders can assign fields by index without
	 * allocating.
	 */
	Record4000(Context c) {
		context = c;
		pressure = new Pressure(c);
		flow = new Flow(c);
		temperature = new Temperature(c);
		valve = new Valve(c);
		medium = new Medium(c);
		concentration = new Concentration(c);
		records = new RecordItem4000[MAXRECORDS];
		recordCount = 0;
		for (int i = 0; i < MAXRECORDS; i++) {
			records[i] = new RecordItem4000();
		}
		bufferDate = new byte[4];
		bufferTime = new byte[4];
		// The application name is both the storage folder name and the Device tag value.
		DEVICE = c.getString(R.string.app_name);
	}

	/**
	 * Zero-pads to four digits after a hash, e.g. 42 gives #0042.
	 */
	String vcToStr(int vc) {
		return String.format("#%04d", vc);
	}

	/**
	 * Captures the current date and time into the two buffers; the year keeps only its last two
	 * digits and each buffer ends with a zero byte.
	 */
	public void dateTimeToBuffers() {
		Calendar c = new GregorianCalendar();
		c.getTime();
		bufferDate[0] = ubyte.set(c.get(Calendar.DAY_OF_MONTH));
		// Calendar.MONTH counts from 0, so January is stored as 1.
		bufferDate[1] = ubyte.set(c.get(Calendar.MONTH) + 1);
		bufferDate[2] = ubyte.set(c.get(Calendar.YEAR) % 100);
		bufferDate[3] = 0x00;
		bufferTime[0] = ubyte.set(c.get(Calendar.SECOND));
		bufferTime[1] = ubyte.set(c.get(Calendar.MINUTE));
		bufferTime[2] = ubyte.set(c.get(Calendar.HOUR_OF_DAY));
		bufferTime[3] = 0x00;
	}

	/**
	 * Writes the session as indented UTF-16 XML into the Records folder. Any exception returns
	 * false and leaves the flags unchanged, including a missing folder or a count larger than the
	 * records array.
	 */
	boolean saveRecord(String filename) {
		String baseDir = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/" + DEVICE + "/Records/";
		XmlPullParserFactory factory = null;
		try {
			// XmlPullParserFactory
			factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(false);

			// XmlSerializer
			XmlSerializer xs = factory.newSerializer();
			xs.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

			// Create a file where to write the XML file
			File file = new File(baseDir + filename);
			FileOutputStream os = new FileOutputStream(file);
			// The encoding must match the one loadRecord passes to the parser.
			xs.setOutput(os, "UTF-16");

			xs.startDocument("UTF-16", true);
			xs.startTag("", "Record");// Nastartuje blok Record
			xs.startTag("", "Device").text(DEVICE).endTag("", "Device");
			xs.startTag("", "Version").text(VERSION).endTag("", "Version");
			xs.startTag("", "Place").text(place).endTag("", "Place");
			xs.startTag("", "Description").text(description)
					.endTag("", "Description");
			xs.startTag("", "Date").text(date).endTag("", "Date");
			xs.startTag("", "Count").text(Integer.toString(count))
					.endTag("", "Count");
			xs.startTag("", "Manufacturer").text(valve.manufacturerStr)
					.endTag("", "Manufacturer");
			xs.startTag("", "Valve").text(valve.valveFileStr).endTag("", "Valve");
			xs.startTag("", "Presetting").text(Double.toString(valve.n))
					.endTag("", "Presetting");
			// Stored as 1 or 0; loadRecord accepts 1 or true.
			xs.startTag("", "IsDirectKv").text(Integer.toString((valve.isDirectKv) ? 1:0))
					.endTag("", "IsDirectKv");
			xs.startTag("", "DirectKv").text(Double.toString(valve.directKv))
					.endTag("", "DirectKv");
			xs.startTag("", "Options")
					.text(Integer.toString(options)).endTag("", "Options");
			xs.startTag("", "SensorSN").text(sensorSN).endTag("", "SensorSN");
			xs.startTag("", "Records");// Nastartuje blok Records
			// Writes count entries from index 0, not recordCount.
			for (int i = 0; i < count; i++) {
				xs.startTag("", "Measure");// Nastartuje blok Measure
				xs.startTag("", "Date").text(records[i].date).endTag("", "Date");
				xs.startTag("", "Time").text(records[i].time).endTag("", "Time");
				xs.startTag("", "Pressure")
						.text(Double.toString(records[i].pressure))
						.endTag("", "Pressure");
				xs.startTag("", "Flow").text(Double.toString(records[i].flow))
						.endTag("", "Flow");
				xs.startTag("", "Temperature")
						.text(Double.toString(records[i].temperature))
						.endTag("", "Temperature");
				xs.endTag("", "Measure");
			}
			xs.endTag("", "Records");
			xs.endTag("", "Record");
			xs.endDocument();
			// Flags are cleared only after the stream closes, so a failure anywhere above keeps
			// them as they were.
			os.close();
			isChanged = false;
			isNew = false;
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Same folder that saveRecord and loadRecord prefix to their file names.
	 */
	String defaultPath() {
		String baseDir = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/" + DEVICE + "/Records/";
		return baseDir;
	}

	/**
	 * Walks the XML with a pull parser: tag keeps the name of the latest start tag, and each text
	 * event is applied to the field that tag names. tag is not reset at end tags, so whitespace
	 * after an end tag is credited to the previous tag and dropped by the empty-text check. I/O or
	 * parse errors return false and skip reloading the valve.
	 */
	boolean loadRecord(String filename) {
		String baseDir = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/" + DEVICE + "/Records/";
		String s = baseDir + filename;
		XmlPullParserFactory factory = null;
		boolean isRecord = false;
		int d = 0;
		// Index of the current Measure; starts at -1 so the first Measure moves it to 0.
		int i = -1;
		String item;
		String tag = "";
		try {
			// XmlPullParserFactory
			factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(false);

			// XmlPullParser
			XmlPullParser xpp = factory.newPullParser();

			// Open file
			File file = new File(s);

			file.exists();
			FileInputStream is = new FileInputStream(file);
			xpp.setInput(is, "UTF-16");

			while (d != XmlPullParser.END_DOCUMENT) {
				d = xpp.next();
				if (d == XmlPullParser.START_TAG)// Get the tag name
				{
					tag = xpp.getName().trim();
					Log.d(this.toString(), "Tag: " + tag);
				}
				if (d == XmlPullParser.TEXT)// Get tag content
				{
					item = xpp.getText().trim();
					// These two checks come before the empty-text test because the text after
					// Records and Measure start tags is only whitespace, such as the indentation
					// saveRecord writes. That event switches to record mode or advances i.
					if (tag.equals("Records")) {
						isRecord = true;
					} else if (tag.equals("Measure")) {
						i++;
					} else if (item.length() > 0) {
						Log.d(this.toString(), "Parse Text " + item);
						if (!isRecord) {
							if (tag.equals("Device")) {
								device = item;
							} else if (tag.equals("Version")) {
								version = item;
							} else if (tag.equals("Place")) {
								place = item;
							} else if (tag.equals("Description")) {
								description = item;
							} else if (tag.equals("Date")) {
								// The header date also seeds lastDate for the first records.
								date = item;
								lastDate = item;
							} else if (tag.equals("Count")) {
								count = Integer.valueOf(item);
							} else if (tag.equals("Manufacturer")) {
								valve.manufacturerStr = item;
							} else if (tag.equals("Valve")) {
								valve.valveFileStr = item;
							} else if (tag.equals("Presetting")) {
								// Accepts a comma decimal separator, so 1,5 is read as 1.5.
								item = item.replace(',', '.');// Replace comma
																// for separator
																// english
								valve.n = Double.valueOf(item);
							} else if (tag.equals("IsDirectKv")) {
								item = item.replace(',', '.');// Replace comma
																// for separator
																// english
								// Saved as 1/0
								valve.isDirectKv = item.equals("1") || Boolean.valueOf(item);
							} else if (tag.equals("DirectKv")) {
								item = item.replace(',', '.');// Replace comma
																// for separator
																// english
								valve.directKv = Double.valueOf(item);
							} else if (tag.equals("Options")) {
								options = Integer.valueOf(item);
							} else if (tag.equals("SensorSN")) {
								sensorSN = item;
							}
						} else {
							// Time takes lastDate, so a Measure without a Date inherits the
							// previous date; saveRecord writes Date before Time, so both give the
							// same value when Date is present.
							if (tag.equals("Time")) {
								records[i].time = item;
								records[i].date=lastDate;
							} else if (tag.equals("Date")) {
								records[i].date = item;
								lastDate = item;
							} else if (tag.equals("Pressure")) {
								item = item.replace(',', '.');// Replace comma
																// for separator
																// english
								records[i].pressure = Double.valueOf(item);
							} else if (tag.equals("Flow")) {
								item = item.replace(',', '.');// Replace comma
																// for separator
																// english
								records[i].flow = Double.valueOf(item);
							} else if (tag.equals("Temperature")) {
								item = item.replace(',', '.');// Replace comma
																// for separator
																// english
								records[i].temperature = Double.valueOf(item);
							}
						}
					}
				}
			}
			is.close();
			System.out.println("End document");
		} catch (IOException e) {
			return false;
		} catch (XmlPullParserException e) {
			return false;
		}
		// Loads the valve named by the Valve tag, only after a parse without I/O or XML errors.
		valve.loadValve();
		return true;
	}

	/**
	 * Overwrites the shared helper's value, then formats it in that helper's current unit; the
	 * flow and temperature variants work the same way.
	 */
	String recordPressureStr(int rec) {
		pressure.value = records[rec].pressure;
		return pressure.valueStr();
	}

	String recordFlowStr(int rec) {
		flow.value = records[rec].flow;
		return flow.valueStr();
	}

	String recordTemperatureStr(int rec) {
		temperature.value = records[rec].temperature;
		return temperature.valueStr();
	}

	/**
	 * Sets the unit index of the shared pressure helper that recordPressureStr formats with.
	 */
	public void setPressureUnit(int x) {
		pressure.unitIndex = x;
	}

	public void setFlowUnit(int x) {
		flow.unitIndex = x;
	}

	public void setTemperatureUnit(int x) {
		temperature.unitIndex = x;
	}

	public String pressureCaptionStr(String caption) {
		return pressure.captionStr(caption);
	}

	public String flowCaptionStr(String caption) {
		return (flow.captionStr(caption));
	}

	public String temperatureCaptionStr(String caption) {
		return (temperature.captionStr(caption));
	}

	public String periodStr() {
		return Integer.toString(period);
	}

	public String countStr() {
		return Integer.toString(count);
	}

	/**
	 * Parses header fields, then records from ADR_RECORD_START until the image ends or MAXRECORDS
	 * entries are filled. recordCount receives the number decoded, while count keeps the header
	 * value. Returns true when it finishes.
	 */
	boolean decodeRecord(boolean isStandardSensor) {
		int rcount = 0;
		int adr = ADR_RECORD_START;
		boolean isUni;
		// Header of a non-standard sensor is shifted
		int x = (isStandardSensor) ? 0 : 400;
		int day;
		int lastDay = 0;
		int month;
		int year;
		
		options = readMemByte(ADR_RECORD_OPTIONS + x);
		// An options byte of zero is treated as pressure only.
		if (options == 0) {
			options = 0x01;
		}
		isUni = (options & OPTIONS_UNICODE) > 0;
		place = readMemString(ADR_RECORD_PLACE + x, 40, isUni);
		description = readMemString(ADR_RECORD_DESC + x, 40, isUni);
		// Start date bytes are day, month and two-digit year. The year becomes 2000 plus that
		// value, and a day outside 1..31 becomes 1; month is not checked.
		day = ubyte.seti(readMemByte(ADR_RECORD_START_DATE));
		month = ubyte.seti(readMemByte(ADR_RECORD_START_DATE + 1));
		year = ubyte.seti(readMemByte(ADR_RECORD_START_DATE + 2)) + 2000;
		if (day < 1 || day > 31) {
			day = 1;
		}
		date = String.format("%d.%d.%d", day, month, year);
		count = readMemInt(ADR_RECORD_COUNT); // Number of record saved
		int vc = readMemInt(ADR_VC); // Sensor serial number
		sensorSN = vcToStr(vc);
		// Valve strings are read and the valve is loaded before the presetting. The presetting
		// uses Intel float order, unlike the PIC order of the other floats, and Kv is then
		// recalculated.
		if ((options & OPTIONS_FLOW) > 0) {
			valve.manufacturerStr = readMemString(ADR_RECORD_MANUFACT, 40,
					isUni);
			valve.valveFileStr = readMemString(ADR_RECORD_VALVE, 40, isUni);
			valve.loadValve();
			// Kv is computed again for the recorded presetting.
			valve.n = readMemFloatIntel(ADR_RECORD_PRESET);
			valve.calculateKv();
		}
		// Runs after the flow block, so with both bits set the direct Kv is applied last.
		if ((options & OPTIONS_DIRECT_KV) > 0) {
			valve.isDirectKv = true;
			valve.directKv = readMemFloatPic(ADR_RECORD_DIRECT_KV);
			valve.calculateKv();
		}
		// Each record starts with second, minute, hour and day, followed by the measured values
		do {
			// Layout: second, minute, hour, day, then a 4-byte PIC float pressure if its bit is
			// set and a 4-byte temperature if its bit is set. Options 0x03 gives 12 bytes per
			// record; 0x01 gives 8.
			int sec = ubyte.seti(eeprom.data[adr]);
			int min = ubyte.seti(eeprom.data[adr + 1]);
			int hour = ubyte.seti(eeprom.data[adr + 2]);
			// Out-of-range time bytes are shown as 0.
			if (sec >= 60) {
				sec = 0;
			}
			if (min >= 60) {
				min = 0;
			}
			if (hour >= 24) {
				hour = 0;
			}
			records[rcount].time = String.format("%d:%02d:%02d", hour, min, sec);
			day = ubyte.seti(eeprom.data[adr + 3]);
			// Change month, next year
			if ((day < lastDay) && (++month > 12)) {
				month = 1;
				year++;
			}
			lastDay = day;
			records[rcount].date=String.format("%d.%d.%d", day, month, year);
			adr += 4;
			if ((options & OPTIONS_PRESSURE) > 0) {
				records[rcount].pressure = readMemFloatPic(adr);
				if ((options & OPTIONS_FLOW) > 0) {
					// Flow is computed from the recorded pressure through the valve, medium,
					// temperature and concentration helpers; no flow bytes are read from memory.
					records[rcount].flow = valve.calculateFlow(
							records[rcount].pressure, medium, temperature,
							concentration);
				} else {
					records[rcount].flow = 0;
				}
				adr += 4;
			} else {
				records[rcount].pressure = 0;
			}
			if ((options & OPTIONS_TEMPERATURE) > 0) {
				records[rcount].temperature = readMemFloatPic(adr);
				adr += 4;
			} else {
				// -1000 marks a missing temperature.
				records[rcount].temperature = -1000.0; // no temperature measured
			}
			// Stops when the array is full, even if memory remains.
			if ((++rcount >= MAXRECORDS)) {
				break;
			}
		} while (adr < eeprom.length);
		isChanged = true;
		recordCount = rcount;
		return true;
	}

	byte readMemByte(int adr) {
		return eeprom.data[adr];
	}

	/**
	 * Low byte at adr, high byte at adr+1, the order readMemInt reads back.
	 */
	void writeMemInt(int adr, int i) { // write 2-byte integer
		ubyte.set(i);
		eeprom.data[adr] = ubyte.lo();
		eeprom.data[adr + 1] = ubyte.hi();
	}

	int readMemInt(int adr) { // read 2-byte integer
		int ret;
		ubyte.set(eeprom.data[adr + 1]);
		ret = ubyte.integer() << 8;
		ubyte.set(eeprom.data[adr]);
		ret += ubyte.integer();
		return ret;
	}

	/**
	 * Same low-then-high byte order, giving one UTF-16 code unit for readMemString.
	 */
	char readMemChar(int adr) { // read unicode character
		char ret = (char) (ubyte.seti(eeprom.data[adr + 1]) << 8);
		ret += ubyte.seti(eeprom.data[adr]);
		return ret;
	}

	double readMemFloatPic(int adr) { // Read float from MCU (PIC
										// format)
		return picToIntel(eeprom.data, adr);
	}

	double readMemFloatIntel(int adr) { // Read float from MCU (Intel format)
		return intelToIntel(eeprom.data, adr);
	}

	/**
	 * Rebuilds an IEEE single from the PIC layout, where byte 0 holds the exponent and bit 7 of
	 * byte 1 the sign. The new first byte is the sign plus the exponent's upper seven bits; the
	 * second is the exponent's low bit plus the other seven bits. ByteBuffer reads big-endian, so
	 * 7F 00 00 00 becomes 3F 80 00 00, which is 1.0.
	 */
	public float picToIntel(byte[] buffer, int pos) {
		byte[] bytes = new byte[4];
		int[] intel = new int[4];
		float value;
		ByteBuffer byteBuf = ByteBuffer.allocate(16);
		intel[0] = (ubyte.seti(buffer[pos + 1]) & 0x80)
				+ (ubyte.seti(buffer[pos + 0]) >> 1);
		intel[1] = ((ubyte.seti(buffer[pos + 0]) & 0x01) * 128)
				+ (ubyte.seti(buffer[pos + 1]) & 0x7F);
		intel[2] = ubyte.seti(buffer[pos + 2]);
		intel[3] = ubyte.seti(buffer[pos + 3]);
		for (int i = 0; i < 4; i++) {
			bytes[i] = ubyte.set(intel[i]);
		}
		byteBuf.put(bytes);
		value = byteBuf.getFloat(0);
		return value;
	}

	/**
	 * Reverses the four bytes so the low-first value in memory reads as big-endian, e.g. 00 00 80
	 * 3F gives 1.0.
	 */
	public float intelToIntel(byte[] buffer, int pos) {
		byte[] bytes = new byte[4];
		float value;
		ByteBuffer byteBuf = ByteBuffer.allocate(16);
		for (int i = 0; i < 4; i++) {
			bytes[i] = buffer[pos + 3 - i];
		}
		byteBuf.put(bytes);
		value = byteBuf.getFloat(0);
		return value;
	}

	String readMemString(int adr, int max, boolean isUnicode) { // Read string
																// from memory
																// (Ascii or
																// unicode)
		String ret = "";
		char ch;
		// In Unicode mode max counts bytes, so a 40-byte field yields at most 20 characters; both
		// modes stop at the first zero.
		if (isUnicode) {
			for (int i = 0; i < (max / 2); i++) {
				ch = readMemChar(adr);
				if (ch > 0x00) {
					ret += ch;
				} else {
					break;
				}
				adr += 2;
			}
		} else {
			for (int i = 0; i < max; i++) {
				ch = (char) ubyte.seti(readMemByte(adr));
				if (ch > 0x00) {
					ret += ch;
				} else {
					break;
				}
				adr++;
			}
		}
		return ret;
	}

}
