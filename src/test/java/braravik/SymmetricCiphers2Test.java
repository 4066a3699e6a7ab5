package braravik;

import static braravik.SymmetricCiphers1Test.IV;
import static braravik.SymmetricCiphers1Test.KEY;
import static braravik.SymmetricCiphers1Test.PLAIN;
import static braravik.SymmetricCiphers1Test.jdk;
import static braravik.SymmetricCiphers1Test.plain;
import static org.junit.Assert.assertArrayEquals;

import android.content.Context;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Des, Tripledes, Rc2, Rc4 and Tea built with a Context (the evaluation dialog shows and they go
 * on): round trips in every mode and padding they list, and DES, DESede, RC2 and RC4 against
 * javax.crypto.
 */
@RunWith(RobolectricTestRunner.class)
public class SymmetricCiphers2Test {
  static final byte[] IV8 = Arrays.copyOf(IV, 8);
  final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void des() throws Exception {
    Des des = new Des(context);
    des.setKey(Arrays.copyOf(KEY, 8));
    des.setIV(IV8);
    for (int mode = Des.cmCBC; mode <= Des.cm8OFB; mode++) {
      for (int padding = Des.pmPKCS7; padding <= Des.pmISO10126; padding++) {
        des.setCipherMode(mode);
        des.setPaddingMode(padding);
        des.setInputMessage(plain(padding));
        des.encrypt();
        des.setInputMessage(des.getOutputMessage());
        des.decrypt();
        assertArrayEquals("mode " + mode + " padding " + padding, plain(padding), des.getOutputMessage());
      }
    }
    des.setCipherMode(Des.cmCBC);
    des.setPaddingMode(Des.pmPKCS7);
    des.setInputMessage(PLAIN);
    des.encrypt();
    assertArrayEquals(jdk("DES/CBC/PKCS5Padding", Arrays.copyOf(KEY, 8), IV8, PLAIN), des.getOutputMessage());
  }

  @Test
  public void tripledes() throws Exception {
    Tripledes tripledes = new Tripledes(context);
    tripledes.setKey(Arrays.copyOf(KEY, 24));
    tripledes.setIV(IV8);
    for (int mode = Tripledes.cmCBC; mode <= Tripledes.cm8OFB; mode++) {
      for (int padding = Tripledes.pmPKCS7; padding <= Tripledes.pmISO10126; padding++) {
        tripledes.setCipherMode(mode);
        tripledes.setPaddingMode(padding);
        tripledes.setInputMessage(plain(padding));
        tripledes.encrypt();
        tripledes.setInputMessage(tripledes.getOutputMessage());
        tripledes.decrypt();
        assertArrayEquals("mode " + mode + " padding " + padding, plain(padding), tripledes.getOutputMessage());
      }
    }
    tripledes.setCipherMode(Tripledes.cmCBC);
    tripledes.setPaddingMode(Tripledes.pmPKCS7);
    tripledes.setInputMessage(PLAIN);
    tripledes.encrypt();
    assertArrayEquals(jdk("DESede/CBC/PKCS5Padding", Arrays.copyOf(KEY, 24), IV8, PLAIN), tripledes.getOutputMessage());
  }

  @Test
  public void rc2() throws Exception {
    Rc2 rc2 = new Rc2(context);
    rc2.setKey(Arrays.copyOf(KEY, 16));
    rc2.setIV(IV8);
    for (int mode = Rc2.cmCBC; mode <= Rc2.cm8OFB; mode++) {
      for (int padding = Rc2.pmPKCS7; padding <= Rc2.pmISO10126; padding++) {
        rc2.setCipherMode(mode);
        rc2.setPaddingMode(padding);
        rc2.setInputMessage(plain(padding));
        rc2.encrypt();
        rc2.setInputMessage(rc2.getOutputMessage());
        rc2.decrypt();
        assertArrayEquals("mode " + mode + " padding " + padding, plain(padding), rc2.getOutputMessage());
      }
    }
    rc2.setCipherMode(Rc2.cmCBC);
    rc2.setPaddingMode(Rc2.pmPKCS7);
    rc2.setInputMessage(PLAIN);
    rc2.encrypt();
    Cipher c = Cipher.getInstance("RC2/CBC/PKCS5Padding");
    c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(KEY, 16), "RC2"), new RC2ParameterSpec(128, IV8));
    assertArrayEquals(c.doFinal(PLAIN), rc2.getOutputMessage());
  }

  @Test
  public void rc4() throws Exception {
    Rc4 rc4 = new Rc4(context);
    rc4.setKey(Arrays.copyOf(KEY, 16));
    rc4.setInputMessage(PLAIN);
    rc4.encrypt();
    byte[] encrypted = rc4.getOutputMessage();
    assertArrayEquals(jdk("ARCFOUR", Arrays.copyOf(KEY, 16), null, PLAIN), encrypted);
    rc4.setInputMessage(encrypted);
    rc4.decrypt();
    assertArrayEquals(PLAIN, rc4.getOutputMessage());
  }

  @Test
  public void tea() throws Exception {
    Tea tea = new Tea(context);
    tea.setKey(Arrays.copyOf(KEY, 16));
    tea.setIV(IV8);
    for (int algorithm = Tea.taXXTEA; algorithm <= Tea.taTEA; algorithm++) {
      tea.setAlgorithm(algorithm);
      for (int mode = Tea.cmCBC; mode <= Tea.cm8OFB; mode++) {
        for (int padding = Tea.pmPKCS7; padding <= Tea.pmISO10126; padding++) {
          tea.setCipherMode(mode);
          tea.setPaddingMode(padding);
          tea.setInputMessage(plain(padding));
          tea.encrypt();
          tea.setInputMessage(tea.getOutputMessage());
          tea.decrypt();
          assertArrayEquals(algorithm + " mode " + mode + " padding " + padding, plain(padding), tea.getOutputMessage());
        }
      }
    }
  }
}
