/*
 * Do-nothing Rc4EventListener; subclass it and override only the events needed.
 */
package braravik;

public class DefaultRc4EventListener implements Rc4EventListener
{
	public void error(Rc4ErrorEvent e) { }
	public void progress(Rc4ProgressEvent e) { }
}
