/*
 * Converts a byte stream between raw data and one of several text forms (uuencode, base64,
 * base64url, base32, quoted-printable, URL escapes, ISO-2022-JP, yEnc, hex, XML references,
 * UTF-7), and computes MD5, SHA1 and HMAC digests. A caller sets the format and an input: a preset
 * stream, a file name or a byte array. It may also set an output, then calls decode or encode.
 * Both go through execute, which claims the busy flag, opens any stream not preset, dispatches on
 * the format to one codec method, and finally closes only the streams it opened. The codec methods
 * share the input and output fields and call reportProgress as they consume input, which turns the
 * fall in available() into percentage callbacks. Uuencode and quoted-printable also share
 * lineBuffer, the two line buffers and the linePos and lineLen cursors, so only one run may use
 * them at a time; the activeMode guard in execute enforces this.
 */
package ZaldeBex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

public class StreamPair extends TimedTask {
  // <c:constants>
  private static final char[] base64Alphabet = new char[64];
  /**
   * The first 32 entries are the standard base32 alphabet and entries 32..63 are the extended hex
   * alphabet. encodeBase32 picks a half by adding 32 to every index it looks up.
   */
  private static final char[] base32Alphabet = new char[64];

  /**
   * Inverse of base64Alphabet, indexed by character code below 128. An entry of -1 rejects the
   * character, and 99 marks the padding character, which decodeBase64Stream tests to tell how many
   * bytes a group yields. The static tables are shared by all instances, and each constructor
   * refills them with the same values.
   */
  private static final byte[] base64DecodeTable = new byte[128];
  /**
   * Two 128-entry halves. The lower half decodes the standard base32 alphabet; the upper half,
   * reached by adding 128 to the character code, decodes the extended hex alphabet. An entry of -1
   * means skip the character, and 99 marks padding.
   */
  private static final byte[] base32DecodeTable = new byte[256];

  /**
   * Checked before the table is indexed, so negative bytes and codes at or above this size never
   * reach it.
   */
  private static final int base64DecodeTableSize = base64DecodeTable.length;
  /**
   * decodeBase32 compares against half of this size, because each alphabet owns only 128 entries.
   */
  private static final int base32DecodeTableSize = base32DecodeTable.length;

  /**
   * Written through OutputStream.write(int) after each full base64 line, CR before LF.
   */
  private static final int cr = '\r';
  private static final int lf = '\n';
  // A preset file name ending in the separator names a folder: the decoded name goes into it.
  private static final String continuationSuffix = File.separator;

