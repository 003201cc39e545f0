/*
 * Tests Fix12's framing on its own. A Bluetooth4000 subclass captures every write into sent
 * instead of a socket, so frames, reply checks, CRC and float conversion are checked without a
 * connection.
 */
package cz.peltetix.android.PFM5000;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Fix12Test {

	final ByteArrayOutputStream sent = new ByteArrayOutputStream();
	final Fix12 fix12 = new Fix12();

	{
		fix12.setBluetooth(new Bluetooth4000(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper())) {
			@Override
			public void write(byte[] buf, int count) {
				sent.write(buf, 0, count);
			}
		});
	}

	static byte[] bytes(int... b) {
		byte[] r = new byte[b.length];
		for (int i = 0; i < b.length; i++) r[i] = (byte) b[i];
		return r;
	}

	@Test
	public void framesCarrySyncAddressesCommandParametersAndCrc() {
		fix12.command((byte) 33, (byte) 0, (byte) 0, (byte) 0, null);
		// The twelve bytes are 0xA5, addresses 2 and 1, the command, seven parameter bytes and the
		// CRC last.
		assertArrayEquals(bytes(0xA5, 2, 1, 0x21, 0, 0, 0, 0, 0, 0, 0, 0x78), sent.toByteArray());
		sent.reset();
		fix12.command((byte) 5, (byte) 12, (byte) 0, (byte) 0, null);
		assertArrayEquals(bytes(0xA5, 2, 1, 5, 0x0C, 0, 0, 0, 0, 0, 0, 0xA9), sent.toByteArray());
		sent.reset();
		// a memory write sends its payload and the payload's CRC after the frame
		byte[] payload = new byte[5];
		payload[0] = 1;
		payload[1] = 2;
		payload[2] = 3;
		payload[3] = 4;
		fix12.command((byte) 35, (byte) 4, (byte) 0, (byte) 0x10, payload);
		byte[] all = sent.toByteArray();
		assertEquals(12 + 5, all.length);
		// The payload's fifth byte, 0 in the array, goes out as the CRC of the four before it.
		assertArrayEquals(bytes(1, 2, 3, 4, 0xB7), Arrays.copyOfRange(all, 12, 17));
	}

	@Test
	public void crcOverAnyLength() {
		assertEquals((byte) 0x28, fix12.crcLen("123456789".getBytes(), 9));
		assertEquals((byte) 0xA3, fix12.crcLen(bytes(1, 0), 2));
		assertEquals(0, fix12.crcLen(new byte[100], 100));
	}

	@Test
	public void repliesAreAcceptedOnlyForTheCommandSentAndWithTheirLength() {
		fix12.command((byte) 5, (byte) 12, (byte) 0, (byte) 0, null);
		// Eleven bytes are too short, and a reply naming command 33 does not answer the command 5
		// that was sent.
		assertFalse(fix12.response(bytes(0x5A, 1, 2, 5, 12, 18, 0, 0x34, 0x12, 0, 0), 11));
		assertFalse(fix12.response(bytes(0x5A, 1, 2, 33, 12, 18, 0, 0x34, 0x12, 0, 0, 0), 12));
		assertTrue(fix12.response(bytes(0x5A, 1, 2, 5, 12, 18, 0, 0x34, 0x12, 0, 0, 0), 12));
		// Bytes 7 and 8 form the word low byte first, so 0x34 and 0x12 give 0x1234.
		assertEquals(0x1234, fix12.responseWord);
		assertEquals(2, fix12.length);	// from the register type

		byte[] block = new byte[101];
		for (int i = 0; i < 100; i++) block[i] = (byte) i;
		block[100] = (byte) 0xAC;
		// A 100-byte block is accepted only as 101 bytes whose last one is its CRC, 0xAC here.
		assertTrue(fix12.responseExtraBytes(block, 101));
		assertFalse(fix12.responseExtraBytes(block, 100));
		block[100] = 0;
		assertFalse(fix12.responseExtraBytes(block, 101));
	}

	@Test
	public void deviceFloatsReadAsIeee() {
		assertEquals(1.0f, fix12.picToIntel(bytes(0x7F, 0, 0, 0), 0), 0);
		// 1.0 and -1.0 differ only in the top bit of the second byte, which holds the sign.
		assertEquals(-1.0f, fix12.picToIntel(bytes(0x7F, 0x80, 0, 0), 0), 0);
		assertEquals(12500.0f, fix12.picToIntel(bytes(0x8C, 0x43, 0x50, 0), 0), 0);
		byte[] device = new byte[4];
		fix12.intelToPic(device, 0, 12500.0f);
		// Writing 12500 gives back the bytes read above, so the two conversions match.
		assertArrayEquals(bytes(0x8C, 0x43, 0x50, 0), device);
	}
}
