/*
 * Runs BeldarelReader from StartReaderProcess against a reader paired under NAME and SERIAL, then
 * checks the XML result or error and the steps. The callback records each step in a list and each
 * result in a queue. The helpers awaitStep and awaitResult wait on these while idling the
 * Robolectric main looper, through which card and Bluetooth events reach the library. A test
 * reacts at a given step by replacing onStep, which runs before the step is recorded. Each test
 * starts the process itself, and tearDown stops it.
 */
package fr.beldarel.service_smartvitale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

import standin.StandInCard;
import standin.StandInReader;

/* The jobs, each from StartReaderProcess, with the stand-in reader paired as the reader */
@RunWith(RobolectricTestRunner.class)
public class BeldarelReaderTest {

    /**
     * start hashes this name into the reader identifier; SERIAL is the serial the reader reports,
     * and a start with another serial yields WrongReaderError.
     */
    private static final String NAME = "Lecteur Vitale";
    private static final String SERIAL = "LV-000123";
    private static final String INSERT_CARD = "Veuillez insérer une carte Vitale";
    /**
     * The well-known Serial Port Profile UUID, the one ShadowDeviceWithoutSerialPort refuses.
     */
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Concurrent collections, because callbacks add to them while the test thread polls and reads.
     */
    private final List<String> steps = new CopyOnWriteArrayList<>();
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();
    /**
     * Volatile and replaceable mid-test; a hook may replace itself so it fires only once.
     */
    private volatile Consumer<String> onStep = step -> { };
    private StandInReader reader;
    private BeldarelReader beldarelReader;

    @Before
    public void setUp() throws IOException {
        reader = StandInReader.pair(NAME, SERIAL);
        beldarelReader = new BeldarelReader(RuntimeEnvironment.getApplication(), new SmartVitaleApiCallBack() {
            @Override
            public void OnExtractionFinished(String xml) {
                results.add(xml);
            }

            @Override
            public void OnStep(String step) {
                // a step is seen once the test's own reaction to it is done
                onStep.accept(step);
                steps.add(step);
            }
        });
    }

    @After
    public void tearDown() {
        // Stops the process after each test so none keeps running into the next.
        beldarelReader.StopReaderProcess(true);
    }

    @Test
    public void readsVitale1() throws Exception {
        reader.insert(card("vitale1.card"));
        start(SERIAL);

        Element data = awaitResult();
        Element carte = data.getChild("Carte");
        // The expected values are those of the sample card example/vitale1.card.
        assertEquals("123456789", carte.getChild("fabricant").getChildText("SERIE"));
        assertEquals(Arrays.asList("Vitale de test", "Carte valide jusqu'au : 31/12/2030", "N° série : 123456789"),
                lines(carte));
        Element famille = data.getChild("Famille");
        assertEquals("1850775123456", famille.getChild("famille").getChildText("ASS-MAC"));
        assertEquals(Arrays.asList("01", "Régime : 01", "0001", "Adresse :12 RUE DE LA PAIX\n75002 PARIS", "01"),
                lines(famille));
        List<Element> beneficiaires = data.getChildren("Beneficiaire");
        // Each benef zone opens a new Beneficiaire section, so the sample's two benef zones give
        // two.
        assertEquals(2, beneficiaires.size());
        assertEquals("12345678", beneficiaires.get(0).getChild("mutuelle_benef").getChildText("MUT-NUM"));
        assertEquals("850315", beneficiaires.get(0).getChild("benef").getChildText("NAI-DRI"));
        assertEquals(Arrays.asList("Nom de famille : DUPONT", "Nom usuel : DUPONT", "Prénom : LEA",
                "Rang de naissance : 1", "6"), lines(beneficiaires.get(1)));
        // DATE rows are shown as dd/MM/yyyy.
        assertTrue(lines(beneficiaires.get(0)).contains("Date certification : 15/01/2020"));
    }

