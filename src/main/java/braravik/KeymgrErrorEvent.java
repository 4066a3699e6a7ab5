/*
 * Error code and text passed to KeymgrEventListener.error, filled in by Keymgr.
 */
package braravik;

import java.util.EventObject;

public class KeymgrErrorEvent extends EventObject {

  public int errorCode = 0;
  public String description = null;


  KeymgrErrorEvent(Object source) {
	super(source);
  }

}
