/*
 * Static helpers convert between strings and byte arrays in chosen character sets, copy and
 * compare byte ranges, pack integers into big- or little-endian byte arrays, split delimited text,
 * and wrap and unwrap PEM blocks. Base64 and hex work is handed to BinaryTextCodec: each call
 * builds a fresh codec, configures it and runs encode or decode. The many short-named entry points
 * all funnel into encodeBase64Lines, transcodeFull or transcodeRange. Apart from the constant byte
 * arrays, no state is shared between calls, so the methods can be called in any order. Codec
 * failures mostly come back as EMPTY_BYTES, but encodePemFull lets them propagate, and decodePem
 * may read a file when its input holds no BEGIN line.
 */
package ZaldeBex;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.UUID;
import java.util.Vector;

/**
 * This class has static functions used for managing strings and raw text
 * byte[] arrays including character set support.
 */
public class StringCodec extends CodecBase
{
	// Raw Latin-1 bytes of the certificate PEM boundary lines.
	static final byte[] PEM_BEGIN_CERT = stringToLatin1Bytes("-----BEGIN CERTIFICATE-----");
	static final byte[] PEM_END_CERT = stringToLatin1Bytes("-----END CERTIFICATE-----");
	/**
	 * Same array as CodecBase's CRLF; encodePemFull compares the data's tail against it to decide
	 * whether a closing line break must be added.
	 */
	static final byte[] NEWLINE_BYTES = CRLF;

	// Japanese character set names.
	static final String[] JAPANESE_CHARSETS = {"ISO-2022-JP", "UTF-8", "SHIFT_JIS", "EUC-JP"};

	/**
	 * Converts a null string to empty - null to "".
	 * 
	 * @param s input string.
	 * @return output string that is never null.
	 */
	public static String orEmptyString (String s)
	{
		if (s != null)
			return s;
		return "";
	}

	/**
	 * Converts a null byte[] array to empty - this is null to EMPTY_BYTES.
	 * 
	 * @param b input array.
	 * @return output array that is never null.
	 */
	public static byte[] orEmptyBytes (byte[] b)
	{
		if (b != null)
			return b;
		// Returns the EMPTY_BYTES constant rather than allocating, so every null input maps to
		// that one array.
		return EMPTY_BYTES;
	}

	/**
	 * Returns a copy of the supplied buffer.
	 * 
	 * @param buffer buffer of bytes to copy.
	 * @return a copy of the supplied buffer.
	 */
	public static byte[] copyBytes (byte[] buffer)
	{
		// A null buffer gives EMPTY_BYTES instead of throwing, so callers always get a usable
		// array back.
		if (buffer == null)
			return EMPTY_BYTES;

		return copyRangeRaw(buffer, 0, buffer.length);
	}

	/**
	 * Copies a range of bytes from one array to another, including bounds
	 * checking so that the start and length do not go past the end of the
	 * array.
	 * 
	 * @param source Array to copy bytes from.
	 * @param start starting point in source array.
	 * @param length length of data to copy.
	 * @return An array containing the specified range of bytes from the
	 *         source array.
	 */
	public static byte[] copyRange (byte[] source, int start, int length)
	{
		if (source == null)
			return EMPTY_BYTES;

		// Clamping example: for a 10-byte source, start 8 and length 5 become start 8 and length
		// 2, and start 15 becomes 10 with length 0, giving an empty array; a negative start is
		// moved to 0.
		if (start < 0)
			start = 0;
		else if (start > source.length)
			start = source.length;

		if (length < 0)
			length = 0;

		// Runs after start is clamped, so source.length - start is never negative here.
		if (start + length > source.length)
			length = source.length - start;

		return copyRangeRaw(source, start, length);
	}

	/**
	 * Copies a range without bounds checking.
	 * 
	 * @param source source array to copy from.
	 * @param start starting index of range to copy.
	 * @param length length of data to copy.
	 * @return A new byte[] array containing the range copied out.
	 */
	private static byte[] copyRangeRaw (byte[] source, int start, int length)
	{
		// No checks are made here; callers must pass an in-range start and length, which copyRange
		// does by clamping and copyBytes does by passing the whole array.
		byte[] output = new byte[length];
		SystemHelper.copyBytes(source, start, output, 0, length);
		return output;
	}

	/**
	 * Decodes a base64 string, read as Latin-1 bytes.
	 * 
	 * @param s string to decode.
	 * @return decoded bytes.
	 */
	static byte[] transcodeBytes (String s)
	{
		// Latin-1 maps each char 0-255 to exactly one byte, so the base64 text reaches the decoder
		// byte for byte; type 1 is the base64 type that decodeBase64Bytes also uses.
		return transcodeRange(1, stringToLatin1Bytes(s));
	}

	/** Decodes a base64 string (other name of transcodeBytes). */
	static byte[] encodeBase64FromString (String s)
	{
		return transcodeBytes(s);
	}

	/** Decodes bytes of the given data type (other name of transcodeRange). */
	static byte[] transcodeBytes (int type, byte[] data)
	{
		return transcodeRange(type, data);
	}

	/** Encodes bytes as a Base64 string, with or without line breaks. */
	static String encodeBase64 (byte[] b, boolean breaks)
	{
		// Line breaks follow the breaks flag; the base64 bytes are ASCII, so decoding them with
		// the default charset keeps the text unchanged.
		return newStringDefault(encodeBase64Flag(b, breaks));
	}

	/**
	 * Decodes base64 data held in a byte array.
	 * 
	 * @param b bytes to decode.
	 * @return decoded bytes.
	 */
	static byte[] decodeBase64Bytes (byte[] b)
	{
		return transcodeRange(1, b);
	}

	/** Another name callers use for decodeBase64Bytes (decodes base64). */
	static byte[] decodeBase64 (byte[] b)
	{
		return decodeBase64Bytes(b);
	}

