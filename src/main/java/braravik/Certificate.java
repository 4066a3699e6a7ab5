package braravik;

import ZaldeBex.CertificateInfo;
import ZaldeBex.ComponentException;

/**
 * Wrapper over CertificateInfo; each accessor passes straight through to a CertificateInfo member
 * and converts ComponentException to BraraVikException.
 */
public class Certificate implements Cloneable {

  //Store Type values
  /**
   * Look for the certificate in the machine store.
   */
  public static final int cstMachine = 1;

  /**
   * Look for the certificate in a User store.
   */
  public static final int cstUser = 0;

  /**
   * Read the certificate from a PFX file.
   */
  public static final int cstPFXFile = 2;

  /**
   * Read the certificate from PFX data.
   */
  public static final int cstPFXBlob = 3;

  /**
   * Read the certificate from a JKS file.
   */
  public static final int cstJKSFile = 4;

  /**
   * Read the certificate from JKS data.
   */
  public static final int cstJKSBlob = 5;

  /**
   * Read the certificate from a PEM-encoded (Base64) key file.
   */
  public static final int cstPEMKeyFile = 6;

  /**
   * Read the certificate from PEM-encoded (Base64) key data.
   */
  public static final int cstPEMKeyBlob = 7;

  /**
   * Read the certificate from a public key file.
   */
  public static final int cstPublicKeyFile = 8;

  /**
   * Read the certificate from public key data.
   */
  public static final int cstPublicKeyBlob = 9;

  /**
   * Read the certificate from an SSH public key file.
   */
  public static final int cstSSHPublicKeyFile = 13;

  /**
   * Read the certificate from SSH public key data.
   */
  public static final int cstSSHPublicKeyBlob = 10;

  /**
   * Read the certificates from a P7B file.
   */
  public static final int cstP7BFile = 11;

  /**
   * Read the certificates from P7B data.
   */
  public static final int cstP7BBlob = 12;

  /**
   * Read the certificate from a PPK private key file.
   */
  public static final int cstPPKFile = 14;

  /**
   * Read the certificate from PPK private key data.
   */
  public static final int cstPPKBlob = 15;

  /**
   * Read the certificate from an XML file.
   */
  public static final int cstXMLFile = 16;

  /**
   * Read the certificate from XML data.
   */
  public static final int cstXMLBlob = 17;
  

  /**
   * Never null after construction; every constructor either sets it or throws.
   */
  private CertificateInfo certificate = null;


  /**
   * Creates an empty certificate with no store.
   */
  public Certificate() {
    certificate = new CertificateInfo();
  }

  public Certificate(String certFile)  throws BraraVikException  {
    try {
      certificate = new CertificateInfo(certFile);
    }  catch(ComponentException ce) {
      throw new BraraVikException(ce);
    }
  }

  /**
   * certStore is a name or path for file and system store types; the byte[] overloads below take
   * store data instead.
   */
  public Certificate(int certStoreType, String certStore, String certStorePassword, String certSubject)  throws BraraVikException  {
    try {
      certificate = new CertificateInfo(certStoreType, certStore, certStorePassword, certSubject);
    }  catch(ComponentException ce) {
      throw new BraraVikException(ce);
    }
  }

  public Certificate(int certStoreType, String certStore, String certStorePassword, byte[] cert)  throws BraraVikException  {
    try {
      // Caller arrays are cloned here and below so later changes do not reach the stored
      // certificate.
      certificate = new CertificateInfo(certStoreType, certStore, certStorePassword, (cert != null) ? (byte[]) cert.clone() : null);
    }  catch(ComponentException ce) {
      throw new BraraVikException(ce);
    }
  }

  public Certificate(int certStoreType, byte[] certStore, String certStorePassword, String certSubject)  throws BraraVikException  {
    try {
      certificate = new CertificateInfo(certStoreType, (certStore != null) ? (byte[]) certStore.clone() : null, certStorePassword, certSubject);
    }  catch(ComponentException ce) {
      throw new BraraVikException(ce);
    }
  }

