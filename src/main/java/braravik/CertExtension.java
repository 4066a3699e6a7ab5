package braravik;

import ZaldeBex.CertificateExtension;

///////////////////////////////////////////////////////////////////////////////
//CertExtension.java                                                         //
//  The CertExtension class holds a single certificate extension            //
///////////////////////////////////////////////////////////////////////////////
public class CertExtension implements Cloneable {
  //private State
  private CertificateExtension extension = null;

  ///////////////////////////////////////////////////////////////////////////
  //Methods                                                                //
  ///////////////////////////////////////////////////////////////////////////

  //Constructor
  CertExtension(CertificateExtension base) {
    // Wraps the given extension directly, so changes through either reference are shared.
    extension = base;
  }

  /**
   * Creates a new CertExtension instance.
   */
  public CertExtension(String oid, byte[] value, boolean critical) {
    // The value array is cloned so later changes by the caller do not affect the extension.
    extension = new CertificateExtension(oid, (value != null) ? (byte[]) value.clone() : null, critical);
  }

  //For internal use only
  CertificateExtension getExtension() {
    return extension;
  }

  /**
   * The critical field of the extension.
   */
  public boolean getCritical() {
    return extension.isCritical();
  }

  /**
   * The OID that describes the extension.
   */
  public String getOID() {
    return extension.getOid();
  }

  /**
   * The value of the extension in a binary format.
   */
  public byte[] getValue() {
    return extension.getValue();
  }


  //Clone
  public Object clone() throws CloneNotSupportedException {
    // Deep copy: the wrapped extension is cloned, not shared.
    return new CertExtension((CertificateExtension) extension.clone());
  }
}
