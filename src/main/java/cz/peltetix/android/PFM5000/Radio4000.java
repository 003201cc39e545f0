/*
 * Holds the latest readings from a measuring device and the objects that compute pressure,
 * temperature, flow, medium, concentration and two valves. Each "2" method targets the second
 * valve or the second requested flow. decodeBuffer parses a received byte frame into pressure,
 * temperature, battery, name, address and calibration date, converting device floats with
 * picToIntel. calculateFlow or calculateFlow2 then computes flow from the decoded pressure. Both
 * write the single flow object, so the percentage methods compare whichever flow was calculated
 * last against a requested flow. The timeout helpers map router and hop counts to fixed values.
 */
package cz.peltetix.android.PFM5000;

import android.content.Context;
import android.util.Log;

import java.nio.ByteBuffer;

public class Radio4000 
{
	/**
	 * Bit 5 (0x20) of deviceStatus; when it is set, decodeBuffer marks temperature as not measured
	 * and leaves temperature.value unchanged.
	 */
	public final static byte TEMP_DICONNECTED = 32;	// status bit: temperature sensor disconnected
	
	/**
	 * Filled from the first frame byte as a signed value, so a byte above 127 reads negative; the
	 * bit test against TEMP_DICONNECTED still works.
	 */
	public int deviceStatus = 0;
	public int deviceVC = 0;
	public int deviceBattery = 0;
	public int converterBattery = 0;
	public int deviceSoftVer = 0;
	public int deviceRecordsMem = 0;
	public String deviceName = "NO DEVICE";
	/**
	 * Stays at this default until decodeBuffer parses a valid day and month, after which it is a
	 * date string or "Unknown".
	 */
	public String deviceCalibrationDateExpired = "1.1.2011";

	private Pressure pressure = null;
	private Temperature temperature = null; 
	private Flow flow = null;
	/**
	 * Target flows for the percentage methods: requestedFlow pairs with flowValueProc and
	 * flowValueProcStr, requestedFlow2 with their "2" variants.
	 */
	private Flow requestedFlow = null;
	private Flow requestedFlow2 = null;
	private Medium medium = null;
	private Concentration concentration = null;
	private Valve valve = null;
	private Valve valve2 = null;

	public String infoStr = "";

	/**
	 * Shared byte/int converter used by picToIntel; picToIntel2 uses naInt and naByte instead.
	 */
	public Ubyte ubyte = new Ubyte();
	private Context context;

	/**
	 * Every helper object is created here, so the accessors can use them without null checks.
	 */
	Radio4000(Context c)
	{
		context = c;
		pressure = new Pressure(c);
		temperature = new Temperature(c);
		flow = new Flow(c);
		requestedFlow = new Flow(c);
		requestedFlow2 = new Flow(c);
		valve = new Valve(c);
		valve2 = new Valve(c);
		medium = new Medium(c);
		concentration = new Concentration(c);
	}
	
	public void loadValve()
	{
		valve.loadValve();
	}
	
	void setContext(Context c)
	{
		// Only deviceInfoStr uses this context; the helper objects keep the context given to the
		// constructor.
		context = c;
	}
	
	public double pressureValue()
	{
		return pressure.value;
	}

	public String pressureValueStr()
	{
		return pressure.valueStr();
	}
	
	public String pressureCaptionStr(String unit)
	{
		return pressure.captionStr(unit);
	}
	
	public String pressureCaptionStr()
	{
		return pressure.captionStr();
	}

	public void setPressureUnit(int unit)
	{
		pressure.unitIndex = unit;
	}
	
	public int PressureUnit()
	{
		return pressure.unitIndex;
	}
	
	public double temperatureValue()
	{
		return temperature.value;
	}
		
	public void setTemperatureValue(double v)
	{
		temperature.value = v;
	}
	
	public String temperatureValueStr()
	{
		return temperature.valueStr();
	}
	
	public String temperatureCaptionStr(String unit)
	{
		return temperature.captionStr(unit);
	}
	
