/*
 * Encrypts and decrypts XML documents by coordinating helper objects through shared state. encrypt
 * reads the input into outputXml, lets EncryptedDataWriter build encrypted data from the symmetric
 * key in keyBuffer and the encryption certificate, then hands that XML to EncryptedKeyWriter and
 * writes the result. decrypt loads the input text and has EncryptedDataFinder gather EncryptedData
 * and EncryptedKey elements. It loads each one into an EncryptedDataElement and passes them, with
 * the key buffer and decryption certificate, to XmlDecryptor. Settings live in buffers that reset
 * clears, and listener events go to the first constructor argument when it is a CryptoListener.
 */
package ZaldeBex;

import java.util.Vector;

public class XmlCrypto extends DefaultEncryptionHandler implements CryptoListener
{
  private CertificateInfo encryptionKey;
  private CertificateInfo decryptionKey;
  /**
   * Filled by EncryptedDataFinder in parseDocument; if it stays empty, decryption fails with error
   * 609.
   */
  private ErrorHandler encryptedDataRefs = new ErrorHandler();
  /**
   * Filled together with encryptedDataRefs; it may stay empty, and then no key elements are
   * loaded.
   */
  private ErrorHandler encryptedKeyRefs = new ErrorHandler();
  /**
   * Symmetric key bytes, set through setData or setSymmetricKey and handed to both the encryption
   * writer and the decryptor.
   */
  private ByteBuffer keyBuffer = new ByteBuffer();
  private ByteBuffer keyName = new ByteBuffer();
  private ByteBuffer encryptedKeyXPath = new ByteBuffer();
  private ErrorHandler keyRefs = new ErrorHandler();
  private ErrorHandler dataRefs = new ErrorHandler();
  /**
   * Carries the XML between encryption stages: first the input, then the EncryptedDataWriter
   * output, then the EncryptedKeyWriter output.
   */
  private ByteBuffer outputXml = new ByteBuffer();
  /**
   * Algorithm name; reset sets it to "3DES", and resolveTag replaces it without checking the
   * value.
   */
  private ByteBuffer algorithm = new ByteBuffer();
  private Vector elementList = new Vector();
  private Vector encryptedKeys = new Vector();
  private Vector encryptedDataElements = new Vector();
  private Vector encryptedKeyElements = new Vector();
  /**
   * Stays null when the first constructor argument is not a CryptoListener, and then every fire
   * method drops its event.
   */
  private CryptoListener listener3 = null;
  /**
   * Backs both the UseOAEP parameter and the setVerifySignature/isVerifySignature pair.
   */
  private boolean useOaep;
  private boolean encrypting;

  public XmlCrypto(Object object, Object object2)
  {
    super(object, object2);
    if (object instanceof CryptoListener) {
      this.listener3 = ((CryptoListener)object);
    }
    // A ComponentException from reset is swallowed here, so construction completes even if reset
    // fails.
    try {
      this.useOaep = false;
      this.encrypting = false;
      reset();
    }
    catch (ComponentException ignored)
    {
    }
  }

  @Override
  public void fireError(int code, String description)
  {
    if (this.listener3 != null)
      this.listener3.fireError(code, description);
  }

  @Override
  public void fireEncryptedDataInfo(String id, int index, String info)
  {
    if (this.listener3 != null)
      this.listener3.fireEncryptedDataInfo(id, index, info);
  }

  @Override
  public void fireStatus(String message)
  {
    if (this.listener3 != null)
      this.listener3.fireStatus(message);
  }

  @Override
  public void fireProgress(long current, int percent, int stage, boolean[] cancel)
  {
    if (this.listener3 != null)
      this.listener3.fireProgress(current, percent, stage, cancel);
  }

  public CertificateInfo getEncryptionKey()
  {
    return this.encryptionKey;
  }

  public void setEncryptionKey(CertificateInfo cert)
  {
    this.encryptionKey = cert;
  }

  public CertificateInfo getDecryptionKey()
  {
    return this.decryptionKey;
  }

  public void setDecryptionKey(CertificateInfo cert)
  {
    this.decryptionKey = cert;
  }

  public byte[] getData()
  {
    return this.keyBuffer.getBytes();
  }

  public Vector getEncryptedKeys()
  {
    return this.encryptedKeys;
  }

  public void setData(byte[] buf)
  {
    this.keyBuffer.setBytes(buf);
  }

  // The names Xmlencrypt calls these settings by.
  public CertificateInfo getCertificate() { return getDecryptionKey(); }
  public void setCertificate(CertificateInfo cert) { setDecryptionKey(cert); }
  public CertificateInfo getRecipientCert() { return getEncryptionKey(); }
  public void setRecipientCert(CertificateInfo cert) { setEncryptionKey(cert); }
  public Vector getEncryptedDataDetails() { return getEncryptedKeys(); }
  public String getEncryptingAlgorithm() { return getAlgorithm(); }
  public void setEncryptingAlgorithm(String algorithm) { resolveTag(algorithm); }
  public byte[] getSymmetricKey() { return getData(); }
  public void setSymmetricKey(byte[] key) { setData(key); }

