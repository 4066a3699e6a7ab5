package ZaldeBex;

import java.util.Vector;

/**
 * The engine of Xmlsig: signs a document with an enveloped XML signature (XmlSignature) over its
 * references (XmlSignature2), and verifies such a signature.
 */
public class XmlSignatureProcessor extends TransformProcessor
{
  private ArmorEventListener listener2 = null;
  private CertificateInfo signerCertificate;
  private CertificateInfo certificate;
  private ByteBuffer hmacKey = new ByteBuffer();
  private ByteBuffer signatureAlgorithm = new ByteBuffer();
  private ByteBuffer signatureXPath = new ByteBuffer();
  private Vector signatures = new Vector();
  private int canonicalization;

  public XmlSignatureProcessor(Object owner, Object sync)
  {
    super(owner, sync);
    if (owner instanceof ArmorEventListener)
      this.listener2 = (ArmorEventListener) owner;
    try {
      clear();
    }
    catch (ComponentException ignored)
    {
    }
  }

  @Override
  public void fireError(int code, String description)
  {
    if (this.listener2 != null)
      this.listener2.fireError(code, description);
  }

  @Override
  public void fireStatus(String message)
  {
    if (this.listener2 != null)
      this.listener2.fireStatus(message);
  }

  @Override
  public void fireProgress(long current, int percent, int stage, boolean[] cancel)
  {
    if (this.listener2 != null)
      this.listener2.fireProgress(current, percent, stage, cancel);
  }

  /** The canonicalization method of the signature (0 C14N ... 5 EXC_C14N_COMMENTS). */
  public int getSignatureMethodId() { return canonicalization; }

  public void setDigestMethod(int method) { canonicalization = method; }

  /** The certificate that signs. */
  public CertificateInfo getSignerCertificate() { return signerCertificate; }

  public void setSignerCertificate(CertificateInfo cert) { signerCertificate = cert; }

  /** The signer's certificate read from the KeyInfo of the signature verified last. */
  public CertificateInfo getCertificate() { return certificate; }

  public void setCertificate(CertificateInfo cert) { certificate = cert; }

  /** The HMAC key. */
  public byte[] getSignatureValue() { return hmacKey.getBytes(); }

  public void setSignatureValue(byte[] key) { hmacKey.setBytes(key == null ? EMPTY_BYTES : key); }

  public String getSignatureAlgorithm() { return signatureAlgorithm.getText(); }

  public void setSignatureAlgorithm(String algorithm) { signatureAlgorithm.setText(algorithm); }

  /** Where the signature goes: the element of this XPath ("" or "/": the root element). */
  public String getBaseUri() { return signatureXPath.getText(); }

  public void setBaseUri(String xpath) { signatureXPath.setText(xpath); }

  /** The references (XmlSignature2) to sign, or those of the signature verified last. */
  public Vector getSignatures() { return signatures; }

  @Override
  public void clear()
  {
    super.clear();
    if (signatureAlgorithm == null)
      return; // called by a base constructor: the fields are not there yet
    signerCertificate = null;
    certificate = null;
    hmacKey.clear();
    signatureAlgorithm.setText("RSA-SHA1");
    signatureXPath.clear();
    signatures.clear();
    canonicalization = 0;
    preserveWhitespace2 = true; // the canonicalization methods it names keep whitespace-only text
  }

  public void sign() throws ComponentException
  {
    notifyKind1("Starting to sign XML.");
    prepare();
    ByteBuffer document = new ByteBuffer();
    readInput(document);

    XmlSignature signature = new XmlSignature();
    signature.setMonitor(getMonitor());
    appendCanonByIndex(canonicalization, signature.canonicalizationMethod);
    signature.signatureMethod.setText(signatureAlgorithm.getText());
    signature.references.addAll(signatures);
    // With no reference given, the whole document is signed.
    if (signature.references.size() == 0)
      signature.references.add(new XmlSignature2());
    if (!matches(signatureAlgorithm.getText(), "HMAC-SHA1") && signerCertificate != null)
      signature.transformsHelper.x509Data.setText(StringCodec.newStringDefault(signerCertificate.getPemCertificate()));

    ReferenceDigester digester = new ReferenceDigester();
    digester.setMonitor(getMonitor());
    digester.setXml(document.getText());
    notifyInt1(0);
    notifyInt2(50);
    digester.compute(signature, preserveWhitespace2, normalizeLineEndings);
    signature.initBuffers();

    SignatureAppender appender = new SignatureAppender();
    appender.setMonitor(getMonitor());
    appender.setXml(document.getText());
    notifyInt1(50);
    notifyInt2(100);
    setOutputEnabled(true);
    appender.append(this, signatureXPath.getText(), 0, preserveWhitespace2, normalizeLineEndings,
        signature, signerCertificate, hmacKey);
    notifyKind1("Finished signing XML.");
  }

