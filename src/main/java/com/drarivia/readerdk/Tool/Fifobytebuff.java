package com.drarivia.readerdk.Tool;

import java.util.Arrays;

/* First in, first out byte queue; it grows past its initial size when needed */
public class Fifobytebuff {

    private byte[] buff;
    private int dataLen = 0;

    public Fifobytebuff(int size) {
	buff = new byte[size];
    }

    public void addData(byte[] data, int dataSize) {
	// Grows to exactly the size needed, so each later add past it copies the buffer again.
	if (dataLen + dataSize > buff.length)
	    buff = Arrays.copyOf(buff, dataLen + dataSize);
	System.arraycopy(data, 0, buff, dataLen, dataSize);
	dataLen += dataSize;
    }

    public int getDataLen() {
	return dataLen;
    }

    /* moves the first dataSize bytes into data */
    public void getData(byte[] data, int dataSize) {
	// dataSize must not exceed getDataLen(). The remaining bytes are shifted to the front.
	System.arraycopy(buff, 0, data, 0, dataSize);
	System.arraycopy(buff, dataSize, buff, 0, dataLen - dataSize);
	dataLen -= dataSize;
    }
}
