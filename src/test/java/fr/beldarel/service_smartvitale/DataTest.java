/*
 * Checks the Data decoders against hand-built card zones and against single values. The helpers
 * zone and nibbles turn a string of bits into the byte layout that new Data(byte[]) takes.
 * UncompactZone then reads that layout back as an XML element, as null, or as a DataException. The
 * other tests call the check methods directly on a plain Data and two SVTools helpers.
 */
package fr.beldarel.service_smartvitale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.jdom2.Element;
import org.junit.Test;

public class DataTest {

    private final Data data = new Data();

    @Test
    public void uncompactZoneLeavesOutPassZoneAndRejectsInvalidCard() throws DataException {
        // mutuelle_benef: CHA-ANN, CTT-TYP, JOD-BIT, then MUT-NUM checked by CheckIsNumeric09 with PASS
        String head = "0" + "00000001" + "0".repeat(50);
        // Four nibbles that come back as ADH-DAT, then two more digits that close the zone.
        String tail = nibbles("2401") + nibbles("01");
        Element mutuelle = zone(head + nibbles("12345678") + tail).UncompactZone(3);
        assertEquals("12345678", mutuelle.getChildText("MUT-NUM"));
        assertEquals("2401", mutuelle.getChildText("ADH-DAT"));
        // A nibble of 15 inside MUT-NUM makes the whole zone decode to null rather than throw.
        assertNull(zone(head + nibbles("1234567?") + tail).UncompactZone(3));

        // famille: ASS-MAC checked by CheckMatricule with INVALID
        DataException invalid = assertThrows(DataException.class,
                () -> zone(nibbles("18507200000003") + "0".repeat(130)).UncompactZone(0));
        assertEquals(BeldarelReader.InvalidCardError, invalid.getMessage());
    }

    @Test
    public void checkMatriculeKeepsThirteenCharactersWithCorsicanDepartment() throws DataException {
        assertEquals("1850775123456", data.CheckMatricule("18507751234560"));
        // With department 20, a last digit of 1 gives 2A and 2 gives 2B; a last digit of 3 is
        // rejected below.
        assertEquals("185072A000000", data.CheckMatricule("18507200000001"));
        assertEquals("185072B000000", data.CheckMatricule("18507200000002"));
        assertThrows(DataException.class, () -> data.CheckMatricule("18507200000003"));
        assertThrows(DataException.class, () -> data.CheckMatricule("1850775123456"));
        assertThrows(DataException.class, () -> data.CheckMatricule("1850775123456A"));
    }

    @Test
    public void datesAreCheckedByLength() throws DataException {
        // Eight digits are a full date: 2024 is a leap year and 2023 is not, so only the first
        // passes.
        assertEquals("20240229", data.CheckDate("20240229"));
        assertThrows(DataException.class, () -> data.CheckDate("20230229"));
        assertEquals("2412", data.CheckDate("2412"));
        assertThrows(DataException.class, () -> data.CheckDate("2413"));
        assertThrows(DataException.class, () -> data.CheckDate("24123"));
        // AAMMJJ: 40 to 99 are 19xx; a lunar date only needs a month and a day of at least 1
        assertThrows(DataException.class, () -> data.CheckDate("850230"));
        assertEquals("850230", data.CheckLunarDate("850230"));
        assertThrows(DataException.class, () -> data.CheckLunarDate("850200"));
        // A date made only of '?' comes back unchanged, while CheckDateOrRemove gives an empty
        // string for a bad date instead of throwing.
        assertEquals("??????", data.CheckDateIfSet("??????"));
        assertEquals("", data.CheckDateOrRemove("20231301"));
    }

    @Test
    public void checkAddressCutsLinesAtDelimiters() {
        // Each '[' ends a line and '_' ends the address; the text after '_' is dropped.
        assertEquals("1 RUE\nBAT A\n75002 PARIS\n", data.CheckAddress("1 RUE[BAT A[75002 PARIS_IGNORE"));
        assertEquals("A\nB\nC\nD\n", data.CheckAddress("A[B[C[D[E"));
        assertEquals("", data.CheckAddress("1 RUE[75002 PARIS"));
        // the forced delimiters: 5B a line separator, 5F the end
        assertEquals("1 RUE\n75002 PARIS\n", data.CheckAddress("1 RUE" + data.Force5B("?") + "75002 PARIS" + data.Force5F("?")));
    }

    @Test
    public void bitsOfSmallDataAndAgeAtGivenDate() {
        // bits 4 and 5 of a byte whose high bits are set
        assertEquals(3, SVTools.ExtractBits(0xFF, 8, 4, 5));
        // The birthday on 15 March has not yet come on 1 March 2024, so the age is 38, not 39.
        assertEquals(38, SVTools.GetAgeFromDate(SVTools.GetDateFromString("19850315"), SVTools.GetDateFromString("20240301")));
    }

    /* a zone body: 30 bits a word under two zero bits, then 90 00 */
    private static Data zone(String bits) throws DataException {
        // Rounds up to whole 30-bit words: 186 bits give 7 words, and the last word is padded with
        // 6 zeros.
        int words = (bits.length() + 29) / 30;
        String padded = bits + "0".repeat(words * 30 - bits.length());
        byte[] bytes = new byte[4 * words + 2];
        for (int w = 0; w < words; w++) {
            int word = Integer.parseInt(padded.substring(30 * w, 30 * w + 30), 2);
            for (int i = 0; i < 4; i++) {
                // Big-endian; the first byte's top two bits come out zero because the word holds
                // only 30 bits.
                bytes[4 * w + i] = (byte) (word >>> (24 - 8 * i));
            }
        }
        bytes[4 * words] = (byte) 0x90;
        return new Data(bytes);
    }

    /* numeric characters on 4 bits, '?' being 15 */
    private static String nibbles(String digits) {
        StringBuilder bits = new StringBuilder();
        for (char c : digits.toCharArray()) {
            // Each digit becomes four zero-padded bits: '2' gives 0010 and '?' gives 1111.
            bits.append(String.format("%4s", Integer.toBinaryString(c == '?' ? 15 : c - '0')).replace(' ', '0'));
        }
        return bits.toString();
    }
}
