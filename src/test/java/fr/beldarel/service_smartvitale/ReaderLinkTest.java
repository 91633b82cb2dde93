/*
 * Runs ft_reader against StandInReader over two pipe pairs, with a card image written to a
 * temporary file. Checks what GetTLVData returns under T=1 and under T=0. The tests cover block
 * chaining both ways, extended APDUs and GET RESPONSE after 61XX. They also check that the
 * reader's link thread ends once its input stream throws.
 */
package fr.beldarel.service_smartvitale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.StandInCard;
import standin.StandInReader;

/* ft_reader, devicecontrol.Card and both protocols over the CCID link to the stand-in reader */
public class ReaderLinkTest {

    /**
     * T0 byte 65 announces no TD1, so this card uses T=0; in the T=1 ATR, TD1 81 selects T=1 and
     * TA3 20 sets IFSC to 32.
     */
    private static final String T0_ATR = "atr 3B 65 00 00 56 49 54 41 4C";
    private static final String T1_ATR = "atr 3B 88 81 31 20 55 56 49 54 41 4C 45 20 32 5C";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void t1ChainsBothWaysAndKeepsSequenceNumbers() throws IOException, DataException {
        String path = "0A".repeat(40);
        String object = "5A".repeat(100);
        ft_reader reader = connect(T1_ATR, "aid A000000001", "file " + path + " 00", "data 0101 " + object);

        // 105 bytes of answer come in four blocks (IFSD 32), and again with the next sequence numbers
        assertEquals(spaced(object + "9000"), reader.GetTLVData("00CA010100").GetString());
        // a 45-byte command goes out in two blocks (IFSC 32)
        assertEquals(" 90 00", reader.GetTLVData("00A4080C28" + path).GetString());
        // Repeating the read checks that the sequence numbers stay in step after a chained
        // command.
        assertEquals(spaced(object + "9000"), reader.GetTLVData("00CA010100").GetString());
    }

    @Test
    public void t0ChainsCommandAndAnswerLongerThanOneMessage() throws IOException, DataException {
        // 300 bytes is 012C, so both commands are extended APDUs: 00, then a two-byte Lc or Le.
        String path = "0B".repeat(300);
        String file = "3C".repeat(300);
        ft_reader reader = connect(T0_ATR, "aid A000000001", "file " + path + " " + file);

        assertEquals(" 90 00", reader.GetTLVData("00A4080C00012C" + path).GetString());
        assertEquals(spaced(file + "9000"), reader.GetTLVData("00B0000000012C").GetString());
    }

    @Test
    public void getsResponseAfter61XX() throws IOException, DataException {
        ft_reader reader = connect(T0_ATR, "aid A000000001", "data 0202 0A0B0C");
        // under T=0 the card answers 61 03 to Le 00, then GET RESPONSE gives the three bytes
        assertEquals(" 0A 0B 0C 90 00", reader.GetTLVData("00CA020200").GetString());
    }

    @Test
    public void linkThreadEndsWhenItsStreamFails() throws InterruptedException {
        // Collects the thread that calls read, so the test can wait on it.
        BlockingQueue<Thread> readers = new LinkedBlockingQueue<>();
        InputStream closedSocket = new InputStream() {
            @Override
            public int read() throws IOException {
                readers.add(Thread.currentThread());
                throw new IOException("socket closed");
            }
        };
        new ft_reader(closedSocket, new ByteArrayOutputStream());

        // Waits up to 5 s for the first read; if none comes, poll gives null and join fails the
        // test.
        Thread thread = readers.poll(5, TimeUnit.SECONDS);
        thread.join(2000);
        // The thread must end within 2 s of the IOException.
        assertFalse(thread.isAlive());
    }

    /* the phone's side and the stand-in reader on two pipes, the card inserted and powered */
    private ft_reader connect(String... image) throws IOException {
        PipedInputStream phoneIn = new PipedInputStream();
        PipedOutputStream toPhone = new PipedOutputStream(phoneIn);
        PipedInputStream readerIn = new PipedInputStream();
        ft_reader ftReader = new ft_reader(phoneIn, new PipedOutputStream(readerIn));
        StandInReader reader = new StandInReader(readerIn, toPhone, "LV-1");

        File file = folder.newFile();
        Files.write(file.toPath(), Arrays.asList(image));
        // The card is inserted before the reader is powered on.
        reader.insert(StandInCard.load(file.getPath()));
        ftReader.PowerON();
        return ftReader;
    }

    private static String spaced(String hex) {
        // Puts a space before each hex pair, the form GetString returns: 9000 becomes " 90 00".
        return hex.replaceAll("(..)", " $1");
    }
}
