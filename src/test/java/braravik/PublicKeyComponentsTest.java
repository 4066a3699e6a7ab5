package braravik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.util.BigIntegers;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Rsa, Dsa, Elgamal and Ezcrypt built with a Context: with no licence each shows its evaluation
 * dialog and goes on. RSA and DSA signatures and RSA ciphertext cross with the JDK both ways;
 * Ezcrypt matches javax.crypto for the algorithms the JDK has.
 */
@RunWith(RobolectricTestRunner.class)
public class PublicKeyComponentsTest {
  static final byte[] MSG = "Attack at dawn, by the old mill.".getBytes();
  final Context context = RuntimeEnvironment.getApplication();

  static BigInteger big(byte[] b) {
    return new BigInteger(1, b);
  }

  /** Rsa's key, made by createKey, as JDK keys: [public, private]. */
  static Object[] jdkKeys(RSAKey key) throws Exception {
    KeyFactory f = KeyFactory.getInstance("RSA");
    BigInteger n = big(key.getModulus());
    return new Object[] {f.generatePublic(new RSAPublicKeySpec(n, big(key.getExponent()))),
        f.generatePrivate(new RSAPrivateKeySpec(n, big(key.getD())))};
  }

  static Rsa rsaWithKey(Context context) throws Exception {
    Rsa rsa = new Rsa(context);
    rsa.createKey();
    RSAKey key = rsa.getKey();
    rsa.setRecipientKey(new RSAKey(key.getModulus(), key.getExponent()));
    rsa.setSignerKey(new RSAKey(key.getModulus(), key.getExponent()));
    return rsa;
  }

  static PublicKey jdkDsaPublic(DSAKey key) throws Exception {
    return KeyFactory.getInstance("DSA").generatePublic(
        new DSAPublicKeySpec(big(key.getY()), big(key.getP()), big(key.getQ()), big(key.getG())));
  }

  /** Signs MSG through Rsa with key; the JDK verifies the signature with pub. */
  boolean rsaSigns(RSAKey key, PublicKey pub) throws Exception {
    Rsa rsa = new Rsa(context);
    rsa.setKey(key);
    rsa.setHashAlgorithm(Rsa.rhaSHA256);
    rsa.setInputMessage(MSG);
    rsa.sign();
    Signature s = Signature.getInstance("SHA256withRSA");
    s.initVerify(pub);
    s.update(MSG);
    return s.verify(rsa.getHashSignature());
  }

  /** Signs MSG through Dsa with key; the JDK verifies the signature with pub. */
  boolean dsaSigns(DSAKey key, PublicKey pub) throws Exception {
    Dsa dsa = new Dsa(context);
    dsa.setKey(key);
    dsa.config("HashSignatureFormat=1");
    dsa.setInputMessage(MSG);
    dsa.sign();
    Signature s = Signature.getInstance("SHA1withDSA");
    s.initVerify(pub);
    s.update(MSG);
    return s.verify(dsa.getHashSignature());
  }

