/*
 * Runs OpenPGP encoding, signing, decoding and verification over several kinds of input and
 * output: byte arrays, file paths, caller streams, or progress-event callbacks. Every public
 * operation goes through runOperation. It refuses to start while another operation is running,
 * opens streams in prepareStreams, and hands off either to the streaming path (encodeStream /
 * decodeStream, which read packets one by one through processPackets) or to the in-memory path
 * (encodeInMemory / decodeInMemory, which rewrite whole packet lists through processPacketList).
 * It always ends with finishStreams. Settings live in fields that resetState returns to defaults,
 * and selectAutoAlgorithms fixes the effective hash, cipher and compression names before any
 * encode. Key lookup, signature checks, logging and events go through shared helpers that forward
 * to an optional CryptoEventListener.
 */
package ZaldeBex;

import java.util.Vector;

/**
 * Encodes, signs, decodes and verifies OpenPGP messages.
 */
public class PgpProcessor extends KeyCallback implements ProcessorCallback, ProgressSink {

    // Process property slots
    private boolean armor;
    private boolean overwrite;
    private int logLevel;
    private boolean requireValidSignature;
    /**
     * Non-zero only while runOperation is working. It serves as the guard against a second
     * operation starting, and the encode and decode helpers read it to decide whether to sign,
     * encrypt, decrypt or verify.
     */
    private int operationMode;
    private int compressionLevel;
    /**
     * Set in prepareStreams from the input stream's available() count, or -1 if that call throws.
     * Any value of 0 or less makes computePercent report -1 (unknown).
     */
    private long inputLength;
    /**
     * Running byte total advanced only by computePercent. prepareStreams and resetState set it
     * back to zero.
     */
    private long bytesProcessed;
    private boolean autoSelectDsaHash;
    private boolean autoSelectAlgorithms;
    private boolean readFromProgressEvent;
    private boolean writeToProgressEvent;
    /**
     * Cleared by prepareStreams and resetState. provideInput only pulls new input from the
     * listener while this is false.
     */
    private boolean progressReadFired;
    private boolean allowEmptyInput;
    private boolean splitHeaders;
    /**
     * Chooses between the integrity-protected (tag 18) and plain (tag 9) encrypted data packet on
     * encode. resetState sets it to true, and only selectAutoAlgorithms can turn it off.
     */
    private boolean useModernEncryption;
    private boolean detachedSignature;
    private boolean clearSignature;

    // Vector slots
    private Vector signingKeys;
    /**
     * Armor headers. A decode refills this from the input armor; an encode copies these entries
     * into the output armor through copyHeaders.
     */
    private Vector messageHeaders;
    private Vector encryptionKeys;
    private Vector verificationKeys;

    // ByteBuffer slots
    private ByteBuffer hashAlgorithm;
    private ByteBuffer passphrase;
    private ByteBuffer encryptionAlgorithm;
    private ByteBuffer compressionAlgorithm;
    /**
     * In-memory input. prepareStreams reads it when no stream, file or progress source is set. A
     * PGPZip encode without an inputFile also writes the archive here.
     */
    private ByteBuffer inputMessage;
    /**
     * Filled from the internal ByteArrayOutputStream in finishStreams. In progress-write mode,
     * acceptOutput appends to it and clears it after each event.
     */
    private ByteBuffer outputMessage;
    private ByteBuffer inputFile;
    private ByteBuffer outputFile;

    // Misc data
    private boolean inputOpenedHere, outputOpenedHere;
    private java.io.InputStream inputStream;
    private java.io.OutputStream outputStream;
    private boolean closeInputAfterProcess;
    private boolean closeOutputAfterProcess;

    // Extra data
    private ByteBuffer detachedSignatureData;
    private ByteBuffer publicKeyringFile;
    private ByteBuffer secretKeyringFile;
    /**
     * Effective signature hash name, written by selectAutoAlgorithms. While empty,
     * getSignatureHashAlgorithm falls back to hashAlgorithm.
     */
    private ByteBuffer signatureHashAlgorithm;
    /**
     * Effective cipher and compression names. selectAutoAlgorithms first copies the defaults into
     * them and then may replace them with key preferences.
     */
    private ByteBuffer autoEncryptionAlgorithm;
    private ByteBuffer autoCompressionAlgorithm;
    /**
     * When set, an encode first archives this directory and uses the archive as plaintext, and a
     * non-raw decode extracts its output into this directory.
     */
    private ByteBuffer pgpZipDir;
    /**
     * Name stored in the literal packet on encode and taken from the literal packet on decode.
     * When empty, an encode derives it from inputFile and writes it back here.
     */
    private ByteBuffer filename;

    // Listener or null
    private CryptoEventListener eventListener;

    // Helpers
    private TarArchiver zipHelper;

    private boolean useMemoryMode;

    private boolean allowOldPacketType;

    private boolean  recursiveDecode;

    /**
     * Read at the start of every decode. 1 or 2 forces recursiveDecode on or off; 0 lets the armor
     * headers decide it.
     */
    private int recursiveDecryptMode;

    /**
     * Number of bytes that must build up in progressAccumulator before a progress event fires.
     * With 0, every positive increment fires one.
     */
    private int progressEventThreshold;

    /**
     * Bytes counted since the last progress event. maybeRaiseProgress sets it back to zero each
     * time it fires.
     */
    private long progressAccumulator;


    /**
     * The parent becomes the event listener only when it implements CryptoEventListener. Both
     * arguments are also passed to the TarArchiver used for PGPZip work.
     */
    public PgpProcessor(java.lang.Object parent, java.lang.Object keyCallback) {
        super(keyCallback);
        this.signingKeys = new Vector<PgpKey>();
        this.encryptionKeys = new Vector<PgpKey>();
        this.verificationKeys = new Vector<PgpKey>();
        this.messageHeaders = new Vector<Attribute>();
        this.hashAlgorithm = new ByteBuffer();
        this.passphrase = new ByteBuffer();
        this.encryptionAlgorithm = new ByteBuffer();
        this.compressionAlgorithm = new ByteBuffer();
        this.inputMessage = new ByteBuffer();
        this.outputMessage = new ByteBuffer();
        this.inputFile = new ByteBuffer();
        this.outputFile = new ByteBuffer();
        this.inputOpenedHere = false;
        this.outputOpenedHere = false;
        this.inputStream = null;
        this.outputStream = null;
        this.closeInputAfterProcess = true;
        this.closeOutputAfterProcess = true;
        this.detachedSignatureData = new ByteBuffer();
        this.publicKeyringFile = new ByteBuffer();
        this.secretKeyringFile = new ByteBuffer();
        this.signatureHashAlgorithm = new ByteBuffer();
        this.autoEncryptionAlgorithm = new ByteBuffer();
        this.autoCompressionAlgorithm = new ByteBuffer();
        this.pgpZipDir = new ByteBuffer();
        this.filename = new ByteBuffer();
        this.eventListener = null;

        if (parent instanceof CryptoEventListener) {
            this.eventListener = (CryptoEventListener) parent;
        }

        this.zipHelper = new TarArchiver(parent, keyCallback);
        this.useMemoryMode = false;
        this.allowOldPacketType = false;
        this.recursiveDecode = false;
        this.recursiveDecryptMode = 0;
        this.progressEventThreshold = 0;
        this.progressAccumulator = 0;

        // resetState has to run last because it calls clear and setText on the buffers and reset
        // on zipHelper. Before those objects exist, it would fail on null references.
        resetState();
    }

    public boolean isArmor() {
        return this.armor;
    }

    public void setArmor(boolean value) {
        this.armor = value;
    }

    public boolean isClearSignature() {
        return this.clearSignature;
    }

    public void setClearSignature(boolean value) {
        this.clearSignature = value;
    }

    /**
     * Returns the effective compression name. Because selectAutoAlgorithms copies the default into
     * autoCompressionAlgorithm before each encode, this equals the default unless auto-selection
     * replaced it. The default alone is used only while the auto buffer is empty, which is the
     * case after a reset.
     */
    public String getCompressionAlgorithm() {
        if (this.autoCompressionAlgorithm.length() > 0)    // auto
            return this.autoCompressionAlgorithm.getText();
        else {                            // manual
            return getDefaultCompressionAlgorithm();
        }
    }

    public String getDefaultCompressionAlgorithm() {
        return this.compressionAlgorithm.getText();
    }

    public void setDefaultCompressionAlgorithm(String value) {
        this.compressionAlgorithm.setText(value);
    }

    public boolean isDetachedSignature() {
        return this.detachedSignature;
    }

    public void setDetachedSignature(boolean value) {
        this.detachedSignature = value;
    }

    public String getPassphrase() {
        return this.passphrase.getText();
    }

    public void setPassphrase(String value) {
        this.passphrase.setText(value);
    }

    /**
     * Works like getCompressionAlgorithm: the auto buffer, once filled by selectAutoAlgorithms,
     * takes precedence over the configured default.
     */
    public String getEncryptionAlgorithm() {
        if (this.autoEncryptionAlgorithm.length() > 0)    // auto
            return this.autoEncryptionAlgorithm.getText();
        else {                            // manual
            return getDefaultEncryptionAlgorithm();
        }
    }

    public String getDefaultEncryptionAlgorithm() {
        return this.encryptionAlgorithm.getText();
    }

    public void setDefaultEncryptionAlgorithm(String value) {
        this.encryptionAlgorithm.setText(value);
    }

    public boolean isOverwrite() {
        return this.overwrite;
    }

    public void setOverwrite(boolean value) {
        this.overwrite = value;
    }

    /**
     * Returns the live vector rather than a copy. Callers add PgpKey objects to it directly, and
     * resetState empties it. The other key and header getters below work the same way.
     */
    public Vector getSigningKeys() {
        return this.signingKeys;
    }

    public Vector getMessageHeaders() {
        return this.messageHeaders;
    }

    public Vector getEncryptionKeys() {
        return this.encryptionKeys;
    }

    public Vector getVerificationKeys() {
        return this.verificationKeys;
    }

    public byte[] getInputMessage() {
        return this.inputMessage.getBytes();
    }

    public void setInputMessage(byte[] value) {
        this.inputMessage.setBytes(value);
    }

    /**
     * Only holds data after an operation that wrote to the internal buffer, or between progress
     * events in progress-write mode. Output sent to a file or a caller stream never appears here.
     */
    public byte[] getOutputMessage() {
        return this.outputMessage.getBytes();
    }

    public void setOutputMessage(byte[] value) {
        this.outputMessage.setBytes(value);
    }

    public String getInputFile() {
        return this.inputFile.getText();
    }

    public void setInputFile(String value) {
        this.inputFile.setText(value);
    }

    public String getOutputFile() {
        return this.outputFile.getText();
    }

    public void setOutputFile(String value) {
        this.outputFile.setText(value);
    }

    public String getHashAlgorithm() {
        return this.hashAlgorithm.getText();
    }

    public void setHashAlgorithm(String value) {
        this.hashAlgorithm.setText(value);
    }

    public String getSignatureHashAlgorithm() {
        if (this.signatureHashAlgorithm.length() > 0)    // auto
            return this.signatureHashAlgorithm.getText();
        else {                            // manual
            return getHashAlgorithm();
        }
    }

    /**
     * If the value starts with two alphanumeric characters and no file exists by that name, the
     * buffer is rebuilt through CryptoUtil.appendEncodedString. Otherwise the text is kept as
     * given and later treated as a path or as armored content. For example, a value starting with
     * "-" is stored unchanged, while a value starting with "ab" that names no file is converted.
     */
    public void setDetachedSignatureData(String value) {
        this.detachedSignatureData.setText(value);
        if (this.detachedSignatureData.length() >= 2) {
            if (CryptoUtil.isAlphanumeric(this.detachedSignatureData.charAt(0))
                && CryptoUtil.isAlphanumeric(this.detachedSignatureData.charAt(1))) {
                if (!CryptoUtil.fileExists(this.detachedSignatureData.getText())) {
                    this.detachedSignatureData.clear();
                    CryptoUtil.appendEncodedString(value, this.detachedSignatureData);
                }
            }
        }
    }

    /**
     * Each public operation only passes a mode constant to runOperation. That is where the reentry
     * check, stream setup and cleanup are shared.
     */
    public void decode() {
        runOperation(OP_DECODE);
    }

    public void decodeAndVerify() {
        runOperation(OP_DECODE_AND_VERIFY);
    }

    public void encode() {
        runOperation(OP_ENCODE);
    }

    /**
     * With rawData set, the streaming path stops when it meets encrypted data, and the in-memory
     * path only reports recipients and drops the encrypted packets without decrypting them.
     */
    public void decodeRaw() {
        runOperation(OP_DECODE_RAW);
    }

    public void reset() {
        runOperation(OP_RESET);
    }


    /**
     * The stream is used as it is by the next operation. finishStreams closes it only when
     * closeInputAfterProcess is true, and then sets the field to null, so a following run falls
     * back to a file or inputMessage.
     */
    public void setInputStream(java.io.InputStream value) {
        this.inputStream = value;
    }

    public void setOutputStream(java.io.OutputStream value) {
        this.outputStream = value;
    }


    public void encodeAndSign() {
        runOperation(OP_ENCODE_AND_SIGN);
    }

    public void encodeRaw() {
        runOperation(OP_ENCODE_RAW);
    }

    public void verifyDetached() {
        runOperation(OP_VERIFY_DETACHED);
    }


