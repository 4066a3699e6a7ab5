/*
 * Do-nothing XmlsigEventListener: its four handlers ignore their events; override only the ones
 * needed.
 */
package braravik;

public class DefaultXmlsigEventListener implements XmlsigEventListener
{
	public void error(XmlsigErrorEvent e) { }
	public void progress(XmlsigProgressEvent e) { }
	public void signatureInfo(XmlsigSignatureInfoEvent e) { }
	public void status(XmlsigStatusEvent e) { }
}
