package ZaldeBex;

import java.math.BigInteger;
import java.util.Random;

/** Helper methods for encryption operations. */
public class CryptoHelper {
  /**
   * The pattern is matched case-insensitively against the whole name, for example "aes256-cbc".
   * Lookbehinds allow a key size only after aes or arcfour. Group 1 holds the bare algorithm
   * family.
   */
  private static RegexWrapper algorithmPattern = new RegexWrapper("((?:3|triple)?des|aes|rc2|cast5|cast128|(?:blow|two)fish|rc4|idea|arcfour|(?:xx|x)?tea)((?<=aes)128|192|256)?((?<=arcfour)(?:128|256))?(?:(?<=(?:3|triple)des)-ede)?(?:-(cbc|ecb))?", 4);

  // Various wrapper functions over the algorithm interfaces.

  /** Sets the cipher mode wrapper over the configured algorithm. */
  public static void setCipherRounds(BlockCipher3 cipher, int value) {
    cipher.setMode(value);
  }

  /** Sets the padding wrapper over the configured algorithm. */
  public static void setCipherBlockSize(BlockCipher3 cipher, int value) {
    cipher.setPadding(value);
  }

  /** Sets the key wrapper over the configured algorithm. */
  public static void setCipherKey(BlockCipher3 cipher, byte[] keyValue) throws CryptException {
    cipher.setKey(keyValue);
  }

  /** Sets the iv wrapper over the configured algorithm. */
  public static void setCipherIv(BlockCipher3 cipher, byte[] keyValue) throws CryptException {
    cipher.setIv(keyValue);
  }

  /** Initializes the cipher wrapper over the configured algorithm. */
  public static void initCipher(BlockCipher3 cipher, int op) throws CryptException {
    cipher.init(op);
  }

  /** Returns the key size wrapper over the configured algorithm. */
  public static int getCipherKeySize(BlockCipher3 cipher) throws CryptException {
    return cipher.getKeySize();
  }

  /** Returns the block size wrapper over the configured algorithm. */
  public static int getCipherBlockSize(BlockCipher3 cipher) {
    return cipher.getBlockSize();
  }

  /** Sets the key size wrapper over the configured algorithm. */
  public static void setAlgorithmKeySize(AsymmetricAlgorithm a, int size) throws CryptException {
    a.setKeySize(size);
  }

  /** Returns the key size wrapper over the configured algorithm. */
  public static int getAlgorithmKeySize(AsymmetricAlgorithm a) throws CryptException {
    return a.getKeySize();
  }

  /** Returns the hash size wrapper over the configured algorithm. */
  public static int getHashSize(DigestBase a) {
    return a.getCount();
  }

  /** Returns the hash value wrapper over the configured algorithm. */
  public static byte[] getHashValue(DigestBase a) {
    return a.getDigest();
  }

  /** Returns the keyed hash size in bits. */
  public static int getHmacSize(HmacFunction a) {
    return a.getHashSize();
  }

  public static int getHashSize(HmacFunction a) {
    return getHmacSize(a);
  }

  /** Returns the keyed hash value left by the last finished message. */
  public static byte[] getHmacValue(HmacFunction a) {
    return a.getHashValue();
  }

  public static byte[] getHashValue(HmacFunction a) {
    return getHmacValue(a);
  }

  /** Sets the keyed hash key. */
  public static void setKeyedHashKey(HmacFunction a, byte[] keyValue) throws CryptException {
    a.setKey(keyValue);
  }

  /** Creates the selected symmetric algorithm object. */
  public static BlockCipher3 createSymmetricAlgorithm(String algorithmName) throws CryptException {
    BlockCipher3 a;
    ArmorReader match;

    match = algorithmPattern.matcher(algorithmName);
    if (!match.matches())
      throw new CryptException("Symmetric algorithm \"" + algorithmName + "\" is not supported.");

    // Only the family name from group 1 reaches the provider. Key size and mode are dropped from
    // the name here.
    a = CryptoProvider.getProvider().getSymmetricAlgorithm(match.group(1));
    return a;
  }

  /** Creates the selected random generator object. */
  public static RandomGenerator2 createRandomGenerator(String name) {
    // If the provider lookup fails, this returns null, and fillFromGenerator would then throw on
    // that null.
    RandomGenerator2 a;
    a = null;

    try {
      a = CryptoProvider.getProvider().getRandomNumberGenerator(name);
    }
    catch (CryptException e) {
      // Swallow the exception.
    }

    return a;
  }

  /** Creates the selected hash algorithm object. */
  public static DigestBase createHashAlgorithm(String algorithmName) throws CryptException {
    DigestBase a;

    a = CryptoProvider.getProvider().getDigest(algorithmName);
    return a;
  }

