package braravik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.bouncycastle.bcpg.BCPGInputStream;
import org.bouncycastle.bcpg.MPInteger;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentVerifierBuilderProvider;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Keymgr's key lifecycle through its events, with the exported keys read by BouncyCastle. */
@RunWith(RobolectricTestRunner.class)
public class KeymgrTest {
  private static final String ALICE = "Alice <alice@example.org>";

  /** A Keymgr whose events go to the list; it answers passphrase requests with pass[0]. */
  private static Keymgr keymgr(List<String> events, String[] pass) throws Exception {
    Keymgr km = new Keymgr(RuntimeEnvironment.getApplication());
    km.addKeymgrEventListener(new DefaultKeymgrEventListener() {
      @Override public void keyList(KeymgrKeyListEvent e) { events.add("key " + e.userId + " " + e.keyId + " " + e.hasSecretKey); }
      @Override public void signatureList(KeymgrSignatureListEvent e) { events.add("sig " + e.userId + " " + e.issuerKeyId + " " + e.signatureClass); }
      @Override public void keyPassphrase(KeymgrKeyPassphraseEvent e) { e.passphrase = pass[0]; }
    });
    return km;
  }

  @Test
  public void keyLifecycle() throws Exception {
    List<String> events = new ArrayList<>();
    String[] alicePass = {"secret"};
    File dir = Files.createTempDirectory("keys").toFile();
    Keymgr alice = keymgr(events, alicePass), bob = keymgr(events, new String[] {"bobpass"});
    alice.createKey(ALICE, "secret");
    Key aliceKey = alice.getKey();
    String aliceId = aliceKey.getId();
    bob.createKey("Bob <bob@example.org>", "bobpass");
    String bobId = bob.getKey().getId();

    alice.listKeys();
    alice.listSubkeys();
    alice.listSignatures();
    assertEquals(List.of("key " + ALICE + " " + aliceId + " true", "sig " + ALICE + " " + aliceId + " 19"), events);

    File pub = new File(dir, "alice.asc"), sec = new File(dir, "alice.gpg"), bobPub = new File(dir, "bob.gpg");
    alice.exportPublicKey(pub.getPath(), true);
    alice.exportSecretKey(sec.getPath(), false);
    bob.exportPublicKey(bobPub.getPath(), false);
    PGPPublicKey bcPub = new PGPPublicKeyRingCollection(PGPUtil.getDecoderStream(new FileInputStream(pub)),
        new JcaKeyFingerprintCalculator()).getKeyRings().next().getPublicKey();
    PGPSignature selfSig = bcPub.getSignatures().next();
    selfSig.init(new JcaPGPContentVerifierBuilderProvider(), bcPub);
    assertTrue(selfSig.verifyCertification(ALICE, bcPub));
    PGPPrivateKey bcSec = new PGPSecretKeyRingCollection(new FileInputStream(sec), new JcaKeyFingerprintCalculator())
        .getKeyRings().next().getSecretKey().extractPrivateKey(new JcePBESecretKeyDecryptorBuilder().build("secret".toCharArray()));
    // RFC 4880 5.5.3: the secret MPIs are d, p, q and u, with p < q and u = p^-1 mod q.
    BCPGInputStream mpis = new BCPGInputStream(new ByteArrayInputStream(bcSec.getPrivateKeyDataPacket().getEncoded()));
    BigInteger[] dpqu = {new MPInteger(mpis).getValue(), new MPInteger(mpis).getValue(), new MPInteger(mpis).getValue(), new MPInteger(mpis).getValue()};
    assertTrue(dpqu[1].compareTo(dpqu[2]) < 0);
    assertEquals(dpqu[1].modInverse(dpqu[2]), dpqu[3]);

    assertTrue(alice.verifyPassphrase("secret"));
    assertFalse(alice.verifyPassphrase("wrong"));
    alice.addUserId("Alice Two <alice2@example.org>");
    String expiration = alice.getKey().getExpirationDate();
    alice.changeExpirationDate(30);
    assertNotEquals(expiration, alice.getKey().getExpirationDate());
    alice.changePassphrase("newsecret");
    assertEquals(40, alice.getKey().getFingerprint().length()); // once, not twice over
    alicePass[0] = "newsecret";
    assertTrue(alice.verifyPassphrase("newsecret"));

    // Bob imports Alice's armored public key and certifies her user id.
    bob.importKey(pub.getPath(), "");
    events.clear();
    bob.signUserId(bobId, ALICE);
    bob.listSignatures();
    assertTrue(events.toString(), events.contains("sig " + ALICE + " " + bobId + " 16"));
    // Alice takes Bob's certification in; a new expiration date keeps it.
    File certified = new File(dir, "certified.gpg");
    bob.exportPublicKey(certified.getPath(), false);
    alice.importKey(certified.getPath(), "");
    alice.changeExpirationDate(60);
    events.clear();
    alice.listSignatures();
    assertTrue(events.toString(), events.contains("sig " + ALICE + " " + bobId + " 16"));

    // Alice imports Bob's key, names him her revoker, saves her keyring and revokes her key.
    alice.importKey(bobPub.getPath(), "");
    alice.setKey(aliceKey);
    alice.addRevoker(bobId);
    alice.saveKeyring(dir.getPath());
    alice.revokeKey(aliceId);
    assertTrue(alice.getKey().getRevoked());
    events.clear();
    alice.listSignatures();
    assertTrue(events.toString(), events.contains("sig " + alice.getKey().getUserId() + " " + aliceId + " 32"));

    Keymgr loaded = keymgr(events, alicePass);
    loaded.loadKeyring(dir.getPath());
    assertTrue(loaded.listKeys().contains(aliceId));
    loaded.deleteKey(aliceId);
    String left = loaded.listKeys();
    assertFalse(left.contains(aliceId));
    assertTrue(left.contains(bobId));

    // A DSA key's ElGamal subkey: its record carries the key usage as its event does; it opens with a passphrase
    // that holds a letter above U+00FF, and takes the new passphrase too.
    Keymgr dsa = keymgr(events, new String[] {"Dave-\u03a9-93"});
    dsa.config("PublicKeyAlgorithm=DSA");
    dsa.createKey("Dave <dave@example.org>", "Dave-\u03a9-93");
    assertEquals("Encrypting Emails and Files", dsa.listSubkeys().split("\t")[5]);
    assertEquals("for Dave", encryptAndDecrypt(dsa.getKey(), "Dave-\u03a9-93"));
    dsa.changePassphrase("newdave");
    assertEquals("for Dave", encryptAndDecrypt(dsa.getKey(), "newdave"));
  }

