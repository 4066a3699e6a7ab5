/*
 * Runs an incoming message through up to three stages, decryption, decompression and signature
 * verification, then optional base64 decoding before writing to the output stream. processInput
 * reads the stream in 256 KiB blocks. Each stage object gets this instance as its ChunkWriter and
 * calls back into the next write method in the order writeDecrypted, writeDecompressed,
 * writeVerified, writeContent. Compression can sit outside or inside the signed data, and
 * compressedSigned picks which. At each stage boundary stripHeaders gathers bytes in contentType
 * until a header end appears, then sets that stage's done flag. When input ends, the stages are
 * finished in a fixed order and the digest, signer data and signature info are read back.
 */
package ZaldeBex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

class SmimeProcessor extends TimedTask implements ChunkWriter {
  /**
   * When true, decryption and signing are detected from the headers; otherwise they are found only
   * when decryptStarted or signaturePresent was set beforehand.
   */
  private boolean strictMime;
  private int hashAlgorithm;
  private boolean inCompressed;
  /**
   * True when the compressed part lies inside the signed content, so the verifier feeds the
   * decompressor rather than the reverse.
   */
  private boolean compressedSigned;
  private boolean fileOutputFlag;
  private boolean decryptStarted;
  private boolean decompressDone;
  private boolean decryptHeaderDone;
  private boolean verifyHeaderDone;
  private boolean hashPrefixWritten;
  /**
   * When false, no stage strips headers, so each stage gets the bytes exactly as received.
   */
  private boolean processingEnabled;
  private boolean outputPending;
  private boolean encryptionRequired;
  private boolean signatureRequired;
  private boolean signaturePresent;
  private byte[] digestValue;
  private String compressedHeader;
  private String contentType;
  private String fileName;
  private String decryptedHeader;
  private String decryptedContent;
  private String outputName;
  private String recipientCert;
  private String recipientCertFile;
  private String signer;
  private String signedHeader;
  private String signatureInfo;
  private OutputStream outputStream;
  private CertificateInfo certificate;
  private Vector configuredSignerCerts;
  private CertificateInfo rolloverCertificate;
  private Vector signerCerts;
  private HashCalculator digest;
  private EnvelopedDataDecryptor decryptor;
  private DecompressingWriter decompressor;
  private SignedStreamVerifier verifier;
  /**
   * The base64 check in writeContent runs only while this is true, so only the first content
   * chunk's headers decide it.
   */
  private boolean firstChunk;
  private Base64Decoder base64Decoder;
  private boolean checkChain;
  private OutputSink debugLog;
  private PartListener context;

  SmimeProcessor(PartListener context, Object syncObject, OutputStream stream, boolean strictMime, boolean requireEncryption, boolean requireSignature) {
    super(syncObject);
    this.strictMime = false;
    this.hashAlgorithm = 0;
    this.inCompressed = false;
    this.compressedSigned = false;
    this.fileOutputFlag = true;
    this.decryptStarted = false;
    this.decompressDone = false;
    this.decryptHeaderDone = false;
    this.verifyHeaderDone = false;
    this.hashPrefixWritten = false;
    this.processingEnabled = true;
    this.outputPending = false;
    this.encryptionRequired = false;
    this.signatureRequired = false;
    this.signaturePresent = false;
    this.digestValue = new byte[0];
    this.compressedHeader = "";
    this.contentType = "";
    this.fileName = "";
    this.decryptedHeader = "";
    this.decryptedContent = "";
    this.outputName = "";
    this.recipientCert = "";
    this.recipientCertFile = "";
    this.signer = "";
    this.signedHeader = "";
    this.signatureInfo = "";
    this.outputStream = null;
    this.certificate = null;
    this.configuredSignerCerts = null;
    this.rolloverCertificate = null;
    this.signerCerts = null;
    this.digest = null;
    this.decryptor = null;
    this.decompressor = null;
    this.verifier = null;
    this.firstChunk = true;
    this.base64Decoder = null;
    this.checkChain = false;
    this.debugLog = null;
    this.context = null;
    this.context = context;
    this.outputStream = stream;
    this.strictMime = strictMime;
    this.encryptionRequired = requireEncryption;
    this.signatureRequired = requireSignature;
  }

  SmimeProcessor(PartListener context, Object syncObject, OutputStream stream) {
    this(context, syncObject, stream, false, false, false);
  }

