package ZaldeBex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Transforms data between OpenPGP ASCII armor format and binary format.
*   It handles reading and writing, or transforming from and to armored data,
*   whether during input/output (streaming) or not.
*/
class ArmorStream extends KeyEntry implements BufferReader, DataSink {
	
	/** the headerNames of the OpenPGP armor block. */
	private ErrorHandler headerNames = new ErrorHandler();
	/** the headerValues of the OpenPGP armor block. */
	private ErrorHandler headerValues = new ErrorHandler();
	
	/** the data contained in the OpenPGP armor block, in raw bytes. */
	private ByteBuffer data = new ByteBuffer();
	/** the cleartext hashes from a CLEARSIGN block. */
	private ByteBuffer hashes = new ByteBuffer();
	/** the cleartext from a CLEARSIGN block. */
	private ByteBuffer cleartext = new ByteBuffer();
	
	/** the type of OpenPGP armor block: 0 is a "message", 1 a "public key
	*   block", 2 a "private key block", 3 and 4 a multiple-part message
	*   (3 when the part number has a total, as in "x/y"), 5 a "signature",
	*   6 a CLEARSIGN "signed message" and 99 data without armor.
	*/
	private int armorType;
	
	/** the parsing status used during reading or writing.  If set to 0, the 
	*   object is in its initial state (has not yet read or written an armor 
	*   header).  If set to 1, the object is in the reading headers state.
	*   If set to 2, the object is in the reading CLEARSIGN text state.
	*   If set to 3, the object is in the reading data state.  If set to 4,
	*   the object has read the CRC line.  If set to 5, the object is in the
	*   finished state.
	*/
	private int parseState;

	/** the length in bytes of each data line to be written. */
	private int lineLength;
	
	/** true when the current line to be read is the first line. */
	private boolean firstLine;
	
	/** true if headers are parsed and written with foldHeaders. */
	private boolean foldHeaders;
	
	/** 
	 * Miscellaneous
	 */
	
	/** stores the decoded bytes when reading, and the bytes to be encoded
	*   when writing. Supports streaming. */
	private byte[] readBuffer = new byte[1536 * 1024];
	/** stores bytes that are retrieved from the data object, but have
	*   not yet been copied or written. Supports streaming. */
	private ByteBuffer pendingOutput = new ByteBuffer();
	/** stores raw bytes for reading or writing streams. */
	private byte[] writeBuffer = new byte[1536 * 1024];
	/** the current position in the readBuffer, if any. */
	private int readPos;
	/** the number of bytes in the readBuffer, if any. */
	private int bufferCount;
	/** the current position in the writeBuffer, if any. */
	private int scanPos;
	/** the number of bytes in the writeBuffer, if any. */
	private int writeCount;
	/** the current CRC of the stream. */
	private int crc;
	
	/** the input stream being read from. */
	private InputStream input;
	/** the output stream being written to. */
	private OutputStream output;
	
	/** the notifier to fire progress events to a listener during stream 
	*   operations. */
	private ProgressNotifier progressListener;
	
	/** 
	 * Constructors 
	 */

	/** constructs a new instance with default values. */
	public ArmorStream() {
		// reset() clears the header lists, so the default "Version" header must be added after it;
		// the field assignments that follow repeat what reset() already set.
		super();
		reset();
		headerNames.addElement("Version");
		headerValues.addElement(CryptoUtil.getVersionString());
		readPos = 0;
		bufferCount = 0;
		scanPos = 0;
		writeCount = 0;
		crc = 0;
		input = null;
		output = null;
		progressListener = null;
	}
	
	/** 
	*   General Properties
	*/

	/** Returns the number of header element components in the armor block.
	*/
	public int getHeaderCount() {
		return headerNames.size();
	}

	/** Sets the number of header components in the armor block.
   *   Parameters:
   *   index : <b>int</b>: The new number of header components.
	*/
	public void removeHeader( int index ) {
		// This truncates or grows both lists together so names and values stay paired by index;
		// parsing grows them by one before setting a new header.
		headerNames.setSize( index );
		headerValues.setSize( index );
	}

	/** Retrieves the indexed (0 to size - 1) component name of the armor
  *   block. For example, "Comment", and "Version" are header names.
  *  Parameters:
  *  index : <b>int</b>: The index of the element to retrieve (0 to size - 1).
 */
	public String getHeaderName(int index) {
		return headerNames.getElement(index);
	}

	/** Sets the name of the header block component at index (0 to size - 1).
  *  Parameters:
  *  index : <b>int</b>: The index of the component to set (0 to size - 1).
  *  name  : <b>String</b>: The new name of the component.
 */
	public void setHeaderName(int index, String name) {
		headerNames.setElement(index, name);
	}

	/** Retrieves the header block component value of the item at index (0 to
  *  size - 1).
  *  Parameters:
  *  index : <b>int</b>: The index of the component to retrieve (0 to size - 1).
 */
	public String getHeaderValue(int index) {
		return headerValues.getElement(index);
	}

	/** Sets the header block component value of the item at index (0 to size - 1).
  *  Parameters:
  *  index : <b>int</b>: The index of the component to set (0 to size - 1).
  *  value : <b>String</b>: The new value of the component.
 */
	public void setHeaderValue(int index, String value) {
		headerValues.setElement(index, value);
	}

	/** 
	*   Type Properties
	*/

	/** Retrieves the type of OpenPGP armored block this object was read from.
 */
	public int getArmorType() {
		return armorType;
	}

	/** Sets the type of OpenPGP armored block this object will be written to.
  *  Parameters:
  *  armorType : <b>int</b>: One of the PGPARM_ type constants.
 */
	public void setArmorType(int armorType) {
		this.armorType = armorType;
	}
	
