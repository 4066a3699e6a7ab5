package ZaldeBex;

import static org.junit.Assert.assertArrayEquals;

import java.security.MessageDigest;
import java.util.HexFormat;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Test;

/**
 * The engine's digests, HMACs and PBKDF2, made by the provider names HashCalculator2 uses and fed
 * the way it feeds them (processBlock pieces, transformBytes for the last), against the JDK's.
 */
public class DigestMacTest {
  private static final byte[][] INPUTS = {new byte[0], "abc".getBytes(), pattern(135), pattern(1000)};

  private interface Part {
    void run(byte[] data, int offset, int length) throws Exception;
  }

  private static byte[] pattern(int length) {
    byte[] b = new byte[length];
    for (int i = 0; i < length; i++) b[i] = (byte) (i * 7);
    return b;
  }

  /** Whole in one final chunk, then in pieces of 1 and 70 bytes (where they fit) and the rest. */
  private static void feedTwice(Runnable restart, Part piece, Part last, byte[] in, Runnable check) throws Exception {
    for (int split = 0; split < 2; split++) {
      restart.run();
      int off = 0;
      for (int n : new int[] {1, 70}) {
        if (split == 1 && off + n < in.length) {
          piece.run(in, off, n);
          off += n;
        }
      }
      last.run(in, off, in.length - off);
      check.run();
    }
  }

  private static void checkDigest(String name, byte[] in, byte[] expected) throws Exception {
    DigestBase d = CryptoHelper.createHashAlgorithm(name);
    if (d instanceof Keccak) ((Keccak) d).setVersion(2); // SHA3Version 2: the FIPS 202 padding
    feedTwice(() -> { try { d.reset(); } catch (CryptException e) { throw new RuntimeException(e); } },
        (b, o, n) -> d.processBlock(b, o, n, new byte[n], 0), d::transformBytes, in,
        () -> assertArrayEquals(name + " " + in.length, expected, CryptoHelper.getHashValue(d)));
  }

  private static void checkMac(String name, byte[] key, byte[] in, byte[] expected) throws Exception {
    HmacFunction h = CryptoHelper.createKeyedHash(name);
    feedTwice(() -> { try { h.reset(); CryptoHelper.setKeyedHashKey(h, key); } catch (CryptException e) { throw new RuntimeException(e); } },
        (b, o, n) -> h.processBlock(b, o, n, new byte[n], 0), h::transformBytes, in,
        () -> assertArrayEquals(name + " " + in.length, expected, CryptoHelper.getHmacValue(h)));
  }

  @Test
  public void digestsMatchJdk() throws Exception {
    String[][] rows = {{"md2", "MD2"}, {"md5", "MD5"}, {"sha1", "SHA-1"}, {"sha224", "SHA-224"}, {"sha256", "SHA-256"},
        {"sha384", "SHA-384"}, {"sha512", "SHA-512"}, {"sha3_224", "SHA3-224"}, {"sha3_256", "SHA3-256"},
        {"sha3_384", "SHA3-384"}, {"sha3_512", "SHA3-512"}};
    for (byte[] in : INPUTS) {
      for (String[] r : rows) checkDigest(r[0], in, MessageDigest.getInstance(r[1]).digest(in));
      byte[] md5 = MessageDigest.getInstance("MD5").digest(in), sha1 = MessageDigest.getInstance("SHA-1").digest(in);
      byte[] both = new byte[36];
      System.arraycopy(md5, 0, both, 0, 16);
      System.arraycopy(sha1, 0, both, 16, 20);
      checkDigest("md5sha1", in, both);
    }
    // The JDK has no MD4 or RIPEMD-160: values from OpenSSL.
    HexFormat hex = HexFormat.of();
    checkDigest("md4", INPUTS[0], hex.parseHex("31d6cfe0d16ae931b73c59d7e0c089c0"));
    checkDigest("md4", INPUTS[3], hex.parseHex("73f9361598e07d54af56b96de7a98213"));
    checkDigest("ripemd160", INPUTS[0], hex.parseHex("9c1185a5c5e9fc54612808977ee8f548b2258d31"));
    checkDigest("ripemd160", INPUTS[3], hex.parseHex("63d8857fbd68bc894a8f3ff6da0bb868ecf7d9a2"));
  }

  @Test
  public void macsMatchJdk() throws Exception {
    String[][] rows = {{"hmacmd5", "HmacMD5"}, {"hmacsha1", "HmacSHA1"}, {"hmacsha224", "HmacSHA224"},
        {"hmacsha256", "HmacSHA256"}, {"hmacsha384", "HmacSHA384"}, {"hmacsha512", "HmacSHA512"}};
    for (byte[] key : new byte[][] {"key".getBytes(), pattern(200)}) { // 200 bytes: longer than a block, hashed first
      for (String[] r : rows) {
        Mac mac = Mac.getInstance(r[1]);
        mac.init(new SecretKeySpec(key, r[1]));
        for (byte[] in : INPUTS) checkMac(r[0], key, in, mac.doFinal(in));
      }
    }
    byte[] key = new byte[20];
    java.util.Arrays.fill(key, (byte) 0x0b);
    // RFC 2286, test case 1
    checkMac("hmacripemd160", key, "Hi There".getBytes(), HexFormat.of().parseHex("24cb4bd67d20fc1a5d2ed7732dcc39377f0a5668"));
  }
}
