package fr.beldarel.service_smartvitale;

import android.os.SystemClock;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.jdom2.Element;

public class SVTools {

    //region Décompactage
    public static String UncompactBoolean(int intBoolean){
        // Only 0 and 1 are valid; adding 48 maps them to the characters '0' and '1', anything else
        // yields "?".
        int value = intBoolean + 48;
        if (value == 48 || value == 49) {
            return "" + (char) value;
        }

        return "?";
    }

    /**
     * Accepts 0 to 14 and returns the decimal text, so 12 gives "12"; values outside give "?".
     */
    public static String UncompactSmallNumeric(int intSmall){
        int value = intSmall + 48;
        if (value < 48 || value > 62) {

            return "?";
        }

        return "" + (value - 48); // le 48 sert juste à créer un caractère ascii de nombre
    }

    /**
     * Same as the small variant but accepts 0 to 15, so 15 gives "15".
     */
    public static String UncompactBigNumeric(int intBig){
        int value = intBig + 48;
        if (value < 48 || value > 63) {
            return "?";
        }

        return "" + (value - 48); // le 48 sert juste à créer un caractère ascii de nombre
    }

    /**
     * Maps 0..63 onto the characters 64..127, except 0 becomes a space, 28 a hyphen and 29 an
     * apostrophe; 1 gives 'A'.
     */
    public static String UncompactAlpha(int intFrom0to63) {
        if (intFrom0to63 < 0 || intFrom0to63 > 63) {
            return "?";
        } else {
            intFrom0to63 += 64;
            switch (intFrom0to63) {
                case 64: {
                    return " ";

                }
                case 92: {
                    return "-";

                }
                case 93: {
                    return "'";

                }
                default: {
                    return "" + (char) intFrom0to63;

                }
            }
        }
    }

    /**
     * Maps 0..95 onto the printable range 32..127, so 0 gives a space and 33 gives 'A'.
     */
    public static String UncompactAlphaNumeric(int intFrom0to95)
    {
        if (intFrom0to95 < 0 || intFrom0to95 > 95) {
            return "?";
        } else {
            return "" + ((char) (intFrom0to95 + 32));
        }
    }
    //endregion

    //region SHA256
    /**
     * Applique une hashage SHA256 sur une chaine
     *
     * @param t chaine a hasher
     * @return chaine hashée
     */
    public static String ToSHA256(String t) {
        // Returns null when SHA-256 or UTF-8 is unavailable, and the loop below then throws a
        // NullPointerException.
        byte[] bt = ToSHA256Bytes(t);

        StringBuilder hexString = new StringBuilder();

        for (byte aHash : bt) {
            // Masking with 0xff turns negative bytes into 0..255; the single-digit case gets a
            // leading zero so each byte is always two hex characters.
            String hex = Integer.toHexString(0xff & aHash);
            if (hex.length() == 1) hexString.append('0');
            hexString.append(hex);
        }

        return hexString.toString();
    }

