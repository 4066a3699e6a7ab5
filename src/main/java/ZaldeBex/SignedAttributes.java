package ZaldeBex;

/**
 * A SEQUENCE (tag 48) of attribute slots decoded in a fixed order. Each nested decode must be done
 * before the next starts, so a partial buffer can resume. The context tags 160 to 163 are
 * optional.
 */
class SignedAttributes extends AsnDecoder
{
  HashBlock messageDigest = new HashBlock(160);
  IntegerValue contentType = new IntegerValue();

  AlgorithmIdentifier signingTime = new AlgorithmIdentifier();
  CipherStage signingCertificate = new CipherStage();

  SimpleKeyFilter smimeCapabilities = new SimpleKeyFilter();

  CipherStage sigPolicy = new CipherStage();
  PublicKeyDecoder commitment = new PublicKeyDecoder();

  // Other names callers read the subject's key by.
  PublicKeyDecoder publicKeyInfo = commitment;
  PublicKeyDecoder subjectKey = commitment;

  AsnDecoder attribute161 = new AsnDecoder();
  AsnDecoder attribute162 = new AsnDecoder();
  AsnDecoder attribute163 = new AsnDecoder();

  // The TBSCertificate names callers use for the slots above.
  HashBlock version = messageDigest;
  IntegerValue serial = contentType;
  IntegerValue serialNumber = contentType;
  AlgorithmIdentifier signature = signingTime;
  CipherStage issuer = signingCertificate;
  SimpleKeyFilter validity = smimeCapabilities;
  CipherStage subject = sigPolicy;
  PublicKeyDecoder publicKey = commitment;
  PublicKeyDecoder subjectPublicKeyInfo = commitment;
  AsnDecoder extensions = attribute163;

  public SignedAttributes()
  {
    this.expectedTag = 48;

    attribute161.setExpectedTag(161);
    attribute162.setExpectedTag(162);
    attribute163.setExpectedTag(163);

    attribute161.setEnabled(false);
    attribute162.setEnabled(false);
    attribute163.setEnabled(false);

    messageDigest.setInner(new CertVersion());
  }

  @Override
  public void encodeTo(DerStream derOut) throws DecodeException
  {
    DerStream out1 = new DerStream();

    if (messageDigest.enabled)
    {
      messageDigest.encodeTo(out1);
    }
    contentType.encodeTo(out1);
    signingTime.encodeTo(out1);
    signingCertificate.encodeTo(out1);
    smimeCapabilities.encodeTo(out1);
    sigPolicy.encodeTo(out1);
    commitment.encodeTo(out1);

    out1.setTag(expectedTag);
    if (attribute161.getEnabled())
    {
      attribute161.setExpectedTag(161);
      attribute161.encodeTo(out1);
    }

    if (attribute162.getEnabled())
    {
      attribute162.setExpectedTag(162);
      attribute162.encodeTo(out1);
    }

    if (attribute163.getEnabled())
    {
      attribute163.setExpectedTag(163);
      attribute163.encodeTo(out1);
    }

    derOut.write(out1.finish());
  }

  @Override
  protected int decodeContent(byte[] buf, int offset)
    {
    if (offset < buf.length)
    {
      // The message digest is optional and present only when the next tag is context 160.
      if (messageDigest.getEnabled() && (messageDigest.headerDone || readByte(buf, offset) == 160))
      {
        offset = messageDigest.decode(buf, offset);
      }
      else
      {
        // messageDigest is absent: do not try to decode it.
        messageDigest.setEnabled(false);
      }

       
      offset = contentType.decode(buf, offset);
      if (contentType.done)
      {
        offset = signingTime.decode(buf, offset);
        if (signingTime.done)
        {
          offset = signingCertificate.decode(buf, offset);
          if (signingCertificate.done)
          {
            offset = smimeCapabilities.decode(buf, offset);
            if (smimeCapabilities.done)
            {
              offset = sigPolicy.decode(buf, offset);
              if (sigPolicy.done)
              {
                offset = commitment.decode(buf, offset);
                if (commitment.done)
                {
                  // Each optional tag is checked once per object. If input ends before the tag
                  // byte, decoding returns and checks again on the next call.
                  if (!checkedTag161)
                  {
                    if (offset >= buf.length) return offset;
                    checkTag161(buf, offset);
                  }
                  if (attribute161.getEnabled()) offset = attribute161.decode(buf, offset);
                  if (attribute161.getEnabled() && !attribute161.done) return offset;

                  if (!checkedTag162)
                  {
                    if (offset >= buf.length) return offset;
                    checkTag162(buf, offset);
                  }
                  if (attribute162.getEnabled()) offset = attribute162.decode(buf, offset);
                  if (attribute162.getEnabled() && !attribute162.done) return offset;

                  if (!checkedTag163)
                  {
                    if (offset >= buf.length) return offset;
                    checkTag163(buf, offset);
                  }
                  if (attribute163.getEnabled()) offset = attribute163.decode(buf, offset);
                  if (attribute163.getEnabled() && !attribute163.done) return offset;

                  offset = skipEndOfContents(buf, offset);
                }
              }
            }
          }
        }
      }
    }
    return offset;
  }

  /**
   * These flags are never reset, so one instance should decode only one structure.
   */
  private boolean checkedTag161 = false;
  private boolean checkedTag162 = false;
  private boolean checkedTag163 = false; 

  private void checkTag161(byte[] buf, int offset)
  {
    // Enable the optional element only if the next tag is 161.
    if (readByte(buf, offset) == 161)
      attribute161.setEnabled(true);
    checkedTag161 = true;
  }

  private void checkTag162(byte[] buf, int offset)
  {
    if (readByte(buf, offset) == 162)
      attribute162.setEnabled(true);
    checkedTag162 = true;
  }

  private void checkTag163(byte[] buf, int offset)
  {
    if (readByte(buf, offset) == 163)
      attribute163.setEnabled(true);
    checkedTag163 = true;
  }
}
