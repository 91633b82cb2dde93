/*
 * Receives each reported step name and the final XML string of one extraction.
 */
package fr.beldarel.service_smartvitale;

public interface SmartVitaleApiCallBack {
	void OnExtractionFinished(String str);
	void OnStep(String str);
}