  @Override
  public String getAlgorithm()
  {
    return this.algorithm.getValue();
  }

  @Override
  public void resolveTag(String text)
  {
    this.algorithm.setValue(text);
  }

  @Override
  public void setVerifySignature(boolean signature)
  {
    this.useOaep = signature;
  }

  @Override
  public boolean isVerifySignature()
  {
    return this.useOaep;
  }

  @Override
  public void resolveElementPrefix(String prefix)
  {
    this.keyName.setValue(prefix);
  }

  @Override
  public String getPassword()
  {
    return this.keyName.getValue();
  }

  @Override
  public void resolveAttributePrefix(String ns)
  {
    this.encryptedKeyXPath.setValue(ns);
  }

  @Override
  public String getCertificateName()
  {
    return this.encryptedKeyXPath.getValue();
  }

  public void encrypt()
    throws ComponentException
  {
    notifyKind1("Starting to encrypt XML.");
    prepare();
    try {
      // The input lands in outputXml so that each later stage reads the previous stage's result
      // from the same buffer.
      readInput(this.outputXml);
      reportProgress(0, 100, 0, 0);
      encryptData();
      // Must follow encryptData: the key writer works on the XML that encryptData left in
      // outputXml and receives the same dataRefs and keyRefs objects.
      encryptKeys();
      reportProgress(0, 100, 100, 0);
      writeOutput(this.outputXml.getValue());
    }
    finally
    {
      notifyKind1("Finished encrypting XML.");
      // Runs even when a stage throws, so the next call does not start from leftover XML.
      this.outputXml.clear();
    }
  }

  public void decrypt()
    throws ComponentException
  {
    notifyKind1("Starting to decrypt XML.");
    prepare();
    try {
      // When neither a stream nor a file is the source, the input text already set on the object
      // is decrypted as it is.
      if ((this.inputStream != null) || (this.inputFromFile)) {
        ByteBuffer inputText = new ByteBuffer();
        readInput(inputText);
        setInputText(inputText.getValue());
      }
      reportProgress(0, 100, 0, 0);
      parseDocument();
      decryptData();
      reportProgress(0, 100, 100, 0);
    }
    finally
    {
      notifyKind1("Finished decrypting XML.");
      // Runs even on failure; clearing the input text afterwards means a later call starts without
      // this document.
      writeOutput(getInputText());
      setInputText("");
    }
  }

  @Override
  public void reset()
    throws ComponentException
  {
    // The null checks let reset run even when a field is still null, as happens if reset is
    // reached before this class's field initialisers have run.
    super.reset();
    if (this.encryptedKeyRefs == null)
      this.encryptedKeyRefs = new ErrorHandler();
    if (this.encryptedDataRefs == null)
      this.encryptedDataRefs = new ErrorHandler();
    if (this.elementList == null)
      this.elementList = new Vector();
    if (this.encryptedKeys == null)
      this.encryptedKeys = new Vector();
    if (this.encryptedDataElements == null)
      this.encryptedDataElements = new Vector();
    if (this.encryptedKeyElements == null)
      this.encryptedKeyElements = new Vector();
    if (this.keyBuffer == null)
      this.keyBuffer = new ByteBuffer();
    if (this.keyName == null)
      this.keyName = new ByteBuffer();
    if (this.keyRefs == null)
      this.keyRefs = new ErrorHandler();
    if (this.dataRefs == null)
      this.dataRefs = new ErrorHandler();
    if (this.encryptedKeyXPath == null)
      this.encryptedKeyXPath = new ByteBuffer();
    if (this.outputXml == null)
      this.outputXml = new ByteBuffer();
    if (this.algorithm == null) {
      this.algorithm = new ByteBuffer();
    }
    // Only the decryption certificate is cleared; the encryption certificate survives reset.
    this.decryptionKey = null;
    this.algorithm.setValue("3DES");
    this.encryptedKeyRefs.clear();
    this.encryptedDataRefs.clear();
    this.keyRefs.clear();
    this.dataRefs.clear();
    this.elementList.clear();
    this.encryptedKeys.clear();
    this.encryptedDataElements.clear();
    this.encryptedKeyElements.clear();
    this.keyBuffer.clear();
    this.keyName.clear();
    this.encryptedKeyXPath.clear();
    this.outputXml.clear();
    setMode(2);
  }

