package braravik;

import java.util.EventListener;

/**
 * Receives the events fired by the Idea component.
 */
public interface IdeaEventListener extends EventListener {
  /**
   * Called with the code and text of a component error.
   */
  public void error(IdeaErrorEvent e);
  public void progress(IdeaProgressEvent e);
}
