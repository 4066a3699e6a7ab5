package braravik;

import java.util.EventObject;

/**
 * Passed to HashEventListener.progress; the source is the Hash doing the work.
 */
public class HashProgressEvent extends EventObject {

  /* Public Fields */
  /**
   * The number of bytes processed.
   *
   */
  public long bytesProcessed = 0;

  /**
   * The hashing progress as a percent completed.
   *
   */
  public int percentProcessed = 0;


  /*package*/ HashProgressEvent(Object source){
    super(source);
  }
}
