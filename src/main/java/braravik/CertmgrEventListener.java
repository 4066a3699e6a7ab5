/*
 * Callback interface for Certmgr, with one method per event kind; each receives an event object
 * filled in by Certmgr's fire methods.
 */
package braravik;

import java.util.EventListener;

/**
 * Receives the events fired by {@link Certmgr}.
 *  
 */
public interface CertmgrEventListener extends EventListener {
  public void certChain(CertmgrCertChainEvent e);
  public void certList(CertmgrCertListEvent e);
  public void error(CertmgrErrorEvent e);
  public void keyList(CertmgrKeyListEvent e);
  public void storeList(CertmgrStoreListEvent e);
}
