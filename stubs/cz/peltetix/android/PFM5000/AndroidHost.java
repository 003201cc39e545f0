package cz.peltetix.android.PFM5000;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.io.IOException;
import java.util.Collections;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Stand-in for the host's part that a phone gives the app: the Bluetooth adapter switched on with
 * the meter paired, and the media player able to play R.raw.beep. Shared by the tests and
 * StartApp.
 */
public final class AndroidHost {

	/** The meter that start() switched on. */
	public static PressureMeter meter;

	private AndroidHost() {
	}

	/** Sets the host up and switches the paired meter stand-in on. */
	public static PressureMeter start() throws IOException {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice meter = adapter.getRemoteDevice(PressureMeter.ADDRESS);
		shadowOf(meter).setName(PressureMeter.NAME);
		shadowOf(meter).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(adapter).setBondedDevices(Collections.singleton(meter));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.beep),
				new ShadowMediaPlayer.MediaInfo(150, 0));
		AndroidHost.meter = new PressureMeter(meter.createRfcommSocketToServiceRecord(UUID.randomUUID())).start();
		return AndroidHost.meter;
	}
}
