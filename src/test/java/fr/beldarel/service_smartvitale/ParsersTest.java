/*
 * Checks the TLV parsers of EF_INFOTECH, CVC_CA and CVC_CARD on hand-built hex strings. Also
 * checks the read commands that Commands.getFromAddress builds from an address.
 */
package fr.beldarel.service_smartvitale;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ParsersTest {

    @Test
    public void efInfotechReadsVersionFilesAndDescriptions() {
        // The A0 template holds 10 bytes: tag 80 with version 03, and tag 82 with key 5600 and
        // value 414243.
        String a0 = "A00A" + "800103" + "8205" + "5600414243";
        String vitale1 = "800E" + "564954414C452031" + "20001001" + "FFFF";
        String cvcCa = "800E" + "4356432D43412020" + "20001002" + "004B";
        String autAsym = "810D" + "4155542D4153594D" + "20001004" + "05";
        // The outer length 0x3B is 59: 12 bytes of A0, 16 and 16 for the two 80 entries, and 15
        // for the 81 entry.
        EF_INFOTECH infotech = new EF_INFOTECH();
        // outer length in long form: 81 then one byte
        infotech.tlvparser("E0813B" + a0 + vitale1 + cvcCa + autAsym);

        assertEquals("03", infotech.getNum_version());
        assertEquals("414243", infotech.getDescription_app_VITALE());
        assertEquals("414243", infotech.getFrom_A0("5600"));
        // A key that is not in A0 gives an empty string.
        assertEquals("", infotech.getFrom_A0("4D00"));
        assertEquals("20001001", infotech.getChemin_VITALE1());
        assertEquals("0F74", infotech.getLongueur_VITALE1());
        assertEquals("20001002", infotech.getChemin_CVC_CA());
        assertEquals("004B", infotech.getLongueur_CVC_CA());
        assertEquals("05", infotech.getSE_AUT_ASYM());
    }

    @Test
    public void cvcCertificatesKeepTheirTags() {
        // 128 pairs of 11 make 128 bytes, matching the 81 80 length of 5F37.
        String signature = new String(new char[128]).replace("\0", "11");
        CVC_CA ca = new CVC_CA();
        // 7F21 and 5F37 lengths in long form
        ca.tlvparser("7F21818D" + "4202AABB" + "5F378180" + signature + "5F3802CCDD");
        // The 141 bytes (0x8D) inside 7F21 are 4 for tag 42, 132 for 5F37 and 5 for 5F38.
        assertEquals("AABB", ca.getTag_42());
        assertEquals(signature, ca.getTag_5F37());
        assertEquals("CCDD", ca.getTag_5F38());

        CVC_CARD card = new CVC_CARD();
        card.tlvparser("7F2109" + "4202AABB" + "5F3702EEFF");
        assertEquals("AABB", card.getTag_42());
        assertEquals("EEFF", card.getTag_5F37());
        // A tag missing from the certificate reads as an empty string.
        assertEquals("", card.getTag_5F38());
    }

    @Test
    public void vitale1AddressesCountBackFromAdm() {
        // Each command is BC B0, then a four-digit address, then a length byte.
        assertEquals("BCB01FF004", Commands.getFromAddress(0x2000, Commands.COMMAND_SERIAL_NUMBER));
        assertEquals("BCB0100008", Commands.getFromAddress(0x1058, Commands.COMMAND_ADDRESS_WORK_ZONE_1));
        // offsets below 0x1000 keep four hex digits
        assertEquals("BCB0011004", Commands.getFromAddress(0x120, Commands.COMMAND_SERIAL_NUMBER));
        assertEquals("BCB0012008", Commands.getFromAddress(0x120, 0, "8"));
    }
}
