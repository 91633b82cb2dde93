package com.drarivia.readerdk.Tool;

public class Javacrc {

    /* T=1 epilogue: the LRC is the XOR of the prologue and information bytes */
    public static byte csum_lrc_compute(byte[] data, int dataSize) {
	byte lrc = 0;
	// For example, 00 00 02 90 00 gives 0x92, the last byte of a valid block in the tests.
	for (int i = 0; i < dataSize; i++)
	    lrc ^= data[i];
	return lrc;
    }
}
