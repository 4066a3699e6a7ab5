/*
 * Carries an error code and description from Smime to SmimeEventListener.error, including failures
 * that other listener callbacks raise.
 */
package braravik;

import java.util.EventObject;

public class SmimeErrorEvent extends EventObject {

	/*
	*	The error code.
	*/
	public int errorCode;
	/*
	*	A textual description of the error.
	*/
	public String description;

	/**
	 * Package-private, so only this package creates it; the fields are filled after construction.
	 */
	SmimeErrorEvent(Object source) {
		super(source);
		errorCode = 0;
		description = null;
	}
}
