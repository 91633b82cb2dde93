/*
 * Decodes a hex string of BER-TLV data into a flat set of string fields and saves and restores
 * them through Android SharedPreferences as JSON via Gson. Parsing starts at tlvparser, which
 * strips one outer tag and passes its content to parser_E0. parser_E0 walks the inner elements and
 * hands each one to parser_A0, parser_80, parser_81 or parser_82 by its tag. Those methods copy
 * fixed-offset hex substrings into the fields. parser_A0 also keeps its raw content in tag_A0,
 * which getFrom_A0 rescans on demand. Each tag and length is counted in hex characters, two per
 * byte.
 */
package fr.beldarel.service_smartvitale;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

public class EF_INFOTECH {

    /**
     * Set from tag 80 inside the A0 block. sauv also uses it to name the preference file, so the
     * object must be parsed or loaded before it is saved.
     */
    private String num_version;
    private String date_version;
    private String description_app_MF;
    private String description_app_VITALE;
    /**
     * Each chemin/longueur pair is filled by parser_80 as raw hex: eight characters for chemin and
     * four for longueur. A pair stays null if its name never appears in the data.
     */
    private String chemin_PORTEUR;
    private String longueur_PORTEUR;
    private String chemin_PHOTO;
    private String longueur_PHOTO;
    private String chemin_DATEDEB;
    private String longueur_DATEDEB;
    private String chemin_CVC_CA;
    private String longueur_CVC_CA;
    private String chemin_CVC_CARD;
    private String longueur_CVC_CARD;
    private String chemin_VITALE1;
    private String longueur_VITALE1;
    private String chemin_HEALTH;
    private String longueur_HEALTH;
    private String chemin_ETM_MTM;
    private String longueur_ETM_MTM;
    private String chemin_DATAUSER;
    private String longueur_DATAUSER;

    private String chemin_DATA_PS;
    private String longueur_DATA_PS;
    /**
     * The next four fields are filled only by parser_81 (chemin and se) and parser_82 (chemin and
     * CRT). Both match the same name constant.
     */
    private String chemin_AUT_ASYM;
    private String se_AUT_ASYM;
    private String CRT_AUT_ASYM;
    private String chemin_CRT_AUT_ASYM;
    /**
     * No parsing method in this class writes the fields from here to tag_A0. They change only
     * through their setters or when Gson restores them in load.
     */
    private String chemin_SMI_GIE;
    private String longueur_SMI_GIE;
    private String chemin_SMI_ADE;
    private String longueur_SMI_ADE;
    private String chemin_SMIC_ADE;
    private String longueur_SMIC_ADE;
    private String chemin_PIN_GLOB;
    private String longueur_PIN_GLOB;
    private String chemin_PUK_GLOB;
    private String longueur_PUK_GLOB;
    private String chemin_AUT_SYM;
    private String longueur_AUT_SYM;
    private String chemin_SIG_AMO;
    private String longueur_SIG_AMO;
    private String chemin_SIG_AMC;
    private String longueur_SIG_AMC;

    /**
     * Raw hex content of the A0 element, kept so getFrom_A0 can look up tag 82 entries later. Gson
     * persists it with every other non-transient field, so the lookup still works after load.
     */
    private String tag_A0;



    /**
     * Returns a new object with every field null when nothing is stored under the key "user".
     * Otherwise Gson fills the private fields by reflection from the saved JSON. The version
     * argument must equal the num_version that sauv used, because it picks the preference file.
     */
    public static EF_INFOTECH load(String version, Context context) {

        // One private preference file per version string. For example, version "01" reads from
        // "EF_INFOTECH_VITALE2_01".
        SharedPreferences sharedPreferences = context.getSharedPreferences("EF_INFOTECH_VITALE2_" + version, Context.MODE_PRIVATE);

        Gson gson = new Gson();
        String json = sharedPreferences.getString("user", null);
        EF_INFOTECH infotech = new EF_INFOTECH();
        if (json != null) {
            infotech = gson.fromJson(json, EF_INFOTECH.class);
        }

        return infotech;
    }

    /**
     * Serializes the whole object, tag_A0 included, into the file named after num_version. If
     * num_version is null, string concatenation yields a file name ending in "null".
     */
    public void sauv(Context context) {

        SharedPreferences sharedPreferences = context.getSharedPreferences("EF_INFOTECH_VITALE2_" + num_version, Context.MODE_PRIVATE);

        Gson gson = new Gson();
        String json = gson.toJson(this);
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        // A load right after this call in the same process sees the new JSON.
        sharedPreferences.edit().putString("user", json).apply();

    }

