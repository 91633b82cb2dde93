package fr.beldarel.service_smartvitale;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

import org.jdom2.Element;

/*
    Data permet la lecture des données de la carte :
    - Conversion de byte[] à int[]
    - Debugger les logs
    - Décompacter les zones de la carte
    - Tester certaines données

     Cette classe contient différentes fonctions permettant de tester un code Data
    (rattaché à un champ d'une zone) afin de valider ou non la lecture de la donnée issue de la
    carte

 */
class Data {

    private int[] m_data;
    private int m_length;

    // ETM : lors de la lecture de la zone ETM, le champ NAT est utilisé pour tester la date d'entrée

    // Si NAT vaut 15, la date n'est pas contrôlée
    private String LAST_ETM_NAT;

    public Data() {
        m_data = null;
        m_length = 0;
        LAST_ETM_NAT = "";
    }



    public Data(byte[] data) throws DataException {

        SetData(data, data.length);

    }



    public Data(byte[] data, int length) throws DataException {

        SetData(data, length);

    }



    public void SetData(byte[] data, int length) throws DataException {

        // The length must fit in the buffer and cover at least the two status bytes SW1/SW2.
        if (length > data.length) {

            throw new DataException("Carte Invalide");

        }



        if (length < 2) {

            throw new DataException("Erreur lors de la lecture");

        }



        m_length = length;

        ConvertDataToUnsigned(data);

        // m_data has exactly m_length entries, so these are the last two bytes read, not the end
        // of the source buffer.
        CheckSW(m_data[m_data.length - 2], m_data[m_data.length - 1]);

    }



    private void ConvertDataToUnsigned(byte[] data) {

        m_data = new int[m_length];

        for (int i = 0 ; i < m_length ; i++) {

            // Bytes are widened to the range 0 to 255, so 0xFF gives 255 instead of -1.
            m_data[i] = (data[i] >= 0 ? data[i] : data[i] & 0xFF);

        }

    }



    public int GetData(int offset) throws DataException {

        // Only the upper bound is checked; a negative offset throws
        // ArrayIndexOutOfBoundsException.
        if (offset >= m_length) {

            throw new DataException("Carte Invalide");

        }



        return m_data[offset];

    }



    /**
     * The internal array is returned itself, so changes by the caller alter this object's data.
     */
    public int[] GetDatas() {

        return m_data;

    }



    public int GetLength() {

        return m_length;

    }



    public String GetString() {

        if (m_length == 0) {

            return "";

        }



        StringBuilder str = new StringBuilder();



        // Each byte is written as a space and two uppercase hex digits, so {0x90, 0x00} gives " 90
        // 00".
        for (int i = 0 ; i < m_length ; i++) {

            str.append(" ");
            str.append(String.format("%02x", m_data[i] & 0xFF).toUpperCase(Locale.FRENCH));

        }



        return str.toString();

    }



    private static final String PASS_LOGIC_ZONE = "PASS_LOGIC_ZONE";

    private static final String TAG = "Data";



    // Permet de décompacter une zone

    // Le contenu de la zone est converti en une chaîne binaire

    // Puis champ par champ en fonction des types de code le contenu est découpé et converti au format textuel

    // Une fois que le contenu d'un champ est prêt, il est ajouté au XML sous sa zone respective

