package ZaldeBex;

/**
 * Block transform contract; processBlock returns an int count.
 */
public interface BlockCipher6 {

	int processBlock(byte[] input, int inOff, int inLen, byte[] output, int outOff) throws Exception;

	int getBlockSize();

	byte[] transformBytes(byte[] input, int inOff, int inLen) throws Exception;
}
