/*
 * Stand-in for a health card (Vitale 1 or Vitale 2) in the stand-in card reader. It is loaded
 * from a card image and knows ISO 7816 commands, not what the data mean. Card image: a text file,
 * one item a line, '#' starts a comment, hex may hold spaces:
 *   atr <hex>                        answer to reset (its TD1 gives T=0 or T=1)
 *   admax <hex>                      class BC: C0 answers these 8 bytes
 *   mem <nibble address hex> <hex>   class BC: B0 reads memory from a nibble address
 *   aid <hex>                        class 00: A4 selects this application
 *   file <path hex> <hex>            class 00: A4 selects this path, B0 reads it at an offset
 *   data <P1P2 hex> <hex>            class 00: CA answers this data object
 * A mem line that goes on where the one before ends, or a file or data line with the same key,
 * adds to it.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import fr.beldarel.service_smartvitale.SVTools;

public class StandInCard {

    private static final int IFSD = 32;

    byte[] atr;
    private byte[] admax;
    private final TreeMap<Integer, byte[]> memory = new TreeMap<>();
    private final List<String> aids = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, byte[]> dataObjects = new HashMap<>();

    private byte[] selected;
    private byte[] pending;

    // T=1, card side: send and receive sequence numbers, the chained command and answer
    private int ns;
    private int nr;
    private final ByteArrayOutputStream command = new ByteArrayOutputStream();
    private byte[] answer;
    private int answerOffset;
    private byte[] lastBlock;

    public static StandInCard load(String path) throws IOException {
        StandInCard card = new StandInCard();
        for (String line : Files.readAllLines(Paths.get(path))) {
            String[] item = line.replaceAll("#.*", "").trim().split("\\s+", 2);
            if (item[0].isEmpty()) {
                continue;
            }
            String[] keyed = item[1].split("\\s+", 2);
            switch (item[0]) {
                case "atr": card.atr = hex(item[1]); break;
                case "admax": card.admax = hex(item[1]); break;
                case "aid": card.aids.add(item[1].replaceAll("\\s", "").toUpperCase()); break;
                case "mem": card.putMemory(Integer.parseInt(keyed[0], 16), hex(keyed[1])); break;
                case "file": card.files.merge(keyed[0].toUpperCase(), hex(keyed[1]), StandInCard::concat); break;
                case "data": card.dataObjects.merge(keyed[0].toUpperCase(), hex(keyed[1]), StandInCard::concat); break;
                default: throw new IOException("Unknown card image item: " + line);
            }
        }
        return card;
    }

    /* a line that goes on where the one before ends adds to it, so an area may take several lines */
    private void putMemory(int address, byte[] bytes) {
        Map.Entry<Integer, byte[]> before = memory.floorEntry(address);
        if (before != null && before.getKey() + 2 * before.getValue().length == address) {
            memory.put(before.getKey(), concat(before.getValue(), bytes));
        } else {
            memory.put(address, bytes);
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    /* a power on resets the card */
    void reset() {
        ns = nr = 0;
        command.reset();
        answer = null;
        selected = null;
        pending = null;
    }

    /* one APDU; under T=0 an answer to Le 00 shorter than 256 bytes waits for GET RESPONSE */
    byte[] process(byte[] apdu, boolean t0) {
        if (apdu.length < 4) {
            return sw(0x6700, null);
        }
        int cla = apdu[0] & 0xFF;
        int ins = apdu[1] & 0xFF;
        int p1p2 = (apdu[2] & 0xFF) << 8 | (apdu[3] & 0xFF);
        // short APDU: P3 then data; extended: 00, two bytes of length, data, two bytes of Le
        boolean extended = apdu.length > 6 && apdu[4] == 0;
        int at = extended ? 7 : 5;
        int p3 = extended ? (apdu[5] & 0xFF) << 8 | (apdu[6] & 0xFF) : apdu.length > 4 ? apdu[4] & 0xFF : -1;
        int lc = apdu.length > at ? p3 : 0;
        byte[] data = Arrays.copyOfRange(apdu, Math.min(at, apdu.length), Math.min(at + lc, apdu.length));
        int le = lc == 0 ? p3 : apdu.length <= at + lc ? -1
                : extended ? (apdu[at + lc] & 0xFF) << 8 | (apdu[at + lc + 1] & 0xFF) : apdu[at + lc] & 0xFF;

        if (cla == 0xBC && admax != null) {
            if (ins == 0xC0) {
                return answer(admax, le, t0);
            }
            if (ins == 0xB0) {
                Map.Entry<Integer, byte[]> region = memory.floorEntry(p1p2);
                int from = region == null ? 0 : (p1p2 - region.getKey()) / 2;
                if (region == null || from >= region.getValue().length) {
                    return sw(0x6B00, null);
                }
                return answer(Arrays.copyOfRange(region.getValue(), from, region.getValue().length), le, t0);
            }
            return sw(0x6D00, null);
        }
        if (cla != 0x00 || aids.isEmpty()) {
            return sw(0x6E00, null);
        }
        switch (ins) {
            case 0xA4:
                String name = SVTools.bytesToHex(data);
                if (aids.contains(name)) {
                    return sw(0x9000, null);
                }
                if (!files.containsKey(name)) {
                    return sw(0x6A82, null);
                }
                selected = files.get(name);
                return sw(0x9000, null);
            case 0xB0:
                if (selected == null) {
                    return sw(0x6986, null);
                }
                if (p1p2 >= selected.length) {
                    return sw(0x6B00, null);
                }
                return answer(Arrays.copyOfRange(selected, p1p2, selected.length), le, t0);
            case 0xCA:
                byte[] object = dataObjects.get(String.format("%04X", p1p2));
                return object == null ? sw(0x6A88, null) : answer(object, le, t0);
            case 0xC0:
                if (pending == null) {
                    return sw(0x6985, null);
                }
                byte[] waiting = pending;
                pending = null;
                return answer(waiting, le, false);
            default:
                return sw(0x6D00, null);
        }
    }

    private byte[] answer(byte[] available, int le, boolean t0) {
        if (t0 && le == 0 && available.length < 256) {
            pending = available;
            return sw(0x6100 | available.length, null);
        }
        int ne = le <= 0 ? 256 : le;
        byte[] out = Arrays.copyOf(available, Math.min(ne, available.length));
        return sw(out.length < ne && le > 0 ? 0x6282 : 0x9000, out);
    }

    /* T=1 (ISO 7816-3), card side: one block from the reader, the card's block in answer */
    byte[] block(byte[] b) {
        int pcb = b.length > 1 ? b[1] & 0xFF : 0;
        if (b.length < 4 || b.length != 4 + (b[2] & 0xFF) || lrc(b, b.length - 1) != b[b.length - 1]) {
            return send(0x80 | nr << 4 | 0x01, null);
        }
        if ((pcb & 0x80) == 0) {
            if ((pcb >> 6 & 1) != nr) {
                return send(0x80 | nr << 4 | 0x02, null);
            }
            nr ^= 1;
            command.write(b, 3, b[2] & 0xFF);
            if ((pcb & 0x20) != 0) {
                return send(0x80 | nr << 4, null);
            }
            answer = process(command.toByteArray(), false);
            answerOffset = 0;
            command.reset();
            return nextIBlock();
        }
        if ((pcb & 0xC0) == 0x80) {
            // an R-block asking for our next block acknowledges a chained part, else it asks again
            boolean next = (pcb >> 4 & 1) == ns && answer != null && answerOffset < answer.length;
            return next ? nextIBlock() : lastBlock;
        }
        if ((pcb & 0x20) == 0) {
            if ((pcb & 0x1F) == 0x00) {
                ns = nr = 0;
            }
            // An S-block request is echoed as its response. After an IFS request this card still
            // sends at most 32 bytes a block, whereas under ISO 7816-3 it must use the IFSD the
            // reader announces.
            return send(pcb | 0x20, Arrays.copyOfRange(b, 3, b.length - 1));
        }
        return lastBlock;
    }

    private byte[] nextIBlock() {
        int n = Math.min(IFSD, answer.length - answerOffset);
        boolean more = answerOffset + n < answer.length;
        byte[] inf = Arrays.copyOfRange(answer, answerOffset, answerOffset + n);
        answerOffset += n;
        byte[] block = send(ns << 6 | (more ? 0x20 : 0), inf);
        ns ^= 1;
        return block;
    }

    private byte[] send(int pcb, byte[] inf) {
        int len = inf == null ? 0 : inf.length;
        byte[] block = new byte[4 + len];
        block[1] = (byte) pcb;
        block[2] = (byte) len;
        if (len > 0) {
            System.arraycopy(inf, 0, block, 3, len);
        }
        block[3 + len] = lrc(block, 3 + len);
        lastBlock = block;
        return block;
    }

    private static byte lrc(byte[] b, int len) {
        byte lrc = 0;
        for (int i = 0; i < len; i++) {
            lrc ^= b[i];
        }
        return lrc;
    }

    private static byte[] sw(int sw, byte[] data) {
        int len = data == null ? 0 : data.length;
        byte[] out = Arrays.copyOf(data == null ? new byte[0] : data, len + 2);
        out[len] = (byte) (sw >> 8);
        out[len + 1] = (byte) sw;
        return out;
    }

    static byte[] hex(String s) {
        s = s.replaceAll("\\s", "");
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
