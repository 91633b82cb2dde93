/*
 * Two groups of constants each number from 0, so val alone does not tell a constant apart.
 */
package fr.beldarel.service_smartvitale;

enum ZonesInfosTypes {
	// section INFOS
	CODE(0),
	FUNCTION(1),
	ACTION(2),
	
	// section ZONE
	DISPLAY_ZONE(0),
	DISPLAY_CODE(1),
	DISPLAY_FORMAT(2),
	DISPLAY_LIBELLE(3);
	
	int val;
	
	private ZonesInfosTypes(int weightval){
		val=weightval;
	}
}
