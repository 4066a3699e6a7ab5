package braravik;

import java.util.EventObject;

/**
 * Describes one key enumerated from a certificate store.
 *
 */
public class CertmgrKeyListEvent extends EventObject {
  //////////////////////////////////////////////////////////////////////////
  // Instance Data
  //////////////////////////////////////////////////////////////////////////
  
  /**
   * The key name.
   *
   */
  public String keyContainer = null;
  
  /**
   * The type of key.
   *
   */
  public int keyType = 0;
  
  /**
   * The algorithm name.
   *
   */
  public String algId = null;
  
  /**
   * The length of the key.
   *
   */
  public int keyLen = 0;
  
  //////////////////////////////////////////////////////////////////////////
  // Constructor
  //////////////////////////////////////////////////////////////////////////
  
	// This class may not be publicly instantiated.
	CertmgrKeyListEvent(Object source) {
		// Certmgr.fireKeyList fills in all four fields before delivering the event.
		super(source);
	}
	
}
