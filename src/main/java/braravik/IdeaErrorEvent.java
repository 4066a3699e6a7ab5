package braravik;

import java.util.EventObject;

/**
 * Event data for the error event.
 */
public class IdeaErrorEvent extends EventObject {
    
  /**
   * The error code.
   */
  public int errorCode = 0;
  /**
   * A description of the error. 
   */
  public String description = null;
    
  /**
   * Created only within the package; fields are filled after construction.
   */
  IdeaErrorEvent(Object source) {
    super(source);
  }
    
}
