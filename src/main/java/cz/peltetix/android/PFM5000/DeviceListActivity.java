/*
 * Lets the user pick a Bluetooth device. Bonded devices are listed at once, and the scan button
 * starts a discovery whose found devices a broadcast receiver appends to the second list. Each
 * list has an address list kept in step with its rows, and a row click returns the matching
 * address with RESULT_OK and finishes. The receiver lives from onCreate to onDestroy, and leaving
 * by back keeps the RESULT_CANCELED set first.
 */
package cz.peltetix.android.PFM5000;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the paired Bluetooth devices and, after a scan, the ones found. The device picked is
 * returned as EXTRA_DEVICE_ADDRESS, its MAC address.
 */
public class DeviceListActivity extends Activity {

	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	private BluetoothAdapter bluetoothAdapter;
	private ArrayAdapter<String> newDevicesAdapter;
	// addresses in the order of the rows of both lists
	private List<String> pairedAddresses = new ArrayList<String>();
	private List<String> newAddresses = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		setResult(RESULT_CANCELED);

		findViewById(R.id.button_scan).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doDiscovery();
				// The button is hidden after one press, so a scan runs at most once per screen.
				v.setVisibility(View.GONE);
			}
		});

		ArrayAdapter<String> pairedAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
		newDevicesAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
		initList(R.id.paired_devices, pairedAdapter, pairedAddresses);
		initList(R.id.new_devices, newDevicesAdapter, newAddresses);

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(receiver, filter);

		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
			// Row and address are added together, so row i maps to address i.
			pairedAdapter.add(device.getName() + "\n" + device.getAddress());
			pairedAddresses.add(device.getAddress());
		}
		// The placeholder row comes after all addresses, which is what the click listener tests
		// for.
		if (pairedAddresses.isEmpty()) pairedAdapter.add(getString(R.string.none_paired));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Discovery runs on the adapter beyond this screen, so it is stopped here as well as on a
		// pick.
		if (bluetoothAdapter != null) bluetoothAdapter.cancelDiscovery();
		unregisterReceiver(receiver);
	}

	private void initList(int id, ArrayAdapter<String> adapter, final List<String> addresses) {
		ListView list = (ListView) findViewById(id);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// the "none" rows carry no address
				if (position >= addresses.size()) return;
				bluetoothAdapter.cancelDiscovery();
				Intent resultData = new Intent();
				resultData.putExtra(EXTRA_DEVICE_ADDRESS, addresses.get(position));
				setResult(RESULT_OK, resultData);
				finish();
			}
		});
	}

	private void doDiscovery() {
		setTitle(R.string.scanning);
		// A discovery already running is restarted rather than left to run on.
		if (bluetoothAdapter.isDiscovering()) bluetoothAdapter.cancelDiscovery();
		bluetoothAdapter.startDiscovery();
	}

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Bonded devices already sit in the first list, and a device reported twice is
				// kept once.
				if (device.getBondState() != BluetoothDevice.BOND_BONDED && !newAddresses.contains(device.getAddress())) {
					newDevicesAdapter.add(device.getName() + "\n" + device.getAddress());
					newAddresses.add(device.getAddress());
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
				setTitle(R.string.select_device);
				// The placeholder row is added only when nothing was found, and only after the
				// scan ends.
				if (newAddresses.isEmpty()) newDevicesAdapter.add(getString(R.string.none_found));
			}
		}
	};
}
