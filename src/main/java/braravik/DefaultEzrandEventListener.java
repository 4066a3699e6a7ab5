/*
 * Do-nothing EzrandEventListener; subclass it and override error when needed.
 */
package braravik;

public class DefaultEzrandEventListener implements EzrandEventListener
{
	public void error(EzrandErrorEvent e) { }
}
