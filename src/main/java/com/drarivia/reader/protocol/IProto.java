/*
 * Block protocol behind Card: send, receive, set a named option, or exchange an APDU.
 */
package com.drarivia.reader.protocol;

public interface IProto {

    int protoSend(byte[] sendData, int datasize);

    int protoRecv(byte[] recvData, int[] recvLen);

    int protoIctl(String itemcmd, String itemvalue);

    int protoTransmit(byte[] in, int inLen, byte[] out, int[] outLen);
}
