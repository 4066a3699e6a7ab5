package braravik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import javax.crypto.Cipher;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RC2CBCParameter;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SimpleAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Smime's jobs through the component, behind the evaluation notice; BouncyCastle reads what it writes and writes what it reads. */
@RunWith(RobolectricTestRunner.class)
public class SmimeTest {
  static final String BODY = "Hello S/MIME\r\n";
  static final BouncyCastleProvider BC = new BouncyCastleProvider();
  // Bob's name has three parts: the recipient events give his issuer alike when reading and when decrypting
  static final KeyStore ALICE = store("Alice", 0x1234567, null), BOB = store("Bob, O=Org, C=US", 0x2345, null);

  /** A PFX (PKCS#12, password "pw", alias "k") with an RSA key and its certificate, self-signed or issued by ca's key. */
  static KeyStore store(String cn, long serial, KeyStore ca) {
    try {
      KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
      g.initialize(1024);
      java.security.KeyPair kp = g.generateKeyPair();
      X500Name name = new X500Name("CN=" + cn);
      long now = System.currentTimeMillis();
      X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
          ca == null ? name : new X500Name(cert(ca).getSubjectX500Principal().getName()), BigInteger.valueOf(serial),
          new Date(now - 86400000L), new Date(now + 86400000L * 365), name, kp.getPublic())
          .build(new JcaContentSignerBuilder("SHA256withRSA").build(ca == null ? kp.getPrivate() : key(ca))));
      KeyStore ks = KeyStore.getInstance("PKCS12");
      ks.load(null, null);
      ks.setKeyEntry("k", kp.getPrivate(), "pw".toCharArray(),
          ca == null ? new java.security.cert.Certificate[] {cert} : new java.security.cert.Certificate[] {cert, cert(ca)});
      return ks;
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  static Certificate pfx(KeyStore ks) throws Exception {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    ks.store(b, "pw".toCharArray());
    return new Certificate(Certificate.cstPFXBlob, b.toByteArray(), "pw", "*");
  }

  static X509Certificate cert(KeyStore ks) throws Exception {
    return (X509Certificate) ks.getCertificate("k");
  }

  static PrivateKey key(KeyStore ks) throws Exception {
    return (PrivateKey) ks.getKey("k", "pw".toCharArray());
  }

  static Smime component(List<String> events) throws Exception {
    Smime s = new Smime(RuntimeEnvironment.getApplication());
    s.addSmimeEventListener(new DefaultSmimeEventListener() {
      @Override public void signerCertInfo(SmimeSignerCertInfoEvent e) {
        events.add("signer " + e.issuer + " " + e.serialNumber);
      }
      @Override public void recipientInfo(SmimeRecipientInfoEvent e) {
        events.add("recipient " + e.issuer + " " + e.serialNumber + " " + e.encryptionAlgorithm);
      }
      @Override public void error(SmimeErrorEvent e) {
        events.add("error " + e.errorCode);
      }
    });
    return s;
  }

  /** A new component given the headers and body of another's message. */
  static Smime reader(Smime from, List<String> events) throws Exception {
    Smime r = component(events);
    r.setMessageHeadersString(from.getMessageHeadersString());
    r.setMessage(from.getMessage());
    return r;
  }

  static String text(Smime s) {
    return new String(s.getMessage());
  }

  static byte[] base64(Smime s) {
    return Base64.getMimeDecoder().decode(s.getMessage());
  }

  /** BouncyCastle's reading of a multipart/signed entity: the first part is signed, the second is the signature. */
  static CMSSignedData detached(String entity) throws Exception {
    String boundary = "\r\n--" + entity.replaceAll("(?s).*?boundary=\"([^\"]*)\".*", "$1");
    int start = entity.indexOf("\r\n", entity.indexOf(boundary.substring(2))) + 2, end = entity.indexOf(boundary, start);
    String sig = entity.substring(entity.indexOf("\r\n\r\n", end) + 4, entity.lastIndexOf(boundary));
    return new CMSSignedData(new CMSProcessableByteArray(entity.substring(start, end).getBytes()), Base64.getMimeDecoder().decode(sig));
  }

  static int code(Job job) throws Exception {
    try {
      job.run();
    } catch (BraraVikException e) {
      return e.getCode();
    }
    fail("expected an error");
    return 0;
  }

  interface Job {
    void run() throws Exception;
  }

