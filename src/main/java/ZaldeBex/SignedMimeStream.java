package ZaldeBex;

import java.io.IOException;
import java.io.InputStream;

/**
 * A stream that processes the source stream while returning S/MIME digital signature info.
 */
public class SignedMimeStream extends InputStream
{

  private DigestingInputStream source = null;
  private int hashAlgorithm = 0;
  private boolean includeChain = true;
  private int bufferLength = 0;
  private byte[] buffer = null;
  private int bufferPos = 0;
  private String boundary = "";
  private int state = 0;
  private CertificateInfo signer = null;
  private CertificateInfo additionalSigner = null;
  private boolean binaryOutput;
  private boolean signedAttributes;
  private boolean includeCertificates;

  /**
  * Creates a new stream.
  * @param source The stream to read.
  * @param boundary boundary line in the mime message.
  */
  SignedMimeStream(DigestingInputStream source, String boundary, boolean binaryOutput, boolean signedAttributes, boolean includeCertificates, boolean includeChain, int hashAlg, CertificateInfo signer, CertificateInfo aSigner)
  {
    this.source = source;
    // The stored value carries the leading "--", so every delimiter written later is this string
    // as is, and the closing one adds a trailing "--".
    this.boundary = "--" + boundary;
    this.binaryOutput = binaryOutput;
    this.signedAttributes = signedAttributes;
    this.includeCertificates = includeCertificates;
    this.includeChain = includeChain;
    this.hashAlgorithm = hashAlg;
    this.signer = signer;
    this.additionalSigner = aSigner;
  }

  /**
  * Returns the next byte of data, or -1 if the end of the stream is encountered.
  * @throws IOException
  */
  public int read() throws IOException
  {
    if (bufferPos >= bufferLength)
    {
      fillBuffer();
      if (bufferLength == 0)
        return -1;
    }
    return buffer[bufferPos++] & 0xFF;
  }

  /**
  * Reads some number of bytes from the input stream and stores them into the buffer array data. The number of bytes actually read is returned as an integer.
  * @param data The buffer into which the data is read.
  * @throws IOException
  */
  public int read(byte[] data) throws IOException
  {
    return read(data, 0, data.length);
  }

  /**
  * Reads up to length bytes of data from the input stream into an array of bytes. An attempt is made to read as many as length bytes, but a smaller number may be read. The number of bytes actually read is returned as an integer.
  * @param data The buffer into which the data is read.
  * @param offset The start offset in array data at which the data is written.
  * @param length The maximum number of bytes to read.
  * @throws IOException
  */
  public int read(byte[] data, int offset, int length) throws IOException
  {
    int read = 0;
    // The loop keeps refilling until length bytes are copied or a refill yields nothing. A length
    // of 0 returns 0 without touching the source.
    while (read < length)
    {
      if (bufferPos >= bufferLength)
        fillBuffer();
      if (bufferLength > 0)
      {
        int copy = Math.min(length - read, bufferLength - bufferPos);
        System.arraycopy(buffer, bufferPos, data, offset + read, copy);
        read += copy;
        bufferPos += copy;
      }
      else
        break;
    }
    return (read == 0 && length > 0) ? -1 : read;
  }

  /**
  * Returns the number of bytes that can be read (or skipped over) from this input stream without blocking by the next caller of a method for this input stream.
  * @throws IOException
  * @return The number of bytes that can be read from this input stream without blocking.
  */
  public int available() throws IOException
  {
    // The sum can be negative when the source reports a negative count, so it is clamped to 0.
    int ret = bufferLength - bufferPos + source.available();
    return (ret <= 0) ? 0 : ret;
  }

  /**
  * Closes this input stream and releases any system resources associated with the stream.
  */
  public void close() throws IOException
  {
    source.close();
  }

