package braravik;

import java.util.EventObject;

/**
 * BlowfishProgressEvent carries progress information for the current operation.
 */
public class BlowfishProgressEvent extends EventObject {
  /**
   * The number of bytes processed so far.
   */
  public long bytesProcessed = 0;
  /**
   * The percentage completed of the current operation.
   */
  public int percentProcessed = 0;

  /**
   * Package-private; the component creates instances and sets both fields right after
   * construction.
   */
  BlowfishProgressEvent(Object source) {
    super(source);
  }
}
