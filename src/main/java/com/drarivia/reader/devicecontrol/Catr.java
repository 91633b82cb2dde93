package com.drarivia.reader.devicecontrol;

class Catr {

	/* number of interface bytes for each combination of b8,b7,b6,b5 */
	static byte atr_num_ib_table[] = {
		/* b8,b7,b6,b5 */
		0, 1, 1, 2,
		1, 2, 2, 3,
		1, 2, 2, 3,
		2, 3, 3, 4
	};

	/*
	 * Fi is the clock rate conversion factor index from TA(1)
	 */
	static int Fi[] = {
			372, 372, 558, 744, 1116, 1488, 1860, -1,
			-1, 512, 768, 1024, 1536, 2048, -1, -1
	};

	/*
	 * Di is the bit adjustment factor from TA(1)
	 */
	static int Di[] = {
			-1, 1, 2, 4, 8, 16, 32, 64,
			12, 20, -1, -1, -1, -1, -1, -1
	};
	
	
	/*@comment --------------------------------------------------------------------------------------------------------------------------
	 * @function :analysis_atr
	 *   	 analysis_atr, Answer To Reset,
	 *   	 
	 *   ISO 7816-3规范
	 *  
	 *  TS: 表示初始字符 00～3B，00～3F；
	 *  
	 *  T0: ATR字符中的格式字符，（Tck：校验字符)；
	 *      T0字节的前4位B8～B5用于指示ATR中存在的TA、TB、TC和TD字符，用Y1表示这4位的组合，
	 *      后四位表示T1～TK的值，即ATR中历史字符的个数K
	 *  T1: 即TA1， F1:工作时，接口设备所使用的时钟频率与ICC所需时钟频率的比值
	 *  	D1:该值即波特率=ETU(逻辑单元时间)的倒数，加电复位，冷复位和暖复位后，去PTS协商之前的波特率
	 *  	ATR_DEFAULT_DI:该值的默认值=1
	 *  
	 */
	public static int analysis_atr(byte abtAtr[], int iAtrLen, Atr_t psAtr) {
		int nLen, nInd;
		byte bT0;
		int i, j, k;

		nLen = iAtrLen;
		if (abtAtr == null || nLen < 2 || nLen > abtAtr.length) {
			return -1;
		}
		byte abtAtrTemp[] = new byte[nLen];

		System.arraycopy(abtAtr, 0, abtAtrTemp, 0, nLen);

		psAtr.atr = new byte[nLen];
		System.arraycopy(abtAtr, 0, psAtr.atr, 0, nLen);
		
		psAtr.length = nLen;
		nInd = 0;
		
		/*TS、T0，以及历史字符的个数*/
		psAtr.TS = abtAtrTemp[nInd++];
		psAtr.T0 = abtAtrTemp[nInd];
		psAtr.hbn = psAtr.T0 & 0x0F;
		// Y1 is the upper nibble of T0. Every use masks it with 0x0F, so sign extension from the
		// byte shift does no harm.
		bT0 = (byte) (psAtr.T0 >> 4);

		/*通过bT0即T0，分别判断TA、TB、TC、TD是否存在？*/
		for (i = 0; nInd < nLen; i++) {
			if (i >= psAtr.ib.length) {
				return -1;
			}
			// The interface bytes of this level sit at nInd+1 onward and must all lie before nLen.
			// For example, with nInd 1, four present bytes and nLen 6, the last one lands at index
			// 5, which is accepted.
			if (nInd + atr_num_ib_table[bT0 & 0x0F] >= nLen) {
				return -1;
			}
			//TA存在
			if ((bT0 & 0x1) != 0) {
				nInd++;
				psAtr.ib[i][0].value = abtAtrTemp[nInd];
				psAtr.ib[i][0].present = true;
			} else {
				psAtr.ib[i][0].present = false;
			}
			//TB存在
			if ((bT0 & 0x2) != 0) {
				nInd++;
				psAtr.ib[i][1].value = abtAtrTemp[nInd];
				psAtr.ib[i][1].present = true;
			} else {
				psAtr.ib[i][1].present = false;
			}
            //TC存在
			if ((bT0 & 0x4) != 0) {
				nInd++;
				psAtr.ib[i][2].value = abtAtrTemp[nInd];
				psAtr.ib[i][2].present = true;
			} else {
				psAtr.ib[i][2].present = false;
			}
            //TD存在
			if ((bT0 & 0x8) != 0) {
				nInd++;
				psAtr.ib[i][3].value = abtAtrTemp[nInd];
				psAtr.ib[i][3].present = true;
				// The upper nibble of TDi gives the TA/TB/TC/TD presence bits for the next level.
				bT0 = (byte) (abtAtrTemp[nInd] >> 4);
			} 
			else {
				psAtr.ib[i][3].present = false;
				// The check above keeps nInd below nLen, so the loop only ends here or by
				// returning. That leaves i as the index of the last level parsed.
				break;
			}
		}

		
		if (psAtr.ib[0][3].present) {
			psAtr.proto = (psAtr.ib[0][3].value & 0x0F);
		} else{
			psAtr.proto = 0; //默认支持协议T=0
		}

		/*第3层起第一个出现的TA给出IFSC，缺省为32*/
		for (j = 2; j <= i; j++) {
			if (!psAtr.ib[j][0].present) {
				continue;
			} else {
				psAtr.ifsc = (psAtr.ib[j][0].value & 0xFF);
				break;
			}
		}
		if (j > i) {
			psAtr.ifsc = 32;
		}

		// nInd points at the last interface byte, or at T0 when none are present. Step forward to
		// the first historical byte.
		nInd++;
		if (nInd + psAtr.hbn > nLen || psAtr.hbn > psAtr.hb.length) {
			return -1;
		}
		/*获取历史字符*/
		System.arraycopy(abtAtrTemp, nInd, psAtr.hb, 0, psAtr.hbn);

		/*TCK*/
		k = nInd + psAtr.hbn;
		// Any bytes left after the historical bytes are kept as TCK. With none left, TCK is null.
		if (k < nLen) {
			psAtr.TCK = new byte[nLen - k];
			System.arraycopy(abtAtrTemp, k, psAtr.TCK, 0, psAtr.TCK.length);
		} else {
			psAtr.TCK = null;
		}

		return 0;

	}