    /**
     * A bare property (one with no value) is a read and returns the current value as text. A
     * property with a value is a write and returns an empty string. Names not handled here go to
     * the superclass, and so does a bare DetachedSignatureData, because its branch requires a
     * value.
     */
    @Override
    protected String handleProperty(NameValueParam prop) throws ComponentException {

        if (prop.nameEquals("DetachedSignatureData") && !prop.isBare())
            setDetachedSignatureData(prop.getValue());
        else if (prop.nameEquals("VersionHeader")) {
            if (prop.isBare()) {
                return CryptoUtil.getVersionString();
            } else {
                // Version string, key id length and FIPS mode are held by static calls and fields
                // in CryptoUtil, not by this instance, so setting them affects every processor.
                CryptoUtil.setVersionString(prop.getValue());
            }
        } else if (prop.nameEquals("KeyIdLength")) {
            if (prop.isBare()) {
                return "" + CryptoUtil.trimFactor;
            } else {
                // Only 8 is kept; any other number, for example 16 or 0, is stored as 4.
                CryptoUtil.trimFactor = prop.parseInt() != 8 ? 4 : 8;
            }
        } else if (prop.nameEquals("CloseInputStreamAfterProcess")) {
            if (prop.isBare()) {
                return "" + this.closeInputAfterProcess;
            } else {
                this.closeInputAfterProcess = prop.parseBoolean();
            }
        } else if (prop.nameEquals("CloseOutputStreamAfterProcess")) {
            if (prop.isBare()) {
                return "" + this.closeOutputAfterProcess;
            } else {
                this.closeOutputAfterProcess = prop.parseBoolean();
            }
        } else if (prop.nameEquals("RequireValidSignature")) {
            if (prop.isBare()) {
                return "" + this.requireValidSignature;
            } else {
                this.requireValidSignature = prop.parseBoolean();
            }
        } else if (prop.nameEquals("SymmetricPassphrase")) {
            if (prop.isBare()) {
                return getPassphrase();
            } else {
                setPassphrase(prop.getValue());
            }
        } else if (prop.nameEquals("LogLevel")) {
            if (prop.isBare()) {
                return "" + this.logLevel;
            } else {
                this.logLevel = prop.parseInt();
            }
        } else if (prop.nameEquals("CompressionLevel")) {
            if (prop.isBare()) {
                return "" + this.compressionLevel;
            } else {
                this.compressionLevel = prop.parseInt();
            }
        } else if (prop.nameEquals("UseMemoryMode")) {
            if (prop.isBare()) {
                return "" + this.useMemoryMode;
            } else {
                this.useMemoryMode = prop.parseBoolean();
            }
        } else if (prop.nameEquals("PublicKeyringFile")) {
            if (prop.isBare()) {
                return this.publicKeyringFile.getText();
            } else {
                this.publicKeyringFile.setText(prop.getValue());
            }
        } else if (prop.nameEquals("SecretKeyringFile")) {
            if (prop.isBare()) {
                return this.secretKeyringFile.getText();
            } else {
                this.secretKeyringFile.setText(prop.getValue());
            }
        } else if (prop.nameEquals("AutoSelectDSASignatureHashAlgorithm")) {
            if (prop.isBare()) {
                return "" + this.autoSelectDsaHash;
            } else {
                this.autoSelectDsaHash = prop.parseBoolean();
            }
        } else if (prop.nameEquals("AutoSelectAlgorithms")) {
            if (prop.isBare()) {
                return "" + this.autoSelectAlgorithms;
            } else {
                this.autoSelectAlgorithms = prop.parseBoolean();
            }
        } else if (prop.nameEquals("PGPZipDir")) {
            if (prop.isBare()) {
                return this.pgpZipDir.getText();
            } else {
                this.pgpZipDir.setText(prop.getValue());
            }
        } else if (prop.nameEquals("ReadFromProgressEvent")) {
            if (prop.isBare()) {
                return "" + this.readFromProgressEvent;
            } else {
                this.readFromProgressEvent = prop.parseBoolean();
            }
        } else if (prop.nameEquals("WriteToProgressEvent")) {
            if (prop.isBare()) {
                return "" + this.writeToProgressEvent;
            } else {
                this.writeToProgressEvent = prop.parseBoolean();
            }
        } else if (prop.nameEquals("ProgressEventThreshold")) {
            if (prop.isBare()) {
                return "" + this.progressEventThreshold;
            } else {
                this.progressEventThreshold = prop.parseInt();
            }
        } else if (prop.nameEquals("AllowEmptyInput")) {
            if (prop.isBare()) {
                return "" + this.allowEmptyInput;
            } else {
                this.allowEmptyInput = prop.parseBoolean();
            }
        } else if (prop.nameEquals("UseFipsCompliantAlgorithms")) {
            if (prop.isBare()) {
                return "" + CryptoUtil.isFipsMode();
            } else {
                CryptoUtil.setFipsMode(prop.parseBoolean());
            }
        }else if (prop.nameEquals("RecursiveDecryptMode")) {
            if (prop.isBare()) {
                return "" + this.recursiveDecryptMode;
            } else {
                this.recursiveDecryptMode = prop.parseInt();
            }
        }else if (prop.nameEquals("SplitHeaders")) {
            if (prop.isBare()) {
                return "" + this.splitHeaders;
            } else {
                this.splitHeaders = prop.parseBoolean();
            }
        } else if (prop.nameEquals("AllowOldPacketType")) {
            if (prop.isBare()) {
                return "" + this.allowOldPacketType;
            } else {
                this.allowOldPacketType = prop.parseBoolean();
            }
        }else if (prop.nameEquals("Filename")) {
            if (prop.isBare()) {
                return "" + this.filename.getText();
            } else {
                this.filename.setText(prop.getValue());
            }
        }  else {
            return super.handleProperty(prop);
        }

        return "";
    }

    // Operation modes:
    private static final int OP_NONE = 0;
    private static final int OP_RESET = 1;
    private static final int OP_ENCODE = 2;
    private static final int OP_ENCODE_AND_SIGN = 3;
    private static final int OP_ENCODE_RAW = 4;
    private static final int OP_DECODE = 5;
    private static final int OP_VERIFY_DETACHED = 6;
    private static final int OP_DECODE_AND_VERIFY = 7;
    private static final int OP_DECODE_RAW = 8;

    /**
     * Runs one operation at a time and sets operationMode back to OP_NONE on every exit path, so
     * the processor can be used again after a failure.
     */
    private void runOperation(int mode) throws ComponentException {
        // Also triggers if a callback made during an operation calls back into a public operation
        // method.
        if (this.operationMode != OP_NONE)
            throw new ComponentException(129,
                                         CryptoUtil.getArmorErrorMessage(129));
        try {
            this.operationMode = mode;
            if (this.operationMode != OP_NONE && this.operationMode != OP_RESET) {
                // Reset needs no streams. Every other mode opens input and output before
                // dispatching, and the matching finishStreams call below closes them.
                prepareStreams();
            }

            switch (this.operationMode) {
                case OP_NONE:
                case OP_RESET:
                    resetState();
                    break;

                case OP_ENCODE:
                case OP_ENCODE_AND_SIGN:
                case OP_ENCODE_RAW:
                    logBasic("Starting PGP message encoding");
                    selectAutoAlgorithms();
                    if (this.useMemoryMode)
                        encodeInMemory();
                    else
                        encodeStream();
                    logBasic("Finished PGP message encoding");
                    break;

                case OP_DECODE:
                case OP_VERIFY_DETACHED:
                case OP_DECODE_AND_VERIFY:
                case OP_DECODE_RAW:
                    logBasic("Starting PGP message decoding");

                    // 2 turns recursive decoding off, 1 turns it on, 0 decides from the message headers
                    if(this.recursiveDecryptMode == 2)
                    {
                        this.recursiveDecode = false;
                    } else if(this.recursiveDecryptMode == 1){
                        this.recursiveDecode = true;
                    }

                    if (this.useMemoryMode)
                        decodeInMemory();
                    else
                        decodeStream();
                    logBasic("Finished PGP message decoding");
                    break;
            }
        } catch (ComponentException e) {
            if (e != null)
                reportError(e.getErrorCode(), e.getMessage());
            if (this.operationMode != OP_NONE && this.operationMode != OP_RESET) {
                finishStreams();
            }
            this.operationMode = OP_NONE;
            throw e;
        } catch (java.lang.Throwable t) {
            if (this.operationMode != OP_NONE && this.operationMode != OP_RESET) {
                finishStreams();
            }
            this.operationMode = OP_NONE;
            throw t;
        }

        if (this.operationMode != OP_NONE && this.operationMode != OP_RESET) {
            finishStreams();
        }
        this.operationMode = OP_NONE;
    }

    /**
     * Leaves caller streams, the close-after-process flags, detachedSignatureData, useMemoryMode,
     * allowOldPacketType, recursiveDecryptMode and progressEventThreshold untouched, so these
     * survive a reset.
     */
    private void resetState() throws ComponentException {
        this.operationMode = OP_NONE;
        this.detachedSignature = false;
        this.clearSignature = false;
        this.hashAlgorithm.setText("SHA1");
        this.passphrase.clear();
        this.encryptionAlgorithm.setText("AES128");
        this.compressionAlgorithm.setText("zip");
        this.inputMessage.clear();
        this.outputMessage.clear();
        this.inputFile.clear();
        this.outputFile.clear();

        this.publicKeyringFile.setText("pubring.gpg");
        this.secretKeyringFile.setText("secring.gpg");
        this.autoEncryptionAlgorithm.clear();
        this.autoCompressionAlgorithm.clear();
        this.signatureHashAlgorithm.clear();
        this.pgpZipDir.clear();
        this.zipHelper.reset();
        this.filename.clear();

        this.armor = false;
        this.overwrite = false;
        this.messageHeaders.clear();
        this.signingKeys.clear();
        this.verificationKeys.clear();
        this.encryptionKeys.clear();
        this.inputOpenedHere = false;
        this.outputOpenedHere = false;
        this.logLevel = 1;
        this.requireValidSignature = true;
        this.compressionLevel = 4;
        this.inputLength = 0;
        this.bytesProcessed = 0;
        this.progressAccumulator = 0;
        this.autoSelectDsaHash = true;
        this.autoSelectAlgorithms = false;
        this.readFromProgressEvent = false;
        this.writeToProgressEvent = false;
        this.progressReadFired = false;
        this.allowEmptyInput = false;
        this.splitHeaders = true;
        this.useModernEncryption = true;
    }

    /**
     * Resets progress counters, runs the PGPZip pre-step, then picks the input and the output. For
     * input the precedence is progress event, caller stream, inputFile, inputMessage; output
     * follows the same order.
     */
    private void prepareStreams() throws ComponentException {
        ByteBuffer tb = new ByteBuffer();

        this.bytesProcessed = 0;
        this.inputLength = 0;
        this.progressAccumulator = 0;
        this.progressReadFired = false;

        // The overwrite check applies only when output goes to outputFile. Progress-event and
        // caller-stream outputs are never checked.
        if (!this.writeToProgressEvent && this.outputStream == null &&
            this.outputFile.length() > 0) {
            if (!this.overwrite && CryptoUtil.fileExists(this.outputFile.getText())) {
                throw new ComponentException(135, "OutputFile already exists and Overwrite is False.");
            }
        }

        // For encode modes, the PGPZip directory is archived before the input is opened. The
        // archive goes to inputFile if one is set, otherwise into inputMessage, and becomes the
        // plaintext that is read next.
        if (this.pgpZipDir.length() > 0) {
            if (this.operationMode == OP_ENCODE || this.operationMode == OP_ENCODE_AND_SIGN ||
                this.operationMode == OP_ENCODE_RAW) {
                if (this.inputFile.length() > 0) {
                    if (!this.overwrite && CryptoUtil.fileExists(this.inputFile.getText())) {
                        throw new ComponentException(135, "PGPZip temp file already exists and Overwrite is False.");
                    }
                }

                this.zipHelper.reset();
                this.zipHelper.setOverwrite(this.overwrite);
                tb.setText("Starting to compress PGPZip files \"");
                tb.append(this.pgpZipDir.getText());
                tb.append("\" to ");
                if (this.inputFile.length() > 0) {
                    this.zipHelper.setArchiveFile(this.inputFile.getText());
                    tb.append("\"");
                    tb.append(this.inputFile.getText());
                    tb.append("\"");
                } else {
                    this.inputMessage.clear();
                    this.zipHelper.setArchiveBuffer(this.inputMessage);
                    tb.append("memory");
                }
                logBasic(tb.getText());
                this.zipHelper.addDirectory(this.pgpZipDir.getText());
                this.zipHelper.compress();
                logBasic("Finished compressing PGPZip files");
            }
        }

        this.outputOpenedHere = false;
        this.inputOpenedHere = false;

        if (this.readFromProgressEvent) {
            logDetailed("Starting to read data from Progress event");
            this.inputStream = new PacketInputStream(this);
            this.inputOpenedHere = true;
        } else if (this.inputStream == null) {
            if (this.inputFile.length() > 0) {
                try {
                    logBasic("Starting to read data from \"" + this.inputFile.getText() + "\"");
                    this.inputStream = new java.io.FileInputStream(this.inputFile.getText());
                } catch (java.io.FileNotFoundException e) {
                    throw new ComponentException(115, "An I/O exception has occurred: " + ComponentException.messageOf(e));
                }
            } else {
                logDetailed("Starting to read data from InputMessage property");
                this.inputStream = new java.io.ByteArrayInputStream(this.inputMessage.getBytes());
            }
            this.inputOpenedHere = true;
        } else {
            logDetailed("Starting to read data from InputStream property");
            // A caller-supplied stream counts as opened here only if the caller asked for it to be
            // closed. Its current position is where reading starts.
            this.inputOpenedHere = this.closeInputAfterProcess;
        }

        try {
            // available() only estimates how many bytes can be read without blocking. For non-file
            // streams it may be 0, which leaves percentages unknown.
            this.inputLength = this.inputStream.available();
        } catch (java.lang.Exception e) {
            this.inputLength = -1;
        }

        if (this.writeToProgressEvent) {
            logDetailed("Starting to write data to Progress event");
            this.outputStream = new ProgressOutputStream(this);
            this.outputOpenedHere = true;
        } else if (this.outputStream == null) {
            if (this.outputFile.length() > 0) {
                try {
                    logBasic("Starting to write data to \"" + this.outputFile.getText() + "\"");
                    this.outputStream = new java.io.FileOutputStream(this.outputFile.getText());
                } catch (java.io.FileNotFoundException e) {
                    throw new ComponentException(116, "An I/O exception has occurred: " + ComponentException.messageOf(e));
                }
            } else {
                logDetailed("Starting to write data to OutputMessage property");
                this.outputStream = new java.io.ByteArrayOutputStream();
            }
            this.outputOpenedHere = true;
        } else {
            logDetailed("Starting to write data to OutputStream property");
            // A caller's output stream gets the same close rule as the input stream. It is also
            // captured into outputMessage if it is a ByteArrayOutputStream that this method will
            // close.
            this.outputOpenedHere = this.closeOutputAfterProcess;
        }
    }

    /**
     * Logs the endpoints, closes the streams marked as opened here, and copies in-memory output
     * into outputMessage. After a decode (other than DECODE_RAW) with pgpZipDir set, it then
     * extracts the produced output as an archive.
     */
    private void finishStreams() throws ComponentException {
        ByteBuffer tb = new ByteBuffer();
        boolean success;

        if (this.inputFile.length() > 0) {
            tb.setText("Finished reading data from file \"");
            tb.append(this.inputFile.getText());
            tb.append("\"");
            logBasic(tb.getText());
        } else {
            logDetailed("Finished reading data");
        }

        if (this.outputFile.length() > 0) {
            tb.setText("Finished writing data to file \"");
            tb.append(this.outputFile.getText());
            tb.append("\"");
            logBasic(tb.getText());
        } else {
            logDetailed("Finished writing data");
        }

        try {
            if (this.inputOpenedHere && this.inputStream != null) {
                logDebug("Closing input stream");
                this.inputStream.close();
                this.inputStream = null;
            }
            if (this.outputOpenedHere && this.outputStream != null) {
                logDebug("Closing output stream");
                // The bytes are copied out before the stream is closed and the reference dropped,
                // because otherwise the internal buffer is no longer reachable.
                if (this.outputStream instanceof java.io.ByteArrayOutputStream) {
                    this.outputMessage.setBytes(((java.io.ByteArrayOutputStream) this.outputStream).toByteArray());
                }
                this.outputStream.close();
                this.outputStream = null;
            }
        } catch (java.io.IOException e) {
            throw new ComponentException(116, "Error writing data.");
        }

        if (this.pgpZipDir.length() > 0) {
            if (this.operationMode == OP_DECODE || this.operationMode == OP_VERIFY_DETACHED ||
                this.operationMode == OP_DECODE_AND_VERIFY) {
                this.zipHelper.reset();
                this.zipHelper.setOverwrite(this.overwrite);
                this.zipHelper.setExtractDirectory(this.pgpZipDir.getText());

                tb.setText("Starting to extract PGPZip files from ");
                if (this.outputFile.length() > 0) {
                    this.zipHelper.setArchiveFile(this.outputFile.getText());
                    tb.append("\"");
                    tb.append(this.outputFile.getText());
                    tb.append("\"");
                } else {
                    this.zipHelper.setArchiveData(this.outputMessage.getBytes());
                    tb.append("memory");
                }
                tb.append(" to \"");
                tb.append(this.pgpZipDir.getText());
                tb.append("\"");

                // If open() fails, the output is not an archive. It is then kept as ordinary
                // decoded data and nothing is extracted.
                success = false;

                try {
                    this.zipHelper.open();
                    success = true;
                } catch (ComponentException e) {
                    // Output that is not a PGPZip archive is left as it is
                }

                if (success) {
                    logBasic(tb.getText());

                    this.zipHelper.extract();
                    logBasic("Finished extracting PGPZip files");
                }
            }
        }
    }

