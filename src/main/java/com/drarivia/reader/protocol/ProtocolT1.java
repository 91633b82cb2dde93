/*
 * Runs a T=1-style block exchange as a state machine: the input is cut into I-blocks of at most
 * ifsc bytes, each wrapped by CardCmd.BuildApdu and sent with CardCmd.Transmit, and the answer,
 * stripped of its CardCmd header and checked by LRC and sequence bit, picks the next state.
 * Accepted I-block payloads collect in a FIFO that END copies to out. S requests are applied by
 * ICC_SpackWork and answered in kind; sendSeq, recvSeq and ifsc are fields and carry over between
 * calls.
 */
package com.drarivia.reader.protocol;

import com.drarivia.reader.devicecontrol.CardCmd;
import com.drarivia.readerdk.Tool.Fifobytebuff;
import com.drarivia.readerdk.Tool.Javacrc;

import java.util.Arrays;

public class ProtocolT1 implements IProto {

    static final int MAX_RECEIVE_BUFFER = 0x1000;
    static final int MAX_SEND_BUFFER = 0x400;
    static final int MORE = 0x01;
    static final int NOMORE = 0x00;
    static final int ifscDefault = 32;
    CardCmd mCmd = null;
    private int ifsc = ifscDefault;
    /**
     * Toggled after each I-block built or accepted; protoTransmit never resets them, only an RSYNC
     * request does.
     */
    int sendSeq = 0;
    int recvSeq = 0;

    public ProtocolT1(CardCmd cmder) {
	mCmd = cmder;
    }


    @Override
    public int protoSend(byte[] sendData, int datasize) {
	return 0;
    }


    @Override
    public int protoRecv(byte[] recvData, int[] recvLen) {
	return 0;
    }


    @Override
    public int protoIctl(String itemcmd, String itemvalue) {
	// Other items are ignored; a non-numeric value makes Integer.parseInt throw
	// NumberFormatException.
	if (itemcmd.equalsIgnoreCase("IFSC"))
	    ifsc = Integer.parseInt(itemvalue);
	return 0;
    }


    /**
     * States of protoTransmit; lastState records what was just sent so TRANSMIT knows how to judge
     * the answer.
     */
    final int TRANSMIT = 0;
    final int BD_I = 1;
    final int BD_R = 2;
    final int BD_S_Q = 3;
    final int BD_S_R = 4;
    final int R_BD_I = 5;
    final int R_BD_R = 6;
    final int R_BD_S_Q = 7;
    final int R_BD_S_R = 8;
    final int BEGIN = 9;
    final int END = 10;
    final int ERROR = 11;
    final int OUT = 12;

    final byte S_PACK_CMD_RSYNC = 0x00;
    final byte S_PACK_CMD_IFSC = 0x01;
    final byte S_PACK_CMD_CANCELREQUEST = 0x02;
    final byte S_PACK_CMD_BWT = 0x03;

    /**
     * Fields, so the machine state is shared by every call on the same object.
     */
    int curState;
    int lastState;

    private int getPackType(byte[] revBuff) {
	return getPackType(revBuff[1]);
    }


