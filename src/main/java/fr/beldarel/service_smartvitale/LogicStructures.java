/*
 * Holds static tables describing the zones of logic data and which of their fields to display.
 * zonesNames, zonesStruct and zonesInfos are parallel arrays: the zone at index i has its name,
 * layout string and field list at that index, and empty slots keep later zones aligned, so any
 * entry added or removed must be matched in all three. A layout string is a series of
 * space-terminated letter groups; in zones such as famille and benef, each group lines up with one
 * zonesInfos triple of field code, check name and result label. The three display tables hold rows
 * of zone, field code, format marker and label, each ending with an all-empty row.
 */
package fr.beldarel.service_smartvitale;

//-----------------------------------------------------------------------------
final class LogicStructures
{
  /**
   * Private so the class cannot be instantiated; its contents are only the static tables, which
   * callers in the package read through the class name.
   */
  private LogicStructures()
  {
    // Throwing AssertionError makes any instantiation fail, including a call from inside the class
    // or a reflective call with the access check suppressed, instead of yielding a meaningless
    // instance.
    throw new AssertionError();
  }
  //---------------------------------------------------------------------------
  /**
   * Array of name for the logic data's zones.
   */
  static String[] zonesNames =
      {
          "famille", "ETM_Famille", "benef", "mutuelle_benef", "transcard",
          "netlink", "nom_patronyme", "NIR", "adresse", "compl_ETM_benef",
          "compl_mutu", "service_AMO_famille", "service_AMO_benef", "at", "amc",
          "ruf_famille", "compl_benef_AMO", "commune_compl", "compl_benef", "",
          "", "", "", "", "", "", "", "", "", "", "E128", "E111", "E112",
          "", "", "", "", "", "", "", "", "",
          "", "", "", "", "", "", "", "", "", "mapping",
          "signature_OP", "admin_carte"
      };
  /**
   * Array containing the construction of the logic data's zones.
   */
  static String[] zonesStruct =
      {
          "nnnnnnnnnnnnnn NN N NNN NNNN nnnnnn BBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBB B A ",
          "B B N N N nnnnnn nnnnnn nnnnnn ",
          "B B BBBB N n n nnnnnn N N nnnnnn nnnnnn nnnnnn nnnnnn AAAAAAAAAAAAAAAA AAAAAAAAAAAAAAAAAAAAAAAAAA ",
          "B BBBBBBBB BBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBB nnnnnnnn nnnn NN ",
          "N NNN NNNNNNNN nnn nnnnnnnn nnnnnnnn A ",
          "N NNN NNNNNNNN nnn nnnnnnnn nnnnnnnn A ",
          "AAAAAAAAAAAAAAAAAAAAAAAAAA ",
          "aaaaaaaaaaaaa nnnnnnnn ",
          "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa ",
          "NN nnnnnnnn nnnnnnnn NN nnnnnnnn nnnnnnnn ",
          "nn nnnnnnnn nnnnnnnn a aaaaaaaaaaaaaaaaa a ",
          "NN nnnnnnnn nnnnnnnn ",
          "NN nnnnnnnn nnnnnnnn ",
          "NNNNNNNNN A N NNNNNNNNN NNNNNNNNN A N NNNNNNNNN NNNNNNNNN A N NNNNNNNNN ",
          "aaaaaaaaaa aaaaaaaaaaaaaaaaaaa aaaaaaaa nn nnnnnnnn nnnnnnnn AA aaa aaaaaaaaaaaaaaaaaaaa a a aaaaaaaaaaaaaaaaa ",
          "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa ",
          "a aaaaaaaaaaaaaaaaaaaaaaaaaaaaa ",
          "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa ",
          "BB B BB B BB B BB B BB B BB B BB B BB B BB B BB B BB B BB B BB B BB B BB B BB B BB B BB B BB B BBB ",
          "", "", "", "", "", "", "", "", "", "", "",
          "NNNNNNN NNNNNNN NNNNNNN NNNNNNN NNNNNNN NNNNNNN nnnnnnnn nnnnnnnn nnnnnnnn A AAA ",
          "nnnnnnnn nnnnnnnn nnnnnnnn A NNN ",
          "N NNNNNNNN NNN nnnnnnnn nnnnnnnn A ", "", "", "", "", "", "", "", "", "",
          "", "", "", "", "", "", "", "", "", "N NNN ",
          "BBBBBBBBBBBBBBBBBBBBBBBBBBBBBB BBBBBBBBBBBBBBBBBBBBBBBBB N NNNNNN ",
          "NNNNNNNN N aaaaaaaaaaaaaaaaaaaaaaaa "
      };
  /**
   * Array containing information about the logic data's zones.
   */
  static
  String[][][]  zonesInfos =
      {
          { { "ASS-MAC", "CheckMatricule", "INVALID" }, { "RGG-COD", "VIT_REG", "INVALID" }, { "GST-CDN", "CheckIsNumeric", "INVALID" },{ "RTT-CAI", "CheckIsNumeric", "INVALID" }, { "RTT-UGE", "CheckIsNumeric", "INVALID" }, { "JOD-DRD", "CheckDateIfSet", "INVALID" }, { "JOD-BIT", "", "" },{ "PER-OVD", "", "" }, { "GST-CDA", "", "" } },
          { { "CHA-ANN", "", "" },{ "ASS-BEN", "", "" },{ "MTM-NAT", "", "" },{ "MTM-NAT2", "", "" },{ "MTM-NAT2", "", "" },{ "MTM-DRD", "CheckETMDateAAMMJJ", "" },{ "MTM-DRF", "CheckETMDateAAMMJJ", "" },{ "MTM-DRP", "CheckETMDateAAMMJJ", "" } },
          { { "CHA-ANN", "", "" },{ "ASS-BEN", "", "" },{ "JQL-BIT", "", "" },{ "ETM-NAT", "", "" }, { "NAI-DSI", "", "" },{ "NAI-USI", "", "" },{ "NAI-DRI", "CheckLunarDate", "INVALID" }, { "BEN-RNG", "CheckValueBetween1And9", "INVALID" }, { "BEN-QLT", "CheckValueBetween0And9", "INVALID" }, { "JQL-DRF", "CheckLunarDateIfSet", "INVALID" }, { "ETM-DRD", "CheckETMDateAAMMJJ", "" },{ "ETM-DRF", "CheckETMDateAAMMJJ", "" }, { "ETM-DRP", "CheckETMDateAAMMJJ", "" }, { "PRM-USG", "Remove5F5B", "" }, { "NOM-USG", "Remove5F5B", "" } },
          { { "CHA-ANN", "", "" }, { "CTT-TYP", "", "" }, { "JOD-BIT", "", "" }, { "MUT-NUM", "CheckIsNumeric09", "PASS" }, { "ADH-DAT", "CheckDate","PASS" }, { "BEN-RGN", "", "" } },
          { { "EXP-TYP", "CheckTransTypeExperimentation", "PASS" }, { "FRM-NUM", "CheckIsNumeric", "PASS" }, { "FRM_DAT", "CheckDate", "PASS" }, { "RGE-ART", "CheckNumeric", "PASS" }, { "VAL-DEB", "CheckDate", "PASS" }, { "VAL-FIN", "CheckDate", "PASS" }, { "ASS-ACT", "CheckIsAlphabetic", "PASS" } },
          { { "EXP-TYP", "CheckNetlinkTypeExperimentation", "PASS" }, { "FRM-NUM", "CheckIsNumeric", "PASS" }, { "FRM_DAT", "CheckDate", "PASS" }, { "RGE-ART", "CheckIsNumeric", "PASS" }, { "VAL-DEB", "CheckIsNumeric", "PASS" }, { "VAL-FIN", "CheckIsNumeric", "PASS" }, { "ASS-ACT", "CheckIsAlphabetic", "PASS" } },
          { { "NOM-PAT", "Remove5F5B", "" } }, { { "NIR-CER","","" }, {"DAT-CER","CheckDateOrRemove", ""}},
          { { "ADR-LNX", "CheckAddress", "" }, { "ADR-LN1", "CheckDelimiteurOrIgnore", "" }, { "ADR-SEP1", "", "" }, { "ADR-LN2", "CheckDelimiteurOrIgnore", "" }, { "ADR-SEP2", "", "" }, { "ADR-LN3", "CheckDelimiteurOrIgnore", "" }, { "ADR-SEP3", "", "" }, { "ADR-LN4", "CheckDelimiteurOrIgnore", "" }, { "ADR-SEP4", "", "" }, { "ADR-LN5", "CheckDelimiteurOrIgnore", "" }, { "ADR-FIN", "", "" } },
          { { "EX1-NAT", "CheckIsNumeric", "PASS" }, { "EX1-DRD", "CheckDate", "PASS" }, { "EX1-DRF", "CheckDate", "PASS" }, { "EX2-NAT", "CheckIsNumeric", "PASS" }, { "EX2-DRD", "CheckDate", "PASS" }, { "EX2-DRF", "CheckDate", "PASS" } },
          { { "TRT-MUT", "CheckIsNumeric", "PASS" }, { "MUT-DEB", "CheckDate", "PASS" }, { "MUT-FIN", "CheckDate", "PASS" }, { "TYP-MYT", "" , "" }, { "SER-MUT", "", "" }, { "IND-STS", "", "" } },
          { { "COD-SEF", "", "", }, { "DEB-SEF", "CheckDate","PASS" }, { "FIN-SEF", "CheckDate","PASS" } },
          { { "COD-SEB", "", "" }, { "DEB-SEB", "CheckDate","PASS" }, { "FIN-SEB", "CheckDate","PASS" } },
          { { "ORG-GE1", "", "" }, { "GST-CA1", "", "" }, { "GST-CN1", "", "" }, { "IDT-AT1", "", ""} , { "ORG-GE2", "", ""}, { "GST-CA2", "", "" }, { "GST-CN2", "", ""}, { "IDT-AT2","","" }, { "ORG-GE3", "","" }, { "GST-CA3", "", ""},{ "GST-CN3", "", ""},{ "IDT-AT3", "", ""}},
          {  { "CPL-NU2", "","" }, { "CPL-EDI", "", "" }, { "ADH-NUM",  "", "" }, { "TRT-AMC",  "", "" }, { "CPL-DEB", "", "" }, { "CPL-FIN", "", "" }, { "ROU-FLX",  "", "" }, { "IDT-HOT",  "", "" }, { "NOM-DOM",  "", "" }, { "IND-STS", "", "" }, { "TYP-SER", "", "" }, { "SEB-CRT", "", ""} },
          { { "RUF", "", "" } },
          { { "COD-TRA", "", "" }, { "RUF-BENAMO", "", "" } },
          { { "DAT-COMP", "", ""} },
          { { "COD-ACC1", "", "" }, { "RUF-BEN1", "", "" }, { "COD-ACC2", "", "" }, { "RUF-BEN2", "", "" }, { "COD-ACC3", "", "" }, { "RUF-BEN3", "", "" }, { "COD-ACC4", "", "" }, { "RUF-BEN4", "", "" }, { "COD-ACC5", "", "" }, { "RUF-BEN5", "", "" }, { "COD-ACC6", "", "" }, { "RUF-BEN6", "", "" }, { "COD-ACC7", "", "" }, { "RUF-BEN7", "", "" }, { "COD-ACC8", "", "" }, { "RUF-BEN8", "", "" }, { "COD-ACC9", "", "" }, { "RUF-BEN9", "", "" }, { "COD-ACC10", "", "" }, { "RUF-BEN10", "", "" }, { "COD-ACC11", "", "" }, { "RUF-BEN11", "", "" }, { "COD-ACC12", "", "" }, { "RUF-BEN12", "", "" }, { "COD-ACC13", "", "" }, { "RUF-BEN13", "", "" }, { "COD-ACC14", "", "" }, { "RUF-BEN14", "", "" }, { "COD-ACC15", "", "" }, { "RUF-BEN15", "", "" }, { "COD-ACC16", "", "" }, { "RUF-BEN16", "", "" }, { "COD-ACC17", "", "" }, { "RUF-BEN17", "", "" }, { "COD-ACC18", "", "" }, { "RUF-BEN18", "", "" }, { "COD-ACC19", "", "" }, { "RUF-BEN19", "", "" }, { "RUF-COMPBEN", "", "" } },
          {},
          {},
          {},
          {},
          {},
          {},
          {},
          {},
          {},
          {},
          {},
          { { "BN1-E28", "NotNull", "PASS" }, { "BN2-E28", "", "" }, { "BN3-E28", "", "" }, { "BN4-E28", "", "" }, { "BN5-E28", "", "" }, { "BN6-E28", "", "" }, { "ETA-E28", "CheckDate", "PASS" }, { "DEB-E28", "CheckDate", "PASS" }, { "FIN-E28", "CheckDate", "PASS" }, { "ACT-E28", "", "" }, { "PAY-E28", "", "" } },
          { { "ETA-E11", "CheckDate", "PASS" },{ "DEB-E11", "CheckDate", "PASS" },{ "FIN-E11", "CheckDate", "PASS" }, { "ACT-E11", "", "" }, { "INS-E11", "", "" } },
          { { "EXP-TYP", "CheckTypeExperimentation", "PASS" }, { "FRM-DAT", "CheckDate", "PASS" }, { "RGE-ART", "CheckIsNumeric", "PASS" }, { "VAL-DEB", "CheckDate", "PASS" }, { "VAL-FIN", "CheckDate", "PASS" }, { "ASS-ACT", "CheckIsAlphabetic", "PASS" } },
          {},
          {},
          {},
          {},
          {},
          {},
          {},
          {},
          {},
          {},
          {},
          {},
          {},
          {},
          {},
          {},
          {},
          {},
          { { "CardType", "", "" },{ "Mapping", "", "" } },
          { { "Origine", "", ""}, { "NumeroSerie","", ""},{ "Indicateur","", ""},{ "Date","", "" } }, // Signature
          { { "FDV-CRT","CheckDateIfSet", "PASS"}, { "RUF", "", "" }, { "RUF", "", "" } }// Admin_carte
      };
  /**
   * Array containing the fields of the "famille" zone that have to be displayed.
   */
  static  String[][] zonesFamilleDisplay =
      {
          { "famille","RGG-COD", "TEXT", "" },
          { "famille","RGG-COD", "", "Régime : " },
          { "famille","NIR-ASS","", "N° Sécurité Sociale: " },
          { "famille","GST-ASS","", "Code gestion : " },
          { "famille","CAI-ASS", "", "" },
          { "famille","RTT-UGE","", "" },
          { "famille","GST-ASS", "TEXT", "" },
          { "adresse","ADR-LNX", "", "Adresse :" },
          { "at","ORG-GE1","" , "Gestionnaire AT1 : " },
          { "at","GST-CA1","" , "Code gestion : AT1 : " },
          { "at","IDT-AT1","" , "Identifiant AT1 : "},
          { "at","ORG-GE2","", "Gestionnaire AT2 : "  },
          { "at","GST-CA2","", "Code gestion : AT2 : " },
          { "at","IDT-AT2", "", "Identifiant AT2 : "},
          { "at","ORG-GE3","", "Gestionnaire AT3 : " },
          { "at","GST-CA3","", "Code gestion : AT3 : "  },
          { "at","IDT-AT3","", "Identifiant AT3 : " },
          { "service_AMO_famille","COD-SEF" , "", "" },
          { "famille","EXP-FOR", "TEXT", "" },
          { "famille","EXP-TYP", "TEXT", "" },
          { "famille","FRM-DAT", "TEXT", "" },
          { "famille","RGE-ART", "TEXT", "" },
          { "famille","VAL-PER", "TEXT", "" },
          { "famille","ASS-ACT", "TEXT", "" },
          { "","","","" }
      };
  /**
   * Array containing the fields of the card that have to be displayed.
   */
  static  String[][] zonesCarteDisplay =
      {
          { "fabricant", "CARD-TYPE", "", "" },
          { "admin_carte", "FDV-CRT", "DATE", "Carte valide jusqu'au : " },
          { "fabricant", "SERIE", "", "N° série : " },
          { "", "", "", "" }
      };
  /**
   * Array containing the fields of the "benef" zone that have to be displayed.
   */
  static  String[][] zonesBenefDisplay =
      {
          { "benef","NOM-PAT", "", "Nom de famille : " },
          { "benef","NOM-USG", "", "Nom usuel : " },
          { "benef","PRM-USG", "", "Prénom : " },
          { "benef","NAI-BEN", "DATE", "Né(e) le " },
          { "benef","BEN-RNG", "", "Rang de naissance : " },
          { "benef","BEN-QLT", "", "" },
          { "benef", "AM_DAMO", "TEXT", "" },
          { "benef", "AM_DAMO70", "", "Droits : " },
          { "NIR","NIR-CER","", "NIR Certifié : " },
          { "NIR","DAT-CER","DATE", "Date certification : " },
          { "benef","MEDECIN-DECLARE", "","Médecin traitant : " },
          { "benef","SPEC-RGG", "TEXT", "" },
          { "benef","SITUATION-PART-LIB", "", "" },
          { "benef","SITUATION-PART-PER", "TEXT", "" },
          { "benef","NUMERO-MUTUELLE", "", "Identification mutuelle : " },
          { "benef","PERIODE-DROITS-MUT", "TEXT", "" },
          { "benef","BEN-CPL-NU2", "", "N° AMC format B2 : "},
          { "benef","BEN-CPL-EDI", "","N° AMC format EDI : " },
          { "benef","BEN-ADH-NUM", "", "N° adhérent : " },
          { "benef","PERIODE-DROITS-AMC", "TEXT", "" },
          { "","","","" }
      };
}