	/** Sets whether armor headers are folded.
	*   Parameters:
	*   foldHeaders : <b>boolean</b>: The new setting of the foldHeaders property.
	*/
	public void setFoldHeaders(boolean foldHeaders) {
		this.foldHeaders = foldHeaders;
	}
	
	/** Retrieves the cleartext of an armor block read when armorType is
  *   PGPARM_SIGNEDMESSAGE.
 */
	public String getCleartext() {
		return cleartext.getString();
	}

	/** Sets the cleartext of an armor block to be written when armorType is
  *   PGPARM_SIGNEDMESSAGE.
  *  Parameters:
  *  cleartext : <b>String</b>: The new cleartext.
 */
	public void setCleartext(String cleartext) {
		this.cleartext.setString(cleartext);
	}

	/** Retrieves the digest algorithms section of an armor block read when
  *   armorType is PGPARM_SIGNEDMESSAGE.
 */
	public String getHashes() {
		return hashes.getString();
	}

	/** Sets the digest algorithms section of an armor block to be written
  *   when armorType is PGPARM_SIGNEDMESSAGE.
  *  Parameters:
  *  hashes : <b>String</b>: The new digest algorithms section.
 */
	public void setHashes(String hashes) {
		this.hashes.setString(hashes);
	}

	/** 
	*   Key Properties
	*/

	/** Retrieves the raw bytes of the OpenPGP armor block, generally key data.
  *   The returned array may be longer than the data; use getDataLength()
  *   for the number of valid bytes.
 */
	public byte[] getData() {
		return data.getBytes();
	}
	
	/** Returns the number of bytes of data in the OpenPGP armor block.
 */
	public int getDataLength() {
		return data.length();
	}

	/** Sets the raw bytes of the OpenPGP armor block, generally key data.
  *   Parameters:
  *   data : <b>byte[]</b>: The new key data.
	 *   length : <b>int</b>: the number of bytes in <i>data</i>
 */
	public void setData(byte[] data, int length) {
		this.data.setBytes(data, length);
	}
	
	/** 
	 * Other Methods
	 */
	
	/** Parses the specified buffer to set the headers and data.
  *   Parameters:
  *   input  : <b>ByteBuffer</b>: the ByteBuffer containing the text to parse
  *   allowNullTerminator : <b>boolean</b>: true to accept input without an armor block,
  *   and to remove the parsed part from input
	*
  *   Throws:
  *   DecodeException
 */
	public void parseInput(ByteBuffer input, boolean allowNullTerminator) throws DecodeException {
		int start;
		int end;
		String line;
		
		// An empty buffer is rejected before reset(), so the object's previous contents survive
		// this error.
		if (input.length() <= 0) {
			throw new DecodeException(101, CryptoUtil.getArmorErrorMessage(101));
		}
		reset();
		
		ByteBuffer buffer = new ByteBuffer();
		ByteBuffer lineBuffer = new ByteBuffer();
		
		start = 0;
		line = input.getString();
		do {
			// Each line is cut at "\n" and any trailing newline characters are trimmed, so both LF
			// and CRLF input are accepted.
			end = line.indexOf("\n", start);
			if (end < 0) {
				// The last line has no newline, so it runs to the end of the input; start then
				// becomes length + 1 and the loop stops.
				end = input.length();
			}
			lineBuffer.setString(line.substring(start,end));
			CryptoUtil.trimNewlines(lineBuffer);
			buffer.clear();
			parseLine(lineBuffer, buffer);

			if (parseState == ATS_STATUS_READHEADERS) {
				/* no data to add */
			} else if (parseState == ATS_STATUS_READCLEARSIGN) {
				/* add data to cleartext */
				cleartext.appendBytes(buffer.getBytes(), buffer.length());
			} else if (parseState == ATS_STATUS_READDATA) {
				/* add data to data */
				data.appendBytes(buffer.getBytes(), buffer.length());
			} else if (parseState == ATS_STATUS_READCRC) {
				/* check CRC */
				ByteBuffer crcBuffer = new ByteBuffer();
				// Line endings in the collected data are normalized before the CRC is computed, so
				// the CRC covers the normalized bytes rather than the raw ones.
				data.normalizeEol();
				appendCrc(data, crcBuffer);
				if (!crcBuffer.equalsString(buffer.getString())) {
					throw new DecodeException(103, CryptoUtil.getArmorErrorMessage(103));
				}
			}
			start = end + 1;
		} while (start <= input.length() && parseState != ATS_STATUS_FINISHED);
		// A block that never finished is an error, except that with allowNullTerminator input
		// holding no BEGIN line at all is accepted.
		if (parseState != ATS_STATUS_FINISHED && (!allowNullTerminator || parseState != ATS_STATUS_INITIAL)) {
			throw new DecodeException(101, CryptoUtil.getArmorErrorMessage(101));
		}
		if (allowNullTerminator) {
			// This removes the consumed part so the caller can parse the next block from what
			// remains.
			input.truncate(start);
		}
	}

