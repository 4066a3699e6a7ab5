/*
 * Do-nothing HashEventListener; subclass it and override only the events needed.
 */
package braravik;

public class DefaultHashEventListener implements HashEventListener
{
	public void error(HashErrorEvent e) { }
	public void progress(HashProgressEvent e) { }
}
