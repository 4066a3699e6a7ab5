package ZaldeBex;

abstract class CryptoProvider {
  private static CryptoProvider provider = new DefaultCryptoProvider();
  public static Object newProviderInstance(Class paramClass) throws Exception {
    return paramClass.newInstance();
  }


  public static void useDefaultProvider(boolean paramBoolean) {
    setProvider(createProvider(paramBoolean));
  }

  public static void setProvider(Object paramObject) {
    if (paramObject instanceof CryptoProvider) {
      provider = (CryptoProvider)paramObject;
    } else if (paramObject instanceof String) {
      String str = (String)paramObject;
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

  public static CryptoProvider createProvider(boolean paramBoolean) {
    return new DefaultCryptoProvider();
  }

  public abstract String getName();

  public abstract DigestBase getDigest(String paramString) throws CryptException;

  public abstract HmacFunction getMac(String paramString) throws CryptException;

  public abstract AsymmetricAlgorithm getAsymmetricAlgorithm(String paramString) throws CryptException;

  public abstract RandomGenerator2 getRandomNumberGenerator(String paramString) throws CryptException;

  public abstract BlockCipher3 getSymmetricAlgorithm(String paramString) throws CryptException;
}
