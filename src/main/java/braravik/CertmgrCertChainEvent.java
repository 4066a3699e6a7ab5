package braravik;

import java.util.EventObject;

/* Describes one certificate of an enumerated certificate chain.
 *
 */
public class CertmgrCertChainEvent extends EventObject {
	
    //////////////////////////////////////////////////////////////////////////
    // Instance Data
    //////////////////////////////////////////////////////////////////////////

	/**
	 * The encoded certificate.
	 *
	 */
	public byte[] certEncoded = null;
	
	/**
	 * The certificate's subject.
	 *
	 */
	public String certSubject = null;
	
	/**
	 * The certificate's issuer.
	 *
	 */
	public String certIssuer = null;
	
	/**
	 * The certificate's serial number.
	 *
	 */
	public String certSerialNumber = null;
	
	/**
	 * The trust status of the certificate in certEncoded.
	 *
	 */
	public int trustStatus = 0;
	
	/**
	 * Additional information on the trust status.
	 *
	 */
	public int trustInfo = 0;
	
	//////////////////////////////////////////////////////////////////////////
	// Constructor
	//////////////////////////////////////////////////////////////////////////

	// This class may not be publicly instantiated.
	CertmgrCertChainEvent(Object source) {
		// Fields are filled in by Certmgr after construction; numeric fields stay 0 and references
		// null until set.
		super(source);
	}

}
