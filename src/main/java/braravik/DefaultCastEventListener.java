/*
 * Do-nothing CastEventListener; subclass it and override only the events needed.
 */
package braravik;

public class DefaultCastEventListener implements CastEventListener
{
	public void error(CastErrorEvent e) { }
	public void progress(CastProgressEvent e) { }
}
