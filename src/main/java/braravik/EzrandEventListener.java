package braravik;

import java.util.EventListener;

/**
 * The event listener for the Ezrand component.
 */
public abstract interface EzrandEventListener extends EventListener
{
	/**
	 * Receives engine errors; a throw here is wrapped as code -1.
	 */
	public abstract void error(EzrandErrorEvent errorevent);

}
