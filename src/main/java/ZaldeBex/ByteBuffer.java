package ZaldeBex;

// 字节缓冲区
public class ByteBuffer {
	
	private ByteBuilder buffer = new ByteBuilder();
	
	/**
	 * Text is stored as Latin-1 bytes and null is ignored. Every method returns 0.
	 */
	public int appendString(String text) {
		
		if ( text != null )
		{
			buffer.appendBytes( StringCodec.stringToLatin1Bytes( text ) );
		}
		return 0;
	}
	
	public int appendBytes(
			byte[] data) {
		
		if ( data != null )
		{
			buffer.appendBytes( data );
		}
		return 0;
	}
	
	public int appendBytes(
			byte []data,
			int dataLength) {
		
		// A length of zero or less appends nothing, and data is not null-checked on this path.
		if ( dataLength > 0 )
		{
			buffer.appendRange( data, 0, dataLength );
		}
		return 0;
	}
	
	public int setString(String text) {
		
		if ( text == null )
		{
			text = "";
		}
		buffer.setDataBytes( StringCodec.stringToLatin1Bytes( text ) );
		return 0;
	}
	
	public int setBytes(
			byte[] data) {
		
		int result;
		if ( data == null )
		{
			result = reset();
			return result;
		}
		buffer.setDataBytes( data );
		result = 0;
		return result;
	}
	
	public int setBytes(
			byte []data,
			int dataLength) {
		
		int result;
		// A null array clears the buffer; a negative length leaves it unchanged.
		if ( data == null )
		{
			result = reset();
			return result;
		}
		if ( dataLength >= 0 )
		{
			buffer.setDataPrefix( data, dataLength );
		}
		result = 0;
		return result;
	}
	
	public int skip(int count) {
		
		buffer.setDataBytes( buffer.subArrayFrom( count ) );
		return 0;
	}
	
	public boolean equalsString( String text) {
		
		if ( text == null )
		{
			text = "";
		}
		
		return getString().equals( text );
	}
	
	public String getString() {
		
		return StringCodec.bytesToLatin1String( buffer.toByteArray() );
	}
	
	public byte[] getBytes() {
		
		return buffer.toByteArray();
	}
	
	public int reset() {
		
		buffer.reset();
		return 0;
	}
	
	public int length() {
		
		return buffer.length();
	}
	
	/**
	 * Drops the first count bytes (clamped to the length) and keeps the tail, so it trims the
	 * front and not the end.
	 */
	public int truncate(int count) {
		
		int len = count;
		if ( count > buffer.length() )
		{
			len = buffer.length();
		}
		buffer.setDataBytes( buffer.subArrayFrom( len ) );
		return 0;
	}
	
	public int decodeBase64() throws DecodeException {
		
		buffer.setDataBytes( StringCodec.decodeBase64Bytes( buffer.toByteArray() ) );
		return 0;
	}
	
	/*
	 * The names below are the other names that callers use for the operations above (one-letter
	 * names included); each hands on to the fuller method. Text is read and written as Latin-1,
	 * one byte a character.
	 */
	
	// Appending.
	public void append(String text) { appendString( text ); }
	public void appendText(String text) { appendString( text ); }
	public ByteBuffer a(String text) { appendString( text ); return this; }
	public void append(byte[] data) { appendBytes( data ); }
	public void a(byte[] data) { appendBytes( data ); }
	public void append(byte[] data, int dataLength) { appendBytes( data, dataLength ); }
	public void appendString(byte[] data, int dataLength) { appendBytes( data, dataLength ); }
	public void a(byte[] data, int dataLength) { appendBytes( data, dataLength ); }
	public void appendRange(byte[] data, int dataLength) { appendBytes( data, dataLength ); }
	public void append(ByteBuffer other) { appendBytes( other.getBytes() ); }
	public void appendBuffer(ByteBuffer other) { appendBytes( other.getBytes() ); }
	
	public void appendByte(byte value) {
		
		buffer.appendByte( value );
	}
	
	public void append(byte value) { appendByte( value ); }
	public void a(byte value) { appendByte( value ); }
	
	/** A character is stored as its low byte, so a byte widened to char comes back unchanged. */
	public void append(char value) { appendByte( (byte) value ); }
	public void appendChar(char value) { appendByte( (byte) value ); }
	public void a(char value) { appendByte( (byte) value ); }
	
	/** Numbers are appended as decimal text. */
	public void appendInt(int value) { appendString( String.valueOf( value ) ); }
	public void append(int value) { appendInt( value ); }
	public void a(int value) { appendInt( value ); }
	public void appendValue(long value) { appendString( String.valueOf( value ) ); }
	
	/** Appends the first count characters of the text. */
	public void appendText(String text, int count) { appendPrefix( text, count ); }
	public void appendRange(String text, int count) { appendPrefix( text, count ); }
	public void append(String text, int count) { appendPrefix( text, count ); }
	public void appendChars(String text, int count) { appendPrefix( text, count ); }
	
