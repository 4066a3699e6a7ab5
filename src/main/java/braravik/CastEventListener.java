package braravik;

import java.util.EventListener;

/**
 * The listener interface for receiving Cast events. The methods in this interface are invoked
 * when certain events occur. Control is then given to the application, which can handle the events as
 * needed.
 */
public interface CastEventListener extends EventListener { 
  /**
   * Called by Cast.fireError and also when progress() throws.
   */
  public void error(CastErrorEvent e);

  /**
   * An exception thrown here is turned into an error event.
   */
  public void progress(CastProgressEvent e);

}