    /**
     * Copies the configured defaults into the effective fields first, so with auto-selection off,
     * the effective values equal the defaults. Key preferences then replace them where
     * auto-selection applies.
     */
    private void selectAutoAlgorithms() throws ComponentException {
        ByteBuffer algorithm = new ByteBuffer();
        byte compressionAlgorithm = CryptoUtil.parseCompressionAlgorithm(getDefaultCompressionAlgorithm());
        boolean needHashAlg = (this.operationMode == OP_ENCODE_AND_SIGN ||
                               this.operationMode == OP_ENCODE_RAW);
        boolean needAlgorithms = (this.operationMode == OP_ENCODE ||
                                  this.operationMode == OP_ENCODE_RAW);

        this.signatureHashAlgorithm.copyFrom(this.hashAlgorithm);
        this.autoCompressionAlgorithm.copyFrom(this.compressionAlgorithm);
        this.autoEncryptionAlgorithm.copyFrom(this.encryptionAlgorithm);

        // Without a usable cipher name, encryption is skipped. The compression choice then comes
        // from the signing keys instead of the encryption keys.
        if (needAlgorithms && CryptoUtil.parseSymmetricAlgorithm(getDefaultEncryptionAlgorithm()) == 0) {
            needAlgorithms = false;
        }

        // Loops over every signing key that has a secret key, so the last such key decides the
        // result. If no key has a secret key, signatureAlgorithm stays 0 and the name for 0 is
        // stored.
        if (needHashAlg && (this.autoSelectDsaHash || this.autoSelectAlgorithms)) {
            Vector signingKeys = this.signingKeys;
            byte signatureAlgorithm = 0;

            for (int i = 0; i < signingKeys.size(); i++) {
                PgpKey signingKey = (PgpKey) signingKeys.get(i);

                if (signingKey.hasSecretKey()) {
                    if (this.autoSelectAlgorithms) {
                        algorithm.clear();
                        signingKey.getPreferredHashAlgorithms(algorithm);
                        // Only the first byte of the key's preference list is used. The same holds
                        // for compression and cipher preferences below.
                        signatureAlgorithm = (byte) algorithm.charAt(0);
                        if (!needAlgorithms) {
                            algorithm.clear();
                            signingKey.getPreferredCompressionAlgorithms(algorithm);
                            compressionAlgorithm = (byte) algorithm.charAt(0);
                        }
                    }
                    if (this.autoSelectDsaHash) {
                        // When auto-selection is off or gave nothing, the configured hash is the
                        // starting point. selectHashAlgorithm then adjusts it for the key's
                        // algorithm and key length.
                        if (signatureAlgorithm == 0) {
                            signatureAlgorithm = CryptoUtil.parseHashAlgorithm(getHashAlgorithm());
                        }
                        signatureAlgorithm = CryptoUtil.selectHashAlgorithm(signingKey.getAlgorithm(), signingKey.getKeyLength(),
                                                                         signatureAlgorithm);
                    }
                }
            }

            this.signatureHashAlgorithm.setText(CryptoUtil.getHashAlgorithmName(signatureAlgorithm));

            algorithm.setText("Automatically selected signature hash algorithm: \"");
            algorithm.append(this.signatureHashAlgorithm.getText());
            algorithm.append("\"");
            logBasic(algorithm.getText());
        }

        if (needAlgorithms) {
            Vector encryptionKeys = this.encryptionKeys;
            byte symmetricAlgorithm = 0;

            // Only keys that have public or secret material count. As with hashes, the last such
            // key's preferences win.
            for (int i = 0; i < encryptionKeys.size(); i++) {
                PgpKey encryptionKey = (PgpKey) encryptionKeys.get(i);

                if (encryptionKey.hasPublicKey() || encryptionKey.hasSecretKey()) {
                    if (this.autoSelectAlgorithms) {
                        algorithm.clear();
                        encryptionKey.getPreferredSymmetricAlgorithms(algorithm);
                        symmetricAlgorithm = (byte) algorithm.charAt(0);
                        algorithm.clear();
                        encryptionKey.getPreferredCompressionAlgorithms(algorithm);
                        compressionAlgorithm = (byte) algorithm.charAt(0);
                    }
                    // One key of type 0 is enough to switch the whole encode to the plain
                    // encrypted data packet. Nothing shown here sets useModernEncryption back to
                    // true except resetState.
                    if (this.allowOldPacketType && encryptionKey.getKeyType() == 0) {
                        this.useModernEncryption = false;
                    }
                }
            }
            if (this.autoSelectAlgorithms) {
                this.autoEncryptionAlgorithm.setText(CryptoUtil.getSymmetricAlgorithmName(symmetricAlgorithm));

                algorithm.setText("Automatically selected encryption algorithm: \"");
                algorithm.append(this.autoEncryptionAlgorithm.getText());
                algorithm.append("\"");
                logBasic(algorithm.getText());
            }
        }

        if (this.autoSelectAlgorithms) {
            this.autoCompressionAlgorithm.setText(CryptoUtil.getCompressionAlgorithmName(compressionAlgorithm));

            algorithm.setText("Automatically selected compression method: \"");
            algorithm.append(this.autoCompressionAlgorithm.getText());
            algorithm.append("\"");
            logBasic(algorithm.getText());
        }
    }

    /**
     * Reads the input through an ArmorStream that decides whether the message is armored. It
     * handles a detached signature, copies headers, works out recursive decoding, then sends
     * clear-signed messages to processClearSigned and everything else to processPackets.
     */
    private void decodeStream() throws ComponentException {
        ArmorStream armor = new ArmorStream();
        boolean hasDetachedSignature = false;

        this.messageHeaders.clear();

        // The detached branch applies only to the verifying modes. In the other modes, signature
        // data is ignored and the input is read as a normal message.
        if (this.detachedSignatureData != null && this.detachedSignatureData.length() > 0) {
            if (this.operationMode == OP_VERIFY_DETACHED || this.operationMode == OP_DECODE_AND_VERIFY) {
                logBasic("Detached signature is present");

                // A value that names an existing file is replaced by that file's contents, so the
                // checks below always look at signature bytes.
                if (CryptoUtil.fileExists(this.detachedSignatureData.getText())) {
                    ByteBuffer messageBuffer = new ByteBuffer();

                    messageBuffer.setText("Read deatched signature data from: \"");
                    messageBuffer.append(this.detachedSignatureData.getText(), this.detachedSignatureData.length());
                    messageBuffer.append("\"");
                    logBasic(messageBuffer.getText());
                    messageBuffer.clear();
                    CryptoUtil.readFileInto(this.detachedSignatureData.getText(), messageBuffer);
                    this.detachedSignatureData.copyFrom(messageBuffer);
                }

                logDetailed("Checking if detached signature is ASCII armored or not");

                // Looks only at the first byte, so empty signature data is not expected here.
                // After that, armored data is parsed to its packet bytes and binary data is used
                // as it is.
                if (CryptoUtil.isArmorText(this.detachedSignatureData.getBytes()[0])) {

                    logDetailed("Detached signature is ASCII armored, starting to decode");

                    armor.parseInput(this.detachedSignatureData, false);

                    logDetailed("ASCII armored decoding complete");

                    // 5: armored signature
                    if (armor.getArmorType() != 5)
                        throw new ComponentException(119, "Not a signature message.");

                    // Besides checking the signature, this streams the whole input through the
                    // hashes and copies it to the output, so the signed data reaches the output
                    // unchanged.
                    verifyDetachedSignature(armor.getData(), armor.getDataLength());
                } else {
                    logDetailed("Detached signature is not ASCII armored");

                    verifyDetachedSignature(this.detachedSignatureData.getBytes(), this.detachedSignatureData.length());
                }
                // Cleared so that the next operation does not reuse the same signature unless it
                // is set again.
                this.detachedSignatureData.clear();

                hasDetachedSignature = true;
            } else {
                armor.setProgressListener(this);
                armor.startReading(this.inputStream, this.allowEmptyInput);
            }
        } else {
            armor.setProgressListener(this);
            armor.startReading(this.inputStream, this.allowEmptyInput);
        }

        // 99: no armor
        if (armor.getArmorType() != 99) {
            logDetailed("Starting to read message headers");

            for (int i = 0; i < armor.getHeaderCount(); i++) {
                this.messageHeaders.add(new Attribute(armor.getHeaderName(i),
                                                      armor.getHeaderValue(i)));
            }

            logDetailed("Finished reading message headers");
        }

        // The header loop reads whichever armor was parsed. In the detached case, that is the
        // signature's armor, not the message's.
        if(this.recursiveDecryptMode == 0){//為0時,檢測header中是否有PGP Command Line
            this.recursiveDecode = false;

            int version_index = -1;
            int len = armor.getHeaderCount();
            for(int i = 0; i < len; i++){
                ByteBuffer messageBuffer = new ByteBuffer();
                messageBuffer.setText(armor.getHeaderValue(i));

                version_index = messageBuffer.indexOf("PGP Command Line");

                if(version_index >= 0){
                    this.recursiveDecode = true;
                    logDetailed("Found special version header, will recursive decode the message.");
                    break;
                }
            }
        }

        boolean clearSigned = false;

        // A clear-signed message is handled and verified completely by processClearSigned. The
        // packet loop below is then skipped.
        if (!hasDetachedSignature && armor.getArmorType() != 99) {
            logDetailed("Message is ASCII armored, starting to decode");
            // 6: clear-signed message, 5: armored signature
            if (armor.getArmorType() == 6) {
                processClearSigned(armor);
                clearSigned = true;
            } else if (armor.getArmorType() == 5) {
                throw new ComponentException(119, "No signed message.");
            }
        }

        // rawData is true only for DECODE_RAW. needDecrypt is true for DECODE and
        // DECODE_AND_VERIFY, and needVerify is true for VERIFY_DETACHED and DECODE_AND_VERIFY.
        if (!hasDetachedSignature && !clearSigned) {
            logBasic("Starting to read packets");
            processPackets(armor, this.operationMode == OP_DECODE_RAW,
                           this.operationMode == OP_DECODE ||
                           this.operationMode == OP_DECODE_AND_VERIFY,
                           this.operationMode == OP_VERIFY_DETACHED ||
                           this.operationMode == OP_DECODE_AND_VERIFY);
            logBasic("Finished reading packets");
        }
    }

    /**
     * Reads packets one at a time from a reader and recurses into compressed, decrypted and,
     * optionally, literal content. The hash state and pending signatures belong to each call, so
     * every nesting level matches its own one-pass and signature packets.
     */
    private void processPackets(BufferReader reader, boolean rawData, boolean needDecrypt, boolean needVerify) {
        Vector hashFunctions = new Vector();
        ByteBuffer hashAlgorithms = new ByteBuffer();
        int packetCount = 0, pendingSignatures = 0;
        Vector packets = new Vector();
        Vector signatures = new Vector();
        // Literal data is copied in 128 KiB blocks. The same block size is used for every stream
        // loop in this class.
        byte[] buffer = new byte[131072];
        int dataType = DATA_TYPE_UNKNOWN;

        for (;;) {
            packetCount = packets.size();

            logDetailed("Reading next packet");

            // readPacket appends to packets. If the vector did not grow, the reader is exhausted
            // and the loop ends.
            KeyUtil.readPacket(reader, packets);
            if (packets.size() <= packetCount)
                break;

            PgpPacket packet = (PgpPacket) packets.get(packetCount);

            logPacket(packet);

            // The first packet that is not a marker fixes the message type for the rest of this
            // level. Marker packets are skipped only while the type is still unknown.
            if (dataType == DATA_TYPE_UNKNOWN) {
                // Tags: 1, 3 session keys; 9, 18 encrypted data; 2, 4 signatures; 8 compressed; 11 literal; 10 marker
                if (packet.getTag() == 1 ||
                    packet.getTag() == 3 ||
                    packet.getTag() == 9 ||
                    packet.getTag() == 18) {
                    dataType = DATA_TYPE_ENCRYPTED;
                    logBasic("Found encrypted packet");
                } else if (packet.getTag() == 2 ||
                           packet.getTag() == 4) {
                    dataType = DATA_TYPE_SIGNED;
                    logBasic("Found signed packet");
                } else if (packet.getTag() == 8) {
                    dataType = DATA_TYPE_COMPRESSED;
                    logBasic("Found compressed packet");
                } else if (packet.getTag() == 11) {
                    dataType = DATA_TYPE_RAW;
                    logBasic("Found literal packet");
                } else if (packet.getTag() == 10) {
                    logBasic("Skip marker packet");
                } else {
                    throw new ComponentException(123, "Unknown PGP message type");
                }
            }

            switch (dataType) {
                case DATA_TYPE_ENCRYPTED:
                    // A public-key session packet is only reported here. decryptPacket later finds
                    // the key by scanning every session packet collected so far at this level.
                    if (packet.getTag() == 1) {
                        PublicKeySessionPacket publicKeyPacket = (PublicKeySessionPacket) packet;
                        ByteBuffer recipientKeyId = new ByteBuffer();

                        recipientKeyId.clear();
                        CryptoUtil.appendEncodedLong(publicKeyPacket.getKeyId(), 8, recipientKeyId);
                        reportRecipientInfo(recipientKeyId.getText(),
                                            CryptoUtil.getPublicKeyAlgorithmName(publicKeyPacket.getPublicKeyAlgorithm()));
                    } else if (packet.getTag() == 9 ||
                               packet.getTag() == 18) {
                        // In raw mode, reading stops at the encrypted data without decrypting it,
                        // so nothing after it is output.
                        if (rawData) {
                            return;
                        }
                        // Decrypts whenever rawData is false. The needDecrypt flag is only passed
                        // down and is not checked on this path.
                        decryptPacket(packet, packets, rawData, needDecrypt, needVerify);
                    }
                    break;
                case DATA_TYPE_COMPRESSED:
                    if (packet.getTag() == 8) {
                        logBasic("Starting to decompress message");
                        processPackets((CompressedData) packet, rawData, needDecrypt, needVerify);
                        logBasic("Finished decompressing message");
                    }
                    break;
                case DATA_TYPE_SIGNED:
                case DATA_TYPE_RAW:
                    if (packet.getTag() == 11) {
                        logBasic("Starting to output message");

                        ArchiveEntry archive = (ArchiveEntry) packet;
                        // With recursion on, the literal content is first parsed as a nested
                        // message. If that throws, the archive is rewound and its bytes are
                        // written out as plain data below.
                        if(this.recursiveDecode){
                            try{
                                logBasic("trying to recursive decode.");
                                processPackets(archive, rawData, needDecrypt, needVerify);
                            }catch(Exception e){
                                logBasic("Rrecursive decode fail, rolling back.");
                                archive.rewind();
                            }
                        }

                        try {
                            int count2;

                            do {
                                count2 = archive.read(buffer, 131072);

                                if (count2 > 0) {
                                    if (needVerify) {
                                        // The seven default hashes are created lazily, only when
                                        // no one-pass or prefix signature packet registered a hash
                                        // before the data began.
                                        if (hashFunctions.size() <= 0) {
                                            for (int i = 0; i < 7; i++) {
                                                hashAlgorithms.append(AlgorithmDefaults.hashAlgorithms[i]);
                                                hashFunctions.add(CryptoUtil.createHash(AlgorithmDefaults.hashAlgorithms[i]));
                                            }
                                        }

                                        try {
                                            for (int i = 0; i < hashFunctions.size(); i++) {
                                                CryptoUtil.updateHashRange((DigestBase) hashFunctions.get(i),
                                                                        buffer, 0, count2);
                                            }
                                        } catch (CryptException e) {
                                            throw new ComponentException(e);
                                        }
                                    }

                                    outputStream.write(buffer, 0, count2);
                                }
                            } while (count2 >= 0);
                        } catch (java.io.IOException e) {
                            throw new ComponentException(e, 116,  "Error writing data.");
                        }

                        this.filename.setText(archive.getFileName());

                        logBasic("Finished outputting message");

                        // Verifies signature packets that came before the literal packet (without
                        // a one-pass packet), using the hashes that were filled while the data was
                        // output.
                        for (int sigCnt = 0; sigCnt < signatures.size(); sigCnt++) {
                            logBasic("Starting to verify message");
                            verifyHashedSignature((SignaturePacket) signatures.get(sigCnt),
                                                  hashAlgorithms, hashFunctions);
                            logBasic("Finished verifying message");
                            signatures.clear();
                        }
                        break;
                    }
                    // Each one-pass packet adds a hash for its algorithm. A later signature packet
                    // uses one of those hashes, and pendingSignatures counts how many are still
                    // open.
                    if (needVerify) {
                        if (packet.getTag() == 4) {
                            logBasic("Found One-pass signature, starting to compute hash");
                            pendingSignatures++;

                            OnePassSignaturePacket opSignaturePacket = (OnePassSignaturePacket) packet;
                            hashAlgorithms.append((byte) (opSignaturePacket.getHashAlgorithm() & 0xFF));
                            hashFunctions.add(CryptoUtil.createHash(opSignaturePacket.getHashAlgorithm()));
                        } else if (packet.getTag() == 2) {
                            if (pendingSignatures > 0) {
                                logBasic("Starting to verify message");
                                pendingSignatures--;
                                verifyHashedSignature((SignaturePacket) packet, hashAlgorithms,
                                                      hashFunctions);
                                logBasic("Finished verifying message");
                            } else {
                                // A signature that comes before the data and has no open one-pass
                                // packet is kept until the literal data has been hashed.
                                int algo = ((SignaturePacket) packet).getHashAlgorithm();

                                signatures.add(packet);

                                hashAlgorithms.append((byte)(algo & 0xFF));
                                hashFunctions.add(CryptoUtil.createHash(algo));
                            }
                        }
                    }
                    break;
            }
        }

        logDetailed("No more packets");

        // A one-pass packet with no signature, or a prefix signature with no literal data, ends
        // the decode with error 134.
        if (pendingSignatures > 0 || signatures.size() > 0) {
            throw new ComponentException(134, "Unsupported signature structure.");
        }
    }

