package ZaldeBex;

/**
 *  DsaKey
 *  Holds the P, Q, G, Y and X values of a DSA key.
 *
 * Keys can be imported and exported as text (PEM or DSAKeyValue XML),
 * set from binary values, or copied to and from DsaKeyData objects.
 */
public class DsaKey extends KeyEntry
{
  

  /**
   * The five values are kept as raw bytes; an empty buffer means the value is not set.
   */
  private  ByteBuffer p = new ByteBuffer();
  private  ByteBuffer q = new ByteBuffer();
  private  ByteBuffer g = new ByteBuffer();
  private  ByteBuffer y = new ByteBuffer();
  private  ByteBuffer x = new ByteBuffer();
  private  int format = 0;
  /** 
   *  The export format of the key text: 0 (default) uses encodeKeyData,
   *  any other value uses exportKey.
   */
  public int getFormat()
  {
    return format;
  }
  /** 
   *  The export format of the key text: 0 (default) uses encodeKeyData,
   *  any other value uses exportKey.
   */
  public void setFormat(int value)
  {
    format = value;
  }

  /** 
   *  Exports the key without the X value.
   *  Returns an empty string when no key data is set.
   */
  public String getPublicKey()
  {
    // isEmpty is true only when all five values are empty, so a key with just X set still exports.
    if (isEmpty()) return "";
    // The output buffer is reused between calls, so it is cleared first; encodeKeyData appends
    // rather than replaces.
    privateOutput.clear();
    if (format == 0)
      exportKeyTo(false, privateOutput);
    else
      exportKey(false, privateOutput);
    return privateOutput.getText();
  }
  /** 
   *  Imports a key given as "-----BEGIN DSA", "-----BEGIN PUBLIC" or DSAKeyValue text.
   *  The X value is not imported.
   */
  public void setPublicKey(String value)
  {
    // Null or empty text is ignored and leaves the current key values unchanged.
    if (value != null && value.length() > 0)
    {
      // The text prefix is checked before any parsing, so unknown text fails with error 122 even
      // if it would decode.
      validateKey(value, false);
      // DER-encoded text goes through convertKey and skips the text parser.
      if (DataEncodingUtil.isDerEncoded(value))
      {
        convertKey(value, false);
        return;
      }
      importKeyString(value, false);
    }
  }

  /** 
   *  Exports the key including the X value.
   *  Returns an empty string when the X value is not set.
   */
  public String getPrivateKey()
  {
    // Requires a non-empty X value; P, Q, G and Y alone return an empty string.
    if (lacksPrivateKey()) return "";
    publicOutput.clear();
    if (format == 0)
      exportKeyTo(true, publicOutput);
    else
      exportKey(true, publicOutput);
    return publicOutput.getText();
  }
  /** 
   *  Imports a key that contains the X value (private PEM text, or
   *  DSAKeyValue XML with an X element).
   */
  public void setPrivateKey(String value)
  {
    if (value != null && value.length() > 0)
    {
      // With true, only private PEM headers or DSAKeyValue XML that contains an X or x element are
      // accepted.
      validateKey(value, true);
      if (DataEncodingUtil.isDerEncoded(value))
      {
        convertKey(value, true);
        return;
      }
      importKeyString(value, true);
    }
  }


  private  ByteBuffer privateOutput = new ByteBuffer();
  private  ByteBuffer publicOutput = new ByteBuffer();

  /** 
   *  P value. Binary format.
   *  P value (DSA).
   */
  public byte[] getP() { return bytesOf(p); }
  /** 
   *  P value. Binary format.
   *  P value (DSA).
   */
  public void setP(byte[] value) { assignParam(p, value, 0, value == null ? 0 : value.length); }
  /** 
   *  P value. Binary format.
   *  P value (DSA).
   */
  public void setP(byte[] value, int off, int len) { assignParam(p, value, off, len); }

  /** 
   *  Q value. Binary format.
   *  Q value (DSA).
   */
  public byte[] getQ() { return bytesOf(q); }
  /** 
   *  Q value. Binary format.
   *  Q value (DSA).
   */
  public void setQ(byte[] value) { assignParam(q, value, 0, value == null ? 0 : value.length); }
  /** 
   *  Q value. Binary format.
   *  Q value (DSA).
   */
  public void setQ(byte[] value, int off, int len) { assignParam(q, value, off, len); }

  /** 
   *  G value. Binary format.
   *  G value (DSA).
   */
  public byte[] getG() { return bytesOf(g); }
  /** 
   *  G value. Binary format.
   *  G value (DSA).
   */
  public void setG(byte[] value) { assignParam(g, value, 0, value == null ? 0 : value.length); }
  /** 
   *  G value. Binary format.
   *  G value (DSA).
   */
  public void setG(byte[] value, int off, int len) { assignParam(g, value, off, len); }

