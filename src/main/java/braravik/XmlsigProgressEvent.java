/*
 * Progress data sent by Xmlsig.fireProgress; isEOF starts as the engine's cancel flag, and a
 * listener's change to it is copied back to the engine.
 */
package braravik;

import java.util.EventObject;

//*******************************************************************************
// EVENT CLASS
//*******************************************************************************
public class XmlsigProgressEvent extends EventObject {
  
  XmlsigProgressEvent(Object source) {
    super(source);
    bytesProcessed = 0L;
    percentProcessed = 0;
    operation = 0;
    isEOF = false;    
  }

  public long bytesProcessed = 0L;

  public int percentProcessed = 0;

  public int operation = 0;

  public boolean isEOF = false;
}
