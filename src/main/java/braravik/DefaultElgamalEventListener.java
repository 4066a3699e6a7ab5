/*
 * Do-nothing ElgamalEventListener; subclass it and override error when needed.
 */
package braravik;

public class DefaultElgamalEventListener implements ElgamalEventListener
{
	public void error(ElgamalErrorEvent e) { }
}
