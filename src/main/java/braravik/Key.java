/*
 * Wraps one PgpKey so callers handle keys through BraraVik types. Each getter returns what one
 * delegate method returns, each setter and constructor forwards its arguments, and a
 * ComponentException from the delegate is rethrown as BraraVikException. The package-private
 * constructor and getDelegate let KeyList and Keymgr share one PgpKey between a Key and the
 * engine, with no copy. Byte arrays given to the constructors and to setEncoded(byte[]) are cloned
 * first, so later writes to the caller's array do not reach the delegate through that argument.
 */
package braravik;

import ZaldeBex.ComponentException;
import ZaldeBex.PgpKey;

/**
 * Public wrapper over a PgpKey; every accessor and mutator forwards to the single delegate, and
 * component failures are rethrown as BraraVikException.
 */
public class Key implements Cloneable {

  private PgpKey delegate = null;

  /**
   * Keeps the given PgpKey itself rather than a copy; Keymgr.getKey and KeyList.wrapInternal build
   * Keys this way, so setters here act on the object they hold.
   */
  Key(PgpKey delegate) {
    this.delegate = delegate;
  }

  public Key(String encoded) throws BraraVikException {
    try {
      delegate = new PgpKey(encoded);
    }
    catch (ComponentException componentEx) {
      throw new BraraVikException(componentEx);
    }
  }

  public Key(String keyring, String keyID) throws BraraVikException {
    try {
      delegate = new PgpKey(keyring, keyID);
    }
    catch (ComponentException componentEx) {
      throw new BraraVikException(componentEx);
    }
  }

  public Key(String keyring, String keyID, String userID, String password) throws BraraVikException {
    try {
      delegate = new PgpKey(keyring, keyID, userID, password);
    }
    catch (ComponentException componentEx) {
      throw new BraraVikException(componentEx);
    }
  }

  public Key(byte[] encoded) throws BraraVikException {
    try {
      // A null array is passed on as null, because calling clone() on it would throw
      // NullPointerException.
      delegate = new PgpKey(encoded != null ? (byte[])encoded.clone() : (byte[])null);
    }
    catch (ComponentException componentEx) {
      throw new BraraVikException(componentEx);
    }
  }

  public Key(byte[] encoded, String password) throws BraraVikException {
    try {
      delegate = new PgpKey(encoded != null ? (byte[])encoded.clone() : (byte[])null, password);
    }
    catch (ComponentException componentEx) {
      throw new BraraVikException(componentEx);
    }
  }

  /**
   * Returns the live delegate; KeyList.unwrapInternal and Keymgr.setKey hand it on as is.
   */
  PgpKey getDelegate() {
    return delegate;
  }

/**
 * Like the getters below, returns the result of the delegate method it calls, with no conversion
 * and no null check.
 */
public String getEffectiveDate() {
  return delegate.publicKeyText();
}

public byte[] getEncoded() {
  return delegate.exportBytes();
}
public void setEncoded(byte[] encoded) throws BraraVikException {
  try {
    delegate.loadBinaryKey(encoded != null ? (byte[])encoded.clone() : (byte[])null);
  } catch (ComponentException componentEx) {
    throw new BraraVikException(componentEx);
  }
  
}

public void setEncoded(byte[] value, int lastModified, int startIndex) throws BraraVikException {
  try {
    // The array and both ints go unchanged to loadKeyRange, so their meaning and valid ranges are
    // set there.
    delegate.loadKeyRange(value, lastModified, startIndex);
  } catch (ComponentException componentEx) {
    throw new BraraVikException(componentEx);
  }
}

public void setEncoded(String encoded) throws BraraVikException {
  try {
    // getBytes() uses the platform default charset; a null string throws NullPointerException
    // here, which the ComponentException catch does not turn into BraraVikException.
    delegate.loadBinaryKey(encoded.getBytes());
  } catch (ComponentException componentEx) {
    throw new BraraVikException(componentEx);
  }

}

public String getExpirationDate() {
  return delegate.secretKeyText();
}

public String getFingerprint() {
  return delegate.fingerprintText();
}

public String getId() {
  return delegate.keyDataText();
}

public String getOtherUserIds() {
  return delegate.userIdsText();
}

public String getPassphrase() {
  return delegate.getUserId();
}
public void setPassphrase(String passphrase) throws BraraVikException {
  try {
    delegate.setUserId(passphrase);
  } catch (ComponentException componentEx) {
    throw new BraraVikException(componentEx);
  }

}

public String getPublicKey() {
  return delegate.signatureText();
}

public String getPublicKeyAlgorithm() {
  return delegate.getAlgorithmName();
}

public int getPublicKeyLength() {
  return delegate.getBitLength();
}

public boolean getRevoked() {
  return delegate.isValid();
}

public String getSecretKey() {
  return delegate.trustText();
}

public boolean getSecretKeyAvailable() {
  return delegate.hasSecretKey();
}

public String getUsage() {
  return delegate.keyIdText();
}

public int getUsageFlags() {
  return delegate.getKeyIdLong();
}

public String getUserId() {
  return delegate.ownerTrustText();
}
public void setUserId(String userid) throws BraraVikException {
  try {
    delegate.setUserIdFilter(userid);
  } catch (ComponentException componentEx) {
    throw new BraraVikException(componentEx);
  }

}

@Override
public Object clone() throws CloneNotSupportedException{
	// Wraps whatever the delegate's clone() returns in a new Key; KeyList.addAll stores such
	// clones rather than the caller's Key objects.
	return new Key((PgpKey)delegate.clone());
}

}