  /**
   * Indexed by a 4-bit nibble. URL escapes, hex output and yEnc CRC values choose a set through
   * upperHex, while quoted-printable always uses the upper-case set.
   */
  private static final char[] lowerHexDigits = new char[] {'0', '1', '2', '3',
      '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
  private static final char[] upperHexDigits = new char[] {'0', '1', '2', '3',
      '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
  // </c:constants>
  // <c:params>
  private byte[] hmacKey = emptyBytes;
  /**
   * Parsed by computeHmac as a hash name followed by optional dash-separated words, such as
   * SHA1-96 or SHA-256.
   */
  private String hmacAlgorithm = "SHA1";

  // 0 = idle, 1 = decoding, 2 = encoding
  private int activeMode = 0;

  /**
   * Streams in use during one run. execute fills them from the presets or from streams it opens,
   * and closeStreams sets both back to null afterwards.
   */
  InputStream input = null;
  OutputStream output = null;
  /**
   * Percentage interval between progress callbacks. A value of 0 turns off both the initial 0%
   * callback and all later ones.
   */
  private int progressStep = 1;
  /**
   * Multiplier of progressStep for the next callback. execute resets it to 1, so every run starts
   * again from the first step.
   */
  private int progressCount = 1;
  /**
   * available() of the input, captured at the start of a run. A value of 0 means the size is
   * unknown, and reportProgress then stays silent.
   */
  private int totalAvailable = 0;
  private boolean handleProgress = true;
  /**
   * Read by openOutputFile and passed to the split file sink. When false, an existing target file
   * is an error.
   */
  private boolean overwrite = false;

  /**
   * Selects the codec: 0 uuencode, 1 base64, 2 quoted-printable, 3 URL, 4 ISO-2022-JP, 5 yEnc, 6
   * MD5, 7 SHA1, 8 hex, 9 XML, 10 HMAC, 12 UTF-7, 13 base32, 14 base64url. Codes 6, 7 and 10 exist
   * only for encode.
   */
  protected int format = 0;
  /**
   * Name written into uuencode and yEnc headers on encode, and filled from those headers on
   * decode. reset does not clear it, so a folder preset ending in the separator is used up by the
   * first uuencode decode. After that, the next decoded name replaces it.
   */
  private String fileName = "";
  /**
   * Permission text for the uuencode begin line. A uuencode decode overwrites it with the mode
   * read from the header.
   */
  private String fileMode = "755";
  /**
   * Encoded-side buffer. Encode stores its in-memory result here, and decode reads from here when
   * no input stream or input file is set.
   */
  private byte[] outputBytes = emptyBytes;
  /**
   * Raw-side buffer. Encode reads from it when no stream is preset and no file named by
   * outputFileName exists; decode stores its in-memory result here.
   */
  private byte[] inputBytes = emptyBytes;
  /**
   * Source file for decode, read through NumberedFileInputStream. For encode it names the split
   * output sink.
   */
  private String inputFileName = "";
  /**
   * Target file for decode; for encode, the source file when such a file exists.
   */
  private String outputFileName = "";

  /**
   * Caller-supplied streams that take precedence over files and byte arrays. execute does not
   * flush or close them.
   */
  private InputStream presetInput = null;
  private OutputStream presetOutput = null;

  /**
   * Set only for streams that execute opened itself, so closeStreams leaves the caller's streams
   * open.
   */
  private boolean closeInput = false;
  private boolean closeOutput = false;
  /**
   * True while output goes to a file that execute opened. For uuencode encode, a missing header
   * name then falls back to inputFileName instead of failing.
   */
  private boolean usingFile = false;

  /**
   * Base64 characters per line. A CRLF is written only when the running count equals this exactly,
   * so only multiples of 4 ever break lines; 76 gives 19 groups, which is 57 input bytes per line.
   */
  private int lineLength = 76;
  private boolean reserved = false;
  /**
   * Size limit handed to SplitFileOutputStream for encode output written to a file.
   */
  private long maxFileSize = 0;

  /**
   * Index of the lineBuffers entry that currentLine points at. foldQuotedPrintableLine flips it,
   * so the tail of a folded line can be copied into the other buffer while the old one is written.
   */
  int bufferIndex = 0;
  /**
   * Cursors shared by the uuencode and quoted-printable routines. linePos indexes the line being
   * read, and lineLen counts bytes built in currentLine.
   */
  int linePos = -1;
  int lineLen = -1;
  /**
   * Two 100-byte buffers. A quoted-printable line stays under 80 characters plus CRLF, and a
   * uuencoded line is at most 63 bytes, so both fit.
   */
  byte[][] lineBuffers = null;
  /**
   * 63 bytes, exactly one full uuencoded line: the length character, 60 data characters and CRLF.
   * readHeader leaves the first body line here for decodeUuencode, and encodeUuencode reuses it as
   * its read buffer.
   */
  byte[] lineBuffer = null;
  byte[] currentLine = null;

  /**
   * yEnc part size in bytes. A value of 0, or a size not below the input length, produces a
   * single-part message.
   */
  private long partSize = 0;
  /**
   * Encoded characters per yEnc line before a separator is written. An escape pair can push one
   * line a single byte past this.
   */
  private int yencLineLength = 128;
  /**
   * yEnc whole-file CRC policy: 0 computes and checks none, 1 verifies only when the trailer
   * carries a crc32 value, and any other value always verifies.
   */
  private int crcMode = 2;
  /**
   * Number of files touched by the last run. It is read from the split sink after encode, or from
   * the numbered input after decode.
   */
  private int resultCount = 0;
  /**
   * Switches UTF-7 to '&' as its shift character and to ',' in place of '/' inside base64 runs; it
   * also widens the set of characters written directly.
   */
  private boolean modifiedUtf7 = false;
  /**
   * Makes base32 use the extended hex halves of both base32 tables.
   */
  private boolean extendedHexBase32 = false;
  /**
   * When true, an unknown character in base64 input other than CR, LF, space or tab raises error
   * 26. When false, such characters are skipped.
   */
  private boolean requireBase64Chars = true;
  /**
   * Set only when the constructor's listener implements ProgressListener3. While it is null,
   * notifyProgress does nothing.
   */
  private ProgressListener3 progressListener = null;
  // characters 32..127 that URL encoding leaves as they are
  boolean[] printableAllowed = {false, false, false, false, false, false, false, false, false, false, true, false, false, true, true,
      false, true, true, true, true, true, true, true, true, true, true, false, false, false, false, false, false,
      true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true,
      true, true, true, true, true, true, true, true, true, false, false, false, false, true, false, true, true,
      true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true,
      true, true, true, true, true, true, false, false, false, false, false};
  /**
   * Selects upper-case digits for hex output, URL escapes and yEnc CRC values.
   */
  private boolean upperHex = false;
  // </c:params>
  // <c:ctor>
  public StreamPair(Object listener, Object config) {
    // Hands the configuration object to TimedTask. Any listener object is accepted, but only a
    // ProgressListener3 is kept.
    super(config);
    if (listener instanceof ProgressListener3) {
      progressListener = (ProgressListener3) listener;
    }
    // Allocates the working buffers before initTables runs. currentLine starts as lineBuffers[0]
    // because bufferIndex is 0.
    lineBuffers = new byte[2][];
    lineBuffers[0] = new byte[100];
    lineBuffers[1] = new byte[100];
    lineBuffer = new byte[63];
    currentLine = lineBuffers[bufferIndex];
    // Refills the shared static tables. Every call writes identical values, so repeated
    // construction leaves them unchanged.
    initTables();
  }

  // </c:ctor>
  // <c:getConfigProperty>
  @Override
  protected String getConfigProperty(NameValueParam r) throws DecodeException {
    // Each branch either reads or writes one property. A bare name returns the current value as
    // text; a name with a value parses and stores it, then falls through to return an empty
    // string. Base64LineLength is routed to initJdkHandler.
    if (r.nameEquals("MaxFileSize")) {
      if (r.isBare()) {
        return "" + getMaxFileSize();
      } else {
        setMaxFileSize(r.parseLong());
      }
    } else if (r.nameEquals("HMACKey")) {
      if (r.isBare()) {
        return getHmacKey();
      } else {
        // A value starting with the prefix recognised by setHmacKey is stored hex-decoded, so
        // reading HMACKey back returns the decoded bytes as text, not the text that was set.
        setHmacKey(r.getValue());
      }
    } else if (r.nameEquals("HMACAlgorithm")) {
      if (r.isBare()) {
        return getHmacAlgorithm();
      } else {
        setHmacAlgorithm(r.getValue());
      }
    } else if (r.nameEquals("Base64LineLength")) {
      if (r.isBare()) {
        return "" + getLineLength();
      } else {
        initJdkHandler(r.parseInt());
      }
    } else if (r.nameEquals("Base64LineBreak")) {
      if (r.isBare()) {
        return "" + isBase64LineBreak();
      } else {
        setBase64LineBreak(r.parseBoolean());
      }
    } else if (r.nameEquals("UseModifiedUTF7")) {
      if (r.isBare()) {
        return "" + isModifiedUtf7();
      } else {
        setModifiedUtf7(r.parseBoolean());
      }
    } else if (r.nameEquals("UseExtendedHexBase32")) {
      if (r.isBare()) {
        return "" + isExtendedHexBase32();
      } else {
        setExtendedHexBase32(r.parseBoolean());
      }
    } else if (r.nameEquals("RequireBase64Chars")) {
      if (r.isBare()) {
        return "" + isRequireBase64Chars();
      } else {
        setRequireBase64Chars(r.parseBoolean());
      }
    } else if (r.nameEquals("HandleProgress")) {
      if (r.isBare()) {
        return "" + handleProgress;
      } else {
        handleProgress = r.parseBoolean();
      }
    } else {
      // Names not handled here are resolved by the superclass, and its answer is returned as it
      // stands.
      return super.getConfigProperty(r);
    }
    return "";
  }

  // </c:getConfigProperty>
  // <c:reset>
  public void reset() {
    // Clears only the data sources and sinks. format, fileName, fileMode and all options stay set
    // for the next run.
    this.presetInput = null;
    this.presetOutput = null;
    this.outputBytes = this.inputBytes = emptyBytes;
    this.outputFileName = this.inputFileName = "";
  }

  // </c:reset>
  // <c:decode>
  public void decode() throws DecodeException {
    // Runs synchronously in the caller's thread; mode 1 is the decode branch of execute.
    run(1);
  }

  // </c:decode>
  // <c:encode>
  public void encode() throws DecodeException {
    // Mode 2 reads raw data and writes its encoded form, or a digest for the digest formats.
    run(2);
  }

  // </c:encode>
  // <c:setHandleProgress>
  public void setHandleProgress(boolean v) {
    // Switches the per-step callbacks on or off; the initial 0% callback depends only on
    // progressStep.
    this.handleProgress = v;
  }

  // </c:setHandleProgress>
  // <c:setInput_b_ArrayList>
  public void setInput(byte[] v) {
    // A null array goes through orEmptyBytes before its length is read.
    v = StringCodec.orEmptyBytes(v);
    setInput(v, 0, v.length);
  }

  // </c:setInput_b_ArrayList>
  // <c:setInput_b_ArrayList_int_int>
  public void setInput(byte[] v, int from, int len) {
    // Stores the result of copyRange as the raw-side buffer that encode reads from.
    inputBytes = StringCodec.copyRange(v, from, len);
  }

  // </c:setInput_b_ArrayList_int_int>
  // <c:getInputBytes>
  public byte[] getInputBytes() {
    // After a decode into memory, this holds the decoded result, because execute stores it here.
    return inputBytes;
  }

  // </c:getInputBytes>
  // <c:setOutput_b_ArrayList>
  public void setOutput(byte[] v) {
    // A null array goes through orEmptyBytes before its length is read.
    v = StringCodec.orEmptyBytes(v);
    setOutput(v, 0, v.length);
  }

  // </c:setOutput_b_ArrayList>
  // <c:setOutput_b_ArrayList_int_int>
  public void setOutput(byte[] v, int from, int len) {
    // Stores the result of copyRange as the encoded-side buffer that decode reads from.
    outputBytes = StringCodec.copyRange(v, from, len);
  }

  // </c:setOutput_b_ArrayList_int_int>
  // <c:getOutputBytes>
  public byte[] getOutputBytes() {
    // After an encode into memory, this holds the encoded text or the digest bytes.
    return outputBytes;
  }

  // </c:getOutputBytes>
  // <c:supportsJdk_int>
  public void supportsJdk(int iFormat) {
    // Only stores the code. Nothing is checked until execute dispatches on it: decode rejects an
    // unknown code with error 19, while encode writes nothing for it.
    this.format = iFormat;
  }

  /** supportsJdk under the name the S/MIME builder calls it by: chooses the format. */
  public void setAlgorithm(int iFormat) {
    supportsJdk(iFormat);
  }

  // </c:supportsJdk_int>
  // <c:getLineLength>
  public int getLineLength() {
    return this.lineLength;
  }

  // </c:getLineLength>
  // <c:initJdkHandler_int>
  public void initJdkHandler(int iLineLength) {
    // Stored without a check; see lineLength for why only multiples of 4 produce line breaks.
    this.lineLength = iLineLength;
  }

  // </c:initJdkHandler_int>
  // <c:getMaxFileSize>
  public long getMaxFileSize() {
    return maxFileSize;
  }

  // </c:getMaxFileSize>
  // <c:setMaxFileSize_long>
  public void setMaxFileSize(long v) throws DecodeException {
    maxFileSize = v;
  }

  // </c:setMaxFileSize_long>
  // <c:getHmacKey>
  public String getHmacKey() {
    // Returns the stored key bytes as default-charset text, so a key set in hex comes back as its
    // decoded bytes.
    return StringCodec.newStringDefault(hmacKey);
  }

  // </c:getHmacKey>
  // <c:setHmacKey_String>
  public void setHmacKey(String v) {
    // Null or empty text gives an empty key.
    if ((v == null) || (v.length() == 0)) {
      hmacKey = emptyBytes;
    } else {
      hmacKey = StringCodec.stringToBytesDefault(v);
      // A key longer than two bytes that starts with the two-byte prefix checked here has
      // everything after the prefix hex-decoded, with each following character pair becoming one
      // key byte.
      if ((hmacKey.length > 2) && (hmacKey[0] == (byte) 48)
          && ((hmacKey[1] == (byte) 120) || (hmacKey[1] == (byte) 88))) {
        hmacKey = decodeHexBytes(hmacKey, 2, hmacKey.length - 2);
      }
    }
  }

  // </c:setHmacKey_String>
  // <c:getHmacAlgorithm>
  public String getHmacAlgorithm() {
    return hmacAlgorithm;
  }

  // </c:getHmacAlgorithm>
  // <c:setHmacAlgorithm_String>
  public void setHmacAlgorithm(String v) {
    hmacAlgorithm = v;
  }

  // </c:setHmacAlgorithm_String>
  // <c:isModifiedUtf7>
  public boolean isModifiedUtf7() {
    return modifiedUtf7;
  }

  // </c:isModifiedUtf7>
  // <c:setModifiedUtf7_boolean>
  public void setModifiedUtf7(boolean v) {
    modifiedUtf7 = v;
  }

  // </c:setModifiedUtf7_boolean>
  // <c:isExtendedHexBase32>
  public boolean isExtendedHexBase32() {
    return extendedHexBase32;
  }

  // </c:isExtendedHexBase32>
  // <c:setExtendedHexBase32_boolean>
  public void setExtendedHexBase32(boolean v) {
    extendedHexBase32 = v;
  }

  // </c:setExtendedHexBase32_boolean>
  // <c:isRequireBase64Chars>
  public boolean isRequireBase64Chars() {
    return requireBase64Chars;
  }

  // </c:isRequireBase64Chars>
  // <c:setRequireBase64Chars_boolean>
  public void setRequireBase64Chars(boolean v) {
    requireBase64Chars = v;
  }

  // </c:setRequireBase64Chars_boolean>
  // <c:readChunk_int_int>
  private String readChunk(int from, int len) throws IOException,
      DecodeException {
    // move the unconsumed bytes to the front
    System.arraycopy(lineBuffer, from, lineBuffer, 0, len);
    // fill the rest of the buffer
    int res = input.read(lineBuffer, len, 63 - len);
    // At end of input only the carried bytes come back. A result no longer than len therefore
    // tells the callers that no new data arrived.
    if (res == -1) {
      res = 0;
    }
    // Latin-1 keeps one char per byte, so indexes in the returned string are also offsets into
    // lineBuffer; readHeader relies on this when it passes them back as from.
    return StringCodec.bytesToLatin1StringRange(lineBuffer, 0, res + len);
  }

  // </c:readChunk_int_int>
  // <c:readHeader>
  String readHeader() throws IOException, DecodeException {
    // A three-state scan over 63-byte chunks. State 1 finds the begin marker, state 2 takes the
    // mode up to the next space, and state 3 collects the file name up to LF. It ends with the
    // first body line at the front of lineBuffer.
    String s = readChunk(0, 0);
    int state = 1;
    StringBuffer fileName = null;
    int eolIndex;
    int len;
    while (true) {
      switch (state) {
        case 1: // search begin
          eolIndex = s.indexOf("begin ");
          if (eolIndex != -1) {
            len = s.length() - (eolIndex + 6);
            state = 2;
            // Drops the marker and everything before it. The rest moves to the front of lineBuffer
            // and is topped up.
            s = readChunk(eolIndex + 6, len);
          } else {
            // Keeps the last five characters, so a marker split across two chunks is still found.
            // If the refill adds nothing, the five carried characters come back alone, meaning the
            // input ended without a begin line.
            s = readChunk(s.length() - 5, 5);
            if (s.length() == 5) {
              throw new DecodeException(1, "Protocol error.");
            }
          }
          break;
        case 2: // read mode
          eolIndex = s.indexOf(" ");
          if (eolIndex != -1) {
            this.fileMode = s.substring(0, eolIndex);
            len = s.length() - (eolIndex + 1);
            state = 3;
            fileName = new StringBuffer();
            s = readChunk(eolIndex + 1, len);
          } else {
            // No space in this chunk, so the scan goes back to searching for a begin marker in the
            // same text.
            state = 1;
          }
          break;
        case 3: // read filename
          eolIndex = s.indexOf("\n");
          if (eolIndex != -1) {
            // The returned string is not needed. The call only shifts the bytes after the LF to
            // the front of lineBuffer and refills it, which is where decodeUuencode starts
            // reading.
            readChunk(eolIndex + 1, s.length() - (eolIndex + 1));
            // A CR directly before the LF is left out of the name. For example, in the chunk
            // "a.txt\r\n" eolIndex is 6 and the CRLF starts at 5, so the name becomes "a.txt".
            if (s.indexOf("\r\n") + 1 == eolIndex) {
              eolIndex--;
            }
            String name = fileName.toString() + s.substring(0, eolIndex);
            // Keeps only the part after the last slash or backslash, so a header name
            // "dir/sub/a.txt" yields "a.txt".
            name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
            // A preset name ending in the separator gets the decoded name appended; otherwise the
            // previous name is replaced.
            if (this.fileName.endsWith(continuationSuffix)) {
              this.fileName += name;
            } else {
              this.fileName = name;
            }
            return this.fileName;
          }
          len = s.length();
          // No LF yet. All but the last character is stored and that character is carried forward,
          // so a CR at the chunk end still sits next to its LF in the next chunk.
          fileName.append(s.substring(0, len - 1));
          s = readChunk(len - 1, 1);
          // The refill returned only the carried character, meaning the input ended inside the
          // name.
          if (s.length() == 1) {
            throw new DecodeException(1, "Protocol error.");
          }
          break;
        default:
          break;
      }
    }
  }

  // </c:readHeader>
  // <c:openOutputFile_String>
  private void openOutputFile(String fileName) throws DecodeException {
    File f = new File(fileName);
    // An existing file is refused with code 8 unless overwrite is set.
    if (!overwrite && f.exists()) {
      throw new DecodeException(8, "File \"" + fileName
          + "\" exists and Overwrite is set to false.");
    }
    // Creates missing parent folders first; if that fails, the problem shows up as the open error
    // below.
    if (!f.exists()) {
      File parent = f.getAbsoluteFile().getParentFile();
      if (parent != null) {
        parent.mkdirs();
      }
    }
    try {
      output = new BufferedOutputStream(new FileOutputStream(fileName));
    } catch (IOException ioe) {
      // Code 4 when the file exists but cannot be opened; code 3 when it could not be created.
      if (f.exists()) {
        throw new DecodeException(4, "Cannot open file \"" + fileName + "\".");
      }
      throw new DecodeException(3, "Cannot create file \"" + fileName + "\".");
    }
  }

  // </c:openOutputFile_String>
  // <c:openFileSink_String>
  private void openFileSink(String fileName) throws DecodeException {
    // Encode output to a file goes through SplitFileOutputStream with the size limit and the
    // overwrite flag. execute later copies its file count into resultCount.
    output = new SplitFileOutputStream(fileName, maxFileSize, overwrite);
  }

  // </c:openFileSink_String>
  // <c:closeStreams>
  private void closeStreams() {
    // Closes only what execute opened and ignores close errors. It then drops both references, so
    // the next run starts again from the presets.
    try {
      if (closeInput && (input != null)) {
        input.close();
      }
    } catch (IOException ioe) {
    }
    try {
      if (closeOutput && (output != null)) {
        output.close();
      }
    } catch (IOException ioe) {
    }
    input = null;
    output = null;
  }

  // </c:closeStreams>
  // <c:run_int>
  public void run(int mode) throws DecodeException {
    // Public entry shared by decode and encode. Modes other than 1 and 2 open and convert nothing;
    // they only claim and release the busy flag.
    execute(mode);
  }

  // </c:run_int>
  // <c:execute_int>
  private void execute(int mode) throws DecodeException {
    // Only the claim on activeMode is synchronized, and the finally block clears it. A rejected
    // call throws code 9 before the try block, so it leaves the running call's state untouched.
    synchronized (syncObject) {
      if (activeMode == 0) {
        activeMode = mode;
      } else {
        throw new DecodeException(9, "Control is busy.");
      }
    }
    // Sends 0% before any stream is opened.
    if (progressStep != 0) {
      notifyProgress(0);
    }
    // Restarts the callbacks at the first multiple of progressStep.
    progressCount = 1;
    try {
      // Presets win. The defaults below apply only to a side left null, and only those streams are
      // flushed and closed afterwards.
      input = presetInput;
      output = presetOutput;
      closeOutput = false;
      closeInput = false;
      switch (mode) {
        case 1: // decode
          // Decode source order: the input file if one is named, otherwise the encoded-side array
          // outputBytes.
          if (input == null) {
            if (inputFileName.length() > 0) {
              input = new NumberedFileInputStream(inputFileName);
            } else {
              input = new ByteArrayInputStream(outputBytes);
            }
            closeInput = true;
          }
          // Uuencode must read its header before the output is chosen, because the decoded name
          // can become the output file.
          if (format == 0) {
            // read the file name
            fileName = readHeader();
          }
          // Decode target order: outputFileName, then the name from the uuencode header, then
          // memory. Bytes decoded into memory end up in inputBytes.
          if (output == null) {
            if (outputFileName.length() > 0) {
              openOutputFile(outputFileName);
              usingFile = true;
            } else if ((format == 0) && (fileName.length() > 0)) {
              openOutputFile(fileName);
              usingFile = true;
            } else {
              output = new ByteArrayOutputStream();
            }
            closeOutput = true;
          }
          // available() fixes the 100% mark. A stream that throws here raises error event 20
          // through fireError, and the run continues without progress.
          if (progressStep != 0) {
            try {
              totalAvailable = input.available();
            } catch (Exception ioe) {
              fireError(20,
                  "The specified stream does not support Available().");
              totalAvailable = 0;
            }
          }
          switch (format) {
            case 0: // uuencode
              decodeUuencode();
              break;
            case 1: // base64
              decodeBase64();
              break;
            case 2: // quoted-printable
              decodeQuotedPrintable();
              break;
            case 3: // URL
              decodeUrl();
              break;
            case 4: // ISO-2022-JP
              decodeIso2022Jp();
              break;
            case 5: // yEnc
              decodeYenc();
              break;
            case 8: // hex
              decodeHex();
              break;
            case 9: // XML
              decodeXml();
              break;
            case 12: // UTF-7
              decodeModifiedUtf7(null);
              break;
            case 13: // base32
              decodeBase32();
              break;
            case 14: // base64url
              decodeBase64Url();
              break;
            // The digest codes 6, 7 and 10 have no decode, so they land here with code 19.
            default:
              throw new DecodeException(19,
                  "The current format does not support decoding.");
          }
          // A numbered file input reports how many files it read.
          if (input instanceof NumberedFileInputStream) {
            resultCount = ((NumberedFileInputStream) input).getFileCounter();
          }
          if (output instanceof ByteArrayOutputStream) {
            inputBytes = ((ByteArrayOutputStream) output).toByteArray();
          }
          break;
        case 2: // encode
          // Encode source order: the file named by outputFileName if it exists, otherwise the
          // raw-side array inputBytes. An empty name does not denote an existing file, so memory
          // is used then.
          if (input == null) {
            File f = new File(outputFileName);
            if (f.exists()) {
              try {
                input = new BufferedInputStream(new FileInputStream(
                    outputFileName));
              } catch (FileNotFoundException fnf) {
                throw new DecodeException(4, "Cannot open file \""
                    + outputFileName + "\".");
              }
            } else {
              input = new ByteArrayInputStream(inputBytes);
            }
            closeInput = true;
          }
          // Encode target: a split file sink named by inputFileName, otherwise memory. The memory
          // result is stored in outputBytes.
          if (output == null) {
            if (inputFileName.length() > 0) {
              resultCount = 0;
              openFileSink(inputFileName);
              usingFile = true;
            } else {
              output = new ByteArrayOutputStream();
            }
            closeOutput = true;
          }
          if (progressStep != 0) {
            try {
              totalAvailable = input.available();
            } catch (Exception ioe) {
              fireError(20,
                  "The specified stream does not support Available().");
              totalAvailable = 0;
            }
          }
          switch (format) {
            case 0: // uuencode
              // Uuencode needs a header name. With file output it defaults to inputFileName;
              // otherwise a missing name is error 7.
              if (usingFile && (fileName.length() == 0)) {
                fileName = inputFileName;
              } else if (!usingFile && (fileName.length() == 0)) {
                throw new DecodeException(7,
                    "No FileName is provided.");
              }
              encodeUuencode();
              break;
            case 1: // base64
              encodeBase64();
              break;
            case 2: // quoted-printable
              encodeQuotedPrintable();
              break;
            case 3: // URL
              encodeUrl();
              break;
            case 4: // ISO-2022-JP
              encodeIso2022Jp();
              break;
            case 5: // yEnc
              encodeYenc();
              break;
            case 6:
              digest("MD5");
              break;
            case 7:
              digest("SHA1");
              break;
            case 8: // hex
              encodeHex();
              break;
            case 9: // XML
              encodeXml();
              break;
            case 10: // HMAC
              computeHmac();
              break;
            case 12: // UTF-7
              encodeModifiedUtf7(null);
              break;
            case 13: // base32
              encodeBase32();
              break;
            case 14: // base64url
              encodeBase64Url();
              break;
            // Unknown encode codes write nothing and report no error.
            default:
              break;
          }
          if (output instanceof SplitFileOutputStream) {
            resultCount = ((SplitFileOutputStream) output).getFileCount();
          }
          if (output instanceof ByteArrayOutputStream) {
            outputBytes = ((ByteArrayOutputStream) output).toByteArray();
          }
          break;
        default:
          break;
      }
      // Only streams that execute opened are flushed; preset streams are left to the caller.
      if (closeOutput && (output != null)) {
        output.flush();
      }
    } catch (IOException ioe) {
      // IO failures from any codec are wrapped here. Other exceptions pass through unchanged, but
      // the finally block still closes owned streams and frees the busy flag.
      throw new DecodeException(ioe);
    } finally {
      // Also resets usingFile, so the next uuencode encode falls back to inputFileName only when
      // it again writes to a file.
      closeStreams();
      activeMode = 0;
      usingFile = false;
    }
  }

  // </c:execute_int>
  // <c:reportProgress>
  private void reportProgress() throws DecodeException {
    // Silent when progress handling is off, the step is 0 or the input size was unknown. It relies
    // on available() falling as input is consumed.
    if (handleProgress && (progressStep != 0) && (totalAvailable != 0)) {
      try {
        // Example: totalAvailable 1000, available 250, step 1 and count 1 give 75%. The loop fires
        // callbacks for 1 through 75 and leaves progressCount at 76.
        int curProgress = (totalAvailable - input.available()) * 100
            / totalAvailable;
        while (curProgress >= progressStep * progressCount) {
          notifyProgress(progressStep * progressCount);
          ++progressCount;
        }
      } catch (IOException ioe) {
        // A failure of available() partway through a run ends the run with code 5.
        throw new DecodeException(5,
            "Cannot read from input stream.");
      }
    }
  }

  // </c:reportProgress>
  // <c:initTables>
  void initTables() {
    // Fills the alphabets and decode tables one entry at a time. Each decode entry is the index of
    // its character in the matching alphabet, so changing an alphabet means changing its inverse
    // entries too.
    base64Alphabet[0] = 'A';
    base64Alphabet[1] = 'B';
    base64Alphabet[2] = 'C';
    base64Alphabet[3] = 'D';
    base64Alphabet[4] = 'E';
    base64Alphabet[5] = 'F';
    base64Alphabet[6] = 'G';
    base64Alphabet[7] = 'H';
    base64Alphabet[8] = 'I';
    base64Alphabet[9] = 'J';
    base64Alphabet[10] = 'K';
    base64Alphabet[11] = 'L';
    base64Alphabet[12] = 'M';
    base64Alphabet[13] = 'N';
    base64Alphabet[14] = 'O';
    base64Alphabet[15] = 'P';
    base64Alphabet[16] = 'Q';
    base64Alphabet[17] = 'R';
    base64Alphabet[18] = 'S';
    base64Alphabet[19] = 'T';
    base64Alphabet[20] = 'U';
    base64Alphabet[21] = 'V';
    base64Alphabet[22] = 'W';
    base64Alphabet[23] = 'X';
    base64Alphabet[24] = 'Y';
    base64Alphabet[25] = 'Z';
    base64Alphabet[26] = 'a';
    base64Alphabet[27] = 'b';
    base64Alphabet[28] = 'c';
    base64Alphabet[29] = 'd';
    base64Alphabet[30] = 'e';
    base64Alphabet[31] = 'f';
    base64Alphabet[32] = 'g';
    base64Alphabet[33] = 'h';
    base64Alphabet[34] = 'i';
    base64Alphabet[35] = 'j';
    base64Alphabet[36] = 'k';
    base64Alphabet[37] = 'l';
    base64Alphabet[38] = 'm';
    base64Alphabet[39] = 'n';
    base64Alphabet[40] = 'o';
    base64Alphabet[41] = 'p';
    base64Alphabet[42] = 'q';
    base64Alphabet[43] = 'r';
    base64Alphabet[44] = 's';
    base64Alphabet[45] = 't';
    base64Alphabet[46] = 'u';
    base64Alphabet[47] = 'v';
    base64Alphabet[48] = 'w';
    base64Alphabet[49] = 'x';
    base64Alphabet[50] = 'y';
    base64Alphabet[51] = 'z';
    base64Alphabet[52] = '0';
    base64Alphabet[53] = '1';
    base64Alphabet[54] = '2';
    base64Alphabet[55] = '3';
    base64Alphabet[56] = '4';
    base64Alphabet[57] = '5';
    base64Alphabet[58] = '6';
    base64Alphabet[59] = '7';
    base64Alphabet[60] = '8';
    base64Alphabet[61] = '9';
    base64Alphabet[62] = '+';
    base64Alphabet[63] = '/';
    // Codes with no base64 meaning hold -1. Only the letters, the digits, the two symbol entries
    // and the padding entry get other values.
    base64DecodeTable[0] = (byte) -1;
    base64DecodeTable[1] = (byte) -1;
    base64DecodeTable[2] = (byte) -1;
    base64DecodeTable[3] = (byte) -1;
    base64DecodeTable[4] = (byte) -1;
    base64DecodeTable[5] = (byte) -1;
    base64DecodeTable[6] = (byte) -1;
    base64DecodeTable[7] = (byte) -1;
    base64DecodeTable[8] = (byte) -1;
    base64DecodeTable[9] = (byte) -1;
    base64DecodeTable[10] = (byte) -1;
    base64DecodeTable[11] = (byte) -1;
    base64DecodeTable[12] = (byte) -1;
    base64DecodeTable[13] = (byte) -1;
    base64DecodeTable[14] = (byte) -1;
    base64DecodeTable[15] = (byte) -1;
    base64DecodeTable[16] = (byte) -1;
    base64DecodeTable[17] = (byte) -1;
    base64DecodeTable[18] = (byte) -1;
    base64DecodeTable[19] = (byte) -1;
    base64DecodeTable[20] = (byte) -1;
    base64DecodeTable[21] = (byte) -1;
    base64DecodeTable[22] = (byte) -1;
    base64DecodeTable[23] = (byte) -1;
    base64DecodeTable[24] = (byte) -1;
    base64DecodeTable[25] = (byte) -1;
    base64DecodeTable[26] = (byte) -1;
    base64DecodeTable[27] = (byte) -1;
    base64DecodeTable[28] = (byte) -1;
    base64DecodeTable[29] = (byte) -1;
    base64DecodeTable[30] = (byte) -1;
    base64DecodeTable[31] = (byte) -1;
    base64DecodeTable[32] = (byte) -1;
    base64DecodeTable[33] = (byte) -1;
    base64DecodeTable[34] = (byte) -1;
    base64DecodeTable[35] = (byte) -1;
    base64DecodeTable[36] = (byte) -1;
    base64DecodeTable[37] = (byte) -1;
    base64DecodeTable[38] = (byte) -1;
    base64DecodeTable[39] = (byte) -1;
    base64DecodeTable[40] = (byte) -1;
    base64DecodeTable[41] = (byte) -1;
    base64DecodeTable[42] = (byte) -1;
    base64DecodeTable[43] = (byte) 62;
    base64DecodeTable[44] = (byte) -1;
    base64DecodeTable[45] = (byte) -1;
    base64DecodeTable[46] = (byte) -1;
    base64DecodeTable[47] = (byte) 63;
    base64DecodeTable[48] = (byte) 52;
    base64DecodeTable[49] = (byte) 53;
    base64DecodeTable[50] = (byte) 54;
    base64DecodeTable[51] = (byte) 55;
    base64DecodeTable[52] = (byte) 56;
    base64DecodeTable[53] = (byte) 57;
    base64DecodeTable[54] = (byte) 58;
    base64DecodeTable[55] = (byte) 59;
    base64DecodeTable[56] = (byte) 60;
    base64DecodeTable[57] = (byte) 61;
    base64DecodeTable[58] = (byte) -1;
    base64DecodeTable[59] = (byte) -1;
    base64DecodeTable[60] = (byte) -1;
    // Padding marker that decodeBase64Stream checks in the last two places of a group.
    base64DecodeTable[61] = (byte) 99;
    base64DecodeTable[62] = (byte) -1;
    base64DecodeTable[63] = (byte) -1;
    base64DecodeTable[64] = (byte) -1;
    base64DecodeTable[65] = (byte) 0;
    base64DecodeTable[66] = (byte) 1;
    base64DecodeTable[67] = (byte) 2;
    base64DecodeTable[68] = (byte) 3;
    base64DecodeTable[69] = (byte) 4;
    base64DecodeTable[70] = (byte) 5;
    base64DecodeTable[71] = (byte) 6;
    base64DecodeTable[72] = (byte) 7;
    base64DecodeTable[73] = (byte) 8;
    base64DecodeTable[74] = (byte) 9;
    base64DecodeTable[75] = (byte) 10;
    base64DecodeTable[76] = (byte) 11;
    base64DecodeTable[77] = (byte) 12;
    base64DecodeTable[78] = (byte) 13;
    base64DecodeTable[79] = (byte) 14;
    base64DecodeTable[80] = (byte) 15;
    base64DecodeTable[81] = (byte) 16;
    base64DecodeTable[82] = (byte) 17;
    base64DecodeTable[83] = (byte) 18;
    base64DecodeTable[84] = (byte) 19;
    base64DecodeTable[85] = (byte) 20;
    base64DecodeTable[86] = (byte) 21;
    base64DecodeTable[87] = (byte) 22;
    base64DecodeTable[88] = (byte) 23;
    base64DecodeTable[89] = (byte) 24;
    base64DecodeTable[90] = (byte) 25;
    base64DecodeTable[91] = (byte) -1;
    base64DecodeTable[92] = (byte) -1;
    base64DecodeTable[93] = (byte) -1;
    base64DecodeTable[94] = (byte) -1;
    base64DecodeTable[95] = (byte) -1;
    base64DecodeTable[96] = (byte) -1;
    base64DecodeTable[97] = (byte) 26;
    base64DecodeTable[98] = (byte) 27;
    base64DecodeTable[99] = (byte) 28;
    base64DecodeTable[100] = (byte) 29;
    base64DecodeTable[101] = (byte) 30;
    base64DecodeTable[102] = (byte) 31;
    base64DecodeTable[103] = (byte) 32;
    base64DecodeTable[104] = (byte) 33;
    base64DecodeTable[105] = (byte) 34;
    base64DecodeTable[106] = (byte) 35;
    base64DecodeTable[107] = (byte) 36;
    base64DecodeTable[108] = (byte) 37;
    base64DecodeTable[109] = (byte) 38;
    base64DecodeTable[110] = (byte) 39;
    base64DecodeTable[111] = (byte) 40;
    base64DecodeTable[112] = (byte) 41;
    base64DecodeTable[113] = (byte) 42;
    base64DecodeTable[114] = (byte) 43;
    base64DecodeTable[115] = (byte) 44;
    base64DecodeTable[116] = (byte) 45;
    base64DecodeTable[117] = (byte) 46;
    base64DecodeTable[118] = (byte) 47;
    base64DecodeTable[119] = (byte) 48;
    base64DecodeTable[120] = (byte) 49;
    base64DecodeTable[121] = (byte) 50;
    base64DecodeTable[122] = (byte) 51;
    // The standard base32 alphabet fills entries 0..31.
    base32Alphabet[0] = 'A';
    base32Alphabet[1] = 'B';
    base32Alphabet[2] = 'C';
    base32Alphabet[3] = 'D';
    base32Alphabet[4] = 'E';
    base32Alphabet[5] = 'F';
    base32Alphabet[6] = 'G';
    base32Alphabet[7] = 'H';
    base32Alphabet[8] = 'I';
    base32Alphabet[9] = 'J';
    base32Alphabet[10] = 'K';
    base32Alphabet[11] = 'L';
    base32Alphabet[12] = 'M';
    base32Alphabet[13] = 'N';
    base32Alphabet[14] = 'O';
    base32Alphabet[15] = 'P';
    base32Alphabet[16] = 'Q';
    base32Alphabet[17] = 'R';
    base32Alphabet[18] = 'S';
    base32Alphabet[19] = 'T';
    base32Alphabet[20] = 'U';
    base32Alphabet[21] = 'V';
    base32Alphabet[22] = 'W';
    base32Alphabet[23] = 'X';
    base32Alphabet[24] = 'Y';
    base32Alphabet[25] = 'Z';
    base32Alphabet[26] = '2';
    base32Alphabet[27] = '3';
    base32Alphabet[28] = '4';
    base32Alphabet[29] = '5';
    base32Alphabet[30] = '6';
    base32Alphabet[31] = '7';
    // extended hex alphabet
    base32Alphabet[32] = '0';
    base32Alphabet[33] = '1';
    base32Alphabet[34] = '2';
    base32Alphabet[35] = '3';
    base32Alphabet[36] = '4';
    base32Alphabet[37] = '5';
    base32Alphabet[38] = '6';
    base32Alphabet[39] = '7';
    base32Alphabet[40] = '8';
    base32Alphabet[41] = '9';
    base32Alphabet[42] = 'A';
    base32Alphabet[43] = 'B';
    base32Alphabet[44] = 'C';
    base32Alphabet[45] = 'D';
    base32Alphabet[46] = 'E';
    base32Alphabet[47] = 'F';
    base32Alphabet[48] = 'G';
    base32Alphabet[49] = 'H';
    base32Alphabet[50] = 'I';
    base32Alphabet[51] = 'J';
    base32Alphabet[52] = 'K';
    base32Alphabet[53] = 'L';
    base32Alphabet[54] = 'M';
    base32Alphabet[55] = 'N';
    base32Alphabet[56] = 'O';
    base32Alphabet[57] = 'P';
    base32Alphabet[58] = 'Q';
    base32Alphabet[59] = 'R';
    base32Alphabet[60] = 'S';
    base32Alphabet[61] = 'T';
    base32Alphabet[62] = 'U';
    base32Alphabet[63] = 'V';
    // decode table; entries from 128 on serve the extended hex alphabet
    base32DecodeTable[0] = (byte) -1;
    base32DecodeTable[1] = (byte) -1;
    base32DecodeTable[2] = (byte) -1;
    base32DecodeTable[3] = (byte) -1;
    base32DecodeTable[4] = (byte) -1;
    base32DecodeTable[5] = (byte) -1;
    base32DecodeTable[6] = (byte) -1;
    base32DecodeTable[7] = (byte) -1;
    base32DecodeTable[8] = (byte) -1;
    base32DecodeTable[9] = (byte) -1;
    base32DecodeTable[10] = (byte) -1;
    base32DecodeTable[11] = (byte) -1;
    base32DecodeTable[12] = (byte) -1;
    base32DecodeTable[13] = (byte) -1;
    base32DecodeTable[14] = (byte) -1;
    base32DecodeTable[15] = (byte) -1;
    base32DecodeTable[16] = (byte) -1;
    base32DecodeTable[17] = (byte) -1;
    base32DecodeTable[18] = (byte) -1;
    base32DecodeTable[19] = (byte) -1;
    base32DecodeTable[20] = (byte) -1;
    base32DecodeTable[21] = (byte) -1;
    base32DecodeTable[22] = (byte) -1;
    base32DecodeTable[23] = (byte) -1;
    base32DecodeTable[24] = (byte) -1;
    base32DecodeTable[25] = (byte) -1;
    base32DecodeTable[26] = (byte) -1;
    base32DecodeTable[27] = (byte) -1;
    base32DecodeTable[28] = (byte) -1;
    base32DecodeTable[29] = (byte) -1;
    base32DecodeTable[30] = (byte) -1;
    base32DecodeTable[31] = (byte) -1;
    base32DecodeTable[32] = (byte) -1;
    base32DecodeTable[33] = (byte) -1;
    base32DecodeTable[34] = (byte) -1;
    base32DecodeTable[35] = (byte) -1;
    base32DecodeTable[36] = (byte) -1;
    base32DecodeTable[37] = (byte) -1;
    base32DecodeTable[38] = (byte) -1;
    base32DecodeTable[39] = (byte) -1;
    base32DecodeTable[40] = (byte) -1;
    base32DecodeTable[41] = (byte) -1;
    base32DecodeTable[42] = (byte) -1;
    base32DecodeTable[43] = (byte) -1;
    base32DecodeTable[44] = (byte) -1;
    base32DecodeTable[45] = (byte) -1;
    base32DecodeTable[46] = (byte) -1;
    base32DecodeTable[47] = (byte) -1;
    base32DecodeTable[48] = (byte) -1;
    base32DecodeTable[49] = (byte) -1;
    // The digit characters of the standard alphabet decode to 26..31.
    base32DecodeTable[50] = (byte) 26;
    base32DecodeTable[51] = (byte) 27;
    base32DecodeTable[52] = (byte) 28;
    base32DecodeTable[53] = (byte) 29;
    base32DecodeTable[54] = (byte) 30;
    base32DecodeTable[55] = (byte) 31;
    base32DecodeTable[56] = (byte) -1;
    base32DecodeTable[57] = (byte) -1;
    base32DecodeTable[58] = (byte) -1;
    base32DecodeTable[59] = (byte) -1;
    base32DecodeTable[60] = (byte) -1;
    // Padding marker for the standard alphabet.
    base32DecodeTable[61] = (byte) 99;
    base32DecodeTable[62] = (byte) -1;
    base32DecodeTable[63] = (byte) -1;
    base32DecodeTable[64] = (byte) -1;
    base32DecodeTable[65] = (byte) 0;
    base32DecodeTable[66] = (byte) 1;
    base32DecodeTable[67] = (byte) 2;
    base32DecodeTable[68] = (byte) 3;
    base32DecodeTable[69] = (byte) 4;
    base32DecodeTable[70] = (byte) 5;
    base32DecodeTable[71] = (byte) 6;
    base32DecodeTable[72] = (byte) 7;
    base32DecodeTable[73] = (byte) 8;
    base32DecodeTable[74] = (byte) 9;
    base32DecodeTable[75] = (byte) 10;
    base32DecodeTable[76] = (byte) 11;
    base32DecodeTable[77] = (byte) 12;
    base32DecodeTable[78] = (byte) 13;
    base32DecodeTable[79] = (byte) 14;
    base32DecodeTable[80] = (byte) 15;
    base32DecodeTable[81] = (byte) 16;
    base32DecodeTable[82] = (byte) 17;
    base32DecodeTable[83] = (byte) 18;
    base32DecodeTable[84] = (byte) 19;
    base32DecodeTable[85] = (byte) 20;
    base32DecodeTable[86] = (byte) 21;
    base32DecodeTable[87] = (byte) 22;
    base32DecodeTable[88] = (byte) 23;
    base32DecodeTable[89] = (byte) 24;
    base32DecodeTable[90] = (byte) 25;
    base32DecodeTable[91] = (byte) -1;
    base32DecodeTable[92] = (byte) -1;
    base32DecodeTable[93] = (byte) -1;
    base32DecodeTable[94] = (byte) -1;
    base32DecodeTable[95] = (byte) -1;
    base32DecodeTable[96] = (byte) -1;
    base32DecodeTable[97] = (byte) -1;
    base32DecodeTable[98] = (byte) -1;
    base32DecodeTable[99] = (byte) -1;
    base32DecodeTable[100] = (byte) -1;
    base32DecodeTable[101] = (byte) -1;
    base32DecodeTable[102] = (byte) -1;
    base32DecodeTable[103] = (byte) -1;
    base32DecodeTable[104] = (byte) -1;
    base32DecodeTable[105] = (byte) -1;
    base32DecodeTable[106] = (byte) -1;
    base32DecodeTable[107] = (byte) -1;
    base32DecodeTable[108] = (byte) -1;
    base32DecodeTable[109] = (byte) -1;
    base32DecodeTable[110] = (byte) -1;
    base32DecodeTable[111] = (byte) -1;
    base32DecodeTable[112] = (byte) -1;
    base32DecodeTable[113] = (byte) -1;
    base32DecodeTable[114] = (byte) -1;
    base32DecodeTable[115] = (byte) -1;
    base32DecodeTable[116] = (byte) -1;
    base32DecodeTable[117] = (byte) -1;
    base32DecodeTable[118] = (byte) -1;
    base32DecodeTable[119] = (byte) -1;
    base32DecodeTable[120] = (byte) -1;
    base32DecodeTable[121] = (byte) -1;
    base32DecodeTable[122] = (byte) -1;
    base32DecodeTable[123] = (byte) -1;
    base32DecodeTable[124] = (byte) -1;
    base32DecodeTable[125] = (byte) -1;
    base32DecodeTable[126] = (byte) -1;
    base32DecodeTable[127] = (byte) -1;
    base32DecodeTable[128] = (byte) -1;
    base32DecodeTable[129] = (byte) -1;
    base32DecodeTable[130] = (byte) -1;
    base32DecodeTable[131] = (byte) -1;
    base32DecodeTable[132] = (byte) -1;
    base32DecodeTable[133] = (byte) -1;
    base32DecodeTable[134] = (byte) -1;
    base32DecodeTable[135] = (byte) -1;
    base32DecodeTable[136] = (byte) -1;
    base32DecodeTable[137] = (byte) -1;
    base32DecodeTable[138] = (byte) -1;
    base32DecodeTable[139] = (byte) -1;
    base32DecodeTable[140] = (byte) -1;
    base32DecodeTable[141] = (byte) -1;
    base32DecodeTable[142] = (byte) -1;
    base32DecodeTable[143] = (byte) -1;
    base32DecodeTable[144] = (byte) -1;
    base32DecodeTable[145] = (byte) -1;
    base32DecodeTable[146] = (byte) -1;
    base32DecodeTable[147] = (byte) -1;
    base32DecodeTable[148] = (byte) -1;
    base32DecodeTable[149] = (byte) -1;
    base32DecodeTable[150] = (byte) -1;
    base32DecodeTable[151] = (byte) -1;
    base32DecodeTable[152] = (byte) -1;
    base32DecodeTable[153] = (byte) -1;
    base32DecodeTable[154] = (byte) -1;
    base32DecodeTable[155] = (byte) -1;
    base32DecodeTable[156] = (byte) -1;
    base32DecodeTable[157] = (byte) -1;
    base32DecodeTable[158] = (byte) -1;
    base32DecodeTable[159] = (byte) -1;
    base32DecodeTable[160] = (byte) -1;
    base32DecodeTable[161] = (byte) -1;
    base32DecodeTable[162] = (byte) -1;
    base32DecodeTable[163] = (byte) -1;
    base32DecodeTable[164] = (byte) -1;
    base32DecodeTable[165] = (byte) -1;
    base32DecodeTable[166] = (byte) -1;
    base32DecodeTable[167] = (byte) -1;
    base32DecodeTable[168] = (byte) -1;
    base32DecodeTable[169] = (byte) -1;
    base32DecodeTable[170] = (byte) -1;
    base32DecodeTable[171] = (byte) -1;
    base32DecodeTable[172] = (byte) -1;
    base32DecodeTable[173] = (byte) -1;
    base32DecodeTable[174] = (byte) -1;
    base32DecodeTable[175] = (byte) -1;
    // Extended hex half: each entry sits at 128 plus a character code. Digits give 0..9, and the
    // letters continue from 10.
    base32DecodeTable[176] = (byte) 0;
    base32DecodeTable[177] = (byte) 1;
    base32DecodeTable[178] = (byte) 2;
    base32DecodeTable[179] = (byte) 3;
    base32DecodeTable[180] = (byte) 4;
    base32DecodeTable[181] = (byte) 5;
    base32DecodeTable[182] = (byte) 6;
    base32DecodeTable[183] = (byte) 7;
    base32DecodeTable[184] = (byte) 8;
    base32DecodeTable[185] = (byte) 9;
    base32DecodeTable[186] = (byte) -1;
    base32DecodeTable[187] = (byte) -1;
    base32DecodeTable[188] = (byte) -1;
    // Padding marker for the extended hex alphabet.
    base32DecodeTable[189] = (byte) 99;
    base32DecodeTable[190] = (byte) -1;
    base32DecodeTable[191] = (byte) -1;
    base32DecodeTable[192] = (byte) -1;
    base32DecodeTable[193] = (byte) 10;
    base32DecodeTable[194] = (byte) 11;
    base32DecodeTable[195] = (byte) 12;
    base32DecodeTable[196] = (byte) 13;
    base32DecodeTable[197] = (byte) 14;
    base32DecodeTable[198] = (byte) 15;
    base32DecodeTable[199] = (byte) 16;
    base32DecodeTable[200] = (byte) 17;
    base32DecodeTable[201] = (byte) 18;
    base32DecodeTable[202] = (byte) 19;
    base32DecodeTable[203] = (byte) 20;
    base32DecodeTable[204] = (byte) 21;
    base32DecodeTable[205] = (byte) 22;
    base32DecodeTable[206] = (byte) 23;
    base32DecodeTable[207] = (byte) 24;
    base32DecodeTable[208] = (byte) 25;
    base32DecodeTable[209] = (byte) 26;
    base32DecodeTable[210] = (byte) 27;
    base32DecodeTable[211] = (byte) 28;
    base32DecodeTable[212] = (byte) 29;
    base32DecodeTable[213] = (byte) 30;
    base32DecodeTable[214] = (byte) 31;
    base32DecodeTable[215] = (byte) -1;
    base32DecodeTable[216] = (byte) -1;
    base32DecodeTable[217] = (byte) -1;
    base32DecodeTable[218] = (byte) -1;
    base32DecodeTable[219] = (byte) -1;
    base32DecodeTable[220] = (byte) -1;
    base32DecodeTable[221] = (byte) -1;
    base32DecodeTable[222] = (byte) -1;
    base32DecodeTable[223] = (byte) -1;
    base32DecodeTable[224] = (byte) -1;
    base32DecodeTable[225] = (byte) -1;
    base32DecodeTable[226] = (byte) -1;
    base32DecodeTable[227] = (byte) -1;
    base32DecodeTable[228] = (byte) -1;
    base32DecodeTable[229] = (byte) -1;
    base32DecodeTable[230] = (byte) -1;
    base32DecodeTable[231] = (byte) -1;
    base32DecodeTable[232] = (byte) -1;
    base32DecodeTable[233] = (byte) -1;
    base32DecodeTable[234] = (byte) -1;
    base32DecodeTable[235] = (byte) -1;
    base32DecodeTable[236] = (byte) -1;
    base32DecodeTable[237] = (byte) -1;
    base32DecodeTable[238] = (byte) -1;
    base32DecodeTable[239] = (byte) -1;
    base32DecodeTable[240] = (byte) -1;
    base32DecodeTable[241] = (byte) -1;
    base32DecodeTable[242] = (byte) -1;
    base32DecodeTable[243] = (byte) -1;
    base32DecodeTable[244] = (byte) -1;
    base32DecodeTable[245] = (byte) -1;
    base32DecodeTable[246] = (byte) -1;
    base32DecodeTable[247] = (byte) -1;
    base32DecodeTable[248] = (byte) -1;
    base32DecodeTable[249] = (byte) -1;
    base32DecodeTable[250] = (byte) -1;
    base32DecodeTable[251] = (byte) -1;
    base32DecodeTable[252] = (byte) -1;
    base32DecodeTable[253] = (byte) -1;
    base32DecodeTable[254] = (byte) -1;
    base32DecodeTable[255] = (byte) -1;
  }

  // </c:initTables>
  // <c:isBase64LineBreak>
  public boolean isBase64LineBreak() {
    return base64LineBreak;
  }

  // </c:isBase64LineBreak>
  // <c:setBase64LineBreak_boolean>
  public void setBase64LineBreak(boolean v) {
    base64LineBreak = v;
  }

  // </c:setBase64LineBreak_boolean>
  private boolean base64LineBreak = true;

  // <c:encodeBase64Url>
  void encodeBase64Url() throws IOException {
    // Base64url output has no padding and, because encodeBase64Stream ignores line breaks for
    // base64url, no CRLFs regardless of base64LineBreak.
    encodeBase64Stream(input, output, base64LineBreak, false, true);
  }

  // </c:encodeBase64Url>
  // <c:encodeBase64>
  void encodeBase64() throws IOException {
    // Standard base64 with padding. Lines break at lineLength when base64LineBreak is set.
    encodeBase64Stream(input, output, base64LineBreak, true, false);
  }

  // </c:encodeBase64>
  // <c:toBase64Char_int_boolean>
  private static char toBase64Char(int value, boolean base64Url) {
    // For base64url, values 62 and 63 become '-' and '_'. Every other value, and both of these
    // when base64Url is false, come from base64Alphabet.
    if (base64Url) {
      if (value == 62) {
        return '-';
      }
      if (value == 63) {
        return '_';
      }
    }
    return base64Alphabet[value];
  }

  // </c:toBase64Char_int_boolean>
  // <c:encodeBase64Stream_InputStream_OutputStream_boolean_boolean_boolean>
  private void encodeBase64Stream(InputStream input, OutputStream output,
      boolean lineBreaks, boolean padding, boolean base64Url)
      throws IOException {
    int partLength = 0;
    // One group of up to three bytes per read. A read that returns fewer bytes is encoded as a
    // final, padded group.
    byte[] buffer = new byte[3];
    int read;
    do {
      read = input.read(buffer);
      // Progress is reported only when working on the run's own streams, not for internal
      // conversions such as a UTF-7 run.
      if ((input == this.input) && (output == this.output)) {
        reportProgress();
      }
      switch (read) {
        case -1:
          return;
        case 1:
          // One byte 0x4D gives values 19 and 16, which with padding is "TQ==". The shifts act on
          // the sign-extended byte, and the masks keep only the wanted bits.
          output.write(toBase64Char((buffer[0] >>> 2) & 63, base64Url));
          output.write(toBase64Char((buffer[0] << 4) & 48, base64Url));
          if (padding && !base64Url) {
            output.write('=');
            output.write('=');
          }
          break;
        case 2:
          output.write(toBase64Char((buffer[0] >>> 2) & 63, base64Url));
          output.write(toBase64Char((buffer[0] << 4 & 48)
              + (buffer[1] >>> 4 & 15), base64Url));
          output.write(toBase64Char((buffer[1] << 2 & 60), base64Url));
          if (padding && !base64Url) {
            output.write('=');
          }
          break;
        case 3:
          // Example: bytes 4D 61 6E give values 19, 22, 5 and 46, which is "TWFu".
          output.write(toBase64Char((buffer[0] >>> 2) & 63, base64Url));
          output.write(toBase64Char((buffer[0] << 4 & 48)
              + (buffer[1] >>> 4 & 15), base64Url));
          output.write(toBase64Char((buffer[1] << 2 & 60)
              + (buffer[2] >>> 6 & 3), base64Url));
          output.write(toBase64Char(buffer[2] & 63, base64Url));
          break;
      }
      // Every group adds four characters, a short final group included. The CRLF goes out only on
      // an exact match with lineLength.
      if (lineBreaks && !base64Url) {
        partLength += 4;
        if (partLength == lineLength) {
          output.write(cr);
          output.write(lf);
          partLength = 0;
        }
      }
    } while (read != -1);
  }

  // </c:encodeBase64Stream_InputStream_OutputStream_boolean_boolean_boolean>
  // <c:decodeBase64Url>
  void decodeBase64Url() throws IOException {
    decodeBase64Stream(input, output, true);
  }

  // </c:decodeBase64Url>
  // <c:decodeBase64>
  void decodeBase64() throws IOException {
    decodeBase64Stream(input, output, false);
  }

  // </c:decodeBase64>
  // <c:decodeBase64Stream_InputStream_OutputStream_boolean>
  private void decodeBase64Stream(InputStream input, OutputStream output,
      boolean base64Url) throws IOException {
    int b, partLength;
    byte[] chunk = new byte[4];
    int read, j;
    // Reads in 64 KiB blocks and pulls four accepted characters at a time into chunk, each already
    // converted to its 6-bit value.
    byte[] buffer = new byte[65536];
    int pos = 0;
    j = 0;
    read = 0;
    while (true) {
      pos = 0;
      while (pos < 4) {
        // Refills only when the block is used up; j then restarts at 0.
        if (j >= read) {
          j = 0;
          read = input.read(buffer);
        }
        // Progress is checked for every character, and only for the run's own streams.
        if ((input == this.input) && (output == this.output)) {
          reportProgress();
        }
        if (read > 0) {
          b = buffer[j++];
          // Negative bytes, codes of 128 or more and table entries of -1 are not base64
          // characters.
          if ((b < 0) || (b >= base64DecodeTableSize) || (base64DecodeTable[b] < 0)) {
            // Outside base64url, or for characters other than '-' and '_', whitespace is always
            // skipped, and anything else is an error only under requireBase64Chars. In base64url,
            // '-' and '_' take the values 62 and 63.
            if (!base64Url || ((b != 45) && (b != 95))) {
              if (isRequireBase64Chars() && (b != 13) && (b != 10)
                  && (b != ' ') && (b != '\t')) {
                throw new DecodeException(26,
                    "Invalid character in base64 data.");
              }
            } else if (b == 45) {
              chunk[pos++] = (byte) 62;
            } else {
              chunk[pos++] = (byte) 63;
            }
            // continue re-enters the inner loop without storing anything, so pos counts only
            // accepted characters.
            continue;
          } else {
            chunk[pos++] = base64DecodeTable[b];
          }
        } else {
          // End of input partway through a group. Base64url completes the group with padding
          // markers and decodes it; standard base64 drops it and returns.
          if (base64Url && (pos > 0)) {
            while (pos < 4) {
              chunk[pos++] = (byte) 99;
            }
            break;
          } else {
            return;
          }
        }
      }
      // 99 marks padding
      partLength = (chunk[3] != 99) ? (3) : ((chunk[2] != 99) ? (2) : 1);
      // A group yields 3 bytes, 2 when its last entry is padding, and 1 when its last two are. For
      // example, "TQ==" gives 19, 16, 99, 99, so partLength is 1 and (19<<2)|(16>>>4)=77, the
      // single byte 'M'.
      switch (partLength) {
        case 1:
          b = ((chunk[0] << 2) | (chunk[1] >>> 4)) & 0xff;
          output.write(b);
          break;
        case 2:
          b = ((chunk[0] << 2) | (chunk[1] >>> 4)) & 0xff;
          output.write(b);
          b = ((chunk[1] << 4) | (chunk[2] >>> 2)) & 0xff;
          output.write(b);
          break;
        case 3:
          b = ((chunk[0] << 2) | (chunk[1] >>> 4)) & 0xff;
          output.write(b);
          b = ((chunk[1] << 4) | (chunk[2] >>> 2)) & 0xff;
          output.write(b);
          b = ((chunk[2] << 6) | (chunk[3])) & 0xff;
          output.write(b);
          break;
      }
      // read is negative only after a base64url tail was padded, which ends decoding.
      if (read < 0) {
        break;
      }
    }
  }

  // </c:decodeBase64Stream_InputStream_OutputStream_boolean>
  // <c:encodeBase32>
  void encodeBase32() throws IOException {
    int offset;
    byte[] buffer = new byte[5];
    int read;
    // Adding 32 to every alphabet index switches to the extended hex half.
    offset = isExtendedHexBase32() ? 32 : 0;
    do {
      // Up to five bytes give eight characters; a shorter read is encoded as the last group and
      // padded to eight. For example, the byte 'f' (0x66) gives 12 and 24, which is "MY" plus six
      // '='.
      read = input.read(buffer);
      reportProgress();
      switch (read) {
        case 1:
          output.write(base32Alphabet[(buffer[0] >>> 3 & 31) + offset]);
          output.write(base32Alphabet[(buffer[0] << 2 & 28) + offset]);
          output.write('=');
          output.write('=');
          output.write('=');
          output.write('=');
          output.write('=');
          output.write('=');
          break;
        case 2:
          output.write(base32Alphabet[(buffer[0] >>> 3 & 31) + offset]);
          output.write(base32Alphabet[(buffer[0] << 2 & 28)
              + (buffer[1] >>> 6 & 3) + offset]);
          output.write(base32Alphabet[(buffer[1] >>> 1 & 31) + offset]);
          output.write(base32Alphabet[(buffer[1] << 4 & 16) + offset]);
          output.write('=');
          output.write('=');
          output.write('=');
          output.write('=');
          break;
        case 3:
          output.write(base32Alphabet[(buffer[0] >>> 3 & 31) + offset]);
          output.write(base32Alphabet[(buffer[0] << 2 & 28)
              + (buffer[1] >>> 6 & 3) + offset]);
          output.write(base32Alphabet[(buffer[1] >>> 1 & 31) + offset]);
          output.write(base32Alphabet[(buffer[1] << 4 & 16)
              + (buffer[2] >>> 4 & 15) + offset]);
          output.write(base32Alphabet[(buffer[2] << 1 & 30) + offset]);
          output.write('=');
          output.write('=');
          output.write('=');
          break;
        case 4:
          output.write(base32Alphabet[(buffer[0] >>> 3 & 31) + offset]);
          output.write(base32Alphabet[(buffer[0] << 2 & 28)
              + (buffer[1] >>> 6 & 3) + offset]);
          output.write(base32Alphabet[(buffer[1] >>> 1 & 31) + offset]);
          output.write(base32Alphabet[(buffer[1] << 4 & 16)
              + (buffer[2] >>> 4 & 15) + offset]);
          output.write(base32Alphabet[(buffer[2] << 1 & 30)
              + (buffer[3] >>> 7 & 1) + offset]);
          output.write(base32Alphabet[(buffer[3] >>> 2 & 31) + offset]);
          output.write(base32Alphabet[(buffer[3] << 3 & 24) + offset]);
          output.write('=');
          break;
        // A full five-byte group: 40 bits split into eight 5-bit values, with no padding.
        case 5:
          output.write(base32Alphabet[(buffer[0] >>> 3 & 31) + offset]);
          output.write(base32Alphabet[(buffer[0] << 2 & 28)
              + (buffer[1] >>> 6 & 3) + offset]);
          output.write(base32Alphabet[(buffer[1] >>> 1 & 31) + offset]);
          output.write(base32Alphabet[(buffer[1] << 4 & 16)
              + (buffer[2] >>> 4 & 15) + offset]);
          output.write(base32Alphabet[(buffer[2] << 1 & 30)
              + (buffer[3] >>> 7 & 1) + offset]);
          output.write(base32Alphabet[(buffer[3] >>> 2 & 31) + offset]);
          output.write(base32Alphabet[(buffer[3] << 3 & 24)
              + (buffer[4] >>> 5 & 7) + offset]);
          output.write(base32Alphabet[(buffer[4] & 31) + offset]);
          break;
      }
    } while (read != -1);
  }

  // </c:encodeBase32>
  // <c:decodeBase32>
  void decodeBase32() throws IOException {
    int b, partLength, offset;
    byte[] chunk = new byte[8];
    int read, j;
    byte[] buffer = new byte[65536];
    int pos = 0;
    b = 0;
    partLength = 0;
    // Adding 128 to each character code looks it up in the extended hex half of the table.
    offset = isExtendedHexBase32() ? 128 : 0;
    j = 0;
    read = 0;
    do {
      pos = 0;
      while (pos < 8) {
        if (j >= read) {
          read = input.read(buffer);
          j = 0;
        }
        reportProgress();
        // End of input returns at once, dropping any partly filled group.
        if (read <= 0) {
          return;
        }
        b = buffer[j++];
        // Characters outside the chosen alphabet are skipped silently. Lower-case letters fall in
        // this group, because their entries are -1.
        if ((b < 0) || (b >= base32DecodeTableSize >> 1)
            || (base32DecodeTable[b + offset] < 0)) {
          continue;
        } else {
          chunk[pos++] = base32DecodeTable[b + offset];
        }
      }
      // strip padding (marked as 99)
      partLength = 8;
      // Strips trailing padding markers. For example, "MY======" leaves partLength 2, and
      // (12<<3)|(24>>>2)=102 is the byte 'f'.
      while (chunk[partLength - 1] == 99) {
        --partLength;
      }
      // Unpadded lengths 2, 4, 5, 7 and 8 yield 1, 2, 3, 4 and 5 bytes. Groups of 1, 3 or 6
      // characters write nothing.
      switch (partLength) {
        case 2:
          b = ((chunk[0] << 3) | (chunk[1] >>> 2)) & 0xff;
          output.write(b);
          break;
        case 4:
          b = ((chunk[0] << 3) | (chunk[1] >>> 2)) & 0xff;
          output.write(b);
          b = ((chunk[1] << 6) | (chunk[2] << 1) | (chunk[3] >>> 4)) & 0xff;
          output.write(b);
          break;
        case 5:
          b = ((chunk[0] << 3) | (chunk[1] >>> 2)) & 0xff;
          output.write(b);
          b = ((chunk[1] << 6) | (chunk[2] << 1) | (chunk[3] >>> 4)) & 0xff;
          output.write(b);
          b = ((chunk[3] << 4) | (chunk[4] >>> 1)) & 0xff;
          output.write(b);
          break;
        case 7:
          b = ((chunk[0] << 3) | (chunk[1] >>> 2)) & 0xff;
          output.write(b);
          b = ((chunk[1] << 6) | (chunk[2] << 1) | (chunk[3] >>> 4)) & 0xff;
          output.write(b);
          b = ((chunk[3] << 4) | (chunk[4] >>> 1)) & 0xff;
          output.write(b);
          b = ((chunk[4] << 7) | (chunk[5] << 2) | (chunk[6] >> 3)) & 0xff;
          output.write(b);
          break;
        case 8:
          b = ((chunk[0] << 3) | (chunk[1] >>> 2)) & 0xff;
          output.write(b);
          b = ((chunk[1] << 6) | (chunk[2] << 1) | (chunk[3] >>> 4)) & 0xff;
          output.write(b);
          b = ((chunk[3] << 4) | (chunk[4] >>> 1)) & 0xff;
          output.write(b);
          b = ((chunk[4] << 7) | (chunk[5] << 2) | (chunk[6] >> 3)) & 0xff;
          output.write(b);
          b = ((chunk[6] << 5) | (chunk[7])) & 0xff;
          output.write(b);
          break;
      }
    } while (true);
  }

  // </c:decodeBase32>
  // <c:encodeUrl>
  void encodeUrl() throws IOException, DecodeException {
    char[] digits;
    // upperHex chooses the case of the escape digits.
    digits = upperHex ? upperHexDigits : lowerHexDigits;
    byte[] buf = new byte[4096];
    byte[] encrypt = new byte[3];
    encrypt[0] = (byte) '%';
    int read;
    do {
      read = input.read(buf, 0, buf.length);
      if (read > 0) {
        for (int i = 0; i < read; i++) {
          // The byte is sign-extended, so every byte from 0x80 up fails the range test and is
          // escaped; the nibble masks then give its proper digits. For example, 0xE9 becomes "%e9"
          // with lower-case digits. Codes 32..127 are looked up in printableAllowed at code minus
          // 32.
          int ch = buf[i];
          if ((ch >= 32) && (ch < 128) && printableAllowed[ch - 32]) {
            output.write(ch);
          } else {
            encrypt[1] = (byte) digits[((ch >> 4) & 0xf)];
            encrypt[2] = (byte) digits[(ch & 0xf)];
            output.write(encrypt, 0, 3);
          }
        }
        // Progress is reported once per block of up to 4096 bytes.
        reportProgress();
      }
    } while (read > 0);
  }

  // </c:encodeUrl>
  // <c:decodeUrl>
  void decodeUrl() throws IOException, DecodeException {
    int read, i, c;
    String temp;
    // Buffers the whole input before decoding, so memory use grows with the input.
    ByteBuilder buffer = new ByteBuilder();
    byte[] b = new byte[1000];
    do {
      read = input.read(b);
      if (read != -1) {
        reportProgress();
        buffer.appendRange(b, 0, read);
      }
    } while (read != -1);
    // Latin-1 maps each byte to one char, so write(c) below puts back the same byte values.
    temp = StringCodec.bytesToLatin1String(buffer.toByteArray());
    for (i = 0; i < temp.length(); i++) {
      c = temp.charAt(i);
      if (c == '%') {
        try {
          // Two characters after '%' are parsed as hex and become one byte. When fewer follow or
          // they do not parse, the '%' is written as it stands and scanning goes on after it. For
          // example, "a%41+b" decodes to "aA b".
          c = Integer.parseInt(temp.substring(i + 1, i + 3), 16);
          i += 2;
        } catch (Exception e) {
        }
      } else if (c == '+') {
        // '+' stands for a space, as in form data.
        c = ' ';
      }
      output.write(c);
    }
  };

  // </c:decodeUrl>
  // <c:encodeIso2022Jp>
  void encodeIso2022Jp() throws IOException, DecodeException {
    int read;
    ByteBuilder buffer = new ByteBuilder();
    byte[] b = new byte[1000];
    do {
      read = input.read(b);
      if (read != -1) {
        reportProgress();
        buffer.appendRange(b, 0, read);
      }
    } while (read != -1);
    // Reads the whole input as default-charset text and re-encodes it as ISO-2022-JP in a single
    // write.
    String s = StringCodec.newStringDefault(buffer.toByteArray());
    b = StringCodec.stringToBytesCharset(s, "ISO-2022-JP");
    output.write(b);
  };

  // </c:encodeIso2022Jp>
  // <c:decodeIso2022Jp>
  void decodeIso2022Jp() throws IOException, DecodeException {
    int read;
    ByteBuilder buffer = new ByteBuilder();
    byte[] b = new byte[1000];
    do {
      read = input.read(b);
      if (read != -1) {
        reportProgress();
        buffer.appendRange(b, 0, read);
      }
    } while (read != -1);
    // The reverse of the encode: ISO-2022-JP text goes out as default-charset bytes, again in one
    // write.
    String s = StringCodec.newStringWithCharset(buffer.toByteArray(),
        "ISO-2022-JP");
    b = StringCodec.stringToBytesDefault(s);
    output.write(b);
  }

  // </c:decodeIso2022Jp>
  // <c:encodeUuencode>
  void encodeUuencode() throws IOException, DecodeException {
    int B0, B1, B2, B3;
    int read;
    // The header uses fileMode and fileName; execute has already made sure fileName is not empty.
    String header = "begin " + fileMode + " " + fileName + "\r\n";
    output.write(StringCodec.stringToBytesDefault(header));
    byte[] buf = lineBuffer;
    while (true) {
      // Up to 45 input bytes per line, which gives 60 characters. The 63-byte buffer leaves room
      // for the two zero bytes past the data.
      read = input.read(buf, 0, 45);
      if (read == -1) {
        break;
      }
      reportProgress();
      // Zeroes the two bytes after the data, so a final group of one or two bytes reads zeros
      // rather than leftover data.
      buf[read] = buf[read + 1] = 0;
      int B = read;
      // The length character is the byte count plus 32, so 45 bytes give 'M'.
      currentLine[0] = (byte) (B + 32);
      linePos = 0;
      lineLen = 1;
      while (linePos < read) {
        B0 = buf[linePos];
        B1 = buf[linePos + 1];
        B2 = buf[linePos + 2];
        B3 = (B0 & 0xFF) >>> 2;
        // Each 6-bit value is written as the value plus 32, except 0, which becomes the backquote
        // (96) so lines hold no spaces. For example, "abc" gives 24, 22, 9, 35, written as "86)C".
        currentLine[lineLen++] = (byte) ((B3 == 0) ? 96 : 32 + B3);
        B3 = ((B0 & 3) << 4) | ((B1 & 0xFF) >>> 4);
        currentLine[lineLen++] = (byte) ((B3 == 0) ? 96 : 32 + B3);
        B3 = ((B1 & 0xF) << 2) | ((B2 & 0xFF) >>> 6);
        currentLine[lineLen++] = (byte) ((B3 == 0) ? 96 : 32 + B3);
        B3 = B2 & 0x3F;
        currentLine[lineLen++] = (byte) ((B3 == 0) ? 96 : 32 + B3);
        linePos += 3;
      }
      currentLine[lineLen++] = 13;
      currentLine[lineLen++] = 10;
      output.write(currentLine, 0, lineLen);
    }
    // A line whose length character is the backquote (zero bytes) ends the data; the end line
    // follows it.
    String tail = "`\r\nend\r\n";
    output.write(StringCodec.stringToBytesDefault(tail));
  }

  // </c:encodeUuencode>
  // <c:decodeUuencode>
  void decodeUuencode() throws IOException, DecodeException {
    int read, B0, B1, B2, B3, B;
    boolean eof = false;
    int minLineLength = 32767;
    try {
      // Relies on readHeader having left the first body line at the front of lineBuffer. Stops at
      // a line whose length character is the backquote.
      while (lineBuffer[0] != 96) {
        // Records the first line's length. A later, shorter line is taken as the last data line,
        // so the next empty read returns without another pass.
        B = lineBuffer[0] - 32;
        if (B < minLineLength) {
          if (minLineLength == 32767) {
            minLineLength = B;
          } else {
            eof = true;
          }
        }
        linePos = 1;
        lineLen = 0;
        // Decodes whole groups of four characters into three bytes each, then writes only B of
        // them. For example, "#86)C" has B = 3 and gives "abc".
        while (lineLen < B) {
          B0 = lineBuffer[linePos++];
          B0 = (B0 == 96) ? 0 : (B0 - 32);
          B1 = lineBuffer[linePos++];
          B1 = (B1 == 96) ? 0 : (B1 - 32);
          B2 = lineBuffer[linePos++];
          B2 = (B2 == 96) ? 0 : (B2 - 32);
          B3 = lineBuffer[linePos++];
          B3 = (B3 == 96) ? 0 : (B3 - 32);
          currentLine[lineLen++] = (byte) ((B0 << 2) + (B1 >>> 4));
          currentLine[lineLen++] = (byte) ((B1 << 4) + (B2 >>> 2));
          currentLine[lineLen++] = (byte) ((B2 << 6) + B3);
        }
        output.write(currentLine, 0, B);
        // Skips the LF or CRLF after the line; any other byte stays and begins the next line.
        if (lineBuffer[linePos] == 10) {
          ++linePos;
        } else if ((lineBuffer[linePos] == 13) && (lineBuffer[linePos + 1] == 10)) {
          linePos += 2;
        }
        // Moves the unconsumed tail to the front, then reads exactly the consumed count back into
        // the end, keeping the 63-byte window full.
        if (linePos < 63) {
          System.arraycopy(lineBuffer, linePos, lineBuffer, 0,
              63 - linePos);
        }
        read = input.read(lineBuffer, 63 - linePos, linePos);
        reportProgress();
        // The first empty read only sets eof, so bytes already buffered are still decoded; a
        // second empty read returns.
        if (read <= 0) {
          if (eof) {
            return;
          }
          eof = true;
        }
      }
    } catch (ArrayIndexOutOfBoundsException e) {
      // Lines that run past a buffer end are reported as protocol error 1.
      throw new DecodeException(1, "Protocol error.");
    }
  }

  // <c:isPrintable_int>
  private static boolean isPrintable(int c) {
    // Bytes written literally by quoted-printable: 32..126 except '=' (61), plus tab. CR and LF
    // are handled by the caller.
    return ((c >= 32) && (c <= 60)) || ((c >= 62) && (c <= 126))
        || (c == '\t');
  }

  // <c:foldQuotedPrintableLine>
  private void foldQuotedPrintableLine() throws IOException {
    // Flips to the other line buffer, which receives any overflow, then writes the current one out
    // with CRLF.
    bufferIndex = 1 - bufferIndex;
    byte[] newLine = lineBuffers[bufferIndex];
    byte[] oldLine = currentLine;
    int fromPos;
    // Soft break for a line over 76 characters. It breaks before an '=' found between position 73
    // and lineLen-3, so an escape is never split, and otherwise at 75. For example, 77 plain
    // characters break at 75: 2 move to the next line, and 75 plus '=' are written.
    if (lineLen > 76) {
      // find position to break the line:
      int pos;
      for (pos = 73; pos < lineLen - 2; ++pos) {
        if (oldLine[pos] == '=') {
          break;
        }
      }
      if (pos >= lineLen - 2) {
        pos = 75;
      }
      lineLen = lineLen - pos;
      System.arraycopy(oldLine, pos, newLine, 0, lineLen);
      fromPos = pos;
      // The soft break marker goes at pos, which is at most 75, so the written line stays within
      // 76 characters.
      oldLine[fromPos++] = '=';
    } else {
      // Hard break for a CRLF in the input: the whole line is written, and the next line starts
      // empty.
      fromPos = 0;
      if (lineLen > 0) {
        // trailing whitespace must be encoded
        fromPos = lineLen;
        lineLen = 0;
        int lastC = oldLine[fromPos - 1];
        // A final space or tab becomes "=20" or "=09". That adds two characters, at most 78 before
        // CRLF, which fits the 100-byte buffer.
        if ((lastC == ' ') || (lastC == '\t')) {
          oldLine[fromPos - 1] = '=';
          oldLine[fromPos++] = (byte) upperHexDigits[((lastC >> 4) & 0xf)];
          oldLine[fromPos++] = (byte) upperHexDigits[(lastC & 0xf)];
        }
      }
    }
    oldLine[fromPos++] = 13;
    oldLine[fromPos++] = 10;
    output.write(oldLine, 0, fromPos);
    currentLine = newLine;
  }

  // </c:foldQuotedPrintableLine>
  // <c:encodeQuotedPrintable>
  void encodeQuotedPrintable() throws IOException, DecodeException {
    int read;
    read = input.read();
    lineLen = 0;
    // lookAhead holds the byte read after a CR when it was not LF; 10 means nothing is held. The
    // sentinel cannot clash, because a 10 after CR is always consumed as a line break.
    int lookAhead = 10;
    while (read != -1) {
      // Only the CR LF pair is a line break. A lone CR is escaped as "=0D", and the held byte is
      // processed next.
      if (read == 13) {
        lookAhead = input.read();
        if (lookAhead == 10) {
          reportProgress();
          foldQuotedPrintableLine();
          read = input.read();
          reportProgress();
          lookAhead = 10;
          continue;
        }
      }
      if (isPrintable(read)) {
        currentLine[lineLen++] = (byte) read;
      } else {
        // use q-p:
        currentLine[lineLen++] = (byte) '=';
        currentLine[lineLen++] = (byte) upperHexDigits[((read >> 4) & 0xf)];
        currentLine[lineLen++] = (byte) upperHexDigits[(read & 0xf)];
      }
      // Folding after every character keeps lineLen at most 79, well inside the 100-byte line
      // buffers.
      if (lineLen > 76) {
        // line too long: print it and start a new one
        foldQuotedPrintableLine();
      }
      if (lookAhead == 10) {
        lookAhead = input.read();
      }
      reportProgress();
      read = lookAhead;
      lookAhead = 10;
    }
    // the rest of the line has to be output
    if (lineLen > 0) {
      // The final line is written without CRLF, and trailing whitespace on it stays literal.
      output.write(currentLine, 0, lineLen);
    }
  }

  // </c:encodeQuotedPrintable>
  // <c:decodeQuotedPrintable>
  void decodeQuotedPrintable() throws IOException, DecodeException {
    decodeQuotedPrintableBody(false);
  }

  // </c:decodeQuotedPrintable>
  // <c:decodeQuotedPrintableBody_boolean>
  void decodeQuotedPrintableBody(boolean multipart) throws IOException,
      DecodeException {
    int read;
    byte[] buf = new byte[2];
    // Reads byte by byte. An '=' starts either a soft line break or a two-digit escape; every
    // other byte is copied.
    while (true) {
      read = input.read();
      if (read == -1) {
        break;
      }
      reportProgress();
      if (read == '=') {
        int red = input.read();
        // An '=' as the very last byte is dropped.
        if (red == -1) {
          break;
        }
        reportProgress();
        // "==" followed by CRLF is an '=' whose escape continues after a soft break, so "==\r\n41"
        // still decodes to 0x41.
        if (red == '=') {
          int r = input.read(buf);
          reportProgress();
          try {
            if ((r != 2) || (buf[0] != 13) || (buf[1] != 10)) {
              throw new DecodeException(1, "Protocol error.");
            } else {
              red = input.read();
              if (red == -1) {
                throw new DecodeException(1, "Protocol error.");
              }
              reportProgress();
            }
          } catch (DecodeException de) {
            // In multipart mode, a protocol error here writes the bytes read so far literally and
            // continues. Other errors, and any error outside multipart mode, are rethrown.
            if (!multipart || (de.getErrorCode() != 1)) {
              throw de;
            }
            output.write(read);
            output.write(red);
            output.write(buf, 0, r);
            continue;
          }
        }
        buf[0] = (byte) red;
        red = input.read();
        if (red == -1) {
          throw new DecodeException(1, "Protocol error.");
        }
        buf[1] = (byte) red;
        reportProgress();
        // '=' followed by CRLF is a soft line break and produces nothing.
        if ((buf[0] == 13) && (buf[1] == 10)) {
          // it was a new line
          continue;
        }
        if ((((buf[0] >= '0') && (buf[0] <= '9'))
            || ((buf[0] >= 'A') && (buf[0] <= 'F')) || ((buf[0] >= 'a') && (buf[0] <= 'f')))
            && (((buf[1] >= '0') && (buf[1] <= '9'))
            || ((buf[1] >= 'A') && (buf[1] <= 'F')) || ((buf[1] >= 'a') && (buf[1] <= 'f')))) {
          // Subtracts 87 for lower-case letters, 55 for upper-case and 48 for digits. For example,
          // "=C3" gives (12<<4)|3 = 0xC3.
          byte rc = (byte) ((buf[0] - (buf[0] > 96 ? 87 : (buf[0] > 64 ? 55 : 48))) << 4);
          rc &= 240;
          rc |= (buf[1] - (buf[1] > 96 ? 87 : (buf[1] > 64 ? 55 : 48))) & 15;
          output.write(rc);
        } else if (multipart) {
          // In multipart mode an '=' with non-hex digits is kept literally; otherwise it is error
          // 1.
          output.write(StringCodec.stringToLatin1Bytes("="));
          output.write(buf);
        } else {
          throw new DecodeException(1, "Protocol error.");
        }
      } else {
        output.write(read);
      }
    }
  }

  // </c:decodeQuotedPrintableBody_boolean>
  // <c:digest_String>
  void digest(String algorithm) throws DecodeException {
    try {
      // Any failure, including an unknown algorithm name, is wrapped in a DecodeException.
      MessageDigest digest = MessageDigest.getInstance(algorithm);
      int read;
      byte[] buf = new byte[2048];
      while (true) {
        read = input.read(buf);
        if (read == -1) {
          break;
        }
        reportProgress();
        digest.update(buf, 0, read);
      }
      // Writes the raw digest bytes, not their hex form.
      output.write(digest.digest());
    } catch (Exception e) {
      throw new DecodeException(e);
    }
  }

  // </c:digest_String>
  // <c:setUpperHex_boolean>
  public void setUpperHex(boolean v) {
    upperHex = v;
  }

  // </c:setUpperHex_boolean>
  // <c:encodeHex>
  private void encodeHex() throws DecodeException {
    try {
      int read;
      byte[] buf = new byte[4096];
      // Twice the block size, since each byte becomes two characters.
      byte[] enc = new byte[buf.length * 2];
      do {
        read = input.read(buf, 0, buf.length);
        if (read > 0) {
          reportProgress();
          int len = encodeHexInto(buf, 0, enc, 0, read, upperHex);
          output.write(enc, 0, len);
        }
      } while (read > 0);
    } catch (Exception e) {
      throw new DecodeException(e);
    }
  }

  // </c:encodeHex>
  // <c:encodeHexBytes_byte_arr_boolean>
  /**
   * Encode bytes in HEX form
   *
   * @param bytes byte array to of bytes to encode
   * @param upper boolean parameter to encode in upper case
   * @return byte array with the result of encode operation.
   */
  public static byte[] encodeHexBytes(byte[] bytes, boolean upper) {
    // Encodes the whole array.
    return encodeHexBytes(bytes, 0, bytes.length, upper);
  }

  // </c:encodeHexBytes_byte_arr_boolean>
  // <c:encodeHexBytes_byte_arr_int_int_boolean>
  /**
   * Encode bytes in HEX form
   *
   * @param bytes byte array to of bytes to encode
   * @param offset offset in the table
   * @param length number of bytes to encode
   * @param upper boolean parameter to encode in upper case
   * @return byte array with the result of encode operation.
   */
  public static byte[] encodeHexBytes(byte[] bytes, int offset, int length,
      boolean upper) {
    // Clamps length to the bytes available after offset.
    if (offset + length > bytes.length) {
      length = bytes.length - offset;
    }
    byte[] enc = new byte[length * 2];
    encodeHexInto(bytes, offset, enc, 0, length, upper);
    return enc;
  }

  // </c:encodeHexBytes_byte_arr_int_int_boolean>
  // <c:encodeHexInto_byte_arr_int_byte_arr_int_int_boolean>
  /**
   * Encode bytes in HEX form
   *
   * @param input byte array to encode
   * @param offset offset in the table
   * @param out byte array to store the result of operation
   * @param outputOffset offset in the out table
   * @param length number of bytes to encode
   * @param upper boolean parameter to encode in upper case
   * @return Number of bytes in the output table.
   */
  public static int encodeHexInto(byte[] input, int offset, byte[] out,
      int outputOffset, int length, boolean upper) {
    if (offset + length > input.length) {
      length = input.length - offset;
    }
    // Also clamps to what fits in out, so the return value is the number of characters actually
    // written. For example, 3 bytes with 5 free slots encode only 2 bytes and return 4.
    if (outputOffset + length * 2 > out.length) {
      length = (out.length - outputOffset) / 2;
    }
    char[] digits;
    digits = upper ? upperHexDigits : lowerHexDigits;
    int ch;
    int index = outputOffset;
    int end = offset + length;
    while (offset < end) {
      ch = input[offset++];
      // The nibble masks undo sign extension: the byte 0xAB gives "ab" or "AB".
      out[index++] = (byte) digits[(ch >> 4) & 0xf];
      out[index++] = (byte) digits[ch & 0xf];
    }
    return length * 2;
  }

  // </c:encodeHexInto_byte_arr_int_byte_arr_int_int_boolean>
  // <c:decodeHex>
  private void decodeHex() throws DecodeException {
    // Passes itself so decodeHexStream can report progress.
    decodeHexStream(input, output, this);
  }

  // </c:decodeHex>
  // <c:decodeHexBytes_byte_arr_int_int>
  /**
   * Decode bytes from HEX form
   *
   * @param bytes byte array to decode
   * @param offset offset for bytes in the byte array
   * @param len length of bytes to decode
   * @return Decoded byte array
   */
  public static byte[] decodeHexBytes(byte[] bytes, int offset, int len) {
    // In-memory decode with no progress reporting; setHmacKey uses it for hex keys.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ByteArrayInputStream in = new ByteArrayInputStream(bytes, offset, len);
    try {
      decodeHexStream(in, out, null);
      return out.toByteArray();
    } finally {
      try {
        out.close();
      } catch (IOException ie) {
      }
    }
  }

  // </c:decodeHexBytes_byte_arr_int_int>
  // <c:decodeHexStream_InputStream_OutputStream_StreamPair>
  public static void decodeHexStream(InputStream input, OutputStream output,
      StreamPair pair) {
    try {
      byte[] buf = new byte[4096];
      byte[] dec = new byte[buf.length / 2];
      int read;
      do {
        read = input.read(buf);
        if (read > 0) {
          // Each read must deliver an even number of characters, or error 1 follows. The check
          // applies per read, not over the whole stream.
          if (read % 2 != 0) {
            throw new DecodeException(1, "Invalid HEX-encoded data.");
          }
          if (pair != null) {
            pair.reportProgress();
          }
          output.write(dec, 0, decodeHexInto(buf, 0, dec, 0, read));
        }
      } while (read > 0);
    } catch (Exception e) {
      // Every exception, the DecodeException above included, is wrapped in a new DecodeException.
      throw new DecodeException(e);
    }
  }

  // </c:decodeHexStream_InputStream_OutputStream_StreamPair>
  // <c:decodeHexInto_byte_arr_int_byte_arr_int_int>
  private static int decodeHexInto(byte[] bytes, int offset, byte[] out,
      int outputOffset, int len) {
    int ch;
    int index = 0;
    // Characters are not checked. Each pair goes through the same offsets as quoted-printable; for
    // example, "3f" gives 0x30 | 15 = 0x3F.
    for (int i = 0; i < len; i += 2) {
      ch = bytes[offset + i];
      out[outputOffset + index] = (byte) ((byte) (ch - (ch > 96 ? 87 : (ch > 64 ? 55
          : 48))) << 4 & 240);
      ch = bytes[offset + i + 1];
      out[outputOffset + index] |= (byte) (ch - (ch > 96 ? 87 : (ch > 64 ? 55
          : 48))) & 15;
      index++;
    }
    return index;
  }

  // </c:decodeHexInto_byte_arr_int_byte_arr_int_int>
  // <c:decodeHexByte_byte_arr_int>
  /**
   * Decode single HEX-encoded byte
   *
   * @param bytes array with byte representation of HEX-encoded byte
   * @param offset offset of HEX encoded byte in array.
   * @return decoded HEX byte.
   */
  public static byte decodeHexByte(byte[] bytes, int offset) {
    byte[] tmp = new byte[1];
    // Decodes the two characters at offset into one byte.
    decodeHexInto(bytes, offset, tmp, 0, 2);
    return tmp[0];
  }

  // </c:decodeHexByte_byte_arr_int>
  // <c:decodeXml>
  private void decodeXml() throws IOException, DecodeException {
    int read;
    ByteBuilder buffer = new ByteBuilder();
    byte[] b = new byte[1000];
    do {
      read = input.read(b);
      if (read != -1) {
        reportProgress();
        buffer.appendRange(b, 0, read);
      }
    } while (read != -1);
    // Reads the whole input as Latin-1 text and replaces each "&...;" reference with its
    // character.
    String temp = StringCodec.bytesToLatin1String(buffer.toByteArray());
    StringBuffer out = new StringBuffer();
    StringBuffer sb = new StringBuffer();
    boolean isEntity = false;
    for (int i = 0; i < temp.length(); i++) {
      char c = temp.charAt(i);
      if (isEntity) {
        if (c == ';') {
          String entity = sb.toString();
          // Numeric references may be hex (#x or #X) or decimal. Values above 0xFFFF become a
          // surrogate pair through Character.toChars. For example, "&#x41;&amp;" gives "A&".
          if (entity.startsWith("#x") || entity.startsWith("#X")) {
            out.append(Character.toChars(Integer.parseInt(entity
                .substring(2), 16)));
          } else if (entity.startsWith("#")) {
            out.append(Character.toChars(Integer.parseInt(entity
                .substring(1))));
          } else if (entity.equalsIgnoreCase("lt")) {
            out.append('<');
          } else if (entity.equalsIgnoreCase("gt")) {
            out.append('>');
          } else if (entity.equalsIgnoreCase("apos")) {
            out.append('\'');
          } else if (entity.equalsIgnoreCase("quot")) {
            out.append('"');
          } else if (entity.equalsIgnoreCase("amp")) {
            out.append('&');
          } else if (entity.equalsIgnoreCase("gt")) {
            out.append('>');
          }
          // Unknown names produce no output at all.
          sb.setLength(0);
          isEntity = false;
        } else {
          sb.append(c);
        }
      } else if (c == '&') {
        isEntity = true;
      } else {
        out.append(c);
      }
    }
    // Text after an '&' with no closing ';' is kept, without the '&'.
    if (sb.length() > 0) {
      out.append(sb.toString());
    }
    // Written through StringCodec.stringToBytes, a different conversion from the Latin-1 read
    // above.
    output.write(StringCodec.stringToBytes(out.toString()));
  }

  // </c:decodeXml>
  // <c:encodeXml>
  private void encodeXml() throws IOException, DecodeException {
    int read;
    ByteBuilder buffer = new ByteBuilder();
    byte[] b = new byte[1000];
    do {
      read = input.read(b);
      if (read != -1) {
        reportProgress();
        buffer.appendRange(b, 0, read);
      }
    } while (read != -1);
    // The whole input is converted by StringCodec.bytesToString; a null result writes nothing.
    String temp = StringCodec.bytesToString(buffer.toByteArray());
    if (temp != null) {
      StringBuffer out = new StringBuffer(temp.length());
      for (int i = 0; i < temp.length(); i++) {
        char c = temp.charAt(i);
        // Characters above 0x7F become numeric references, and a valid surrogate pair becomes one
        // reference to its code point. For example, U+00E9 gives "&#233;" and U+1F600 gives
        // "&#128512;".
        if (c > '\u007f') {
          if (c < '\u0100' || i >= temp.length() - 1) {
            out.append("&#" + (int) c + ";");
          } else {
            if (i < temp.length() - 1) {
              char c2 = temp.charAt(i + 1);
              if (Character.isSurrogatePair(c, c2)) {
                out.append("&#"
                    + Character.toCodePoint(c, c2) + ";");
                i++;
              } else {
                out.append("&#" + (int) c + ";");
              }
            }
          }
        } else {
          // Tab, LF and CR pass through. Other control characters reach the default branch and are
          // copied unchanged as well.
          if (c < 32) {
            if (c == 9 || c == 10 || c == 13) {
              out.append(c);
              continue;
            }
          }
          // The five markup characters are written as named entities.
          switch (c) {
            case '<':
              out.append("&lt;");
              break;
            case '>':
              out.append("&gt;");
              break;
            case '\'':
              out.append("&apos;");
              break;
            case '"':
              out.append("&quot;");
              break;
            case '&':
              out.append("&amp;");
              break;
            default:
              out.append(c);
          }
        }
      }
      output.write(StringCodec.stringToBytesDefault(out.toString()));
    }
  }

  // </c:encodeXml>
  // <c:decodeModifiedUtf7_String>
  String decodeModifiedUtf7(String str) throws IOException {
    byte[] st = {43, 45}; /* + - */
    if (modifiedUtf7) {
      st[0] = 38; /* & */
    }
    // With str null, it streams from input to output and returns an empty string. Otherwise it
    // decodes str and returns the text.
    boolean base64 = false;
    StringBuffer sb = new StringBuffer();
    ByteBuilder b64buffer = new ByteBuilder();
    ByteArrayOutputStream unicode = new ByteArrayOutputStream();
    InputStream in = input;
    boolean direct = true;
    if (str != null) {
      in = new ByteArrayInputStream(StringCodec.stringToBytesDefault(str));
      direct = false;
    }
    while (true) {
      if (direct) {
        reportProgress();
      }
      int b = in.read();
      if (b < 0) {
        return sb.toString();
      }
      // Only the low seven bits of each byte are used.
      b &= 127;
      if (!base64 && ((byte) b == st[0])) {
        b64buffer.reset();
        base64 = true;
      } else if (base64 && ((byte) b == st[1])) {
        // A shift character directly followed by '-' stands for the shift character itself, so
        // "+-" gives '+'.
        if (b64buffer.length() == 0) {
          if (direct) {
            output.write(st[0]);
            base64 = false;
          } else {
            sb.append((char) (st[0] & 0xff));
            base64 = false;
          }
          continue;
        }
        // Pads the run with '=' to a multiple of four so decodeBase64Stream decodes its tail.
        // requireBase64Chars applies to the run's characters.
        while (b64buffer.length() % 4 != 0) {
          b64buffer.appendInt(61);
        }
        InputStream in2 = new ByteArrayInputStream(
              b64buffer.toByteArray());
        unicode.reset();
        decodeBase64Stream(in2, unicode, false);
        byte[] cbuf = unicode.toByteArray();
        StringBuffer decodeBuf = new StringBuffer();
        // The decoded bytes are read in pairs as big-endian UTF-16 units. For example, "+AGE-"
        // gives bytes 00 61, the character 'a'.
        for (int i = 0; i < cbuf.length; i += 2) {
          char c = (char) ((cbuf[i] & 0xff) << 8 | cbuf[i + 1] & 0xff);
          decodeBuf.append(c);
        }
        // In stream mode the decoded text is written in the default charset.
        if (direct) {
          output.write(StringCodec.stringToBytesDefault(decodeBuf
            .toString()));
        } else {
          sb.append(decodeBuf.toString());
        }
        base64 = false;
      } else if (!base64) {
        if (direct) {
          output.write((byte) b);
        } else {
          sb.append((char) (b & 0xff));
        }
      } else {
        // Modified UTF-7 uses ',' where base64 uses '/'.
        if (modifiedUtf7 && b == ',') {
          b = '/';
        }
        b64buffer.appendInt(b);
      }
    }
  }

  // </c:decodeModifiedUtf7_String>
  // <c:encodeModifiedUtf7_String>
  String encodeModifiedUtf7(String str) throws IOException {
    int i;
    byte[] st = {43, 45}; /* + - */
    if (modifiedUtf7) {
      st[0] = 38; /* & */
    }
    ByteBuilder inputBuffer = new ByteBuilder();
    ByteBuilder buffer = new ByteBuilder();
    ByteBuilder b64buffer = new ByteBuilder();
    boolean direct = true;
    if (str == null) {
      byte[] b = new byte[1000];
      int read;
      do {
        read = input.read(b);
        if (read != -1) {
          reportProgress();
          inputBuffer.appendRange(b, 0, read);
        }
      } while (read != -1);
      // Stream mode first reads the whole input as text. With a str argument, the result is
      // returned instead of written.
      str = StringCodec.bytesToString(inputBuffer.toByteArray());
    } else {
      direct = false;
    }
    if (str == null) {
      return buffer.toString();
    }
    byte[] ch = new byte[2];
    for (i = 0; i < str.length(); i++) {
      // Each char is split into its high and low byte. Any char above 0xFF joins the pending
      // base64 run as two bytes.
      ch[0] = (byte) (str.charAt(i) >> 8);
      ch[1] = (byte) str.charAt(i);
      if (ch[0] != 0) {
        b64buffer.appendBytes(ch);
        continue;
      }
      // The shift character itself is written as the shift plus '-', after any pending run is
      // closed.
      if (ch[1] == st[0]) {
        if (direct) {
          output.write(flushUtf7Buffer(b64buffer, st));
          output.write(st);
        } else {
          buffer.appendBytes(flushUtf7Buffer(b64buffer, st));
          buffer.appendBytes(st);
        }
      } else if ((modifiedUtf7)
          && ((ch[1] >= 32) && (ch[1] <= 126))) {
        // Modified UTF-7 writes all printable ASCII directly.
        if (direct) {
          output.write(flushUtf7Buffer(b64buffer, st));
          output.write(ch[1]);
        } else {
          buffer.appendBytes(flushUtf7Buffer(b64buffer, st));
          buffer.appendInt((char) (ch[1] & 255));
        }
      } else if (!modifiedUtf7
          && (((ch[1] >= 39) && (ch[1] <= 41))
                  || ((ch[1] >= 44) && (ch[1] <= 58))
                  || (ch[1] == 63)
                  || ((ch[1] >= 65) && (ch[1] <= 90))
                  || ((ch[1] >= 97) && (ch[1] <= 122)))) {
        // Standard UTF-7 writes a fixed set of ASCII ranges directly; space, tab, CR and LF are
        // handled in the next branch.
        if (direct) {
          output.write(flushUtf7Buffer(b64buffer, st));
          output.write(ch[1]);
        } else {
          buffer.appendBytes(flushUtf7Buffer(b64buffer, st));
          buffer.appendInt((char) (ch[1] & 255));
        }
      } else if (!modifiedUtf7
          && ((ch[1] == 32) || (ch[1] == 9) || (ch[1] == 13) || (ch[1] == 10))) {
        if (direct) {
          output.write(flushUtf7Buffer(b64buffer, st));
          output.write(ch[1]);
        } else {
          buffer.appendBytes(flushUtf7Buffer(b64buffer, st));
          buffer.appendInt((char) (ch[1] & 255));
        }
      } else {
        // Everything else joins the base64 run, bytes 0x80..0xFF included (they are negative as
        // signed bytes). For example, "a€" gives "a+IKw-".
        b64buffer.appendBytes(ch);
      }
    }
    // Closes a run still open at the end of the text.
    if (direct) {
      output.write(flushUtf7Buffer(b64buffer, st));
    } else {
      buffer.appendBytes(flushUtf7Buffer(b64buffer, st));
    }
    return buffer.toString();
  }

  // </c:encodeModifiedUtf7_String>
  // <c:flushUtf7Buffer_ByteBuilder_byte_arr>
  private byte[] flushUtf7Buffer(ByteBuilder b, byte[] st) throws IOException {
    byte[] res;
    // A null or empty run gives no output, so a direct character is never preceded by an empty
    // shift.
    if ((b != null) && (b.length() > 0)) {
      InputStream in = new ByteArrayInputStream(b.toByteArray());
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      bo.write(st[0]);
      // Unpadded base64 without line breaks, between the shift character and '-'. In modified mode
      // '/' becomes ','. The run buffer is reset afterwards.
      encodeBase64Stream(in, bo, false, false, false);
      bo.write(st[1]);
      res = bo.toByteArray();
      if (modifiedUtf7) {
        for (int i = 0; i < res.length; i++) {
          if (res[i] == '/') {
            res[i] = ',';
          }
        }
      }
      b.reset();
    } else {
      res = emptyBytes;
    }
    return res;
  }

  // </c:flushUtf7Buffer_ByteBuilder_byte_arr>
  // <c:computeHmac>
  private void computeHmac() {
    try {
      int len;
      HmacFunction hmac = null;
      // Splits the name on '-'. SHA1, MD5 and RIPEMD160 accept an optional truncation in bits as
      // the second word. The SHA-224/256/384/512 forms must be exactly two words and accept no
      // truncation.
      String[] words = StringCodec.splitTokensTrim(hmacAlgorithm, "-", true);
      // index of the optional truncation length in bits
      int wordIndex = 2;
      if (StringCodec.equalsIgnoreCaseStr("SHA1", words[0])) {
        hmac = new HmacSha1(hmacKey);
        wordIndex = 1;
      } else if (StringCodec.equalsIgnoreCaseStr("MD5", words[0])) {
        hmac = new HmacMd5(hmacKey);
        wordIndex = 1;
      } else if (StringCodec.equalsIgnoreCaseStr("RIPEMD160", words[0])) {
        hmac = new HmacRipemd160(hmacKey);
        wordIndex = 1;
      } else if (StringCodec.equalsIgnoreCaseStr("SHA", words[0])
          && (words.length == 2)) {
        if (StringCodec.equalsIgnoreCaseStr("224", words[1])) {
          hmac = new HmacSha224(hmacKey);
        } else if (StringCodec.equalsIgnoreCaseStr("256", words[1])) {
          hmac = new HmacSha256(hmacKey);
        } else if (StringCodec.equalsIgnoreCaseStr("384", words[1])) {
          hmac = new HmacSha384(hmacKey);
        } else if (StringCodec.equalsIgnoreCaseStr("512", words[1])) {
          hmac = new HmacSha512(hmacKey);
        }
      } else {
        // Unknown names leave hmac null and fail below with code 19.
        wordIndex = 1;
      }
      if (hmac == null) {
        throw new DecodeException(19, "HMAC algorithm \"" + words[0]
            + "\" is not supported.");
      }
      byte[] digest = hmac.compute(input);
      len = digest.length;
      if (words.length > wordIndex) {
        // The truncation, given in bits, is converted to bytes and never lengthens the digest. For
        // example, SHA1-96 writes at most 12 bytes.
        len = Math.min(len, Integer.parseInt(words[wordIndex]) / 8);
      }
      output.write(digest, 0, len);
    } catch (Exception e) {
      // Every failure, including a non-numeric truncation word, becomes error 19 carrying the
      // cause's message.
      throw new DecodeException(19, DecodeException.messageOf(e));
    }
  }

  // </c:computeHmac>
  // <c:yencBeginLine_int_int_long_String>
  private String yencBeginLine(int currentPart, int lineLength, long size,
      String fileName) {
    // part= appears only for multi-part output (currentPart above 0) and name= only when a name is
    // set. The name comes last, so decodeYenc can take the rest of the line.
    StringBuffer sb = new StringBuffer("=ybegin");
    if (currentPart > 0) {
      sb.append(" part=" + currentPart);
    }
    sb.append(" line=" + lineLength);
    sb.append(" size=" + size);
    if (fileName.length() > 0) {
      sb.append(" name=" + fileName);
    }
    return sb.toString();
  }

  // </c:yencBeginLine_int_int_long_String>
  // <c:yencEndLine_long_Crc32Accumulator>
  private String yencEndLine(long size, Crc32Accumulator crc) {
    String s = "=yend size=" + size;
    // crc32 is added only when a whole-file CRC was computed.
    if (crc != null) {
      s += " crc32=" + StringCodec.longToHexFlag(crc.getValue(), 4, upperHex);
    }
    return s;
  }

  // </c:yencEndLine_long_Crc32Accumulator>
  // <c:yencPartLine_long_long>
  private String yencPartLine(long offset, long size) {
    // The byte range is 1-based and inclusive: offset 1000 with size 1000 gives begin=1001
    // end=2000.
    return "=ypart begin=" + (1 + offset) + " end=" + (offset + size);
  }

  // </c:yencPartLine_long_long>
  // <c:yencPartEndLine_long_long_Crc32Accumulator_Crc32Accumulator>
  private String yencPartEndLine(long partNumber, long size,
      Crc32Accumulator partCrc, Crc32Accumulator fileCrc) {
    // pcrc32 covers this part only; crc32 is added only when a whole-file CRC is passed.
    String s = "=yend size=" + size + " part=" + partNumber + " pcrc32="
        + StringCodec.longToHexFlag(partCrc.getValue(), 4, upperHex);
    if (fileCrc != null) {
      s += " crc32=" + StringCodec.longToHexFlag(fileCrc.getValue(), 4, upperHex);
    }
    return s;
  }

  // </c:yencPartEndLine_long_long_Crc32Accumulator_Crc32Accumulator>
  // <c:encodeYencBody_long_Crc32Accumulator_Crc32Accumulator>
  private void encodeYencBody(long length, Crc32Accumulator partCrc,
      Crc32Accumulator fileCrc) throws Exception {
    // One extra byte because an escape pair can take a line from 127 to 129 characters.
    byte[] buf = new byte[yencLineLength + 1];
    int lineLen = 0;
    int value;
    while (length > 0) {
      value = input.read();
      reportProgress();
      if (value == -1) {
        // Input that ends before length bytes aborts the encode.
        throw new Exception();
      }
      if (partCrc != null) {
        partCrc.update(value);
      }
      if (fileCrc != null) {
        fileCrc.update(value);
      }
      // Each byte is shifted by 42 modulo 256. Results equal to NUL, LF, CR or '=' are escaped as
      // '=' followed by the value plus 64. For example, 0xD6 + 42 = 0x100 is 0, written as "=@".
      value = value + 42;
      if ((byte) value == 0x00 || (byte) value == 10 || (byte) value == 13
          || (byte) value == '=') {
        buf[lineLen++] = (byte) '=';
        value = value + 64;
        buf[lineLen++] = (byte) value;
      } else {
        buf[lineLen++] = (byte) value;
      }
      // Lines end with lineSeparatorBytes, not a fixed CRLF.
      if (lineLen >= yencLineLength) {
        output.write(buf, 0, lineLen);
        output.write(lineSeparatorBytes);
        lineLen = 0;
      }
      --length;
    }
    if (lineLen > 0) {
      output.write(buf, 0, lineLen);
      output.write(lineSeparatorBytes);
    }
  }

  // </c:encodeYencBody_long_Crc32Accumulator_Crc32Accumulator>
  // <c:encodeYenc>
  void encodeYenc() throws DecodeException {
    try {
      long available, offset;
      int currentPart;
      // available() is taken as the total size written into the headers and as the number of bytes
      // to encode.
      available = input.available();
      offset = 0;
      Crc32Accumulator partCrc = null;
      // No whole-file CRC is computed when crcMode is 0.
      Crc32Accumulator fileCrc = crcMode == 0 ? null : new Crc32Accumulator();
      // Splits into parts only when partSize is set and smaller than the input. For example, 2500
      // bytes with partSize 1000 give parts of 1000, 1000 and 500, and only the last end line
      // carries crc32.
      if ((available > partSize) && (partSize > 0)) {
        currentPart = 1;
        while (offset < available) {
          partCrc = new Crc32Accumulator();
          output.write(StringCodec.stringToBytes(yencBeginLine(currentPart,
              yencLineLength, available, fileName)
              + "\r\n"));
          long partAvailable;
          if ((offset + partSize) > available) {
            partAvailable = (available - offset);
          } else {
            partAvailable = partSize;
          }
          output.write(StringCodec.stringToBytes(yencPartLine(offset, partAvailable)
              + "\r\n"));
          encodeYencBody(partAvailable, partCrc, fileCrc);
          String endLine = yencPartEndLine(currentPart,
              partAvailable, partCrc,
                  (offset + partAvailable) == available ? fileCrc : null)
              + "\r\n";
          output.write(StringCodec.stringToBytes(endLine));
          offset += partAvailable;
          currentPart++;
        }
      } else {
        output.write(StringCodec.stringToBytes(yencBeginLine(0, yencLineLength,
            available, fileName) + "\r\n"));
        encodeYencBody(available, null, fileCrc);
        // The single-part end line is written without a trailing CRLF, unlike the part end lines.
        String endLine = yencEndLine(available, fileCrc);
        output.write(StringCodec.stringToBytes(endLine));
      }
    } catch (Exception e) {
      throw new DecodeException(e);
    }
  }

  // </c:encodeYenc>
  // <c:expectPrefix_String_String>
  private void expectPrefix(String value, String prefix) throws DecodeException {
    // Header lines must start with the exact marker; otherwise decoding stops with code 1.
    if (!value.startsWith(prefix)) {
      throw new DecodeException(1, "Protocol error. " + prefix
          + " not found.");
    }
  }

  // </c:expectPrefix_String_String>
  // <c:parseTrailerNumber_String_String_int>
  private int parseTrailerNumber(String value, String prefix)
      throws DecodeException {
    // Parses the text after prefix up to the next space (or tab when there is none) or the line
    // end as hex, cut to int for comparison with a CRC. For example, " pcrc32=1a2b3c4d" gives
    // 0x1A2B3C4D. A missing or unparsable value is error 1.
    int p = value.indexOf(prefix);
    int i;
    if (p == -1) {
      throw new DecodeException(1, "Protocol error. Trailer line does not contain a "
          + prefix + " value.");
    }
    try {
      i = value.indexOf(" ", p + prefix.length());
      if (i == -1) {
        i = value.indexOf("\t", p + prefix.length());
      }
      if (i == -1) {
        i = value.length();
      }
      i = (int) StringCodec.parseHexLong(value.substring(p + prefix.length(), i));
    } catch (Exception e) {
      throw new DecodeException(1, "Protocol error. Trailer line contains a non valid "
          + prefix + " value.");
    }
    return i;
  }

  // </c:parseTrailerNumber_String_String_int>
  // <c:verifyCrc_String_String_Crc32Accumulator>
  private void verifyCrc(String trailer, String type, Crc32Accumulator acc)
      throws DecodeException {
    int crc1 = parseTrailerNumber(trailer, type);
    // Both sides are compared as int, so only the low 32 bits of the accumulator count.
    int crc = (int) acc.getValue();
    if (crc1 != crc) {
      throw new DecodeException(1, "Protocol error. Failed CRC32 verification.");
    }
  }

  // </c:verifyCrc_String_String_Crc32Accumulator>
  // <c:decodeYencBody_byte_arr_int_Crc32Accumulator_Crc32Accumulator>
  private void decodeYencBody(byte[] line, int len, Crc32Accumulator partCrc,
      Crc32Accumulator fileCrc) throws DecodeException {
    int value;
    // An '=' escape takes the next byte minus 64; every value then has 42 subtracted, and only its
    // low 8 bits are written. For example, "=@" gives 0 - 42, written as 0xD6.
    for (int i = 0; i < len; i++) {
      if (line[i] == '=') {
        value = line[ ++i] - 64;
      } else {
        value = line[i];
      }
      value = value - 42;
      try {
        output.write(value);
        partCrc.update(value);
        if (fileCrc != null) {
          fileCrc.update(value);
        }
      } catch (Exception e) {
        throw new DecodeException(e);
      }
    }
  };

  // </c:decodeYencBody_byte_arr_int_Crc32Accumulator_Crc32Accumulator>
  // <c:decodeYenc>
  void decodeYenc() throws DecodeException {
    int state, i, read, len;
    byte[] buf = new byte[4096];
    final int YDECODE_BODY = 3;
    final int YDECODE_BEGINPART = 2;
    final int YDECODE_BEGIN = 1;
    String line, fileName;
    String trailer = "";
    Crc32Accumulator partCrc = new Crc32Accumulator();
    Crc32Accumulator fileCrc = crcMode == 0 ? null : new Crc32Accumulator();
    // A line-based state machine: begin line, optional part line, then body lines until "=yend".
    // After a trailer it expects a new begin line, so several parts in one stream decode into one
    // output.
    state = YDECODE_BEGIN;
    len = 0;
    try {
      while (true) {
        read = input.read();
        reportProgress();
        if (read == -1) {
          break;
        }
        // CR and LF both end a line, and empty lines are ignored, so CRLF counts as one break.
        if ((read == 13) || (read == 10)) {
          if (len > 0) {
            line = StringCodec.bytesToLatin1StringRange(buf, 0, len);
            switch (state) {
              case YDECODE_BEGIN:
                expectPrefix(line, "=ybegin ");
                i = line.indexOf(" name=");
                if (i == -1) {
                  fileName = "";
                } else {
                  // The name is the rest of the line, spaces included, and it replaces fileName.
                  fileName = line.substring(i + 6);
                }
                this.fileName = fileName;
                state = (line.indexOf(" part=") != -1) ? YDECODE_BEGINPART : YDECODE_BODY;
                break;
              case YDECODE_BEGINPART:
                expectPrefix(line, "=ypart ");
                state = YDECODE_BODY;
                break;
              case YDECODE_BODY:
                if (line.startsWith("=yend ")) {
                  trailer = line;
                  if (line.indexOf(" part=") != -1) {
                    // A part trailer is checked against the part CRC, which restarts for every
                    // part.
                    verifyCrc(line, " pcrc32=", partCrc);
                  }
                  state = YDECODE_BEGIN;
                  partCrc = new Crc32Accumulator();
                } else {
                  // Body lines go straight to the output, and the file CRC runs across all parts.
                  decodeYencBody(buf, len, partCrc, fileCrc);
                }
                break;
              default:
                break;
            }
            len = 0;
          }
        } else {
          buf[len++] = (byte) read;
        }
      }
      // An unterminated last line serves as the trailer if present; otherwise the last "=yend"
      // line seen is used.
      line = (len > 0) ? StringCodec.bytesToLatin1StringRange(buf, 0, len) : trailer;
      // crcMode 0 skips the whole-file check, and 1 checks only when a crc32 value exists. Any
      // other value requires the value and fails with code 1 when it is absent or different.
      switch (crcMode) {
        case 0:
          break;
        case 1:
          // verify only if the trailer carries a CRC
          try {
            parseTrailerNumber(line, " crc32=");
          } catch (Exception e) {
            break;
          }
          verifyCrc(line, " crc32=", fileCrc);
          break;
        default:
          verifyCrc(line, " crc32=", fileCrc);
          break;
      }
    } catch (IOException ioe) {
      throw new DecodeException(ioe);
    }
  }

  // </c:decodeYenc>
  // <c:notifyProgress_int>
  public void notifyProgress(int percentDone) {
    // Forwards the percentage to the listener, if one was kept.
    if (progressListener != null) {
      progressListener.onProgress(percentDone);
    }
  }

  // </c:notifyProgress_int>
}
