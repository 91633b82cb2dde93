package fr.beldarel.service_smartvitale;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.jdom2.Element;

/*
    DataExtractor lit la carte présente dans le lecteur :
    - Vitale 1 : mémoire adressée en quartets, lue par les commandes de classe BC (Commands)
    - Vitale 2 : fichiers et objets de données lus par les commandes de classe 00
      (CommandsVitale2) ; son fichier VITALE 1 contient la même zone de données qu'une Vitale 1
    puis construit le résultat : section carte, section famille et une section par bénéficiaire,
    chacune avec ses zones et ses lignes d'affichage.
 */
class DataExtractor {

    /**
     * The error text when the reader's serial is not the one given at the start.
     */
    public static final String WrongReaderError = "Le lecteur ne correspond pas à votre identifiant";

    // Zones rattachées à la carte, quelle que soit leur place dans la zone de données
    private static final List<String> ZONES_CARTE = Arrays.asList("mapping", "signature_OP", "admin_carte");

    // Message d'une lecture arrêtée par onDestroy : elle ne rend aucun résultat
    private static final String STOPPED = "Lecture arrêtée";

    // Nombre maximal d'octets lus par un READ BINARY
    private static final int READ_BINARY_MAX = 0xFF;

    private final BeldarelReader m_beldarelReader;
    private final ft_reader m_reader;
    private final String m_serialNumber;
    private Card m_card;
    private byte[] m_vitale1File;
    private volatile boolean m_stopped;

    public volatile boolean extractionInProgress;

    public DataExtractor(BeldarelReader prmBeldarelReader, ft_reader prmReader, String prmSerialNumber) {
        m_beldarelReader = prmBeldarelReader;
        m_reader = prmReader;
        m_serialNumber = prmSerialNumber;
        m_stopped = false;
        extractionInProgress = false;
    }

    /**
     * Sans carte, une étape demande d'en insérer une (le handler relance la lecture à
     * l'insertion). Une lecture arrêtée par onDestroy n'envoie plus de commande et ne rend aucun
     * résultat ; une erreur de la carte (carte retirée...) est toujours rendue.
     */
    public void StartDataExtration() {
        // Any status other than 1 only asks for a card and gives no result.
        if (m_reader.lastCardStatus != 1) {
            m_beldarelReader.EtapeChange("Veuillez insérer une carte Vitale");
            return;
        }

        extractionInProgress = true;
        // A stop from before this start is forgotten, so the reader can read again.
        m_stopped = false;
        try {
            m_beldarelReader.ExtractionFinished(ExtractData());
        } catch (DataException e) {
            // A stopped reading gives no result at all, not even an error.
            if (!STOPPED.equals(e.getMessage()))
                m_beldarelReader.ExtractionFinished(e.getMessage());
        } finally {
            // Cleared on every path, errors included, so the next inserted card is read.
            extractionInProgress = false;
        }
    }

    public void onDestroy() {
        m_stopped = true;
    }

    // La carte a été retirée pendant la lecture : la prochaine carte insérée sera lue
    public void onCarteArrache() {
        extractionInProgress = false;
        m_beldarelReader.EtapeChange("Carte retirée, veuillez insérer une carte Vitale");
    }

