/*
 * Holds a percentage value, with a context for its localized caption. valueStr formats with
 * "%2.0f", so 25.4 shows as "25" and 5 as " 5". fromStr parses with Double.valueOf, stores the
 * result in value and throws NumberFormatException on bad text.
 */
package cz.peltetix.android.PFM5000;

import android.content.Context;

public class Concentration {

    public static final double MIN = 0.0;
    public static final double MAX = 80.0;
    public double value = 0.0;
    private Context context = null;

    public static final String CONCENTRATION = "concentration";
    public static final String CONCENTRATION_DEFAULT = "25";
 
    
    Concentration(Context context) {
    	this.context = context;
    }
    String valueStr() {
		String ret = "";
		ret = String.format("%2.0f", value);
		return ret;
	}

	String captionStr(String caption) {
		String ret = caption;
    	ret += " [%]";
		return ret;
	}

	String captionStr() {
		String ret = context.getString(R.string.concentration);
    	ret += " [%]";
		return ret;
	}	
	
	double fromStr(String text){
		value = Double.valueOf(text);
		return value;
	}	
}
