package braravik;

import java.util.EventListener;

/**
 * Only one listener is kept per Hash; a throwing callback becomes a component error.
 */
public interface HashEventListener extends EventListener {

  /**
   * Fired to indicate the progress of hashing data.
   *
   */
  public void progress(HashProgressEvent e);

  /**
   * Fired when an error occurs.
   *
   *
   * The ErrorCode indicates the type of error, and the Description contains a textual description
   * of it.
   *
   */
  public void error(HashErrorEvent e);

}
