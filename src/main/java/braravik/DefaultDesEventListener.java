/*
 * Do-nothing DesEventListener; subclass it and override only the events needed.
 */
package braravik;

public class DefaultDesEventListener implements DesEventListener
{
	public void error(DesErrorEvent e) { }
	public void progress(DesProgressEvent e) { }
}
