package braravik;

import java.util.EventListener;

/**
 * Receives Keymgr's events. Keymgr holds at most one listener and also calls error when another of
 * these methods throws.
 */
public interface KeymgrEventListener extends EventListener {

  public void error(KeymgrErrorEvent arg0);
  public void keyList(KeymgrKeyListEvent arg0);
  public void keyPassphrase(KeymgrKeyPassphraseEvent arg0);
  public void signatureList(KeymgrSignatureListEvent arg0);
  public void status(KeymgrStatusEvent arg0);
  public void subkeyList(KeymgrSubkeyListEvent arg0);
}
