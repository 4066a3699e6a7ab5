package ZaldeBex;

/**
 * Gathers the full XML text of each EncryptedData and EncryptedKey element from one parse.
 */
class EncryptedDataFinder extends XmlNamespaceFilter
{
	/*
	 * Constructor
	 */
	public EncryptedDataFinder()
	{
		super(null, new Object());
	}
	
	/*
	 * Collect the xml of all <EncryptedData> and <EncryptedKey> elements.
	 */
	public void collectNamespaces(ErrorHandler prefixes, ErrorHandler results)
	{
		notifyKind2("Finding all <EncryptedData> and <EncryptedKey> elements.");
		
		m_dataElementBuffer.clear();
		m_keyElementBuffer.clear();
		m_encryptedDataElements.clear();
		m_keyElements.clear();
		
		m_inEncryptedData = false;
		m_inEncryptedKeyElement = false;
		m_inCipherValue = false;
		
		// The caller's lists are emptied first, so they hold only the results of this run.
		prefixes.clear();
		results.clear();
		
		notifyRange(0, 0);
		
		// Parse the xml string.
		parseXml();
		
		notifyRange(100, 0);
		
		notifyKind2(formatInt("Found {0} <EncryptedData> elements.", m_encryptedDataElements.size()));
		
		// Now, return all the encrypted data elements to the user.
		for(int i=0; i<m_encryptedDataElements.size(); i++)
		{
			prefixes.add(m_encryptedDataElements.getElement(i));
			
			notifyKind2(formatInt("Encrypted Data {0}:", i));
			notifyKind2(m_encryptedDataElements.getElement(i));
		}
		
		notifyKind2(formatInt("Found {0} <EncryptedKey> elements.", m_keyElements.size()));
		
		// Now, return all the encrypted key elements to the user.
		for(int i=0; i<m_keyElements.size(); i++)
		{
			results.add(m_keyElements.getElement(i));
			
			notifyKind2(formatInt("Encrypted Key {0}:", i));
			notifyKind2(m_keyElements.getElement(i));
		}

		notifyKind2("Finished finding all <EncryptedData> and <EncryptedKey> elements.");
	}
	
	// Called once XmlNamespaceFilter has opened the element's scope, which the namespace checks
	// below read.
	@Override
	protected void emitEvent(int kind, String currXml, String tagXPath, String rawTagXml, String innerXmlValue)
	{
		// Progress advances by the UTF-8 byte length of every piece of XML, whether or not it is
		// kept.
		notifyAdvance((long) StringCodec.stringToUtf8Bytes(currXml).length, 0);

		// --------------------------------------
		// Check if we are closing or starting 
		// some interesting element.
		// --------------------------------------
		
		// Check if we are on </EncryptedData> or </EncryptedKey>
		if ( kind == 2)
		{
			// Check if this is </EncryptedData>
			if ( matchesNamespace(rawTagXml, "EncryptedData", "http://www.w3.org/2001/04/xmlenc#"))
			{
				// Only place data into output if in <EncryptedData> or <EncryptedKey>
				m_inEncryptedData = false;
				
				m_dataElementBuffer.append(currXml);
				
				// An element is stored when its closing tag arrives.
				m_encryptedDataElements.add(m_dataElementBuffer.getText());
				m_dataElementBuffer.clear();
				
				// As we processed </EncryptedData>, do not output this.
				return;
			}
			// Check if this is </EncryptedKey>
			else if ( matchesNamespace(rawTagXml, "EncryptedKey", "http://www.w3.org/2001/04/xmlenc#"))
			{
				// Only place data into output if in <EncryptedData> or <EncryptedKey>
				m_inEncryptedKeyElement = false;

				m_keyElementBuffer.append(currXml);
				
				m_keyElements.add(m_keyElementBuffer.getText());
				m_keyElementBuffer.clear();
				
				// A key nested inside EncryptedData is also kept as part of the data element's
				// text.
				if ( m_inEncryptedData)
					m_dataElementBuffer.append(currXml);
				
				// As we processed </EncryptedKey>, do not output this.
				return;
			}
		}

		// Check if we are on <EncryptedData> or <EncryptedKey>
		if ( kind == 1)
		{
			// Check if this is <EncryptedData>
			boolean isEncryptedData = matchesNamespace(rawTagXml, "EncryptedData", "http://www.w3.org/2001/04/xmlenc#");
			boolean isEncryptedKey = matchesNamespace(rawTagXml, "EncryptedKey", "http://www.w3.org/2001/04/xmlenc#");
			
			if (isEncryptedData)
			{
				m_inEncryptedData = true;
				
				m_dataElementBuffer.append(declareInherited(currXml));
			}
			
			if (isEncryptedKey)
			{
				m_inEncryptedKeyElement = true;
				
				m_keyElementBuffer.append(declareInherited(currXml));
				
				if ( m_inEncryptedData)
					m_dataElementBuffer.append(currXml);
			}
			
			// The start tags were added above, so they return here to avoid adding them twice.
			if ( isEncryptedData || isEncryptedKey)
			{
				// As we processed <EncryptedData> or <EncryptedKey>, 
				// do not output this.
				return;
			}
		}
		
		// --------------------------------------
		// Catchup with the xml string.
		// --------------------------------------

		KeyValueTable currentScope = getCurrentScope();
		String rawStartTag = currentScope != null ? currentScope.getText() : "";
		
		// Check to see if the top most scope contains CipherValue.
		boolean topMostScopeElementIsCipherValue = m_inEncryptedData && 
												   !m_inEncryptedKeyElement &&
												   kind == 0 /*text node */ &&
												   matchesNamespace(rawStartTag, "CipherValue", "http://www.w3.org/2001/04/xmlenc#");
		
		// --------------------------------------
		// If we are in encrypted data or encrypted key, 
		// return the xml to the user.
		// --------------------------------------
		
		if ( m_inEncryptedData && !topMostScopeElementIsCipherValue)
		{		
			// The text of a CipherValue is not added.
			m_dataElementBuffer.append(currXml);
		}
		
		if ( m_inEncryptedKeyElement)
		{
			m_keyElementBuffer.append(currXml);
		}
	}
	
	/**
	 * The element's start tag with the namespace declarations it inherits (such as an
	 * EncryptedData's xmlns:xenc around its EncryptedKey), as its text is read on its own.
	 */
	private String declareInherited(String startTag)
	{
		ErrorHandler names = new ErrorHandler();
		ByteBuffer declarations = new ByteBuffer();
		collectParents(names);
		for (int i = 0; i < names.size(); i++)
		{
			if (!getCurrentScope().lookupValue(names.getElement(i), new ByteBuffer()))
				declarations.append(formatTwo(" {0}=\"{1}\"", names.getElement(i), writeToFile(names.getElement(i), false)));
		}
		java.util.regex.Matcher name = java.util.regex.Pattern.compile("^<[^\\s/>]+").matcher(startTag);
		int at = name.find() ? name.end() : 0;
		return startTag.substring(0, at) + declarations.getText() + startTag.substring(at);
	}
	
	// ---------------------------------------------
	
	private boolean m_inEncryptedData;
	private boolean m_inEncryptedKeyElement;
	private boolean m_inCipherValue;
	
	private ErrorHandler m_encryptedDataElements = new ErrorHandler();
	private ErrorHandler m_keyElements = new ErrorHandler();
	
 	private ByteBuffer m_dataElementBuffer = new ByteBuffer();
	private ByteBuffer m_keyElementBuffer = new ByteBuffer();
}