  /** Creates the selected keyed hash algorithm object. */
  public static HmacFunction createKeyedHash(String algorithmName) throws CryptException {
    HmacFunction a;

    a = CryptoProvider.getProvider().getMac(algorithmName);
    return a;
  }

  /** Creates the selected asymmetric algorithm object. */
  public static AsymmetricAlgorithm createAsymmetricAlgorithm(String algorithmName) throws CryptException {
    AsymmetricAlgorithm a;

    a = CryptoProvider.getProvider().getAsymmetricAlgorithm(algorithmName);
    return a;
  }

  /** Returns a random array of bytes. */
  public static byte[] randomBytes(int numBytes) {
    byte[] value = new byte[numBytes];
    fillRandomRange(value, 0, numBytes);

    return value;
  }

  /** Returns a random array of bytes. The specified random number generator is used. */
  public static byte[] randomBytesFrom(RandomGenerator2 rand, int numBytes) {
    byte[] value = new byte[numBytes];
    fillFromGenerator(rand, value, 0, numBytes);

    return value;
  }

  /** Fills in an array of bytes with random data. */
  public static void fillRandom(byte[] buffer) {
    fillRandomRange(buffer, 0, buffer.length);
  }

  /** Fills in a range of an array of bytes with random data. */
  public static void fillRandomRange(byte[] buffer, int offset, int length) {
    RandomGenerator2 rand;
    rand = createRandomGenerator("RNG");

    fillFromGenerator(rand, buffer, offset, length);
  }

  /** Fills in an array of bytes using the provided random number generator. */
  public static void fillFromGenerator(RandomGenerator2 rand, byte[] buffer, int offset, int length) {
    byte[] temp;
    // The length is clamped so that it never writes past the end of buffer.
    length = Math.min(length, buffer.length - offset);

    temp = new byte[length];
    rand.nextBytes(temp);
    System.arraycopy(temp, 0, buffer, offset, length);
  }

  /** Signs the provided data. */
  public static byte[] signData(Object key, byte[] data, String hashAlgorithm) throws CryptException {
    byte[] signature;
    RsaEngine rsa;
    DsaSigner2 dsa;

    if (key instanceof RsaKeyData) {
      rsa = (RsaEngine)createAsymmetricAlgorithm("RSA");
      rsa.setEngine((RsaKeyData)key);

      signature = rsa.sign(data, hashAlgorithm);
    }
    else if (key instanceof DsaKeyData) {
      dsa = (DsaSigner2)createAsymmetricAlgorithm("DSA");
      dsa.importParameters((DsaKeyData)key);

      signature = dsa.signHashWithAlgorithm(data, hashAlgorithm);
    }
    else {
      throw new CryptException("Cannot use \"" + key.toString() + "\" algorithm for data signing.");
    }

    return signature;
  }

  /** Verifies the signature of the provided data. */
  public static boolean verifySignature(Object key, byte[] data, byte[] signature, String hashAlgorithm) {
    boolean value;
    RsaEngine rsa;
    DsaSigner2 dsa;

    value = false;

    try {
      if (key instanceof RsaKeyData) {
        rsa = (RsaEngine)createAsymmetricAlgorithm("RSA");
        rsa.setEngine((RsaKeyData)key);

        value = rsa.verify(signature, hashAlgorithm, data);
      }
      else {
        // Any key that is not RSA is treated as DSA here. A key of some other type makes the cast
        // throw ClassCastException, which is not caught.
        dsa = (DsaSigner2)createAsymmetricAlgorithm("DSA");
        dsa.importParameters((DsaKeyData)key);
        value = dsa.verifyHashWithAlgorithm(signature, hashAlgorithm, data);
      }
    }
    catch (CryptException ex) {
      return false;
    }

    return value;
  }

  /** Returns specified value as an unsigned array of bytes. */
  public static byte[] toUnsignedBytes(BigInteger value) {
    // BigInteger.toByteArray adds a leading zero sign byte when the top bit is set. For example,
    // 255 becomes {0x00, 0xFF}, which is stripped to {0xFF}.
    return stripLeadingZero(value.toByteArray());
  }

  public static byte[] stripLeadingZero(byte[] value) {
    // If the first byte is 0, strip it off.
    if (value[0] == 0) {
      byte[] temp = new byte[value.length - 1];
      System.arraycopy(value, 1, temp, 0, temp.length);
      value = temp;
    }

    return value;
  }

  public static int getMinKeySize(KeySizeRange range) {
    return range.getMin();
  }

  public static int getMaxKeySize(KeySizeRange range) {
    return range.getMax();
  }

