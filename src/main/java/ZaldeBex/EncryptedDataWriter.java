/*
 * Wraps a streaming XML writer so that configured elements come out as EncryptedData blocks
 * instead of plain markup. generate stores the caller's writer, entries, key and certificate,
 * resets per-run state and then calls run, which feeds each parse event back into emitEvent. The
 * first start event of a matching element encrypts the symmetric key, writes the EncryptedData
 * header and starts the Encryptor. Later events go to encryptionEngine.parse instead of the output
 * until every name of the entry has closed, and then the footer is written. finishWrite then
 * throws if any entry was never found.
 */
package ZaldeBex;

import java.security.SecureRandom;
import java.util.Vector;

/**
 * Writes XML data.
 */
class EncryptedDataWriter extends DefaultEncryptionHandler {

	/**
	 * Supplies the algorithm, key name (getPassword), certificate name and OAEP choice read in
	 * encryptSymmetricKey.
	 */
	private DefaultEncryptionHandler superWriter;
	private Vector elements;
	private ByteBuffer symmetricKey;
	private CertificateInfo recipientCert;
	/**
	 * When a certificate name is set, encryptSymmetricKey adds the EncryptedKey XML here and the
	 * certificate name to encryptedKeyValues, so the two lists stay index-aligned.
	 */
	private ErrorHandler encryptedKeyNames;
	private ErrorHandler encryptedKeyValues;
	/**
	 * Index into elements of the entry being encrypted, or -1 when none is open.
	 */
	private int currentIndex2;
	private boolean inElement;
	/**
	 * Type of the open entry: in mode 0 every event, tags included, is encrypted; in mode 1 the
	 * matched start and end events pass through in clear.
	 */
	private int elementMode;
	/**
	 * One flag per entry, 0 until that entry's EncryptedData is finished; finishWrite requires all
	 * of them to be 1.
	 */
	private ErrorHandler elementFound = new ErrorHandler();
	/**
	 * Comma-joined names of matched elements closed so far for the open entry.
	 */
	private ByteBuffer elementNames = new ByteBuffer();
	private Encryptor encryptionEngine = new Encryptor();
	private EncryptedDataElement encryptedDataBuilder = new EncryptedDataElement();
	private ByteBuffer xmlOutput = new ByteBuffer(); // For debug purposes only.

	public EncryptedDataWriter()
	{
		super(null, new Object());
	}

	public void generate(DefaultEncryptionHandler writer, Vector elementList, ByteBuffer key,
			CertificateInfo cert, ErrorHandler keyNames, ErrorHandler keyValues)
	{
		int count;
		int i;
		ResourceLocator locator;
		ByteBuffer names;

		logInfo("Starting to generate EncryptedData content.");
		logInfo(format("Output file path: {0}.", getOutputPath()));

		superWriter = writer;
		elements = elementList;
		symmetricKey = key;
		recipientCert = cert;
		encryptedKeyValues = keyValues;
		encryptedKeyNames = keyNames;
		// Resets the per-element state so nothing from an earlier run carries over.
		currentIndex2 = -1;
		inElement = false;
		elementMode = -1;
		count = elements.size();
		elementFound.clear();
		// The caller's lists are emptied here and refilled during the run.
		keyValues.clear();
		keyNames.clear();
		elementFound.setSize(count);
		elementNames.clear();
		xmlOutput.clear();

		for (i = 0; i < elementFound.size(); i++)
		{
			elementFound.setInteger(i, 0);
		}

		// Entry names are joined in order, so entries "a,b" and "c" give "a,b,c".
		names = new ByteBuffer();
		for (i = 0; i < elements.size(); i++)
		{
			locator = (ResourceLocator)elements.get(i);
			if (names.length() > 0)
			{
				names.append(",");			
			}
			names.append(locator.getXmlElement());
		}

		if (elements.size() == 0)
		{
			names.append("/");
		}
		setElementNames(names.getText());

		// run drives emitEvent for every event; the progress calls bracket it at 0 and 100.
		setMode(2);
		reportProgress(0, 0);
		run();
		reportProgress(100, 0);

		logInfo("EncryptedData content generated.");

		logXml();

	}

