package com.drarivia.reader.devicecontrol;

/* Answer To Reset as Catr.analysis_atr reads it (ISO 7816-3) */
class Atr_t {

    /**
     * Array bounds: at most 7 levels of interface bytes, and at most 15 historical bytes, the
     * count held in T0's low nibble.
     */
    static final int ATR_MAX_PROTOCOLS = 7;
    static final int ATR_MAX_HISTORICAL = 15;

    /* one interface byte TAi, TBi, TCi or TDi */
    static class Ib_t {
	byte value;
	boolean present;
    }

    byte[] atr;
    int length;
    byte TS;
    byte T0;
    /* ib[level][0..3] = TA, TB, TC, TD of that level */
    Ib_t[][] ib = new Ib_t[ATR_MAX_PROTOCOLS][4];
    byte[] hb = new byte[ATR_MAX_HISTORICAL];
    int hbn;
    int proto;
    int ifsc;
    byte[] TCK;

    /**
     * Every Ib_t exists from the start, so the parser sets fields without null checks.
     */
    Atr_t() {
	for (Ib_t[] level : ib)
	    for (int i = 0; i < level.length; i++)
		level[i] = new Ib_t();
    }
}
