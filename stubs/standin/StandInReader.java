/*
 * Stand-in for the Bluetooth card reader. It sits on the two pipes of a BluetoothSocket (what the
 * phone writes, what the phone reads) and answers USB-CCID messages as a reader would: power on
 * and off, slot status, set parameters, XfrBlock, escape (its serial number). insert() and
 * remove() send RDR_to_PC_NotifySlotChange. The protocol chosen by SetParameters decides what an
 * XfrBlock carries: T=1 blocks for the card, or whole APDUs (T=0), chained both ways through
 * wLevelParameter and bChainParameter. pair() makes it a paired device of Robolectric's Bluetooth
 * adapter, on the socket that the device's createRfcommSocketToServiceRecord gives. One thread
 * of its own writes to the phone: a pipe fails its reader once the thread that wrote last has ended.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.shadows.ShadowBluetoothSocket;

public class StandInReader {

    private static final int HEADER_SIZE = 10;
    private static final int MAX_DATA = 271 - HEADER_SIZE;
    private static final int ICC_MUTE = 0xFE;

    private final InputStream fromPhone;
    private final OutputStream toPhone;
    private final String serial;
    private final BlockingQueue<byte[]> toSend = new LinkedBlockingQueue<>();

    private StandInCard card;
    private boolean powered;
    private int protocol;
    private final ByteArrayOutputStream command = new ByteArrayOutputStream();
    private byte[] answer;
    private int answerOffset;

    public StandInReader(InputStream fromPhone, OutputStream toPhone, String serial) {
        this.fromPhone = fromPhone;
        this.toPhone = toPhone;
        this.serial = serial;
        Thread thread = new Thread(this::run, "StandInReader");
        thread.setDaemon(true);
        thread.start();
        Thread writer = new Thread(this::write, "StandInReader writer");
        writer.setDaemon(true);
        writer.start();
    }

    /* the only paired device, Bluetooth on; the socket is the same for every UUID */
    public static StandInReader pair(String name, String serial) throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID()));
        return new StandInReader(socket.getOutputStreamSink(), socket.getInputStreamFeeder(), serial);
    }

    public synchronized void insert(StandInCard card) {
        this.card = card;
        powered = false;
        send(new byte[] {0x50, 0x03});
    }

    public synchronized void remove() {
        card = null;
        powered = false;
        send(new byte[] {0x50, 0x02});
    }

    public synchronized boolean isPowered() {
        return powered;
    }

    private void run() {
        byte[] header = new byte[HEADER_SIZE];
        while (readFully(header, 0, HEADER_SIZE)) {
            int length = (header[1] & 0xFF) | (header[2] & 0xFF) << 8 | (header[3] & 0xFF) << 16;
            byte[] message = Arrays.copyOf(header, HEADER_SIZE + length);
            if (!readFully(message, HEADER_SIZE, length)) {
                return;
            }
            synchronized (this) {
                handle(message);
            }
        }
    }

    private void handle(byte[] m) {
        int seq = m[6];
        byte[] data = Arrays.copyOfRange(m, HEADER_SIZE, m.length);
        switch (m[0] & 0xFF) {
            case 0x62: // PC_to_RDR_IccPowerOn
                if (card == null) {
                    reply(0x80, seq, 0x40 | status(), ICC_MUTE, 0, null);
                    return;
                }
                // The bPowerSelect byte of the command is not read, so any voltage asked for gives
                // the same answer and ATR; a CCID reader applies the voltage it selects.
                card.reset();
                powered = true;
                protocol = 0;
                reply(0x80, seq, status(), 0, 0, card.atr);
                return;
            case 0x63: // PC_to_RDR_IccPowerOff
                powered = false;
                reply(0x81, seq, status(), 0, 0, null);
                return;
            case 0x65: // PC_to_RDR_GetSlotStatus
                reply(0x81, seq, status(), 0, 0, null);
                return;
            case 0x61: // PC_to_RDR_SetParameters
                if (!powered) {
                    reply(0x82, seq, 0x40 | status(), ICC_MUTE, 0, null);
                    return;
                }
                protocol = m[7];
                reply(0x82, seq, status(), 0, protocol, data);
                return;
            case 0x6B: // PC_to_RDR_Escape: the reader's serial number
                reply(0x83, seq, status(), 0, 0, serial.getBytes(StandardCharsets.US_ASCII));
                return;
            case 0x6F: // PC_to_RDR_XfrBlock
                xfrBlock(seq, (m[8] & 0xFF) | (m[9] & 0xFF) << 8, data);
                return;
            default: // command not supported
                reply(0x81, seq, 0x40 | status(), 0, 0, null);
        }
    }

    private void xfrBlock(int seq, int levelParameter, byte[] data) {
        if (!powered) {
            reply(0x80, seq, 0x40 | status(), ICC_MUTE, 0, null);
            return;
        }
        if (protocol == 1) {
            reply(0x80, seq, status(), 0, 0, card.block(data));
            return;
        }
        switch (levelParameter) {
            case 0x01: // the command begins, more follows
                command.reset();
            case 0x03: // the command goes on
                command.write(data, 0, data.length);
                reply(0x80, seq, status(), 0, 0x10, null);
                return;
            case 0x02: // the command ends
                command.write(data, 0, data.length);
                data = command.toByteArray();
            case 0x00:
                answer = card.process(data, true);
                answerOffset = 0;
                break;
            default: // 0x10: the next part of the answer
                break;
        }
        int n = Math.min(MAX_DATA, answer.length - answerOffset);
        boolean first = answerOffset == 0;
        boolean more = answerOffset + n < answer.length;
        int chain = first ? (more ? 0x01 : 0x00) : (more ? 0x03 : 0x02);
        reply(0x80, seq, status(), 0, chain, Arrays.copyOfRange(answer, answerOffset, answerOffset + n));
        answerOffset += n;
    }

    /* bmICCStatus: 0 present and powered, 1 present, 2 no card */
    private int status() {
        return card == null ? 2 : powered ? 0 : 1;
    }

    private void reply(int type, int seq, int status, int error, int b9, byte[] data) {
        int len = data == null ? 0 : data.length;
        byte[] m = new byte[HEADER_SIZE + len];
        // Byte 5, bSlot, is never set, so every answer names slot 0 whatever slot the command
        // gave; a CCID reader echoes the command's bSlot.
        m[0] = (byte) type;
        m[1] = (byte) len;
        m[2] = (byte) (len >> 8);
        m[6] = (byte) seq;
        m[7] = (byte) status;
        m[8] = (byte) error;
        m[9] = (byte) b9;
        if (len > 0) {
            System.arraycopy(data, 0, m, HEADER_SIZE, len);
        }
        send(m);
    }

    private void send(byte[] message) {
        toSend.add(message);
    }

    private void write() {
        try {
            while (true) {
                toPhone.write(toSend.take());
                toPhone.flush();
            }
        } catch (IOException | InterruptedException e) {
            // the link is closed
        }
    }

    /* false once the pipe is closed; "Pipe broken" only means the thread that wrote last has ended */
    private boolean readFully(byte[] buf, int off, int len) {
        while (len > 0) {
            int n;
            try {
                n = fromPhone.read(buf, off, len);
            } catch (IOException e) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ie) {
                    return false;
                }
                continue;
            }
            if (n < 0) {
                return false;
            }
            off += n;
            len -= n;
        }
        return true;
    }
}
