/*
 * Callbacks that Xmlsig invokes, one per event type; error also receives failures thrown by the
 * other three handlers, wrapped as external application errors.
 */
package braravik;

import java.util.EventListener;

//*******************************************************************************
// EVENT LISTENER
//*******************************************************************************
public interface XmlsigEventListener extends EventListener {

  public void error(XmlsigErrorEvent e);

  public void progress(XmlsigProgressEvent e);

  public void signatureInfo(XmlsigSignatureInfoEvent e);

  public void status(XmlsigStatusEvent e);

}
