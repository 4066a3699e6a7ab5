package braravik;

import java.util.EventObject;

/**
 * BlowfishErrorEvent carries information about an error.
 */
public class BlowfishErrorEvent extends EventObject {
  /**
   * The error code.
   */
  public int errorCode = 0;
  /**
   * The error message.
   */
  public String description = null;

  /**
   * Package-private, so applications receive these events but cannot create them.
   */
  BlowfishErrorEvent(Object source) {
    super(source);
  }
}
