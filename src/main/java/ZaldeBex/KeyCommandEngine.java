/*
 * Manages a keyring of PgpKey objects and one current key that most operations act on, for a host
 * that calls the public methods and gets results back through a KeyEventListener. Each public
 * operation packs its arguments into an Object array and goes through dispatchCommand. That method
 * switches on a command number to a private worker, and if a ComponentException is thrown it
 * reports it to the listener and throws it again. Workers read settings kept in fields, which
 * configure gets and sets by name, while a few settings live in static CryptoUtil state that every
 * instance shares. Listing commands clear outputBuffer, then the show* methods add one
 * tab-separated row per key, subkey or signature and also fire a listener event for each. Status
 * text reaches the listener through logInfo, logDebug and printKey, and logLevel decides which of
 * them are passed on.
 */
package ZaldeBex;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

// Key manager component: public operations are dispatched by command number,
// settings are read and written through configure

public class KeyCommandEngine extends CryptoHandler
{

    /**
     * Every event goes to this listener. It stays null when the constructor's listener argument
     * does not implement KeyEventListener, and then each fire* method does nothing.
     */
    private KeyEventListener listener;
    /**
     * Validity for newly generated keys in days, converted by CryptoUtil.daysToSeconds in
     * generateKey; 365 after initDefaults.
     */
    private int keyValidityTime;
    /**
     * Output gate: 0 passes nothing, 1 passes logInfo, 2 adds logDebug and printKey, and 3 or more
     * also makes printKey ask describe for its detailed form.
     */
    private int logLevel;
    /**
     * Passed as the last argument of both keyring import calls, for file input and for byte-array
     * input; true by default.
     */
    private boolean importAllKeys;
    /**
     * When true, generateKey and the signing workers may replace the configured hash with the one
     * CryptoUtil.selectHashAlgorithm returns, and they log the change.
     */
    private boolean autoSelectSignatureHash;
    /**
     * Code handed to revoke by revokeKeyById. configure stores into this field, but a
     * RevocationCode query reads the current key's code instead of it.
     */
    private int revocationCode;
    /**
     * Length in bits for new keys, 1024 by default; generateKey also uses it to pick the hash
     * security level when auto-selection is on.
     */
    private int publicKeyLength;
    /**
     * Length for the second length argument of createKey; the default 0, or any negative value,
     * makes generateKey reuse publicKeyLength.
     */
    private int dsaSubkeyLength;
    /**
     * Passed unchanged to keyring.createKey; 15 by default.
     */
    private int keyUsage;
    /**
     * Name last given to openKeyring; getKeyringName returns it, reset clears it.
     */
    private ByteBuffer keyringName = new ByteBuffer();
    /**
     * Holds every loaded key; the constructor registers this engine as its listener.
     */
    private KeyRing keyring = new KeyRing();
    /**
     * Collects the tab-separated rows that appendRecordList writes; cleared at the start of each
     * listing and on reset, and its text is what a listing returns.
     */
    private ByteBuffer outputBuffer = new ByteBuffer();
    /**
     * Holds the armored revocation made by the last revokeKey call; cleared at the start of every
     * revoke attempt, so a failed attempt leaves it empty.
     */
    private ByteBuffer revokeBuffer = new ByteBuffer();
    /**
     * Configured signature hash name, "SHA1" by default; parsed with CryptoUtil.parseHashAlgorithm
     * before each signing step.
     */
    private ByteBuffer signatureHashName = new ByteBuffer();
    /**
     * Cipher name given to createKey; "CAST5" by default, and switched to "AES128" when FIPS mode
     * is turned on while it still reads CAST5.
     */
    private ByteBuffer keyEncryptionAlgorithm = new ByteBuffer();
    /**
     * Public key algorithm for new keys, "RSA" by default; generateKey also feeds it to hash
     * auto-selection.
     */
    private ByteBuffer publicKeyAlgorithm = new ByteBuffer();
    /**
     * Public keyring file name used by openKeyring, loadKeyring and file import; "pubring.gpg" by
     * default.
     */
    private ByteBuffer publicKeyringFile = new ByteBuffer();
    /**
     * Secret keyring file name, used alongside publicKeyringFile in the same calls; "secring.gpg"
     * by default.
     */
    private ByteBuffer secretKeyringFile = new ByteBuffer();
    /**
     * Reason text handed to revoke; as with the code, a RevocationReason query returns the current
     * key's reason rather than this buffer.
     */
    private ByteBuffer revocationReason = new ByteBuffer();
    /**
     * Target of most commands; only setCurrentKey and the constructor assign it.
     */
    private PgpKey currentKey;

    /**
     * Returns the field itself, so changes a caller makes to the key are seen by later commands.
     */
    public PgpKey getCurrentKey()
    {
        return currentKey;
    }

    /**
     * A null argument becomes a fresh empty PgpKey, and every key made current is wired to this
     * engine as monitor and passphrase provider, so its status output and passphrase requests come
     * back here.
     */
    public void setCurrentKey(PgpKey value)
    {
        currentKey = value == null ? new PgpKey() : value;
        currentKey.setMonitor(this);
        currentKey.setPassphraseProvider((KeyCallback)this);
    }

    // Initialization
    public KeyCommandEngine(Object listener, Object monitor)
    {
        // The monitor argument goes to CryptoHandler; only the listener argument is kept in this
        // class.
        super(monitor);
        // A listener of any other type is dropped without error, and events then reach no one.
        if (listener instanceof KeyEventListener)
            this.listener = (KeyEventListener)listener;
        // Settings must hold their defaults before the keyring or key is set up, since later calls
        // read them.
        initDefaults();
        // Keyring callbacks come back to this engine, through the aliases at the end of the class
        // among others.
        keyring.setListener(this);
        // Same wiring that setCurrentKey does, done inline so a listener exists for the first key.
        currentKey = new PgpKey();
        currentKey.setMonitor(this);
        currentKey.setPassphraseProvider((KeyCallback)this);
    }

    public String getKeyringName()
    {
        // Returns the stored name even when the last load threw, because the name is set only
        // after a load succeeds.
        return keyringName.getText();
    }

    public void openKeyring(String value)
    {
        // Keys are dropped before either branch, so if loadKeys throws, the keyring is left empty
        // while keyringName keeps its old value.
        this.keyring.clearKeys();
        if (CryptoUtil.isNullOrEmpty(value) && publicKeyringFile.equals("pubring.gpg") && secretKeyringFile.equals("secring.gpg"))
        {
            // setting keyring to null or empty string clears current keyring
            setCurrentKey((PgpKey)null);
        }
        else
        {
            // Loads from the given name plus both configured file names, then makes the key that
            // findKey returns for "*" current; a null result becomes an empty key.
            this.keyring.loadKeys(value, publicKeyringFile.getText(), secretKeyringFile.getText());
            setCurrentKey(this.keyring.findKey("*"));
        }
        // Stored last, so it is reached only when the load did not throw.
        keyringName.setText(value);
    }

    public String listKeys()
    {
        // Command 0; the result is the text of outputBuffer after one row per key.
        return dispatchCommand(0, (Object[])null);
    }

    public void loadKeyring(String valueKeyring)
    {
        // Command 1 runs readKeyringFiles, which passes the name and both file names to
        // keyring.saveKeyring.
        dispatchCommand(1, new Object[]{valueKeyring});
    }

    public void importKey(String fileName, String valuePrivKeyPassword)
    {
        // Command 2; the password text is also what later picks the current key, see
        // importKeyFile.
        dispatchCommand(2, new Object[]{fileName, valuePrivKeyPassword});
    }

    public void importKey(byte[] value, String privKeyPass)
    {
        // The length is taken here, so a null array throws NullPointerException before dispatch,
        // and the listener does not hear of it.
        dispatchCommand(16, new Object[]{value, value.length, privKeyPass});
    }

    public void removeKey(String value)
    {
        // Command 3; the current key is replaced only when it matches the given id.
        dispatchCommand(3, new Object[]{value});
    }

    public void createKey(String userId, String passphrase)
    {
        // Command 4; the new key's lengths, algorithms, usage and validity all come from the
        // configured fields.
        dispatchCommand(4, new Object[]{userId, passphrase});
    }