  @Test
  public void rsa() throws Exception {
    Rsa rsa = rsaWithKey(context);
    Object[] jdk = jdkKeys(rsa.getKey());
    PublicKey pub = (PublicKey) jdk[0];
    PrivateKey priv = (PrivateKey) jdk[1];

    rsa.setInputMessage(MSG);
    rsa.encrypt();
    byte[] encrypted = rsa.getOutputMessage();
    Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    c.init(Cipher.DECRYPT_MODE, priv);
    assertArrayEquals(MSG, c.doFinal(encrypted));
    c.init(Cipher.ENCRYPT_MODE, pub);
    rsa.setInputMessage(c.doFinal(MSG));
    rsa.decrypt();
    assertArrayEquals(MSG, rsa.getOutputMessage());

    File plain = File.createTempFile("rsa", ".txt"), sealed = new File(plain + ".enc"), opened = new File(plain + ".dec");
    Files.write(plain.toPath(), MSG);
    rsa.setInputFile(plain.getPath());
    rsa.setOutputFile(sealed.getPath());
    rsa.encrypt();
    rsa.setInputFile(sealed.getPath());
    rsa.setOutputFile(opened.getPath());
    rsa.decrypt();
    assertArrayEquals(MSG, Files.readAllBytes(opened.toPath()));
    rsa.setInputFile("");

    String[] names = {"SHA1", "SHA224", "SHA256", "SHA384", "SHA512", null, "MD2", "MD5", null};
    for (int hash = Rsa.rhaSHA1; hash <= Rsa.rhaMD5SHA1; hash++) {
      rsa.setHashAlgorithm(hash);
      rsa.setInputMessage(MSG);
      rsa.sign();
      byte[] signature = rsa.getHashSignature();
      rsa.setInputMessage(MSG);
      assertTrue("hash " + hash, rsa.verifySignature());
      if (names[hash] == null) continue;
      Signature s = Signature.getInstance(names[hash] + "withRSA");
      s.initVerify(pub);
      s.update(MSG);
      assertTrue("JDK verifies hash " + hash, s.verify(signature));
      s.initSign(priv);
      s.update(MSG);
      rsa.setHashSignature(s.sign());
      rsa.setHashValue(MessageDigest.getInstance(names[hash].replace("SHA", "SHA-")).digest(MSG));
      assertTrue("verifies the JDK's over a given hash " + hash, rsa.verifySignature());
      if (hash == Rsa.rhaMD2) { // an MD2 signature is no MD5 one, though both hashes are 16 bytes
        byte[] md2Signature = rsa.getHashSignature(), md2 = rsa.getHashValue();
        rsa.setHashAlgorithm(Rsa.rhaMD5);
        rsa.setHashSignature(md2Signature);
        rsa.setHashValue(md2);
        assertFalse(rsa.verifySignature());
      }
    }
  }

  /** Keys from certificates: a PFX's private key signs and decrypts, its certificate verifies and is encrypted to. */
  @Test
  public void rsaWithCertificates() throws Exception {
    java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
    ks.load(new ByteArrayInputStream(XmlsigTest.P12), "pass12".toCharArray());
    PrivateKey priv = (PrivateKey) ks.getKey("k", "pass12".toCharArray());
    java.security.cert.Certificate cert = ks.getCertificate("k");
    Rsa rsa = new Rsa(context);
    rsa.setCertificate(new Certificate(Certificate.cstPFXBlob, XmlsigTest.P12, "pass12", "*"));
    rsa.setSignerCert(new Certificate(cert.getEncoded()));
    rsa.setRecipientCert(new Certificate(cert.getEncoded()));
    rsa.setHashAlgorithm(Rsa.rhaSHA256);
    rsa.setInputMessage(MSG);
    rsa.sign();
    Signature s = Signature.getInstance("SHA256withRSA");
    s.initVerify(cert);
    s.update(MSG);
    assertTrue(s.verify(rsa.getHashSignature()));
    s.initSign(priv);
    s.update(MSG);
    rsa.setHashSignature(s.sign());
    rsa.setInputMessage(MSG);
    assertTrue(rsa.verifySignature());

    rsa.setInputMessage(MSG);
    rsa.encrypt();
    Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    c.init(Cipher.DECRYPT_MODE, priv);
    assertArrayEquals(MSG, c.doFinal(rsa.getOutputMessage()));
    c.init(Cipher.ENCRYPT_MODE, cert);
    rsa.setInputMessage(c.doFinal(MSG));
    rsa.decrypt();
    assertArrayEquals(MSG, rsa.getOutputMessage());
  }

  @Test
  public void dsa() throws Exception {
    Dsa dsa = new Dsa(context);
    dsa.createKey();
    DSAKey key = dsa.getKey();
    dsa.setSignerKey(new DSAKey(key.getP(), key.getQ(), key.getG(), null, key.getY()));
    KeyFactory f = KeyFactory.getInstance("DSA");
    BigInteger p = big(key.getP()), q = big(key.getQ()), g = big(key.getG());
    PublicKey pub = f.generatePublic(new DSAPublicKeySpec(big(key.getY()), p, q, g));
    PrivateKey priv = f.generatePrivate(new DSAPrivateKeySpec(big(key.getX()), p, q, g));
    dsa.config("HashSignatureFormat=1"); // DER, as java.security.Signature writes it

    int[] hashes = {Dsa.dhaSHA1, Dsa.dhaSHA256};
    String[] names = {"SHA1withDSA", "SHA256withDSA"};
    for (int i = 0; i < 2; i++) {
      dsa.setHashAlgorithm(hashes[i]);
      for (int round = 0; round < 4; round++) { // r or s with its top bit set needs a DER zero byte
        dsa.setInputMessage(MSG);
        dsa.sign();
        byte[] signature = dsa.getHashSignature();
        dsa.setInputMessage(MSG);
        assertTrue(names[i], dsa.verifySignature());
        Signature s = Signature.getInstance(names[i], new BouncyCastleProvider()); // strict DER
        s.initVerify(pub);
        s.update(MSG);
        assertTrue("JDK verifies " + names[i], s.verify(signature));
        s.initSign(priv);
        s.update(MSG);
        dsa.setHashSignature(s.sign());
        dsa.setInputMessage(MSG);
        assertTrue("verifies the JDK's " + names[i], dsa.verifySignature());
      }
    }
  }