    /**
     * Finds a session key in two passes over the session key packets at this level, then decrypts
     * the data packet and reads its content recursively. Each pass stops once rawKeyBuffer is
     * non-empty.
     */
    private void decryptPacket(PgpPacket packet, Vector packets, boolean rawData, boolean needDecrypt, boolean needVerify)
        throws ComponentException {
        ByteBuffer messageBuffer, recipientKeyId = new ByteBuffer();
        ByteBuffer rawKeyBuffer = new ByteBuffer();
        byte symmetricAlgorithm = 0;
        int i;

        // First pass: public-key packets whose exact key id matches a signing key that has a
        // secret key, and passphrase packets when a passphrase is set. Both kinds write into the
        // same rawKeyBuffer.
        for (i = 0; rawKeyBuffer.length() <= 0 && i < packets.size(); i++) {
            PgpPacket sessionKeyPacket = (PgpPacket) packets.get(i);

            if (sessionKeyPacket.getTag() == 1) {
                PublicKeySessionPacket publicKeyPacket = (PublicKeySessionPacket) sessionKeyPacket;
                PgpKey decryptKey;

                recipientKeyId.clear();
                CryptoUtil.appendEncodedLong(publicKeyPacket.getKeyId(), 8, recipientKeyId);

                decryptKey = findSigningKey(recipientKeyId.getText(), false);
                if (decryptKey != null) {
                    decryptKey.setCallback(this);
                    decryptKey.decryptSessionKey(publicKeyPacket);
                    rawKeyBuffer.setBytes(publicKeyPacket.getSessionKey(), publicKeyPacket.getSessionKeyLength());
                    symmetricAlgorithm = publicKeyPacket.getSymmetricAlgorithm();
                }
            } else if (sessionKeyPacket.getTag() == 3) {
                if (!CryptoUtil.isNullOrEmpty(getPassphrase())) {
                    SymmetricKeyEncryptedSessionKeyPacket symmetricKeyPacket = (SymmetricKeyEncryptedSessionKeyPacket) sessionKeyPacket;
                    symmetricKeyPacket.sessionKeyFromPassphrase(getPassphrase(), rawKeyBuffer);
                    symmetricAlgorithm = symmetricKeyPacket.getSymmetricAlgorithm();
                }
            }
        }

        messageBuffer = new ByteBuffer();
        messageBuffer.setText("Symmetric algorithm is: ");
        messageBuffer.append(CryptoUtil.getSymmetricAlgorithmName(symmetricAlgorithm));
        logBasic(messageBuffer.getText());

        // Second pass: public-key packets only. This time signing keys whose id contains "*" are
        // also searched by name.
        for (i = 0; rawKeyBuffer.length() <= 0 && i < packets.size(); i++) {
            PgpPacket sessionKeyPacket = (PgpPacket) packets.get(i);

            if (sessionKeyPacket.getTag() == 1) {
                PublicKeySessionPacket publicKeyPacket = (PublicKeySessionPacket) sessionKeyPacket;

                recipientKeyId.clear();
                CryptoUtil.appendEncodedLong(publicKeyPacket.getKeyId(), 8, recipientKeyId);

                PgpKey decryptKey = findSigningKey(recipientKeyId.getText(), true);
                if (decryptKey != null) {
                    decryptKey.setCallback(this);
                    decryptKey.decryptSessionKey(publicKeyPacket);
                    rawKeyBuffer.setBytes(publicKeyPacket.getSessionKey(), publicKeyPacket.getSessionKeyLength());
                    symmetricAlgorithm = publicKeyPacket.getSymmetricAlgorithm();
                }
            }
        }

        if (rawKeyBuffer.length() <= 0)
            throw new ComponentException(130, "The required decryption key was not specified.");

        // The algorithm has to be among the first eight entries of the supported table. If no key
        // was found, the missing-key error above is raised first.
        if (!CryptoUtil.containsByte(AlgorithmDefaults.symmetricAlgorithms, 8, symmetricAlgorithm)) {
            messageBuffer = new ByteBuffer();
            messageBuffer.setText("Unsupported symmetric algorithm: ");
            messageBuffer.append(CryptoUtil.getSymmetricAlgorithmName(symmetricAlgorithm));
            messageBuffer.append(".");
            throw new ComponentException(125, messageBuffer.getText());
        }

        logDetailed("Decrypted packets:");

        // For the integrity-protected packet, verifyTrailer runs only after processPackets has
        // read all the nested content, so the check covers the whole plaintext.
        if (packet.getTag() == 9) {
            SymmetricEncryptedDataPacket encryptedPacket = (SymmetricEncryptedDataPacket) packet;

            encryptedPacket.initDecryption(rawKeyBuffer.getBytes(), rawKeyBuffer.length(), symmetricAlgorithm);

            processPackets((BufferReader) encryptedPacket, rawData, needDecrypt, needVerify);
        } else if (packet.getTag() == 18) {
            IntegrityProtectedDataPacket encryptedPacket = (IntegrityProtectedDataPacket) packet;

            encryptedPacket.initDecryption(rawKeyBuffer.getBytes(), rawKeyBuffer.length(), symmetricAlgorithm);

            processPackets((BufferReader) encryptedPacket, rawData, needDecrypt, needVerify);

            encryptedPacket.verifyTrailer();
        }
    }

    /**
     * Builds one hash per algorithm named in the armor's hash header, or all seven defaults when
     * the header is missing. It hashes the normalized cleartext while writing the raw cleartext
     * out, then verifies each signature packet from the armor tail.
     */
    private void processClearSigned(ArmorStream armor) {
        ByteBuffer messageBuffer = new ByteBuffer();
        ByteBuffer tb = new ByteBuffer();
        tb.setText(armor.getHashes());
        Vector hashFunctions = new Vector();
        ByteBuffer hashAlgorithms = new ByteBuffer();

        if (tb.length() > 0) {
            ByteBuffer algorithm = new ByteBuffer();
            int i = 0;

            // Splits the comma list. For "SHA256, SHA512" (14 characters), the first pass takes
            // i=0 and j=6, giving "SHA256". The second takes i=7, finds no comma, sets j=14 and
            // trims " SHA512". Then i=15, which is past the end, and the loop stops.
            do {
                int j = tb.indexOf(",", i);

                if (j < 0)
                    j = tb.length();

                algorithm.setText(tb.substring(i), j - i);
                algorithm.trim();

                hashAlgorithms.append(CryptoUtil.parseHashAlgorithm(algorithm.getText()));
                hashFunctions.add(CryptoUtil.createHash(CryptoUtil.parseHashAlgorithm(algorithm.getText())));

                i = j + 1;
            } while (i <= tb.length());
        } else {
            for (int i = 0; i < 7; i++) {
                hashAlgorithms.append(AlgorithmDefaults.hashAlgorithms[i]);
                hashFunctions.add(CryptoUtil.createHash(AlgorithmDefaults.hashAlgorithms[i]));
            }
        }

        byte buffer[] = new byte[131072];
        ByteBuffer lineBuffer = new ByteBuffer();
        ByteBuffer lineBuffer2 = new ByteBuffer();

        try {
            int count;

            do {
                // Passing true reads the cleartext section. lineBuffer2 keeps what
                // appendTrimmedLines leaves over from one chunk to the next, and is flushed into
                // the hashes once the cleartext ends.
                count = armor.readBytes(buffer, buffer.length, true);

                if (count > 0) {
                    lineBuffer.clear();
                    CryptoUtil.appendTrimmedLines(buffer, count, false, lineBuffer, lineBuffer2);

                    for (int i = 0; i < hashFunctions.size(); i++) {
                        CryptoUtil.updateHashRange((DigestBase) hashFunctions.get(i),
                                                lineBuffer.getBytes(), 0, lineBuffer.length());
                    }

                    // The output receives the cleartext exactly as read. Only the hashed copy is
                    // normalized.
                    outputStream.write(buffer, 0, count);
                } else {
                    ByteBuffer remainder = new ByteBuffer();

                    CryptoUtil.appendLines(lineBuffer2, remainder);

                    if (remainder.length() > 0) {
                        for (int i = 0; i < hashFunctions.size(); i++) {
                            CryptoUtil.updateHash((DigestBase) hashFunctions.get(i),
                                               remainder.getBytes(), remainder.length());
                        }
                    }
                }
            } while (count >= 0);
        } catch (java.io.IOException e) {
            throw new ComponentException(e, 116,  "Error writing data.");
        } catch (CryptException e) {
            throw new ComponentException(e);
        }

        ByteBuffer packetBuffer = new ByteBuffer();
        int count;

        do {
            // Passing false reads the signature block that follows the cleartext. It is collected
            // whole because parsePackets needs all of it.
            count = armor.readBytes(buffer, buffer.length, false);

            if (count > 0)
                packetBuffer.append(buffer, count);
        } while (count >= 0);

        Vector packets = new Vector();

        KeyUtil.parsePackets(packets, packetBuffer.getBytes(), packetBuffer.length());

        messageBuffer.setText("Packets in clear signature: count = ");
        messageBuffer.append(packets.size());
        logDetailed(messageBuffer.getText());

        logPackets(packets);

        for (int i = 0; i < packets.size(); i++) {
            PgpPacket packet = (PgpPacket) packets.get(i);
            if (packet.getTag() == 2) {
                verifyHashedSignature((SignaturePacket) packet, hashAlgorithms, hashFunctions);
            }
        }
    }

    /**
     * Reports the signer, looks up its verification key and checks the hash. Depending on
     * requireValidSignature, a failure either throws or is only passed to the listener.
     */
    private void verifySignature(SignaturePacket signature, DigestBase hash) {
        ByteBuffer verificationKeyId = new ByteBuffer();

        CryptoUtil.appendEncodedLong(signature.getKeyId(), 8, verificationKeyId);
        reportSignatureInfo(verificationKeyId.getText(),
                            CryptoUtil.getHashAlgorithmName(signature.getHashAlgorithm()),
                            CryptoUtil.getPublicKeyAlgorithmName(signature.getPublicKeyAlgorithm()));

        PgpKey verificationKey = findVerificationKey(verificationKeyId.getText());
        int status;

        if (verificationKey != null) {
            if (verificationKey.verify(signature, verificationKeyId.getText(), hash))
                status = VERIFY_PASSED;
            else
                status = VERIFY_FAILED;
        } else
            status = VERIFY_KEY_NOT_FOUND;

        // When this throws, reportVerificationStatus is skipped, so the listener sees the failure
        // only through the error event.
        if (this.requireValidSignature) {
            if (status == VERIFY_KEY_NOT_FOUND)
                throw new ComponentException(114, "The required signer key could not be found.");
            if (status == VERIFY_FAILED)
                throw new ComponentException(119, "The signature could not be verified.");
        }

        reportVerificationStatus(verificationKeyId.getText(), status);
    }

    /**
     * Creates one hash per signature packet, in packet order. It reads this.inputStream (not the
     * data argument) as the signed content, feeds it to every hash, copies it to the output, then
     * pairs hashes with signatures in the same order.
     */
    private void verifyDetachedSignature(byte data[], int dataLength) {
        Vector packets = new Vector();
        ByteBuffer tb = new ByteBuffer();

        KeyUtil.parsePackets(packets, data, dataLength);

        tb.setText("Packets in detached signature: count = ");
        tb.append(packets.size());
        logDetailed(tb.getText());

        logPackets(packets);

        Vector hashFunctions = new Vector();

        for (int i = 0; i < packets.size(); i++) {
            PgpPacket packet = (PgpPacket) packets.get(i);

            if (packet.getTag() == 2) {
                SignaturePacket signature = (SignaturePacket) packet;

                hashFunctions.add(CryptoUtil.createHash(signature.getHashAlgorithm()));
            }
        }

        try {
            byte buffer[] = new byte[131072];
            int count;
            boolean hasData = false;

            for (;;) {
                count = this.inputStream.read(buffer);
                // A read count of 0 is treated as end of input, just like -1.
                if (count <= 0)
                    break;

                hasData = true;

                for (int i = 0; i < hashFunctions.size(); i++) {
                    CryptoUtil.updateHashRange((DigestBase) hashFunctions.get(i),
                                            buffer, 0, count);
                }

                this.outputStream.write(buffer, 0, count);

                reportBytesProcessed(count);
            }

            if (!this.allowEmptyInput && !hasData) {
                throw new ComponentException(141,
                                             CryptoUtil.getArmorErrorMessage(141));
            }
        } catch (java.io.IOException e) {
            throw new ComponentException(115, "An I/O exception has occurred: " + ComponentException.messageOf(e));
        } catch (CryptException e) {
            throw new ComponentException(e);
        }

        int hashIndex = 0;

        for (int i = 0; i < packets.size(); i++) {
            PgpPacket packet = (PgpPacket) packets.get(i);

            if (packet.getTag() == 2) {
                verifySignature((SignaturePacket) packet, (DigestBase) hashFunctions.get(hashIndex));
                hashIndex++;
            }
        }
    }