  /** 
   *  Y value. Binary format.
   *  Y value (DSA).
   */
  public byte[] getY() { return bytesOf(y); }
  /** 
   *  Y value. Binary format.
   *  Y value (DSA).
   */
  public void setY(byte[] value) { assignParam(y, value, 0, value == null ? 0 : value.length); }
  /** 
   *  Y value. Binary format.
   *  Y value (DSA).
   */
  public void setY(byte[] value, int off, int len) { assignParam(y, value, off, len); }

  /** 
   *  X value. Binary format.
   *  X value (DSA).
   */
  public byte[] getX() { return bytesOf(x); }
  /** 
   *  X value. Binary format.
   *  X value (DSA).
   */
  public void setX(byte[] value) { assignParam(x, value, 0, value == null ? 0 : value.length); }
  /** 
   *  X value. Binary format.
   *  X value (DSA).
   */
  public void setX(byte[] value, int off, int len) { assignParam(x, value, off, len); }

  /** 
   *  Set the DsaKeyData parameters.
   * Same as setKeyData(kd, true).
   * @param kd 
   *  Key data (P, Q, G, Y, X) to set.
   */
  public void setKeyData(DsaKeyData kd)
  {
    this.setKeyData(kd, true);
  }
  /** 
   *  Set the DsaKeyData parameters.
   * Set the parameters for the DSA key and strip leading zeros from them.
   * @param kd 
   *  Key data (P, Q, G, Y, X) to set.
   * @param withPrivate 
   *  When true, the X value of kd is set as well.
   */
  public void setKeyData(DsaKeyData kd, boolean withPrivate)
  {
    // A null array clears the value, so fields missing from kd are cleared here, not kept.
    setP(kd.p);
    setQ(kd.q);
    setG(kd.g);
    setY(kd.y);
    // When withPrivate is false, the existing X value is kept as it was.
    if (withPrivate)
      setX(kd.x);
    // Zeros are stripped after all values are set, including an X that was kept rather than set.
    DataEncodingUtil.stripLeadingZeros(p);
    DataEncodingUtil.stripLeadingZeros(q);
    DataEncodingUtil.stripLeadingZeros(g);
    DataEncodingUtil.stripLeadingZeros(y);
    DataEncodingUtil.stripLeadingZeros(x);
  }

  /** 
   *  Return the DsaKeyData parameters.
   * Same as getKeyData(kd, true).
   * @param kd 
   *  This parameter receives the contents of P, Q, G, Y, X.
   */
  public void getKeyData(DsaKeyData kd)
  {
    this.getKeyData(kd, true);
  }
  /** 
   *  Return the DsaKeyData parameters.
   * Copies the non-empty key values into kd.
   * @param kd 
   *  This parameter receives the contents of P, Q, G, Y, X.
   * @param withPrivate 
   *  When true, the X value is copied as well.
   */
  public void getKeyData(DsaKeyData kd, boolean withPrivate)
  {
    // Empty values are not copied, so kd keeps whatever it held for those fields.
    if (p.length() > 0) kd.p = getP();
    if (q.length() > 0) kd.q = getQ();
    if (g.length() > 0) kd.g = getG();
    if (y.length() > 0) kd.y = getY();
    if (withPrivate && x.length() > 0) kd.x = getX();
    // Called after copying so that kd can get a Y value when it has only the other fields.
    CertKeyUtil.computeY(kd);
  }


  /** 
   *  Reset the class.
   * Reset the class.
   */
  public void clear()
  {
    this.p.clear();
    this.q.clear();
    this.g.clear();
    this.y.clear();
    this.x.clear();
    
    this.privateOutput.clear();
    this.publicOutput.clear();
  }
  /**  Test if key data is empty. */
  public boolean isEmpty()
  {
    return p.length() <= 0 && q.length() <= 0 && g.length() <= 0 && y.length() <= 0 && x.length() <= 0;
  }
  /**  Test if the key data lacks a private key. */
  public boolean lacksPrivateKey()
  {
    return isEmpty() || x.length() <= 0;
  }
  /**
   * Return a clone of this object.
   */
  @Override
  public Object clone() throws CloneNotSupportedException
  {
    DsaKey result = (DsaKey) super.clone();
    result.p = copyOf(p);
    result.q = copyOf(q);
    result.g = copyOf(g);
    result.y = copyOf(y);
    result.x = copyOf(x);
    result.privateOutput = new ByteBuffer();
    result.publicOutput = new ByteBuffer();
    return result;
  }
  /**
   * Constructor.
   */
  public DsaKey()
  {
    super();
    clear();
    format = 0;
  }
  /**
   * Constructor for binary values.
   * @param p  p value.
   * @param q  q value.
   * @param g  g value.
   * @param y  y value.
   */
  public DsaKey(byte[] p, byte[] q, byte[] g, byte[] y)
  {
    this();
    // Values are stored without stripping leading zeros, unlike setKeyData.
    this.p.setBytes(p);
    this.q.setBytes(q);
    this.g.setBytes(g);
    this.y.setBytes(y);

  }
  /**
   * Constructor for binary values.
   * @param p  p value.
   * @param q  q value.
   * @param g  g value.
   * @param y  y value.
   * @param x  x value.
   */
  public DsaKey(byte[] p, byte[] q, byte[] g, byte[] y, byte[] x)
  {
    this();
    this.p.setBytes(p);
    this.q.setBytes(q);
    this.g.setBytes(g);
    this.y.setBytes(y);
    this.x.setBytes(x);

  }

