package ZaldeBex;

/**
 * Symmetric-key encrypted session key packet (tag 3, RFC 4880 5.3): version 4, the symmetric
 * algorithm, a string-to-key specifier and an optional encrypted session key. Without the
 * encrypted key the key made from the passphrase is the session key itself.
 */
public class SymmetricKeyEncryptedSessionKeyPacket extends PgpPacket {
    private int version;
    private byte symmetricAlgorithm;
    private StringToKey s2k = new StringToKey();
    private ByteBuffer encryptedKey = new ByteBuffer();

    public SymmetricKeyEncryptedSessionKeyPacket() {
        setTag(3);
        this.version = 4;
        this.symmetricAlgorithm = 3;
    }

    public byte getSymmetricAlgorithm() {
        finishParse();
        return this.symmetricAlgorithm;
    }

    public void setSymmetricAlgorithm(byte value) {
        this.symmetricAlgorithm = value;
        startWriting();
    }

    /**
     * Makes the session key from the passphrase into the target (its content is replaced). When
     * the packet carries an encrypted session key, the passphrase key decrypts it (CFB, zero IV)
     * and its first byte gives the symmetric algorithm.
     */
    public void sessionKeyFromPassphrase(String passphrase, ByteBuffer target) throws ComponentException {
        finishParse();
        ByteBuffer key = new ByteBuffer();
        try {
            this.s2k.stringToKey(key, passphrase, CryptoUtil.getSymmetricKeyBits(this.symmetricAlgorithm));
            target.clear();
            if (this.encryptedKey.length() <= 0) {
                target.append(key.getBytes(), key.length());
                return;
            }
            BlockCipher3 engine = CryptoUtil.createSymmetricCipher(this.symmetricAlgorithm);
            CryptoUtil.setCipherParameter(engine, 4);
            CryptoUtil.setCipherOption(engine, 1);
            int blockSize = CryptoUtil.getCipherBlockSize(engine) / 8;
            BlockCipher6 cipher = engine.createDecryptor(key.getBytes(), new byte[blockSize]);
            byte[] plain = cipher.doFinal(this.encryptedKey.getBytes(), 0, this.encryptedKey.length());
            if (plain.length < 2) {
                throw new DecodeException(130, CryptoUtil.getArmorErrorMessage(130));
            }
            this.symmetricAlgorithm = plain[0];
            target.append(StringCodec.copyRange(plain, 1, plain.length - 1), plain.length - 1);
        } catch (ComponentException e) {
            throw e;
        } catch (Exception e) {
            throw new DecodeException(e, 130, CryptoUtil.getArmorErrorMessage(130));
        }
    }

    @Override
    protected void writeBody(ByteBuffer out) throws DecodeException {
        writeFixedInt(out, this.version, 1);
        writeFixedInt(out, this.symmetricAlgorithm, 1);
        writeObject(out, this.s2k);
        out.append(this.encryptedKey.getBytes(), this.encryptedKey.length());
    }

    @Override
    protected void parseBody() throws DecodeException {
        this.version = readFixedInt(1);
        if (this.version != 4) {
            throw new DecodeException(108, "Unsupport version of Symmetric-Key Encrypted Session Key Packet.");
        }
        this.symmetricAlgorithm = (byte) readFixedInt(1);
        readObject(this.s2k);
        this.encryptedKey.clear();
        readBytes(this.encryptedKey, -1);
    }

    @Override
    public String toString() {
        super.toString();
        this.output.append("\r\n\tVersion: ");
        this.output.append(this.version);
        this.output.append("\r\n\tSymmetric Algorithm: ");
        this.output.append(CryptoUtil.getSymmetricAlgorithmName(getSymmetricAlgorithm()));
        this.output.append("\r\n\tS2K: ");
        this.output.append(this.s2k.toString());
        return this.output.getText();
    }
}
