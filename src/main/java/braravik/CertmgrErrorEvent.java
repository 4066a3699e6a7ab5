package braravik;

import java.util.EventObject;

/**
 * The Error event is fired in case of some error during event processing.
 *
 */
public class CertmgrErrorEvent extends EventObject {
  //////////////////////////////////////////////////////////////////////////
  // Instance Data
  //////////////////////////////////////////////////////////////////////////
  
  /**
   * The error code.
   *
   */
  public int errorCode = 0;
  
  /**
   * The error description.
   *
   */
  public String description = null;
  
  //////////////////////////////////////////////////////////////////////////
  // Constructor
  //////////////////////////////////////////////////////////////////////////
  
	// This class may not be publicly instantiated.
	CertmgrErrorEvent(Object source) {
		// errorCode stays 0 and description null until Certmgr sets them; listener failures use
		// code -1.
		super(source);
	}
}