	private void logXml()
	{
		logDebug("EncryptedData XML:");
		logDebug(xmlOutput.getText());
		xmlOutput.clear();
	}

	/**
	 * Returns the index of the element entry whose comma-separated names contain the given name, or -1.
	 **/
	private int findElementIndex(String name)
	{
		int i;
		int j;
		ResourceLocator locator;
		ErrorHandler names;

		// The first entry listing the name wins, so with entries "a,b" and "b" a "b" element maps
		// to index 0.
		for (i = 0; i < elements.size(); i++)
		{
			locator = (ResourceLocator)elements.get(i);

			names = new ErrorHandler();
			split(locator.getXmlElement(), ",", names);

			for (j = 0; j < names.size(); j++)
			{
				if (compareNames(names.getElement(j), name) == 0)
				{
					return i;
				}
			}
		}

		return -1;
	}

	@Override
	protected void emitEvent(int eventType, String text, String name, String prefix, String namespaceUri)
	{
		boolean elementMatched;
		KeyValueTable attributes;
		int encryptNow;
		int elementIndex;
		int startEmitted;
		int elementType;
		String elementName;

		startEmitted = 0;
		// Progress counts UTF-8 bytes of each event's text, so "é" adds 2.
		reportProgress((long) StringCodec.stringToUtf8Bytes(text).length, 0);


		attributes = getAttributes();
		// Only elements reported as modified are looked up; all other events keep elementIndex at
		// -1 and elementType at 0.
		elementMatched = (attributes == null) ? false : attributes.isModified();
		elementIndex = -1;
		elementName = null;
		if (elementMatched)
		{
			elementName = getCurrentName();
			elementIndex = findElementIndex(elementName);
		}

		elementType = 0;
		if (elementIndex != -1)
			elementType = ((ResourceLocator)elements.get(elementIndex)).getType();

		// Only the first matched start event opens encryption; a matched start from another entry
		// while one is open throws, while the same entry continues.
		if (eventType == 1 && elementMatched)
		{
			if (!inElement)
			{
				inElement = true;
				currentIndex2 = elementIndex;
				elementMode = elementType;
				// The clear start tag must precede the header, and startEmitted keeps it from
				// being written again below.
				if (elementMode == 1)
				{
					super.emitEvent(eventType, text, name, prefix, namespaceUri);
					startEmitted = 1;
				}

				logInfo(format("Current XML element matches encrypted data, XML element: {0}.", elementName));

				// Writes the EncryptedData header and starts the engine, so all encrypted output
				// follows it.
				encryptSymmetricKey();
			} else if (currentIndex2 != elementIndex){
				throw new ComponentException(610, "Invalid encrypted data.");
			}
		}

		encryptNow = 0;
		if (inElement)
		{
			if (elementMode == 0)
				encryptNow = 1;
			else if (elementMode == 1)
			{
				// In mode 1, matched events of type 1 or 2 stay in clear; every other event inside
				// the element is encrypted.
				if (elementMatched && (eventType == 1 || eventType == 2))
					encryptNow = 0;
				else
					encryptNow = 1;
			}

			if (encryptNow != 0)
			{
				encryptContent(text);
			}
		}

		// The entry closes only when its names are all closed: for "a,b", closing "a" leaves one
		// of two names, and closing "b" completes it.
		if (eventType == 2 && elementMatched)
		{
			if (elementNames.length() > 0)
				elementNames.append(",");
			elementNames.append(elementName);
			if (allElementsCovered())
			{
				elementNames.clear();
				if (currentIndex2 != -1)
				{
					elementFound.setInteger(currentIndex2, 1);
				}
				// In mode 1 the footer comes before the clear end tag, which is emitted below; in
				// mode 0 the end tag was already encrypted.
				finishElement();
				logInfo(format("XML element \"{0}\" encrypted data generated.", elementName));
				currentIndex2 = -1;
				inElement = false;
			}
		}

		// Events that were neither encrypted nor already written pass through unchanged.
		if (encryptNow == 0 && startEmitted == 0)
		{
			super.emitEvent(eventType, text, name, prefix, namespaceUri);
		}

	}

