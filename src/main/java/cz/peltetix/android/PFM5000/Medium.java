/*
 * Describes the fluid being measured: unitIndex selects water, ethylene glycol or propylene
 * glycol, unitStr turns it into a localized name and str can append a concentration percentage.
 * koef and koefABQM turn a temperature and a concentration into a multiplicative coefficient from
 * fitted polynomials evaluated by Horner's rule, returning 1.0 for water, for unknown indices and
 * at or below -20 degrees. koef has separate tables per glycol, while koefABQM uses the eth tables
 * for both glycols and interpolates linearly between fixed concentration curves. The constructor's
 * context is used by unitStr for string lookup.
 */
package cz.peltetix.android.PFM5000;

import android.content.Context;
import android.content.res.Resources;

public class Medium {

	public static final String MEDIUM =  "medium";
	public static final int MEDIUM_WATER = 0;
	public static final int MEDIUM_ETHYLENGLYKOL = 1;
	public static final int MEDIUM_PRPYLENGLYKOL = 2;

	public static final String MEDIUM_DEFAULT = "0";
	/**
	 * Only 0 to 2 have names and coefficients; other values give an empty name and a coefficient
	 * of 1.0.
	 */
	public int unitIndex;

	Context context;

    /**
     * Polynomial coefficients with the lowest power first, so element i multiplies t to the power
     * i; koef returns a(t) + concentration * b(t).
     */
    public static final double[] ethylA = {
         0.932125577580314,
        -0.00526589473684211,
         2.18263841421736e-05
    };

    public static final double[] ethylB = {
         0.0186821254703544,
        -0.000344580178040747,
         3.26588217214939e-06,
        -1.0328507114119e-08
    };


    public static final double[] propylA = {
         1.07614540466392,
        -0.00428600823045267,
         2.27572016460905e-05,
        -5.21262002743481e-08
    };

    public static final double[] propylB = {
         0.00749032020380169,
         7.32251616696053e-06,
        -2.13561434450323e-06,
         1.68669410150891e-08
    };

    //=ABQM - Ethylen
    public static final double[] eth25 = {
         0.9496672992404       ,
         0.000256233455015672  ,
         2.90460349548142e-06
    };

    public static final double[] eth30 = {
         0.947900794837824     ,
         6.93874839531935e-05  ,
         4.3555816861325e-06
    };

    public static final double[] eth40 = {
         0.932071671663147    ,
         0.000248767669096634 ,
         1.81386573590285e-06
    };

    public static final double[] eth50 = {
         0.918005390749565    ,
         0.000449495150088797 ,
         6.51464457169052e-09
    };

    public static final double[] eth60 = {
         0.908001112280333    ,
         0.00044990014491068  ,
         2.17266639728165e-09
    };

    public static final double[] eth65 = {
         0.897189782547398    ,
         0.000465932845267457 ,
         1.20893455678106e-06
    };

    /**
     * Degree-five curve used as the 100 percent end point in koefABQM, where the lower
     * concentration tables are quadratics.
     */
    public static final double[] eth100 = {
        0.865828448331388       ,
        0.00026621357897384     ,
        7.28570953426342e-06    ,
        3.51413439451479e-07    ,
       -6.45826407197653e-09    ,
        2.65618403885396e-11
	};


	Medium(Context context) {
		this.context = context;
	}

	/**
	 * The concentration is appended as "(value%)" only for a glycol with non-null c; water or a
	 * null c yields the bare name.
	 */
	String str(Concentration c) {
		String ret = this.unitStr();
		if (this.unitIndex > Medium.MEDIUM_WATER && c != null) {
			ret = String.format("%s (%s%%)", ret, c.valueStr());
		}
		return ret;
	}

	String str() {
		return this.unitStr();
	}

	String unitStr() {
		final Resources res = Resources.getSystem();
		String ret;
		switch (this.unitIndex) {
			case MEDIUM_WATER:           ret = context.getString(R.string.water); break;
			case MEDIUM_ETHYLENGLYKOL:   ret = context.getString(R.string.ethylenglykol); break;
			case MEDIUM_PRPYLENGLYKOL:   ret = context.getString(R.string.propylenglykol); break;
			default:
				ret = "";
		}
		return ret;
	}