  /** Openpgp encrypts a message to key and decrypts it with key, opened with passphrase. */
  private static String encryptAndDecrypt(Key key, String passphrase) throws Exception {
    Openpgp pgp = new Openpgp(RuntimeEnvironment.getApplication());
    pgp.addOpenpgpEventListener(new DefaultOpenpgpEventListener() {
      @Override public void keyPassphrase(OpenpgpKeyPassphraseEvent e) { e.passphrase = passphrase; }
    });
    pgp.getRecipientKeys().add(key);
    pgp.getKeys().add(key);
    pgp.setInputMessage("for Dave");
    pgp.encrypt();
    pgp.setInputMessage(pgp.getOutputMessage());
    pgp.decrypt();
    return new String(pgp.getOutputMessage());
  }

  /** An RSA-LEGACY (version 3) key signs twice with the Key createKey leaves; after changePassphrase BouncyCastle opens it. */
  @Test
  public void legacyKeySignsTwiceAndTakesANewPassphrase() throws Exception {
    Keymgr km = keymgr(new ArrayList<>(), new String[] {"oldpass"});
    km.config("PublicKeyAlgorithm=RSA-LEGACY");
    km.createKey("Old <old@example.org>", "oldpass");
    Openpgp signer = new Openpgp(RuntimeEnvironment.getApplication());
    signer.addOpenpgpEventListener(new DefaultOpenpgpEventListener() {
      @Override public void keyPassphrase(OpenpgpKeyPassphraseEvent e) { e.passphrase = "oldpass"; }
    });
    signer.getKeys().add(km.getKey());
    for (int i = 0; i < 2; i++) {
      signer.setInputMessage("message");
      signer.sign();
    }
    km.changePassphrase("newpass");
    File sec = File.createTempFile("legacy", ".gpg");
    km.exportSecretKey(sec.getPath(), false);
    new PGPSecretKeyRingCollection(new FileInputStream(sec), new JcaKeyFingerprintCalculator()).getKeyRings().next()
        .getSecretKey().extractPrivateKey(new JcePBESecretKeyDecryptorBuilder().build("newpass".toCharArray()));
  }

