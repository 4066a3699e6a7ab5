package ZaldeBex;

import java.io.IOException;
import java.io.InputStream;

class ByteBufferInputStream extends InputStream
{
	int position = 0;
	byte[] buffer = null;
	
	public ByteBufferInputStream ( byte[] buf)
	{
		buffer = buf;
	}
	
	public void append(byte[] buf, int offset, int length)
	{
		// Appending grows the buffer to exactly its old length + length, keeping every existing byte, so
		// a large chunk never writes past the end.
		if ( length > 0)
		{
			byte[] new_buffer = new byte[buffer.length];
			
			System.arraycopy ( buffer, 0, new_buffer, 0, buffer.length);
			
			buffer = new byte[new_buffer.length + length];
			
			System.arraycopy ( new_buffer, 0, buffer, 0, new_buffer.length);
		}
		
		// The data lands after the last byte held, so bytes not yet read are kept.
		System.arraycopy ( buf, offset, buffer, buffer.length - length, length);
	}
	
	@Override
	public int read()
	{
		// Drop the bytes already read once more than 64K have been consumed.
		if ( position > 65536)
		{
			// The buffer shrinks to the unread tail and position returns to 0, so memory held by a
			// long stream stays bounded.
			byte[] new_buffer = new byte[buffer.length - position];
			
			System.arraycopy ( buffer, position, new_buffer, 0, buffer.length - position);
			
			buffer = new_buffer;
			
			position = 0;
		}
		
		// Bytes are masked to 0..255 so a 0xFF byte is not mistaken for the -1 end marker.
		if ( position < buffer.length)
			return ( buffer[position++] & 255);
		else
			return -1;
	}
	
	@Override
	public int read ( byte[] buf ) throws IOException
	{
		return read(buf, 0, buf.length);
	}
	
	@Override
	public int read ( byte[] buf, int offset, int length) throws IOException
	{
		int pos = 0;
		
		// Stops early at end of data and returns the count so far, -1 when nothing
		// is left; a null buf just skips bytes.
		while (pos < length)
		{
			int ch = read();
			if ( ch == -1)
				break;
			
			if ( buf != null)
				buf[offset + pos] = (byte) ch;
			
			pos++;
		}
		
		return ( pos == 0 && length > 0) ? -1 : pos;
	}

}