	/** Writes the headers and data as an armor block.
  *   Parameters:
  *   output  : <b>ByteBuffer</b>: the buffer to write to
 */
	public void writeArmor(ByteBuffer output) {
		int start;
		int end;
		ByteBuffer buffer;
		ByteBuffer crcBuffer = new ByteBuffer();
		
		int outputArmorType = armorType;
		
		// A signed message is written as the cleartext block followed by a separate signature
		// block, so the trailer further down names the signature type.
		if (outputArmorType == PGPARM_SIGNEDMESSAGE) {
			writeHeader(outputArmorType, output, true);
			start = 0;
			do {
				end = cleartext.indexOf("\n", start);
				if (end < 0) {
					end = cleartext.length();
				}
				buffer = new ByteBuffer();
				// Each cleartext line is copied without its "\n"; dashEscape then re-ends it with
				// CRLF.
				buffer.setString(cleartext.substringFrom(start), end - start);
				dashEscape(buffer);
				output.append(buffer.getString());
				start = end + 1;
			} while (start <= cleartext.length());
			outputArmorType = PGPARM_SIGNATURE;
		}
		writeHeader(outputArmorType, output, false);
		output.writeBytes(data.getBytes(), data.length());
		// The CRC line has to start on a new line, so CRLF is added only when the data does not
		// already end with "\n".
		if (output.charAt(output.length() - 1) != '\n') {
			output.append("\r\n");
		}
		output.append("=");
		// The CRC is taken over the data bytes as written, starting from CRC24_INIT.
		appendCrc(data, crcBuffer);
		output.append(crcBuffer.getString());
		output.append("\r\n");
		output.append(ATS_END);
		output.append(armorTypeName(outputArmorType));
		output.append(ATS_DASHES);
		output.append("\r\n");
	}
	
	/** Returns the index of the specified header in the headers list, or -1.
  *  Parameters:
  *   name : <b>String</b>: the name of the header to find
 */
	public int indexOfHeader(String name) {
		// A null or empty name always gives -1; otherwise the first matching header wins.
		if (!CryptoUtil.isNullOrEmpty(name)) {
			for (int i = 0; i < getHeaderCount(); i++) {
				if (name.equals(getHeaderName(i))) {
					return i;
				}
			}
			return -1;
		}
		return -1;
	}
	
	/** Sets the progressListener to which progress events will be fired
	*   during stream operations.
	*/
	public void setProgressListener(ProgressNotifier progressListener) {
		this.progressListener = progressListener;
	}
	
	/** Initializes the object to start reading from the specified stream.
 */
	public void startReading(InputStream input, boolean allowEmpty) throws DecodeException {
		int ret;
		
		reset();
		this.input = input;
		crc = CRC24_INIT;
		// A single byte is read first to tell unarmored binary input from armored text.
		byte[] buf = new byte[1];
		
		try {
			ret = this.input.read(buf, 0, buf.length);
			if (!allowEmpty && ret < 1) {
				throw new DecodeException(141, CryptoUtil.getArmorErrorMessage(141));	
			}
			notifyProgress(ret);
			// If the stream is empty, or the first byte is not armor text but a packet header, the
			// stream is treated as unarmored. That byte, if any, is stored in readBuffer so it is
			// still returned by the first read.
			if (ret < 1 || !CryptoUtil.isArmorText(buf[0])) {
				if (ret > 0) {
					readBuffer[bufferCount++] = buf[0];
				}
				armorType = PGPARM_NONE;
				return;
			}
		} catch (IOException ex) {
			throw new DecodeException(115, "An I/O exception has occurred: " + DecodeException.messageOf(ex));
		}
		
		ByteBuffer line = new ByteBuffer();
		line.setBytes(buf, 1);
		
		ByteBuffer buffer = new ByteBuffer();
		// Header lines are consumed here, so that the first readBytes call starts with cleartext
		// or data.
		do {
			ret = readLine(line);
			if (ret < 0) {
				throw new DecodeException(101, CryptoUtil.getArmorErrorMessage(101));
			}
			parseLine(line, buffer);
			line.clear();
			buffer.clear();
		} while (parseState != ATS_STATUS_READCLEARSIGN &&
			parseState != ATS_STATUS_READDATA &&
			parseState != ATS_STATUS_READCRC);
	}
	
	/** Reads up to length decoded bytes into the array.
 */
	@Override
	public int readChunk(byte[] bytes, int length) throws DecodeException {
		return readBytes(bytes, length, false);
	}
	
	/** Reads a specifed number of bytes from the stream, storing them in an
	*   array. The number of bytes actually read is returned as an integer.
  *   Parameters:
  *   bytes  : <b>byte[]</b>: the array to store the bytes in
  *   length : <b>int</b>: the number of bytes to read (must be >= 0).
  *   auxiliary : <b>boolean</b>: true to read the CLEARSIGN text
	*
   *  Returns: 
	*  The number of bytes actually read, or -1 at the end of the stream.
	*
  *   Throws:
	*   DecodeException
 */
	public int readBytes(byte[] bytes, int length, boolean auxiliary) throws DecodeException {
		int i;
		int chunkLen;
		int bytesRead;
		
		// The first byte is read separately because readByte fills the buffer and reports end of
		// stream as -1; the loop below then copies whole chunks.
		i = readByte(auxiliary);
		if (i != -1) {
			bytes[0] = (byte) i;
			bytesRead = 1;
			length--;
		} else {
			return i;
		}
		
		while (length > 0) {

			if (readPos >= bufferCount) {
				fillReadBuffer(auxiliary);
				// An empty refill ends the read early, so fewer than length bytes may come back.
				if (bufferCount == 0) {
					break;
				}
			}
			if (length < bufferCount - readPos) {
				chunkLen = length;
			} else {
				chunkLen = bufferCount - readPos;
			}
			CryptoUtil.copyBytes(readBuffer, readPos, bytes, bytesRead, chunkLen);
			length = length - chunkLen;
			readPos = readPos + chunkLen;
			bytesRead = bytesRead + chunkLen;
		}
		return bytesRead;
	}
	
	/** Reads a single decoded byte, or returns -1 at the end of the stream.
 */
	@Override
	public int getSize() throws DecodeException {
		return readByte(false);
	}
	
	/** Reads a byte from the stream.
  *   Parameters:
  *   auxiliary : <b>boolean</b>: true to read the CLEARSIGN text
	*
  *   Returns: 
	*   the byte read, or -1 at the end of the stream.
 */
	public int readByte(boolean auxiliary) throws DecodeException {
		int i;
		
		i = -1;
		if (readPos >= bufferCount) {
			fillReadBuffer(auxiliary);
			if (bufferCount == 0) {
				return i;
			}
		}
		i = (readBuffer[readPos++]) & 0xff;
		return i;
	}
	
