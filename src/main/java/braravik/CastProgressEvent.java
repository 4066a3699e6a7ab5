package braravik;

import java.util.EventObject;

/**
 * The CastProgressEvent type represents the parameter sent when the Cast progress event fires.
 */
public class CastProgressEvent extends EventObject {

  /**
   * Running byte count and percentage as given by the engine.
   */
  public long bytesProcessed = 0;
  public int percentProcessed = 0;

  CastProgressEvent(Object s){
    super(s);
  }
}