	public String temperatureCaptionStr()
	{
		return temperature.captionStrMeasure();
	}

	public void setTemperatureUnit(int unit)
	{
		temperature.unitIndex = unit;
	}
	
	public int TemperatureUnit()
	{
		return temperature.unitIndex;
	}
	
	public double flowValue()
	{
		return flow.value;
	}
	
	public String flowValueStr()
	{
		return flow.valueStr();
	}
	
	public String flowValueProcStr()
	{
		// Dashes are returned for negative or oversized flow, and for a zero, negative or
		// oversized request, which also avoids dividing by zero. Example: flow 45 and request 60
		// give "75.0%".
		if(flow.value < 0 || flow.value > 10000000 || requestedFlow.value <= 0 || requestedFlow.value > 10000000)
			return "-----";
		
		return String.format("%1.1f%%", (flow.value / requestedFlow.value * 100.0));
	}
	
	public String flowValueProcStr2()
	{
		if(flow.value < 0 || flow.value > 10000000 || requestedFlow2.value <= 0 || requestedFlow2.value > 10000000)
			return "-----";
		
		return String.format("%1.1f%%", (flow.value / requestedFlow2.value * 100.0));
	}
	
	public int flowValueProc()
	{
		// Integer form clamps instead of showing dashes: oversized flow gives 100 even without a
		// valid request. The result is truncated and can exceed 100, e.g. 59.9/60 gives 99 and
		// 90/60 gives 150.
		if(flow.value < 0)
			return 0;
		else if(flow.value > 10000000)
			return 100;
		else 
			if(requestedFlow.value <= 0 || requestedFlow.value > 10000000)
				return 0;
		
		return (int)(flow.value / requestedFlow.value * 100.0);
	}
	
	public int flowValueProc2()
	{
		// Same rules as flowValueProc, measured against requestedFlow2.
		if(flow.value < 0)
			return 0;
		else if(flow.value > 10000000)
			return 100;
		else 
			if(requestedFlow2.value <= 0 || requestedFlow2.value > 10000000)
				return 0;
		
		return (int)(flow.value / requestedFlow2.value * 100.0);
	}

	public String flowCaptionStr(String unit)
	{
		return flow.captionStr(unit);
	}
	
	public String flowCaptionStr()
	{
		return flow.captionStr();
	}

	public void setFlowUnit(int unit)
	{
		flow.unitIndex = unit;
	}
	
	public int FlowUnit()
	{
		return flow.unitIndex;
	}
	
	public String valveDescriptionStr()
	{
		return valve.descriptionStr();
	}
	
	public String valveDescriptionStr2()
	{
		return valve2.descriptionStr();
	}
	
	public String presettingStr()
	{
		return valve.presettingStr(true);
	}
	
	public String presettingStr2()
	{
		return valve2.presettingStr(true);
	}
	
	public double presettingValue()
	{
		return valve.n;
	}
	
	public double presettingValue2()
	{
		return valve2.n;
	}
	
	public double minPresettingValue()
	{
		return valve.nMin;
	}
	
	public double minPresettingValue2()
	{
		return valve2.nMin;
	}
	
	public double maxPresettingValue()
	{
		return valve.nMax;
	}
	
	public double maxPresettingValue2()
	{
		return valve2.nMax;
	}
	
	public void setPresettingValue(double v)
	{
		valve.n = v;
	}
	
	public void setPresettingValue2(double v)
	{
		valve2.n = v;
	}
	
	public double directKv()
	{
		return valve.directKv;
	}
	
	public double directKv2()
	{
		return valve2.directKv;
	}
	
	public void setDirectKv(double v)
	{
		// kv is set too, so it holds the entered value until the valve next recalculates it.
		valve.directKv = v;
		valve.kv = v;
	}
	
	public void setDirectKv2(double v)
	{
		valve2.directKv = v;
		valve2.kv = v;
	}
	
	public void setIsDirectKv(boolean v)
	{
		valve.isDirectKv = v;
	}
	