    /**
     * Reads the whole message into memory. If the mode verifies and a detached signature is set,
     * that signature is the buffer instead, and the signed data is later read from the input
     * stream.
     */
    private void decodeInMemory() throws ComponentException {
        ByteBuffer messageBuffer = new ByteBuffer();
        boolean hasDetachedSignature = false;

        if (this.detachedSignatureData != null && this.detachedSignatureData.length() > 0 &&
            (this.operationMode == OP_VERIFY_DETACHED ||
             this.operationMode == OP_DECODE_AND_VERIFY)) {
            logBasic("Detached signature is present, starting to verify detached signature");

            if (CryptoUtil.fileExists(this.detachedSignatureData.getText())) {
                ByteBuffer tb = new ByteBuffer();

                tb.setText("Read deatched signature data from: \"");
                tb.append(this.detachedSignatureData.getText(), this.detachedSignatureData.length());
                tb.append("\"");
                logBasic(tb.getText());
                tb.clear();
                CryptoUtil.readFileInto(this.detachedSignatureData.getText(), tb);
                this.detachedSignatureData.copyFrom(tb);
            }

            messageBuffer.copyFrom(this.detachedSignatureData);
            this.detachedSignatureData.clear();
            hasDetachedSignature = true;
        } else {
            readInput(this.inputStream, messageBuffer);

            if (!this.allowEmptyInput && messageBuffer.length() <= 0)
                throw new ComponentException(141,
                                             CryptoUtil.getArmorErrorMessage(141));
        }

        // Empty input reaches this point only when allowEmptyInput is true, and then the decode
        // finishes without output.
        if (messageBuffer.length() <= 0)
            return;

        this.messageHeaders.clear();

        if (CryptoUtil.isArmorText(messageBuffer.getBytes()[0])) {
            ArmorStream armor = new ArmorStream();

            logBasic("Message is ASCII armored, starting to decode ASCII armor");

            armor.parseInput(messageBuffer, false);

            // The buffer now holds the dearmored packet bytes, so the parsing below works the same
            // for armored and binary input.
            messageBuffer.setBytes(armor.getData(), armor.getDataLength());

            for (int i = 0; i < armor.getHeaderCount(); i++) {
                this.messageHeaders.add(new Attribute(armor.getHeaderName(i),
                                                      armor.getHeaderValue(i)));
            }

            // 6: clear-signed message, 5: armored signature
            if (armor.getArmorType() == 6) {
                writeClearSigned(armor.getCleartext(), armor.getData(), armor.getDataLength());
                return;
            } else if (armor.getArmorType() == 5) {
                // An armored signature is accepted only as a detached signature. Any other mode
                // fails with error 119.
                if (!hasDetachedSignature) {
                    throw new ComponentException(119, "Not a signed message.");
                } else {
                    verifyDetachedSignature(armor.getData(), armor.getDataLength());
                    return;
                }
            }

            if(this.recursiveDecryptMode == 0){//為0時,檢測header中是否有PGP Command Line
                this.recursiveDecode = false;

                int version_index = -1;
                int len = armor.getHeaderCount();
                for(int i = 0; i < len; i++){
                    ByteBuffer messageBuffer2 = new ByteBuffer();
                    messageBuffer2.setText(armor.getHeaderValue(i));

                    version_index = messageBuffer2.indexOf("PGP Command Line");

                    if(version_index >= 0){
                        this.recursiveDecode = true;
                        logDetailed("Found special Version header, will recursive decode the message.");
                        break;
                    }
                }
            }
        } else if (hasDetachedSignature) {
            verifyDetachedSignature(messageBuffer.getBytes(), messageBuffer.length());
        }

        Vector packets = new Vector();

        KeyUtil.parsePackets(packets, messageBuffer.getBytes(), messageBuffer.length());

        logBasic("Starting to decode packets");
        logPackets(packets);
        processPacketList(packets, this.operationMode == OP_DECODE_RAW,
                          this.operationMode == OP_DECODE ||
                          this.operationMode == OP_DECODE_AND_VERIFY,
                          this.operationMode == OP_VERIFY_DETACHED ||
                          this.operationMode == OP_DECODE_AND_VERIFY);
        logBasic("Finished decoding packets");
    }

    /**
     * Treats the vector as a worklist. Encrypted ranges and compressed packets are replaced in
     * place by their decoded packets, and i-- re-examines the current index. The loop goes up to
     * size, inclusive, so a null entry at the end flushes a pending encrypted range.
     */
    private void processPacketList(Vector packets, boolean rawData, boolean needDecrypt, boolean needVerify) {
        if (packets == null || packets.size() <= 0)
            return;

        int dataType = DATA_TYPE_UNKNOWN;
        ByteBuffer tb = new ByteBuffer();
        int dataBegin = 0;

        // Example [1, 18]: i=0 sets the type to encrypted, with dataBegin=0 and i-- (back to 0).
        // Index 1 is still encrypted. At i=2 (null), decryptRange(0, 2) runs, both packets are
        // removed, the decrypted packets are inserted at 0, and the type is reset with i-- so that
        // index 0 is classified again.
        for (int i = 0; i <= packets.size(); i++) {
            PgpPacket packet = null;

            if (i < packets.size())
                packet = (PgpPacket) packets.get(i);

            switch (dataType) {
                case DATA_TYPE_UNKNOWN:
                    if (packet != null) {
                        // Tags: 1, 3 session keys; 9, 18 encrypted data; 2, 4 signatures; 8 compressed; 11 literal; 10 marker
                        if (packet.getTag() == 1 ||
                            packet.getTag() == 3 ||
                            packet.getTag() == 9 ||
                            packet.getTag() == 18) {
                            dataType = DATA_TYPE_ENCRYPTED;
                            logBasic("Found encrypted packet");
                        } else if (packet.getTag() == 2 ||
                                   packet.getTag() == 4) {
                            dataType = DATA_TYPE_SIGNED;
                            logBasic("Found signed packet");
                        } else if (packet.getTag() == 8) {
                            dataType = DATA_TYPE_COMPRESSED;
                            logBasic("Found compressed packet");
                        } else if (packet.getTag() == 11) {
                            dataType = DATA_TYPE_RAW;
                            logBasic("Found literal packet");
                        } else if (packet.getTag() == 10) {
                            logBasic("Skip marker packet");
                        } else {
                            throw new ComponentException(123, "Unknown PGP message type");
                        }

                        if (dataType != DATA_TYPE_UNKNOWN) {
                            dataBegin = i;
                            // The step back makes the next iteration handle the same packet under
                            // its new type.
                            i--;
                        }
                    } else
                        return;
                    break;
                case DATA_TYPE_ENCRYPTED:
                    if (packet == null || (packet.getTag() != 1 &&
                                           packet.getTag() != 3 &&
                                           packet.getTag() != 9 &&
                                           packet.getTag() != 18)) {
                        // When neither flag is set, the encrypted packets stay in the list. Only
                        // the type is reset, and i-- lets the following packet be classified
                        // again.
                        if (rawData || needDecrypt) {
                            Vector decryptedPackets = new Vector();

                            logBasic("Starting to decrypt message");
                            decryptRange(packets, dataBegin, i, rawData, decryptedPackets);

                            // Removes the range's packets one by one at dataBegin, moving i back
                            // so the decrypted packets are inserted exactly where the range began.
                            while (i > dataBegin) {
                                packets.removeElementAt(dataBegin);
                                i--;
                            }
                            for (int j = 0; j < decryptedPackets.size(); j++)
                                packets.insertElementAt(decryptedPackets.get(j), i + j);

                            logBasic("Finished decrypting message");
                        }
                        dataType = DATA_TYPE_UNKNOWN;
                        i--;
                    }
                    break;
                case DATA_TYPE_COMPRESSED:
                    // The compressed packet is replaced by its parsed contents at the same index,
                    // and i-- makes the first decompressed packet the next one classified.
                    if (packet != null && packet.getTag() == 8) {
                        Vector decompressedPackets = new Vector();
                        CompressedData compressed = (CompressedData) packet;
                        ByteBuffer decompressedData = new ByteBuffer();

                        logBasic("Starting to decompress message");

                        compressed.decompressTo(decompressedData);
                        KeyUtil.parsePackets(decompressedPackets, decompressedData.getBytes(),
                                            decompressedData.length());

                        tb.setText("Decompressed packets: count = ");
                        tb.append(decompressedPackets.size());
                        logDetailed(tb.getText());
                        logPackets(decompressedPackets);

                        packets.removeElementAt(i);
                        for (int j = 0; j < decompressedPackets.size(); j++)
                            packets.insertElementAt(decompressedPackets.get(j), i + j);
                        i--;

                        logBasic("Finished decompressing message");

                        dataType = DATA_TYPE_UNKNOWN;
                    }
                    break;
                case DATA_TYPE_RAW:
                    if (packet != null && packet.getTag() == 11) {
                        logBasic("Starting to output message");

                        ArchiveEntry archive = (ArchiveEntry) packet;

                        // If parsing and processing the literal data as a nested message succeed,
                        // the break skips writing the raw literal. Any exception falls through and
                        // writes the literal data unchanged.
                        if(this.recursiveDecode){
                            // Decode the literal data as a nested message; if that fails it is written out as is
                            try{
                                logBasic("trying to recursive decode.");
                                Vector packets2 = new Vector();

                                KeyUtil.parsePackets(packets2, archive.getData2(), archive.getDataLength());
                                logBasic("Starting to decode packets");
                                logPackets(packets);
                                processPacketList(packets2, rawData, needDecrypt, needVerify);
                                break;
                            }catch(Exception e){

                                logBasic("Rrecursive decode finished.");

                            }

                        }

                        try {
                            outputStream.write(archive.getData2(), 0, archive.getDataLength());
                        } catch (java.io.IOException e) {
                            throw new ComponentException(e, 116,  "Error writing data.");
                        }

                        this.filename.setText(archive.getFileName());

                        logBasic("Finished outputing message");
                    }
                    break;
                case DATA_TYPE_SIGNED:
                    // When not verifying, a literal packet in a signed message is switched to raw
                    // output, and signature packets are passed over.
                    if (!needVerify && packet != null && packet.getTag() == 11) {
                        dataType = DATA_TYPE_RAW;
                        i--;
                        break;
                    }
                    if (needVerify && packet != null) {
                        logBasic("Starting to verify message");

                        // Looks forward from the one-pass packet for the signature that closes it,
                        // counting nested one-pass packets. The last literal packet seen is the
                        // signed data. For [4, 11, 2], k stops at 2, with pendingSignatures back
                        // to 0 and the literal at index 1.
                        if (packet.getTag() == 4) {
                            ArchiveEntry archive = null;
                            int pendingSignatures = 0;
                            int k = i;

                            // Find the signature that closes this one-pass signature
                            for (; k < packets.size(); k++) {
                                PgpPacket nextPacket = (PgpPacket) packets.get(k);

                                if (nextPacket.getTag() == 4) {
                                    pendingSignatures++;
                                } else if (nextPacket.getTag() == 11) {
                                    archive = (ArchiveEntry) nextPacket;
                                } else if (nextPacket.getTag() == 2) {
                                    pendingSignatures--;
                                    if (pendingSignatures == 0)
                                        break;
                                }
                            }

                            if (archive == null || k >= packets.size()) {
                                throw new ComponentException(134, "Unsupported signature structure.");
                            }

                            verifyWithData((SignaturePacket) packets.get(k), archive);
                            // The closing signature at k is removed before the one-pass packet at
                            // i, because k > i and the earlier removal would otherwise shift k.
                            // The literal that remains is then output once the type is classified
                            // again.
                            packets.removeElementAt(k);
                            packets.removeElementAt(i);
                            dataType = DATA_TYPE_UNKNOWN;
                            i--;
                        } else if (packet.getTag() == 2 && i + 1 < packets.size()) {
                            PgpPacket nextPacket = (PgpPacket) packets.get(i + 1);
                            if (nextPacket.getTag() == 11) {
                                ArchiveEntry archive = (ArchiveEntry) nextPacket;
                                verifyWithData((SignaturePacket) packet, archive);
                                packets.removeElementAt(i);
                                dataType = DATA_TYPE_UNKNOWN;
                                i--;
                            }
                        }

                        logBasic("Finished verifying message");
                    }
                    break;
            }
        }
    }

    /**
     * Uses the first hash whose algorithm byte matches the signature's algorithm. The loop runs
     * one step past the end so that a missing algorithm reaches the throw. The hash is cloned so
     * that other signatures can still use the shared running hash.
     */
    private void verifyHashedSignature(SignaturePacket signature, ByteBuffer hashAlgorithms, Vector hashFunctions) {
        for (int i = 0; i <= hashAlgorithms.length(); i++) {
            if (i >= hashAlgorithms.length()) {
                throw new ComponentException(119, "Cannot find hash value.");
            }

            if (signature.getHashAlgorithm() == (hashAlgorithms.charAt(i) & 0xFF)) {
                DigestBase verificationHash = CryptoUtil.cloneHash((DigestBase) hashFunctions.get(i));
                verifySignature(signature, verificationHash);
                break;
            }
        }
    }

    /**
     * Hashes the whole literal body at once with a fresh hash of the signature's algorithm. The
     * in-memory path uses this where the streaming path uses running hashes.
     */
    private void verifyWithData(SignaturePacket signature, ArchiveEntry archive) {
        DigestBase hash = CryptoUtil.createHash(signature.getHashAlgorithm());

        try {
            CryptoUtil.updateHash(hash, archive.getData2(), archive.getDataLength());
        } catch (CryptException e) {
            throw new ComponentException(e);
        }

        verifySignature(signature, hash);
    }

    /**
     * Writes the decoded cleartext to the output, then wraps its line-normalized form in a literal
     * entry with format 116. clearSignInMemory signs the same kind of entry, so every signature
     * packet in the tail is checked against it.
     */
    private void writeClearSigned(String cleartext, byte[] data, int dataLength) {
        ByteBuffer messageBuffer = new ByteBuffer();
        ByteBuffer tb = new ByteBuffer();

        CryptoUtil.appendDecodedString(messageBuffer, cleartext);

        try {
            this.outputStream.write(messageBuffer.getBytes(), 0, messageBuffer.length());
        } catch (java.io.IOException e) {
            throw new ComponentException(e, 116,  "Error writing data.");
        }

        Vector packets = new Vector();

        KeyUtil.parsePackets(packets, data, dataLength);

        tb.setText("Packets in clear signature: count = ");
        tb.append(packets.size());
        logDetailed(tb.getText());

        logPackets(packets);

        ByteBuffer textData = new ByteBuffer();
        ArchiveEntry archive = new ArchiveEntry();

        CryptoUtil.appendLines(messageBuffer, textData);
        archive.setData(textData.getBytes(), textData.length());
        archive.setFormat(116);

        for (int i = 0; i < packets.size(); i++) {
            PgpPacket packet = (PgpPacket) packets.get(i);

            if (packet.getTag() == 2) {
                verifyWithData((SignaturePacket) packet, archive);
            }
        }
    }

