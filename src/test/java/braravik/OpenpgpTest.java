package braravik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.sig.KeyFlags;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPOnePassSignature;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.jcajce.JcaPGPObjectFactory;
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentVerifierBuilderProvider;
import org.bouncycastle.openpgp.operator.PGPDigestCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyEncryptorBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyDataDecryptorFactoryBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyKeyEncryptionMethodGenerator;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Openpgp's encryption and signing with a key Keymgr made, each checked here and by BouncyCastle. */
@RunWith(RobolectricTestRunner.class)
public class OpenpgpTest {
  private static final byte[] MSG = "Pay Bob 10 dollars.\r\nSigned, Alice.\r\n".getBytes();
  private static byte[] alicePub, aliceSec, bobSec;

  /** Alice's public and secret key and Bob's secret key (passphrases "secret", "bobpass"), made once. */
  private static void makeKeys() throws Exception {
    if (alicePub != null) return;
    File dir = Files.createTempDirectory("pgp").toFile();
    File pub = new File(dir, "pub"), sec = new File(dir, "sec"), bob = new File(dir, "bob");
    Keymgr km = new Keymgr(RuntimeEnvironment.getApplication());
    km.createKey("Alice <alice@example.org>", "secret");
    km.exportPublicKey(pub.getPath(), false);
    km.exportSecretKey(sec.getPath(), false);
    km.createKey("Bob <bob@example.org>", "bobpass");
    km.exportSecretKey(bob.getPath(), false);
    alicePub = Files.readAllBytes(pub.toPath());
    aliceSec = Files.readAllBytes(sec.toPath());
    bobSec = Files.readAllBytes(bob.toPath());
  }

  /** An Openpgp whose events go to the list; it answers passphrase requests with pass. */
  private static Openpgp openpgp(List<String> events, String pass) throws Exception {
    Openpgp o = new Openpgp(RuntimeEnvironment.getApplication());
    o.addOpenpgpEventListener(new DefaultOpenpgpEventListener() {
      @Override public void keyPassphrase(OpenpgpKeyPassphraseEvent e) { e.passphrase = pass; }
      @Override public void recipientInfo(OpenpgpRecipientInfoEvent e) { events.add("recipient " + e.keyId); }
      @Override public void signatureInfo(OpenpgpSignatureInfoEvent e) { events.add("signer " + e.keyId); }
      @Override public void verificationStatus(OpenpgpVerificationStatusEvent e) { events.add("status " + e.status); }
      @Override public void error(OpenpgpErrorEvent e) { events.add("error " + e.errorCode); }
    });
    return o;
  }

  private static PGPPublicKey bcPublic() throws Exception {
    return new PGPPublicKeyRingCollection(alicePub, new JcaKeyFingerprintCalculator()).getKeyRings().next().getPublicKey();
  }

  private static PGPPrivateKey bcPrivate() throws Exception {
    return new PGPSecretKeyRingCollection(aliceSec, new JcaKeyFingerprintCalculator()).getKeyRings().next().getSecretKey()
        .extractPrivateKey(new JcePBESecretKeyDecryptorBuilder().build("secret".toCharArray()));
  }

  /** BouncyCastle decrypts a message to Alice, checks its MDC and returns the literal data. */
  private static byte[] bcDecrypt(byte[] message) throws Exception {
    PGPObjectFactory f = new JcaPGPObjectFactory(PGPUtil.getDecoderStream(new ByteArrayInputStream(message)));
    PGPPublicKeyEncryptedData data = (PGPPublicKeyEncryptedData) ((PGPEncryptedDataList) f.nextObject()).get(0);
    f = new JcaPGPObjectFactory(data.getDataStream(new JcePublicKeyDataDecryptorFactoryBuilder().build(bcPrivate())));
    Object o = f.nextObject();
    if (o instanceof PGPCompressedData) {
      f = new JcaPGPObjectFactory(((PGPCompressedData) o).getDataStream());
      o = f.nextObject();
    }
    if (o instanceof PGPOnePassSignatureList) o = f.nextObject();
    byte[] literal = ((PGPLiteralData) o).getInputStream().readAllBytes();
    assertTrue(data.verify());
    return literal;
  }

