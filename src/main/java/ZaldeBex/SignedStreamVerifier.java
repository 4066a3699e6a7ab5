package ZaldeBex;

import java.math.BigInteger;
import java.util.Vector;

class SignedStreamVerifier implements ChunkSink {
  private ChunkWriter dataSink = null;
  private ContentInfo2 parser = null;
  private byte[] pendingData = new byte[0];
  private byte[] digestValue = new byte[0];
  private byte[] signedContent = new byte[0];

  private byte[] boundary = new byte[0];

  private CertificateInfo signerCertificate = null;

  private Vector certificates = null;

  private DigestBase md5Digest = null;

  private DigestBase sha1Digest = null;

  private DigestBase sha256Digest = null;

  private DigestBase sha384Digest = null;

  private DigestBase sha512Digest = null;

  private DigestBase sha224Digest = null;

  private ByteBuilder lineBuffer = new ByteBuilder();

  private int state = 0;

  private Vector extraCertificates = new Vector();

  private boolean firstChunk = true;

  private Base64Decoder transferDecoder = null;

  private int bufferedLength = 0;

  private byte[] buffer = new byte[65536];

  private String digestAlgorithm = "";

  private String capabilities = "";

  private boolean canonicalize = false;

  private PartListener listener = null;

  SignedStreamVerifier(PartListener listener, ChunkWriter dataSink, Vector certificates, String contentType) {
      String[] strs1 = { "" };
      String[] strs2 = { "" };
      this.listener = listener;
      this.dataSink = dataSink;
      this.certificates = certificates;
      this.parser = new ContentInfo2(this);
      try {
          parseContentType(contentType, strs1, strs2);
          if (strs2[0] != null && strs2[0].length() > 0)
              this.boundary = StringCodec.toBytes("--" + strs2[0]);

          // a known micalg selects one digest; otherwise every supported digest is computed
          if (StringCodec.equalsIgnoreCaseStr(strs1[0], "sha1") || StringCodec.equalsIgnoreCaseStr(strs1[0], "sha-1")) {
            this.sha1Digest = CryptoHelper.createHashAlgorithm("sha1");
          } else if (StringCodec.equalsIgnoreCaseStr(strs1[0], "md5")) {
           this.md5Digest = CryptoHelper.createHashAlgorithm("md5");
          } else if (StringCodec.equalsIgnoreCaseStr(strs1[0], "sha-256") || StringCodec.equalsIgnoreCaseStr(strs1[0], "sha256")) {
            this.sha256Digest = CryptoHelper.createHashAlgorithm("sha-256");
          } else if (StringCodec.equalsIgnoreCaseStr(strs1[0], "sha-384") || StringCodec.equalsIgnoreCaseStr(strs1[0], "sha384")) {
            this.sha384Digest = CryptoHelper.createHashAlgorithm("sha-384");
          } else if (StringCodec.equalsIgnoreCaseStr(strs1[0], "sha-512") || StringCodec.equalsIgnoreCaseStr(strs1[0], "sha512")) {
           this.sha512Digest = CryptoHelper.createHashAlgorithm("sha-512");
          } else if (StringCodec.equalsIgnoreCaseStr(strs1[0], "sha-224") || StringCodec.equalsIgnoreCaseStr(strs1[0], "sha224")) {
            this.sha224Digest = CryptoHelper.createHashAlgorithm("sha-224");
          } else {
            this.sha1Digest = CryptoHelper.createHashAlgorithm("sha1");
           this.md5Digest = CryptoHelper.createHashAlgorithm("md5");
            this.sha256Digest = CryptoHelper.createHashAlgorithm("sha-256");
           this.sha384Digest = CryptoHelper.createHashAlgorithm("sha-384");
            this.sha512Digest = CryptoHelper.createHashAlgorithm("sha-512");
            this.sha224Digest = CryptoHelper.createHashAlgorithm("sha-224");
          } 
      } catch (CryptException cryptException) {
          throw new DecodeException(220, cryptException.getMessage());
      } 
    }

  public byte[] getDigestValue() {
    return this.digestValue;
  }

  public CertificateInfo getSignerCertificate() {
    return this.signerCertificate;
  }

  public void setCertificates(Vector certificates) {
    this.certificates = certificates;
  }