  public void setCertificate(CertificateInfo cert) {
    this.certificate = cert;
  }

  public void setRolloverCertificate(CertificateInfo cert) {
    this.rolloverCertificate = cert;
  }

  public void setDecryptStarted(boolean started) {
    this.decryptStarted = started;
  }

  public String getDecryptedContent() {
    return this.decryptedContent;
  }

  public String getContentType() {
    return this.contentType;
  }

  public void setProcessingEnabled(boolean enabled) {
    this.processingEnabled = enabled;
  }

  public void setRecipientCert(String recipient) {
    this.recipientCert = recipient;
  }

  public void setRecipientCertFile(String file) {
    this.recipientCertFile = file;
  }

  public String getSignatureInfo() {
    return this.signatureInfo;
  }

  public void setSignaturePresent(boolean present) {
    this.signaturePresent = present;
  }

  /**
   * Null until a verifier has been created.
   */
  public CertificateInfo getVerifiedCert() {
    return this.verifier != null ? this.verifier.getSignerCertificate() : null;
  }

  /**
   * Kept for a verifier created later, and also passed straight to one that already exists.
   */
  public void setSignerCerts(Vector certs) {
    this.configuredSignerCerts = certs;
    if (this.verifier != null) {
      this.verifier.setCertificates(certs);
    }
  }

  /**
   * Null until verification at end of input fills it.
   */
  public Vector getSigners() {
    return this.signerCerts;
  }

  public void processInput(String headers, InputStream stream) {
    this.contentType = headers;
    this.logText(".input", "==Headers==\r\n" + headers);
    // Decryption starts if it was flagged beforehand, or in strict mode when the headers mention
    // both application/pkcs7-mime and enveloped-data, matched ignoring case.
    if (this.decryptStarted || this.strictMime && this.contentType.toLowerCase().indexOf("application/pkcs7-mime") != -1 && this.contentType.toLowerCase().indexOf("enveloped-data") != -1) {
      this.decryptedHeader = this.contentType;
      this.decryptStarted = true;
      this.decryptor = new EnvelopedDataDecryptor(this.context, this, this.certificate, this.recipientCert, this.recipientCertFile);
      if (this.rolloverCertificate != null) {
        this.decryptor.addCertificate(this.rolloverCertificate);
      }
      this.logText(".input", "==Decryptor==\r\n" + "   Cert         : " + (this.certificate == null ? "Null" : "Issuer(" + this.certificate.getFriendlyName() + ") SeriNum(" + this.certificate.getKeyFormat() + ") Subject(" + this.certificate.getKeyName() + ")") + "\r\n" + "   RecipientCert: " + this.recipientCert + "\r\n" + "   RecipCertFile: " + this.recipientCertFile + "\r\n" + "   RolloverCert : " + (this.rolloverCertificate == null ? "Null" : "Issuer(" + this.rolloverCertificate.getFriendlyName() + ") SeriNum(" + this.rolloverCertificate.getKeyFormat() + ") Subject(" + this.rolloverCertificate.getKeyName() + ")"));
      // Cleared so stripHeaders can collect the decrypted part's own headers from scratch; the
      // original headers are kept in decryptedHeader.
      this.contentType = "";
      this.initDigest();
    } else if (this.encryptionRequired) {
      // Without decryption, requireEncryption rejects the message before any content is read.
      throw new DecodeException(773, "Encryption was expected, and an unencrypted message was received.");
    }

    this.logText(".input", "\r\n\r\n==Input Content==\r\n");
    byte[] buf = new byte[262144];

    try {
      while (true) {
        int read = stream.read(buf);
        // A read of zero is treated as end of input, like -1.
        if (read <= 0) {
          // The decryptor is finished first so its last output still flows through the later
          // stages.
          if (this.decryptor != null) {
            this.logText(".debug", "\r\n===Start decryptor.finish()===\r\n");
            this.decryptor.finish();
            this.logText(".debug", "\r\n===End decryptor.finish()===\r\n");
            // getDecryptedContent therefore returns the decryptor's cipher OID, not the plaintext.
            this.decryptedContent = this.decryptor.getCipherOid();
          }

          // Compression outside the signature feeds the verifier, so it must finish before verify;
          // compression inside the signature is fed by the verifier and finishes after it.
          if (!this.compressedSigned && this.decompressor != null) {
            this.decompressor.finish();
          }

          if (this.verifier != null) {
            this.verifier.verify();
            this.signer = this.verifier.getDigestAlgorithm();
            this.signerCerts = this.verifier.getExtraCertificates();
            this.digestValue = this.verifier.getDigestValue();
            this.signatureInfo = this.verifier.getCapabilities();
          }

          if (this.compressedSigned && this.decompressor != null) {
            this.decompressor.finish();
          }

          // Only unsigned content gets its own digest; for signed content digestValue comes from
          // the verifier.
          if (!this.signaturePresent) {
            this.finishDigest();
          }

          this.waitTimeout();
          if (this.outputStream != null) {
            try {
              this.outputStream.flush();
            } catch (IOException ex) {
              throw new DecodeException(304, "Error writing data (" + DecodeException.trimmedMessage(ex, true) + ").");
            }
          }

          return;
        }

        this.logBytes(".input", buf, 0, read);
        this.logText(".debug", "\r\n===Read " + read + " bytes===\r\n");
        this.logBytes(".debug", buf, 0, read);
        // Either way, the bytes come back through writeDecrypted, from the decryptor as plaintext
        // or directly.
        if (this.decryptor != null) {
          this.decryptor.processInput(buf, 0, read);
        } else {
          this.writeDecrypted(buf, 0, read);
        }

        this.waitFor(0);
      }
    } catch (IOException ex) {
      throw new DecodeException(ex);
    }
  }