	public void appendPrefix(String text, int count) {
		
		appendString( text.substring( 0, Math.min( count, text.length() ) ) );
	}
	
	/** Appends count copies of a character. */
	public void appendPadding(int count, char value) {
		
		for ( int i = 0; i < count; i++ )
		{
			appendByte( (byte) value );
		}
	}
	
	public void fill(int count, char value) { appendPadding( count, value ); }
	
	/** Brings the data to newLength bytes: cuts the end off, or pads with padByte. */
	public void appendPadding(int padByte, int newLength) {
		
		if ( newLength < length() )
		{
			buffer.removeFrom( newLength );
		}
		while ( length() < newLength )
		{
			appendByte( (byte) padByte );
		}
	}
	
	/** Resizes to newLength bytes, padding with zero bytes. */
	public void setLength(int newLength) { appendPadding( 0, newLength ); }
	
	/** Appends the Base64 form of the first count bytes, in lines broken by CRLF. */
	public void writeBytes(byte[] data, int count) {
		
		appendBytes( StringCodec.encodeBase64Range( data, 0, count ) );
	}
	
	// Replacing the contents.
	public void set(String text) { setString( text ); }
	public void setText(String text) { setString( text ); }
	public void setValue(String text) { setString( text ); }
	public void assign(String text) { setString( text ); }
	public void write(String text) { setString( text ); }
	public void b(String text) { setString( text ); }
	
	/** Replaces the contents with the first count characters of the text. */
	public void setString(String text, int count) {
		
		setString( text.substring( 0, Math.min( count, text.length() ) ) );
	}
	
	public void setText(String text, int count) { setString( text, count ); }
	public void setValue(int value) { setString( String.valueOf( value ) ); }
	public void setNumber(int value) { setString( String.valueOf( value ) ); }
	public void set(byte[] data) { setBytes( data ); }
	public void write(byte[] data) { setBytes( data ); }
	public void b(byte[] data) { setBytes( data ); }
	public void set(byte[] data, int dataLength) { setBytes( data, dataLength ); }
	public void assign(byte[] data, int dataLength) { setBytes( data, dataLength ); }
	public void copyFrom(byte[] data, int dataLength) { setBytes( data, dataLength ); }
	public void setLeading(byte[] data, int dataLength) { setBytes( data, dataLength ); }
	public void write(byte[] data, int dataLength) { setBytes( data, dataLength ); }
	public void b(byte[] data, int dataLength) { setBytes( data, dataLength ); }
	public void copyFrom(ByteBuffer other) { setBytes( other.getBytes() ); }
	
	public void setByte(int index, byte value) {
		
		byte[] data = getBytes();
		data[index] = value;
		setBytes( data );
	}
	
	public void setByteAt(int index, int value) { setByte( index, (byte) value ); }
	public void setData(byte[] data, int dataLength) { setBytes( data, dataLength ); }
	
	// Reading.
	/** The contents as text, as getText gives them (callers print buffers with toString). */
	@Override
	public String toString() { return getText(); }
	
	public String getText() { return getString(); }
	public String asString() { return getString(); }
	public String toText() { return getString(); }
	public String getValue() { return getString(); }
	public String get() { return getString(); }
	public String build() { return getString(); }
	public String a() { return getString(); }
	public byte[] toByteArray() { return getBytes(); }
	public byte[] toBytes() { return getBytes(); }
	public byte[] bytes() { return getBytes(); }
	public byte[] getData() { return getBytes(); }
	public byte[] b() { return getBytes(); }
	public int getLength() { return length(); }
	public int size() { return length(); }
	public int d() { return length(); }
	
	/** Returns the byte at index as an unsigned value (0 to 255). */
	public int byteAt(int index) { return buffer.byteAt( index ) & 0xFF; }
	public char charAt(int index) { return (char) byteAt( index ); }
	
	/** Returns a copy of the bytes from offset on. */
	public byte[] bytesFrom(int offset) { return buffer.subArrayFrom( offset ); }
	public byte[] getBytesFrom(int offset) { return bytesFrom( offset ); }
	public byte[] tailFrom(int offset) { return bytesFrom( offset ); }
	public byte[] subArray(int offset) { return bytesFrom( offset ); }
	public byte[] subArrayFrom(int offset) { return bytesFrom( offset ); }
	public String substringFrom(int offset) { return getString().substring( offset ); }
	public String substring(int offset) { return substringFrom( offset ); }
	
	/** Returns the decimal number the text holds, or 0 when it holds none. */
	public int intValue() {
		
		try
		{
			return Integer.parseInt( getString().trim() );
		}
		catch ( NumberFormatException e )
		{
			return 0;
		}
	}
	
	public int toInt() { return intValue(); }
	
	// Removing.
	public void clear() { reset(); }
	public void c() { reset(); }
	public void removeFirst(int count) { truncate( count ); }
	public void removeFront(int count) { truncate( count ); }
	public void removeLeading(int count) { truncate( count ); }
	public void dropFirst(int count) { truncate( count ); }
	public void dropChars(int count) { truncate( count ); }
	public void deleteFirst(int count) { truncate( count ); }
	public void deleteBefore(int count) { truncate( count ); }
	public void discard(int count) { truncate( count ); }
	public void keepFrom(int offset) { truncate( offset ); }
	public void g(int count) { truncate( count ); }
	
