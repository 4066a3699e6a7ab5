/*
 * Do-nothing RsaEventListener; subclass it and override only the events needed.
 */
package braravik;

public class DefaultRsaEventListener implements RsaEventListener
{
	public void error(RsaErrorEvent e) { }
	public void progress(RsaProgressEvent e) { }
}