	/** Another name callers use for newStringDefault. */
	static String getString (byte[] value)
	{
		return newStringDefault(value);
	}

	/**
	 * Encodes bytes into a Base64-encoded byte array, inserting line breaks.
	 * 
	 * @param b byte array to encode into a base64-encoded string.
	 * @return base64-encoded string.
	 */
	static byte[] encodeBase64WithBreaks (byte[] b)
	{
		return encodeBase64Flag(b, true);
	}

	/**
	 * Encodes bytes into a Base64-encoded byte array, possibly inserting line
	 * breaks.
	 * 
	 * @param b byte array to encode into a base64-encoded string.
	 * @param breaks whether to insert line breaks.
	 * @return base64-encoded string.
	 */
	static byte[] encodeBase64Flag (byte[] b, boolean breaks)
	{
		// b must not be null, since its length is read here, unlike copyBytes, which maps null to
		// empty.
		return encodeBase64RangeFlag(b, 0, b.length, breaks);
	}

	/**
	 * Encodes bytes into a Base64-encoded string.
	 * 
	 * @param b bytes to encode.
	 * @return Base64-encoded string.
	 */
	static String encodeBase64ToString (byte[] b)
	{
		// Always inserts line breaks, because encodeBase64Range passes true, every 76 characters.
		return newStringDefault(encodeBase64Range(b, 0, b.length));
	}

	/**
	 * Encodes bytes into a Base64-encoded byte array with line breaks.
	 * 
	 * @param data array of bytes to encode.
	 * @param start starting offset of data to encode.
	 * @param length length of data to encode.
	 * @return Base64-encoded bytes.
	 */
	static byte[] encodeBase64Range (byte[] data, int start, int length)
	{
		return encodeBase64RangeFlag(data, start, length, true);
	}

	/**
	 * Encodes base 64 data into a byte array.
	 * 
	 * @param data array of bytes to encode.
	 * @param start starting offset of data to encode.
	 * @param length length of data to encode.
	 * @param breaks whether to insert line breaks.
	 * @return output byte array.
	 */
	static byte[] encodeBase64RangeFlag (byte[] data, int start, int length, boolean breaks)
	{
		// 76 is the line length used by every base64 helper here; PEM encoding passes 72 instead.
		return encodeBase64Lines(data, start, length, breaks, 76);
	}

	/**
	 * Encodes base 64 data.  All other base 64 encoding routines lead up to here.
	 * 
	 * @param data array of bytes to encode.
	 * @param start starting offset of data to encode.
	 * @param length length of data to encode.
	 * @param breaks whether or not to insert line breaks.
	 * @param line_length number of characters between line breaks.
	 * @return output byte array.
	 */
	static byte[] encodeBase64Lines
			(byte[] data, int start, int length, boolean breaks, int line_length)
	{
		// A new codec per call means no settings or buffers carry over between encodes.
		BinaryTextCodec text = new BinaryTextCodec(null, new Object());
		// The flag decides whether line breaks go in at all; line_length only sets their spacing
		// once they are on.
		text.setBase64LineBreak(breaks);
		text.setUpperHex(false);
		text.setInput(data, start, length);
		text.supportsJdk(1);
		// Type 1 selects base64 before the line length is handed over, and both are set after the
		// input range, the order used on every path here.
		text.initJdkHandler(line_length);
		try
		{
			text.encode();
		}
		catch (ComponentException e)
		{
			// A failure returns EMPTY_BYTES, so a caller cannot tell a failed encode from encoding
			// an empty range.
			return EMPTY_BYTES;
		}
		return text.getOutputBytes();
	}

	/**
	 * Decodes a byte array of the given data type.
	 * 
	 * @param type input data type to decode.
	 * @param data bytes containing text data to decode.
	 * @return decoded data.
	 */
	static byte[] transcodeRange (int type, byte[] data)
	{
		// data must not be null, since its length is read here.
		return transcodeRange(type, data, 0, data.length);
	}

	/**
	 * Decodes a range of a byte array of the given data type.
	 * 
	 * @param type input data type to decode.
	 * @param data bytes containing text data to decode.
	 * @param start starting offset of data to decode.
	 * @param length length of data to decode.
	 * @return decoded data.
	 */
	static byte[] transcodeRange (int type, byte[] data, int start, int length)
	{
		BinaryTextCodec text = new BinaryTextCodec(null, new Object());
		text.setHandleProgress(false);
		// For decoding, the encoded text goes into the codec's output side and the decoded result
		// is read back from its input side, the reverse of the encoding methods.
		text.setOutput(data, start, length);
		text.supportsJdk(type);
		try
		{
			text.decode();
		}
		catch (ComponentException e)
		{
			// As with encoding, a decode failure returns EMPTY_BYTES rather than throwing.
			return EMPTY_BYTES;
		}
		return text.getInputBytes();
	}

	/**
	 * Encodes a byte array as the given data type.
	 * 
	 * @param type data type identifier.
	 * @param data byte array containing data.
	 * @return encoded data.
	 */
	static byte[] transcodeAll (int type, byte[] data)
	{
		// Lower-case letters are requested; transcodeFlag is the path for upper case.
		return transcodeFull(type, data, 0, data.length, false);
	}

	/**
	 * Converts byte data.
	 * 
	 * @param type data type identifier.
	 * @param data byte array to encode.
	 * @param upper whether to generate upper case letters.
	 * @return encoded bytes.
	 */
	static byte[] transcodeFlag (int type, byte[] data, boolean upper)
	{
		return transcodeFull(type, data, 0, data.length, upper);
	}

	/**
	 * Converts a range of byte data.
	 * 
	 * @param type data type identifier.
	 * @param data byte array to encode.
	 * @param start starting offset of data to encode.
	 * @param length number of bytes to encode.
	 * @return encoded bytes.
	 */
	static byte[] transcodeSpan (int type, byte[] data, int start, int length)
	{
		return transcodeFull(type, data, start, length, false);
	}