  /**
  * Fills the next buffer.
  * @throws IOException
  */
  private void fillBuffer() throws IOException
  {
    bufferLength = 0;
    bufferPos = 0;
    // The states run 0 (opening boundary), then 1 (source bytes in 64 KiB chunks), then 3
    // (signature part), then 4. State 4 matches no case, so bufferLength stays 0 and both read
    // methods report end of stream.
    switch (state)
    {
      case 0: //boundary
        {
          buffer = StringCodec.stringToBytesDefault((boundary + "\r\n"));
          bufferLength = buffer.length;
          state = 1;
          return;
        }
      case 1:
        {
          //source
          buffer = new byte[65536];
          // A return of 0 or -1 falls through to the signature part. A negative length never
          // reaches the readers because case 3 overwrites bufferLength.
          bufferLength = source.read(buffer);
          if (bufferLength > 0)
            return;
          //else fall out and write the sig.
          state = 3;
          //no break, let it pass through to next case.
        }
      case 3: //sig
        {
          ByteBuilder b = new ByteBuilder();
          b.appendBytes(ConfigurableBase.CRLF);
          b.appendString(boundary);
          b.appendBytes(ConfigurableBase.CRLF);
          b.appendString("Content-Type: application/pkcs7-signature;  \tname=\"smime.p7s\"\r\n");
          b.appendString("Content-Disposition: attachment; filename=\"smime.p7s\"\r\n");
          if (this.binaryOutput)
            b.appendString("Content-Transfer-Encoding: binary\r\n\r\n");
          else
            b.appendString("Content-Transfer-Encoding: base64\r\n\r\n");
          // The digest is taken only after the source has been fully read, since it has to cover
          // every byte passed through. A hashAlgorithm of 0 passes null to sign.
          byte[] target = (hashAlgorithm != 0 ? source.getDigest() : null);
          byte[] sig = sign(target);
          // The signature bytes are written raw in binary mode and base64-encoded otherwise,
          // matching the Content-Transfer-Encoding header chosen above.
          b.appendBytes((this.binaryOutput ? sig : StringCodec.encodeBase64RangeFlag(sig, 0, sig.length, true)));
          b.appendBytes(ConfigurableBase.sectionEnd);
          b.appendString(boundary + "--");
          b.appendBytes(ConfigurableBase.CRLF);
          buffer = b.toByteArray();
          bufferLength = buffer.length;
          state = 4;
          //fall through and return.
        }
    }
  }

  /**
   * Computes a signature.
   * @param hashedData the digest to sign.
   * @return the encoded signature.
   */
  public byte[] sign(byte[] hashedData) throws ComponentException
  {
    return buildSignedData(hashedData, signer, hashAlgorithm, signedAttributes, includeCertificates, includeChain, additionalSigner);
  }

  // <editor-fold defaultstate="" desc="PKCS7 Helpers">
  /**
   * Builds a DER encoded PKCS#7 signedData content info.
   * @return the encoded content info.
   */
  public static byte[] buildSignedData(byte[] data, CertificateInfo signer, int hashAlgorithm, boolean signedAttributes, boolean includeCertificates, boolean includeChain, CertificateInfo aSigner) throws ComponentException
  {
    try
    {
      // Both certificates are parsed before anything is signed, so an unparsable certificate fails
      // with code 10280 before any private-key operation runs.
      CertificateData certFragment = parseCertificate(signer);
      CertificateData certFragment2;
      if (aSigner == null)
        certFragment2 = null;
      else
        certFragment2 = parseCertificate(aSigner);
      AlgorithmIdentifier mda = hashAlgorithmId(hashAlgorithm);
      SignatureBlockParser signerInfo = buildSignerInfo(data, mda, signedAttributes, certFragment, signer);
      SignatureBlockParser signerInfo2 = null;
      if (aSigner != null)
        signerInfo2 = buildSignerInfo(data, mda, signedAttributes, certFragment2, aSigner);
      SignedData sd = new SignedData();
      sd.version.value = 1;
      sd.digestAlgorithms.add(mda);
      // The content is the data type but left empty, which makes this a detached signature. The
      // signed MIME body travels separately in the first part.
      sd.contentInfo.contentType.oid = "1.2.840.113549.1.7.1";
      sd.contentInfo.content.value = new EmptyContent();
      sd.contentInfo.content.setExplicit(false);
      if (includeCertificates)
      {
        SignerInfos si = new SignerInfos();
        // The signer's certificate and its chain go into the certificate set of SignedData only
        // when includeCertificates is true. Otherwise that field is marked as not explicit.
        addCertificateChain(si, signer, certFragment, includeChain);
        if (aSigner != null)
          addCertificateChain(si, aSigner, certFragment2, includeChain);
        sd.certificates = si;
      }
      sd.certificates.setExplicit(includeCertificates);
      sd.signerInfos.add(signerInfo);
      if (aSigner != null)
        sd.signerInfos.add(signerInfo2);
      ContentInfo2 ci = new ContentInfo2();
      ci.contentType.oid = "1.2.840.113549.1.7.2";
      ci.contentBody.value = sd;
      return ci.toBytes();
    }
    catch (Exception ex)
    {
      // A ComponentException is rethrown unchanged. Any other failure is wrapped as code 220.
      if (ex instanceof ComponentException)
        throw (ComponentException)ex;
      else
        throw new ComponentException(220, "Unable to prepare signature: " + ComponentException.messageOf(ex));
    }
  }

