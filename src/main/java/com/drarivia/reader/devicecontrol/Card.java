/*
 * Drives one card slot of a CCID reader over a pair of streams. The constructor starts a daemon
 * thread that splits the input into messages. Each slot-change notification becomes a
 * CARD_STATUS_CHANGE message to the Handler given to registerCardStatusMonitoring, and every other
 * message is queued in CardCmd as the answer to the pending command. The synchronized command
 * methods each send one message and wait for its answer, so answers are matched to commands by
 * order. PowerOn must succeed before transApdu, since it sets the ATR and the block protocol that
 * transApdu uses.
 */
package com.drarivia.reader.devicecontrol;

import android.os.Handler;

import com.drarivia.reader.protocol.IProto;
import com.drarivia.reader.protocol.ProtocolExtended;
import com.drarivia.reader.protocol.ProtocolT1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/*
 * The card in the reader. One thread reads the stream: RDR_to_PC_NotifySlotChange goes to the
 * registered Handler, every other message is the answer to the last command.
 */
public class Card {

    /**
     * Message.what of a slot change; arg1 is CARD_PRESENT or CARD_ABSENT.
     */
    public static final int CARD_STATUS_CHANGE = 0xE001;
    static final int CARD_PRESENT = 1;
    static final int CARD_ABSENT = 2;
    static final int RDR_TO_PC_NOTIFYSLOTCHANGE = 0x50;

    private final InputStream mIn;
    private final CardCmd mCmd;
    /**
     * Volatile because the caller's thread sets it and the stream thread reads it.
     */
    private volatile Handler mHandler;
    private Atr_t mAtr;
    private IProto mProto;

    public Card(InputStream in, OutputStream out) {
	mIn = in;
	mCmd = new CardCmd(out);
	// Started before any command, so answers are already being read; as a daemon it does not keep
	// the process alive.
	Thread reader = new Thread(this::readStream, "CardStream");
	reader.setDaemon(true);
	reader.start();
    }

    /* ATR, then SetParameters from it, then the protocol of the ATR */
    public synchronized int PowerOn() {
	byte[] buf = new byte[ProtocolExtended.MAX_CCID_MESSAGE_LEN];
	int[] len = new int[1];
	int result = exchange(CardCmd.PC_TO_RDR_ICCPOWERON, null, 0, buf, len);
	if (result != CardCmd.CMD_OK)
	    return result;

	Atr_t atr = new Atr_t();
	// The ATR is the answer's data part: a 19-byte answer gives a 9-byte ATR.
	int atrLen = len[0] - CardCmd.HEADER_SIZE;
	if (Catr.analysis_atr(Arrays.copyOfRange(buf, CardCmd.HEADER_SIZE, len[0]), atrLen, atr) != 0)
	    return CardCmd.CMD_ERR_ANSWER;
	byte[] pps = Catr.getPpsParam(atr);
	if (pps == null)
	    return CardCmd.CMD_ERR_ANSWER;
	// The ATR's protocol number goes in byte 7, bProtocolNum.
	result = exchange(CardCmd.PC_TO_RDR_SETPARAMETERS, pps, Catr.getProtocol(atr), buf, len);
	if (result != CardCmd.CMD_OK)
	    return result;

	// Set only after both steps succeed; a failed PowerOn leaves the previous ATR and protocol in
	// place.
	mAtr = atr;
	// T=1 gets ProtocolT1 with the ATR's IFSC; any other protocol goes through ProtocolExtended.
	if (Catr.getProtocol(atr) == 1) {
	    mProto = new ProtocolT1(mCmd);
	    mProto.protoIctl("IFSC", String.valueOf(Catr.getIfsc(atr)));
	} else {
	    mProto = new ProtocolExtended(mCmd);
	}
	return CardCmd.CMD_OK;
    }

    public synchronized int PowerOff() {
	return exchange(CardCmd.PC_TO_RDR_ICCPOWEROFF, null, 0, new byte[ProtocolExtended.MAX_CCID_MESSAGE_LEN], new int[1]);
    }