	/** Initializes the object to start writing to the specified stream.
	*
   *   Throws:
	*   DecodeException
	*/	
	public void startWriting(OutputStream output) throws DecodeException {
		this.output = output;
		pendingOutput.clear();
		readPos = 0;
		bufferCount = 0;
		scanPos = 0;
		writeCount = 0;
		crc = CRC24_INIT;
		
		if (armorType != PGPARM_NONE) {
			ByteBuffer buffer = new ByteBuffer();
			// Writing starts directly in the cleartext or data state because the header is emitted
			// right here.
			parseState = (armorType == PGPARM_SIGNEDMESSAGE) ? ATS_STATUS_READCLEARSIGN : ATS_STATUS_READDATA;
			writeHeader(armorType, buffer, armorType == PGPARM_SIGNEDMESSAGE);
			writeOutput(buffer.getBytes(), 0, buffer.length());
		}
	}
	
	/** Writes the remaining data, the CRC and the armor end line.
   *
   *   Throws:
	*   DecodeException
	*/
	@Override
	public void setEndOfInput(boolean endOfInput /* note: unused */) throws DecodeException {
		int outputArmorType = armorType;

		if (outputArmorType != PGPARM_NONE) {
			// Any buffered data is encoded first, and a partial last base64 line is then ended
			// with CRLF before the "=" CRC line.
			flushEncoded(false);
			if (pendingOutput.length() > 0) {
				pendingOutput.append("\r\n");
				writeOutput(pendingOutput.getBytes(), 0, pendingOutput.length());
				pendingOutput.clear();
			}
			ByteBuffer buffer = new ByteBuffer();
			ByteBuffer tempBuffer = new ByteBuffer();
			buffer.append("=");
			// This uses the running CRC kept by flushEncoded, not a CRC over the data field.
			encodeCrc(crc, tempBuffer);
			buffer.append(tempBuffer.getString());
			buffer.append("\r\n");
			buffer.append(ATS_END);
			if (this.armorType == PGPARM_SIGNEDMESSAGE) {
				outputArmorType = PGPARM_SIGNATURE;
			}
			buffer.append(armorTypeName(outputArmorType));
			buffer.append(ATS_DASHES);
			buffer.append("\r\n");
			writeOutput(buffer.getBytes(), 0, buffer.length());
			parseState = ATS_STATUS_FINISHED;
		}
	}
	
	/** Writes a single chunk to the specified stream.
 */
	@Override
	public void writeChunk(byte[] chunk, int length) throws DecodeException {
		writeBytes(chunk, length, false);
	}
	
	/** Writes a specifed number of bytes to the stream from an array.
  *   Parameters:
  *   bytes  : <b>byte[]</b>: the bytes to write
  *   length : <b>int</b>: the number of bytes to write (must be >= 0).
  *   auxiliary : <b>boolean</b>: true to write CLEARSIGN text
	*
  *   Throws:
	*   DecodeException
 */
	public void writeBytes(byte[] bytes, int length, boolean auxiliary) throws DecodeException {
		int chunkLen, bytesWritten;
		byte[] buf;

		/* if the armor type is PGPARM_NONE, the data should be passed directly
			to the output stream */
		if (armorType == PGPARM_NONE) {
			writeOutput(bytes, 0, length);
			return;
		}
		bytesWritten = 0;
		// Cleartext bytes (auxiliary) collect in writeBuffer and binary data bytes collect in
		// readBuffer; the same buffers serve as input buffers when reading.
		buf = auxiliary ? writeBuffer : readBuffer;
		while (length > 0) {
			// Each buffer is flushed only when full, so bytes may stay buffered until
			// setEndOfInput.
			if ((auxiliary ? writeCount : bufferCount) >= 1536 * 1024) {
				flushEncoded(auxiliary);
			}
			chunkLen = CryptoUtil.min(length, 1536 * 1024 - (auxiliary ? writeCount : bufferCount));
			CryptoUtil.copyBytes(bytes, bytesWritten, buf, auxiliary ? writeCount : bufferCount, chunkLen);
			if (auxiliary) {
				writeCount += chunkLen;
			} else {
				bufferCount += chunkLen;
			}
			length -= chunkLen;
			bytesWritten += chunkLen;
		}
	}
	
	/** Flushes the output stream, encoding the buffered data first when the
	*   buffer is full.
   *
   *   Throws:
	*	DecodeException
	*/
	@Override
	public void finish() throws DecodeException {
		// Only a full buffer is encoded here; a partial one waits for setEndOfInput, because
		// base64 of partial chunks would insert padding.
		if (bufferCount >= 1536 * 1024) {
			flushEncoded(false);
		}
		try {
			output.flush();
		} catch (IOException ioex) {
			ByteBuffer msg = new ByteBuffer();
			msg.setString("An I/O exception has occurred: ");
			msg.append(DecodeException.messageOf(ioex));
			throw new DecodeException(ioex, 116, msg.getString());
		}
	}
	
	/** 
	* 
	* Packet Utility Methods
	* 
	*/

	/** Static constants.
 */

	private static final String ATS_BEGIN =  "-----BEGIN ";
	private static final String ATS_END =  "-----END ";
	private static final String ATS_DASHES =  "-----";

	/** Status Values indicating the current state of reading from or writing
	*   to an armor stream.
 */
	private static final int ATS_STATUS_INITIAL = 0;
	private static final int ATS_STATUS_READHEADERS = 1;
	private static final int ATS_STATUS_READCLEARSIGN = 2;
	private static final int ATS_STATUS_READDATA = 3;
	private static final int ATS_STATUS_READCRC = 4;
	private static final int ATS_STATUS_FINISHED = 5;