  /**
   * Builds the signer info, signing either the given data or the digest of the signed attributes.
   * @param data the digest to sign.
   * @param mda the digest algorithm.
   * @param attributeSet whether signed attributes are included.
   * @param certFragment the parsed signer certificate.
   * @param signer the signer.
   * @return the signer info.
   */
  public static SignatureBlockParser buildSignerInfo(byte[] data, AlgorithmIdentifier mda, boolean attributeSet, CertificateData certFragment, CertificateInfo signer)
  {
    SignatureBlockParser signerInfo = new SignatureBlockParser();
    byte[] signedta;
    if (!attributeSet)
      signedta = data; //raw hash.
    else
    {
      // With signed attributes, the signature covers the digest of the content type, signing time
      // and message digest attributes, not the content digest itself.
      signerInfo.keyInfoParser.setEnabled(true);
      SignedAttribute cot = new SignedAttribute();
      cot.type.oid = "1.2.840.113549.1.9.3";
      ObjectIdentifier dataOid = new ObjectIdentifier();
      dataOid.oid = "1.2.840.113549.1.7.1";
      cot.values.add(dataOid);
      signerInfo.keyInfoParser.add(cot);
      SignedAttribute st = new SignedAttribute();
      st.type.oid = "1.2.840.113549.1.9.5";
      UtcTimeValue dti = new UtcTimeValue();
      // The signing time is the moment this call runs, so two signatures of the same data differ.
      dti.refresh();
      st.values.add(dti);
      signerInfo.keyInfoParser.add(st);
      SignedAttribute smd = new SignedAttribute();
      smd.type.oid = "1.2.840.113549.1.9.4";
      SequenceElement doctet = new SequenceElement();
      doctet.data = data;
      smd.values.add(doctet);
      signerInfo.keyInfoParser.add(smd);
      byte[] attset = signerInfo.keyInfoParser.toBytes();
      // re-tag the attribute block as a SET before digesting
      attset[0] = (byte)49;
      //digesting attribute block.
      signedta = computeDigest(attset, mda.algorithm.oid);
    }
    // The digest is wrapped with its algorithm identifier before the raw private-key operation, so
    // the signature carries the hash algorithm.
    DeflateWriter finfo2 = new DeflateWriter();
    finfo2.hashCoder.algorithm = mda.algorithm;
    finfo2.windowCoder.data = signedta;
    byte[] blob2 = finfo2.toBytes();
    //Fit Digest into PKCS#1
    byte[] sigValue = RsaPkcs1Cipher.rawEncrypt(blob2, signer.getRsaModulus(), signer.getRsaPrivateExponent(), true);
    //Init signerInfo
    signerInfo.signedInfoParser.version = 1;
    signerInfo.transformParser.issuer = certFragment.headerStage.issuer;
    signerInfo.transformParser.serial = certFragment.headerStage.serial;
    signerInfo.referenceParser = mda;
    signerInfo.signatureValueParser.algorithm.oid = "1.2.840.113549.1.1.1";
    signerInfo.objectParser.data = sigValue;
    return signerInfo;
  }

