package ZaldeBex;

import java.io.IOException;
import java.io.InputStream;

/**
 * Inflates a zlib stream. It checks the 2-byte header, then the raw deflate data, then the 4-octet
 * Adler-32 footer of the decoded bytes.
 */
public class ZlibInflater extends DecodingInputStream
{
  private static int ADLER_SIZE = 4;
  private boolean headerRead;
  private Adler32Checksum adler;

  public ZlibInflater(InputStream base, boolean blnReadHeader)
    throws IOException
    {
    super(base, new DeflateDecoder(), 4096);

    headerRead = false;
    adler = new Adler32Checksum();
    if(blnReadHeader)
        readZlibHeader();
  }
  
  public ZlibInflater(InputStream base)
    throws IOException
    {
      this(base, true);
  }

  private void readZlibHeader() throws IOException
  {
    // check zlib header
    int cmf = source.read();
    if (cmf == -1)
      throw new IOException("The ZLIB header is invalid.");
    int flg = source.read();
    if (flg == -1)
      throw new IOException("The ZLIB header is invalid.");
    if ((cmf & 0x0F) != 8)
      throw new IOException("Unsupported compression algorithm, or stream is not in zlib format.");
    // CINFO above 7 means a window larger than 32K, which deflate does not permit.
    if (cmf > 0x7F)
      throw new IOException("Unsupported LZ77 window size.");
    if ((flg & 0x20) == 32)
      throw new IOException("Dictionaries are not supported.");
    // CMF and FLG read as a 16-bit big-endian value must be a multiple of 31. For example, 0x78
    // 0x9C gives 30876, which is 31 × 996.
    if (((cmf << 8) + flg) % 31 != 0)
      throw new IOException("FCHECK value is incorrect.");
    bytesConsumed += 2;
    headerRead = true;
  }

  @Override
  public int read(byte[] buffer, int offset, int length)
    throws IOException
    {
    // Handles streams built with blnReadHeader false. The header is then read lazily on the first
    // read.
    if (!headerRead)
    {
      readZlibHeader();
    }

    int decoded = super.read(buffer, offset, length);
    if (decoded > 0)
    {
      // update the Adler-32 checksum.
      adler.update(buffer, offset, decoded);
    }

    return decoded;
  }

  @Override
  protected void finishStream() throws IOException
  {
    // read Adler checksum footer.
    byte[] adlerStored = readFooter(ADLER_SIZE);

    // this value has already been computed.
    byte[] adlerComputed = adler.getValueBytes(); 

    for (int i = 0; i < adlerStored.length; i++)
    {
      if (adlerStored[i] != adlerComputed[i])
      {
        // indicate checksum failed.
        throw new DecodeException(
          127,
          "The Adler-32 checksum is incorrect.");
      }
    }
  }
}