	/** Initial value of the armor CRC-24. */
	private static final int CRC24_INIT = 11994318;
	private static final byte[] lineBreak = ConfigurableBase.CRLF;

	/** Resets the various properties for use with a new message.
 */
	private void reset() {
		headerNames.clear();
		headerValues.clear();
		data.clear();
		hashes.clear();
		cleartext.clear();
		armorType = PGPARM_MESSAGE;
		parseState = ATS_STATUS_INITIAL;
		lineLength = 64;
		firstLine = true;
		foldHeaders = true;
		pendingOutput.clear();
		readPos = 0;
		bufferCount = 0;
		scanPos = 0;
		writeCount = 0;
		crc = 0;
	}

	/** Fill the readBuffer with decoded data
  *   Parameters:
  *   auxiliary : <b>boolean</b>: true to read the CLEARSIGN text
	*
   *   Throws:
	*   DecodeException
	*/
	private void fillReadBuffer(boolean auxiliary) throws DecodeException {
		int linelen;
		
		readPos = 0;
		bufferCount = 0;

		/* without armor, the data is read from the stream unchanged */
		if (armorType == PGPARM_NONE) {
			try {
				// Unarmored input is passed through as it is, in reads of at most 101 bytes; end
				// of stream is stored as 0 so callers see an empty buffer.
				bufferCount = input.read(readBuffer, 0, 101);
				if (bufferCount < 0) {
					bufferCount = 0;
				}
				notifyProgress(bufferCount);
			} catch (IOException ioex) {
				throw new DecodeException(115, "An I/O exception has occurred: " + DecodeException.messageOf(ioex));
			}
			return;
		}

		if (input == null) {
			throw new DecodeException(101, CryptoUtil.getArmorErrorMessage(101));
		}
		
		/* if there is some pending output waiting to be copied into the
			read buffer, copy it in */
		if (pendingOutput.length() >= 1536 * 1024) {
			CryptoUtil.copyBytes(pendingOutput.getBytes(), 0, readBuffer, bufferCount, 1536 * 1024);
			bufferCount = bufferCount + 1536 * 1024;
			pendingOutput.truncate(bufferCount);
		} else if (pendingOutput.length() > 0) {
			CryptoUtil.copyBytes(pendingOutput.getBytes(), 0, readBuffer, bufferCount, pendingOutput.length());
			bufferCount = bufferCount + pendingOutput.length();
			pendingOutput.clear();
		}

		ByteBuffer lineBuffer = new ByteBuffer();
		ByteBuffer buffer = new ByteBuffer();
		ByteBuffer crcBuffer = new ByteBuffer();
		/* read the stream, parsing the lines, appending the data to the buffer,
			and then doing the CRC if there are no more data lines */
		while (parseState != ATS_STATUS_FINISHED && bufferCount < 1536 * 1024) {
			// This stops when the stream reaches the section the caller is not reading: data while
			// reading cleartext, or cleartext while reading data.
			if ((parseState == ATS_STATUS_READDATA || parseState == ATS_STATUS_READCLEARSIGN) && parseState != (auxiliary ? ATS_STATUS_READCLEARSIGN : ATS_STATUS_READDATA)) {
				break;
			}
			lineBuffer.clear();
			buffer.clear();
			linelen = readLine(lineBuffer);
			if (linelen < 0) {
				if (parseState != ATS_STATUS_FINISHED) {
					throw new DecodeException(101, CryptoUtil.getArmorErrorMessage(101));
				} else {
					break;
				}
			} else {
				parseLine(lineBuffer, buffer);
			}
			if (parseState == ATS_STATUS_READDATA || parseState == ATS_STATUS_READCLEARSIGN) {
				linelen = 1536 * 1024 - bufferCount;
				if (buffer.length() > linelen) {
					// The part of a line that does not fit in readBuffer is kept for the next
					// fill.
					pendingOutput.setBytes(buffer.getBytesFrom(linelen), buffer.length() - linelen);
				} else {
					linelen = buffer.length();
				}
				CryptoUtil.copyBytes(buffer.getBytes(), 0, readBuffer, bufferCount, linelen);
				bufferCount = bufferCount + linelen;
			} else if (parseState == ATS_STATUS_READCRC) {
				crcBuffer.appendBuffer(buffer);
			}
		}
		
		// Only data bytes feed the CRC, and this happens after EOL normalization, to match
		// parseInput.
		if (!auxiliary) {
			// Update the CRC
			if (bufferCount > 0) {
				ByteBuffer tempBuffer = new ByteBuffer();
				tempBuffer.setBytes(readBuffer, bufferCount);
				tempBuffer.normalizeEol();
				crc = updateCrc(tempBuffer, crc);
				CryptoUtil.copyBytes(tempBuffer.getBytes(), 0, readBuffer, 0, tempBuffer.length());
				bufferCount = tempBuffer.length();
			}
		}
		
		// The CRC is checked once the CRC line has been read, so all the data it covers has
		// already been added to crc.
		if (crcBuffer.length() > 0) {
			ByteBuffer tempBuffer = new ByteBuffer();
			encodeCrc(crc, tempBuffer);
			if (!crcBuffer.equalsString(tempBuffer.getString())) {
				throw new DecodeException(103, CryptoUtil.getArmorErrorMessage(103));
			}
		}
	}
	
	/** Pull in one line of armored data from the input stream
  *   Parameters:
  *   lineBuffer : <b>ByteBuffer</b>: the buffer to append the line to
	*
  *   Returns: 
	*		the number of characters read, or -1 if EOF.
	*
  *   Throws:
	*   DecodeException
 */

