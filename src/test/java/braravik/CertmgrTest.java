package braravik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ZaldeBex.ConfigurableBase;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v1CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS12PfxPduBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagBuilder;
import org.bouncycastle.pkcs.bc.BcPKCS12MacCalculatorBuilder;
import org.bouncycastle.pkcs.bc.BcPKCS12PBEOutputEncryptorBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS12SafeBagBuilder;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Certmgr's jobs through the component, behind the evaluation notice, on the stores the code
 * handles: the JDK's key stores (PFX, JKS) by default, its own PKCS #12 writer with
 * UsePlatformSecurityAPI=false, and PEM, DER and P7B files read by its own parsers.
 */
@RunWith(RobolectricTestRunner.class)
public class CertmgrTest {
  @Rule public TemporaryFolder dir = new TemporaryFolder();
  final List<String> events = new ArrayList<>();

  private interface Job {
    void run() throws Exception;
  }

  /** The operation fails with the given code. */
  private static void assertCode(int code, Job job) throws Exception {
    try {
      job.run();
      fail("expected code " + code);
    } catch (BraraVikException e) {
      assertEquals(e.getMessage(), code, e.getCode());
    }
  }

  @After
  public void platformSecurityBack() {
    ConfigurableBase.usePlatformSecurity = true; // a static setting, shared by every component
  }

  Certmgr certmgr() throws Exception {
    Certmgr c = new Certmgr(RuntimeEnvironment.getApplication());
    c.addCertmgrEventListener(new DefaultCertmgrEventListener() {
      @Override public void certList(CertmgrCertListEvent e) { events.add("list " + e.certSubject + " " + e.hasPrivateKey); }
      @Override public void certChain(CertmgrCertChainEvent e) { events.add("chain " + e.certSubject + " < " + e.certIssuer); }
      @Override public void storeList(CertmgrStoreListEvent e) { events.add("store " + e.certStore); }
    });
    return c;
  }

  static void useStore(Certmgr c, int type, File file, String password) throws Exception {
    c.setCertStoreType(type);
    c.setCertStore(file.getPath());
    c.setCertStorePassword(password);
  }

  static KeyStore load(String type, File file, String password) throws Exception {
    KeyStore ks = KeyStore.getInstance(type);
    try (FileInputStream in = file == null ? null : new FileInputStream(file)) {
      ks.load(in != null ? in : new ByteArrayInputStream(XmlsigTest.P12), password.toCharArray());
    }
    return ks;
  }

  /** XmlsigTest's key and certificate (CN=Signer), written afresh by the JDK (AES-based PBES2), password pass12. */
  File jdkPfx() throws Exception {
    KeyStore from = load("PKCS12", null, "pass12"), to = KeyStore.getInstance("PKCS12");
    to.load(null, null);
    to.setKeyEntry("k", from.getKey("k", "pass12".toCharArray()), "pass12".toCharArray(), from.getCertificateChain("k"));
    return store(to, "jdk.pfx");
  }

  File store(KeyStore ks, String name) throws Exception {
    File f = new File(dir.getRoot(), name);
    try (OutputStream out = new FileOutputStream(f)) {
      ks.store(out, "pass12".toCharArray());
    }
    return f;
  }

