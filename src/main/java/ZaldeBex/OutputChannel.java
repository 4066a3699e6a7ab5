package ZaldeBex;

import java.io.IOException;

/**
 * A byte sink whose automatic flushing can be switched on or off.
 */
interface OutputChannel {

	public abstract void flush() throws IOException;

	public abstract void writeByte(int b) throws IOException;

	public abstract void setCloseOnClose(boolean mode);

	public abstract void writeBytes(byte[] bytes, int idx, int len) throws IOException;

	public abstract void close() throws IOException;

	/** writeBytes under the name the gzip writer uses. */
	default void writeOctets(byte[] bytes, int idx, int len) throws IOException {
		writeBytes(bytes, idx, len);
	}

	/** writeByte under the name the gzip writer uses. */
	default void writeOctet(int b) throws IOException {
		writeByte(b);
	}
}
