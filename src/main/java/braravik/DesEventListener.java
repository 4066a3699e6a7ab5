package braravik;

import java.util.EventListener;

/**
 * A DesEventListener should be implemented and registered to receive events from a Des component.
 */
public interface DesEventListener extends EventListener {

  /**
   * An error has occurred during encryption or decryption.
   *
   * @param event An DesErrorEvent object which fully describes the event.
   */
  void error(DesErrorEvent event);

  /**
   * Reports the progress of encryption or decryption.
   *
   * @param event An DesProgressEvent object which fully describes the event.
   */
  public void progress(DesProgressEvent event);


} // DesEventListener
