/*
 * Runs a daemon thread that reads 12-byte frames (plus payload and CRC for command 35) from the
 * Robolectric socket, builds each reply under the object's lock from its fields and memory, and
 * writes it back. advanceClock takes the same lock, so samples and replies never interleave. The
 * clock stands still between advanceClock calls, unlike a real meter's, so a recording takes
 * samples only when the tests move it.
 */
package cz.peltetix.android.PFM5000;

import android.bluetooth.BluetoothSocket;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;

import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the differential-pressure meter at the other end of the Bluetooth link, a device
 * that can't be had here. It reads the app's 12-byte frames from the Robolectric socket and
 * answers each from the frame and its own state (pressure per sensor and zero offset,
 * temperature, name, serial number, batteries, calibration date, memory, clock and recording),
 * as ../shared/device.md §2 and §5 describe.
 */
public class PressureMeter implements Runnable {

	public static final String NAME = "PFM 5000";
	public static final String ADDRESS = "00:12:6F:50:00:01";
	static final int RECORD_START = 4760;
	static final int RECORD_END = 0x7F00;
	static final int ROUTERS = 0x10400;

	// state; the tests change it while the app measures
	public volatile String name = NAME;
	public volatile int serialNumber = 1234;
	public volatile int battery = 87;
	public volatile int converterBattery = 64;
	public volatile int softwareVersion = 3;
	public volatile int calibrationYear = 2027, calibrationMonth = 3, calibrationDay = 15;
	public final double[] pressurePa = {12500, 20000};
	public final double[] offsetPa = {0, 0};
	public volatile double temperatureC = 20;
	public volatile boolean temperatureConnected = true;
	public final int[] signal = {90, 80, 70, 60, 50};	// per hop: converter, router 1..3, sensor
	public volatile boolean multiSource = false;
	final byte[] memory = new byte[0x20000];
	final byte[][] routerTable = new byte[2][18];
	final Calendar clock = Calendar.getInstance();
	// recording
	boolean recording;
	int remaining, pointer = RECORD_START, periodSec, options;
	long nextSample;

	private final DataInputStream fromApp;
	private final OutputStream toApp;
	private final ShadowBluetoothSocket shadow;

	public PressureMeter(BluetoothSocket socket) {
		shadow = Shadow.extract(socket);
		fromApp = new DataInputStream(shadow.getOutputStreamSink());
		toApp = shadow.getInputStreamFeeder();
		memory[7] = (byte) serialNumber;
		memory[8] = (byte) (serialNumber >> 8);
	}

	public PressureMeter start() {
		Thread thread = new Thread(this, "pressure meter");
		thread.setDaemon(true);
		thread.start();
		return this;
	}

	/**
	 * Robolectric hands every connection the same socket, and a closed one can't connect again:
	 * this opens it for the app's next connect, as a new socket would be on a phone.
	 */
	public void reopen() {
		ReflectionHelpers.setField(shadow, "state", ReflectionHelpers.getStaticField(
				ReflectionHelpers.loadClass(getClass().getClassLoader(), ShadowBluetoothSocket.class.getName() + "$SocketState"), "INIT"));
	}

	public void run() {
		byte[] frame = new byte[12];
		try {
			while (true) {
				fromApp.readFully(frame);
				byte[] payload = null;
				if (frame[3] == 35) {	// a memory write brings its bytes and their CRC
					payload = new byte[(frame[4] & 0xFF) + 1];
					fromApp.readFully(payload);
				}
				byte[] reply;
				synchronized (this) {
					reply = answer(frame, payload);
				}
				if (reply != null) {
					try {
						toApp.write(reply);
						toApp.flush();
					} catch (IOException e) {
						// no reader on the app's side yet: the app sends the command again
					}
				}
			}
		} catch (IOException e) {
			// the app's side is gone
		}
	}