  /** Private keys exported as text and set again sign; DSA's public key text holds no x. */
  @Test
  public void keysAsText() throws Exception {
    Rsa rsa = new Rsa(context);
    rsa.createKey();
    RSAKey rsaKey = new RSAKey();
    rsaKey.setPrivateKey(rsa.getKey().getPrivateKey());
    assertTrue("RSA", rsaSigns(rsaKey, (PublicKey) jdkKeys(rsa.getKey())[0]));

    Dsa dsa = new Dsa(context);
    dsa.createKey();
    DSAKey key = dsa.getKey(), dsaKey = new DSAKey();
    assertTrue(key.getPublicKey(), key.getPublicKey().startsWith("-----BEGIN DSA PUBLIC KEY"));
    dsaKey.setPrivateKey(key.getPrivateKey());
    assertTrue("DSA", dsaSigns(dsaKey, jdkDsaPublic(key)));
  }

  /** The key constructors that take private values give keys that sign. */
  @Test
  public void keyConstructors() throws Exception {
    Rsa rsa = new Rsa(context);
    rsa.createKey();
    RSAKey k = rsa.getKey();
    RSAKey key = new RSAKey(k.getModulus(), k.getExponent(), k.getD(), k.getP(), k.getQ(), k.getDP());
    assertTrue("RSA", rsaSigns(key, (PublicKey) jdkKeys(k)[0]));

    Dsa dsa = new Dsa(context);
    dsa.createKey();
    DSAKey d = dsa.getKey();
    assertTrue("DSA", dsaSigns(new DSAKey(d.getP(), d.getQ(), d.getG(), d.getX()), jdkDsaPublic(d)));
  }

  /** An ECC public key text is read by BouncyCastle as the same point. */
  @Test
  public void eccKeyText() throws Exception {
    KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
    gen.initialize(new ECGenParameterSpec("secp256r1"));
    ECPublicKey pub = (ECPublicKey) gen.generateKeyPair().getPublic();
    ECCKey key = new ECCKey(BigIntegers.asUnsignedByteArray(32, pub.getW().getAffineX()),
        BigIntegers.asUnsignedByteArray(32, pub.getW().getAffineY()), ECCKey.secp256r1);
    SubjectPublicKeyInfo info = (SubjectPublicKeyInfo) new PEMParser(new StringReader(key.getPublicKey())).readObject();
    PublicKey read = new JcaPEMKeyConverter().setProvider(new BouncyCastleProvider()).getPublicKey(info);
    assertEquals(pub.getW(), ((ECPublicKey) read).getW());
  }

  @Test
  public void elgamal() throws Exception {
    Elgamal elgamal = new Elgamal(context);
    elgamal.createKey();
    ElgamalKey key = elgamal.getKey();
    elgamal.setRecipientKey(new ElgamalKey(key.getG(), key.getP(), key.getY()));
    elgamal.setInputMessage(MSG);
    elgamal.encrypt();
    byte[] encrypted = elgamal.getOutputMessage();
    assertFalse(Arrays.equals(MSG, encrypted));
    elgamal.setInputMessage(encrypted);
    elgamal.decrypt();
    assertArrayEquals(MSG, elgamal.getOutputMessage());

    Elgamal other = new Elgamal(context); // a public key set into a private one replaces it whole
    other.createKey();
    key.setPublicKey(other.getKey().getPublicKey());
    assertEquals(other.getKey().getPublicKey(), key.getPublicKey());
    assertEquals("", key.getPrivateKey());
  }

  /** Key length and JDK name of each Ezcrypt algorithm (null: not in the JDK). */
  static final int[] KEY_LENGTHS = {32, 16, 16, 8, 16, 16, 16, 16, 24, 32};
  static final String[] JDK_NAMES = {"AES", "Blowfish", null, "DES", null, "RC2", "ARCFOUR", null, "DESede", null};

