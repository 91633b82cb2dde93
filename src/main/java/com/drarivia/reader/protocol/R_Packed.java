/*
 * Builds a four-byte R-block of address, control, zero length and LRC, with the sequence bit in
 * bit 4; isRpacked is true for any control byte with bit 7 set, S-blocks included.
 */
package com.drarivia.reader.protocol;

import com.drarivia.readerdk.Tool.Javacrc;

class R_Packed {

    static void R_Build(int src, int recvSequ, byte[] cmd, int[] cmdSize) {
	cmd[0] = (byte) (src & 0xFF);
	// recvSequ 1 gives 0x90, recvSequ 0 gives 0x80.
	cmd[1] = (byte) (0x80 | ((recvSequ & 0x01) << 4));
	cmd[2] = (byte) 0x00;
	cmd[3] = Javacrc.csum_lrc_compute(cmd, 3);
	cmdSize[0] = 4;

	return;
    }


    //    example:bData[1]
    static boolean isRpacked(byte bData[]) {

	boolean result = false;

	if ((bData[1] & 0x80) == 0x80)
	    result = true;

	return result;
    }


    //     example:bData
    static boolean isRpacked(byte bData) {

	boolean result = false;

	if ((bData & 0x80) == 0x80)
	    result = true;

	return result;
    }

}
