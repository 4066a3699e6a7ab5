package ZaldeBex;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The Rsa component's engine: creates keys, encrypts and decrypts (PKCS #1 v1.5) and signs or
 * verifies a hash. Input is taken from the caller's stream first, then from the input file, then
 * from the input message; output goes to the caller's stream, the output file or the output message.
 * Keys come from the key properties or, when those are empty, from the matching certificate.
 */
public class RsaKeyEncoder extends ConfigurableBase
{
  private int hashAlgorithm;
  private boolean overwrite;
  private boolean useHex;
  private boolean useOaep;
  private int keySize = 2048;
  private long totalLength, bytesRead;

  private RsaKey2 key = new RsaKey2();
  private RsaKey2 recipientKey = new RsaKey2();
  private RsaKey2 signerKey = new RsaKey2();
  private CertificateInfo certificate, recipientCert, signerCert;

  private ByteBuffer hashValue = new ByteBuffer();
  private ByteBuffer hashSignature = new ByteBuffer();
  private ByteBuffer inputMessage = new ByteBuffer();
  private ByteBuffer outputMessage = new ByteBuffer();
  private ByteBuffer inputFile = new ByteBuffer();
  private ByteBuffer outputFile = new ByteBuffer();

  private InputStream input = null;
  private OutputStream output = null;
  private boolean ownsInput, ownsOutput;
  private boolean closeInputAfter = true;
  private boolean closeOutputAfter = true;

  private RsaEngine rsa;
  private EventSink listener = null;

  public RsaKeyEncoder(Object eventListener, Object owner) {
    super(owner);
    // Events reach the component only if it implements EventSink.
    if (eventListener instanceof EventSink)
      listener = (EventSink) eventListener;
    rsa = (RsaEngine) DataEncodingUtil.parseObject("rsa");
  }

  public boolean tracksLooper() { return needsLooperCheck(); }

  public String config(String configurationString) { return getConfig(configurationString); }

  public int getHashAlgorithm() { return hashAlgorithm; }

  public void setHashAlgorithm(int value) { hashAlgorithm = value; }

  public void setHashType(int value) { setHashAlgorithm(value); }

  /** OAEP padding (SHA-1, MGF1) instead of PKCS#1 v1.5 for encrypt and decrypt: XML encryption's rsa-oaep-mgf1p. */
  public void setUseOaep(boolean value) { useOaep = value; }

  public byte[] getHashSignature() { return hashSignature.getBytes(); }

  public byte[] getSignature() { return getHashSignature(); }

  public void setHashSignature(byte[] value) { hashSignature.setBytes(value); }

  public byte[] getHashValue() { return hashValue.getBytes(); }

  /**
   * A hash set directly drops the input sources, so sign and verifySignature use it as it is.
   */
  public void setHashValue(byte[] value) {
    input = null;
    inputMessage.clear();
    inputFile.clear();
    hashValue.setBytes(value);
  }

  public String getInputFile() { return inputFile.getString(); }

  public void setInputFile(String value) {
    hashValue.clear();
    inputFile.setString(value);
  }

  public byte[] getInputMessage() { return inputMessage.getBytes(); }

  public void setInputMessage(byte[] value) {
    hashValue.clear();
    inputMessage.setBytes(value);
  }

  public void setData(byte[] value) { setInputMessage(value); }

  public void setInputData(byte[] value) { setInputMessage(value); }

  public String getOutputFile() { return outputFile.getString(); }

  public void setOutputFile(String value) { outputFile.setString(value); }

  public byte[] getOutputMessage() { return outputMessage.getBytes(); }

  public byte[] getOutputData() { return getOutputMessage(); }

  public boolean isOverwrite() { return overwrite; }

  public void setOverwrite(boolean value) { overwrite = value; }

  public boolean isUseHex() { return useHex; }

  public void setUseHex(boolean value) { useHex = value; }

  public RsaKey2 getKey() { return key; }

  public void setKey(RsaKey2 value) { key = value != null ? value : new RsaKey2(); }

  public RsaKey2 getRecipientKey() { return recipientKey; }

  public void setRecipientKey(RsaKey2 value) { recipientKey = value != null ? value : new RsaKey2(); }

  public RsaKey2 getSignerKey() { return signerKey; }

  public void setSignerKey(RsaKey2 value) { signerKey = value != null ? value : new RsaKey2(); }

  public CertificateInfo getCertificate() { return certificate; }

  public void setCertificate(CertificateInfo value) { certificate = value; }

  public void setKeyCertificate(CertificateInfo value) { setCertificate(value); }

  public CertificateInfo getRecipientCert() { return recipientCert; }

