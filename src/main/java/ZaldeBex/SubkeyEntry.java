package ZaldeBex;

import java.util.Vector;

/**
 * Holds everything in the KeyRing that belongs to a
 * single primary key -- including the primary key itself,
 * the raw PublicKeyPacket and subkeys.
 */
class SubkeyEntry extends KeyEntry implements Cloneable {
    public SubkeyEntry() {
        primaryKey.reset();
        keyPacket = null;
    }

    public void setKeyPacket(PublicKeyPacket pkp) {
        // Key type 7 selects RsaKeyData2; every other type, including unknown ones, gets
        // DsaKeyData2.
        if (pkp.getKeyType() == 7) {
            keyPacket = new RsaKeyData2();
        } else {
            keyPacket = new DsaKeyData2();
        }

        keyPacket.appendData(pkp.getData(), pkp.getLength());
    }

    public PublicKeyPacket getKeyPacket() {
        return keyPacket;
    }

    public void setPrimaryKey(SignaturePacket key) {
        primaryKey.appendData(key.getData(), key.getLength());
    }

    /**
     * Returns true if the primary key has key flags.
     */
    public boolean isValid() {
        return primaryKey.hasKeyFlags();
    }

    /**
     * Returns the flags from the primary key packet.
     */
    public int getKeyFlags() {
        return primaryKey.getKeyFlags();
    }

    public void addSubkey(SignaturePacket subkey) {
        subkeys.add(subkey);
    }

    /**
     * Collects all non-dropped keys into a list.
     */
    public void collectKeys(Vector keyPackets) {
        // A dropped primary signature is left out, but every subkey signature is added whether
        // dropped or not.
        if (!KeyRingWriter.isDropped(primaryKey)) {
            keyPackets.add(primaryKey);
        }

        for (int i = 0; i < subkeys.size(); i++) {
            keyPackets.add((SignaturePacket) subkeys.get(i));
        }
    }

    /**
     * Sets the expiration time on the primary key and signs it
     * with the given secret key and passphrase.
     */
    public void protectPrimaryKey(SecretKeyPacket skp,
            String prs, int expirationWeeks) {
        // Order matters: the expiry is set first so that it is part of what signKeyPacket signs.
        primaryKey.setKeyExpirationTime(expirationWeeks);
        primaryKey.signKeyPacket(skp, prs, getKeyPacket());
    }

    /**
     * Returns an "exportable" key id for the primary key.
     */
    public String exportPublicKey() {
        plainBuffer.clear();

        ByteBuffer key = new ByteBuffer();
        keyPacket.getKeyId(key);

        CryptoUtil.appendEncodedLong(key.getBytes(), key.getLength(),
                plainBuffer);

        return plainBuffer.asString();
    }

    /**
     * Returns the encoded fingerprint of the primary key.
     */
    public String exportSecretKey() {
        armorBuffer.clear();

        ByteBuffer key = new ByteBuffer();
        keyPacket.getFingerprint(key);

        CryptoUtil.appendEncodedLong(key.getBytes(), key.getLength(),
                armorBuffer);

        return armorBuffer.asString();
    }

    /**
     * Gets the algorithm of the primary key.
     */
    public int getKeyBits() {
        return keyPacket.getAlgorithm();
    }

    /**
     * Gets the bit length of the primary key.
     */
    public int getAlgorithm() {
        return keyPacket.getBitLength();
    }

    /**
     * Gets the 64-bit value stored in the primary key packet.
     */
    public long getKeyId() {
        return keyPacket.getCreationTime();
    }

    /**
     * Gets the expiration time of the primary key.
     */
    public int getPrimaryKeyBits() {
        return primaryKey.getKeyExpirationTime();
    }

