package cz.peltetix.android.PFM5000;

import android.content.Context;

/**
 * Třída obsluhující převody veličin a zobrazování v uživatelských jednotkách.
 * unitIndex: 0 = °C, 1 = °F, 2 = K
 */
public class Temperature {

    /**
     * Range in °C, and valueStr prints OUTOFRANGE below MINTEMPER, so NOTEMPER (-1000) always
     * shows as "-----".
     */
    public static final double MINTEMPER = -20; // celsius Degrees
    public static final double MAXTEMPER = 200; // celsius Degrees
    public static final double NOTEMPER = -1000; // celsius Degrees
    public static final String OUTOFRANGE = "-----"; // mimo rozsah

    /** Konvertované hodnoty **/
    public int unitIndex = 0; // index použité jednotky {0..n-1}
    /**
     * Held in °C, and conversion to and from the display unit happens only in fromStr and
     * valueStr.
     */
    public double value = 0;   // konvertovaná hodnota

    public boolean isMeasured = false; // hodnota je platná

    // Konstanty
    public static final String TEMPERATURE_UNIT = "temperature_unit"; // klíč v úložišti
    public static final String TEMPERATURE_UNIT_DEFAULT = "0"; // °C 
    
    public static final String TEMPERATURE = "temperature"; // klíč v úložišti
    public static final String TEMPERATURE_DEFAULT = "20"; // °C

    Context context;

    Temperature(Context p) {
        context = p;
        value = 20;
        isMeasured = false;
    }

    double fromStr(String s) {
        // Inverse of valueStr, from user units to °C, so in °F "212" gives (212 - 32) / 1.8 = 100.
        // On text Double cannot parse, a decimal comma included, it throws and leaves value
        // unchanged.
        value = (Double.valueOf(s) - unitKoef2()) / unitKoef();
        return value;
    }

    String unitStr() {
        String s;
        switch (unitIndex) {
            case 0: s = "°C";   break;
            case 1: s = "°F";   break;
            case 2: s = "K";    break;
            default: s = "---";
        }
        return s;
    }

    // Převede hodnotu na řetězec ve správném formátu
    // hodnota musí být v příslušných jednotkách
    // dm - decimal memebers, počet platných cifer za desetinou tečkou
    String doubleToStr(double x, byte dm) {
        String s;
        // Formats in the default locale, and dm outside 0..4 yields OUTOFRANGE.
        switch (dm) {
            case 0: s = String.format("%1.0f", x); break;
            case 1: s = String.format("%3.1f", x); break;
            case 2: s = String.format("%4.2f", x); break;
            case 3: s = String.format("%5.3f", x); break;
            case 4: s = String.format("%6.4f", x); break;
            default: s = OUTOFRANGE;
        }
        return s;
    }

    // Převeden hodnotu value s aktuálně nastavenou jednotkou a počtem cifer
    String valueStr() {
        // Example in °F, where 100 °C prints as "212.0".
        return (value < MINTEMPER) ? OUTOFRANGE : doubleToStr(value * unitKoef() + unitKoef2(), (byte) 1);
    }

    // násobný koeficient převodu z °C
    double unitKoef() {
        double u = 1;
        // An unknown index keeps factor 1 and offset 0, giving °C numbers while unitStr shows
        // "---".
        switch (unitIndex) {
            case 0: u = 1.0; break; // °C // Default !
            case 1: u = 9.0f / 5.0f; break; // °F
			case 2: u = 1.0; break; // K
        }
        return u;
    }

    // posun převodu z °C
    double unitKoef2() {
        double u = 0;
        switch (unitIndex) {
            case 0: u = 0.0; break; // °C // Default !
			case 1: u = 32.0; break; // °F
			case 2: u = 273.15; break; // K
        }
        return u;
    }
    
    // uživ. jednotka v Stringu
    String captionStr(String s) {
        String ret = s;
        ret += " [";
        ret += unitStr();
        ret += "]";
        return ret;
    }

    // uživatelská veličina v Stringu včetně jednotky [..] 
    String captionStr() {
        String ret = context.getString(R.string.temperature);
        ret += " [";
        ret += unitStr();
        ret += "]";
        return ret;
    }

    /** pro zobrazení bez připojeného zařízení **/
    // uživatelská veličina v Stringu včetně jednotky [..] a stavu měření ( ok,
    // not connected ),
    String captionStrMeasure() {
        String ret = context.getString(R.string.temperature);
        ret += " [";
        ret += unitStr();
        ret += "]";
        if ((isMeasured == true)) {
        } else {
            ret += " (" + context.getString(R.string.not_connected) + ")";
        }
        return ret;
    }
}
