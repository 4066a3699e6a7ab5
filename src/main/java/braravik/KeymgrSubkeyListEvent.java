package braravik;

import java.util.EventObject;

/**
 * One subkey passed to subkeyList; revoked holds the status argument of Keymgr.fireSubkeyList and
 * usageFlags its flags.
 */
public class KeymgrSubkeyListEvent extends EventObject {

  public String keyId = null;
  public String fingerprint = null;
  public String publicKeyAlgorithm = null;
  public int publicKeyLength = 0;
  public int usageFlags = 0;
  public String usage = null;
  public String effectiveDate = null;
  public String expirationDate = null;
  public boolean revoked = false;


  KeymgrSubkeyListEvent(Object source) {
	super(source);
  }

}