    /**
     * Always reports the recipients of the range. Unless rawData is set, it then finds the session
     * key the same way decryptPacket does, decrypts every data packet in [startIndex, endIndex),
     * and parses each plaintext into decryptedPackets.
     */
    private void decryptRange(Vector packets, int startIndex, int endIndex, boolean rawData, Vector decryptedPackets) {
        ByteBuffer messageBuffer, recipientKeyId = new ByteBuffer();

        for (int i = startIndex; i < endIndex; i++) {
            PgpPacket packet = (PgpPacket) packets.get(i);

            if (packet.getTag() == 1) {
                PublicKeySessionPacket publicKeyPacket = (PublicKeySessionPacket) packet;

                recipientKeyId.clear();
                CryptoUtil.appendEncodedLong(publicKeyPacket.getKeyId(), 8, recipientKeyId);
                reportRecipientInfo(recipientKeyId.getText(),
                                    CryptoUtil.getPublicKeyAlgorithmName(publicKeyPacket.getPublicKeyAlgorithm()));
            }
        }

        if (!rawData) {
            ByteBuffer rawKeyBuffer = new ByteBuffer();
            byte symmetricAlgorithm = 0;
            int i;

            for (i = startIndex; rawKeyBuffer.length() <= 0 && i < endIndex; i++) {
                PgpPacket sessionKeyPacket = (PgpPacket) packets.get(i);

                if (sessionKeyPacket.getTag() == 1) {
                    PublicKeySessionPacket publicKeyPacket = (PublicKeySessionPacket) sessionKeyPacket;
                    PgpKey decryptKey;

                    recipientKeyId.clear();
                    CryptoUtil.appendEncodedLong(publicKeyPacket.getKeyId(), 8, recipientKeyId);

                    decryptKey = findSigningKey(recipientKeyId.getText(), false);
                    if (decryptKey != null) {
                        decryptKey.setCallback(this);
                        decryptKey.decryptSessionKey(publicKeyPacket);
                        rawKeyBuffer.setBytes(publicKeyPacket.getSessionKey(), publicKeyPacket.getSessionKeyLength());
                        symmetricAlgorithm = publicKeyPacket.getSymmetricAlgorithm();
                    }
                } else if (sessionKeyPacket.getTag() == 3) {
                    if (!CryptoUtil.isNullOrEmpty(getPassphrase())) {
                        SymmetricKeyEncryptedSessionKeyPacket symmetricKeyPacket = (SymmetricKeyEncryptedSessionKeyPacket) sessionKeyPacket;
                        symmetricKeyPacket.sessionKeyFromPassphrase(getPassphrase(), rawKeyBuffer);
                        symmetricAlgorithm = symmetricKeyPacket.getSymmetricAlgorithm();
                    }
                }
            }

            messageBuffer = new ByteBuffer();
            messageBuffer.setText("Symmetric algorithm is: ");
            messageBuffer.append(CryptoUtil.getSymmetricAlgorithmName(symmetricAlgorithm));
            logBasic(messageBuffer.getText());

            for (i = startIndex; rawKeyBuffer.length() <= 0 && i < endIndex; i++) {
                PgpPacket sessionKeyPacket = (PgpPacket) packets.get(i);

                if (sessionKeyPacket.getTag() == 1) {
                    PublicKeySessionPacket publicKeyPacket = (PublicKeySessionPacket) sessionKeyPacket;

                    recipientKeyId.clear();
                    CryptoUtil.appendEncodedLong(publicKeyPacket.getKeyId(), 8, recipientKeyId);

                    PgpKey decryptKey = findSigningKey(recipientKeyId.getText(), true);
                    if (decryptKey != null) {
                        decryptKey.setCallback(this);
                        decryptKey.decryptSessionKey(publicKeyPacket);
                        rawKeyBuffer.setBytes(publicKeyPacket.getSessionKey(), publicKeyPacket.getSessionKeyLength());
                        symmetricAlgorithm = publicKeyPacket.getSymmetricAlgorithm();
                    }
                }
            }

            if (rawKeyBuffer.length() <= 0)
                throw new ComponentException(130, "The required decryption key was not specified.");

            if (!CryptoUtil.containsByte(AlgorithmDefaults.symmetricAlgorithms, 8, symmetricAlgorithm)) {
                messageBuffer = new ByteBuffer();
                messageBuffer.setText("Unsupported symmetric algorithm: ");
                messageBuffer.append(CryptoUtil.getSymmetricAlgorithmName(symmetricAlgorithm));
                messageBuffer.append(".");
                throw new ComponentException(125, messageBuffer.getText());
            }

            logDetailed("Decrypted packets:");

            ByteBuffer decryptData = new ByteBuffer();

            // startIndex is a local copy, so advancing it here has no effect on the caller's
            // dataBegin. Session key packets in the range produce no decrypted data and add
            // nothing.
            while (startIndex < endIndex) {
                PgpPacket packet = (PgpPacket) packets.get(startIndex);

                decryptData.clear();
                if (packet.getTag() == 9) {
                    ((SymmetricEncryptedDataPacket) packet).decryptTo(rawKeyBuffer.getBytes(), rawKeyBuffer.length(),
                                                                      symmetricAlgorithm, decryptData);
                } else if (packet.getTag() == 18) {
                    IntegrityProtectedDataPacket mdc = (IntegrityProtectedDataPacket) packet;

                    mdc.decryptTo(rawKeyBuffer.getBytes(), rawKeyBuffer.length(), symmetricAlgorithm, decryptData);

                    mdc.verifyTrailer();
                }

                if (decryptData.length() > 0)
                    KeyUtil.parsePackets(decryptedPackets, decryptData.getBytes(), decryptData.length());

                startIndex++;
            }
            logPackets(decryptedPackets);
        }
    }

    /**
     * Builds a chain of sinks on top of the armor writer: encryption, then compression, then the
     * literal packet. One-pass packets and trailing signatures are written into the innermost sink
     * around the literal. Clear signatures stream through clearSignStream, and detached signatures
     * go to encodeInMemory.
     */
    private void encodeStream() throws ComponentException {
        boolean needHashAlg = (this.operationMode == OP_ENCODE_AND_SIGN ||
                               this.operationMode == OP_ENCODE_RAW);
        boolean needAlgorithms = (this.operationMode == OP_ENCODE ||
                                  this.operationMode == OP_ENCODE_RAW);

        if (needHashAlg && this.clearSignature) {
            logBasic("Clear signature selected, encryption and compression will be ignored");
            clearSignStream();
        } else if (needHashAlg && this.detachedSignature) {
            encodeInMemory();
        } else {
            ArmorStream armor = new ArmorStream();

            copyHeaders(armor);
            armor.setSplitHeaders(this.splitHeaders);
            // Type 0 is used when armor is requested; otherwise 99 makes the stream pass binary
            // packets through.
            armor.setArmorType(isArmor() ? 0 : 99);
            armor.startWriting(this.outputStream);

            boolean needCompression = (CryptoUtil.parseCompressionAlgorithm(getCompressionAlgorithm()) != 0);

            if (needAlgorithms) {
                byte symmetricAlgorithm = CryptoUtil.parseSymmetricAlgorithm(getDefaultEncryptionAlgorithm());
                if (symmetricAlgorithm == 0) {
                    needAlgorithms = false;
                }
            }

            ByteBuffer tempBuffer = new ByteBuffer();
            SymmetricEncryptedDataPacket encryptedData = new SymmetricEncryptedDataPacket();
            IntegrityProtectedDataPacket modernEncryptedData = new IntegrityProtectedDataPacket();
            DataSink dataSink = null;
            CompressedData compressedData = new CompressedData();

            if (needAlgorithms) {
                tempBuffer.setText("Starting to encrypt, encryption algorithm is ");
                tempBuffer.append(getEncryptionAlgorithm());
                logBasic(tempBuffer.getText());

                if (this.useModernEncryption) {
                    modernEncryptedData.setSink((DataSink) armor);
                    // The session key packets are written straight into the armor, ahead of the
                    // encrypted data packet, so they sit outside the encryption.
                    encryptSessionKey((DataSink) armor, modernEncryptedData);
                    dataSink = modernEncryptedData;
                } else {
                    encryptedData.setSink((DataSink) armor);
                    encryptSessionKey((DataSink) armor, encryptedData);
                    dataSink = encryptedData;
                }
            } else {
                dataSink = armor;
            }

            if (needCompression) {
                tempBuffer.setText("Starting to compress, compression algorithm is ");
                tempBuffer.append(getCompressionAlgorithm());
                logBasic(tempBuffer.getText());

                // Compression goes on top of the encryption sink, so data is compressed before it
                // is encrypted.
                compressedData.setSink(dataSink);
                compressedData.setLevel2(this.compressionLevel);
                compressedData.setCompressionType(CryptoUtil.parseCompressionAlgorithm(getCompressionAlgorithm()));

                logPacket(compressedData);

                dataSink = compressedData;
            }

            DigestBase hash = null;
            Vector signingKeys = this.signingKeys;

            if (needHashAlg) {
                tempBuffer.setText("Starting one pass signature, signing algorithm is ");
                tempBuffer.append(getSignatureHashAlgorithm());
                logBasic(tempBuffer.getText());

                byte hashAlgorithm = CryptoUtil.parseHashAlgorithm(getSignatureHashAlgorithm());

                if (!CryptoUtil.containsByte(AlgorithmDefaults.hashAlgorithms, 7, hashAlgorithm)) {
                    tempBuffer = new ByteBuffer();
                    tempBuffer.setText("Unsupported signing algorithm: ");
                    tempBuffer.append(getSignatureHashAlgorithm());
                    tempBuffer.append(".");
                    throw new ComponentException(126, tempBuffer.getText());
                }
                tempBuffer = new ByteBuffer();

                Vector nestedPackets = new Vector();

                hash = CryptoUtil.createHash(hashAlgorithm);

                // The one-pass packets are written before the literal packet, so a reader knows
                // the hash algorithm before the data arrives.
                addSignatures(hash, signingKeys, nestedPackets, true, false);

                logPackets(nestedPackets);

                KeyUtil.writePackets(nestedPackets, tempBuffer);
                dataSink.write(tempBuffer.getBytes(), tempBuffer.length());
            }

            logBasic("Starting to write PGPLiteralDataPacket");

            ArchiveEntry archive = new ArchiveEntry();

            // An explicit filename takes precedence. Otherwise the name is derived from inputFile
            // and stored in this.filename, where it stays for later runs until a reset.
            if (this.filename.length() > 0) {
                archive.setFileName(this.filename.getText());
            } else {
                if (this.inputFile.length() > 0) {
                    CryptoUtil.appendFileName(this.inputFile.getText(), this.filename);
                    archive.setFileName(this.filename.getText());
                }
            }

            archive.setSink(dataSink);

            logPacket(archive);

            byte[] blockBuffer = new byte[131072];
            int blockSize;
            boolean hasData = false;

            // Reads until -1. A read of 0 just loops again, and reportBytesProcessed ignores
            // counts that are not positive.
            do {
                try {
                    blockSize = this.inputStream.read(blockBuffer, 0, 131072);
                } catch (java.io.IOException e) {
                    throw new ComponentException(115, 
                                                 "An I/O exception has occurred: " +
                                                     ComponentException.messageOf(e));
                }

                if (blockSize > 0) {
                    hasData = true;
                    archive.write(blockBuffer, blockSize);

                    if (needHashAlg) {
                        try {
                            CryptoUtil.updateHash(hash, blockBuffer, blockSize);
                        } catch (CryptException e) {
                            throw new ComponentException(e);
                        }
                    }
                }

                reportBytesProcessed(blockSize);
            } while (blockSize >= 0);

            if (!this.allowEmptyInput && !hasData) {
                throw new ComponentException(141,
                                             CryptoUtil.getArmorErrorMessage(141));
            }

            // finish(false) ends only the literal packet. The trailing signature packets are then
            // written into the same sink, and finish(true) is called once, on whichever sink is
            // outermost.
            archive.finish(false);

            logBasic("Finished writing PGPLiteralDataPacket");

            if (needHashAlg) {
                tempBuffer = new ByteBuffer();
                tempBuffer.setText("Starting signing, signing algorithm is ");
                tempBuffer.append(getSignatureHashAlgorithm());
                logBasic(tempBuffer.getText());

                tempBuffer = new ByteBuffer();

                Vector nestedPackets = new Vector();
                addSignatures(hash, signingKeys, nestedPackets, false, true);
                logPackets(nestedPackets);

                KeyUtil.writePackets(nestedPackets, tempBuffer);
                dataSink.write(tempBuffer.getBytes(), tempBuffer.length());

                logBasic("Finished signing");
            }

            dataSink.finish(true);

            if (needCompression) {
                logBasic("Finished compressing data");
            }

            if (needAlgorithms) {
                logBasic("Finished encrypting data");
            }
        }
    }

    /**
     * Builds the session key packets, which also yields the raw session key in tb, writes those
     * packets to the stream, and starts the chosen data packet's cipher with that key. Nothing
     * happens when the effective cipher name gives 0.
     */
    private void encryptSessionKey(DataSink stream, BufferedCodec encryptedData) {
        byte symmetricAlgorithm = CryptoUtil.parseSymmetricAlgorithm(getEncryptionAlgorithm());
        ByteBuffer tb;

        if (symmetricAlgorithm != 0) {
            if (!CryptoUtil.containsByte(AlgorithmDefaults.symmetricAlgorithms, 8, symmetricAlgorithm)) {
                tb = new ByteBuffer();
                tb.setText("Unsupported symmetric algorithm: ");
                tb.append(getEncryptionAlgorithm());
                tb.append(".");
                throw new ComponentException(125, tb.getText());
            }

            Vector nestedPackets = new Vector();
            tb = new ByteBuffer();
            buildKeyPackets(nestedPackets, tb);

            logPackets(nestedPackets);

            ByteBuffer encryptedKeyData = new ByteBuffer();

            KeyUtil.writePackets(nestedPackets, encryptedKeyData);

            stream.write(encryptedKeyData.getBytes(), encryptedKeyData.length());

            if (this.useModernEncryption)
                ((IntegrityProtectedDataPacket) encryptedData).initEncryption(tb.getBytes(), tb.length(), symmetricAlgorithm);
            else
                ((SymmetricEncryptedDataPacket) encryptedData).initEncryption(tb.getBytes(), tb.length(), symmetricAlgorithm);
        }
    }

    /**
     * Writes a clear-signed armor. The cleartext goes out unchanged while a CRLF-normalized,
     * line-trimmed copy is hashed. After the input ends, signature packets for all secret signing
     * keys are appended to the armor.
     */
    private void clearSignStream() {
        byte signatureAlgorithm = CryptoUtil.parseHashAlgorithm(getSignatureHashAlgorithm());

        if (!CryptoUtil.containsByte(AlgorithmDefaults.hashAlgorithms, 7,
                                  signatureAlgorithm)) {
            ByteBuffer algorithm = new ByteBuffer();
            algorithm.setText("Unsupported signing algorithm: ");
            algorithm.append(getSignatureHashAlgorithm());
            algorithm.append(".");
            throw new ComponentException(126, algorithm.getText());
        }

        ArmorStream armor = new ArmorStream();

        copyHeaders(armor);
        armor.setArmorType(6);
        armor.setHashes(getSignatureHashAlgorithm());

        DigestBase hash = CryptoUtil.createHash(signatureAlgorithm);

        armor.startWriting(this.outputStream);

        logBasic("Starting to write message");

        byte buffer[] = new byte[131072];
        int count;
        boolean hasData = false;
        ByteBuffer lineBuffer = new ByteBuffer();
        ByteBuffer lineBuffer2 = new ByteBuffer();
        ByteBuffer tb = new ByteBuffer();

        do {
            try {
                count = this.inputStream.read(buffer, 0, 131072);
            } catch (java.io.IOException e) {
                throw new ComponentException(115, "An I/O exception has occurred: " + ComponentException.messageOf(e));
            }

            if (count > 0) {
                hasData = true;

                armor.writeBytes(buffer, count, true);

                try {
                    lineBuffer.clear();
                    lineBuffer2.clear();
                    // Each chunk is converted to CRLF and trimmed line by line into lineBuffer.
                    // What is left over is kept in tb for the next chunk and hashed when the input
                    // ends.
                    CryptoUtil.appendCrlfBytes(buffer, count, lineBuffer2);
                    CryptoUtil.appendTrimmedLines(lineBuffer2.getBytes(), lineBuffer2.length(),
                                               false, lineBuffer, tb);
                    CryptoUtil.updateHash(hash, lineBuffer.getBytes(), lineBuffer.length());
                } catch (CryptException e) {
                    throw new ComponentException(e);
                }
            } else {
                ByteBuffer hashBuffer = new ByteBuffer();

                lineBuffer2.clear();
                CryptoUtil.appendCrlfBytes(tb.getBytes(), tb.length(), lineBuffer2);
                CryptoUtil.appendLines(lineBuffer2, hashBuffer);

                if (hashBuffer.length() > 0) {
                    try {
                        CryptoUtil.updateHash(hash, hashBuffer.getBytes(), hashBuffer.length());
                    } catch (CryptException e) {
                        throw new ComponentException(e);
                    }
                }
            }

            reportBytesProcessed(count);
        } while (count >= 0);

        if (!this.allowEmptyInput && !hasData) {
            throw new ComponentException(141,
                                         CryptoUtil.getArmorErrorMessage(141));
        }

        logBasic("Finished writing message");

        ByteBuffer infoBuffer = new ByteBuffer();

        infoBuffer.setText("Starting signing, signing algorithm is ");
        infoBuffer.append(getSignatureHashAlgorithm());
        logBasic(infoBuffer.getText());

        Vector signingKeys = this.signingKeys;
        Vector nestedPackets = new Vector();

        addSignatures(hash, signingKeys, nestedPackets, false, true);

        logBasic("Finished signing");

        infoBuffer = new ByteBuffer();
        KeyUtil.writePackets(nestedPackets, infoBuffer);
        armor.write(infoBuffer.getBytes(), infoBuffer.length());

        armor.finish(true);
    }