    public Element UncompactZone(int index) throws DataException {

        // Structure de la zone

        String struct = LogicStructures.zonesStruct[index];

        // Codes, fonctions et actions des champs de la zone

        String[][] infos = LogicStructures.zonesInfos[index];



        // A zone without field descriptions cannot be decoded.
        if (infos.length <= 0) {

            throw new DataException("Carte Invalide");

        }





        // Contenu de la zone sous forme binaire

        StringBuilder data = new StringBuilder();



        // Chaque octet est converti en binaire ; le premier octet de chaque groupe de 4

        // perd ses deux premiers bits (qui doivent être à zéro, sauf octet 0xFF)

        for (int i = 0 ; i < m_length - 2 ; i++) {

            // The last two bytes are the status word SW1/SW2 and are left out of the bit string.
            String buffer;

            buffer = SVTools.ToBinaryString(m_data[i]);

            // Each group of 4 bytes carries 30 useful bits: the first byte loses its 2 high bits,
            // so 4 bytes give 6+8+8+8 = 30 bits in the bit string.
            if ((i % 4) == 0) {

                // A leading 0xFF byte skips the zero-bit check but still loses its two high bits.
                if (m_data[i] != 0xFF) {

                    if (!SVTools.CheckTwoFirstBitEqualZeroOnByte(m_data[i])) {

                        throw new DataException("Carte Invalide");

                    }

                }

                buffer = buffer.substring(2);

            }

            data.append(buffer);

        }





        Element zone = new Element(LogicStructures.zonesNames[index]);



        Element element = new Element(infos[0][ZonesInfosTypes.CODE.val]);



        String content = "";



        int nbField = 0;

        int startbit = 0;

        int endbit = 0;



        // Pour chaque caractère de la structure on décompacte les bits correspondants

        for (int i = 0 ; i < struct.length() ; i++) {

            char c = struct.charAt(i);

            // ' ' et 'S' marquent la fin d'un champ

            if (c != ' ' && c != 'S') {

                if (c == 'N') {

                    endbit += 4;

                    // substring throws StringIndexOutOfBoundsException when the structure asks for
                    // more bits than the card returned.
                    int nTemp = SVTools.BinaryToInt(data.substring(startbit, endbit));

                    startbit += 4;

                    content += SVTools.UncompactBigNumeric(nTemp);

                } else if (c == 'X') {

                    endbit += 8;

                    int nTemp = SVTools.BinaryToInt(data.substring(startbit, endbit));

                    // Pas de conversion spécifique pour l'octet

                    startbit += 8;

                    content += Integer.toString(nTemp);

                } else if (c == 'a') {

                    endbit += 6;

                    int nTemp = SVTools.BinaryToInt(data.substring(startbit, endbit));

                    startbit += 6;

                    content += SVTools.UncompactAlphaNumeric(nTemp);

                } else if (c == 'n') {

                    endbit += 4;

                    int nTemp = SVTools.BinaryToInt(data.substring(startbit, endbit));

                    startbit += 4;

                    content += SVTools.UncompactSmallNumeric(nTemp);

                } else if (c == 'A') {

                    endbit += 5;

                    int nTemp = SVTools.BinaryToInt(data.substring(startbit, endbit));

                    startbit += 5;

                    content += SVTools.UncompactAlpha(nTemp);

                } else if (c == 'B') {

                    endbit += 1;

                    int nTemp = SVTools.BinaryToInt(data.substring(startbit, endbit));

                    startbit += 1;

                    content += SVTools.UncompactBoolean(nTemp);

                }

                continue;

            }



            // Fin du champ : application de la fonction de test associée au champ

            String accolage   = infos[nbField][ZonesInfosTypes.FUNCTION.val];

            String TypeAccolage = infos[nbField][ZonesInfosTypes.ACTION.val];



            try

            {

                Method method = this.getClass().getMethod(accolage, String.class);

                // The check method is looked up by name from the zone table and must be public
                // with a single String parameter; its return value replaces the field content, so
                // a check may rewrite or blank the field.
                content = (String) method.invoke(this, content);

                BeldarelReader.Log(TAG, "Data : " + content);

            }

            catch (NoSuchMethodException e)

            {

                if (!accolage.equals("")){BeldarelReader.Log(TAG, accolage);}

            }

            catch ( InvocationTargetException e )

            {

                if ( e.getTargetException() instanceof DataException )

                {

                    DataException de = (DataException) e.getTargetException();

                    // A DataException raised by the check is handled according to the field's
                    // action: "PASS" drops the whole logical zone, "INVALID" or an empty action
                    // rejects the card, and any other action only logs and keeps the content.
                    switch(TypeAccolage)

                    {

                        case "PASS":

                            // La zone logique ne doit pas être prise en compte

                            return null;

                        case "INVALID":

                        case "":

                            throw new DataException(de.getMessage());

                        default:

                            BeldarelReader.Log(TAG, "InvocationTargetException : " + de.getMessage());

                            break;

                    }

                }

                else

                {

                    BeldarelReader.Log(TAG, "InvocationTargetException : " + e.getMessage());

                }

            }

            catch (Exception e)

            {

                BeldarelReader.Log(TAG, "Exception : " + e.getMessage());

            }



            // The NAT field must be read before the ETM date in the same zone, because
            // CheckETMDateAAMMJJ reads LAST_ETM_NAT; the value persists across zones on the same
            // instance.
            if (infos[nbField][ZonesInfosTypes.CODE.val].equals("MTM-NAT") || infos[nbField][ZonesInfosTypes.CODE.val].equals("ETM-NAT")) {

                LAST_ETM_NAT = content;

            }



            element.setText(content);

            if (index == 8) {

                BeldarelReader.Log(TAG, element.getText());

            }

            zone.addContent(element);



            nbField++;

            // No new element is created after the last row of infos; a further separator would add
            // the same element again.
            if (nbField < infos.length) {

                element = new Element(infos[nbField][ZonesInfosTypes.CODE.val]);

            }

            content = "";

        }



        // Retourner zone

        return zone;

    }



