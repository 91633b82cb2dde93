/*
 * Drives one card-reading session. StartReaderProcess stores the reader and serial identifiers and
 * asks a new Bluetooth manager to connect. Once connected, Connected receives the ft_reader,
 * builds a DataExtractor, registers mHandler for card-status messages and starts extraction. Those
 * messages restart extraction when a card appears and interrupt it when the card leaves. Results
 * return through ExtractionFinished, which hashes the XML, hands the string to the callback and
 * stops the session; StopReaderProcess powers the card off and releases the extractor and
 * Bluetooth resources.
 */
package fr.beldarel.service_smartvitale;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.drarivia.reader.devicecontrol.CardCmd;

import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class BeldarelReader {

    private static final String TAG = "ClassBeldarelReader";
    private static final boolean DEBUG = false;
    public static final String InvalidCardError = "Carte Invalide";
    public static final String responseErrorString ="Erreur lors de la lecture";

    /**
     * The first argument is used as the logcat tag; nothing is written while DEBUG is false.
     */
    public static void Log(String prmMethod, String prmMsg){
        if (DEBUG)
            android.util.Log.d(prmMethod, prmMsg);
    }

    // region Variable
    private BluetoothMgr m_bluetoothMgr;
    private ft_reader m_reader;
    private DataExtractor m_dataExtractor;
    private String m_feitienId, m_serialNumber;
    public Context m_context;
    private SmartVitaleApiCallBack m_callback;
    // endregion

    public BeldarelReader(Context prmContext, SmartVitaleApiCallBack callBack) {
        m_context = prmContext;
        m_dataExtractor = null;
        m_feitienId = "";
        m_serialNumber = "";
        m_reader = null;
        m_callback = callBack;
    }

    /**
     * Synchronized on this instance, so two concurrent starts cannot interleave while
     * m_bluetoothMgr is replaced; the other methods here are not synchronized.
     */
    public synchronized void StartReaderProcess(String prmFeitien, String prmSerial) {
        if (m_context == null)
            return;

        // Any previous session is stopped first; a Bluetooth manager still connected is released
        // too, so that the new one does not leave its connection open.
        StopReaderProcess(false);
        if (m_bluetoothMgr != null)
            m_bluetoothMgr.onDestroy();
        m_feitienId = prmFeitien;
        m_serialNumber = prmSerial;

        m_bluetoothMgr = new BluetoothMgr(this, m_feitienId);
        m_bluetoothMgr.DoBluetoothConnection();
    }

    /**
     * If registering the status monitor fails, the error is only logged and extraction still
     * starts, so no later card insert or removal will be reported.
     */
    public void Connected(ft_reader prmReader) {
        m_reader = prmReader;
        m_reader.GetCardStatus();
        Log(TAG, "GetCardStatus OK");

        m_dataExtractor = new DataExtractor(this, m_reader, m_serialNumber);
        try {
            m_reader.RegisterCardStatusMonitoring(mHandler);
        } catch (DataException e) {
            Log(TAG, e.getMessage());
        }
        m_dataExtractor.StartDataExtration();
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that builds this object, so that
     * thread must have one and messages are handled there.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log(TAG, "Card What : " + msg.what);
            // changement d'état de la carte: arg1 holds the new status
            if (msg.what == com.drarivia.reader.devicecontrol.Card.CARD_STATUS_CHANGE) {
                Log(TAG, "Card Status : " + msg.arg1);
                switch (msg.arg1) { // Status de la carte
                    case 1: // carte présente
                        // Checking lastCardStatus stops repeated "present" messages from launching
                        // extraction again. Extraction runs on a new thread so the handler's
                        // thread is not blocked, and it is skipped while one is already in
                        // progress.
                        if (m_reader.lastCardStatus != 1) {
                            Log("IFD", "Card Present");
                            m_reader.lastCardStatus = 1;

                            if (m_dataExtractor != null && !m_dataExtractor.extractionInProgress) {
                                new Thread() {
                                    @Override
                                    public void run() {
                                        m_dataExtractor.StartDataExtration();
                                    }
                                }.start();
                            }
                        }
                        break;
                    case 2:
                    case 3:
                    case CardCmd.CMD_ERR_NO_CARD:
                        // Statuses 2, 3 and CMD_ERR_NO_CARD are all treated as absent; the
                        // extractor is interrupted only if the card was previously present.
                        if (m_reader.lastCardStatus == 1 && m_dataExtractor != null)
                            m_dataExtractor.onDestroy();
                        Log("IFD", "Card Absent");
                        m_reader.lastCardStatus = 3;

                        break;
                }
            }
        }
    };

    /**
     * Forwards the step name to the callback, then pauses 10 ms.
     */
    public void EtapeChange(String prmEtapeName) {
        m_callback.OnStep(prmEtapeName);
        SVTools.waitMilliseconds(10);
    }

    /**
     * A result equal to responseErrorString sets the status to 3, so the next "present" message
     * restarts extraction, and stops the session while keeping the extractor. Any other text is
     * wrapped as CardData/error and sent through the Element overload, so it is hashed too.
     */
    public void ExtractionFinished(String prmXmlResult) {
        if (prmXmlResult.equals(responseErrorString)) {
            m_reader.lastCardStatus = 3;
            StopReaderProcess(false);
            m_dataExtractor.onCarteArrache();
        } else {
            Element CardData = new Element("CardData");
            Element error = new Element("error");
            error.setText(prmXmlResult);
            CardData.addContent(error);
            ExtractionFinished(CardData);
        }
    }

    public void ExtractionFinished(Element prmXmlResult) {
        // getValue concatenates the text of every descendant; it is read before HASH is added, so
        // the hash does not cover itself.
        Element xmlHash = new Element("HASH");
        xmlHash.setText(SVTools.ToSHA256(prmXmlResult.getValue()));

        prmXmlResult.addContent(xmlHash);

        XMLOutputter xmlOutput = new XMLOutputter(Format.getPrettyFormat());
        String strXmlResult = xmlOutput.outputString(prmXmlResult);
        m_callback.OnExtractionFinished(strXmlResult);
        StopReaderProcess(false);
    }

    /**
     * With true, the extractor is dropped and the Bluetooth manager is always released. With
     * false, the extractor is kept for the next card and Bluetooth is released only if it is no
     * longer connected.
     */
    public void StopReaderProcess(boolean prmDestroyExtractor) {
        if (m_reader != null)
            m_reader.PowerOFF();

        if (m_dataExtractor != null) {
            m_dataExtractor.onDestroy();
            if (prmDestroyExtractor) {
                m_dataExtractor = null;
            }
        }

        if (m_bluetoothMgr != null && (prmDestroyExtractor || !m_bluetoothMgr.IsConnected())) {
            m_bluetoothMgr.onDestroy();
            m_bluetoothMgr = null;
        }

    }
}