  private void parseDocument()
  {
    EncryptedDataFinder finder = new EncryptedDataFinder();
    notifyInt1(5);
    notifyInt2(20);
    finder.setMonitor(getMonitor());
    finder.setEventSink((XmlStreamWriter) this);
    finder.collectNamespaces(this.encryptedDataRefs, this.encryptedKeyRefs);
    // A document with no EncryptedData element is rejected before any element is loaded.
    if (this.encryptedDataRefs.size() == 0) {
      throw new ComponentException(609, "Required element \"<EncryptedData>\" is missing.");
    }

    this.encryptedDataElements.clear();
    this.encryptedKeyElements.clear();
    notifyInt1(25);
    notifyInt2(40);
    int n = 0;
    while (n < this.encryptedDataRefs.size()) {
      this.encryptedDataElements.add(new EncryptedDataElement());
      EncryptedDataElement encryptedDataElement = (EncryptedDataElement)this.encryptedDataElements.get(this.encryptedDataElements.size() - 1);
      // Data elements share the range 0 to 15 by integer division; with 3 elements, element 0
      // covers 0–5, element 1 covers 5–10 and element 2 covers 10–15.
      int n2 = n * 15 / this.encryptedDataRefs.size();
      int n3 = (n + 1) * 15 / this.encryptedDataRefs.size();
      notifyRange(n2, 0);
      encryptedDataElement.load(this.encryptedDataRefs.getElement(n), false);
      notifyRange(n3, 0);
      ++n;
    }

    notifyInt1(45);
    notifyInt2(55);

    n = 0;
    while (n < this.encryptedKeyRefs.size()) {
      this.encryptedKeyElements.add(new EncryptedDataElement());
      EncryptedDataElement encryptedDataElement = (EncryptedDataElement)this.encryptedKeyElements.get(this.encryptedKeyElements.size() - 1);
      // Key elements share the range 0 to 10; with 4 keys the bounds are 0–2, 2–5, 5–7 and 7–10,
      // because 10/4, 20/4 and 30/4 round down.
      int n2 = n * 10 / this.encryptedKeyRefs.size();
      int n3 = (n + 1) * 10 / this.encryptedKeyRefs.size();
      notifyRange(n2, 0);
      encryptedDataElement.load(this.encryptedKeyRefs.getElement(n), true);
      notifyRange(n3, 0);
      ++n;
    }
  }

  private void encryptData()
  {
    EncryptedDataWriter writer = new EncryptedDataWriter();
    setStepStart(5);
    setStepEnd(70);
    writer.setMonitor(getMonitor());
    writer.setEventSink((XmlStreamWriter) this);
    writer.setXml(this.outputXml.getValue());
    // encryptedKeys is the same vector that getEncryptedKeys and getEncryptedDataDetails return to
    // callers.
    writer.generate(this, this.encryptedKeys, this.keyBuffer, this.encryptionKey, this.dataRefs, this.keyRefs);
    this.outputXml.setValue(writer.getOutputXML());
  }

  private void encryptKeys()
  {
    EncryptedKeyWriter keyWriter = new EncryptedKeyWriter();
    setStepStart(75);
    setStepEnd(95);
    setOutputEnabled(true);
    keyWriter.setMonitor(getMonitor());
    keyWriter.setXml(this.outputXml.getValue());
    keyWriter.write(this, this.dataRefs, this.keyRefs);
    this.outputXml.setValue(keyWriter.getEchoPath());
  }

  private void decryptData()
  {
    XmlDecryptor decryptor = new XmlDecryptor();
    notifyInt1(60);
    notifyInt2(95);
    setOutputEnabled(true);
    decryptor.setMonitor(getMonitor());
    decryptor.setEventSink((XmlStreamWriter) this);
    // Works on the elements that parseDocument loaded, so it must run after that method.
    decryptor.decrypt(this, this.encryptedDataElements, this.encryptedKeyElements, this.keyBuffer, this.decryptionKey);
  }

  // Handles the KeyName, UseOAEP and EncryptedKeyXPath settings; anything else goes to the base class.
  @Override
  protected String getParameter(NameValueParam param)
    throws ComponentException
  {
    // A query returns the current value; a set stores the value and then returns an empty string.
    if (param.hasName("KeyName")) {
      if (param.isQuery())
        return getPassword();
      resolveElementPrefix(param.getValue());
    } else if (param.hasName("UseOAEP")) {
      // The concatenation yields the text "true" or "false".
      if (param.isQuery())
        return "" + isVerifySignature();
      setVerifySignature(param.getBooleanValue());
    } else if (param.hasName("EncryptedKeyXPath")) {
      if (param.isQuery())
        return this.encryptedKeyXPath.getValue();
      // Writes the same buffer as resolveAttributePrefix, so getCertificateName reads this value
      // back.
      this.encryptedKeyXPath.setValue(param.getValue());
    }
    else { return super.getParameter(param); }
    return "";
  }
}