	/*
	 * 根据ATR格式取出协议类型△ ATR的格式为ISO 7816-3
	 */
	public static int getProtocol(Atr_t psAtr) {
		return psAtr.proto;
	}

	/*
	 * FI = (TA1 & 0xF0)>>4 TA1代表工作时，接口设备所使用的时钟频率与ICC所需时钟
	 * 频率的比值，同时有处于这个比值，对于大多数智能卡，F值在做13.5MHZ频率下将导致一个ETU为372 个时钟周期。
	 * DI = (TA1 & 0x0F)；在冷复位和暖复位下，典型的DI=1表示波特率=ICC工作的时钟频率 (F的倒数)
	 * 决定波特率F/D,是在0时刻的F,D的组合，去PTS的协商,通常是(Fi, Di)＝(1, 1) or (9,
	 * 5)
	 * 以上是加电复位，冷复位和暖复位后，去PTS 协商之前的波特率，默认值原因也在此。
	 */
	public static byte[] getPpsParam(Atr_t psAtr) {
		byte PPS_buffer[] = null;
		// Only protocols 1 and 0 get a buffer. Any other protocol value returns null.
		if (1 == getProtocol(psAtr)) // 卡复位01
		{
			PPS_buffer = new byte[7];
			PPS_buffer[0] = (byte) 0x11;
			PPS_buffer[1] = (byte) 0x10;
			PPS_buffer[3] = (byte) 0x4D;// ATR_DEFAULT_BWI = 4
			PPS_buffer[5] = (byte) 0x20;

			/* Check for a valid TA1 */
			if (psAtr.ib[0][0].present) {
				PPS_buffer[0] = decide_baud_rate(PPS_buffer[0], psAtr.ib[0][0].value);
			}
			/* Check for IFSC */
			if (psAtr.ib[2][0].present) {
				PPS_buffer[5] = psAtr.ib[2][0].value;
			}
			/* Check for waiting integer */
			if (psAtr.ib[2][1].present) {
				PPS_buffer[3] = psAtr.ib[2][1].value;
			}
			/* Check for N (extra guard time) */
			if (psAtr.ib[0][2].present) {
				// TC1 carries the extra guard time N.
				PPS_buffer[2] = psAtr.ib[0][2].value;
			}
			/* Limit the rate byte */
			if ((PPS_buffer[0] & 0xFF) > 0x96) {
				PPS_buffer[0] = (byte) 0x96;
			}
		} 
		else if (getProtocol(psAtr) == 0) {
			PPS_buffer = new byte[5];
			PPS_buffer[0] = (byte) 0x11;
			PPS_buffer[3] = (byte) 0xA;

			/* Check for a valid TA1 */
			if (psAtr.ib[0][0].present) {
				PPS_buffer[0] = decide_baud_rate(PPS_buffer[0], psAtr.ib[0][0].value);
			}
		}

		return PPS_buffer;
	}

	/* Returns bTa when its D/F ratio is not above that of bTa1, else bTa1 */
	private static byte decide_baud_rate(byte bTa, byte bTa1) {
		int di1 = Di[bTa & 0x0F];
		int fi1 = Fi[(bTa >> 4) & 0x0F];
		float bud1 = (float)di1 / (float)fi1;

		int di2 = Di[bTa1 & 0x0F];
		int fi2 = Fi[(bTa1 >> 4) & 0x0F];
		float bud2 = (float)di2 / (float)fi2;

		if (bud1 <= bud2) {
			return bTa;
		} else {
			return bTa1;
		}
	}

	public static byte[] getAtr(Atr_t psAtr){
		return psAtr.atr;
	}
	
	/*
	 * 取出校验字符
	 */
	public static byte[] getXrc(Atr_t psAtr) {
		return psAtr.TCK;
	}
	
	/*获取历史字符*/
	public static byte[] getHistory(Atr_t psAtr)
	{
		// The result holds exactly hbn bytes, even when hb is larger.
		byte [] byHistory = new byte[psAtr.hbn]; 
	    System.arraycopy(psAtr.hb, 0, byHistory, 0, psAtr.hbn);
		return byHistory;
	}
	
	/*
	 * 取出最大信息字段长度
	 */
	public static int getIfsc(Atr_t psAtr) {
		return psAtr.ifsc;
	}

	
}
