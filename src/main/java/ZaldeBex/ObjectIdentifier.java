package ZaldeBex;

class ObjectIdentifier extends AsnDecoder {
    
    /* Fields */
    String oid;

    /** The dotted string under the name some callers use; the one changed last is encoded. */
    String value;
    private String valueSeen;
    /** The dotted string under a third name. */
    String id;
    private String idSeen;
    
    public ObjectIdentifier() {
        tag = 6;
        expectedTag = 6;
    }

    @Override
    public void encodeTo(DerStream dest) throws DecodeException {
        syncValue();
        dest.writeOidTagged(oid, tag);
    }

    private void syncValue() {
        if (value != null && value != valueSeen)
            oid = value;
        else if (id != null && id != idSeen)
            oid = id;
        value = valueSeen = id = idSeen = oid;
    }
    
    @Override
    protected void onDecoded() {
        oid = formatOid(decodeSubIds());
        syncValue();
    }    

    /**
     * Decodes the subidentifiers from the content part of the BER number.
     * @return Array of integers that represent the subidentifiers.
     * @throws DecodeException In case of decoding error.
     */
    private int[] decodeSubIds() throws DecodeException {
        // Fixed room for 255 slots; slot 0 is held for the first arc split off at the end.
        int[] ids = new int[255];
        
        if (length == 0) {
            throw new DecodeException(446, "Error decoding.");
        }
        
        int remaining = length;
        int pos = 0;
        // slot 0 is left for the first arc, split off below
        int id = 1;
        
        while (remaining > 0) {
            int w = 0;
            int b;
            do {
                b = 0xFF & data[pos++];
                // Stops before a further 7-bit shift would push bits past 32.
                if ((0xFE000000 & w) != 0) {
                    throw new DecodeException(446, "Error decoding: subidentifier too loong.");
                } else {
                    w = (w << 7) + (b & (~0x80));
                }
                remaining--;
            } while ((b & 0x80) != 0);
            
            if (id == 255) {
                throw new DecodeException(446, "Error decoding: MaxObjID value (255) has been reached.");
            }
            ids[id++] = w;
        }
        
        // Strip unused members
        int[] result = new int[id];
        System.arraycopy(ids, 0, result, 0, id);
        // Split the first subidentifier into the first two arcs
        int first = result[1];
        // The first encoded value holds two arcs as 40*X + Y, e.g. 42 gives 1 and 2.
        result[0] = (first >= 0 && first < 80) ? first / 40 : 2;
        result[1] = (first >= 0 && first < 80) ? first % 40 : first - 80;
        return result;
    }
    
    /**
     * Formats an object identifier.
     * @param ids Array of integer subidentifiers.
     * @return A formatted OID.
     */
    private static String formatOid(int[] ids) {
        StringBuffer result = new StringBuffer();
        int size = ids.length;
        for (int i = 0; i < size; i++) {
            // Masking to long prints values with the top bit set as unsigned instead of negative.
            result.append(0xFFFFFFFFL & ids[i]); // This way we translate basic signed type to unsigned
            if (i < size - 1) {
                result.append('.');
            }
        }
        return result.toString();
    }

}