    /**
     * Reads only the outermost element. Its tag is skipped and never checked, and its content goes
     * to parser_E0. Any text after that first element is ignored.
     */
    public void tlvparser(String value) {

        try {
            int index = 0;
            String crBER = value.substring(0, 2);
            int crBERI = Integer.parseInt(crBER, 16);
            // When the low five bits of the first tag byte are all set, the tag goes on in the
            // next byte. Only one extra byte is taken here.
            if ((crBERI & 0x1f) == 0x1f) {
                index =  2;
                crBER = value.substring(index, index + 2);
            }
            index += 2;
            String lRead =  value.substring(index, index + 2);
            index += 2;
            int lreadI = Integer.parseInt(lRead, 16);
            // Long-form length: bit 7 set means the low seven bits count the length bytes that
            // follow. Example: "81C8" gives 0x81 - 128 = 1 extra byte, "C8" = 200 bytes, so 400
            // hex characters of content.
            if (lreadI > 127) {
                lreadI = lreadI - 128;
                index += lreadI * 2;
                lRead = value.substring(index - lreadI * 2, index);
                lreadI = Integer.parseInt(lRead, 16);
            }
            index += 2 * lreadI;
            // The content is the 2*length characters just before the index. If the input is
            // shorter than the declared length, substring throws, and the exception is wrapped
            // below.
            String value_contenu = value.substring(index - 2 * lreadI, index);

            this.parser_E0(value_contenu);

        } catch (NumberFormatException e) {
            throw new RuntimeException("Error parsing number", e);
        } catch (IndexOutOfBoundsException e) {
            throw new RuntimeException("Error processing field", e);
        }

    }

    /**
     * Loops over consecutive TLV elements until the string is used up. Each pass moves index past
     * tag, length and content, so an empty string does nothing. Tags other than A0, 80, 81 and 82
     * are skipped without error.
     */
    private void parser_E0(String value) {
        String crBER;
        String tag, lRead;
        int index = 0;
        int lreadI;
        String value_contenu;
        while (index < value.length()) {

            try {
                crBER = value.substring(index, index + 2);
                tag = crBER;
                int crBERI = Integer.parseInt(crBER, 16);
                if ((crBERI & 0x1f) == 0x1f) {
                    index = index + 2;
                    crBER = value.substring(index, index + 2);
                    // Two-byte tags are compared as four hex characters, so none of them can match
                    // the two-character cases in the switch.
                    tag = tag + crBER;
                }
                index += 2;
                lRead = value.substring(index, index + 2);
                index += 2;
                lreadI = Integer.parseInt(lRead, 16);
                if (lreadI > 127) {
                    lreadI = lreadI - 128;
                    index += lreadI * 2;
                    lRead = value.substring(index - lreadI * 2, index);
                    lreadI = Integer.parseInt(lRead, 16);
                }
                index += 2 * lreadI;
                value_contenu = value.substring(index - 2 * lreadI, index);

                // Sub-parser errors surface here. An IndexOutOfBoundsException from parser_80
                // (content shorter than 28 characters) is caught below and wrapped. A
                // RuntimeException already wrapped by parser_A0 matches neither catch and goes up
                // unchanged.
                switch (tag) {
                    case "A0":
                        this.parser_A0(value_contenu);
                        break;
                    case "80":
                        this.parser_80(value_contenu);
                        break;
                    case "81":
                        this.parser_81(value_contenu);
                        break;
                    case "82":
                        this.parser_82(value_contenu);
                        break;
                }
            } catch (NumberFormatException e) {
                throw new RuntimeException("Error parsing number", e);
            } catch (IndexOutOfBoundsException e) {
                throw new RuntimeException("Error processing field", e);
            }
        }
    }

