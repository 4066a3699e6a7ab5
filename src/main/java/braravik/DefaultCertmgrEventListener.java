/*
 * Do-nothing CertmgrEventListener: its five handlers ignore their events, so a subclass overrides
 * only the handlers it needs.
 */
package braravik;

public class DefaultCertmgrEventListener implements CertmgrEventListener
{
	public void certChain(CertmgrCertChainEvent e) { }
	public void certList(CertmgrCertListEvent e) { }
	public void error(CertmgrErrorEvent e) { }
	public void keyList(CertmgrKeyListEvent e) { }
	public void storeList(CertmgrStoreListEvent e) { }
}
