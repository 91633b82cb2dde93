/*
 * Holds per-card data: public numeric fields filled by callers, plus a card type that
 * SetApplicationNumber derives from the application number or SetCardType sets from text, TEST by
 * default.
 */
package fr.beldarel.service_smartvitale;

class Card {
	
	enum CardType {
		REAL,
		TEST,
		DEMO
	};
	
	enum VitalType {
		VITALE_1,
		VITALE_2
	};
	
	public VitalType m_vitalType;
	
	private int m_applicationNumber;
	private int m_EC1;
	private CardType m_cardType;

	public int serialNumber;
	public int embedderNumber;
	public int ADLAddress;
	public int ADTAddress;
	public String serialNumberCV2;
	
	public boolean extractFinished;

	public Card() {
		m_vitalType = VitalType.VITALE_1;
		m_applicationNumber = 0;
		m_EC1 = 0;
		m_cardType = CardType.TEST;

		serialNumber = 0;
		embedderNumber = 0;
		ADLAddress = 0;
		ADTAddress = 0;
		extractFinished = false;
	}

	public void SetApplicationNumber(int applicationNumber, int ec1) throws DataException {

		// Stored before validation, so they stay set even when DataException is thrown.
		m_applicationNumber = applicationNumber;
		m_EC1 = ec1;

		// 16256 to 16271 is a real card; 16272 to 16287 is demo only when EC1 is 3, so 16280 with
		// EC1 3 gives DEMO and with EC1 1 gives TEST; 16313 is test.
		if (m_applicationNumber >= 16256 && m_applicationNumber <= 16271) {
			m_cardType = CardType.REAL;
		} else if (m_applicationNumber >= 16272
				&& m_applicationNumber <= 16287) {
			if (m_EC1 == 3)
				m_cardType = CardType.DEMO;
			else
				m_cardType = CardType.TEST;
		} else if (m_applicationNumber == 16313) {
			m_cardType = CardType.TEST;
		} else {
			throw new DataException("Carte Invalide");
		}

	}

	public void SetCardType(String value) {
		// Unknown text leaves the type unchanged; a null value throws NullPointerException from
		// the string switch.
		switch (value) {
		case "TEST":
			m_cardType = CardType.TEST;
			break;
		case "DEMO":
			m_cardType = CardType.DEMO;
			break;
		case "REAL":
			m_cardType = CardType.REAL;
			break;
		}
	}

	public String GetCardTypeString() {
		switch (m_cardType) {
		case REAL:
			// Real cards get no label text.
			return "";
		case TEST:
			return "Vitale de test";
		case DEMO:
			return "Vitale de démonstration";
		default:
			return "Error";
		}
	}

	public int GetApplicationNumber() {
		return m_applicationNumber;
	}

	public int GetEC1() {
		return m_EC1;
	}

}
