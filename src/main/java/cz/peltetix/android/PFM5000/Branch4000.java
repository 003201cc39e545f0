/*
 * Holds one branch's valve choice, flows and presettings, and derives its valve resistance rv =
 * 1/Kv through a Valve.
 */
package cz.peltetix.android.PFM5000;

public class Branch4000 {
    public double kv;
    public double rv;
    public String name;
    public String manufacturer;
    public String valveFile;
    public double requestFlow;     // pozadovany prutok
    public double closedPressure;  // tlak na ventilu pri uzavrenych armaturach
    public double initialPresetting;
    public double initialFlow;
    public double presetting;
    public double flow;
    public String lastChange;
    public int state;
    
	public static final String BRANCH_NAME = "branch_name";	    	
	Branch4000() {
		kv = 1.0;
		rv = 1.0;
		name = "";
		manufacturer = "Danfoss";
		valveFile = "MSV-F  DN 15.xml";
		requestFlow = 0;
		closedPressure = 0;
		initialPresetting = 1;
		initialFlow = 0;
		presetting = 1;
		flow = 0;
		lastChange = "";
		state = 0;
	}
	
	/**
	 * Sets the presetting before loading the valve and takes Kv from kvs; a non-positive Kv
	 * becomes 1.0 so that 1/kv stays finite.
	 */
	void calculateKV(Valve valve, double preset) {
		valve.n = preset;
		valve.loadValve();
		kv = valve.kvs;
		if(kv <= 0.0) kv = 1.0;
	}
	
	/**
	 * With no common valve and useMainValve off, rv gets a tiny 1e-5 so the branch adds almost no
	 * resistance; otherwise rv = 1/Kv at the current presetting.
	 */
	void vypocetRVN(Valve valve, boolean withoutCommonValve, boolean useMainValve) {
		if (withoutCommonValve && !useMainValve) rv = 0.00001;
		else {
			calculateKV(valve, presetting);
			rv = 1.0 / kv;
		}
		
	}
	
	/**
	 * Turns the file name into a display name: '#' becomes '"', '_' becomes '/', and if ".xml"
	 * occurs the last four characters are cut, e.g. "MSV-F  DN 15.xml" gives "MSV-F  DN 15". len
	 * stays valid after the replacements because each one swaps a single character for a single
	 * character.
	 */
	String valveName() {
		String str = valveFile;
		int len = str.length();
		str = str.replace("#", "\"").replace("_", "/");
		if (str.indexOf(".xml")>=0)
			return str.substring(0, len-4);
		else
			return str;
	}
	
	/**
	 * Restores the constructor defaults except kv and rv, which keep their current values.
	 */
	void Clear() {
		name = "";
		manufacturer = "Danfoss";
		valveFile = "MSV-F  DN 15.xml";
		requestFlow = 0;
		closedPressure = 0;
		initialPresetting = 1;
		initialFlow = 0;
		presetting = 1;
		flow = 0;
		lastChange = "";
		state = 0;
	}

};
