package ZaldeBex;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;

/**
 * Sends encoder output straight to the stream with no header or trailer; the encoder's output is
 * also tapped back through onData.
 */
class EncryptingOutputStream extends CryptoOutputStream implements ByteTap{
	
	
	public EncryptingOutputStream(OutputStream outStream, int bytesToEncode, ByteTap listener) throws IOException {
		super();
		
		this.output = new TeeOutputStream(outStream, listener);   // write directly to outstream
		EncodingStream pre = new EncodingStream(bytesToEncode);
		// tap the output of the encoder
		pre.setOutputListener(this);
		this.encoder = new StreamEncoder(output, pre); 
		
		this.started = true;
	}
	
	
	@Override
	protected void writeHeader() throws IOException {
		// do *not* write header to output
	}
	
	
	@Override
	public void write(byte[] barr, int off, int len) throws IOException {
		encoder.write(barr, off, len);
	}
	
	
	@Override
	protected void writeTrailer() throws IOException {
		// do *not* write trailer to output
	}
	

	@Override
	public void onData(byte[] barr, int off, int len) {
		// IOExceptions from the tap are rethrown unchecked, since onData cannot throw them.
		try {
			encoder.writeBytes(Arrays.copyOfRange(barr, off, off + len), len);
		}
		catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}
}
