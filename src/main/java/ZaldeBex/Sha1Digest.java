/*
 * Computes SHA-1: input is gathered into 64-byte blocks and each full block is compressed into
 * five 32-bit chaining words. `finish` pads once with 0x80, zeros and the 64-bit message bit
 * length, then emits the chaining words big-endian as 20 bytes. A message bit count is kept across
 * `update` calls in two 32-bit halves.
 */
package ZaldeBex;

public class Sha1Digest
extends DigestBase
{
	private static final int[] roundConstants = new int[] {0x5a827999, 0x6ed9eba1, 0x8f1bbcdc, 0xca62c1d6};

	/**
	 * Only `state[0..4]` hold chaining values.
	 */
	private int[] state = new int[20];
	private int bufferPos = 0;
	private byte[] buffer = new byte[64];
	/**
	 * The two halves form a 64-bit bit count, with `bitCountLow` treated as unsigned.
	 */
	private int bitCountHigh = 0, bitCountLow = 0;
	private boolean finalized = false;
	private int[] schedule = new int[80];

	/**
	 * `reset` declares `CryptException`, which the constructor discards.
	 */
	public Sha1Digest()
	{
		count = 160;
		try
		{
			reset();
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Copies every array element by element, so the clone and the original can hash different
	 * continuations of a shared prefix without affecting each other.
	 */
	@Override
	public Object clone()
	throws CloneNotSupportedException
	{
		Sha1Digest o = new Sha1Digest();

		for (int i = 0; i < 20; i++)
			o.state[i] = state[i];
		o.bufferPos = bufferPos;
		for (int i = 0; i < buffer.length; i++)
			o.buffer[i] = buffer[i];
		o.bitCountHigh = bitCountHigh;
		o.bitCountLow = bitCountLow;
		o.finalized = finalized;
		for (int i = 0; i < schedule.length; i++)
			o.schedule[i] = schedule[i];

		return o;
	}

	@Override
	public void reset()
	throws CryptException
	{
		bitCountLow = 0;
		bitCountHigh = 0;
		bufferPos = 0;
		state[0] = 0x67452301;
		state[1] = 0xefcdab89;
		state[2] = 0x98badcfe;
		state[3] = 0x10325476;
		state[4] = 0xC3D2E1F0;
		finalized = false;
	}

	@Override
	protected byte[] finish()
	{
		// Padding runs once; later calls rebuild the same digest from unchanged `state` until
		// `reset`.
		if (!finalized)
		{
			padMessage();

			for (int i = 0; i < 64; i++)
			{
				buffer[i] = 0;
			}

			bitCountLow = 0;
			bitCountHigh = 0;
			finalized = true;
		}

		digest = new byte[20];
		// Big-endian: for i = 5, `state[1] >>> 16` gives the second byte of `state[1]`.
		for (int i = 0; i < 20; i++)
			digest[i] = (byte)(state[i >>> 2] >>> (3 - (i & 3)) * 8);

		return digest;
	}

	@Override
	protected void update(byte[] data, int offset, int count)
	{
		if (data == null)
			throw new NullArgumentException("data");

		while (count > 0)
		{
			// Takes no more than the free buffer space: `bufferPos` 60 and `count` 10 copy 4
			// bytes, process the block, then copy the other 6.
			int range = Math.min(count, 64 - bufferPos);
			SystemHelper.copyBytes(data, offset, buffer, bufferPos, range);
			offset += range;
			count -= range;

			bufferPos += range;

			// The unsigned low word has wrapped when it goes from negative (2^31 or above) to
			// non-negative. One step adds at most 512 bits, so a wrap cannot go unseen, e.g.
			// 0xFFFFFF00 + 512 gives 0x100.
			int newLow = bitCountLow + range * 8;
			if (bitCountLow < 0 && newLow >= 0)
			{
				bitCountHigh++;
				if (bitCountHigh == 0) return;
			}

			bitCountLow = newLow;

			if (bufferPos == 64)
				processBlock();
		}
	}

	private void processBlock()
	{
		// Loads sixteen big-endian words from the block.
		for (int i = 0; i < 16; i++)
		{
			schedule[i] = ((int)buffer[i * 4] << 24) & 0xff000000;
			schedule[i] |= ((int)buffer[i * 4 + 1] << 16) & 0x00ff0000;
			schedule[i] |= ((int)buffer[i * 4 + 2] << 8) & 0x0000ff00;
			schedule[i] |= ((int)buffer[i * 4 + 3]) & 0x000000ff;
		}

		// Each extra word is the XOR of four earlier words rotated left by one bit.
		for (int i = 16; i < 80; i++)
		{
			int j = schedule[i - 3] ^ schedule[i - 8] ^ schedule[i - 14] ^ schedule[i - 16];
			schedule[i] = j << 1 | j >>> 31;
		}

		int a = state[0], b = state[1], c = state[2], d = state[3], e = state[4], i = 0;

		// Four groups of 20 steps use choose, parity, majority and parity functions, each with its
		// own constant.
		for (i = 0; i < 20; i++)
		{
			int n = e + ((a << 5 | a >>> 27) + (b & c | ~b & d)) + schedule[i];
			n += roundConstants[0];
			e = d; d = c; c = b << 30 | b >>> 2; b = a; a = n;
		}
		for (; i < 40; i++)
		{
			int n = e + ((a << 5 | a >>> 27) + (b ^ c ^ d)) + schedule[i];
			n += roundConstants[1];
			e = d; d = c; c = b << 30 | b >>> 2; b = a; a = n;
		}
		for (; i < 60; i++)
		{
			int n = e + ((a << 5 | a >>> 27) + (b & c | b & d | c & d)) + schedule[i];
			n += roundConstants[2];
			e = d; d = c; c = b << 30 | b >>> 2; b = a; a = n;
		}
		for (; i < 80; i++)
		{
			int n = e + ((a << 5 | a >>> 27) + (b ^ c ^ d)) + schedule[i];
			n += roundConstants[3];
			e = d; d = c; c = b << 30 | b >>> 2; b = a; a = n;
		}

		state[0] = a + state[0];
		state[1] = b + state[1];
		state[2] = c + state[2];
		state[3] = d + state[3];
		state[4] = e + state[4];

		bufferPos = 0;
	}

	/**
	 * Writes straight into `buffer` rather than through `update`, so padding does not change the
	 * bit count. The 0x80 byte plus 8 length bytes need `bufferPos` at most 55, since 56 + 8 = 64.
	 */
	private void padMessage()
	{
		// Example: at `bufferPos` 60, 0x80 goes at 60 and zeros fill 61..63. That block is
		// processed, then bytes 0..55 are zeroed for the length block.
		if (bufferPos > 55)
		{
			buffer[bufferPos++] = (byte)0x80;
			while (bufferPos < 64)
				buffer[bufferPos++] = (byte)0;
			processBlock();
			while (bufferPos < 56)
				buffer[bufferPos++] = (byte)0;
		}
		else
		{
			buffer[bufferPos++] = (byte)0x80;
			while (bufferPos < 56)
				buffer[bufferPos++] = (byte)0;
		}

		// The bit count is stored big-endian, high word first.
		buffer[56] = (byte)(bitCountHigh >>> 24);
		buffer[57] = (byte)(bitCountHigh >>> 16);
		buffer[58] = (byte)(bitCountHigh >>> 8);
		buffer[59] = (byte)bitCountHigh;
		buffer[60] = (byte)(bitCountLow >>> 24);
		buffer[61] = (byte)(bitCountLow >>> 16);
		buffer[62] = (byte)(bitCountLow >>> 8);
		buffer[63] = (byte)bitCountLow;

		processBlock();
	}
}