  @Test
  public void ezcrypt() throws Exception {
    Ezcrypt ez = new Ezcrypt(context);
    for (int alg = Ezcrypt.ezAES; alg <= Ezcrypt.ezTwofish; alg++) {
      byte[] key = Arrays.copyOf(MSG, KEY_LENGTHS[alg]);
      byte[] iv = Arrays.copyOfRange(MSG, 3, alg == Ezcrypt.ezAES || alg == Ezcrypt.ezTwofish ? 19 : 11);
      ez.setAlgorithm(alg);
      ez.setKey(key);
      ez.setIV(iv);
      ez.setInputMessage(MSG);
      ez.encrypt();
      byte[] encrypted = ez.getOutputMessage();
      ez.setInputMessage(encrypted);
      ez.decrypt();
      assertArrayEquals("algorithm " + alg, MSG, ez.getOutputMessage());
      if (JDK_NAMES[alg] == null) continue;
      boolean stream = alg == Ezcrypt.ezRC4;
      Cipher c = Cipher.getInstance(stream ? "ARCFOUR" : JDK_NAMES[alg] + "/CBC/PKCS5Padding");
      AlgorithmParameterSpec spec = stream ? null : alg == Ezcrypt.ezRC2 ? new RC2ParameterSpec(128, iv) : new IvParameterSpec(iv);
      c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, JDK_NAMES[alg]), spec);
      assertArrayEquals("JDK " + JDK_NAMES[alg], c.doFinal(MSG), encrypted);
    }

    ez.setAlgorithm(Ezcrypt.ezAES);
    ez.setKey(Arrays.copyOf(MSG, 32));
    ez.setIV(Arrays.copyOf(MSG, 16));
    ez.setInputMessage(MSG);
    ez.encrypt();
    byte[] encrypted = ez.getOutputMessage();
    File in = File.createTempFile("ezcrypt", ".enc"), out = new File(in + ".dec");
    Files.write(in.toPath(), encrypted);
    ez.setInputFile(in.getPath());
    ez.setOutputFile(out.getPath());
    ez.decrypt();
    assertArrayEquals(MSG, Files.readAllBytes(out.toPath()));
    ByteArrayOutputStream sink = new ByteArrayOutputStream();
    ez.setInputStream(new ByteArrayInputStream(encrypted));
    ez.setOutputStream(sink);
    ez.decrypt();
    assertArrayEquals(MSG, sink.toByteArray());
    ByteArrayOutputStream blocks = new ByteArrayOutputStream();
    blocks.write(ez.encryptBlock(Arrays.copyOf(MSG, 20), false));
    blocks.write(ez.encryptBlock(Arrays.copyOfRange(MSG, 20, MSG.length), true));
    assertArrayEquals(encrypted, blocks.toByteArray());
  }

  /** A tampered message fails verification, the wrong key fails decryption, a long message is refused. */
  @Test
  public void rules() throws Exception {
    Rsa rsa = rsaWithKey(context);
    rsa.setInputMessage(MSG);
    rsa.sign();
    byte[] tampered = MSG.clone();
    tampered[0] ^= 1;
    rsa.setInputMessage(tampered);
    assertFalse(rsa.verifySignature());

    Dsa dsa = new Dsa(context);
    dsa.createKey();
    DSAKey key = dsa.getKey();
    dsa.setSignerKey(new DSAKey(key.getP(), key.getQ(), key.getG(), null, key.getY()));
    dsa.setInputMessage(MSG);
    dsa.sign();
    dsa.setInputMessage(tampered);
    assertFalse(dsa.verifySignature());

    rsa.setInputMessage(MSG);
    rsa.encrypt();
    byte[] encrypted = rsa.getOutputMessage();
    rsa.createKey(); // another key pair
    rsa.setInputMessage(encrypted);
    try {
      rsa.decrypt();
      fail("decrypted with the wrong key");
    } catch (BraraVikException expected) {
    }

    rsa.setInputMessage(new byte[2048 / 8 - 10]); // PKCS #1 v1.5 takes at most k - 11 bytes
    try {
      rsa.encrypt();
      fail("too long a message was encrypted");
    } catch (BraraVikException expected) {
    }
  }
}