    @Test
    public void readsVitale2AndKeepsItsInfotech() throws Exception {
        reader.insert(card("vitale2.card"));
        start(SERIAL);

        Element carte = awaitResult().getChild("Carte");
        assertEquals("0123456789ABCDEF", carte.getChild("fabricant").getChildText("SERIE"));
        assertEquals("465243414D4F3031", carte.getChild("CVC_CA").getChildText("tag_42"));
        assertEquals("44444444444444444444444444444444", carte.getChild("CVC_CARD").getChildText("tag_5F38"));
        // The EF_INFOTECH read from the first card is stored in these shared preferences.
        assertNotNull(RuntimeEnvironment.getApplication()
                .getSharedPreferences("EF_INFOTECH_VITALE2_02", Context.MODE_PRIVATE).getString("user", null));

        // the next card of that version has no EF_INFOTECH to give: the saved one is used
        reader.remove();
        // There is no new start: the process that is still running reads the card on insertion and
        // must take EF_INFOTECH from the saved preferences.
        reader.insert(card("vitale2.card", "data 0000", "# data 0000"));
        List<Element> beneficiaires = awaitResult().getChildren("Beneficiaire");
        assertEquals("CLAIRE", beneficiaires.get(0).getChild("benef").getChildText("PRM-USG"));
        assertEquals("PAUL", beneficiaires.get(1).getChild("benef").getChildText("PRM-USG"));
    }

    @Test
    public void readsCardPutInLaterAndAgainAfterItWasPulledOut() throws Exception {
        // Started with no card, so the first step asks for one.
        start(SERIAL);
        awaitStep(INSERT_CARD);

        // Pulls the card once reading of the zones has begun, then disarms itself so the later
        // read is left alone.
        onStep = step -> {
            if (step.equals("Lecture des données")) {
                onStep = next -> { };
                reader.remove();
            }
        };
        reader.insert(card("vitale1.card"));
        awaitStep("Carte retirée, veuillez insérer une carte Vitale");
        // A card pulled mid-read gives a step but no result.
        assertTrue(results.isEmpty());

        // Putting a card in again restarts the read without a new start.
        reader.insert(card("vitale1.card"));
        assertEquals(2, awaitResult().getChildren("Beneficiaire").size());
    }

    @Test
    public void reportsBluetoothOff() throws Exception {
        // Turns the adapter off through its Robolectric shadow.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        start(SERIAL);
        // Errors come back as XML whose root has an error child.
        assertEquals("Le Bluetooth n'est pas activé", awaitResult().getChildText("error"));
    }

    @Test
    public void reportsReaderNotPaired() throws Exception {
        // With no bonded device, the reader named by the identifier cannot be found.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet());
        start(SERIAL);
        assertEquals("Le lecteur associé à votre identifiant n'est pas associé à votre téléphone",
                awaitResult().getChildText("error"));
    }

    @Test
    public void reportsConnectionFailure() throws Exception {
        // Closes a socket of the paired device before start; the start then reports a Bluetooth
        // connection error.
        socket().close();
        start(SERIAL);
        assertEquals("Erreur de connexion Bluetooth avec le lecteur", awaitResult().getChildText("error"));
    }