  /**
   * Returns the digest algorithm identifier for the given hash algorithm.
   * @return the algorithm identifier.
   */
  public static AlgorithmIdentifier hashAlgorithmId(int algId)
  {
    AlgorithmIdentifier mda = new AlgorithmIdentifier();
    // The numbering here (1 SHA-1, 2 MD5, 4 SHA-256, 5 SHA-384, 6 SHA-512, 3 SHA-224) is not
    // ascending by digest size. Any other value, including 0, throws code 194.
    if (algId == 1)
      mda.algorithm.oid = "1.3.14.3.2.26";
    else if (algId == 2)
      mda.algorithm.oid = "1.2.840.113549.2.5";
    else if (algId == 4)
      mda.algorithm.oid = "2.16.840.1.101.3.4.2.1";
    else if (algId == 5)
      mda.algorithm.oid = "2.16.840.1.101.3.4.2.2";
    else if (algId == 6)
      mda.algorithm.oid = "2.16.840.1.101.3.4.2.3";
    else if (algId == 3)
      mda.algorithm.oid = "2.16.840.1.101.3.4.2.4";
    else
      throw new ComponentException(194, "Unrecognized hash algorithm.");
    return mda;
  }

  /**
   * Parses the certificate; throws ComponentException if it cannot be parsed.
   * @param c the certificate.
   * @return the parsed certificate.
   */
  public static CertificateData parseCertificate(CertificateInfo c)
  {
    CertificateData certFragment = new CertificateData();
    try
    {
      certFragment.decode(c.getCertificateData());
    }
    catch (Exception ce)
    {
      throw new ComponentException(10280, "Unable to parse certificate.(Issuer=" + c.getFriendlyName() + ", SerialNum=" + c.getKeyFormat() + ")");
    }
    return certFragment;
  }

  /**
   * Adds cert and chain to signerInfos.
   * @param signerInfos
   * @param cert signer's certificate.
   * @param signerCert parsed signer's certificate.
   * @param includeChain
   */
  public static void addCertificateChain(SignerInfos signerInfos, CertificateInfo cert, CertificateData signerCert, boolean includeChain)
  {
    ExtendedCertOrCertificate eCert = new ExtendedCertOrCertificate();
    eCert.sequenceChoice = signerCert;
    signerInfos.add(eCert);
    CertificateInfo[] chainCerts;
    if (includeChain)
      chainCerts = cert.getChainCertificates();
    else
      chainCerts = null;
    if (chainCerts != null)
    {
      // The loop starts at index 1, so chain entry 0 is skipped and the signer's own certificate,
      // added above, is not included twice.
      for (int i = 1; i < chainCerts.length; i++)
      {
        eCert = new ExtendedCertOrCertificate();
        eCert.sequenceChoice = parseCertificate(chainCerts[i]);
        signerInfos.add(eCert);
      }
    }
  }

  private static byte[] computeDigest(byte[] data, String oid) throws ComponentException
  {
    String algo;
    // These OIDs must stay in step with hashAlgorithmId. An OID produced there but missing here
    // fails only when signed attributes are used.
    if (oid.equals("1.2.840.113549.2.5"))
      algo = "md5";
    else if (oid.equals("1.3.14.3.2.26"))
      algo = "sha1";
    else if (oid.equals("2.16.840.1.101.3.4.2.1"))
      algo = "sha-256";
    else if (oid.equals("2.16.840.1.101.3.4.2.2"))
      algo = "sha-384";
    else if (oid.equals("2.16.840.1.101.3.4.2.3"))
      algo = "sha-512";
    else if (oid.equals("2.16.840.1.101.3.4.2.4"))
      algo = "sha-224";
    else
      throw new ComponentException(220, "Unable to compute message digest.");
    try
    {
      return HashCalculator.computeHash(algo, data);
    }
    catch (CryptException ce)
    {
      throw new ComponentException(ce);
    }
  }
  // </editor-fold>
}