  public Vector getExtraCertificates() {
    return this.extraCertificates;
  }

  public String getDigestAlgorithm() {
    return this.digestAlgorithm;
  }

  public String getCapabilities() {
    return this.capabilities;
  }

  public void setCanonicalize(boolean canonicalize) {
    this.canonicalize = canonicalize;
  }

  public int parseChunk(byte[] data, int offset, int length) {
    try {
      int n = 0;
      byte[] arrayOfByte2;
      if (this.boundary.length > 0) {
        int n1 = offset + length;
        int index;
        // each state falls through to the next once its marker has been found
        switch (this.state) {
          case 0:
            this.lineBuffer.appendRange(data, offset, n1);
            index = this.lineBuffer.indexOfBytes(this.boundary);
            if (index < 0)
              return 0;
            this.lineBuffer.removeRange(0, index + this.boundary.length + 2);
            this.state = 1;
            offset = n1;
          case 1:
            this.lineBuffer.appendRange(data, offset, n1);
            index = this.lineBuffer.indexOfBytes(ConfigurableBase.HEADER_TERMINATOR);
            if (index >= 0) {
              arrayOfByte2 = this.lineBuffer.subArray(0, index + ConfigurableBase.HEADER_TERMINATOR.length);
              this.lineBuffer.removeRange(0, index + ConfigurableBase.HEADER_TERMINATOR.length);
            } else {
              return 0;
            } 
            updateDigests(arrayOfByte2);
            this.dataSink.writeVerified(arrayOfByte2, 0, arrayOfByte2.length);
            this.state = 2;
            offset = n1;
          case 2:
            this.lineBuffer.appendRange(data, offset, n1);
            index = this.lineBuffer.indexOfBytes(this.boundary);
            if (index < 0) {
              if (this.lineBuffer.length() > this.boundary.length + 2) {
                arrayOfByte2 = this.lineBuffer.subArray(0, this.lineBuffer.length() - (this.boundary.length + 2));
                int consumed = arrayOfByte2.length;
                if (this.canonicalize)
                  arrayOfByte2 = canonicalizeCrlf(arrayOfByte2); 
                updateDigests(arrayOfByte2);
                this.lineBuffer.removeRange(0, consumed);
                this.dataSink.writeVerified(arrayOfByte2, 0, arrayOfByte2.length);
              } 
              return 0;
            } 
            if (index > 1) {
              arrayOfByte2 = this.lineBuffer.subArray(0, index - 2);
              if (this.canonicalize)
                arrayOfByte2 = canonicalizeCrlf(arrayOfByte2); 
              updateDigests(arrayOfByte2);
              this.lineBuffer.removeRange(0, index + this.boundary.length + 2);
              this.dataSink.writeVerified(arrayOfByte2, 0, arrayOfByte2.length);
            } 
            this.state = 3;
            offset = n1;
          case 3:
            this.lineBuffer.appendRange(data, offset, n1);
            index = this.lineBuffer.indexOfBytes(ConfigurableBase.HEADER_TERMINATOR);
            if (index < 0)
              return 0; 
            this.lineBuffer.removeRange(0, index + 4);
            this.state = 4;
            offset = n1;
          case 4:
            this.lineBuffer.appendRange(data, offset, n1);
            index = this.lineBuffer.indexOfBytes(this.boundary);
            if (index >= 0) {
              this.signedContent = this.lineBuffer.subArray(0, index);
              this.state = 5;
            } 
            return 0;
          default:
            return 0;
        } 
      } else {
        if (this.firstChunk) {
          if (SmimeProcessor.isTextual(data, offset, length))
            this.transferDecoder = new Base64Decoder(); 
          this.firstChunk = false;
        } 
        if (this.transferDecoder != null) {
          data = this.transferDecoder.decode(data, offset, length);
          length = data.length;
          offset = 0;
        } 
        byte[] arrayOfByte1 = new byte[this.pendingData.length + length];
        System.arraycopy(this.pendingData, 0, arrayOfByte1, 0, this.pendingData.length);
        System.arraycopy(data, offset, arrayOfByte1, this.pendingData.length, length);
        n = this.parser.parse(arrayOfByte1, 0);
        this.pendingData = new byte[arrayOfByte1.length - n];
        System.arraycopy(arrayOfByte1, n, this.pendingData, 0, arrayOfByte1.length - n);
      } 
      return n;
    } catch (Exception exception) {
      if (exception instanceof WrappedCryptoException)
        throw (WrappedCryptoException)exception; 
      if (exception instanceof ProcessingException)
        throw (ProcessingException)exception; 
      if (exception instanceof DecodeException && ((DecodeException)exception).getErrorCode() == 447)
        throw new SmimeRuntimeException(exception, 447, "Missing data."); 
      if (exception instanceof DecodeException && ((DecodeException)exception).getErrorCode() == 304)
        throw new SmimeRuntimeException(exception, 304, DecodeException.messageOf(exception)); 
      throw new SmimeRuntimeException(exception, 196, "Signature is not a correct PKCS7 signature.");
    } 
  }

