/*
 * Frames and recognizes T=1-style I-blocks: I_Build lays out address, control and length bytes,
 * the payload, then an LRC over all of them, and the isIpacked overloads test whether bit 7 of a
 * control byte is clear.
 */
package com.drarivia.reader.protocol;

import com.drarivia.readerdk.Tool.Javacrc;

class I_Packed {

    static void I_Build(int src, int sendSequ, int more,
					    byte[] data, int dataSize,
					    byte[] cmd, int[] cmdSize) {

	byte[] tmpCmd = new byte[259];

	tmpCmd[0] = (byte) (src & 0xFF);
	// Bit 6 carries the send sequence parity and bit 5 the more flag; sendSequ 3 with more 1 gives
	// 0x60.
	tmpCmd[1] = (byte) (0x00 | ((sendSequ % 2) << 6) | (more & 0x01) << 5);
	tmpCmd[2] = (byte) (dataSize & 0xFF);
	System.arraycopy(data, 0, tmpCmd, 3, dataSize);
	tmpCmd[dataSize + 3] = Javacrc.csum_lrc_compute(tmpCmd, (dataSize + 3));

	System.arraycopy(tmpCmd, 0, cmd, 0, (dataSize + 4));

	cmdSize[0] = dataSize + 4;

	return;
    }


    //    example:bData[1]
    static boolean isIpacked(byte bData[]) {

	boolean result = false;

	if ((bData[1] & 0x80) == 0)
	    result = true;

	return result;
    }


    //        example:bData
    static boolean isIpacked(byte bData) {

	boolean result = false;

	if ((bData & 0x80) == 0)
	    result = true;

	return result;
    }

}
