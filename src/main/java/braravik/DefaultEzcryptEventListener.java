/*
 * Do-nothing EzcryptEventListener; subclass it and override only the events needed.
 */
package braravik;

public class DefaultEzcryptEventListener implements EzcryptEventListener
{
	public void error(EzcryptErrorEvent e) { }
	public void progress(EzcryptProgressEvent e) { }
}