    /**

     Tests sur les codes Data des zones (rattaché à un champ précis d'une zone)

     Sauf mention contraire, les tests sont principalement sur les valeurs précises des champs.

    **/



    // Le matricule doit contenir 14 caractères ; seuls les 13 premiers sont retenus.

    // Si les caractères 6 et 7 valent "20", le 7e devient 'A' ou 'B' selon le dernier caractère

    public String CheckMatricule(String value) throws DataException {

        // The length is checked before the digits; '0' to '?' are accepted, as in CheckIsNumeric.
        // For example "1850720000000" plus a final '1' becomes "185072A000000".
        if (value.length() != 14) {

            throw new DataException("Carte Invalide");

        } else {

            CheckIsNumeric(value);

            if (value.charAt(5) == '2' && value.charAt(6) == '0') {

                StringBuilder sb = new StringBuilder(value);

                if (value.charAt(13) == '1') {

                    sb.setCharAt(6, 'A');

                } else if (value.charAt(13) == '2') {

                    sb.setCharAt(6, 'B');

                } else  {

                    throw new DataException("Carte Invalide");

                }

                value = sb.toString();

            }

            return value.substring(0, 13);

        }

    }



    // VitaleRegime est un champ qui doit contenir un ou deux chiffres

    public String VIT_REG(String value) throws DataException {

        if (value.length() < 1 || value.length() > 2) {

            throw new DataException("Carte Invalide");

        }

        CheckIsNumeric(value);

        return value;

    }







    /******************************************************************************

     La date n'est pas contrôlée si la dernière NAT lue vaut 15 ;
     une date vide ou invalide force la NAT à 15

    ******************************************************************************/

    public String CheckETMDateAAMMJJ(String dateAAMMJJ) throws DataException {

        // While NAT is 15, the date is returned unchecked; an empty or invalid date sets NAT to
        // 15, so the following dates are not checked either.
        if (LAST_ETM_NAT.equals("15")) {

            return dateAAMMJJ;

        }



        if (dateAAMMJJ.equals("")) {

            LAST_ETM_NAT = "15";

            return dateAAMMJJ;

        }



        CheckIsNumeric(dateAAMMJJ);



        try

        {

            AM_VDG_AM_DLU(dateAAMMJJ, true);

        }

        catch (DataException e)

        {

            LAST_ETM_NAT = "15";

        }



        return dateAAMMJJ;

    }



    public String CheckTransTypeExperimentation(String value) throws DataException {

        // Any other value throws PASS_LOGIC_ZONE, so a "PASS" action drops the zone.
        if (!value.equals("1")) {

            throw new DataException(PASS_LOGIC_ZONE);

        }

        return value;

    }



    public String CheckNetlinkTypeExperimentation(String value) throws DataException {

        if (!value.equals("2")) {

            throw new DataException(PASS_LOGIC_ZONE);

        }

        return value;

    }



    public String CheckTypeExperimentation(String value) throws DataException {

        if (!value.equals("1") && !value.equals("2")) {

            throw new DataException(PASS_LOGIC_ZONE);

        }

        return value;

    }





    // Découpe l'adresse en lignes selon les délimiteurs '[' ; '_' termine l'adresse.

