/*
 * Holds a compressed body tagged with a one-byte algorithm id and converts it in two ways. In
 * whole-buffer use, compressData and writeHeader pass the bytes in bufferData through a compressor
 * or decompressor chosen by that id. In streaming use, the BufferedCodec hooks fill, drain and
 * writeTrailer push chunks through a stream that is built on first use and kept in inputStream or
 * outputStream. parseBody and writeBody carry the id byte followed by the data. Every switch reads
 * the id through readHeader, which forces parsing first, so a parsed object reports the id it was
 * read with.
 */
package ZaldeBex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CompressedData extends BufferedCodec
{
    /**
     * Compressed bytes for the whole-buffer path; when streaming output is active, writeBody
     * leaves them out and the body comes through drain instead.
     */
    private ByteBuffer bufferData = new ByteBuffer();
    private byte compressionType;
    private int level2;
    /**
     * Decoder and encoder chains are built lazily by fill and drain and reused on every later
     * call, so one compression stream spans all chunks; the id and level2 are read only at the
     * moment they are built.
     */
    InputStream inputStream;
    OutputStream outputStream;

    public CompressedData()
    {
        // Defaults are id 1 and level2 of 4; level2 becomes the block size for id 1 and the level
        // for id 2.
        setTag(8);
        compressionType = 1;
        level2 = 4;
        inputStream = null;
        outputStream = null;
    }

    public byte readHeader()
    {
        ensureParsed();
        return compressionType;
    }

    public void setCompressionType(byte compressionType1)
    {
        // The object is marked dirty only on a real change, so setting the same id again leaves it
        // clean.
        if (compressionType != compressionType1)
        {
            compressionType = compressionType1;
            markDirty();
        }
    }

    public byte[] getData3()
    {
        ensureParsed();
        return bufferData.getBytes();
    }

    public int getDataLength()
    {
        ensureParsed();
        return bufferData.getLength();
    }

    public void setData(byte abyte0[], int i)
    {
        bufferData.setBytes(abyte0, i);
        markDirty();
    }

    public void setLevel2(int level3)
    {
        // Does not mark the object dirty and does not touch a stream already cached in
        // outputStream; it only affects compressors created afterwards.
        level2 = level3;
    }

    @Override
    public int getMode()
    {
        return 1;
    }

    // Decompresses the whole body into the buffer (the name PgpProcessor uses).
    public void decompressTo(ByteBuffer hashbuffer)
    {
        writeHeader(hashbuffer);
    }

    public void writeHeader(ByteBuffer hashbuffer)
    {
        InputStream inputstream = new ByteArrayInputStream(getData3());
        try
        {
            // The switch has no default case, so an unknown id leaves the plain
            // ByteArrayInputStream in place and the stored bytes are copied to hashbuffer
            // unchanged.
            switch (readHeader())
            {
            case 1: // '\001'
                inputstream = new DecodingInputStream(inputstream);
                break;

            case 3: // '\003'
                inputstream = new LzmaInputStream(inputstream, new DecompressionReader(), 4096, 0, false);
                break;

            case 2: // '\002'
                inputstream = new ZlibInflater(inputstream);
                break;
            }
            // Reads in 64 KiB chunks and returns at the first read that gives zero or less, which
            // covers end of stream.
            byte abyte0[] = new byte[65536];
            do
            {
                int i = inputstream.read(abyte0, 0, abyte0.length);
                if (i > 0)
                    hashbuffer.append(abyte0, i);
                else
                    return;
            } while (true);
        }
        catch (IOException ioexception)
        {
            throw new DecodeException(ioexception, 132, "Decompress data failed.");
        }
    }

    public void compressData(byte abyte0[], int i)
    {
        // Null data or a length of zero or less leaves bufferData as it was; otherwise the first i
        // bytes are compressed with the algorithm for the current id and replace bufferData.
        if (abyte0 != null && i > 0)
        {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            try
            {
                Object obj = null;
                switch (readHeader())
                {
                case 1: // '\001'
                    Object obj1 = new CryptoOutputStream(bytearrayoutputstream);
                    ((CryptoOutputStream)obj1).setBlockSize(level2);
                    obj = obj1;
                    break;

                case 3: // '\003'
                    Object obj2 = new EncryptingOutputStream(bytearrayoutputstream, 4096, null);
                    obj = obj2;
                    break;

                case 2: // '\002'
                    Object obj3 = new GzipOutputStream(bytearrayoutputstream);
                    ((GzipOutputStream)obj3).setLevel(level2);
                    obj = obj3;
                    break;

                default:
                    // An unknown id stores the input as given, without compression.
                    setData(abyte0, i);
                    return;
                }
                ((OutputStream) (obj)).write(abyte0, 0, i);
                ((OutputStream) (obj)).close();
                // The wrapper is closed just above, before toByteArray, so whatever it still
                // buffered is already in bytearrayoutputstream when the bytes are copied out.
                byte abyte1[] = bytearrayoutputstream.toByteArray();
                setData(abyte1, abyte1.length);
            }
            catch (IOException ioexception)
            {
                throw new DecodeException(ioexception, 133, "Decompress data failed.");
            }
        }
    }

    @Override
    protected void fill()
    {
        try
        {
            // The decoder is built once, over a BufferedSourceStream on this object. Unlike
            // writeHeader, this path rejects an unknown id.
            if (inputStream == null)
            {
                Object obj = new BufferedSourceStream(this);
                switch (readHeader())
                {
                case 1: // '\001'
                    inputStream = new DecodingInputStream(((java.io.InputStream) (obj)));
                    break;

                case 3: // '\003'
                    inputStream = new LzmaInputStream(((java.io.InputStream) (obj)), new DecompressionReader(), 4096, 0, false);
                    break;

                case 2: // '\002'
                    inputStream = new ZlibInflater(((java.io.InputStream) (obj)));
                    break;

                default:
                    throw new DecodeException(132, "Not supported compression algorithm.");
                }
            }
            // Both positions are reset before reading, so when the decoder is exhausted writePos
            // stays 0 and the caller sees an empty buffer; buffer must hold at least 0x20000
            // (131072) bytes for this read.
            readPos = 0;
            writePos = 0;
            int i = inputStream.read(buffer, 0, 0x20000);
            if (i > 0)
                writePos = i;
            else
                return;
        }
        catch (IOException ioexception)
        {
            throw new DecodeException(ioexception, 132, "Decompress data failed.");
        }
    }

    @Override
    protected void drain()
    {
        try
        {
            // The encoder is built once, writing to a ChunkedOutputStream on this object. Each
            // call then feeds it buffer[0, writePos) and empties the buffer.
            if (outputStream == null)
            {
                Object obj = new ChunkedOutputStream(this);
                switch (readHeader())
                {
                case 1: // '\001'
                    Object obj1 = new CryptoOutputStream(((java.io.OutputStream) (obj)));
                    ((CryptoOutputStream)obj1).setBlockSize(level2);
                    outputStream = ((java.io.OutputStream) (obj1));
                    break;

                case 3: // '\003'
                    outputStream = new EncryptingOutputStream(((java.io.OutputStream) (obj)), 4096, null);
                    break;

                case 2: // '\002'
                    Object obj2 = new GzipOutputStream(((java.io.OutputStream) (obj)));
                    ((GzipOutputStream)obj2).setLevel(level2);
                    outputStream = ((java.io.OutputStream) (obj2));
                    break;

                default:
                    throw new DecodeException(133, "Not supported compression algorithm.");
                }
            }
            outputStream.write(buffer, 0, writePos);
            writePos = 0;
        }
        catch (IOException ioexception)
        {
            throw new DecodeException(ioexception, 133, "Decompress data failed.");
        }
    }

    @Override
    protected void writeTrailer()
    {
        try
        {
            // Closing lets the encoder write its tail. drain must have run at least once first,
            // because outputStream is only assigned there.
            outputStream.close();
        }
        catch (IOException ioexception)
        {
            throw new DecodeException(ioexception, 133, "Decompress data failed.");
        }
    }

    @Override
    protected void writeBody(ByteBuffer hashbuffer)
        throws DecodeException
    {
        // The id byte always comes first. The data follows only when no streaming output is
        // active, and an empty bufferData is then rejected with code 131.
        writeNumber(hashbuffer, compressionType, 1);
        if (!hasOutput())
        {
            if (bufferData.getLength() <= 0)
                throw new DecodeException(131, CryptoUtil.getArmorErrorMessage(131));
            hashbuffer.append(bufferData.getBytes(), bufferData.getLength());
        }
    }

    @Override
    protected void parseBody()
        throws DecodeException
    {
        // Mirrors writeBody: one id byte, then the body bytes read into a freshly reset
        // bufferData.
        compressionType = (byte)readNumber(1);
        bufferData.reset();
        readBytes(bufferData, -1);
    }

    @Override
    public String toString()
    {
        super.toString();
        description.append("\r\n\tCompression Algorithm: ");
        description.append(CryptoUtil.getCompressionAlgorithmName(readHeader()));
        description.append("\r\n\tCompressed Data: ");
        // Streaming objects show only a placeholder, because their bytes never sit in bufferData.
        if (hasInput() || hasOutput())
        {
            description.append("[Dynamic Data]");
            if (hasInput())
            {
                description.append(", len = ");
                description.append(getLevel());
            }
        } else
        {
            CryptoUtil.appendEncodedLong(getData3(), getDataLength(), description);
        }
        return description.getText();
    }
}
