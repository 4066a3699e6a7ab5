/*
 * Runs AES-GCM over one shared GcmState, using `phase` to enforce call order. Phase 0
 * (`updateAad`) collects IV bytes. The first `absorbCiphertext` call turns them into the
 * pre-counter block J0, enters phase 1 and then hashes additional authenticated data. The first
 * `processData` call closes that hash, enters phase 2 and runs counter-mode encryption or
 * decryption while hashing the ciphertext. `doFinal` hashes the two bit lengths and writes the
 * tag. `processData` throws unless `absorbCiphertext` has run at least once (a null argument is
 * enough). `updateAad` throws once phase 0 has ended.
 */
package ZaldeBex;

public class GcmMode
extends AesGcmCipher
{
	/**
	 * Indexed by the four bits that `multiplyH` shifts out of the accumulator; shifted left 48, an
	 * entry lands in the top 16 bits of the word that holds the leading 8 bytes.
	 */
	private static final long[] reductionTable = { 0x0000, 0x1c20, 0x3840, 0x2460, 0x7080, 0x6ca0, 0x48c0, 0x54e0, 0xe100, 0xfd20, 0xd940, 0xc560, 0x9180, 0x8da0, 0xa9c0, 0xb5e0};


	/**
	 * `state.roundKeys` and `state.rounds` must already be set, since `computeHashKey` encrypts
	 * with them; every counter, buffer and phase is reset to its starting value.
	 */
	static void init(GcmState state)
	{
		state.hashState = new byte[16];
		state.j0 = new byte[16];
		state.tagMask = new byte[16];
		state.workBlock = new byte[16];

		state.bufferPos = 0;
		state.phase = 0;
		// Stays true only while the IV bytes gathered in phase 0 total at most 12.
		state.ivStandard = true;
		state.hashBits = 0;
		state.cipherBits = 0;

		state.tableHigh = new long[16];
		state.tableLow = new long[16];

		state.pending = null;

		computeHashKey(state);
	}

	// Encrypts the zero block to get H and builds the 4-bit multiplication tables from it.
	private static void computeHashKey(GcmState state)
	{
		byte[] zeros = new byte[16];
		Rijndael.encryptBlock(zeros, state.roundKeys, state.rounds);
		long high = readUnsignedInt(zeros, 0) << 32 | readUnsignedInt(zeros, 4);
		long low = readUnsignedInt(zeros, 8) << 32 | readUnsignedInt(zeros, 12);
		// `tableLow` keeps the leading 8 bytes of each product and `tableHigh` the trailing 8;
		// index 8 (nibble 1000) holds H itself.
		state.tableHigh[8] = low;
		state.tableLow[8] = high;

		// Fills entries 4, 2 and 1 by repeated multiplication by x: the 128-bit value shifts right
		// one bit across both words, and if the dropped bit was set, 0xE1 is XORed into the top
		// byte (the sign-extended bits of x fall off in `x << 32`).
		for (int i = 4; i > 0; i >>>= 1)
		{
			long x = (1 & low) * 0xE1000000;
			low = low >>> 1 | high << 63;
			high = high >>> 1 ^ x << 32;
			state.tableHigh[i] = low;
			state.tableLow[i] = high;
		}

		// Builds composite nibbles by linearity, `t[i+j] = t[i] ^ t[j]`, e.g. `t[13] = t[8] ^ t[5]
		// = t[8] ^ t[4] ^ t[1]`; `t[0]` stays zero.
		for (int i = 2; i <= 8; i *= 2)
		{
			long nextHigh = state.tableHigh[i];
			long nextLow = state.tableLow[i];

			for (int j = 0; j < i; j++)
			{
				state.tableHigh[i + j] = state.tableHigh[j] ^ nextHigh;
				state.tableLow[i + j] = state.tableLow[j] ^ nextLow;
			}
		}
	}

	/**
	 * Gathers IV bytes in phase 0 and may be called repeatedly. Bytes wait in `workBlock` until 16
	 * are present; each full block is XORed into `hashState` and multiplied by H, and `hashBits`
	 * counts the bits hashed.
	 */
	public static void updateAad(GcmState state, byte[] data)
	throws CryptException
	{
		if (state.phase != 0)
			throw new CryptException("Invalid call.");
		if (state.bufferPos < 0 || state.bufferPos >= 16)
			throw new CryptException("Invalid arguments.");

		if (data == null)
			data = new byte[0];

		// The check is cumulative across calls: 8 then 4 bytes gives 4+8 = 12 and stays standard,
		// while 8 then 5 gives 13 and clears the flag.
		if (data.length + state.bufferPos > 12)
			state.ivStandard = false;

		int offset = 0;
		int i = 0;

		// The fast path runs only when no partial block is buffered. `blockLen` rounds down to a
		// multiple of 16 (37 becomes 32), and `i` and `offset` advance together so the byte loop
		// picks up the tail.
		if (state.bufferPos == 0)
		{
			int blockLen = data.length & ~15;
			while (i < blockLen)
			{
				for (int j = 0; j < 16; j++)
					state.hashState[j] ^= data[i + j];
				multiplyH(state, state.hashState);
				state.hashBits += 0x80;
				i += 16;
				offset += 16;
			}
		}
		// Tail bytes are buffered, so a block split across two calls is still hashed as one block.
		for (; offset < data.length; offset++)
		{
			state.workBlock[state.bufferPos] = data[i];
			i++;
			state.bufferPos++;
			if (state.bufferPos == 16)
			{
				for (int j = 0; j < 16; j++)
					state.hashState[j] ^= state.workBlock[j];
				multiplyH(state, state.hashState);
				state.bufferPos = 0;
				state.hashBits += 0x80;
			}
		}
	}

	/**
	 * In phase 0 this call first finishes J0 and switches to phase 1; its data is then hashed as
	 * additional authenticated data. Bytes are XORed straight into `hashState` at `bufferPos`, and
	 * each full block is multiplied by H.
	 */
	public static void absorbCiphertext(GcmState state, byte[] data)
	throws CryptException
	{
		if (state.bufferPos > 16 || state.bufferPos < 0)
			throw new CryptException("Invalid arguments.");

		if (state.phase == 0)
		{
			// Exactly 12 IV bytes, never exceeded, give J0 = IV followed by the 32-bit value 1.
			if (state.ivStandard && state.bufferPos == 12)
			{
				System.arraycopy(state.workBlock, 0, state.j0, 0, 12);
				state.j0[12] = 0;
				state.j0[13] = 0;
				state.j0[14] = 0;
				state.j0[15] = 1;
			}
			else
			{
				// Any other IV length is hashed: the partial block is closed, then a block with
				// zeros in bytes 0..7 and the IV bit count in bytes 8..15 is hashed, and the
				// result becomes J0.
				for (int j = 0; j < state.bufferPos; j++)
					state.hashState[j] ^= state.workBlock[j];
				if (state.bufferPos > 0)
				{
					// A partial block adds only its own bits, e.g. 5 bytes add 40.
					state.hashBits += state.bufferPos * 8;
					multiplyH(state, state.hashState);
				}

				for (int j = 0; j < 8; j++)
					state.workBlock[j] = 0;

				writeInt((int)(state.hashBits >>> 32), state.workBlock, 8);
				writeInt((int)state.hashBits, state.workBlock, 12);
				for (int j = 0; j < 16; j++)
					state.hashState[j] ^= state.workBlock[j];
				multiplyH(state, state.hashState);
				System.arraycopy(state.hashState, 0, state.j0, 0, 16);
				state.hashState = new byte[16];
			}

			// `tagMask` keeps J0 before `processData` increments `j0`, so `doFinal` encrypts the
			// unincremented J0.
			System.arraycopy(state.j0, 0, state.tagMask, 0, 16);

			// `hashBits` restarts here and from now on counts only authenticated-data bits.
			state.workBlock = new byte[16];
			state.bufferPos = 0;
			state.hashBits = 0;
			state.phase = 1;
		}

		if (state.phase != 1 || state.bufferPos >= 16)
			throw new CryptException("Invalid arguments.");

		if (data == null)
			data = new byte[0];

		int offset = 0;
		int i = 0;

		if (state.bufferPos == 0)
		{
			int blockLen = data.length & ~15;
			while (i < blockLen)
			{
				for (int j = 0; j < 16; j++)
					state.hashState[j] ^= data[i + j];
				multiplyH(state, state.hashState);
				state.hashBits += 0x80;
				i += 16;
				offset += 16;
			}
		}
		for (; offset < data.length; offset++)
		{
			// A partial block stays unmultiplied here; `processData` multiplies it when it leaves
			// phase 1.
			state.hashState[state.bufferPos] ^= data[i];
			i++;
			state.bufferPos++;
			if (state.bufferPos == 16)
			{
				multiplyH(state, state.hashState);
				state.bufferPos = 0;
				state.hashBits += 0x80;
			}
		}
	}

	/**
	 * XORs data with a counter keystream and hashes the ciphertext. With `encrypt`, it reads `in`
	 * and writes `out`; otherwise it reads ciphertext from `out` and writes plaintext into `in`.
	 * `in.length` sets the byte count in both directions, so `out` must be at least that long.
	 */
	public static void processData(GcmState state, byte[] in, byte[] out, boolean encrypt)
	throws CryptException
	{
		if (state.bufferPos > 16 || state.bufferPos < 0)
			throw new CryptException("Invalid arguments.");

		if (state.phase == 1)
		{
			// Closes the last partial authenticated-data block; `hashBits` is final from here.
			if (state.bufferPos > 0)
			{
				state.hashBits += state.bufferPos * 8;
				multiplyH(state, state.hashState);
			}
			// The first keystream block is E(J0+1).
			incrementCounter(state.j0);
			System.arraycopy(state.j0, 0, state.workBlock, 0, 16);
			Rijndael.encryptBlock(state.workBlock, state.roundKeys, state.rounds);
			state.bufferPos = 0;
			state.phase = 2;
		}

		if (state.phase != 2)
			throw new CryptException("Invalid arguments.");

		if (in == null)
			in = new byte[0];

		int offset = 0;

		if (state.bufferPos == 0)
		{
			if (encrypt)
			{
				int blockLen = in.length & ~15;
				while (offset < blockLen)
				{
					for (int k = 0; k < 16; k++)
					{
						// Ciphertext is hashed as produced; the decrypt branch below reads it from
						// `out` before overwriting `in`.
						out[offset + k] = (byte)(in[offset + k] ^ state.workBlock[k]);
						state.hashState[k] ^= out[offset + k];
					}
					state.cipherBits += 0x80;
					multiplyH(state, state.hashState);
					incrementCounter(state.j0);
					System.arraycopy(state.j0, 0, state.workBlock, 0, 16);
					Rijndael.encryptBlock(state.workBlock, state.roundKeys, state.rounds);
					offset += 16;
				}
			}
			else
			{
				int blockLen = in.length & ~15;
				while (offset < blockLen)
				{
					for (int k = 0; k < 16; k++)
					{
						state.hashState[k] ^= out[offset + k];
						in[offset + k] = (byte)(out[offset + k] ^ state.workBlock[k]);
					}
					state.cipherBits += 0x80;
					multiplyH(state, state.hashState);
					incrementCounter(state.j0);
					System.arraycopy(state.j0, 0, state.workBlock, 0, 16);
					Rijndael.encryptBlock(state.workBlock, state.roundKeys, state.rounds);
					offset += 16;
				}
			}
		}

		// A block that ends exactly at the end of a call leaves `bufferPos` at 16. Its multiply
		// and the next keystream block wait for the next byte or for `doFinal`. Example: 40 bytes
		// from `bufferPos` 0 go 32 through the bulk loop and 8 here, leaving `bufferPos` 8.
		for (; offset < in.length; offset++)
		{
			if (state.bufferPos == 16)
			{
				state.cipherBits += 0x80;
				multiplyH(state, state.hashState);
				incrementCounter(state.j0);
				System.arraycopy(state.j0, 0, state.workBlock, 0, 16);
				Rijndael.encryptBlock(state.workBlock, state.roundKeys, state.rounds);
				state.bufferPos = 0;
			}
			byte data;
			if (encrypt)
			{
				out[offset] = (byte)(in[offset] ^ state.workBlock[state.bufferPos]);
				data = out[offset];
			}
			else
			{
				data = out[offset];
				in[offset] = (byte)(out[offset] ^ state.workBlock[state.bufferPos]);
			}
			state.hashState[state.bufferPos] = (byte)(data ^ state.hashState[state.bufferPos]);
			state.bufferPos++;
		}
	}

	/**
	 * Hashes a final block of the authenticated-data bit count (bytes 0..7) and the ciphertext bit
	 * count (bytes 8..15). The tag is E(J0) XOR hash, truncated to at most 16 bytes by
	 * `tagBuffer.length`.
	 */
	public static void doFinal(GcmState state, byte[] tagBuffer)
	throws CryptException
	{
		if (state.bufferPos > 16 || state.bufferPos < 0)
			throw new CryptException("Invalid arguments.");
		if (state.phase != 2)
			throw new CryptException("Invalid arguments.");

		if (state.bufferPos > 0)
		{
			// A full pending block (`bufferPos` 16) adds 128 bits.
			state.cipherBits += state.bufferPos * 8;
			multiplyH(state, state.hashState);
		}

		writeInt((int)(state.hashBits >>> 32), state.workBlock, 0);
		writeInt((int)state.hashBits, state.workBlock, 4);
		writeInt((int)(state.cipherBits >>> 32), state.workBlock, 8);
		writeInt((int)state.cipherBits, state.workBlock, 12);
		for (int j = 0; j < 16; j++)
			state.hashState[j] ^= state.workBlock[j];

		multiplyH(state, state.hashState);

		System.arraycopy(state.tagMask, 0, state.workBlock, 0, 16);
		Rijndael.encryptBlock(state.workBlock, state.roundKeys, state.rounds);

		for (int j = 0; j < 16 && j < tagBuffer.length; j++)
			tagBuffer[j] = (byte)(state.workBlock[j] ^ state.hashState[j]);
	}

	/**
	 * Reads four bytes big-endian into a non-negative long, so 80 00 00 01 gives 0x80000001 rather
	 * than a negative value, and the `<< 32` in `computeHashKey` cannot sign-extend.
	 */
	private static long readUnsignedInt(byte[] block, int offset)
	{
		return ((long)block[offset] << 24 & 0xff000000L) |
		((long)block[offset+1] << 16 & 0x00ff0000) |
		((long)block[offset+2] << 8 & 0x0000ff00) |
		((long)block[offset+3] & 0x000000ff);
	}

	private static void writeInt(int value, byte[] block, int offset)
	{
		block[offset] = (byte)(value >>> 24);
		block[offset+1] = (byte)(value >>> 16);
		block[offset+2] = (byte)(value >>> 8);
		block[offset+3] = (byte)value;
	}

	// Multiplies z by H in GF(2^128), four bits at a time.
	private static void multiplyH(GcmState state, byte[] z)
	{

		// The first nibble (low half of `z[15]`) is loaded directly, so the loop skips the
		// low-nibble step when `i` is 15.
		byte lo = (byte)(z[15] & 0xF);
		long zh = state.tableHigh[lo];
		long zl = state.tableLow[lo];

		// Walks bytes from last to first, low nibble then high. Before each later nibble the
		// 128-bit accumulator shifts right 4 bits, and the dropped bits are folded back through
		// `reductionTable`.
		for (int i = 15; i >= 0; i--)
		{
			lo = (byte)(z[i] & 0xF);
			byte hi = (byte)((z[i] & 0xFF) >>> 4);

			if (i != 15)
			{
				long rem = zh & 0xF;
				zh = zh >>> 4 | zl << 60;
				zl = reductionTable[(int)rem] << 48 ^ zl >>> 4;
				zh ^= state.tableHigh[lo];
				zl ^= state.tableLow[lo];
			}

			long rem = zh & 0xF;
			zh = zh >>> 4 | zl << 60;
			zl = reductionTable[(int)rem] << 48 ^ zl >>> 4;

			zh ^= state.tableHigh[hi];
			zl ^= state.tableLow[hi];
		}

		// `zl` goes to bytes 0..7 and `zh` to bytes 8..15, matching the table layout.
		writeInt((int)(zl >>> 32), z, 0);
		writeInt((int)zl, z, 4);
		writeInt((int)(zh >>> 32), z, 8);
		writeInt((int)zh, z, 12);
	}

	/**
	 * Treats bytes 12..15 as a big-endian 32-bit counter. Carry stops at the first byte that is
	 * nonzero after incrementing: ..00 FF becomes ..01 00, and FF FF FF FF wraps to zero without
	 * touching byte 11.
	 */
	private static void incrementCounter(byte[] counter)
	{
		for (int i = 15; i >= 12; i--)
		{
			if (++counter[i] != 0)
				break;
		}
	}
}
