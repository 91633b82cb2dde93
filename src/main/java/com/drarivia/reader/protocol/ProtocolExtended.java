/*
 * Sends a command through CardCmd, cutting input longer than one message payload into chained
 * pieces, then reads replies, strips each CardCmd header and appends the rest to out, asking for
 * further parts while byte 9 of a reply calls for it. Only protoTransmit does any work.
 */
package com.drarivia.reader.protocol;

import com.drarivia.reader.devicecontrol.CardCmd;

public class ProtocolExtended implements IProto {

    CardCmd mCmd;

    public final static int MAX_CCID_MESSAGE_LEN = 271;
    final static int CMD_BUF_SIZE         = 4096;


    public ProtocolExtended(CardCmd cmder) {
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
	return 0;
    }

    @Override
    public int protoTransmit(byte []in,int inLen,byte[] out,int[] outLen) {

	int outSize=0;
	int remLen=0;
	int tr_state=0;
	int dataLen=0;

	byte[] inBuf=new byte[CMD_BUF_SIZE];
	byte[] outBuf=new byte[CMD_BUF_SIZE];
	int[] recvLen = new int [1];

	// remLen counts bytes still to send, capped at CMD_BUF_SIZE.
	remLen = inLen<CMD_BUF_SIZE ? inLen : CMD_BUF_SIZE;

	// The state passed to BuildApdu marks the piece: 0x00 a lone piece, 0x01 the first of several,
	// 0x03 a middle one, 0x02 the last.
	if (inLen > (MAX_CCID_MESSAGE_LEN - CardCmd.HEADER_SIZE)) {
	    tr_state = 0x01;
	    dataLen = MAX_CCID_MESSAGE_LEN - CardCmd.HEADER_SIZE;
	}else{
	    dataLen = inLen;
	}
	int inOff=0;
	while (true) {
	    System.arraycopy(in,inOff,inBuf,0,dataLen);
	    mCmd.BuildApdu(inBuf,dataLen,tr_state,0x00);
	    int result=mCmd.CmdSend();
	    if(result!= 0){
		return result;
	    }
	    inOff+=dataLen;
	    remLen-=dataLen;
	    // After a lone or last piece the loop leaves to read the answer; after a first or middle
	    // piece one message is read before the next piece goes out.
	    if ((0x02==tr_state)||(tr_state==0)) {
		break;
	    }

	    result=mCmd.CmdRecv(outBuf,recvLen);
	    if(result!= 0){
		return result;
	    }

	    if (remLen > (MAX_CCID_MESSAGE_LEN - CardCmd.HEADER_SIZE)) {
		dataLen = (MAX_CCID_MESSAGE_LEN - CardCmd.HEADER_SIZE);
		tr_state = 0x03;
	    }else {
		tr_state = 0x02;
		dataLen = remLen;
	    }
	}
	while (true) {
	    int result=mCmd.CmdRecv(outBuf,recvLen);
	    if(result!= 0){
		// On a receive failure other than no-card, byte 8 of outBuf equal to 0xFE is reported as
		// 0xF005 instead of the raw result.
		if (result != CardCmd.CMD_ERR_NO_CARD && ((outBuf[8]&0xFF) == 0xFE))
		    return 0xF005;
		return result;
	    }
	    if (recvLen[0] < CardCmd.HEADER_SIZE)
		return CardCmd.CMD_ERR_ANSWER;
	    if (recvLen[0] > outBuf.length)
		return CardCmd.CMD_ERR_ANSWER;
	    // A reply of exactly HEADER_SIZE bytes adds nothing to out but still passes the
	    // continuation check below.
	    if (recvLen[0] > CardCmd.HEADER_SIZE) {
		if (outSize + (recvLen[0]-CardCmd.HEADER_SIZE) > out.length)
		    return CardCmd.CMD_ERR_ANSWER;
		System.arraycopy(outBuf, CardCmd.HEADER_SIZE, out, outSize, recvLen[0]-CardCmd.HEADER_SIZE);
		outSize += recvLen[0]-CardCmd.HEADER_SIZE;
	    }

	    // For byte 9 equal to 0x01, 0x03 or 0x10 an empty message with state 0x10 is sent and the
	    // loop reads again; any other value ends the call with the collected length.
	    if ((outBuf[9] == 0x01) || (outBuf[9] == 0x03) || (outBuf[9] == 0x10)) {

		mCmd.BuildApdu(null, 0, 0x10, 0x00);
		result=mCmd.CmdSend();
		if(result!= 0){
		    return result;
		}
		continue;
	    }

	    break;
	}
	outLen[0] = outSize;

	return 0;
    }
}
