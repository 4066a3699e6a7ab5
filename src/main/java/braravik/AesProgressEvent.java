/*
 * Progress report giving the bytes done and the percentage complete.
 */
package braravik;

import java.util.EventObject;

public class AesProgressEvent extends EventObject {

  public long bytesProcessed = 0;
  public int percentProcessed = 0;

  AesProgressEvent(Object source) {
    super(source);
  }

}
