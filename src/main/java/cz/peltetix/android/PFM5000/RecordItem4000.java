/*
 * Plain holder for one measurement: date and time text, pressure, flow and temperature.
 */
package cz.peltetix.android.PFM5000;

public class RecordItem4000 {
	public String time = "";
	public String date;
	public double pressure = 0.0;
	public double flow = 0.0;
	public double temperature = 0.0;
}