	public void setIsDirectKv2(boolean v)
	{
		valve2.isDirectKv = v;
	}
	
	public boolean isDirectKv()
	{
		return valve.isDirectKv;
	}
	
	public boolean isDirectKv2()
	{
		return valve2.isDirectKv;
	}
	
	public String manufacturerStr()
	{
		return valve.manufacturerStr;
	}
	
	public String manufacturerStr2()
	{
		return valve2.manufacturerStr;
	}
	
	public void setManufacturerAndValve(String m, String v)
	{
		// Both names are stored before loadValve runs, so the valve reloads with the new
		// manufacturer and file pair.
		valve.manufacturerStr = m;
		valve.valveFileStr = v;
		valve.loadValve();
	}
	
	public void setManufacturerAndValve2(String m, String v)
	{
		valve2.manufacturerStr = m;
		valve2.valveFileStr = v;
		valve2.loadValve();
	}
	
	public String valveName()
	{
		return valve.valveName();
	}
	
	public String valveName2()
	{
		return valve2.valveName();
	}
	
	public String valveFileStr()
	{
		return valve.valveFileStr;
	}
	
	public String valveFileStr2()
	{
		return valve2.valveFileStr;
	}
	
	public String mediumStr()
	{	
		return medium.str(concentration);
	}

	public int mediumIndex()
	{
		return medium.unitIndex;
	}
	
	public void setMediumIndex(int v)
	{
		medium.unitIndex = v;
	}
	
	public double concentrationValue()
	{
		return concentration.value;
	}
	
	public void setConcentrationValue(double v)
	{
		concentration.value = v;
	}
	
	public void calculateFlow()
	{
		// Kv is recalculated first so the flow reflects the valve's current settings; the result
		// overwrites the flow shared with calculateFlow2.
		valve.calculateKv();
		flow.value = valve.calculateFlow(pressure.value, medium, temperature, concentration);
	}
	
	public void calculateFlow2()
	{
		valve2.calculateKv();
		// Writes the same flow object as calculateFlow, so the last call decides what the flow
		// accessors return.
		flow.value = valve2.calculateFlow(pressure.value, medium, temperature, concentration);
	}
		
	public String deviceInfoStr()
	{		
		// buffer for infoStr
	    infoStr = String.format("%s %s %s:%d %s:%d%%, %s:%s",
	    		context.getString(R.string.title_connected_to), deviceName,
	    		context.getString(R.string.address), deviceVC,
	    		context.getString(R.string.power), deviceBattery,
	    		context.getString(R.string.calibration), deviceCalibrationDateExpired);
			   
	    // Result is kept in infoStr as well as returned, e.g. "<connected> NAME <address>:4660
	    // <power>:80%, <calibration>:1.1.2011".
	    return infoStr;
	}
	
	private byte naByte(int p) {
		// Keeps the low 8 bits and maps them to the matching signed byte, e.g. 200 gives -56 and
		// 0x1C8 gives -56.
		p = p & 0xff;
		return (p < 127) ? (byte)p : (byte)(p - 256);
	}
	
	private int naInt(byte p) {
		// Maps a signed byte to 0..255, e.g. -56 gives 200.
		return (p < 0) ? p + 256 : p;
	}
		