	/**
	 * Transcodes data for range.
	 * 
	 * @param type data type identifier.
	 * @param data byte array to encode.
	 * @param start starting offset of data to encode.
	 * @param length number of bytes to encode.
	 * @param upper whether to generate upper case letters.
	 * @return encoded bytes.
	 */
	static byte[] transcodeFull (int type, byte[] data, int start, int length, boolean upper)
	{
		// General encoder for any data type the codec supports; upper affects only the hex letters
		// the codec emits.
		BinaryTextCodec text = new BinaryTextCodec(null, new Object());
		text.setUpperHex(upper);
		text.setInput(data, start, length);
		text.supportsJdk(type);
		try
		{
			text.encode();
		}
		catch (ComponentException e)
		{
			return EMPTY_BYTES;
		}
		// EMPTY_BYTES is also returned on failure, so an empty result is ambiguous.
		return text.getOutputBytes();
	}

	/**
	 * Returns an int from the specified number of data bytes.
	 * 
	 * @param bytes data array.
	 * @param start starting point in data array.
	 * @param length number of bytes to use in calculation.
	 * @param littleEndian whether the least significant byte comes first.
	 * @return 32-bit int value.
	 */
	static int readIntEndian (byte[] bytes, int start, int length, boolean littleEndian)
	{
		int ret = 0;
		// No bounds checks: start + length must stay within bytes, or an
		// ArrayIndexOutOfBoundsException results.
		if (littleEndian == false)
		{
			for (; length > 0; length--, start++)
			{
				// Big-endian: each new byte is shifted in from the right, so {0x12, 0x34} gives
				// 0x1234.
				ret <<= 8;
				ret |= bytes[start] & 0xFF;
			}
		}
		else
		{
			for (int n = 0; n < length; n++, start++)
			{
				// Little-endian: byte n lands n*8 bits up, so {0x12, 0x34} gives 0x3412.
				ret |= (bytes[start] & 0xFF) << (n*8);
			}
		}
		return ret;
	}

	/**
	 * Returns a big-endian int from the specified number of data bytes.
	 * 
	 * @param bytes data array.
	 * @param start starting point in data array.
	 * @param length number of bytes to use in calculation.
	 * @return 32-bit int value.
	 */
	static int readIntBigEndian (byte[] bytes, int start, int length)
	{
		// Same as readIntEndian with littleEndian false, for example {0x00, 0x01, 0x00} gives 256.
		return readIntEndian(bytes, start, length, false);
	}

	/**
	 * Converts an String to an integer, checking for exceptions.  Throws a
	 * ComponentException if necessary.
	 * 
	 * @param token string representation of integer.
	 * @return integer value of string.
	 * @throws ComponentException thrown if invalid integer content is found.
	 */
	static int parseIntStrict (String token) throws ComponentException
	{
		try
		{
			// trim lets padded input such as " 42 " parse as 42.
			return Integer.parseInt(token.trim());
		}
		catch (Exception e)
		{
			// Any failure, including a NumberFormatException or a null token, is turned into a
			// ComponentException with code 202 carrying the original message.
			throw new ComponentException(202, "Error parsing integer: "
					+ ComponentException.messageOf(e));
		}
	}

	/**
	 * Converts an integer to a 1, 2, 3, or 4-byte byte array.  Only generates
	 * the necessary bytes for the supplied value.  For example a value of 15
	 * generates 1 byte.  The least significant byte comes first.
	 * 
	 * @param n number to encode into minimal bytes.
	 * @return minimum byte array that can be used to encode the specified int.
	 */
	static byte[] intToMinimalBytes (int n)
	{
		int bytes = 4;
		int mask = 0xFF000000;
		// Walks from the top byte down and stops at the first non-zero one; byte 0 is never
		// tested, so at least one byte is always produced.
		for (; bytes > 1; bytes--, mask >>>= 8)
		{
			if ( (mask & n) != 0)
				break;
		}
		// Example: 0x1234 stops with bytes 2 and gives {0x34, 0x12}; any negative n has its top
		// byte set and gives four bytes.
		byte[] ret_val = new byte[bytes];
		for (int i = 0; i < bytes; i++, n >>>= 8)
		{
			ret_val[i] = (byte)n;
		}
		return ret_val;
	}

	/**
	 * Converts an integer to a big-endian array of the given length, at most
	 * four bytes.
	 * 
	 * @param value number to encode.
	 * @param num_bytes size of array - 1, 2, 3, or 4.
	 * @return value in exactly num_bytes.
	 */
	static byte[] intToBytes (int value, int num_bytes)
	{
		// Requests above four are capped at four, so the output never exceeds an int's width.
		final int kNumBytes = Math.min(num_bytes, 4);
		byte[] ret_val = new byte[kNumBytes];
		int spot = 0;
		for (int i = 0; i < kNumBytes; i++, spot++)
		{
			// Fills from the last index backward to make the result big-endian, so value 0x0102
			// with two bytes gives {0x01, 0x02}; higher bytes that do not fit are dropped.
			ret_val[kNumBytes - spot - 1] = (byte)((value) & 0xFF);
			value >>= 8;
		}
		return ret_val;
	}

	/**
	 * Returns an integer value from a byte array.
	 * 
	 * @param n byte array to decode.
	 * @param start position in buffer to begin reading.
	 * @param num_bytes number of bytes to decode - up to four.
	 * @return integer representation of the provided bytes.
	 */
	static int bytesToInt (byte[] n, int start, int num_bytes)
	{
		int num = 0;
		// The count is capped by four and by the bytes left after start, so {0x01, 0x02, 0x03}
		// with start 1 and num_bytes 4 reads two bytes and gives 0x0203.
		final int kNumBytes = Math.min(Math.min(num_bytes, 4), n.length - start);
		for (int spot = start; spot < start + kNumBytes; spot++)
		{
			num <<= 8;
			num |= (n[spot] & 0xFF);
		}
		return num;
	}

