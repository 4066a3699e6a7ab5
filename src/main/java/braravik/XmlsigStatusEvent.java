/*
 * Holds the status message that Xmlsig.fireStatus sets before calling the listener's status
 * method.
 */
package braravik;

import java.util.EventObject;

//*******************************************************************************
// EVENT CLASS
//*******************************************************************************
public class XmlsigStatusEvent extends EventObject {
  
  XmlsigStatusEvent(Object source) {
    super(source);
    message = null;    
  }

  public String message = null;
}
