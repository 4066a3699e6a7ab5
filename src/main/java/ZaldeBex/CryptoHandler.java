package ZaldeBex;

abstract class CryptoHandler extends KeyCallback
{
  public CryptoHandler(Object parent)
  {
    super(parent);
  }

  public abstract PgpKey findKey(String type);

  public abstract void emit(String value, String elementName, String prefix, int encryptionAlgorithm, int hash, String cRC, String details, String endElementName, boolean validated);

  public abstract void report(String keyOwner, String keyId, String subKeyId, String algorithm, String className, String errChunk, int errPosition, int chunkStart);

  public abstract void fireKey(PgpKey keyInfo, boolean endOfKeychain, boolean partial);

  public abstract void notifyPath(String elementName);

  public abstract void notifyName(String attrName);

  public abstract void notifyValue(String attrValue);
}