	private void generateSymmetricKey(String algorithm, ByteBuffer key)
	{
		int keyLength;
		byte[] keyBytes;

		// Sizes are in bits and divided by 8: AES192 gives 24 bytes, and any unlisted name falls
		// to 256 bits, or 32 bytes.
		if (sameText(algorithm, "3DES"))
			keyLength = 128;
		else if (sameText(algorithm, "AES128"))
			keyLength = 128;
		else if (sameText(algorithm, "DES"))
			keyLength = 64;
		else if (sameText(algorithm, "AES192"))
			keyLength = 192;
		else
			keyLength = 256;

		keyLength = keyLength / 8;

		keyBytes = new byte[keyLength];
		new SecureRandom().nextBytes(keyBytes);
		key.clear();

		key.setBytes(keyBytes, keyBytes.length);

	}

	private void encryptSymmetricKey()
	{
		DefaultEncryptionHandler writer;
		ResourceLocator locator;
		String algo;
		ByteBuffer keyXml;
		ByteBuffer key;
		RsaKeyEncoder encoder;
		ByteBuffer cipherValue;
		ByteBuffer encryptedKey;
		EncryptedDataElement encryptedKeyElement;
		ByteBuffer header;

		writer = superWriter;
		writer.setCheckPathException("");

		locator = null;
		if (currentIndex2 != -1)
			locator = (ResourceLocator)elements.get(currentIndex2);

		algo = writer.getAlgorithm();

		keyXml = new ByteBuffer();

		encryptedDataBuilder.reset();

		// With no current entry the id is empty and no MIME type is set.
		if (currentIndex2 == -1)
			encryptedDataBuilder.id.setText("");
		else
		{
			encryptedDataBuilder.id.setText(locator.getId());
			encryptedDataBuilder.mimeType.setText(locator.getMimeType());
		}


		// Get symmetric key.
		key = new ByteBuffer();
		// The caller's key wins; without one, a random key is made only when a certificate exists,
		// and otherwise the non-certificate branch below demands symmetricKey.
		if (symmetricKey.length() > 0)
		{
			key = symmetricKey;
		}
		else if (recipientCert != null)
		{
			logInfo("SymmetricKey is empty, generating SymmetricKey using random bytes.");
			generateSymmetricKey(algo, key);
		}
		else
		{
			key = null;
		}

		// Encrypt symmetric key using recipient certificate.
		if (recipientCert != null)
		{
			logInfo("Starting to encrypt SymmetricKey using RecipientCert.");

			logInfo(format("Algorithm: RSA. Using OAEP: ", ((superWriter.isVerifySignature()) ? "True" : "False")));

			cipherValue = new ByteBuffer();

			// The key bytes are RSA-encrypted, with OAEP chosen by isVerifySignature, and the
			// ciphertext is Base64-encoded.
			encoder = new RsaKeyEncoder(null, new Object());
			encoder.setRecipientCert(recipientCert);
			encoder.setUseOaep(superWriter.isVerifySignature());

			encoder.setInputData(key.getBytes());

			encoder.encrypt();

			encryptedKey = new ByteBuffer();
			encryptedKey.setBytes(encoder.getOutputData());
			cipherValue.setBytes(StringCodec.stringToUtf8Bytes(StringCodec.encodeBase64(encryptedKey.getBytes(), false)));

			logInfo("SymmetricKey encrypted.");
			logDebug(format("Cipher value: ", cipherValue.getText()));

			encryptedKeyElement = new EncryptedDataElement();
			encryptedKeyElement.isKey = true;
			if (stringLength(superWriter.getPassword()) > 0)
				encryptedKeyElement.keyInfo.keyName.setText(superWriter.getPassword());

			if (locator != null)
			{
				if (stringLength(locator.getId()) > 0)
					encryptedKeyElement.refList.append(locator.getId());
			}
			encryptedKeyElement.algorithm.setText(((superWriter.isVerifySignature()) ? "http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p" : "http://www.w3.org/2001/04/xmlenc#rsa-1_5"));
			encryptedKeyElement.cipherValue.setText(cipherValue.getText());
			encryptedKeyElement.writeTo(keyXml);

			logInfo("EncryptedKey element generated.");
			logDebug(format("EncryptedKey element: ", keyXml.getText()));

			// Without a certificate name the EncryptedKey XML is embedded in the EncryptedData
			// KeyInfo; otherwise it goes to the caller's lists.
			if (stringLength(superWriter.getCertificateName()) == 0)
				encryptedDataBuilder.keyInfo.keyValue.setText(keyXml.getText());
			else
			{
				encryptedKeyNames.addElement(keyXml.getText());
				encryptedKeyValues.addElement(superWriter.getCertificateName());
			}

		}
		else
		{
			// Without a certificate the symmetric key is used unwrapped, so it must be non-empty.
			if (symmetricKey.length() == 0)
			{
				throw new ComponentException(612, "SymmetricKey or RecipientCert must be set.");
			}

			key = symmetricKey;

			if (stringLength(superWriter.getPassword()) > 0)
				encryptedDataBuilder.keyInfo.keyName.setText(superWriter.getPassword());

		}

		// Algorithm and type must be set before writeHeader, since the header is emitted at once.
		setAlgorithmUri(algo, encryptedDataBuilder.algorithm);
		setEncryptionType(elementMode, encryptedDataBuilder.type);
		encryptedDataBuilder.isKey = false;

		header = new ByteBuffer();
		encryptedDataBuilder.writeHeader(header);
		emit(0, header.getText());

		encryptionEngine.start(this, key, algo);

	}