  public void verify() {
    try {
      if (this.bufferedLength > 0) {
        updateDigests(this.buffer, 0, this.bufferedLength);
        this.dataSink.writeVerified(this.buffer, 0, this.bufferedLength);
      } 
      if (this.boundary.length > 0) {
        this.signedContent = decodeContent(this.signedContent);
        this.parser.load(this.signedContent);
      } 
      VerifyResult verifyResult = verifySignature(this.parser, this.listener, this.certificates, this.extraCertificates, digestOf(this.md5Digest), digestOf(this.sha1Digest), digestOf(this.sha256Digest), digestOf(this.sha384Digest), digestOf(this.sha512Digest), digestOf(this.sha224Digest));
      this.digestAlgorithm = verifyResult.digestAlgorithm;
      this.digestValue = verifyResult.digestValue;
      this.signerCertificate = verifyResult.signerCertificate;
      this.capabilities = verifyResult.capabilities;
    } catch (Exception exception) {
      if (exception instanceof DecodeException) {
        DecodeException decodeException = (DecodeException)exception;
        throw new SmimeRuntimeException(decodeException, decodeException.getErrorCode(), decodeException.getMessage());
      } 
      throw new SmimeRuntimeException(exception, 196, DecodeException.messageOf(exception));
    } 
  }

  private static VerifyResult verifySignature(ContentInfo2 contentInfo, PartListener listener, Vector certificates, Vector extraCertificates, byte[] md5Value, byte[] sha1Value, byte[] sha256Value, byte[] sha384Value, byte[] sha512Value, byte[] sha224Value) {
    if (!contentInfo.complete)
      throw new SmimeRuntimeException(447, "No more data."); 
    if (contentInfo.contentBody.content instanceof SignedData) {
      SignedData signedData = (SignedData)contentInfo.contentBody.content;
      if (signedData.signerInfos.count() <= 0)
        throw new SmimeRuntimeException(196, "Message was signed by multiple signers, or none."); 
      if (signedData.digestAlgorithms.count() != 1)
        throw new SmimeRuntimeException(196, "Signed message contained multiple message digests, or else none."); 
      if (signedData.signerInfos.count() != 1) {
        // the first signer that verifies wins; otherwise the first signer's error is reported
        SmimeRuntimeException smimeRuntimeException1 = null;
        for (int index = 0; index < signedData.signerInfos.count(); index++) {
          try {
            return verifySignerInfo(contentInfo, index, listener, certificates, extraCertificates, md5Value, sha1Value, sha256Value, sha384Value, sha512Value, sha224Value);
          } catch (SmimeRuntimeException smimeRuntimeException) {
            if (index == 0)
              smimeRuntimeException1 = smimeRuntimeException; 
          } 
        } 
        throw smimeRuntimeException1; 
      } else {
        return verifySignerInfo(contentInfo, 0, listener, certificates, extraCertificates, md5Value, sha1Value, sha256Value, sha384Value, sha512Value, sha224Value);
      } 
    } else {
      throw new SmimeRuntimeException(196, "Signature is not a correct PKCS7 signature.");
    } 
  }

