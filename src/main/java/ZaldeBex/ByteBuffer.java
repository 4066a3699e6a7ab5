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
		
		return StringCodec.newStringDefault( buffer.toByteArray() );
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
	
	public int encodeBase64() throws DecodeException {
		
		buffer.setDataBytes( StringCodec.encodeBase64Bytes( buffer.toByteArray() ) );
		return 0;
	}
	
	@Override
	public boolean equals(Object otherObject ) {
		
		if ( otherObject instanceof String )
		{
			return equalsString( (String) otherObject );
		}
		return super.equals( otherObject );
	}
	
}