  public static int getKeySizeIncrement(KeySizeRange range) {
    return range.getIncrement();
  }

  /** Returns whether or not the requested key size is supported. */
  public static boolean isKeySizeSupported(KeySizeRange[] range, int value) {
    boolean result;
    KeySizeRange r;
    int i;

    result = false;
    for (i = 0; i < range.length; i++) {
      r = range[i];

      // A size matches when it lies inside a range and sits on that range's step. For example,
      // with min 128 and increment 64, 192 matches and 160 does not.
      if (value >= getMinKeySize(r) && value <= getMaxKeySize(r) && (value - getMinKeySize(r)) % getKeySizeIncrement(r) == 0) {
        result = true;
        break;
      }
    }

    return result;
  }

  /** Throws an exception to reflect a key size which is not supported. */
  public static void throwKeySizeError(KeySizeRange[] range) throws CryptException {
    KeySizeRange r;
    int i;
    int min;
    int max;
    int increment;

    min = 0;
    max = 0;
    increment = 0;

    for (i = 0; i < range.length; i++) {
      r = range[i];

      // Zero serves as the "unset" marker, so this reports the overall minimum and maximum but
      // only the first range's increment.
      if (min == 0 || getMinKeySize(r) < min)
        min = getMinKeySize(r);

      if (max == 0 || getMaxKeySize(r) > max)
        max = getMaxKeySize(r);

      if (increment == 0)
        increment = getKeySizeIncrement(r);
    }

    throw new CryptException("Invalid key size: must be a multiple of " + increment + " bits between " + min + " and " + max + ".");
  }

  private static BigInteger nextPrimeCandidate(BigInteger minValue, BigInteger bound, BigInteger residind, BigInteger modulus) throws CryptException {
    BigInteger sum;

    // A gcd other than 1 means every candidate shares a factor with modulus. The only possible
    // result is then the gcd itself, and only if it lies in [minValue, bound].
    BigInteger candidateResidue = residind.gcd(modulus);
    if (!candidateResidue.equals(BigInteger.ONE))
    {
      if (minValue.compareTo(candidateResidue) <= 0 && candidateResidue.compareTo(bound) <= 0)
      {
        return candidateResidue;
      }

      return null;
    }
    else
    {
      BigInteger two = BigInteger.valueOf(2);

      // An odd modulus is doubled and the residue adjusted so that the candidates become odd.
      if (modulus.testBit(0) == true)
      {
        return nextPrimeCandidate(minValue, bound, BigInteger.ONE.subtract(residind).multiply(modulus).mod(two).add(residind), modulus.multiply(two));
      }
      else
      {
        // This gives the smallest value at or above minValue that is congruent to residind mod
        // modulus.
        sum = residind.subtract(minValue).mod(modulus).add(minValue);
        if (sum.compareTo(bound) != 1)
        {
          SieveIterator si = new SieveIterator(sum, bound, modulus);

          for (sum = si.next(); sum != null; sum = si.next())
          {
            if (sum.isProbablePrime(20))
            {
              return sum;
            }
          }

          return null;
        }
        else
        {
          return null;
        }
      }
    }
  }

  /** Generates a prime. */
  public static BigInteger generatePrime(BigInteger minValue, BigInteger bound, BigInteger residind, BigInteger modulus, Random random) throws CryptException {
    BigInteger candidate;

    for (int exhaustiveCount = 1; ; exhaustiveCount++)
    {
      // On the 16th pass it searches from minValue. It returns the candidate only if no further
      // candidate exists above it, meaning that candidate is the only prime in range.
      if (exhaustiveCount == 16)
      {
        candidate = nextPrimeCandidate(minValue, bound, residind, modulus);

        if (candidate == null)
          return null;

        if (nextPrimeCandidate(candidate, bound, residind, modulus) == null)
          return candidate;
      }

      BigInteger range = bound.subtract(minValue);

      for (;;)
      {
        // This is rejection sampling for a uniform offset in [0, range]. A failed window restarts
        // the outer loop rather than retrying the search.
        BigInteger random_candidate = new BigInteger(range.bitLength(), random);

        if (random_candidate.compareTo(range) <= 0)
        {
          BigInteger lowerBound = random_candidate.add(minValue);
          // The search window spans modulus times the bit length of bound, capped at bound.
          BigInteger upperBound = lowerBound.add(modulus.multiply(BigInteger.valueOf(bound.bitLength())));

          if (upperBound.compareTo(bound) > 0)
          {
            upperBound = bound;
          }

          candidate = nextPrimeCandidate(lowerBound, upperBound, residind, modulus);
          if (candidate != null)
          {
            return candidate;
          }

          break;
        }
      }
    }
  }
}