	private int readLine(ByteBuffer lineBuffer) {
		int ret;

		/* read the input stream, concancating its characters to the line buffer,
			until a new-line or the end of the stream is encountered */
		ret = -1;
		while (true) {
			// writeBuffer and scanPos/writeCount act as a raw input buffer here. A line can span
			// several stream reads.
			if (scanPos < writeCount) {
				lineBuffer.appendByte(writeBuffer[scanPos]);
				if (writeBuffer[scanPos] != '\n') {
					scanPos++;
					continue;
				}
			}
			if (scanPos < writeCount) {
				/* skip the new-line encountered in the input stream */
				scanPos++;
				/* remove trailing new-line characters from the line */
				CryptoUtil.trimNewlines(lineBuffer);
				ret = lineBuffer.length();
				return ret;
			}
			/* try reading more data from the input stream */
			scanPos = 0;
			writeCount = writeBuffer.length;
			try {
				// When the stream returns -1 or 0, the loop ends and any partial last line is
				// still returned.
				writeCount = input.read(writeBuffer, 0, writeCount);
				notifyProgress(writeCount);
			} catch (IOException ioex) {
				throw new DecodeException(115, "An I/O exception has occurred: " + DecodeException.messageOf(ioex));
			}
			if (writeCount <= 0) {
				break;
			}
		}
		/* if there's some saved data on the line buffer, return its length */
		if (lineBuffer.length() > 0) {
			ret = lineBuffer.length();
		}
		return ret;
	}
	
	/** Parse a single data line according to parseState.
  *   Parameters:
  *   line   : <b>ByteBuffer</b>: the line of text to parse
  *   buffer : <b>ByteBuffer</b>: the buffer to append the parsed line to
	*
  *   Throws:
	*   DecodeException
 */
	private void parseLine(ByteBuffer line, ByteBuffer buffer) {
		int pos;

		/* the clearsign state is special so it is excluded from trimLineEnd */
		if (parseState != ATS_STATUS_READCLEARSIGN) {
			// Cleartext keeps its trailing whitespace because it is part of the signed text.
			line.trimLineEnd();
		}

		switch (parseState) {
		case ATS_STATUS_INITIAL:
			if (line.length() > 0) {
				if (!line.startsWith(ATS_BEGIN)) {
					throw new DecodeException(101, CryptoUtil.getArmorErrorMessage(101));
				}
				/* line contains armor beginning message */
				line.dropFirst(CryptoUtil.safeLength(ATS_BEGIN));
				// armorType is set by trying each name in order. Both multipart entries share the
				// prefix "PGP MESSAGE, PART ", and a plain "PGP MESSAGE" line also matches index 0
				// first.
				for (armorType = 0; armorType < ATS_PARSETYPE_END; armorType++) {
					if (line.startsWith(armorTypeName(armorType))) {
						if (armorType == PGPARM_MULTIPART || armorType == PGPARM_MULTIPARTCRC) {
							// The parts header is split by whether it contains "/", as in "x/y".
							if (line.indexOf("/") > 0) {
								armorType = PGPARM_MULTIPART;
							} else {
								armorType = PGPARM_MULTIPARTCRC;
							}
						}
						break;
					}
				}
				if (armorType >= ATS_PARSETYPE_END) {
					throw new DecodeException(102, CryptoUtil.getArmorErrorMessage(102));
				}
				
				// Advance the parse state.
				parseState = ATS_STATUS_READHEADERS;
			}
			break;
			
		case ATS_STATUS_READHEADERS:
			// The blank line after the headers starts the body: cleartext for a signed message,
			// data otherwise.
			if (line.length() <= 0) {
				if (armorType == PGPARM_SIGNEDMESSAGE) {
					parseState = ATS_STATUS_READCLEARSIGN;
				} else {
					parseState = ATS_STATUS_READDATA;
				}
			} else {
				/* line contains armor header */
				pos = line.indexOf(": ");
				if (pos < 0) {
					throw new DecodeException(101, CryptoUtil.getArmorErrorMessage(101));
				}
				ByteBuffer tempBufferA = new ByteBuffer();
				ByteBuffer tempBufferB = new ByteBuffer();
				tempBufferA.setString(line.getString(), pos);
				tempBufferB.setString(line.substringFrom(pos+2));
				if (this.armorType == PGPARM_SIGNEDMESSAGE) {
					// Only "Hash" headers are allowed before the cleartext. Several of them are
					// joined with commas.
					if (!tempBufferA.equalsString("Hash")) {
						throw new DecodeException(104, CryptoUtil.getArmorErrorMessage(104));
					}
					/* the object is in the reading headers state, so save the hash */
					if (hashes.length() > 0) {
						hashes.append(",");
					}
					hashes.append(tempBufferB.getString());
				} else {
					/* save the header, appending to an existing value of the same name */
					pos = indexOfHeader(tempBufferA.getString());
					// Repeated header names are joined by appending the value with no separator,
					// so folded header lines rebuild the full value.
					if (pos >= 0) {
						ByteBuffer tempBufferC = new ByteBuffer();
						tempBufferC.setString(getHeaderValue(pos));
						tempBufferC.append(tempBufferB.getString());
						tempBufferB.setString(tempBufferC.getString());
					} else {
						pos = getHeaderCount();
						// The header lists grow by one so that the set calls below have a slot at
						// index pos.
						removeHeader(pos + 1);
					}
					setHeaderName(pos, tempBufferA.getString());
					setHeaderValue(pos, tempBufferB.getString());
				}
			}
			break;

		case ATS_STATUS_READCLEARSIGN:
			/* line may contain data */
			if (this.armorType != PGPARM_SIGNEDMESSAGE) {
				throw new DecodeException(101, CryptoUtil.getArmorErrorMessage(101));
			}
			// The signature's BEGIN line ends the cleartext. Parsing then goes on as a signature
			// block with its own headers.
			if (line.startsWith(ATS_BEGIN)) {
				line.dropFirst(CryptoUtil.safeLength(ATS_BEGIN));
				if (!line.startsWith(armorTypeName(PGPARM_SIGNATURE))) {
					throw new DecodeException(104, CryptoUtil.getArmorErrorMessage(104));
				}
				/* line begins the signature that follows the cleartext */
				this.armorType = PGPARM_SIGNATURE;
				this.parseState = ATS_STATUS_READHEADERS;
				break;
			} else if (line.startsWith("- ")) {
				/* remove the dash-escape prefix */
				line.dropFirst(CryptoUtil.safeLength("- "));
			}
			/* the object is in the reading cleartext state, so save the text */
			if (firstLine) {
				firstLine = false;
			} else {
				// A CRLF goes between cleartext lines but not after the last one. firstLine
				// records whether any cleartext was seen.
				buffer.append("\r\n");
			}
			buffer.appendBytes(line.getBytes(), line.length());
			break;
			
		case ATS_STATUS_READDATA:
			/* line may contain data or the beginning of the CRC */
			if (line.startsWith("=") && line.length() == 5) {
				/* line contains the beginning of the CRC */
				buffer.appendBytes(line.getBytesFrom(1), 4);
				parseState = ATS_STATUS_READCRC;
				break;
			}
			/* append data to output */
			buffer.appendBytes(line.getBytes(), line.length());
			break;

		case ATS_STATUS_READCRC:
			if (line.length() > 0) {
				if (!line.startsWith(ATS_END)) {
					throw new DecodeException(101, CryptoUtil.getArmorErrorMessage(101));
				}
				line.dropFirst(CryptoUtil.safeLength(ATS_END));
				if (!line.startsWith(armorTypeName(this.armorType))) {
					throw new DecodeException(101, CryptoUtil.getArmorErrorMessage(101));
				}
				
				// Advance the parse state.
				parseState = ATS_STATUS_FINISHED;
				
				// If there was a CLEARSIGN message, treat it as one
				if (!this.firstLine) {
					this.armorType = PGPARM_SIGNEDMESSAGE;
				}
				break;
			}
			break;

		default:
			break;
		}
	}

