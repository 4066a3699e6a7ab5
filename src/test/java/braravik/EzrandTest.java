package braravik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Random bytes and ints for every algorithm; a seed repeats the output of the seeded ones. */
@RunWith(RobolectricTestRunner.class)
public class EzrandTest {

  private static Ezrand rand(int algorithm, byte[] seed) throws BraraVikException {
    Ezrand r = new Ezrand(RuntimeEnvironment.getApplication());
    r.setAlgorithm(algorithm);
    if (seed != null) r.setSeed(seed);
    return r;
  }

  private static void refused(Ezrand r, int code, boolean bytes) {
    try {
      if (bytes) r.getNextBytes(); else r.getNextInt();
      fail("refused with " + code);
    } catch (BraraVikException e) {
      assertEquals(code, e.getCode());
    }
  }

  @Test
  public void bytesAndIntsForEveryAlgorithm() throws Exception {
    byte[] seed = "seed".getBytes();
    for (int alg : new int[] {Ezrand.raISAAC, Ezrand.raPlatform, Ezrand.raSecurePlatform, Ezrand.raRC4Random}) {
      Ezrand r = rand(alg, null);
      r.setRandBytesLength(37);
      r.getNextBytes();
      assertEquals(37, r.getRandBytes().length);
      r.setMin(-5);
      r.setMax(7);
      for (int i = 0; i < 50; i++) {
        r.getNextInt();
        assertTrue(alg + ": " + r.getRandInt(), r.getRandInt() >= -5 && r.getRandInt() < 7);
      }
      r.setMin(8);
      refused(r, 105, false); // Min must be less than Max
      if (alg == Ezrand.raSecurePlatform) continue;
      Ezrand a = rand(alg, seed), b = rand(alg, seed);
      a.getNextBytes();
      b.getNextBytes();
      assertArrayEquals("seeded " + alg, a.getRandBytes(), b.getRandBytes());
    }
    refused(rand(Ezrand.raMSCryptoAPI, null), 101, true); // Windows' CryptoAPI: not here
    Ezrand r = rand(Ezrand.raPlatform, null);
    r.setSeed("424174132"); // its first word is Integer.MIN_VALUE
    r.setMin(-5);
    r.setMax(7);
    r.getNextInt();
    assertTrue("" + r.getRandInt(), r.getRandInt() >= -5 && r.getRandInt() < 7);
  }

  private static Object state(Object generator, String field) throws Exception {
    java.lang.reflect.Field f = ZaldeBex.IsaacRandom.class.getDeclaredField(field);
    f.setAccessible(true);
    return f.get(generator);
  }

  /** ISAAC's next 256 words are ISAAC's step (the reference's isaac()) computed here over the generator's state. */
  @Test
  public void isaacWordsAreIsaacsStep() throws Exception {
    ZaldeBex.IsaacRandom r = new ZaldeBex.IsaacRandom();
    int[] m = ((int[]) state(r, "memory")).clone(), want = new int[256];
    int a = (Integer) state(r, "mixA"), c = (Integer) state(r, "counter") + 1, b = (Integer) state(r, "mixB") + c;
    for (int i = 0; i < 256; i++) {
      int x = m[i], shifted = i % 4 == 0 ? a << 13 : i % 4 == 1 ? a >>> 6 : i % 4 == 2 ? a << 2 : a >>> 16;
      a = (a ^ shifted) + m[(i + 128) % 256];
      int y = m[i] = m[(x >>> 2) & 255] + a + b;
      want[i] = b = m[(y >>> 10) & 255] + x;
    }
    for (int i = 0; i < 256; i++) r.nextValue(); // the words of the step the constructor made
    for (int i = 255; i >= 0; i--) assertEquals(want[i], r.nextValue()); // handed out from the end
  }

  /** ISAAC reads its seed as big-endian words, every byte whole: seeds that differ only in high bytes differ. */
  @Test
  public void isaacSeedIsReadAsBigEndianWords() throws Exception {
    ZaldeBex.IsaacRandom word = new ZaldeBex.IsaacRandom();
    word.seed(new int[] {0x12345680});
    java.nio.ByteBuffer want = java.nio.ByteBuffer.allocate(16);
    for (int i = 0; i < 4; i++) want.putInt(word.nextValue());
    Ezrand a = rand(Ezrand.raISAAC, new byte[] {0x12, 0x34, 0x56, (byte) 0x80});
    Ezrand b = rand(Ezrand.raISAAC, new byte[] {0, 0, 0, (byte) 0x80});
    a.getNextBytes();
    b.getNextBytes();
    assertArrayEquals(want.array(), a.getRandBytes());
    assertFalse(Arrays.equals(a.getRandBytes(), b.getRandBytes()));
  }
}
