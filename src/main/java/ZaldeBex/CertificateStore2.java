/*
 * Loads keys and certificates from one byte blob whose encoding is chosen by an integer store
 * type: PEM blocks, SSH2 public key lines, PuTTY PPK text, XML key values, or a raw DER
 * certificate. storePassphrase records the password and type, then parseStore fills certEntries
 * and the single key holder; the lookup methods only read that state afterwards. Each parse
 * appends to certEntries without clearing it, while every key block overwrites key. findEntry
 * saves the bytes it builds in certificateBytes, and getCertificate parses them, so getCertificate
 * only sees what the last successful findEntry stored. Every write operation throws code 702.
 */
package ZaldeBex;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Vector;

public class CertificateStore2 extends ConfigurableBase implements KeyStoreProvider {
    /**
     * The one parsed key; a later key block in the same or a later parse replaces it. Its
     * getKeyBits value is read as 1 for RSA and 2 for DSA throughout this class.
     */
    protected KeyHolder key = null;
    protected String defaultSubject = "";
    protected String password = "";
    /**
     * CertEntry objects in load order. parseStore appends to this list, nothing here removes from
     * it, and both chain walking and subject lookup scan it front to back.
     */
    protected Vector certEntries = new Vector();
    protected String subjectName = "";
    protected int storeType = 0;
    /**
     * Set by findEntry to the bytes its CertSource builds; getCertificate parses this value.
     */
    protected byte[] certificateBytes = EMPTY_BYTES;
    protected byte[] emptyData = EMPTY_BYTES;
    /**
     * Holds either the whole armored PUBLIC block text or raw SSH public key bytes. When
     * non-empty, findEntry reports this key instead of any certificate.
     */
    protected byte[] publicKeyBytes = EMPTY_BYTES;
    /**
     * For the store types whose text goes through CertKeyUtil.readFileBytes, this keeps that
     * original text; close clears it.
     */
    protected String armoredText = null;

    protected CertificateStore2() { super(new Object()); }

    @Override
    public void storePassphrase(int ks, byte[] store, String storePassword) {
        password = storePassword;
        storeType = ks;
        parseStore(ks, store);
    }

    @Override
    public void close() {
        armoredText = null;
    }

    /**
     * Fills certEntries and key from one store. On failure it throws ComponentException 271, but
     * anything already appended before the failure stays in certEntries.
     */
    private void parseStore(int ks, byte[] store) {
        String storeText = StringCodec.newStringDefault(store);
        // For types 6, 8, 13, 14 and 16 the store text is handed to CertKeyUtil.readFileBytes and
        // the returned bytes replace the input; all other types parse the given bytes directly.
        if (ks == 6 || ks == 8 || ks == 13 || ks == 14 || ks == 16) {
            armoredText = storeText;
            store = CertKeyUtil.readFileBytes(storeText);
            storeText = StringCodec.newStringDefault(store);
        }
        // Empty text after that step parses nothing and raises no error.
        if (!StringCodec.isNullOrEmpty(storeText)) {
            // The count before parsing lets the final step tell whether this call added a
            // certificate, even when earlier calls had already loaded some.
            int existingCerts = certEntries.size();
            // Group 0 is the whole block, 3 the tag, 5 the label, 7 the header word, 8 the header
            // lines and 9 the body; these are the groups the branches below read.
            ArmorReader m = CertKeyUtil.PEM_PATTERN.match(storeText);
            if (m.hasMatch()) {
                do {
                    String keyText = m.group(0);
                    String pemTag = m.group(3);
                    String pemLabel = m.group(5);
                    String pemHeader = m.group(7);
                    String headerBlock = m.group(8);
                    String base64Body = m.group(9);
                    // A block with no tag is rejected for types 6 to 9. For types 10 and 13 its
                    // label becomes "SSH2 " plus the header word. For every type, the header word
                    // is then forced to PRIVATE when a password is set and PUBLIC otherwise.
                    if (pemTag == null || pemTag.length() == 0) {
                        switch (ks) {
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                                throw new ComponentException(271, "Cannot open certificate store: public key encoding method is unknown.");
                            case 10:
                            case 13:
                                pemLabel = "SSH2 " + pemHeader;
                                break;
                        }
                        if (password != null && password.length() > 0) {
                            pemHeader = "PRIVATE";
                        } else {
                            pemHeader = "PUBLIC";
                        }
                    }
                    // A CERTIFICATE tag (any case) is decoded as a certificate, and its subject DN
                    // is cached on the entry for later lookups.
                    if (pemTag != null && pemTag.equalsIgnoreCase("CERTIFICATE")) {
                        CertEntry entry = new CertEntry();
                        entry.certificate = certificateFromBytes(
                                CertKeyUtil.ensureSignBit(StringCodec.stringToBytesDefault(base64Body)));
                        entry.subjectDn = getSubjectDn(entry.certificate);
                        certEntries.add(entry);
                    } else {
                        // The whole armored block, not just the body, is kept; findEntry later
                        // detects the armor and strips it before fingerprinting.
                        if (StringCodec.equalsIgnoreCaseStr(pemHeader, "PUBLIC")) {
                            publicKeyBytes = StringCodec.stringToBytesDefault(keyText);
                        }
                        // Every non-certificate block passes the header word as the key kind and
                        // the label as the full type. For example, label "RSA PRIVATE" with word
                        // PRIVATE takes the legacy private-key path in keyFromBytes.
                        key = keyFromText(base64Body, password, headerBlock, pemHeader, pemLabel, defaultSubject);
                    }
                } while (m.nextMatch());
            } else if (ks != 8 && ks != 9) {
                // For SSH types, group 2 of an SSH key line supplies the key bytes; without a
                // match the whole store is taken as the key bytes and decoded as an SSH2 PUBLIC
                // record.
                if (ks == 13 || ks == 10) {
                    m = CertKeyUtil.SSH_KEY_PATTERN.match(storeText);
                    byte[] pubBytes = m.hasMatch() ? StringCodec.stringToBytesDefault(m.group(2)) : store;
                    publicKeyBytes = pubBytes;
                    key = keyFromBytes(pubBytes, "", "", "PUBLIC", "SSH2 PUBLIC", defaultSubject);
                } else if (ks == 14 || ks == 15) {
                    m = CertKeyUtil.PUTTY_KEY_PATTERN.match(storeText);
                    if (!m.hasMatch()) {
                        throw new ComponentException(271, "Cannot open certificate store: PPK encoding method is unknown.");
                    }
                    key = keyFromSshPublic(m, password, defaultSubject);
                } else if (ks == 16 || ks == 17) {
                    // XML is parsed only if the text names at least one of the three key or
                    // certificate elements. Certificates go straight into certEntries, keys into a
                    // side list, and the first key found becomes the store key.
                    if (storeText.indexOf("DSAKeyValue") >= 0 || storeText.indexOf("RSAKeyValue") >= 0 || storeText.indexOf("X509Data") >= 0) {
                        XmlParser parser = new XmlParser(null, new Object());
                        parser.setBuildDom(true);
                        parser.parse(storeText);
                        Vector xmlKeys = new Vector();
                        collectXmlKeys(parser.currentNode, defaultSubject, certEntries, xmlKeys);
                        // The error is raised only when the walk found neither a certificate nor a
                        // key, so XML holding only certificates still loads.
                        if (certEntries.size() <= 0 && xmlKeys.size() <= 0) {
                            throw new ComponentException(271, "Cannot open certificate store: XML encoding method is unknown.");
                        }
                        if (xmlKeys.size() > 0) {
                            key = (KeyHolder) xmlKeys.get(0);
                        }
                    } else {
                        throw new ComponentException(271, "Cannot open certificate store: XML encoding method is unknown.");
                    }
                } else {
                    // Any other store type whose text holds no PEM block cannot be read.
                    throw new ComponentException(271, "Cannot open certificate store: could not read store data.");
                }
            } else {
                // Raw DER path for types 8 and 9. A decode failure is rewrapped so the caller sees
                // "Invalid certificate" with the original exception as its cause.
                try {
                    CertEntry entry = new CertEntry();
                    entry.certificate = certificateFromBytes(
                            CertKeyUtil.ensureSignBit(store));
                    entry.subjectDn = getSubjectDn(entry.certificate);
                    certEntries.add(entry);
                } catch (ComponentException e) {
                    throw new ComponentException(e, 271, "Invalid certificate.");
                }
            }

            // a private key without any certificate gets a generated self-signed certificate
            if (certEntries.size() == existingCerts && key != null && key.getPrivateKey() != null) {
                // The comparison uses existingCerts, so a certificate loaded by an earlier call
                // does not stop a certificate being generated for this call's private key.
                CertEntry entry = new CertEntry();
                entry.certificate = certificateFromKey(key);
                StringCodec.encodeBase64ToString(getRawCertBytes(entry.certificate));
                entry.subjectDn = getSubjectDn(entry.certificate);
                // The flag reaches callers through CertSource.setGenerated in findEntry.
                entry.generated = true;
                certEntries.add(entry);
            }
        }
    }