	// Converts a PIC (Microchip) float to an IEEE 754 float
	public float picToIntel(byte[] buffer, int pos)
	{
		// The PIC exponent byte moves its top 7 bits into IEEE byte 0 behind the sign from PIC
		// byte 1 bit 7. Its lowest bit becomes bit 7 of IEEE byte 1. ByteBuffer reads big-endian,
		// so byte4[0] is the most significant byte. Example: 7F 00 00 00 gives 3F 80 00 00, which
		// is 1.0. Needs pos+3 inside the buffer.
		byte[] byte4 = new byte[4];
		int[]i4 = new int[4];
		ByteBuffer byteBuf = ByteBuffer.allocate(4);
		// pic
		// eeeeeeee smmmmmmm mmmmmmmm mmmmmmmm
		// ieee
		// seeeeeee emmmmmmm mmmmmmmm mmmmmmmm
				
		i4[0] = (ubyte.seti(buffer[pos + 1]) & 0x80) + (ubyte.seti(buffer[pos + 0]) >> 1);
		i4[1] = ((ubyte.seti(buffer[pos + 0]) & 1) * 0x80) + (ubyte.seti(buffer[pos + 1]) & 0x7F);
		i4[2] = ubyte.seti(buffer[pos + 2]);
		i4[3] = ubyte.seti(buffer[pos + 3]);

		for (int i = 0; i < 4; i++) byte4[i] = ubyte.set(i4[i]);
		
		byteBuf.put(byte4);
		return byteBuf.getFloat(0);
	}
	
	/**
	 * Same conversion as picToIntel, using naInt and naByte for the byte handling.
	 */
	public float picToIntel2(byte[] buffer, int pos)
	{
		byte[] byte4 = new byte[4];
		int[]i4 = new int[4];
		ByteBuffer byteBuf = ByteBuffer.allocate(4);
		// pic
		// eeeeeeee smmmmmmm mmmmmmmm mmmmmmmm
		// ieee
		// seeeeeee emmmmmmm mmmmmmmm mmmmmmmm
				
		i4[0] = (naInt(buffer[pos + 1]) & 0x80) + (naInt(buffer[pos + 0]) >> 1);
		i4[1] = ((naInt(buffer[pos + 0]) & 1) * 0x80) + (naInt(buffer[pos + 1]) & 0x7F);
		i4[2] = naInt(buffer[pos + 2]);
		i4[3] = naInt(buffer[pos + 3]);

		for (int i = 0; i < 4; i++) byte4[i] = naByte(i4[i]);
		
		byteBuf.put(byte4);
		return byteBuf.getFloat(0);
	}
		
	/**
	 * Frame layout: status at 0, pressure at 1-4, temperature at 5-8, then battery, version and
	 * record memory at 9-11, name at 12-43, address at 44-45 and year, month and day at 46-48.
	 * converterBattery is read from index 127, so the buffer needs at least 128 bytes or an
	 * ArrayIndexOutOfBoundsException is thrown. Returns true on every path that completes.
	 */
	public boolean decodeBuffer(byte[] bufferIn)
	{
		Log.d(this.toString(),"decodeBuffer");
		int j;
		
	  	int i = 0;

	    deviceStatus = bufferIn[i++];
	  	
	  	pressure.value = picToIntel(bufferIn, i); i += 4;//float
	  	
	  	temperature.isMeasured = ((deviceStatus & TEMP_DICONNECTED) == 0);
	  	// The index advances four bytes either way, so the fields after temperature keep their
	  	// fixed positions.
	  	if(temperature.isMeasured) 
	  	{
	  		temperature.value = picToIntel(bufferIn, i); i += 4; //float
	  	}
	  	else i += 4;
	  	
	  	// Read as signed bytes, so values above 127 appear negative.
	  	deviceBattery = bufferIn[i++];// byte;
	  	converterBattery = bufferIn[127];// byte;
	
	  	deviceSoftVer = bufferIn[i++]; // byte;
	  	deviceRecordsMem = bufferIn[i++]; // byte;
	  	
	  	//text
	  	deviceName = "";
	  	// The index 12 equals i at this point. Copying stops at the first byte below 13, which
	  	// includes any negative byte, or after 32 bytes.
	  	for(j=0; j < 32; j++)
	  	{
	  		if(bufferIn[12 + j] < 13) break;
	  		else deviceName +=(char)bufferIn[12 + j];
	  	}
	  	deviceName = deviceName.trim();
	  	// Skips the full 32-byte field whatever length the name had.
	  	i += 32;
	  	
	  	// Little-endian 16-bit value: bytes 0x34, 0x12 give 0x1234 = 4660.
	  	deviceVC = naInt(bufferIn[i++]);
	  	deviceVC += naInt(bufferIn[i++]) << 8;
	  	
	  	// The stored year byte is an offset: byte b yields year 2001 + b in the formatted string.
	  	int rok = naInt(bufferIn[i++]) + 1;
	  	int mesic = naInt(bufferIn[i++]);
	  	int den = naInt(bufferIn[i++]);
	  	if(mesic == 2 && den == 29) den = 28;// 29 February is shown as 28 February
	  	// Only ranges are checked, so a day such as 31 in a 30-day month is still formatted.
	  	if(den >= 1 && den <= 31 && mesic >= 1 && mesic <= 12) 
	  		deviceCalibrationDateExpired = String.format("%d.%d.%d", den, mesic, rok + 2000);
	  	else deviceCalibrationDateExpired = "Unknown";
	  		  	
		return true;
	}
	
