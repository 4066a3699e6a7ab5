package braravik;

import java.util.EventObject;

/**
 * Describes one enumerated certificate store.
 *
 */
public class CertmgrStoreListEvent extends EventObject {
  //////////////////////////////////////////////////////////////////////////
  // Instance Data
  //////////////////////////////////////////////////////////////////////////
  
  /**
   * The certificate store.
   *
   */
  public String certStore = null;

  //////////////////////////////////////////////////////////////////////////
  // Constructor
  //////////////////////////////////////////////////////////////////////////
  
	// This class may not be publicly instantiated.
	CertmgrStoreListEvent(Object source) {
		// certStore is null until Certmgr.fireStoreList sets it, before the listener is called.
		super(source);
	}
}
