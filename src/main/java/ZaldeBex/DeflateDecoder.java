package ZaldeBex;

/**
 * Decompresses deflate-compressed data.
 */
public class DeflateDecoder {

  /**
   * Base lengths for the length codes 257..285
   */
  protected static int[] LENGTH_BASE = new int[29];

  /**
   * The number of extra bits associated with the length-code
   */
  protected static int[] LENGTH_EXTRA = new int[29];

  /**
   * Base distances for the distance codes
   */
  protected static int[] DIST_BASE = new int[32];

  /**
   * The number of extra bits associated with the Dist-code
   */
  protected static int[] DIST_EXTRA = new int[32];

  /**
   * the extra bits to read for the current length or distance
   */
  int extraBits;

  /**
   * the number of bytes to repeat
   */
  int copyLength;

  /**
   * the distance used for copying when already known.
   */
  int copyDistance;

  /**
   * Contains the length of the current stored block
   */
  int storedLength;

  /**
   * The HuffmanHeaderReader for decoding dynamic Huffman tables
   */
  private HuffmanHeaderReader dynamicTables;

  /**
   * The literal HuffmanTable to use
   */
  private HuffmanTable literalTree;

  /**
   * The distance HuffmanTable to use
   */
  private HuffmanTable distanceTree;

  /**
   * True when the last block has been read.
   */
  private boolean lastBlock = false;

  /**
   * Current step while decoding Huffman codes.
   */
  int codeState;

  /**
   * Read Bytes
   */
  protected int totalIn;

  /**
   * Written Bytes
   */
  protected int totalOut;

  /**
   * Bit reader over the compressed input
   */
  protected BitReader input;

  /**
   * The sliding output window
   */
  protected OutputWindow window;

  /**
   * Contains the Block State
   */
  protected int blockState;

  /**
   * Creates a new Inflater.
   */
  public DeflateDecoder() {
    extraBits = 0;
    copyLength = 0;
    copyDistance = 0;
    storedLength = 0;

    initTables();
    lastBlock = false;
    totalIn = 0;
    totalOut = 0;
    input = new BitReader();
    window = new OutputWindow(32768); // 32k
    blockState = 0; //blockReadingHeader;
  }

  /**
   * Initializes the tables of the the static length generator.
   */
  protected void initTables() {
    LENGTH_BASE[0] = 3;
    LENGTH_BASE[1] = 4;
    LENGTH_BASE[2] = 5;
    LENGTH_BASE[3] = 6;
    LENGTH_BASE[4] = 7;
    LENGTH_BASE[5] = 8;
    LENGTH_BASE[6] = 9;
    LENGTH_BASE[7] = 10;
    LENGTH_BASE[8] = 11;
    LENGTH_BASE[9] = 13;
    LENGTH_BASE[10] = 15;
    LENGTH_BASE[11] = 17;
    LENGTH_BASE[12] = 19;
    LENGTH_BASE[13] = 23;
    LENGTH_BASE[14] = 27;
    LENGTH_BASE[15] = 31;
    LENGTH_BASE[16] = 35;
    LENGTH_BASE[17] = 43;
    LENGTH_BASE[18] = 51;
    LENGTH_BASE[19] = 59;
    LENGTH_BASE[20] = 67;
    LENGTH_BASE[21] = 83;
    LENGTH_BASE[22] = 99;
    LENGTH_BASE[23] = 115;
    LENGTH_BASE[24] = 131;
    LENGTH_BASE[25] = 163;
    LENGTH_BASE[26] = 195;
    LENGTH_BASE[27] = 227;
    LENGTH_BASE[28] = 258;

    LENGTH_EXTRA[0] = 0;
    LENGTH_EXTRA[1] = 0;
    LENGTH_EXTRA[2] = 0;
    LENGTH_EXTRA[3] = 0;
    LENGTH_EXTRA[4] = 0;
    LENGTH_EXTRA[5] = 0;
    LENGTH_EXTRA[6] = 0;
    LENGTH_EXTRA[7] = 0;
    LENGTH_EXTRA[8] = 1;
    LENGTH_EXTRA[9] = 1;
    LENGTH_EXTRA[10] = 1;
    LENGTH_EXTRA[11] = 1;
    LENGTH_EXTRA[12] = 2;
    LENGTH_EXTRA[13] = 2;
    LENGTH_EXTRA[14] = 2;
    LENGTH_EXTRA[15] = 2;
    LENGTH_EXTRA[16] = 3;
    LENGTH_EXTRA[17] = 3;
    LENGTH_EXTRA[18] = 3;
    LENGTH_EXTRA[19] = 3;
    LENGTH_EXTRA[20] = 4;
    LENGTH_EXTRA[21] = 4;
    LENGTH_EXTRA[22] = 4;
    LENGTH_EXTRA[23] = 4;
    LENGTH_EXTRA[24] = 5;
    LENGTH_EXTRA[25] = 5;
    LENGTH_EXTRA[26] = 5;
    LENGTH_EXTRA[27] = 5;
    LENGTH_EXTRA[28] = 0;

    DIST_BASE[0] = 1;
    DIST_BASE[1] = 2;
    DIST_BASE[2] = 3;
    DIST_BASE[3] = 4;
    DIST_BASE[4] = 5;
    DIST_BASE[5] = 7;
    DIST_BASE[6] = 9;
    DIST_BASE[7] = 13;
    DIST_BASE[8] = 17;
    DIST_BASE[9] = 25;
    DIST_BASE[10] = 33;
    DIST_BASE[11] = 49;
    DIST_BASE[12] = 65;
    DIST_BASE[13] = 97;
    DIST_BASE[14] = 129;
    DIST_BASE[15] = 193;
    DIST_BASE[16] = 257;
    DIST_BASE[17] = 385;
    DIST_BASE[18] = 513;
    DIST_BASE[19] = 769;
    DIST_BASE[20] = 1025;
    DIST_BASE[21] = 1537;
    DIST_BASE[22] = 2049;
    DIST_BASE[23] = 3073;
    DIST_BASE[24] = 4097;
    DIST_BASE[25] = 6145;
    DIST_BASE[26] = 8193;
    DIST_BASE[27] = 12289;
    DIST_BASE[28] = 16385;
    DIST_BASE[29] = 24577;

    DIST_EXTRA[0] = 0;
    DIST_EXTRA[1] = 0;
    DIST_EXTRA[2] = 0;
    DIST_EXTRA[3] = 0;
    DIST_EXTRA[4] = 1;
    DIST_EXTRA[5] = 1;
    DIST_EXTRA[6] = 2;
    DIST_EXTRA[7] = 2;
    DIST_EXTRA[8] = 3;
    DIST_EXTRA[9] = 3;
    DIST_EXTRA[10] = 4;
    DIST_EXTRA[11] = 4;
    DIST_EXTRA[12] = 5;
    DIST_EXTRA[13] = 5;
    DIST_EXTRA[14] = 6;
    DIST_EXTRA[15] = 6;
    DIST_EXTRA[16] = 7;
    DIST_EXTRA[17] = 7;
    DIST_EXTRA[18] = 8;
    DIST_EXTRA[19] = 8;
    DIST_EXTRA[20] = 9;
    DIST_EXTRA[21] = 9;
    DIST_EXTRA[22] = 10;
    DIST_EXTRA[23] = 10;
    DIST_EXTRA[24] = 11;
    DIST_EXTRA[25] = 11;
    DIST_EXTRA[26] = 12;
    DIST_EXTRA[27] = 12;
    DIST_EXTRA[28] = 13;
    DIST_EXTRA[29] = 13;
  }

