package braravik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/** Xmlsig: enveloped signatures with an HMAC key, checked by the JDK's javax.xml.crypto.dsig and back. */
@RunWith(RobolectricTestRunner.class)
public class XmlsigTest {
  static final String DOC = "<doc><item Id=\"i1\">text <b>bold</b></item><other a=\"1\">x</other></doc>";
  static final byte[] KEY = "a shared HMAC key".getBytes();
  /** A PKCS#12 store (password pass12) with a 1024-bit RSA key and its self-signed certificate, CN=Signer. */
  static final byte[] P12 = java.util.Base64.getDecoder().decode(
      "MIIGAQIBAzCCBboGCSqGSIb3DQEHAaCCBasEggWnMIIFozCCAxcGCSqGSIb3DQEHAaCCAwgEggMEMIIDADCCAvwGCyqGSIb3DQEM"
      + "CgECoIICszCCAq8wKQYKKoZIhvcNAQwBAzAbBBSZGcT9r2C6Cgbm7iI4X3nliFsRYwIDAMNQBIICgLuXLwG8R2egMQxbuEfQIAzJ"
      + "aAHwEQ99LATSAfwI8nYQ8mZDBc0eZdVag9EYB7JRoJadxyIQkmZxzLDpVUCHGgZRRx/QwoFGO0tGAkbwAbis+saPMfnx0qjF9d38"
      + "ZpONNtZLNXbC1FnaZE9k7ExIXSSr6X7FT4/+CjcxDUPAP0OzFbw1yKW280ufw4t4OXx7aThGTRTIaTuJSWMOWdxb2vxy01zmBD+D"
      + "sjJWRNADPdSGu+elmH5Sr7CZWzZRAM0zlgWw26XB0uaJPXlG/SZ1RDRZCib3D+p/llry1Vg8F5uFgCsA98Z0Y3PMtUbfT9jfviB9"
      + "GxVamRp94VszGUZh7JbN8HV1QkHOXIhU2WdO7edo5snRvAy8qDFRzzWlcs8Cm/CbRpdPhgv6wCv6lY43uYJ4F2z/VUVxRUND0PvO"
      + "KRu10DDlfYEaJ42DQweeiQKCxOwLDv/n1m146xiu4ZUe4Zi5OiXhParGeuSlnwJlqKZag1sfPG2Kh/cnDAqmCOGyjIr6IUC1Iyia"
      + "siqHxkWp+B4utPQ2ZRCOvpzoHVEUk0Bn/m97E2iPNDSK2SCmkN/kr63fUZGVCDeTMyci3HPxXwcKKAX+96dx7PrLXuFSCZK1rYOw"
      + "cZvGxL63wH/A3NdFXP4IZhILD7XHFTHhAezswHB6BUmdFQ+WBuOwR2KtUXbWQ1xLDhWLbLPcEocRLacG0SPVzSrTjiCmToatICHY"
      + "cQ5iISBQdxDPIgQjEd//uB2qxApzdnTyGek/GfYOsdEvsN3tltt5jUh7PAnnwowjb+O1MHmPQxJDJv9Szw6j0MadBrzVNnCUiwoa"
      + "obxy7LhoXla7+ouq4H8xYQdLsM2je14xNjARBgkqhkiG9w0BCRQxBB4CAGswIQYJKoZIhvcNAQkVMRQEElRpbWUgMTc5NzI1NjI3"
      + "OTQ4NDCCAoQGCSqGSIb3DQEHBqCCAnUwggJxAgEAMIICagYJKoZIhvcNAQcBMCkGCiqGSIb3DQEMAQYwGwQU3OefiqLEqmhx48tA"
      + "QUvcEnhiFLECAwDDUICCAjANb3CdIeQrP+wMPAh2EciEGaqLoafZxyuX3r9PJVW4x72HCBWFyUe4qKslCvy/kwsHvyCAKLr+HyR+"
      + "2RNd2nc4sIIcKuM8xgLvgAsEmShMtJ77VASAv5Sf6uLSMRpl18nw6juZLOfXg3WiGB5ydP6th5JD5Gx5Vhv46tnHEmdvkQAzgovK"
      + "1ZxpZctLNFdhZi/VeoLELgMZJA4K79sZsWyG7x3d0xvp3mYVqHkBuYSP2v2LNFkkCeaI8wbeZMrnCz2PpRp4MA6kXI+IYUOJs7AU"
      + "KtQH/F8PLBZRy5AMwwYSmFWW/CTf6YeWXohtPewkY4VuN9BLYpI0jWDhywsssfzXVASt2rDbEosZY2ZjBIGeaQiBcRT3soVbgfCT"
      + "rA7DUeDX/402eKmf9f43olmDnlr69+QoRMS4JLzUzCO/hl2BeC1zaFqxt7HLonB2XCUQWD0xPSq8+mWk7djOeUrKtnRA5ZXymjbh"
      + "X2a2Ei24uBLImHtVizEmwVtncs9S1eMAARol+5hNHqUAlpqdu3pD9Q1YUYcv2H3kOn1K2xO/jRM7wDkyc5D1w1Kj61vvyb/Xl9QK"
      + "JPSJq8HRfdz0/UG91/YmBILvq1pgkcDaevT/YsHugRvuAOYYFXD32IzIw6DDocqwVMZXMKYRCMOn2qVMIkuYIJ+FRDJ9xCKJd/te"
      + "YGDuBdWxFc6FD3SEPkGscLl4P1yS96pWFZmrIOmWaPOC+efz6P8UxwK14OikKNu026bcqDA+MCEwCQYFKw4DAhoFAAQUTXLtuW++"
      + "9f9sxA01HfvHAwv/+QEEFGYKEh4DR79qmbrfGGNcWL3190DYAgMBhqA=");
  static final String[] CANON = {"C14N", "C14N_COMMENTS", "C14N11", "C14N11_COMMENTS", "EXC_C14N", "EXC_C14N_COMMENTS"};
  static final String[] DIGESTS = {"SHA1", "SHA224", "SHA256", "SHA384", "SHA512", "MD5"};