	/** Keeps the bytes from start up to, not including, end. */
	public void keepRange(int start, int end) {
		
		buffer.setDataBytes( buffer.subArray( start, end ) );
	}
	
	public void a(int start, int end) { keepRange( start, end ); }
	
	/** Drops the spare room of the buffer; the contents stay as they are. */
	public void compact() { buffer = new ByteBuilder( buffer.toByteArray() ); }
	
	// Text changes.
	public void trim() { setString( getString().trim() ); }
	public void normalize() { trim(); }
	
	/** Removes trailing spaces, tabs and line breaks. */
	public void trimLineEnd() {
		
		int end = length();
		while ( end > 0 && ( byteAt( end - 1 ) == ' ' || byteAt( end - 1 ) == '\t' || byteAt( end - 1 ) == '\r' || byteAt( end - 1 ) == '\n' ) )
		{
			end--;
		}
		buffer.removeFrom( end );
	}
	
	public void upperCase() { setString( getString().toUpperCase() ); }
	public void g() { upperCase(); }
	public void lowerCase() { setString( getString().toLowerCase() ); }
	
	/** Replaces every occurrence of oldText with newText. */
	public void replace(String oldText, String newText) {
		
		buffer.replaceAll( StringCodec.stringToLatin1Bytes( oldText ), StringCodec.stringToLatin1Bytes( newText ) );
	}
	
	public void a(String oldText, String newText) { replace( oldText, newText ); }
	
	/** Decodes the Base64 text held into its bytes. */
	public void decode() { decodeBase64(); }
	public void normalizeEol() { decodeBase64(); }
	
	// Comparing and searching.
	public boolean equalsText(String text) { return equalsString( text ); }
	public boolean textEquals(String text) { return equalsString( text ); }
	public boolean contentEquals(String text) { return equalsString( text ); }
	/** Base64 digest text: the whitespace that breaks it over lines doesn't count. */
	public boolean equalsDigest(String text) { return getString().replaceAll( "\\s", "" ).equals( StringCodec.orEmptyString( text ).replaceAll( "\\s", "" ) ); }
	public boolean matches(String text) { return equalsString( text ); }
	public boolean matchesText(String text) { return equalsString( text ); }
	public boolean matchesUserId(String text) { return equalsString( text ); }
	public boolean c(String text) { return equalsString( text ); }
	
	/**
	 * Key ids are hex text, compared without regard to case; a shorter id (the 8-digit short id
	 * the components list) matches the end of a longer one or of a fingerprint.
	 */
	public boolean matchesKeyId(String text) { return !StringCodec.orEmptyString( text ).isEmpty() && getString().toUpperCase().endsWith( text.toUpperCase() ); }
	public boolean matchesId(String text) { return matchesKeyId( text ); }
	
	/** Whether the data is exactly the first count bytes of the array. */
	public boolean contentEquals(byte[] data, int count) {
		
		return length() == count && ByteBuilder.regionMatches( getBytes(), 0, data, 0, count );
	}
	
	public boolean equalsBytes(byte[] data, int count) { return contentEquals( data, count ); }
	public boolean equalsBytes(byte[] data) { return contentEquals( data, data.length ); }
	public boolean matches(byte[] data, int count) { return contentEquals( data, count ); }
	public boolean matchesBytes(byte[] data, int count) { return contentEquals( data, count ); }
	
	/** Whether the data starts with the first count bytes of the array. */
	public boolean matchesPrefix(byte[] data, int count) { return ByteBuilder.regionMatches( getBytes(), 0, data, 0, count ); }
	
	public boolean startsWith(String text) { return getString().startsWith( text ); }
	public boolean f(String text) { return startsWith( text ); }
	public boolean endsWith(String text) { return getString().endsWith( text ); }
	public boolean e(String text) { return endsWith( text ); }
	public boolean contains(String text) { return getString().contains( text ); }
	public boolean h(String text) { return contains( text ); }
	
	/** Removes the prefix and returns true when the text starts with it. */
	public boolean consumePrefix(String prefix) {
		
		if ( !startsWith( prefix ) )
		{
			return false;
		}
		truncate( prefix.length() );
		return true;
	}
	
	public int indexOf(String text) { return getString().indexOf( text ); }
	public int g(String text) { return indexOf( text ); }
	public int indexOf(String text, int fromIndex) { return getString().indexOf( text, fromIndex ); }
	public int indexOfChar(char value) { return getString().indexOf( value ); }
	public int b(char value) { return indexOfChar( value ); }
	public int lastIndexOf(char value) { return getString().lastIndexOf( value ); }
	

	@Override
	public boolean equals(Object otherObject ) {
		
		if ( otherObject instanceof String )
		{
			return equalsString( (String) otherObject );
		}
		return super.equals( otherObject );
	}
	
}
