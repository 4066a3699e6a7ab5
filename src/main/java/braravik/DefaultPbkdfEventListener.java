/*
 * Do-nothing PbkdfEventListener; subclass it and override error when needed.
 */
package braravik;

public class DefaultPbkdfEventListener implements PbkdfEventListener
{
	public void error(PbkdfErrorEvent e) { }
}