  static Xmlsig component(List<String> events) throws Exception {
    Xmlsig x = new Xmlsig(RuntimeEnvironment.getApplication());
    x.addXmlsigEventListener(new DefaultXmlsigEventListener() {
      @Override public void status(XmlsigStatusEvent e) { events.add("status"); }
      @Override public void signatureInfo(XmlsigSignatureInfoEvent e) { events.add("info " + e.signatureId + " " + e.signerCertParsed); }
    });
    x.setSigningAlgorithm("HMAC-SHA1");
    x.setHMACKey(KEY);
    return x;
  }

  static Document parse(String xml) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    Document d = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    NodeList items = d.getElementsByTagName("item");
    if (items.getLength() > 0) ((Element) items.item(0)).setIdAttribute("Id", true);
    return d;
  }

  static boolean jdkVerifies(String xml) throws Exception {
    return jdkVerifies(xml, new SecretKeySpec(KEY, "HmacSHA1"));
  }

  static KeyStore store() throws Exception {
    KeyStore ks = KeyStore.getInstance("PKCS12");
    ks.load(new ByteArrayInputStream(P12), "pass12".toCharArray());
    return ks;
  }

  static boolean jdkVerifies(String xml, java.security.Key key) throws Exception {
    Document d = parse(xml);
    NodeList nl = d.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
    DOMValidateContext ctx = new DOMValidateContext(key, nl.item(0));
    ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
    XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
    return fac.unmarshalXMLSignature(ctx).validate(ctx);
  }

  static String jdkSigns(String xml) throws Exception {
    return jdkSigns(xml, "");
  }

  /** The JDK signs xml by one reference to uri whose only transform is enveloped-signature. */
  static String jdkSigns(String xml, String uri) throws Exception {
    return jdkSigns(xml, uri, new SecretKeySpec(KEY, "HmacSHA1"), SignatureMethod.HMAC_SHA1, DigestMethod.SHA256, null);
  }

  static String jdkSigns(String xml, String uri, java.security.Key key, String method, String digest, XMLStructure keyData) throws Exception {
    XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
    Reference ref = fac.newReference(uri, fac.newDigestMethod(digest, null),
        Collections.singletonList(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
    SignedInfo si = fac.newSignedInfo(fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE,
        (C14NMethodParameterSpec) null), fac.newSignatureMethod(method, null), Collections.singletonList(ref));
    KeyInfoFactory kif = fac.getKeyInfoFactory();
    KeyInfo ki = keyData == null ? null : kif.newKeyInfo(Collections.singletonList(keyData));
    Document d = parse(xml);
    DOMSignContext ctx = new DOMSignContext(key, d.getDocumentElement());
    ctx.setDefaultNamespacePrefix("ds");
    fac.newXMLSignature(si, ki).sign(ctx);
    javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
    t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    t.setOutputProperty(OutputKeys.ENCODING, "US-ASCII");
    StringWriter w = new StringWriter();
    t.transform(new DOMSource(d), new StreamResult(w));
    return w.toString();
  }

  @Test
  public void signsDocumentsAndElementsWithEveryCanonicalizationAndDigest() throws Exception {
    for (int c = 0; c < CANON.length; c++) {
      for (String digest : DIGESTS) {
        for (boolean element : new boolean[] {false, true}) {
          List<String> events = new ArrayList<>();
          Xmlsig x = component(events);
          x.setCanonicalizationMethod(c);
          XMLSigReference ref = element ? new XMLSigReference(digest, "", CANON[c], "i1", "/doc/item")
              : new XMLSigReference(digest, "", CANON[c], "", "/");
          x.getReferences().add(ref);
          x.setInputXML(DOC);
          x.sign();
          String signed = x.getOutputXML();
          String what = CANON[c] + " " + digest + " " + element + ": " + signed;
          assertTrue(what, signed.startsWith("<doc><item Id=\"i1\">text <b>bold</b></item><other a=\"1\">x</other><ds:Signature"));
          assertTrue(what, signed.endsWith("</ds:Signature></doc>"));
          assertFalse(what, x.getReferences().item(0).getHashValue().isEmpty());
          assertTrue(what, events.contains("status"));
          if (!digest.equals("MD5")) // the JDK has no MD5 digest method
            assertTrue(what, jdkVerifies(signed));
          x.setInputXML(signed);
          x.verifySignature();
        }
      }
    }
  }

  @Test
  public void verifiesWhatItSignsAndWhatTheJdkSigns() throws Exception {
    List<String> events = new ArrayList<>();
    Xmlsig x = component(events);
    x.getReferences().add(new XMLSigReference("SHA256", "", "C14N", "i1", "/doc/item"));
    x.setInputXML(DOC);
    x.sign();
    String signed = x.getOutputXML();

    Xmlsig v = component(events);
    v.setInputXML(signed);
    v.verifySignature();
    assertEquals("#i1", v.getReferences().item(0).getURI());
    assertTrue(events.contains("info  false"));

    v.setInputXML(jdkSigns(DOC));
    v.verifySignature();
    assertEquals("", v.getReferences().item(0).getURI());
    assertEquals(603, errorCode(v, jdkSigns(DOC).replace(">x<", ">y<")));
    assertEquals(603, errorCode(v, signed.replace("bold", "b0ld")));
  }

  /** The engine's error codes; some reach the caller as the engine's own ComponentException. */
  static int errorCode(Xmlsig v, String xml) throws Exception {
    v.setInputXML(xml);
    try {
      v.verifySignature();
    } catch (BraraVikException e) {
      return e.getCode();
    } catch (ZaldeBex.ComponentException e) {
      return e.getErrorCode();
    }
    fail("verified: " + xml);
    return 0;
  }

  @Test
  public void missingReferenceAndWrongKeyFail() throws Exception {
    Xmlsig x = component(new ArrayList<>());
    x.getReferences().add(new XMLSigReference("SHA1", "", "C14N", "i1", "/doc/item"));
    x.setInputXML(DOC);
    x.sign();
    String signed = x.getOutputXML();
    assertEquals(603, errorCode(x, signed.replace("Id=\"i1\"", "Id=\"i2\""))); // the reference's element is gone
    x.setHMACKey("another key");
    assertEquals(604, errorCode(x, signed));
    x.setHMACKey(KEY);
    x.setInputXML(signed);
    x.verifySignature();
  }

  @Test
  public void signsAndVerifiesWithAnRsaKeyFromACertificate() throws Exception {
    KeyStore ks = store();
    X509Certificate cert = (X509Certificate) ks.getCertificate("k");
    for (String alg : new String[] {"RSA-SHA1", "RSA-SHA256"}) {
      List<String> events = new ArrayList<>();
      Xmlsig x = component(events);
      x.setSigningAlgorithm(alg);
      x.setCertificate(new Certificate(Certificate.cstPFXBlob, P12, "pass12", "*"));
      x.setInputXML(DOC);
      x.sign();
      String signed = x.getOutputXML();
      assertTrue(alg, jdkVerifies(signed, cert.getPublicKey()));

      Xmlsig v = component(events); // the signer's certificate comes from the KeyInfo
      v.setInputXML(signed);
      v.verifySignature();
      assertTrue(events.contains("info  true"));
      assertEquals("CN=Signer", v.getSignerCert().getSubject());
      assertEquals(603, errorCode(v, signed.replace(">x<", ">y<")));
    }
    String method = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
    Xmlsig v = component(new ArrayList<>()); // no KeyInfo: the certificate set is used
    v.setSignerCert(new Certificate(cert.getEncoded()));
    v.setInputXML(jdkSigns(DOC, "", (PrivateKey) ks.getKey("k", "pass12".toCharArray()), method, DigestMethod.SHA256, null));
    v.verifySignature();
  }

  /** x signs xml, the JDK validates it and x verifies it; x verifies the JDK's signature of xml. */
  private static void signsAndVerifiesBothWays(Xmlsig x, String xml) throws Exception {
    x.setInputXML(xml);
    x.sign();
    String signed = x.getOutputXML();
    assertTrue(signed, jdkVerifies(signed));
    x.setInputXML(signed);
    x.verifySignature();
    x.setInputXML(jdkSigns(xml));
    x.verifySignature();
  }

  @Test
  public void verifiesTwoReferencesAndSignaturesInNamespacedDocuments() throws Exception {
    String ns = "<p:doc xmlns:p=\"urn:p\" xmlns=\"urn:d\"><item Id=\"i1\">text</item><p:x/></p:doc>";
    for (String xml : new String[] {DOC, ns}) {
      Xmlsig x = component(new ArrayList<>());
      x.getReferences().add(new XMLSigReference("SHA1", "", "C14N", "", "/"));
      x.getReferences().add(new XMLSigReference("SHA256", "", "C14N", "i1", "item"));
      signsAndVerifiesBothWays(x, xml);
    }
    // a reference to an element with no listed canonicalization: C14N writes the declarations it inherits
    Xmlsig v = component(new ArrayList<>());
    v.setInputXML(jdkSigns(ns, "#i1"));
    v.verifySignature();
  }

  @Test
  public void verifiesJdkSignaturesWithPrefixedKeyInfoAndSha512Digests() throws Exception {
    KeyStore ks = store();
    X509Certificate cert = (X509Certificate) ks.getCertificate("k");
    KeyInfoFactory kif = XMLSignatureFactory.getInstance("DOM").getKeyInfoFactory();
    for (XMLStructure data : new XMLStructure[] {kif.newX509Data(Collections.singletonList(cert)), kif.newKeyValue(cert.getPublicKey())}) {
      Xmlsig v = component(new ArrayList<>());
      v.setInputXML(jdkSigns(DOC, "", ks.getKey("k", "pass12".toCharArray()), SignatureMethod.RSA_SHA256, DigestMethod.SHA512, data));
      v.verifySignature();
    }
  }

  @Test
  public void canonicalizesInstructionsEscapesAndCharacterReferencesAsTheStandard() throws Exception {
    String xml = "<doc><?pi  some   data ?><item Id=\"i1\" a=\"x&gt;y\">a > b &gt; c &#x20AC;</item></doc>";
    for (int c : new int[] {0, 4}) {
      Xmlsig x = component(new ArrayList<>());
      x.setCanonicalizationMethod(c);
      x.getReferences().add(new XMLSigReference("SHA256", "", CANON[c], "", "/"));
      x.setInputXML(xml);
      x.sign();
      assertTrue(CANON[c], jdkVerifies(x.getOutputXML()));
    }
    Xmlsig v = component(new ArrayList<>());
    v.setInputXML(jdkSigns(xml));
    v.verifySignature();
  }

  @Test
  public void signsSelfClosedRootsAndWholeDocumentsWithInstructionsAndReferencesAsTheJdk() throws Exception {
    for (String xml : new String[] {"<doc/>", "<doc a=\"1\"/>", "<p:doc xmlns:p=\"urn:p\" a=\"1\"/>",
        "<?xml-stylesheet href=\"a.xsl\" type=\"text/xsl\"?><doc><?pi\r\ndata\r\nmore?>a &#60; b &#x26; c<?note &#x20AC;5?></doc>"}) {
      Xmlsig x = component(new ArrayList<>());
      signsAndVerifiesBothWays(x, xml);
    }
  }

  /** Indentation and text that starts with whitespace are signed as written: both ways, and a changed digit is refused. */
  @Test
  public void signsIndentedDocumentsAndTextAfterWhitespaceAsTheJdk() throws Exception {
    String xml = "<doc>\n  <item Id=\"i1\">\n    <amount> 1500</amount>\n  </item>\n</doc>";
    Xmlsig x = component(new ArrayList<>());
    signsAndVerifiesBothWays(x, xml);
    x.setInputXML(xml);
    x.sign();
    assertEquals(603, errorCode(x, x.getOutputXML().replace(" 1500", " 9500")));
  }
}
