package braravik;

import java.util.EventObject;

/**
 * The CastErrorEvent type represents the parameter sent when the Cast error event fires.
 */
public class CastErrorEvent extends EventObject {

  /**
   * Code and text of the error as passed to Cast.fireError.
   */
  public int errorCode = 0;
  public String description = null;

  CastErrorEvent(Object s){
    super(s);
  }
}
