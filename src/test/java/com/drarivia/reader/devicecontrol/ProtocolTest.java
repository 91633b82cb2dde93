package com.drarivia.reader.devicecontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.drarivia.reader.protocol.ProtocolT1;

import java.util.Arrays;
import java.util.Iterator;

import org.junit.Test;

public class ProtocolTest {

    @Test
    public void t0AtrWithoutTd() {
        // T0 0x65: TB1 and TC1 are present (the two 00), there is no TD1 so the protocol is T=0,
        // and 5 historical bytes follow with no TCK.
        byte[] bytes = {0x3B, 0x65, 0x00, 0x00, 0x56, 0x49, 0x54, 0x41, 0x4C};
        Atr_t atr = new Atr_t();
        assertEquals(0, Catr.analysis_atr(bytes, bytes.length, atr));

        assertEquals(0, Catr.getProtocol(atr));
        // With no TA3, the IFSC is 32.
        assertEquals(32, Catr.getIfsc(atr));
        assertArrayEquals(new byte[] {0x56, 0x49, 0x54, 0x41, 0x4C}, Catr.getHistory(atr));
        assertNull(Catr.getXrc(atr));
        assertArrayEquals(new byte[] {0x11, 0x00, 0x00, 0x0A, 0x00}, Catr.getPpsParam(atr));
    }

    @Test
    public void t1AtrWithInterfaceBytes() {
        // TA1 13, TD1 T=1, TD2 with TA3 (IFSC 0xFE) and TB3 (BWI/CWI 0x45), TC1 absent, then TCK
        byte[] bytes = {0x3B, (byte) 0x92, 0x13, (byte) 0x81, 0x31, (byte) 0xFE, 0x45, 0x56, 0x32, 0x0A};
        Atr_t atr = new Atr_t();
        assertEquals(0, Catr.analysis_atr(bytes, bytes.length, atr));

        assertEquals(1, Catr.getProtocol(atr));
        assertEquals(0xFE, Catr.getIfsc(atr));
        assertArrayEquals(new byte[] {0x56, 0x32}, Catr.getHistory(atr));
        assertArrayEquals(new byte[] {0x0A}, Catr.getXrc(atr));
        assertArrayEquals(new byte[] {0x11, 0x10, 0x00, 0x45, 0x00, (byte) 0xFE, 0x00}, Catr.getPpsParam(atr));

        // interface bytes announced past the end
        assertEquals(-1, Catr.analysis_atr(bytes, 5, new Atr_t()));

        // TA1 16 (Di 32), TD1 T=1 with TA2 (specific mode, not the IFSC), then TCK
        byte[] withTa2 = {0x3B, (byte) 0x90, 0x16, 0x11, 0x01, (byte) 0x96};
        // T0 0x90 gives TA1 and TD1 with no historical bytes. TD1 0x11 announces TA2 only, so the
        // IFSC stays 32.
        assertEquals(0, Catr.analysis_atr(withTa2, withTa2.length, atr));
        assertEquals(32, Catr.getIfsc(atr));
        assertEquals(0x11, Catr.getPpsParam(atr)[0]);
    }

    @Test
    public void t1ReportsFailuresAndFollowsTheCardsRequests() {
        // NAD, PCB, LEN, two INF bytes, then the LRC. In bad, the LRC is 93 while the XOR of its
        // other bytes is D2.
        byte[] good = {0x00, 0x00, 0x02, (byte) 0x90, 0x00, (byte) 0x92};
        byte[] bad = {0x00, 0x40, 0x02, (byte) 0x90, 0x00, (byte) 0x93};
        ProtocolT1 t1 = t1(good, bad, null);
        byte[] apdu = {0x00, (byte) 0xCA, 0x00, 0x00, 0x00};
        byte[] out = new byte[16];
        int[] outLen = new int[1];

        assertEquals(0, t1.protoTransmit(apdu, apdu.length, out, outLen));
        assertEquals(2, outLen[0]);
        // a bad LRC, then the card is gone
        assertEquals(0xF001, t1.protoTransmit(apdu, apdu.length, out, outLen));
        // A failed exchange leaves outLen at 0.
        assertEquals(0, outLen[0]);
        assertEquals(CardCmd.CMD_ERR_NO_CARD, t1.protoTransmit(apdu, apdu.length, out, outLen));

        // an R-block asking for the I-block again, then two waiting time extensions in a row
        byte[] again = {0x00, (byte) 0x81, 0x00, (byte) 0x81};
        // again has PCB 81, an R-block. wtx has PCB C3, an S-block with one INF byte. Each ends
        // with its LRC.
        byte[] wtx = {0x00, (byte) 0xC3, 0x01, 0x01, (byte) 0xC3};
        assertEquals(0, t1(again, good).protoTransmit(apdu, apdu.length, out, outLen));
        assertEquals(0, t1(wtx, wtx, good).protoTransmit(apdu, apdu.length, out, outLen));
        assertEquals(2, outLen[0]);
    }

    /* T=1 through a reader that gets each of these blocks from the card in turn, null: no card */
    private static ProtocolT1 t1(byte[]... blocks) {
        Iterator<byte[]> answers = Arrays.asList(blocks).iterator();
        // The CardCmd has no stream: only Transmit is replaced, and it puts each block after a
        // 10-byte header as a reader answer would be.
        return new ProtocolT1(new CardCmd(null) {
            @Override
            public int Transmit(byte[] in, int inLen, byte[] out, int[] outLen) {
                // Each Transmit takes the next block. A test that needs more blocks than it gave
                // fails with NoSuchElementException.
                byte[] block = answers.next();
                if (block == null) {
                    return CardCmd.CMD_ERR_NO_CARD;
                }
                System.arraycopy(block, 0, out, CardCmd.HEADER_SIZE, block.length);
                outLen[0] = CardCmd.HEADER_SIZE + block.length;
                return CardCmd.CMD_OK;
            }
        });
    }
}
