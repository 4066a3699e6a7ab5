/*
 * Parses markup one character at a time. Each character from parseText or parseChars goes through
 * processChar, which may copy it into the cache and capture buffers, counts it, and runs the
 * processState state machine. Text, tag names, attributes, entities, comments, declarations and
 * bracketed sections are gathered in shared StringBuffers and passed to emit methods, which
 * forward them to an ArchiveListener when one was given. With checkBalance on, which
 * setBuildDom(true) turns on, open tags are kept on a stack, and per-element namespace scopes
 * resolve prefixed names, which are cached in nameCache; with buildDom on, an XmlNode tree is
 * built that slash-separated paths can query. Settings go through getConfigProperty, finish checks
 * the end state, and reset returns everything to the start.
 */
package ZaldeBex;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class XmlParser extends ConfigurableBase {
	/**
	 * Values for the state field. They are only tested for equality in the processState switch, so
	 * their numeric order has no meaning, but each must stay distinct or the switch will not
	 * compile.
	 */
	static final int SATE_TEXT = 0;
	static final int SATE_WHITESPACETEXT = 8;
	static final int SATE_LT = 2;
	static final int SATE_TAGNAME = 1;
	static final int SATE_ATTREQ = 4;
	static final int SATE_ATTRNAME = 3;
	static final int SATE_ATTRVALUE_SPACE = 5;
	static final int SATE_ATTRVALUE = 6;
	static final int SATE_ATTRVALUE_NOQUOTE = 7;
	static final int SATE_ATTRVALUE_SINGLEQUOTE = 11;
	static final int SATE_ATTRVALUE_DOUBLEQUOTE = 12;
	static final int SATE_CLOSETAG_SLASH = 13;
	static final int SATE_ENTITY_TEXT = 14;
	static final int SATE_ENTITY_ATTR = 15;
	static final int SATE_ENTITY_ATTR_SQUOTE = 16;
	static final int SATE_ENTITY_ATTR_DQUOTE = 17;
	static final int SATE_CLOSETAG = 18;
	static final int SATE_BANG = 22;
	static final int SATE_COMMENTSTART = 20;
	static final int SATE_QMARK = 21;
	static final int SATE_BANG_LT = 19;
	static final int SATE_BANG_OTHER = 23;
	static final int SATE_CDATASTART = 25;
	static final int SATE_CDATATAG = 24;
	static final int SATE_QUOTE = 26;
	static final int SATE_DOUBLEQUOTE = 27;
	static final int SATE_BRACKET = 28;
	static final int SATE_TEXTCLOSE = 29;
	static final int SATE_COMMENT2 = 30;
	static final int SATE_COMMENT3 = 31;

	// how report() hands the collected text to the listener
	private static final int REPORT_TEXT = 0;
	private static final int REPORT_WHITESPACE = 1;
	/**
	 * REPORT_SPLIT sends the text before any trailing whitespace as text and the whitespace
	 * separately; REPORT_SPLIT_KEEP sends the text and leaves the trailing whitespace in the
	 * buffer.
	 */
	private static final int REPORT_SPLIT = 2;
	private static final int REPORT_SPLIT_KEEP = 3;

	/**
	 * Matches name=value, where the value is in double quotes, in single quotes, or is a bare run
	 * of word characters; the \2 backreference makes the closing quote match the opening one,
	 * group 1 is the name and group 3 the value.
	 */
	private static RegexWrapper attributePattern = new RegexWrapper("(\\w*)=(\"|')?((?:(?<=')[^']*)|(?:(?<=\")[^\"]*)|[\\w]*)\\2?");

	/**
	 * Empty prefix and empty URI; findNamespace returns it for unprefixed names when no scope
	 * declares a default, and a reset makes it the active default again.
	 */
	private XmlNamespace defaultNamespace = new XmlNamespace("", "");

	private int state = SATE_TEXT;
	/**
	 * The two characters before the current one, used to spot "/>", "?>", "]]>" and "</"; a reset
	 * sets both to a space so a fresh start matches none of these.
	 */
	private char lastChar = 0;
	private char prevChar = 0;
	/**
	 * Character data not yet reported; between "<![name[" and "]]>" it holds the section body
	 * instead.
	 */
	private StringBuffer textBuffer = null;
	private StringBuffer entityNameBuffer = null;
	/**
	 * Scratch buffer shared by the states: it holds the tag name, attribute name, attribute value,
	 * or the body of a comment, processing instruction or declaration, depending on state.
	 */
	private StringBuffer nameBuffer = null;
	/**
	 * Replacement text for the entity just read, filled by handleEntity and possibly changed by
	 * the listener in emitEntityValue.
	 */
	private StringBuffer entityValueBuffer = null;
	/**
	 * Raw input since the last endCapture; non-null only while capturing.
	 */
	private StringBuffer captureBuffer = null;
	/**
	 * When CacheContent is on, holds every raw character processed, so a selected node's markup
	 * can be sliced out by offset.
	 */
	protected StringBuffer cacheBuffer = null;

	private String currentTagName = null;
	private String currentAttrName = null;

	/**
	 * Turns on the open-tag stack, namespace declarations and prefix resolution; only
	 * setBuildDom(true) sets it.
	 */
	private boolean checkBalance = false;

	private boolean buildDom = false;
	private boolean htmlComments = false;
// Element data
	protected Vector openTags = null;
	/**
	 * One entry per open start tag, pushed when the tag name ends and popped in closeElement; an
	 * entry stays null until a namespace is declared in that scope.
	 */
	protected Vector namespaceScopes = null;
	/**
	 * Every namespace declared while parsing, in order, without scoping; selectPath swaps in the
	 * selected node's list.
	 */
	protected Vector namespaces = null;
	/**
	 * Maps raw names, and "name:uri" keys, to resolved PathPair entries so repeated tags skip
	 * prefix parsing.
	 */
	protected Hashtable nameCache = new Hashtable();
	private boolean collectNamespaces = true;

	/**
	 * The last path accepted by selectPath, either as given or as the node reports it, depending
	 * on resolveXPathOnSet.
	 */
	private String xpathText = "";
	private boolean resolveXPathOnSet = true;

	protected Vector attributes = null;
	protected XmlNode currentNode = null;
	protected XmlNode selectedNode = null;
	private XmlNamespace activeDefaultNamespace = null;
	private String extraNameChars = "";
	private String extraSpaceChars = "";
	/**
	 * Bit 0x1 ignores bad attribute prefixes and bit 0x2 ignores bad element prefixes; the
	 * starting value 3 sets both bits.
	 */
	private int parserFlags = 3;
	/**
	 * When true, each newline in text flushes the text before it, so the listener gets text line
	 * by line.
	 */
	private boolean trimNewlines = true;
	private boolean inScript = false;
	private boolean preserveWhitespace = false;
	private boolean errorOnEmptyAttr = false;
	/**
	 * Characters processed so far; processChar adds one before the state logic runs, so tag
	 * offsets include the current character.
	 */
	private int charCount = 0;
	/**
	 * Zero-based offset of the '<' that began the current tag; for "<a", '<' is character 1 and
	 * 'a' character 2, so charCount is 2 and tagStartPos is 0.
	 */
	private int tagStartPos = 0;
	private ArchiveListener handler = null;
	/**
	 * When true, checkErrors runs after every character; setResumeOnError(true) clears it.
	 */
	private boolean checkPending = true;
	private boolean allowLeadingDigit = false;

	/**
	 * lockObj goes to the base class; events are forwarded only when eventTarget implements
	 * ArchiveListener, and otherwise the emit methods do nothing.
	 */
	public XmlParser(Object eventTarget, Object lockObj) {
		super(lockObj);
		if (eventTarget instanceof ArchiveListener)
			this.handler = (ArchiveListener) eventTarget;
		this.textBuffer = new StringBuffer();
		this.initBuffers();
	}

	@Override
	protected String getConfigProperty(NameValueParam params) throws DecodeException {
		if (params.nameEquals("IgnoreBadAttributePrefixes")) {
			if (params.isBare())
				return "" + isIgnoreBadAttributePrefixes();
			setIgnoreBadAttributePrefixes(params.parseBoolean());
		}

		else if (params.nameEquals("IgnoreBadElementPrefixes")) {
			if (params.isBare())
				return "" + isIgnoreBadElementPrefixes();
			setIgnoreBadElementPrefixes(params.parseBoolean());
		}

		else if (params.nameEquals("CacheContent")) {
			if (params.isBare())
				return "" + isCacheContent();
			setCacheContent(params.parseBoolean());
		}

		else if (params.nameEquals("HTMLComments")) {
			if (params.isBare())
				return "" + htmlComments;
			htmlComments = params.parseBoolean();
		}

		else if (params.nameEquals("ResolveXPathOnSet")) {
			if (params.isBare())
				return "" + resolveXPathOnSet;
			resolveXPathOnSet = params.parseBoolean();
		}

		else if (params.nameEquals("CustomNamespace")) {
			if (params.isBare())
				return "";
			addCustomNamespace(params.getValue());
		}

		else if (params.nameEquals("PreserveWhitespace")) {
			if (params.isBare())
				return "" + preserveWhitespace;
			preserveWhitespace = params.parseBoolean();
		}

		else if (params.nameEquals("ErrorOnEmptyAttr")) {
			if (params.isBare())
				return "" + errorOnEmptyAttr;
			errorOnEmptyAttr = params.parseBoolean();
		}

		else if (params.nameEquals("HasXPath") && !params.isBare()) {
			return "" + hasXPath(params.getValue());
		}

		else if (params.nameEquals("CheckPendingException")) {
			if (params.isBare())
				return "" + checkPending;
			checkPending = params.parseBoolean();
		}

		else if (params.nameEquals("AllowLeadingDigit")) {
			if (params.isBare())
				return "" + allowLeadingDigit;
			allowLeadingDigit = params.parseBoolean();
		}

		else if (params.nameEquals("XContents") && params.isBare()) {
			return getSelectedText();
		}

		else return super.getConfigProperty(params);
		
		return "";
	}

	protected void setPreserveWhitespace(boolean value) {
		this.preserveWhitespace = value;
	}

	/**
	 * The text is split at its first colon: "p:urn:x" gives prefix "p" and URI "urn:x", and text
	 * without a colon is ignored.
	 */
	public void addCustomNamespace(String namespaceStr) {
		int index = namespaceStr.indexOf(":");
		if (index > -1) {
			String prefix = namespaceStr.substring(0, index);
			String uri = namespaceStr.substring(index + 1);
			XmlNamespace ns = new XmlNamespace(uri, prefix);
			if(this.collectNamespaces)
				this.namespaces.add(ns);
			
			// When names are already cached, this branch only fills in cached pairs that use this
			// prefix and resolved to an empty URI; the scope stack is left alone.
			if (SystemHelper.mapSize(nameCache) > 0) {
				Enumeration2 it = SystemHelper.enumerateKeys(nameCache);
				while (it.hasMoreElements()) {
					String name = (String) it.nextElement();
					PathPair pair = (PathPair) SystemHelper.mapGet(nameCache, name);
					if (pair.id.equals(prefix) && pair.baseUri.equals(""))
						pair.baseUri = uri;
				}
			}
			
			else {
				// if no scope exists, we need a scope for our addition
				if (this.namespaceScopes.size() == 0)
					this.namespaceScopes.add(null);
	
				// add our namespace to the innermost scope
				int index2 = this.namespaceScopes.size() - 1;
				Vector nsNames = (Vector) this.namespaceScopes.get(index2);
				if (nsNames == null) {
					nsNames = new Vector();
					this.namespaceScopes.setElementAt(nsNames, index2);
				}
				nsNames.add(ns);
			}
		}
	}

	public void setIgnoreBadAttributePrefixes(boolean value) {
		// Sets or clears bit 0x1 of parserFlags and leaves the other bits as they are.
		this.parserFlags = value ? (this.parserFlags | 0x1) : (this.parserFlags & ~0x1);
	}

	public boolean isIgnoreBadAttributePrefixes() {
		return (this.parserFlags & 0x1) != 0;
	}

	public void setIgnoreBadElementPrefixes(boolean value) {
		// Sets or clears bit 0x2 of parserFlags.
		this.parserFlags = value ? (this.parserFlags | 0x2) : (this.parserFlags & ~0x2);
	}

	public boolean isIgnoreBadElementPrefixes() {
		return (this.parserFlags & 0x2) != 0;
	}

	public boolean isCapturing() {
		return this.captureBuffer != null;
	}

	public void setTrackStatus(boolean value) { setCapturing(value); }

	/** With ResumeOnError, errors set while parsing are not thrown after each character. */
	public void setResumeOnError(boolean value) { this.checkPending = !value; }

	/** The raw text read since the last event. */
	public String getContext() { return endCapture(); }

	public String getEncoding() { return getCharset(); }

	/**
	 * Turning capture on starts with an empty buffer; turning it off drops what was captured.
	 */
	public void setCapturing(boolean value) {
		this.captureBuffer = value ? new StringBuffer() : null;
	}

	/**
	 * If the capture ends right after a '<' seen in text state, or after the character that ends a
	 * run of whitespace, that character starts the next token, so it is removed from the result and
	 * kept for the next capture.
	 */
	public String endCapture() {
		// Needs capturing to be on, because captureBuffer is null otherwise. For example, in text
		// state a capture of "abc<" returns "abc" and keeps "<" as the start of the next capture.
		String retVal = this.captureBuffer.toString();
		int len = getLength(retVal);
		this.captureBuffer.setLength(0);
		if ((this.state == SATE_WHITESPACETEXT || this.state == SATE_TEXT)
				&& len >= 1 && (retVal.charAt(len - 1) == '<'
				|| this.state == SATE_WHITESPACETEXT && !this.isWhitespace(retVal.charAt(len - 1)))) {
			len--;
			this.captureBuffer.append(retVal.charAt(len));
			retVal = retVal.substring(0, len);
		}
		return retVal;
	}

	/**
	 * Creates every collection first, because the reset that follows clears them and would fail on
	 * null.
	 */
	private void initBuffers() {
		this.textBuffer = new StringBuffer();
		this.entityNameBuffer = new StringBuffer(16);
		this.nameBuffer = new StringBuffer(16);
		this.entityValueBuffer = new StringBuffer(16);
		this.openTags = new Vector();
		this.namespaceScopes = new Vector();
		this.attributes = new Vector();
		this.namespaces = new Vector();
		
		this.isReadFromProgressEvent();
	}
	// -----------------------------------
	// protected methods
// -----------------------------------

	private void isReadFromProgressEvent() {
		// clear state
		this.state = SATE_TEXT;
		// A space here means the first real character cannot look like the second half of "/>",
		// "?>" or "</".
		this.lastChar = ' ';
		this.prevChar = ' ';
		this.inScript = false;
		this.textBuffer.setLength(0);
		this.entityNameBuffer.setLength(0);
		this.nameBuffer.setLength(0);
		this.entityValueBuffer.setLength(0);
		this.currentTagName = "";
		this.currentAttrName = "";
		this.charCount = 0;
		this.tagStartPos = 0;
		this.openTags.clear();
		this.namespaceScopes.clear();
		this.currentNode = null;
		this.selectedNode = null;
		this.attributes.clear();
		this.namespaces.clear();
		// Unprefixed element names fall back to the empty-URI namespace until a default is
		// declared.
		this.activeDefaultNamespace = this.defaultNamespace;
		
		if(this.cacheBuffer != null)
			this.cacheBuffer.setLength(0);
		if(this.captureBuffer != null)
			this.captureBuffer.setLength(0);
		// default character set
		this.setCharset("utf-8");
	}

	/**
	 * Searches the current attribute list in order and returns the first exact name match. That
	 * list belongs to the tag being parsed, or to the selected node after selectPath. A missing
	 * name gives "", or error 107 when ErrorOnEmptyAttr is on.
	 */
	String getAttributeValue(String attrName) throws DecodeException {
	for(int i = 0; i<this.attributes.size(); ++i) {
		XmlAttribute attr = (XmlAttribute) this.attributes.elementAt(i);
		if (attr.getName().equals(attrName))
			return attr.getValue();
	}
	
		if (this.errorOnEmptyAttr)
			throw new DecodeException(107, "Attribute does not exist.");
		return "";
	}

	/**
	 * With ignoreCase, the same search compares names through StringCodec.equalsIgnoreCaseStr and
	 * keeps the same missing-name rule; otherwise it uses the exact-match search.
	 */
	String getAttributeValueCompat(String name, boolean ignoreCase) throws DecodeException {
		if (ignoreCase) {
				for(int i = 0; i<this.attributes.size(); ++i) {
					XmlAttribute attr = (XmlAttribute) this.attributes.elementAt(i);
					if(StringCodec.equalsIgnoreCaseStr(attr.getName(), name))
						return attr.getValue();
				}
			if (this.errorOnEmptyAttr)
				throw new DecodeException(107, "Attribute does not exist.");
			return "";
		}

		else
			return this.getAttributeValue(name);
	}

	public String getAttribute(String name, boolean ignoreCase) throws DecodeException { return getAttributeValueCompat(name, ignoreCase); }

	public void finish() throws DecodeException {
		endDocument();
	}

	protected void endDocument() throws DecodeException { endDocument(true); }

	public void parse(String text) throws DecodeException {
		parseText(text);
	}

	/** The names the XML decryption stream carries parse and finish by. */
	public void feedInput(String text) throws DecodeException { parse(text); }

	public void finishDecrypt() throws DecodeException { finish(); }

	public void clear() throws DecodeException {
		reset();
	}
	// ------------- public methods ---------------

	/**DOM Members**/
	public void setCacheContent(boolean value) {
		// Each call that turns caching on starts a new buffer with room for 65536 characters, so
		// earlier cached input is dropped.
		this.cacheBuffer = value ? new StringBuffer(65536) : null;
	}
	
	public boolean isCacheContent() {
		return this.cacheBuffer != null;
	}
	
	void addAttribute(String name, String nSpace, String prefix, String value) {
		this.attributes.add(new XmlAttribute(name,
				nSpace, prefix, value));
	}
	
	public Vector getChildNodes() {
		if(this.selectedNode == null)
			return new Vector();
		return this.selectedNode.getChildren();
	}
	public int getNamespaceCount() {
		return this.namespaces.size();
	}
	
	/**
	 * Turning the DOM on also turns on balance checking; turning it off leaves balance checking as
	 * it was.
	 */
	public void setBuildDom(boolean value) {
		this.buildDom = value;
		if (value)
			this.checkBalance = true;
	}
	
	public void parseText(String text) throws DecodeException {
		int len = text.length();
		for (int i = 0; i < len; i++)
			processChar(text.charAt(i));
	}
	
	/**
	 * A null array or negative offset does nothing, and length is cut so the loop stays inside the
	 * array: with 10 characters, offset 8 and length 5, length becomes 2 and characters 8 and 9
	 * are read; a negative length reads nothing.
	 */
	public void parseChars(char[] chars, int offset, int length) throws DecodeException {
		if (chars == null || offset < 0)
			return;
		if (offset + length > chars.length)
			length = chars.length - offset;
		for (int i = offset; i < length + offset; i++)
			processChar(chars[i]);
	}

	/**
	 * Pending text goes to the listener before the state is cleared, so it is not lost; the
	 * selected path and any recorded error are cleared too.
	 */
	public void reset() {
		this.report(REPORT_TEXT);
		this.isReadFromProgressEvent();
		this.xpathText = "";
		this.setError((Exception)null);
	}

	/**
	 * Flushes pending text, then checks in order: open tags still on the stack (206), no DOM built
	 * when raiseErr is set (210), and a state other than text (205). For example, a plain parser
	 * fed "<a" ends in the tag-name state and gets 205.
	 */
	void endDocument(boolean raiseErr) throws DecodeException {
		this.report(REPORT_SPLIT);
		if (this.checkBalance && this.openTags.size() > 0)
			throw new DecodeException(206, "Document contains unbalanced elements.");
		if (this.buildDom && raiseErr && (this.currentNode == null))
			throw new DecodeException(210, "DOM tree unavailable: no XML markup was found in input text.");
		if (this.state != SATE_TEXT && this.state != SATE_WHITESPACETEXT)
			throw new DecodeException(205, "Invalid end state for parser.");
	}

	/**
	 * Returns the cached raw input between the selected node's endPos and depth offsets, which the
	 * node constructor and closeElement set; it needs both a selected node and CacheContent on,
	 * and returns "" otherwise.
	 */
	public String getSelectedText() {
		if(this.selectedNode != null && this.cacheBuffer != null)
			return this.getCachedText(this.selectedNode.endPos, this.selectedNode.depth);
		return "";
	}
	
	public String getCachedText(int start, int len) {
		return StringCodec.substringRange( this.cacheBuffer, start, len );
	}
	
	public int getSelectedLength() {
		if(this.selectedNode == null)
			return 0;
		return this.selectedNode.getChildCount();
	}
	
	public String getInnerXml() { return getSelectedText(); }

	public String getInnerText() { return getSelectedContent(); }

	public String getSelectedContent() {
		if(this.selectedNode == null)
			return "";
		return this.selectedNode.text.toString();
	}
	
	/**
	 * A null, empty or "." path, or no DOM, gives false; otherwise it resolves the path without
	 * changing the selection, unlike selectPath.
	 */
	public boolean hasXPath(String path) {
		return path != null && !path.equals("") && !path.equals(".") && this.currentNode != null && this.selectNode(path) != null;	
	}
	
	/**
	 * A leading '/' makes the path absolute and starts it from currentNode; a relative path starts
	 * from the selected node when there is one. The remaining '/'-separated steps go to
	 * XmlNode.select; a path of just "/" has no steps and returns the start node itself.
	 */
	public XmlNode selectNode(String path) {
		XmlNode selNode = null; 
		boolean absolute = false;
		if (path.startsWith("/")) {
				path = path.substring(1);
				absolute = true;
		}
		XmlNode n = !absolute && this.selectedNode != null ? this.selectedNode : this.currentNode;
		StringTokenizer toks = new StringTokenizer(path, "/");
		if (toks.hasMoreTokens() && n != null)
			selNode = n.select(toks, absolute);
		else
			selNode = n;
		return selNode;
	}
		
	public void validateXPath(String path) throws DecodeException {
		if (path == null || path.equals("") || path.equals("."))
			return;
		if (!this.selectPath(path)) {
			throw new DecodeException(207, "Invalid XPath.");
		}
	}

	public void setXPath(String path) throws DecodeException { validateXPath(path); }

	/**
	 * A null, empty or "." path returns false without changing the selection, and with no DOM it
	 * throws 210. On success, the attribute and namespace lists are replaced by the selected
	 * node's lists, so getAttributeValue and getNamespaceCount then describe that node.
	 */
	public boolean selectPath(String path) {
		XmlNode selNode = null;
		if (path == null || path.equals("") || path.equals("."))
			return (selNode != null);
		if (this.currentNode == null)
			throw new DecodeException(210, "DOM tree unavailable (set BuildDOM to true and reparse).");
		
		selNode = selectNode(path);
		
		if (selNode != null) {
			this.selectedNode = selNode;
			this.attributes = this.selectedNode.qualifiedAttributes;
			this.namespaces = this.selectedNode.attributes;
			this.xpathText = this.resolveXPathOnSet ? selNode.getPath() : path;
		}
		return (selNode != null);
	}
	// -------------internal methods---------------

	protected boolean isWhitespace(char ch) {
		// ASCII white space plus any extra configured characters
		return ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r' || ch == '\f'
				|| this.extraSpaceChars.indexOf(ch) != -1;
	}
	
	/**
	 * Adds '-', '.', digits, the middle dot, two combining-character ranges and any configured
	 * extra characters to the name-start set.
	 */
	protected boolean isNameChar(char ch) {
		return isNameStartChar(ch) ||
				ch == '-' || ch == '.' || ch >= '0' && ch <= '9' || ch == 0xb7
				|| ch >= 0x300 && ch <= 0x36f || ch >= 0x203f && ch <= 0x2040
				|| this.extraNameChars.indexOf(ch) != -1;
	}
	
	/**
	 * Covers ':', '_', ASCII letters and the listed Unicode ranges; digits count only when
	 * AllowLeadingDigit is on.
	 */
	protected boolean isNameStartChar(char ch) {
		return (ch == ':') ||
				(ch >= 'A' && ch <= 'Z') || (ch == '_') || (ch >= 'a' && ch <= 'z')
				|| (ch >= 0xc0 && ch <= 0xd6) || (ch >= 0xd8 && ch <= 0xf6)
				|| (ch >= 0xf8 && ch <= 0x2ff) || (ch >= 0x370 && ch <= 0x37d)
				|| (ch >= 0x37f && ch <= 0x1fff) || (ch >= 0x200c && ch <= 0x200d)
				|| (ch >= 0x2070 && ch <= 0x218f) || (ch >= 0x2c00 && ch <= 0x2fef)
				|| (ch >= 0x3001 && ch <= 0xd7ff) || (ch >= 0xf900 && ch <= 0xfdcf)
				|| (ch >= 0xfdf0 && ch <= 0xfffd)
				|| this.allowLeadingDigit && (ch >= '0' && ch <= '9');
	}
	
	// every collected tag name is accepted
	private boolean isBufferBlank(StringBuffer buf) {
		return true;
	}
	
	
// ------------- private methods ---------------

	private void appendChar(char ch) {
		this.textBuffer.append(ch);
	}
	
	private void appendXml(String src) {
		this.textBuffer.append(src);
	}
	
	/**
	 * Does nothing when no text is pending, so callers can flush at any point. Every mode empties
	 * or replaces the buffer before returning.
	 */
	private void report(int type) {
		if (this.textBuffer.length() == 0)
			return;
		switch (type) {
		case REPORT_TEXT:
			String text = this.textBuffer.toString();

			this.emitText(text);
			if (this.buildDom && this.currentNode != null)
				this.currentNode.text.append(text); 

			this.textBuffer.setLength(0);
			break;
		case REPORT_WHITESPACE:
			emitProcessing(this.textBuffer.toString());
			this.textBuffer.setLength(0);
			break;
			
		case REPORT_SPLIT:
			// text up to the trailing whitespace, then the whitespace itself
			int written = this.textBuffer.length();
			while (written > 0) {
				written--;
				if (!isWhitespace(StringCodec.charAtIndex(this.textBuffer, written))) {
					written++;
					break;
				}
			}
			// With PreserveWhitespace on, the whole buffer, trailing whitespace included, is
			// reported as text.
			if(this.preserveWhitespace)
				written = this.textBuffer.length();
			if (written > 0) {
				String textc = StringCodec.substringRange(this.textBuffer, 0, written);
				emitText(textc);
				if(this.buildDom && this.currentNode != null)
					this.currentNode.text.append(textc);
			}
			if (written < this.textBuffer.length()) {
				emitProcessing(StringCodec.substringFromBuffer(this.textBuffer, written));
			}

			this.textBuffer.setLength(0);
			break;
		case REPORT_SPLIT_KEEP:
			// emit the text, keep the trailing whitespace buffered
			written = this.textBuffer.length();
			while (written > 0) {
				written--;
				if (!isWhitespace(StringCodec.charAtIndex(this.textBuffer, written))) {
					written++;
					break;
				}
			}

			if (written > 0) {
				String textw = StringCodec.substringRange(this.textBuffer, 0, written);
				emitText(textw);
				if (this.buildDom && this.currentNode != null)
					this.currentNode.text.append(textw);
			}
			this.textBuffer = new StringBuffer(StringCodec.substringFromBuffer(this.textBuffer, written));
	
			break;
		default:
			this.textBuffer.setLength(0);
			break;
		}
	}
	
	/**
	 * Pending text is flushed first, so the entity is reported on its own. The five named entities
	 * and numeric references are decoded only when buildDom is on: "#65" and "#x41" both give 'A'.
	 * Anything else, or a number that fails to parse, is rebuilt as written, "&" plus the name
	 * plus ';' if a semicolon ended it, before the listener may replace it.
	 */
	private void handleEntity(char ch) {
		this.report(REPORT_TEXT);
		this.entityValueBuffer.setLength(0);
		String entityStr = this.entityNameBuffer.toString();
		if (this.buildDom) {
			if (entityStr.equals("lt"))
				this.entityValueBuffer.append("<");
			else if (entityStr.equals("gt"))
				this.entityValueBuffer.append(">");
			else if (entityStr.equals("amp"))
				this.entityValueBuffer.append("&");
			else if (entityStr.equals("apos"))
				this.entityValueBuffer.append("'");
			else if (entityStr.equals("quot"))
				this.entityValueBuffer.append("\"");
			else if (entityStr.startsWith("#")) {
				try {
					char pc = '?';
					if (entityStr.startsWith("#x"))
						pc = (char) (int) StringCodec.parseHexInt(StringCodec.substringFromIndex(entityStr, 2));
					else
						pc = (char) Integer.parseInt(StringCodec.substringFromIndex(entityStr, 1));
					this.entityValueBuffer.append(pc);
				}
				catch (Exception ex) {
					// not a valid character reference, kept as written below
				}
			}
		}
		if (this.entityValueBuffer.length() == 0) { // undo entity parsing
			this.entityValueBuffer.append('&');
			this.entityValueBuffer.append(entityStr);
			if (ch == ';')
				this.entityValueBuffer.append(ch);
		}
		this.emitEntityValue(entityStr, this.entityValueBuffer);
		this.entityNameBuffer.setLength(0);
	}

	/**
	 * Runs when a start-tag name ends: it flushes text, moves the name out of nameBuffer so the
	 * buffer can collect attributes, and pushes the namespace scope that closeElement later pops.
	 */
	private void isWriteToProgressEvent() {
		this.report(REPORT_TEXT);
		this.currentTagName = this.nameBuffer.toString();
		this.nameBuffer.setLength(0);
		this.currentAttrName = "";
		this.pushNamespaceScope();
		if (this.checkBalance)
			this.openTags.addElement(this.currentTagName);
	}

	/**
	 * Runs when an attribute name ends; clearing nameBuffer lets it collect the value next.
	 */
	private void isTrackingStatus() {
		this.currentAttrName = this.nameBuffer.toString();
		this.nameBuffer.setLength(0);
	}
	
	/**
	 * Records a finished attribute whose value is in nameBuffer. Only in balance mode are xmlns
	 * attributes treated as declarations: "xmlns" gives prefix "" and "xmlns:p" gives "p". The
	 * declaration is added to the innermost scope and announced. Other names are resolved to
	 * prefix, local name and URI, and if resolution throws, the raw name is kept unresolved.
	 */
	private void isStopOnError() {
		if (this.checkBalance && this.currentAttrName.startsWith("xmlns")) { // attribute is a namespace declaration
			String prefix = "";
			int index = this.currentAttrName.indexOf(":");
			if (index > 0)
				prefix = this.currentAttrName.substring(index + 1);
			String uri = this.nameBuffer.toString();
			XmlNamespace ns = new XmlNamespace(uri, prefix);
			if (prefix.equals("xmlns"))
				this.activeDefaultNamespace = ns;
			if(this.collectNamespaces) this.namespaces.add(ns);
			this.addNamespace(ns);
			this.emitNamespaceDecl(prefix, uri);
		} else { // attribute is not a namespace, resolve QNAME
			PathPair qname;
			try {
				qname = this.resolveAttributeName(this.currentAttrName);
			} catch (DecodeException ex) {
				qname = new PathPair(this.currentAttrName);
			}
			this.addAttribute(qname.name, qname.baseUri, qname.id, this.nameBuffer.toString());
		}
		this.currentAttrName = "";
		this.nameBuffer.setLength(0);
	}
	/**
	 * Handles an empty element such as "<br/>". The tag name is copied back into nameBuffer
	 * because closeElement reads the closing name from there; then a start and an end are emitted
	 * with close set to true.
	 */
	private void getLogLevel() throws DecodeException {
		this.nameBuffer.setLength(0);
		this.nameBuffer.append(this.currentTagName);
		this.openElement(true);
		this.closeElement(true);
	}
	/**
	 * Resolves the name only in balance mode. It emits the start event and, with buildDom, makes a
	 * new node the child of the current node and then the current node itself, recording the tag's
	 * start offset and charCount. The next tag collects attributes into a fresh vector, so the
	 * list passed to the node is not cleared when the next tag's attributes are gathered.
	 */
	private void openElement(boolean close) throws DecodeException {
		PathPair fullName = null;
		if (this.checkBalance)
			fullName = resolveTag(this.currentTagName);
		else
			fullName = new PathPair(this.currentTagName);
		// The length test rejects most names before the case-insensitive compare; inside a script
		// element, start tags are written back as text.
		if (this.currentTagName.length() == 6 && this.currentTagName.equalsIgnoreCase("SCRIPT"))
			this.inScript = true; // ignore xml-like content in script section
		this.emitStartElement(fullName.baseUri, fullName.name, this.currentTagName, close);
		if (this.buildDom) {
			String uri = fullName.baseUri;
			this.currentNode = new XmlNode(this.currentNode, fullName, this.attributes, this.namespaces,
											this.tagStartPos, this.charCount);
		}
		this.attributes = new Vector();
		this.currentTagName = "";
	}

	/**
	 * Takes the closing name from nameBuffer, flushes text, emits the end event, and then updates
	 * the DOM. The node's index becomes charCount, and depth becomes endPos for empty elements or
	 * the closing tag's start offset otherwise. The node is added to its parent, and the parent
	 * becomes current; the top node has no parent and stays current, which is why currentNode is
	 * the root after parsing.
	 */
	private void closeElement(boolean close) throws DecodeException {
		this.report(REPORT_TEXT);
		String tagName = this.nameBuffer.toString();

		PathPair fullName;
		if (this.checkBalance)
			fullName = this.resolveTag(tagName);
		else
			fullName = new PathPair(tagName);
		
		if (this.inScript && tagName.equalsIgnoreCase("SCRIPT"))
			this.inScript = false; // back to normal
		
		this.emitEndElement(fullName.baseUri, fullName.name, tagName, close);
		
		if ((this.buildDom) && (this.currentNode != null)) {
			this.currentNode.index = this.charCount;
			if (close)
				this.currentNode.depth = this.currentNode.endPos;
			else
				this.currentNode.depth = this.tagStartPos;

			if (this.currentNode.getParent() != null) {
				this.currentNode.getParent().addChild(this.currentNode);
				this.currentNode = this.currentNode.getParent();
			}
		}

		if (this.checkBalance) {
			// The name must match the innermost open tag exactly, or error 201 is raised; note
			// that the end event has already been emitted by this point.
			if (this.openTags.isEmpty() || !tagName.equals(this.openTags.lastElement()))
				throw new DecodeException(201, "Unbalanced element tag: " + tagName);
			this.openTags.setSize(this.openTags.size()-1);
			this.getNamespaceCount();
			Vector nsNames = (Vector) this.namespaceScopes.get(this.namespaceScopes.size() - 1);
			if (nsNames != null) {
				// Each namespace declared on the element being closed is announced as ending
				// before its scope is popped.
				for (int i = 0; i < nsNames.size(); i++)
					this.endNamespace(((XmlNamespace) nsNames.get(i)).getPrefix());
			}
		}
		this.popNamespaceScope();
		// After the pop, the active default is looked up again in the remaining scopes, falling
		// back to the empty namespace.
		this.activeDefaultNamespace = this.findNamespace("");
		this.nameBuffer.setLength(0);
	}

  // <!-- ... -->
	private void getBytesRead() {
		// nameBuffer holds the comment body without the "<!--" and "--" markers.
		this.report(REPORT_TEXT);
		this.emitComment(this.nameBuffer.toString());
		this.nameBuffer.setLength(0);
	}

  // <? ... ?>
	private void getProgressStart() {
		// nameBuffer holds the body between "<?" and "?>", for example "xml encoding='utf-8'".
		// Text after the first space is matched against attributePattern, groups 1 and 3 giving
		// name and value, and an encoding pair in any letter case changes the charset. The pairs
		// are cleared right after emitDoctype, so the listener can read them only during that
		// call.
		this.report(REPORT_TEXT);
		String str = this.nameBuffer.toString(), attrName = "";
		int i = str.indexOf(" ");
		if (i > -1) {
			String attrText = str.substring(i + 1);
			ArmorReader m = attributePattern.matcher(attrText);
			if (m.matches()) {
				do {
					attrName = m.group(1);
					String attrValue = m.group(3);
					if (attrName.equalsIgnoreCase("encoding")) {
						this.setCharset(attrValue);
					}
					this.attributes.add(new XmlAttribute(attrName, "", "", attrValue));
				} while (m.find());
			}
		}
		this.emitDoctype(str);
		this.attributes.clear();
		this.nameBuffer.setLength(0);
	}

  // <! ... >
	private void getProgressEnd() {
		// nameBuffer holds a "<!...>" declaration body such as "DOCTYPE html", which is passed on
		// through emitCDataSection.
		this.report(REPORT_TEXT);
		this.emitCDataSection(this.nameBuffer.toString());
		this.nameBuffer.setLength(0);
	}

  // <![name[ ... ]]>
	private void getXmlOutput() {
		// nameBuffer holds the section name and textBuffer its body; textBuffer is free for the
		// body because pending text was flushed when the '!' after '<' was read.
		this.emitPI(this.nameBuffer.toString().trim(), this.textBuffer.toString());
		if (this.buildDom && this.nameBuffer.toString().equals("CDATA") && this.currentNode != null)
			this.currentNode.text.append(this.textBuffer);
		this.nameBuffer.setLength(0);
		this.textBuffer.setLength(0);
	}

	/**
	 * A cached name has its prefix resolved again. If the URI differs, which is a reference
	 * comparison here, cacheName finds or adds the entry for the new URI. An uncached name is
	 * split at its first colon: "x:item" gives prefix "x" and local "item"; a name without a colon
	 * keeps the whole name with prefix "".
	 */
	private PathPair resolveTag(String tagName) throws DecodeException {
		PathPair curName = lookupName(tagName);

		if (curName != null) { // fully-qualified name has already been resolved
			String curNamespace = this.resolveElementPrefix(curName.id);
			if (curNamespace != curName.baseUri)
				// detect ns redefinition
				curName = this.cacheName(tagName, curName.id, curName.name,
						curNamespace);
		} else { // need to do actual namespace resolution
			int sep = tagName.indexOf(':');
			String attrOnly = tagName.substring(sep + 1);
			String prefix = "";
			if (sep > 0)
				prefix = tagName.substring(0, sep);
			curName = this.cacheName(tagName, prefix, attrOnly,
						this.resolveElementPrefix(prefix));
		}
		return curName;
	}
	
	/**
	 * The empty prefix always resolves, because findNamespace falls back to the empty namespace.
	 * An unknown prefix raises 202, or, when IgnoreBadElementPrefixes is on (the default), records
	 * 202 through setError and resolves to "".
	 */
	private String resolveElementPrefix(String id) {
		String retVal = "";
		XmlNamespace namespace = this.findNamespace(id);
		if (namespace == null) {
			DecodeException ex = new DecodeException(202, "Unknown element prefix (can't find namespace).");
			if (this.isIgnoreBadElementPrefixes())
				this.setError(ex);
			else
				throw ex;
		} else
			retVal = namespace.getUri();
		return retVal;
	}
	
	/**
	 * A null or empty prefix gives "" without any lookup, so unprefixed attributes take no default
	 * namespace. An unknown prefix raises 203, or only records it when IgnoreBadAttributePrefixes
	 * is on.
	 */
	private String resolveAttributePrefix(String id) {
		String retVal = "";
		if (id != null && id.length() != 0) {
			XmlNamespace namespace = this.findNamespace(id);
			if (namespace == null) {// unable to resolve namespace
				DecodeException ex = new DecodeException(203, "Unknown attribute prefix (can't find namespace).");
				if (this.isIgnoreBadAttributePrefixes())
					this.setError(ex);
				else throw ex;
			} else retVal = namespace.getUri();
		}
		return retVal;
	}
	
private PathPair lookupName(String tagName) {
	PathPair pair = (PathPair) SystemHelper.mapGet(this.nameCache, tagName);
	return pair;
}

/**
 * The key is the raw name, or "name:uri" when the URI is not empty. A new pair is stored under
 * that key and, when there is a URI, also under the raw name, so lookupName finds the latest
 * binding next time. For example, "x:item" bound to "urn:a" is stored as "x:item:urn:a" and
 * "x:item".
 */
PathPair cacheName(String lookupName, String prefix, String attrOnly,
			String namespace) {
	PathPair pair = null;
	String cacheName;
	if (namespace != null && namespace.length() > 0)
		cacheName = lookupName + ":" + namespace;
	else
		cacheName = lookupName;
	pair = (PathPair) SystemHelper.mapGet(this.nameCache, cacheName);
	if (pair == null) {// add new identifier
		pair = new PathPair(prefix, attrOnly, namespace, lookupName);
		SystemHelper.mapPut(this.nameCache, cacheName, pair);
		if (namespace != null && namespace.length() > 0)// add short name
			SystemHelper.mapPut(this.nameCache, lookupName, pair);
	}
	return pair;
}

	// ------------------------------------------------------------------------
// XML Attribute/Element/Namespace "stack" management
// ------------------------------------------------------------------------
	private void popNamespaceScope() {
		// The size check stops an unmatched end tag from shrinking an empty stack.
		if (this.namespaceScopes.size() > 0)
			this.namespaceScopes.setSize(this.namespaceScopes.size()-1);
	}
	
	private void pushNamespaceScope() {
		// A null placeholder keeps the scopes in step with open tags without creating a vector for
		// elements that declare nothing.
		this.namespaceScopes.add(null);
	}
	
	private void addNamespace(XmlNamespace namespace) {
		// Needs at least one scope; declarations only arrive inside a start tag, after its scope
		// was pushed.
		int index = this.namespaceScopes.size() - 1;
		Vector nsNames = (Vector) this.namespaceScopes.get(index);
		if (nsNames == null) {
			nsNames = new Vector();
			this.namespaceScopes.setElementAt(nsNames, index);
		}
		nsNames.add(namespace);
	}
	
	/**
	 * Searches from the innermost scope outward, so an inner declaration of a prefix shadows outer
	 * ones; null is treated as the empty prefix.
	 */
	private XmlNamespace findNamespace(String prefix) {
		XmlNamespace namespace = null;
		if (prefix == null)
			prefix = "";
		for (int nsScope = this.namespaceScopes.size() - 1; nsScope >= 0; nsScope--) {
			Vector nsNames = (Vector) this.namespaceScopes.get(nsScope);
			if (nsNames != null) {
				for (int name = 0; name < nsNames.size(); name++) {
					namespace = (XmlNamespace) nsNames.get(name);
					if (prefix.equals(namespace.getPrefix()))
						return namespace;
				}
			}
		}
		// with no default namespace declared, unprefixed names are in no namespace
		return prefix.length() == 0 ? this.defaultNamespace : null;
	}
	
//--------------------------------
	private PathPair resolveAttributeName(String attrName) throws DecodeException {
		// Works like resolveTag but resolves prefixes with the attribute rules, so unprefixed
		// names stay in no namespace.
		PathPair retVal = lookupName(attrName);
		
		if (retVal != null) {	
			String namespace = this.resolveAttributePrefix(retVal.id);
			if (namespace != retVal.baseUri)
				//detect ns redefinition
				retVal = this.cacheName(attrName, retVal.id, retVal.name, namespace);
		} else { //unqualified name is not recognized, needs to be looked up in the parse context
			String prefix = "";
			int sep = attrName.indexOf(':');
			String attrOnly;
			if (sep > 0) {
				prefix = attrName.substring(0, sep);
				if (prefix.equals("xml")) {
				}
				attrOnly = attrName.substring(sep + 1);
			} else attrOnly = attrName;

			retVal = this.cacheName(attrName, prefix, attrOnly, this.resolveAttributePrefix(prefix));
		}
		return retVal;
	}
	
 // ------------------------------------------------------------------------
// char-processing state machine
// ------------------------------------------------------------------------
	protected void processChar(char ch) throws DecodeException {
		// Caching and capture see each raw character before any state logic, so their contents
		// match the input exactly.
		if (this.cacheBuffer != null)
			this.cacheBuffer.append(ch);
		if(this.captureBuffer != null)
			this.captureBuffer.append(ch);

		this.charCount++;
		processState(ch);
	}

	private void processState(char ch) throws DecodeException {
		// Each case consumes ch or, after changing state, hands it to a nested processState call
		// to be handled in the new state.
		switch (this.state) {
		case SATE_WHITESPACETEXT:
			if (this.isWhitespace(ch)) {
				this.appendChar(ch);
				break;
			}

			// A whitespace run is reported as whitespace unless PreserveWhitespace is on and a
			// non-'<' follows; then the run stays buffered and becomes the start of the text, so "
			// x" after a tag is reported as " x".
			if( ch == '<' || !this.preserveWhitespace )
				this.report(REPORT_WHITESPACE);
			this.state = SATE_TEXT;
			//continue through to SATE_TEXT
		case SATE_TEXT:
			switch (ch) {
			case '&':
				this.entityNameBuffer.setLength(0);
				this.state = SATE_ENTITY_TEXT;
				break;
			case '<': // element start
				this.report(REPORT_SPLIT);
				this.nameBuffer.setLength(0);
				this.state = SATE_LT;
				break;
			case '\n':
				this.appendChar(ch);
				// With trimNewlines on, the text before the newline is sent and the newline stays
				// buffered as trailing whitespace.
				if (this.trimNewlines)
					this.report(REPORT_SPLIT_KEEP);
				break;
			default:
				this.appendChar(ch);
			}
			break;

		case SATE_LT:
			// Runs on the character after '<', so charCount already includes both; see tagStartPos
			// for the worked offsets.
			this.tagStartPos = this.charCount - 2;
			if (this.isNameStartChar(ch) || ch == '/' || ch == '?' || ch == '!') {
				this.state = SATE_TAGNAME;
				// continue through to state 1
			} else {
				// Not markup, as in "a < b": the '<' goes back into the text and the same
				// character is handled again as text.
				this.appendChar('<');
				this.state = SATE_TEXT;
				this.processState(ch); // try again in text state
				return;
			}
		case SATE_TAGNAME:
			if (this.isNameChar(ch)) {
				this.nameBuffer.append(ch);
				break;
			}

			// A '!' or '?' switches to declaration or processing-instruction states and drops any
			// name collected so far.
			if (ch == '!') { // comment, CDATA or declaration
				this.nameBuffer.setLength(0);
				this.report(REPORT_TEXT);// process any leading characters
				this.state = SATE_BANG;
				// break out of switch, don't copy the character
				break;
			} else if (ch == '?') { // processing instruction
				this.nameBuffer.setLength(0);
				this.report(REPORT_TEXT);// process any leading characters
				this.state = SATE_QMARK;
				// break out of switch, don't copy the character
				break;
			} else if (ch == '/' && this.lastChar == '<') { // close tag
				this.state = SATE_CLOSETAG_SLASH;
				break;
			}

			// Inside a script element the collected name is written back as text after '<'; close
			// tags are detected earlier, so "</script>" still ends the section.
			if (this.inScript) { // reprint without parsing
				this.appendChar('<');
				appendXml(this.nameBuffer.toString());
				this.state = SATE_TEXT;
				this.processState(ch); // try again in text state
				return;
			} else if (!this.isBufferBlank(this.nameBuffer)) {// false alarm, reprint the < and tag name
				this.appendChar('<');
				appendXml(this.nameBuffer.toString());

				this.state = SATE_TEXT; // revert state in order to process this character
				this.processState(ch); // try again in text state
				return;
			} else {
				this.isWriteToProgressEvent();
				if (ch == '>') {
					if (this.lastChar == '/') // empty element
						this.getLogLevel();
					else this.openElement(false);
					this.state = SATE_WHITESPACETEXT;
				} else
					this.state = SATE_ATTRNAME;
			}
			break;
		case SATE_ATTRNAME:
			// Whitespace and '/' between attributes are skipped; a '>' right after '/' makes the
			// element empty, as in "<br/>".
			if (this.isWhitespace(ch)|| ch == '/')
				break;
			if (ch == '>') {
				if (this.lastChar == '/') this.getLogLevel();// parse and close element
				else this.openElement(false);// open element
				this.state = SATE_WHITESPACETEXT;
			} else {
				this.nameBuffer.append(ch);
				this.state = SATE_ATTREQ;
			}
			break;
		case SATE_ATTREQ:
			// An attribute name ends at whitespace, '>', '=' or '/'. Without '=', the attribute is
			// recorded with an empty value, so "<input checked>" gives checked="".
			if (this.isWhitespace(ch)|| ch == '>' || ch == '='|| ch == '/') {
				// end of the attribute name
				this.isTrackingStatus();
				if (this.isWhitespace(ch))
					this.state = SATE_ATTRVALUE_SPACE;
				else {
					if (ch != '=')
						this.isStopOnError();//no value
					if (ch == '>') {
						if (this.lastChar == '/') this.getLogLevel();// parse and close element
						else this.openElement(false);// open element
						this.state = SATE_WHITESPACETEXT;
					} else this.state = ch == '=' ? SATE_ATTRVALUE : SATE_ATTRVALUE_SPACE;
				}
			} else { // still reading the attribute name
				nameBuffer.append(ch);
			}
			break;
		case SATE_ATTRVALUE_SPACE://...attr <=> whitespace
			// After a name and whitespace, '=' means a value follows; any other character means
			// the previous attribute had no value, so "a b" records a="" and starts b.
			if (!this.isWhitespace(ch))
				switch (ch) {
				case '=':
					this.state = SATE_ATTRVALUE;
					break;
				case '>':
					this.isStopOnError();
					if (this.lastChar == '/') this.getLogLevel();// parse and close element
					else this.openElement(false);// open element
					this.state = SATE_WHITESPACETEXT;
					break;
				default:
					this.isStopOnError();// attribute without value, this starts a new name
					this.nameBuffer.append(ch);
					this.state = SATE_ATTREQ;
				}
			break;
		case SATE_ATTRVALUE:
			// After '=', a quote picks the quoted value state. A '>' is error 204 in balance mode,
			// or otherwise an attribute with an empty value; '&' starts an entity inside an
			// unquoted value.
			if (this.isWhitespace(ch))
				break;
			switch (ch) {
			case '"':
				this.state = SATE_ATTRVALUE_DOUBLEQUOTE;
				break;
			case '\'':
				this.state = SATE_ATTRVALUE_SINGLEQUOTE;
				break;
			case '>':
				if (this.checkBalance)
					throw new DecodeException(204, "Invalid XML markup.");
				this.isStopOnError();
				if (this.lastChar == '/') this.getLogLevel();
				else this.openElement(false);
				this.state = SATE_WHITESPACETEXT;
				break;
			case '&':
				this.entityNameBuffer.setLength(0);
				this.state = SATE_ENTITY_ATTR;
				break;
			default:
				this.nameBuffer.append(ch);
				this.state = SATE_ATTRVALUE_NOQUOTE;
			}
			break;
		case SATE_ATTRVALUE_NOQUOTE://...attrvalue    end
			// An unquoted value ends at whitespace or '>'. In "<a x=1/>", the buffer holds "1/"
			// when '>' arrives, so the '/' is removed, the value becomes "1" and the element is
			// empty.
			if (ch == '&') {
				this.entityNameBuffer.setLength(0);
				this.state = SATE_ENTITY_ATTR;
				break;
			}
			if (!this.isWhitespace(ch) && ch != '>') {
				this.nameBuffer.append(ch);
				break;
			}
			if( ch == '>' && this.lastChar == '/' ) {//remove extra '/'
				this.nameBuffer.setLength(this.nameBuffer.length() - 1);
			}
			this.isStopOnError();
			if (ch == '>') {
				if (this.lastChar == '/') this.getLogLevel();
				else this.openElement(false);
				this.state = SATE_WHITESPACETEXT;
			} else {
				// reset to attr name state
				this.state = SATE_ATTRNAME;
			}
			break;
		case SATE_ATTRVALUE_SINGLEQUOTE://...attr = 'value
			// Only the matching quote ends the value; '>' and the other quote kind are kept as
			// value characters.
			switch (ch) {
			case '\'':
				this.isStopOnError();
				this.state = SATE_ATTRNAME;
				break;
			case '&':
				this.entityNameBuffer.setLength(0);
				this.state = SATE_ENTITY_ATTR_SQUOTE;
				break;
			default:
			  this.nameBuffer.append(ch);
			}
			break;
		case SATE_ATTRVALUE_DOUBLEQUOTE://...attr = "value
			switch (ch) {
			case '"':
				this.isStopOnError();
				this.state = SATE_ATTRNAME;
				break;
			case '&':
				this.entityNameBuffer.setLength(0);
				this.state = SATE_ENTITY_ATTR_DQUOTE;
				break;
			default:
			  this.nameBuffer.append(ch);
			}
			break;
		case SATE_CLOSETAG_SLASH: //...</element>
			// The first character after "</" must start a name, or "</" is kept as text and the
			// character handled again; "</ x" therefore stays text.
			if (this.lastChar == '/'&& !this.isNameStartChar(ch)) {// not a tag name, keep "</" as text
				this.appendXml("</");
				this.state = SATE_TEXT;
				this.processState(ch);
				break;
			}
			if (this.isNameChar(ch)) {
				this.nameBuffer.append(ch);
				break;
			}
			// else assume end of name
			this.state = SATE_TEXTCLOSE;
			// and reparse
			this.processState(ch);
			break;

		case SATE_TEXTCLOSE: //... </name   waiting for >
			// Whitespace before '>' is skipped. Other characters after the name close the element
			// and then, in the junk state, raise 204 in balance mode or are dropped until '>'.
			if (this.isWhitespace(ch))
				break;
			if (!this.isBufferBlank(this.nameBuffer)) {
				// write it as actual text
				this.appendXml("</");
				this.appendXml(this.nameBuffer.toString());
				this.state = SATE_TEXT;
				this.processState(ch);
				return;
			}
			this.closeElement(false);

			if (ch != '>') {
				this.state = SATE_CLOSETAG;
				break;
			}

			this.state = SATE_WHITESPACETEXT;
			break;
		case SATE_ENTITY_TEXT://...&name in text
			// The entity name ends at the first character that is neither a name character nor
			// '#'. Normally the decoded value joins the text, and a value ending in whitespace is
			// flushed at once as text so the next split does not treat it as trailing whitespace.
			// While capturing, the raw "&name" and its terminator are kept and the listener is not
			// called.
			if (!this.isNameChar(ch) && ch != '#') {
				if (!this.isCapturing()) {
					this.handleEntity(ch);
					this.appendXml(this.entityValueBuffer.toString());
					if (this.entityValueBuffer.length()>0 
						 && this.isWhitespace(this.entityValueBuffer.charAt(this.entityValueBuffer.length() - 1))) {
						this.report(REPORT_TEXT);
					}
				} else {// keep the raw entity while capturing
				  this.appendChar('&');
				  this.appendXml(this.entityNameBuffer.toString());
				  this.appendChar(ch);
				  this.entityNameBuffer.setLength(0);
				}

				this.state = SATE_TEXT;
				// A terminator other than ';' is real content and is handled again, so in "&amp x"
				// the space becomes text; a ';' is consumed.
				if (ch != ';') {
					this.processState(ch); // got another char, so treat it as text
					return;
				}
				// else dispose of terminating ;
				break;
			}

			// got another entity char, stay in SATE_ENTITY_TEXT mode
			this.entityNameBuffer.append(ch);
			break;
		case SATE_ENTITY_ATTR://...&name in unquoted value
			// In an unquoted value, the decoded value is appended to the value being built, and a
			// non-';' terminator is handled again in unquoted-value state, where whitespace or '>'
			// ends the value.
			if (!this.isNameChar(ch) && ch != '#') {
				this.handleEntity(ch);
				this.nameBuffer.append(this.entityValueBuffer.toString());
				this.state = SATE_ATTRVALUE_NOQUOTE;
				if (ch != ';') {
					this.processState(ch); // got another char, so treat it as text
					return;
				}
				// else dispose of terminating ;
				break;
			}
			// got another entity char
			this.entityNameBuffer.append(ch);
			break;
		case SATE_ENTITY_ATTR_SQUOTE://...&name in '
			// In a single-quoted value, the decoded value is appended, or while capturing the raw
			// "&name" plus its terminator is appended; a non-';' terminator is then handled again
			// inside the quotes.
			if (!this.isNameChar(ch) && ch != '#') {
				if (!this.isCapturing()) {
					this.handleEntity(ch);
					this.nameBuffer.append(this.entityValueBuffer.toString());
				} else {
					this.nameBuffer.append("&");
					this.nameBuffer.append(this.entityNameBuffer.toString());
					this.nameBuffer.append(ch);
					this.entityNameBuffer.setLength(0);
				}
				this.state = SATE_ATTRVALUE_SINGLEQUOTE;
				if (ch != ';') {
					this.processState(ch); // got another char, so treat it as text
					return;
				}
				// else dispose of terminating ;
				break;
			}
			// got another entity char
			this.entityNameBuffer.append(ch);
			break;
		case SATE_ENTITY_ATTR_DQUOTE://...&name in "
			// In a double-quoted value, the decoded value is always appended, and a non-';'
			// terminator is handled again inside the quotes.
			if (!this.isNameChar(ch) && ch != '#') {
				this.handleEntity(ch);
				this.nameBuffer.append(this.entityValueBuffer.toString());
				this.state = SATE_ATTRVALUE_DOUBLEQUOTE;
				if (ch != ';') {
					this.processState(ch); // got another char, so treat it as text
					return;
				}
				// else dispose of terminating ;
				break;
			}
			// got another entity char
			this.entityNameBuffer.append(ch);
			break;
		case SATE_CLOSETAG://...</name junk    ch != >
		// just strip illegal markup
		if (this.checkBalance)
			throw new DecodeException(204, "Invalid XML markup.");
			if (ch == '>')				this.state = SATE_TEXT;
			break;
		case SATE_BANG://<!
			// After "<!": '[' starts a bracketed section name, '-' may start a comment, and '>'
			// ends an empty "<!>" that is ignored; anything else begins a generic declaration that
			// keeps the character.
			if (ch == '[') {
				this.state = SATE_CDATASTART;
				break;
			} else if (ch == '-') {
				this.nameBuffer.append(ch);
				this.state = SATE_BANG_LT;
				break;
			} else if (ch == '>') {//assume <! is just an empty tag <!>
				this.state = SATE_WHITESPACETEXT;
				break;
			}

			// bail to SATE_BANG_OTHER with the character in nameBuffer
			this.state = SATE_BANG_OTHER;
			this.nameBuffer.append(ch);
			break;
		case SATE_BANG_LT://<!-
			// "<!--" opens a comment, and the first dash is cleared from the buffer; "<!-x"
			// becomes a generic declaration holding "-x".
			if (ch == '-') {
				this.nameBuffer.setLength(0);
				this.state = SATE_COMMENTSTART;
				break;
			}
			this.state = SATE_BANG_OTHER;// bail to the BANG_OTHER state
			this.nameBuffer.append(ch);
			break;
		case SATE_BANG_OTHER://<! ... >
			// Brackets and quotes switch to states that read until their closer, so in '<!DOCTYPE
			// x "a>b">' the quoted '>' does not end the declaration.
			if (ch == '>') {//close <!element>
				this.state = SATE_WHITESPACETEXT;
				this.getProgressEnd();
				break;
			} else if (ch == '[')
				this.state = SATE_BRACKET;
			else if (ch == '"')
				this.state = SATE_DOUBLEQUOTE;
			else if (ch == '\'')
				this.state = SATE_QUOTE;
			this.nameBuffer.append(ch);
			break;
		case SATE_COMMENTSTART: //<!-- ...
			// A '-' might begin the closing "--", so it is held back instead of appended.
			if (ch == '-') {
				this.state = SATE_COMMENT2;
				break;
			}
			this.nameBuffer.append(ch);
			break;
		case SATE_COMMENT2:
			// A second '-' ends the body. When not capturing, the comment is emitted now; when
			// capturing, it waits for '>' so the capture includes the whole "-->".
			if (ch == '-') {
				if (!this.isCapturing()) this.getBytesRead();
				this.state = SATE_COMMENT3;
				break;
			}
			this.nameBuffer.append(this.lastChar); // the single '-' belongs to the comment
			this.nameBuffer.append(ch);
			this.state = SATE_COMMENTSTART;
			break;
		case SATE_COMMENT3:
			// With HTMLComments on, whitespace after "--" is skipped and another '-' moves to the
			// "<!-" state instead of raising 204; otherwise only '>' may follow "--".
			if (this.htmlComments) {
				if (ch == '-') {
					this.state = SATE_BANG_LT;
					break;
				} else if (Character.isWhitespace(ch))
					break;
			}
			if (ch == '>') {
				if (this.isCapturing()) this.getBytesRead();
				this.state = SATE_WHITESPACETEXT;
				break;
			}
			throw new DecodeException(204, "Invalid XML: extra characters in comment declaration.");
		case SATE_QMARK://<? ...
			// The '?' of "?>" was already appended, so it is cut off: "xml v?" becomes "xml v".
			if (ch == '>' && this.lastChar == '?') {//close ?>
				if (this.nameBuffer.length() > 0)// removes the ? from the string
					this.nameBuffer.setLength(this.nameBuffer.length() - 1);
				this.getProgressStart();
				this.state = SATE_WHITESPACETEXT;
				break;
			}
			this.nameBuffer.append(ch);
			break;
		case SATE_CDATASTART://<![name
			// The section name runs up to the second '['; a short form such as "<![name]>" appends
			// the ']' and cuts it at '>'.
			if (ch == '[') {
				this.state = SATE_CDATATAG;
				break;
			}
			if (ch == '>' && this.lastChar == ']') {
				this.nameBuffer.setLength(this.nameBuffer.length() - 1);
				this.getXmlOutput();
				this.state = SATE_TEXT;
				break;
			}
			this.nameBuffer.append(ch);
			break;
		case SATE_CDATATAG://<![name[ ... ]]>
			// The end "]]>" is found by looking at lastChar and prevChar; both ']' were appended
			// to the body, so two characters are cut: "a]]" becomes "a".
			if (ch == '>' && this.lastChar == ']' && this.prevChar == ']') {
				this.textBuffer.setLength(this.textBuffer.length() - 2);
				this.getXmlOutput();
				this.state = SATE_TEXT;
				break;
			}
			this.textBuffer.append(ch);
			break;
		case SATE_BRACKET://<! ... [ ... ]
			if (ch == ']')
				this.state = SATE_BANG_OTHER;
			this.nameBuffer.append(ch);
			break;
		case SATE_QUOTE://<! ... ' ... '
			if (ch == '\'')
				this.state = SATE_BANG_OTHER;
			this.nameBuffer.append(ch);
			break;
		case SATE_DOUBLEQUOTE://<! ... " ... "
			if (ch == '"')
				this.state = SATE_BANG_OTHER;
			this.nameBuffer.append(ch);
			break;
		}
		// Updated after the state logic, so each case above compares against the characters before
		// ch; checkErrors then runs per character unless ResumeOnError is set.
		this.prevChar = this.lastChar;		
		this.lastChar = ch;
		if(this.checkPending) this.checkErrors();
	}

	/**
	 * Text is encoded in the current charset: utf-8 unless an encoding attribute changed it.
	 */
	public void emitText(String text) {
		if (this.handler != null)
			this.handler.onData(StringCodec.toBytes(text, this.getCharset()));
	}

	public void emitNamespaceDecl(String prefix, String nSpace) {
		if (this.handler != null)
			this.handler.onRename(prefix, nSpace);
	}
	
	/**
	 * Called for each namespace that goes out of scope when its element closes.
	 */
	public void endNamespace(String prefix) { emitEndNamespace(prefix); }

	public void emitEndNamespace(String prefix) {
		if (this.handler != null)
			this.handler.onStart(prefix);
	}
	
	public void emitProcessing(String text) {
		if (this.handler != null) {
			this.handler.onEnd(text);
		}
	}
	
	/**
	 * The listener gets a one-element array it may change; the buffer is then overwritten with
	 * that element, and callers append the buffer's contents. Without a listener, the value stays
	 * as handleEntity built it.
	 */
	public void emitEntityValue(String entityStr, StringBuffer entityValue) {
		if (this.handler != null) {
			String[] buf = new String[1];
			buf[0] = entityValue.toString();
			this.handler.onList(entityStr, buf);
			entityValue.setLength(0);
			entityValue.append(buf[0]);
		}
	}
	
	/**
	 * Each emit method below forwards to one listener callback when a listener exists and does
	 * nothing otherwise.
	 */
	public void emitStartElement(String uri, String localName, String name, boolean empty) {
		if (this.handler != null) {
			this.handler.onEntryWithOptions(uri, localName, name, empty);
		}
	}

	public void emitEndElement(String uri, String localName, String name, boolean empty) {
		if (this.handler != null) {
			this.handler.onEntry(uri, localName, name, empty);
		}
	}

	public void emitDoctype(String text) {
		if (this.handler != null) {
			this.handler.onProgress(text);
		}
	}

	public void emitComment(String text) {
		if (this.handler != null) {
			this.handler.onMessage(text);
		}
	}

	public void emitPI(String name, String data) {
		if (this.handler != null) {
			this.handler.onFileEvent(name, data);
		}
	}

	public void emitCDataSection(String text) {
		if (this.handler != null) {
			this.handler.onWarning(text);
		}
	}
	
	@Override
	public void fireError(int errCode, String errMsg) {
		if (this.handler != null) {
			this.handler.onError(errCode, errMsg);
		}
	}
}
