package braravik;

import java.util.EventObject;

/**
 * One listed key passed to keyList; Keymgr.fireKeyList sets every field.
 */
public class KeymgrKeyListEvent extends EventObject {

  public String userId = null;
  public String keyId = null;
  public String fingerprint = null;
  public boolean hasSecretKey = false;
  public String publicKeyAlgorithm = null;
  public int publicKeyLength = 0;


  KeymgrKeyListEvent(Object source) {
	super(source);
  }

}