	/**
	 * mConcentration must be non-null whenever unitIndex is a glycol, since its value is read
	 * unchecked. Example for ethylene glycol at t = 0 and 30 percent: a = 0.93213, b = 0.018682,
	 * result 0.93213 + 30 * 0.018682 ≈ 1.4926.
	 */
	double koef(Temperature mTemperature, Concentration mConcentration) {
		double a, b;
		double ret;
        double t = mTemperature.value;
        // At or below -20 degrees the medium is ignored and 1.0 is returned, even for glycols.
        if (mTemperature.value <= - 20.0) {
        	ret = 1.0;
        } else {
			switch (this.unitIndex) {
			case MEDIUM_WATER:
				ret = 1.0;
				break;
			case MEDIUM_ETHYLENGLYKOL:
				a = (ethylA[2] * t + ethylA[1]) * t + ethylA[0];
	            b = ((ethylB[3] * t + ethylB[2]) * t + ethylB[1]) * t + ethylB[0];
	            ret = a + mConcentration.value * b;
				break;
			case MEDIUM_PRPYLENGLYKOL:
				a = ((propylA[3] * t + propylA[2]) * t + propylA[1]) * t + propylA[0];
	            b = ((propylB[3] * t + propylB[2]) * t + propylB[1]) * t + propylB[0];
	            ret = a + mConcentration.value * b;
				break;

			default:
				ret = 1.0;
			}
        }
		return ret;
	}

// ABQM -----------------------------------------------------------------
	double koefABQM(Temperature mTemperature, Concentration mConcentration) {
		double ret;
        double t = mTemperature.value;
        if (mTemperature.value <= - 20.0) {
        	ret = 1.0;
        } else {
			switch (this.unitIndex) {
                case MEDIUM_WATER:
                    ret = 1.0;
                    break;
                case MEDIUM_ETHYLENGLYKOL:
                case MEDIUM_PRPYLENGLYKOL:
                    // linear interpolation between the neighbouring concentration curves
                    if (mConcentration.value <= 25.0) {
                        ret = (eth25[2]*t + eth25[1])*t + eth25[0];
                    } else if (mConcentration.value < 30.0) {
                        double a = (eth25[2]*t + eth25[1])*t + eth25[0];
                        double b = (eth30[2]*t + eth30[1])*t + eth30[0];
                        ret = a*(1.0 - (mConcentration.value - 25.0) / 5.0) +  b * ((mConcentration.value - 25.0) / 5.0);
                    } else if (mConcentration.value < 40.0) {
                        double a = (eth30[2]*t + eth30[1])*t + eth30[0];
                        double b = (eth40[2]*t + eth40[1])*t + eth40[0];
                        ret = a*(1.0 - (mConcentration.value - 30.0) / 10.0) +  b * ((mConcentration.value - 30.0) / 10.0);
                    } else if (mConcentration.value < 50.0)	{
                        double a = (eth40[2]*t + eth40[1])*t + eth40[0];
                        double b = (eth50[2]*t + eth50[1])*t + eth50[0];
                        ret = a*(1.0 - (mConcentration.value - 40.0) / 10.0) +  b * ((mConcentration.value - 40.0) / 10.0);
                    } else if (mConcentration.value < 60.0)	{
                        double a = (eth50[2]*t + eth50[1])*t + eth50[0];
                        double b = (eth60[2]*t + eth60[1])*t + eth60[0];
                        ret = a*(1.0 - (mConcentration.value - 50.0) / 10.0) +  b * ((mConcentration.value - 50.0) / 10.0);
                    } else if (mConcentration.value < 65.0)	{
                        double a = (eth60[2]*t + eth60[1])*t + eth60[0];
                        double b = (eth65[2]*t + eth65[1])*t + eth65[0];
                        ret = a*(1.0 - (mConcentration.value - 60.0) / 5.0) +  b * ((mConcentration.value - 60.0) / 5.0);
                    } else  {
                        double a = (eth65[2]*t + eth65[1])*t + eth65[0];
                        double b = ((((eth100[5] * t + eth100[4]) * t + eth100[3]) * t + eth100[2]) * t + eth100[1]) * t + eth100[0];
                        ret = a*(1.0 - (mConcentration.value - 65.0) / 35.0) +  b * ((mConcentration.value - 65.0) / 35.0);
                    }
                    break;

                default:
                    ret = 1.0;
            }
        }
		return ret;
	}

}
