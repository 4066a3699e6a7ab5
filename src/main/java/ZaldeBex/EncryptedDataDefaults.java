/*
 * Packet subclass whose constructor presets fixed tag and type codes.
 */
package ZaldeBex;

class EncryptedDataDefaults extends TypedValuePacket {

    public EncryptedDataDefaults() {
        // Every instance starts with tag 19 and type 4.
        this.setTagAndType(19, 4);
    }
}
