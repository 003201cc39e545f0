/*
 * Keeps one outgoing RFCOMM link to a chosen device, run on two worker threads. connect() starts a
 * ConnectThread; on success it hands the socket to connected(), which starts a ConnectedThread
 * that reads until the link fails or is cancelled. Every state change and failure is posted to the
 * Handler, so the activities learn of them only through messages. The fields are guarded by the
 * object's monitor, and each thread checks that it is still the current one before touching them,
 * so a superseded attempt ends silently. write() records which replies the command expects, and
 * the reader thread consults that record to cut the incoming bytes.
 */
package cz.peltetix.android.PFM5000;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * The serial (RFCOMM) link to the device, through which Fix12 writes its frames. The replies are
 * posted to the Handler as MESSAGE_READ, one message per reply, because the activities tell them
 * apart only by their length: a measure command (33) is answered by 12 and then 129 bytes, a read
 * of 100 bytes (34) by 101 bytes, any other command by 12 bytes.
 */
public class Bluetooth4000 {

	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * Posted as arg1 of MESSAGE_STATE_CHANGE; Bluetooth4000Test waits for the literal 3.
	 */
	public static final int STATE_NONE = 0;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	/**
	 * Reply lengths in their order of arrival; these tables are never changed, only swapped in by
	 * write().
	 */
	private static final int[] REPLY_MEASURE = {12, 129};
	private static final int[] REPLY_READ_128 = {101};
	private static final int[] REPLY_OTHER = {12};

	private final Context context;
	private final Handler handler;
	private int state = STATE_NONE;
	private ConnectThread connectThread;
	private ConnectedThread connectedThread;

	// lengths of the replies to the command written last, and how many of them have come
	private int[] replyLengths = REPLY_OTHER;
	private int replyIndex = 0;

	public Bluetooth4000(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	public synchronized int getState() {
		return state;
	}

	/**
	 * Posts even an unchanged state; callers hold the lock, so the messages leave in the order the
	 * states were set.
	 */
	private synchronized void setState(int newState) {
		state = newState;
		handler.obtainMessage(MainAct.MESSAGE_STATE_CHANGE, newState, -1).sendToTarget();
	}

	/**
	 * A thread whose field is cleared here no longer finds itself current, so it ends without a
	 * failure toast.
	 */
	private synchronized void cancelThreads() {
		if (connectThread != null) {
			connectThread.cancel();
			connectThread = null;
		}
		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}
	}

	/** The app only connects out: starting drops any link and waits, not connected, for connect(). */
	public synchronized void start() {
		stop();
	}

	public synchronized void stop() {
		cancelThreads();
		setState(STATE_NONE);
	}

	/**
	 * Both outcomes of the new thread take this lock first, so CONNECTING is always posted before
	 * CONNECTED or the failure.
	 */
	public synchronized void connect(BluetoothDevice device) {
		cancelThreads();
		connectThread = new ConnectThread(device);
		connectThread.start();
		setState(STATE_CONNECTING);
	}

	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		connectThread = null;
		connectedThread = new ConnectedThread(socket);
		connectedThread.start();

		Message msg = handler.obtainMessage(MainAct.MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString(MainAct.DEVICE_NAME, device.getName());
		msg.setData(bundle);
		handler.sendMessage(msg);

		setState(STATE_CONNECTED);
	}

	/** Sends the first count bytes of buf; a 12-byte frame also sets how its replies are cut. */
	public void write(byte[] buf, int count) {
		ConnectedThread r;
		synchronized (this) {
			if (state != STATE_CONNECTED) return;
			r = connectedThread;
			// Only a 12-byte frame starting with 0xA5 picks new reply lengths, by the command in
			// byte 3; payload writes of other lengths keep the expectation of the frame before
			// them.
			if (count == 12 && buf[0] == (byte) 0xA5) {
				replyLengths = buf[3] == 33 ? REPLY_MEASURE : buf[3] == 34 ? REPLY_READ_128 : REPLY_OTHER;
				// Set before the bytes leave, so a reply that arrives at once is already cut by
				// the new lengths.
				replyIndex = 0;
			}
		}
		// Written outside the lock, so a blocking write does not stall the reader's calls to
		// nextReplyLength.
		r.write(Arrays.copyOf(buf, count));
	}

