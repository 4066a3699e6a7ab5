/*
 * Do-nothing TeaEventListener; subclass it and override only the events needed.
 */
package braravik;

public class DefaultTeaEventListener implements TeaEventListener
{
	public void error(TeaErrorEvent e) { }
	public void progress(TeaProgressEvent e) { }
}
