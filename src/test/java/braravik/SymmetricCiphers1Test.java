package braravik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Aes, Blowfish, Twofish, Cast and Idea built with a Context: with no licence each shows its
 * evaluation dialog and goes on. Each round-trips a message in every cipher mode and padding it
 * lists; AES and Blowfish also match javax.crypto.
 */
@RunWith(RobolectricTestRunner.class)
public class SymmetricCiphers1Test {
  static final byte[] KEY = bytes(32, 1), IV = bytes(16, 101), PLAIN = bytes(37, 7);
  final Context context = RuntimeEnvironment.getApplication();

  static byte[] bytes(int length, int first) {
    byte[] b = new byte[length];
    for (int i = 0; i < length; i++) b[i] = (byte) (first + 13 * i);
    return b;
  }

  /** The message for a padding: pmNone (2) takes whole blocks only, so it gets 32 bytes. */
  static byte[] plain(int padding) {
    return padding == 2 ? Arrays.copyOf(PLAIN, 32) : PLAIN;
  }

  static byte[] jdk(String transformation, byte[] key, byte[] iv, byte[] plain) throws Exception {
    Cipher c = Cipher.getInstance(transformation);
    c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, transformation.split("/")[0]), iv == null ? null : new IvParameterSpec(iv));
    return c.doFinal(plain);
  }

  static String hex(byte[] b) {
    StringBuilder s = new StringBuilder();
    for (byte x : b) s.append(String.format("%02X", x));
    return s.toString();
  }

  @Test
  public void readmeExample() throws Exception {
    Aes aes = new Aes(context);              // no licence: shows the evaluation notice, then goes on
    aes.setKeyPassword("a secret");          // or setKey (16, 24 or 32 bytes) and setIV
    aes.setInputMessage("Attack at dawn");
    aes.encrypt();
    byte[] secret = aes.getOutputMessage();
    aes.setInputMessage(secret);
    aes.decrypt();
    String message = new String(aes.getOutputMessage());

    assertEquals("Attack at dawn", message);
    assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test
  public void aes() throws Exception {
    Aes aes = new Aes(context);
    aes.setKey(KEY);
    aes.setIV(IV);
    for (int mode = Aes.cmCBC; mode <= Aes.cmGCM; mode++) {
      for (int padding = Aes.pmPKCS7; padding <= Aes.pmISO10126; padding++) {
        aes.setCipherMode(mode);
        aes.setPaddingMode(padding);
        aes.setInputMessage(plain(padding));
        aes.encrypt();
        aes.setInputMessage(aes.getOutputMessage());
        aes.decrypt();
        assertArrayEquals("mode " + mode + " padding " + padding, plain(padding), aes.getOutputMessage());
      }
    }
    aes.setCipherMode(Aes.cmCBC);
    aes.setPaddingMode(Aes.pmPKCS7);
    byte[] expected = jdk("AES/CBC/PKCS5Padding", KEY, IV, PLAIN);
    byte[] first = aes.encryptBlock(Arrays.copyOf(PLAIN, 20), false);
    byte[] rest = aes.encryptBlock(Arrays.copyOfRange(PLAIN, 20, 37), true);
    assertEquals(hex(expected), hex(first) + hex(rest));
    aes.config("IncludeIV=true"); // decrypted in blocks, the first shorter than the IV before the data
    byte[] sealed = aes.encryptBlock(PLAIN, true);
    first = aes.decryptBlock(Arrays.copyOf(sealed, 10), false);
    rest = aes.decryptBlock(Arrays.copyOfRange(sealed, 10, sealed.length), true);
    assertEquals(hex(PLAIN), hex(first) + hex(rest));
    aes.config("IncludeIV=false");

    aes.setUseHex(true);
    aes.setInputMessage(PLAIN);
    aes.encrypt();
    assertEquals(hex(expected), new String(aes.getOutputMessage()).toUpperCase());
    aes.setInputMessage(aes.getOutputMessage());
    aes.decrypt();
    assertArrayEquals(PLAIN, aes.getOutputMessage());
  }

  @Test
  public void blowfish() throws Exception {
    Blowfish blowfish = new Blowfish(context);
    blowfish.setKey(KEY);
    blowfish.setIV(Arrays.copyOf(IV, 8));
    for (int mode = Blowfish.cmCBC; mode <= Blowfish.cm8OFB; mode++) {
      for (int padding = Blowfish.pmPKCS7; padding <= Blowfish.pmISO10126; padding++) {
        blowfish.setCipherMode(mode);
        blowfish.setPaddingMode(padding);
        blowfish.setInputMessage(plain(padding));
        blowfish.encrypt();
        blowfish.setInputMessage(blowfish.getOutputMessage());
        blowfish.decrypt();
        assertArrayEquals("mode " + mode + " padding " + padding, plain(padding), blowfish.getOutputMessage());
      }
    }
    blowfish.setCipherMode(Blowfish.cmCBC);
    blowfish.setPaddingMode(Blowfish.pmPKCS7);
    blowfish.setInputMessage(PLAIN);
    blowfish.encrypt();
    assertArrayEquals(jdk("Blowfish/CBC/PKCS5Padding", KEY, Arrays.copyOf(IV, 8), PLAIN), blowfish.getOutputMessage());
  }

  @Test
  public void twofish() throws Exception {
    Twofish twofish = new Twofish(context);
    twofish.setKey(KEY);
    twofish.setIV(IV);
    for (int mode = Twofish.cmCBC; mode <= Twofish.cm8OFB; mode++) {
      for (int padding = Twofish.pmPKCS7; padding <= Twofish.pmISO10126; padding++) {
        twofish.setCipherMode(mode);
        twofish.setPaddingMode(padding);
        twofish.setInputMessage(plain(padding));
        twofish.encrypt();
        twofish.setInputMessage(twofish.getOutputMessage());
        twofish.decrypt();
        assertArrayEquals("mode " + mode + " padding " + padding, plain(padding), twofish.getOutputMessage());
      }
    }
  }

  @Test
  public void cast() throws Exception {
    Cast cast = new Cast(context);
    cast.setKey(Arrays.copyOf(KEY, 16));
    cast.setIV(Arrays.copyOf(IV, 8));
    for (int mode = Cast.cmCBC; mode <= Cast.cm8OFB; mode++) {
      for (int padding = Cast.pmPKCS7; padding <= Cast.pmISO10126; padding++) {
        cast.setCipherMode(mode);
        cast.setPaddingMode(padding);
        cast.setInputMessage(plain(padding));
        cast.encrypt();
        cast.setInputMessage(cast.getOutputMessage());
        cast.decrypt();
        assertArrayEquals("mode " + mode + " padding " + padding, plain(padding), cast.getOutputMessage());
      }
    }
  }

  @Test
  public void idea() throws Exception {
    Idea idea = new Idea(context);
    idea.setKey(Arrays.copyOf(KEY, 16));
    idea.setIV(Arrays.copyOf(IV, 8));
    for (int mode = Idea.cmCBC; mode <= Idea.cm8OFB; mode++) {
      for (int padding = Idea.pmPKCS7; padding <= Idea.pmISO10126; padding++) {
        idea.setCipherMode(mode);
        idea.setPaddingMode(padding);
        idea.setInputMessage(plain(padding));
        idea.encrypt();
        idea.setInputMessage(idea.getOutputMessage());
        idea.decrypt();
        assertArrayEquals("mode " + mode + " padding " + padding, plain(padding), idea.getOutputMessage());
      }
    }
  }

  /** KeyPassword reaches the key derivation whole: characters above U+00FF give their own keys. */
  @Test
  public void keyPasswordOutsideLatin1() throws Exception {
    Aes aes = new Aes(context);
    aes.setInputMessage(PLAIN);
    aes.setKeyPassword("\u043f\u0430\u0440\u043e\u043b\u044c");
    aes.encrypt();
    byte[] first = aes.getOutputMessage();
    aes.setKeyPassword("\u0441\u0435\u043a\u0440\u0435\u0442");
    aes.setInputMessage(PLAIN);
    aes.encrypt();
    assertFalse(Arrays.equals(first, aes.getOutputMessage()));
  }

  /** XXTEA takes config("BlockSize=N") on the operation that follows it: a round trip, and rule 119 at once. */
  @Test
  public void teaBlockSizeAppliesToTheNextOperation() throws Exception {
    Tea tea = new Tea(context);
    tea.setKey(Arrays.copyOf(KEY, 16));
    tea.setIV(IV);
    tea.config("BlockSize=128");
    byte[] plain = bytes(53, 3);
    tea.setInputMessage(plain);
    tea.encrypt();
    assertEquals(64, tea.getOutputMessage().length);
    tea.setInputMessage(tea.getOutputMessage());
    tea.decrypt();
    assertArrayEquals(plain, tea.getOutputMessage());
    tea.config("BlockSize=4096");
    try {
      tea.encrypt();
      fail("PKCS7 with 4096-bit blocks");
    } catch (BraraVikException e) {
      assertEquals(119, e.getCode());
    }
  }

  /** A wrong key length and a partial block without padding are refused; so is an existing output file until Overwrite is on. */
  @Test
  public void rules() throws Exception {
    Aes aes = new Aes(context);
    aes.setIV(IV);
    aes.setKey(Arrays.copyOf(KEY, 15));
    aes.setInputMessage(PLAIN);
    assertRefused(aes, "Key size");

    aes.setKey(KEY);
    aes.setPaddingMode(Aes.pmNone);
    assertRefused(aes, "Padding is set to None");

    aes.setPaddingMode(Aes.pmPKCS7);
    File plainFile = File.createTempFile("plain", ".bin");
    File cipherFile = File.createTempFile("cipher", ".bin");
    Files.write(plainFile.toPath(), PLAIN);
    aes.setInputFile(plainFile.getPath());
    aes.setOutputFile(cipherFile.getPath());
    int[] progress = new int[1];
    aes.addAesEventListener(new DefaultAesEventListener() {
      @Override public void progress(AesProgressEvent e) { progress[0] = e.percentProcessed; }
    });
    assertRefused(aes, "Overwrite");
    aes.setOverwrite(true);
    aes.encrypt();
    assertEquals(100, progress[0]);
    assertArrayEquals(jdk("AES/CBC/PKCS5Padding", KEY, IV, PLAIN), Files.readAllBytes(cipherFile.toPath()));
  }

  static void assertRefused(Aes aes, String message) {
    try {
      aes.encrypt();
      fail("refused: " + message);
    } catch (BraraVikException e) {
      assertTrue(e.getMessage(), e.getMessage().contains(message));
    }
  }
}
