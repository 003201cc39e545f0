/*
 * Holds one pressure in pascals and converts it for display: unitIndex picks a unit, unitKoef
 * scales pascals into it, unitDm picks the decimals, and valueStr formats the scaled value or
 * returns OUTOFRANGE outside MINPRESS..MAXPRESS. valueFromStr and fromStr do the reverse, dividing
 * parsed text by the same factor and storing pascals in value.
 */
package cz.peltetix.android.PFM5000;

import android.content.Context;

public class Pressure {

	public static final String PRESSURE_UNIT = "pressure_unit";
	public static final String PRESSURE_UNIT_DEFAULT = "2";
	public int unitIndex;
	/**
	 * Held in pascals (unit index 0, factor 1.0); the unit only affects conversion in and out.
	 */
	public double value;
	public static final double MAXPRESS = 2200000;
	public static final double MINPRESS = -200000;

	public static final String OUTOFRANGE = "-----";


	Context context;

	Pressure(Context context) {
		this.unitIndex = 0;
		this.value = 0.0;
		this.context = context;
	}

	String unitStr() {
		String ret = null;
		switch (this.unitIndex) {
			case 0: ret = "Pa"; break;
			case 1: ret = "hPa"; break;
			case 2: ret = "kPa"; break;
			case 3: ret = "MPa"; break;
			case 4: ret = "mbar"; break;
			case 5: ret = "bar"; break;
			case 6: ret = "psi"; break;
			case 7: ret = "at"; break;
            case 8: ret = "mWs"; break;
            case 9: ret = "mmWs"; break;
            case 10: ret = "mmHg"; break;
			default: ret = "---";
		}


		return ret;
	}

	byte unitDm() {
		byte ret = 0;
		switch (this.unitIndex) {
			case 0:
			case 1:
			case 4:
            case 9:
            case 10: ret = 0; break;
			case 2: ret = 1; break;
			case 3: ret = 4; break;
			case 5: ret = 3; break;
			case 6: ret = 2; break;
			case 7: ret = 3; break;
			case 8: ret = 2; break;
			default: ret = 1;

		}
		return ret;
	}

	/**
	 * Multiplies pascals into the selected unit; e.g. 150000 Pa in bar (index 5) gives 1.5, which
	 * valueStr shows with 3 decimals as "1.500".
	 */
	double unitKoef() {
		double ret = 0;
		switch (this.unitIndex) {
			case 0: ret = 1.0; break;
			case 1: ret = 0.01f; break;
			case 2: ret = 0.001f; break;
			case 3: ret = 0.000001f; break;
			case 4: ret = 0.01f; break;
			case 5: ret = 0.00001f; break;
			case 6: ret = 0.000145f; break;
			case 7: ret = 0.0000102f; break;
			case 8: ret = 0.000102f; break;
			case 9: ret = 0.102f; break;
			case 10: ret = 0.007501f; break;
			default: ret = 1.0;
		}
		return ret;
	}

	/**
	 * unitDm only returns 0 to 4, so from valueStr the default never applies; formatting uses the
	 * default locale's decimal separator.
	 */
	String doubleToStr(double x, byte dm) {
		String str;
		switch(dm) {
			case 4: str = String.format("%6.4f", x); break;
			case 3: str = String.format("%5.3f", x); break;
			case 2: str = String.format("%4.2f", x); break;
			case 1: str = String.format("%3.1f", x); break;
			case 0: str = String.format("%1.0f", x); break;
			default: str = Pressure.OUTOFRANGE;
		}
		return str;
	}

	String valueStr() {
		return this.value < Pressure.MINPRESS || this.value > Pressure.MAXPRESS ? Pressure.OUTOFRANGE : doubleToStr(this.value * unitKoef(), this.unitDm());
	}

	/**
	 * Text is taken in the current unit; e.g. "2.5" in kPa stores about 2500 Pa, and unparsable
	 * text throws NumberFormatException, leaving value unchanged.
	 */
	double valueFromStr(String str) {
		return (this.value = Double.valueOf(str) / this.unitKoef());
	}

	double valueMax() {
		return Pressure.MAXPRESS * unitKoef();
	}

    public String captionStr(String c) {
        String ret = c;
        ret += " [";
        ret += this.unitStr();
        ret += "]";
        return ret;
    }

	public String captionStr() {
		String ret = context.getString(R.string.pressure);
		ret += " [";
		ret += this.unitStr();
		ret += "]";
		return ret;
	}

	double fromStr(String str) {
		return (this.value = Double.valueOf(str) / this.unitKoef());
	}

}
