package ZaldeBex;

/**
 * Marker packet (tag 10, RFC 4880 5.8): the three octets "PGP"; readers ignore it.
 */
class MarkerPacket extends PgpPacket {

    public MarkerPacket() {
        setTag(10);
    }

    @Override
    protected void writeBody(ByteBuffer out) throws DecodeException {
        out.append((byte) 0x50);
        out.append((byte) 0x47);
        out.append((byte) 0x50);
    }
}