	/** The reply to one frame, or null where the device stays silent. */
	byte[] answer(byte[] f, byte[] payload) {
		if (f[0] != (byte) 0xA5 || f[11] != crc(f, 1, 10)) return null;
		int cmd = f[3], p1 = f[4] & 0xFF, sensor = f[4] & 1;
		int address = (f[5] & 0xFF) | (f[6] & 0xFF) << 8;
		int length = p1 & 0x0F, bankAddress = (p1 >> 4) << 16 | address;
		byte[] data = {f[7], f[8], f[9], f[10]};
		switch (cmd) {
			case 5: {
				int value = p1 == 12 ? remaining : p1 == 11 ? pointer : 0;
				return reply(f, f[4], (byte) 18, (byte) 0, new byte[] {(byte) value, (byte) (value >> 8), 0, 0});
			}
			case 7:
				for (int i = 0; i < 4; i++) data[i] = i < length ? memory[bankAddress + i] : 0;
				return reply(f, f[4], f[5], f[6], data);
			case 8:
				for (int i = 0; i < length; i++) memory[bankAddress + i] = f[7 + i];
				return echo(f);
			case 20:
				offsetPa[sensor] = pressurePa[sensor];
				return echo(f);
			case 22:
				clock.set(Calendar.HOUR_OF_DAY, f[9]);
				clock.set(Calendar.MINUTE, f[8]);
				clock.set(Calendar.SECOND, f[7]);
				return echo(f);
			case 23:
				clock.set(2000 + f[9], f[8] - 1, f[7]);
				return echo(f);
			case 29:
				options = memory[0x1000 + (multiSource ? 400 : 0)] & 0xFF;
				if (options == 0) options = 1;
				periodSec = (memory[0x1126] & 0xFF) + 60 * (memory[0x1127] & 0xFF) + 3600 * (memory[0x1128] & 0xFF);
				if (periodSec == 0) periodSec = 1;
				remaining = (memory[0x112F] & 0xFF) | (memory[0x1130] & 0xFF) << 8;
				pointer = RECORD_START;
				recording = remaining > 0;
				nextSample = clock.getTimeInMillis() + periodSec * 1000L;
				return echo(f);
			case 31:
				pointer = RECORD_START;
				remaining = 0;
				recording = false;
				return echo(f);
			case 32:
				remaining = 0;
				recording = false;
				return echo(f);
			case 33: {
				byte[] block = new byte[129];
				block[0] = (byte) (temperatureConnected ? 0 : 0x20);
				pic(block, 1, pressurePa[sensor] - offsetPa[sensor]);
				pic(block, 5, temperatureC);
				block[9] = (byte) battery;
				block[10] = (byte) softwareVersion;
				block[11] = (byte) (pointer > RECORD_START ? 1 : 0);
				byte[] text = name.getBytes();
				System.arraycopy(text, 0, block, 12, Math.min(32, text.length));
				block[44] = (byte) serialNumber;
				block[45] = (byte) (serialNumber >> 8);
				block[46] = (byte) (calibrationYear - 2001);
				block[47] = (byte) calibrationMonth;
				block[48] = (byte) calibrationDay;
				block[127] = (byte) converterBattery;
				block[128] = crc(block, 0, 128);
				byte[] both = new byte[12 + 129];
				System.arraycopy(echo(f), 0, both, 0, 12);
				System.arraycopy(block, 0, both, 12, 129);
				return both;
			}
			case 34: {
				byte[] out = new byte[p1 + 1];
				System.arraycopy(memory, address, out, 0, p1);
				out[p1] = crc(out, 0, p1);
				return out;
			}
			case 35:
				if (crc(payload, 0, p1) != payload[p1]) return null;
				System.arraycopy(payload, 0, memory, address, p1);
				return echo(f);
			case 41:
				System.arraycopy(memory, ROUTERS, routerTable[sensor], 0, 18);
				return echo(f);
			case 42: {
				int hop = f[6];
				boolean noRouter = hop >= 1 && hop <= 3;
				for (int i = 0; noRouter && i < 6; i++) noRouter = routerTable[sensor][(hop - 1) * 6 + i] == 0;
				return reply(f, f[4], f[5], f[6], new byte[] {(byte) (noRouter ? 0 : signal[hop]), 0, 0, 0});
			}
			default:
				return null;
		}
	}

	/** Moves the meter's clock on; a running recording takes its samples on the way. */
	public synchronized void advanceClock(int seconds) {
		long end = clock.getTimeInMillis() + seconds * 1000L;
		while (recording && nextSample <= end) {
			clock.setTimeInMillis(nextSample);
			int size = 4 + ((options & 1) != 0 ? 4 : 0) + ((options & 2) != 0 ? 4 : 0);
			if (pointer + size > RECORD_END) {
				recording = false;
				break;
			}
			memory[pointer] = (byte) clock.get(Calendar.SECOND);
			memory[pointer + 1] = (byte) clock.get(Calendar.MINUTE);
			memory[pointer + 2] = (byte) clock.get(Calendar.HOUR_OF_DAY);
			memory[pointer + 3] = (byte) clock.get(Calendar.DAY_OF_MONTH);
			int at = pointer + 4;
			if ((options & 1) != 0) {
				pic(memory, at, pressurePa[0] - offsetPa[0]);
				at += 4;
			}
			if ((options & 2) != 0) pic(memory, at, temperatureC);
			pointer += size;
			remaining--;
			recording = remaining > 0;
			nextSample += periodSec * 1000L;
		}
		clock.setTimeInMillis(end);
	}

	private byte[] echo(byte[] f) {
		return reply(f, f[4], f[5], f[6], new byte[4]);
	}

	private byte[] reply(byte[] f, byte p1, byte p2, byte p3, byte[] data) {
		byte[] r = {0x5A, f[2], 2, f[3], p1, p2, p3, data[0], data[1], data[2], data[3], 0};
		r[11] = crc(r, 1, 10);
		return r;
	}

	/** The device's float: exponent, then sign and the top mantissa bits, then the rest. */
	static void pic(byte[] b, int at, double value) {
		int ieee = Float.floatToIntBits((float) value);
		int b0 = ieee >>> 24, b1 = (ieee >> 16) & 0xFF;
		b[at] = (byte) (((b0 & 0x7F) << 1) | (b1 >> 7));
		b[at + 1] = (byte) ((b0 & 0x80) | (b1 & 0x7F));
		b[at + 2] = (byte) (ieee >> 8);
		b[at + 3] = (byte) ieee;
	}

	/** CRC-8, polynomial 0xA3, over count bytes from start. */
	static byte crc(byte[] b, int start, int count) {
		int crc = 0;
		for (int i = start; i < start + count; i++) {
			crc |= b[i] & 0xFF;
			for (int j = 0; j < 8; j++) crc = ((crc & 0x8000) != 0 ? (crc << 1) ^ 0xA300 : crc << 1) & 0xFFFF;
		}
		return (byte) (crc >> 8);
	}
}