  /** A BouncyCastle key whose first user id has the newest signed self-signature time shows that id as primary. */
  @Test
  public void newestUserIdIsPrimary() throws Exception {
    KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
    gen.initialize(1024);
    long now = System.currentTimeMillis() / 1000 * 1000;
    PGPKeyPair pair = new JcaPGPKeyPair(PGPPublicKey.RSA_GENERAL, gen.generateKeyPair(), new Date(now - 3_600_000));
    PGPPublicKey pub = pair.getPublicKey();
    for (String uid : new String[] {"New <new@example.org>", "Old <old@example.org>"}) {
      PGPSignatureSubpacketGenerator hashed = new PGPSignatureSubpacketGenerator();
      hashed.setSignatureCreationTime(false, new Date(uid.startsWith("New") ? now : now - 60_000));
      PGPSignatureGenerator sig = new PGPSignatureGenerator(new JcaPGPContentSignerBuilder(PGPPublicKey.RSA_GENERAL, PGPUtil.SHA256));
      sig.setHashedSubpackets(hashed.generate());
      if (uid.startsWith("Old")) { // an unhashed creation time is not signed: it does not count
        PGPSignatureSubpacketGenerator unhashed = new PGPSignatureSubpacketGenerator();
        unhashed.setSignatureCreationTime(false, new Date(now + 60_000));
        sig.setUnhashedSubpackets(unhashed.generate());
      }
      sig.init(PGPSignature.POSITIVE_CERTIFICATION, pair.getPrivateKey());
      pub = PGPPublicKey.addCertification(pub, uid, sig.generateCertification(uid, pub));
    }
    List<String> events = new ArrayList<>();
    Keymgr km = keymgr(events, new String[1]);
    km.importKeyB(pub.getEncoded(), "");
    km.listKeys();
    assertEquals("New <new@example.org>", km.getKey().getUserId());
    assertTrue(events.toString(), events.get(0).startsWith("key New <new@example.org> "));
  }

  /** A revocation certificate revokes the key it is imported onto; a tampered one is refused (119) and revokes nothing. */
  @Test
  public void revocationCertificate() throws Exception {
    File dir = Files.createTempDirectory("rev").toFile(), pub = new File(dir, "alice.gpg");
    Keymgr alice = keymgr(new ArrayList<>(), new String[] {"secret"});
    alice.createKey(ALICE, "secret");
    String aliceId = alice.getKey().getId();
    alice.exportPublicKey(pub.getPath(), false);
    byte[] cert = PGPUtil.getDecoderStream(new ByteArrayInputStream(alice.revokeKey(aliceId).getBytes())).readAllBytes();
    byte[] tampered = cert.clone();
    tampered[tampered.length - 1] ^= 1;
    Keymgr bob = keymgr(new ArrayList<>(), new String[1]);
    bob.importKey(pub.getPath(), "");
    try {
      bob.importKeyB(tampered, "");
      fail("tampered certificate taken");
    } catch (BraraVikException e) {
      assertEquals(119, e.getCode());
    }
    assertFalse(bob.getKey().getRevoked());
    bob.importKeyB(cert, "");
    assertTrue(bob.listKeys().contains(aliceId));
    bob.saveKeyring(dir.getPath());
    Keymgr reloaded = keymgr(new ArrayList<>(), new String[1]);
    reloaded.loadKeyring(dir.getPath());
    assertTrue(reloaded.getKey().getRevoked());
  }
}