  private static PGPSignature bcSignature(byte[] armored, PGPPublicKey key) throws Exception {
    PGPSignature sig = ((PGPSignatureList) new JcaPGPObjectFactory(PGPUtil.getDecoderStream(
        new ByteArrayInputStream(armored))).nextObject()).get(0);
    sig.init(new JcaPGPContentVerifierBuilderProvider(), key);
    return sig;
  }

  @Test
  public void encryptDecrypt() throws Exception {
    makeKeys();
    List<String> events = new ArrayList<>();
    for (String method : new String[] {"Uncompressed", "ZIP", "ZLIB", "BZip2"}) {
      for (boolean armor : new boolean[] {true, false}) {
        Openpgp sender = openpgp(events, null);
        sender.getRecipientKeys().add(new Key(alicePub));
        sender.setCompressionMethod(method);
        sender.setASCIIArmor(armor);
        sender.setInputMessage(MSG);
        sender.encrypt();
        byte[] message = sender.getOutputMessage();
        assertEquals(method, armor, new String(message).startsWith("-----BEGIN PGP MESSAGE-----"));
        assertArrayEquals(method, MSG, bcDecrypt(message));

        Openpgp receiver = openpgp(events, "secret");
        receiver.getKeys().add(new Key(aliceSec));
        receiver.setInputMessage(message);
        receiver.decrypt();
        assertArrayEquals(method, MSG, receiver.getOutputMessage());
      }
    }
    assertEquals("recipient " + new Key(alicePub).getId(), events.get(0));

    Openpgp sender = openpgp(events, null);
    sender.config("SymmetricPassphrase=shared words");
    sender.setInputMessage(MSG);
    sender.encrypt();
    Openpgp receiver = openpgp(events, null);
    receiver.config("SymmetricPassphrase=shared words");
    receiver.setInputMessage(sender.getOutputMessage());
    receiver.decrypt();
    assertArrayEquals(MSG, receiver.getOutputMessage());
  }