  private static VerifyResult verifySignerInfo(ContentInfo2 contentInfo, int signerIndex, PartListener listener, Vector certificates, Vector extraCertificates, byte[] md5Value, byte[] sha1Value, byte[] sha256Value, byte[] sha384Value, byte[] sha512Value, byte[] sha224Value) {
    try {
      VerifyResult verifyResult = new VerifyResult();
      SignedData signedData = (SignedData)contentInfo.contentBody.content;
      AlgorithmIdentifier algorithmIdentifier = (AlgorithmIdentifier)signedData.digestAlgorithms.get(0);
      SignatureBlockParser signatureBlockParser = (SignatureBlockParser)signedData.signerInfos.get(signerIndex);
      if (!signatureBlockParser.referenceParser.algorithm.id.equals(algorithmIdentifier.algorithm.id))
        throw new SmimeRuntimeException(220, "Mismatch in message digest algorithm information."); 
      // rsaEncryption, or an RSA signature OID that names its hash (sha256WithRSAEncryption, ...)
      if (!signatureBlockParser.signatureValueParser.algorithm.id.matches("1\\.2\\.840\\.113549\\.1\\.1\\.(1|2|4|5|11|12|13|14)|1\\.3\\.14\\.3\\.2\\.29"))
        throw new SmimeRuntimeException(220, "Message digest was encrypted with unknown algorithm."); 
      byte[] arrayOfByte1 = signatureBlockParser.transformParser.serialNumber.contents;
      String str = new BigInteger(1, arrayOfByte1).toString(16);
      for (int length = str.length(); length < arrayOfByte1.length * 2; length++)
        str = "0" + str; 
      byte[] arrayOfByte2 = signatureBlockParser.objectParser.contents;
      Vector vector = signatureBlockParser.transformParser.issuer.name.rdns;
      String string = "";
      int n;
      for (n = 0; n < vector.size(); n++) {
        Vector vector1 = ((RdnSet)vector.get(n)).values;
        for (int j = 0; j < vector1.size(); j++) {
          DecryptionStage typeAndValue = (DecryptionStage)vector1.get(j);
          String str1 = typeAndValue.type.id;
          String attributeValue;
          // tag 30 is a BMPString
          if (typeAndValue.value.tag == 30) {
            attributeValue = StringCodec.newStringWithCharset(typeAndValue.value.contents, "UTF-16BE");
          } else {
            attributeValue = StringCodec.newStringDefault(typeAndValue.value.contents);
          } 
          if (attributeValue.indexOf(",") >= 0)
            attributeValue = "\"" + attributeValue + "\""; 
          if (CertKeyUtil.oidName(str1) != null)
            str1 = CertKeyUtil.oidName(str1); 
          string = string + ((string.length() > 0) ? ", " : "") + str1 + "=" + attributeValue;
        } 
      } 
      if (listener != null)
        listener.fireSignerCertInfo(string, str); 
      CertificateInfo certificate = null;
      if (certificates != null && certificates.size() > 0) {
        for (int i = 0; i < certificates.size(); i++) {
          certificate = (CertificateInfo)certificates.get(i);
          if (certificate != null && certificate.getIssuer().equals(string) && certificate.getKeyFormat().toUpperCase().equals(str.toUpperCase()))
            break; 
          certificate = null;
        } 
        if (certificate == null)
          for (int i = 0; i < certificates.size(); i++) {
            certificate = (CertificateInfo)certificates.get(i);
            if (certificate != null && certificate.getSubject().equals("*")) {
              try {
                certificate.findByIssuerAndSerial(string, str);
              } catch (Exception exception) {
                throw new SmimeRuntimeException(201, "The certificate was not found in the specified store. The expected certificate's serial number is: " + str + ".");
              } 
            } else {
              certificate = null;
            } 
          }  
        if (certificate == null)
          certificate = (CertificateInfo)certificates.get(0); 
      } 
      CertificateData certificateData = null;
      byte[] arrayOfByte3 = null;
      if (certificate == null) {
        arrayOfByte3 = ConfigurableBase.DEFAULT_CERTIFICATE;
      } else {
        arrayOfByte3 = certificate.getEncoded();
      } 
      if (arrayOfByte3 != null && arrayOfByte3.length != 0) {
        certificateData = new CertificateData();
        certificateData.decode(arrayOfByte3);
        if (!bytesEqual(certificateData.headerStage.serialNumber.contents, arrayOfByte1))
          throw new SmimeRuntimeException(201, "The certificate specified does not match the signature. The expected certificate's serial number is: " + str + "."); 
      } else {
        if (signedData.certificates.count() == 0)
          throw new SmimeRuntimeException(198, "A certificate was not provided, and was not included in the signed message. The expected certificate's serial number is: " + str + "."); 
        for (int i = 0; i < signedData.certificates.count(); i++) {
          ExtendedCertOrCertificate choice = (ExtendedCertOrCertificate)signedData.certificates.get(i);
          CertificateData candidate;
          if (choice.certificate != null) {
            candidate = choice.certificate;
          } else if (choice.extendedCertificate != null) {
            candidate = choice.extendedCertificate.info.certificate;
          } else {
            throw new SmimeRuntimeException(196, "Signed content contained an empty certificate.");
          } 
          if (certificateData == null) {
            // the first certificate with the signer's serial number is taken as the signer's
            if (bytesEqual(candidate.headerStage.serialNumber.contents, arrayOfByte1)) {
              arrayOfByte3 = candidate.toBytes(); 
              certificateData = candidate;
            }
            continue;
          } 
          extraCertificates.add(new CertificateInfo(candidate.toBytes()));
        } 
        if (certificateData == null)
          throw new SmimeRuntimeException(201, "Could not find a certificate matching the signature. The expected certificate's serial number is: " + str + "."); 
      } 
      PairSequence publicKey = (PairSequence)certificateData.headerStage.publicKeyInfo.keyValue;
      byte[] arrayOfByte4 = RsaPkcs1Cipher.decrypt(arrayOfByte2, publicKey.modulus.contents, publicKey.publicExponent.contents);
      if (algorithmIdentifier.algorithm.id.equals("1.2.840.113549.2.5")) {
        verifyResult.digestAlgorithm = "md5";
        verifyResult.digestValue = md5Value;
      } else if (algorithmIdentifier.algorithm.id.equals("1.3.14.3.2.26")) {
        verifyResult.digestAlgorithm = "sha1";
        verifyResult.digestValue = sha1Value;
      } else if (algorithmIdentifier.algorithm.id.equals("2.16.840.1.101.3.4.2.1")) {
        verifyResult.digestAlgorithm = "sha-256";
        verifyResult.digestValue = sha256Value;
      } else if (algorithmIdentifier.algorithm.id.equals("2.16.840.1.101.3.4.2.2")) {
        verifyResult.digestAlgorithm = "sha-384";
        verifyResult.digestValue = sha384Value;
      } else if (algorithmIdentifier.algorithm.id.equals("2.16.840.1.101.3.4.2.3")) {
        verifyResult.digestAlgorithm = "sha-512";
        verifyResult.digestValue = sha512Value;
      } else if (algorithmIdentifier.algorithm.id.equals("2.16.840.1.101.3.4.2.4")) {
        verifyResult.digestAlgorithm = "sha-224";
        verifyResult.digestValue = sha224Value;
      } 
      byte[] arrayOfByte5 = StringCodec.copyBytes(verifyResult.digestValue);
      if (signatureBlockParser.keyInfoParser.present) {
        byte[] arrayOfByte = signatureBlockParser.keyInfoParser.toBytes();
        // authenticated attributes are digested with an explicit SET tag
        arrayOfByte[0] = 49;
        byte[] attributesDigest = computeDigest(arrayOfByte, algorithmIdentifier.algorithm.id);
        boolean bool = false;
        for (n = 0; n < signatureBlockParser.keyInfoParser.count(); n++) {
          if (((SignedAttribute)signatureBlockParser.keyInfoParser.get(n)).header.id.equals("1.2.840.113549.1.9.4")) {
            OptionalSetElement attributeValues = ((SignedAttribute)signatureBlockParser.keyInfoParser.get(n)).body;
            if (attributeValues.count() != 1)
              throw new SmimeRuntimeException(196, "Could not find Message Digest in authenticatedAttributes."); 
            AnyElement element = attributeValues.get(0);
            SequenceElement octetString = new SequenceElement();
            octetString.decode(element.toBytes());
            if (!bytesEqual(octetString.contents, arrayOfByte5))
              throw new SmimeRuntimeException(196, "Message digest mismatch in signature."); 
            bool = true;
            continue;
          } 
          if (((SignedAttribute)signatureBlockParser.keyInfoParser.get(n)).header.id.equals("1.2.840.113549.1.9.15")) {
            OptionalSetElement attributeValues = ((SignedAttribute)signatureBlockParser.keyInfoParser.get(n)).body;
            if (attributeValues.count() < 1)
              continue; 
            verifyResult.capabilities = collectSignerNames(attributeValues.get(0).contents);
          } 
        } 
        if (!bool)
          throw new SmimeRuntimeException(196, "Unable to find message digest in signature."); 
        arrayOfByte5 = attributesDigest;
      } 
      DeflateWriter deflateWriter = new DeflateWriter();
      deflateWriter.decode(arrayOfByte4);
      if (!bytesEqual(arrayOfByte5, deflateWriter.windowCoder.contents))
        throw new SmimeRuntimeException(196, "Signature is not valid!"); 
      verifyResult.signerCertificate = new CertificateInfo(arrayOfByte3);
      return verifyResult;
    } catch (Exception exception) {
      if (exception instanceof DecodeException) {
        DecodeException decodeException = (DecodeException)exception;
        throw new SmimeRuntimeException(decodeException, decodeException.getErrorCode(), decodeException.getMessage());
      } 
      throw new SmimeRuntimeException(exception, 196, DecodeException.messageOf(exception));
    } 
  }

