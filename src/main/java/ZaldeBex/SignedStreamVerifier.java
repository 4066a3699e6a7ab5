/*
 * Verifies a PKCS#7 signed message as it streams in, either as a multipart body split by a MIME
 * boundary or as an opaque SignedData blob that may be Base64-encoded. Content bytes are hashed
 * with the digest chosen from the micalg parameter and are forwarded to the ChunkWriter as they
 * arrive. In opaque mode ContentInfo2 parses the structure incrementally and calls back bufferData
 * with the content. Once all chunks are in, verify() flushes buffered content and loads the
 * signature. It then checks the signer's RSA signature and signed attributes against the computed
 * digests and publishes the signer certificate, digest algorithm, digest value and capabilities.
 */
package ZaldeBex;

import java.math.BigInteger;
import java.util.Vector;

class SignedStreamVerifier implements ChunkSink {
  /**
   * Receives exactly the bytes that were fed to the digests, after any canonicalization.
   */
  private ChunkWriter dataSink = null;
  /**
   * In opaque mode this parser is fed chunk by chunk. In multipart mode it is loaded once, in
   * verify(), from the collected signature body.
   */
  private ContentInfo2 parser = null;
  /**
   * Bytes the parser did not consume yet; they are prefixed to the next opaque chunk.
   */
  private byte[] pendingData = new byte[0];
  private byte[] digestValue = new byte[0];
  /**
   * In multipart mode, the raw body of the signature part up to the closing boundary, decoded
   * later by decodeContent.
   */
  private byte[] signedContent = new byte[0];

  /**
   * Holds the delimiter with its leading "--". An empty array selects opaque mode throughout
   * parseChunk and verify.
   */
  private byte[] boundary = new byte[0];

  private CertificateInfo signerCertificate = null;

  private Vector certificates = null;

  private DigestBase md5Digest = null;

  private DigestBase sha1Digest = null;

  private DigestBase sha256Digest = null;

  private DigestBase sha384Digest = null;

  private DigestBase sha512Digest = null;

  private DigestBase sha224Digest = null;

  /**
   * Accumulates multipart input across chunks until the marker the current state waits for
   * appears.
   */
  private ByteBuilder lineBuffer = new ByteBuilder();

  /**
   * Multipart progress: 0 before the first boundary, 1 in the content part's headers, 2 in the
   * content body, 3 in the signature part's headers, 4 in the signature body, 5 once the signature
   * has been captured.
   */
  private int state = 0;

  private Vector extraCertificates = new Vector();

  /**
   * Only the first opaque chunk decides whether the whole stream is treated as Base64 text.
   */
  private boolean firstChunk = true;

  private Base64Decoder transferDecoder = null;

  private int bufferedLength = 0;

  /**
   * Content from bufferData collects here so that the digests and the sink get larger writes;
   * verify() flushes whatever remains.
   */
  private byte[] buffer = new byte[65536];

  private String digestAlgorithm = "";

  private String capabilities = "";

  /**
   * When set, bare line feeds in the content are turned into CRLF before hashing and forwarding.
   */
  private boolean canonicalize = false;

  private PartListener listener = null;