	/**
	 * Decodes a certificate in PEM format to a normal byte array.
	 * 
	 * @param pem Certificate in PEM format, or the bytes of a path to a file
	 *            holding it.
	 * @return decoded certificate.
	 */
	public static byte[] decodeCertificate (byte[] pem)
	{
		// With the title CERTIFICATE the marker lines built by decodePem match PEM_BEGIN_CERT and
		// PEM_END_CERT.
		return decodePem(pem, "CERTIFICATE");
	}

	/**
	 * Encodes a normal byte array into PEM format.
	 * 
	 * @param data object to encode.
	 * @param title String such as "CERTIFICATE".
	 * @return encoded bytes.
	 */
	static byte[] encodePem (byte[] data, String title)
	{
		// Five dashes gives the usual "-----BEGIN X-----" lines with no padding spaces.
		return encodePemDashes(data, title, 5);
	}

	/**
	 * Encode Pem (Internal).
	 * 
	 * @param data byte[] containing content to be encoded.
	 * @param title String title that applies to content.
	 * @param dash_count Number of dashes to apply to BEGIN and END lines.
	 * @return encoded data.
	 */
	static byte[] encodePemDashes (byte[] data, String title, int dash_count)
	{
		return encodePemHeader(data, title, dash_count, "");
	}

	/**
	 * Encode Pem (Internal), allowing the user to specify a header field to be
	 * added between the PEM tags and the PEM-encoded content.
	 * 
	 * @param data object to encode.
	 * @param title String such as "CERTIFICATE".
	 * @param dash_count Number of dashes to apply to BEGIN and END lines.
	 * @param header Extra data (such as Proc-Type or DEK-Info lines) to
	 *            insert.
	 * @return encoded bytes.
	 */
	static byte[] encodePemHeader
			(byte[] data, String title, int dash_count, String header)
	{
		// 72 characters per base64 line for PEM bodies, shorter than the 76 used by the plain
		// base64 helpers.
		return encodePemFull(data, title, dash_count, 72, header);
	}

	/**
	 * Encode Pem (internal).
	 * 
	 * @param data object to encode.
	 * @param title String such as "CERTIFICATE".
	 * @param dash_count Number of dashes to apply to BEGIN and END lines.
	 * @param nf_limit line length of the base64-encoded content.
	 * @param header Extra data (such as Proc-Type or DEK-Info lines) to
	 *            insert.
	 * @return encoded bytes.
	 */
	static byte[] encodePemFull
			(byte[] data, String title, int dash_count, int nf_limit, String header)
	{
		// don't return PEM data for a null or empty string if no content is passed in.
		if (data == null || data.length == 0)
			return EMPTY_BYTES;
		// A non-empty header is given a CRLF ending so the base64 body starts on its own line; a
		// null header counts as none.
		if (header == null)
			header = "";
		else if (header.length() > 0 && !header.endsWith("\r\n"))
			header += "\r\n";

		String dashes = "";
		for (int i = 0; i < dash_count; ++i)
		{
			dashes += "-";
		}
		// Each dash short of five adds one space on both sides of the label, so dash_count 3 gives
		// "---  BEGIN X  ---"; dashes is built first because this loop changes dash_count.
		String spaces = "";
		for (; dash_count < 5; ++dash_count)
		{
			spaces += " ";
		}
		// The title is upper-cased on both marker lines, and each line ends with CRLF.
		final byte[] kBegin = stringToLatin1Bytes(dashes + spaces + "BEGIN " + title.toUpperCase()
				+ spaces + dashes + "\r\n");
		final byte[] kEnd = stringToLatin1Bytes(dashes + spaces + "END " + title.toUpperCase() + spaces
				+ dashes + "\r\n");

		// If binary data is passed in, encode it to base64.
		if (containsHighBit(data))
		{
			// Only binary data is encoded; input with no high-bit bytes in its first 5000 is taken
			// as base64 text already and wrapped unchanged.
			BinaryTextCodec coder = new BinaryTextCodec(null, new Object());
			coder.setInput(data, 0, data.length);
			coder.supportsJdk(1);
			coder.initJdkHandler(nf_limit);
			// This encode is not wrapped in a try block, so a ComponentException reaches the
			// caller here, unlike the other encoders, which return EMPTY_BYTES.
			coder.encode();
			data = coder.getOutputBytes();
		}

		// If the data does not end with newline, add one.
		final byte[] kEndl = ByteBuilder.endsWith(data, NEWLINE_BYTES) ? EMPTY_BYTES : NEWLINE_BYTES;
		// Order: BEGIN line, header, body, an optional CRLF so the END line starts a line of its
		// own, then the END line.
		return new ByteBuilder().appendBytes(kBegin).appendString(header).appendBytes(data)
				.appendBytes(kEndl).appendBytes(kEnd).toByteArray();
	}

	/**
	 * Determines whether data is binary rather than text such as base64.  Does
	 * not return an error if the data is not properly formed, it detects only
	 * whether there are binary bytes among the first 5000.  This function is
	 * used because content that is Base64 encoded does not contain bytes with
	 * the high bit set.
	 * 
	 * @param data Data array to evaluate.
	 * @return true if the data contains bytes with the high bit set.
	 */
	static boolean containsHighBit (byte[] data)
	{
		boolean binary = false;
		final int kMaxLoops = 5000;
		// Only the first 5000 bytes are checked, so a 6000-byte array whose only high-bit byte
		// sits at index 5500 counts as text; an empty array gives false.
		final int kNumbits = Math.min(kMaxLoops, data.length);
		for (int i = 0; i < kNumbits; ++i)
		{
			if ( (data[i] & 0x80) != 0x00)
			{
				binary = true;
				break;
			}
		}
		return binary;
	}

