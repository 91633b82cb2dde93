/*
 * Converts between long values and packed BCD (two decimal digits per byte, most significant digit
 * first); BCDToDecimal goes through the digit string that BCDtoString builds.
 */
package fr.beldarel.service_smartvitale;

class BCD  {

	public static byte[] DecimalToBCD(long liDec) {
		
		long liTmp;
		byte lbVal;
		int i;
		int liSize = 0;
		liTmp = liDec;
		
		// Counts the decimal digits; for 0 the count stays 0 and an empty array is returned.
		while(liTmp != 0) {
			liSize++;
			liTmp /= 10;
		}
		
		int liTabSize;
		if(liSize%2 == 0) {
			liTabSize = liSize/2;
		}
		else {
			liTabSize = (liSize + 1)/2;
		}
		
		byte[] lbaDest = new byte[liTabSize];
		
		
		// Digits are taken lowest first, even positions into the low nibble and odd ones into the
		// high nibble, then the array is reversed: 1234 gives 0x34,0x12, then 0x12,0x34; 123 gives
		// 0x01,0x23 with a leading zero nibble.
		for(i=0; i < liSize; i++) {
			lbVal = (byte)(liDec % 10);
			if(i%2 == 0)
				lbaDest[i/2] = lbVal;
			else
				lbaDest[i/2] |= (lbVal << 4);
			liDec /= 10;
		}
		
		for(i=0; i < lbaDest.length/2; i++) {
			lbVal = lbaDest[i];
			liTabSize = lbaDest.length-i-1;
			lbaDest[i] = lbaDest[liTabSize];
			lbaDest[liTabSize] = lbVal;
		}
		
		return lbaDest;
	}
	
	
	public static long BCDToDecimal(byte[] tbInput) {
		// An empty array gives an empty string, which Long.valueOf rejects with
		// NumberFormatException.
		return Long.valueOf(BCDtoString(tbInput));
	}
	
	/**
	 * Writes the high nibble first, each nibble as decimal text, so 0x12 gives "12".
	 */
	public static String BCDtoString(byte ubInput){
			
			byte b2 = (byte) (ubInput & 0x0F);  
			byte b1 = (byte) ((ubInput & 0xF0) >>> 4);
			
			b2 &= 0x0F;
			b1 &= 0x0F;
			
			return ""+b1+b2;
		}
	public static String BCDtoString(byte[] tbInput){  
	
		StringBuilder sb = new StringBuilder();
		
		for(int i = 0; i < tbInput.length; i++){
			sb.append(BCDtoString(tbInput[i]));
		}
		
		return sb.toString();
	}
}
