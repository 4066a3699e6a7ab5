package ZaldeBex;

/**
 * ASN.1 ContentInfo structure whose content is decoded in place
 * according to its content type.
 */
class ContentInfo2 extends AsnDecoder
{

	/**
	 * Field content_type
	 */
	OidElement contentType = new OidElement();

	/**
	 * Field content_body
	 */
	HashBlock contentBody = new HashBlock(160);
	// Another name callers use for contentBody.
	HashBlock content = contentBody;
	private ChunkSink provider = null;

  /**
	 * Creates new ContentInfo
	 */
	public ContentInfo2()
	{
		super();
		expectedTag = 48;
	}

	/**
	 * Creates new ContentInfo
	 */
	public ContentInfo2(ChunkSink hashProvider)
	{
		this();
		provider = hashProvider;
	}

  /**
	 * Encodes this instance into an output stream using DER
	 */
	@Override
	public void encodeTo(DerStream encoder) throws ComponentException
	{
		DerStream encoder2 = new DerStream();
		contentType.encodeTo(encoder2);
		if (contentBody.getEnabled()) {
			contentBody.encodeTo(encoder2);
		}
		encoder2.setTag(expectedTag);
		encoder.write(encoder2.finish());
	}


	/**
	 * Decodes the data content of this instance.
	 */
	@Override
	protected int decodeContent(byte[] derValue, int offset)
	{
		// The content type must decode fully before the body can be judged; if it is still
		// partial, the offset is returned and decoding resumes later.
		offset = contentType.decode(derValue, offset);
		if (contentType.done) {
			// Bytes consumed by the content type; if that already reaches this structure's length,
			// the optional body is absent.
			int contentEnd = contentType.headerLength + contentType.length;
			if (indefinite) {
				// Needs two bytes to test for an end-of-contents marker, so it waits for more
				// input.
				if (offset + 1 >= derValue.length) {
					return offset;
				}
				// two zero bytes where the body would start mark the end of contents; once the body
				// has begun, zero bytes are its own
				if (!contentBody.headerDone && readByte(derValue, offset) == 0 && readByte(derValue, offset + 1) == 0) {
					contentBody.setEnabled(false);
				}
			}
			else if (contentEnd >= length) {
				contentBody.setEnabled(false);
			}
			if (contentBody.getEnabled()) {
				if (contentType.oid.equals("1.2.840.113549.1.7.3")) {
					offset = contentBody.decodeWith(derValue, offset, new DeflateStreamWriter(provider));					
				}
				else if (contentType.oid.equals("1.2.840.113549.1.7.2")) {
					offset = contentBody.decodeWith(derValue, offset, new SignedData(provider));
				}
				else if (contentType.oid.equals("1.2.840.113549.1.7.1")) {
					offset = contentBody.decodeWith(derValue, offset, new BufferedBase64Decoder(provider));
				}
				else if (contentType.oid.equals("1.2.840.113549.1.9.16.1.9")) {
					offset = contentBody.decodeWith(derValue, offset, new AsnSequence(provider));
				}
				else if (contentType.oid.equals("1.2.840.113549.1.7.6")) {
					offset = contentBody.decodeWith(derValue, offset, new SequenceCodec());
				}
				else {
					// Any content type outside the five handled here stops decoding.
					throw new ComponentException(224, "Unrecognized Content-Type object identifier " + contentType.oid);
				}
			}
			// End-of-contents is consumed only once the body is complete or absent, so a partial
			// body leaves it in place.
			if (!contentBody.getEnabled() || contentBody.done) {
				offset = skipEndOfContents(derValue, offset);
			}
		}
		return offset;
	}
}
