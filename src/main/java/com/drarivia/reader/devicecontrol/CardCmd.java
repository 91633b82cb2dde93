package com.drarivia.reader.devicecontrol;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/*
 * USB-CCID messages over the reader's stream: a 10-byte header (bMessageType, dwLength little
 * endian, bSlot, bSeq, three message bytes) then dwLength bytes. The answers are queued by the
 * reading thread of Card.
 */
public class CardCmd {

    static final int PC_TO_RDR_SETPARAMETERS = 0x61;
    static final int PC_TO_RDR_ICCPOWERON = 0x62;
    static final int PC_TO_RDR_ICCPOWEROFF = 0x63;
    static final int PC_TO_RDR_GETSLOTSTATUS = 0x65;
    static final int PC_TO_RDR_ESCAPE = 0x6B;
    static final int PC_TO_RDR_XFRBLOCK = 0x6F;

    public static final int HEADER_SIZE = 10;

    static final int CMD_OK = 0;
    public static final int CMD_ERR_ANSWER = 0xF001;
    public static final int CMD_ERR_TIMEOUT = 0xF002;
    static final int CMD_ERR_FAILED = 0xF003;
    public static final int CMD_ERR_NO_CARD = 0x264;

    static final int ANSWER_TIMEOUT_MS = 5000;

    private final OutputStream mOut;
    private final BlockingQueue<byte[]> mAnswers = new LinkedBlockingQueue<>();
    private byte[] mCmd;
    /**
     * bSeq wraps after 255 through the byte cast.
     */
    private int mSeq = 0;

    CardCmd(OutputStream out) {
	mOut = out;
    }

    void BuildCmd(int type, byte[] data, int len, int b7, int b8, int b9) {
	mCmd = new byte[HEADER_SIZE + len];
	mCmd[0] = (byte) type;
	for (int i = 0; i < 4; i++)
	    mCmd[1 + i] = (byte) (len >> (8 * i));
	// Byte 5, bSlot, stays 0.
	mCmd[6] = (byte) mSeq++;
	mCmd[7] = (byte) b7;
	mCmd[8] = (byte) b8;
	mCmd[9] = (byte) b9;
	if (len > 0)
	    System.arraycopy(data, 0, mCmd, HEADER_SIZE, len);
    }

    /* PC_to_RDR_XfrBlock: byte 7 bBWI, bytes 8-9 wLevelParameter */
    public void BuildApdu(byte[] data, int len, int levelParameter, int bwi) {
	BuildCmd(PC_TO_RDR_XFRBLOCK, data, len, bwi, levelParameter & 0xFF, (levelParameter >> 8) & 0xFF);
    }

    public int CmdSend() {
	// Answers left from an earlier command are dropped, so the next one taken belongs to this
	// command.
	mAnswers.clear();
	try {
	    mOut.write(mCmd);
	    mOut.flush();
	} catch (IOException e) {
	    // A failed write is reported as a timeout.
	    return CMD_ERR_TIMEOUT;
	}
	return CMD_OK;
    }

    /* the whole answer, header included; len[0] is its length even when buf is shorter */
    public int CmdRecv(byte[] buf, int[] len) {
	byte[] answer;
	try {
	    // Waits up to 5 s for Card's reading thread to queue an answer.
	    answer = mAnswers.poll(ANSWER_TIMEOUT_MS, TimeUnit.MILLISECONDS);
	} catch (InterruptedException e) {
	    answer = null;
	}
	if (answer == null)
	    return CMD_ERR_TIMEOUT;
	len[0] = answer.length;
	// The answer is copied even when the command failed. For example, bStatus 0x42 gives
	// CMD_ERR_NO_CARD and 0x41 gives CMD_ERR_FAILED.
	System.arraycopy(answer, 0, buf, 0, Math.min(answer.length, buf.length));
	// bStatus: bits 6-7 command status (1 failed), bits 0-1 ICC status (2 no card)
	if ((answer[7] & 0xC0) == 0x40)
	    return (answer[7] & 0x03) == 2 ? CMD_ERR_NO_CARD : CMD_ERR_FAILED;
	return CMD_OK;
    }

    /* sends the message built last, then receives its answer */
    public int Transmit(byte[] in, int inLen, byte[] out, int[] outLen) {
	int result = CmdSend();
	if (result != CMD_OK)
	    return result;
	return CmdRecv(out, outLen);
    }

    void Received(byte[] answer) {
	mAnswers.add(answer);
    }
}
