package braravik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Xmlencrypt: whole documents and elements, every symmetric algorithm, back to the same XML. */
@RunWith(RobolectricTestRunner.class)
public class XmlencryptTest {
  static final String DOC = "<order><item Id=\"i1\">secret part</item><note>plain</note></order>";
  static final String[][] ALGS = { // component name, JDK cipher, key length
      {"3DES", "DESede", "24"}, {"DES", "DES", "8"}, {"AES128", "AES", "16"}, {"AES192", "AES", "24"},
      {"AES256", "AES", "32"}};

  static byte[] key(int n) {
    byte[] k = new byte[n];
    for (int i = 0; i < n; i++) k[i] = (byte) (i * 7 + 1);
    return k;
  }

  static Xmlencrypt component(List<String> info) throws Exception {
    Xmlencrypt x = new Xmlencrypt(RuntimeEnvironment.getApplication());
    x.addXmlencryptEventListener(new DefaultXmlencryptEventListener() {
      @Override public void encryptedDataInfo(XmlencryptEncryptedDataInfoEvent e) {
        info.add(e.encryptedDataId + "/" + e.scope + "/" + e.MIMEType);
      }
    });
    return x;
  }

  @Test
  public void everyAlgorithmEncryptsAndDecryptsDocumentsAndElements() throws Exception {
    for (String[] alg : ALGS) {
      byte[] key = key(Integer.parseInt(alg[2]));
      for (boolean element : new boolean[] {false, true}) {
        List<String> info = new ArrayList<>();
        Xmlencrypt x = component(info);
        x.setEncryptingAlgorithm(alg[0]);
        x.setSymmetricKey(key);
        if (element)
          x.getEncryptedDataDetails().add(new XMLEncryptedDataDetail("ed1", "text/xml", XMLEncryptedDataDetail.sElement, "/order/item"));
        x.setInputXML(DOC);
        x.encrypt();
        String encrypted = x.getOutputXML();
        assertTrue(alg[0] + " " + encrypted, encrypted.contains("EncryptedData") && !encrypted.contains("secret part"));
        assertEquals(element, encrypted.contains("<note>plain</note>"));

        // the cipher value is the IV and the CBC cipher text of the part, as the JDK reads it
        Matcher m = Pattern.compile("<CipherValue>([^<]*)</CipherValue>").matcher(encrypted);
        assertTrue(m.find());
        byte[] data = Base64.getMimeDecoder().decode(m.group(1));
        int iv = alg[1].equals("AES") ? 16 : 8;
        Cipher c = Cipher.getInstance(alg[1] + "/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, alg[1]), new IvParameterSpec(Arrays.copyOf(data, iv)));
        String plain = new String(c.doFinal(data, iv, data.length - iv), "UTF-8");
        assertEquals(element ? "<item Id=\"i1\">secret part</item>" : DOC, plain);

        x.reset();
        x.setSymmetricKey(key);
        x.setInputXML(encrypted);
        x.decrypt();
        assertEquals(DOC, x.getOutputXML());
        assertEquals(Arrays.asList(element ? "ed1/0/text/xml" : "/0/"), info);
      }
    }
  }

  @Test
  public void encryptsTheElementsThatPathsNumber() throws Exception {
    String doc = "<order><item>a</item><item>b</item><item>c</item></order>";
    Xmlencrypt x = component(new ArrayList<>());
    x.setEncryptingAlgorithm("AES128");
    x.setSymmetricKey(key(16));
    for (int i = 1; i <= 2; i++)
      x.getEncryptedDataDetails().add(new XMLEncryptedDataDetail("ed" + i, "", XMLEncryptedDataDetail.sElement, "/order/item[" + i + "]"));
    x.setInputXML(doc);
    x.encrypt();
    String encrypted = x.getOutputXML();
    assertTrue(encrypted, encrypted.endsWith("</EncryptedData><item>c</item></order>") && !encrypted.contains(">b<"));
    x.setInputXML(encrypted);
    x.decrypt();
    assertEquals(doc, x.getOutputXML());
  }

  @Test
  public void wrongOrMissingKeyAndMissingElementFail() throws Exception {
    Xmlencrypt x = component(new ArrayList<>());
    x.setEncryptingAlgorithm("AES128");
    x.setSymmetricKey(key(16));
    byte[] wrong = key(16);
    wrong[0] ^= 1;
    String encrypted = null;
    BraraVikException e = null;
    // Under a wrong key the last byte is a valid pad length one time in 16 (a random IV each time),
    // and only the pad length is checked: its refusal is looked for over a few encryptions.
    for (int i = 0; e == null && i < 8; i++) {
      x.setSymmetricKey(key(16));
      x.setInputXML(DOC);
      x.encrypt();
      encrypted = x.getOutputXML();
      x.setSymmetricKey(wrong);
      x.setInputXML(encrypted);
      try {
        x.decrypt();
      } catch (BraraVikException refused) {
        e = refused.getMessage().contains("key is incorrect") ? refused : null;
      }
    }
    assertTrue("a wrong key is refused", e != null);
    x.reset();
    x.setInputXML(encrypted);
    assertEquals(612, errorCode(x::decrypt));

    x.setSymmetricKey(key(16));
    x.getEncryptedDataDetails().add(new XMLEncryptedDataDetail("e", "", XMLEncryptedDataDetail.sElement, "/order/missing"));
    x.setInputXML(DOC);
    assertEquals(610, errorCode(x::encrypt));
    assertEquals("", x.getOutputXML()); // nothing written after a failure
    x.reset(); // nor when the key's place is missing, after the data is encrypted
    x.setRecipientCert(new Certificate(XmlsigTest.store().getCertificate("k").getEncoded()));
    x.config("EncryptedKeyXPath=/order/missing");
    x.setInputXML(DOC);
    assertEquals(610, errorCode(x::encrypt));
    assertEquals("", x.getOutputXML());
  }

  interface Job { void run() throws Exception; }

  /** The engine's error codes; some reach the caller as the engine's own ComponentException. */
  static int errorCode(Job job) throws Exception {
    try {
      job.run();
    } catch (BraraVikException e) {
      return e.getCode();
    } catch (ZaldeBex.ComponentException e) {
      return e.getErrorCode();
    }
    fail("no error");
    return 0;
  }

  @Test
  public void wrapsTheKeyForARecipientCertificate() throws Exception {
    java.security.KeyStore ks = XmlsigTest.store();
    byte[] certBytes = ks.getCertificate("k").getEncoded();
    java.security.Key privateKey = ks.getKey("k", "pass12".toCharArray());
    for (boolean oaep : new boolean[] {false, true}) {
      List<String> info = new ArrayList<>();
      Xmlencrypt x = component(info);
      x.config("UseOAEP=" + oaep);
      x.setEncryptingAlgorithm("AES256");
      x.setRecipientCert(new Certificate(certBytes));
      x.getEncryptedDataDetails().add(new XMLEncryptedDataDetail("ed1", "", XMLEncryptedDataDetail.sContent, "/order/item"));
      x.setInputXML(DOC);
      x.encrypt();
      String encrypted = x.getOutputXML();
      assertTrue(encrypted, encrypted.startsWith("<order><item Id=\"i1\"><EncryptedData Id=\"ed1\""));

      // the JDK unwraps the key
      Matcher m = Pattern.compile("<CipherValue>([^<]*)</CipherValue>").matcher(encrypted);
      assertTrue(m.find());
      Cipher rsa = Cipher.getInstance(oaep ? "RSA/ECB/OAEPWithSHA-1AndMGF1Padding" : "RSA/ECB/PKCS1Padding");
      rsa.init(Cipher.DECRYPT_MODE, privateKey);
      assertEquals(32, rsa.doFinal(Base64.getMimeDecoder().decode(m.group(1))).length);

      Xmlencrypt d = component(info);
      d.config("UseOAEP=" + oaep);
      d.setCertificate(new Certificate(Certificate.cstPFXBlob, XmlsigTest.P12, "pass12", "*"));
      d.setInputXML(encrypted);
      d.decrypt();
      assertEquals(DOC, d.getOutputXML());
      assertEquals(Arrays.asList("ed1/1/"), info);
    }
  }

  @Test
  public void decryptsAStandardEncryptedDataWithItsEncryptedKeyInKeyInfo() throws Exception {
    java.security.KeyStore ks = XmlsigTest.store();
    byte[] iv = new byte[16];
    Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
    aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key(16), "AES"), new IvParameterSpec(iv));
    byte[] body = aes.doFinal("<item Id=\"i1\">secret part</item>".getBytes("UTF-8"));
    byte[] data = Arrays.copyOf(iv, 16 + body.length); // the IV, then the cipher text
    System.arraycopy(body, 0, data, 16, body.length);
    Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    rsa.init(Cipher.ENCRYPT_MODE, ks.getCertificate("k").getPublicKey());
    String enc = "http://www.w3.org/2001/04/xmlenc#";
    String order = "<order xmlns:xenc=\"" + enc + "\">"; // the prefix is declared above the EncryptedData
    String xml = order + "<xenc:EncryptedData Type=\"" + enc + "Element\"><xenc:EncryptionMethod Algorithm=\""
        + enc + "aes128-cbc\"/><ds:KeyInfo xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"><xenc:EncryptedKey><xenc:EncryptionMethod Algorithm=\""
        + enc + "rsa-1_5\"/><xenc:CipherData><xenc:CipherValue>" + Base64.getEncoder().encodeToString(rsa.doFinal(key(16)))
        + "</xenc:CipherValue></xenc:CipherData></xenc:EncryptedKey></ds:KeyInfo><xenc:CipherData><xenc:CipherValue>"
        + Base64.getEncoder().encodeToString(data)
        + "</xenc:CipherValue></xenc:CipherData></xenc:EncryptedData><note>plain</note></order>";
    Xmlencrypt d = component(new ArrayList<>());
    d.setCertificate(new Certificate(Certificate.cstPFXBlob, XmlsigTest.P12, "pass12", "*"));
    d.setInputXML(xml);
    d.decrypt();
    assertEquals(DOC.replace("<order>", order), d.getOutputXML());
  }

  @Test
  public void encryptedKeyXPathPutsTheKeyThere() throws Exception {
    Xmlencrypt x = component(new ArrayList<>());
    x.config("EncryptedKeyXPath=/order/note");
    x.setEncryptingAlgorithm("AES128");
    x.setRecipientCert(new Certificate(XmlsigTest.store().getCertificate("k").getEncoded()));
    x.getEncryptedDataDetails().add(new XMLEncryptedDataDetail("ed1", "", XMLEncryptedDataDetail.sElement, "/order/item"));
    x.setInputXML(DOC);
    x.encrypt();
    String encrypted = x.getOutputXML();
    assertTrue(encrypted, encrypted.contains("</EncryptedData><note>plain<EncryptedKey"));
    x.setCertificate(new Certificate(Certificate.cstPFXBlob, XmlsigTest.P12, "pass12", "*"));
    x.setInputXML(encrypted);
    x.decrypt(); // the key refers to the EncryptedData by its Id
    assertTrue(x.getOutputXML(), x.getOutputXML().startsWith("<order><item Id=\"i1\">secret part</item><note>plain<EncryptedKey"));
  }

  @Test
  public void decryptsACipherValueBrokenOverLines() throws Exception {
    Xmlencrypt x = component(new ArrayList<>());
    x.setEncryptingAlgorithm("AES128");
    x.setSymmetricKey(key(16));
    String doc = DOC.replace("plain", "plain text, a few lines of base64 long".repeat(4));
    x.setInputXML(doc);
    x.encrypt();
    String encrypted = x.getOutputXML();
    Matcher m = Pattern.compile("<CipherValue>([^<]*)</CipherValue>").matcher(encrypted);
    assertTrue(m.find());
    // 76-column lines as the JDK's MIME encoder writes them, and with each CR written as &#13;
    String lines = Base64.getMimeEncoder().encodeToString(Base64.getMimeDecoder().decode(m.group(1)));
    // ... and starting with a line break and indentation
    for (String text : new String[] {lines, lines.replace("\r", "&#13;"), "\n    " + lines + "\n"}) {
      x.setInputXML(encrypted.replace(m.group(1), text));
      x.decrypt();
      assertEquals(doc, x.getOutputXML());
    }
  }
}
