/*
 * Reports one signature's id and whether its signer certificate was parsed;
 * Xmlsig.fireSignatureInfo fills it before calling signatureInfo.
 */
package braravik;

import java.util.EventObject;

//*******************************************************************************
// EVENT CLASS
//*******************************************************************************
public class XmlsigSignatureInfoEvent extends EventObject {
  
  XmlsigSignatureInfoEvent(Object source) {
    super(source);
    signatureId = null;
    signerCertParsed = false;    
  }

  public String signatureId = null;

  public boolean signerCertParsed = false;
}
