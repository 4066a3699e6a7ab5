/*
 * Do-nothing KeymgrEventListener: each of its six handlers ignores its event, so a subclass
 * overrides only the handlers it needs.
 */
package braravik;

public class DefaultKeymgrEventListener implements KeymgrEventListener
{
	public void error(KeymgrErrorEvent e) { }
	public void keyList(KeymgrKeyListEvent e) { }
	public void keyPassphrase(KeymgrKeyPassphraseEvent e) { }
	public void signatureList(KeymgrSignatureListEvent e) { }
	public void status(KeymgrStatusEvent e) { }
	public void subkeyList(KeymgrSubkeyListEvent e) { }
}