  private static String collectSignerNames(byte[] data) {
    Vector<String> vector = new Vector<>();

    while (data.length > 0) {
      DerStream header = new DerStream(data);
      header.readHeader();

      if ((header.getTag() & 0x10) == 16 && header.getPosition() + header.contentLength <= data.length) {
        int n = header.getPosition();

        byte[] arrayOfByte3 = new byte[header.contentLength + n];
        byte[] arrayOfByte4 = new byte[data.length - arrayOfByte3.length];
        System.arraycopy(data, 0, arrayOfByte3, 0, arrayOfByte3.length);
        System.arraycopy(data, arrayOfByte3.length, arrayOfByte4, 0, arrayOfByte4.length);

        DerStream derWriter = new DerStream(arrayOfByte3);
        derWriter.truncateToElement();
        String str = CertKeyUtil.oidToFriendlyName(derWriter.readOid());

        boolean bool = false;
        for (int b1 = 0; b1 < vector.size(); b1++) {
          if (((String)vector.get(b1)).equals(str)) {
            bool = true;
            break;
          }
        }
        if (!bool)
          vector.add(str);
        data = arrayOfByte4;
      } else {
        break;
      }
    }

    String str1 = "";
    for (int i = 0; i < vector.size(); i++) {
      if (i == 0) {
        str1 = str1 + vector.get(i);
      } else {
        str1 = str1 + "," + vector.get(i);
      }
    } 
    return str1;
  }

