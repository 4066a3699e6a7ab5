/*
 * Error report from the cipher, carrying its code and message.
 */
package braravik;

import java.util.EventObject;

public class AesErrorEvent extends EventObject {

	public int errorCode = 0;
	public String description = null;
	
	AesErrorEvent(Object source) {
		super(source);
	}

}