    public String CheckAddress(String value) {

        StringBuilder sbFloc = new StringBuilder();

        StringBuilder sbFlocFinal = new StringBuilder();

        int i, nbLoc;

        boolean bFin = false;



        nbLoc = 0;



        // Adresse retenue si 4 délimiteurs '[' ou un délimiteur de fin '_' sont trouvés

        for (i = 0; i < value.length(); i++)

        {

            // 0x5B is '[' and 0x5F is '_'. Characters after '_' are ignored, and text after the
            // last '[' is dropped when there is no '_'.
            if (value.charAt(i) == 0x5B)

            {

                nbLoc++;

                sbFlocFinal.append(sbFloc + "\n");



                sbFloc = new StringBuilder();

            }

            else if (value.charAt(i) == 0x5F)

            {

                sbFlocFinal.append(sbFloc + "\n");



                sbFloc = new StringBuilder();

                bFin = true;

                break;

            }

            else

            {

                sbFloc.append(value.charAt(i));

            }

        }



        // Fewer than 4 line delimiters and no end marker gives an empty address.
        if (nbLoc < 4 && !bFin)

        {

            return "";

        }

        else

        {

            return sbFlocFinal.toString();

        }

    }



    public String CheckDelimiteurOrIgnore(String value) {

        // A non-empty value is kept only when it ends with a delimiter '_' or '['.
        if (value.length() < 1) {

            return value;

        } else if (value.charAt(value.length() - 1) == '_' || value.charAt(value.length() - 1) == '[') {

            return value;

        } else  {

            return "";

        }

    }



    public String CheckIsNumeric(String value) throws DataException {

        if (value.length() == 0) {

            throw new DataException("Carte Invalide");

        }

        BeldarelReader.Log("Data", "CheckIsNumeric : " + value);

        for (int i = 0 ; i < value.length() ; i++) {

            // The upper bound '?' accepts ':', ';', '<', '=', '>' and '?' as well as digits;
            // CheckIsNumeric09 is the digits-only version.
            if (value.charAt(i) < '0' || value.charAt(i) > '?') {

                throw new DataException("Carte Invalide");

            }

        }

        return value;

    }



    public String CheckIsNumeric09(String value) throws DataException {

        if (value.length() == 0) {

            throw new DataException("Carte Invalide");

        }

        for (int i = 0 ; i < value.length() ; i++) {

            if (value.charAt(i) < '0' || value.charAt(i) > '9') {

                throw new DataException("Carte Invalide");

            }

        }

        return value;

    }



    public String CheckValueBetween0And9(String value) throws DataException {

        if (value.length() == 0) {

            throw new DataException("Carte Invalide");

        }



        int i = 0;

        try {

            // parseInt accepts a sign, so "+5" passes and "-0" gives 0.
            i = Integer.parseInt(value);

        } catch (NumberFormatException e) {

            throw new DataException("Carte Invalide");

        }



        BeldarelReader.Log("Data", "Check : " + i );



        if ( i < 0 || i > 9) {

            throw new DataException("Carte Invalide");

        }

        return value;

    }



    public String CheckValueBetween1And9(String value) throws DataException {

        if (value.length() == 0) {

            throw new DataException("Carte Invalide");

        }



        int i = 0;

        try {

            i = Integer.parseInt(value);

        } catch (NumberFormatException e) {

            throw new DataException("Carte Invalide");

        }



        if ( i < 1 || i > 9) {

            throw new DataException("Carte Invalide");

        }

        return value;

    }



    public String CheckDate(String value) throws DataException {

        if (value.length() == 4) {

            CheckDateAAMM(value);

        } else if (value.length() == 6 || value.length() == 8){

            AM_VDG_AM_DLU(value, true);

        } else {

            throw new DataException("Carte Invalide");

        }

        return value;

    }



    public String CheckLunarDate(String value) throws DataException {

        if (value.length() == 4) {

            CheckDateAAMM(value);

        } else if (value.length() == 6 || value.length() == 8){

            AM_VDG_AM_DLU(value, false);

        } else {

            throw new DataException("Carte Invalide");

        }

        return value;

    }



    public String CheckDateIfSet(String value) throws DataException {

        // An empty value or a value made only of '?' counts as not set and is not checked.
        if (AM_DNR( value ) == true) {

            return value;

        } else {

            return CheckDate(value);

        }

    }



    public String CheckLunarDateIfSet(String value) throws DataException {

        if (AM_DNR( value ) == true) {

            return value;

        } else {

            return CheckLunarDate(value);

        }

    }



    public String CheckDateOrRemove(String value) throws DataException {

        try {

            CheckDate(value);

        } catch (DataException e) {

            return "";

        }

        return value;

    }