    /**
     * Picks DSA parameters when getKeyBits is 2 and RSA parameters otherwise, then builds a
     * certificate from the key pair with a random "CN=pem_key_" subject and SHA1 as the named
     * digest. A CryptException from building is rewrapped as a ComponentException.
     */
    private static ExtendedCertOrCertificate certificateFromKey(KeyHolder k) {
        ExtendedCertOrCertificate cert2 = new ExtendedCertOrCertificate();
        Object keys = k.getKeyBits() == 2
                ? CertKeyUtil.buildDsaKeyParams((DSAPrivateKey) k.getPrivateKey(), (DSAPublicKey) k.getPublicKey())
                : CertKeyUtil.buildRsaKeyParams((RSAPrivateKey) k.getPrivateKey(), (RSAPublicKey) k.getPublicKey());

        try {
            cert2.sequenceChoice = CertKeyUtil.buildCertificate(keys,
                    "CN=pem_key_" + StringCodec.randomUuid(),
                    1,
                    365,
                    null,
                    null,
                    "SHA1");
        } catch (CryptException e) {
            throw new ComponentException(e);
        }

        return cert2;
    }

    /**
     * Decoding errors are not caught here; callers either let them propagate or rewrap them.
     */
    private static ExtendedCertOrCertificate certificateFromBytes(byte[] certBytes) {
        ExtendedCertOrCertificate cert2 = new ExtendedCertOrCertificate();
        cert2.decode(certBytes);
        return cert2;
    }

    /**
     * Walks the DOM depth-first. An X509Data, RSAKeyValue or DSAKeyValue node is consumed whole
     * and its subtree is not searched again; any other node just recurses into its children.
     * Certificates go to certEntries2 and keys to keysOut in document order.
     */
    private static void collectXmlKeys(XmlNode node, String defaultSubject2, Vector certEntries2, Vector keysOut) {
        if (node != null) {
            int i;
            XmlNode dataNode;
            if (node.isNamed("X509Data")) {
                // Only the child found by findChild is decoded, so one certificate is taken per
                // X509Data element.
                dataNode = node.findChild("X509Certificate");
                if (dataNode != null) {
                    CertEntry entry = new CertEntry();
                    entry.certificate = certificateFromBytes(StringCodec.encodeBase64FromString(dataNode.getText()));
                    entry.subjectDn = getSubjectDn(entry.certificate);
                    certEntries2.add(entry);
                }
            } else if (node.isNamed("RSAKeyValue")) {
                // Children are matched by name, and unknown children are skipped. A key entry is
                // added even when some or all fields are absent, which leaves those fields unset.
                RsaKeyData rsa = new RsaKeyData();
                for (i = 0; i < node.getChildCount(); i++) {
                    dataNode = node.getChild(i);
                    if (dataNode.isNamed("Modulus")) {
                        rsa.modulus = StringCodec.encodeBase64FromString(dataNode.getText());
                    } else if (dataNode.isNamed("Exponent")) {
                        rsa.exponent = StringCodec.encodeBase64FromString(dataNode.getText());
                    } else if (dataNode.isNamed("D")) {
                        rsa.privateExponent = StringCodec.encodeBase64FromString(dataNode.getText());
                    } else if (dataNode.isNamed("P")) {
                        rsa.prime1 = StringCodec.encodeBase64FromString(dataNode.getText());
                    } else if (dataNode.isNamed("Q")) {
                        rsa.prime2 = StringCodec.encodeBase64FromString(dataNode.getText());
                    } else if (dataNode.isNamed("InverseQ")) {
                        rsa.crtCoefficient = StringCodec.encodeBase64FromString(dataNode.getText());
                    }
                }
                keysOut.add(new RsaKeyEntry(rsa, defaultSubject2));
            } else if (node.isNamed("DSAKeyValue")) {
                // Same scheme as RSA: P, Q, G, Y and X fill the matching fields, other children
                // are ignored, and an entry is added regardless.
                DsaKeyData dsa = new DsaKeyData();
                for (i = 0; i < node.getChildCount(); i++) {
                    dataNode = node.getChild(i);
                    if (dataNode.isNamed("P")) {
                        dsa.p = StringCodec.encodeBase64FromString(dataNode.getText());
                    } else if (dataNode.isNamed("Q")) {
                        dsa.q = StringCodec.encodeBase64FromString(dataNode.getText());
                    } else if (dataNode.isNamed("G")) {
                        dsa.g = StringCodec.encodeBase64FromString(dataNode.getText());
                    } else if (dataNode.isNamed("Y")) {
                        dsa.y = StringCodec.encodeBase64FromString(dataNode.getText());
                    } else if (dataNode.isNamed("X")) {
                        dsa.x = StringCodec.encodeBase64FromString(dataNode.getText());
                    }
                }
                keysOut.add(new DsaKeyEntry(dsa, defaultSubject2));
            } else {
                for (i = 0; i < node.getChildCount(); i++) {
                    collectXmlKeys(node.getChild(i), defaultSubject2, certEntries2, keysOut);
                }
            }
        }
    }

