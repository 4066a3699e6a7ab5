package ZaldeBex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.Vector;

public class PkcsKeyStore extends CertificateStore2
{
  // <editor-fold defaultstate="" desc="Private objects">
  private String keyAlgorithmOid = "";
  
  private Vector privateKeyEntries = new Vector();
  // </editor-fold>
  
  protected PkcsKeyStore()
  {
    super();
  }
  
  
  @Override
  public void storePassphrase(int storeType, byte[] inData, String psswd)
  {
    password = psswd;
    emptyData = StringCodec.copyBytes(inData);
    this.storeType = storeType;
    if (storeType == 2)
    {
      File f = new File(StringCodec.newStringDefault(inData));
      if (!f.exists())
        return;
      ByteBuilder b = new ByteBuilder();
      byte[] buf = new byte[65536];
      try
      {
        FileInputStream fis = new FileInputStream(f);
        while (true)
        {
            int x = fis.read(buf);
            if (x <= 0)
              break;
          b.appendRange(buf, 0, x);
        }
        fis.close();
      }
      catch (Exception ex)
      {
        throw new ComponentException(305, "Could not read file (" + f.getName() + ").");
      }
      inData = b.toByteArray();
    }
    else
    {
      if (inData.length == 0)
        return;
    }
    try
    {
      certificateFromBytes(inData);
    }
    catch(ComponentException ce)
    {
      throw new ComponentException(ce, "Cannot open cerificate store: Invalid format or the specified password is not correct.");
    }
    }
  
  
  // <editor-fold defaultstate="" desc="Private Methods">
  private void certificateFromBytes(byte[] bytes)
  {
    InflateReader pfx = new InflateReader();
    pfx.parse(bytes);
    ContentInfoList sc = new ContentInfoList();
    if (pfx.symbolReader.content.value instanceof BufferedBase64Decoder)
      sc.parse(((BufferedBase64Decoder)(pfx.symbolReader.content.value)).data);
    for (int i = 0; i < sc.size(); i++)
    {
      ContentInfo2 ci = (ContentInfo2)(sc.get(i));
      if (ci.contentBody.value instanceof BufferedBase64Decoder)
      {
        keySizeOf(((BufferedBase64Decoder)(ci.contentBody.value)).data);
      }
      else if (ci.contentBody.value instanceof SequenceCodec)
      {
        SequenceCodec ets = (SequenceCodec)(ci.contentBody.value);
        String algId = ets.secondItem.algorithm.value.oid;
        AsnDecoder parameters = ets.secondItem.algorithm.parameters;
        keySizeOf(decryptSafeContents(ets.secondItem.encryptedContent.data, algId, parameters));
      }
    }
  }
  
  private void keySizeOf(byte[] bytes)
  {
    SafeContents sc = new SafeContents();
    sc.parse(bytes);
    for (int i = 0; i < sc.size(); i++)
    {
      Pkcs7ContentParser sb = (Pkcs7ContentParser)(sc.get(i));
      if (sb.digest.value instanceof CertificateContentInfo)
      {
        CertificateContentInfo ci = (CertificateContentInfo)(sb.digest.value);
        if (ci.contentType.oid.equals("1.2.840.113549.1.9.22.1"))
        {
          ExtendedCertOrCertificate c = new ExtendedCertOrCertificate();
          c.setBytes(((BufferedBase64Decoder)(ci.contentBody.value)).data);
          CertEntry ce = new CertEntry();
          ce.friendlyName = findAttributeValue(sb.compressionOption.attributes, "1.2.840.113549.1.9.21");
          ce.localKeyId = findAttributeValue(sb.compressionOption.attributes, "1.2.840.113549.1.9.20");
          ce.certificate = c;
          ce.alias = ce.friendlyName;
          certEntries.add(ce);
        }
      }
      else if (sb.digest.value instanceof EncryptedKeyInfo)
      {
        PrivateKeyEntry pke = new PrivateKeyEntry();
        pke.friendlyName = findAttributeValue(sb.compressionOption.attributes, "1.2.840.113549.1.9.21");
        pke.localKeyId = findAttributeValue(sb.compressionOption.attributes, "1.2.840.113549.1.9.20");
        pke.keyBag = (EncryptedKeyInfo)(sb.digest.value);
        privateKeyEntries.add(pke);
      }
    }
    }
  
