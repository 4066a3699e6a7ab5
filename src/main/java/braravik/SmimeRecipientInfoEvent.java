/*
 * Carries one recipient's issuer, serial number and encryption algorithm from
 * Smime.fireRecipientInfo to the listener.
 */
package braravik;

import java.util.EventObject;

public class SmimeRecipientInfoEvent extends EventObject {

	/*
	*	The issuer name of a recipient.
	*/
	public String issuer;
	/*
	*	The certificate serial number of a recipient.
	*/
	public String serialNumber;
	/*
	*	The encryption algorithm used by a recipient.
	*/
	public String encryptionAlgorithm;

	/**
	 * Fields start null and are set by fireRecipientInfo before dispatch.
	 */
	SmimeRecipientInfoEvent(Object source) {
		super(source);
		issuer = null;
		serialNumber = null;
		encryptionAlgorithm = null;
	}
}
