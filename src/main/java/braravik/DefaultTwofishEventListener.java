/*
 * Do-nothing TwofishEventListener; subclass it and override only the events needed.
 */
package braravik;

public class DefaultTwofishEventListener implements TwofishEventListener
{
	public void error(TwofishErrorEvent e) { }
	public void progress(TwofishProgressEvent e) { }
}
