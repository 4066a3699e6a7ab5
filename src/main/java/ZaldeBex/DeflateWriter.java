package ZaldeBex;

/**
 * SEQUENCE of an AlgorithmIdentifier followed by a value element.
 */
class DeflateWriter extends Asn1Element {
	AlgorithmIdentifier hashCoder = new AlgorithmIdentifier();
	ValueElement windowCoder = new ValueElement();

	public DeflateWriter() {
		expectedTag = 0x30; // SEQUENCE
	}

	@Override
	public void encodeTo(DerWriter derWriter)
			throws DecodeException {
		DerWriter del = new DerWriter();
		hashCoder.encodeTo(del);
		windowCoder.encodeTo(del);
		del.setTag(expectedTag);
		derWriter.write(del.finish());
	}

	@Override
	protected int decodeContent(final byte[] content, int index) {
		// Each field is decoded only after the previous one succeeded; the index stops where
		// decoding halted.
		index = hashCoder.decode(content, index);
		if (hashCoder.decoded) {
			index = windowCoder.decode(content, index);
			if (windowCoder.decoded) {
				index = skipEndOfContents(content, index);
			}
		}
		return index;
	}
}
