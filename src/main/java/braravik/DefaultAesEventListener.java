/*
 * Do-nothing AesEventListener; subclass it and override only the events needed.
 */
package braravik;

public class DefaultAesEventListener implements AesEventListener
{
	public void error(AesErrorEvent e) { }
	public void progress(AesProgressEvent e) { }
}