    private Element ExtractData() throws DataException {
        m_beldarelReader.EtapeChange("Vérification du lecteur");
        // Checked before PowerON, so a reader with another serial never has a card powered.
        if (!m_serialNumber.equals(m_reader.getSerialNum())) {
            throw new DataException(WrongReaderError);
        }

        m_beldarelReader.EtapeChange("Lecture de la carte");
        m_reader.PowerON();
        m_card = new Card();

        Element carte = new Element("Carte");
        Element fabricant = new Element("fabricant");
        carte.addContent(fabricant);

        List<Element> zones;
        String serie;
        // IsVitale2 also sets m_vitalType, which decides how Send and ReadWords work.
        if (IsVitale2()) {
            ReadVitale2(carte);
            serie = m_card.serialNumberCV2;
            // On a Vitale 2 the zones come from the VITALE 1 file, from offset 0 to its length.
            zones = ReadZones(0, m_vitale1File.length);
        } else {
            ReadVitale1();
            serie = Integer.toString(m_card.serialNumber);
            // On a Vitale 1 the data area runs from ADL up to ADT, in nibble addresses.
            zones = ReadZones(m_card.ADLAddress, m_card.ADTAddress);
        }
        SVTools.AddContentToElement(fabricant, "CARD-TYPE", m_card.GetCardTypeString());
        SVTools.AddContentToElement(fabricant, "SERIE", serie);

        // Les zones qui précèdent le premier bénéficiaire sont celles de la famille ; chaque zone
        // "benef" ouvre un bénéficiaire qui prend les zones suivantes
        Element famille = new Element("Famille");
        List<Element> beneficiaires = new ArrayList<>();
        Element beneficiaire = null;
        for (Element zone : zones) {
            // Card zones go to Carte wherever they sit, even after a benef zone.
            if (ZONES_CARTE.contains(zone.getName())) {
                carte.addContent(zone);
                continue;
            }
            // For example, zones famille, benef, X, benef, Y give Famille{famille},
            // Beneficiaire{benef, X} and Beneficiaire{benef, Y}.
            if (zone.getName().equals("benef")) {
                beneficiaire = new Element("Beneficiaire");
                beneficiaires.add(beneficiaire);
            }
            (beneficiaire == null ? famille : beneficiaire).addContent(zone);
        }

        Element cardData = new Element("CardData");
        cardData.addContent(AddDisplay(carte, LogicStructures.zonesCarteDisplay));
        cardData.addContent(AddDisplay(famille, LogicStructures.zonesFamilleDisplay));
        for (Element benef : beneficiaires) {
            cardData.addContent(AddDisplay(benef, LogicStructures.zonesBenefDisplay));
        }
        return cardData;
    }

    // Seule une Vitale 2 accepte la sélection de son application ; une Vitale 1 refuse la classe 00
    private boolean IsVitale2() throws DataException {
        // Send picks GetTLVData from this type, so VITALE_2 must be set before the SELECT, and it
        // is set back when the card refuses.
        m_card.m_vitalType = Card.VitalType.VITALE_2;
        try {
            Select("04", CommandsVitale2.AID_CARTE_VITALE_2.toString());
            return true;
        } catch (DataException e) {
            // Only the invalid-card refusal means a Vitale 1. Any other error, a stop included,
            // goes up.
            if (!BeldarelReader.InvalidCardError.equals(e.getMessage())) {
                throw e;
            }
            m_card.m_vitalType = Card.VitalType.VITALE_1;
            return false;
        }
    }

    // Mots situés sous ADM : numéro de série, émetteur, application, adresses de la zone de travail
    private void ReadVitale1() throws DataException {
        // ADM's 30-bit value. The reads below are addressed from it.
        int adm = Word(Send(Commands.COMMAND_ADMAX.str), 0);

        m_card.serialNumber = Word(Send(Commands.getFromAddress(adm, Commands.COMMAND_SERIAL_NUMBER)), 0);
        m_card.embedderNumber = Word(Send(Commands.getFromAddress(adm, Commands.COMMAND_EMBEDDER_NUMBER)), 0);

        int application = Word(Send(Commands.getFromAddress(adm, Commands.COMMAND_APPLICATION_NUMBER)), 0);
        // Bits 0-15 and bits 16-23 of the application word are passed separately.
        m_card.SetApplicationNumber(SVTools.ExtractBits(application, 0, 15), SVTools.ExtractBits(application, 16, 23));

        Data adresses = Send(Commands.getFromAddress(adm, Commands.COMMAND_ADDRESS_WORK_ZONE_1));
        m_card.ADLAddress = Word(adresses, 0);
        // ADL is the first word of the answer, and ADT the second, 4 bytes further.
        m_card.ADTAddress = Word(adresses, 4);
    }

