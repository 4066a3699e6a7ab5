package braravik;

import java.util.EventListener;

/**
 * The event listener for the Ezcrypt component.
 */
public abstract interface EzcryptEventListener extends EventListener
{
    /**
     * Called with engine error details; a throw here is wrapped as code -1.
     */
    public abstract void error(EzcryptErrorEvent errorevent);

    public abstract void progress(EzcryptProgressEvent progressevent);  	
}