    /**
     * Groups 3, 6 and 8 of the PPK match are the algorithm text, public blob and private blob. The
     * private blob is decrypted first, so a wrong password fails before the public blob is read.
     */
    private static KeyHolder keyFromSshPublic(ArmorReader m, String password2, String defaultSubject2) {
        String palg = m.group(3);
        String pubBlob = m.group(6);
        String privBlob = m.group(8);
        byte[] priv = CertKeyUtil.decryptPuttyKey(
                CertKeyUtil.ensureSignBit(StringCodec.stringToBytesDefault(privBlob)),
                password2,
                palg);
        PacketBuffer privReader = new PacketBuffer(priv);
        byte[] pub = CertKeyUtil.ensureSignBit(StringCodec.stringToBytesDefault(pubBlob));
        PacketBuffer pubReader = new PacketBuffer(pub);
        String algorithm;
        try {
            // The first SSH string in the public blob names the algorithm. Both readers then go to
            // the key constructor, with the public reader positioned just after that name.
            algorithm = pubReader.readString();
        } catch (ComponentException e) {
            throw new ComponentException(e, 271, "Cannot open certificate store: unknown key structure. Please verify that the PEM data is correctly encoded.");
        }

        KeyHolder result;
        // Only ssh-rsa and ssh-dss, in any case, are accepted; any other name throws.
        if (algorithm.equalsIgnoreCase("ssh-rsa")) {
            result = new SshRsaPrivateKey(pubReader, privReader, defaultSubject2);
        } else {
            if (!algorithm.equalsIgnoreCase("ssh-dss")) {
                throw new ComponentException(271, "Cannot open certificate store: unrecognized SSH public key algorithm.");
            }
            result = new SshDsaPrivateKey(pubReader, privReader, defaultSubject2);
        }

        return result;
    }

    /**
     * Turns the PEM body text into bytes and delegates, so both entry points share one dispatcher.
     */
    private static KeyHolder keyFromText(String text3, String password2, String headers, String pemType, String fullType, String defaultSubject2) {
        byte[] decoded = StringCodec.stringToBytesDefault(text3);
        return keyFromBytes(decoded, password2, headers, pemType, fullType, defaultSubject2);
    }

    /**
     * Chooses a decoder from fullType (the PEM label or an SSH marker), with pemType only deciding
     * whether the private branch applies. A label that matches no branch leaves kr null, which
     * becomes the unknown-format error at the end.
     */
    private static KeyHolder keyFromBytes(byte[] bytes, String password2, String headers, String pemType, String fullType, String defaultSubject2) {
        Object kr = null;
        String algo = null;
        byte[] iv = null;
        boolean isPrivate = pemType != null && pemType.equalsIgnoreCase("PRIVATE");
        // Header lines are scanned only for DEK-Info, whose value is split at commas: the first
        // token is the cipher name and the second, passed through transcodeBytes, is the IV. Other
        // headers are ignored.
        if (headers != null && headers.length() > 0) {
            ArmorReader m = CertKeyUtil.HEADER_PATTERN.match(headers);
            if (m.hasMatch()) {
                do {
                    String k = m.group(1);
                    String v = m.group(2);
                    if (v != null && v.length() > 0) {
                        v = v.trim();
                        if (k.equalsIgnoreCase("DEK-Info")) {
                            String[] ats = StringCodec.splitTokensTrim(v, ",", true);
                            algo = ats[0];
                            iv = StringCodec.transcodeBytes(8, StringCodec.stringToBytesDefault(ats[1]));
                        }
                    }
                } while (m.nextMatch());
            }
        }

        byte[] decoded = CertKeyUtil.ensureSignBit(bytes);
        // The record must begin with the fixed magic integer. The following integer is skipped,
        // then the key type, cipher name and encrypted blob are read, and the blob is decrypted
        // with the password.
        if (fullType.equalsIgnoreCase("SSH2 ENCRYPTED PRIVATE")) {
            PacketBuffer sshRecord = new PacketBuffer(decoded);
            int packetMagic = sshRecord.readInt();
            if (packetMagic != 1064303083) {
                String error = "Cannot open certificate store: invalid header in \"" + fullType + "\" data.";
                throw new ComponentException(271, error);
            }

            sshRecord.readInt();
            String keyType = sshRecord.readString();
            String keyCipher = sshRecord.readString();
            byte[] keyBlob = sshRecord.readByteString();
            decoded = CertKeyUtil.decryptPrivateKey(keyBlob, password2, keyCipher, null, true);
            // The key type is lowercased and matched by prefix, so a key type matching neither
            // prefix leaves kr null.
            keyType = keyType.toLowerCase();
            if (keyType.startsWith("if-modn{sign{rsa")) {
                kr = new RsaPrivateKeyEntry(decoded, defaultSubject2);
            } else if (keyType.startsWith("dl-modp{sign{dsa")) {
                kr = new EncryptedDsaKey(decoded, defaultSubject2);
            }
        } else if (fullType.equalsIgnoreCase("SSH2 PUBLIC")) {
            PacketBuffer sshRecord = new PacketBuffer(decoded);
            String keyType;
            try {
                keyType = sshRecord.readString();
            } catch (ComponentException e) {
                throw new ComponentException(e, 271, "Cannot open certificate store: unknown key structure. Please verify that the PEM data is correctly encoded.");
            }

            if (keyType.equalsIgnoreCase("ssh-rsa")) {
                kr = new SshRsaPublicKey(sshRecord, defaultSubject2);
            } else {
                if (!keyType.equalsIgnoreCase("ssh-dss")) {
                    throw new ComponentException(271, "Cannot open certificate store: unrecognized SSH public key algorithm.");
                }
                kr = new PrivateKeyDecoder(sshRecord, defaultSubject2);
            }
        } else if (isPrivate) {
            // A DEK-Info header, or any label other than plain PRIVATE or ENCRYPTED PRIVATE (for
            // example "RSA PRIVATE"), takes the legacy route. There only RSA PRIVATE and DSA
            // PRIVATE produce a key, so a label like "EC PRIVATE" ends in the unknown-format
            // error.
            if (algo != null || iv != null || !fullType.equalsIgnoreCase("ENCRYPTED PRIVATE") && !fullType.equalsIgnoreCase("PRIVATE")) {
                decoded = CertKeyUtil.decryptPrivateKey(decoded, password2, algo, iv, false);
                if (fullType.equalsIgnoreCase("RSA PRIVATE")) {
                    kr = new RsaPrivateKeyHolder(decoded, defaultSubject2);
                } else if (fullType.equalsIgnoreCase("DSA PRIVATE")) {
                    kr = new DsaSecretKey(decoded, defaultSubject2);
                }
            } else {
                // Plain PRIVATE is treated as unencrypted PKCS#8 and ENCRYPTED PRIVATE as
                // encrypted PKCS#8; isPkcs is false, so the bytes go in as they are.
                boolean encrypted = fullType.equalsIgnoreCase("ENCRYPTED PRIVATE");
                kr = decodePkcs8Key(decoded, false, encrypted, password2, defaultSubject2);
            }
        } else if (fullType.equalsIgnoreCase("RSA PUBLIC")) {
            // Public labels construct key holders directly from the decoded bytes. Plain PUBLIC
            // first reads the algorithm OID to choose between them.
            kr = new RsaPrivateKey(decoded, defaultSubject2);
        } else if (fullType.equalsIgnoreCase("DSA PUBLIC")) {
            kr = new DsaPrivateKey(decoded, defaultSubject2);
        } else if (fullType.equalsIgnoreCase("PUBLIC")) {
            kr = decodePublicKey(decoded, defaultSubject2);
        }

        if (kr == null) {
            throw new ComponentException(271, "Cannot open certificate store: the private key format is unknown.");
        } else {
            return (KeyHolder) kr;
        }
    }