    // EF_INFOTECH est conservé par version de carte et relu seulement pour une version inconnue
    private void ReadVitale2(Element prmCarte) throws DataException {
        m_card.serialNumberCV2 = Hex(Send(CommandsVitale2.GET_DATA_NUM_SERIE_LOGIQUE.toString()));

        Context context = m_beldarelReader.m_context;
        EF_INFOTECH infotech = EF_INFOTECH.load(Hex(Send(CommandsVitale2.GET_DATA_TYPE_CARTE.toString())), context);
        // A null version means nothing is stored for this card type, so EF_INFOTECH is read from
        // the card and saved.
        if (infotech.getNum_version() == null) {
            infotech.tlvparser(Hex(Send(CommandsVitale2.GET_DATA.toString())));
            infotech.sauv(context);
        }

        // Must be read before ReadZones, which takes its words from this file.
        m_vitale1File = ReadFile(infotech.getChemin_VITALE1(), infotech.getLongueur_VITALE1());

        CVC_CA cvcCa = new CVC_CA();
        cvcCa.tlvparser(SVTools.bytesToHex(ReadFile(infotech.getChemin_CVC_CA(), infotech.getLongueur_CVC_CA())));
        AddCvc(prmCarte, "CVC_CA", cvcCa.getTag_42(), cvcCa.getTag_5F37(), cvcCa.getTag_5F38());

        CVC_CARD cvcCard = new CVC_CARD();
        cvcCard.tlvparser(SVTools.bytesToHex(ReadFile(infotech.getChemin_CVC_CARD(), infotech.getLongueur_CVC_CARD())));
        AddCvc(prmCarte, "CVC_CARD", cvcCard.getTag_42(), cvcCard.getTag_5F37(), cvcCard.getTag_5F38());
    }

    private static void AddCvc(Element prmCarte, String prmName, String prm42, String prm5F37, String prm5F38) {
        Element cvc = new Element(prmName);
        SVTools.AddContentToElement(cvc, "tag_42", prm42);
        SVTools.AddContentToElement(cvc, "tag_5F37", prm5F37);
        SVTools.AddContentToElement(cvc, "tag_5F38", prm5F38);
        prmCarte.addContent(cvc);
    }

    // Fichier choisi par son chemin (4 octets) puis lu par morceaux jusqu'à sa longueur
    private byte[] ReadFile(String prmChemin, String prmLongueur) throws DataException {
        Select("08", prmChemin);

        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // The length is hex. For example, 01F4 is 500 bytes, read as 255 and then 245.
        int length = Integer.parseInt(prmLongueur, 16);
        for (int offset = 0; offset < length; offset += READ_BINARY_MAX) {
            String size = Integer.toHexString(Math.min(READ_BINARY_MAX, length - offset));
            byte[] piece = Bytes(Send(CommandsVitale2.READ_BINARY + SVTools.ToFourDigit(Integer.toHexString(offset))
                    + SVTools.ToTwoDigit(size)));
            file.write(piece, 0, piece.length);
        }
        return file.toByteArray();
    }

    // SELECT sans réponse attendue (P2 = 0C) ; P1 04 : par AID, 08 : par chemin
    private void Select(String prmP1, String prmData) throws DataException {
        // Lc counts the data's bytes at two hex characters per byte, so a 4-byte path gives Lc 04.
        Send(CommandsVitale2.SELECT + prmP1 + "0C" + SVTools.ToTwoDigit(Integer.toHexString(prmData.length() / 2)) + prmData);
    }

    /**
     * Zones l'une après l'autre depuis prmPosition : un mot d'en-tête (deux premiers bits non
     * nuls, bits 0-7 index de la zone, bits 8-15 longueur du corps en mots) puis le corps. Un mot
     * FFFFFFFF ou prmEnd termine la zone de données. Une zone que son contrôle écarte (PASS) est
     * laissée de côté.
     */
    private List<Element> ReadZones(int prmPosition, int prmEnd) throws DataException {
        // Un mot occupe 8 adresses (quartets) sur une Vitale 1, 4 octets du fichier sur une Vitale 2
        int unitsPerWord = m_card.m_vitalType == Card.VitalType.VITALE_1 ? 8 : 4;
        List<Element> zones = new ArrayList<>();
        int position = prmPosition;

        m_beldarelReader.EtapeChange("Lecture des données");
        while (position < prmEnd) {
            int header = SVTools.RegroupBytes(ReadWords(position, 1).GetDatas(), 0, 3);
            // Bytes 0 to 3 as one int. The end mark is a word with all 32 bits set.
            if (header == 0xFFFFFFFF) {
                break;
            }
            // A header whose two first bits are zero is not a zone, so the card is reported
            // invalid.
            if (!SVTools.CheckTwoFirstBitNotEqualZero(header)) {
                throw new DataException(BeldarelReader.InvalidCardError);
            }

            int words = SVTools.ExtractBits(header, 8, 15);
            // For example, on a Vitale 1 at position P, a header with bits 8-15 = 3 and bits 0-7 =
            // 5 puts zone 5's body at P+8 and the next header at P+32.
            position += unitsPerWord;
            Element zone = ReadWords(position, words).UncompactZone(SVTools.ExtractBits(header, 0, 7));
            position += words * unitsPerWord;

            // A null zone is left out. The position has already moved past its body.
            if (zone != null) {
                zones.add(zone);
            }
        }
        return zones;
    }