  private String findAttributeValue(Vector attributes, String name)
  {
    for (int i = 0; i < attributes.size(); i++)
    {
        SignedAttribute ai = (SignedAttribute)(attributes.get(i));
      if (ai.type.oid.equals(name))
      {
        AsnDecoder adb = ai.values.get(0);
        byte[] dataBytes = adb.data;
        if (name.equals("1.2.840.113549.1.9.21") && adb.expectedTag == 4)
        {
          return "" + StringCodec.readIntBigEndian(dataBytes, 0, dataBytes.length);
        }
        else if (name.equals("1.2.840.113549.1.9.20") && adb.expectedTag == 30)
        {
          String s = StringCodec.newStringWithCharset(dataBytes, "UTF-16BE");
          while (s.length() > 0 && s.charAt(s.length() - 1) == '\u0000')
            s = s.substring(0, s.length() - 1);
          return s;
        }
      }
    }
    return "";
  }
  
  // </editor-fold>
  
  @Override
  public String getPasswordBytes(String subjectRDN, byte[] privateKeyBytes)
  {
    CertEntry cd = null;
    for(int i = 0; i < certEntries.size(); i++)
    {
      CertEntry ce = (CertEntry)(certEntries.get(i));
      if (subjectRDN.equals("*"))
        cd = ce;
      else if (getSubjectDn(ce.certificate).indexOf(subjectRDN) > -1)
        cd = ce;
      if (StringCodec.bytesEqual(privateKeyBytes, getRawCertBytes(ce.certificate)))
      {
        cd = ce;
        break;
      }
    }
    if (cd == null)
      return "";
    return getPublicKeyBase64(cd.certificate);
  }
  
  private byte[] decryptSafeContents(byte[] encrypted, String algOid, AsnDecoder paramsStage)
  {
    int keyLength = 128;
    if (algOid.equals("1.2.840.113549.1.12.1.1"))
      keyLength = 128;
    else if (algOid.equals("1.2.840.113549.1.12.1.2"))
      keyLength = 40;
    else if (algOid.equals("1.2.840.113549.1.12.1.3"))
      keyLength = 192;
    else if (algOid.equals("1.2.840.113549.1.12.1.4"))
      keyLength = 128;
    else if (algOid.equals("1.2.840.113549.1.12.1.5"))
      keyLength = 128;
    else if (algOid.equals("1.2.840.113549.1.12.1.6"))
      keyLength = 40;
    else
      keyLength = 0;
    //Unpack params
    byte[] paramBytes = paramsStage.toBytes();
    PbeParameters pbe = new PbeParameters();
    pbe.parse(paramBytes);
    //Prepare key deriver
    Pkcs12KeyDeriver kd = new Pkcs12KeyDeriver();
    kd.setSalt(pbe.salt.data);
    kd.setDigestAlgorithm("SHA1");
    kd.setPassword(password);
    try
    {
      byte[] key = kd.deriveKey(pbe.iterations.value, keyLength / 8);
      byte[] iv = kd.deriveIv(pbe.iterations.value, 8);
      byte[] plainText;
      if (algOid.equals("1.2.840.113549.1.12.1.1") || algOid.equals("1.2.840.113549.1.12.1.2"))
        plainText = SimpleCipher.process(encrypted, key);
      else if (algOid.equals("1.2.840.113549.1.12.1.3") || algOid.equals("1.2.840.113549.1.12.1.4"))
      {
        BlockCipher3 mcCipher = CryptoHelper.createSymmetricAlgorithm("3des");
        CryptoHelper.setCipherBlockSize(mcCipher, 2);
        CryptoHelper.setCipherRounds(mcCipher, 1);
        plainText = mcCipher.createTransform(key, iv).transformFinal(encrypted, 0, encrypted.length);
      }
      else if (algOid.equals("1.2.840.113549.1.12.1.5") || algOid.equals("1.2.840.113549.1.12.1.6"))
      {
        BlockCipher3 rc2Cipher = CryptoHelper.createSymmetricAlgorithm("rc2");
        CryptoHelper.setCipherBlockSize(rc2Cipher, 2);
        CryptoHelper.setCipherRounds(rc2Cipher, 1);
        CryptoHelper.initCipher(rc2Cipher, keyLength);
        plainText = rc2Cipher.createTransform(key, iv).transformFinal(encrypted, 0, encrypted.length);
      }
      else
        plainText = ConfigurableBase.emptyBytes;
      return plainText;
    }
    catch(Exception e)
    {
      throw new ComponentException(271, "Cannot open certificate store: The specified password is not correct.");
    }
    }
  
  @Override
  public void removeKey(String oid)
  {
    throw new ComponentException(702, "Not implemented.");
  }
  
  private PrivateKeyEntry findPrivateKeyEntry(String fn)
  {
    PrivateKeyEntry pke;
    for (int i = 0; i < privateKeyEntries.size(); i++)
    {
      pke = (PrivateKeyEntry)(privateKeyEntries.get(i));
      if (pke.friendlyName.equals(fn))
        return pke;
    }
    pke = null;
    return pke;
  }
  
