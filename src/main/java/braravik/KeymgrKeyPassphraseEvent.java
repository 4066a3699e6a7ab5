package braravik;

import java.util.EventObject;

/**
 * Passphrase request whose passphrase field Keymgr reads back after the listener returns.
 */
public class KeymgrKeyPassphraseEvent extends EventObject {

  public String userId = null;
  public String keyId = null;
  public String passphrase = null;


  KeymgrKeyPassphraseEvent(Object source) {
	super(source);
  }

}