    public void reopenKeyring(String privKeyPass)
    {
        // Command 14 calls openKeyring through dispatchCommand, so its ComponentExceptions reach
        // the listener, which a direct openKeyring call does not do.
        dispatchCommand(14, new Object[]{privKeyPass});
    }

    public void addUserId(String value)
    {
        // Command 5; needs a current key holding a secret key.
        dispatchCommand(5, new Object[]{value});
    }

    public void exportSecretKey(String pubKeyToModify, boolean privKeyToModify)
    {
        // Command 6; the first argument is the output file path and the second chooses ASCII
        // armor, as writeSecretKey uses them.
        dispatchCommand(6, new Object[]{pubKeyToModify, privKeyToModify});
    }

    public void signUserId(String valueUserId, String valueKeyId)
    {
        // Command 7; the first argument is a user id of the current key, the second finds the
        // issuer key in the keyring.
        dispatchCommand(7, new Object[]{valueUserId, valueKeyId});
    }

    public void setKeyExpiration(int value)
    {
        // Command 8; the value is in days and is converted before it reaches the key.
        dispatchCommand(8, new Object[]{value});
    }

    public void changePassphrase(String value)
    {
        // Command 9; an empty or null passphrase is rejected before the key is checked.
        dispatchCommand(9, new Object[]{value});
    }

    public void exportPublicKey(String pubKeyToModify, boolean privKeyToModify)
    {
        // Command 10; same argument meaning as exportSecretKey, but the public part is written.
        dispatchCommand(10, new Object[]{pubKeyToModify, privKeyToModify});
    }

    public String listSignatures()
    {
        // Command 11; rows come from signature callbacks made while the key is walked.
        return dispatchCommand(11, (Object[])null);
    }

    public String listSubkeys()
    {
        // Command 12; rows come from subkey callbacks in the same way.
        return dispatchCommand(12, (Object[])null);
    }

    public boolean checkPassphrase(String valuePassphrase)
    {
        // verifyPassphrase returns "TRUE" or "", so any non-empty result means the passphrase
        // worked.
        return dispatchCommand(15, new Object[]{valuePassphrase}).length() > 0;
    }

    public String revokeKey(String value)
    {
        // Command 17; returns the armored revocation text, which is also kept in revokeBuffer.
        return dispatchCommand(17, new Object[]{value});
    }

    public void addRevoker(String valueKeyId)
    {
        // Command 18; the revoker is looked up in the keyring by the given id.
        dispatchCommand(18, new Object[]{valueKeyId});
    }

    public void reset()
    {
        // Command 13; drops the keys and the current key, but keeps every configured setting,
        // since initDefaults is not called.
        dispatchCommand(13, (Object[])null);
    }