  @Override
  public String getPassword(String friendlyName, String password)
  {
    PrivateKeyEntry pke = findPrivateKeyEntry(friendlyName);
    if (pke == null)
      throw new ComponentException(289, "Unable to parse private key");
    try
    {
      byte[] privateKeyInfoBytes = extractPrivateKeyBytes(pke.keyBag);
      if (keyAlgorithmOid.equals("1.2.840.113549.1.1.1"))
      {
        byte[] block = StringCodec.encodePem(privateKeyInfoBytes, "RSA PRIVATE KEY");
        return StringCodec.newStringDefault(block);
      }
      else if (keyAlgorithmOid.equals("1.2.840.10040.4.1"))
      {
        byte[] block1 = StringCodec.encodePem(privateKeyInfoBytes, "DSA PRIVATE KEY");
        return StringCodec.newStringDefault(block1);
      }
      else
        return "";
    }
    catch(Exception ex)
    {
      throw new ComponentException(289, "Unable to parse private key");
    }
    }
  
  private byte[] extractPrivateKeyBytes(EncryptedKeyInfo keyBag)
  {
    byte[] pkBytes = null;
    byte[] privateKeyInfoBytes;
    if (keyBag != null)
    {
      String algId = keyBag.algorithm.algorithm.oid;
      AsnDecoder parameters = keyBag.algorithm.parameters;
      privateKeyInfoBytes = decryptSafeContents(keyBag.encryptedData.data, algId, parameters);
    }
    else
    {
      privateKeyInfoBytes = null;
    }
    PrivateKeyInfo pki = new PrivateKeyInfo();
    pki.parse(privateKeyInfoBytes);
    keyAlgorithmOid = pki.algorithm.algorithm.oid;
    if (keyAlgorithmOid.equals("1.2.840.113549.1.1.1"))
    {
      byte[] rsaPrivateKeyBytes = StringCodec.copyBytes(pki.privateKey.data);
      PrivateKeyInfo pki2 = new PrivateKeyInfo();
      pki2.version.value = 0;
      pki2.algorithm.algorithm.oid = keyAlgorithmOid;
      pki2.privateKey.data = rsaPrivateKeyBytes;
      pkBytes = StringCodec.copyBytes(pki2.toBytes());
    }
    else if (keyAlgorithmOid.equals("1.2.840.10040.4.1"))
    {
      pkBytes = StringCodec.copyBytes(privateKeyInfoBytes);
    }
    return pkBytes;
  }
  
  @Override
  public boolean containsKey(String friendlyName)
  {
    return findPrivateKeyEntry(friendlyName) != null;
  }
  
  @Override
  public String getAliasFor(String friendlyName)
  {
    PrivateKeyEntry pke = findPrivateKeyEntry(friendlyName);
    return (pke == null) ? "" : pke.localKeyId;
  }
  
  @Override
  public int getEntryCount()
  {
    if (privateKeyEntries.size() > 0)
    {
      EncryptedKeyInfo keyBag = ((PrivateKeyEntry)(privateKeyEntries.get(0))).keyBag;
      String algId = keyBag.algorithm.algorithm.oid;
      AsnDecoder parameters = keyBag.algorithm.parameters;
      byte[] privateKeyInfoBytes = decryptSafeContents(keyBag.encryptedData.data, algId, parameters);
      PrivateKeyInfo pki = new PrivateKeyInfo();
      pki.parse(privateKeyInfoBytes);
      keyAlgorithmOid = pki.algorithm.algorithm.oid;
      if (keyAlgorithmOid.equals("1.2.840.113549.1.1.1"))
      {
        return 1;
      }
      else if (keyAlgorithmOid.equals("1.2.840.10040.4.1"))
      {
        return 2;
      }
    }
    return -1;
  }
  