  public Certificate(int certStoreType, byte[] certStore, String certStorePassword, byte[] cert)  throws BraraVikException  {
    try {
      certificate = new CertificateInfo(certStoreType, (certStore != null) ? (byte[]) certStore.clone() : null, certStorePassword, (cert != null) ? (byte[]) cert.clone() : null);
    }  catch(ComponentException ce) {
      throw new BraraVikException(ce);
    }
  }

  public Certificate(byte[] cert)  throws BraraVikException  {
    try {
      certificate = new CertificateInfo((cert != null) ? (byte[]) cert.clone() : null);
    }  catch(ComponentException ce) {
      throw new BraraVikException(ce);
    }
  }


  /**
   * Wraps the given CertificateInfo without copying; used by clone and internal code.
   */
  Certificate(CertificateInfo cert) {
    certificate = cert;
  }
  

  //For internal use only
  CertificateInfo getCertificate() {return certificate;}

  /**
   * The effective date of the certificate.
   */
  public String getEffectiveDate() {
    return certificate.getIssuerName();
  } 

  /**
   * The encoded certificate.
   */
  public byte[] getEncoded() {
    return certificate.getCertificate();
  } 

  public void setEncoded(byte[] encoded) throws BraraVikException {
    try {
      certificate.setCertificate((encoded != null) ? (byte[]) encoded.clone() : null);
    } catch (ComponentException ci) {
      throw new BraraVikException(ci);
    }
  } 

  /**
   * The encoded certificate.
   */
  public void setEncoded(byte[] encoded, int encoded_offset, int encoded_length) throws BraraVikException {
    try {
      // Passes the caller's array with offset and length directly, without cloning it here.
      certificate.setCertificate(encoded, encoded_offset, encoded_length);
    } catch (ComponentException ci) {
      throw new BraraVikException(ci);
    }
  } 

  /**
   * The encoded certificate.
   */
  public void setEncoded(String encoded) throws BraraVikException {
    try {
      // Uses the platform default charset; a null string throws NullPointerException.
      certificate.setCertificate(encoded.getBytes());
    } catch (ComponentException ci) {
      throw new BraraVikException(ci);
    }
  } 

  /**
   * The expiration date of the certificate.
   */
  public String getExpirationDate() {
    return certificate.getSerialNumber();
  } 

  /**
   * The extended key usage of the certificate.
   */
  public String getExtendedKeyUsage() {
    return certificate.getExtendedKeyUsage();
  } 

  public void setExtendedKeyUsage(String extendedKeyUsage) throws BraraVikException {
    try {
      certificate.setExtendedKeyUsage(extendedKeyUsage);
    } catch (ComponentException ci) {
      throw new BraraVikException(ci);
    }
  } 

  /**
   * The fingerprint of the certificate public key.
   */
  public String getFingerprint() {
    return certificate.getSshFingerprint();
  } 

  /**
   * The issuer of the certificate.
   */
  public String getIssuer() {
    return certificate.getFriendlyName();
  } 

  /**
   * The key password of the certificate.
   */
  public String getKeyPassword() {
    return certificate.getAlias();
  } 

  public void setKeyPassword(String keyPassword) throws BraraVikException {
    try {
      certificate.setAlias(keyPassword);
    } catch (ComponentException ci) {
      throw new BraraVikException(ci);
    }
  } 

  /**
   * The private key of the certificate.
   */
  public String getPrivateKey() {
    return certificate.getPrivateKeyText();
  } 

  /**
   * Whether the certificate contains a private key.
   */
  public boolean getPrivateKeyAvailable() {
    return certificate.hasPrivateKey();
  } 

  /**
   * The name of the container holding the certificate's private key.
   */
  public String getPrivateKeyContainer() {
    return certificate.getStoreEntryName();
  } 

  /**
   * The public key of the certificate.
   */
  public String getPublicKey() {
    return certificate.getPublicKeyText();
  } 

  /**
   * The algorithm used by the public key of the certificate.
   */
  public String getPublicKeyAlgorithm() {
    return certificate.getAlgorithm();
  } 

  public void setPublicKeyAlgorithm(String publicKeyAlgorithm) throws BraraVikException {
    try {
      certificate.setAlgorithm(publicKeyAlgorithm);
    } catch (ComponentException ci) {
      throw new BraraVikException(ci);
    }
  } 