	/**
	 * Decodes a PEM-encoded object of any type.  If the data holds no BEGIN
	 * line, it is taken as the path of a file to read the object from.
	 * 
	 * @param pem PEM-encoded object to decode.
	 * @param title String such as "CERTIFICATE".
	 * @return decoded bytes.
	 */
	static byte[] decodePem (byte[] pem, String title)
	{
		// don't return PEM data for a null or empty string if no content is
		// passed in.
		if (pem == null || pem.length == 0)
			return EMPTY_BYTES;
		// The markers have exactly five dashes and no line ending, so they also match inside CRLF
		// or LF text.
		final byte[] kBegin = stringToLatin1Bytes("-----BEGIN " + title.toUpperCase() + "-----");
		final byte[] kEnd = stringToLatin1Bytes("-----END " + title.toUpperCase() + "-----");
		ByteBuilder data = new ByteBuilder();
		data.setDataBytes(pem);
		// The search runs on the original bytes first; -1 means there is no BEGIN line.
		int pos = data.indexOfBytes(kBegin);
		if (pos == -1)
		{
			// With no BEGIN line, the bytes are read as a path in the default charset; if no such
			// file exists, the data stays as given and is handled below as unwrapped content.
			File f = new File(newStringDefault(pem));
			if (f.exists())
			{
				try
				{
					InputStream is = new BufferedInputStream(new FileInputStream(f));

					int offset = 0;
					int numRead = 0;
					// The buffer is sized from the file length, and the loop keeps reading because
					// a single read may return fewer bytes than asked for.
					pem = new byte[(int)f.length()];
					while (offset < pem.length &&
							(numRead = is.read(pem, offset, pem.length - offset)) > 0)
					{
						offset += numRead;
					}
					is.close();
					// After a file read, pem and the search buffer both hold the file contents, so
					// the end search and the length fallback below refer to the file.
					data.setDataBytes(pem);
				}
				catch (IOException ioe)
				{
					return EMPTY_BYTES;
				}
			}
			// Searches again, because a file that has been read may contain the BEGIN line.
			pos = data.indexOfBytes(kBegin);
		}
		int start = 0;
		int end = 0;
		// When a BEGIN line is found, content starts right after it; otherwise start stays 0 and
		// the whole input is used.
		if (pos >= 0)
			start = pos + kBegin.length;
		else if (pos >= 0)
			start = pos;
		// The END search starts at the content start, so an END marker before BEGIN is not picked
		// up.
		end = data.indexOfFrom(kEnd, start);
		// A missing END marker (-1) or one before start means the content runs to the end of the
		// data.
		if (end < start)
			end = pem.length;
		pem = copyRange(pem, start, end - start);
		// Text content is base64-decoded; content with high-bit bytes is taken as binary already
		// and returned as copied, so DER input passes through.
		if (!containsHighBit(pem))
			pem = decodeBase64Bytes(pem);
		return pem;
	}

	/**
	 * Compares Certificates - encoded or not encoded.
	 * 
	 * @param cert1 certificate to compare.
	 * @param cert2 certificate to compare.
	 * @return true if they are equal.
	 */
	static boolean decodedEquals (byte[] cert1, byte[] cert2)
	{
		// Both sides are decoded first, so a PEM certificate and its DER bytes compare equal when
		// their content is the same.
		return ByteBuilder.equalArrays(decodeCertificate(cert1), decodeCertificate(cert2));
	}

	/**
	 * Returns true if the byte arrays are identical in length and data.
	 * 
	 * @param source first array to compare.
	 * @param dest second array to compare.
	 * @return true if the arrays are identical.
	 */
	static boolean bytesEqual (byte[] source, byte[] dest)
	{
		// Two nulls count as equal, but null never equals an empty array.
		if (source == null && dest == null)
			return true;
		if (source == null || dest == null)
			return false;
		if (source.length != dest.length)
			return false;
		for (int i = 0; i < source.length; ++i)
			if (source[i] != dest[i])
				return false;
		return true;
	}

	/**
	 * Splits any string into its tokens based on the delimiters provided.
	 * 
	 * @param value String to split.
	 * @param delimiters String such as " ,;".
	 * @param trimValues Whether to trim whitespace from each value.
	 * @param keepEmpty whether to keep empty values.
	 */
	public static String[] splitTokensFull
			(String value, String delimiters, boolean trimValues, boolean keepEmpty)
	{
		// Null or empty input gives an empty array, even when keepEmpty is set.
		if (value == null || value.length() == 0)
			return new String[0];

		final char[] valchars = value.toCharArray();
		final char[] delchars = delimiters.toCharArray();
		Vector tokens = new Vector();
		int begin = 0;
		int terminator = 0;

		for (int i = 0; i < valchars.length; ++i)
		{
			for (int j = 0; j < delchars.length; ++j)
			{
				if (valchars[i] == delchars[j])
				{
					// Trimming moves begin forward and terminator back over whitespace; if a token
					// is all whitespace, both meet and it becomes empty.
					if (trimValues)
					{
						// advance the beginning
						while (begin < i && Character.isWhitespace(valchars[begin]))
							begin++;
						terminator = i;
						// move the terminator back
						while (begin < terminator && Character.isWhitespace(valchars[terminator - 1]))
							terminator--;
					}
					else
						terminator = i;

					// Example with delimiter ",": "a, ,b" gives "a", " ", "b" untrimmed, "a", "b"
					// trimmed, and "a", "", "b" trimmed with keepEmpty.
					if (begin != terminator || keepEmpty)
						tokens.add(value.substring(begin, terminator));

					// The next token starts just past the delimiter; the break stops other
					// delimiter characters from being tested at the same position.
					begin = i + 1;
					break;
				}
			}
		}

		// A trailing delimiter leaves begin equal to the length, so "a," gives only "a" even with
		// keepEmpty.
		if (begin < value.length())
		{
			String s = value.substring(begin);

			if (trimValues)
				s = s.trim();

			if (s.length() > 0 || keepEmpty)
				tokens.add(s);
		}

		// Vector is untyped, so the cast gives callers a String[].
		return (String[])tokens.toArray(new String[0]);
	}