  @Test
  public void signsDetachedAndOpaqueAndVerifiesWithTheSignerEvent() throws Exception {
    for (boolean detached : new boolean[] {true, false}) {
      Smime s = component(new ArrayList<>());
      s.setCertificate(pfx(ALICE));
      s.setDetachedSignature(detached);
      s.setMessage(BODY);
      s.sign();
      assertNotNull("the evaluation notice is shown", ShadowAlertDialog.getLatestAlertDialog());
      String msg = text(s);
      CMSSignedData bc;
      if (detached) {
        assertTrue(s.getMessageHeadersString().contains("multipart/signed"));
        bc = detached(s.getMessageHeadersString() + "\r\n" + msg);
        assertTrue(msg.contains(BODY));
      } else {
        assertTrue(s.isMessageSigned());
        bc = new CMSSignedData(base64(s));
        assertTrue(new String((byte[]) bc.getSignedContent().getContent()).endsWith("\r\n\r\n" + BODY));
      }
      assertTrue(bc.getSignerInfos().getSigners().iterator().next().verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert(ALICE))));

      List<String> events = new ArrayList<>();
      Smime v = reader(s, events);
      if (!detached) v.setSignerCert(new Certificate(cert(ALICE).getEncoded())); // the caller's own signer certificate
      v.verifySignature();
      assertEquals(BODY, text(v));
      assertEquals(Arrays.asList("signer CN=Alice 01234567"), events);
      assertEquals("CN=Alice", v.getSignerCert().getSubject());
    }
  }

  @Test
  public void encryptsToEachRecipientWithEveryAlgorithmAndDecrypts() throws Exception {
    String[][] algs = {{"3DES", "1.2.840.113549.3.7"}, {"3DESCBC", "1.2.840.113549.3.7"}, {"DES", "1.3.14.3.2.7"},
        {"RC2CBC40", "1.2.840.113549.3.2"}, {"RC2CBC128", "1.2.840.113549.3.2"}, {"RC4", "1.2.840.113549.3.4"},
        {"AESCBC128", "2.16.840.1.101.3.4.1.2"}, {"AESCBC192", "2.16.840.1.101.3.4.1.22"}, {"AESCBC256", "2.16.840.1.101.3.4.1.42"}};
    for (String[] alg : algs) {
      Smime s = component(new ArrayList<>());
      s.setEncryptingAlgorithm(alg[0]);
      s.addRecipientCert(cert(ALICE).getEncoded());
      s.addRecipientCert(cert(BOB).getEncoded());
      s.setMessage(BODY);
      s.encrypt();
      assertTrue(s.isMessageEncrypted());
      CMSEnvelopedData bc = new CMSEnvelopedData(base64(s));
      assertEquals(alg[0], alg[1], bc.getEncryptionAlgOID());
      assertEquals(2, bc.getRecipientInfos().size());
      if (alg[0].equals("RC2CBC128")) { // the content key is the size chosen
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, key(ALICE));
        assertEquals(16, rsa.doFinal(((KeyTransRecipientInfo) RecipientInfo.getInstance(EnvelopedData.getInstance(
            bc.toASN1Structure().getContent()).getRecipientInfos().getObjectAt(0)).getInfo()).getEncryptedKey().getOctets()).length);
        assertEquals(58, RC2CBCParameter.getInstance(bc.getContentEncryptionAlgorithm().getParameters()).getRC2ParameterVersion().intValue());
      }
      byte[] plain = bc.getRecipientInfos().getRecipients().iterator().next()
          .getContent(new JceKeyTransEnvelopedRecipient(key(ALICE)).setProvider(BC));
      assertTrue(alg[0], new String(plain).endsWith("\r\n\r\n" + BODY));

      for (KeyStore who : new KeyStore[] {ALICE, BOB}) {
        List<String> events = new ArrayList<>();
        Smime d = reader(s, events);
        d.setCertificate(pfx(who));
        d.decrypt();
        assertEquals(alg[0], BODY, text(d));
        assertTrue(events.toString(), events.contains("recipient " + (who == ALICE ? "CN=Alice 01234567 " : "C=US, O=Org, CN=Bob 2345 ") + alg[1]));
      }
    }

    File dir = Files.createTempDirectory("smime").toFile();
    File in = new File(dir, "in.txt"), enc = new File(dir, "in.p7m"), out = new File(dir, "out.txt");
    Files.write(in.toPath(), BODY.getBytes());
    Smime s = component(new ArrayList<>());
    s.setCertificate(pfx(BOB)); // encryptFile encrypts to the component's own certificate
    s.encryptFile(in.getPath(), enc.getPath());
    assertTrue(new String(Files.readAllBytes(enc.toPath())).startsWith("MIA"));
    Smime d = component(new ArrayList<>());
    d.setCertificate(pfx(BOB));
    d.decryptFile(enc.getPath(), out.getPath());
    assertEquals(BODY, new String(Files.readAllBytes(out.toPath())));
    d.addRecipientCert(cert(ALICE).getEncoded()); // then the same component encrypts in memory
    d.setMessage(BODY);
    d.encrypt();
    assertEquals(1, new CMSEnvelopedData(base64(d)).getRecipientInfos().size());
  }

  @Test
  public void signsAndEncryptsThenDecryptsAndVerifiesWithTheRecipientEvent() throws Exception {
    Smime s = component(new ArrayList<>());
    s.setCertificate(pfx(ALICE));
    s.addRecipientCert(cert(BOB).getEncoded());
    s.setMessage(BODY);
    s.signAndEncrypt();

    List<String> events = new ArrayList<>();
    reader(s, events).getRecipientInfo();
    assertEquals(Arrays.asList("recipient C=US, O=Org, CN=Bob 2345 1.2.840.113549.3.7"), events);
    Smime many = component(new ArrayList<>()); // recipient infos that span several reads of the Base64 text
    for (int i = 0; i < 60; i++) many.addRecipientCert(cert(BOB).getEncoded());
    many.setMessage(BODY);
    many.encrypt();
    events.clear();
    reader(many, events).getRecipientInfo();
    assertEquals(60, events.size());

    // BouncyCastle opens the envelope and checks the signed data inside
    byte[] inner = new CMSEnvelopedData(base64(s)).getRecipientInfos().getRecipients().iterator().next()
        .getContent(new JceKeyTransEnvelopedRecipient(key(BOB)).setProvider(BC));
    CMSSignedData signed = detached(new String(inner));
    assertTrue(signed.getSignerInfos().getSigners().iterator().next().verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert(ALICE))));

    events.clear();
    Smime v = reader(s, events);
    v.setCertificate(pfx(BOB));
    v.decryptAndVerifySignature();
    assertEquals(BODY, text(v));
    assertEquals(Arrays.asList("recipient C=US, O=Org, CN=Bob 2345 1.2.840.113549.3.7", "signer CN=Alice 01234567"), events);
    assertEquals("CN=Alice", v.getSignerCert().getSubject());
  }

  @Test
  public void decryptsAndVerifiesWhatBouncyCastleSignsAndEncrypts() throws Exception {
    // an upper-case transfer-encoding header inside, an unsigned attribute (where mail clients add timestamps), and
    // BouncyCastle's default SignerInfo, which names sha256WithRSAEncryption (the other test's names rsaEncryption)
    String entity = "Content-Type: text/plain\r\nContent-Transfer-Encoding: base64\r\n\r\nSGVsbG8gZnJvbSBCQw0K\r\n";
    CMSSignedDataGenerator sg = new CMSSignedDataGenerator();
    sg.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
        .setUnsignedAttributeGenerator(new SimpleAttributeTableGenerator(new AttributeTable(new Attribute(
            PKCSObjectIdentifiers.pkcs_9_at_signingDescription, new DERSet(new DERUTF8String("unsigned"))))))
        .build(new JcaContentSignerBuilder("SHA256withRSA").build(key(ALICE)), cert(ALICE)));
    sg.addCertificates(new JcaCertStore(Arrays.asList(cert(ALICE))));
    byte[] signed = sg.generate(new CMSProcessableByteArray(entity.getBytes()), true).getEncoded();
    String signedEntity = "Content-Type: application/pkcs7-mime; smime-type=signed-data; name=\"smime.p7m\"\r\n"
        + "Content-Transfer-Encoding: base64\r\n\r\n" + Base64.getMimeEncoder().encodeToString(signed) + "\r\n";
    CMSEnvelopedDataGenerator eg = new CMSEnvelopedDataGenerator();
    eg.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert(BOB)).setProvider(BC));
    byte[] enveloped = eg.generate(new CMSProcessableByteArray(signedEntity.getBytes()),
        new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).setProvider(BC).build()).getEncoded();

    List<String> events = new ArrayList<>();
    Smime v = component(events);
    v.setCertificate(pfx(BOB));
    v.setMessageHeadersString("Content-Type: application/pkcs7-mime; smime-type=enveloped-data; name=\"smime.p7m\"\r\n"
        + "Content-Transfer-Encoding: base64\r\n");
    v.setMessage(Base64.getMimeEncoder().encode(enveloped));
    v.decryptAndVerifySignature();
    assertEquals("Hello from BC\r\n", text(v));
    assertEquals(Arrays.asList("recipient C=US, O=Org, CN=Bob 2345 2.16.840.1.101.3.4.1.2", "signer CN=Alice 01234567"), events);
  }

  @Test
  public void signsWithTheSignersChainEachCertificateOnce() throws Exception {
    KeyStore root = store("Root", 1, null), dave = store("Dave", 2, root); // the root is in Dave's chain only
    Smime s = component(new ArrayList<>());
    s.setCertificate(pfx(dave));
    s.setIncludeChain(true);
    s.setDetachedSignature(false);
    s.setMessage(BODY);
    s.sign();
    Collection<X509CertificateHolder> certs = new CMSSignedData(base64(s)).getCertificates().getMatches(null);
    assertEquals(2, certs.size());
    assertTrue(certs.contains(new JcaX509CertificateHolder(cert(root))));
    assertTrue(certs.contains(new JcaX509CertificateHolder(cert(dave))));
  }

  /** Verifies a message signed by Alice that arrives at most size bytes a read; gives back the content. */
  static String readInPieces(String headers, byte[] message, int size) throws Exception {
    Smime v = component(new ArrayList<>());
    v.setMessageHeadersString(headers);
    v.setInputStream(new ByteArrayInputStream(message) {
      @Override public synchronized int read(byte[] b, int off, int len) {
        return super.read(b, off, Math.min(len, size));
      }
    });
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    v.setOutputStream(out);
    v.verifySignature();
    assertEquals("CN=Alice", v.getSignerCert().getSubject());
    return out.toString();
  }

  /** Where what first stands in bytes. */
  static int at(byte[] bytes, byte[] what) {
    return new String(bytes, StandardCharsets.ISO_8859_1).indexOf(new String(what, StandardCharsets.ISO_8859_1));
  }

  @Test
  public void readsASignedMessageArrivingInSmallReads() throws Exception {
    Smime s = component(new ArrayList<>());
    s.setCertificate(pfx(ALICE));
    s.setDetachedSignature(false);
    s.setMessage(BODY);
    s.sign();
    // reads that end among the zero end-of-contents bytes after the content (base64 characters 204 to 211, the
    // same text in every run, as all before the certificate is)
    for (int size : new int[] {8, 104, 208})
      assertEquals(BODY, readInPieces(s.getMessageHeadersString(), s.getMessage(), size));

    // BouncyCastle's, sent binary: a read ends in the certificate's extensions, after the certificate set (of
    // indefinite length), before the unsigned attribute; in the DER form (all definite), in the content
    X509Certificate a = cert(ALICE), c = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
        a.getIssuerX500Principal(), a.getSerialNumber(), a.getNotBefore(), a.getNotAfter(), a.getSubjectX500Principal(), a.getPublicKey())
        .addExtension(Extension.basicConstraints, true, new BasicConstraints(false))
        .build(new JcaContentSignerBuilder("SHA256withRSA").build(key(ALICE))));
    Attribute unsigned = new Attribute(PKCSObjectIdentifiers.pkcs_9_at_signingDescription, new DERSet(new DERUTF8String("u")));
    CMSSignedDataGenerator sg = new CMSSignedDataGenerator();
    sg.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build(),
        alg -> new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE))
        .setUnsignedAttributeGenerator(new SimpleAttributeTableGenerator(new AttributeTable(unsigned)))
        .build(new JcaContentSignerBuilder("SHA256withRSA").build(key(ALICE)), c));
    sg.addCertificates(new JcaCertStore(Arrays.asList(c)));
    byte[] entity = ("Content-Type: text/plain\r\n\r\n" + BODY).getBytes();
    CMSSignedData bc = sg.generate(new CMSProcessableByteArray(entity), true);
    byte[] ber = bc.getEncoded(), der = bc.getEncoded("DER");
    String binary = "Content-Type: application/pkcs7-mime; smime-type=signed-data\r\nContent-Transfer-Encoding: binary\r\n";
    for (int size : new int[] {at(ber, new JcaX509CertificateHolder(c).getExtensions().getEncoded()),
        at(ber, c.getEncoded()) + c.getEncoded().length, at(ber, unsigned.getEncoded()) - 2})
      assertEquals(BODY, readInPieces(binary, ber, size));
    assertEquals(BODY, readInPieces(binary, der, at(der, entity) + 1));
  }

  @Test
  public void refusesATamperedBodyTheWrongKeyAndNoRecipient() throws Exception {
    Smime s = component(new ArrayList<>());
    s.setCertificate(pfx(ALICE));
    s.setMessage(BODY);
    s.sign();
    Smime tampered = component(new ArrayList<>());
    tampered.setMessageHeadersString(s.getMessageHeadersString());
    tampered.setMessage(text(s).replace("Hello", "Jello"));
    assertEquals(196, code(tampered::verifySignature));

    Smime e = component(new ArrayList<>());
    e.addRecipientCert(cert(BOB).getEncoded());
    e.setMessage(BODY);
    e.encrypt();
    List<String> errors = new ArrayList<>();
    Smime d = reader(e, errors);
    d.setCertificate(pfx(ALICE));
    assertEquals(192, code(d::decrypt)); // initCipher reports the unmatched recipient (201) as a decryption failure
    assertEquals(Arrays.asList("recipient C=US, O=Org, CN=Bob 2345 1.2.840.113549.3.7", "error 201"), errors);

    Smime none = component(new ArrayList<>());
    none.setMessage(BODY);
    assertEquals(199, code(none::encrypt));
  }
}
