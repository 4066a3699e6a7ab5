package ZaldeBex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/*
 * Used to decompress LZW data.
 */

class LzwDecompressor
{
    /**
     * These static tables are never read here; the working dictionary is the local strings array.
     */
    private static int[] prefixes = new int[69019];
    private static int[] suffixes = new int[69019];
    

    // Decompress the LZW data read from the input stream.
    public static void decompress( InputStream inputStream,
                                   OutputStream outputStream,
                                   CryptoListener2 listener,
                                   long totalBytes) throws IOException
    {
        // read the magic number
        int one = inputStream.read();
        if ( one < 0 )
            throw new ComponentException(102, "Unable to read magic number");

        long offset = 1;
        int second = one << 8;
        one = inputStream.read();
        if ( one < 0 )
            throw new ComponentException(102, "Unable to read magic number");

        offset++;
        second += ( one & 0xff );
        // The two bytes read as a big-endian value must equal 8093 (0x1F9D).
        if ( second != 8093 )
        {
            throw new ComponentException(102, "Invalid input magic number." );
        }

        one = inputStream.read();
        if ( one < 0 )
            throw new ComponentException(102, "Unable to read header");

        // read the header byte
        offset++;
        // Bit 0x80 turns on block mode, where code 256 clears the dictionary; the low five bits
        // give the largest code width.
        boolean bBlock = ( one & 0x80 ) > 0;
        int maxBits = one & 0x1f;
        if ( maxBits > 16 )
        {
            throw new ComponentException(102, "Data compressed with " + maxBits +
                                                      " but can only handle 16." );
        }
        if ( ( one & 0x20 ) > 0 )
        {
            throw new ComponentException(102, "Header extension bit set" );
        }
        if ( ( one & 0x40 ) > 0 )
        {
            throw new ComponentException(102, "Header bit 6 set" );
        }

        final int MAX_LENGTH = 1 << maxBits;
        
        byte[][] strings = new byte[MAX_LENGTH][];
        
        // Add 256 characters to seed the dictionary
        int free_entry = bBlock ? 257 : 256;
        
        byte[] oldString = null;
        
        InputBitBuffer buffer = new InputBitBuffer();
        
        boolean morePackedData = true;
        // 511 is the largest 9-bit code; the limit becomes 1023, 2047 and so on as codes widen.
        int bitLimit = 511;
        int currBits = 9;

        while ( morePackedData || buffer.getAvailableBits() >= currBits )
        {
            // See if we have to increase the maximum bit count
            if ( free_entry > bitLimit && currBits < maxBits )
            {
                // Skip the few bits we need to get to the word boundary
                buffer.alignToBlock(currBits);
                
                buffer.discardConsumedBytes();
                
                currBits++;
                
                // For example 511 becomes (512 * 2) - 1 = 1023.
                bitLimit = (bitLimit + 1) * 2 - 1;
            }
            
            // Try to get more data
            if ( morePackedData && buffer.hasFullBlocks(currBits))
            {
                int bytes = buffer.fill(inputStream);
                
                offset = offset + ((bytes > 0 ) ? bytes : 0);
                morePackedData = bytes > 0;
            }
            
            // If the last read attempt did not fill the buffer, we couldn't scrounge up enough bits
            if ( ( morePackedData == false && ( buffer.getAvailableBits() < currBits)))
                break;
            
            // Get a code to use to fetch pData from the dictionary.
            int code = buffer.readBits(currBits);
            // If we've been asked to CLEAR the dictionary, we must first skip any bits that might
            // have been read into the input buffer before looking for the next new code.

            if ( bBlock && code == 256 )
            {
                // skip the bits needed to realign on the next read boundary
                buffer.alignToBlock(currBits);
                
                buffer.discardConsumedBytes();

                // Clear the dictionary and set the first free entry
                strings = new byte[MAX_LENGTH][];
                
                free_entry = 257;

                oldString = null;
                bitLimit = 511;
                currBits = 9;
                continue;
            }

            byte[] theString = null;

            // A code that is not yet in the table is the KwKwK case: the previous string plus its
            // own first byte.
            if ( code > 255 && strings[code] != null && strings[code].length > 0)
            {
                theString = strings[code];
            }
            else if ( oldString != null && code > 255 && ( strings[code] == null || strings[code].length == 0) )
            {
                theString = appendByte(oldString, oldString[0]);
            }
            else
            {
                theString = new byte [] { (byte)code};
            }

            // At this point, 'theString' is the string to be output.

            long percentComplete = 0;
            // When totalBytes is 0 the progress stays at 0 to avoid dividing by zero.
            if ( totalBytes != 0 )
                percentComplete = (100 * offset) / totalBytes;

            if ( listener != null)
            {
	            // Notify that data is available
	            listener.notifyData( theString, "", offset, (int)percentComplete);
            }
            
            if ( outputStream != null)
            	outputStream.write(theString);

            // Once the table is full no more entries are added, but decoding goes on with the
            // existing ones.
            if ( oldString != null && free_entry < strings.length)
            {
                strings[free_entry++] = appendByte(oldString, theString[0]);
            }

            oldString = theString;
        }       
    }
    
    private static byte[] appendByte(byte[] buf, byte ch)
    {
    	byte[] output = new byte[buf.length + 1];
    	
    	for(int i=0; i < buf.length; i++)
    	{
    		output[i] = buf[i];
    	}
    	
    	output[buf.length] = ch;
    	
    	return output;
    }
}