  @Override
  public void writeDecrypted(byte[] data, int off, int len) {
    if (this.decryptor != null) {
      this.logBytes(".decrypt", data, off, len);
    }

    // The decrypted part's headers are collected first; nothing goes on until the header end is
    // found, then the rest of that chunk continues.
    if (this.decryptStarted && !this.decryptHeaderDone && this.processingEnabled) {
      data = this.stripHeaders(data, off, len);
      off = 0;
      len = data.length;
      if (!this.decryptHeaderDone) {
        return;
      }
    }

    // Compression outside the signature is detected here, only while neither a decompressor nor a
    // verifier exists; compressedSigned false puts it ahead of verification.
    if (this.decompressor == null && this.verifier == null && this.contentType.toLowerCase().indexOf("application/pkcs7-mime") != -1 && this.contentType.toLowerCase().indexOf("compressed-data") != -1) {
      this.compressedHeader = this.contentType;
      this.inCompressed = true;
      this.compressedSigned = false;
      this.decompressor = new DecompressingWriter(this, this.contentType, this.compressedSigned);
      this.contentType = "";
      this.initDigest();
    }

    if (!this.compressedSigned && this.decompressor != null) {
      this.decompressor.decompress(data, off, len);
    } else {
      this.writeDecompressed(data, off, len);
    }

  }

  @Override
  public void writeDecompressed(byte[] data, int off, int len) {
    if (!this.compressedSigned && this.decompressor != null) {
      this.logBytes(".decompress", data, off, len);
    }

    // The headers of the decompressed part are stripped before looking for a signature.
    if (this.inCompressed && !this.compressedSigned && !this.decompressDone && this.processingEnabled) {
      data = this.stripHeaders(data, off, len);
      off = 0;
      len = data.length;
      if (!this.decompressDone) {
        return;
      }
    }

    if (this.verifier == null) {
      // A verifier is made when signaturePresent is already set, or in strict mode when the
      // headers mention multipart/signed or signed-data. For example, with strictMime false,
      // signaturePresent false and requireSignature true, the first chunk throws 773.
      if (!this.signaturePresent && (!this.strictMime || this.contentType.toLowerCase().indexOf("multipart/signed") == -1 && this.contentType.toLowerCase().indexOf("signed-data") == -1)) {
        if (this.signatureRequired) {
          throw new DecodeException(773, "A signature was expected and not provided.");
        }
      } else {
        this.signedHeader = this.contentType;
        this.signaturePresent = true;
        this.verifier = new SignedStreamVerifier(this.context, this, this.configuredSignerCerts, this.contentType);
        this.verifier.setCanonicalize(this.checkChain);
        this.contentType = "";
      }
    }

    if (this.verifier != null) {
      this.verifier.parseChunk(data, off, len);
    } else {
      this.writeVerified(data, off, len);
    }

  }

