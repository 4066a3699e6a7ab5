package ZaldeBex;

/**
 * Class for generating a Huffman table using canonical codes.
 */
class HuffmanTable {
    
    /* Fields */
    
    private short[] lookup;

    /**
     * Creates a Huffman table for literal values with the code lengths
     * suggested in the DEFLATE specification.
     */
    static HuffmanTable fixedLiteralTable() {
        HuffmanTable result;
        try {
            // Generate the code lengths for decoding a fixed Huffman block.
            byte[] lengths = new byte[288];

            int pos = 0;
            for (int i = 0; i < 144; i++) {
                lengths[pos++] = 8;
            }
            for (int i = 144; i < 256; i++) {
                lengths[pos++] = 9;
            }
            for (int i = 256; i < 280; i++) {
                lengths[pos++] = 7;
            }
            for (int i = 280; i < 288; i++) {
                lengths[pos++] = 8;
            }
            result = new HuffmanTable(lengths);
            
        } catch (DecodeException e1) {
            // Only error 101, inconsistent code lengths, is turned into a null table; any other
            // error is thrown.
            if (e1.getErrorCode() != 101) {
                throw e1;
            }
            result = null;
        }
        return result;
    }

    /**
     * Creates a Huffman table for distance values using the code lengths
     * suggested in the DEFLATE specification.
     */
    static HuffmanTable fixedDistanceTable() {
        HuffmanTable result;
        try {
            byte[] lengths = new byte[32];

            int pos = 0;
            for (int i = 0; i < 32; i++) {
                lengths[pos++] = 5;
            }
            result = new HuffmanTable(lengths);
            
        } catch (DecodeException e1) {
            if (e1.getErrorCode() != 101) {
                throw e1;
            }
            result = null;
        }
        return result;
    }    
    
    /**
     * Constructor.
     * @param codeLengths The lengths of the codes in the table.
     */
    HuffmanTable(byte []codeLengths) throws DecodeException {
        buildTable(codeLengths);
    }

    /**
     * Builds the Huffman table from the code lengths.
     * @param codeLengths Lengths of the table codes.
     * @throws DecodeException 
     */
    private void buildTable(byte[] codeLengths) throws DecodeException {

        // Count the number of codes for each code length.
        int[] blCount = new int[16];
        for (int i = 0; i < 16; i++) {
            blCount[i] = 0;
        }
        
        // Find the numerical value of the smallest code for each code length.
        int[] code = new int[16];
        for (int i = 0; i < 16; i++) {
            code[i] = 0;
        }
        
        for (int i = 0; i < codeLengths.length; i++) {
            if (codeLengths[i] > 0) {
                blCount[codeLengths[i]]++;
            }
        }

 
        // Compute the smallest code for every code length.
        int E9Count = 512, nextCode = 0;
        for (int bits = 1; bits <= 15; bits++) {
            code[bits] = nextCode;
            // Codes are kept left-aligned in 16 bits, so every length adds its count at that
            // scale.
            nextCode += blCount[bits] << (16 - bits);
            // Codes longer than 9 bits need second-level tables past the first 512 entries; this
            // adds their size.
            if (bits >= 10) {
                int cnt1 = nextCode & 0x1FF80;
                int cnt2 = code[bits] & 0x1FF80;
                E9Count += (cnt1 - cnt2) >> (16 - bits);
            }
        }
        // A complete code fills the space exactly; besides that only no code at all and a single
        // one-bit code are valid (RFC 1951 3.2.7); any other leftover or overflow is invalid.
        if (nextCode != 1 << 16 && nextCode != 0 && !(nextCode == 1 << 15 && blCount[1] == 1)) {
            throw new DecodeException(101, "Code lengths don't add up ");
        }
        lookup = new short[E9Count];
        int E9Index = 512;
        for (int bits2 = 15; bits2 >= 10; bits2--) {
            int cnt = nextCode & 0x1FF80;
            nextCode -= blCount[bits2] << (16 - bits2);
            int cnt2 = nextCode & 0x1FF80;
            for (int i = cnt2; i < cnt; i += 1 << 7) {
                lookup[HuffmanCodec.reverseBits(i)] = (short)
                    (-E9Index << 4 | bits2);
                E9Index += 1 << (bits2 - 9);
            }
        }
        
        for (int n = 0; n < codeLengths.length; n++) {
            int bits3 = codeLengths[n];
            if (bits3 == 0) {
                continue;
            }
            int cnt3 = code[bits3];
            int revcode = HuffmanCodec.reverseBits(cnt3);
            if (bits3 <= 9) {
                do {
                    // Short codes fill every 9-bit slot sharing their reversed prefix, e.g. a
                    // 7-bit code fills 4 slots.
                    lookup[revcode] = (short)((n << 4) | bits3);
                    revcode += 1 << bits3;
                } while (revcode < 512);
            } else {
                int prefix = lookup[revcode & 511];
                int max = 1 << (prefix & 15);
                prefix = -(prefix >> 4);
                do {
                    lookup[prefix | (revcode >> 9)] = (short)((n << 4) | bits3);
                    revcode += 1 << bits3;
                } while (revcode < max);
            }
            // Moves to the next code of this length.
            code[bits3] = cnt3 + (1 << (16 - bits3));
        }
        
    }

    
    /**
     * Reads the next symbol using the table over the provided BitReader.
     * @param reader Bits reader.
     * @return Next symbol in the table.
     */
    public int decodeSymbol(BitReader reader) {
        int result = -1;
        // A negative peek means fewer than 9 bits are left in the stream.
        int symbol = reader.peekBits(9);
        int bits;
        short lval;
        if (symbol >= 0) {
            lval = lookup[symbol];
            int bitlen = lval & 0xf;
            if (lval >= 0) {
                reader.skipBits(bitlen);
                result = lval >> 4;
            } else {
                // The next symbol is longer than 9 bits.
                // Search the second-level table.
                bitlen = -(lval >> 4);
                bits = lval & 0xf;
                symbol = reader.peekBits(bits);
                if (symbol >= 0) {
                    lval = lookup[bitlen | (symbol >> 9)];
                    bitlen = lval & 0xf;
                    reader.skipBits(bitlen);
                    result = lval >> 4;
                } else {
                    // The end of a stream.
                    bits = reader.getBufferedBits();
                    symbol = reader.peekBits(bits);
                    lval = lookup[bitlen | (symbol >> 9)];
                    bitlen = lval & 0xf;
                    // At the end of the stream a symbol counts only if its code fits in the bits
                    // left; otherwise -1 is returned.
                    if (bitlen <= bits) {
                        reader.skipBits(bitlen);
                        result = lval >> 4;
                    }
                }
            }
        } else {
            // An end of stream.
            bits = reader.getBufferedBits();
            symbol = reader.peekBits(bits);
            lval = lookup[symbol];
            int bitlen = lval & 0xf;
            if (lval >= 0 && bitlen <= bits) {
                reader.skipBits(bitlen);
                result = lval >> 4;
            }
        }
        return result;
    }
}