  private static ByteBuffer copyOf(ByteBuffer v)
  {
    ByteBuffer r = new ByteBuffer();
    byte[] b = v.getBytes();
    if (b != null && b.length > 0)
      r.setBytes(StringCodec.copyRange(b, 0, b.length));
    return r;
  }
  private byte[] bytesOf(ByteBuffer v)
  {
    return v.getBytes();
  }
  private void assignParam(ByteBuffer target, byte[] value, int off, int len)
  {
    // A null array or non-positive length clears the value instead of failing.
    if (value == null || len <= 0)
      target.clear();
    else if ((off+len) <= value.length)
      target.setBytes(StringCodec.copyRange(value, off, len));
    else
      throw new ComponentException(105, "DSA key parameters incorrect.");
  }



  /**
   * Builds PEM text through encodeKeyData, appending to result.
   */
  private void exportKeyTo(boolean withPrivate, ByteBuffer result)
  {
    DsaKeyData data = new DsaKeyData();
    getKeyData(data, withPrivate);
    encodeKeyData(data, result);
  }

  private void importKeyString(String newKey, boolean withPrivate)
  {
    ByteBuffer text = new ByteBuffer();
    text.setText(newKey);
    if (text.length() > 0)
    {
      DsaKeyData data = parseKeyData(newKey);
      setKeyData(data, withPrivate);
    }
  }


  /**
   *  Export the key as text.
   *
   * Writes the text made by CertKeyUtil.dsaToXml into result.
   *
   * @param withPrivate Include the X value.
   * @param result Receives the key text.
   */
  public void exportKey(boolean withPrivate, ByteBuffer result)
  {
    // Unlike getPrivateKey and getPublicKey, an empty key throws error 102 here instead of giving
    // an empty string.
    if (isEmpty())
      throw new ComponentException(102, "No Key specified.");
    DsaKeyData data = new DsaKeyData();
    getKeyData(data, withPrivate);
    result.setText(CertKeyUtil.dsaToXml(data, withPrivate));
  }

  /**
   *  Convert an encoded key and set its values.
   *
   * @param pemKey The key text to convert.
   * @param withPrivate Set the X value as well.
   */
  public void convertKey(String pemKey, boolean withPrivate)
  {
    // Type 17 is used for DER input, while parseKeyData uses type 7 for text.
    CertificateInfo info = new CertificateInfo(17, pemKey, "", "*");
    setKeyData((DsaKeyData)CertKeyUtil.toDsaKeyObject(info), withPrivate);
  }

  private void validateKey(String key, boolean withPrivate)
  {
    boolean valid = false;
    ByteBuffer text = new ByteBuffer();
    text.setText(key);
    // Normalized before the prefix tests so the headers are matched on normalized text.
    text.normalize();
    if (withPrivate)
    {
      // The private check is made before the DSAKeyValue check, so private PEM needs no X element
      // test.
      valid = text.startsWith("-----BEGIN DSA PRIVATE") || text.startsWith("-----BEGIN PRIVATE");
      if (!valid && text.startsWith("<DSAKeyValue>"))
        valid = text.indexOf("<X>") > 0 || text.indexOf("<x>") > 0;
    }
    else
    {
      // The "-----BEGIN DSA" prefix also matches "-----BEGIN DSA PRIVATE".
      valid = text.startsWith("-----BEGIN DSA") || text.startsWith("-----BEGIN PUBLIC") || text.startsWith("<DSAKeyValue>");
    }
    if (!valid)
      throw new ComponentException(122, "The specified key is invalid.");
  }

  /**
   *  Encode DSA key data as text.
   *
   * @param data DsaKeyData data object to encode.
   * @param result Receives the appended key text.
   */
  public static void encodeKeyData(DsaKeyData data, ByteBuffer result)
  {
    result.append(CertKeyUtil.dsaPrivateKeyPem(data));
  }

  /**
   *  Decode a DSA key text into a DsaKeyData object.
   *
   * @param pemKey dsa key text.
   * @return DsaKeyData object with dsa key fields.
   */
  public static DsaKeyData parseKeyData(String pemKey)
  {
    return (DsaKeyData)CertKeyUtil.toDsaKeyObject(new CertificateInfo(7, pemKey, "", "*") );
  }
}