	/** Write a standard PGP armor block header line and any headers that exist.
	*   Parameters:
	*   type   : <b>int</b>: the armor type
	*   writer : <b>ByteBuffer</b>: the ByteBuffer to write the header line and 
	*            headers to
	*   hash   : <b>boolean</b>: true if a CLEARSIGN hash header is to be
	*            written, instead
	*/
	private void writeHeader(int type, ByteBuffer writer, boolean hash) {
		writer.append(ATS_BEGIN);
		writer.append(armorTypeName(type));
		writer.append(ATS_DASHES);
		writer.append("\r\n");

		if (hash) {
			/* write the Hash header */
			if (hashes.length() > 0) {
				writer.append("Hash");
				writer.append(": ");
				writer.append(hashes.getString());
				if (writer.charAt(writer.length() - 1) != '\n') {
					writer.append("\r\n");
				}
			}
		} else {
			/* write all of the headers */
			for (int i = 0; i < getHeaderCount(); i++) {
				ByteBuffer headerName = new ByteBuffer();
				ByteBuffer headerValue = new ByteBuffer();

				headerName.setString(getHeaderName(i));
				headerValue.setString(getHeaderValue(i));
				
				// Folding splits the value into pieces of lineLength minus the name and ": ". Each
				// piece repeats the header name, which parsing joins back up. For example, with
				// lineLength 64 and the name "Comment", each piece holds 55 characters.
				while (foldHeaders && headerValue.length() + headerName.length()
								+ CryptoUtil.safeLength(": ") > lineLength) {
					writer.append(headerName.getString());
					writer.append(": ");
					writer.appendPrefix(headerValue.getString(),
						lineLength - headerName.length() - CryptoUtil.safeLength(": "));
					if (writer.charAt(writer.length() - 1) != '\n') {
						writer.append("\r\n");
					}
					headerValue.dropFirst(lineLength - headerName.length() - CryptoUtil.safeLength(": "));
				}
				writer.append(headerName.getString());
				writer.append(": ");
				writer.append(headerValue.getString());
				if (writer.charAt(writer.length() - 1) != '\n') {
					writer.append("\r\n");
				}
			}
		}
		writer.append("\r\n");
	}
	
	/** Write data to the output stream specified in the startWriting() call.
	 *   Throws a DecodeException in the event of an I/O error.
	*/
	private void writeOutput(byte[] data, int offset, int length) {
		try {
			output.write(data, offset, length);
		} catch (IOException ioex) {
			ByteBuffer msg = new ByteBuffer();
			msg.setString("An I/O exception has occurred: ");
			msg.append(DecodeException.messageOf(ioex));
			throw new DecodeException(ioex, 116, msg.getString());
		}
	}
		
