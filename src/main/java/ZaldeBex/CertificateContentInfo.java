package ZaldeBex;

class CertificateContentInfo extends AsnDecoder
{

	/**
	 * Field content_type
	 */
	OidElement contentType = new OidElement();

	/**
	 * Field content_body
	 */
	HashBlock contentBody = new HashBlock(160);

  /**
	 * Creates new ContentInfo
	 */
	public CertificateContentInfo()
	{
		super();
		expectedTag = 48;
	}

  /**
	 * Encodes this ContentInfo into an output stream using DER
	 */
	@Override
	public void encodeTo(DerStream encoder) throws ComponentException
	{
		DerStream encoder2 = new DerStream();
		contentType.encodeTo(encoder2);
		contentBody.encodeTo(encoder2);

		encoder2.setTag(expectedTag);
		encoder.write(encoder2.finish());
	}


	/**
	 * Decodes the data content of this ContentInfo.
	 */
	@Override
	protected int decodeContent(byte[] derValue, int offset)
	{
    offset = contentType.decode(derValue, offset);
    if (contentType.done) {
      if (contentType.oid.equals("1.2.840.113549.1.9.22.1")) {
        offset = contentBody.decodeWith(derValue, offset, new BufferedBase64Decoder());
        // A partial body returns early so end-of-contents is not consumed too soon.
        if (!contentBody.done) {
          return offset;
        } 
      }
      else {
        // An unknown type is rejected.
        throw new ComponentException(224, "Unrecognized Content-Type object identifier " + contentType.oid);
      }
      // Reached when the body is complete.
      offset = skipEndOfContents(derValue, offset);
    }
    return offset;
}
}
