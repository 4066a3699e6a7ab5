/*
 * Do-nothing Rc2EventListener; subclass it and override only the events needed.
 */
package braravik;

public class DefaultRc2EventListener implements Rc2EventListener
{
	public void error(Rc2ErrorEvent e) { }
	public void progress(Rc2ProgressEvent e) { }
}
