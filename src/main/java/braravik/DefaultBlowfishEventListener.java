/*
 * Do-nothing BlowfishEventListener; subclass it and override only the events needed.
 */
package braravik;

public class DefaultBlowfishEventListener implements BlowfishEventListener
{
	public void error(BlowfishErrorEvent e) { }
	public void progress(BlowfishProgressEvent e) { }
}