    @Override
    public int protoTransmit(byte[] in,int inLen,byte[] out,int[] outLen) {

	Fifobytebuff fifoSend = new Fifobytebuff(inLen+1);
	fifoSend.addData(in,inLen);
	Fifobytebuff fifoRecv = new Fifobytebuff(MAX_RECEIVE_BUFFER);
	byte[] sendBuff = new byte[260];
	int[] sendLen = new int[1];
	byte[] recvBuff = new byte[260];
	int[] recvLen = new int[1];


	curState = BEGIN;
	lastState = BEGIN;

	while (true) {

	    switch (curState) {
		case BEGIN:
		    curState = BD_I;
		    lastState = BEGIN;
		    break;
		case OUT:
		    return 0;
		case TRANSMIT:
		    // sendBuff holds the block built by the state before; the reply lands in recvBuff
		    // behind a CardCmd header.
		    mCmd.BuildApdu(sendBuff,sendLen[0],0,0);
		    int result=mCmd.Transmit(sendBuff,sendLen[0],recvBuff,recvLen);
		    if(result!= 0){
			return result;
		    }
		    // Four bytes is the smallest block: address, control, length and LRC.
		    if (recvLen[0] < CardCmd.HEADER_SIZE + 4 || recvLen[0] > recvBuff.length) {
			curState = ERROR;
			lastState = TRANSMIT;
			break;
		    }

		    recvLen[0] -= CardCmd.HEADER_SIZE;

		    // With the block moved to offset 0, index 1 is its control byte for every check below.
		    System.arraycopy(recvBuff, CardCmd.HEADER_SIZE, recvBuff, 0, recvLen[0]);

		    // Each break inside these nested switches leaves only the innermost one; the state
		    // just set is acted on at the next loop pass.
		    switch (lastState) {
			case BD_I:
			    switch (getPackType(recvBuff[1])) {
				case Ipack:
				    if (!checkDataCrc(recvBuff, recvLen[0])) {
					curState = ERROR;
					lastState = TRANSMIT;
					break;
				    }

				    // A wrong sequence bit is answered with an R-block asking again for the block
				    // numbered recvSeq.
				    if (!checkDataSq(recvBuff[1], recvSeq)) {
					curState = R_BD_R;
					lastState = TRANSMIT;
					break;
				    }

				    recvSeq ^= 1;

				    // The payload lies after the three-byte prologue and before the LRC, hence the
				    // 4 subtracted: a 10-byte block adds 6 bytes to fifoRecv. With the more bit
				    // set, an R-block fetches the next piece.
				    if (moreIData(recvBuff[1])) {

					recvLen[0] -= 4;
					System.arraycopy(recvBuff, 3, recvBuff, 0, recvLen[0]);
					fifoRecv.addData(recvBuff,recvLen[0]);
					curState = BD_R;
					lastState = TRANSMIT;
					break;
				    }
				    recvLen[0] -= 4;
				    System.arraycopy(recvBuff, 3, recvBuff, 0, recvLen[0]);
				    fifoRecv.addData(recvBuff,recvLen[0]);
				    curState = END;
				    lastState = TRANSMIT;
				    break;
				case Rpack:
				    if (!checkDataCrc(recvBuff, recvLen[0])) {
					curState = ERROR;
					lastState = TRANSMIT;
					break;
				    }

				    // sendSeq was toggled when the I-block was built, so an R-block whose bit 4
				    // equals it acknowledges that block; otherwise R_BD_I repeats TRANSMIT without
				    // rebuilding sendBuff.
				    if (!checkDataSq(recvBuff[1], sendSeq)) {
					curState = R_BD_I;
					lastState = TRANSMIT;
					break;
				    }
				    if (fifoSend.getDataLen() != 0) {
					curState = BD_I;
					lastState = TRANSMIT;
					break;
				    } else {
					curState = END;
					lastState = TRANSMIT;
					break;
				    }
				case SpackRequest:
				    if (!checkDataCrc(recvBuff, recvLen[0])) {
					curState = ERROR;
					lastState = TRANSMIT;
					break;
				    }
				    // The copy's length equals the block length, which ICC_SpackWork uses to see
				    // whether an information byte exists.
				    byte[] sBuf=new byte[recvLen[0]];
				    System.arraycopy(recvBuff, 0, sBuf, 0, recvLen[0]);

				    ICC_SpackWork(sBuf);
				    curState = BD_S_R;
				    lastState = TRANSMIT;
				    break;
				// An S response right after an I-block ends the call with CMD_ERR_ANSWER.
				case SpackResult:
				    curState = ERROR;
				    lastState = TRANSMIT;
				    break;
				default:
				    return -1;

			    }
			    break;

			case BD_R:

			    switch (getPackType(recvBuff)) {
				case Ipack:
				    if (!checkDataCrc(recvBuff, recvLen[0])) {
					curState = ERROR;
					lastState = TRANSMIT;
					break;
				    }
				    if (!checkDataSq(recvBuff[1], recvSeq)) {
					curState = R_BD_R;
					lastState = TRANSMIT;
					break;
				    }

				    recvSeq ^= 1;
				    if (moreIData(recvBuff[1])) {
					recvLen[0] -= 4;
					System.arraycopy(recvBuff, 3, recvBuff, 0, recvLen[0]);
					fifoRecv.addData(recvBuff,recvLen[0]);
					curState = BD_R;
					lastState = TRANSMIT;
					break;
				    } else {
					recvLen[0] -= 4;
					System.arraycopy(recvBuff, 3, recvBuff, 0, recvLen[0]);
					fifoRecv.addData(recvBuff,recvLen[0]);
					curState = END;
					lastState = TRANSMIT;
					break;
				    }
				case Rpack:
				    if (!checkDataCrc(recvBuff, recvLen[0])) {
					curState = ERROR;
					lastState = TRANSMIT;
					break;
				    }
				    // After an R-block of ours, an R-block in reply with a good LRC ends the call
				    // with -1.
				    return -1;
				case SpackRequest:
				    if (!checkDataCrc(recvBuff, recvLen[0])) {
					curState = ERROR;
					lastState = TRANSMIT;
					break;
				    }
				    ICC_SpackWork(Arrays.copyOf(recvBuff, recvLen[0]));
				    curState = BD_S_R;
				    lastState = TRANSMIT;
				    break;
				case SpackResult:
				    curState = ERROR;
				    lastState = TRANSMIT;
				    break;
				default:
				    return -1;

			    }

			    break;
			case BD_S_Q:
			    if (getPackType(recvBuff) != SpackResult) {
				return -1;
			    }
			    if (fifoSend.getDataLen() != 0) {
				curState = BD_I;
				lastState = BD_S_Q;
			    } else {
				curState = END;
				lastState = BD_S_Q;
			    }
			    break;
			case BD_S_R:
			    switch (getPackType(recvBuff)) {
				case Ipack:
				    if (!checkDataCrc(recvBuff, recvLen[0])) {
					curState = ERROR;
					lastState = TRANSMIT;
					break;
				    }
				    if (!checkDataSq(recvBuff[1], recvSeq)) {
					curState = R_BD_R;
					lastState = TRANSMIT;
					break;
				    }
				    recvSeq ^= 1;
				    if (moreIData(recvBuff[1])) {
					recvLen[0] -= 4;
					System.arraycopy(recvBuff, 3, recvBuff, 0, recvLen[0]);
					fifoRecv.addData(recvBuff,recvLen[0]);
					curState = BD_R;
					lastState = TRANSMIT;
					break;
				    } else {
					recvLen[0] -= 4;
					System.arraycopy(recvBuff, 3, recvBuff, 0, recvLen[0]);
					fifoRecv.addData(recvBuff,recvLen[0]);
					curState = END;
					lastState = TRANSMIT;
					break;
				    }
				case SpackRequest:
				    if (!checkDataCrc(recvBuff, recvLen[0])) {
					curState = ERROR;
					lastState = TRANSMIT;
					break;
				    }
				    ICC_SpackWork(Arrays.copyOf(recvBuff, recvLen[0]));
				    curState = BD_S_R;
				    lastState = TRANSMIT;
				    break;
				// An S response here resumes the queued I-blocks, or finishes when none remain.
				case SpackResult:
				    if (fifoSend.getDataLen() != 0) {
					curState = BD_I;
					lastState = BD_S_Q;
					break;
				    } else {
					curState = END;
					lastState = BD_S_Q;
					break;
				    }
				default:
				    return -1;

			    }
			    break;
			default:
			    return -1;
		    }
		    break;

		case R_BD_I:
		    curState = TRANSMIT;
		    lastState = BD_I;
		    break;
		case R_BD_R:
		    // The R-block replaces whatever sendBuff held and asks again for the block numbered
		    // recvSeq.
		    R_Packed.R_Build(0, recvSeq, sendBuff, sendLen);
		    curState = TRANSMIT;
		    lastState = BD_R;
		    break;

		case R_BD_S_Q:
		    curState = ERROR;
		    lastState = R_BD_S_R;
		    break;
		case R_BD_S_R:
		    curState = ERROR;
		    lastState = R_BD_S_R;
		    break;
		case ERROR:
		    // out needs room for at least one byte even on error.
		    out[0] = 0;
		    outLen[0] = 0;
		    return CardCmd.CMD_ERR_ANSWER;

		case END:
		    // out must have room for everything received.
		    outLen[0] = fifoRecv.getDataLen();
		    fifoRecv.getData(out,outLen[0]);
		    curState = OUT;
		    break;

		case BD_S_Q:
		    break;

		case BD_I:
		    // I_Build copies through its own scratch array, so sendBuff can be source and
		    // destination. With ifsc 32 and 70 queued bytes, blocks of 32, 32 and 6 go out, only
		    // the last without the more bit.
		    if (fifoSend.getDataLen() > ifsc) {
			fifoSend.getData(sendBuff, ifsc);
			I_Packed.I_Build(0, sendSeq, MORE, sendBuff, ifsc, sendBuff, sendLen);
		    } else {
			sendLen[0] = fifoSend.getDataLen();
			fifoSend.getData(sendBuff, sendLen[0]);
			I_Packed.I_Build(0, sendSeq, NOMORE, sendBuff, sendLen[0], sendBuff, sendLen);
		    }
		    sendSeq ^= 1;
		    curState = TRANSMIT;
		    lastState = BD_I;
		    break;

		case BD_R:
		    R_Packed.R_Build(0, recvSeq, sendBuff, sendLen);
		    curState = TRANSMIT;
		    lastState = BD_R;
		    break;

		case BD_S_R:
		    // answer the S-block request with its own information field
		    byte[] sData = new byte[recvLen[0]];
		    // recvBuff still holds the request at offset 0, so its information field of recvLen-4
		    // bytes starts at index 3. bitDirect 1 sets bit 5 of the reply's control byte: request
		    // 0xC1 is answered with 0xE1.
		    System.arraycopy(recvBuff, 3, sData, 0, recvLen[0] - 3 - 1);
		    S_Packed.S_Build(0, 1, recvBuff[1], sData, recvLen[0] - 4, sendBuff, sendLen);
		    curState = TRANSMIT;
		    lastState = BD_S_R;
		    break;

		default:
		    return -1;
	    }			//switch   end
	}			//while   end
    }