    /**
     * Decodes PKCS#8, decrypting it first when isEncrypted is set. ComponentExceptions keep their
     * own message, and any other exception becomes a 271 "Failed to decode PKCS8 private key"
     * error.
     */
    private static KeyHolder decodePkcs8Key(byte[] keyBytes, boolean isPkcs, boolean isEncrypted, String password2, String defaultSubject2) {
        Object kr = null;

        try {
            byte[] data = keyBytes;
            if (isPkcs) {
                data = CertKeyUtil.ensureSignBit(keyBytes);
            }

            if (isEncrypted) {
                DerStream seq = new DerStream(data);
                // In the encrypted form, element 0 holds the algorithm identifier, whose OID sits
                // at index 0 and whose parameters at index 1, while the encrypted octets sit at
                // index 1.
                byte[] keyBinary = seq.readAt(0).readBytesAt(1);
                String prfType = seq.readAt(0).readAt(0).readOid();
                String algoType = seq.readAt(0).readAt(0).readAt(1).readAt(0).readOid();
                // Inside the parameters, the first entry is the key-derivation identifier with the
                // salt and iteration count; the second is the cipher OID with its IV.
                DerStream seqTemp = seq.readAt(0).readAt(0).readAt(1).readAt(0).readAt(1);
                byte[] salt = seqTemp.readBytes();
                int iterations = seqTemp.readInteger();
                seqTemp = seq.readAt(0).readAt(0).readAt(1).readAt(1);
                String algoOid = seqTemp.readOid();
                byte[] blockIv = seqTemp.readBytes();
                // The outer OID (held in prfType) must be PBES2 and the inner one (held in
                // algoType) PBKDF2, matching the message text despite the variable names.
                if (!algoType.equals("1.2.840.113549.1.5.12") || !prfType.equals("1.2.840.113549.1.5.13")) {
                    throw new ComponentException(271, "Failed to decode PKCS8 private key: we only support pkcs5PBKDF2 & pkcs5PBES2.");
                }

                // Only the DES-EDE3-CBC cipher OID is accepted, and it is decrypted with HMAC-SHA1
                // key derivation using the salt, iteration count and IV read above.
                if (!algoOid.equals("1.2.840.113549.3.7")) {
                    throw new ComponentException(271, "Failed to decode PKCS8 private key: we only support DES-EDE3-CBC encryption schema.");
                }

                data = CertKeyUtil.decryptPrivateKeyWithIv(keyBinary, password2, "DES-EDE3-CBC", salt, false, "hmacsha1", iterations, blockIv);
            }

            DerStream seq = new DerStream(data);
            seq.truncateToElement();
            // A PKCS#8 PrivateKeyInfo puts its version at index 0, so the algorithm identifier is
            // at index 1. Only the rsaEncryption and DSA OIDs are accepted; any other is named in
            // the error.
            String keyAlgoOid = seq.readAt(1).readOid();
            if (keyAlgoOid.equals("1.2.840.113549.1.1.1")) {
                kr = new RsaPrivateKeyHolder(data, defaultSubject2);
            } else {
                if (!keyAlgoOid.equals("1.2.840.10040.4.1")) {
                    String error = "Cannot open certificate store: unknown algorithm OID: " + keyAlgoOid;
                    throw new ComponentException(271, error);
                }

                kr = new DsaSecretKey(data, defaultSubject2);
            }
        } catch (ComponentException e) {
            throw e;
        } catch (Exception e) {
            throw new ComponentException(271, "Failed to decode PKCS8 private key: " + ComponentException.messageOf(e));
        }

        return (KeyHolder) kr;
    }