	/**
	 * Splits any string into its tokens based on the delimiters provided,
	 * skipping empty values.
	 * 
	 * @param value String to split.
	 * @param delimiters String such as " ,;".
	 * @param trimValues Whether to trim whitespace from each value.
	 */
	public static String[] splitTokensTrim (String value, String delimiters, boolean trimValues)
	{
		return splitTokensFull(value, delimiters, trimValues, false);
	}

	/**
	 * Splits any string into its tokens based on the delimiters provided.
	 * 
	 * @param value String to split.
	 * @param delimiters String such as " ,;".
	 */
	public static String[] splitTokens (String value, String delimiters)
	{
		return splitTokensTrim(value, delimiters, false);
	}

	/**
	 * Converts a section of a byte array to a string, using a specified
	 * character set name.  Falls back on Latin-1 when no character set is
	 * given or it cannot be used.
	 * 
	 * @param s data array to convert to a string.
	 * @param start position in buffer to begin reading.
	 * @param length number of data items read when creating the string.
	 * @param charset character set name, or blank to use Latin-1.
	 * @return string containing decoded byte data.
	 */
	static String newStringCharset (byte[] s, int start, int length, String charset)
	{
		// A zero length returns "" before the array or charset is touched.
		if (length == 0)
			return "";
		if (charset != null && charset.length() > 0)
		{
			try
			{
				// An unknown charset name or any other exception falls through to the Latin-1
				// conversion instead of failing.
				return new String(s, start, length, charset);
			}
			catch (Exception xbue)
			{
				// falls back on below latin1 conversion.
			}
		}
		// Latin-1 turns each byte into one char, so the result always has length chars.
		return bytesToLatin1StringRange(s, start, length);
	}

	/**
	 * Creates a string from a byte array, using a specific character set.
	 * 
	 * @param data data array to decode.
	 * @param charset Name of the Java character set to use.
	 * @return new string containing data.
	 */
	static String newStringWithCharset (byte[] data, String charset)
	{
		return newStringCharset(data, 0, data.length, charset);
	}

	/**
	 * Constructs a string from a buffer using the default character set.
	 * 
	 * @param value buffer to decode.
	 * @return string containing byte data.
	 */
	static String newStringDefault (byte[] value)
	{
		// Uses the platform default charset, so the result can differ between systems for bytes
		// outside ASCII.
		return new String(value);
	}

	/**
	 * Constructs a string from a buffer using the default character set.
	 * 
	 * @param value buffer to decode.
	 * @param start first position in buffer to read.
	 * @param length number values to read.
	 * @return string containing byte data.
	 */
	static String newStringRange (byte[] value, int start, int length)
	{
		return new String(value, start, length);
	}

	/**
	 * Converts single-byte unicode bytes into a built-in String.
	 * 
	 * @param b byte array to decode.
	 * @return converted string.
	 */
	static String bytesToLatin1String (byte[] b)
	{
		String s;
		try
		{
			// ISO-8859-1 maps bytes 0-255 directly to chars, so stringToLatin1Bytes gives back the
			// same bytes.
			s = new String(b, "ISO-8859-1");
		}
		catch (UnsupportedEncodingException e)
		{
			s = new String(b);
		}
		return s;
	}

	/**
	 * Converts a range of single-byte unicode bytes into a built-in String.
	 * 
	 * @param b byte array to decode.
	 * @param index Index to begin decoding.
	 * @param count Number of bytes to decode.
	 * @return converted string.
	 */
	static String bytesToLatin1StringRange (byte[] b, int index, int count)
	{
		String s;
		try
		{
			s = new String(b, index, count, "ISO-8859-1");
		}
		catch (UnsupportedEncodingException e)
		{
			s = new String(b, index, count);
		}
		return s;
	}

	/**
	 * Converts UTF-8 bytes into a built-in String, leaving out a terminating
	 * zero if present.
	 * 
	 * @param b byte array to decode.
	 * @return converted string.
	 */
	static String bytesToUtf8StringTrimNul (byte[] b)
	{
		// Only one trailing zero byte is removed: {0x41, 0x00} gives "A", but {0x41, 0x00, 0x00}
		// keeps one NUL char.
		if (b != null && b.length > 0 && b[b.length - 1] == 0x00)
			return bytesToUtf8String(b, 0, b.length - 1);
		return bytesToUtf8String(b, 0, b.length);
	}

	/**
	 * Converts UTF-8-encoded bytes into a native string - lossless.
	 * 
	 * @param b bytes to decode.
	 * @param start starting index.
	 * @param count bytes to decode.
	 * @return decoded string.
	 */
	static String bytesToUtf8String (byte[] b, int start, int count)
	{
		try
		{
			// "UTF8" is a name Java accepts for UTF-8.
			return new String(b, start, count, "UTF8");
		}
		catch (UnsupportedEncodingException e)
		{
			return new String(b, start, count);
		}
	}

	/**
	 * Converts a String to a byte array in the specified character set at
	 * runtime.
	 * 
	 * @param s string to encode.
	 * @param charset name of character set to use, or blank for the default.
	 * @return encoded bytes.
	 */
	static byte[] stringToBytesCharset (String s, String charset) throws ComponentException
	{
		try
		{
			// A null or empty charset uses the platform default, the same as stringToBytesDefault.
			if (charset == null || charset.length() == 0)
				return s.getBytes();
			return s.getBytes(charset);
		}
		catch (Exception e)
		{
			// Both an unknown charset name and a null string are reported as ComponentException.
			throw new ComponentException(e);
		}
	}