  @Test
  public void signVerify() throws Exception {
    makeKeys();
    List<String> events = new ArrayList<>();
    String aliceId = new Key(alicePub).getId();
    byte[][] signed = new byte[3][];
    for (int mode = 0; mode < 3; mode++) { // inline, clear-signed, detached
      Openpgp signer = openpgp(events, "secret");
      signer.getKeys().add(new Key(aliceSec));
      signer.setASCIIArmor(true);
      signer.setClearSignature(mode == 1);
      signer.setDetachedSignature(mode == 2);
      signer.setInputMessage(MSG);
      signer.sign();
      signed[mode] = signer.getOutputMessage();

      events.clear();
      Openpgp verifier = openpgp(events, null);
      verifier.getSignerKeys().add(new Key(alicePub));
      if (mode == 2) {
        verifier.config("DetachedSignatureData=" + new String(signed[mode]));
        verifier.setInputMessage(MSG);
      } else {
        verifier.setInputMessage(signed[mode]);
      }
      verifier.verifySignature();
      assertEquals(List.of("signer " + aliceId, "status 0"), events);
    }
    // Decoded in memory without verifying, the inline-signed message gives its text.
    Openpgp reader = openpgp(events, null);
    reader.config("UseMemoryMode=true");
    reader.setInputMessage(signed[0]);
    reader.decrypt();
    assertArrayEquals(MSG, reader.getOutputMessage());

    // BouncyCastle checks the inline one-pass signature, the clear-signed text and the detached signature.
    PGPObjectFactory f = new JcaPGPObjectFactory(PGPUtil.getDecoderStream(new ByteArrayInputStream(signed[0])));
    Object o = f.nextObject();
    if (o instanceof PGPCompressedData) {
      f = new JcaPGPObjectFactory(((PGPCompressedData) o).getDataStream());
      o = f.nextObject();
    }
    PGPOnePassSignature ops = ((PGPOnePassSignatureList) o).get(0);
    ops.init(new JcaPGPContentVerifierBuilderProvider(), bcPublic());
    byte[] literal = ((PGPLiteralData) f.nextObject()).getInputStream().readAllBytes();
    ops.update(literal);
    assertArrayEquals(MSG, literal);
    assertTrue(ops.verify(((PGPSignatureList) f.nextObject()).get(0)));
    String clear = new String(signed[1]);
    int textStart = clear.indexOf("\r\n\r\n") + 4, sigStart = clear.indexOf("-----BEGIN PGP SIGNATURE-----");
    PGPSignature clearSig = bcSignature(clear.substring(sigStart).getBytes(), bcPublic());
    clearSig.update(clear.substring(textStart, sigStart - 2).getBytes()); // the last line break belongs to the armor
    assertTrue(clearSig.verify());
    PGPSignature detached = bcSignature(signed[2], bcPublic());
    detached.update(MSG);
    assertTrue(detached.verify());

    Openpgp sender = openpgp(events, "secret");
    sender.getKeys().add(new Key(aliceSec));
    sender.getRecipientKeys().add(new Key(alicePub));
    sender.setInputMessage(MSG);
    sender.signAndEncrypt();
    assertArrayEquals(MSG, bcDecrypt(sender.getOutputMessage()));
    events.clear();
    Openpgp receiver = openpgp(events, "secret");
    receiver.getKeys().add(new Key(aliceSec));
    receiver.getSignerKeys().add(new Key(alicePub));
    receiver.setInputMessage(sender.getOutputMessage());
    receiver.decryptAndVerifySignature();
    assertArrayEquals(MSG, receiver.getOutputMessage());
    assertEquals(List.of("recipient " + aliceId, "signer " + aliceId, "status 0"), events);
  }

  /** An RSA-LEGACY (version 3) key opens with its passphrase; what it signs verifies here and in BouncyCastle. */
  @Test
  public void legacyKey() throws Exception {
    File dir = Files.createTempDirectory("v3").toFile();
    File pub = new File(dir, "pub"), sec = new File(dir, "sec");
    Keymgr km = new Keymgr(RuntimeEnvironment.getApplication());
    km.config("PublicKeyAlgorithm=RSA-LEGACY");
    km.createKey("Old <old@example.org>", "oldpass");
    assertTrue(km.verifyPassphrase("oldpass"));
    km.exportPublicKey(pub.getPath(), false);
    km.exportSecretKey(sec.getPath(), false);
    List<String> events = new ArrayList<>();
    Openpgp signer = openpgp(events, "oldpass");
    signer.getKeys().add(new Key(Files.readAllBytes(sec.toPath())));
    signer.setASCIIArmor(true);
    signer.setDetachedSignature(true);
    signer.setInputMessage(MSG);
    signer.sign();
    Openpgp verifier = openpgp(events, null);
    verifier.getSignerKeys().add(new Key(Files.readAllBytes(pub.toPath())));
    verifier.config("DetachedSignatureData=" + new String(signer.getOutputMessage()));
    verifier.setInputMessage(MSG);
    verifier.verifySignature();
    assertTrue(events.toString(), events.contains("status 0"));
    PGPSignature sig = bcSignature(signer.getOutputMessage(),
        new PGPPublicKeyRing(Files.readAllBytes(pub.toPath()), new JcaKeyFingerprintCalculator()).getPublicKey());
    sig.update(MSG);
    assertTrue(sig.verify());
  }