    /**
     * Stores the raw content first and then decodes it with the same tag/length walk as parser_E0.
     * Tag 80 sets num_version and tag 81 sets date_version. Tag 82 sets one of the two description
     * fields, chosen by its first two bytes. A repeated tag overwrites the earlier value.
     */
    public void parser_A0(String value) {
        this.tag_A0 = value;

        String crBER;
        String tag, lRead;
        int index = 0;
        int lreadI;
        String value_contenu;
        while (index < value.length()) {
            try {
                crBER = value.substring(index, index + 2);
                tag = crBER;
                int crBERI = Integer.parseInt(crBER, 16);
                if ((crBERI & 0x1f) == 0x1f) {
                    index = index + 2;
                    crBER = value.substring(index, index + 2);
                    tag = tag + crBER;
                }
                index += 2;
                lRead =  value.substring(index, index + 2);
                index += 2;
                lreadI = Integer.parseInt(lRead, 16);
                if (lreadI > 127) {
                    lreadI = lreadI - 128;
                    index += lreadI * 2;
                    lRead = value.substring(index - lreadI * 2, index);
                    lreadI = Integer.parseInt(lRead, 16);
                }
                index += 2 * lreadI;
                value_contenu = value.substring(index - 2 * lreadI, index);
                switch (tag) {
                    case "80":
                        this.num_version = value_contenu;
                        break;
                    case "81":
                        this.date_version = value_contenu;
                        break;
                    case "82":
                        // Compares the first four hex characters and stores everything after them.
                        // Since value_contenu is exactly 2*lreadI characters long, substring(4,
                        // 2*lreadI) is that remainder. Example: content "4D00414243" stores
                        // "414243". Content shorter than two bytes throws, and the exception is
                        // wrapped below.
                        if (value_contenu.substring(0, 4).equals("4D00")) {
                            this.description_app_MF = value_contenu.substring(4, 2 * lreadI);
                        } else {
                            // Prefixes other than the two constants leave both description fields
                            // untouched.
                            if (value_contenu.substring(0, 4).equals("5600")) {
                                this.description_app_VITALE = value_contenu.substring(4, 2 * lreadI);
                            }
                        }
                        break;
                }
            } catch (NumberFormatException e) {
                throw new RuntimeException("Error parsing number", e);
            } catch (IndexOutOfBoundsException e) {
                throw new RuntimeException("Error processing field", e);
            }
        }
    }

    /**
     * Rescans tag_A0 and returns the rest of the first tag 82 entry whose first four hex
     * characters equal typefic. Returns "" when nothing matches or tag_A0 is empty. It needs
     * tag_A0 to be set, either by parser_A0 or by load. If tag_A0 is null, value.length() throws a
     * NullPointerException, which is not wrapped.
     */
    public String getFrom_A0(String typefic) {
        String value = this.tag_A0;

        String crBER;
        String tag, lRead;
        int index = 0;
        int lreadI;
        String value_contenu;
        while (index < value.length()) {
            try {
                crBER = value.substring(index, index + 2);
                tag = crBER;
                int crBERI = Integer.parseInt(crBER, 16);
                if ((crBERI & 0x1f) == 0x1f) {
                    index = index + 2;
                    crBER = value.substring(index, index + 2);
                    tag = tag + crBER;
                }
                index += 2;
                lRead =  value.substring(index, index + 2);
                index += 2;
                lreadI = Integer.parseInt(lRead, 16);
                if (lreadI > 127) {
                    lreadI = lreadI - 128;
                    index += lreadI * 2;
                    lRead = value.substring(index - lreadI * 2, index);
                    lreadI = Integer.parseInt(lRead, 16);
                }
                index += 2 * lreadI;
                value_contenu = value.substring(index - 2 * lreadI, index);
                switch (tag) {

                    case "82":
                        // typefic must be exactly four hex characters in the same case as the data
                        // to match, for example "4D00". The search stops at the first match, so a
                        // later duplicate prefix is never returned.
                        if (value_contenu.substring(0, 4).equals(typefic)) {
                           return value_contenu.substring(4, 2 * lreadI);
                        }
                        break;
                }
            } catch (NumberFormatException e) {
                throw new RuntimeException("Error parsing number", e);
            } catch (IndexOutOfBoundsException e) {
                throw new RuntimeException("Error processing field", e);
            }
        }
        return "";
    }