    /**
     * Exactly one of the two flags may be set; both off does nothing. Keys without a secret key
     * are skipped, and if none is left, error 120 is raised.
     */
    private void addSignatures(DigestBase hash, Vector signingKeys, Vector packets, boolean addOnePass, boolean addSignature) {
        if (!addOnePass && !addSignature)
            return;

        if (addOnePass && addSignature)
            throw new ComponentException(508, "Should not happen!");

        byte hashAlgorithm = CryptoUtil.parseHashAlgorithm(getSignatureHashAlgorithm());
        int signatureCount = 0;

        for (int i = 0; i < signingKeys.size(); i++) {
            PgpKey signingKey = (PgpKey) signingKeys.get(i);

            if (signingKey.hasSecretKey()) {
                signatureCount++;

                // Each new one-pass packet marks every earlier one as nested, so only the last one
                // added is not nested.
                if (addOnePass) {
                    for (int j = 0; j < packets.size(); j++) {
                        PgpPacket packet = (PgpPacket) packets.get(j);

                        if (packet.getTag() == 4) {
                            ((OnePassSignaturePacket) packet).setNested(true);
                        }
                    }

                    OnePassSignaturePacket opSignature = new OnePassSignaturePacket();

                    signingKey.initOnePassSignature(hashAlgorithm, opSignature);

                    packets.add(opSignature);
                }
                if (addSignature) {
                    SignaturePacket signature = new SignaturePacket();
                    // Each key signs a clone, so one running hash can serve every signing key
                    // without being finalized.
                    DigestBase nestedHash = CryptoUtil.cloneHash(hash);

                    signingKey.setCallback(this);
                    signingKey.sign(nestedHash, hashAlgorithm, signature);
                    packets.add(signature);
                }
            }
        }

        if (signatureCount == 0)
            throw new ComponentException(120, "A signing key was not specified.");
    }

    /**
     * Builds the whole message as a packet list in this order: literal, one-pass signing around
     * it, compression, encryption, armor. Detached mode emits only signature packets over the
     * input. Clear-signed mode has its own writer.
     */
    private void encodeInMemory() throws ComponentException {
        boolean needHashAlg = (this.operationMode == OP_ENCODE_AND_SIGN ||
                               this.operationMode == OP_ENCODE_RAW);

        if (needHashAlg && this.clearSignature) {
            logBasic("Clear signature selected, encryption and compression will be ignored");
            clearSignInMemory();
        } else {
            Vector packets = new Vector();

            if (this.detachedSignature) {
                logBasic("Detached signature selected, encryption and compression will be ignored");

                signPackets(packets);
            } else {
                boolean needCompression = (CryptoUtil.parseCompressionAlgorithm(getCompressionAlgorithm()) != 0);

                boolean needAlgorithms = (this.operationMode == OP_ENCODE ||
                                          this.operationMode == OP_ENCODE_RAW);

                if (needAlgorithms) {
                    byte symmetricAlgorithm = CryptoUtil.parseSymmetricAlgorithm(getDefaultEncryptionAlgorithm());
                    if (symmetricAlgorithm == 0) {
                        needAlgorithms = false;
                    }
                }

                ArchiveEntry archive = new ArchiveEntry();
                ByteBuffer plaintextData = new ByteBuffer();

                logBasic("Starting to build PGPLiteralDataPacket");

                readInput(this.inputStream, plaintextData);

                if (!this.allowEmptyInput && plaintextData.length() <= 0)
                    throw new ComponentException(141,
                                                 CryptoUtil.getArmorErrorMessage(141));

                if (this.filename.length() > 0) {
                    archive.setFileName(this.filename.getText());
                } else {
                    if (this.inputFile.length() > 0) {
                        CryptoUtil.appendFileName(this.inputFile.getText(), this.filename);
                        archive.setFileName(this.filename.getText());
                    }
                }

                archive.setData(plaintextData.getBytes(), plaintextData.length());

                logPacket(archive);

                logBasic("Finished building PGPLiteralDataPacket");

                plaintextData = new ByteBuffer();

                if (needHashAlg) {
                    plaintextData.setText("Starting signing, signing algorithm is ");
                    plaintextData.append(getSignatureHashAlgorithm());
                    logBasic(plaintextData.getText());

                    packets.clear();
                    // signPackets adds the literal entry itself and wraps it in one-pass and
                    // signature packets, which is why the list is emptied first.
                    signPackets(archive, packets);

                    logPackets(packets);

                    logBasic("Finished signing");
                } else {
                    packets.add(archive);
                }

                if (needCompression) {
                    plaintextData.setText("Starting to compress, compression algorithm is ");
                    plaintextData.append(getCompressionAlgorithm());
                    logBasic(plaintextData.getText());

                    CompressedData compressedData = new CompressedData();
                    ByteBuffer nestedData = new ByteBuffer();

                    compressedData.setLevel2(this.compressionLevel);
                    compressedData.setCompressionType(CryptoUtil.parseCompressionAlgorithm(getCompressionAlgorithm()));
                    // The current packet list (literal, possibly signed) is serialized and
                    // compressed into one compressed packet that replaces the list.
                    KeyUtil.writePackets(packets, nestedData);
                    compressedData.compressData(nestedData.getBytes(), nestedData.length());
                    packets.clear();
                    packets.add(compressedData);

                    logPackets(packets);

                    logBasic("Finished compressing data");
                }

                if (needAlgorithms) {
                    plaintextData.setText("Starting to encrypt, encryption algorithm is ");
                    plaintextData.append(getEncryptionAlgorithm());
                    logBasic(plaintextData.getText());

                    buildEncryptedPackets(packets);

                    logPackets(packets);

                    logBasic("Finished encrypting data");
                }
            }

            logBasic("Starting to write output");
            logPackets(packets);

            ByteBuffer tb = new ByteBuffer();
            KeyUtil.writePackets(packets, tb);
            packets.clear();

            if (isArmor()) {
                ArmorStream armor = new ArmorStream();

                copyHeaders(armor);
                armor.setSplitHeaders(this.splitHeaders);
                // Type 5 marks an armored detached signature and 0 a normal message. Without
                // armor, the binary packet bytes are written as they are.
                armor.setArmorType(this.detachedSignature ? 5 : 0);
                armor.setData(tb.getBytes(), tb.length());
                tb.clear();
                armor.writeArmor(tb);
            }

            try {
                this.outputStream.write(tb.getBytes(), 0, tb.length());
            } catch (java.io.IOException e) {
                ByteBuffer exceptionString = new ByteBuffer();
                exceptionString.setText("An I/O exception has occurred: ");
                exceptionString.append(ComponentException.messageOf(e));
                throw new ComponentException(116, exceptionString.getText());
            }

            logBasic("Finished writing output");
        }
    }

    /**
     * Copies the configured headers into the armor, skipping names the armor already has. With
     * duplicate names in messageHeaders, only the first one is copied.
     */
    private void copyHeaders(ArmorStream armor) {
        for (int i = 0; i < this.messageHeaders.size(); i++) {
            Attribute header = (Attribute) this.messageHeaders.get(i);
            String name = header.getName();
            String value = header.getValue();

            if (armor.indexOfHeader(name) < 0) {
                int j = armor.getHeaderCount();

                armor.setHeaderCount(j+1);
                armor.setHeaderName(j, name);
                armor.setHeaderValue(j, value);
            }
        }
    }

    /**
     * Detached signing. hashFunctions and mask run in parallel with signingKeys, holding null and
     * 0 for keys without a secret key, so index i in the final loop refers to the same key.
     */
    private void signPackets(Vector packets) {
        byte signatureAlgorithm = CryptoUtil.parseHashAlgorithm(getSignatureHashAlgorithm());

        if (!CryptoUtil.containsByte(AlgorithmDefaults.hashAlgorithms, 7, signatureAlgorithm)) {
            ByteBuffer errorMessage = new ByteBuffer();
            errorMessage.setText("Unsupported signing algorithm: ");
            errorMessage.append(getSignatureHashAlgorithm());
            errorMessage.append(".");
            throw new ComponentException(126, errorMessage.getText());
        }

        Vector signingKeys = this.signingKeys;
        Vector hashFunctions = new Vector();
        ByteBuffer mask = new ByteBuffer();
        int signatureCount = 0;

        for (int i = 0; i < signingKeys.size(); i++) {
            PgpKey signingKey;

            signingKey = (PgpKey) signingKeys.get(i);
            if (signingKey.hasSecretKey()) {
                DigestBase hash = CryptoUtil.createHash(signatureAlgorithm);

                mask.append((byte) 1);
                hashFunctions.add(hash);

                signatureCount++;
            } else {
                hashFunctions.add(null);

                mask.append((byte) 0);
            }
        }

        if (signatureCount == 0)
            throw new ComponentException(120, "A signing key was not specified.");

        try {
            byte buffer[] = new byte[131072];
            int count;
            boolean hasData = false;

            for (;;) {
                count = this.inputStream.read(buffer);
                if (count <= 0)
                    break;

                hasData = true;

                for (int i = 0; i < hashFunctions.size(); i++) {
                    if (mask.charAt(i) != 0 && hashFunctions.get(i) != null) {
                        CryptoUtil.updateHashRange((DigestBase) hashFunctions.get(i),
                                                buffer, 0, count);
                    }
                }

                reportBytesProcessed(count);
            }
            
            if (!this.allowEmptyInput && !hasData) {
                throw new ComponentException(141,
                                             CryptoUtil.getArmorErrorMessage(141));
            }
        } catch (java.io.IOException e) {
            throw new ComponentException(115, "An I/O exception has occurred: " + ComponentException.messageOf(e));
        } catch (CryptException e) {
            throw new ComponentException(e);
        }

        for (int i = 0; i < signingKeys.size(); i++) {
            PgpKey signingKey = (PgpKey) signingKeys.get(i);
            if (signingKey.hasSecretKey()) {
                SignaturePacket signature = new SignaturePacket();

                signingKey.setCallback(this);
                signingKey.sign((DigestBase) hashFunctions.get(i),
                                signatureAlgorithm, signature);
                packets.add(signature);
            }
        }
    }

    /**
     * Clear-signs in memory. The signature covers a text-format literal of the CRLF-normalized,
     * line-trimmed input, while the armor's cleartext section holds the encoding of the original
     * bytes.
     */
    private void clearSignInMemory() {
        ByteBuffer plaintextData = new ByteBuffer();
        ByteBuffer tempBuffer = new ByteBuffer();
        ByteBuffer tempBuffer2 = new ByteBuffer();
        ArchiveEntry archive = new ArchiveEntry();

        readInput(this.inputStream, plaintextData);

        CryptoUtil.appendCrlfBytes(plaintextData.getBytes(), plaintextData.length(), tempBuffer2);
        CryptoUtil.appendLines(tempBuffer2, tempBuffer);

        if (!this.allowEmptyInput && tempBuffer.length() <= 0)
            throw new ComponentException(141,
                                         CryptoUtil.getArmorErrorMessage(141));

        archive.setData(tempBuffer.getBytes(), tempBuffer.length());
        archive.setFormat(116);

        Vector packets = new Vector();
        Vector signaturePackets = new Vector();

        signPackets(archive, signaturePackets);

        // Only the signature packets are kept for the armor tail. The literal and one-pass packets
        // built by signPackets are dropped.
        for (int i = 0; i < signaturePackets.size(); i++) {
            PgpPacket packet = (PgpPacket) signaturePackets.get(i);

            if (packet.getTag() == 2)
                packets.add(packet);
        }

        ArmorStream armor = new ArmorStream();

        ByteBuffer cleartext = new ByteBuffer();
        ByteBuffer armoredData = new ByteBuffer();

        copyHeaders(armor);
        armor.setArmorType(6);

        CryptoUtil.appendEncoded(cleartext, plaintextData.getBytes(), 0,
                              plaintextData.length());

        armor.setCleartext(cleartext.getText());
        armor.setHashes(getSignatureHashAlgorithm());

        tempBuffer2.clear();
        KeyUtil.writePackets(packets, tempBuffer2);
        armor.setData(tempBuffer2.getBytes(), tempBuffer2.length());

        armor.writeArmor(armoredData);

        try {
            this.outputStream.write(armoredData.getBytes(), 0, armoredData.length());
        } catch (java.io.IOException e) {
            ByteBuffer exceptionString = new ByteBuffer();
            exceptionString.setText("An I/O exception has occurred: ");
            exceptionString.append(ComponentException.messageOf(e));
            throw new ComponentException(e, 116, exceptionString.getText());
        }
    }

    /**
     * Adds the literal entry and, for each key with a secret key, hashes the whole literal body
     * into a fresh hash. The one-pass packet goes right before the literal and the signature right
     * after it, so later keys wrap earlier ones. With keys A and B, the result is [OPA, OPB, L,
     * SB, SA].
     */
    private void signPackets(ArchiveEntry archive, Vector packets) {
        byte signatureAlgorithm = CryptoUtil.parseHashAlgorithm(getSignatureHashAlgorithm());

        if (!CryptoUtil.containsByte(AlgorithmDefaults.hashAlgorithms, 7, signatureAlgorithm)) {
            ByteBuffer errorMessage = new ByteBuffer();
            errorMessage.setText("Unsupported signing algorithm: ");
            errorMessage.append(getSignatureHashAlgorithm());
            errorMessage.append(".");
            throw new ComponentException(126, errorMessage.getText());
        }

        Vector signingKeys = this.signingKeys;
        int signatureCount = 0;

        packets.add(archive);

        for (int i = 0; i < signingKeys.size(); i++) {
            PgpKey signingKey = (PgpKey) signingKeys.get(i);
            if (signingKey.hasSecretKey()) {
                OnePassSignaturePacket opSignature = new OnePassSignaturePacket();

                signingKey.initOnePassSignature(signatureAlgorithm, opSignature);

                DigestBase hash = CryptoUtil.createHash(signatureAlgorithm);

                try {
                    CryptoUtil.updateHash(hash, archive.getData2(),
                                       archive.getDataLength());
                } catch (CryptException e) {
                    throw new ComponentException(e);
                }

                SignaturePacket signature = new SignaturePacket();

                signingKey.setCallback(this);
                signingKey.sign(hash, signatureAlgorithm, signature);

                signatureCount++;

                for (int j = 0; j < packets.size(); j++) {
                    PgpPacket packet = (PgpPacket) packets.get(j);

                    if (packet.getTag() == 4) {
                        ((OnePassSignaturePacket) packet).setNested(true);
                    } else if (packet.getTag() == 11) {
                        packets.insertElementAt(signature, j + 1);
                        // The signature is inserted at j+1 before the one-pass packet goes in at
                        // j, so the literal's index j still holds when the second insert happens.
                        packets.insertElementAt(opSignature, j);
                        break;
                    }
                }
            }
        }

        if (signatureCount == 0) {
            throw new ComponentException(120, "A signing key was not specified.");
        }
    }

