/*
 * Holds one flow reading and a requested flow in litres per hour and shows them in the unit
 * selected by `unitIndex`. `unitKoef` converts from l/h, `unitDm` picks the number of decimals and
 * `doubleToStr` formats the result. Indices 0 to 11 cover m3, litres, US gallons and UK gallons
 * per second, minute and hour; any other index gets factor 1, "---" and one decimal. `lambdaValue`
 * gives the reading as a percentage of the requested flow.
 */
package cz.peltetix.android.PFM5000;

import android.content.Context;

public class Flow {

    public static final String REQUESTED_FLOW = "requested_flow";
    public static final String REQUESTED_FLOW_DEFAULT = "0";
    public static final String REQUESTED_FLOW_2 = "requested_flow_2";
    public static final String FLOW_UNIT = "flow_unit";
    public static final String FLOW_UNIT_DEFAULT = "5";

    /**
     * 5 selects l/h, matching `FLOW_UNIT_DEFAULT` "5".
     */
    public int unitIndex;
    public double value;
    public double requestedValue;
    public static final double MINFLOW = 0.0;
    /**
     * Lies below `MINFLOW`, so `valueStr` shows `OUTOFRANGE` for it.
     */
    public static final double NOFLOW = -1000.0;
    public static final double MAXFLOW = 1E7;
    public static final String OUTOFRANGE = "-----";

    Context context;

    Flow(Context context) {
        unitIndex = 5;
        value = MINFLOW ;
        requestedValue = MINFLOW;
        this.context = context;
    }

    /**
     * Decimal places per unit, chosen so small converted values stay visible: 1 l/h is about
     * 0.00028 l/s, so l/s gets 3.
     */
    byte unitDm() {
        int dm = 1;
        switch (unitIndex) {
            case 0: dm = 1; break; // M3_S
            case 1: dm = 1; break; // M3_MIN
            case 2: dm = 1; break; // M3_H
            case 3: dm = 3; break; // L_S
            case 4: dm = 0; break; // L_MIN
            case 5: dm = 0; break; // L_H
            case 6: dm = 3; break; // GAL_S US_RATIO
            case 7: dm = 2; break; // GAL_MIN US_RATIO
            case 8: dm = 1; break; // GAL_H US_RATIO
            case 9: dm = 3; break; // GAL_S UK_RATIO
            case 10: dm = 2; break; // GAL_MIN UK_RATIO
            case 11: dm = 1; break; // GAL_H UK_RATIO
        }
        return (byte)dm;
    }

    String unitStr() {
        String unitStr = "---";
        switch (unitIndex) {
            case 0: unitStr = "m3/s";      break; // M3_S
            case 1: unitStr = "m3/min";    break; // M3_MIN
            case 2: unitStr = "m3/h";      break; // M3_H
            case 3: unitStr = "l/s";       break; // L_S
            case 4: unitStr = "l/min";     break; // L_MIN
            case 5: unitStr = "l/h";       break; // L_H
            case 6: unitStr = "usgal/s";   break; // GAL_S US_RATIO
            case 7: unitStr = "usgal/m";   break; // GAL_MIN US_RATIO
            case 8: unitStr = "usgal/h";   break; // GAL_H US_RATIO
            case 9: unitStr = "ukgal/s";   break; // GAL_S UK_RATIO
            case 10: unitStr = "ukgal/m";  break; // GAL_MIN UK_RATIO
            case 11: unitStr = "ukgal/h";  break; // GAL_H UK_RATIO
        }
        return unitStr;
    }

    // conversion factor from l/h to the selected unit
    double unitKoef() {
        // Index 5 (l/h) has no case, so it keeps the factor 1.
        double koef = 1;
        switch (unitIndex) {
            case 0: koef = 2.7777778655035945e-07; break; // M3_S
            case 1: koef = 1.6666666851961054e-05; break; // M3_MIN
            case 2: koef = 0.0010000000474974513; break; // M3_H
            case 3: koef = 0.00027777778450399637; break; // L_S
            case 4: koef = 0.01666666753590107; break; // L_MIN
            case 6: koef = 7.338112482102588e-05; break; // GAL_S US_RATIO
            case 7: koef = 0.004402867518365383; break; // GAL_MIN US_RATIO
            case 8: koef = 0.2641720473766327; break; // GAL_H US_RATIO
            case 9: koef = 6.110256799729541e-05; break; // GAL_S UK_RATIO
            case 10: koef = 0.003666154108941555; break; // GAL_MIN UK_RATIO
            case 11: koef = 0.219969242811203; break; // GAL_H UK_RATIO
        }
        return koef;
    }


    /**
     * A `dm` outside 0 to 4 yields `OUTOFRANGE`. `String.format` uses the default locale, so the
     * decimal separator may be a comma.
     */
    String doubleToStr(double x, byte dm) {
        String s;
        switch (dm) {
            case 0: s = String.format("%1.0f", x); break;
            case 1: s = String.format("%3.1f", x); break;
            case 2: s = String.format("%4.2f", x); break;
            case 3: s = String.format("%5.3f", x); break;
            case 4: s = String.format("%6.4f", x); break;
            default: s = OUTOFRANGE; break;
        }
        return s;
    }

    /**
     * Example: `value` 3600 l/h with `unitIndex` 3 gives 3600 × 0.000277… = 1.0, shown as "1.000".
     */
    String valueStr() {
        String ret;
        if ((value < MINFLOW) || (value > MAXFLOW)) ret = OUTOFRANGE;
        else {
            double x = value * unitKoef();
            ret = doubleToStr(x, unitDm());
        }
        return ret;
    }

    /**
     * Example: `value` 50 and `requestedValue` 200 give "25.0"; a requested flow of zero or less
     * gives "Error".
     */
    String lambdaValueStr() {
        String ret;
        if ((value < MINFLOW) || (value > MAXFLOW)) ret = OUTOFRANGE;
        else {
            if (requestedValue<=0) ret = "Error";
            else {
                double x = value / requestedValue  * 100.0;
                ret = doubleToStr(x, (byte) 1);
            }
        }
        return ret;
    }

    double lambdaValue() {
        double ret;
        if (requestedValue<=0) ret = 0;
        else {
            ret = value / requestedValue  * 100.0;
        }
        return ret;
    }

    /**
     * Takes text in the displayed unit and stores it back in l/h: "1" in m3/h becomes 1 / 0.001 ≈
     * 1000. `Double.valueOf` throws `NumberFormatException` on non-numeric text.
     */
    double fromStr(String str) {
        double x = Double.valueOf(str);
        value = x / unitKoef();
        return value;
    }

    /**
     * `MAXFLOW` expressed in the displayed unit.
     */
    double max() {
        return MAXFLOW * unitKoef();
    }


    String captionStr(String str) {
        String ret = str;
        ret += " [";
        ret += unitStr();
        ret += "]";
        return ret;
    }

    /**
     * Builds a caption from the `R.string.flow` resource, e.g. "<flow label> [l/h]".
     */
    String captionStr() {
        String ret = context.getString(R.string.flow);
        ret += " [";
        ret += unitStr();
        ret += "]";
        return ret;
    }
}