    @Override
    protected String configure(NameValueParam param)
        throws ComponentException
    {
        // Names are tested in turn. A query returns the value as text, for example a key length of
        // 2048 gives "2048"; a set stores it and falls through to the empty return at the end.
        // Names not handled here go to CryptoHandler.configure.
        if (param.hasName("PublicKeyLength"))
        {
            if (param.isQuery())
                return publicKeyLength + "";
            else
                publicKeyLength = param.getInt();
        }
        else
        {
            if (param.hasName("DSAPublicSubKeyLength"))
            {
                if (param.isQuery())
                    return dsaSubkeyLength + "";
                else
                    dsaSubkeyLength = param.getInt();
            }
            else
            {
                if (param.hasName("KeyUsage"))
                {
                    if (param.isQuery())
                        return keyUsage + "";
                    else
                        keyUsage = param.getInt();
                }
                else
                {
                    if (param.hasName("PublicKeySignatureHashAlgorithm"))
                    {
                        if (param.isQuery())
                            return signatureHashName.getText();
                        else
                            signatureHashName.setText(param.getString());
                    }
                    else
                    {
                        if (param.hasName("KeyEncryptionAlgorithm"))
                        {
                            if (param.isQuery())
                                return keyEncryptionAlgorithm.getText();
                            else
                                keyEncryptionAlgorithm.setText(param.getString());
                        }
                        else
                        {
                            if (param.hasName("PublicKeyAlgorithm"))
                            {
                                if (param.isQuery())
                                    return publicKeyAlgorithm.getText();
                                else
                                    publicKeyAlgorithm.setText(param.getString());
                            }
                            else
                            {
                                if (param.hasName("KeyValidityTime"))
                                {
                                    if (param.isQuery())
                                        return keyValidityTime + "";
                                    else
                                        keyValidityTime = param.getInt();
                                }
                                else
                                {
                                    // Query-only: a set with this name fails the isQuery test,
                                    // matches no later name and ends up in super.configure. The
                                    // KeyPreferred* lists and Revoker work the same way.
                                    if (param.hasName("RawKeyData") && param.isQuery())
                                    {
                                        ByteBuffer buffer = new ByteBuffer();
                                        // Builds a fresh text dump of the keyring and current key
                                        // for each query; nothing is cached.
                                        writeRawKeyData(buffer);
                                        return buffer.getText();
                                    }
                                    else
                                    {
                                        if (param.hasName("ImportAllKeys"))
                                        {
                                            // Booleans come back through string concatenation as
                                            // "true" or "false".
                                            if (param.isQuery())
                                                return importAllKeys + "";
                                            else
                                                importAllKeys = param.getBoolean();
                                        }
                                        else
                                        {
                                            if (param.hasName("PublicKeyringFile"))
                                            {
                                                // Takes effect only on later openKeyring,
                                                // loadKeyring or file import calls; keys already
                                                // loaded stay as they are.
                                                if (param.isQuery())
                                                    return publicKeyringFile.getText();
                                                else
                                                    publicKeyringFile.setText(param.getString());
                                            }
                                            else
                                            {
                                                if (param.hasName("SecretKeyringFile"))
                                                {
                                                    if (param.isQuery())
                                                        return secretKeyringFile.getText();
                                                    else
                                                        secretKeyringFile.setText(param.getString());
                                                }
                                                else
                                                {
                                                    if (param.hasName("VersionHeader"))
                                                    {
                                                        // The version string lives in static CryptoUtil state
                                                        // and is shared by all instances.
                                                        if (param.isQuery())
                                                            return CryptoUtil.getVersionString();
                                                        else
                                                            CryptoUtil.setVersionString(param.getString());
                                                    }
                                                    else
                                                    {
                                                        if (param.hasName("KeyIdLength"))
                                                        {
                                                            // Global for all instances. Any value other than 8
                                                            // stores 4, so setting 16 stores 4 and setting 8
                                                            // stores 8.
                                                            if (param.isQuery())
                                                                return CryptoUtil.trimFactor + "";
                                                            else
                                                                CryptoUtil.trimFactor = (param.getInt() == 8 ? 8 : 4);
                                                        }
                                                        else
                                                        {
                                                            if (param.hasName("KeyPreferredSymmetricAlgorithms") && param.isQuery())
                                                            {
                                                                ByteBuffer buffer = new ByteBuffer();
                                                                // Writes the current key's own preference list into
                                                                // a fresh buffer, and
                                                                // CryptoUtil.describeAlgorithmList turns those bytes
                                                                // into the returned text.
                                                                getCurrentKey().writePreferredSymmetricAlgorithms(buffer);
                                                                return CryptoUtil.describeAlgorithmList(11, buffer.getBytes());
                                                            }
                                                            else
                                                            {
                                                                if (param.hasName("KeyPreferredHashAlgorithms") && param.isQuery())
                                                                {
                                                                    ByteBuffer buffer = new ByteBuffer();
                                                                    getCurrentKey().writePreferredHashAlgorithms(buffer);
                                                                    return CryptoUtil.describeAlgorithmList(21, buffer.getBytes());
                                                                }
                                                                else
                                                                {
                                                                    if (param.hasName("KeyPreferredCompressionAlgorithms") && param.isQuery())
                                                                    {
                                                                        ByteBuffer buffer = new ByteBuffer();
                                                                        getCurrentKey().writePreferredCompressionAlgorithms(buffer);
                                                                        return CryptoUtil.describeAlgorithmList(22, buffer.getBytes());
                                                                    }
                                                                    else
                                                                    {
                                                                        if (param.hasName("LogLevel"))
                                                                        {
                                                                            if (param.isQuery())
                                                                                return logLevel + "";
                                                                            else
                                                                                logLevel = param.getInt();
                                                                        }
                                                                        else
                                                                        {
                                                                            // Unlike the KeyPreferred* queries, which read the
                                                                            // current key, these three lists are global defaults
                                                                            // held in CryptoUtil.
                                                                            if (param.hasName("PreferredSymmetricAlgorithms"))
                                                                            {
                                                                                if (param.isQuery())
                                                                                {
                                                                                    // Reverse of the set path: stored bytes unpacked
                                                                                    // with the same width of 8, then joined back into
                                                                                    // list text.
                                                                                    return StringCodec.formatList(StringCodec.unpackBytes(8, CryptoUtil.getPreferredSymmetricAlgorithms()));
                                                                                }
                                                                                else
                                                                                {
                                                                                    // The list is parsed, packed with a width of 8, and
                                                                                    // stored globally in CryptoUtil for every instance. The
                                                                                    // query reverses this with unpackBytes and
                                                                                    // formatList.
                                                                                    byte[] b = StringCodec.packBytes(8, StringCodec.parseList(param.getString()));
                                                                                    CryptoUtil.setPreferredSymmetricAlgorithms(b, b.length);
                                                                                }
                                                                            }
                                                                            else
                                                                            {
                                                                                if (param.hasName("PreferredHashAlgorithms"))
                                                                                {
                                                                                    if (param.isQuery())
                                                                                    {
                                                                                        return StringCodec.formatList(StringCodec.unpackBytes(8, CryptoUtil.getPreferredHashAlgorithms()));
                                                                                    }
                                                                                    else
                                                                                    {
                                                                                        // Packed and stored the same way as the symmetric
                                                                                        // list, here into the global hash preference list.
                                                                                        byte[] b = StringCodec.packBytes(8, StringCodec.parseList(param.getString()));
                                                                                        CryptoUtil.setPreferredHashAlgorithms(b, b.length);
                                                                                    }
                                                                                }
                                                                                else
                                                                                {
                                                                                    if (param.hasName("PreferredCompressionAlgorithms"))
                                                                                    {
                                                                                        if (param.isQuery())
                                                                                        {
                                                                                            return StringCodec.formatList(StringCodec.unpackBytes(8, CryptoUtil.getPreferredCompressionAlgorithms()));
                                                                                        }
                                                                                        else
                                                                                        {
                                                                                            // Same packing again, for the global compression
                                                                                            // preference list.
                                                                                            byte[] b = StringCodec.packBytes(8, StringCodec.parseList(param.getString()));
                                                                                            CryptoUtil.setPreferredCompressionAlgorithms(b, b.length);
                                                                                        }
                                                                                    }
                                                                                    else
                                                                                    {
                                                                                        if (param.hasName("AutoSelectDSASignatureHashAlgorithm"))
                                                                                        {
                                                                                            // Read by generateKey and the four signing workers
                                                                                            // before they choose a hash.
                                                                                            if (param.isQuery())
                                                                                                return autoSelectSignatureHash + "";
                                                                                            else
                                                                                                autoSelectSignatureHash = param.getBoolean();
                                                                                        }
                                                                                        else
                                                                                        {
                                                                                            if (param.hasName("Revoker") && param.isQuery())
                                                                                            {
                                                                                                // Reads the revoker straight from the current key;
                                                                                                // nothing is stored in this class.
                                                                                                return getCurrentKey().getRevoker();
                                                                                            }
                                                                                            else
                                                                                            {
                                                                                                if (param.hasName("RevocationCode"))
                                                                                                {
                                                                                                    if (param.isQuery())
                                                                                                    {
                                                                                                        // The query reads the current key while the set
                                                                                                        // writes the revocationCode field used by the next
                                                                                                        // revoke.
                                                                                                        return getCurrentKey().getRevocationCode() + "";
                                                                                                    }
                                                                                                    else
                                                                                                        revocationCode = param.getInt();
                                                                                                }
                                                                                                else
                                                                                                {
                                                                                                    if (param.hasName("RevocationReason"))
                                                                                                    {
                                                                                                        if (param.isQuery())
                                                                                                        {
                                                                                                            // Same split as RevocationCode: the query reads the
                                                                                                            // current key, the set fills revocationReason.
                                                                                                            return getCurrentKey().getRevocationReason();
                                                                                                        }
                                                                                                        else
                                                                                                            revocationReason.setText(param.getString());
                                                                                                    }
                                                                                                    else
                                                                                                    {
                                                                                                        if (param.hasName("UseFipsCompliantAlgorithms"))
                                                                                                        {
                                                                                                            // Global, so enabling it on one instance affects
                                                                                                            // every instance.
                                                                                                            if (param.isQuery())
                                                                                                                return CryptoUtil.isFipsMode() + "";
                                                                                                            else
                                                                                                            {
                                                                                                                // The FIPS flag is global in CryptoUtil.
                                                                                                                CryptoUtil.setFipsMode(param.getBoolean());

                                                                                                                // Only enabling rewrites the cipher; disabling later
                                                                                                                // leaves AES128 in place.
                                                                                                                if (CryptoUtil.isFipsMode())
                                                                                                                {
                                                                                                                    // CAST5 is not FIPS-compliant
                                                                                                                    if (this.keyEncryptionAlgorithm.equalsText("CAST5"))
                                                                                                                        this.keyEncryptionAlgorithm.setText("AES128");
                                                                                                                }
                                                                                                            }
                                                                                                        }
                                                                                                        else
                                                                                                        {
                                                                                                            // Stored in the keyring, which applies it when it
                                                                                                            // loads or imports keys.
                                                                                                            if (param.hasName("ContinueOnInvalidKey"))
                                                                                                            {
                                                                                                                if (param.isQuery())
                                                                                                                    return this.keyring.isContinueOnInvalidKey() + "";
                                                                                                                else
                                                                                                                    this.keyring.setContinueOnInvalidKey(param.getBoolean());
                                                                                                            }
                                                                                                            else
                                                                                                            {
                                                                                                                return super.configure(param);
                                                                                                            }
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Every set path ends here with an empty result.
        return "";
    }

    /**
     * Unknown command numbers match no case and return "". Only ComponentException is caught: it
     * is reported through reportError, which logs it and fires it to the listener, and then the
     * same object is thrown again. Arguments of the wrong type raise ClassCastException, which
     * passes through unreported.
     */
    private String dispatchCommand(int commandId, Object[] args)
        throws ComponentException
    {
        try
        {
            String retval = "";
            switch (commandId)
            {
                case 0:
                    retval = listCurrentKeyring();
                    break;
                case 1:
                    readKeyringFiles((String)args[0]);
                    break;
                case 2:
                    importKeyFile((String)args[0], (String)args[1]);
                    break;
                case 16:
                    // The boxed Integer length unboxes into the int parameter; a null there would
                    // throw NullPointerException.
                    importKeyBytes((byte[])args[0],(Integer)args[1],(String)args[2]);
                    break;
                case 3:
                    removeKeyFromKeyring((String)args[0]);
                    break;
                case 4:
                    generateKey((String)args[0], (String)args[1]);
                    break;
                case 14:
                    openKeyring((String)args[0]);
                    break;
                case 5:
                    addUserIdToKey((String)args[0]);
                    break;
                case 6:
                    // The boxed Boolean unboxes to the armor flag.
                    writeSecretKey((String)args[0], (Boolean)args[1]);
                    break;
                case 7:
                    signUserIdByKey((String)args[0], (String)args[1]);
                    break;
                case 8:
                    applyKeyExpiration((Integer)args[0]);
                    break;
                case 9:
                    setKeyPassphrase((String)args[0]);
                    break;
                case 10:
                    exportPublicKeyToFile((String)args[0], (Boolean)args[1]);
                    break;
                case 11:
                    retval = listCurrentSignatures();
                    break;
                case 12:
                    retval = listCurrentSubkeys();
                    break;
                case 15:
                    // Yields "TRUE" on success and "" otherwise, which checkPassphrase turns into
                    // a boolean.
                    retval = verifyPassphrase((String)args[0]);
                    break;
                case 17:
                    retval = revokeKeyById((String)args[0]);
                    break;
                case 18:
                    addRevokerToKey((String)args[0]);
                    break;
                case 13:
                    resetKeyring();
                    break;
            }
            return retval;
        }
        catch (ComponentException de)
        {
            if (de != null)
            {
                reportError(de.getCode(),de.getMessage());
            }
            throw de;
        }
    }

    private String listCurrentKeyring()
    {
        // Cleared first so rows from an earlier listing are not returned again.
        outputBuffer.clear();
        logInfo("Listing keys from current keyring");
        // The three buffers are reused across keys and cleared at the top of each pass, so values
        // do not carry over from the previous key.
        ByteBuffer userId = new ByteBuffer();
        ByteBuffer keyId = new ByteBuffer();
        ByteBuffer fingerprint = new ByteBuffer();
        // Raw Vector; each element is cast to PgpKey, so any other element type throws
        // ClassCastException.
        Vector v = keyring.getKeys();
        for (int i = 0; i < v.size(); i++)
        {
            PgpKey pk = (PgpKey)v.get(i);
            userId.clear();
            keyId.clear();
            fingerprint.clear();
            pk.writeUserId(userId);
            // The buffer named keyId is filled by writeFingerprint and the one named fingerprint
            // by writeKeyData, and showKeyInfo gets them in that order.
            pk.writeFingerprint(keyId);
            pk.writeKeyData(fingerprint);

            // Appends one six-column row to outputBuffer and fires fireKeyList for this key.
            showKeyInfo(userId.getText(), keyId.getText(), fingerprint.getText(), pk.hasSecretKey(), pk.getAlgorithmName(), pk.getKeyLength());

            // Produces output only at logLevel 2 or more.
            printKey(pk, true, true);
        }
        logInfo("Finished key listing");
        // An empty keyring returns "" because no rows were appended.
        return outputBuffer.getText();
    }

    private void readKeyringFiles(String valueKeyring)
    {
        // Both configured file names are passed along with the given name.
        keyring.saveKeyring(valueKeyring, publicKeyringFile.getText(), secretKeyringFile.getText());
    }

    private void importKeyFile(String fileName, String valuePrivKeyPassword)
    {
        // The password is wrapped in a buffer because keyring.importKey takes a ByteBuffer, and
        // the same buffer is read again below.
        ByteBuffer set = new ByteBuffer();
        set.setText(valuePrivKeyPassword);
        keyring.importKey(fileName, publicKeyringFile.getText(), secretKeyringFile.getText(), set, importAllKeys);
        // The buffer's text after the import is the search pattern, so its contents at that point
        // decide which key becomes current; a miss gives an empty key.
        setCurrentKey(keyring.findKey(set.getText()));
        if (getCurrentKey() != null)
        {
            logDebug("Current key:");
            printKey(getCurrentKey(),true,true);
        }
    }

    private void importKeyBytes(byte[] b, int length, String valuePrivKeyPassword)
    {
        ByteBuffer set = new ByteBuffer();
        set.setText(valuePrivKeyPassword);
        // Same flow as file import, with bytes in place of a file name; only the first length
        // bytes are meant to be read.
        keyring.importKeyFromData(b,length,set, importAllKeys);
        setCurrentKey(keyring.findKey(set.getText()));
        if (getCurrentKey() != null)
        {
            logDebug("Current key:");
            printKey(getCurrentKey(),true,true);
        }
    }

    private void removeKeyFromKeyring(String valueKeyId)
    {
        // Checked before deletion, against both the user ids and the key ids of the current key,
        // because deleteKey takes the key out of the keyring.
        int affectcurrent = getCurrentKey() != null && (getCurrentKey().containsUserId(valueKeyId) || getCurrentKey().containsKeyId(valueKeyId)) ? 1 : 0;
        keyring.deleteKey(valueKeyId);
        if (affectcurrent != 0)
        {
            // reset the current key if the removal affects it
            setCurrentKey(keyring.findKey("*"));
        }
    }

    private void generateKey(String valueUserId, String valuePrivKeyPassword)
    {
        ByteBuffer field = new ByteBuffer();
        logInfo("Starting to create key");
        // Starts from the configured name, so with auto-selection off the configured hash is used
        // unchanged.
        field.copyFrom(signatureHashName);
        if (autoSelectSignatureHash)
        {
            int hashSecurityLevel;
            // The level follows the public key length: 4096 or 3072 gives 256, 2048 gives 224, and
            // the default 1024 gives 160.
            if (publicKeyLength >= 3072)
                hashSecurityLevel = 256;
            else if (publicKeyLength >= 2048)
                hashSecurityLevel = 224;
            else
                hashSecurityLevel = 160;
            // The configured hash, parsed to its byte code, is passed with the level and algorithm
            // to selectHashAlgorithm, and the chosen code is turned back into a name for
            // createKey.
            field.setText(CryptoUtil.getHashAlgorithmName(CryptoUtil.selectHashAlgorithm(publicKeyAlgorithm.getText(), hashSecurityLevel, CryptoUtil.parseHashAlgorithm(field.getText()))));
            // Logs only when the chosen name differs from the configured one.
            if (!field.equalsText(signatureHashName.getText()))
            {
                ByteBuffer msg = new ByteBuffer();
                msg.setText("Auto change signature hash algorithm to \"");
                msg.append(field.getText());
                msg.append("\"");
                logInfo(msg.getText());
            }
        }
        // With publicKeyLength 2048 and dsaSubkeyLength 0, createKey gets 2048 for both lengths;
        // with dsaSubkeyLength 1024 it gets 2048 and 1024. The result becomes the current key
        // through appendRecordList.
        appendRecordList(keyring.createKey(valueUserId, valuePrivKeyPassword, publicKeyLength, dsaSubkeyLength > 0 ? dsaSubkeyLength : publicKeyLength, keyUsage, field.getText(), keyEncryptionAlgorithm.getText(), publicKeyAlgorithm.getText(), CryptoUtil.daysToSeconds(keyValidityTime)));
    }

    private void addUserIdToKey(String valueUserId)
    {
        ByteBuffer msg = new ByteBuffer();
        msg.setText("Adding user id \"");
        msg.append(valueUserId);
        msg.append("\" to current key");
        logInfo(msg.getText());
        if (getCurrentKey() == null)
        {
            throw new ComponentException(114, "The key is empty.");
        }
        else
        {
            if (!getCurrentKey().hasSecretKey())
            {
                throw new ComponentException(114, "The secret key is not available in the current key.");
            }
            else
            {
                // Configured hash as a byte code; it is the fallback when auto-selection is off or
                // picks the same code.
                byte hashAlgo = CryptoUtil.parseHashAlgorithm(signatureHashName.getText());
                byte effectiveHashAlgo;
                // Short-circuit matters here: when auto-selection is off, selectHashAlgorithm is
                // not called and the else branch assigns the configured code, so effectiveHashAlgo
                // is set on every path.
                if (autoSelectSignatureHash && (effectiveHashAlgo = CryptoUtil.selectHashAlgorithm(getCurrentKey().getAlgorithmName(), getCurrentKey().getKeyFlags(), hashAlgo)) != hashAlgo)
                {
                    msg.setText("Auto change signature hash algorithm to \"");
                    msg.append(CryptoUtil.getHashAlgorithmName(effectiveHashAlgo));
                    msg.append("\"");
                    logInfo(msg.getText());
                }
                else
                {
                    effectiveHashAlgo = hashAlgo;
                }

                // The user id is validated only after the key and hash checks, so an empty key
                // reports 114 before a bad user id.
                if (!CryptoUtil.isValidUserId(valueUserId))
                    throw new ComponentException(121, CryptoUtil.getArmorErrorMessage(121));

                // Rejects any hash, configured or auto-selected, that
                // AlgorithmDefaults.supportedAlgorithms does not list.
                if (!CryptoUtil.isAlgorithmSupported(AlgorithmDefaults.supportedAlgorithms, 7, effectiveHashAlgo))
                {
                    msg.setText("Unsupported hash: ");
                    msg.append(CryptoUtil.getHashAlgorithmName(effectiveHashAlgo));
                    msg.append(".");
                    throw new ComponentException(126, msg.getText());
                }

                // Adds the user id with the chosen hash, then dumps the key at debug level.
                getCurrentKey().addUserId(valueUserId, effectiveHashAlgo);
                logDebug("Current key:");
                printKey(getCurrentKey(), true, true);
                logInfo("The user id is added to current key");
            }
        }
    }

    private void writeSecretKey(String pubKeyToModify, boolean privKeyToModify)
    {
        ByteBuffer msg = new ByteBuffer();
        // The path and armor choice are logged before any check, so the log shows the attempt even
        // when it fails.
        msg.setText("Exporting current secret key to \"");
        msg.append(pubKeyToModify);
        msg.append("\" ");
        msg.append(privKeyToModify ? "with" : "without");
        msg.append(" ASCII armor");
        logInfo(msg.getText());
        if (getCurrentKey() == null)
        {
            throw new ComponentException(114, "The key is empty.");
        }
        else if (!getCurrentKey().hasSecretKey())
        {
            throw new ComponentException(114, "The secret key is not available in the current key.");
        }
        else
        {
            ByteBuffer keyBuffer = new ByteBuffer();
            logDebug("Exporting current key");
            // Serializes the current key's secret key into keyBuffer before any armoring.
            PgpKey2.writeKeys(getCurrentKey().getSecretKey(), keyBuffer);
            printKey(getCurrentKey(), true, true);
            if (privKeyToModify)
            {
                ByteBuffer armorBuffer = new ByteBuffer();
                logDebug("Starting ASCII armor encoding");
                // Armors the raw bytes into a separate buffer, which then replaces keyBuffer's
                // contents; the secret export passes 2 here where the public export passes 1.
                ArmorStream.encodeArmor(armorBuffer, keyBuffer.getBytes(), keyBuffer.length(), 2);
                keyBuffer.copyFrom(armorBuffer);
                logDebug("Finished ASCII armor encoding");
            }

            // Without armor the raw packet bytes are written as they are.
            writeFile(pubKeyToModify, keyBuffer);
            logInfo("Finished exporting secret key");
        }
    }

    private void signUserIdByKey(String valueUserId, String valueKeyId)
    {
        ByteBuffer msg = new ByteBuffer();
        msg.setText("Signing user id \"");
        msg.append(valueUserId);
        msg.append("\" of current key by key \"");
        msg.append(valueKeyId);
        msg.append("\"");
        logInfo(msg.getText());
        if (getCurrentKey() == null)
        {
            throw new ComponentException(114, "The key is empty.");
        }
        else
        {
            // Same hash selection as addUserIdToKey, based on the current key being signed, not on
            // the issuer key.
            byte hashAlgo = CryptoUtil.parseHashAlgorithm(signatureHashName.getText());
            byte effectiveHashAlgo;
            if (autoSelectSignatureHash && (effectiveHashAlgo = CryptoUtil.selectHashAlgorithm(getCurrentKey().getAlgorithmName(), getCurrentKey().getKeyFlags(), hashAlgo)) != hashAlgo)
            {
                msg.setText("Auto change signature hash algorithm to \"");
                msg.append(CryptoUtil.getHashAlgorithmName(effectiveHashAlgo));
                msg.append("\"");
                logInfo(msg.getText());
            }
            else
            {
                effectiveHashAlgo = hashAlgo;
            }

            if (!CryptoUtil.isAlgorithmSupported(AlgorithmDefaults.supportedAlgorithms, 7, effectiveHashAlgo))
            {
                msg.setText("Unsupported hash: ");
                msg.append(CryptoUtil.getHashAlgorithmName(effectiveHashAlgo));
                msg.append(".");
                throw new ComponentException(126, msg.getText());
            }

            ByteBuffer userIdField = new ByteBuffer();
            userIdField.setText(valueUserId);
            // A user id that matches "*" skips the existence check; any other value must be one of
            // the current key's user ids.
            if (!userIdField.matches("*") && !getCurrentKey().containsUserId(valueUserId))
            {
                throw new ComponentException(114, "The UserId does not exist in the current key.");
            }
            else
            {
                // The issuer is any key in the keyring with a secret key, and it may be the
                // current key itself.
                PgpKey key = keyring.findKey(valueKeyId);
                if (key == null || !key.hasSecretKey())
                {
                    throw new ComponentException(114, "The secret key is not available in the issuer key.");
                }
                else
                {
                    logDebug("Issuer key:");
                    printKey(key, true, true);
                    // The issuer gets the same monitor and passphrase wiring as the current key,
                    // so a prompt to unlock it reaches onKeyPassphrase.
                    key.setMonitor(this);
                    key.setPassphraseProvider((KeyCallback)this);
                    // The current key receives the certification, made with the issuer key and the
                    // chosen hash.
                    getCurrentKey().certifyUserId(valueUserId, key, effectiveHashAlgo);
                    logDebug("Current key:");
                    printKey(getCurrentKey(), true, true);
                    logInfo("Finished signing user id");
                }
            }
        }
    }

    private void applyKeyExpiration(int valueExpirationTime)
    {
        if (getCurrentKey() == null)
        {
            throw new ComponentException(114, "The key is empty.");
        }
        else if (!getCurrentKey().hasSecretKey())
        {
            throw new ComponentException(114, "The secret key is not available in the current key.");
        }
        else
        {
            // The day count is converted to seconds before the key gets it; the secret key is
            // required so the key can sign the change.
            getCurrentKey().setExpirationTime(CryptoUtil.daysToSeconds(valueExpirationTime));
            logDebug("Current key:");
            printKey(getCurrentKey(), true, true);
        }
    }

    private void setKeyPassphrase(String valueNewPrivKeyPass)
    {
        // The empty-passphrase check comes before the key checks, so with an empty key and an
        // empty passphrase the error is 122, not 114.
        if (CryptoUtil.isNullOrEmpty(valueNewPrivKeyPass))
        {
            throw new ComponentException(122, CryptoUtil.getArmorErrorMessage(122));
        }
        else if (getCurrentKey() == null)
        {
            throw new ComponentException(114, "The key is empty.");
        }
        else if (!getCurrentKey().hasSecretKey())
        {
            throw new ComponentException(114, "The secret key is not available in the current key.");
        }
        else
        {
            getCurrentKey().changePassphrase(valueNewPrivKeyPass);
        }
    }

    private void exportPublicKeyToFile(String pubKeyToModify, boolean privKeyToModify)
    {
        ByteBuffer msg = new ByteBuffer();
        msg.setText("Exporting current public key to \"");
        msg.append(pubKeyToModify);
        msg.append("\" ");
        msg.append(privKeyToModify ? "with" : "without");
        msg.append(" ASCII armor");
        logInfo(msg.getText());
        // A key with only a secret part is also accepted; ensurePublicKey supplies the public form
        // that gets written.
        if (getCurrentKey() != null && (getCurrentKey().hasPublicKey() || getCurrentKey().hasSecretKey()))
        {
            ByteBuffer keyBuffer = new ByteBuffer();
            logDebug("Exporting current key");
            PgpKey2.writeKeys(getCurrentKey().ensurePublicKey(), keyBuffer);
            printKey(getCurrentKey(), true, true);
            if (privKeyToModify)
            {
                ByteBuffer armorBuffer = new ByteBuffer();
                logDebug("Starting ASCII armor encoding");
                // Public export passes 1 to the armor encoder.
                ArmorStream.encodeArmor(armorBuffer, keyBuffer.getBytes(), keyBuffer.length(), 1);
                keyBuffer.copyFrom(armorBuffer);
                logDebug("Finished ASCII armor encoding");
            }

            writeFile(pubKeyToModify, keyBuffer);
            logInfo("Finished exporting public key");
        }
        else
        {
            throw new ComponentException(114, "The key is empty.");
        }
    }

    private String listCurrentSignatures()
    {
        logInfo("Listing signatures of current key");
        // The && binds tighter than ||, so this fails on a null key or on a key with neither a
        // public nor a secret part.
        if (getCurrentKey() == null || !getCurrentKey().hasPublicKey() && !getCurrentKey().hasSecretKey())
        {
            throw new ComponentException(114, "The key is empty.");
        }
        else
        {
            outputBuffer.clear();
            logDebug("Current key:");
            printKey(getCurrentKey(), true, true);
            // Any signature callbacks made during this walk go through report or onSignature into
            // showSignatureInfo, which appends rows to outputBuffer.
            getCurrentKey().notifySignatures();
            logInfo("Finished signature listing");
            return outputBuffer.getText();
        }
    }

    private String listCurrentSubkeys()
    {
        logInfo("Listing subkeys of current key");
        if (getCurrentKey() == null || !getCurrentKey().hasPublicKey() && !getCurrentKey().hasSecretKey())
        {
            throw new ComponentException(114, "The key is empty.");
        }
        else
        {
            outputBuffer.clear();
            logDebug("Current key:");
            printKey(getCurrentKey(), true, true);
            // Subkey callbacks arrive through emit or onSubkey and end in showSubkeyInfo, which
            // appends one row per subkey.
            getCurrentKey().notifySubkeys();
            logInfo("Finished subkey listing");
            return outputBuffer.getText();
        }
    }

    private String verifyPassphrase(String currentKeyPass)
    {
        if (getCurrentKey() == null)
        {
            throw new ComponentException(114, "The key is empty.");
        }
        else
        {
            logInfo("Starting verify passphrase of current key");
            logDebug("Current key:");
            printKey(getCurrentKey(), true, true);
            // The result is text, "TRUE" or "", so it can go through the String-returning
            // dispatch.
            String result = getCurrentKey().tryPassphrase(currentKeyPass) ? "TRUE" : "";
            logInfo("Finished verify passphrase");
            return result;
        }
    }

    private String revokeKeyById(String targetKeyId)
    {
        ByteBuffer msg = new ByteBuffer();
        msg.setText("Revoking key \"");
        msg.append(targetKeyId);
        msg.append("\" by current key");
        logInfo(msg.getText());
        // Cleared before the checks, so a failed revoke never returns an older revocation.
        revokeBuffer.clear();
        if (getCurrentKey() == null)
        {
            throw new ComponentException(114, "The key is empty.");
        }
        else if (!getCurrentKey().hasSecretKey())
        {
            throw new ComponentException(114, "The secret key is not available in the current key.");
        }
        else
        {
            byte hashAlgo = CryptoUtil.parseHashAlgorithm(signatureHashName.getText());
            byte effectiveHashAlgo;
            if (autoSelectSignatureHash && (effectiveHashAlgo = CryptoUtil.selectHashAlgorithm(getCurrentKey().getAlgorithmName(), getCurrentKey().getKeyFlags(), hashAlgo)) != hashAlgo)
            {
                msg.setText("Auto change signature hash algorithm to \"");
                msg.append(CryptoUtil.getHashAlgorithmName(effectiveHashAlgo));
                msg.append("\"");
                logInfo(msg.getText());
            }
            else
            {
                effectiveHashAlgo = hashAlgo;
            }

            if (!CryptoUtil.isAlgorithmSupported(AlgorithmDefaults.supportedAlgorithms, 7, effectiveHashAlgo))
            {
                msg.setText("Unsupported hash: ");
                msg.append(CryptoUtil.getHashAlgorithmName(effectiveHashAlgo));
                msg.append(".");
                throw new ComponentException(126, msg.getText());
            }

            ByteBuffer field = new ByteBuffer();
            field.setText(targetKeyId);
            // An empty id, or one that matches "*", is replaced by the current key's own
            // fingerprint, which makes the current key revoke itself.
            if (field.length() <= 0 || field.matches("*"))
            {
                getCurrentKey().writeFingerprint(field);
                msg.setText("Use key id \"");
                msg.append(field.getText());
                msg.append("\"");
                logDebug(msg.getText());
            }

            PgpKey keyToRevoke;
            // The target is the current key when it holds this id; otherwise the keyring is
            // searched.
            if (getCurrentKey().containsKeyId(field.getText()))
            {
                keyToRevoke = getCurrentKey();
            }
            else
            {
                keyToRevoke = findKeyByUserId(field.getText());
            }

            if (keyToRevoke == null)
            {
                throw new ComponentException(114, "Target key is not found.");
            }
            else
            {
                logDebug("Current key:");
                printKey(getCurrentKey(), true, true);
                // The current key issues the revocation, using the configured code and reason and
                // the chosen hash.
                keyToRevoke.revoke(getCurrentKey(), field.getText(), effectiveHashAlgo, revocationCode, revocationReason.getText());
                logDebug("Revoked key:");
                printKey(keyToRevoke, true, true);
                logInfo("The key is revoked");
                ByteBuffer keyBuffer = new ByteBuffer();
                // The revocation for the same id is written raw and then armored into
                // revokeBuffer, passing 1 as the public export does.
                keyToRevoke.generateRevocation(field.getText(), keyBuffer);
                ArmorStream.encodeArmor(revokeBuffer, keyBuffer.getBytes(), keyBuffer.length(), 1);
                return revokeBuffer.getText();
            }
        }
    }

    private void addRevokerToKey(String revokerKeyId)
    {
        ByteBuffer msg = new ByteBuffer();
        msg.setText("Adding revoker \"");
        msg.append(revokerKeyId);
        msg.append("\" to current key");
        logInfo(msg.getText());
        if (getCurrentKey() == null)
        {
            throw new ComponentException(114, "The key is empty.");
        }
        else if (!getCurrentKey().hasSecretKey())
        {
            throw new ComponentException(114, "The secret key is not available in the current key.");
        }
        else if (getCurrentKey().containsUserId(revokerKeyId))
        {
            throw new ComponentException(138, "You cannot appoint a key as its own designated revoker.");
        }
        else
        {
            byte hashAlgo = CryptoUtil.parseHashAlgorithm(signatureHashName.getText());
            byte effectiveHashAlgo;
            if (autoSelectSignatureHash && (effectiveHashAlgo = CryptoUtil.selectHashAlgorithm(getCurrentKey().getAlgorithmName(), getCurrentKey().getKeyFlags(), hashAlgo)) != hashAlgo)
            {
                msg.setText("Auto change signature hash algorithm to \"");
                msg.append(CryptoUtil.getHashAlgorithmName(effectiveHashAlgo));
                msg.append("\"");
                logInfo(msg.getText());
            }
            else
            {
                effectiveHashAlgo = hashAlgo;
            }

            if (!CryptoUtil.isAlgorithmSupported(AlgorithmDefaults.supportedAlgorithms, 7, effectiveHashAlgo))
            {
                msg.setText("Unsupported hash: ");
                msg.append(CryptoUtil.getHashAlgorithmName(effectiveHashAlgo));
                msg.append(".");
                throw new ComponentException(126, msg.getText());
            }
            else
            {
                // The revoker is looked up in the keyring and only needs to exist, not to hold a
                // secret key.
                PgpKey revoker = findKeyByUserId(revokerKeyId);
                if (revoker == null)
                {
                    throw new ComponentException(114, "Revoker public key is not found.");
                }
                else
                {
                    logDebug("Revoker key:");
                    printKey(revoker, true, true);
                    // The false argument is passed as given; the chosen hash signs the new revoker
                    // entry.
                    getCurrentKey().addRevoker(revoker, false, effectiveHashAlgo);
                    logDebug("Current key:");
                    printKey(getCurrentKey(), true, true);
                    logInfo("The revoker is added to current key");
                }
            }
        }
    }

    private void resetKeyring()
    {
        logInfo("Resetting");
        // The current key becomes an empty PgpKey, still wired to this engine.
        setCurrentKey((PgpKey)null);
        keyringName.clear();
        keyring.clearKeys();
        outputBuffer.clear();
        revokeBuffer.clear();
        logInfo("Finished reset");
    }

    private void initDefaults()
    {
        // Sets every default that the fields above describe; runs only from the constructor, so
        // reset keeps changed settings.
        signatureHashName.setText("SHA1");
        keyEncryptionAlgorithm.setText("CAST5");
        publicKeyAlgorithm.setText("RSA");
        keyringName.clear();
        outputBuffer.clear();
        revokeBuffer.clear();
        publicKeyringFile.setText("pubring.gpg");
        secretKeyringFile.setText("secring.gpg");
        publicKeyLength = 1024;
        dsaSubkeyLength = 0;
        keyUsage = 15;
        keyValidityTime = 365;
        logLevel = 1;
        importAllKeys = true;
        autoSelectSignatureHash = true;
        revocationCode = 0;
        revocationReason.clear();
    }

    private void writeRawKeyData(ByteBuffer buffer)
    {
        // Each section starts with a header line ending in CRLF, followed by the object's toString
        // text.
        buffer.append("=Keyring====================\r\n");
        buffer.append(keyring.toString());
        if (getCurrentKey() != null)
        {
            buffer.append("=Key====================\r\n");
            buffer.append(getCurrentKey().toString());
        }
    }

    // The key just created becomes the current key, which the following commands act on.
    private void appendRecordList(PgpKey key)
    {
        setCurrentKey(key);
    }

    /**
     * Joins one record into a line: elements separated by tabs, none after the last, and CRLF at
     * the end. Three elements a, b and c give "a\tb\tc\r\n". An empty record adds nothing, not
     * even a line break.
     */
    private void appendRecordList(ErrorHandler records)
    {
        if (records.size() > 0)
        {
            for (int i = 0; i < records.size(); i++)
            {
                // Each element is copied with its own length taken from the record.
                outputBuffer.appendChars(records.getElement(i), records.getElementLength(i));
                if (i < records.size() - 1)
                    outputBuffer.append('\t');
            }
            outputBuffer.append("\r\n");
        }
    }

    private void writeFile(String targetPath, ByteBuffer valueKeyBuffer)
    {
        FileOutputStream stream = null;
        try
        {
            // resolve the path relative to CWD
            stream = new FileOutputStream(targetPath);
            // Writes only the first length() bytes of the buffer.
            stream.write(valueKeyBuffer.getBytes(), 0, valueKeyBuffer.length());
        }
        catch (IOException e)
        {
            // An IOException from opening or writing the file is rethrown as a ComponentException,
            // so dispatchCommand reports it to the listener.
            throw new ComponentException(e);
        }
        finally
        {
            if (stream != null)
            {
                // A failure while closing is ignored and does not hide an exception already
                // thrown.
                try
                {
                    stream.close();
                }
                catch (IOException ignored)
                {
                }
            }
        }
    }

    // Callbacks from lower level services
    @Override
    public PgpKey findKeyByUserId(String keyIdentifier)
    {
        // Plain keyring lookup by pattern; used by the revoke, revoker and findKey paths.
        return keyring.findKey(keyIdentifier);
    }

    @Override
    public void changeCurrentKey(String keyId)
    {
        ByteBuffer msg = new ByteBuffer();
        msg.setText("Changing current key to \"");
        msg.append(keyId);
        msg.append("\"");
        logInfo(msg.getText());
        // Only a key already in the keyring can be selected.
        PgpKey key = keyring.findKey(keyId);
        if (key == null)
        {
            // Reports the error itself before throwing, because this callback may run outside
            // dispatchCommand.
            reportError(114, CryptoUtil.getArmorErrorMessage(114));
            throw new ComponentException(114, CryptoUtil.getArmorErrorMessage(114));
        }
        else
        {
            logInfo("Finished changing key");
            // The found key goes through setCurrentKey, so it gets the monitor and passphrase
            // wiring.
            setCurrentKey(key);
        }
    }

    @Override
    public void onKeyPassphrase(String userId, String keyId, String[] passphrase)
    {
        // The passphrase array is passed on as the same reference, so whatever a listener puts in
        // it is seen by the caller.
        showPassphraseTrial(userId, keyId, passphrase);
    }

    @Override
    public void onSubkey(String keyId, String fingerprint, String keyAlgorithm, int keyLength, int keyFlags, String keyUsage, String creationTime, String expirationTime, boolean revoked)
    {
        showSubkeyInfo(keyId, fingerprint, keyAlgorithm, keyLength, keyFlags, keyUsage, creationTime, expirationTime, revoked);
    }

    @Override
    public void onSignature(String userId, String issuerKeyId, String issuerUserId, String keyAlgorithm, String hashAlgorithm, String creationTime, int signatureClass, int validityStatus)
    {
        showSignatureInfo(userId, issuerKeyId, issuerUserId, keyAlgorithm, hashAlgorithm, creationTime, signatureClass, validityStatus);
    }

    // Report debugging information to this layer
    @Override
    public void logInfo(String value)
    {
        // Status at info level reaches the listener only when logLevel is 1 or more.
        if (logLevel >= 1)
            fireStatus(value);
    }

    @Override
    public void logDebug(String value)
    {
        // Debug status needs logLevel 2 or more.
        if (logLevel >= 2)
            fireStatus(value);
    }

    @Override
    public void printKey(PgpKey key, boolean showSigs, boolean upRef)
    {
        if (logLevel >= 2)
        {
            // At level 2 describe gets false as its first argument, and at 3 or more it gets true.
            fireStatus(key.describe(logLevel >= 3, showSigs, upRef));
        }
    }

    /**
     * Logs the signature at debug level, fires fireSignatureList with the trimmed issuer id, and
     * appends an eight-column row to outputBuffer.
     */
    protected void showSignatureInfo(String userId, String issuerKeyId, String issuerUserId, String keyAlgorithm, String hashAlgorithm, String creationTime, int signatureClass, int validityStatus)
    {
        ByteBuffer keyBuffer1 = new ByteBuffer();
        ErrorHandler records = new ErrorHandler();
        ByteBuffer msg = new ByteBuffer();
        msg.setText("Found signature info. User id is \"");
        msg.append(userId);
        msg.append("\", issuer key id is \"");
        msg.append(issuerKeyId);
        msg.append("\", issuer user id is \"");
        msg.append(issuerUserId);
        msg.append("\", public key algorithm is \"");
        msg.append(keyAlgorithm);
        msg.append("\", hash algorithm is \"");
        msg.append(hashAlgorithm);
        msg.append("\", creation time is \"");
        msg.append(creationTime);
        msg.append("\", signature class is \"");
        // Classes 16 to 19 get a label; any other value leaves the quotes empty, so class 20 shows
        // as signature class is "".
        switch (signatureClass)
        {
            case 16:
                msg.append("Generic Signature");
                break;
            case 17:
                msg.append("Personal Signature");
                break;
            case 18:
                msg.append("Casual Signature");
                break;
            case 19:
                msg.append("Positive Signature (self-signed)");
                break;
        }
        msg.append("\", validity status is \"");
        // Same for the status: 1 to 3 get a label, anything else leaves it empty.
        switch (validityStatus)
        {
            case 1:
                msg.append("Invalid");
                break;
            case 2:
                msg.append("Valid");
                break;
            case 3:
                msg.append("Unknown (the issuer's public key could not be found)");
                break;
        }
        msg.append("\"");
        logDebug(msg.getText());
        keyBuffer1.setText(issuerKeyId);
        // The trimmed issuer id is used in both the event and the row, while the debug line above
        // shows the untrimmed id.
        CryptoUtil.trimBuffer(keyBuffer1);
        fireSignatureList(userId, keyBuffer1.getText(), issuerUserId, keyAlgorithm, hashAlgorithm, creationTime, signatureClass, validityStatus);
        records.addElement(userId);
        records.addElement(keyBuffer1.getText());
        records.addElement(issuerUserId);
        records.addElement(keyAlgorithm);
        records.addElement(hashAlgorithm);
        records.addElement(creationTime);
        // The two numbers are added with addInteger, unlike the text columns before them.
        records.addInteger(signatureClass);
        records.addInteger(validityStatus);
        appendRecordList(records);
    }

    /**
     * Same pattern for a key: debug line, fireKeyList, then a six-column row of user id, trimmed
     * key id, fingerprint, True or False, algorithm and length.
     */
    public void showKeyInfo(String userId, String keyId, String fingerprint, boolean hasSecretKey, String keyAlgorithm, int keyLength)
    {
        ByteBuffer keyBuffer = new ByteBuffer();
        ErrorHandler records = new ErrorHandler();
        ByteBuffer msg = new ByteBuffer();
        msg.setText("Found a key.  User id is \"");
        msg.append(userId);
        msg.append("\", key id is \"");
        msg.append(keyId);
        msg.append("\", fingerprint is \"");
        msg.append(fingerprint);
        msg.append("\", ");
        msg.append(hasSecretKey ? "has" : "no");
        msg.append(" secret key, public key algorithm is \"");
        msg.append(keyAlgorithm);
        msg.append("\", key length is \"");
        msg.append(keyLength);
        msg.append("\"");
        logDebug(msg.getText());
        keyBuffer.setText(keyId);
        // Trimmed after the debug line, so the log keeps the full id while the event and row get
        // the trimmed one.
        CryptoUtil.trimBuffer(keyBuffer);
        fireKeyList(userId, keyBuffer.getText(), fingerprint, hasSecretKey, keyAlgorithm, keyLength);
        records.addElement(userId);
        records.addElement(keyBuffer.getText());
        records.addElement(fingerprint);
        // The row uses "True"/"False" while the debug line says "has"/"no".
        records.addElement(hasSecretKey ? "True" : "False");
        records.addElement(keyAlgorithm);
        records.addInteger(keyLength);
        appendRecordList(records);
    }

    /**
     * Logs the attempt at debug level, then forwards the trimmed key id and the passphrase array
     * to the listener; no row is added.
     */
    public void showPassphraseTrial(String userId, String keyId, String[] passphrase)
    {
        ByteBuffer keyBuffer1 = new ByteBuffer();
        ByteBuffer msg = new ByteBuffer();
        msg.setText("Trying passphrase for key(");
        msg.append(userId);
        msg.append(", id=");
        msg.append(keyId);
        msg.append(")");
        logDebug(msg.getText());
        keyBuffer1.setText(keyId);
        CryptoUtil.trimBuffer(keyBuffer1);
        fireKeyPassphrase(userId, keyBuffer1.getText(), passphrase);
    }

    /**
     * Same pattern for a subkey, with a nine-column row that starts with the trimmed key id.
     */
    public void showSubkeyInfo(String keyId, String fingerprint, String keyAlgorithm, int keyLength, int keyFlags, String keyUsage, String creationTime, String expirationTime, boolean revoked)
    {
        ByteBuffer keyBuffer = new ByteBuffer();
        ErrorHandler records = new ErrorHandler();
        ByteBuffer msg = new ByteBuffer();
        msg.setText("Found a subkey. Key id is \"");
        msg.append(keyId);
        msg.append("\", fingerprint is \"");
        msg.append(fingerprint);
        msg.append("\", public key algorithm is \"");
        msg.append(keyAlgorithm);
        msg.append("\", key length is \"");
        msg.append(keyLength);
        msg.append("\", key flags is \"");
        msg.append(keyFlags);
        msg.append("\", key usage is \"");
        msg.append(keyUsage);
        msg.append("\", creation time is \"");
        msg.append(creationTime);
        msg.append("\", expiration time is \"");
        msg.append(expirationTime);
        msg.append("\", revoked is \"");
        msg.append(revoked ? "True" : "False");
        msg.append("\"");
        logDebug(msg.getText());
        keyBuffer.setText(keyId);
        CryptoUtil.trimBuffer(keyBuffer);
        fireSubkeyList(keyBuffer.getText(), fingerprint, keyAlgorithm, keyLength, keyFlags, keyUsage, creationTime, expirationTime, revoked);
        records.addElement(keyBuffer.getText());
        records.addElement(fingerprint);
        records.addElement(keyAlgorithm);
        records.addInteger(keyLength);
        records.addInteger(keyFlags);
        records.addElement(keyUsage);
        records.addElement(creationTime);
        records.addElement(expirationTime);
        records.addElement(revoked ? "True" : "False");
        appendRecordList(records);
    }

    // Error listener services
    public void reportError(int valueErrorCode, String message)
    {
        // Logged at info level first, so with logLevel 0 only the fired error reaches the
        // listener.
        ByteBuffer msg = new ByteBuffer();
        msg.setText("Error[");
        msg.append(valueErrorCode);
        msg.append("]: ");
        msg.append(message);
        logInfo(msg.getText());
        // echo the error to the higher application layer
        fireError(valueErrorCode, message);
    }

    @Override
    public void fireError(int valueErrorCode, String message)
    {
        // With no listener, errors are dropped here, but the thrown exception still reaches the
        // caller.
        if (listener != null)
            listener.fireError(valueErrorCode, message);
    }

    // Event listener services
    public void fireSignatureList(String userId, String issuerKeyId, String issuerUserId, String keyAlgorithm, String hashAlgorithm, String creationTime, int signatureClass, int validityStatus)
    {
        // Each fire* method checks the listener for null and forwards its arguments unchanged.
        if (listener != null)
            listener.fireSignatureList(userId, issuerKeyId, issuerUserId, keyAlgorithm, hashAlgorithm, creationTime, signatureClass, validityStatus);
    }

    public void fireKeyList(String userId, String keyId, String fingerprint, boolean hasSecretKey, String keyAlgorithm, int keyLength)
    {
        if (listener != null)
            listener.fireKeyList(userId, keyId, fingerprint, hasSecretKey, keyAlgorithm, keyLength);
    }

    public void fireKeyPassphrase(String userId, String keyId, String[] passphrase)
    {
        if (listener != null)
            listener.fireKeyPassphrase(userId, keyId, passphrase);
    }

    public void fireSubkeyList(String keyId, String fingerprint, String keyAlgorithm, int keyLength, int keyFlags, String keyUsage, String creationTime, String expirationTime, boolean revoked)
    {
        if (listener != null)
            listener.fireSubkeyList(keyId, fingerprint, keyAlgorithm, keyLength, keyFlags, keyUsage, creationTime, expirationTime, revoked);
    }

    public void fireStatus(String message)
    {
        // echo the status up the stack
        if (listener != null)
            listener.fireStatus(message);
    }


    // CryptoHandler's other names for the callbacks above.
    public PgpKey findKey(String type) { return findKeyByUserId(type); }

    /**
     * Routes to onSubkey and then showSubkeyInfo, which adds a row to outputBuffer.
     */
    public void emit(String keyId, String fingerprint, String keyAlgorithm, int keyLength, int keyFlags, String keyUsage, String creationTime, String expirationTime, boolean revoked) { onSubkey(keyId, fingerprint, keyAlgorithm, keyLength, keyFlags, keyUsage, creationTime, expirationTime, revoked); }

    /**
     * Routes to onSignature and then showSignatureInfo, which adds a row to outputBuffer.
     */
    public void report(String userId, String issuerKeyId, String issuerUserId, String keyAlgorithm, String hashAlgorithm, String creationTime, int signatureClass, int validityStatus) { onSignature(userId, issuerKeyId, issuerUserId, keyAlgorithm, hashAlgorithm, creationTime, signatureClass, validityStatus); }

    /**
     * Subject to the same logLevel gate as printKey.
     */
    public void fireKey(PgpKey key, boolean showSigs, boolean upRef) { printKey(key, showSigs, upRef); }

    /**
     * Goes through changeCurrentKey, which throws when the id is not in the keyring.
     */
    public void notifyPath(String keyId) { changeCurrentKey(keyId); }

    /**
     * Info-level status, shown only when logLevel is 1 or more.
     */
    public void notifyName(String value) { logInfo(value); }

    /**
     * Debug-level status, shown only when logLevel is 2 or more.
     */
    public void notifyValue(String value) { logDebug(value); }
}
