package braravik;

import ZaldeBex.ComponentException;

public class BraraVikException extends java.lang.Exception {
  /**
   * Strips every nested ComponentException layer, so the cause is the first non-component
   * throwable, or null if there is none.
   */
  private static Throwable unwrap(Throwable outer) {
    if (outer == null) {
      return null;
    }
    if (outer instanceof ComponentException) {
      return unwrap(outer.getCause());
    }
    return outer;
  }


  private int code;

  /**
   * Creates a new BraraVikException from the given ComponentException.
   *
   * @param ex The ComponentException.
   */
  public BraraVikException(ComponentException ex) {
    super(ex.getMessage(), unwrap(ex));
    // The code comes from the outermost ComponentException, not from the unwrapped cause.
    code = ex.getErrorCode();
  }

  /** Returns the error code. */
  public int getCode() {
    return code;
  }
}
