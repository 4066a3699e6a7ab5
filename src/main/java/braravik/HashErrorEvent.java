package braravik;

import java.util.EventObject;

/**
 * Passed to HashEventListener.error; the source is the Hash that raised it.
 */
public class HashErrorEvent extends EventObject {

  /* Public Fields */
  /**
   * A code indicating the error that occurred.
   *
   */
  public int errorCode = 0;

  /**
   * A description of the error that occurred.
   *
   */
  public String description = null;


  /*package*/ HashErrorEvent(Object source){
    super(source);
  }
}
