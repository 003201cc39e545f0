/*
 * Main menu screen: onCreate builds the layout, reads the sensor type from the default shared
 * preferences, shows or hides the proportional-measurement and router-signal controls to match,
 * then appends the package version name to the version label. Each cm* handler opens one
 * sub-screen with startActivityForResult under its own request code. Only the settings request
 * code is handled on return, where loadConfig and updateUI run again so a changed sensor type
 * takes effect on this screen without recreating it.
 */
package cz.peltetix.android.PFM5000;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class MainAct extends Activity {
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;


    private static final int MESSAGE_GO_SIGNAL_ON_ROUTERS = 16;
    Intent serverIntent = null;

    /**
     * Request codes for the sub-screens, together with MESSAGE_GO_SIGNAL_ON_ROUTERS above;
     * onActivityResult matches requestCode against them, so the values must stay distinct.
     */
    public static final int MESSAGE_GO_MEASURE = 10;
    public static final int MESSAGE_GO_PROJECTS = 11;
    public static final int MESSAGE_GO_RECORDS = 12;
    public static final int MESSAGE_GO_SETTINGS = 13;
    public static final int MESSAGE_GO_MEASURE_PROPORTIONAL = 14;
    public static final int MESSAGE_GO_CALCULATIONS = 15;
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;

    public final static String DEVICE_NAME = "devname";
    public static final String TOAST = "toast";


    public static final String APP_DATA_FOLDER = "/Android/data/cz.peltetix.android.PFM5000";

    public static Fix12 fix12A;
    // Local Bluetooth adapter
    private BluetoothAdapter mBluetoothAdapter = null;

    private Button buttonMeasureProportional;
    private ImageView imageViewProportional;
    private Button buttonSignalOnRouters;
    private ImageView imageViewSignal;
    private TextView textVersion;

    /**
     * Set by loadConfig from the sensor_type preference; the initial true survives only if that
     * value cannot be parsed on the first load.
     */
    private boolean isMultiSourceSensor = true;

    /** Called when the activity is first created. */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature must come before setContentView, and setContentView must come
        // before initUI because findViewById only finds views of the inflated layout; updateUI
        // dereferences the fields that initUI fills.
        setContentView(R.layout.main);
        initUI();
        loadConfig();
        updateUI();

        PackageManager pm = this.getPackageManager();
        PackageInfo pi = null;
        // If the package lookup throws, the exception is ignored and the label keeps the text the
        // layout gives it.
        try {
            pi = pm.getPackageInfo(this.getPackageName(), 0);
            textVersion.setText(R.string.version);
            textVersion.append(" ");
            textVersion.append(pi.versionName);
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    void initUI() {
        buttonMeasureProportional = (Button) findViewById(R.id.buttonMeasureProportional);
        imageViewProportional = (ImageView) findViewById(R.id.imageViewProportional);
        buttonSignalOnRouters = (Button) findViewById(R.id.buttonSignalOnRouters);
        imageViewSignal = (ImageView) findViewById(R.id.imageViewSignal);
        textVersion = (TextView) findViewById(R.id.textVersion);
    }

    /**
     * The four controls share one flag, and GONE is used rather than INVISIBLE, so hidden controls
     * also give up their space in the layout.
     */
    void updateUI() {
        buttonMeasureProportional.setVisibility(this.isMultiSourceSensor ? View.VISIBLE : View.GONE);
        imageViewProportional.setVisibility(this.isMultiSourceSensor ? View.VISIBLE : View.GONE);
        buttonSignalOnRouters.setVisibility(this.isMultiSourceSensor ? View.VISIBLE : View.GONE);
        imageViewSignal.setVisibility(this.isMultiSourceSensor ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the settings screen's return triggers a reload, and resultCode is not checked, so
        // the configuration is reread however that screen was closed.
        switch (requestCode) {
            case MESSAGE_GO_SETTINGS:
                loadConfig();
                updateUI();
        }
    }

    /**
     * Each cm* method has the (View) signature of a click handler and launches one activity under
     * its matching request code.
     */
    public void cmProjects(View view) {
        Intent mIntent = new Intent(MainAct.this, ProjectsAct.class);
        startActivityForResult(mIntent, MESSAGE_GO_PROJECTS);
    }

    public void cmRecords(View view) {
        Intent mIntent = new Intent(MainAct.this, RecordsAct.class);
        startActivityForResult(mIntent, MESSAGE_GO_RECORDS);
    }

    public void cmMeasure(View view) {
        Intent mIntent = new Intent(MainAct.this, MeasureAct.class);
        startActivityForResult(mIntent, MESSAGE_GO_MEASURE);
    }

    public void cmMeasureProportional(View view) {
        Intent mIntent = new Intent(MainAct.this, MeasureProportionalAct.class);
        startActivityForResult(mIntent, MESSAGE_GO_MEASURE_PROPORTIONAL);
    }

    public void cmCalculations(View view) {
        Intent mIntent = new Intent(MainAct.this, CalculationsAct.class);
        startActivityForResult(mIntent, MESSAGE_GO_CALCULATIONS);
    }

    public void cmSettings(View view) {
        Intent mIntent = new Intent(MainAct.this, PreferenceAct.class);
        startActivityForResult(mIntent, MESSAGE_GO_SETTINGS);
    }

    public void cmSignalOnRouters(View view) {
        Intent mIntent = new Intent(MainAct.this, SignalOnRoutersAct.class);
        startActivityForResult(mIntent, MESSAGE_GO_SIGNAL_ON_ROUTERS);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * sensor_type is stored as a string with default "0"; "1" gives true, "0" or a missing key
     * gives false, and a non-numeric value throws inside the try and leaves the flag unchanged.
     */
    public void loadConfig() {//load from preferences
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        if (pref != null) try {


            String sensor_type = pref.getString("sensor_type", "0");
            isMultiSourceSensor =  Integer.valueOf(sensor_type) == 1;

        } catch (Exception e) {
        }
    }

}
