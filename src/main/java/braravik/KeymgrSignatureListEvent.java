package braravik;

import java.util.EventObject;

/**
 * One signature passed to signatureList; the two int fields hold Keymgr's bits and flags arguments
 * unchanged.
 */
public class KeymgrSignatureListEvent extends EventObject {

  public String userId = null;
  public String issuerKeyId = null;
  public String issuerUserId = null;
  public String publicKeyAlgorithm = null;
  public String hashAlgorithm = null;
  public String effectiveDate = null;
  public int signatureClass = 0;
  public int validityStatus = 0;


  KeymgrSignatureListEvent(Object source) {
	super(source);
  }

}