    /**
     * Reads a SubjectPublicKeyInfo, whose algorithm identifier is at index 0, and builds an RSA or
     * DSA key holder from the full bytes. Errors are wrapped the same way as in decodePkcs8Key.
     */
    private static KeyHolder decodePublicKey(byte[] keyBytes, String defaultSubject2) {
        Object kr = null;

        try {
            DerStream seq = new DerStream(keyBytes);
            seq.truncateToElement();
            String keyAlgoOid = seq.readAt(0).readOid();
            if (keyAlgoOid.equals("1.2.840.113549.1.1.1")) {
                kr = new RsaPrivateKey(keyBytes, defaultSubject2);
            } else {
                if (!keyAlgoOid.equals("1.2.840.10040.4.1")) {
                    String error = "Cannot open certificate store: unknown algorithm OID: " + keyAlgoOid;
                    throw new ComponentException(271, error);
                }

                kr = new DsaPrivateKey(keyBytes, defaultSubject2);
            }
        } catch (ComponentException e) {
            throw e;
        } catch (Exception e) {
            throw new ComponentException(271, "Failed to decode public key: " + ComponentException.messageOf(e));
        }

        return (KeyHolder) kr;
    }

    @Override
    public CertSource getKeyEntry(String issuer, String serialNumber) {
        return findEntry(issuer, serialNumber, "", null);
    }

    @Override
    public CertSource getKeyEntryByKeyId(String sbj, byte[] kid) {
        return findEntry("", "", sbj, kid);
    }

    /**
     * Builds the CertSource for one store entry and stores its built bytes in certificateBytes.
     * When publicKeyBytes is non-empty, that key is reported even if a certificate matched.
     */
    protected CertSource findEntry(String issuer, String serialNumber, String sbj, byte[] kid) {
        CertEntry certEntry = null;
        CertEntry wcEntry = null;

        CertEntry entry;
        String entrySbj;
        byte[] eKid;
        for(int i = 0; i < certEntries.size(); ++i) {
            entry = (CertEntry)certEntries.get(i);
            // Issuer DN must match exactly and the serial case-insensitively; with no break, the
            // last matching entry wins.
            if (issuer.length() > 0 && serialNumber.length() > 0) {
                entrySbj = getIssuerDn(entry.certificate);
                String serial = getSerialNumber(entry.certificate);
                if (entrySbj.equals(issuer) && serial.toUpperCase().equals(serialNumber.toUpperCase())) {
                    certEntry = entry;
                }
            } else {
                entrySbj = getSubjectDn(entry.certificate);
                // A "*" or a case-insensitive full subject match ends the scan at once and takes
                // precedence over every other match.
                if (sbj.equals("*") || StringCodec.equalsIgnoreCaseStr(entrySbj, sbj)) {
                    wcEntry = entry;
                    break;
                }

                // Only the first case-insensitive substring match is kept. An empty sbj is a
                // substring of every subject, so the first entry is chosen, e.g. when getKeyEntry
                // is called with a missing serial.
                if (certEntry == null && entrySbj.toLowerCase().indexOf(sbj.toLowerCase()) > -1) {
                    certEntry = entry;
                }

                // The key id is compared with the whole encoded certificate, and a later equal
                // entry overrides the substring choice.
                eKid = getRawCertBytes(entry.certificate);
                if (StringCodec.bytesEqual(kid, eKid)) {
                    certEntry = entry;
                }
            }
        }

        entry = wcEntry != null ? wcEntry : certEntry;
        CertSource certSource = new CertSource();
        if (publicKeyBytes != null && publicKeyBytes.length > 0) {
            certSource.setData(publicKeyBytes);
            if (key.getKeyBits() == 1) {
                certSource.setKeyAlgorithm("RSA");
            } else if (key.getKeyBits() == 2) {
                certSource.setKeyAlgorithm("DSA");
            }

            eKid = EMPTY_BYTES;
            // Armored PEM text is unwrapped through decodePemIfNeeded; other bytes go through
            // ensureSignBit. All three fingerprints are computed over the result.
            if (!CertKeyUtil.PEM_PATTERN.match(StringCodec.bytesToLatin1String(publicKeyBytes)).hasMatch()) {
                eKid = CertKeyUtil.ensureSignBit(publicKeyBytes);
            } else {
                eKid = CertKeyUtil.decodePemIfNeeded(publicKeyBytes);
            }

            // MD5, SHA1 and SHA256 digests are all taken over the same bytes.
            certSource.setMd5Fingerprint(CertKeyUtil.encodeWithAlgorithm("MD5", eKid));
            certSource.setSha1Fingerprint(CertKeyUtil.encodeWithAlgorithm("SHA1", eKid));
            certSource.setSha256Fingerprint(CertKeyUtil.encodeWithAlgorithm("SHA256", eKid));
            if (this.key != null) {
                certSource.setKeySize(key.getKeyLength());
            }
        } else if (entry != null) {
            // Also updates the subjectName field as a side effect of the lookup.
            subjectName = getSubjectDn(entry.certificate);
            eKid = getRawCertBytes(entry.certificate);
            certSource.setData(eKid);
            certSource.setNotBefore(getNotBefore(entry.certificate));
            certSource.setNotAfter(getNotAfter(entry.certificate));
            certSource.setExtensions(getExtensions(entry.certificate));
            certSource.setIssuerDn(getIssuerDn(entry.certificate));
            certSource.setSubjectDn(entry.subjectDn);
            certSource.setKeyAlgorithm(getKeyAlgorithm(entry.certificate));
            certSource.setKeySize(getKeySize(entry.certificate));
            certSource.setSerialNumber(getSerialNumber(entry.certificate));
            certSource.setSignatureAlgorithm(getSignatureAlgorithm(entry.certificate));
            certSource.setSubjectName(subjectName);
            certSource.setMd5Fingerprint(CertKeyUtil.encodeWithAlgorithm("MD5", eKid));
            certSource.setSha1Fingerprint(CertKeyUtil.encodeWithAlgorithm("SHA1", eKid));
            certSource.setSha256Fingerprint(CertKeyUtil.encodeWithAlgorithm("SHA256", eKid));
            certSource.setVersion(getVersion(entry.certificate));
            certSource.setAlias(entry.alias);
            certSource.setGenerated(entry.generated);
        } else if (key == null) {
            throw new ComponentException(272, "Cannot find specified certificate.");
        }

        // This write happens on every call that does not throw, so getCertificate reflects the
        // latest lookup.
        this.certificateBytes = certSource.build();
        return certSource;
    }

    @Override
    public void removeKey(String alias) {
        throw new ComponentException(702, "Not implemented.");
    }