  @Override
  public void writeVerified(byte[] data, int off, int len) {
    if (this.verifier != null) {
      this.logBytes(".verify", data, off, len);
    }

    // The signed part's inner headers are stripped once, the same way the decrypted ones are.
    if (this.signaturePresent && !this.verifyHeaderDone && this.processingEnabled) {
      data = this.stripHeaders(data, off, len);
      off = 0;
      len = data.length;
      if (!this.verifyHeaderDone) {
        return;
      }
    }

    // Compression inside the signed data can only be detected after a verifier exists, and it sets
    // compressedSigned so verified output goes through the decompressor.
    if (this.decompressor == null && this.verifier != null && this.contentType.toLowerCase().indexOf("application/pkcs7-mime") != -1 && this.contentType.toLowerCase().indexOf("compressed-data") != -1) {
      this.compressedHeader = this.contentType;
      this.inCompressed = true;
      this.compressedSigned = true;
      this.decompressor = new DecompressingWriter(this, this.contentType, this.compressedSigned);
      this.contentType = "";
      this.initDigest();
    }

    if (this.compressedSigned && this.decompressor != null) {
      this.decompressor.decompress(data, off, len);
    } else {
      this.writeContent(data, off, len);
    }

  }

  @Override
  public void writeContent(byte[] data, int off, int len) {
    if (this.compressedSigned && this.decompressor != null) {
      this.logBytes(".decompress", data, off, len);
    }

    // The headers of a compressed part inside the signature are stripped here, not in
    // writeDecompressed.
    if (this.compressedSigned && !this.decompressDone && this.processingEnabled) {
      data = this.stripHeaders(data, off, len);
      off = 0;
      len = data.length;
      if (!this.decompressDone) {
        return;
      }
    }

    // For unsigned content with a digest, the headers and a blank line are hashed once before the
    // body, e.g. "Content-Type: text/plain\r\n\r\n" and then every chunk.
    if (!this.signaturePresent && this.hashAlgorithm != 0) {
      if (!this.hashPrefixWritten) {
        this.updateDigest(StringCodec.stringToLatin1Bytes(this.contentType + "\r\n\r\n"));
        this.hashPrefixWritten = true;
      }

      data = StringCodec.copyRange(data, off, len);
      off = 0;
      len = data.length;
      this.updateDigestRange(data, off, len);
    }

    if (this.firstChunk) {
      // The match ignores case (as MIME header names do) and is checked only on the first chunk,
      // so the decoder choice is fixed for the whole body.
      if (this.contentType.toLowerCase().indexOf("content-transfer-encoding") != -1 && this.contentType.toLowerCase().indexOf("base64") != -1) {
        this.base64Decoder = new Base64Decoder();
      }

      this.firstChunk = false;
    }

    if (this.base64Decoder != null) {
      data = this.base64Decoder.decode(data, off, len);
      off = 0;
      len = data.length;
    }

    // The output stream is wrapped in a MimePartWriter at most once, on the first write after
    // outputPending is set.
    if (this.outputPending) {
      this.outputPending = false;
      this.outputStream = new MimePartWriter(this.outputName, this.contentType, this.fileOutputFlag, this.fileName, this.outputStream, this.context);
    }

    try {
      this.outputStream.write(data, off, len);
    } catch (IOException ex) {
      throw new DecodeException(304, "Error writing data (" + DecodeException.trimmedMessage(ex, true) + ").");
    }
  }

  /**
   * Chooses a digest by hashAlgorithm: 1 sha1, 2 md5 (skipped in FIPS mode), 3 sha-224, and 4 to 6
   * sha-256, sha-384 and sha-512; any other value creates none. Failures are rethrown with code
   * 220.
   */
  private void initDigest() throws DecodeException {
    try {
      if (this.hashAlgorithm == 2 && !ConfigurableBase.useFipsCompliant) {
        this.digest = new HashCalculator("md5");
      }

      if (this.hashAlgorithm == 1) {
        this.digest = new HashCalculator("sha1");
      }

      if (this.hashAlgorithm == 4) {
        this.digest = new HashCalculator("sha-256");
      }

      if (this.hashAlgorithm == 5) {
        this.digest = new HashCalculator("sha-384");
      }

      if (this.hashAlgorithm == 6) {
        this.digest = new HashCalculator("sha-512");
      }

      if (this.hashAlgorithm == 3) {
        this.digest = new HashCalculator("sha-224");
      }

      if (this.digest != null) {
        this.digest.reset();
      }

    } catch (Exception ex) {
      throw new DecodeException(220, "Unknown crypto error: " + DecodeException.messageOf(ex));
    }
  }

