/*
 * Describes one valve read from an XML asset and turns its presetting into Kv and flow values.
 * loadValve builds the asset path from manufacturerStr and valveFileStr, falling back to renamed
 * paths under ValvesOld. It fills the limits and the koef coefficients from the tags, clamps n
 * with checkN, then runs calculateKv. calculateKv chooses by type how kv, kvs, acko, dp, dp1 and
 * flowNominal come from koef and n. calculateFlow and the string helpers read those results, so n,
 * type, koef and isDirectKv are shared state that callers change before recalculating.
 */
package cz.peltetix.android.PFM5000;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Valve {

	public static final String VALVE = "valve";
	public static final String MANUFACTURER = "manufacturer";
	public static final String VALVE2 = "valve2";
	public static final String MANUFACTURER2 = "manufacturer2";

	public static final String PRESETTING = "presetting";
	public static final String PRESETTING2 = "presetting2";

	public static final String IS_DIRECT_KV = "is_direct_kv";
	public static final String DIRECT_KV = "direct_kv";
	public static final String IS_DIRECT_KV2 = "is_direct_kv2";
	public static final String DIRECT_KV2 = "direct_kv2";
	public static final float DIRECT_KV_DEFAULT = 1.0f;
	public static final double DIRECT_KV_MIN = 0;
	public static final double DIRECT_KV_MAX = 50000;

	/**
	 * Sentinels: calculateFlow returns NOFLOW for negative pressure, and presettingStr gives an
	 * empty string when n is at or below NOSETPRESET.
	 */
	public static final double NOFLOW = -1000;
	public static final double NOSETPRESET = -1000;

// preset
	public static final float PRESETTING_DEFAULT = 1.0f;
// valve
	public static final String VALVE_DEFAULT = "MSV-F  DN 15.xml";
// manufacturer
	public static final String MANUFACTURER_DEFAULT = "Danfoss";
// valve types
	public static final byte COMMON_VALVE = 0;
	public static final byte RANGE_1_2 = 1;
	public static final byte MEASURING_ORIFICE = 2;
	public static final byte SHUT_OFF_VALVE = 3;
	public static final byte VALVE_PLUS_MES_ORF = 4;
	public static final byte BROEN_VALVE = 5;
	public static final byte REGUL_DANFOSS = 6;
	public static final byte TEST_DANFOSS = 7;
	public static final byte DANFOSS_MSV_BD_TYPE  = 8;
	public static final byte DANFOSS_MSV_O_TYPE  = 9;
	public static final byte DIRECT_KV_TYPE  = 10;
	public static final byte COMMON_STEP_025  = 11;
	public static final byte COMMON_STEP_05  = 12;
	public static final byte COMMON_STEP_1  = 13;
	public static final byte FLOW_CON_REGULATOR_VALVE = 16;
	public static final byte VALVE_PLUS_MES_ORF_PRESET = 15;
	public static final byte DANFOSS_ABQM_V2_DPM_16  = 17;
	public static final byte DANFOSS_ABQM_V2_DPM_20  = 18;
	public static final byte DANFOSS_ABQM_V2_DPM_30  = 19;
	public static final byte DANFOSS_ABQM_V2_DPM_60  = 20;

	/**
	 * Length of koef; the tags K01..K16 fill indices 0..15.
	 */
	public static final byte maxKoef = 16;
	public String name;
	public double flowNominal = 1000;
	public double directKv = 1000;
	/**
	 * Presetting position, used as x in the polynomials; loadValve clamps it to [nMin, nMax]
	 * through checkN.
	 */
	public double n = 1;
	public double kv = 1;
	public double kvMax = 1;
	public double kvs = 1;
	public double dp = 0;
	public double dp1 = 1;
	public double nMin = 1;
	public double nMax = 8;
	/**
	 * Segment width: calculateKv uses nDiv and 2*nDiv to pick which coefficient group evaluates n.
	 */
	public double nDiv = 2;
	public String image = "";
	public String valveFileStr = "AB QM  DN 10.xml";
	public String manufacturerStr = "Danfoss";
	public String description = "";
	public int  type =  COMMON_VALVE;
	public double  acko =  1;
	public double[] koef = new double[maxKoef];
	public boolean isDirectKv = false;
	Context context;

	 Valve (Context context)
	{
		this.context = context;
		initValve();
	}

	 /**
	  * loadValve calls this after the file opens, so values from an earlier valve are cleared;
	  * limits a file does not set stay wide (nMax 1000), so checkN then barely clamps n.
	  */
	 void initValve()
	{
		for (int i = 0; i < maxKoef; i++) {
			koef [i] = 0;
		}
		type = 0;
		nMin = 0;
		nMax = 1000;
		nDiv = 1000;
		image = "";
	}
		
	 boolean loadValve()
	{
		boolean ok;
		
		try {
			ok = false;
			// Empty names return false before any field changes.
			if (manufacturerStr.length() == 0) return ok;
			if (valveFileStr.length() == 0) return ok;

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(false);
			XmlPullParser xpp = factory.newPullParser();
			String fileName = "Valves/" + manufacturerStr + "/" + valveFileStr;
			description = manufacturerStr + " " + valveName();
			InputStream ins;
			AssetManager am = context.getAssets();
			// Lookup order, e.g. "Valves/Danfoss/MSV-F  DN 15.xml", then "ValvesOld/Danfoss/MSV-F
			// DN 15.xml" (space runs collapsed), then "ValvesOld/Danfoss/MSV-FDN 15.xml" (first
			// space dropped); if all three fail it returns false with only description changed.
			try {
				ins = am.open(fileName);
			}
			catch (Exception e) {
				try {
					fileName = "ValvesOld/" + manufacturerStr + "/" + valveFileStr;
					fileName = fromOldFileName(fileName);
					ins = am.open(fileName);
				}
				catch (Exception e1) {
					try {
						fileName = fromOldFileName2(fileName);
						ins = am.open(fileName);
					}
					catch (Exception e2) {
						return ok;
					}
				}
			}
			// Opening a file switches direct-Kv mode off, so the loaded characteristic is used.
			isDirectKv = false;
			xpp.setInput(ins, "UTF-16");
			initValve();
			name = valveName();
			description = manufacturerStr + " - " + valveName();
			String tag = "";
			String item = "";
			int eventType = XmlPullParser.START_DOCUMENT;
			// tag keeps the last start tag and is not cleared at end tags; whitespace between
			// elements trims to empty and is skipped. Comma decimals are turned into dots, e.g.
			// "0,25" becomes 0.25; a malformed number throws NumberFormatException, which the
			// catch below does not cover.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					tag = xpp.getName().trim();
					Log.d(this.toString(), "Tag: " + tag);
				}
				else if (eventType == XmlPullParser.TEXT) {
					item = xpp.getText().trim();
					if (item.length() > 0) {
						Log.d(this.toString(), "Parse Text " + item);
						if (tag.equals("Name")) name = item;
						if (tag.equals("Desc")) description = item;
						if (tag.equals("Img")) image = item;
						if (tag.equals("Type")) type = Integer.valueOf(item);
						if (tag.equals("A01")) { item = item.replace(',','.'); nMin = Double.valueOf(item); }
						if (tag.equals("A02")) { item = item.replace(',','.'); nMax = Double.valueOf(item); }
						if (tag.equals("A03")) { item = item.replace(',','.'); nDiv = Double.valueOf(item); }
						if (tag.equals("K01")) { item = item.replace(',','.'); koef[0] = Double.valueOf(item); }
						if (tag.equals("K02")) { item = item.replace(',','.'); koef[1] = Double.valueOf(item);}
						if (tag.equals("K03")) { item = item.replace(',','.'); koef[2] = Double.valueOf(item);}
						if (tag.equals("K04")) { item = item.replace(',','.'); koef[3] = Double.valueOf(item);}
						if (tag.equals("K05")) { item = item.replace(',','.'); koef[4] = Double.valueOf(item);}
						if (tag.equals("K06")) { item = item.replace(',','.'); koef[5] = Double.valueOf(item);}
						if (tag.equals("K07")) { item = item.replace(',','.'); koef[6] = Double.valueOf(item);}
						if (tag.equals("K08")) { item = item.replace(',','.'); koef[7] = Double.valueOf(item);}
						if (tag.equals("K09")) { item = item.replace(',','.'); koef[8] = Double.valueOf(item);}
						if (tag.equals("K10")) { item = item.replace(',','.'); koef[9] = Double.valueOf(item);}
						if (tag.equals("K11")) { item = item.replace(',','.'); koef[10] = Double.valueOf(item);}
						if (tag.equals("K12")) { item = item.replace(',','.'); koef[11] = Double.valueOf(item);}
						if (tag.equals("K13")) { item = item.replace(',','.'); koef[12] = Double.valueOf(item);}
						if (tag.equals("K14")) { item = item.replace(',','.'); koef[13] = Double.valueOf(item);}
						if (tag.equals("K15")) { item = item.replace(',','.'); koef[14] = Double.valueOf(item);}
						if (tag.equals("K16")) { item = item.replace(',','.'); koef[15] = Double.valueOf(item);}
					}
				}
				eventType = xpp.next();
				Log.d(this.toString(), "NEXT " + item);
			}
			ins.close();

			System.out.println("End document");		
			// A direct-Kv type file replaces any Desc text with a fixed description.
			if (type == DIRECT_KV_TYPE) description = "Direct Kv";
			// Clamping first keeps the polynomial evaluated inside the file's range.
			checkN();
			calculateKv();
			ok = true;
		}
		catch (IOException |XmlPullParserException e)
		{
			ok = false;
		}
		return ok;
	}

	// evaluates the 5-term polynomial stored in koef starting at index
	 double polynom5(double x, int index) {
		double y, x1;
		x1 = x; 
		y = 0;
		for (int i = 4; i >= 0; i--) {
			y = y*x1 + koef[i + index];
		}
		return y;
	}

	// evaluates the 4-term polynomial stored in koef starting at index
	 double polynom4(double x, int index) {
		double y, x1;
		x1 = x; 
		y = 0;
		for (int i = 3; i >= 0; i--) {
			y = y*x1 + koef[i + index];
		}
		return y;
	}

	 /**
	  * Piecewise curves use koef[0..4] for n below nDiv, koef[5..9] below 2*nDiv and koef[10..14]
	  * above; with nDiv 2 and n 3, index 5. koef[15] holds a fixed kvs or kv for several types.
	  */
	 void calculateKv() {
		if (isDirectKv) {
			kv = directKv;
			kvs = kv;
		}
		else switch (type) {
			case COMMON_VALVE:
			case DANFOSS_ABQM_V2_DPM_16:
			case DANFOSS_ABQM_V2_DPM_20:
			case DANFOSS_ABQM_V2_DPM_30:
			case DANFOSS_ABQM_V2_DPM_60:
				int index = 10;
				if (n < nDiv*2) index = 5;
				if (n < nDiv) index = 0;
				kv = polynom5(n, index);
				kvs = kv;
				break;
			// kv is left as it was; only kvMax and kvs come from the file.
			case VALVE_PLUS_MES_ORF_PRESET:
				kvMax = koef[14];
				kvs = koef[15];
				break;
			case COMMON_STEP_025:
			case COMMON_STEP_05:
			case COMMON_STEP_1:
				index = 10;
				if (n < nDiv*2) index = 5;
				if (n < nDiv) index = 0;
				kv = polynom5(n, index);
				kvs = kv;
				break;
			case RANGE_1_2:
				kv = n * koef[1] + koef[0];
				kvs = kv;
				break;
			case VALVE_PLUS_MES_ORF:
				index = 10;
				if (n < nDiv*2) index = 5;
				if (n < nDiv) index = 0;
				kv = polynom5(n, index);
				kvs = koef[15];
				break;
			case BROEN_VALVE:
				index = 10;
				if (n < nDiv*2) index = 5;
				if (n < nDiv) index = 0;
				kv = polynom5(n, index);
				kvs = koef[15];
				break;
			case MEASURING_ORIFICE:
				kv = koef[15];
				kvs = kv;
				break;
			case SHUT_OFF_VALVE:
				kv = koef[15];
				kvs = kv;
				break;
			// dp and dp1 are pressure thresholds evaluated at n; calculateFlow and flowMessage
			// compare the pressure against them.
			case REGUL_DANFOSS:
				kv = koef[15];
				kvs = kv;
				dp = polynom5(n, 0);
				dp1 = polynom5(n, 5);
				flowNominal = koef[10];
				break;
			// Two cubic segments split at nDiv; acko uses the group eight places later,
			// koef[8..11] or koef[12..15].
			case DANFOSS_MSV_BD_TYPE:
				index = 4;
				if (n < nDiv) index = 0;
				kv = polynom4(n, index);
				acko = polynom4(n, index + 8);
				kvs = kv;
				break;
			case DANFOSS_MSV_O_TYPE:
				kv = koef[15];
				kvs = kv;
				acko = koef[14];
				break;
			// n is taken directly as kv.
			case DIRECT_KV_TYPE:
				kv = n;
				kvs = kv;
				break;
			case TEST_DANFOSS:
				kv = koef[15];
				kvs = kv;
				break;
			// Unlisted type values leave kv and kvs unchanged.
			default:
				break;
		}
	}

	 /**
	  * Zero pressure gives 0 and negative gives NOFLOW. The default case is sqrt(10*tlak/medium
	  * koef)*kvs; tlak 10000, koef 1, kvs 2 gives sqrt(100000)*2 ≈ 632.5.
	  */
	 double calculateFlow(double tlak, Medium mMedium, Temperature mTemperature, Concentration mConcentration) {
		double flow;
		flow = NOFLOW;
		if (tlak < 0) return flow;
		if (tlak <= 0) return 0;
		if (isDirectKv) flow = Math.sqrt(10*tlak/mMedium.koef(mTemperature, mConcentration)) * kvs; 
		else switch (type) {
			case REGUL_DANFOSS:
				// At or below dp the result stays NOFLOW; above it the flow is n percent of
				// flowNominal scaled by the medium.
				if (tlak > dp) flow = n * 0.01 * flowNominal * mMedium.koefABQM(mTemperature, mConcentration);
				break;
			case DANFOSS_MSV_BD_TYPE:
			case DANFOSS_MSV_O_TYPE:
				// Computes 1000*kvs*(tlak/100000/koef)^acko via exp and log; at tlak 100000 with
				// koef 1 this is 1000*kvs.
				flow = 1000 * kvs * Math.exp(Math.log(tlak / 100000 / mMedium.koef(mTemperature, mConcentration)) * acko);
				break;
			default:
				flow = Math.sqrt(10*tlak/mMedium.koef(mTemperature, mConcentration)) * kvs;
				break;
		}
		return flow;
	}

	boolean flowHasMessage(double tlak) {
		// True only for REGUL_DANFOSS below dp1, the same range where flowMessage returns a
		// resource id.
		return (type == REGUL_DANFOSS) && (tlak < dp1);
	}

	/**
	 * Returns a string resource id, or -1 when there is no message.
	 */
	int flowMessage(double tlak) {
		if (type == REGUL_DANFOSS) {
			if (tlak < dp) return R.string.info_less_80;
			else if (tlak < dp1) return R.string.info_more_80;
		}
		return -1;
	}

	 void checkN() {
		if (n < nMin) n = nMin;
		if (n > nMax) n = nMax;
	 }

	/**
	 * Turns a file name into display text: '#' becomes a quote and '_' becomes '/', and the last
	 * four characters are cut when ".xml" appears anywhere; "MSV-F  DN 15.xml" gives "MSV-F  DN
	 * 15". delka is taken before the replacements, which keep the length.
	 */
	String valveName() {
		String soubor = valveFileStr;
		int delka = soubor.length();
		soubor = soubor.replace("#", "\"").replace("_", "/");
		if (soubor.indexOf(".xml") >= 0) soubor = soubor.substring(0, delka - 4);
		return soubor;
	}

	/**
	 * Returns 2 for DANFOSS_MSV_BD_TYPE and COMMON_STEP_025, 1 for the other listed types, and 0
	 * in direct-Kv mode or for unlisted types.
	 */
	int presettingDM() {
		int dM = 0;
		if (!isDirectKv) {
			switch (type) {
				case COMMON_VALVE: dM = 1; break;
				case DANFOSS_ABQM_V2_DPM_16: dM = 1; break;
				case DANFOSS_ABQM_V2_DPM_20: dM = 1; break;
				case DANFOSS_ABQM_V2_DPM_30: dM = 1; break;
				case DANFOSS_ABQM_V2_DPM_60: dM = 1; break;
				case VALVE_PLUS_MES_ORF: dM = 1; break;
				case BROEN_VALVE: dM = 1; break;
				case VALVE_PLUS_MES_ORF_PRESET: dM = 1; break;
				case DANFOSS_MSV_BD_TYPE: dM = 2; break;
				case COMMON_STEP_05: dM = 1; break;
				case COMMON_STEP_025: dM = 2; break;
			}
		}
		return dM;
	}

	/**
	 * False in direct-Kv mode and for MEASURING_ORIFICE, SHUT_OFF_VALVE, TEST_DANFOSS,
	 * DANFOSS_MSV_O_TYPE, DIRECT_KV_TYPE, FLOW_CON_REGULATOR_VALVE and unknown values.
	 */
	boolean hasPresetting() {
		boolean ret = false;
		if (!isDirectKv) {
			switch (type) {
				case COMMON_VALVE:
					ret = true;
					break;
				case RANGE_1_2:
					ret = true;
					break;
				case VALVE_PLUS_MES_ORF:
					ret = true;
					break;
				case BROEN_VALVE:
					ret = true;
					break;
				case REGUL_DANFOSS:
					ret = true;
					break;
				case DANFOSS_ABQM_V2_DPM_16:
				case DANFOSS_ABQM_V2_DPM_20:
				case DANFOSS_ABQM_V2_DPM_30:
				case DANFOSS_ABQM_V2_DPM_60:
					ret = true;
					break;
				case VALVE_PLUS_MES_ORF_PRESET:
					ret = true;
					break;
				case DANFOSS_MSV_BD_TYPE:
					ret = true;
					break;
				case COMMON_STEP_05:
					ret = true;
					break;
				case COMMON_STEP_025:
					ret = true;
					break;
				case COMMON_STEP_1:
					ret = true;
					break;
			}
		}
		return ret;
	}

	/**
	 * True only for the types whose kv comes from a presetting polynomial curve and not in
	 * direct-Kv mode.
	 */
	boolean hasChartKv() {
		boolean ret = false;
		if (!isDirectKv) {
			switch (type) {
				case COMMON_VALVE:
					ret = true;
					break;
				case DANFOSS_MSV_BD_TYPE:
					ret = true;
					break;
				case COMMON_STEP_05:
					ret = true;
					break;
				case COMMON_STEP_025:
					ret = true;
					break;
				case COMMON_STEP_1:
					ret = true;
					break;
			}
		}
		return ret;
	}

	/**
	 * Recomputes kv first so the text matches the current n. REGUL_DANFOSS returns early, e.g.
	 * "50%", and never gets the Kv suffix. For a common valve with n 2.5, kv and kvs 1.2, extended
	 * gives "2.50 Kv=1.20 Kvs=1.20".
	 */
	String presettingStr(boolean extended) {
		String str = "";
		calculateKv();
		if (isDirectKv) {
			str = String.format("Kv=%3.1f", kv);
		}
		else if (n <= NOSETPRESET) str = "";
		else {
			if (hasPresetting()) {
				switch (type) {
					case RANGE_1_2:
						// Any n other than exactly 1 is shown as Range II.
						if (n == 1) str = "Range I";
						else str = "Range II";
						break;
					case REGUL_DANFOSS:
						str = String.format("%3.0f%%", n);
						return str;
						case COMMON_STEP_1:
							str = String.format("%3.0f", n);
							break;
						case DANFOSS_MSV_BD_TYPE:
						case COMMON_STEP_025:
							str = String.format("%3.2f", n);
							break;
						default:
							str = String.format("%3.2f", n);
							break;
				}
			} else str = context.getString(R.string.no_preset);
			if ((type == DANFOSS_MSV_BD_TYPE) || (type == DANFOSS_MSV_O_TYPE)) {
				if (extended) {
					str = str + String.format(" Kv=%3.2f a=%3.3f", kv, acko);
				}
			} else if (type == VALVE_PLUS_MES_ORF_PRESET) {
				if (extended) {
					str = str + String.format(" Kvs=%3.2f Kvmax=%3.2f", kvs, kvMax);
				}
			} else if (extended) {
				str = str + String.format(" Kv=%3.2f Kvs=%3.2f", kv, kvs);
			}
		}
		return str;
	}

	/**
	 * Direct-Kv mode shows a fixed resource string instead of the loaded description.
	 */
	String descriptionStr() {
		if (isDirectKv) return context.getString(R.string.direct_kv);
		return description;
	}

	// collapses runs of spaces into a single space
	String fromOldFileName(String s) {
		String ret = "";
		int lasti = 0;
		for (int i = 0; i < s.length(); i++) {
			if ((s.charAt(i) != ' ') || (s.charAt(lasti) != ' ')) ret = ret + s.charAt(i);
			lasti = i;
		}
		return ret;
	}

	// drops the first space, keeps everything after it
	String fromOldFileName2(String s) {
		String ret = "";
		boolean firstSpace = false;
		for (int i = 0; i < s.length(); i++) {
			if ((s.charAt(i) != ' ') || firstSpace) ret = ret + s.charAt(i);
			if (s.charAt(i) == ' ') firstSpace = true;
		}
		return ret;
	}

}
