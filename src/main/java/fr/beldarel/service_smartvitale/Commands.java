/*
 * Builds read command strings as hex text: "BCB0", then a four-digit offset, then a size, where
 * each field constant subtracts its own m_diff from the given address.
 */
package fr.beldarel.service_smartvitale;

enum Commands {
	COMMAND_ADMAX("BCC0000008"), COMMAND_ADDRESS("BCB0"), COMMAND_SERIAL_NUMBER(
			16, "04"), COMMAND_EMBEDDER_NUMBER(24, "04"), COMMAND_APPLICATION_NUMBER(
			40, "04"), COMMAND_ADDRESS_WORK_ZONE_1(88, "08");

	String str;
	int m_diff;
	String m_size;

	/**
	 * Constants built this way carry a literal command, with no offset or size.
	 */
	private Commands(String _str) {
		this.str = _str;
		this.m_diff = 0;
		this.m_size = "";
	}

	private Commands(int _diff, String _size) {
		this.str = "";
		this.m_diff = _diff;
		this.m_size = _size;
	}

	/**
	 * Pads the hex offset to four digits. Address 0x120 with COMMAND_SERIAL_NUMBER gives
	 * "BCB0" + "0110" + "04".
	 */
	public static String getFromAddress(int address, Commands value) {
		return COMMAND_ADDRESS.str
				+ SVTools.ToFourDigit(Integer.toHexString((address - value.m_diff))).toUpperCase()
				+ value.m_size;
	}

	/**
	 * Same layout with an offset and size chosen by the caller; the size goes through
	 * SVTools.ToTwoDigit.
	 */
	public static String getFromAddress(int address, int diff, String size) {

		return COMMAND_ADDRESS.str
				+ SVTools.ToFourDigit(Integer.toHexString((address - diff)))
						.toUpperCase()
				+ SVTools.ToTwoDigit(size);

	}
}