  private void updateDigest(byte[] buffer) throws DecodeException {
    if (this.digest != null) {
      this.digest.update(buffer);
    }

  }

  private void updateDigestRange(byte[] buffer, int pos, int len) throws DecodeException {
    if (this.digest != null) {
      this.digest.update(buffer, pos, len);
    }

  }

  private void finishDigest() throws DecodeException {
    if (this.digest != null) {
      this.digestValue = this.digest.digest();
    }

  }

  /**
   * Returns UTF-8 text only if some byte has the high bit set and decoding then re-encoding gives
   * back the same bytes; otherwise each byte becomes one Latin-1 character.
   */
  private String decodeText(byte[] buffer) {
    boolean asciiOnly = true;
    for (int i = 0; i < buffer.length; ++i) {
      if ((buffer[i] & 0x80) != 0) {
        asciiOnly = false;
        break;
      }
    }

    String result;
    if (!asciiOnly) {
      // non-ASCII bytes are taken as UTF-8 only if they survive a round trip
      result = StringCodec.bytesToUtf8StringTrimNul(buffer);
      if (StringCodec.bytesEqual(buffer, StringCodec.stringToUtf8Bytes(result))) {
        return result;
      }
    }

    result = StringCodec.bytesToLatin1String(buffer);
    return result;
  }

  // Splits the MIME headers off the front of the data; returns the body bytes after the header end,
  // or an empty array while the header end has not been seen yet.
  private byte[] stripHeaders(byte[] data, int pos, int len) {
    ByteBuilder list = new ByteBuilder();
    // Bytes already held in contentType are put in front of the new data, so a header end split
    // across chunks is still found.
    list.setDataBytes(StringCodec.stringToBytesCharset(this.contentType, "ISO-8859-1"));
    list.appendRange(data, pos, pos + len);
    int i = list.indexOfBytes(ConfigurableBase.headerEnd);
    byte[] ret = new byte[0];
    // A match at index 0 does not count, so an empty header block keeps the data buffered.
    if (i > 0) {
      this.contentType = this.decodeText(list.subArray(0, i));
      // The body starts four bytes past the match.
      ret = list.subArrayFrom(i + 4);
      // Flags are checked in stage order; the last case marks a compressed part inside the
      // signature, which writeContent tests through decompressDone.
      if (this.decryptStarted && !this.decryptHeaderDone) {
        this.decryptHeaderDone = true;
      } else if (this.inCompressed && !this.compressedSigned && !this.decompressDone) {
        this.decompressDone = true;
      } else if (this.signaturePresent && !this.verifyHeaderDone) {
        this.verifyHeaderDone = true;
      } else {
        this.decompressDone = true;
      }
    } else {
      // With no header end yet, the whole joined buffer is stored, so earlier chunks are kept
      // for the next call.
      this.contentType = StringCodec.bytesToLatin1String(list.subArrayFrom(0));
    }

    return ret;
  }

  /**
   * Text is logged only when a debug log is set and enabled, encoded with the platform default
   * charset.
   */
  private void logText(String suffix, String msg) {
    if (this.debugLog != null && this.debugLog.isEnabled()) {
      byte[] data = StringCodec.stringToBytesDefault(msg);
      this.debugLog.log(suffix, data, 0, data.length);
    }

  }

  private void logBytes(String suffix, byte[] data, int off, int cnt) {
    if (this.debugLog != null && this.debugLog.isEnabled()) {
      this.debugLog.log(suffix, data, off, cnt);
    }

  }

  /**
   * The loop runs from start to index count, not start plus count, with count capped at 5000. A
   * byte below 43 other than space, CR, LF or tab, or above 122, gives false, and so does any byte
   * of 0x80 or more because Java bytes are signed and read as negative.
   */
  public static boolean isTextual(byte[] buffer, int start, int count) throws DecodeException {
    boolean result = true;
    if (count >= 5000) {
      count = 5000;
    }

    for (int i = start; i < count; ++i) {
      if (buffer[i] < 43 && buffer[i] != 32 && buffer[i] != 13 && buffer[i] != 10 && buffer[i] != 9 || buffer[i] > 122) {
        result = false;
        break;
      }
    }

    return result;
  }
}