	/**
	 * Converts a native string to a byte array in the default character set.
	 * 
	 * @param s string to encode.
	 * @return encoded string.
	 */
	static byte[] stringToBytesDefault (String s)
	{
		return s.getBytes();
	}

	static byte[] toBytes (String s)
	{
		return stringToBytesDefault(s);
	}

	/** StreamPair's names for stringToBytesDefault and newStringDefault. */
	static byte[] stringToBytes (String s)
	{
		return stringToBytesDefault(s);
	}

	static String bytesToString (byte[] value)
	{
		return newStringDefault(value);
	}

	/**
	 * Goes through stringToBytesCharset, so a bad charset name comes back as a ComponentException
	 * rather than as bytes.
	 */
	static byte[] toBytes (String s, String charset)
	{
		return stringToBytesCharset(s, charset);
	}

	static byte[] getBytes (String s)
	{
		return stringToBytesDefault(s);
	}

	/**
	 * Converts a string to a Latin-1 byte array.
	 * 
	 * @param s string to convert.
	 * @return converted bytes.
	 */
	static byte[] stringToLatin1Bytes (String s)
	{
		byte[] b;
		try
		{
			// Characters above 255 cannot be represented in Latin-1 and are replaced by the
			// encoder's substitute byte.
			b = s.getBytes("ISO-8859-1");
		}
		catch (UnsupportedEncodingException e)
		{
			b = s.getBytes();
		}
		return b;
	}

	/**
	 * Converts a string to a UTF-8 byte array.
	 * 
	 * @param s string to convert.
	 * @return converted bytes.
	 */
	static byte[] stringToUtf8Bytes (String s)
	{
		byte[] b;
		try
		{
			b = s.getBytes("UTF8");
		}
		catch (UnsupportedEncodingException e)
		{
			b = s.getBytes();
		}
		return b;
	}

	/**
	 * Canonical XML text as its UTF-8 bytes. The text holds one byte a character, so a character
	 * reference above 255 stays a reference in it; here it is written as the character. References
	 * in processing instructions and comments are kept as written, as canonicalization keeps them.
	 */
	static byte[] canonicalToUtf8Bytes (String s)
	{
		// The three alternatives match, in order, a processing instruction, a comment, or a
		// decimal or hex character reference; (?s) lets the first two span lines, and the
		// reluctant .*? stops at the first closing ?> or -->.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?s)<\\?.*?\\?>|<!--.*?-->|&#(x[0-9A-Fa-f]{1,6}|[0-9]{1,7});").matcher(s);
		StringBuffer text = new StringBuffer();
		while (m.find())
		{
			String digits = m.group(1);
			// Only a character reference fills group 1; processing instructions and comments get
			// code 0, so they fall through to the "$0" branch and are kept.
			int code = digits == null ? 0 : digits.charAt(0) == 'x' ? Integer.parseInt(digits.substring(1), 16) : Integer.parseInt(digits);
			// "$0" puts back the whole match; since code is above 255, the inserted character can
			// never be '$' or '\\', which appendReplacement treats as special. For example
			// "&#x263A;" becomes the character, while "&#65;" and "&#x110000;" (not a valid code
			// point) stay as written.
			m.appendReplacement(text, code > 255 && Character.isValidCodePoint(code) ? new String(Character.toChars(code)) : "$0");
		}
		// Adds the text after the last match; without it, everything after the final reference
		// would be lost.
		m.appendTail(text);
		return stringToUtf8Bytes(text.toString());
	}

	/** Text already held as bytes in the default charset (Base64 output, say), as UTF-8 bytes. */
	static byte[] stringToUtf8Bytes (byte[] text)
	{
		// The bytes are decoded with the default charset first, so this matches stringToUtf8Bytes
		// on the same text only where that charset decodes them as intended.
		return stringToUtf8Bytes(newStringDefault(text));
	}

	/**
	 * Converts a String containing a hex int into a long.
	 * 
	 * @param hex hex string.
	 * @return value of string as a long.
	 */
	static long parseHexInt (String hex)
	{
		// Integer.parseInt only accepts values up to 7FFFFFFF, so "FFFFFFFF" throws
		// NumberFormatException; the int result is widened to long.
		return Integer.parseInt(hex, 16);
	}

	/**
	 * Converts a String containing a hex long into a long.
	 * 
	 * @param hex hex string.
	 * @return value of string as a long.
	 */
	static long parseHexLong (String hex)
	{
		// Accepts up to 7FFFFFFFFFFFFFFF; a leading '-' is allowed, as in Long.parseLong.
		return Long.parseLong(hex, 16);
	}

	/**
	 * charAt(i).
	 * 
	 * @param sb StringBuffer to take char from
	 * @param i index of char to return
	 * @return char at i'th position
	 */
	public static char charAtIndex (StringBuffer sb, int i)
	{
		return sb.charAt(i);
	}

	/**
	 * substring(start, end).
	 * 
	 * @param border StringBuffer to return string from
	 * @param start index of char to start with
	 * @param end index of char to end at
	 * @return substring
	 */
	public static String substringRange (StringBuffer border, int start, int end)
	{
		return border.substring(start, end);
	}

	/**
	 * substring(index).
	 * 
	 * @param border StringBuffer to return string from
	 * @param index index of char to start with
	 * @return substring
	 */
	public static String substringFromBuffer (StringBuffer border, int index)
	{
		return border.substring(index);
	}

	/**
	 * substring(index).
	 * 
	 * @param s string to return substring from
	 * @param index index of char to start with
	 * @return substring
	 */
	public static String substringFromIndex (String s, int index)
	{
		return s.substring(index);
	}

	/**
	 * equalsIgnoreCase.
	 * 
	 * @param s string
	 * @param m string to compare with
	 * @return true if the strings are equal ignoring case
	 */
	public static boolean equalsIgnoreCaseStr (String s, String m)
	{
		// s must not be null; a null m gives false.
		return s.equalsIgnoreCase(m);
	}

