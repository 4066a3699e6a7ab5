package braravik;

import java.util.EventObject;

/**
 * Status message passed to KeymgrEventListener.status.
 */
public class KeymgrStatusEvent extends EventObject {

  public String message = null;


  KeymgrStatusEvent(Object source) {
	super(source);
  }

}