    /**
     * Gives the certificate's DER encoding via StringCodec.copyBytes; callers use it both as data
     * and as the key-id comparand.
     */
    protected byte[] getRawCertBytes(ExtendedCertOrCertificate cert) {
        byte[] certBytes = cert.getEncoded();
        return StringCodec.copyBytes(certBytes);
    }

    /**
     * The ASN.1 tag tells parseAsn1Time which time form the value uses; the result is formatted as
     * day, short month name, four-digit year and 24-hour time.
     */
    protected String getNotBefore(ExtendedCertOrCertificate cert) {
        return DateUtil.formatDate(CertKeyUtil.parseAsn1Time(
                cert.sequenceChoice.tbsCertificate.validity.notBefore.tag,
                cert.sequenceChoice.tbsCertificate.validity.notBefore.value), "dd-MMM-yyyy HH:mm:ss");
    }

    protected String getNotAfter(ExtendedCertOrCertificate cert) {
        return DateUtil.formatDate(CertKeyUtil.parseAsn1Time(
                cert.sequenceChoice.tbsCertificate.validity.notAfter.tag,
                cert.sequenceChoice.tbsCertificate.validity.notAfter.value), "dd-MMM-yyyy HH:mm:ss");
    }

    /**
     * An absent extensions field yields an empty vector. Each extension keeps its OID and encoded
     * value, and is critical only when the flag is present and its first content byte is non-zero.
     */
    protected Vector getExtensions(ExtendedCertOrCertificate cert) {
        Vector extensions = new Vector();
        if (!cert.sequenceChoice.tbsCertificate.extensions.enabled) {
            return extensions;
        }

        ExtensionList el = new ExtensionList();
        el.decode(cert.sequenceChoice.tbsCertificate.extensions.data);

        for(int i = 0; i < el.size(); ++i) {
            SecretKeyFilter ext = (SecretKeyFilter) el.get(i);
            extensions.add(new CertificateExtension(ext.extnId.id, ext.extnValue.getEncoded(),
                    ext.critical.hasContent() ? ext.critical.content[0] != 0 : false));
        }

        return extensions;
    }

    /**
     * Joins every attribute of every RDN in encoded order as type=value with ", " between them.
     * BMPString values are read as UTF-16BE, values holding a comma are quoted (a,b becomes
     * "a,b"), and OIDs are replaced by a short name when oidName knows one.
     */
    protected String getIssuerDn(ExtendedCertOrCertificate cert) {
        Vector rdnSets = cert.sequenceChoice.tbsCertificate.issuer.rdnSequence.elements;
        String subject = "";

        for(int i = 0; i < rdnSets.size(); ++i) {
            RdnSet rdnSet = (RdnSet)rdnSets.get(i);
            Vector attrs = rdnSet.attributes;

            for(int j = 0; j < attrs.size(); ++j) {
                DecryptionStage attr = (DecryptionStage)attrs.get(j);
                String type = attr.type.id;
                String value = "";
                // tag 30 is a BMPString
                if (attr.value.tag == 30) {
                    value = StringCodec.newStringWithCharset(attr.value.content, "UTF-16BE");
                } else {
                    value = StringCodec.newStringDefault(attr.value.content);
                }

                if (value.indexOf(",") >= 0) {
                    value = "\"" + value + "\"";
                }

                if (CertKeyUtil.oidName(type) != null) {
                    type = CertKeyUtil.oidName(type);
                }

                subject = subject + (subject.length() > 0 ? ", " : "") + type + "=" + value;
            }
        }

        return subject;
    }

    /**
     * PEM-wraps the whole SubjectPublicKeyInfo with an RSA or DSA label chosen by algorithm OID;
     * any other algorithm is returned as its raw encoding turned into a string.
     */
    protected static String getPublicKeyBase64(ExtendedCertOrCertificate cert) {
        byte[] keyBytes = cert.sequenceChoice.tbsCertificate.subjectPublicKeyInfo.getEncoded();
        String keyType = cert.sequenceChoice.tbsCertificate.subjectPublicKeyInfo.algorithm.oid.id;
        if (keyType.equals("1.2.840.113549.1.1.1")) {
            keyBytes = StringCodec.encodePem(keyBytes, "RSA PUBLIC KEY");
        } else if (keyType.equals("1.2.840.10040.4.1")) {
            keyBytes = StringCodec.encodePem(keyBytes, "DSA PUBLIC KEY");
        }

        String pub = StringCodec.newStringDefault(keyBytes);
        return pub;
    }

    /**
     * Yields "RSA" or "DSA" from the key OID, and "" for any other algorithm.
     */
    protected String getKeyAlgorithm(ExtendedCertOrCertificate cert) {
        String keyType = cert.sequenceChoice.tbsCertificate.subjectPublicKeyInfo.algorithm.oid.id;
        String keyAlgo = "";
        if (keyType.equals("1.2.840.113549.1.1.1")) {
            keyAlgo = "RSA";
        } else if (keyType.equals("1.2.840.10040.4.1")) {
            keyAlgo = "DSA";
        }

        return keyAlgo;
    }

    /**
     * RSA keys are sized by their modulus and key values decoded as a single integer by that
     * integer; any other structure gives 0.
     */
    protected int getKeySize(ExtendedCertOrCertificate cert) {
        AsnDecoder inner = cert.sequenceChoice.tbsCertificate.subjectPublicKeyInfo.keyValue;
        int keySize = 0;
        if (inner instanceof PairSequence) {
            keySize = this.keySizeOf(((PairSequence) inner).modulus.content);
        } else if (inner instanceof IntegerValue) {
            keySize = this.keySizeOf(((IntegerValue) inner).content);
        }

        return keySize;
    }

    /**
     * Bit length rounded up to whole bytes: 1023 bits gives (1023 + 7) / 8 * 8 = 1024, and a
     * modulus with a leading zero byte still measures 2048.
     */
    private int keySizeOf(byte[] bytes) {
        int bits = (new BigInteger(bytes)).bitLength();
        return (bits + 7) / 8 * 8;
    }

    /**
     * Reads the serial as unsigned uppercase hex, left-padded to two digits per content byte. For
     * example, bytes 00 0A give "A", which is padded to "000A".
     */
    protected String getSerialNumber(ExtendedCertOrCertificate cert) {
        byte[] num = cert.sequenceChoice.tbsCertificate.serialNumber.content;
        String serial = (new BigInteger(1, num)).toString(16).toUpperCase();

        for(int i = serial.length(); i < num.length * 2; ++i) {
            serial = "0" + serial;
        }

        return serial;
    }

