package braravik;

import java.util.EventObject;

/*
 * Describes one certificate enumerated from a certificate store.
 *
 */
public class CertmgrCertListEvent extends EventObject {
	
  //////////////////////////////////////////////////////////////////////////
  // Instance Data
  //////////////////////////////////////////////////////////////////////////

	/**
	 * The encoded certificate.
	 *
	 */
	public byte[] certEncoded = null;
	
	/**
	 * The subject of the encoded certificate.
	 *
	 */
	public String certSubject = null;
	
	/**
	 * The issuer of the certificate.
	 *
	 */
	public String certIssuer = null;
	
	/**
	 * The serial number of the certificate.
	 *
	 */
	public String certSerialNumber = null;
	
	/**
	 * Whether the certificate has a private key.
	 *
	 */
	public boolean hasPrivateKey = false;
	
	//////////////////////////////////////////////////////////////////////////
	// Constructor
	//////////////////////////////////////////////////////////////////////////

	// This class may not be publicly instantiated.
	CertmgrCertListEvent(Object source) {
		// Instances come from Certmgr.fireCertList, which sets every field before passing the
		// event to the listener.
		super(source);
	}

}
