/*
 * Holds one process-wide crypto provider in a static field and hands out digest, MAC, asymmetric,
 * random-number and symmetric algorithm objects through its abstract factory methods. The field
 * starts as a DefaultCryptoProvider. setProvider can replace it with a given instance, with a
 * fresh DefaultCryptoProvider when given an empty or default name, or with a
 * ClassNameAlgorithmFactory built from any other string. getProvider returns whatever was set
 * last.
 */
package ZaldeBex;

abstract class CryptoProvider {
  /**
   * Initialised eagerly, and setProvider only ever assigns non-null values, so getProvider never
   * returns null.
   */
  private static CryptoProvider provider = new DefaultCryptoProvider();
  public static Object newProviderInstance(Class providerClass) throws Exception {
    return providerClass.newInstance();
  }


  public static void useDefaultProvider(boolean useFipsCompliant) {
    setProvider(createProvider(useFipsCompliant));
  }

  /**
   * A null argument, or one that is neither a CryptoProvider nor a String, leaves the current
   * provider unchanged. If a ClassNameAlgorithmFactory cannot be built from the string,
   * DecodeException 202 is thrown and the previous provider stays in place.
   */
  public static void setProvider(Object providerOrClassName) {
    if (providerOrClassName instanceof CryptoProvider) {
      provider = (CryptoProvider)providerOrClassName;
    } else if (providerOrClassName instanceof String) {
      String str = (String)providerOrClassName;
      if (str == null || str.length() == 0 || StringCodec.equalsIgnoreCaseStr(str, "/n software Default Crypto Provider")) {
        provider = new DefaultCryptoProvider();
      } else {
        try {
          provider = new ClassNameAlgorithmFactory(str);
        } catch (Exception exception) {
          throw new DecodeException(exception, 202, "Could not set default crypto provider: " + DecodeException.messageOf(exception));
        } 
      } 
    } 
  }

  public static CryptoProvider getProvider() {
    return provider;
  }

  public static CryptoProvider createProvider(boolean useFipsCompliant) {
    return new DefaultCryptoProvider();
  }

  public abstract String getName();

  public abstract DigestBase getDigest(String algorithmName) throws CryptException;

  public abstract HmacFunction getMac(String algorithmName) throws CryptException;

  public abstract AsymmetricAlgorithm getAsymmetricAlgorithm(String algorithmName) throws CryptException;

  public abstract RandomGenerator2 getRandomNumberGenerator(String algorithmName) throws CryptException;

  public abstract BlockCipher3 getSymmetricAlgorithm(String algorithmName) throws CryptException;
}
