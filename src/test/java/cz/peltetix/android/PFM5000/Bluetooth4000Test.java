/*
 * Checks, on a Robolectric shadow device, that Bluetooth4000 cuts a measure reply stream into two
 * READ messages. The test connects, then sends command 33 through Fix12 so that the expected
 * lengths are 12 and 129. It feeds 141 bytes into the socket input in one go and collects the READ
 * messages the handler receives.
 */
package cz.peltetix.android.PFM5000;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Bluetooth4000Test {

	@Test
	public void cutsTheMeasureReplyStreamIntoTwelveAnd129ByteMessages() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		final List<Message> reads = new ArrayList<Message>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// The looper recycles msg after this call, so a copy is kept.
				if (msg.what == MainAct.MESSAGE_READ) reads.add(Message.obtain(msg));
			}
		};
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		Bluetooth4000 bluetooth = new Bluetooth4000(app, handler);
		bluetooth.connect(device);
		// Waits up to 100 times 20 ms for STATE_CONNECTED.
		for (int i = 0; i < 100 && bluetooth.getState() != 3; i++) Thread.sleep(20);
		assertEquals(3, bluetooth.getState());

		Fix12 fix12 = new Fix12();
		fix12.setBluetooth(bluetooth);
		fix12.command((byte) 33, (byte) 0, (byte) 0, (byte) 0, null);

		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
		byte[] stream = new byte[12 + 129];
		stream[3] = 33;
		// Byte 3 marks the first reply and byte 0 of the second is 7, so a wrong cut shows in the
		// checks below.
		stream[12] = 7;
		shadowOf(socket).getInputStreamFeeder().write(stream);
		for (int i = 0; i < 100 && reads.size() < 2; i++) {
			Thread.sleep(20);
			// Idling runs the messages the reader thread has posted to the main looper.
			shadowOf(Looper.getMainLooper()).idle();
		}

		assertEquals(2, reads.size());
		assertEquals(12, reads.get(0).arg1);
		assertEquals(33, ((byte[]) reads.get(0).obj)[3]);
		assertEquals(129, reads.get(1).arg1);
		assertEquals(7, ((byte[]) reads.get(1).obj)[0]);
		bluetooth.stop();
	}
}
