package ZaldeBex;

import java.io.IOException;
import java.io.InputStream;

class BoundaryScanningInputStream extends InputStream {
	
	private InputStream source;
	private byte[] boundary;
	private boolean hasMore = true;
	private int bufferSize = 20000;
	/**
	 * Reads the source until a boundary byte sequence; read returns -2 when it reaches one and
	 * then carries on after it.
	 */
	private int totalRead = 0;
	private int pos = 0;
	private int boundaryStart = bufferSize + 1;
	/**
	 * The point upto which we consider the remaining buffer safe, e.g., it doesn't
	 * somewhere contain the start of the boundary.
	 */
	private int safeLimit = 0;
	private int filled = 0;
	private byte[] buffer = new byte[bufferSize];
	IOException error = null;
	private boolean boundaryFound = false;
	private boolean strictBoundary = false;
	private ContentCodec codec = null;
	
	BoundaryScanningInputStream(InputStream in, byte[] boundary) {
		this.source = in;
		this.boundary = boundary;
	}
	
	
	private void findBoundary() {
		// find the boundary position in the buffer
		safeLimit = filled - boundary.length + 1;
		int b = pos;
		int p = -1;
		// for strict matching, make sure we are either at the end of the buffer (so len is undetermined)
		// or at a boundaray position; if not, look for another boundary
		for(;;) {
			p = ByteBuilder.indexOfRange(buffer, boundary, b, filled);
			// In strict mode a match must be followed by '-', CR, LF, space or tab; otherwise the
			// search resumes past it.
			if (strictBoundary && (p != -1) && (filled > p + boundary.length)) {
				// found a candidate but not certain yet
				byte c = buffer[p + boundary.length];
				if ((c != '-') && (c != '\r') && (c != '\n') && (c != ' ') && (c != '\t')) {
					// we found a boundary start, but not a boundary end, so try again
					b = p + boundary.length;
					continue;
				}
			}
			// either we didn't find anything or we (may have) found the end of the buffer
			break;
		}
		// if we didn't find anything, indicate that
		if (p == -1) {
			// filled + 1 can never equal pos, so no boundary is reported.
			boundaryStart = filled + 1;
		}
		else {
			boundaryStart = p;
		}
	}
	
	
	/** The text codec of the component reading through this stream. */
	void setCodec(ContentCodec codec) {
		this.codec = codec;
	}
	
	
	public void setStrictBoundary(boolean strict) {
		strictBoundary = strict;
	}
	
	
	void setBoundary(byte[] bnd) {
		boundaryFound = false;
		boundary = bnd;
		if (pos + boundary.length > filled) {
			fillBuffer();
		}
		findBoundary();
	}
	
	
	private void fillBuffer() {
		int n = 0;
		int toSave = filled - pos;
		// Moves unread bytes to the front so a boundary split across reads can still be matched.
		System.arraycopy(buffer, pos, buffer, 0, toSave);
		safeLimit = safeLimit - pos;
		pos = 0;
		try {
			n = source.read(buffer, toSave, bufferSize - toSave);
			// On end of source, scanning stops and the remaining buffer is returned without
			// boundary checks.
			hasMore = n != -1;
			if (hasMore == false) {
				n = 0;
			}
			filled = toSave + n;
			totalRead = totalRead + n;
		}
		catch (IOException ex) {
			// Read errors are stored and thrown on the next read call.
			error = ex;
		}
	}
	
	
	private void resizeBuffer(int newSize) {
		int n = 0;
		int toSave = filled - pos;
		byte[] oldBuffer = buffer;
		bufferSize = newSize;
		buffer = new byte[bufferSize];
		System.arraycopy(oldBuffer, pos, buffer, 0, toSave);
		pos = 0;
		try {
			n = source.read(buffer, toSave, bufferSize - toSave);
			hasMore = n != -1;
			if (hasMore == false) {
				n = 0;
			}
			filled = toSave + n;
			totalRead = totalRead + n;
		}
		catch (IOException ex) {
			error = ex;
		}
	}