    /**
     * Four signature OIDs get fixed names; any other OID goes to CertKeyUtil.oidToFriendlyName.
     */
    protected String getSignatureAlgorithm(ExtendedCertOrCertificate cert) {
        String certSigAsn1 = cert.sequenceChoice.signatureAlgorithm.oid.id;
        String algo;
        if (certSigAsn1.equals("1.3.14.3.2.29")) {
            algo = "sha1RSA";
        } else if (certSigAsn1.equals("1.2.840.113549.1.1.5")) {
            algo = "RSA_SHA1RSA";
        } else if (certSigAsn1.equals("1.2.840.10040.4.3")) {
            algo = "DATA_STRUCTURE";
        } else if (certSigAsn1.equals("1.2.840.113549.1.1.4")) {
            algo = "RSA_MD5";
        } else {
            algo = CertKeyUtil.oidToFriendlyName(certSigAsn1);
        }
        return algo;
    }

    protected static String getSubjectDn(ExtendedCertOrCertificate cert) {
        Vector rdnSets = cert.sequenceChoice.tbsCertificate.subject.rdnSequence.elements;
        String subject = "";

        for(int i = 0; i < rdnSets.size(); ++i) {
            RdnSet rdnSet = (RdnSet)rdnSets.get(i);
            Vector attrs = rdnSet.attributes;

            for(int j = 0; j < attrs.size(); ++j) {
                DecryptionStage attr = (DecryptionStage)attrs.get(j);
                String type = attr.type.id;
                String value = "";
                // tag 30 is a BMPString
                if (attr.value.tag == 30) {
                    value = StringCodec.newStringWithCharset(attr.value.content, "UTF-16BE");
                } else {
                    value = StringCodec.newStringDefault(attr.value.content);
                }

                if (value.indexOf(",") >= 0) {
                    value = "\"" + value + "\"";
                }

                if (CertKeyUtil.oidName(type) != null) {
                    type = CertKeyUtil.oidName(type);
                }

                subject = subject + (subject.length() > 0 ? ", " : "") + type + "=" + value;
            }
        }

        return subject;
    }

    /**
     * The encoded version number is one less than the displayed one: 0, 1 and 2 become V1, V2 and
     * V3, and any other value gives "".
     */
    protected String getVersion(ExtendedCertOrCertificate cert) {
        int version = ((CertVersion) cert.sequenceChoice.tbsCertificate.version.value).number;
        String certVer;
        switch(version) {
            case 0:
                certVer = "V1";
                break;
            case 1:
                certVer = "V2";
                break;
            case 2:
                certVer = "V3";
                break;
            default:
                certVer = "";
        }

        return certVer;
    }

    @Override
    public PrivateKey getPrivateKey(String alias, String password2) {
        PrivateKey privateKey;
        if (key != null) {
            privateKey = key.getPrivateKey();
        } else {
            privateKey = null;
        }
        return privateKey;
    }

    @Override
    public PublicKey getPublicKey(String sbj, byte[] kid) {
        PublicKey publicKey;
        if (key != null) {
            publicKey = key.getPublicKey();
        } else {
            CertEntry certEntry = null;

            for(int i = 0; i < certEntries.size(); ++i) {
                CertEntry entry = (CertEntry)certEntries.get(i);
                if (sbj.equals("*")) {
                    certEntry = entry;
                } else if (getSubjectDn(entry.certificate).equals(sbj)) {
                    certEntry = entry;
                } else if (certEntry == null && getSubjectDn(entry.certificate).indexOf(sbj) > -1) {
                    certEntry = entry;
                }

                byte[] eKid = getRawCertBytes(entry.certificate);
                if (StringCodec.bytesEqual(kid, eKid)) {
                    certEntry = entry;
                }
            }

            // When no certificate matches, or none are loaded, certEntry is null and the result is null.
            publicKey = toPublicKey(certEntry == null ? null : certEntry.certificate);
        }

        return publicKey;
    }

    /**
     * RSA keys are rebuilt from the unsigned modulus and exponent. DSA keys take y from the key
     * value and p, q and g from the decoded algorithm parameters. A build failure and an
     * unrecognized structure both throw code 280.
     */
    protected PublicKey toPublicKey(ExtendedCertOrCertificate cert) {
        PublicKey key;
        if (cert == null) {
            key = null;
        } else {
            AsnDecoder inner = cert.sequenceChoice.tbsCertificate.subjectPublicKeyInfo.keyValue;
            if (inner instanceof PairSequence) {
                try {
                    KeyFactory fact = KeyFactory.getInstance("RSA");
                    BigInteger mod = new BigInteger(1, ((PairSequence) inner).modulus.content);
                    BigInteger exp = new BigInteger(1, ((PairSequence) inner).publicExponent.content);
                    RSAPublicKeySpec rspec = new RSAPublicKeySpec(mod, exp);
                    key = fact.generatePublic(rspec);
                } catch (Exception e) {
                    throw new ComponentException(280, "Could not validate key data.");
                }
            } else {
                if (!(inner instanceof IntegerValue)) {
                    throw new ComponentException(280, "Unrecognized public key format.");
                }

                try {
                    ThreePartCodec params = new ThreePartCodec();
                    params.decode(cert.sequenceChoice.tbsCertificate.subjectPublicKeyInfo.algorithm.parameters.getEncoded());
                    BigInteger y = new BigInteger(1, ((IntegerValue) inner).content);
                    BigInteger p = new BigInteger(1, params.first.content);
                    BigInteger q = new BigInteger(1, params.second.content);
                    BigInteger g = new BigInteger(1, params.third.content);
                    DSAPublicKeySpec dspec = new DSAPublicKeySpec(y, p, q, g);
                    key = KeyFactory.getInstance("DSA").generatePublic(dspec);
                } catch (Exception e) {
                    throw new ComponentException(280, "Could not validate key data.");
                }
            }
        }

        return key;
    }