    /**
     * Returns true if there is a subkey signature of type 40.
     */
    public boolean hasEncryptionSubkey() {
        // Stops at the first subkey signature of type 40; an empty subkey list gives false.
        boolean result = false;

        for (int i = 0; i < subkeys.size(); i++) {
            SignaturePacket key = (SignaturePacket) subkeys.get(i);

            if (key.getSignatureType() == 40) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Clears the destination's subkeys and makes them the same
     * as the source's.  The source and destination vectors
     * should never be the same.
     */
    public void copySubkeysTo(SubkeyEntry dest) {
        Vector destVector = dest.subkeys;
        Vector srcVector = this.subkeys;

        // If both entries share one vector, clearing it first also empties the source, so nothing
        // is copied.
        destVector.clear();

        for (int i = 0; i < srcVector.size(); i++) {
            destVector.add((SignaturePacket) srcVector.get(i));
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Uses copyTo with deepCopy false, so a type-7 key packet is handed to setKeyPacket as it
        // is.
        SubkeyEntry result = new SubkeyEntry();
        copyTo(result, false);

        return result;
    }

    /**
     * Copies the state, key packets and subkeys into the target.  Unless
     * deepCopy is false and the key type is 7, the key packet is rebuilt
     * as DsaKeyData2 from its encoded data.
     */
    public void copyTo(SubkeyEntry target, boolean deepCopy) {
        target.state = this.state;

        if (keyPacket != null) {
            if (!deepCopy && keyPacket.getKeyType() == 7) {
                target.setKeyPacket(keyPacket);
            } else {
                DsaKeyData2 key = new DsaKeyData2();
                key.appendData(keyPacket.getData(), keyPacket.getEncodedLength());
                target.setKeyPacket(key);
            }
        }

        // The primary signature is appended to the target's existing one, so the target should be
        // freshly constructed.
        target.setPrimaryKey(this.primaryKey);

        for (int i = 0; i < subkeys.size(); i++) {
            // Each subkey signature is rebuilt from its data rather than shared with the source
            // vector.
            SignaturePacket newKey = new SignaturePacket();
            SignaturePacket oldKey = (SignaturePacket) (subkeys.get(i));
            newKey.appendData(oldKey.getData(), oldKey.getLength());
            target.subkeys.add(newKey);
        }
    }

    /**
     * Verifies that the subkey signatures belong to the keyPacket
     * that is being used as the primary key by this key table entry.
     */
    public void verifySubkeySignatures(PublicKeyPacket primary) {
        // VALID and IGNORED are final: once either is reached this method does nothing. A thrown
        // DecodeException leaves the state as it was, so a later call verifies again.
        if ((state != VALID) && (state != IGNORED)) {
            if (KeyRingWriter.isDropped(primaryKey)) {
                state = IGNORED;
            } else {
                ByteBuffer primaryKeyId = new ByteBuffer();
                primary.getKeyId(primaryKeyId);

                // The binding signature must be the primary key's, whatever issuer it names. Of
                // the revocations, those whose issuer id matches the first 8 bytes of the primary
                // key id are checked; others (a designated revoker's) pass unchecked.
                if (primaryKey.verifyWithPacket(primary, keyPacket)
                        == false) {
                    throw new DecodeException(119,
                            "Subkey signature is not valid!");
                }

                for (int i = 0; i < subkeys.size(); i++) {
                    SignaturePacket key = (SignaturePacket) subkeys.get(i);

                    if (primaryKeyId.matchesPrefix(key.getIssuerKeyId(), 8)) {
                        if (key.verifyWithPacket(primary, keyPacket) == false) {
                            throw new DecodeException(
                                    119,
                                    "Subkey signature is not valid!");
                        }
                    }
                }

                // Reached only when every matching signature verified.
                state = VALID;
            }
        }
    }

    // The actual root public or private key data.
    private PublicKeyPacket keyPacket;

    // This is the SignaturePacket that goes with the keyPacket.
    private SignaturePacket primaryKey = new SignaturePacket();

    // These are the SignaturePackets for the subkeys.
    private Vector subkeys = new Vector();

    // This is used for creating exported identifiers.
    private ByteBuffer plainBuffer = new ByteBuffer();

    // This is used for creating exported fingerprints.
    private ByteBuffer armorBuffer = new ByteBuffer();

    // Verification states for this class only.
    private static final int UNKNOWN = 1;
    private static final int VALID = 2;
    private static final int IGNORED = 4;

    // This is used for storing the interpreted packet states.
    private int state = UNKNOWN;

}