  /**
   * Returns true, if the inflater has finished. This means, that no input is
   * needed and no output can be produced.
   */
  public boolean isFinished() {
    // Finished means the end of the stream is reached and the window has been fully read out;
    // pending output still counts as not finished.
    return ((blockState == 7) && // STREAM_END
      (window.getAvailable() == 0));
  }

  /**
   * Returns true when the input has been used up.
   */
  public boolean needsInput() {
    return input.isEndOfInput();
  }

  /**
   * Decodes the huffman encoded symbols in the input stream.
   */
  private boolean decodeCodes() {
    int freeSpace = window.getFreeSpace();

    // 258 is the longest match, so each pass leaves room for a full copy without overwriting
    // output that has not been read.
    while (freeSpace >= 258) {
      int symbol;

      switch (codeState) {
        case 10:
          // copy literals until a length code or the end of block shows up
          while (true) {
            symbol = literalTree.decodeSymbol(input);

            // Any symbol above 255, or -1 for missing input, ends the literal run.
            if ((symbol & (~0xff)) != 0) {
              break;
            }

            window.writeByte(symbol);

            // Literals stop early once space falls below a full match, and decoding resumes in
            // this state on the next call.
            if (--freeSpace < 258) {
              return true;
            }
          }

          if (symbol == -1) {
            return false;
          }

          if (symbol == 256) {
            blockState = 0;
            return true;
          }

          // Length codes start at 257; for example, code 266 has base 13 plus 1 extra bit, which
          // gives lengths 13 or 14.
          copyLength = LENGTH_BASE[symbol - 257];
          extraBits = LENGTH_EXTRA[symbol - 257];
          codeState = 11;

        // FALLTHROUGH
        case 11:

          if (extraBits > 0) {
            int i = input.peekBits(extraBits);

            // A negative peek means not enough bits are buffered; the state is kept so decoding
            // resumes after more input.
            if (i < 0) {
              return false;
            }

            copyLength += i;
            input.skipBits(extraBits);
          }

          codeState = 12;

        // FALLTHROUGH
        case 12:
          symbol = distanceTree.decodeSymbol(input);

          if (symbol == -1) {
            return false;
          }

          copyDistance = DIST_BASE[symbol];
          extraBits = DIST_EXTRA[symbol];
          codeState = 13;

        // FALLTHROUGH
        case 13:

          // The copy is postponed until the window has room; state 13 is kept and the distance
          // extra bits are still unread.
          if (copyLength > freeSpace) {
            return true;
          }

          if (extraBits > 0) {
            int i2 = input.peekBits(extraBits);

            if (i2 < 0) {
              return false;
            }

            copyDistance += i2;
            input.skipBits(extraBits);
          }

          window.copyMatch(copyLength, copyDistance);
          freeSpace -= copyLength;
          codeState = 10;

          break;
        default:
      }
    }

    return true;
  }

