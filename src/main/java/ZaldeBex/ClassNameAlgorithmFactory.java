package ZaldeBex;

import java.lang.reflect.Method;

/** Provider that forwards algorithm requests by reflection to a class loaded by name. */
class ClassNameAlgorithmFactory extends CryptoProvider {
  private String className = "";
  private Object instance = null;

  /**
   * Parameter types are taken from the runtime classes of the arguments, so a null argument throws
   * and only exact signature matches are found. Every failure is reported as a missing method.
   */
  private static Object invokeMethod(Object obj, String methodName, Object[] args) throws CryptException {
    Class cls;
    Method method;
    int i;

    try {
      Class[] argtypes = new Class[0];
      if (args != null) {
        argtypes = new Class[args.length];
        for (i = 0; i < args.length; i++) {
          argtypes[i] = args[i].getClass();
        }
      }
      cls = obj.getClass();

      method = cls.getMethod(methodName, argtypes);

      return method.invoke(obj, args);
    }
    catch (Exception e) {
      throw new CryptException("Could not call method \"" + methodName + "\": method does not exist.");
    }
  }

  private static Object invokeFactoryMethod(Object obj, String methodName, String name, String elementType) throws CryptException {
    try {
      return invokeMethod(obj, methodName, new Object[] {name});
    }
    catch (Exception ex) {
      throw new CryptException("Could not create instance of " + elementType + " \"" + name + "\": " + DecodeException.getMessage(ex));
    }
  }

  /**
   * The provider instance is created once here and then shared by all the factory calls.
   */
  public ClassNameAlgorithmFactory(String providerClassName) throws Exception {
    Class cls;
    cls = Class.forName(providerClassName);
    instance = newProviderInstance(cls);
    className = providerClassName;
  }

  /** Returns the provider class name. */
  @Override
  public String getName() {
    return className;
  }

  /** Creates an asymmetric algorithm instance using the configured provider. */
  @Override
  public AsymmetricAlgorithm getAsymmetricAlgorithm(String algorithmName) throws CryptException {
    // The method names given to invokeFactoryMethod decide which provider method gets called.
    return (AsymmetricAlgorithm)invokeFactoryMethod(instance, "getAsymmetricAlgorithm", algorithmName, "symmetric algorithm");
  }

  /** Creates a hash algorithm instance using the configured provider. */
  @Override
  public DigestBase getDigest(String digestName) throws CryptException {
    return (DigestBase)invokeFactoryMethod(instance, "getHashAlgorithm", digestName, "hash algorithm");
  }

  /** Creates a keyed hash instance using the configured provider. */
  @Override
  public HmacFunction getMac(String macName) throws CryptException {
    return (HmacFunction)invokeFactoryMethod(instance, "getKeyedHashAlgorithm", macName, "keyed hash algorithm");
  }

  /** Creates a random number generator instance using the configured provider. */
  @Override
  public RandomGenerator2 getRandomNumberGenerator(String algorithm) throws CryptException {
    return (RandomGenerator2)invokeFactoryMethod(instance, "getRandomNumberGenerator", algorithm, "random number generator");
  }

  /** Creates a symmetric algorithm instance using the configured provider. */
  @Override
  public BlockCipher3 getSymmetricAlgorithm(String algorithm) throws CryptException {
    return (BlockCipher3)invokeFactoryMethod(instance, "getSymmetricAlgorithm", algorithm, "symmetric algorithm");
  }
}
