package ZaldeBex;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Base output stream: a header is written before the first data (or on close if empty), and a
 * trailer after the encoder finishes.
 */
class CryptoOutputStream extends OutputStream {

	// Encoder, stream, etc
	protected StreamEncoder encoder = null;
	protected OutputChannel output = null;
	protected boolean started = false;
	boolean closed = true;


	/**
	 * Leaves encoder and output null; subclasses must set them before writing.
	 */
	public CryptoOutputStream() {
		// this ctor should *only* be used by subclasses which
		// call the encoder themselves
		output = null;
		encoder = null;
		closed = false;
	}


	public CryptoOutputStream(OutputStream outStream) {

		this.output = new TeeOutputStream(outStream, null);  // write directly to outstream
		this.encoder = new StreamEncoder(this.output); 
		this.started = false;  // only write header on first data
		this.closed = false;

	}

	
	/** Whether close also closes the stream written to. */
	void setCloseUnderlying(boolean value) {
		if (output != null) {
			output.setCloseOnClose(value);
		}
	}


	void setBlockSize(int bytes) {
		encoder.setBlockSize(bytes);
	}


	protected void writeHeader() throws IOException {
		// subclasses should override this as necessary
		// used for adding header to stream
	}
	
	
	protected void writeTrailer() throws IOException {
		// subclasses should override this as necessary
		// used for adding trailer to stream
	}


	@Override
	public void write(int b) throws IOException {
		byte[] barr = new byte[1];
		barr[0] = (byte)b;
		this.write(barr, 0, 1);
	}


    @Override
    public void write(byte[] barr) throws IOException {
    	this.write(barr, 0, barr.length);
    }


    @Override
	public void write(byte[] barr, int off, int len) throws IOException {
    	
    	if (this.closed) {
    		throw new IOException("Output stream was already closed.");
    	}
    	// Negative len is not rejected here.
    	if ((off < 0) || (off + len > barr.length)) {
    		throw new ArrayIndexOutOfBoundsException("Array index out of bounds.");
    	}
    	
		if (this.started == false) {
			writeHeader();
			this.started = true;
		}
		encoder.write(barr, off, len);
		
	}


	@Override
	public void close() throws IOException {
		if (closed == false) {
			// An empty stream still gets its header.
			if (this.started == false) {
				// needed in case this is an empty (0 length) stream
				writeHeader();
			}
			encoder.finish();
			writeTrailer();
			output.flush();
			output.close();
			closed = true;
		}
	}


	@Override
	public void flush() throws IOException {
		
		if (this.closed) {
    		throw new IOException("Output stream was already closed.");
    	}
		
		encoder.flush();
		output.flush();
	}
	
	
	protected void writeByte(int abyte) throws IOException {
		encoder.writeByte(abyte);
	}
	
}
