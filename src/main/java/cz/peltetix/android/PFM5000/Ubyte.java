/*
 * Holds an integer value as a long and converts between it and single bytes. The set methods
 * taking long, int or short store the value and return its low byte as a signed byte. set(byte),
 * seti and setl store a byte as unsigned 0..255. lo, hi, hilo and hihi extract bytes 0 to 3 of the
 * value as signed bytes.
 */
package cz.peltetix.android.PFM5000;

public class Ubyte {
	byte b;
	long value;
	
	public Ubyte() {
		value = 0;
	}

	public Ubyte(long d) {
		value = d;
	}
	
	public Ubyte(int d) {
		value = d;
	}
	
	public Ubyte(short d) {
		value = d;
	}
	
	// set value, returns the low byte as a signed byte
	public byte set(long d) {
		value = d;
		byte ret;
		// Only the low 8 bits are returned, while value keeps the full number; e.g. 0x1C8 gives
		// temp 200, returned as 200-256 = -56.
		long temp = (d & 0x00FF); 
		if (temp < 127) {
			ret = (byte) temp;
		} else {
			ret = (byte) (temp-256);
		}
		return ret;
	}
	
	public byte set(int d) {
		value = d;
		byte ret;
		int temp = (d & 0x00FF); 
		if (temp < 127) {
			ret = (byte) temp;
		} else {
			ret = (byte) (temp-256);
		}
		return ret;
	}
	
	public byte set(short d) {
		value = d;
		byte ret;
		short temp = (short) (d & 0x00FF); 
		if (temp < 127) {
			ret = (byte) temp;
		} else {
			ret = (byte) (temp-256);
		}
		return ret;
	}
	
	
	public byte set(byte b) {
		byte ret = b;
		if (b >= 0 ) {
			value  = b;
		} else {
			// Negative bytes map back to 128..255, e.g. -56 is stored as 200.
			value  = b+256;
		}
		return ret;
	}
	
	public int seti(byte by) {		
		if (by >= 0 ) {
			value = by;
		} else {
			value = by+256;
		}
		return (int) value;
	}
		
	public long setl(byte by) {		
		if (by >= 0 ) {
			value = by;
		} else {
			value = by+256;
		}
		return value;
	}
	
	/* ----------------------- Bytes ----------------- */
	public byte lo(){	
		byte ret; 
		long temp = (value) & 0xFF; 
		if (temp < 127) {
			ret = (byte) temp;
		} else {
			ret = (byte) (temp-256);
		}
        return ret;
	}
	
	public byte hi(){	
		byte ret;
		// Bits 8 to 15 of value; for value 0x1234 this returns 0x12.
		long temp = (value >> 8) & 0xFF; 
		if (temp < 127) {
			ret = (byte) temp;
		} else {
			ret = (byte) (temp-256);
		}
		return ret;
	}
	
	public byte hilo(){	
		byte ret;
		long temp = (value >> 16) & 0xFF;
		if (temp < 127) {
			ret = (byte) temp;
		} else {
			ret = (byte) (temp-256);
		}
		return ret;
	}
	
	public byte hihi(){	
		byte ret;		
		long temp = (value >> 24) & 0xFF; 
		if (temp < 127) {
			ret = (byte) temp;
		} else {
			ret = (byte) (temp-256);
		}
		return ret;
	}
	
	/* ----------------------- Words ----------------- */

	public int integer() {
		return (int) value;
	}
}