    @Override
    public String getPasswordBytes(String sbj, byte[] kid) {
        PublicKey publicKey = null;
        int i = 0;
        CertEntry certEntry = null;

        while(i < certEntries.size()) {
            CertEntry entry = (CertEntry)certEntries.get(i);
            if (sbj.equals("*")) {
                certEntry = entry;
            } else if (getSubjectDn(entry.certificate).equals(sbj)) {
                certEntry = entry;
            } else if (certEntry == null && getSubjectDn(entry.certificate).indexOf(sbj) > -1) {
                certEntry = entry;
            }

            byte[] eKid = getRawCertBytes(entry.certificate);
            if (StringCodec.bytesEqual(kid, eKid)) {
                certEntry = entry;
            }

            ++i;
        }

        String keyAlgo = "";
        byte[] keyBytes = EMPTY_BYTES;
        if (certEntry == null || certEntry.certificate == null) {
            if (key != null) {
                publicKey = key.getPublicKey();
                if (key.getKeyBits() == 1) {
                    keyAlgo = "RSA";
                } else if (key.getKeyBits() == 2) {
                    keyAlgo = "DSA";
                }
            }
        } else {
            publicKey = toPublicKey(certEntry.certificate);
            keyAlgo = getKeyAlgorithm(certEntry.certificate);
        }

        // The Java public key encoding (X.509 SubjectPublicKeyInfo) is PEM-wrapped with an RSA or
        // DSA label; for any other algorithm the bytes are returned unwrapped.
        if (publicKey != null) {
            keyBytes = publicKey.getEncoded();
        }

        if (keyAlgo.equals("RSA")) {
            keyBytes = StringCodec.encodePem(keyBytes, "RSA PUBLIC KEY");
        } else if (keyAlgo.equals("DSA")) {
            keyBytes = StringCodec.encodePem(keyBytes, "DSA PUBLIC KEY");
        }

        return StringCodec.newStringDefault(keyBytes);
    }

    @Override
    public String getPassword(String alias, String pwd) {
        try {
            if (key != null) {
                byte[] keyBytes = EMPTY_BYTES;
                PrivateKey privateKey = key.getPrivateKey();
                if (privateKey != null) {
                    keyBytes = privateKey.getEncoded();
                }

                switch(getEntryCount()) {
                    case 1:
                        keyBytes = StringCodec.encodePem(keyBytes, "RSA PRIVATE KEY");
                        break;
                    case 2:
                        keyBytes = StringCodec.encodePem(keyBytes, "DSA PRIVATE KEY");
                }

                return StringCodec.newStringDefault(keyBytes);
            }
        } catch (Exception e) {
            // any failure yields null
        }

        return null;
    }

    @Override
    public boolean containsKey(String alias) {
        boolean hasKey = false;

        try {
            if (key != null && key.getPrivateKey() != null) {
                hasKey = true;
            }
        } catch (Exception e) {
            // any failure means no private key
        }

        return hasKey;
    }

    @Override
    public String getAliasFor(String subjectDN) {
        return "";
    }

    @Override
    public int getEntryCount() {
        return key == null ? (certEntries.size() > 0 ? -1 : 0) : key.getKeyBits();
    }

    @Override
    public CertificateInfo[] getKeyRecords(String alias) {
        Vector infoList = new Vector();
        ExtendedCertOrCertificate cert = null;

        int i;
        CertEntry certEntry;
        for(i = 0; i < certEntries.size(); ++i) {
            certEntry = (CertEntry)certEntries.get(i);
            cert = certEntry.subjectDn.equals(alias) ? certEntry.certificate : cert;
        }

        if (cert == null && certEntries.size() > 0) {
            cert = ((CertEntry)certEntries.get(0)).certificate;
        }

        if (cert != null) {
            byte[] derBytes = getRawCertBytes(cert);
            CertificateInfo ci = new CertificateInfo(StringCodec.encodePem(derBytes, "CERTIFICATE"));
            infoList.add(ci);
            this.addIssuerChain(cert, infoList);
        }

        return (CertificateInfo[]) infoList.toArray(new CertificateInfo[0]);
    }

    /**
     * Stops at a self-issued certificate, judged by equal subject and issuer strings. Otherwise it
     * appends the first entry whose subject equals the issuer and whose key verifies the
     * signature, then continues from that entry.
     */
    private void addIssuerChain(ExtendedCertOrCertificate cert, Vector infoList) {
        String sbj = getSubjectDn(cert);
        String isr = getIssuerDn(cert);
        if (!sbj.equals(isr)) {
            for(int i = 0; i < certEntries.size(); ++i) {
                CertEntry ce = (CertEntry)certEntries.get(i);
                if (isr.equals(getSubjectDn(ce.certificate))) {
                    byte[] derBytes = getRawCertBytes(ce.certificate);
                    CertificateInfo ci = new CertificateInfo(StringCodec.encodePem(derBytes, "CERTIFICATE"));

                    try {
                        if (CertKeyUtil.verifyCertificate(cert.sequenceChoice, ci)) {
                            infoList.add(ci);
                            this.addIssuerChain(ce.certificate, infoList);
                            break;
                        }
                    } catch (CryptException e) {
                        // not signed by this candidate; try the next one
                    }
                }
            }
        }

    }

    @Override
    public void load(CertificateStore cs) throws Exception {
        for(int i = 0; i < certEntries.size(); ++i) {
            ExtendedCertOrCertificate eoc = ((CertEntry) certEntries.get(i)).certificate;
            byte[] derBytes = getRawCertBytes(eoc);
            byte[] pub = StringCodec.encodePem(derBytes, "CERTIFICATE");
            String sbj = getSubjectDn(eoc);
            String isr = getIssuerDn(eoc);
            String serial = getSerialNumber(eoc);
            cs.appendCertListEntry(pub, sbj, isr, serial, false);
        }

    }

    @Override
    public Certificate[] getCertificateChain(String alias) {
        CertificateInfo[] certList = this.getKeyRecords(alias);
        Certificate[] result = new Certificate[certList.length];

        for(int i = 0; i < certList.length; ++i) {
            result[i] = CertKeyUtil.parseX509Certificate(certList[i].getCertificateData());
        }

        return result;
    }

    @Override
    public void storeKeyEntry(String alias, Certificate certificate, PrivateKey privateKey, String passphrase, Certificate[] chain) {
        throw new ComponentException(702, "Functionality not available");
    }

    @Override
    public void addKey(String alias, int keyBits, int keyType, CertificateInfo certInfo, CertSource csSelf, Vector chain, String passphrase, int ignored, String defaultSubject2) {
        throw new ComponentException(702, "Functionality not available");
    }

    @Override
    public X509Certificate getCertificate() {
        return certificateBytes != null && certificateBytes.length > 0 ? CertKeyUtil.parseX509Certificate(certificateBytes) : null;
    }
}
