/*
 * Each construction replaces the static data array, shared by all instances, with a new zeroed
 * 65536-byte buffer.
 */
package cz.peltetix.android.PFM5000;

public class EEprom {
	
	static byte[] data;
	static int length;	
	
	EEprom() {		
        data = new byte[65536];
	}

}
