/*
 * Example: the app's part, on Robolectric as the Android host. The stand-in reader is paired
 * under its name, the card image named on the command line is put in it, then
 * StartReaderProcess with the hash of the reader's name and its serial; each step and the XML
 * result are printed.
 *   mvn -q test-compile exec:exec -Dcard=example/vitale1.card
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import fr.beldarel.service_smartvitale.BeldarelReader;
import fr.beldarel.service_smartvitale.SVTools;
import fr.beldarel.service_smartvitale.SmartVitaleApiCallBack;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInCard;
import standin.StandInReader;

@RunWith(RobolectricTestRunner.class)
public class SmartVitaleExample {

    static final String READER_NAME = "Lecteur Vitale";
    static final String READER_SERIAL = "LV-000123";

    public static void main(String[] args) {
        // Exits with 1 before any test runs when no argument is given or the path is not a regular
        // file.
        if (args.length < 1 || !new File(args[0]).isFile()) {
            System.out.println("Fichier de carte introuvable : " + (args.length < 1 ? "(aucun)" : args[0]));
            System.exit(1);
        }
        // Robolectric runs the example in its own class loader: the path goes through a property
        System.setProperty("example.card", args[0]);
        // JUnitCore runs the read test below. Each failure's trace is printed, and the exit code
        // is 0 only when it passed.
        Result result = JUnitCore.runClasses(SmartVitaleExample.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void read() throws Exception {
        StandInReader reader = StandInReader.pair(READER_NAME, READER_SERIAL);
        reader.insert(StandInCard.load(System.getProperty("example.card")));

        AtomicReference<String> xml = new AtomicReference<>();
        BeldarelReader beldarelReader = new BeldarelReader(RuntimeEnvironment.getApplication(), new SmartVitaleApiCallBack() {
            @Override
            public void OnStep(String step) {
                System.out.println("Étape : " + step);
            }

            @Override
            public void OnExtractionFinished(String result) {
                xml.set(result);
            }
        });
        // The first argument is the SHA-256 of the reader's name plus a fixed suffix. The second
        // must equal the reader's serial, or the extraction ends with the wrong-reader error.
        beldarelReader.StartReaderProcess(SVTools.ToSHA256(READER_NAME + "_so@ra_ya"), READER_SERIAL);

        // card events reach the library through the main looper, which the app's UI thread runs
        long end = System.currentTimeMillis() + 30000;
        // The wait lasts at most 30 seconds. Without idling the main looper here, no card event
        // would be handled and no result could come.
        while (xml.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println(xml.get() == null ? "Pas de résultat" : xml.get());
        // Runs whether or not a result came, so the reader is stopped on both paths.
        beldarelReader.StopReaderProcess(true);
    }
}