  public void verify() throws ComponentException
  {
    notifyKind1("Starting to verify signature.");
    prepare();
    ByteBuffer document = new ByteBuffer();
    readInput(document);

    // the Signature element's own text, its start tag carrying the namespace declarations in scope
    SignatureFinder finder = new SignatureFinder();
    finder.setMonitor(getMonitor());
    finder.setXml(document.getText());
    ErrorHandler found = new ErrorHandler();
    finder.collectSignatures(found);
    String signatureXml = found.size() > 0 ? found.getElement(0) : "";
    if (getLength(signatureXml) == 0)
      throw new ComponentException(609, "Required element \"<Signature>\" is missing.");

    XmlSignature signature = new XmlSignature();
    signature.setMonitor(getMonitor());
    signature.signedInfoText.setText(signatureXml);
    // The signer's certificate in the KeyInfo takes the place of the one set (SignerCert).
    CertificateInfo keyInfoCertificate = new CertificateInfo();
    signature.parseSignature(this, keyInfoCertificate);
    boolean certParsed = signature.transformsHelper.valid;
    if (certParsed)
      certificate = keyInfoCertificate;
    signatures.clear();
    signatures.addAll(signature.references);
    // A reference names its element by URI: "" the whole document, "#id" the element of that Id.
    for (int i = 0; i < signatures.size(); i++)
    {
      XmlSignature2 reference = (XmlSignature2) signatures.get(i);
      if (reference.getPrefix().startsWith("#"))
        reference.setUri("@Id=" + reference.getPrefix().substring(1));
    }
    fireSignatureInfo(signature.signatureId.getText(), certParsed);

    ReferenceDigester digester = new ReferenceDigester();
    digester.setMonitor(getMonitor());
    digester.setXml(document.getText());
    notifyInt1(0);
    notifyInt2(80);
    digester.verify(signature, preserveWhitespace2, normalizeLineEndings);

    if (!verifySignatureValue(signature, signatureXml))
      throw new ComponentException(604, "Signature value does not match.");
    setOutputEnabled(true);
    writeOutput(document.getText());
    notifyKind1("Signature verified.");
  }

  private void fireSignatureInfo(String signatureId, boolean signerCertParsed)
  {
    if (this.listener2 != null)
      this.listener2.fireSignatureInfo(signatureId, signerCertParsed);
  }

  /** Checks the SignatureValue against the canonical SignedInfo with the key the method needs. */
  private boolean verifySignatureValue(XmlSignature signature, String signatureXml)
  {
    String method = signature.signatureMethod.getText();
    String expected = signature.signatureValue.getText().replaceAll("\\s", "");
    if (matches(method, "HMAC-SHA1"))
    {
      if (hmacKey.getBytes() == null || hmacKey.getBytes().length == 0)
        return false;
      ByteBuffer value = new ByteBuffer();
      SignatureCalculator calculator = new SignatureCalculator();
      calculator.setListener(getMonitor());
      calculator.computeSignature(signatureXml, signature.canonicalizationMethod.getText(),
          preserveWhitespace2, normalizeLineEndings, method, null, hmacKey, value);
      return matches(value.getText(), expected);
    }

    XmlProcessorPipe pipe = new XmlProcessorPipe();
    pipe.setMonitor(getMonitor());
    pipe.addTransform(signature.canonicalizationMethod.getText(), "SignedInfo", preserveWhitespace2,
        normalizeLineEndings, "");
    pipe.feedInput(signatureXml, true);
    byte[] signedInfo = StringCodec.canonicalToUtf8Bytes(pipe.initBuffers());
    ByteBuffer signatureBytes = new ByteBuffer();
    signatureBytes.setText(expected);
    signatureBytes.decode();
    CertificateInfo key = certificate != null ? certificate : signerCertificate;
    if (key == null)
      throw new ComponentException(611, "No certificate to verify the signature with.");
    if (matches(method, "RSA-SHA1") || matches(method, "RSA-SHA256"))
    {
      RsaKeyEncoder rsa = new RsaKeyEncoder(null, new Object());
      rsa.setHashType(matches(method, "RSA-SHA256") ? 2 : 0);
      rsa.setSignerCert(key);
      rsa.setData(signedInfo);
      rsa.setHashSignature(signatureBytes.getBytes());
      return rsa.verifySignature();
    }
    if (matches(method, "DSA-SHA1"))
    {
      DsaSigner dsa = new DsaSigner(null, new Object());
      dsa.setHashType(0);
      dsa.setSignerCertificate(key);
      dsa.setData(signedInfo);
      dsa.setSignature(signatureBytes.getBytes());
      return dsa.verify();
    }
    throw new ComponentException(602, formatOne("Signature algorithm '{0}' is not supported.", method));
  }
}
