/*
 * Do-nothing OnetimepasswordEventListener; subclass it and override error when needed.
 */
package braravik;

public class DefaultOnetimepasswordEventListener implements OnetimepasswordEventListener
{
	public void error(OnetimepasswordErrorEvent e) { }
}
