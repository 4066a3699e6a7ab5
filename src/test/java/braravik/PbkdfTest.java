package braravik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** createKey for every hash constant: PBKDF2 against javax.crypto, PBKDF1 against MessageDigest. */
@RunWith(RobolectricTestRunner.class)
public class PbkdfTest {
  private static final int ITERATIONS = 3;

  private static byte[] pbkdf1(String hash, int bytes, byte[] password) throws Exception {
    MessageDigest first = MessageDigest.getInstance(hash);
    first.update(password);
    byte[] t = first.digest("salt".getBytes());
    for (int i = 1; i < ITERATIONS; i++) t = MessageDigest.getInstance(hash).digest(t);
    return Arrays.copyOf(t, bytes);
  }

  @Test
  public void keysMatchTheJdkForEveryHashAndVersion() throws Exception {
    Pbkdf pbkdf = new Pbkdf(RuntimeEnvironment.getApplication());
    pbkdf.setPassword("password");
    pbkdf.setSalt("salt");
    pbkdf.setIterations(ITERATIONS);
    // PBKDF2, 320 bits: several HMAC blocks. The JDK has no PBKDF2 with HMAC-MD5 or -RIPEMD160:
    // those values are Python's hashlib.pbkdf2_hmac.
    String[] prf = {"SHA1", "SHA224", "SHA256", "SHA384", "SHA512",
        "f6acd4bda3e4d3d831a5f61da9ca9d5c3877566e979f4928778d81be4f2e9433a31043bbf3945c35",
        "9ca4d509610a8b37dcf0f67242c5dce427aba359131da62169c0a7e6280f8455763db3bbd875de6a"};
    pbkdf.setVersion(Pbkdf.vPBKDF2);
    pbkdf.setKeyLength(320);
    for (int alg = Pbkdf.pbHMACSHA1; alg <= Pbkdf.pbHMACRIPEMD160; alg++) {
      byte[] want = prf[alg].length() > 6 ? HexFormat.of().parseHex(prf[alg])
          : SecretKeyFactory.getInstance("PBKDF2WithHmac" + prf[alg]).generateSecret(
              new PBEKeySpec("password".toCharArray(), "salt".getBytes(), ITERATIONS, 320)).getEncoded();
      pbkdf.setAlgorithm(alg);
      pbkdf.createKey();
      assertArrayEquals("PBKDF2 " + alg, want, pbkdf.getKey());
    }
    pbkdf.setVersion(Pbkdf.vPBKDF1);
    pbkdf.setKeyLength(128);
    String[] hash = {"SHA-1", "MD5", "MD2"};
    for (int alg = Pbkdf.pbSHA1; alg <= Pbkdf.pbMD2; alg++) {
      pbkdf.setAlgorithm(alg);
      pbkdf.createKey();
      assertArrayEquals("PBKDF1 " + alg, pbkdf1(hash[alg - Pbkdf.pbSHA1], 16, "password".getBytes()), pbkdf.getKey());
    }
  }

  /** PBKDF1 takes a password outside Latin-1 as its UTF-8 bytes, and a password given as bytes as they are, as PBKDF2 does. */
  @Test
  public void pbkdf1TakesTheWholePassword() throws Exception {
    String password = "p\u00e4ssw\u00f6rd-\u00df\u20ac";
    Pbkdf pbkdf = new Pbkdf(RuntimeEnvironment.getApplication());
    pbkdf.setPassword(password);
    pbkdf.setSalt("salt");
    pbkdf.setIterations(ITERATIONS);
    pbkdf.setVersion(Pbkdf.vPBKDF1);
    pbkdf.setAlgorithm(Pbkdf.pbSHA1);
    pbkdf.setKeyLength(160);
    pbkdf.createKey();
    assertArrayEquals(pbkdf1("SHA-1", 20, password.getBytes(StandardCharsets.UTF_8)), pbkdf.getKey());
    byte[] notUtf8 = {(byte) 0xff, (byte) 0xfe, 0, (byte) 0x80, 0x41, (byte) 0xc3}; // taken as given
    pbkdf.setPassword(notUtf8);
    pbkdf.createKey();
    assertArrayEquals(pbkdf1("SHA-1", 20, notUtf8), pbkdf.getKey());
  }

  /** With EncodeKey the key comes as hex text, the same text on every read. */
  @Test
  public void encodedKeyReadsTheSameEachTime() throws Exception {
    Pbkdf pbkdf = new Pbkdf(RuntimeEnvironment.getApplication());
    pbkdf.setPassword("password");
    pbkdf.setSalt("salt");
    pbkdf.setIterations(ITERATIONS);
    pbkdf.setKeyLength(160);
    pbkdf.config("EncodeKey=true");
    pbkdf.createKey();
    String want = HexFormat.of().withUpperCase().formatHex(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
        .generateSecret(new PBEKeySpec("password".toCharArray(), "salt".getBytes(), ITERATIONS, 160)).getEncoded());
    assertEquals(want, new String(pbkdf.getKey()));
    assertEquals(want, new String(pbkdf.getKey()));
  }
}