    /**
     * Fixed layout in hex characters: 0–16 name (8 bytes), 16–24 chemin (4 bytes), 24–28 longueur
     * (2 bytes). Characters past 28 are ignored. A name not in the switch changes nothing.
     */
    public void parser_80(String value) {
        String name = value.substring(0, 16);
        String chemin = value.substring(16, 24);
        String longueur = value.substring(24, 28);
        switch (name) {
            case "4441544544454220":
                chemin_DATEDEB = chemin;
                longueur_DATEDEB = longueur;
                break;
            case "504F525445555220":
                chemin_PORTEUR = chemin;
                longueur_PORTEUR = longueur;
                break;
            case "50484F544F202020":
                chemin_PHOTO = chemin;
                longueur_PHOTO = longueur;
                break;
            case "4356432D43412020":
                chemin_CVC_CA = chemin;
                longueur_CVC_CA = longueur;
                break;
            case "4356432D43415244":
                chemin_CVC_CARD = chemin;
                longueur_CVC_CARD = longueur;
                break;
            case "564954414C452031":
                chemin_VITALE1 = chemin;
                // A longueur of "FFFF" for this entry is replaced with the fixed value "0F74"
                // before it is stored. Every other entry keeps the longueur as read.
                if (longueur.equals("FFFF")) {
                    longueur = "0F74";
                }
                longueur_VITALE1 = longueur;
                break;
            case "4845414C54482020":
                chemin_HEALTH = chemin;
                longueur_HEALTH = longueur;
                break;
            case "45544D2D4D544D20":
                chemin_ETM_MTM = chemin;
                longueur_ETM_MTM = longueur;
                break;
            case "4441544155534552":
                chemin_DATAUSER = chemin;
                longueur_DATAUSER = longueur;
                break;
            case "444154412D505320":
                chemin_DATA_PS = chemin;
                longueur_DATA_PS = longueur;
                break;
        }
    }

    /**
     * Same layout as parser_80 for name and chemin, but characters 24–26 hold a one-byte value
     * stored as se. Only one name is recognized. Content shorter than 26 characters throws
     * IndexOutOfBoundsException, which parser_E0 wraps.
     */
    public void parser_81(String value) {
        String name = value.substring(0, 16);
        String chemin = value.substring(16, 24);
        String SE = value.substring(24, 26);

        switch (name) {
            case "4155542D4153594D":
                chemin_AUT_ASYM = chemin;
                se_AUT_ASYM = SE;
                break;

        }
    }

    /**
     * Characters 24–42 hold nine bytes stored whole as CRT_AUT_ASYM. Content must be at least 42
     * hex characters long, or substring throws before the name is checked.
     */
    public void parser_82(String value) {
        String name = value.substring(0, 16);
        String chemin = value.substring(16, 24);
        String crt_aut_asym = value.substring(24, 42);

        switch (name) {
            case "4155542D4153594D":
                chemin_CRT_AUT_ASYM = chemin;
                CRT_AUT_ASYM = crt_aut_asym;
                break;

        }
    }

    /**
     * The accessors below only read or replace single fields, with no checks. Values set here are
     * saved by sauv like parsed ones.
     */
    public String getDate_version() {
        return date_version;
    }

    public void setDate_version(String date_version) {
        this.date_version = date_version;
    }

    public String getDescription_app_MF() {
        return description_app_MF;
    }

    public void setDescription_app_MF(String description_app_MF) {
        this.description_app_MF = description_app_MF;
    }

    public String getDescription_app_VITALE() {
        return description_app_VITALE;
    }

    public void setDescription_app_VITALE(String description_app_VITALE) {
        this.description_app_VITALE = description_app_VITALE;
    }

    public String getChemin_PORTEUR() {
        return chemin_PORTEUR;
    }

    public void setChemin_PORTEUR(String chemin_PORTEUR) {
        this.chemin_PORTEUR = chemin_PORTEUR;
    }

    public String getLongueur_PORTEUR() {
        return longueur_PORTEUR;
    }

    public void setLongueur_PORTEUR(String longueur_PORTEUR) {
        this.longueur_PORTEUR = longueur_PORTEUR;
    }

    public String getChemin_PHOTO() {
        return chemin_PHOTO;
    }

    public void setChemin_PHOTO(String chemin_PHOTO) {
        this.chemin_PHOTO = chemin_PHOTO;
    }

    public String getLongueur_PHOTO() {
        return longueur_PHOTO;
    }

    public void setLongueur_PHOTO(String longueur_PHOTO) {
        this.longueur_PHOTO = longueur_PHOTO;
    }

    public String getChemin_DATEDEB() {
        return chemin_DATEDEB;
    }

    public void setChemin_DATEDEB(String chemin_DATEDEB) {
        this.chemin_DATEDEB = chemin_DATEDEB;
    }

    public String getLongueur_DATEDEB() {
        return longueur_DATEDEB;
    }

    public void setLongueur_DATEDEB(String longueur_DATEDEB) {
        this.longueur_DATEDEB = longueur_DATEDEB;
    }

    public String getChemin_CVC_CA() {
        return chemin_CVC_CA;
    }

