/*
 * Wraps a Card from the reader library, built on the given streams. It tracks power state so that
 * PowerON and PowerOFF call the library only when the state would change. The command methods
 * return null until a power-on has succeeded, send APDUs through transApdu and wrap the reply in a
 * Data. BeldarelReader reads and overwrites lastCardStatus while handling status messages.
 */
package fr.beldarel.service_smartvitale;

import android.os.Handler;

import com.drarivia.reader.devicecontrol.CardCmd;

import java.io.InputStream;
import java.io.OutputStream;

class ft_reader {

	private static final String TAG = "ft_reader";
	private boolean m_isPowerOn; 
	public int lastCardStatus;
	private com.drarivia.reader.devicecontrol.Card inner_card;

	public ft_reader(InputStream prmInputStream, OutputStream prmOutStream) {
		inner_card = new com.drarivia.reader.devicecontrol.Card(prmInputStream,
				prmOutStream);
		m_isPowerOn = false;
		// -2 differs from 1, so the first "present" message always starts extraction.
		lastCardStatus = -2; // état initial, pas encore lu

	}

	public boolean IsNotPowerOn() {
		return !m_isPowerOn;
	}

	public void PowerON() {
		if (m_isPowerOn)
			return;

		int result = inner_card
				.PowerOn();

		// The flag changes only when the library returns 0, so after a failed power-on a later
		// call tries again.
		if (result == 0) {
			m_isPowerOn = true;
		}
		BeldarelReader.Log(TAG, "PowerOn Return : " + result);
	}

	public void PowerOFF() {
		if (!m_isPowerOn)
			return;
		int result = inner_card.PowerOff();
		if (result == 0) {
			m_isPowerOn = false;
		}
		BeldarelReader.Log(TAG, "PowerOff Return : " + result);
	}

	public byte[] GetAtr() {
		if (!m_isPowerOn)
			return null;
		return inner_card.getAtr();
	}

	public String getSerialNum() {

		// Bytes below 1 as signed values are trimmed from the reported length. For example, with
		// length 6 and bytes A B 1 2 0 0, end_i goes 5, 4, 3, stops at '2', becomes 4, and the
		// result is "AB12".
		byte[] serialnum = new byte[128];
		int[] snLength = new int[1];

		inner_card.FtGetSerialNum(serialnum, snLength);

		boolean isFoundend = false;
		int end_i = snLength[0] - 1;

		while (!isFoundend) {
			// Trims trailing bytes below 1 from the reported length, stopping at index 0 (or at
			// once when the length is 0).
			if (end_i >= 1 && (serialnum[end_i]) < 1) {
				end_i--;
			} else {
				isFoundend = true;
			}
		}
		end_i = end_i + 1;
		serialnum[end_i] = 0;
		String serialtemp = new String(serialnum);

		// All 128 bytes are decoded; if this yields fewer characters than end_i, the whole string
		// is returned.
		if (serialtemp.length() < end_i) {
			return serialtemp;
		} else {
			return serialtemp.substring(0, end_i);
		}

	}

	public int GetCardStatus() {
		// While powered, this returns 2 without asking the card and leaves lastCardStatus
		// unchanged.
		if (m_isPowerOn)
			return 2;
		else {
			lastCardStatus = inner_card.getcardStatus();
			BeldarelReader.Log(TAG, "Card Status : " + lastCardStatus);
			return lastCardStatus;
		}
	}

	public void RegisterCardStatusMonitoring(Handler prmHandler)
			throws DataException {
		int result = inner_card.registerCardStatusMonitoring(prmHandler);
		if (result != 0) {
			throw new DataException("Erreur du lecteur");
		}
		BeldarelReader.Log(TAG,"Card Status Monitoring started");
	}

	public Data GetData(String prmData) throws DataException {
		return GetData(SVTools.hexStringToByteArray(prmData));
	}

	public Data GetTLVData(String prmData) throws DataException {
		return GetTLVData(SVTools.hexStringToByteArray(prmData));
	}

	public Data GetData(byte[] cmdBytes) throws DataException {
		if (!m_isPowerOn)
			return null;

		Data result = new Data();
		BeldarelReader.Log(TAG,SVTools.bytesToHex(cmdBytes));
		// The reply buffer holds 3958 bytes; rspLen[0] gives how many bytes were used.
		byte[] val = new byte[3958];
		int[] rspLen = new int[2];
		// Only CMD_ERR_ANSWER and CMD_ERR_TIMEOUT are treated as errors; any other return code is
		// accepted, and the response is read from rspLen[0].
		int rc = inner_card.transApdu(cmdBytes.length, cmdBytes, rspLen, val);

		switch (rc) {
		case CardCmd.CMD_ERR_ANSWER:
		case CardCmd.CMD_ERR_TIMEOUT:
			throw new DataException("Erreur lors de la lecture de la carte");
		default:
			break;

		}
		result.SetData(val, rspLen[0]);
		BeldarelReader.Log(TAG,"Reponse (" + result.GetLength() + ") : " + result.GetString());

		return result;
	}

	public Data GetTLVData(byte[] cmdBytes) throws DataException {
		if (!m_isPowerOn)
			return null;
		Data result = new Data();
		BeldarelReader.Log(TAG,SVTools.bytesToHex(cmdBytes));
		byte[] val = new byte[3958];
		int[] rspLen = new int[2];

		int rc = inner_card.transApdu(cmdBytes.length, cmdBytes, rspLen, val);
		switch (rc) {
		case CardCmd.CMD_ERR_ANSWER:
		case CardCmd.CMD_ERR_TIMEOUT:
			throw new DataException("Erreur lors de la lecture de la carte");
		default:
			break;
		}

		// A two-byte reply starting 0x61 means its second byte counts pending bytes. A single GET
		// RESPONSE asks for them and its answer overwrites val and rspLen.
		if (rspLen[0] == 2 && val[0] == 0x61) {
			// GET RESPONSE
			byte[] newCmdBytes = new byte[] { 0x00, (byte) 0xc0, 0x00, 0x00,
					val[1] };

			rc = inner_card.transApdu(newCmdBytes.length, newCmdBytes, rspLen,
					val);
			switch (rc) {
			case CardCmd.CMD_ERR_ANSWER:
			case CardCmd.CMD_ERR_TIMEOUT:
				throw new DataException(
						"Erreur lors de la lecture de la carte");
			default:
				break;

			}
		}

		result.SetData(val, rspLen[0]);
		BeldarelReader.Log(TAG,"Reponse (" + result.GetLength() + ") : " + result.GetString());

		return result;
	}

}