  public void setRecipientCert(CertificateInfo value) { recipientCert = value; }

  public CertificateInfo getSignerCert() { return signerCert; }

  public void setSignerCert(CertificateInfo value) { signerCert = value; }

  public void setInputStream(InputStream value) {
    hashValue.clear();
    input = value;
  }

  public void setOutputStream(OutputStream value) { output = value; }

  @Override
  protected String getConfigProperty(NameValueParam request) throws DecodeException
  {
    if (request.nameEquals("KeySize")) {
      if (request.isBare()) return "" + keySize;
      keySize = request.parseInt();
    }
    else if (request.nameEquals("CloseInputStreamAfterProcessing")) {
      if (request.isBare()) return "" + closeInputAfter;
      closeInputAfter = request.parseBoolean();
    }
    else if (request.nameEquals("CloseOutputStreamAfterProcessing")) {
      if (request.isBare()) return "" + closeOutputAfter;
      closeOutputAfter = request.parseBoolean();
    }
    else return super.getConfigProperty(request);
    return "";
  }

  public void createKey() {
    try {
      rsa = (RsaEngine) DataEncodingUtil.parseObject("rsa");
      rsa.setKeySize(keySize);
      key = new RsaKey2();
      key.loadFrom(rsa.createEngine(true));
    } catch (CryptException ex) {
      throw new DecodeException(ex);
    }
  }

  public void reset() {
    key = new RsaKey2();
    recipientKey = new RsaKey2();
    signerKey = new RsaKey2();
    certificate = recipientCert = signerCert = null;
    hashValue.clear();
    hashSignature.clear();
    inputMessage.clear();
    outputMessage.clear();
    inputFile.clear();
    outputFile.clear();
    input = null;
    output = null;
    hashAlgorithm = 0;
    overwrite = false;
    useHex = false;
  }

  public void encrypt() {
    ByteBuffer data = new ByteBuffer();
    loadKey(recipientKey, recipientCert, "RecipientKey");
    openInput();
    try {
      readInput(data);
    } finally {
      closeInput();
    }
    byte[] result;
    try {
      result = rsa.encrypt(data.getBytes(), useOaep, null, null, null);
    } catch (CryptException ex) {
      throw new DecodeException(ex);
    }
    writeOutput(useHex ? hex(result) : result);
  }

  public void decrypt() {
    ByteBuffer data = new ByteBuffer();
    loadKey(key, certificate, "Key");
    openInput();
    try {
      readInput(data);
    } finally {
      closeInput();
    }
    byte[] cipherText = data.getBytes();
    if (useHex)
      cipherText = unhex(cipherText);
    byte[] result;
    try {
      result = rsa.decrypt(cipherText, useOaep, null, null, null);
    } catch (CryptException ex) {
      throw new DecodeException(ex);
    }
    writeOutput(result);
  }

  public void sign() {
    String hashName = hashName();
    byte[] hash = prepareHash(hashName);
    loadKey(key, certificate, "Key");
    try {
      byte[] sig = rsa.sign(hash, hashName);
      hashSignature.setBytes(useHex ? hex(sig) : sig);
    } catch (CryptException ex) {
      throw new DecodeException(ex);
    }
  }

  public boolean verifySignature() {
    String hashName = hashName();
    byte[] hash = prepareHash(hashName);
    loadKey(signerKey, signerCert, "SignerKey");
    if (hashSignature.length() <= 0)
      throw new DecodeException(124, "HashSignature must be specified.");
    byte[] sig = hashSignature.getBytes();
    try {
      return rsa.verify(hash, hashName, useHex ? unhex(sig) : sig);
    } catch (CryptException ex) {
      throw new DecodeException(ex);
    }
  }

  private String hashName() {
    String name = DataEncodingUtil.hashAlgorithmName(hashAlgorithm);
    if (name.length() == 0)
      throw new DecodeException(106, "Unsupported hash algorithm.");
    return name;
  }

  /**
   * With an input source set, its hash replaces HashValue; otherwise HashValue is used as given.
   * Returns the binary hash.
   */
  private byte[] prepareHash(String hashName) {
    if (input != null || inputFile.length() > 0 || inputMessage.length() > 0) {
      ByteBuffer digest = new ByteBuffer();
      openInput();
      try {
        DigestBase hash = CryptoHelper.createHashAlgorithm(hashName);
        byte[] buffer = new byte[0x40000];
        int numRead;
        while ((numRead = input.read(buffer)) > 0) {
          DataEncodingUtil.applyCipher(hash, buffer, numRead, false, digest);
          updateProgress(numRead);
        }
        DataEncodingUtil.applyCipher(hash, ConfigurableBase.EMPTY_BYTES, 0, true, digest);
      } catch (IOException ex) {
        throw new DecodeException(104, "An I/O exception has occurred: " + DecodeException.messageOf(ex));
      } catch (CryptException ex) {
        throw new DecodeException(106, DecodeException.messageOf(ex));
      } finally {
        closeInput();
      }
      hashValue.setBytes(useHex ? hex(digest.getBytes()) : digest.getBytes());
      return digest.getBytes();
    }
    if (hashValue.length() <= 0)
      throw new DecodeException(113, "Input data or HashValue must be specified.");
    return useHex ? unhex(hashValue.getBytes()) : hashValue.getBytes();
  }