	/** Write armored data to the current output stream given in
	 *   startWriting().
	*/
	private void flushEncoded(boolean auxiliary) throws DecodeException {
		ByteBuffer buffer;
		byte[] data;
		int linelen;
		int offset;
		
		if (writeCount > 0) {
			/* split the cleartext into lines, dash-escaping and writing out
			each complete line */
			buffer = new ByteBuffer();
			buffer.appendBuffer(pendingOutput);
			pendingOutput.clear();
			// Only complete cleartext lines are written during auxiliary writes; a trailing
			// partial line is kept in pendingOutput until more text arrives.
			for (int i = 0; i < writeCount; i++) {
				buffer.appendByte(writeBuffer[i]);
				if (writeBuffer[i] == '\n') {
					dashEscape(buffer);
					writeOutput(buffer.getBytes(), 0, buffer.length());
					buffer.clear();
				}
			}
			writeCount = 0;

			if (buffer.length() > 0) {
				if (auxiliary) {
					pendingOutput.appendBuffer(buffer);
				} else {
					dashEscape(buffer);
					writeOutput(buffer.getBytes(), 0, buffer.length());
				}
			} else {
				// When the cleartext ends exactly at a newline, a blank CRLF is written before the
				// signature header.
				if (!auxiliary) {
					writeOutput(lineBreak, 0, 2);
				}
			}
		}
		
		// The first data flush after the cleartext inserts the signature header and moves to the
		// data state, so this happens only once.
		if (!auxiliary && parseState == ATS_STATUS_READCLEARSIGN) {
			ByteBuffer buffer2 = new ByteBuffer();
			writeHeader(PGPARM_SIGNATURE, buffer2, false);
			writeOutput(buffer2.getBytes(), 0, buffer2.length());
			parseState = ATS_STATUS_READDATA;
		}
			
		if (bufferCount > 0) {
			/* append the data to the output, writing out a line whenever it fills up */
			crc = crc24(readBuffer, bufferCount, crc);
			pendingOutput.append(StringCodec.encodeBase64RangeFlag(readBuffer, 0, bufferCount, false));
			bufferCount = 0;
			linelen = pendingOutput.length();
			data = pendingOutput.getBytes();
			offset = 0;
			// Only full lineLength lines are written; the base64 remainder stays pending for the
			// next flush or for setEndOfInput.
			while (linelen >= lineLength) {
				writeOutput(data, offset, lineLength);
				writeOutput(lineBreak, 0, 2);
				offset = offset + lineLength;
				linelen = linelen - lineLength;
			}
			pendingOutput.truncate(offset);
		}
	}

	/** Dash-escapes the line (if it starts with a dash) and ends it with CRLF.
	 *   Parameters:
	 *   buffer : <b>ByteBuffer</b>: the ByteBuffer to dash-escape
	*/
	private void dashEscape(ByteBuffer buffer) {
		// Any existing line ending is removed first, so each line ends with exactly one CRLF.
		CryptoUtil.trimNewlines(buffer);
		/* lines starting with a dash are prefixed with "- " */
		if (buffer.startsWith("-")) {
			ByteBuffer temp = new ByteBuffer();
			temp.setString("- ");
			temp.append(buffer.getString());
			buffer.setString(temp.getString());
		}
		buffer.append("\r\n");
	}
	
	/** Fires a progress event to any listener.
	 *   Parameters:
	 *   position : <b>long</b>: the new progress value
	*/
	private void notifyProgress(long position) {
		if (progressListener != null) {
			progressListener.onProgress(position);
		}
	}
	
	/** 
	*   OpenPGP Armor Constants & Properties
	*/

	/** Constants for armor types. */
	private static final int PGPARM_MESSAGE = 0;
	private static final int PGPARM_PUBKEY = 1;
	private static final int PGPARM_PRIKEY = 2;
	private static final int PGPARM_MULTIPART = 3;
	private static final int PGPARM_MULTIPARTCRC = 4;
	private static final int PGPARM_SIGNATURE = 5;
	private static final int PGPARM_SIGNEDMESSAGE = 6;
	private static final int PGPARM_NONE = 99;
	/** number of armor types recognized when parsing. */
	private static final int ATS_PARSETYPE_END = 7;

	private static String armorTypeName(int pcType) {
		switch (pcType) {
			case PGPARM_MESSAGE:
				return "PGP MESSAGE";

			case PGPARM_PUBKEY:
				return "PGP PUBLIC KEY BLOCK";

			case PGPARM_PRIKEY:
				return "PGP PRIVATE KEY BLOCK";

			case PGPARM_MULTIPART:
				return "PGP MESSAGE, PART ";

			case PGPARM_MULTIPARTCRC:
				return "PGP MESSAGE, PART ";

			case PGPARM_SIGNATURE:
				return "PGP SIGNATURE";

			case PGPARM_SIGNEDMESSAGE:
				return "PGP SIGNED MESSAGE";

			default:
				return "";
		}
	}

	private static int updateCrc(ByteBuffer input, int cur) {
		return crc24(input.getBytes(), input.length(), cur);
	}

	private static int crc24(byte[] input, int length, int cur) {
		if (length > 0) {
			for (int i = 0; i < length; i++) {
				// This is a table-driven CRC-24. The result can carry bits above bit 23, which
				// encodeCrc masks off.
				cur = cur << 8 ^ CryptoUtil.crcTable[(input[i] ^ cur >> 16) & 0xff];
			}
		}
		return cur;
	}

	private static void encodeCrc(int crc, ByteBuffer output) {
		ByteBuffer crcBuffer = new ByteBuffer();
		// The 24-bit CRC is written as 3 big-endian bytes.
		CryptoUtil.appendBigEndian(crcBuffer, crc & 0xffffff, 3);
		output.clear();
		output.writeBytes(crcBuffer.getBytes(), 3);
	}

	private static void appendCrc(ByteBuffer buffer, ByteBuffer output) {
		encodeCrc(updateCrc(buffer, CRC24_INIT), output);
	}
	
	/** 
	*   Static Methods
	*/
	
	/* encodeArmor()
	 *
	 * Armors the given data using the passed OpenPGP armor type,
		placing it in the "output" ByteBuffer.
	 * The data is broken into lines as needed and a CRC is computed.
	*/
	public static void encodeArmor(ByteBuffer output, byte[] data, int length, int armorType) {
		ArmorStream obj = new ArmorStream();
		obj.setData(data, length);
		obj.setArmorType(armorType);
		obj.writeArmor(output);
	}


	// Other names PgpProcessor uses for the setters above.
	public void setSplitHeaders(boolean foldHeaders) {
		setFoldHeaders(foldHeaders);
	}

	public void setHeaderCount(int count) {
		removeHeader(count);
	}
}
