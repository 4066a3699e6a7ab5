/*
 * Carries the issuer and serial number of one signing certificate from Smime.fireSignerCertInfo to
 * the listener.
 */
package braravik;

import java.util.EventObject;

public class SmimeSignerCertInfoEvent extends EventObject {

	/*
	*	The issuer of a signing certificate in the chain.
	*/
	public String issuer;
	/*
	*	The serial number of a signing certificate in the chain.
	*/
	public String serialNumber;

	/**
	 * Fields start null and are set by fireSignerCertInfo before dispatch.
	 */
	SmimeSignerCertInfoEvent(Object source) {
		super(source);
		issuer = null;
		serialNumber = null;
	}
}