	@Override
	public int read() throws IOException {
		if (error != null) {
			throw error;
		}
		int ret = -1;
		if (hasMore == false) {
			// all we have is what's in the buffer
			if (pos < filled) {
				ret = buffer[pos++] & 0xFF;
			}
			else {
				ret = -1;
			}
		}
		else {
			// have more, but need to check for boundaries
			if (pos == boundaryStart) {
				// at or beyond a boundary, so return -2 and increment the start position
				pos = pos + boundary.length;
				findBoundary();
				boundaryFound = true;
				ret = -2;
			}
			else if (pos >= safeLimit) {
				// the buffer has been emptied such that only the trailing portion is
				// potentially a beginning of a boundary; overwrite it, find the boundary
				// position in the buffer, and recall this method.
				fillBuffer();
				findBoundary();
				ret = read();
			}
			else {
				ret = buffer[pos++] & 0xFF;
			}
		}
		return ret;
	}

	@Override
	public int read(byte[] buf, int offset, int len) throws IOException {
		if (error != null) {
			throw error;
		}
		if (hasMore == false) {
			// all we have is what's in the buffer
			if (len >= filled - pos) {
				len = filled - pos;
			}
			if (len == 0) {
				len = -1;
			}
			else {
				System.arraycopy(buffer, pos, buf, offset, len);
				pos += len;
			}
		}
		else {
			// have more, but need to check for boundaries
			if (pos == boundaryStart) {
				// at or beyond a boundary, so return -2 and increment the start position
				pos = pos + boundary.length;
				findBoundary();
				boundaryFound = true;
				len = -2;
			}
			else if ((pos + len >= boundaryStart) && (boundaryStart < filled)) {
				// len is greater than the distance from pos to the start of the boundary
				len = boundaryStart - pos;
				System.arraycopy(buffer, pos, buf, offset, len);
				pos = boundaryStart;
			}
			else if (pos + len + boundary.length > filled) {
				// filled is less than pos + len + boundarylength.
				// we need to resize the buffer so that it will be at least
				// length len + 1 (+ boundary length) so that it
				// will extend beyond the length of the buffer, 
				// allowing us to set boundaryStart
				resizeBuffer(len + boundary.length);
				findBoundary();
				len = read(buf, offset, len);
			}
			else if (pos + len > safeLimit) {
				// the buffer has been emptied such that only the trailing portion is
				// potentially a beginning of a boundary; overwrite it, find the boundary
				// position in the buffer, and recall this method.
				fillBuffer();
				findBoundary();
				len = read(buf, offset, len);
			}
			else {
				System.arraycopy(buffer, pos, buf, offset, len);
				pos += len;
			}
		}
		
		return len;
	}
	
	
	String readString(ContentCodec encoding) throws ComponentException {
		byte[] buf = new byte[20000];
		ByteBuilder str = new ByteBuilder();
		try {
			for (;;) {
				int n = read(buf);
				if (n < 0) {
					break;
				}
				str.appendRange(buf, 0, n);
			}
		}
		catch (IOException ex) {
			throw new ComponentException(ex);
		}
		return encoding.decodeBytes(str.toByteArray());
	}

	
	public byte[] readAllBytes() throws ComponentException {
		byte[] buf = new byte[20000];
		ByteBuilder str = new ByteBuilder();
		try {
			for (;;) {
				int n = read(buf);
				if (n < 0) {
					break;
				}
				str.appendRange(buf, 0, n);
			}
		}
		catch (IOException ex) {
			throw new ComponentException(ex);
		}
		return str.toByteArray();
	}
	
	
	/**
	 * Bytes consumed so far: total read minus what is still buffered.
	 */
	long getPosition() {
		return totalRead - (filled - pos);
	}
	
	
	long getTotalRead() {
		return totalRead;
	}
	
	
	/**
	 * Returns true only if reading stopped at a boundary (-2) rather than at end of stream (-1).
	 */
	boolean readUntilBoundary() throws ComponentException {
		byte[] buf = new byte[20000];
		int n = 0;
		try {
			for (;;) {
				n = read(buf);
				if (n < 0) {
					break;
				}
			}
		}
		catch (IOException ex) {
			throw new ComponentException(305, "Could not read file.");
		}
		if (n == -2) {
			return true;
		}
		else {
			return false;
		}
	}
	

	@Override
	public void close() throws IOException {
		source.close();
	}
}