    public byte[] getAtr() {
	return mAtr == null ? null : Catr.getAtr(mAtr);
    }

    /* the reader's serial number, asked with PC_to_RDR_Escape */
    public synchronized int FtGetSerialNum(byte[] serial, int[] serialLen) {
	byte[] buf = new byte[ProtocolExtended.MAX_CCID_MESSAGE_LEN];
	int[] len = new int[1];
	int result = exchange(CardCmd.PC_TO_RDR_ESCAPE, null, 0, buf, len);
	if (result == CardCmd.CMD_OK) {
	    // Capped at the length of the caller's array.
	    serialLen[0] = Math.min(len[0] - CardCmd.HEADER_SIZE, serial.length);
	    System.arraycopy(buf, CardCmd.HEADER_SIZE, serial, 0, serialLen[0]);
	}
	return result;
    }

    /* bmICCStatus: 0 present and powered, 1 present, 2 no card */
    public synchronized int getcardStatus() {
	byte[] buf = new byte[ProtocolExtended.MAX_CCID_MESSAGE_LEN];
	int result = exchange(CardCmd.PC_TO_RDR_GETSLOTSTATUS, null, 0, buf, new int[1]);
	// Byte 7 is bStatus; its low two bits are the ICC status.
	return result != CardCmd.CMD_OK ? result : buf[7] & 0x03;
    }

    public int registerCardStatusMonitoring(Handler handler) {
	mHandler = handler;
	return CardCmd.CMD_OK;
    }

    public synchronized int transApdu(int cmdLen, byte[] cmd, int[] rspLen, byte[] rsp) {
	return mProto.protoTransmit(cmd, cmdLen, rsp, rspLen);
    }

    /* data goes after the header, b7 is the message's first byte (bProtocolNum for SetParameters) */
    private int exchange(int type, byte[] data, int b7, byte[] buf, int[] len) {
	// Transmit ignores its input arguments and sends the message built here.
	mCmd.BuildCmd(type, data, data == null ? 0 : data.length, b7, 0, 0);
	return mCmd.Transmit(null, 0, buf, len);
    }

    private void readStream() {
	byte[] header = new byte[CardCmd.HEADER_SIZE];
	// One byte first: a slot-change notification is two bytes long, while any other message has
	// the full 10-byte header.
	while (readFully(header, 0, 1)) {
	    if (header[0] == RDR_TO_PC_NOTIFYSLOTCHANGE) {
		// Bit 0 of the second byte tells whether a card is in the slot.
		if (!readFully(header, 1, 1))
		    return;
		Handler handler = mHandler;
		if (handler != null)
		    handler.obtainMessage(CARD_STATUS_CHANGE, (header[1] & 0x01) != 0 ? CARD_PRESENT : CARD_ABSENT, 0)
			    .sendToTarget();
		continue;
	    }
	    if (!readFully(header, 1, CardCmd.HEADER_SIZE - 1))
		return;
	    // dwLength, little endian: bytes 02 00 00 00 give 2.
	    int length = (header[1] & 0xFF) | (header[2] & 0xFF) << 8 | (header[3] & 0xFF) << 16 | (header[4] & 0xFF) << 24;
	    byte[] answer = Arrays.copyOf(header, CardCmd.HEADER_SIZE + length);
	    if (!readFully(answer, CardCmd.HEADER_SIZE, length))
		return;
	    mCmd.Received(answer);
	}
    }

    /* false once the stream has ended or a read has failed (the socket is closed): the thread ends */
    private boolean readFully(byte[] buf, int off, int len) {
	// A read may return fewer bytes than asked, so this loops until len bytes have come.
	while (len > 0) {
	    int n;
	    try {
		n = mIn.read(buf, off, len);
	    } catch (IOException e) {
		return false;
	    }
	    if (n < 0)
		return false;
	    off += n;
	    len -= n;
	}
	return true;
    }
}