  @Override
  public PrivateKey getPrivateKey(String friendlyName, String password)
  {
    PrivateKey key = null;
    PrivateKeyEntry pke = findPrivateKeyEntry(friendlyName);
    if (pke == null)
      throw new ComponentException(289, "Unable to parse private key");
    try
    {
      byte[] privateKeyInfoBytes;
      if (pke.keyBag != null)
      {
        String algId = pke.keyBag.algorithm.algorithm.oid;
        AsnDecoder parameters = pke.keyBag.algorithm.parameters;
        privateKeyInfoBytes = decryptSafeContents(pke.keyBag.encryptedData.data, algId, parameters);
      }
      else
        privateKeyInfoBytes = null;
      PrivateKeyInfo pki = new PrivateKeyInfo();
      pki.parse(privateKeyInfoBytes);
      keyAlgorithmOid = pki.algorithm.algorithm.oid;
      if (keyAlgorithmOid.equals("1.2.840.113549.1.1.1"))
      {
        SecretKeyPacket2 SecretKeyPacketPrivate = new SecretKeyPacket2();
        SecretKeyPacketPrivate.decodeContent(pki.privateKey.data);
        BigInteger modulus = new BigInteger(1, SecretKeyPacketPrivate.timePart.data); // n
        BigInteger publicExponent = new BigInteger(1, SecretKeyPacketPrivate.expiryPart.data); // e
        BigInteger privateExponent = new BigInteger(1, SecretKeyPacketPrivate.algorithmPart.data); // d
        BigInteger primeP = new BigInteger(1, SecretKeyPacketPrivate.flagsPart.data); // p
        BigInteger primeQ = new BigInteger(1, SecretKeyPacketPrivate.userIdPart.data); // q
        BigInteger primeExponentP = new BigInteger(1, SecretKeyPacketPrivate.hashPart.data); // dP
        BigInteger primeExponentQ = new BigInteger(1, SecretKeyPacketPrivate.cipherPart.data); // dQ
        BigInteger crtCoefficient = new BigInteger(1, SecretKeyPacketPrivate.checksumPart.data); // qInv
        RSAPrivateCrtKeySpec rsaPrivateCrtKeySpec = new RSAPrivateCrtKeySpec(modulus, publicExponent,
            privateExponent, primeP, primeQ, primeExponentP, primeExponentQ, crtCoefficient);
        KeyFactory factory = KeyFactory.getInstance("RSA");
        key = factory.generatePrivate(rsaPrivateCrtKeySpec);
      }
      else if (keyAlgorithmOid.equals("1.2.840.10040.4.1"))
      {
        ThreePartCodec DsaParameters = new ThreePartCodec();
        DsaParameters.parse(pki.algorithm.parameters.toBytes());
        IntegerValue SecretKeyPacketValue = new IntegerValue();
        SecretKeyPacketValue.parse(pki.privateKey.data);
        BigInteger x = new BigInteger(1, SecretKeyPacketValue.data); // x
        BigInteger p = new BigInteger(1, DsaParameters.first.data); // p
        BigInteger q = new BigInteger(1, DsaParameters.second.data); // q
        BigInteger g = new BigInteger(1, DsaParameters.third.data); // g
        DSAPrivateKeySpec dsaPrivateKeySpec = new DSAPrivateKeySpec(x, p, q, g);
        KeyFactory factory = KeyFactory.getInstance("DSA");
        key = factory.generatePrivate(dsaPrivateKeySpec);
      }
      return key;
      }
    catch(Exception ex)
    {
      throw new ComponentException(289, "Unable to parse private key");
    }
    }
  
  @Override
  public void load(CertificateStore targetStore) throws Exception
  {
    for (int i = 0; i < certEntries.size(); i++)
    {
        ExtendedCertOrCertificate c = ((CertEntry)(certEntries.get(i))).certificate;
      targetStore.addEntry(StringCodec.encodePem(getRawCertBytes(c), "CERTIFICATE"), getSubjectDn(c), 
        getIssuerDn(c), getSerialNumber(c), containsKey(((CertEntry)(certEntries.get(i))).friendlyName));
    }
    }
  
  @Override
  public PublicKey getPublicKey(String subjectRDN, byte[] privateKeyBytes)
  {
    PublicKey pairOut = null;
    CertEntry cd = null;
    for(int i = 0; i < certEntries.size(); i++)
    {
      CertEntry ce = (CertEntry)(certEntries.get(i));
      if (subjectRDN.equals("*"))
        cd = ce;
      else if (getSubjectDn(ce.certificate).indexOf(subjectRDN) > -1)
        cd = ce;
      if (StringCodec.bytesEqual(privateKeyBytes, getRawCertBytes(ce.certificate)))
      {
        cd = ce;
        break;
      }
    }
    if (cd != null)
      pairOut = toPublicKey(cd.certificate);
    return pairOut;
  }
  
  @Override
  public void addKey(String alias, int portNumber, int keyNumber, CertificateInfo certificate, CertSource source, Vector chain, String password, int keyAlgorithm, String keyFormat)
  {
    try
    {
      byte[] keyBytes = CertKeyUtil.buildPkcs12(alias, portNumber, this.password, keyNumber, certificate, source, chain, keyAlgorithm, keyFormat);
      if (storeType == 2)
      {
        FileOutputStream fos = new FileOutputStream(StringCodec.newStringDefault(emptyData));
        fos.write(keyBytes);
        fos.close();
      }
      else
        emptyData = StringCodec.copyBytes(keyBytes);
    }
    catch(Exception ex)
    {
      throw new ComponentException(291, ComponentException.messageOf(ex));
    }
    }
}