  /**
   * A key whose signing key is a subkey, with letters above U+00FF in its passphrase, signs; BouncyCastle verifies.
   * Bound by another key's signature, that subkey's signature is refused (119).
   */
  @Test
  public void signsWithSubkey() throws Exception {
    String pass = "Podpis-\u0416-\u03a3-391";
    KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
    gen.initialize(1024);
    PGPKeyPair primary = new JcaPGPKeyPair(PGPPublicKey.RSA_GENERAL, gen.generateKeyPair(), new Date());
    PGPKeyPair sub = new JcaPGPKeyPair(PGPPublicKey.RSA_GENERAL, gen.generateKeyPair(), new Date());
    PGPSignatureSubpacketGenerator certifyOnly = new PGPSignatureSubpacketGenerator(), signOnly = new PGPSignatureSubpacketGenerator();
    certifyOnly.setKeyFlags(false, KeyFlags.CERTIFY_OTHER);
    signOnly.setKeyFlags(false, KeyFlags.SIGN_DATA);
    PGPDigestCalculator sha1 = new JcaPGPDigestCalculatorProviderBuilder().build().get(HashAlgorithmTags.SHA1);
    PGPKeyRingGenerator ring = new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION, primary, "Sub <sub@example.org>",
        sha1, certifyOnly.generate(), null, new JcaPGPContentSignerBuilder(PGPPublicKey.RSA_GENERAL, PGPUtil.SHA256),
        new JcePBESecretKeyEncryptorBuilder(PGPEncryptedData.AES_128, sha1).build(pass.toCharArray()));
    ring.addSubKey(sub, signOnly.generate(), null);

    Openpgp signer = openpgp(new ArrayList<>(), pass);
    signer.getKeys().add(new Key(ring.generateSecretKeyRing().getEncoded()));
    signer.setASCIIArmor(true);
    signer.setDetachedSignature(true);
    signer.setInputMessage(MSG);
    signer.sign();
    PGPSignature sig = bcSignature(signer.getOutputMessage(), sub.getPublicKey());
    sig.update(MSG);
    assertTrue(sig.verify());