	public boolean valveFlowHasMessage()
	{
		// Uses the pressure from the most recent decodeBuffer.
		return valve.flowHasMessage(pressure.value);
	}
    
	public boolean valveFlowHasMessage2()
	{
		return valve2.flowHasMessage(pressure.value);
	}
    	
	public int valveFlowMessage()
	{
		return valve.flowMessage(pressure.value);
	}

	public int valveFlowMessage2()
	{
		return valve2.flowMessage(pressure.value);
	}
		
	public double requestedFlowValue()
	{
		return requestedFlow.value;
	}
	
	public double requestedFlowValue2()
	{
		return requestedFlow2.value;
	}
	
	public void setRequestedFlowValue(double v)
	{
		requestedFlow.value = v;
	}
	
	public void setRequestedFlowValue2(double v)
	{
		requestedFlow2.value = v;
	}
		
	public boolean valveHasPresetting()
	{
		return valve.hasPresetting();
	}
	
	public boolean valveHasPresetting2()
	{
		return valve2.hasPresetting();
	}
	
	public int timeOutRouters(int numbersOfRouters)
	{
		// Router counts outside 0-3 keep 2200; e.g. 2 routers give 5020 and 5 routers give 2200.
		int timeOut = 2200;
		switch(numbersOfRouters)
		{
			case 0: timeOut = 2020; break;
			case 1: timeOut = 3020; break;
			case 2: timeOut = 5020; break;
			case 3: timeOut = 7020; break;
		}
		return timeOut;
	}
	
	public int timeOutSignals(int numbersOfRouters, int numbersOfHops)
	{
		// Any router count outside 0-3, and any hop count not listed for its router count, yields
		// 4000. Examples: 1 router with 4 hops gives 2500; 2 routers with 3 hops give 4000.
		int timeOut = 4000;
		
		switch(numbersOfRouters)
		{
			case 0: 
			{
				switch(numbersOfHops)
				{					
					case 0: timeOut = 1000; break;
					case 4: timeOut = 1200; break;
					default: timeOut = 4000; break;//not defined
				}
			}
			break;
	
			case 1: 
			{
				switch(numbersOfHops)
				{					
					case 0: timeOut = 1000; break;
					case 1: timeOut = 1200; break;
					case 4: timeOut = 2500; break;
					default: timeOut = 4000; break;//not defined
				}
			}
			break;
	
			case 2: 
			{
				switch(numbersOfHops)
				{					
					case 0: timeOut = 1000; break;
					case 1: timeOut = 1200; break;
					case 2: timeOut = 2500; break;
					case 4: timeOut = 2500; break;
					default: timeOut = 4000; break;//not defined
				}
			}
			break;
	
			case 3: 
			{
				switch(numbersOfHops)
				{					
					case 0: timeOut = 1000; break;
					case 1: timeOut = 1200; break;
					case 2: timeOut = 2500; break;
					case 3: timeOut = 2500; break;
					case 4: timeOut = 4000; break;
					default: timeOut = 4000; break;//not defined
				}
			}
			break;
		}
		return timeOut;
	}

}
