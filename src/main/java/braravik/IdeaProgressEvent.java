package braravik;

import java.util.EventObject;

/**
 * Event data for the progress event.
 */
public class IdeaProgressEvent extends EventObject {
    
  /**
   * The number of bytes processed.
   */
  public long bytesProcessed = 0;
  /**
   * The percentage of the data that has been processed. 
   */
  public int percentProcessed = 0;
    
  /**
   * Created only within the package; both counters are set after construction.
   */
  IdeaProgressEvent(Object source) {
    super(source);
  }
    
}