    // With the subkey bound by another key's signature, the subkey's signature is refused.
    PGPPublicKeyRing pubRing = ring.generatePublicKeyRing();
    PGPPublicKey subPub = pubRing.getPublicKey(sub.getKeyID());
    PGPSignatureGenerator binder = new PGPSignatureGenerator(new JcaPGPContentSignerBuilder(PGPPublicKey.RSA_GENERAL, PGPUtil.SHA256));
    binder.setHashedSubpackets(signOnly.generate());
    binder.init(PGPSignature.SUBKEY_BINDING, new JcaPGPKeyPair(PGPPublicKey.RSA_GENERAL, gen.generateKeyPair(), new Date()).getPrivateKey());
    subPub = PGPPublicKey.addCertification(PGPPublicKey.removeCertification(subPub, subPub.getSignatures().next()),
        binder.generateCertification(primary.getPublicKey(), subPub));
    List<String> events = new ArrayList<>();
    Openpgp verifier = openpgp(events, null);
    verifier.getSignerKeys().add(new Key(PGPPublicKeyRing.insertPublicKey(pubRing, subPub).getEncoded()));
    verifier.config("DetachedSignatureData=" + new String(signer.getOutputMessage()));
    verifier.setInputMessage(MSG);
    try {
      verifier.verifySignature();
    } catch (BraraVikException e) {
      events.add("refused " + e.getCode());
    }
    assertTrue(events.toString(), events.contains("refused 119") && !events.contains("status 0"));
  }

  /** BouncyCastle encrypts (AES-128 with MDC, ZIP) and signs (SHA-256) to Alice; Openpgp decrypts and verifies. */
  @Test
  public void readsBouncyCastleMessage() throws Exception {
    makeKeys();
    PGPPublicKey pub = bcPublic();
    ByteArrayOutputStream message = new ByteArrayOutputStream();
    PGPEncryptedDataGenerator encryptor = new PGPEncryptedDataGenerator(
        new JcePGPDataEncryptorBuilder(PGPEncryptedData.AES_128).setWithIntegrityPacket(true));
    encryptor.addMethod(new JcePublicKeyKeyEncryptionMethodGenerator(pub));
    OutputStream encrypted = encryptor.open(message, new byte[4096]);
    PGPCompressedDataGenerator compressor = new PGPCompressedDataGenerator(PGPCompressedData.ZIP);
    OutputStream compressed = compressor.open(encrypted);
    PGPSignatureGenerator signer = new PGPSignatureGenerator(new JcaPGPContentSignerBuilder(pub.getAlgorithm(), PGPUtil.SHA256), pub);
    signer.init(PGPSignature.BINARY_DOCUMENT, bcPrivate());
    signer.generateOnePassVersion(false).encode(compressed);
    OutputStream literal = new PGPLiteralDataGenerator().open(compressed, PGPLiteralData.BINARY, "msg.txt", MSG.length, new Date());
    literal.write(MSG);
    signer.update(MSG);
    literal.close();
    signer.generate().encode(compressed);
    compressor.close();
    encrypted.close();

    List<String> events = new ArrayList<>();
    Openpgp receiver = openpgp(events, "secret");
    receiver.getKeys().add(new Key(aliceSec));
    receiver.getSignerKeys().add(new Key(alicePub));
    receiver.setInputMessage(message.toByteArray());
    receiver.decryptAndVerifySignature();
    assertArrayEquals(MSG, receiver.getOutputMessage());
    assertTrue(events.toString(), events.contains("status 0"));
  }

  /** A wrong passphrase, a message for another key, a tampered signed message and a cut-off signature are refused. */
  @Test
  public void refusals() throws Exception {
    makeKeys();
    List<String> events = new ArrayList<>();
    Openpgp sender = openpgp(events, null);
    sender.getRecipientKeys().add(new Key(alicePub));
    sender.setInputMessage(MSG);
    sender.encrypt();
    byte[] message = sender.getOutputMessage();
    Openpgp signer = openpgp(events, "secret");
    signer.getKeys().add(new Key(aliceSec));
    signer.setASCIIArmor(true);
    signer.setClearSignature(true);
    signer.setInputMessage(MSG);
    signer.sign();
    String tampered = new String(signer.getOutputMessage()).replace("10 dollars", "90 dollars");
    signer.setClearSignature(false);
    signer.setASCIIArmor(false);
    signer.setDetachedSignature(true);
    signer.sign();
    File cut = File.createTempFile("cut", ".sig");
    Files.write(cut.toPath(), Arrays.copyOf(signer.getOutputMessage(), signer.getOutputMessage().length - 5));

    Openpgp wrongPassphrase = openpgp(events, "wrong");
    wrongPassphrase.getKeys().add(new Key(aliceSec));
    wrongPassphrase.setInputMessage(message);
    Openpgp otherKey = openpgp(events, "bobpass");
    otherKey.getKeys().add(new Key(bobSec));
    otherKey.setInputMessage(message);
    Openpgp verifier = openpgp(events, null);
    verifier.getSignerKeys().add(new Key(alicePub));
    verifier.setInputMessage(tampered);
    Openpgp cutVerifier = openpgp(events, null);
    cutVerifier.getSignerKeys().add(new Key(alicePub));
    cutVerifier.config("DetachedSignatureData=" + cut.getPath());
    cutVerifier.setInputMessage(MSG);
    int[] codes = new int[4];
    Openpgp[] cases = {wrongPassphrase, otherKey, verifier, cutVerifier};
    for (int i = 0; i < 4; i++) {
      try {
        if (i < 2) cases[i].decrypt(); else cases[i].verifySignature();
        fail("case " + i + " passed");
      } catch (BraraVikException e) {
        codes[i] = e.getCode();
      }
    }
    assertArrayEquals(new int[] {122, 130, 119, 105}, codes);
    assertTrue(events.toString(), events.contains("error 105"));
  }
}