	private synchronized int nextReplyLength() {
		// Past the expected replies, cuts fall back to 12 bytes: after a measure, replyIndex 2 is
		// past the table and 12 is returned.
		return replyIndex < replyLengths.length ? replyLengths[replyIndex] : 12;
	}

	private synchronized void replyTaken() {
		replyIndex++;
	}

	private void failed(int text) {
		Message msg = handler.obtainMessage(MainAct.MESSAGE_TOAST);
		Bundle bundle = new Bundle();
		bundle.putString(MainAct.TOAST, context.getString(text));
		msg.setData(bundle);
		handler.sendMessage(msg);
		setState(STATE_NONE);
	}

	private class ConnectThread extends Thread {
		private final BluetoothDevice device;
		private BluetoothSocket socket;

		ConnectThread(BluetoothDevice device) {
			this.device = device;
		}

		public void run() {
			try {
				BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
				socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
				socket.connect();
			} catch (IOException e) {
				// A thread that was cancelled or replaced meanwhile returns silently; the current
				// one clears its field and reports the failure, which also posts STATE_NONE.
				cancel();
				synchronized (Bluetooth4000.this) {
					if (connectThread != this) return;
					connectThread = null;
				}
				failed(R.string.unable_to_connect_to_the_sensor);
				return;
			}
			// Doing the check and connected() under one lock keeps stop() or connect() from
			// slipping in between.
			synchronized (Bluetooth4000.this) {
				if (connectThread != this) return;
				connected(socket, device);
			}
		}

		void cancel() {
			try {
				if (socket != null) socket.close();
			} catch (IOException e) {
			}
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket socket;
		private InputStream in;
		private OutputStream out;
		/**
		 * Volatile because cancel() sets it on another thread, and run() reads it once its read
		 * fails.
		 */
		private volatile boolean canceled = false;

		ConnectedThread(BluetoothSocket socket) {
			this.socket = socket;
		}

		public void run() {
			byte[] received = new byte[4096];
			int length = 0;
			try {
				in = socket.getInputStream();
				while (true) {
					if (length == received.length) length = 0;	// no reply is that long: drop it
					int n = in.read(received, length, received.length - length);
					if (n < 0) throw new IOException("end of stream");
					length += n;
					// each complete reply goes out as its own message
					int replyLength = nextReplyLength();
					while (length >= replyLength) {
						byte[] reply = Arrays.copyOf(received, replyLength);
						System.arraycopy(received, replyLength, received, 0, length - replyLength);
						length -= replyLength;
						replyTaken();
						handler.obtainMessage(MainAct.MESSAGE_READ, replyLength, -1, reply).sendToTarget();
						replyLength = nextReplyLength();
					}
				}
			} catch (IOException e) {
				// Closing the socket in cancel() also ends the read with an exception; the flag
				// keeps that from being reported as a lost sensor.
				if (canceled) return;
				synchronized (Bluetooth4000.this) {
					if (connectedThread != this) return;
					connectedThread = null;
				}
				failed(R.string.the_sensor_has_been_disconnected_);
			}
		}

		void write(byte[] buf) {
			try {
				if (out == null) out = socket.getOutputStream();
				out.write(buf);
				out.flush();
				handler.obtainMessage(MainAct.MESSAGE_WRITE, -1, -1, buf).sendToTarget();
			} catch (IOException e) {
			}
		}

		void cancel() {
			canceled = true;
			try {
				socket.close();
			} catch (IOException e) {
			}
			interrupt();
		}
	}
}
