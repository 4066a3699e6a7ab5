/*
 * Do-nothing TripledesEventListener; subclass it and override only the events needed.
 */
package braravik;

public class DefaultTripledesEventListener implements TripledesEventListener
{
	public void error(TripledesErrorEvent e) { }
	public void progress(TripledesProgressEvent e) { }
}