    public void setChemin_CVC_CA(String chemin_CVC_CA) {
        this.chemin_CVC_CA = chemin_CVC_CA;
    }

    public String getLongueur_CVC_CA() {
        return longueur_CVC_CA;
    }

    public void setLongueur_CVC_CA(String longueur_CVC_CA) {
        this.longueur_CVC_CA = longueur_CVC_CA;
    }

    public String getChemin_CVC_CARD() {
        return chemin_CVC_CARD;
    }

    public void setChemin_CVC_CARD(String chemin_CVC_CARD) {
        this.chemin_CVC_CARD = chemin_CVC_CARD;
    }

    public String getLongueur_CVC_CARD() {
        return longueur_CVC_CARD;
    }

    public void setLongueur_CVC_CARD(String longueur_CVC_CARD) {
        this.longueur_CVC_CARD = longueur_CVC_CARD;
    }

    public String getChemin_VITALE1() {
        return chemin_VITALE1;
    }

    public void setChemin_VITALE1(String chemin_VITALE1) {
        this.chemin_VITALE1 = chemin_VITALE1;
    }

    public String getLongueur_VITALE1() {
        return longueur_VITALE1;
    }

    public void setLongueur_VITALE1(String longueur_VITALE1) {
        this.longueur_VITALE1 = longueur_VITALE1;
    }

    public String getChemin_HEALTH() {
        return chemin_HEALTH;
    }

    public void setChemin_HEALTH(String chemin_HEALTH) {
        this.chemin_HEALTH = chemin_HEALTH;
    }

    public String getLongueur_HEALTH() {
        return longueur_HEALTH;
    }

    public void setLongueur_HEALTH(String longueur_HEALTH) {
        this.longueur_HEALTH = longueur_HEALTH;
    }

    public String getChemin_ETM_MTM() {
        return chemin_ETM_MTM;
    }

    public void setChemin_ETM_MTM(String chemin_ETM_MTM) {
        this.chemin_ETM_MTM = chemin_ETM_MTM;
    }

    public String getLongueur_ETM_MTM() {
        return longueur_ETM_MTM;
    }

    public void setLongueur_ETM_MTM(String longueur_ETM_MTM) {
        this.longueur_ETM_MTM = longueur_ETM_MTM;
    }

    public String getChemin_DATAUSER() {
        return chemin_DATAUSER;
    }

    public void setChemin_DATAUSER(String chemin_DATAUSER) {
        this.chemin_DATAUSER = chemin_DATAUSER;
    }

    public String getLongueur_DATAUSER() {
        return longueur_DATAUSER;
    }

    public void setLongueur_DATAUSER(String longueur_DATAUSER) {
        this.longueur_DATAUSER = longueur_DATAUSER;
    }

    public String getChemin_DATA_PS() {
        return chemin_DATA_PS;
    }

    public void setChemin_DATA_PS(String chemin_DATA_PS) {
        this.chemin_DATA_PS = chemin_DATA_PS;
    }

    public String getLongueur_DATA_PS() {
        return longueur_DATA_PS;
    }

    public void setLongueur_DATA_PS(String longueur_DATA_PS) {
        this.longueur_DATA_PS = longueur_DATA_PS;
    }

    public String getChemin_AUT_ASYM() {
        return chemin_AUT_ASYM;
    }

    public void setChemin_AUT_ASYM(String chemin_AUT_ASYM) {
        this.chemin_AUT_ASYM = chemin_AUT_ASYM;
    }

    /**
     * The accessor name uses SE, but Gson keys the JSON by field name, so the saved key is
     * "se_AUT_ASYM".
     */
    public String getSE_AUT_ASYM() {
        return se_AUT_ASYM;
    }

    public void setSE_AUT_ASYM(String SE_AUT_ASYM) {
        this.se_AUT_ASYM = SE_AUT_ASYM;
    }

    public String getChemin_SMI_GIE() {
        return chemin_SMI_GIE;
    }

    public void setChemin_SMI_GIE(String chemin_SMI_GIE) {
        this.chemin_SMI_GIE = chemin_SMI_GIE;
    }

    public String getLongueur_SMI_GIE() {
        return longueur_SMI_GIE;
    }

    public void setLongueur_SMI_GIE(String longueur_SMI_GIE) {
        this.longueur_SMI_GIE = longueur_SMI_GIE;
    }

    public String getChemin_SMI_ADE() {
        return chemin_SMI_ADE;
    }