    /**
     * RSYNC zeroes both sequence bits; IFSC adopts the first information byte when it lies in
     * 0x01..0xFE, so block 00 C1 01 FE LRC, five bytes long, sets ifsc to 254. Returns the low
     * four control bits.
     */
    private byte ICC_SpackWork(byte[] sBuf) {
	int k;
	byte ret = 0;
	k = sBuf[1] & 0x0F;
	switch (k) {
	    case RSYNC:
		recvSeq = sendSeq = 0;
		break;
	    case BWT:
		break;
	    case IFSC:
		if (sBuf.length > 4) {
		    int newIfsc = sBuf[3] & 0xff;
		    if (newIfsc >= 0x01 && newIfsc <= 0xFE)
			ifsc = newIfsc;
		}
		break;
	    case CANCELREQUEST:
		break;
	    default:
		break;
	}
	ret = (byte)(sBuf[1] & 0x0F);
	return ret;
    }

    static final int Ipack = 0x00;
    static final int Rpack = 0x80;
    static final int SpackRequest = 0xC0;
    static final int SpackResult = 0xE0;


    /**
     * Bit 7 clear judges bit 6, the I-block number; bit 7 set judges bit 4, the R-block number.
     * localSq is taken modulo 2.
     */
    private boolean checkDataSq(byte bData, int localSq) {
	boolean result = false;
	int data = bData & 0xFF;
	int index = data & Rpack;

	switch (index) {
	    case Ipack:
		if (((data & 0x40) >> 6) == (localSq % 2))
		    result = true;
		break;

	    case Rpack:
		if (((data & 0x10) >> 4) == (localSq % 2))
		    result = true;
		break;
	}

	return result;
    }


    /**
     * Compares the last byte with the LRC of all bytes before it; dataSize must be at least 1.
     */
    private boolean checkDataCrc(byte[] bData, int dataSize) {
	byte crc0 = bData[dataSize - 1];
	byte crc1 = Javacrc.csum_lrc_compute(bData, dataSize - 1);
	return (crc0 == crc1);
    }

    static final int CANCELREQUEST = 0x02;
    static final int BWT = 0x03;
    static final int RSYNC = 0x00;
    static final int IFSC = 0x01;


    /**
     * 0x40 reads as an I-block, 0x91 an R-block, 0xC1 an S request and 0xE1 an S response.
     */
    private int getPackType(byte bData) {
	int data = bData & 0xFF;
	if ((data & 0x80) == 0)
	    return Ipack;
	else if ((data & 0xC0) == 0x80)
	    return Rpack;
	else if ((data & 0xE0) == 0xE0)
	    return SpackResult;
	else
	    return SpackRequest;
    }


    /**
     * Bit 5 of an I-block control byte flags that more pieces follow.
     */
    private boolean moreIData(byte bData) {
	boolean result = false;
	int data = bData & 0xFF;
	if ((data & 0x20) != 0)
	    result = true;
	return result;
    }
}