    /* a device whose serial port socket cannot be made */
    @Implements(BluetoothDevice.class)
    public static class ShadowDeviceWithoutSerialPort extends ShadowBluetoothDevice {
        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            // Only the Serial Port Profile UUID fails; any other UUID gets the usual shadow
            // socket.
            if (uuid.equals(SERIAL_PORT)) {
                throw new IOException("no serial port");
            }
            return super.createRfcommSocketToServiceRecord(uuid);
        }
    }

    @Test
    @Config(shadows = ShadowDeviceWithoutSerialPort.class)
    public void reportsSocketThatCannotBeMade() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Records exceptions escaping any thread instead of passing them to the default handler,
        // which the finally block puts back.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            start(SERIAL);
            assertEquals("Erreur de connexion Bluetooth.", awaitResult().getChildText("error"));
            // no connection thread goes on without a socket
            Thread.sleep(200);
            assertEquals(Collections.emptyList(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void reportsReaderDisconnected() throws Exception {
        start(SERIAL);
        awaitStep(INSERT_CARD);
        // another paired device going away is not the reader
        disconnect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66"));
        assertTrue(results.isEmpty());
        // The bonded reader itself: its disconnection ends the job with an error.
        disconnect(device());
        assertEquals("Le lecteur est débranché", awaitResult().getChildText("error"));
    }

    @Test
    public void startAgainReleasesTheConnectedReader() throws Exception {
        start(SERIAL);
        awaitStep(INSERT_CARD);
        // The first start registered one disconnect receiver.
        List<BroadcastReceiver> first = receivers();
        assertEquals(1, first.size());

        start(SERIAL);
        // The second start must unregister it, so none of the first receivers is still registered.
        assertTrue(Collections.disjoint(first, receivers()));
    }

    @Test
    public void reportsInvalidCard() throws Exception {
        // application number 0x1234: neither a real, a test nor a demonstration card
        reader.insert(card("vitale1.card", "00003F90", "00001234"));
        start(SERIAL);
        assertEquals(BeldarelReader.InvalidCardError, awaitResult().getChildText("error"));
    }

    @Test
    public void reportsAnotherReader() throws Exception {
        reader.insert(card("vitale1.card"));
        // A serial the reader does not report.
        start("LV-999999");
        assertEquals(DataExtractor.WrongReaderError, awaitResult().getChildText("error"));
    }

    @Test
    public void stopPowersCardOffAndReleasesSocket() throws Exception {
        List<Boolean> poweredBeforeStop = new ArrayList<>();
        // At the step, records that the card is powered, then stops the process from inside the
        // step callback.
        onStep = step -> {
            if (step.equals("Lecture des données")) {
                poweredBeforeStop.add(reader.isPowered());
                beldarelReader.StopReaderProcess(true);
            }
        };
        reader.insert(card("vitale1.card"));
        start(SERIAL);
        awaitStep("Lecture des données");

        // The hook ran once and saw the card powered; after the stop, the card is off and the
        // socket is no longer connected.
        assertEquals(Collections.singletonList(true), poweredBeforeStop);
        assertFalse(reader.isPowered());
        assertFalse(socket().isConnected());
    }

    private void start(String serial) {
        // The identifier is SVTools.ToSHA256 of the reader's name and a fixed suffix.
        beldarelReader.StartReaderProcess(SVTools.ToSHA256(NAME + "_so@ra_ya"), serial);
    }

    private static BluetoothDevice device() {
        // The first bonded device, taken as the reader paired in setUp.
        return BluetoothAdapter.getDefaultAdapter().getBondedDevices().iterator().next();
    }

    private static BluetoothSocket socket() throws IOException {
        // A socket from the shadow device, made with a random UUID.
        return device().createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    private static void disconnect(BluetoothDevice device) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Runs the main looper so the broadcast reaches the registered receivers before the test
        // goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /* the disconnect receivers that are registered */
    private static List<BroadcastReceiver> receivers() {
        // Robolectric's shadow application lists the receivers whose filter matches the intent.
        return shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
    }

    /* a sample card of the example, with some text replaced */
    private StandInCard card(String sample, String... replacements) throws IOException {
        // Read from the example directory, relative to the working directory.
        String image = new String(Files.readAllBytes(Paths.get("example", sample)), StandardCharsets.UTF_8);
        // Replacements come in pairs, a text and then its replacement, and each pair replaces
        // every occurrence: ("data 0000", "# data 0000") prefixes each such occurrence with "# ".
        for (int i = 0; i < replacements.length; i += 2) {
            image = image.replace(replacements[i], replacements[i + 1]);
        }
        // A fresh file of the TemporaryFolder rule, removed after the test.
        File file = folder.newFile();
        Files.write(file.toPath(), image.getBytes(StandardCharsets.UTF_8));
        return StandInCard.load(file.getPath());
    }

    /* card events reach the library through the main looper, run here as the app's UI thread would */
    private Element awaitResult() throws Exception {
        // At most 3000 polls of 10 ms, about 30 s, each after idling the main looper so pending
        // events run.
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String xml = results.poll(10, TimeUnit.MILLISECONDS);
            if (xml != null) {
                // The first result is parsed with JDOM, and its root element is returned.
                return new SAXBuilder().build(new StringReader(xml)).getRootElement();
            }
        }
        // The steps seen so far show where the job stopped.
        throw new AssertionError("No result after the steps " + steps);
    }

    private void awaitStep(String step) throws InterruptedException {
        // The same 30 s bound; the step list is checked before each idle.
        for (int i = 0; i < 3000 && !steps.contains(step); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("No step " + step + " in " + steps, steps.contains(step));
    }

    /**
     * The texts of the Ligne children of the section's Affichage element, in order.
     */
    private static List<String> lines(Element section) {
        List<String> lines = new ArrayList<>();
        for (Element line : section.getChild("Affichage").getChildren("Ligne")) {
            lines.add(line.getText());
        }
        return lines;
    }
}