    public void CheckDateAAMM(String value) throws DataException {

        if (value.length() != 4) {

            throw new DataException("Carte Invalide");

        }

        CheckIsNumeric(value);

        // Only the month is range-checked; the first two digits may be any numeric characters.
        int i = Integer.parseInt(value.substring(2, 4));

        if (i < 1 || i > 12) {

            throw new DataException("Carte Invalide");

        }

    }



    public String CheckIsAlphabetic(String value) throws DataException {

        if (value.length() == 0) {

            throw new DataException("Carte Invalide");

        }

        for (int i = 0 ; i < value.length() ; i++) {

            if (value.charAt(i) < 'A' || (value.charAt(i) > 'Z' && value.charAt(i) < 'a') || value.charAt(i) > 'z') {

                throw new DataException("Carte Invalide");

            }

        }

        return value;

    }



    public String Remove5F5B(String value) {

        String res;

        if (value == null)

            return "";

        res = value.replace('_', ' ');

        res = res.replace('[', ' ');

        // Each '?' is turned into a space, and each backslash becomes an apostrophe.
        res = res.replace("?", " ");

        res = res.replace("\\", "'");

        return res;

    }





    public String Force5B(String value) {

        return "[";

    }



    public String Force5F(String value) {

        return "_";

    }



    // Un champ vide fait ignorer la zone logique

    public String NotNull(String value) throws DataException {

        if (value.length() == 0) {

            throw new DataException(PASS_LOGIC_ZONE);

        }

        return value;

    }



    // Vérifie les octets de statut SW1/SW2 de la réponse de la carte

    private void CheckSW(int sw1, int sw2) throws DataException {

        if (sw1 != 0x90) {

            throw new DataException("Carte Invalide");

        } else if (SVTools.CheckBit(sw2, 0)) {

            throw new DataException("Carte Invalide");

        } else if (SVTools.CheckBit(sw2, 6)) {

            throw new DataException("Carte Invalide");

        } else if (SVTools.CheckBit(sw2, 7)) {

            throw new DataException("Carte Invalide");

        }

    }



    public boolean AM_DNR(String value)

    {

        if (value.length() == 0)

            return true;

        else

            // "^\\?+$" => tous les caractères doivent être '?'

            return value.matches("^\\?+$");

    }



    // Vérifie une date au format AAMMJJ ou AAAAMMJJ ; si bChkMJ, le mois et le jour sont aussi contrôlés

    public void AM_VDG_AM_DLU(String lpstr, boolean bChkMJ) throws DataException

    {

        // Date au format AAMMJJ : conversion en AAAAMMJJ

        if (lpstr.length() == 6)

        {

            try

            {

                // "950312" becomes "19950312" and "250312" becomes "20250312".
                int nbCent = AM_P40( Integer.parseInt( lpstr.substring(0, 2) ) );

                lpstr = Integer.toString(nbCent) + lpstr.substring(2, 6);

            }

            catch (NumberFormatException e)

            {

                throw new DataException("Carte Invalide");

            }

        }



        if (lpstr.length() != 8)

        {

            throw new DataException("Carte Invalide");

        }



        int nYear,nMonth,nDay;



        try {

            nYear = Integer.parseInt( lpstr.substring(0, 4) );

            nMonth = Integer.parseInt( lpstr.substring(4, 6) );

            nDay = Integer.parseInt( lpstr.substring(6, 8) );



            if ((nMonth < 1)||(nDay < 1) ) {

                throw new DataException("Carte Invalide");

            }



            // Without bChkMJ only month and day >= 1 are checked, so a lunar date such as month 13
            // or day 30 in February is accepted.
            if ( bChkMJ == true ) {

                if ( nMonth > 12 ) {

                    throw new DataException("Carte Invalide");

                }

                if ( nDay > SVTools.GetMaxDayInMonth(nMonth, nYear) ) {

                    throw new DataException("Carte Invalide");

                }

            }

        }

        catch (NumberFormatException e)

        {

            throw new DataException("Carte Invalide");

        }

    }



    // Année sur deux chiffres : 40 à 99 => 19xx, sinon 20xx

    public int AM_P40(int nBase)

    {

        // For example 39 gives 2039 and 40 gives 1940.
        return (nBase + ((nBase>=40) ? 1900:2000));

    }

}
