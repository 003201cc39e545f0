/*
 * Drives the valve calculation screen. It restores a valve and unit settings from the default
 * SharedPreferences, shows the valve and its presetting, and chains child activities through
 * startActivityForResult. For the presetting calculation, each reply in onActivityResult starts
 * the next step: requested flow, then initial flow, then disposal pressure, and only the last
 * reply runs calculatePresettingResults. The pressure-loss calculation asks only for a requested
 * flow. The Valve, Pressure and Flow fields are state shared across these callbacks, and onPause
 * writes back only the valve settings.
 */
package cz.peltetix.android.PFM5000;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class CalculationsAct extends Activity {

	/**
	 * Request codes that onActivityResult switches on. MESSAGE_GO_CHANGE_REQUEST_FLOW and
	 * MESSAGE_GO_CHANGE_REQUEST_FLOW2 open the same flow screen but lead to the presetting chain
	 * and the pressure-loss result respectively.
	 */
	public static final int MESSAGE_GO_SELECT_VALVE = 100;
	private static final int MESSAGE_GO_CHANGE_PRESETTING = 101;
	private static final int MESSAGE_GO_CHANGE_REQUEST_FLOW = 102;
	private static final int MESSAGE_GO_CHANGE_REQUEST_FLOW2 = 202;
	private static final int MESSAGE_GO_MEASURE_DISPOSAL_PRESSURE = 103;
	private static final int MESSAGE_GO_MEASURE_INITIAL_FLOW = 104;

	TextView textViewValve;
	TextView textViewPresetting;
	TextView textViewResults;
	Button buttonCalculatePresetting;
	Button buttonProjectChangePresetting;

	/**
	 * These are created once in onCreate; the callbacks below overwrite their value fields instead
	 * of making new objects.
	 */
	Valve valve = null;
	Pressure pressure = null;
	Pressure disposalPressure = null;
	Flow flow = null;
	Flow requestedFlow = null;
	Flow initialFlow = null;
	Temperature temperature = null;
	Medium medium = null;
	Concentration concentration = null;

	int calculationType = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(toString(), "CalculationsAct - onCreate");
		super.onCreate(savedInstanceState);

        setContentView(R.layout.calculations);

		textViewValve = (TextView) findViewById(R.id.textValve);

		textViewPresetting = (TextView) findViewById(R.id.textPresetting);
		textViewResults = (TextView) findViewById(R.id.textResults);

		buttonCalculatePresetting = (Button) findViewById(R.id.buttonCalculatePresetting);
		buttonProjectChangePresetting = (Button) findViewById(R.id.buttonProjectChangePresetting);

		valve = new Valve(this);
		pressure = new Pressure(this);
		disposalPressure = new Pressure(this);
		flow = new Flow(this);
		requestedFlow = new Flow(this);
		initialFlow = new Flow(this);
		temperature = new Temperature(this);
		medium = new Medium(this);
		concentration = new Concentration(this);

        // loadConfig writes into the objects created just above, and the refresh calls read the
        // loaded valve, so this order is required.
        loadConfig();

		refreshTexts();
		refreshButtons();
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(toString(), "on pause");
		saveConfig();
	}

	/**
	 * Sets the manufacturer, file and valve.n before calling valve.loadValve, with the literal
	 * defaults used when a key is absent. Unit indices and values are stored as strings and parsed
	 * here.
	 */
	public void loadConfig() {

        //Load the current configuration from SharedPreferences
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        if (pref != null) {
            valve.manufacturerStr = pref.getString("manufacturer", "Danfoss");
            valve.valveFileStr = pref.getString("valve", "MSV-F  DN 15.xml");
            valve.n = pref.getFloat("presetting", 1.0f);
            valve.loadValve();
            valve.isDirectKv = false;
            // Each value is parsed in its own try, so a non-numeric stored string leaves only that
            // field at its constructed value.
            try {
            	String pressUnitStr = pref.getString("pressure_unit", "2");
                pressure.unitIndex = Integer.valueOf(pressUnitStr);                
            } catch (Exception e) {
            }
            try {
            	String flowUnitStr = pref.getString("flow_unit", "5");
            	flow.unitIndex = Integer.valueOf(flowUnitStr);
            } catch (Exception e) {
            }
            try {
            	String temperatureUnitStr = pref.getString("temperature_unit", "0");
            	temperature.unitIndex = Integer.valueOf(temperatureUnitStr);
            } catch (Exception e) {
            }
            try {
            	String mediumStr = pref.getString("medium", "0");
            	medium.unitIndex = Integer.valueOf(mediumStr);
            } catch (Exception e) {
            }
            try {
            	String concStr = pref.getString("concentration", "25");
            	concentration.value = Float.valueOf(concStr);
            } catch (Exception e) {
            }
            try {
            	String temperatureStr = pref.getString("temperature", "20");
            	temperature.value = Float.valueOf(temperatureStr);
            } catch (Exception e) {
            }
            try {
            	String requestedFlowStr = pref.getString("requested_flow", "0");
            	requestedFlow.value = Float.valueOf(requestedFlowStr);
            } catch (Exception e) {
            }
            
        }
	}

	/**
	 * Writes only the manufacturer, valve file and valve.n. Units, temperature, medium,
	 * concentration and requested flow are read in loadConfig but not written here. It runs from
	 * onPause, so a presetting chosen in ChangePresettingAct is kept when the activity is
	 * recreated.
	 */
	public void saveConfig() {
		SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(this).edit();
		if (pref != null) {
            String man = valve.manufacturerStr;
			pref.putString("manufacturer", man);
            String val = valve.valveFileStr;
			pref.putString("valve", val);
			pref.putFloat("presetting", (float)valve.n);
			pref.commit();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result other than RESULT_OK, or a null Intent, changes nothing and starts no next
		// step, so backing out of any screen ends the presetting sequence.
		switch (requestCode) {

		case MESSAGE_GO_SELECT_VALVE: // Select new valve
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					String manufacturer = data.getStringExtra("manufacturer");
                    String valveFileStr = data.getStringExtra("valve_file_str");
					// Empty strings leave the current valve loaded.
					if (!"".equals(manufacturer) && !"".equals(valveFileStr)) {
						valve.manufacturerStr = manufacturer;
						valve.valveFileStr = valveFileStr;
						valve.loadValve();
						refreshTexts();
						refreshButtons();
					}
				}
			}
			break;

		case MESSAGE_GO_CHANGE_PRESETTING: // Select new Presetting
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					// If the reply carries no presetting extra, the current valve.n is kept.
					valve.n = (data.getDoubleExtra("presetting", valve.n));
					valve.isDirectKv = false;
					refreshTexts();
				}
			}
			break;

		case MESSAGE_GO_CHANGE_REQUEST_FLOW: // Change the requested flow
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					requestedFlow.value = data.getDoubleExtra("flow",requestedFlow.value);
					// Presetting chain, step 1 of 3: store the requested flow, then ask for the
					// initial flow.
					measureInitialFlow();
				}
			}
			break;

		case MESSAGE_GO_MEASURE_DISPOSAL_PRESSURE: // Measure disposal pressure
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					disposalPressure.value = (data.getDoubleExtra("pressure",0.0));
					// Step 3 of 3: requested flow, initial flow and disposal pressure are all set,
					// so the presetting is computed.
					calculatePresettingResults();
				}
			}
			break;

		case MESSAGE_GO_MEASURE_INITIAL_FLOW: // Measure initialflow
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					initialFlow.value = (data.getDoubleExtra("flow",
							0));
					// Step 2 of 3: store the initial flow (0 if missing), then ask for the
					// disposal pressure.
					measureDisposalPressure();
				}
			}
			break;

		case MESSAGE_GO_CHANGE_REQUEST_FLOW2:
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					requestedFlow.value = data.getDoubleExtra("flow",
							requestedFlow.value);
					// Pressure-loss path: the new requested flow goes straight into the
					// calculation, with no measurement steps.
					calulatePressureLossResults();
				}
			}
			break;

		default:
		}
	}

	double na2(double x) {
		return x * x;
	}

	/**
	 * Sets pressure.value to 0.1 times (requestedFlow.value / valve.kv) squared. For example, a
	 * flow of 2 and valve.kv of 1 give 0.1 * 4 = 0.4.
	 */
	private void calulatePressureLossResults() {
		pressure.value = 0.1 * na2(requestedFlow.value / valve.kv);
		Message(pressure.captionStr(getString(R.string.pressure_loss)) + ": "
				+ pressure.valueStr());
	}

	/**
	 * Returns 0 instead of NaN for negative input, so a negative disposal pressure gives 0 in the
	 * callers.
	 */
	double asqrt(double x) {
		if (x < 0)
			return 0;
		else
			return (Math.sqrt(x));
	}

	/**
	 * Returns sqrt(r1² − r2²), or −1 as a sentinel when r1 < r2, and callers compare against −1.
	 * For example, SERMINUS(5, 3) = 4 while SERMINUS(3, 5) = −1. Equal arguments give 0, not the
	 * sentinel.
	 */
	double SERMINUS(double r1, double r2) {
		return (r1 < r2 ? -1 : asqrt(r1 * r1 - r2 * r2));
	}

	void Message(String text) {
		textViewResults.setText(text);
	}

	/**
	 * First checks the ends of the range. If kvs at nMax is below kvVyp it returns false with
	 * valve.n left at nMax; if kvs at nMin is above kvVyp it returns false with valve.n left at
	 * nMin. Otherwise it builds dps from steps of 32, 16, 8 and so on for 20 halvings. A step is
	 * kept only if dps stays within nMax and, once dps reaches nMin, the resulting kvs is not
	 * above kvVyp.
	 */
	boolean vypocetNzKv(double kvVyp) {
		double dps, k;
		valve.n = valve.nMax;
		valve.calculateKv();
		if (valve.kvs < kvVyp)
			return (false);
		valve.n = valve.nMin;
		valve.calculateKv();
		if (valve.kvs > kvVyp)
			return (false);
		dps = 0;
		k = 64;
		// Example with nMin 1 and nMax 10: the 32 and 16 steps overshoot and are dropped, 8 is
		// tried, 8+4 = 12 is dropped, then 8+2 = 10 is tried. Steps that leave dps below nMin are
		// kept without trying them.
		for (int i = 0; i < 20; i++) {
			k /= 2;
			dps += k;
			if (dps > valve.nMax)
				dps -= k;
			else if (dps < valve.nMin)
				continue;
			else {
				valve.n = dps;
				valve.calculateKv();
				if (valve.kvs > kvVyp)
					dps -= k;
			}
		}
		return (true);
	}

	/**
	 * Computes r = sqrt(10 * disposalPressure) / flow for the initial and the requested flow.
	 * SERMINUS removes 1/valve.kv from the first r to give k3, then removes k3 from the second r
	 * to give the new 1/kv. Example: pressure 0.4, initial flow 1 and valve.kv 1 give k3 = sqrt(4
	 * − 1) ≈ 1.732. Requested flow 0.5 then gives sqrt(16 − 3) ≈ 3.606, so kv ≈ 0.277.
	 */
	private void calculatePresettingResults() {
		double k1, k3;
        double kv;

		valve.calculateKv();
		k1 = 1 / valve.kv;
		k3 = SERMINUS(asqrt(10 * disposalPressure.value) / initialFlow.value, k1);
		if (k3 == -1)
			Message(getString(R.string.presetting_is_out_of_range));
		else {
			k1 = SERMINUS(asqrt(10 * disposalPressure.value)
                          / requestedFlow.value, k3);
			if (k1 == -1)
				Message(getString(R.string.presetting_is_out_of_range));
			else {
				kv = 1 / k1;
				double n = valve.n;
				if (!vypocetNzKv(kv)) {
					Message(getString(R.string.presetting_is_out_of_range));
					// vypocetNzKv has overwritten valve.n, so it is put back and the valve
					// reloaded with its Kv.
					valve.n = n;
					valve.loadValve();
				} else {
					Message(getString(R.string.presetting) + ": "
                            + valve.presettingStr(false));
                }
			}
		}
	}

	public void refreshTexts() {
        String str = valve.descriptionStr();
		textViewValve.setText(str);
        str = valve.presettingStr(false);
		textViewPresetting.setText(str);
	}

	/**
	 * GONE removes the calculate button from the layout, while INVISIBLE keeps the space of the
	 * change button.
	 */
	public void refreshButtons() {
		buttonCalculatePresetting.setVisibility(valve.hasPresetting() ? Button.VISIBLE
				: Button.GONE);
		buttonProjectChangePresetting
				.setVisibility(valve.hasPresetting() ? Button.VISIBLE
						: Button.INVISIBLE);
	}

	@Override
	public void onStart() {
		Log.d(toString(), "CalculationsAct - onStart");
		super.onStart();
	}

	@Override
	public synchronized void onResume() {
		Log.d(toString(), "CalculationsAct - onResume");
		super.onResume();
	}

	@Override
	public void onDestroy() {
		Log.d(toString(), "CalculationsAct - onDestroy");
		super.onDestroy();
	}

	@Override
	public void onStop() {
		Log.d(toString(), "CalculationsAct - onStop");
		super.onStop();
	}

	// Click methods

	public void cmSelectValve(View view) {
        // Sends the current manufacturer, valve name and file; the chosen valve comes back under
        // MESSAGE_GO_SELECT_VALVE.
        String valveName;
		Bundle bundle = new Bundle();
		Intent mIntent = new Intent(this, SelectValveAct.class);
		bundle.putString("manufacturer", valve.manufacturerStr);
		valveName = valve.valveName();
		bundle.putString("valve_name", valveName);
        bundle.putString("valve_file_str", valve.valveFileStr);
		mIntent.putExtras(bundle);
		startActivityForResult(mIntent, MESSAGE_GO_SELECT_VALVE);
	}

	public void cmChangePresetting(View view) {
		Bundle bundle = new Bundle();
		Intent mIntent = new Intent(this, ChangePresettingAct.class);
		bundle.putDouble("presetting", valve.n);
		bundle.putDouble("min_presetting", valve.nMin);
		bundle.putDouble("max_presetting", valve.nMax);
		bundle.putString("manufacturer", valve.manufacturerStr);
		bundle.putString("valve", valve.valveName());
		mIntent.putExtras(bundle);
		startActivityForResult(mIntent, MESSAGE_GO_CHANGE_PRESETTING);
	}

	public void cmCalculatePresetting(View view) {
		changeRequestFlow(MESSAGE_GO_CHANGE_REQUEST_FLOW);
	}

	public void cmCalculatePressureLoss(View view)	{
		changeRequestFlow(MESSAGE_GO_CHANGE_REQUEST_FLOW2);
	}

	/**
	 * Shared by both calculate buttons; the caller's request code decides which branch of
	 * onActivityResult handles the reply. The current requested flow and flow unit index are
	 * passed for display.
	 */
	public void changeRequestFlow(int requestCode) {
		Bundle bundle = new Bundle();
		Intent intent = new Intent(this, ChangeRequestFlowAct.class);
		bundle.putDouble(ChangeRequestFlowAct.FLOW, requestedFlow.value);
		bundle.putInt(ChangeRequestFlowAct.FLOW_INDEX, flow.unitIndex);
		intent.putExtras(bundle);
		startActivityForResult(intent, requestCode);
	}

	/**
	 * Both measurement launches pass the manufacturer, the valve file and the quantity to measure;
	 * the reply is read as the "flow" or "pressure" double extra.
	 */
	public void measureInitialFlow() {
		Bundle bundle = new Bundle();
		Intent intent = new Intent(this, MeasureAct.class);
		bundle.putString("caption", getString(R.string.initial_flow));
        bundle.putString("caption2", getString(R.string.calculations));
        bundle.putString("measure", "flow");
		bundle.putString("button_text", getString(R.string.save));
		bundle.putString("manufacturer", valve.manufacturerStr);
        bundle.putString("valve_file", valve.valveFileStr);
		intent.putExtras(bundle);
		startActivityForResult(intent, MESSAGE_GO_MEASURE_INITIAL_FLOW);
	}

	public void measureDisposalPressure() {
		Bundle bundle = new Bundle();
		Intent intent = new Intent(this, MeasureAct.class);
		bundle.putString("caption", getString(R.string.disposal_pressure));
        bundle.putString("caption2", getString(R.string.calculations));
        bundle.putString("measure", "pressure");
		bundle.putString("button_text", getString(R.string.save));
		bundle.putString("manufacturer", valve.manufacturerStr);
        bundle.putString("valve_file", valve.valveFileStr);
		intent.putExtras(bundle);
		startActivityForResult(intent, MESSAGE_GO_MEASURE_DISPOSAL_PRESSURE);
	}

}