  @Override
  public void bufferData(byte[] data, int offset, int length) {
    if ((this.bufferedLength + length) >= this.buffer.length) {
      byte[] arrayOfByte = new byte[this.bufferedLength + length];
      System.arraycopy(this.buffer, 0, arrayOfByte, 0, this.bufferedLength);
      System.arraycopy(data, offset, arrayOfByte, this.bufferedLength, length);
      updateDigests(arrayOfByte, 0, arrayOfByte.length);
      this.dataSink.writeVerified(arrayOfByte, 0, arrayOfByte.length);
      this.bufferedLength = 0;
    } else {
      System.arraycopy(data, offset, this.buffer, this.bufferedLength, length);
      this.bufferedLength += length;
    } 
  }

  private void parseContentType(String contentType, String[] micalgOut, String[] boundaryOut) throws DecodeException {
    boundaryOut[0] = "";
    micalgOut[0] = "";
    Vector<Attribute> vector = new Vector<>();
    MimeHeaders.parse(vector, contentType);
    for (int b = 0; b < vector.size(); b++) {
      Attribute mimeHeader = vector.elementAt(b);
      if (mimeHeader.nameEquals("Content-Type")) {
        if (micalgOut[0].length() > 0 && boundaryOut[0].length() > 0)
          break; 
        String str = mimeHeader.getValue();
        int n = str.indexOf(';');
        if (n > 0) {
          Vector vector1 = MimeParameter.parseParameters(str.substring(n + 1).trim());
          if (micalgOut[0].length() <= 0)
            micalgOut[0] = MimeParameter.getParameter(vector1, "micalg"); 
          if (boundaryOut[0].length() <= 0)
            boundaryOut[0] = MimeParameter.getParameter(vector1, "boundary"); 
        } 
        if (micalgOut[0].length() > 0 && boundaryOut[0].length() > 0)
          break; 
        continue;
      } 
    } 
  }

