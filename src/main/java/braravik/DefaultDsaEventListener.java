/*
 * Do-nothing DsaEventListener; subclass it and override only the events needed.
 */
package braravik;

public class DefaultDsaEventListener implements DsaEventListener
{
	public void error(DsaErrorEvent e) { }
	public void progress(DsaProgressEvent e) { }
}