  static KeyPair keys(String algorithm) throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance(algorithm);
    g.initialize(1024);
    return g.generateKeyPair();
  }

  /** A certificate as openssl makes them: version 3 with the given extensions, version 1 for null. */
  static X509Certificate cert(String subject, PublicKey key, String issuer, PrivateKey by, String alg, Extension... exts) throws Exception {
    BigInteger serial = BigInteger.valueOf(System.nanoTime());
    Date from = new Date(), to = new Date(from.getTime() + 86400000L);
    ContentSigner signer = new JcaContentSignerBuilder(alg).build(by);
    byte[] der;
    if (exts == null) {
      der = new JcaX509v1CertificateBuilder(new X500Name(issuer), serial, from, to, new X500Name(subject), key).build(signer).getEncoded();
    } else {
      X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuer), serial, from, to, new X500Name(subject), key);
      for (Extension e : exts) b.addExtension(e);
      der = b.build(signer).getEncoded();
    }
    return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
  }

  /** An RSA user certificate with key usage, extended key usage and subject alternative names. */
  static X509Certificate userCert() throws Exception {
    KeyPair kp = keys("RSA");
    return cert("CN=User,O=Example,C=DE", kp.getPublic(), "CN=User,O=Example,C=DE", kp.getPrivate(), "SHA256withRSA",
        new Extension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment).getEncoded()),
        new Extension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(new KeyPurposeId[] {KeyPurposeId.id_kp_serverAuth, KeyPurposeId.id_kp_clientAuth}).getEncoded()),
        new Extension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
            new GeneralName(GeneralName.dNSName, "www.example.com"), new GeneralName(GeneralName.rfc822Name, "user@example.com")}).getEncoded()));
  }

  File pem(String name, X509Certificate... certs) throws Exception {
    StringBuilder text = new StringBuilder();
    for (X509Certificate x : certs) {
      text.append("-----BEGIN CERTIFICATE-----\n").append(Base64.getMimeEncoder().encodeToString(x.getEncoded())).append("\n-----END CERTIFICATE-----\n");
    }
    File f = new File(dir.getRoot(), name);
    Files.write(f.toPath(), text.toString().getBytes());
    return f;
  }

  @Test
  public void createsACertificateIntoAPfxFileWithItsOwnPkcs12Writer() throws Exception {
    Certmgr c = certmgr();
    assertCode(702, () -> c.createCertificate("CN=Made", 1234)); // the platform's stores make none
    assertNotNull("the evaluation notice is shown", ShadowAlertDialog.getLatestAlertDialog());
    c.config("UsePlatformSecurityAPI=false");
    File pfx = new File(dir.getRoot(), "made.pfx");
    useStore(c, Certmgr.cstPFXFile, pfx, "secret");
    c.createCertificate("CN=Made", 1234); // the second argument is the serial number
    assertEquals("CN=Made", c.getCert().getSubject());
    assertEquals("CN=Made\tCN=Made\t04D2\ttrue", c.listStoreCertificates().trim());
    assertEquals(Arrays.asList("list CN=Made true"), events);

    KeyStore ks = load("PKCS12", pfx, "secret");
    String alias = ks.aliases().nextElement();
    X509Certificate x = (X509Certificate) ks.getCertificate(alias);
    x.verify(x.getPublicKey());
    assertEquals(1234, x.getSerialNumber().intValue());
    assertTrue(ks.isKeyEntry(alias));
    File out = new File(dir.getRoot(), "out.pfx");
    c.exportCertificate(out.getPath(), "outpass"); // the selected certificate with its private key
    KeyStore exported = load("PKCS12", out, "outpass");
    assertEquals(ks.getKey(alias, "secret".toCharArray()), exported.getKey(exported.aliases().nextElement(), "outpass".toCharArray()));

    // Keys and deletion are not available on any store in Java (the store's own answer).
    assertCode(702, () -> c.createKey("container"));
    assertCode(702, () -> c.listKeys());
    assertCode(702, () -> c.deleteKey("container"));
    assertCode(702, () -> c.deleteCertificate());
  }

  @Test
  public void importsExportsAndDeletes() throws Exception {
    Certmgr c = certmgr();
    KeyStore empty = KeyStore.getInstance("JKS");
    empty.load(null, null);
    File jks = store(empty, "store.jks");
    useStore(c, Certmgr.cstJKSFile, jks, "pass12");
    c.importCertificate(jdkPfx().getPath(), "pass12", "*");
    c.listStoreCertificates();
    assertEquals(Arrays.asList("list CN=Signer true"), events);
    KeyStore imported = load("JKS", jks, "pass12");
    assertTrue(imported.isKeyEntry(imported.aliases().nextElement()));

    c.setCert(new Certificate(Certificate.cstJKSFile, jks.getPath(), "pass12", "Signer"));
    File pem = new File(dir.getRoot(), "signer.pem"), out = new File(dir.getRoot(), "out.pfx");
    c.saveCertificate(pem.getPath());
    X509Certificate jdk = (X509Certificate) load("PKCS12", null, "pass12").getCertificate("k");
    assertEquals(jdk, CertificateFactory.getInstance("X.509").generateCertificate(new FileInputStream(pem)));
    c.exportCertificate(out.getPath(), "outpass");
    KeyStore exported = load("PKCS12", out, "outpass");
    String alias = exported.aliases().nextElement();
    assertEquals(jdk, exported.getCertificate(alias));
    assertArrayEquals(load("PKCS12", null, "pass12").getKey("k", "pass12".toCharArray()).getEncoded(),
        exported.getKey(alias, "outpass".toCharArray()).getEncoded());

    c.deleteCertificate();
    assertEquals("", c.listStoreCertificates());
    assertEquals(0, load("JKS", jks, "pass12").size());

    File der = new File(dir.getRoot(), "signer.der"), p7b = new File(dir.getRoot(), "signer.p7b");
    Files.write(der.toPath(), jdk.getEncoded());
    Files.write(p7b.toPath(), CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(jdk)).getEncoded("PKCS7"));
    for (File f : new File[] {pem, der}) {
      c.readCertificate(f.getPath());
      assertEquals(f.getName(), "CN=Signer", c.getCert().getSubject());
    }
    events.clear();
    int[] types = {Certmgr.cstPEMKeyFile, Certmgr.cstPublicKeyFile, Certmgr.cstP7BFile};
    File[] files = {pem, der, p7b};
    for (int i = 0; i < 3; i++) {
      useStore(c, types[i], files[i], "");
      c.listStoreCertificates();
    }
    assertEquals(Arrays.asList("list CN=Signer false", "list CN=Signer false", "list CN=Signer false"), events);
  }

  @Test
  public void showsTheChainAndAnswersRequestsAsTheCodeDoes() throws Exception {
    Certmgr c = certmgr();
    c.setCert(new Certificate(Certificate.cstPFXFile, jdkPfx().getPath(), "pass12", "*"));
    assertTrue(c.showCertificateChain().startsWith("CN=Signer\tCN=Signer\t"));
    assertEquals(Arrays.asList("chain CN=Signer < CN=Signer"), events);
    assertCode(702, () -> c.generateCSR("CN=Test", "container"));
    assertCode(702, () -> c.signCSR(new byte[1], 30));
    assertCode(702, () -> c.importSignedCSR(new byte[1], "container"));
    c.setRuntimeLicense(null); // leaves the key in place
  }

  @Test
  public void storeListsAnswerNotAvailable() throws Exception {
    Certmgr c = certmgr();
    assertCode(702, () -> c.listCertificateStores());
    assertCode(702, () -> c.listMachineStores());
    assertCode(702, () -> c.listStoreCertificates()); // the default: the current user's "MY" store
    assertEquals(Arrays.asList(), events);
  }

  /** A wrong store password, a missing subject, a certificate without a private key, a read-only store. */
  @Test
  public void rules() throws Exception {
    Certmgr c = certmgr();
    File pfx = jdkPfx(), pem = new File(dir.getRoot(), "signer.pem");
    useStore(c, Certmgr.cstPFXFile, pfx, "wrong");
    assertCode(271, () -> c.listStoreCertificates());
    assertCode(271, () -> c.importCertificate(pfx.getPath(), "wrong", "*"));
    assertCode(272, () -> c.importCertificate(pfx.getPath(), "pass12", "CN=Nobody"));
    assertCode(272, () -> c.setCert(new Certificate(Certificate.cstPFXFile, pfx.getPath(), "pass12", "CN=Nobody")));

    c.setCert(new Certificate(Certificate.cstPFXFile, pfx.getPath(), "pass12", "*"));
    c.saveCertificate(pem.getPath());
    c.readCertificate(pem.getPath());
    assertEquals(false, c.getCert().getPrivateKeyAvailable());
    assertCode(288, () -> c.exportCertificate(new File(dir.getRoot(), "out.pfx").getPath(), "outpass"));
    useStore(c, Certmgr.cstPEMKeyFile, pem, "");
    assertCode(282, () -> c.importCertificate(pfx.getPath(), "pass12", "*"));
    KeyStore ks = KeyStore.getInstance("JKS");
    ks.load(null, null);
    ks.setCertificateEntry("c", load("PKCS12", pfx, "pass12").getCertificate("k"));
    File jks = store(ks, "nopass.jks");
    useStore(c, Certmgr.cstJKSFile, jks, "");
    c.setCert(new Certificate(Certificate.cstJKSFile, jks.getPath(), "", "*"));
    assertCode(287, () -> c.deleteCertificate()); // the JDK writes no JKS store without a password
    assertEquals(1, load("JKS", jks, "pass12").size()); // and the file keeps its certificate

    c.config("UsePlatformSecurityAPI=false"); // the code's own PKCS #12 reader
    c.setCertStoreType(Certmgr.cstPFXBlob);
    c.setCertStore(XmlsigTest.P12);
    c.setCertStorePassword("pass12");
    assertEquals("CN=Signer\tCN=Signer\t0091495455D2DB45B3\ttrue", c.listStoreCertificates().trim());
    c.setCertStorePassword("wrong");
    assertCode(271, () -> c.listStoreCertificates());

    // A plain key bag before the certificate bag in one safe (openssl's -keypbe NONE writes one)
    KeyStore ks12 = load("PKCS12", null, "pass12");
    PKCS12PfxPduBuilder bags = new PKCS12PfxPduBuilder();
    bags.addEncryptedData(new BcPKCS12PBEOutputEncryptorBuilder(PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC,
        new CBCBlockCipher(new DESedeEngine())).build("pass12".toCharArray()), new PKCS12SafeBag[] {
        new PKCS12SafeBagBuilder(PrivateKeyInfo.getInstance(ks12.getKey("k", "pass12".toCharArray()).getEncoded())).build(),
        new JcaPKCS12SafeBagBuilder((X509Certificate) ks12.getCertificate("k")).build()});
    c.setCertStore(bags.build(new BcPKCS12MacCalculatorBuilder(), "pass12".toCharArray()).getEncoded());
    c.setCertStorePassword("pass12");
    assertTrue(c.listStoreCertificates(), c.listStoreCertificates().startsWith("CN=Signer\tCN=Signer"));
  }

  /** A subject of several parts: listed from a JKS store, then selected by the subject as listed. */
  @Test
  public void listsAMultiPartSubjectFromAJksStore() throws Exception {
    KeyPair kp = keys("RSA");
    X509Certificate x = cert("CN=User,O=Example,C=DE", kp.getPublic(), "CN=User,O=Example,C=DE", kp.getPrivate(), "SHA256withRSA");
    KeyStore ks = KeyStore.getInstance("JKS");
    ks.load(null, null);
    ks.setKeyEntry("u", kp.getPrivate(), "pass12".toCharArray(), new java.security.cert.Certificate[] {x});
    Certmgr c = certmgr();
    File jks = store(ks, "multi.jks");
    useStore(c, Certmgr.cstJKSFile, jks, "pass12");
    String listed = c.listStoreCertificates();
    assertEquals(Arrays.asList("list " + x.getSubjectDN() + " true"), events);
    c.setCert(new Certificate(Certificate.cstJKSFile, jks.getPath(), "pass12", listed.split("\t")[0]));
    assertEquals(x.getSerialNumber().toString(16), c.getCert().getSerialNumber());
  }

  @Test
  public void readsAltNamesThumbprintAndExtendedKeyUsage() throws Exception {
    X509Certificate x = userCert();
    Certmgr c = certmgr();
    c.setCert(new Certificate(Certificate.cstPEMKeyFile, pem("user.pem", x).getPath(), "", "*"));
    assertEquals("www.example.com, user@example.com", c.getCert().getSubjectAltNames());
    assertEquals("dns:www.example.com,email:user@example.com", c.config("SubjectAltNames"));
    assertEquals(String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(x.getEncoded()))),
        c.config("CertThumbprintSHA256"));
    assertEquals("1.3.6.1.5.5.7.3.1, 1.3.6.1.5.5.7.3.2", c.getCert().getExtendedKeyUsage());
    Certificate made = new Certificate();
    made.setExtendedKeyUsage("1.3.6.1.5.5.7.3.4");
    assertEquals("1.3.6.1.5.5.7.3.4", made.getExtendedKeyUsage());
  }

  /** A new certificate takes the selected one's extensions: the usage set on a new Certificate, or a loaded one's. */
  @Test
  public void createsVersion3CertificatesWithTheSelectedExtensions() throws Exception {
    Certmgr c = certmgr();
    c.config("UsePlatformSecurityAPI=false");
    Certificate template = new Certificate();
    template.setUsage("Digital Signatures, Key Encryption");
    template.setPublicKeyAlgorithm("DSA");
    c.setCert(template);
    File pfx = new File(dir.getRoot(), "made.pfx");
    useStore(c, Certmgr.cstPFXFile, pfx, "secret");
    c.createCertificate("CN=Made", 7);
    KeyStore ks = load("PKCS12", pfx, "secret");
    X509Certificate made = (X509Certificate) ks.getCertificate(ks.aliases().nextElement());
    assertEquals(3, made.getVersion());
    assertEquals("DSA", made.getPublicKey().getAlgorithm());
    assertArrayEquals(new boolean[] {true, false, true, false, false, false, false, false, false}, made.getKeyUsage());

    X509Certificate user = userCert();
    c.setCert(new Certificate(Certificate.cstPEMKeyFile, pem("user.pem", user).getPath(), "", "*"));
    c.createCertificate("CN=Made", 8);
    ks = load("PKCS12", pfx, "secret");
    made = (X509Certificate) ks.getCertificate(ks.aliases().nextElement());
    for (String oid : new String[] {"2.5.29.15", "2.5.29.37", "2.5.29.17"}) {
      assertArrayEquals(oid, user.getExtensionValue(oid), made.getExtensionValue(oid));
    }
  }

  @Test
  public void createsACertificateIntoAPfxBlob() throws Exception {
    Certmgr c = certmgr();
    c.config("UsePlatformSecurityAPI=false");
    c.setCertStoreType(Certmgr.cstPFXBlob);
    c.setCertStore(new byte[0]);
    c.setCertStorePassword("secret");
    c.createCertificate("CN=Blob", 9);
    assertEquals("CN=Blob", c.getCert().getSubject());
    KeyStore ks = KeyStore.getInstance("PKCS12");
    ks.load(new ByteArrayInputStream(c.getCertStore()), "secret".toCharArray());
    assertEquals(9, ((X509Certificate) ks.getCertificate(ks.aliases().nextElement())).getSerialNumber().intValue());
  }

  /** DSA signatures whose r needs a leading zero byte in DER: the issuer is found all the same. */
  @Test
  public void showsADsaSignedChainWhole() throws Exception {
    KeyPair ca = keys("DSA"), leaf = keys("DSA");
    X509Certificate root = cert("CN=DSA CA", ca.getPublic(), "CN=DSA CA", ca.getPrivate(), "SHA1withDSA"), user;
    do {
      user = cert("CN=DSA User", leaf.getPublic(), "CN=DSA CA", ca.getPrivate(), "SHA1withDSA");
    } while (user.getSignature()[3] != 21);
    Certmgr c = certmgr();
    c.setCert(new Certificate(Certificate.cstPEMKeyFile, pem("chain.pem", user, root).getPath(), "", "*"));
    c.showCertificateChain();
    assertEquals(Arrays.asList("chain CN=DSA User < CN=DSA CA", "chain CN=DSA CA < CN=DSA CA"), events);
  }

  @Test
  public void readsAVersion1Certificate() throws Exception {
    KeyPair kp = keys("RSA");
    X509Certificate v1 = cert("CN=Old", kp.getPublic(), "CN=Old", kp.getPrivate(), "SHA256withRSA", (Extension[]) null);
    Certificate cert = new Certificate(Certificate.cstPEMKeyFile, pem("v1.pem", v1).getPath(), "", "*");
    assertEquals("V1", cert.getVersion());
    assertEquals("CN=Old", cert.getSubject());

    Certificate empty = new Certificate(); // an empty certificate, given its store, then its encoding
    empty.setStoreType(Certificate.cstPublicKeyBlob);
    empty.setStore(v1.getEncoded());
    empty.setEncoded(v1.getEncoded());
    assertEquals("CN=Old", empty.getSubject());
  }
}