  public static boolean bytesEqual(byte[] first, byte[] second) {
    boolean bool = false;
    if (first == null && second == null) {
      bool = true;
    } else if (first != null && second != null && first.length == second.length) {
      for (int b = 0; b < first.length; b++) {
        if (first[b] != second[b])
          return bool; 
      } 
      bool = true;
    } 
    return bool;
  }

  private static byte[] computeDigest(byte[] data, String algorithmOid) throws DecodeException {
    String str = null;
    if (algorithmOid.equals("1.2.840.113549.2.5")) {
      str = "md5";
    } else if (algorithmOid.equals("1.3.14.3.2.26")) {
      str = "sha1";
    } else if (algorithmOid.equals("2.16.840.1.101.3.4.2.1")) {
      str = "sha-256";
    } else if (algorithmOid.equals("2.16.840.1.101.3.4.2.2")) {
      str = "sha-384";
    } else if (algorithmOid.equals("2.16.840.1.101.3.4.2.3")) {
      str = "sha-512";
    } else if (algorithmOid.equals("2.16.840.1.101.3.4.2.4")) {
      str = "sha-224";
    } else {
      throw new DecodeException(220, "Unable to compute message digest.");
    } 
    try {
      return HashCalculator.computeHash(str, data);
    } catch (CryptException cryptException) {
      throw new DecodeException(cryptException);
    } 
  }

  private static byte[] decodeContent(byte[] content) throws DecodeException {
    int b2 = 5000;
    if (content.length < 5000) {
      b2 = content.length;
    } else {
      b2 = 5000;
    } 
    // a byte outside the printable Base64 range means the content is already binary
    boolean bool = true;
    for (int b1 = 0; b1 < b2; b1++) {
      if (((content[b1] < 43 && content[b1] != 32 && content[b1] != 13 && content[b1] != 10 && content[b1] != 9) || content[b1] > 122)) {
        bool = false;
        break;
      } 
    } 
    if (bool) {
      content = StringCodec.decodeBase64Bytes(content);
    } else {
      content = StringCodec.copyBytes(content);
    } 
    return content;
  }

  private void updateDigests(byte[] data) {
    updateDigests(data, 0, data.length);
  }

  private void updateDigests(byte[] data, int offset, int length) {
    try {
      if (this.md5Digest != null)
        this.md5Digest.processBlock(data, offset, length, data, 0); 
      if (this.sha1Digest != null)
        this.sha1Digest.processBlock(data, offset, length, data, 0); 
      if (this.sha256Digest != null)
        this.sha256Digest.processBlock(data, offset, length, data, 0); 
      if (this.sha384Digest != null)
        this.sha384Digest.processBlock(data, offset, length, data, 0); 
      if (this.sha512Digest != null)
        this.sha512Digest.processBlock(data, offset, length, data, 0); 
      if (this.sha224Digest != null)
        this.sha224Digest.processBlock(data, offset, length, data, 0); 
    } catch (Exception exception) {
      throw new DecodeException(220, "Unable to calculate message digest.");
    } 
  }

  private byte[] digestOf(DigestBase digest) {
    if (digest == null)
      return null; 
    try {
      digest.transformBytes(new byte[0], 0, 0);
    } catch (Exception exception) {
      throw new DecodeException(220, "Unable to calculate message digest.");
    } 
   
    return CryptoHelper.getHashValue(digest);
  }

  private static byte[] canonicalizeCrlf(byte[] data) {
    if (data != null && data.length > 0) {
      ByteBuilder byteBuilder = new ByteBuilder();
      byteBuilder.setDataBytes(data);
      byteBuilder.replaceAll(ConfigurableBase.LF, ConfigurableBase.CRLF);
      byteBuilder.replaceAll(new byte[] { 13, 13, 10 }, ConfigurableBase.CRLF);
      data = byteBuilder.toByteArray();
    } 
    return data;
  }
}