    /**
     * Applique une hashage SHA256 sur une chaine
     *
     * @param t chaine a hasher
     * @return array Byte hashé
     */
    private static byte[] ToSHA256Bytes(String t) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
            return null;
        }
        byte[] hash = null;
        try {
            hash = digest.digest(t.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        return hash;

    }
    //endregion

    //region RegroupBits
    /**
     * regroupe tout les octets dans un seul int
     *
     * @param prmToBeGrouped
     *            int[] a regrouper
     * @param prmStart
     *            debut de start larray
     * @param prmEnd
     *            fin de l'array
     * @return le premier octet dans l'int le plus fort à droite
     * <p/>
     *         Info : prendre en compte que les int[] prmToBeGrouped doivent
     *         graérer le signe perdu par le codage java des bytes entre -128 et
     *         127
     */
    public static int RegroupBytes(int[] prmToBeGrouped, int prmStart,
                                   int prmEnd) {

        // Big-endian combine: {0x12, 0x34} over 0..1 gives 0x1234. Each element should already be
        // in 0..255, since negative values spread their sign over the higher bytes. Past four
        // bytes the shift wraps modulo 32 and the result is meaningless.
        int MaCalcuValue = 0;
        int i = prmStart;
        // Returns 0 for invalid bounds, which cannot be told apart from a real zero.
        if (prmStart < 0 || prmStart > prmEnd || prmEnd >= prmToBeGrouped.length)
            return 0;

        while (i <= prmEnd) {
            MaCalcuValue = MaCalcuValue
                    + (prmToBeGrouped[i] << (prmEnd - i) * 8);
            i++;
        }
        return MaCalcuValue;
    }

    /**
     * Connait l'etat du bit voulu
     *
     * @param prmToBeGrouped
     *            int dont on veu conaitre la valeur du bit
     * @param prmBitToGet
     *            bit dont on veu connaitre la valeur
     * @return Vrai si le bit vaut 1
     */
    public static boolean CheckBit(int prmToBeGrouped, int prmBitToGet) {
        // Bits are counted from 0 at the least significant end; positions above 31 are treated as
        // cleared.
        if (prmBitToGet > 31)
            return false;

        if (GetBit(prmToBeGrouped, prmBitToGet) == 1)
            return true;
        else
            return false;
    }

    /**
     * recupere la valeur d'un bit
     *
     * @param prmToBeGrouped
     *            int qui possede le bit
     * @param prmBitToGet
     *            position du bit rechercher
     * @return 1 si=1, 0 si=0
     */
    private static int GetBit(int prmToBeGrouped, int prmBitToGet) {
        if (prmBitToGet > 31)
            return 0;

        return SVTools
                .ExtractBits(prmToBeGrouped, 32, prmBitToGet, prmBitToGet);
    }

    /**
     * retourne la valeur formée par les bits prmFirstBit-prmLastBit d'un int sur 32 bits
     *
     * @param prmToBeGrouped int dont on extrait les bits
     * @param prmFirstBit premier bit extrait
     * @param prmLastBit dernier bit extrait
     */
    public static int ExtractBits(int prmToBeGrouped, int prmFirstBit, int prmLastBit) {
        return (ExtractBits(prmToBeGrouped, 32, prmFirstBit, prmLastBit));
    }

    /**
     * retourne la valeur formée par les bits prmFirstBit-prmLastBit d'une donnée de prmSize bits
     *
     * @param prmToBeGrouped int dont on extrait les bits
     * @param prmSize taille de la donnée en bits
     * @param prmFirstBit premier bit extrait
     * @param prmLastBit dernier bit extrait
     * @return valeur des bits extraits, 0 si les bornes sont invalides
     */
    public static int ExtractBits(int prmToBeGrouped, int prmSize, int prmFirstBit, int prmLastBit) {
        if (prmLastBit < prmSize && prmLastBit >= 0 && prmFirstBit <= prmLastBit) {
            // Shifting left drops the bits above prmLastBit, and the unsigned shift right drops
            // those below prmFirstBit. For example 0xF0 with size 32 and bits 4..7 gives 0xF. The
            // shifts are on the 32 bits of the int; if prmSize exceeds 32, a prmLastBit above 31
            // makes the shift counts wrap modulo 32.
            return (prmToBeGrouped << (32 - prmLastBit - 1)) >>> (prmFirstBit + 32 - prmLastBit - 1);
        }
        return 0;
    }
    //endregion

    //region Binnaire
    /**
     * Représentation binaire d'un byte
     *
     * @param prmInt Byte a représenter
     * @return Représentation binaire d'un byte dans une chaine en format bin
     */
    public static String ToBinaryString(int prmInt) {
        String str = Integer.toBinaryString(prmInt);
        // Pads to at least 8 characters but does not truncate, so a negative int gives 32
        // characters.
        str = String.format("%8s", str).replace(' ', '0');
        return str;
    }

    /**
     * Représentation int d'une chaine bin
     *
     * @param prmstr Chaine de byte bin a représenter
     * @return Représentation int d'un byte dans une chaine en format bin
     */
    public static int BinaryToInt(String prmstr) {
        return Integer.parseInt(prmstr, 2);
    }
    //endregion

    //region Digit
    public static String ToTwoDigit(int val) {
        return ToTwoDigit(Integer.toString(val));
    }

    public static String ToTwoDigit(String val) {
        return ToXDigit(val, 2);
    }

    public static String ToFourDigit(int val) {
        return ToFourDigit(Integer.toString(val));
    }

    public static String ToFourDigit(String val) {
        return ToXDigit(val, 4);
    }

    public static String ToXDigit(String val, int prmDigit) {
        // Longer values keep only their rightmost digits, so 2024 with 2 digits gives "24";
        // shorter ones are zero-padded on the left.
        if (val.length() > prmDigit) {
            val = val.substring(val.length() - prmDigit, val.length());
        }
        val = String.format("%" + prmDigit + "s", val).replace(' ', '0');
        return val;
    }
    //endregion

    public static Date GetDateFromString(String prmDate) {
        // Expects exactly "yyyyMMdd"; any other length, or a parse failure, gives null.
        if (prmDate.length() != 8)
            return null;

        // Parsing is strict, so an impossible date such as "20240230" gives null instead of
        // rolling over to the following month.
        DateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.FRANCE);
        df.setLenient(false);
        Date temp = null;

        try {
            temp = df.parse(prmDate);
        } catch (Exception e) {
            BeldarelReader.Log("Tools", e.getMessage());
            temp = null;
        }

        return temp;
    }

    public static int GetAgeFromDate(Date prmDate, Date prmToday) {
        Calendar dob = Calendar.getInstance();
        dob.setTime(prmDate);

        // The age is computed at the date prmToday.
        Calendar today = Calendar.getInstance();
        today.setTime(prmToday);

        int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
        if (today.get(Calendar.MONTH) < dob.get(Calendar.MONTH)) {
            age--;
        } else if (today.get(Calendar.MONTH) == dob.get(Calendar.MONTH)
                && today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH)) {
            age--;
        }

        // A birth date in the future is clamped to age 0.
        if (age < 0)
            age = 0;

        return age;
    }

    /**
     * Gregorian rule: divisible by 4 but not by 100, unless also divisible by 400; 1900 is not a
     * leap year, 2000 is.
     */
    public static boolean AM_BISSEX(int ANNEE) {
        if (ANNEE % 4 == 0)
            if (ANNEE % 100 != 0)
                return true;
            else
                return (ANNEE % 400 == 0);
        else
            return false;
    }

    //region Divers
    public static int GetMaxDayInMonth(int month, int year) {
        // Months are 1-based; any month outside 1..12 returns 0.
        boolean BIS = AM_BISSEX(year);
        switch (month) {
            case 1:
                return 31;
            case 2:
                if (BIS)
                    return 29;
                else
                    return 28;
            case 3:
                return 31;
            case 4:
                return 30;
            case 5:
                return 31;
            case 6:
                return 30;
            case 7:
            case 8:
                return 31;
            case 9:
                return 30;
            case 10:
                return 31;
            case 11:
                return 30;
            case 12:
                return 31;
        }

        return 0;
    }
    //endregion

    //region ElementJDOM
    private static Element CreateNewElement(String prmName, String prmValue) {
        Element tempElement = new Element(prmName);
        tempElement.setText(prmValue);
        return tempElement;
    }

    public static Element AddContentToElement(Element prmElement, String prmName, String prmValue) {
        return prmElement.addContent(CreateNewElement(prmName, prmValue));
    }
    //endregion

    public static void waitMilliseconds(int prmMS) {
        SystemClock.sleep(prmMS);
    }

    //region  ByteToString
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // Expects an even length; an odd length throws StringIndexOutOfBoundsException, and a
            // non-hex character contributes -1 to the byte.
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    final private static char[] hexArray = "0123456789ABCDEF".toCharArray();
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
    //endregion


    //region Base

    /**
     * Test si les 2 premiers bits d'un byt sont =0
     * @param prmByte octet à tester
     * @return vrai si les 2 premiers bits sont à 0
     */
        public static boolean CheckTwoFirstBitEqualZeroOnByte(int prmByte) {
            // Meant for values 0..255: it is true when bits 7 and 6 are both zero.
            return ((prmByte >>> 6) == 0);
        }

    /**
     * Test si les 2 premiers bits dune donnée sont différent à 0
     * @param prm32V donnée sur 32 bits à tester
     * @return vrai si au moins un des 2 premiers bits vaut 1
     */
        public static boolean CheckTwoFirstBitNotEqualZero(int prm32V) {
            // Tests the two most significant bits (31 and 30) of the 32-bit value.
            return ((prm32V >>> 30) != 0);
        }

    //endregion

}
