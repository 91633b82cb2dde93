/*
 * Applies the same nested TLV walk as CVC_CA to its own input, storing the inner tags 5F37, 5F38
 * and 42 as hex text and turning parse or bounds errors into RuntimeException.
 */
package fr.beldarel.service_smartvitale;

class CVC_CARD {

	private String tag_5F37, tag_5F38, tag_42;
	
	public void tlvparser(String tlv_tag) { 
		 
		// Only 5F38 is reset, so input without it yields "" here, while a missing 5F37 or 42 keeps
		// its earlier value or stays null.
		tag_5F38="";
		
		try {
		int indexAdv = 2;
		int indexData = 4;
	
		int firstTagByte = Integer.parseInt(tlv_tag.substring(0, 2), 16);
		if (!((firstTagByte & 0x1F) == 0x1F)) {
			indexAdv = 2;
			indexData = 4;
		}	else {
			indexAdv = 4;
			indexData = 6;
		}
		
		// Short-form lengths are 0 to 127 bytes; above that, the length minus 128 is the number of
		// following length bytes, so "820190" gives 0x0190, which is 400 bytes.
		int length = Integer.parseInt(tlv_tag.substring(indexAdv, indexData),16);	
		if (length > 127) {
			indexAdv = indexData;
			indexData += (2 * (length - 128));
			length = Integer.parseInt(tlv_tag.substring(indexAdv, indexData),16);
		}
		
		// Characters after the outer value are ignored.
		String tag_7F21 = tlv_tag.substring(indexData, indexData+(2 * length));
		parser_7F21(tag_7F21);
		
		} catch (NumberFormatException nfe) {
	    throw new RuntimeException("Error parsing number", nfe);
		} catch (IndexOutOfBoundsException iob) {
	    throw new RuntimeException("Error processing field", iob);
		}	
	}

	private void parser_7F21(String tlv_value_7F21)  {
		
		try {
			int inner_length=0;
			int innerTagAdvPos = 0;
			int innerTagOffSet = 0;
			// The loop ends only when tagIndex lands exactly on the end; a single leftover
			// character makes substring throw.
			for (int tagIndex = 0; tagIndex < tlv_value_7F21.length(); ) {
	 			String innerTag = tlv_value_7F21.substring(tagIndex, tagIndex + 2);
	 			int firstByte = Integer.parseInt(innerTag, 16);
	 			if ((firstByte & 0x1F) == 0x1F) {
	 				String secondTagByte = tlv_value_7F21.substring(tagIndex + 2, tagIndex + 4);
	 				innerTag += secondTagByte;
	 				innerTagAdvPos = tagIndex + 4;
	 			} else {
	 				innerTagAdvPos = tagIndex + 2;
	 			}
	 			String length = tlv_value_7F21.substring(innerTagAdvPos, innerTagAdvPos + 2);
	 			inner_length = Integer.parseInt(length, 16);
	 			innerTagAdvPos += 2;
	 			if (inner_length > 127) {
	 				innerTagOffSet = 2 * (inner_length - 128);
	 				length = tlv_value_7F21.substring(innerTagAdvPos, innerTagAdvPos + innerTagOffSet);
	 				inner_length = Integer.parseInt(length, 16);
	 				innerTagAdvPos += innerTagOffSet;
	 			}
	 			String innerValue = tlv_value_7F21.substring(innerTagAdvPos, innerTagAdvPos + (2 * inner_length));
	 			// Matches uppercase hex only.
	 			switch (innerTag) { 
	 				case "5F37": tag_5F37 = innerValue; break;
	 				case "5F38": tag_5F38 = innerValue; break;
	 				case "42": tag_42 =  innerValue; break;
	 			}
	 			tagIndex = innerTagAdvPos + (2 * inner_length);
	 		} 
					
		}  catch (NumberFormatException nfe) {
		    throw new RuntimeException("Error parsing number", nfe);
			} catch (IndexOutOfBoundsException iob) {
		    throw new RuntimeException("Error processing field", iob);
			}	
	}
	
	
	
	
	public String getTag_5F37() {
		return tag_5F37;
	}

	public void setTag_5F37(String tag_5F37) {
		this.tag_5F37 = tag_5F37;
	}

	public String getTag_5F38() {
		return tag_5F38;
	}

	public void setTag_5F38(String tag_5F38) {
		this.tag_5F38 = tag_5F38;
	}

	public String getTag_42() {
		return tag_42;
	}

	public void setTag_42(String tag_42) {
		this.tag_42 = tag_42;
	}

	
}