	/***********************************************************************************************\
	* HEX LONG ENCODE++
	\***********************************************************************************************/

	/**
	 * Converts a long into a hex string.
	 * 
	 * @param value value to convert.
	 * @param min_length number of bytes to encode.
	 * @return string in hex.
	 */
	static String longToHex (long value, int min_length)
	{
		// min_length is the exact byte count: longToHex(0x1234, 1) encodes only 0x34, and
		// longToHex(255, 2) encodes {0x00, 0xFF}; type 8 is hex, with upper case off.
		return newStringDefault(transcodeAll(8, longToBytes(value, min_length)));
	}

	/**
	 * Converts a long into a hex string.
	 * 
	 * @param value value to convert.
	 * @param min_length number of bytes to encode.
	 * @param upper_case Whether to use upper case.
	 * @return string in hex.
	 */
	static String longToHexFlag (long value, int min_length, boolean upper_case)
	{
		// Same byte layout as longToHex, but the letter case comes from upper_case.
		return newStringDefault(BinaryTextCodec.encodeHexBytes(longToBytes(value, min_length),
				upper_case));
	}

	/*****************************************************************************************\
	* HEX LONG ENCODE--
	\*****************************************************************************************/

	/**
	 * Converts a big-endian byte array buffer to a long.
	 * 
	 * @param buffer Array to convert to a long.
	 * @param start starting offset of access with array.
	 * @param size how much of the array to access.
	 * @return long int.
	 */
	public static long bytesToUtf8StringLong (byte[] buffer, int start, int size)
	{
		long key_num = 0;
		// Reads big-endian and stops at the array end, so {0x01, 0x00} with size 2 gives 256; more
		// than eight bytes shift the earliest ones out.
		for (; size > 0 && start < buffer.length; size--, start++)
		{
			key_num <<= 8;
			key_num |= (buffer[start] & 0xFF);
		}
		return key_num;
	}

	/**
	 * Converts an int to a byte array 4-bytes in length.
	 * 
	 * @param num int to convert to a byte array.
	 * @return array with 4 bytes.
	 */
	public static byte[] intToBytes4 (int num)
	{
		// The int is widened to long, so -1 gives {0xFF, 0xFF, 0xFF, 0xFF}.
		return longToBytes(num, 4);
	}

	/**
	 * Converts a long to a big-endian byte array of any size.
	 * 
	 * @param num long to convert to a byte array.
	 * @param halt_bits number of bytes to produce.
	 * @return array with halt_bits bytes.
	 */
	public static byte[] longToBytes (long num, int halt_bits)
	{
		// halt_bits is the byte count, not a bit count: longToBytes(0x0102, 3) gives {0x00, 0x01,
		// 0x02}.
		byte[] buf = new byte[halt_bits];
		writeLongBytes(num, buf, 0, halt_bits);
		return buf;
	}

	/**
	 * Writes a long into a byte array as big-endian bytes of any size.
	 * 
	 * @param data long int to convert to bytes.
	 * @param sb byte array to write into.
	 * @param offset starting offset of access with sb.
	 * @param halt_bits number of bytes to write.
	 */
	public static void writeLongBytes (long data, byte[] sb, int offset, int halt_bits)
	{
		// Writes from the last index backward; >> keeps the sign, so beyond eight bytes a negative
		// value fills the leading bytes with 0xFF and a positive one with 0x00.
		for (int i = offset + halt_bits - 1; i >= offset; i--, data >>= 8)
		{
			sb[i] = (byte)(data & 0x00000000000000FF);
		}
	}

	/**
	 * Determines whether or not a string is null or empty.
	 * 
	 * @param string string to evaluate.
	 * @return true if the string is null or empty.
	 */
	public static boolean isNullOrEmpty (String string)
	{
		// Only null and a zero length count; a string of spaces is not empty.
		return string == null || string.length() <= 0;
	}

	/**
	 * returns a random UUID.
	 * 
	 * @return random UUID
	 */
	public static String randomUuid ()
	{
		// The canonical UUID text form: 36 characters in 8-4-4-4-12 hex groups.
		return UUID.randomUUID().toString();
	}

	/** Encodes bytes as text of the given data type (8: hex), e.g. {9, 8} gives "0908". */
	static String unpackBytes (int type, byte[] data)
	{
		// Upper-case letters are requested, so byte 0x0A would come out as "0A".
		return newStringDefault(transcodeFlag(type, data, true));
	}

	/** Decodes text of the given data type (8: hex) back to bytes. */
	static byte[] packBytes (int type, String text)
	{
		// The inverse of unpackBytes: the text's default-charset bytes go through transcodeRange
		// for decoding.
		return transcodeBytes(type, stringToBytesDefault(text));
	}

	/** Hex text to a comma-separated list of byte values, e.g. "0908" gives "9,8". */
	static String formatList (String hex)
	{
		StringBuilder list = new StringBuilder();
		// Reads two hex digits at a time; an odd trailing digit is ignored, so "090" gives "9".
		for (int i = 0; i + 1 < hex.length(); i += 2)
		{
			if (list.length() > 0) list.append(',');
			list.append(Integer.parseInt(hex.substring(i, i + 2), 16));
		}
		return list.toString();
	}

	/** A comma-separated list of byte values to hex text, e.g. "9, 8" gives "0908". */
	static String parseList (String list)
	{
		StringBuilder hex = new StringBuilder();
		String[] items = splitTokensTrim(list, ",", true);
		for (int i = 0; i < items.length; i++)
		{
			// Each value is masked to one byte and written as two upper-case hex digits, so "300"
			// gives "2C" and "-1" gives "FF"; empty items are skipped.
			if (items[i].length() > 0) hex.append(String.format("%02X", Integer.parseInt(items[i]) & 0xFF));
		}
		return hex.toString();
	}
}
