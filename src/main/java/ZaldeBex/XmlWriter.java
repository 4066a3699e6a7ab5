package ZaldeBex;

/**
 * The transform pipe of one signature reference: the XML fed in runs through its processors, and
 * the digest of the last processor's output (base64) is the reference's digest value.
 */
class XmlWriter extends XmlProcessorPipe
{
  private String digestAlgorithm = "SHA1";

  public void setListener(TransformEventListener listener) { setMonitor(listener); }

  public void setPosition(long position)
  {
    if (getMonitor() != null) getMonitor().setPosition(position);
  }

  public void setDigestAlgorithm(String name) { digestAlgorithm = name; }

  public void splitAlgorithms(String data, String delimiters, ErrorHandler list) { tokenizeTo(data, delimiters, list); }

  public void splitParameters(String data, String delimiters, ErrorHandler list) { tokenizeEach(data, delimiters, list); }

  public void addTarget(String name, int mode) { addXmlElement(name, mode); }

  public void addReference(String data, boolean done) { feedInput(data, done); }

  /** The length of the output collected so far. */
  public int getLength() { return output.length(); }

  /** The base64 digest of the output with the digest algorithm set (SHA1, SHA256, MD5...). */
  public String getDetectedTransform()
  {
    try
    {
      DigestBase md = CryptoHelper.createHashAlgorithm(digestAlgorithm);
      byte[] data = StringCodec.canonicalToUtf8Bytes(output.getText());
      md.transformBytes(data, 0, data.length);
      return StringCodec.encodeBase64(CryptoHelper.getHashValue(md), false);
    }
    catch (CryptException e)
    {
      throw new ComponentException(602, formatOne("The digest algorithm '{0}' is not supported.", digestAlgorithm));
    }
  }
}
