/*
 * Callback for the cipher's error and progress reports.
 */
package braravik;

import java.util.EventListener;

public interface AesEventListener extends EventListener {
  void error(AesErrorEvent e);
  void progress(AesProgressEvent e);

}