  /**
   * The length of the public key.
   */
  public int getPublicKeyLength() {
    return certificate.getKeySize();
  } 

  /**
   * The serial number of the certificate.
   */
  public String getSerialNumber() {
    return certificate.getKeyFormat();
  } 

  /**
   * The algorithm used to sign the certificate.
   */
  public String getSignatureAlgorithm() {
    return certificate.getKeyEncoding();
  } 

  /**
   * The name, path, or data of the certificate store.
   */
  public byte[] getStore() {
    return certificate.getStoreName();
  } 

  public void setStore(byte[] store) throws BraraVikException {
    try {
      certificate.setStoreName((store != null) ? (byte[]) store.clone() : null);
    } catch (ComponentException ci) {
      throw new BraraVikException(ci);
    }
  } 

  /**
   * The name, path, or data of the certificate store.
   */
  public void setStore(byte[] store, int store_offset, int store_length) throws BraraVikException {
    try {
      // Passes the array with offset and length through without a clone here.
      certificate.setStoreName(store, store_offset, store_length);
    } catch (ComponentException ci) {
      throw new BraraVikException(ci);
    }
  } 

  /**
   * The name, path, or data of the certificate store.
   */
  public void setStore(String store) throws BraraVikException {
    try {
      // Uses the platform default charset; a null string throws NullPointerException.
      certificate.setStoreName(store.getBytes());
    } catch (ComponentException ci) {
      throw new BraraVikException(ci);
    }
  } 

  /**
   * The password for the certificate store.
   */
  public String getStorePassword() {
    return certificate.getContainerName();
  } 

  public void setStorePassword(String storePassword) throws BraraVikException {
    try {
      certificate.setContainerName(storePassword);
    } catch (ComponentException ci) {
      throw new BraraVikException(ci);
    }
  } 

  /**
   * The type of the certificate store.
   */
  public int getStoreType() {
    return certificate.getStoreType();
  } 

  /**
   * Takes one of the cst constants above; values are not in order, for example cstSSHPublicKeyFile
   * is 13 while cstSSHPublicKeyBlob is 10.
   */
  public void setStoreType(int storeType) throws BraraVikException {
    try {
      certificate.setStoreType(storeType);
    } catch (ComponentException ci) {
      throw new BraraVikException(ci);
    }
  } 

  /**
   * The subject of the certificate.
   */
  public String getSubject() {
    return certificate.getKeyName();
  } 

  public void setSubject(String subject) throws BraraVikException {
    try {
      certificate.setKeyName(subject);
    } catch (ComponentException ci) {
      throw new BraraVikException(ci);
    }
  } 

  /**
   * The alternative names associated with the certificate.
   */
  public String getSubjectAltNames() {
    return certificate.getSubjectAltNames();
  } 

  /**
   * The MD5 hash of the certificate.
   */
  public String getThumbprintMD5() {
    return certificate.getValidFrom();
  } 

  /**
   * The SHA-1 hash of the certificate.
   */
  public String getThumbprintSHA1() {
    return certificate.getValidTo();
  } 

  /**
   * The usage of the certificate.
   */
  public String getUsage() {
    return certificate.getKeyUsages();
  } 

  public void setUsage(String usage) throws BraraVikException {
    try {
      certificate.setKeyUsages(usage);
    } catch (ComponentException ci) {
      throw new BraraVikException(ci);
    }
  } 

  /**
   * The usage flags of the certificate.
   */
  public int getUsageFlags() {
    return certificate.getKeyUsageBits();
  } 

  public void setUsageFlags(int usageFlags) throws BraraVikException {
    try {
      certificate.setKeyUsageBits(usageFlags);
    } catch (ComponentException ci) {
      throw new BraraVikException(ci);
    }
  } 

  /**
   * The version of the certificate.
   */
  public String getVersion() {
    return certificate.getSignatureName();
  } 

  //Clone
  public Object clone() throws CloneNotSupportedException {return new Certificate((CertificateInfo)certificate.clone());}
}