  /** The key properties take precedence; the certificate is used only when the key is empty. */
  private void loadKey(RsaKey2 k, CertificateInfo cert, String name) {
    RsaKeyData kd = new RsaKeyData();
    if (!k.isEmpty()) {
      k.saveTo(kd);
    } else if (cert != null) {
      try {
        kd = (RsaKeyData) CertKeyUtil.toRsaKeyObject(cert);
      } catch (Exception e) {
        kd = null;
      }
      if (kd == null)
        throw new DecodeException(121, "The specified certificate is not suitable for this operation.");
    } else {
      throw new DecodeException(102, "No " + name + " specified.");
    }
    try {
      rsa = (RsaEngine) DataEncodingUtil.parseObject("rsa");
      rsa.setEngine(kd);
    } catch (CryptException ex) {
      throw new DecodeException(ex);
    }
  }

  private static byte[] hex(byte[] data) {
    ByteBuffer buf = new ByteBuffer();
    DataEncodingUtil.appendEncodedDigest(data, data.length, buf);
    return buf.getBytes();
  }

  private static byte[] unhex(byte[] data) {
    ByteBuffer buf = new ByteBuffer();
    DataEncodingUtil.appendHashed(StringCodec.newStringDefault(data), buf);
    return buf.getBytes();
  }

  /**
   * A stream opened here from the file or the message is always closed afterwards; the caller's
   * stream only when CloseInputStreamAfterProcessing is set.
   */
  private void openInput() {
    bytesRead = 0;
    ownsInput = false;
    if (input == null) {
      ownsInput = true;
      if (inputFile.length() > 0) {
        try {
          input = new FileInputStream(inputFile.getString());
        } catch (FileNotFoundException ex) {
          throw new DecodeException(305, "An I/O exception has occurred: " + DecodeException.messageOf(ex));
        }
      } else {
        input = new ByteArrayInputStream(inputMessage.getBytes());
      }
    } else {
      ownsInput = closeInputAfter;
    }
    try {
      totalLength = input.available();
    } catch (IOException ex) {
      totalLength = -1;
    }
  }

  private void closeInput() {
    try {
      if (ownsInput && input != null)
        input.close();
    } catch (IOException ex) {
      throw new DecodeException(304, "Error writing data.");
    }
    // A stream that was read to its end is not used again.
    input = null;
  }

  private void readInput(ByteBuffer buf) {
    byte[] buffer = new byte[0x40000];
    try {
      int numRead;
      while ((numRead = input.read(buffer)) > 0) {
        buf.appendBytes(buffer, numRead);
        updateProgress(numRead);
      }
    } catch (IOException ex) {
      throw new DecodeException(104, "An I/O exception has occurred: " + DecodeException.messageOf(ex));
    }
  }

  private void writeOutput(byte[] data) {
    outputMessage.clear();
    try {
      if (output != null) {
        output.write(data);
        if (closeOutputAfter)
          output.close();
        output = null;
      } else if (outputFile.length() > 0) {
        if (!overwrite && DataEncodingUtil.fileExists(outputFile.getString()))
          throw new DecodeException(111, "OutputFile already exists and Overwrite is False.");
        OutputStream out = new FileOutputStream(outputFile.getString());
        try {
          out.write(data);
        } finally {
          out.close();
        }
      } else {
        outputMessage.setBytes(data);
      }
    } catch (IOException ex) {
      throw new DecodeException(104, "An I/O exception has occurred: " + DecodeException.messageOf(ex));
    }
  }

  private void updateProgress(long count) {
    bytesRead += count;
    int percent = -1;
    if (totalLength > 0)
      percent = (int) Math.min(100, (bytesRead * 100) / totalLength);
    fireProgress(bytesRead, percent);
  }

  @Override
  public void fireError(int code, String message) {
    if (listener != null)
      listener.fireError(code, message);
  }

  public void fireProgress(long bytes, int percent) {
    if (listener != null)
      listener.fireProgress(bytes, percent);
  }
}