	private void encryptContent(String text)
	{
		encryptionEngine.parse(text);
	}

	private void finishElement()
	{
		ByteBuffer footer;

		footer = new ByteBuffer();
		// The engine finishes before the footer so its last output precedes the closing markup.
		encryptionEngine.finish();
		encryptedDataBuilder.writeFooter(footer);
		emit(0, footer.getText());

	}

	/**
	 * Checks whether every name of the current element entry has been closed.
	 **/
	private boolean allElementsCovered()
	{
		boolean covered;
		int i;
		ErrorHandler foundNames;
		ErrorHandler expectedNames;
		ErrorHandler foundFlags;
		ResourceLocator locator;

		covered = false;
		// A lone "/" or no open entry counts as covered.
		if (elementNames.equalsText("/") || currentIndex2 == -1)
			return true;
		foundNames = new ErrorHandler();
		expectedNames = new ErrorHandler();
		foundFlags = new ErrorHandler();
		locator = (ResourceLocator)elements.get(currentIndex2);
		split(elementNames.getText(), ",", foundNames);
		split(locator.getXmlElement(), ",", expectedNames);
		// Counts must match and every expected name must be found, so "a,a" against "a,b" fails
		// because "b" stays 0.
		if (expectedNames.size() == foundNames.size())
		{
			foundFlags.setSize(expectedNames.size());

			for (i = 0; i < foundFlags.size(); i++)
				foundFlags.setInteger(i, 0);

			for (i = 0; i < foundNames.size(); i++)
			{
				int position;
				position = expectedNames.indexOfElement(foundNames.getElement(i));
				if (position != -1)
					foundFlags.setInteger(position, 1);
			}

			for (i = 0; i < foundFlags.size(); i++)
				if (foundFlags.getInteger(i) == 0)
					return covered;

			covered = true;
		}
		return covered;
	}

	@Override
	protected void finishWrite()
	{
		int i;
		ResourceLocator locator;

		i = 0;
		// The first entry still flagged 0 throws before the base writer finishes.
		do
		{
			if (i >= elementFound.size())
				break;
			if (elementFound.getInteger(i) == 0)
			{
				locator = (ResourceLocator)elements.get(i);
				throw new ComponentException(610,	format("Failed to encrypt data: Cannot find XMLElement: \"{0}\".",	
						locator.getXmlElement()));
			}
			i++;
		} while (true);
		super.finishWrite();
	}

	@Override
	protected void emit(int type, String text)
	{
		// Emitted text is captured for logXml only when the handler's mode is 3.
		if (getHandler() != null && getHandler().getMode() == 3)
			xmlOutput.append(text);
		super.emit(type, text);
	}
}
