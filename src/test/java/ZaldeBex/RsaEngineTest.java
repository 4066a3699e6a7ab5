package ZaldeBex;

import static org.junit.Assert.assertArrayEquals;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.MGF1ParameterSpec;
import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import org.junit.Test;

/** The engine's RSA encryption against the JDK's, on keys the JDK makes. */
public class RsaEngineTest {
  private static final byte[] MSG = "attack at dawn".getBytes();

  private static KeyPair keys() throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
    g.initialize(1024);
    return g.generateKeyPair();
  }

  private static RsaKeyData data(RSAPrivateCrtKey k, boolean crt) {
    RsaKeyData d = new RsaKeyData();
    d.modulus = k.getModulus().toByteArray();
    d.exponent = k.getPublicExponent().toByteArray();
    d.privateExponent = k.getPrivateExponent().toByteArray();
    if (crt) {
      d.prime1 = k.getPrimeP().toByteArray();
      d.prime2 = k.getPrimeQ().toByteArray();
    }
    return d;
  }

  /** OAEP with SHA-384, then with SHA-1 and a label, both ways. */
  @Test
  public void oaepMatchesTheJdk() throws Exception {
    KeyPair kp = keys();
    RsaEngine rsa = new RsaEngine();
    rsa.setEngine(data((RSAPrivateCrtKey) kp.getPrivate(), true));
    byte[] label = "label".getBytes();
    Object[][] cases = {{"SHA-384", new Sha384Digest(), new byte[0]}, {"SHA-1", null, label}};
    for (Object[] c : cases) {
      OAEPParameterSpec spec = new OAEPParameterSpec((String) c[0], "MGF1", MGF1ParameterSpec.SHA1, new PSource.PSpecified((byte[]) c[2]));
      Cipher jdk = Cipher.getInstance("RSA/ECB/OAEPPadding");
      jdk.init(Cipher.DECRYPT_MODE, kp.getPrivate(), spec);
      assertArrayEquals(MSG, jdk.doFinal(rsa.encrypt(MSG, true, (byte[]) c[2], c[1], null)));
      jdk.init(Cipher.ENCRYPT_MODE, kp.getPublic(), spec);
      assertArrayEquals(MSG, rsa.decrypt(jdk.doFinal(MSG), true, (byte[]) c[2], c[1], null));
    }
  }

  /** A key without primes replaces the whole of an earlier key with primes. */
  @Test
  public void newKeyReplacesTheOld() throws Exception {
    KeyPair first = keys(), second = keys();
    RsaEngine rsa = new RsaEngine();
    rsa.setEngine(data((RSAPrivateCrtKey) first.getPrivate(), true));
    rsa.setEngine(data((RSAPrivateCrtKey) second.getPrivate(), false));
    Cipher jdk = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    jdk.init(Cipher.ENCRYPT_MODE, second.getPublic());
    assertArrayEquals(MSG, rsa.decrypt(jdk.doFinal(MSG)));
  }
}
