package ZaldeBex;

/**
 * BlockCipher3 is the base abstract class that implements all generic block cipher
 * functionality.
 *
 * Various methods are specified throughout this that must be overridden by a child
 * class. It's also possible to override some of the methods to handle data differently.
 *
 */
public abstract class BlockCipher3 {
	
	public int getKeySize() { return this.keySize; }
	
	public void setKeySize(int keySize) throws CryptException {
		if (!isValidKeySize(keySize)) {
			throw new CryptException("Key size is not valid for this algorithm.");
		}
		this.keySize = keySize;
	}
	
	public int getBlockSize() { return this.blockSize; }
	
	public void setBlockSize(int blockSize) throws CryptException {
		if (!isValidBlockSize(blockSize)) {
			throw new CryptException("Block size is not valid for this algorithm.");
		}
		this.blockSize = blockSize;
	}
	
	public void setIvSize(int size) { this.ivSize = size; }
	
	/**
	 * Sets the initialization vector (IV) that is being currently used for this encryptor.
	 */
	public void setIv(byte[] iv) {
		// The IV size is stored in bits, and the array is cloned so later changes by the caller
		// have no effect.
		setIvSize(iv.length * 8);
		this.iv = (byte[])iv.clone();
	}
	
	public void setKey(byte[] key) throws CryptException {
		// The size is validated before the copy, so a rejected key leaves the previous key in
		// place.
		setKeySize(key.length * 8);
		this.key = (byte[])key.clone();
	}
	
	public void setFeedbackSize(int size) { this.feedbackSize = size; }
	
	public void setRounds(int i) { this.rounds = i; }
	
	/** Cipher mode: 1 CBC, 2 ECB, 3 OFB, 4 CFB, 5 CTS. */
	public void setMode(int mode) { this.mode = mode; }
	
	/** Padding: 1 none, 2 PKCS#7, 3 zeros, 4 ANSI X.923, 5 ISO 10126. */
	public void setPadding(int padding) { this.padding = padding; }
	
	public void init(int keySize) throws CryptException { setKeySize(keySize); }
	
	public void configureBlockSize(int size) { setIvSize(size); }
	
	public void setIV(byte[] iv) { setIv(iv); }
	
	public BlockCipher6 createEncryptor() throws CryptException { return getEncryptor(); }
	
	/** decryptV3's name for the CFB decryptor of each MPI. */
	public BlockCipher6 startEncryptor() throws CryptException { return getDecryptor(); }
	
	public BlockCipher6 createDecryptor() throws CryptException { return getDecryptor(); }
	
	public BlockCipher6 withKey(byte[] key, byte[] IV) throws CryptException { return createDecryptor(key, IV); }
	
	public BlockCipher6 createTransform(byte[] key, byte[] IV) throws CryptException { return createDecryptor(key, IV); }
	
	public BlockCipher6 createMode(byte[] key, byte[] IV) throws CryptException { return createEncryptor(key, IV); }
	
	public BlockCipher6 getDecryptor() throws CryptException {
		if (this.key == null) {
			// A missing key or IV is generated before the decryptor is built.
			generateKey();
		}
		if (this.iv == null) {
			generateIv();
		}
		return createDecryptor(this.key, this.iv);
	}
	
	/**
	 * Returns an encryptor for this block cipher, based on the
	 * current key and initialization vector.
	 */
	public BlockCipher6 getEncryptor() throws CryptException {
		// The current key and IV are passed as they are, including null if unset.
		return createEncryptor(this.key, this.iv);
	}
	
	// returns true if keySize is a valid key size based on all 
	// keySizeRanges
	public boolean isValidKeySize(int length) {
		for (int i = 0; i < this.keySizeRanges.length; i++) {
			KeySizeRange ksr = this.keySizeRanges[i];
			// The walk ends only when keyLength equals the maximum exactly, so the maximum must be
			// reachable from the minimum in whole, positive skips. For example, min 128, max 256
			// and skip 64 accept 128, 192 and 256.
			for (int keyLength = ksr.getMinSize(); ; keyLength += ksr.getSkipSize()) {
				if (keyLength == length) {
					return true;		
				}
				if (keyLength == ksr.getMaxSize()) {
					break;
				}
			}
		}
		return false;
	}
	
	private boolean isValidBlockSize(int length) {
		for (int i = 0; i < this.blockSizeRanges.length; i++) {
			KeySizeRange bsr = this.blockSizeRanges[i];
			// Unlike the key check, this walk stops once it passes the maximum.
			for (int blockLength = bsr.getMinSize(); blockLength <= bsr.getMaxSize(); blockLength += bsr.getSkipSize()) {
				if (blockLength == length) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns an appropriate encryptor for the cipher type, using the given key and IV.
	 */
	public abstract BlockCipher6 createEncryptor(byte[] key, byte[] IV) throws CryptException;

	/**
	 * Generates a key
	 */
	public abstract void generateKey() throws CryptException;
		
	public abstract BlockCipher6 createDecryptor(byte[] key, byte[] IV) throws CryptException;

	public abstract void generateIv() throws CryptException;

	// algorithm properties
	// KeySize/IvSize in bits
	protected int keySize;
	protected int blockSize;
	protected int ivSize;
	protected KeySizeRange[] blockSizeRanges;
	protected KeySizeRange[] keySizeRanges;
	protected int feedbackSize;
	protected int rounds;
	protected int mode = 1;
	protected int padding = 2;

	// current encryption settings
	protected byte[] iv = null;
	protected byte[] key = null;
}