    // prmWords mots suivis de 90 00 : lus sur la carte (Vitale 1) ou dans le fichier VITALE 1 (Vitale 2)
    private Data ReadWords(int prmPosition, int prmWords) throws DataException {
        if (m_card.m_vitalType == Card.VitalType.VITALE_1) {
            // Le is 4 bytes per word, in hex: 3 words give "c".
            return Send(Commands.getFromAddress(prmPosition, 0, Integer.toHexString(4 * prmWords)));
        }
        // 4 bytes per word plus 2 for the status words, which become 90 00 so the Data reads like
        // a card answer. Past the file's end, copyOfRange pads with zeros.
        byte[] words = Arrays.copyOfRange(m_vitale1File, prmPosition, prmPosition + 4 * prmWords + 2);
        words[words.length - 2] = (byte) 0x90;
        words[words.length - 1] = 0x00;
        return new Data(words);
    }

    // Une carte hors tension n'a pas de réponse : lecture arrêtée, ou mise sous tension impossible
    private Data Send(String prmCommand) throws DataException {
        if (m_stopped) {
            throw new DataException(STOPPED);
        }
        Data data = m_card.m_vitalType == Card.VitalType.VITALE_2 ? m_reader.GetTLVData(prmCommand)
                : m_reader.GetData(prmCommand);
        if (data == null) {
            // A null answer after a stop counts as a stop, so onDestroy during a command still
            // gives no result.
            throw new DataException(m_stopped ? STOPPED : BeldarelReader.responseErrorString);
        }
        return data;
    }

    // 30 bits de données du mot de 4 octets à prmOffset (les 2 bits de contrôle sont écartés)
    private static int Word(Data prmData, int prmOffset) {
        // Bits 30 and 31 are dropped.
        return SVTools.ExtractBits(SVTools.RegroupBytes(prmData.GetDatas(), prmOffset, prmOffset + 3), 0, 29);
    }

    // Octets de la réponse, sans SW1 SW2
    private static byte[] Bytes(Data prmData) {
        // Dropping SW1 SW2 means an answer made only of status words gives an empty array.
        byte[] bytes = new byte[prmData.GetLength() - 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) prmData.GetDatas()[i];
        }
        return bytes;
    }

    private static String Hex(Data prmData) {
        return SVTools.bytesToHex(Bytes(prmData));
    }

    /**
     * Pour chaque ligne de la table dont le champ est présent dans la section : libellé + valeur
     * (DATE : JJ/MM/AAAA ; les lignes TEXT n'ont pas de libellé). Un champ absent ou vide ne donne
     * pas de ligne.
     */
    private static Element AddDisplay(Element prmSection, String[][] prmDisplay) {
        Element affichage = new Element("Affichage");
        for (String[] row : prmDisplay) {
            String value = FindField(prmSection, row[ZonesInfosTypes.DISPLAY_CODE.val]);
            if (value == null || value.isEmpty()) {
                continue;
            }
            if (row[ZonesInfosTypes.DISPLAY_FORMAT.val].equals("DATE")) {
                Date date = SVTools.GetDateFromString(value);
                if (date != null) {
                    // A value that GetDateFromString cannot parse is shown as read.
                    value = new SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE).format(date);
                }
            }
            // Label and value are joined with nothing between them.
            SVTools.AddContentToElement(affichage, "Ligne", row[ZonesInfosTypes.DISPLAY_LIBELLE.val] + value);
        }
        prmSection.addContent(affichage);
        return prmSection;
    }

    private static String FindField(Element prmSection, String prmCode) {
        // The first zone holding the field wins. The field must be a direct child of a zone.
        for (Element zone : prmSection.getChildren()) {
            Element field = zone.getChild(prmCode);
            if (field != null) {
                return field.getText();
            }
        }
        return null;
    }
}