    public void setChemin_SMI_ADE(String chemin_SMI_ADE) {
        this.chemin_SMI_ADE = chemin_SMI_ADE;
    }

    public String getLongueur_SMI_ADE() {
        return longueur_SMI_ADE;
    }

    public void setLongueur_SMI_ADE(String longueur_SMI_ADE) {
        this.longueur_SMI_ADE = longueur_SMI_ADE;
    }

    public String getChemin_SMIC_ADE() {
        return chemin_SMIC_ADE;
    }

    public void setChemin_SMIC_ADE(String chemin_SMIC_ADE) {
        this.chemin_SMIC_ADE = chemin_SMIC_ADE;
    }

    public String getLongueur_SMIC_ADE() {
        return longueur_SMIC_ADE;
    }

    public void setLongueur_SMIC_ADE(String longueur_SMIC_ADE) {
        this.longueur_SMIC_ADE = longueur_SMIC_ADE;
    }

    public String getChemin_PIN_GLOB() {
        return chemin_PIN_GLOB;
    }

    public void setChemin_PIN_GLOB(String chemin_PIN_GLOB) {
        this.chemin_PIN_GLOB = chemin_PIN_GLOB;
    }

    public String getLongueur_PIN_GLOB() {
        return longueur_PIN_GLOB;
    }

    public void setLongueur_PIN_GLOB(String longueur_PIN_GLOB) {
        this.longueur_PIN_GLOB = longueur_PIN_GLOB;
    }

    public String getChemin_PUK_GLOB() {
        return chemin_PUK_GLOB;
    }

    public void setChemin_PUK_GLOB(String chemin_PUK_GLOB) {
        this.chemin_PUK_GLOB = chemin_PUK_GLOB;
    }

    public String getLongueur_PUK_GLOB() {
        return longueur_PUK_GLOB;
    }

    public void setLongueur_PUK_GLOB(String longueur_PUK_GLOB) {
        this.longueur_PUK_GLOB = longueur_PUK_GLOB;
    }

    public String getChemin_AUT_SYM() {
        return chemin_AUT_SYM;
    }

    public void setChemin_AUT_SYM(String chemin_AUT_SYM) {
        this.chemin_AUT_SYM = chemin_AUT_SYM;
    }

    public String getLongueur_AUT_SYM() {
        return longueur_AUT_SYM;
    }

    public void setLongueur_AUT_SYM(String longueur_AUT_SYM) {
        this.longueur_AUT_SYM = longueur_AUT_SYM;
    }

    public String getChemin_SIG_AMO() {
        return chemin_SIG_AMO;
    }

    public void setChemin_SIG_AMO(String chemin_SIG_AMO) {
        this.chemin_SIG_AMO = chemin_SIG_AMO;
    }

    public String getLongueur_SIG_AMO() {
        return longueur_SIG_AMO;
    }

    public void setLongueur_SIG_AMO(String longueur_SIG_AMO) {
        this.longueur_SIG_AMO = longueur_SIG_AMO;
    }

    public String getChemin_SIG_AMC() {
        return chemin_SIG_AMC;
    }

    public void setChemin_SIG_AMC(String chemin_SIG_AMC) {
        this.chemin_SIG_AMC = chemin_SIG_AMC;
    }

    public String getLongueur_SIG_AMC() {
        return longueur_SIG_AMC;
    }

    public void setLongueur_SIG_AMC(String longueur_SIG_AMC) {
        this.longueur_SIG_AMC = longueur_SIG_AMC;
    }

    /**
     * num_version also names the preference file in sauv. Changing it through this setter before
     * saving writes to a different file than the one load read from.
     */
    public String getNum_version() {
        return num_version;
    }

    public void setNum_version(String num_version) {
        this.num_version = num_version;
    }

    public String getChemin_CRT_AUT_ASYM() {
        return chemin_CRT_AUT_ASYM;
    }

    public void setChemin_CRT_AUT_ASYM(String chemin_CRT_AUT_ASYM) {
        this.chemin_CRT_AUT_ASYM = chemin_CRT_AUT_ASYM;
    }

    /**
     * Holds the nine-byte hex block from parser_82, 18 characters when set by parsing.
     */
    public String getCRT_AUT_ASYM() {
        return CRT_AUT_ASYM;
    }

    public void setCRT_AUT_ASYM(String CRT_AUT_ASYM) {
        this.CRT_AUT_ASYM = CRT_AUT_ASYM;
    }

}
