package ZaldeBex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Random;
import java.util.function.Supplier;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Test;

/**
 * The symmetric algorithms the provider hands out, driven as the engines drive them (mode,
 * padding, key and IV set, then getEncryptor/getDecryptor and transformBytes), against the JDK's
 * own ciphers.
 */
public class BlockCipherTest {
  private static final Object[][] CIPHERS = {
    // algorithm, JDK name, key bytes
    { (Supplier<CipherBase>) Rijndael::new, "AES", 16 },
    { (Supplier<CipherBase>) Rijndael::new, "AES", 32 },
    { (Supplier<CipherBase>) DesAlgorithm::new, "DES", 8 },
    { (Supplier<CipherBase>) TripleDesEngine::new, "DESede", 24 },
    { (Supplier<CipherBase>) BlowfishAlgorithm::new, "Blowfish", 16 },
    { (Supplier<CipherBase>) Rc2Algorithm::new, "RC2", 5 },
    { (Supplier<CipherBase>) Rc2Algorithm::new, "RC2", 16 },
  };
  private static final Object[][] MODES = {
    // mode, padding, JDK transformation, plaintext length
    { 2, 1, "/ECB/NoPadding", 0 },
    { 1, 2, "/CBC/PKCS5Padding", 21 },
    { 3, 1, "/OFB/NoPadding", 21 },
    { 4, 1, "/CFB/NoPadding", 21 },
  };

  @Test
  public void blockCiphersMatchTheJdk() throws Exception {
    Random random = new Random(7);
    for (Object[] c : CIPHERS) {
      for (Object[] m : MODES) {
        @SuppressWarnings("unchecked")
        CipherBase cipher = ((Supplier<CipherBase>) c[0]).get();
        byte[] key = bytes(random, (Integer) c[2]);
        byte[] iv = bytes(random, cipher.getBlockSize() / 8);
        int length = (Integer) m[3] == 0 ? cipher.getBlockSize() / 8 : (Integer) m[3];
        byte[] plain = bytes(random, length);
        cipher.setMode((Integer) m[0]);
        cipher.setPadding((Integer) m[1]);
        cipher.setKey(key);
        cipher.setIv(iv);
        Cipher jdk = Cipher.getInstance(c[1] + (String) m[2]);
        SecretKeySpec spec = new SecretKeySpec(key, (String) c[1]);
        if ((Integer) m[0] == 2)
          jdk.init(Cipher.ENCRYPT_MODE, spec);
        else
          jdk.init(Cipher.ENCRYPT_MODE, spec, new IvParameterSpec(iv));
        byte[] expected = jdk.doFinal(plain);
        String what = c[1] + " " + (key.length * 8) + (String) m[2];
        assertArrayEquals(what, expected, cipher.getEncryptor().transformBytes(plain, 0, length));
        assertArrayEquals(what, plain, cipher.getDecryptor().transformBytes(expected, 0, expected.length));
      }
    }
  }

  /** The known-answer vectors of the Twofish paper (a zero block under three keys) and of RFC 2144 (CAST5). */
  @Test
  public void knownAnswersMatch() throws Exception {
    Object[][] vectors = {
      { (Supplier<CipherBase>) TwofishAlgorithm::new, "00000000000000000000000000000000", "00000000000000000000000000000000", "9F589F5CF6122C32B6BFEC2F2AE8C35A" },
      { (Supplier<CipherBase>) TwofishAlgorithm::new, "0123456789ABCDEFFEDCBA98765432100011223344556677", "00000000000000000000000000000000", "CFD1D2E5A9BE9CDF501F13B892BD2248" },
      { (Supplier<CipherBase>) TwofishAlgorithm::new, "0123456789ABCDEFFEDCBA987654321000112233445566778899AABBCCDDEEFF", "00000000000000000000000000000000", "37527BE0052334B89F0CFCCAE87CFA20" },
      { (Supplier<CipherBase>) Cast5Algorithm::new, "0123456712345678234567893456789A", "0123456789ABCDEF", "238B4FE5847E44B2" },
    };
    for (Object[] v : vectors) {
      @SuppressWarnings("unchecked")
      CipherBase cipher = ((Supplier<CipherBase>) v[0]).get();
      byte[] plain = hex((String) v[2]);
      cipher.setMode(2);
      cipher.setPadding(1);
      cipher.setKey(hex((String) v[1]));
      assertArrayEquals((String) v[1], hex((String) v[3]), cipher.getEncryptor().transformBytes(plain, 0, plain.length));
      assertArrayEquals((String) v[1], plain, cipher.getDecryptor().transformBytes(hex((String) v[3]), 0, plain.length));
    }
  }

  /**
   * AES-GCM driven as CryptoProcessor drives it (IV, additional data, tag length or expected tag,
   * then all but the last block through processBlock and the rest through transformBytes),
   * against the JDK's AES/GCM/NoPadding; a 96-bit IV and a longer one that is hashed into J0.
   */
  @Test
  public void gcmMatchesTheJdk() throws Exception {
    Random random = new Random(11);
    for (int ivLength : new int[] { 12, 16 }) {
      byte[] key = bytes(random, 16);
      byte[] iv = bytes(random, ivLength);
      byte[] aad = bytes(random, 20);
      byte[] plain = bytes(random, 37);
      Cipher jdk = Cipher.getInstance("AES/GCM/NoPadding");
      jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(96, iv));
      jdk.updateAAD(aad);
      byte[] expected = jdk.doFinal(plain);
      byte[] tag = Arrays.copyOfRange(expected, 37, expected.length);
      AeadCipher engine = AeadCipher.getAesGcmInstance();
      engine.setKey(key);
      engine.setIV(iv);
      engine.setAdditionalData(aad);
      engine.setTagLength(96);
      BlockCipher6 encryptor = engine.createEncryptor();
      assertArrayEquals(Arrays.copyOf(expected, 37), runInTwoParts(encryptor, plain));
      assertArrayEquals(tag, ((CipherOutput) encryptor).getTag());
      engine.setAuthTag(tag);
      assertArrayEquals(plain, runInTwoParts(engine.createDecryptor(), Arrays.copyOf(expected, 37)));
      tag[0] ^= 1;
      engine.setAuthTag(tag);
      try {
        runInTwoParts(engine.createDecryptor(), Arrays.copyOf(expected, 37));
        fail("a wrong tag was taken");
      } catch (DecodeException e) {
        assertEquals(2001, DecodeException.errorCodeOf(e));
      }
    }
  }

  private static byte[] runInTwoParts(BlockCipher6 transform, byte[] input) throws Exception {
    byte[] out = new byte[input.length];
    transform.processBlock(input, 0, 16, out, 0);
    byte[] rest = transform.transformBytes(input, 16, input.length - 16);
    System.arraycopy(rest, 0, out, 16, rest.length);
    return out;
  }

  private static byte[] hex(String s) {
    byte[] b = new byte[s.length() / 2];
    for (int i = 0; i < b.length; i++)
      b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
    return b;
  }

  private static byte[] bytes(Random random, int n) {
    byte[] b = new byte[n];
    random.nextBytes(b);
    return b;
  }
}
