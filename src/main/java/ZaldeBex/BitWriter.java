package ZaldeBex;

public class BitWriter {

    public void reset() {
        readPos = 0;
        writePos = 0;

        bitBuffer = 0;
        bitCount = 0;
    }

    public void grow() {
        byte[] newBuffer = new byte[buffer.length * 2];
        System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
        buffer = newBuffer;
        // The threshold stays 20 bytes below capacity, leaving room for the two bytes writeBits
        // stores; the initial 33048 is 33068 - 20.
        flushThreshold = buffer.length - 20;
    }

    /**
     * Writes the remaining bits from the bit buffer, including a partial byte.
     * Once written, the bit buffer is cleared.
     */

    public void flushBits() {
        // flushBits stores at most two bytes but grows only when the buffer is already full.
        if (writePos == buffer.length) grow();

        if (bitCount > 0) {
            buffer[writePos++] = (byte) bitBuffer;
        }
        if (bitCount > 8) {
            buffer[writePos++] = (byte) (bitBuffer >> 8);
        }

        bitBuffer = 0;
        bitCount = 0;
    }

    /**
     * Write a word of up to 16 bits to the bit buffer.
     *
     * bits - Bits to write to the bit buffer (up to 12 at a time).
     * count - The number of bits to write.
     */
    public void writeBits(int bits, int count) {
        // add the supplied bits to the current bits in bitBuffer at the
        // bit position in which to start writing
        bitBuffer |= bits << bitCount;
        // After a flush bitCount is below 16 again, so count must be small enough that bitCount +
        // count stays within the int buffer.
        bitCount += count;
        if (bitCount >= 16) {
            if (writePos > flushThreshold) grow();

            buffer[writePos++] = (byte) bitBuffer;
            buffer[writePos++] = (byte) (bitBuffer >> 8);
            // The unsigned shift stops sign bits of the bit buffer from reappearing as data.
            bitBuffer >>>= 16;
            bitCount -= 16;
        }
    }

    /**
     * Indicates if the compressor has any data to emit.
     */
    public boolean isEmpty() {
        return writePos == 0;
    }

    /**
     * Removes up to destSize bytes from this.buffer and writes them
     * sequentially to dest.  Entire byte aligned bit-words are written
     * sequentially to the output buffer as bytes, without any modification.
     *
     * dest - Destination buffer.
     * destPos - Start offset in destination to begin writing output.
     * destSize - Number of bytes to drain.
     *
     * returns - Number of bytes written to dest.
     */
    public int drainTo(byte[] dest, int destPos, int destSize) {
        // Moves one whole byte out of the bit buffer before draining; fewer than 8 leftover bits
        // stay buffered.
        if (bitCount >= 8) {
            buffer[writePos++] = (byte) bitBuffer;
            bitBuffer >>>= 8;
            bitCount -= 8;
        }

        int count = Math.min(destSize, writePos - readPos);
        System.arraycopy(buffer, readPos, dest, destPos, count);
        readPos += count;

        // Once fully drained both positions go back to 0, so the buffer is reused from the start.
        if (readPos == writePos) {
            writePos = readPos = 0;
        }
        return count;
    }

    /**
     * The read position updated by drainTo.
     */
    int readPos;

    /**
     * The write position that advances as bytes are added to buffer.
     */
    int writePos;

    protected byte[] buffer = new byte[33068];

    int bitBuffer;
    int bitCount;

    int flushThreshold = 33048;
}
