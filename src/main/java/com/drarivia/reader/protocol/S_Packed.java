/*
 * Builds S-blocks as address, control, length, payload and LRC; the isSpacked overloads test
 * whether the top two bits of a control byte are set.
 */
package com.drarivia.reader.protocol;

import com.drarivia.readerdk.Tool.Javacrc;

class S_Packed {

    static void S_Build(int src, int bitDirect,
					    int ctlCode, byte[] data,
					    int dataSize, byte[] cmd, int[] cmdSize) {
	cmd[0] = (byte) (src & 0xFF);
	// 0xC0 plus the direction flag in bit 5 and the low five bits of ctlCode: bitDirect 1 with
	// ctlCode 0xC1 gives 0xE1. cmd must hold dataSize + 4 bytes.
	cmd[1] = (byte) (0xC0 | ((bitDirect & 0x01) << 5) | ((ctlCode & 0x1F) << 0));
	cmd[2] = (byte) dataSize;
	if (dataSize != 0)
	    System.arraycopy(data, 0, cmd, 3, dataSize);
	cmd[dataSize + 3] = Javacrc.csum_lrc_compute(cmd, dataSize + 3);
	cmdSize[0] = dataSize + 3 + 1;

	return;
    }


    //    example:bData[1]
    static boolean isSpacked(byte bData[]) {

	boolean result = false;

	if ((bData[1] & 0xC0) == 0xC0)
	    result = true;

	return result;
    }


    //     example:bData
    static boolean isSpacked(byte bData) {

	boolean result = false;

	if ((bData & 0xC0) == 0xC0)
	    result = true;

	return result;
    }

}