  /**
   * Reads micalg and boundary from the Content-Type value. A CryptException raised while creating
   * a digest becomes DecodeException 220.
   */
  SignedStreamVerifier(PartListener listener, ChunkWriter dataSink, Vector certificates, String contentType) {
      String[] micalgValue = { "" };
      String[] boundaryValue = { "" };
      this.listener = listener;
      this.dataSink = dataSink;
      this.certificates = certificates;
      this.parser = new ContentInfo2(this);
      try {
          parseContentType(contentType, micalgValue, boundaryValue);
          // The boundary is stored as it appears in the body, so boundary=abc gives the bytes of
          // "--abc". A missing boundary leaves opaque mode selected.
          if (boundaryValue[0] != null && boundaryValue[0].length() > 0)
              this.boundary = StringCodec.toBytes("--" + boundaryValue[0]);

          // a known micalg selects one digest; otherwise every supported digest is computed
          if (StringCodec.equalsIgnoreCaseStr(micalgValue[0], "sha1") || StringCodec.equalsIgnoreCaseStr(micalgValue[0], "sha-1")) {
            this.sha1Digest = CryptoHelper.createHashAlgorithm("sha1");
          } else if (StringCodec.equalsIgnoreCaseStr(micalgValue[0], "md5")) {
           this.md5Digest = CryptoHelper.createHashAlgorithm("md5");
          } else if (StringCodec.equalsIgnoreCaseStr(micalgValue[0], "sha-256") || StringCodec.equalsIgnoreCaseStr(micalgValue[0], "sha256")) {
            this.sha256Digest = CryptoHelper.createHashAlgorithm("sha-256");
          } else if (StringCodec.equalsIgnoreCaseStr(micalgValue[0], "sha-384") || StringCodec.equalsIgnoreCaseStr(micalgValue[0], "sha384")) {
            this.sha384Digest = CryptoHelper.createHashAlgorithm("sha-384");
          } else if (StringCodec.equalsIgnoreCaseStr(micalgValue[0], "sha-512") || StringCodec.equalsIgnoreCaseStr(micalgValue[0], "sha512")) {
           this.sha512Digest = CryptoHelper.createHashAlgorithm("sha-512");
          } else if (StringCodec.equalsIgnoreCaseStr(micalgValue[0], "sha-224") || StringCodec.equalsIgnoreCaseStr(micalgValue[0], "sha224")) {
            this.sha224Digest = CryptoHelper.createHashAlgorithm("sha-224");
          } else {
            // With an unknown or missing micalg, all six digests run; verifySignerInfo later picks
            // the one whose OID the signature names.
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

  /**
   * In multipart mode this always returns 0. In opaque mode it returns the number of bytes
   * ContentInfo2 consumed from the pending bytes plus this chunk.
   */
  public int parseChunk(byte[] data, int offset, int length) {
    try {
      int parsed = 0;
      byte[] segment;
      if (this.boundary.length > 0) {
        int end = offset + length;
        int index;
        // each state falls through to the next once its marker has been found
        switch (this.state) {
          case 0:
            // State 0 waits for the first boundary; everything before it is preamble and is
            // neither hashed nor forwarded.
            this.lineBuffer.appendRange(data, offset, end);
            index = this.lineBuffer.indexOfBytes(this.boundary);
            if (index < 0)
              return 0;
            // Drops everything through the boundary and the two line-break bytes after it. For
            // example, "--abc" found at index 10 removes 10 + 5 + 2 = 17 bytes.
            this.lineBuffer.removeRange(0, index + this.boundary.length + 2);
            this.state = 1;
            // Setting offset to end makes the appends in the fall-through states add nothing,
            // since this chunk is already in lineBuffer.
            offset = end;
          case 1:
            this.lineBuffer.appendRange(data, offset, end);
            index = this.lineBuffer.indexOfBytes(ConfigurableBase.HEADER_TERMINATOR);
            if (index >= 0) {
              // The content part's headers, including the blank-line terminator, are hashed and
              // forwarded too, so the digest covers the whole MIME part and not just its body.
              segment = this.lineBuffer.subArray(0, index + ConfigurableBase.HEADER_TERMINATOR.length);
              this.lineBuffer.removeRange(0, index + ConfigurableBase.HEADER_TERMINATOR.length);
            } else {
              return 0;
            } 
            updateDigests(segment);
            this.dataSink.writeVerified(segment, 0, segment.length);
            this.state = 2;
            offset = end;
          case 2:
            this.lineBuffer.appendRange(data, offset, end);
            index = this.lineBuffer.indexOfBytes(this.boundary);
            if (index < 0) {
              // While no boundary is in sight, the last boundary length + 2 bytes are held back in
              // case a boundary and its leading CRLF straddle a chunk edge. For example, a 5-byte
              // boundary with 100 bytes buffered releases 93 bytes.
              if (this.lineBuffer.length() > this.boundary.length + 2) {
                segment = this.lineBuffer.subArray(0, this.lineBuffer.length() - (this.boundary.length + 2));
                // The consumed count is taken before canonicalizing, because canonicalizeCrlf can
                // lengthen the segment while lineBuffer must lose only the original bytes.
                int consumed = segment.length;
                if (this.canonicalize)
                  segment = canonicalizeCrlf(segment); 
                updateDigests(segment);
                this.lineBuffer.removeRange(0, consumed);
                this.dataSink.writeVerified(segment, 0, segment.length);
              } 
              return 0;
            } 
            // The CRLF before the boundary belongs to the delimiter, so content stops at index -
            // 2. With index 0 or 1, no content is emitted.
            if (index > 1) {
              segment = this.lineBuffer.subArray(0, index - 2);
              if (this.canonicalize)
                segment = canonicalizeCrlf(segment); 
              updateDigests(segment);
              // Removes the content, the delimiter CRLF, the boundary and the CRLF that follows
              // it, so lineBuffer starts at the signature part's headers.
              this.lineBuffer.removeRange(0, index + this.boundary.length + 2);
              this.dataSink.writeVerified(segment, 0, segment.length);
            } 
            this.state = 3;
            offset = end;
          case 3:
            this.lineBuffer.appendRange(data, offset, end);
            index = this.lineBuffer.indexOfBytes(ConfigurableBase.HEADER_TERMINATOR);
            if (index < 0)
              return 0; 
            // Discards the signature part's headers; they are neither hashed nor forwarded.
            this.lineBuffer.removeRange(0, index + 4);
            this.state = 4;
            offset = end;
          case 4:
            this.lineBuffer.appendRange(data, offset, end);
            index = this.lineBuffer.indexOfBytes(this.boundary);
            if (index >= 0) {
              // The signature body is kept as captured, and decodeContent turns it into DER in
              // verify(). Any chunks after state 5 are ignored.
              this.signedContent = this.lineBuffer.subArray(0, index);
              this.state = 5;
            } 
            return 0;
          default:
            return 0;
        } 
      } else {
        if (this.firstChunk) {
          // If the first chunk is textual, every later chunk is Base64-decoded before parsing.
          if (SmimeProcessor.isTextual(data, offset, length))
            this.transferDecoder = new Base64Decoder(); 
          this.firstChunk = false;
        } 
        if (this.transferDecoder != null) {
          data = this.transferDecoder.decode(data, offset, length);
          length = data.length;
          offset = 0;
        } 
        byte[] combined = new byte[this.pendingData.length + length];
        System.arraycopy(this.pendingData, 0, combined, 0, this.pendingData.length);
        System.arraycopy(data, offset, combined, this.pendingData.length, length);
        // The parser reports how many bytes it consumed. The unconsumed tail is kept in
        // pendingData, so an incomplete DER element is retried once more data arrives.
        parsed = this.parser.parse(combined, 0);
        this.pendingData = new byte[combined.length - parsed];
        System.arraycopy(combined, parsed, this.pendingData, 0, combined.length - parsed);
      } 
      return parsed;
    } catch (Exception exception) {
      // Crypto and processing exceptions pass through unchanged, and DecodeException codes 447 and
      // 304 keep their codes. Any other failure becomes error 196.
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
      // Buffered content must reach the digests before digestOf finalizes them below; otherwise
      // the tail of the content would be missing from the hash.
      if (this.bufferedLength > 0) {
        updateDigests(this.buffer, 0, this.bufferedLength);
        this.dataSink.writeVerified(this.buffer, 0, this.bufferedLength);
      } 
      if (this.boundary.length > 0) {
        // In multipart mode the signature is parsed only now, once its body has been fully
        // collected.
        this.signedContent = decodeContent(this.signedContent);
        this.parser.load(this.signedContent);
      } 
      // digestOf finalizes each digest, and digests that were never created arrive as null.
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
    // If the parser has not seen the whole structure, the result is code 447, not a signature
    // error.
    if (!contentInfo.complete)
      throw new SmimeRuntimeException(447, "No more data."); 
    if (contentInfo.contentBody.content instanceof SignedData) {
      SignedData signedData = (SignedData)contentInfo.contentBody.content;
      if (signedData.signerInfos.count() <= 0)
        throw new SmimeRuntimeException(196, "Message was signed by multiple signers, or none."); 
      // Exactly one declared digest algorithm is required, which lets verifySignerInfo read index
      // 0 of digestAlgorithms.
      if (signedData.digestAlgorithms.count() != 1)
        throw new SmimeRuntimeException(196, "Signed message contained multiple message digests, or else none."); 
      if (signedData.signerInfos.count() != 1) {
        // the first signer that verifies wins; otherwise the first signer's error is reported
        SmimeRuntimeException firstError = null;
        for (int index = 0; index < signedData.signerInfos.count(); index++) {
          try {
            return verifySignerInfo(contentInfo, index, listener, certificates, extraCertificates, md5Value, sha1Value, sha256Value, sha384Value, sha512Value, sha224Value);
          } catch (SmimeRuntimeException smimeRuntimeException) {
            if (index == 0)
              firstError = smimeRuntimeException; 
          } 
        } 
        throw firstError; 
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
      // The signer's digest algorithm OID must equal the message's single declared digest
      // algorithm, otherwise the result is error 220.
      if (!signatureBlockParser.referenceParser.algorithm.id.equals(algorithmIdentifier.algorithm.id))
        throw new SmimeRuntimeException(220, "Mismatch in message digest algorithm information."); 
      // rsaEncryption, or an RSA signature OID that names its hash (sha256WithRSAEncryption, ...)
      if (!signatureBlockParser.signatureValueParser.algorithm.id.matches("1\\.2\\.840\\.113549\\.1\\.1\\.(1|2|4|5|11|12|13|14)|1\\.3\\.14\\.3\\.2\\.29"))
        throw new SmimeRuntimeException(220, "Message digest was encrypted with unknown algorithm."); 
      byte[] serialNumber = signatureBlockParser.transformParser.serialNumber.contents;
      // The serial number is rendered as unsigned hex and left-padded to two characters per byte.
      // For example, the bytes 00 0A give "a" from BigInteger, which is padded to "000a".
      String serialHex = new BigInteger(1, serialNumber).toString(16);
      for (int length = serialHex.length(); length < serialNumber.length * 2; length++)
        serialHex = "0" + serialHex; 
      byte[] encryptedDigest = signatureBlockParser.objectParser.contents;
      Vector issuerRdns = signatureBlockParser.transformParser.issuer.name.rdns;
      String issuerName = "";
      int n;
      // Builds the issuer string as "TYPE=value, TYPE=value" in the order the signature lists its
      // RDNs. Values containing a comma are quoted, and known OIDs are replaced by CertKeyUtil's
      // names.
      for (n = 0; n < issuerRdns.size(); n++) {
        Vector rdnValues = ((RdnSet)issuerRdns.get(n)).values;
        for (int j = 0; j < rdnValues.size(); j++) {
          DecryptionStage typeAndValue = (DecryptionStage)rdnValues.get(j);
          String attributeType = typeAndValue.type.id;
          String attributeValue;
          // tag 30 is a BMPString
          if (typeAndValue.value.tag == 30) {
            attributeValue = StringCodec.newStringWithCharset(typeAndValue.value.contents, "UTF-16BE");
          } else {
            attributeValue = StringCodec.newStringDefault(typeAndValue.value.contents);
          } 
          if (attributeValue.indexOf(",") >= 0)
            attributeValue = "\"" + attributeValue + "\""; 
          if (CertKeyUtil.oidName(attributeType) != null)
            attributeType = CertKeyUtil.oidName(attributeType); 
          issuerName = issuerName + ((issuerName.length() > 0) ? ", " : "") + attributeType + "=" + attributeValue;
        } 
      } 
      if (listener != null)
        listener.fireSignerCertInfo(issuerName, serialHex); 
      CertificateInfo certificate = null;
      // Certificate selection tries three steps in order. First it looks for an entry whose issuer
      // equals the built issuer string and whose getKeyFormat equals the serial hex, ignoring
      // case. Then entries with subject "*" are asked to find the issuer and serial, and a failure
      // there raises 201. If no certificate is chosen after that, the first entry is used.
      if (certificates != null && certificates.size() > 0) {
        for (int i = 0; i < certificates.size(); i++) {
          certificate = (CertificateInfo)certificates.get(i);
          if (certificate != null && certificate.getIssuer().equals(issuerName) && certificate.getKeyFormat().toUpperCase().equals(serialHex.toUpperCase()))
            break; 
          certificate = null;
        } 
        if (certificate == null)
          for (int i = 0; i < certificates.size(); i++) {
            certificate = (CertificateInfo)certificates.get(i);
            if (certificate != null && certificate.getSubject().equals("*")) {
              try {
                certificate.findByIssuerAndSerial(issuerName, serialHex);
              } catch (Exception exception) {
                throw new SmimeRuntimeException(201, "The certificate was not found in the specified store. The expected certificate's serial number is: " + serialHex + ".");
              } 
            } else {
              certificate = null;
            } 
          }  
        if (certificate == null)
          certificate = (CertificateInfo)certificates.get(0); 
      } 
      CertificateData certificateData = null;
      byte[] signerCertBytes = null;
      // With no configured certificate, DEFAULT_CERTIFICATE is tried. Only if it is null or empty
      // are the certificates embedded in the message searched.
      if (certificate == null) {
        signerCertBytes = ConfigurableBase.DEFAULT_CERTIFICATE;
      } else {
        signerCertBytes = certificate.getEncoded();
      } 
      if (signerCertBytes != null && signerCertBytes.length != 0) {
        certificateData = new CertificateData();
        certificateData.decode(signerCertBytes);
        // A supplied certificate must carry the signer's serial number, otherwise the result is
        // error 201.
        if (!bytesEqual(certificateData.headerStage.serialNumber.contents, serialNumber))
          throw new SmimeRuntimeException(201, "The certificate specified does not match the signature. The expected certificate's serial number is: " + serialHex + "."); 
      } else {
        if (signedData.certificates.count() == 0)
          throw new SmimeRuntimeException(198, "A certificate was not provided, and was not included in the signed message. The expected certificate's serial number is: " + serialHex + "."); 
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
            if (bytesEqual(candidate.headerStage.serialNumber.contents, serialNumber)) {
              signerCertBytes = candidate.toBytes(); 
              certificateData = candidate;
            }
            continue;
          } 
          // Only embedded certificates listed after the signer's certificate are added to
          // extraCertificates; those before it are skipped.
          extraCertificates.add(new CertificateInfo(candidate.toBytes()));
        } 
        if (certificateData == null)
          throw new SmimeRuntimeException(201, "Could not find a certificate matching the signature. The expected certificate's serial number is: " + serialHex + "."); 
      } 
      PairSequence publicKey = (PairSequence)certificateData.headerStage.publicKeyInfo.keyValue;
      // An RSA public-key operation with the certificate's modulus and exponent recovers the
      // DigestInfo block the signer produced.
      byte[] decryptedDigestInfo = RsaPkcs1Cipher.decrypt(encryptedDigest, publicKey.modulus.contents, publicKey.publicExponent.contents);
      // Picks the content digest that matches the signer's algorithm OID. Any OID outside these
      // six leaves digestValue null.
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
      byte[] expectedDigest = StringCodec.copyBytes(verifyResult.digestValue);
      // With signed attributes, the messageDigest attribute must equal the content digest. The
      // signature itself is then checked against the digest of the attributes instead of the
      // content.
      if (signatureBlockParser.keyInfoParser.present) {
        byte[] authenticatedAttributes = signatureBlockParser.keyInfoParser.toBytes();
        // authenticated attributes are digested with an explicit SET tag
        authenticatedAttributes[0] = 49;
        byte[] attributesDigest = computeDigest(authenticatedAttributes, algorithmIdentifier.algorithm.id);
        boolean digestFound = false;
        for (n = 0; n < signatureBlockParser.keyInfoParser.count(); n++) {
          // This is the messageDigest attribute. It must have exactly one value, which is decoded
          // as an OCTET STRING and compared with the content digest.
          if (((SignedAttribute)signatureBlockParser.keyInfoParser.get(n)).header.id.equals("1.2.840.113549.1.9.4")) {
            OptionalSetElement attributeValues = ((SignedAttribute)signatureBlockParser.keyInfoParser.get(n)).body;
            if (attributeValues.count() != 1)
              throw new SmimeRuntimeException(196, "Could not find Message Digest in authenticatedAttributes."); 
            AnyElement element = attributeValues.get(0);
            SequenceElement octetString = new SequenceElement();
            octetString.decode(element.toBytes());
            if (!bytesEqual(octetString.contents, expectedDigest))
              throw new SmimeRuntimeException(196, "Message digest mismatch in signature."); 
            digestFound = true;
            continue;
          } 
          // This is the smimeCapabilities attribute. Its first value, if any, becomes the
          // comma-separated capabilities string.
          if (((SignedAttribute)signatureBlockParser.keyInfoParser.get(n)).header.id.equals("1.2.840.113549.1.9.15")) {
            OptionalSetElement attributeValues = ((SignedAttribute)signatureBlockParser.keyInfoParser.get(n)).body;
            if (attributeValues.count() < 1)
              continue; 
            verifyResult.capabilities = collectSignerNames(attributeValues.get(0).contents);
          } 
        } 
        if (!digestFound)
          throw new SmimeRuntimeException(196, "Unable to find message digest in signature."); 
        expectedDigest = attributesDigest;
      } 
      // The decrypted block is decoded as a DigestInfo, and its digest bytes must match the
      // expected digest exactly.
      DeflateWriter deflateWriter = new DeflateWriter();
      deflateWriter.decode(decryptedDigestInfo);
      if (!bytesEqual(expectedDigest, deflateWriter.windowCoder.contents))
        throw new SmimeRuntimeException(196, "Signature is not valid!"); 
      verifyResult.signerCertificate = new CertificateInfo(signerCertBytes);
      return verifyResult;
    } catch (Exception exception) {
      if (exception instanceof DecodeException) {
        DecodeException decodeException = (DecodeException)exception;
        throw new SmimeRuntimeException(decodeException, decodeException.getErrorCode(), decodeException.getMessage());
      } 
      throw new SmimeRuntimeException(exception, 196, DecodeException.messageOf(exception));
    } 
  }

  /**
   * Walks consecutive constructed DER elements and reads the OID at the start of each one. It maps
   * each OID to a friendly name and joins the distinct names with commas in first-seen order; for
   * example, elements naming A, B and A give "A,B". The walk stops at the first non-constructed
   * element or at one whose length runs past the end of the data.
   */
  private static String collectSignerNames(byte[] data) {
    Vector<String> names = new Vector<>();

    while (data.length > 0) {
      DerStream header = new DerStream(data);
      header.readHeader();

      if ((header.getTag() & 0x10) == 16 && header.getPosition() + header.contentLength <= data.length) {
        int headerLength = header.getPosition();

        byte[] element = new byte[header.contentLength + headerLength];
        byte[] remaining = new byte[data.length - element.length];
        System.arraycopy(data, 0, element, 0, element.length);
        System.arraycopy(data, element.length, remaining, 0, remaining.length);

        DerStream derWriter = new DerStream(element);
        derWriter.truncateToElement();
        String capabilityName = CertKeyUtil.oidToFriendlyName(derWriter.readOid());

        boolean alreadyListed = false;
        for (int b1 = 0; b1 < names.size(); b1++) {
          if (((String)names.get(b1)).equals(capabilityName)) {
            alreadyListed = true;
            break;
          }
        }
        if (!alreadyListed)
          names.add(capabilityName);
        data = remaining;
      } else {
        break;
      }
    }

    String joined = "";
    for (int i = 0; i < names.size(); i++) {
      if (i == 0) {
        joined = joined + names.get(i);
      } else {
        joined = joined + "," + names.get(i);
      }
    } 
    return joined;
  }

  @Override
  public void bufferData(byte[] data, int offset, int length) {
    if ((this.bufferedLength + length) >= this.buffer.length) {
      byte[] combined = new byte[this.bufferedLength + length];
      System.arraycopy(this.buffer, 0, combined, 0, this.bufferedLength);
      System.arraycopy(data, offset, combined, this.bufferedLength, length);
      updateDigests(combined, 0, combined.length);
      this.dataSink.writeVerified(combined, 0, combined.length);
      this.bufferedLength = 0;
    } else {
      System.arraycopy(data, offset, this.buffer, this.bufferedLength, length);
      this.bufferedLength += length;
    } 
  }

  /**
   * Scans the Content-Type headers until both micalg and boundary have values, and the first
   * header supplying each one wins. Only the parameters after the first semicolon are read.
   */
  private void parseContentType(String contentType, String[] micalgOut, String[] boundaryOut) throws DecodeException {
    boundaryOut[0] = "";
    micalgOut[0] = "";
    Vector<Attribute> headers = new Vector<>();
    MimeHeaders.parse(headers, contentType);
    for (int b = 0; b < headers.size(); b++) {
      Attribute mimeHeader = headers.elementAt(b);
      if (mimeHeader.nameEquals("Content-Type")) {
        if (micalgOut[0].length() > 0 && boundaryOut[0].length() > 0)
          break; 
        String headerValue = mimeHeader.getValue();
        int semicolonIndex = headerValue.indexOf(';');
        if (semicolonIndex > 0) {
          Vector parameters = MimeParameter.parseParameters(headerValue.substring(semicolonIndex + 1).trim());
          if (micalgOut[0].length() <= 0)
            micalgOut[0] = MimeParameter.getParameter(parameters, "micalg"); 
          if (boundaryOut[0].length() <= 0)
            boundaryOut[0] = MimeParameter.getParameter(parameters, "boundary"); 
        } 
        if (micalgOut[0].length() > 0 && boundaryOut[0].length() > 0)
          break; 
        continue;
      } 
    } 
  }

  /**
   * Two nulls are equal; a null against a non-null array, or arrays of different lengths, are not.
   * Otherwise the arrays are compared byte by byte.
   */
  public static boolean bytesEqual(byte[] first, byte[] second) {
    boolean equal = false;
    if (first == null && second == null) {
      equal = true;
    } else if (first != null && second != null && first.length == second.length) {
      for (int b = 0; b < first.length; b++) {
        if (first[b] != second[b])
          return equal; 
      } 
      equal = true;
    } 
    return equal;
  }

  /**
   * Maps the digest OID to the same algorithm names the constructor uses. An OID outside the six
   * known ones raises DecodeException 220.
   */
  private static byte[] computeDigest(byte[] data, String algorithmOid) throws DecodeException {
    String algorithmName = null;
    if (algorithmOid.equals("1.2.840.113549.2.5")) {
      algorithmName = "md5";
    } else if (algorithmOid.equals("1.3.14.3.2.26")) {
      algorithmName = "sha1";
    } else if (algorithmOid.equals("2.16.840.1.101.3.4.2.1")) {
      algorithmName = "sha-256";
    } else if (algorithmOid.equals("2.16.840.1.101.3.4.2.2")) {
      algorithmName = "sha-384";
    } else if (algorithmOid.equals("2.16.840.1.101.3.4.2.3")) {
      algorithmName = "sha-512";
    } else if (algorithmOid.equals("2.16.840.1.101.3.4.2.4")) {
      algorithmName = "sha-224";
    } else {
      throw new DecodeException(220, "Unable to compute message digest.");
    } 
    try {
      return HashCalculator.computeHash(algorithmName, data);
    } catch (CryptException cryptException) {
      throw new DecodeException(cryptException);
    } 
  }

  /**
   * Samples at most the first 5000 bytes. If every sampled byte lies between '+' and 'z' or is
   * whitespace, the whole content is Base64-decoded; otherwise a copy is returned as binary DER.
   */
  private static byte[] decodeContent(byte[] content) throws DecodeException {
    int scanLength = 5000;
    if (content.length < 5000) {
      scanLength = content.length;
    } else {
      scanLength = 5000;
    } 
    // a byte outside the printable Base64 range means the content is already binary
    boolean isBase64 = true;
    for (int b1 = 0; b1 < scanLength; b1++) {
      if (((content[b1] < 43 && content[b1] != 32 && content[b1] != 13 && content[b1] != 10 && content[b1] != 9) || content[b1] > 122)) {
        isBase64 = false;
        break;
      } 
    } 
    if (isBase64) {
      content = StringCodec.decodeBase64Bytes(content);
    } else {
      content = StringCodec.copyBytes(content);
    } 
    return content;
  }

  private void updateDigests(byte[] data) {
    updateDigests(data, 0, data.length);
  }

  /**
   * Feeds the same bytes to every digest that exists: only the one micalg selected, or all six.
   * Any failure becomes DecodeException 220.
   */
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

  /**
   * Finishes the digest with an empty final block and then reads its value. A digest that was
   * never created yields null.
   */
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

  /**
   * Replacing each LF with CRLF also turns an existing CR LF into CR CR LF, so the second
   * replacement collapses those back. Null or empty input is returned as is.
   */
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
