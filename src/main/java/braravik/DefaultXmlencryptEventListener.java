/*
 * Do-nothing XmlencryptEventListener: its four handlers ignore their events, so a subclass
 * overrides only the handlers it needs.
 */
package braravik;

public class DefaultXmlencryptEventListener implements XmlencryptEventListener
{
	public void encryptedDataInfo(XmlencryptEncryptedDataInfoEvent e) { }
	public void error(XmlencryptErrorEvent e) { }
	public void progress(XmlencryptProgressEvent e) { }
	public void status(XmlencryptStatusEvent e) { }
}
