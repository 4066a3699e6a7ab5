/*
 * Carries an error code and description from Xmlsig.fireError to the listener's error method; only
 * package code can construct it.
 */
package braravik;

import java.util.EventObject;

//*******************************************************************************
// EVENT CLASS
//*******************************************************************************
public class XmlsigErrorEvent extends EventObject {
  
  XmlsigErrorEvent(Object source) {
    super(source);
    errorCode = 0;
    description = null;    
  }

  public int errorCode = 0;

  public String description = null;
}