    /**
     * Serializes the current packets as plaintext, then replaces the list with the session key
     * packets and one encrypted data packet that holds that plaintext.
     */
    private void buildEncryptedPackets(Vector packets) {
        byte symmetricAlgorithm = CryptoUtil.parseSymmetricAlgorithm(getEncryptionAlgorithm());
        ByteBuffer tb;

        if (symmetricAlgorithm == 0)
            return;

        if (!CryptoUtil.containsByte(AlgorithmDefaults.symmetricAlgorithms, 8, symmetricAlgorithm)) {
            tb = new ByteBuffer();
            tb.setText("Unsupported symmetric algorithm: ");
            tb.append(getEncryptionAlgorithm());
            tb.append(".");
            throw new ComponentException(125, tb.getText());
        }

        ByteBuffer plaintextData = new ByteBuffer();

        KeyUtil.writePackets(packets, plaintextData);
        packets.clear();

        tb = new ByteBuffer();
        buildKeyPackets(packets, tb);

        if (this.useModernEncryption) {
            IntegrityProtectedDataPacket encryptedData = new IntegrityProtectedDataPacket();

            encryptedData.encryptTo(tb.getBytes(), tb.length(), symmetricAlgorithm, plaintextData.getBytes(), plaintextData.length());

            packets.add(encryptedData);
        } else {
            SymmetricEncryptedDataPacket encryptedData = new SymmetricEncryptedDataPacket();

            encryptedData.encryptTo(tb.getBytes(), tb.length(), symmetricAlgorithm, plaintextData.getBytes(), plaintextData.length());

            packets.add(encryptedData);
        }
    }

    /**
     * A passphrase takes precedence: when one is set, a single passphrase packet is built and the
     * recipient keys are ignored. Otherwise the session key length is the cipher's key size in
     * bits divided by 8 (256 gives 32), and that key is encrypted for every key that has public or
     * secret material.
     */
    private void buildKeyPackets(Vector packets, ByteBuffer rawSessionKey) {
        byte symmetricAlgorithm = CryptoUtil.parseSymmetricAlgorithm(getEncryptionAlgorithm());

        if (!CryptoUtil.isNullOrEmpty(getPassphrase())) {
            SymmetricKeyEncryptedSessionKeyPacket symmetricKeyPacket = new SymmetricKeyEncryptedSessionKeyPacket();

            symmetricKeyPacket.setSymmetricAlgorithm(symmetricAlgorithm);
            symmetricKeyPacket.sessionKeyFromPassphrase(getPassphrase(), rawSessionKey);

            packets.add(symmetricKeyPacket);
        } else {
            int symmetricKeyLength = CryptoUtil.getSymmetricKeyBits(symmetricAlgorithm) / 8;
            int encryptionCount = 0;

            rawSessionKey.clear();
            CryptoUtil.appendIntBytes(rawSessionKey, symmetricKeyLength);

            Vector encryptionKeys = this.encryptionKeys;

            for (int i = 0; i < encryptionKeys.size(); i++) {
                PgpKey key = (PgpKey) encryptionKeys.get(i);
                if (key.hasPublicKey() || key.hasSecretKey()) {
                    encryptionCount++;

                    PublicKeySessionPacket modernKeyPacket = new PublicKeySessionPacket();

                    modernKeyPacket.setSymmetricAlgorithm(symmetricAlgorithm);
                    modernKeyPacket.setSessionKey(rawSessionKey.getBytes(), rawSessionKey.length());

                    key.encryptSessionKey(modernKeyPacket);

                    packets.add(modernKeyPacket);
                }
            }
            if (encryptionCount == 0) {
                throw new ComponentException(123, "An encryption key was not specified.");
            }
        }
    }

    /**
     * First looks for a key whose signatures include this exact id. Then, among keys whose id
     * contains "*", it searches by name. Either way, only a match with a public key is returned.
     */
    private PgpKey findVerificationKey(String keyId) {
        PgpKey verificationKey;
        Vector keys = this.verificationKeys;

        for (int i = 0; i < keys.size(); i++) {
            verificationKey = (PgpKey) keys.get(i);
            if (verificationKey.containsSignature(keyId) && verificationKey.getPublicKey() != null)
                return verificationKey;
        }

        ByteBuffer keyIdEx = new ByteBuffer();

        for (int i = 0; i < keys.size(); i++) {
            PgpKey key = (PgpKey) keys.get(i);
            keyIdEx.setText(key.getKeyId());
            if (keyIdEx.contains("*")) {
                verificationKey = key.findKeyByName(keyId);
                if (verificationKey != null && verificationKey.getPublicKey() != null) {
                    return verificationKey;
                }
            }
        }

        return null;
    }

    /**
     * Same two-step search over the signing keys, requiring a secret key. With allKeys false, the
     * "*" search is skipped, which decryptPacket and decryptRange use for their first pass.
     */
    private PgpKey findSigningKey(String keyId, boolean allKeys) {
        PgpKey signingKey;

        Vector keys = this.signingKeys;

        for (int i = 0; i < keys.size(); i++) {
            signingKey = (PgpKey) keys.get(i);
            if (signingKey.containsSignature(keyId) && signingKey.hasSecretKey())
                return signingKey;
        }

        if (!allKeys)
            return null;

        ByteBuffer keyIdEx = new ByteBuffer();

        for (int i = 0; i < keys.size(); i++) {
            PgpKey key = (PgpKey) keys.get(i);
            keyIdEx.setText(key.getKeyId());
            if (keyIdEx.contains("*")) {
                signingKey = key.findKeyByName(keyId);
                if (signingKey != null && signingKey.hasSecretKey()) {
                    return signingKey;
                }
            }
        }

        return null;
    }

    /**
     * Levels build on each other: 1 basic, 2 detailed, 3 debug. A logLevel of 0 or below silences
     * all status events.
     */
    private void logBasic(String message) {
        if (this.logLevel >= 1)
            notifyStatus(message);
    }

    private void logDetailed(String message) {
        if (this.logLevel >= 2)
            notifyStatus(message);
    }

    private void logDebug(String message) {
        if (this.logLevel >= 3)
            notifyStatus(message);
    }

    /**
     * Packet dumps start at level 2. At level 3, writePacketList is asked for the fuller form, and
     * logPacket likewise switches from describe() to toString().
     */
    private void logPackets(Vector packets) {
        if (this.logLevel >= 2) {
            ByteBuffer packetsString = new ByteBuffer();

            PgpPacket.writePacketList(packetsString, packets, this.logLevel >= 3);
            notifyStatus(packetsString.getText());
        }
    }

    private void logPacket(PgpPacket packet) {
        if (this.logLevel >= 2)
            notifyStatus(this.logLevel >= 3 ? packet.toString() :
                                              packet.describe());
    }

    // ProcessorCallback:

    @Override
    public void onKeyPassphrase(String signingUserId, String keyId, String[] password) {
        reportKeyPassphrase(signingUserId, keyId, password);
    }

    /**
     * Called by the progress input stream. It fires a progress event with direction 1 so the
     * listener can fill inputMessage, then moves that content into the supplied buffer and clears
     * inputMessage.
     */
    @Override
    public void provideInput(ByteBuffer input) {
        if (!this.progressReadFired) {
            if (!this.readFromProgressEvent)
                throw new ComponentException(508, "ReadFromProgressEvent is false, should not happen");

            boolean eventFired[] = new boolean[1];

            eventFired[0] = this.progressReadFired;

            int percent = computePercent(0);
            raiseProgress(this.bytesProcessed, percent, 1, eventFired);

            input.copyFrom(this.inputMessage);

            this.inputMessage.clear();
        }
    }

    /**
     * Buffers each chunk in outputMessage and fires a progress event with direction 2 once the
     * threshold is reached. An empty chunk forces an event. Listeners must read outputMessage
     * during the event, because it is cleared right after.
     */
    @Override
    public void acceptOutput(ByteBuffer output) {
        if (!this.writeToProgressEvent)
            throw new ComponentException(508, "WriteToProgressEvent is false, should not happen");

        boolean eventFired[] = new boolean[1];

        this.outputMessage.append(output.getBytes(), output.length());
        eventFired[0] = output.length() > 0 ? false : true;

        int percent = computePercent(0);
        // The increment added to the accumulator is the whole buffered length, not just this
        // chunk. With threshold 1000 and two chunks of 400, the second call adds 800, the total is
        // 1200, and the event fires.
        boolean fired = maybeRaiseProgress(this.outputMessage.length(), this.bytesProcessed, percent, 2, eventFired);

        if (fired) {
            this.outputMessage.clear();
        }
    }

    /**
     * Appends the stream's contents to the buffer until a read returns 0 or -1. An I/O failure
     * becomes error 115.
     */
    private static void readInput(java.io.InputStream stream, ByteBuffer messageBuffer) throws ComponentException {
        byte buffer[] = new byte[131072];
        int count;

        for (;;) {
            try {
                count = stream.read(buffer);
                if (count <= 0)
                    break;
            } catch (java.io.IOException e) {
                throw new ComponentException(115, "An I/O exception has occurred: " + ComponentException.messageOf(e));
            }

            messageBuffer.append(buffer, count);
        }
    }


    /**
     * Logs the untrimmed key id, then passes the trimmed id to the listener as
     * notifyKeyPassphrase's second argument.
     */
    public void reportKeyPassphrase(String signingUserId, String keyId, String[] password) {
        ByteBuffer messageBuffer = new ByteBuffer();
        ByteBuffer tb = new ByteBuffer();

        tb.setText("Trying passphrase for key(");
        tb.append(signingUserId);
        tb.append(", id=");
        tb.append(keyId);
        tb.append(")");
        logDetailed(tb.getText());

        messageBuffer.setText(keyId);
        CryptoUtil.trimBuffer(messageBuffer);

        notifyKeyPassphrase(signingUserId, messageBuffer.getText(), password);
    }

    public void reportRecipientInfo(String keyId, String algorithm) {
        ByteBuffer messageBuffer = new ByteBuffer();
        ByteBuffer tb = new ByteBuffer();

        tb.setText("Found recipient info. Key id is \"");
        tb.append(keyId);
        tb.append("\", public key algorithm is \"");
        tb.append(algorithm);
        tb.append("\"");
        logDetailed(tb.getText());

        messageBuffer.setText(keyId);
        CryptoUtil.trimBuffer(messageBuffer);

        notifyRecipientInfo(messageBuffer.getText(), algorithm);
    }

    public void reportSignatureInfo(String keyId, String hashAlgorithm, String keyAlgorithm) {
        ByteBuffer messageBuffer = new ByteBuffer();
        ByteBuffer tb = new ByteBuffer();

        tb.setText("Found signature info. Key id is \"");
        tb.append(keyId);
        tb.append("\", signing algorithm is \"");
        tb.append(hashAlgorithm);
        tb.append("\", public key algorithm is \"");
        tb.append(keyAlgorithm);
        tb.append("\"");
        logDetailed(tb.getText());

        messageBuffer.setText(keyId);
        CryptoUtil.trimBuffer(messageBuffer);

        notifySignatureInfo(messageBuffer.getText(), hashAlgorithm, keyAlgorithm);
    }

    public void reportVerificationStatus(String keyId, int verificationStatus) {
        ByteBuffer messageBuffer = new ByteBuffer();
        ByteBuffer tb = new ByteBuffer();

        tb.setText("The signature of key(id=");
        tb.append(keyId);
        tb.append(") ");

        switch (verificationStatus) {
            case VERIFY_PASSED:
                tb.append("verification succeeded");
                break;
            case VERIFY_FAILED:
                tb.append("verification failed");
                break;
            case VERIFY_KEY_NOT_FOUND:
                tb.append("required key could not be found");
                break;
        }

        logDetailed(tb.getText());

        messageBuffer.setText(keyId);
        CryptoUtil.trimBuffer(messageBuffer);

        notifyVerificationStatus(messageBuffer.getText(), verificationStatus);
    }


    /**
     * Errors are logged at basic level and then also sent to the listener's error event.
     */
    public void reportError(int errorCode, String description) {
        ByteBuffer tb = new ByteBuffer();

        tb.setText("Error[");
        tb.append(errorCode);
        tb.append("]: ");
        tb.append(description);

        logBasic(tb.getText());

        fireError(errorCode, description);
    }

    /**
     * Fires when the accumulated bytes reach the threshold, when the percentage reaches 100, or
     * when the caller forces it through eventFired[0]. The accumulator goes back to zero each time
     * an event fires.
     */
    private boolean maybeRaiseProgress(long processedIncrement, long totalProcessed,
                                  int percent, int direction, boolean[] eventFired) {
        boolean fired = false;

        this.progressAccumulator += processedIncrement;

        if (this.progressAccumulator >= this.progressEventThreshold ||
            percent >= 100 || eventFired[0]) {
            raiseProgress(totalProcessed, percent, direction, eventFired);
            this.progressAccumulator = 0;
            fired = true;
        }

        return fired;
    }

    /**
     * Only positive increments count. computePercent advances bytesProcessed before the threshold
     * check, and the event uses direction 0.
     */
    @Override
    public void reportBytesProcessed(long increment) {
        if (increment > 0) {
            boolean fired[] = { false };
            int percent = computePercent(increment);

            maybeRaiseProgress(increment, this.bytesProcessed, percent, 0, fired);
        }
    }

    @Override
    public void fireError(int errorCode, String description) {
        if (this.eventListener != null) {
            this.eventListener.fireError(errorCode, description);
        }
    }

    public void notifyKeyPassphrase(String keyId, String bitLength, String[] password) {
        if (this.eventListener != null) {
            this.eventListener.fireKeyPassphrase(keyId, bitLength, password);
        }
    }

    public void notifyRecipientInfo(String keyId, String algorithm) {
        if (this.eventListener != null) {
            this.eventListener.fireRecipientInfo(keyId, algorithm);
        }
    }

    public void notifySignatureInfo(String keyId, String hashAlgorithm, String keyAlgorithm) {
        if (this.eventListener != null) {
            this.eventListener.fireSignatureInfo(keyId, hashAlgorithm, keyAlgorithm);
        }
    }

    public void notifyVerificationStatus(String keyId, int verificationStatus) {
        if (this.eventListener != null) {
            this.eventListener.fireVerificationStatus(keyId, verificationStatus);
        }
    }

    public void notifyStatus(String status) {
        if (this.eventListener != null) {
            this.eventListener.fireStatus(status);
        }
    }

    public void raiseProgress(long processed, int percent, int direction, boolean[] cancel) {
        if (this.eventListener != null) {
            this.eventListener.fireProgress(processed, percent, direction, cancel);
        }
    }

    /**
     * Adds the increment and turns the total into a percentage of inputLength, capped at 100. For
     * example, 250 of 1000 bytes gives 25. Calling it with 0 reads the current percentage without
     * advancing, and an unknown length gives -1.
     */
    private int computePercent(long increment) {
        int percent = -1;

        this.bytesProcessed += increment;

        if (this.inputLength > 0) {
            percent = (int) ((this.bytesProcessed * 100) / this.inputLength);
            if (percent > 100)
                percent = 100;
        }

        return percent;
    }

    // Data types:

    private static final int DATA_TYPE_UNKNOWN = 0;
    private static final int DATA_TYPE_ENCRYPTED = 1;
    private static final int DATA_TYPE_SIGNED = 2;
    private static final int DATA_TYPE_RAW = 4;
    private static final int DATA_TYPE_COMPRESSED = 3;

    // Verify status codes:

    private static final int VERIFY_PASSED = 0;
    private static final int VERIFY_FAILED = 1;
    private static final int VERIFY_KEY_NOT_FOUND = 2;
}