  /**
   * Decodes the deflated stream.
   */
  protected boolean decode() throws DecodeException {
    try {
      switch (blockState) {
        case 0: // block_read_header:
        {
          if (lastBlock) {
            blockState = 7; // STREAM_END
            return false;
          }

          // The first header bit is the final-block flag, and the next two give the block type.
          int blockType = input.readBits(3);

          if (blockType == -1) {
            return false;
          }

          lastBlock = ((blockType & 1) == 1);
          blockType >>= 1;

          switch (blockType) {
            case 0:
              // Stored blocks begin on a byte boundary, so the rest of the current byte is
              // dropped.
              input.alignToByte();
              blockState = 1; // block_stored_len
              break;
            case 1:
              literalTree = HuffmanTable.fixedLiteralTable();
              distanceTree = HuffmanTable.fixedDistanceTable();
              codeState = 10;
              blockState = 8; // block_huffman
              break;
            case 2:
              blockState = 6; // block_dyn_header
              dynamicTables = new HuffmanHeaderReader();
              break;
            default:
              throw new DecodeException(101, "Unknown block type.");
          }

          return true;
        }
        case 1: // block_stored_len:
        {
          storedLength = input.readBits(0x10);

          if (storedLength == -1) {
            return false;
          }

          blockState = 2; // block_stored;
        }
        // FALLTHROUGH
        case 2: { // block_stored_len_check
          int len = input.readBits(0x10);

          if (len == -1) {
            return false;
          }

          // The second 16-bit field must be the one's complement of the length, for example 5
          // followed by 0xFFFA.
          if (len != (storedLength ^ 0xffff)) {
            throw new DecodeException(101, "Bad length.");
          }

          blockState = 3;
        }
        // FALLTHROUGH
        case 3: { // block_stored_data
          boolean stored = false;

          // Stored data is copied directly and may span several calls; storedLength keeps what is
          // left.
          int pendingCount = window.readFromInput(input, storedLength);
          storedLength -= pendingCount;

          if (storedLength == 0) {
            blockState = 0;
            stored = true;
          } else {
            if (input.isEndOfInput()) {
              return false;
            }

            stored = true;
          }

          return stored;
        }
        case 6: {
          if (dynamicTables.readHeader(input)) {
            literalTree = dynamicTables.getLiteralTree();
            distanceTree = dynamicTables.getDistanceTree();
            blockState = 8; // block_huffman
            codeState = 10;
          } else {
            return false;
          }

          return decodeCodes();
        }
        case 8: {
          return decodeCodes();
        }
        case 7: {
          return false;
        }
        default: {
          throw new DecodeException(199, "End of case statement!");
        }
      }
    } catch (Exception ex) {
      // Every failure, including the codes thrown above, leaves here as code 101.
      throw new DecodeException(101, "Error decoding compressed data.");
    }
  }

  /**
   * Adds compressed input for the decoder.
   */
  public void setInput(byte[] inbuf, int off, int len)
    throws DecodeException {
    input.appendInput(inbuf, off, len);
    totalIn += len;
  }

  /**
   * Inflates the bytes into the buffer.
   */
  public int inflate(byte[] buf, int off, int len) throws DecodeException {
    if (len <= 0) {
      throw new DecodeException(199, "Can't inflate <= 0 bytes of input!");
    }

    int more = 0;
    int count = 0;

    do {
      more = window.readOutput(buf, off, len);
      off += more;
      count += more;
      totalOut += more;
      len -= more;

      if (len == 0) {
        return count;
      }
    } while ((decode() || (window.getAvailable() > 0)));

    return count;
  }

  /**
   * Returns the number of input bytes not yet consumed.
   */
  public int getAvailable() {
    return input.getRemainingBytes();
  }

  /**
   * Gets the input bytes not consumed by the decoder. DO Not Call During
   * Decompression!
   */
  public byte[] getRemainingOutput() {
    byte[] output = new byte[input.getRemainingBytes()];
    // Leftover bits of a partial byte are dropped so the remaining input is returned from a byte
    // boundary.
    input.alignToByte();
    input.readBytes(output, 0, output.length);
    return output;
  }

  /**
   * Gets up to numBytes of the input bytes not consumed by the decoder. DO
   * Not Call During Decompression!
   */
  public byte[] getOutput(int numBytes) {
    byte[] output = new byte[(numBytes > getAvailable())
      ? getAvailable() : numBytes];
    input.alignToByte();
    input.readBytes(output, 0, output.length);
    return output;
  }

  /**
   * Fires an error indicating the stream ended early.
   */
  public void reportEarlyEnd() {
    throw new DecodeException(150, "Deflated stream ends early.");
  }
}
