/*
 * Static helpers that move certificate and key material between forms. They provide regex patterns
 * for PEM blocks, their headers, SSH public keys and the layout matched by PUTTY_KEY_PATTERN, and
 * turn distinguished-name strings into RdnSequence trees through the shared OID_NAMES table. Keys
 * from a CertificateInfo become RsaKeyData or DsaKeyData, and from there XML key values or PEM
 * text. buildPkcs12 generates a key pair, encrypts the wrapped private key, has buildCertificate
 * create and sign the certificate, encrypts the certificate bags and closes with an HMAC over
 * both. Other methods decrypt key blobs and check a certificate against its parent, reporting
 * failures as DecodeException codes or CryptException.
 */
package ZaldeBex;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

/**
 * The class holds no per-instance state; everything is static, and the only tables read across
 * calls are OID_NAMES and the pattern fields, built once when the class loads.
 */
class CertKeyUtil
{

  /**
   * Index i here pairs with KEY_USAGE_NAMES[i]. Each entry is one bit of a byte, from the highest
   * (0x80, "Digital Signatures") down to the lowest (0x01, "Encryption Only"), so (byte &
   * KEY_USAGE_BITS[i]) != 0 tells whether that named usage is set.
   */
  public static final int[] KEY_USAGE_BITS = new int[] { 0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01 };

  public static final String[] KEY_USAGE_NAMES = new String[] { "Digital Signatures", "Key Authentication",
    "Key Encryption", "Data Encryption", "Key Agreement", "Certificate Signing", "Key Signing", "Encryption Only" };

  /**
   * The KeyFormat setting, shared by every store: 1 gives certificates and keys as XML key values,
   * 0 (the default) as stored.
   */
  static int count = 0;

  /**
   * Group 2 captures the run of four or five dashes and group 3 the label after BEGIN; the closing
   * line must repeat both through the back references \2 and \3, so a block opened with "BEGIN
   * CERTIFICATE" only ends at a matching END line. Group 6 holds any word before PRIVATE or
   * PUBLIC, group 7 PRIVATE or PUBLIC itself, group 8 the "Name: value" header lines with
   * backslash continuations, and group 9 the base64 body lines that decodePemIfNeeded extracts.
   */
  public static RegexWrapper PEM_PATTERN = new RegexWrapper(
    "((-{4,5})[ \\t]?BEGIN ((((?:(.+) )?(PRIVATE|PUBLIC)) KEY)|CERTIFICATE)[ \\t]?\\2)(?:[\\r\\n|\\r|\\n]*)((?:.*:(?:[ \\t](?:[^\\\\\\r\\n]*(?:\\\\(?:\\r\\n|\\r|\\n)?)?)*)?(?:\\r\\n|\\r|\\n))*)(?:[\\r\\n|\\r|\\n]*)((?:[a-zA-Z0-9+/]+={0,2}(?:[\\r\\n|\\r|\\n]+))+)(\\2[ \\t]?END \\3[ \\t]?\\2)(?:[\\r\\n|\\r|\\n]*)",
    6);

  /**
   * Group 1 is a header name with no colon, blank or line break in it, group 2 its value; a value
   * line ending in a backslash continues on the next line, and the continuation stays inside group
   * 2 together with its line break.
   */
  public static RegexWrapper HEADER_PATTERN = new RegexWrapper(
    "([^: \\t\\r\\n]+)[ \\t]*:((?:[^\\\\\\r\\n]*(?:[ \\t]*\\\\(?:\\r\\n|\\r|\\n))*)+)(?:\\r\\n|\\r|\\n)",
    6);

  /**
   * Matches a one-line public key: group 1 is rsa, dsa or dss after "ssh-", group 2 the base64 key
   * blob, and group 3 the optional comment after the single space that follows the blob.
   */
  public static RegexWrapper SSH_KEY_PATTERN = new RegexWrapper("ssh-(rsa|dsa|dss) ([a-zA-Z0-9+/]+={0,2})(?: (.*))?",
    6);

  /**
   * Groups in order: 1 file version (1 or 2), 2 key type (rsa or dss), 3 encryption (aes256-cbc or
   * none, the two values decryptPuttyKey accepts), 4 comment, 5 public line count, 6 public base64
   * text, 7 private line count, 8 private base64 text, 9 the Private-MAC value. The base64 classes
   * accept whitespace, so a multi-line block lands in one group.
   */
  public static RegexWrapper PUTTY_KEY_PATTERN = new RegexWrapper(
    "PuTTY-User-Key-File-(1|2):[ \\t]*ssh-(rsa|dss)[ \\t]*(?:[\\r\\n|\\r|\\n]*)Encryption:[ \\t]*(aes256-cbc|none)[ \\t]*(?:[\\r\\n|\\r|\\n]*)Comment:[ \\t]*(.*)[ \\t]*(?:[\\r\\n|\\r|\\n]*)Public-Lines:[ \\t]*(\\d+)[ \\t]*(?:[\\r\\n|\\r|\\n]*)([a-zA-Z0-9+/\\s]+={0,2})[ \\t]*(?:[\\r\\n|\\r|\\n]*)Private-Lines:[ \\t]*(\\d+)[ \\t]*(?:[\\r\\n|\\r|\\n]*)([a-zA-Z0-9+/\\s]+={0,2})[ \\t]*(?:[\\r\\n|\\r|\\n]*)Private-MAC:[ \\t]*([a-zA-Z0-9]+)[ \\t]*(?:[\\r\\n|\\r|\\n]*)",
    6);

  /**
   * Maps dotted OIDs to the short names used in distinguished-name strings; oidName reads it
   * forward and oidForName scans it backward, so each short name should occur only once.
   */
  protected static Hashtable OID_NAMES = new Hashtable();

  public static int h = 0;

  /**
   * Ten attribute types: email, common name, country, locality, state, street, organization, unit,
   * title and postal code. Since no short name repeats, the reverse scan in oidForName finds at
   * most one match.
   */
  static
  {
    SystemHelper.mapPut(OID_NAMES, "1.2.840.113549.1.9.1", "E");
    SystemHelper.mapPut(OID_NAMES, "2.5.4.3", "CN");
    SystemHelper.mapPut(OID_NAMES, "2.5.4.6", "C");
    SystemHelper.mapPut(OID_NAMES, "2.5.4.7", "L");
    SystemHelper.mapPut(OID_NAMES, "2.5.4.8", "S");
    SystemHelper.mapPut(OID_NAMES, "2.5.4.9", "STREET");
    SystemHelper.mapPut(OID_NAMES, "2.5.4.10", "O");
    SystemHelper.mapPut(OID_NAMES, "2.5.4.11", "OU");
    SystemHelper.mapPut(OID_NAMES, "2.5.4.12", "T");
    SystemHelper.mapPut(OID_NAMES, "2.5.4.17", "PostalCode");
  }

  /**
   * Tag 24, the ASN.1 GeneralizedTime tag, tries the eight four-digit-year patterns with and
   * without a trailing Z; any other tag is read as a two-digit-year time. There the first two
   * digits pick the century: "491231235959Z" becomes "20491231235959Z", while "991231235959Z" is
   * passed on unchanged for DateUtil.parseDate to handle. A value shorter than two characters
   * makes substring throw StringIndexOutOfBoundsException.
   */
  public static Date parseAsn1Time(int tagId, String value)
  {
    return tagId == 24 ? DateUtil
      .tryParseDate(value,
        new String[]
        { "yyyyMMddHH", "yyyyMMddHHmm", "yyyyMMddHHmmss", "yyyyMMddHHmmss.SSS", "yyyyMMddHH'Z'", "yyyyMMddHHmm'Z'",
          "yyyyMMddHHmmss'Z'", "yyyyMMddHHmmss.SSS'Z'" }, true)
      : DateUtil
        .parseDate(StringCodec.parseIntStrict(value.substring(0, 2)) < 50 ? "20" + value : value);
  }

  /**
   * Returns the table entry for oid, so only the ten OIDs filled in by the static block have a
   * short name here.
   */
  public static String oidName(String oid)
  {
    return (String) SystemHelper.mapGet(OID_NAMES, oid);
  }

  public static RdnSequence parseDistinguishedName(String name)
  {
    RdnSequence rdnSequence = new RdnSequence();
    StringBuffer key = new StringBuffer();
    StringBuffer value = new StringBuffer();
    // insideQuotes and readingOid are used as flags, nonzero meaning set; parsing starts in key
    // mode, so text before the first '=' is always taken as a key.
    int insideQuotes = 0;
    int readingOid = 1;
    boolean saveDetails = false;
    for (int i = 0; i < name.length(); i++)
    {
      char charAt = name.charAt(i);
      if (readingOid != 0)
      {
        // Only the first '=' of a pair switches to value mode; later ones are copied into the
        // value, so "CN=a=b" gives the value "a=b".
        if (charAt == '=')
        {
          readingOid = 0;
        }
        else if (charAt != ' ')
        {
          key.append(charAt);
        }
      }
      else
      {
        if (insideQuotes != 0)
        {
          if (charAt == '\"')
          {
            insideQuotes = 0;
          }
          else
          {
            value.append(charAt);
          }
        }
        else if (charAt == '\"')
        {
          // The opening quote itself is dropped; until the closing quote every character, comma
          // included, is copied into the value.
          insideQuotes = 1;
        }
        else if (charAt == ',')
        {
          // An unquoted comma ends the pair and sends the parser back to key mode, where the
          // blanks after the comma are skipped as part of the next key.
          saveDetails = true;
          readingOid = 1;
        }
        else
        {
          value.append(charAt);
        }
        // The last character also closes the pair, so no trailing comma is needed. This check only
        // runs in value mode: input that ends while still in key mode, such as "CN=a, O" or "CN=",
        // loses that last unfinished pair.
        if (i == name.length() - 1)
        {
          saveDetails = true;
        }
        if (saveDetails)
        {
          DecryptionStage attribute = new DecryptionStage();
          String oidForName = oidForName(key.toString());
          attribute.cipherStage.value = oidForName;
          attribute.paddingStage.tagType = stringTypeFor(oidForName);
          // The value is always stored as UTF-8 bytes, whichever string tag stringTypeFor picked.
          attribute.paddingStage.data = StringCodec
            .stringToUtf8Bytes(value.toString());
          RdnSet rdnSet = new RdnSet();
          rdnSet.add(attribute);
          rdnSequence.add(rdnSet);
          // Fresh buffers and a cleared flag start the next pair; the quote flag needs no reset
          // because a comma only ends a pair while quoting is off.
          key = new StringBuffer();
          value = new StringBuffer();
          saveDetails = false;
        }
      }
    }
    return rdnSequence;
  }

  /**
   * Reverse lookup by linear scan of OID_NAMES with a case-sensitive comparison, so "cn" is not
   * found and comes back unchanged like any other unknown name.
   */
  private static String oidForName(String oidName)
  {
    Enumeration2 iterator = SystemHelper.enumerateKeys(OID_NAMES);
    String oid;
    while (iterator.hasMore())
    {
      oid = (String) iterator.next();
      if (oidName.equals((String) SystemHelper.mapGet(OID_NAMES, oid)))
      {
        return oid;
      }
    }
    return oidName;
  }

  // IA5String (22) for mail-style attributes, PrintableString (19) otherwise
  private static int stringTypeFor(String oid)
  {
    // Of the four OIDs, only the email attribute can come from a short name in OID_NAMES; the
    // others are reached only when the key in the input is already the dotted OID. A null oid
    // throws NullPointerException.
    return !oid.equals("1.2.840.113549.1.9.1") && !oid.equals("0.9.2342.19200300.100.1.2.25") && !oid
      .equals("0.9.2342.19200300.100.1.3") && !oid.equals("1.2.840.113549.1.9.2") ? 19 : 22;
  }

  // two-digit year form before 2050, four-digit year form from then on
  public static String formatUtcTime(Date date)
  {
    // Both forms are formatted in GMT so the result does not depend on the JVM's default time
    // zone.
    DateFormat utcFormat = new SimpleDateFormat("yyMMddHHmmss");
    utcFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    String string1 = utcFormat.format(date) + "Z";
    DateFormat generalizedFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    generalizedFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    String string2 = generalizedFormat.format(date) + "Z";
    // The four-digit year decides: a date in 2049 gives the short form such as "491231235959Z",
    // one in 2050 the long form such as "20500101000000Z". Comparing the first four characters as
    // strings orders years correctly as long as they have four digits.
    return string2.substring(0, 4).compareTo("2050") >= 0 ? string2 : string1;
  }

  /**
   * Casts the certificate's keys to the RSA interfaces, so a certificate holding another key type
   * throws ClassCastException here. The public key is passed on only when its blob is non-empty
   * and the private key only when hasPrivateKey is true; with neither, buildRsaKeyParams returns
   * null.
   */
  public static Object toRsaKeyObject(CertificateInfo cert)
  {
    RSAPrivateKey privateKey = (RSAPrivateKey) cert.getPrivateKey();
    RSAPublicKey publicKey = (RSAPublicKey) cert.getPublicKey();
    RSAPublicKey publicKeyOrNull = cert.getPublicKeyBlob().length() <= 0 ? null : publicKey;
    return buildRsaKeyParams(cert.hasPrivateKey() ? privateKey : null, publicKeyOrNull);
  }

  /**
   * Public values go in first, then private values overwrite the modulus and, for a CRT key, the
   * public exponent, so the private key wins where both carry a field. A plain RSAPrivateKey adds
   * only modulus and private exponent. Each field holds BigInteger.toByteArray output, which is
   * two's complement and can start with an extra zero byte that normalizeRsaKey later trims.
   */
  public static Object buildRsaKeyParams(RSAPrivateKey privateKey, RSAPublicKey publicKey)
  {
    RsaKeyData keyObject;
    if ((privateKey == null) && (publicKey == null))
    {
      keyObject = null;
    }
    else
    {
      RsaKeyData rsaKeyData = new RsaKeyData();
      if (publicKey != null)
      {
        rsaKeyData.modulus = bigIntegerBytes(publicKey.getModulus());
        rsaKeyData.exponent = bigIntegerBytes(publicKey.getPublicExponent());
      }
      if (privateKey != null)
      {
        rsaKeyData.modulus = bigIntegerBytes(privateKey.getModulus());
        rsaKeyData.privateExponent = bigIntegerBytes(privateKey.getPrivateExponent());
        if (privateKey instanceof RSAPrivateCrtKey)
        {
          RSAPrivateCrtKey privateCrtKey = (RSAPrivateCrtKey) privateKey;
          rsaKeyData.exponent = bigIntegerBytes(privateCrtKey.getPublicExponent());
          rsaKeyData.prime1 = bigIntegerBytes(privateCrtKey.getPrimeP());
          rsaKeyData.prime2 = bigIntegerBytes(privateCrtKey.getPrimeQ());
          rsaKeyData.exponent1 = bigIntegerBytes(privateCrtKey.getPrimeExponentP());
          rsaKeyData.exponent2 = bigIntegerBytes(privateCrtKey.getPrimeExponentQ());
          rsaKeyData.crtCoefficient = bigIntegerBytes(privateCrtKey.getCrtCoefficient());
        }
      }
      keyObject = rsaKeyData;
    }
    return keyObject;
  }

  /**
   * Works like toRsaKeyObject with the DSA interfaces: a non-DSA key throws ClassCastException,
   * and the public key is left out when its blob is empty.
   */
  public static Object toDsaKeyObject(CertificateInfo cert)
  {
    DSAPrivateKey privateKey = (DSAPrivateKey) cert.getPrivateKey();
    DSAPublicKey publicKey = (DSAPublicKey) cert.getPublicKey();
    DSAPublicKey publicKeyOrNull = cert.getPublicKeyBlob().length() <= 0 ? null : publicKey;
    return buildDsaKeyParams(cert.hasPrivateKey() ? privateKey : null, publicKeyOrNull);
  }

  /**
   * result first marks that some key supplied DSAParams, then becomes the return value. Parameters
   * come from the private key when it is given, else from the public key; a key whose getParams
   * returns null leaves p, g and q unset. The method returns null only when both keys are null.
   */
  public static Object buildDsaKeyParams(DSAPrivateKey privateKey, DSAPublicKey publicKey)
  {
    DSAParams dsaParams = null;
    Object result = null;
    if ((privateKey != null) || (publicKey != null))
    {
      DsaKeyData dsaKeyData = new DsaKeyData();
      if (publicKey != null)
      {
        dsaKeyData.y = bigIntegerBytes(publicKey.getY());
        dsaParams = publicKey.getParams();
        result = dsaParams;
      }
      if (privateKey != null)
      {
        dsaKeyData.x = bigIntegerBytes(privateKey.getX());
        dsaParams = privateKey.getParams();
        result = dsaParams;
      }
      if (result != null)
      {
        dsaKeyData.p = bigIntegerBytes(dsaParams.getP());
        dsaKeyData.g = bigIntegerBytes(dsaParams.getG());
        dsaKeyData.q = bigIntegerBytes(dsaParams.getQ());
      }
      result = dsaKeyData;
    }
    return result;
  }

  /**
   * Fills in a missing public value y = g^x mod p when p, g and x are present.
   */
  public static void computeY(DsaKeyData key)
  {
    // Every array is read as an unsigned big-endian number. p must be non-empty as well as
    // non-null, since an empty array makes the modulus zero and modPow then throws
    // ArithmeticException.
    if ((key.y == null || key.y.length == 0) && key.p != null && key.g != null && key.x != null && key.x.length > 0)
    {
      key.y = CryptoHelper.toUnsignedBytes(new BigInteger(1, key.g).modPow(new BigInteger(1, key.x), new BigInteger(1, key.p)));
    }
  }

  /**
   * Brings p, g and y to the key's byte length and q and x to the sub-key length, trimming the
   * extra sign byte from toByteArray or restoring dropped leading zeros; p must be non-null. The
   * bit length is p's byte count times 8 plus 8, rounded down to a multiple of 64: 129 bytes give
   * (1032 + 8) / 64 * 64 = 1024 bits, so p, g and y become 128 bytes and q and x 20 bytes. From
   * 2048 bits q and x get 28 bytes, from 3072 bits 32.
   */
  public static void normalizeDsaKey(DsaKeyData key)
  {
    int keyBitLength = (key.p.length * 8 + 8) / 64 * 64;
    key.y = padBytes(keyBitLength / 8, key.y);
    key.g = padBytes(keyBitLength / 8, key.g);
    key.p = padBytes(keyBitLength / 8, key.p);
    int subKeyBitLength = keyBitLength < 2048 ? 160 : keyBitLength < 3072 ? 224 : 256;
    key.q = padBytes(subKeyBitLength / 8, key.q);
    key.x = padBytes(subKeyBitLength / 8, key.x);
  }

  /**
   * Rounds the modulus byte count to the nearest multiple of 8: a remainder under 4 rounds down,
   * otherwise up. 129 bytes (with a sign byte) give 128, and 127 bytes (a leading zero dropped)
   * also give 128, so keyBitLength is 1024. Modulus and private exponent are padded or trimmed to
   * 128 bytes and the five CRT values to 64; the public exponent keeps its length. Without a
   * modulus nothing changes.
   */
  public static void normalizeRsaKey(RsaKeyData key)
  {
    if (key.modulus != null)
    {
      int keyBitLength = key.modulus.length - key.modulus.length % 8;
      keyBitLength = ((key.modulus.length % 8 < 4 ? 0 : 8) + keyBitLength) * 8;
      key.modulus = padBytes(keyBitLength / 8, key.modulus);
      key.privateExponent = padBytes(keyBitLength / 8, key.privateExponent);
      key.prime1 = padBytes(keyBitLength / 16, key.prime1);
      key.prime2 = padBytes(keyBitLength / 16, key.prime2);
      key.exponent2 = padBytes(keyBitLength / 16, key.exponent2);
      key.crtCoefficient = padBytes(keyBitLength / 16, key.crtCoefficient);
      key.exponent1 = padBytes(keyBitLength / 16, key.exponent1);
    }
  }

  // left-pads with zeros or cuts leading bytes so the result has the given length
  public static byte[] padBytes(int length, byte[] value)
  {
    byte[] result;
    if (value == null)
    {
      result = null;
    }
    else
    {
      // delta is the number of zero bytes to add or, if negative, of leading bytes to cut: length
      // 4 turns {1,2} into {0,0,1,2} and {0,1,2,3,4} into {1,2,3,4}. An equal length returns the
      // same array, not a copy, and null stays null.
      int delta = length - value.length;
      if (delta == 0)
      {
        result = value;
      }
      else
      {
        byte[] dataOut = new byte[value.length + delta];
        if (delta > 0)
        {
          System.arraycopy(value, 0, dataOut, delta, value.length);
        }
        else
        {
          System.arraycopy(value, -delta, dataOut, 0, dataOut.length);
        }
        result = dataOut;
      }
    }
    return result;
  }

  /**
   * Key type 1 is rendered as RSA and 2 as DSA; a null certificate, another key type or a
   * certificate with no usable key gives the empty string. isPrivateKey adds the private elements
   * on top of the public ones.
   */
  public static String toXmlKeyValue(CertificateInfo cert, boolean isPrivateKey)
  {
    String rsaToXml;
    if (cert == null)
    {
      rsaToXml = "";
    }
    else if (cert.getKeyType() == 1)
    {
      Object rsaKey = toRsaKeyObject(cert);
      rsaToXml = rsaKey == null ? "" : rsaToXml((RsaKeyData) rsaKey, isPrivateKey);
    }
    else if (cert.getKeyType() == 2)
    {
      Object dsaKey = toDsaKeyObject(cert);
      rsaToXml = dsaKey == null ? "" : dsaToXml((DsaKeyData) dsaKey, isPrivateKey);
    }
    else
    {
      rsaToXml = "";
    }
    return rsaToXml;
  }

  /**
   * normalizeRsaKey changes the passed object in place before writing, so callers see the trimmed
   * arrays afterwards. Elements come in the order Modulus, Exponent, then P, Q, DP, DQ, InverseQ
   * and D when isPrivateKey is set; any empty field is left out by appendXmlElement.
   */
  public static String rsaToXml(RsaKeyData rsaKey, boolean isPrivateKey)
  {
    StringBuffer sb = new StringBuffer();
    normalizeRsaKey(rsaKey);
    sb.append("<RSAKeyValue>");
    appendXmlElement(sb, "Modulus", rsaKey.modulus);
    appendXmlElement(sb, "Exponent", rsaKey.exponent);
    if (isPrivateKey)
    {
      appendXmlElement(sb, "P", rsaKey.prime1);
      appendXmlElement(sb, "Q", rsaKey.prime2);
      appendXmlElement(sb, "DP", rsaKey.exponent1);
      appendXmlElement(sb, "DQ", rsaKey.exponent2);
      appendXmlElement(sb, "InverseQ", rsaKey.crtCoefficient);
      appendXmlElement(sb, "D", rsaKey.privateExponent);
    }
    return sb.append("</RSAKeyValue>").toString();
  }

  /**
   * Also normalizes in place, so p must be present. J is written only when it holds bytes; X
   * follows only for private output.
   */
  public static String dsaToXml(DsaKeyData dsaKey, boolean isPrivateKey)
  {
    normalizeDsaKey(dsaKey);
    StringBuffer sb = new StringBuffer();
    sb.append("<DSAKeyValue>");
    appendXmlElement(sb, "P", dsaKey.p);
    appendXmlElement(sb, "Q", dsaKey.q);
    appendXmlElement(sb, "G", dsaKey.g);
    appendXmlElement(sb, "Y", dsaKey.y);
    appendXmlElement(sb, "J", dsaKey.j);
    if (isPrivateKey)
    {
      appendXmlElement(sb, "X", dsaKey.x);
    }
    return sb.append("</DSAKeyValue>").toString();
  }

  /**
   * Null or empty arrays produce no element at all, so optional fields vanish from the XML rather
   * than appearing empty; the content is the base64 text from StringCodec.encodeBase64Flag read
   * back as Latin-1.
   */
  private static void appendXmlElement(StringBuffer sb, String name, byte[] value)
  {
    if ((value != null) && (value.length > 0))
    {
      sb.append("<" + name + ">");
      sb.append(StringCodec.bytesToLatin1String(StringCodec.encodeBase64Flag(value, false)));
      sb.append("</" + name + ">");
    }
  }

  /**
   * Two's complement bytes: a value whose top bit is set gains a leading zero byte, so 128 becomes
   * {0x00, 0x80}.
   */
  private static byte[] bigIntegerBytes(BigInteger value)
  {
    return value == null ? null : value.toByteArray();
  }

  /**
   * Formats 2 and 3 open a PKCS#12 store and every other value a JKS store; a null or empty
   * provider uses the default provider lookup. Any lookup failure becomes DecodeException 271. The
   * KeyStore comes back unloaded, so the caller must call load before reading entries.
   */
  public static KeyStore openKeyStore(int format, String provider)
  {
    String storeType = "jks";
    switch (format)
    {
    case 2:
    case 3:
      storeType = "pkcs12";
      break;
    case 4:
    case 5:
      storeType = "jks";
      break;
    default:
      break;
    }
    KeyStore keyStore;
    try
    {
      keyStore = provider != null && provider.length() > 0 ? KeyStore.getInstance(storeType, provider)
        : KeyStore.getInstance(storeType);
    }
    catch (Exception exc)
    {
      String errorDetails = "Cannot open certificate store: " + DecodeException.messageOf(exc);
      throw new DecodeException(271, errorDetails);
    }
    return keyStore;
  }

  /**
   * Sizes the buffer from File.length before reading, then reads until it is full or read reports
   * no more bytes. A zero-length file returns an empty array; a file that yields fewer bytes than
   * its reported length raises DecodeException 305, and one that cannot be opened raises 303.
   */
  public static byte[] readFileBytes(String filePath)
  {
    FileInputStream inputStream;
    try
    {
      inputStream = new FileInputStream(filePath);
    }
    catch (IOException exc)
    {
      String excDetails = "Could not open file (" + filePath + ").";
      throw new DecodeException(303, excDetails);
    }
    File file = new File(filePath);
    long fileLength = file.length();
    byte[] fileBytes = new byte[(int) fileLength];
    int readCountTotal = 0;
    try
    {
      do
      {
        // read may return fewer bytes than asked, so the loop keeps reading at the current offset;
        // a return of 0 or -1 ends it, and the count check after the finally block decides whether
        // that end came early.
        int bytesRead = inputStream.read(fileBytes, readCountTotal, fileBytes.length - readCountTotal);
        if (bytesRead > 0 && readCountTotal < fileBytes.length)
        {
          readCountTotal += bytesRead;
        }
        else
        {
          break;
        }
      }
      while (true);
    }
    catch (IOException exc)
    {
      String excDetails = "Could not read file contents (" + filePath + ").";
      throw new DecodeException(305, excDetails);
    }
    finally
    {
      try
      {
        // Closing runs on success and on failure; an error from close is ignored so it cannot
        // replace the read result or the read error.
        inputStream.close();
      }
      catch (IOException exc)
      {}
    }
    if (readCountTotal < fileBytes.length)
    {
      String excDetails = "Could not read file contents: reached unexpected EOF (" + filePath + ").";
      throw new DecodeException(305, excDetails);
    }
    return fileBytes;
  }

  /**
   * Hashes data with the digest that DigestBase.forAlgorithm returns for algorithmName and turns
   * the digest into a string through StringCodec.transcodeSpan mode 8. Null or empty data returns
   * "" without hashing. A lookup or hashing failure is swallowed, leaving the empty byte array as
   * input to the encoding.
   */
  public static String encodeWithAlgorithm(String algorithmName, byte[] data)
  {
    String encodeBase64Flag;
    if (data != null && data.length != 0)
    {
      byte[] digestResult = ConfigurableBase.EMPTY_BYTES;
      try
      {
        DigestBase digester = DigestBase.forAlgorithm(algorithmName);
        digestResult = digester.digest(data);
      }
      catch (Exception exc)
      {}
      encodeBase64Flag = StringCodec.newStringDefault(StringCodec.transcodeSpan(8, digestResult, 0,
        digestResult.length));
    }
    else
    {
      encodeBase64Flag = "";
    }
    return encodeBase64Flag;
  }

  protected static byte[] decodePemIfNeeded(byte[] inputData)
  {
    // The Latin-1 conversion maps each byte to one char and back, so binary input survives
    // unchanged when no PEM block is found. Only the first block counts: its base64 body, group 9
    // of PEM_PATTERN, goes through ensureSignBit, and headers such as encryption details are not
    // read here.
    ArmorReader pemReader = PEM_PATTERN.matcher(StringCodec.bytesToLatin1String(inputData));
    return pemReader.find() ? ensureSignBit(StringCodec.stringToLatin1Bytes(pemReader.group(9))) : inputData;
  }

  public static byte[] ensureSignBit(byte[] data)
  {
    // Data with no byte above 0x7F, such as base64 text, is run through StringCodec.transcodeBytes
    // mode 1; data with any high byte is returned as is.
    return !StringCodec.containsHighBit(data) ? StringCodec.transcodeBytes(1, data) : data;
  }

  public static byte[] decryptPrivateKey(byte[] data, String digestAlgName, String encryptAlgOID, byte[] rsaMagicData,
    boolean arbitraryDataAtEnd)
  {
    // No hash override, zero rounds and no explicit IV; decryptPrivateKeyWithIv shows how the
    // remaining arguments are used.
    return decryptPrivateKeyWithIv(data, digestAlgName, encryptAlgOID, rsaMagicData, arbitraryDataAtEnd, null, 0, null);
  }

  /**
   * Null or "none" in any case returns data unchanged. Three triple-DES names, compared
   * case-sensitively, select a 24-byte key; AES-128-CBC, in any case, a 16-byte key; any other
   * name raises DecodeException 271. S2kKeyDeriver derives the key from digestAlgName, given to
   * setSalt, and rsaMagicData, cut to its first 8 bytes and given to setPassphrase. The IV is
   * optionalIV when non-empty, else the 8-byte ivData array when arbitraryDataAtEnd is set, else
   * rsaMagicData.
   */
  public static byte[] decryptPrivateKeyWithIv(byte[] data, String digestAlgName, String encryptAlgOID, byte[] rsaMagicData,
    boolean arbitraryDataAtEnd, String optionalHashAlgName, int rounds, byte[] optionalIV)
  {
    byte[] ivData = null;
    if (encryptAlgOID != null && !encryptAlgOID.equalsIgnoreCase("none"))
    {
      String encryptAlgOID1;
      int keyLength;
      if (encryptAlgOID.equals("DES-EDE3-CBC") || encryptAlgOID.equals("3des-cbc") || encryptAlgOID
        .equals("DES-EDE3-CFB"))
      {
        encryptAlgOID1 = "3des";
        keyLength = 24;
      }
      else if (encryptAlgOID.equalsIgnoreCase("AES-128-CBC"))
      {
        encryptAlgOID1 = "aes";
        keyLength = 16;
      }
      else
      {
        String errorDetails = "Cannot open certificate store: unknown algorithm identifer \"" + encryptAlgOID + "\".";
        throw new DecodeException(271, errorDetails);
      }
      byte[] keyData = new byte[keyLength];
      if (arbitraryDataAtEnd)
      {
        ivData = new byte[8];
      }
      BlockCipher3 algorithm;
      try
      {
        algorithm = CryptoHelper.createSymmetricAlgorithm(encryptAlgOID1);
      }
      catch (Exception exc)
      {
        throw new DecodeException(271, DecodeException.messageOf(exc));
      }
      // Names ending in CFB set 4 through setCipherRounds and all others 1; the block-size setting
      // is 1 in every case.
      CryptoHelper.setCipherRounds(algorithm, encryptAlgOID.endsWith("CFB") ? 4 : 1);
      CryptoHelper.setCipherBlockSize(algorithm, 1);
      try
      {
        S2kKeyDeriver keyDeriver = new S2kKeyDeriver();
        if (optionalHashAlgName != null)
        {
          keyDeriver.setAlgorithm(optionalHashAlgName);
        }
        keyDeriver.setSalt(digestAlgName);
        if (rsaMagicData != null && rsaMagicData.length > 8)
        {
          keyDeriver.setPassphrase(StringCodec.copyRange(rsaMagicData, 0, 8));
        }
        else
        {
          keyDeriver.setPassphrase(rsaMagicData);
        }
        // rounds and arbitraryDataAtEnd go straight to the deriver, which writes keyLength bytes
        // into keyData.
        keyDeriver.deriveKeyInto(rounds, keyData, null, arbitraryDataAtEnd);
        byte[] keyIvData = arbitraryDataAtEnd ? ivData : rsaMagicData;
        data = algorithm.withKey(keyData, optionalIV == null || optionalIV.length <= 0 ? keyIvData : optionalIV)
          .transform(data, 0, data.length);
      }
      catch (Exception exc)
      {
        String errorDetails = "Cannot open certificate store: could not decrypt data (" + DecodeException.messageOf(exc)
          + ").";
        throw new DecodeException(271, errorDetails);
      }
    }
    return data;
  }

  /**
   * Only "aes256-cbc", in any case, is accepted; null or "none" returns the input array itself,
   * and any other name raises DecodeException 271. The whole input is transformed in one call, and
   * any failure in hashing or in the transform is reported as DecodeException 271 with the cause's
   * message.
   */
  public static byte[] decryptPuttyKey(byte[] puttyKeyBytes, String puttyKeyPassphrase, String puttyKeyEncryption)
  {
    byte[] puttyKeyBytes2 = puttyKeyBytes;
    if (puttyKeyEncryption != null && !puttyKeyEncryption.equalsIgnoreCase("none"))
    {
      String puttyKeyEncryption2 = puttyKeyEncryption.toLowerCase();
      if (!puttyKeyEncryption2.equals("aes256-cbc"))
      {
        String puttyParseExc = "Cannot open certificate store: unknown algorithm identifer \"" + puttyKeyEncryption2
          + "\".";
        throw new DecodeException(271, puttyParseExc);
      }
      BlockCipher3 algorithm;
      try
      {
        algorithm = CryptoHelper.createSymmetricAlgorithm("aes");
      }
      catch (Exception exc)
      {
        throw new DecodeException(271, DecodeException.messageOf(exc));
      }
      CryptoHelper.setCipherRounds(algorithm, 1);
      try
      {
        // 32-byte key from SHA-1 over a 4-byte counter (0, then 1) and the passphrase
        byte[] passwordBytes = StringCodec.stringToBytesDefault(puttyKeyPassphrase);
        byte[] keyData = new byte[32];
        Sha1Digest mainDigester = new Sha1Digest();
        mainDigester.processBlock(new byte[] { 0, 0, 0, 0 }, 0, 4, keyData, 0);
        mainDigester.transformBytes(passwordBytes, 0, passwordBytes.length);
        // SHA-1 gives 20 bytes, so the first hash fills keyData[0..20) and the first 12 bytes of
        // the second hash fill keyData[20..32), together the 32 bytes that AES-256 needs.
        SystemHelper.copyBytes(CryptoHelper.getHashValue(mainDigester), 0, keyData, 0, 20);
        // reset clears the first pass before the counter-1 pass; without it the second digest
        // would also cover the first pass's input.
        mainDigester.reset();
        mainDigester.processBlock(new byte[] { 0, 0, 0, 1 }, 0, 4, keyData, 20);
        mainDigester.transformBytes(passwordBytes, 0, passwordBytes.length);
        SystemHelper.copyBytes(CryptoHelper.getHashValue(mainDigester), 0, keyData, 20, 12);
        puttyKeyBytes2 = algorithm.withKey(keyData, new byte[16]).transform(puttyKeyBytes, 0, puttyKeyBytes.length);
      }
      catch (Exception exc)
      {
        String decryptExc = "Cannot open certificate store: could not decrypt data (" + DecodeException
          .messageOf(exc) + ").";
        throw new DecodeException(271, decryptExc);
      }
    }
    return puttyKeyBytes2;
  }

  /**
   * Fills the eight integers in PKCS#1 RSAPrivateKey order after version 0: modulus, public
   * exponent, private exponent, p, q, the two CRT exponents and the coefficient. ensurePositive
   * reads byte 0 of each, so all eight must be non-null and non-empty. The encoding becomes the
   * privateKey octets of a PrivateKeyInfo tagged with the rsaEncryption OID.
   */
  private static PrivateKeyInfo buildRsaKeyInfo(RsaKeyData keyData)
  {
    SecretKeyPacket2 rsaInner = new SecretKeyPacket2();
    rsaInner.versionPart.value = 0;
    rsaInner.timePart.data = ensurePositive(keyData.modulus);
    rsaInner.expiryPart.data = ensurePositive(keyData.exponent);
    rsaInner.algorithmPart.data = ensurePositive(keyData.privateExponent);
    rsaInner.flagsPart.data = ensurePositive(keyData.prime1);
    rsaInner.userIdPart.data = ensurePositive(keyData.prime2);
    rsaInner.hashPart.data = ensurePositive(keyData.exponent1);
    rsaInner.cipherPart.data = ensurePositive(keyData.exponent2);
    rsaInner.checksumPart.data = ensurePositive(keyData.crtCoefficient);
    rsaInner.signatureList.enabled = false;
    PrivateKeyInfo result = new PrivateKeyInfo();
    result.version.value = 0;
    result.algorithm.oid.value = "1.2.840.113549.1.1.1";
    result.privateKey.data = rsaInner.encode().data;
    result.attributes.enabled = true;
    return result;
  }

  /**
   * p, q and g go into the algorithm parameters, and only x, encoded as a single INTEGER, becomes
   * the private key octets; y is not stored in this structure. Every field read here must be
   * non-empty because of ensurePositive.
   */
  private static PrivateKeyInfo buildDsaKeyInfo(DsaKeyData keyData)
  {
    ThreePartCodec dsaSignatureInner = new ThreePartCodec();
    dsaSignatureInner.third.data = ensurePositive(keyData.g);
    dsaSignatureInner.first.data = ensurePositive(keyData.p);
    dsaSignatureInner.second.data = ensurePositive(keyData.q);
    IntegerValue dsaOuter = new IntegerValue();
    dsaOuter.data = ensurePositive(keyData.x);
    PrivateKeyInfo result = new PrivateKeyInfo();
    result.version.value = 0;
    result.algorithm.oid.value = "1.2.840.10040.4.1";
    result.algorithm.params = dsaSignatureInner;
    result.privateKey.data = dsaOuter.encode().data;
    result.attributes.enabled = true;
    return result;
  }

  /**
   * The key is RSA unless signingInfo or caSource reports "DSA", and keySize goes to the
   * generator. The private key is encrypted with PBE OID 1.2.840.113549.1.12.1.3 (SHA-1 with
   * three-key triple DES), 2000 iterations and an 8-byte salt, and placed in a plain data
   * ContentInfo. The certificate, plus signingInfo's chain, goes into bags encrypted with OID
   * 1.2.840.113549.1.12.1.6 inside an encryptedData ContentInfo. An HMAC-SHA1 over both, with its
   * own 20-byte salt, completes the blob.
   */
  public static byte[] buildPkcs12(String distinguishedName, int serialNumber, String password, int expirationDays,
    CertificateInfo signingInfo, CertSource caSource, Vector extensions, int keySize, String hashAlg)
    throws Exception
  {
    String keyOID = "1.2.840.113549.1.1.1";
    signatureAlgorithmOid(hashAlg);
    if (signingInfo != null && signingInfo.getAlgorithm().equals("DSA"))
    {
      keyOID = "1.2.840.10040.4.1";
    }
    else if (caSource != null && caSource.getAlgorithm().equals("DSA"))
    {
      keyOID = "1.2.840.10040.4.1";
    }
    PrivateKeyInfo keyInfo = null;
    Object keyInnerParams;
    // The generated RsaKeyData or DsaKeyData serves twice: encoded as PrivateKeyInfo for the key
    // bag, and passed as keyInnerParams to buildCertificate for the public key and, without a CA,
    // the signature.
    if (keyOID.equals("1.2.840.113549.1.1.1"))
    {
      AsymmetricAlgorithm algo = new RsaEngine();
      algo.setKeySize(keySize);
      RsaKeyData rsaInner = ((RsaEngine) algo).createEngine(true);
      keyInfo = buildRsaKeyInfo(rsaInner);
      keyInnerParams = rsaInner;
    }
    else if (keyOID.equals("1.2.840.10040.4.1"))
    {
      AsymmetricAlgorithm algo = new DsaSigner2();
      algo.setKeySize(keySize);
      DsaKeyData dsaOuter = ((DsaSigner2) algo).createTransform(true);
      keyInfo = buildDsaKeyInfo(dsaOuter);
      keyInnerParams = dsaOuter;
    }
    else
    {
      keyInnerParams = null;
    }
    PbeParameters paramsInner = new PbeParameters();
    byte[] salt = CryptoHelper.randomBytes(8);
    CryptoHelper.fillRandom(salt);
    paramsInner.salt.data = salt;
    paramsInner.iterations.value = 2000;
    EncryptedKeyInfo keyBagAA = new EncryptedKeyInfo();
    keyBagAA.algorithm.oid.value = "1.2.840.113549.1.12.1.3";
    keyBagAA.algorithm.params = paramsInner;
    // keyFirst is the DER PrivateKeyInfo; deriveKeyBytes encrypts it under a key derived from
    // password, salt and iteration count, so the key bag carries only ciphertext.
    byte[] keyFirst = keyInfo.encode().data;
    keyBagAA.encryptedData.data = deriveKeyBytes(keyFirst, "1.2.840.113549.1.12.1.3", paramsInner.salt.data,
      paramsInner.iterations.value, password);
    // The same keyAttrLocalID object is attached to the key bag here and to the end-entity
    // certificate bag in addCertBag, which pairs the certificate with its key; chain certificates
    // get no such attribute.
    SignedAttribute keyAttrLocalID = new SignedAttribute();
    keyAttrLocalID.oid.value = "1.2.840.113549.1.9.21";
    SequenceElement key = new SequenceElement();
    key.data = StringCodec.intToBytes4(16777216);
    keyAttrLocalID.values.add(key);
    SignedAttribute keyAttrFriendlyName = new SignedAttribute();
    keyAttrFriendlyName.oid.value = "1.2.840.113549.1.9.20";
    // friendly name made of 18 random digits
    String alphaNum = "";
    Random rand = new Random();
    for (int i = 0; i < 18; i++)
    {
      alphaNum = alphaNum + rand.nextInt(9);
    }
    AsnDecoder valFriendlyName = new AsnDecoder();
    // Tag 30 is the ASN.1 BMPString tag, which is why the digits are encoded as UTF-16BE.
    valFriendlyName.setTagType(30);
    valFriendlyName.data = StringCodec.stringToBytesCharset(alphaNum, "UTF-16BE");
    keyAttrFriendlyName.values.add(valFriendlyName);
    Pkcs7ContentParser keyBag = new Pkcs7ContentParser();
    keyBag.bagType.value = "1.2.840.113549.1.12.10.1.2";
    keyBag.bagValue.value = keyBagAA;
    keyBag.attributes.add(keyAttrLocalID);
    keyBag.attributes.add(keyAttrFriendlyName);
    SafeContents safeContentsKey = new SafeContents();
    safeContentsKey.add(keyBag);
    BufferedBase64Decoder encryptSource = new BufferedBase64Decoder();
    // paramsInner and its salt array are reused below for the certificate bag with a fresh random
    // salt, so the key SafeContents is encoded to bytes here, while its parameters still match the
    // salt used to encrypt the key.
    encryptSource.data = safeContentsKey.encode().data;
    ContentInfo2 safeContentsBody = new ContentInfo2();
    safeContentsBody.contentType.value = "1.2.840.113549.1.7.1";
    safeContentsBody.contentBody.value = encryptSource;
    // signingInfo is passed as the CA, so with a signer the certificate's issuer and signature
    // come from it; without one the certificate is self-signed with the new key.
    CertificateData certificate = buildCertificate(keyInnerParams, distinguishedName, serialNumber, expirationDays,
      signingInfo, extensions, hashAlg);
    BufferedBase64Decoder certBag = new BufferedBase64Decoder();
    certBag.data = certificate.encode().data;
    SafeContents safeBag = new SafeContents();
    addCertBag(safeBag, keyAttrLocalID, certBag);
    if (signingInfo != null)
    {
      // Chain certificates are added in the order getChainCertificates returns them, each as its
      // stored bytes without re-encoding.
      CertificateInfo[] caCerts = signingInfo.getChainCertificates();
      for (int i = 0; i < caCerts.length; i++)
      {
        BufferedBase64Decoder caCertBag = new BufferedBase64Decoder();
        caCertBag.data = caCerts[i].getCertificateData();
        addCertBag(safeBag, null, caCertBag);
      }
    }
    CryptoHelper.fillRandom(salt);
    paramsInner.salt.data = salt;
    SequenceCodec pBES2valID = new SequenceCodec();
    pBES2valID.firstItem.value = 0;
    pBES2valID.secondItem.contentType.value = "1.2.840.113549.1.7.1";
    pBES2valID.secondItem.content.oid.value = "1.2.840.113549.1.12.1.6";
    pBES2valID.secondItem.content.params = paramsInner;
    // The whole certificate SafeContents is encrypted with OID 1.2.840.113549.1.12.1.6, for which
    // deriveKeyBytes picks a 40-bit key.
    pBES2valID.secondItem.encryptedData.data = deriveKeyBytes(safeBag.encode().data, "1.2.840.113549.1.12.1.6",
      paramsInner.salt.data, paramsInner.iterations.value, password);
    ContentInfo2 safeContentsBag = new ContentInfo2();
    safeContentsBag.contentType.value = "1.2.840.113549.1.7.6";
    safeContentsBag.contentBody.value = pBES2valID;
    ContentInfoList topBagItem = new ContentInfoList();
    topBagItem.add(safeContentsBody);
    topBagItem.add(safeContentsBag);
    EnvelopeSection macTopParams = new EnvelopeSection();
    // 1.3.14.3.2.26 is SHA-1 and carries no parameters; the MAC over the encoded ContentInfoList
    // is stored in header.encryptedKey, and the 20-byte salt it was keyed with goes into body.
    macTopParams.header.algorithm.oid.value = "1.3.14.3.2.26";
    macTopParams.header.algorithm.params.setEnabled(false);
    byte[] macTopSalt = new byte[20];
    CryptoHelper.fillRandom(macTopSalt);
    macTopParams.body.data = macTopSalt;
    macTopParams.header.encryptedKey.data = decryptPkcs12Bag(topBagItem.encode().data, macTopSalt, password);
    macTopParams.trailer.setEnabled(false);
    InflateReader p12 = new InflateReader();
    p12.huffmanReader.value = 3;
    p12.symbolReader.contentType.value = "1.2.840.113549.1.7.1";
    // topBagItem is encoded a second time here; these bytes must equal the ones the MAC was
    // computed over, so the list must not change between the two encode calls.
    p12.symbolReader.content.value = new SequenceElement(topBagItem.encode().data);
    p12.checksumReader = macTopParams;
    return p12.encode().data;
  }

  /**
   * Builds a version-3 certificate (version field 2) whose subject comes from distinguishedName
   * and whose public key comes from keyObject, an RsaKeyData or DsaKeyData. The issuer name is
   * caSource's key name when a CA is given, otherwise the subject name again. The serial is the 4
   * bytes of serialNumber read as unsigned, so -1 becomes 4294967295 and encodes as 00 FF FF FF
   * FF. Validity runs from now to now plus expirationDays calendar days.
   */
  public static CertificateData buildCertificate(Object keyObject, String distinguishedName, int serialNumber,
    int expirationDays, CertificateInfo caSource, Vector extensions, String hashAlg) throws CryptException
  {
    String pkeyOID = signatureAlgorithmOid(hashAlg);
    String keyOID;
    if (keyObject instanceof DsaKeyData)
    {
      keyOID = "1.2.840.10040.4.1";
      // A DSA key always signs with OID 1.2.840.10040.4.3 (DSA with SHA-1), replacing whatever
      // hashAlg asked for.
      pkeyOID = "1.2.840.10040.4.3";
    }
    else
    {
      keyOID = "1.2.840.113549.1.1.1";
    }
    CertVersion versionInner = new CertVersion();
    versionInner.value = 2;
    CertificateData certificateOuter = new CertificateData();
    certificateOuter.headerStage.version.value = versionInner;
    certificateOuter.headerStage.serial.data = new BigInteger(1, StringCodec.intToBytes4(serialNumber)).toByteArray();
    if (caSource == null)
    {
      certificateOuter.headerStage.issuer.value = parseDistinguishedName(distinguishedName);
    }
    else
    {
      certificateOuter.headerStage.issuer.value = parseDistinguishedName(caSource.getKeyName());
    }
    certificateOuter.headerStage.validity.notBefore.value = formatUtcTime(new Date());
    Calendar c = Calendar.getInstance();
    c.add(Calendar.DAY_OF_MONTH, expirationDays);
    certificateOuter.headerStage.validity.notAfter.value = formatUtcTime(c.getTime());
    certificateOuter.headerStage.subject.value = parseDistinguishedName(distinguishedName);
    byte[] pkeyData = null;
    if (keyOID.equals("1.2.840.113549.1.1.1"))
    {
      // Any keyObject that is not DsaKeyData lands here and is cast, so other types throw
      // ClassCastException.
      RsaKeyData rsaKey = (RsaKeyData) keyObject;
      PairSequence rsaParameters = new PairSequence();
      rsaParameters.secondField.data = rsaKey.exponent;
      rsaParameters.firstField.data = rsaKey.modulus;
      pkeyData = rsaParameters.encode().data;
      // The leading zero byte is the BIT STRING's unused-bits count, since the key bits fill whole
      // bytes; the signature gets the same prefix at the end.
      byte[] pkeyData2 = new byte[pkeyData.length + 1];
      System.arraycopy(pkeyData, 0, pkeyData2, 1, pkeyData.length);
      certificateOuter.headerStage.publicKey.algorithm.oid.value = "1.2.840.113549.1.1.1";
      certificateOuter.headerStage.publicKey.keyBits.data = pkeyData2;
      certificateOuter.headerStage.publicKey.keyValue = rsaParameters;
      certificateOuter.headerStage.signature.oid.value = pkeyOID;
    }
    else if (keyOID.equals("1.2.840.10040.4.1"))
    {
      DsaKeyData dsaKey = (DsaKeyData) keyObject;
      ThreePartCodec dsaParameters = new ThreePartCodec();
      dsaParameters.third.data = ensurePositive(dsaKey.g);
      dsaParameters.first.data = ensurePositive(dsaKey.p);
      dsaParameters.second.data = ensurePositive(dsaKey.q);
      IntegerValue dsaPublicKey = new IntegerValue();
      dsaPublicKey.data = ensurePositive(dsaKey.y);
      pkeyData = dsaPublicKey.encode().data;
      byte[] pkeyData2 = new byte[pkeyData.length + 1];
      System.arraycopy(pkeyData, 0, pkeyData2, 1, pkeyData.length);
      certificateOuter.headerStage.publicKey.algorithm.oid.value = "1.2.840.10040.4.1";
      certificateOuter.headerStage.publicKey.keyBits.data = pkeyData2;
      certificateOuter.headerStage.publicKey.keyValue = dsaPublicKey;
      certificateOuter.headerStage.publicKey.algorithm.params = dsaParameters;
      certificateOuter.headerStage.signature.oid.value = pkeyOID;
    }
    if (extensions != null && extensions.size() > 0)
    {
      certificateOuter.headerStage.extensions.enabled = true;
      ExtensionList extensionSeqInner = new ExtensionList();
      for (int i = 0; i < extensions.size(); i++)
      {
        // Each entry of extensions must be a CertificateExtension or the cast throws
        // ClassCastException.
        CertificateExtension ext = (CertificateExtension) extensions.get(i);
        String extOID = ext.getOid();
        SecretKeyFilter eltInner = new SecretKeyFilter();
        eltInner.oid.value = extOID;
        eltInner.value.data = ext.getValue();
        // A value read from a certificate is still its OCTET STRING (tag 4), which encodeTo writes
        // again: its content goes in, so each extension is encoded once.
        if (eltInner.value.data.length > 0 && eltInner.value.data[0] == 4)
          eltInner.value.data = new DerStream(eltInner.value.data).readBytes();
        if (ext.isCritical())
        {
          eltInner.critical.enabled = true;
          // -1 is the byte 0xFF, the DER encoding of BOOLEAN TRUE; non-critical extensions omit
          // the field, as DER requires for the default FALSE.
          eltInner.critical.data = new byte[] { -1 };
        }
        else
        {
          eltInner.critical.enabled = false;
        }
        extensionSeqInner.add(eltInner);
      }
      certificateOuter.headerStage.extensions.data = extensionSeqInner.encode().data;
    }
    // signed by the CA when one is given, self-signed otherwise
    if (caSource != null)
    {
      if (caSource.getKeyType() == 1)
      {
        certificateOuter.bodyStage.algorithm.value = pkeyOID;
        RsaKeyData rsaKey = (RsaKeyData) toRsaKeyObject(caSource);
        RsaEngine engine = new RsaEngine();
        engine.setEngine(rsaKey);
        // The RSA signature is computed over the encoded headerStage with the digest that
        // signatureEngineFor matches to pkeyOID, so a hashAlg that maps to no known digest throws
        // CryptException here.
        pkeyData = engine.sign(certificateOuter.headerStage.encode().data, signatureEngineFor(pkeyOID));
      }
      else if (caSource.getKeyType() == 2)
      {
        certificateOuter.bodyStage.algorithm.value = pkeyOID;
        DsaKeyData dsaKey = (DsaKeyData) toDsaKeyObject(caSource);
        DsaSigner2 engine = new DsaSigner2();
        engine.importParameters(dsaKey);
        byte[] dsaSig = engine.signData(certificateOuter.headerStage.encode().data);
        PairSequence dsaSigInner = new PairSequence();
        // The output of signData is split into two 20-byte halves, r then s, and re-encoded as a
        // DER sequence of two INTEGERs; this takes the result to be 40 bytes long.
        dsaSigInner.r.data = StringCodec.copyRange(dsaSig, 0, 20);
        dsaSigInner.s.data = StringCodec.copyRange(dsaSig, 20, 20);
        pkeyData = dsaSigInner.encode().data;
      }
    }
    else if (keyOID.equals("1.2.840.113549.1.1.1"))
    {
      certificateOuter.bodyStage.algorithm.value = pkeyOID;
      RsaEngine engine = new RsaEngine();
      engine.setEngine((RsaKeyData) keyObject);
      pkeyData = engine.sign(certificateOuter.headerStage.encode().data, signatureEngineFor(pkeyOID));
    }
    else if (keyOID.equals("1.2.840.10040.4.1"))
    {
      certificateOuter.bodyStage.algorithm.value = pkeyOID;
      DsaSigner2 engine = new DsaSigner2();
      engine.importParameters((DsaKeyData) keyObject);
      byte[] dsaSig = engine.signData(certificateOuter.headerStage.encode().data);
      PairSequence dsaSigInner = new PairSequence();
      dsaSigInner.r.data = StringCodec.copyRange(dsaSig, 0, 20);
      dsaSigInner.s.data = StringCodec.copyRange(dsaSig, 20, 20);
      pkeyData = dsaSigInner.encode().data;
    }
    byte[] sig2 = new byte[pkeyData.length + 1];
    System.arraycopy(pkeyData, 0, sig2, 1, pkeyData.length);
    certificateOuter.trailerStage.data = sig2;
    return certificateOuter;
  }

  /**
   * The parent's key type chooses the check: 1 verifies as RSA, using the digest named by the
   * certificate's own signature OID, 2 verifies as DSA, and any other type returns false. parent
   * must carry a public key of the matching type. An unknown RSA signature OID throws
   * CryptException from signatureEngineFor rather than returning false.
   */
  public static boolean verifyCertificate(CertificateData certificate, CertificateInfo parent) throws CryptException
  {
    boolean result;
    if (parent.getKeyType() == 1)
    {
      RsaKeyData rsaKey = (RsaKeyData) toRsaKeyObject(parent);
      RsaEngine engine = new RsaEngine();
      engine.setEngine(rsaKey);
      result = engine.verify(certificate.headerStage.encode().data,
        signatureEngineFor(certificate.bodyStage.algorithm.value), certificate.trailerStage.data);
    }
    else if (parent.getKeyType() == 2)
    {
      DsaKeyData dsaKey = (DsaKeyData) toDsaKeyObject(parent);
      DsaSigner2 engine = new DsaSigner2();
      engine.importParameters(dsaKey);
      // Offset 1 skips the BIT STRING unused-bits byte. The DER Dss-Sig-Value after it is read by
      // verifyData whatever the lengths of r and s; joined as r||s they would be cut at the hash
      // length, which r does not fill when DER keeps a leading zero byte or r is short.
      byte[] derSignature = StringCodec.copyRange(certificate.trailerStage.data, 1, certificate.trailerStage.data.length - 1);
      result = engine.verifyData(certificate.headerStage.encode().data, derSignature);
    }
    else
    {
      result = false;
    }
    return result;
  }

  /**
   * Maps the PKCS#1 signature OIDs, and the OIW SHA-1-with-RSA OID 1.3.14.3.2.29, to a new digest
   * object. Any other OID, including the DSA signature OID, throws CryptException; in this class
   * only the RSA branches call it.
   */
  private static DigestBase signatureEngineFor(String pkeyOID) throws CryptException
  {
    DigestBase engine;
    if (pkeyOID.equals("1.2.840.113549.1.1.2"))
    {
      engine = new Md2Digest();
    }
    else if (pkeyOID.equals("1.2.840.113549.1.1.4"))
    {
      engine = new Md5Digest();
    }
    else if (pkeyOID.equals("1.2.840.113549.1.1.5") || pkeyOID.equals("1.3.14.3.2.29"))
    {
      engine = new Sha1Digest();
    }
    else if (pkeyOID.equals("1.2.840.113549.1.1.11"))
    {
      engine = new Sha256Digest();
    }
    else if (pkeyOID.equals("1.2.840.113549.1.1.12"))
    {
      engine = new Sha384Digest();
    }
    else if (pkeyOID.equals("1.2.840.113549.1.1.13"))
    {
      engine = new Sha2Hash();
    }
    else if (pkeyOID.equals("1.2.840.113549.1.1.14"))
    {
      engine = new Sha224Digest();
    }
    else
    {
      throw new CryptException("Unsupported hash.");
    }
    return engine;
  }

  /**
   * Matches substrings of the upper-cased name, so "sha256WithRSA", "SHA-256" and "RSA-SHA256" all
   * map to 1.2.840.113549.1.1.11. Checks run in the order MD2, MD5, SHA-1, SHA-256, SHA-384,
   * SHA-512, SHA-224, and the first hit wins. Null or empty gives the SHA-1 OID; a name matching
   * nothing, such as a dotted OID, comes back unchanged.
   */
  public static String signatureAlgorithmOid(String alg)
  {
    if (alg == null || alg.length() <= 0)
    {
      alg = "1.2.840.113549.1.1.5";
    }
    else
    {
      String algUpper = alg.toUpperCase();
      if (algUpper.indexOf("MD2") >= 0)
      {
        alg = "1.2.840.113549.1.1.2";
      }
      else if (algUpper.indexOf("MD5") >= 0)
      {
        alg = "1.2.840.113549.1.1.4";
      }
      else if (algUpper.indexOf("SHA1") >= 0 || algUpper.indexOf("SHA-1") >= 0)
      {
        alg = "1.2.840.113549.1.1.5";
      }
      else if (algUpper.indexOf("SHA256") >= 0 || algUpper.indexOf("SHA-256") >= 0)
      {
        alg = "1.2.840.113549.1.1.11";
      }
      else if (algUpper.indexOf("SHA384") >= 0 || algUpper.indexOf("SHA-384") >= 0)
      {
        alg = "1.2.840.113549.1.1.12";
      }
      else if (algUpper.indexOf("SHA512") >= 0 || algUpper.indexOf("SHA-512") >= 0)
      {
        alg = "1.2.840.113549.1.1.13";
      }
      else if (algUpper.indexOf("SHA224") >= 0 || algUpper.indexOf("SHA-224") >= 0)
      {
        alg = "1.2.840.113549.1.1.14";
      }
    }
    return alg;
  }

  /**
   * Encrypts encryptedBytes: a SHA-1 PKCS#12 key of keyBitSize bits and an 8-byte IV are derived
   * from password, salt and iterations, and the PBE OID picks the SimpleCipher overload. Key
   * sizes: .1, .4 and .5 use 128 bits, .3 uses 192, and .2, .6 and any other OID 40. OIDs .1 and
   * .2 pass the key only, .3 and .4 add the IV, .5 and .6 also the bit size; other OIDs return an
   * empty array. Any failure is reported as a wrong password.
   */
  private static byte[] deriveKeyBytes(byte[] encryptedBytes, String algOID, byte[] salt, int iterations,
    String password)
  {
    int keyBitSize = 128;
    if (!algOID.equals("1.2.840.113549.1.12.1.1"))
    {
      if (algOID.equals("1.2.840.113549.1.12.1.2"))
      {
        keyBitSize = 40;
      }
      else if (algOID.equals("1.2.840.113549.1.12.1.3"))
      {
        keyBitSize = 192;
      }
      else if (!algOID.equals("1.2.840.113549.1.12.1.4") && !algOID.equals("1.2.840.113549.1.12.1.5"))
      {
        keyBitSize = 40;
      }
    }
    Pkcs12KeyDeriver pkcs12Params = new Pkcs12KeyDeriver();
    pkcs12Params.setSalt(salt);
    pkcs12Params.setDigestAlgorithm("SHA1");
    pkcs12Params.setPassword(password);
    try
    {
      byte[] key = pkcs12Params.deriveKey(iterations, keyBitSize / 8);
      byte[] iv = pkcs12Params.deriveIv(iterations, 8);
      if (algOID.equals("1.2.840.113549.1.12.1.1") || algOID.equals("1.2.840.113549.1.12.1.2"))
      {
        return SimpleCipher.encrypt(encryptedBytes, key);
      }
      else if (algOID.equals("1.2.840.113549.1.12.1.3") || algOID.equals("1.2.840.113549.1.12.1.4"))
      {
        return SimpleCipher.encrypt(encryptedBytes, key, iv);
      }
      else if (algOID.equals("1.2.840.113549.1.12.1.5") || algOID.equals("1.2.840.113549.1.12.1.6"))
      {
        return SimpleCipher.encrypt(encryptedBytes, key, iv, keyBitSize);
      }
      else
      {
        return ConfigurableBase.EMPTY_BYTES;
      }
    }
    catch (Exception exc)
    {
      throw new DecodeException(271, "Cannot open certificate store: The specified password is not correct.");
    }
  }

  // prepends a zero byte so the value stays a positive ASN.1 INTEGER
  private static byte[] ensurePositive(byte[] bytes)
  {
    // bytes must be non-null and non-empty; {0x80} becomes {0x00, 0x80}, while {0x7F} is returned
    // as the same array.
    if ((bytes[0] & 0xFF) >= 128)
    {
      byte[] transformBase64 = new byte[bytes.length + 1];
      System.arraycopy(bytes, 0, transformBase64, 1, bytes.length);
      bytes = transformBase64;
    }
    return bytes;
  }

  /**
   * Wraps one certificate's DER in a certBag (OID 1.2.840.113549.1.12.10.1.3) whose value is typed
   * x509Certificate (1.2.840.113549.1.9.22.1) and appends it to safeBag. The local-key-id
   * attribute is added only when given, which buildPkcs12 does for the end-entity certificate
   * alone.
   */
  private static void addCertBag(SafeContents safeBag, SignedAttribute keyAttrLocalID, BufferedBase64Decoder certbag)
  {
    CertificateContentInfo certificateSafeBagContentsAttributeTypeAndValueValue = new CertificateContentInfo();
    certificateSafeBagContentsAttributeTypeAndValueValue.contentType.value = "1.2.840.113549.1.9.22.1";
    certificateSafeBagContentsAttributeTypeAndValueValue.contentBody.value = certbag;
    Pkcs7ContentParser certificateSafeBagContentsAttributeTypeAndValue = new Pkcs7ContentParser();
    certificateSafeBagContentsAttributeTypeAndValue.bagType.value = "1.2.840.113549.1.12.10.1.3";
    certificateSafeBagContentsAttributeTypeAndValue.bagValue.value = certificateSafeBagContentsAttributeTypeAndValueValue;
    if (keyAttrLocalID != null)
    {
      certificateSafeBagContentsAttributeTypeAndValue.attributes.add(keyAttrLocalID);
    }
    safeBag.add(certificateSafeBagContentsAttributeTypeAndValue);
  }

  /**
   * Returns the HMAC-SHA1 of encryptedBytes under a 20-byte key derived from password and salt
   * with SHA-1 and one iteration; buildPkcs12 stores it as the MAC value. Any failure becomes
   * DecodeException 222.
   */
  private static byte[] decryptPkcs12Bag(byte[] encryptedBytes, byte[] salt, String password)
  {
    Pkcs12KeyDeriver macKeyParams = new Pkcs12KeyDeriver();
    macKeyParams.setSalt(salt);
    macKeyParams.setDigestAlgorithm("SHA1");
    macKeyParams.setPassword(password);
    try
    {
      byte[] derivedMacKey = macKeyParams.deriveMac(1, 20);
      return new HmacSha1(derivedMacKey).transform(encryptedBytes);
    }
    catch (Exception exc)
    {
      String excDetail = "The specified password is not correct.";
      throw new DecodeException(222, excDetail);
    }
  }

  /**
   * Null or empty input fails early with DecodeException 280; any parse error from
   * CertificateFactory is rewrapped with the same code, and the stream is closed on both paths.
   */
  public static X509Certificate parseX509Certificate(byte[] certBytes)
  {
    if (certBytes == null || certBytes.length == 0)
    {
      throw new DecodeException(280,
        "The certificate could not be decoded: certificate data is empty.");
    }
    InputStream is = new ByteArrayInputStream(certBytes);
    try
    {
      return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(is);
    }
    catch (Exception exc)
    {
      throw new DecodeException(280,
        "The certificate could not be decoded: " + DecodeException.messageOf(exc));
    }
    finally
    {
      if (is != null)
      {
        try
        {
          is.close();
        }
        catch (IOException e)
        {}
      }
    }
  }

  /**
   * Branches are tested top to bottom and the first equal OID decides the returned name; an OID
   * not in the list comes back unchanged, and a null oid throws NullPointerException.
   */
  public static String oidToFriendlyName(String oid)
  {
    if (oid.equals("1.2.840.113549"))
    {
      oid = "RSA";
    }
    else if (oid.equals("1.2.840.113549.1"))
    {
      oid = "PKCS";
    }
    else if (oid.equals("1.2.840.113549.2"))
    {
      oid = "RSA_HASH";
    }
    else if (oid.equals("1.2.840.113549.3"))
    {
      oid = "RSA_ENCRYPT";
    }
    else if (oid.equals("1.2.840.113549.1.1"))
    {
      oid = "PKCS_1";
    }
    else if (oid.equals("1.2.840.113549.1.2"))
    {
      oid = "PKCS_2";
    }
    else if (oid.equals("1.2.840.113549.1.3"))
    {
      oid = "PKCS_3";
    }
    else if (oid.equals("1.2.840.113549.1.4"))
    {
      oid = "PKCS_4";
    }
    else if (oid.equals("1.2.840.113549.1.5"))
    {
      oid = "PKCS_5";
    }
    else if (oid.equals("1.2.840.113549.1.6"))
    {
      oid = "PKCS_6";
    }
    else if (oid.equals("1.2.840.113549.1.7"))
    {
      oid = "PKCS_7";
    }
    else if (oid.equals("1.2.840.113549.1.8"))
    {
      oid = "PKCS_8";
    }
    else if (oid.equals("1.2.840.113549.1.9"))
    {
      oid = "PKCS_9";
    }
    else if (oid.equals("1.2.840.113549.1.10"))
    {
      oid = "PKCS_10";
    }
    else if (oid.equals("1.2.840.113549.1.12"))
    {
      oid = "PKCS_12";
    }
    else if (oid.equals("1.2.840.113549.1.1.2"))
    {
      oid = "RSA_MD2";
    }
    else if (oid.equals("1.2.840.113549.1.1.3"))
    {
      oid = "RSA_MD4";
    }
    else if (oid.equals("1.2.840.113549.1.1.4"))
    {
      oid = "RSA_MD5";
    }
    else if (oid.equals("1.2.840.113549.1.1.1"))
    {
      oid = "RSA_RSA";
    }
    else if (oid.equals("1.2.840.113549.1.1.2"))
    {
      oid = "RSA_MD2RSA";
    }
    else if (oid.equals("1.2.840.113549.1.1.3"))
    {
      oid = "RSA_MD4RSA";
    }
    else if (oid.equals("1.2.840.113549.1.1.4"))
    {
      oid = "RSA_MD5RSA";
    }
    else if (oid.equals("1.2.840.113549.1.1.5"))
    {
      oid = "RSA_SHA1RSA";
    }
    else if (oid.equals("1.2.840.113549.1.1.6"))
    {
      oid = "RSA_SETOAEP_RSA";
    }
    else if (oid.equals("1.2.840.113549.1.1.11"))
    {
      oid = "RSA_SHA256RSA";
    }
    else if (oid.equals("1.2.840.113549.1.1.12"))
    {
      oid = "RSA_SHA384RSA";
    }
    else if (oid.equals("1.2.840.113549.1.1.13"))
    {
      oid = "RSA_SHA512RSA";
    }
    else if (oid.equals("1.2.840.113549.1.1.14"))
    {
      oid = "RSA_SHA224RSA";
    }
    else if (oid.equals("1.2.840.113549.1.3.1"))
    {
      oid = "RSA_DH";
    }
    else if (oid.equals("1.2.840.113549.1.7.1"))
    {
      oid = "RSA_data";
    }
    else if (oid.equals("1.2.840.113549.1.7.2"))
    {
      oid = "RSA_signedData";
    }
    else if (oid.equals("1.2.840.113549.1.7.3"))
    {
      oid = "RSA_envelopedData";
    }
    else if (oid.equals("1.2.840.113549.1.7.4"))
    {
      oid = "RSA_signEnvData";
    }
    else if (oid.equals("1.2.840.113549.1.7.5"))
    {
      oid = "RSA_digestedData";
    }
    else if (oid.equals("1.2.840.113549.1.7.5"))
    {
      oid = "RSA_hashedData";
    }
    else if (oid.equals("1.2.840.113549.1.7.6"))
    {
      oid = "RSA_encryptedData";
    }
    else if (oid.equals("1.2.840.113549.1.9.1"))
    {
      oid = "RSA_emailAddr";
    }
    else if (oid.equals("1.2.840.113549.1.9.2"))
    {
      oid = "RSA_unstructName";
    }
    else if (oid.equals("1.2.840.113549.1.9.3"))
    {
      oid = "RSA_contentType";
    }
    else if (oid.equals("1.2.840.113549.1.9.4"))
    {
      oid = "RSA_messageDigest";
    }
    else if (oid.equals("1.2.840.113549.1.9.5"))
    {
      oid = "RSA_signingTime";
    }
    else if (oid.equals("1.2.840.113549.1.9.6"))
    {
      oid = "RSA_counterSign";
    }
    else if (oid.equals("1.2.840.113549.1.9.7"))
    {
      oid = "RSA_challengePwd";
    }
    else if (oid.equals("1.2.840.113549.1.9.8"))
    {
      oid = "RSA_unstructAddr";
    }
    else if (oid.equals("1.2.840.113549.1.9.9"))
    {
      oid = "RSA_extCertAttrs";
    }
    else if (oid.equals("1.2.840.113549.1.9.15"))
    {
      oid = "RSA_SMIMECapabilities";
    }
    else if (oid.equals("1.2.840.113549.1.9.15.1"))
    {
      oid = "RSA_preferSignedData";
    }
    else if (oid.equals("1.2.840.113549.3.2"))
    {
      oid = "RSA_RC2CBC";
    }
    else if (oid.equals("1.2.840.113549.3.4"))
    {
      oid = "RSA_RC4";
    }
    else if (oid.equals("1.2.840.113549.3.7"))
    {
      oid = "RSA_DES_EDE3_CBC";
    }
    else if (oid.equals("1.2.840.113549.3.9"))
    {
      oid = "RSA_RC5_CBCPad";
    }
    else if (oid.equals("1.2.840.10046"))
    {
      oid = "ANSI_x942";
    }
    else if (oid.equals("1.2.840.10046.2.1"))
    {
      oid = "ANSI_x942_DH";
    }
    else if (oid.equals("1.2.840.10040"))
    {
      oid = "X957";
    }
    else if (oid.equals("1.2.840.10040.4.1"))
    {
      oid = "X957_DSA";
    }
    else if (oid.equals("1.2.840.10040.4.3"))
    {
      oid = "DATA_STRUCTURE";
    }
    else if (oid.equals("2.5"))
    {
      oid = "DS";
    }
    else if (oid.equals("2.5.8"))
    {
      oid = "DSALG";
    }
    else if (oid.equals("2.5.8.1"))
    {
      oid = "DSALG_CRPT";
    }
    else if (oid.equals("2.5.8.2"))
    {
      oid = "DSALG_HASH";
    }
    else if (oid.equals("2.5.8.3"))
    {
      oid = "DSALG_SIGN";
    }
    else if (oid.equals("2.5.8.1.1"))
    {
      oid = "DSALG_RSA";
    }
    else if (oid.equals("1.3.14"))
    {
      oid = "OIW";
    }
    else if (oid.equals("1.3.14.3.2"))
    {
      oid = "OIWSEC";
    }
    else if (oid.equals("1.3.14.3.2.2"))
    {
      oid = "OIWSEC_md4RSA";
    }
    else if (oid.equals("1.3.14.3.2.3"))
    {
      oid = "OIWSEC_md5RSA";
    }
    else if (oid.equals("1.3.14.3.2.4"))
    {
      oid = "OIWSEC_md4RSA2";
    }
    else if (oid.equals("1.3.14.3.2.6"))
    {
      oid = "OIWSEC_desECB";
    }
    else if (oid.equals("1.3.14.3.2.7"))
    {
      oid = "OIWSEC_desCBC";
    }
    else if (oid.equals("1.3.14.3.2.8"))
    {
      oid = "OIWSEC_desOFB";
    }
    else if (oid.equals("1.3.14.3.2.9"))
    {
      oid = "OIWSEC_desCFB";
    }
    else if (oid.equals("1.3.14.3.2.10"))
    {
      oid = "OIWSEC_desMAC";
    }
    else if (oid.equals("1.3.14.3.2.11"))
    {
      oid = "OIWSEC_rsaSign";
    }
    else if (oid.equals("1.3.14.3.2.12"))
    {
      oid = "OIWSEC_dsa";
    }
    else if (oid.equals("1.3.14.3.2.13"))
    {
      oid = "OIWSEC_shaDSA";
    }
    else if (oid.equals("1.3.14.3.2.14"))
    {
      oid = "OIWSEC_mdc2RSA";
    }
    else if (oid.equals("1.3.14.3.2.15"))
    {
      oid = "OIWSEC_shaRSA";
    }
    else if (oid.equals("1.3.14.3.2.16"))
    {
      oid = "OIWSEC_dhCommMod";
    }
    else if (oid.equals("1.3.14.3.2.17"))
    {
      oid = "OIWSEC_desEDE";
    }
    else if (oid.equals("1.3.14.3.2.18"))
    {
      oid = "OIWSEC_sha";
    }
    else if (oid.equals("1.3.14.3.2.19"))
    {
      oid = "OIWSEC_mdc2";
    }
    else if (oid.equals("1.3.14.3.2.20"))
    {
      oid = "OIWSEC_dsaComm";
    }
    else if (oid.equals("1.3.14.3.2.21"))
    {
      oid = "OIWSEC_dsaCommSHA";
    }
    else if (oid.equals("1.3.14.3.2.22"))
    {
      oid = "OIWSEC_rsaXchg";
    }
    else if (oid.equals("1.3.14.3.2.23"))
    {
      oid = "OIWSEC_keyHashSeal";
    }
    else if (oid.equals("1.3.14.3.2.24"))
    {
      oid = "OIWSEC_md2RSASign";
    }
    else if (oid.equals("1.3.14.3.2.25"))
    {
      oid = "OIWSEC_md5RSASign";
    }
    else if (oid.equals("1.3.14.3.2.26"))
    {
      oid = "OIWSEC_sha1";
    }
    else if (oid.equals("1.3.14.3.2.27"))
    {
      oid = "OIWSEC_dsaSHA1";
    }
    else if (oid.equals("1.3.14.3.2.28"))
    {
      oid = "OIWSEC_dsaCommSHA1";
    }
    else if (oid.equals("1.3.14.3.2.29"))
    {
      oid = "OIWSEC_sha1RSASign";
    }
    else if (oid.equals("1.3.14.7.2"))
    {
      oid = "OIWDIR";
    }
    else if (oid.equals("1.3.14.7.2.1"))
    {
      oid = "OIWDIR_CRPT";
    }
    else if (oid.equals("1.3.14.7.2.2"))
    {
      oid = "OIWDIR_HASH";
    }
    else if (oid.equals("1.3.14.7.2.3"))
    {
      oid = "OIWDIR_SIGN";
    }
    else if (oid.equals("1.3.14.7.2.2.1"))
    {
      oid = "OIWDIR_md2";
    }
    else if (oid.equals("1.3.14.7.2.3.1"))
    {
      oid = "OIWDIR_md2RSA";
    }
    else if (oid.equals("2.16.840.1.101.2.1"))
    {
      oid = "INFOSEC";
    }
    else if (oid.equals("2.16.840.1.101.2.1.1.1"))
    {
      oid = "INFOSEC_sdnsSignature";
    }
    else if (oid.equals("2.16.840.1.101.2.1.1.2"))
    {
      oid = "INFOSEC_mosaicSignature";
    }
    else if (oid.equals("2.16.840.1.101.2.1.1.3"))
    {
      oid = "INFOSEC_sdnsConfidentiality";
    }
    else if (oid.equals("2.16.840.1.101.2.1.1.4"))
    {
      oid = "INFOSEC_mosaicConfidentiality";
    }
    else if (oid.equals("2.16.840.1.101.2.1.1.5"))
    {
      oid = "INFOSEC_sdnsIntegrity";
    }
    else if (oid.equals("2.16.840.1.101.2.1.1.6"))
    {
      oid = "INFOSEC_mosaicIntegrity";
    }
    else if (oid.equals("2.16.840.1.101.2.1.1.7"))
    {
      oid = "INFOSEC_sdnsTokenProtection";
    }
    else if (oid.equals("2.16.840.1.101.2.1.1.8"))
    {
      oid = "INFOSEC_mosaicTokenProtection";
    }
    else if (oid.equals("2.16.840.1.101.2.1.1.9"))
    {
      oid = "INFOSEC_sdnsKeyManagement";
    }
    else if (oid.equals("2.16.840.1.101.2.1.1.10"))
    {
      oid = "INFOSEC_mosaicKeyManagement";
    }
    else if (oid.equals("2.16.840.1.101.2.1.1.11"))
    {
      oid = "INFOSEC_sdnsKMandSig";
    }
    else if (oid.equals("2.16.840.1.101.2.1.1.12"))
    {
      oid = "INFOSEC_mosaicKMandSig";
    }
    else if (oid.equals("2.16.840.1.101.2.1.1.13"))
    {
      oid = "INFOSEC_SuiteASignature";
    }
    else if (oid.equals("2.16.840.1.101.2.1.1.14"))
    {
      oid = "INFOSEC_SuiteAConfidentiality";
    }
    else if (oid.equals("2.16.840.1.101.2.1.1.15"))
    {
      oid = "INFOSEC_SuiteAIntegrity";
    }
    else if (oid.equals("2.16.840.1.101.2.1.1.16"))
    {
      oid = "INFOSEC_SuiteATokenProtection";
    }
    else if (oid.equals("2.16.840.1.101.2.1.1.17"))
    {
      oid = "INFOSEC_SuiteAKeyManagement";
    }
    else if (oid.equals("2.16.840.1.101.2.1.1.18"))
    {
      oid = "INFOSEC_SuiteAKMandSig";
    }
    else if (oid.equals("2.16.840.1.101.2.1.1.19"))
    {
      oid = "INFOSEC_mosaicUpdatedSig";
    }
    else if (oid.equals("2.16.840.1.101.2.1.1.20"))
    {
      oid = "INFOSEC_mosaicKMandUpdSig";
    }
    else if (oid.equals("2.16.840.1.101.2.1.1.21"))
    {
      oid = "INFOSEC_mosaicUpdatedInteg";
    }
    return oid;
  }

  public static String rsaPrivateKeyPem(RsaKeyData rsaKey)
  {
    DerStream writer = new DerStream();
    writer.beginSequence();
    // Counts as private when the private exponent is present or both primes are; then a version 0
    // leads the sequence, giving the PKCS#1 RSAPrivateKey layout, otherwise modulus and exponent
    // alone form an RSAPublicKey.
    boolean isPrivate =
      ((rsaKey.privateExponent != null) && (rsaKey.privateExponent.length > 0)) || (((rsaKey.prime1 != null) && (rsaKey.prime1.length > 0)) && ((rsaKey.prime2 != null) && (rsaKey.prime2.length > 0)));
    if (isPrivate)
    {
      writer.writeInt(0);
    }
    // Every field is written only when non-empty, so a partial key yields a shorter sequence
    // instead of placeholder values.
    if (rsaKey.modulus != null && rsaKey.modulus.length > 0)
    {
      writer.writeBigInteger(rsaKey.modulus);
    }
    if (rsaKey.exponent != null && rsaKey.exponent.length > 0)
    {
      writer.writeBigInteger(rsaKey.exponent);
    }
    if (rsaKey.privateExponent != null && rsaKey.privateExponent.length > 0)
    {
      writer.writeBigInteger(rsaKey.privateExponent);
    }
    if (rsaKey.prime1 != null && rsaKey.prime1.length > 0)
    {
      writer.writeBigInteger(rsaKey.prime1);
    }
    if (rsaKey.prime2 != null && rsaKey.prime2.length > 0)
    {
      writer.writeBigInteger(rsaKey.prime2);
    }
    if (rsaKey.exponent1 != null && rsaKey.exponent1.length > 0)
    {
      writer.writeBigInteger(rsaKey.exponent1);
    }
    if (rsaKey.exponent2 != null && rsaKey.exponent2.length > 0)
    {
      writer.writeBigInteger(rsaKey.exponent2);
    }
    if (rsaKey.crtCoefficient != null && rsaKey.crtCoefficient.length > 0)
    {
      writer.writeBigInteger(rsaKey.crtCoefficient);
    }
    // The PEM label follows the same flag: "RSA PRIVATE KEY" or "RSA PUBLIC KEY".
    return StringCodec.newStringDefault(StringCodec.encodePem(writer.toBytes(), "RSA " + (isPrivate ? "PRIVATE" : "PUBLIC") + " KEY"));
  }

  public static String dsaPrivateKeyPem(DsaKeyData dsaKey)
  {
    DerStream writer = new DerStream();
    writer.beginSequence();
    // With x present the output is version 0 followed by p, q, g, y and x; without x only p, q, g
    // and y are written, under the label "DSA PUBLIC KEY".
    boolean isPrivate = dsaKey.x != null && dsaKey.x.length > 0;
    if (isPrivate)
    {
      writer.writeInt(0);
    }
    if (dsaKey.p != null && dsaKey.p.length > 0)
    {
      writer.writeBigInteger(dsaKey.p);
    }
    if (dsaKey.q != null && dsaKey.q.length > 0)
    {
      writer.writeBigInteger(dsaKey.q);
    }
    if (dsaKey.g != null && dsaKey.g.length > 0)
    {
      writer.writeBigInteger(dsaKey.g);
    }
    if (dsaKey.y != null && dsaKey.y.length > 0)
    {
      writer.writeBigInteger(dsaKey.y);
    }
    if (dsaKey.x != null && dsaKey.x.length > 0)
    {
      writer.writeBigInteger(dsaKey.x);
    }
    return StringCodec.newStringDefault(StringCodec.encodePem(writer.toBytes(), "DSA " + (isPrivate ? "PRIVATE" : "PUBLIC") + " KEY"));
  }

  public static GeneralNames parseSubjectAltNames(String subjectAltDNS)
  {
    GeneralNames seq = new GeneralNames();
    String[] names = StringCodec.splitTokens(subjectAltDNS, ",");
    for (int i = 0; i < names.length; i++)
    {
      String name = names[i];
      int colonIdx = name.indexOf(':');
      // colonIdx is -1 when there is no colon and 0 when the type is empty; both are rejected
      // here.
      if (colonIdx <= 0 || colonIdx >= name.length())
      {
        throw new DecodeException("Bad format in SubjectAltNames");
      }
      String typeName = name.substring(0, colonIdx).toLowerCase();
      String typeValue = name.substring(colonIdx + 1);
      SubjectAltName elt = new SubjectAltName();
      elt.text = typeValue;
      int choice;
      if (typeName.startsWith("email"))
      {
        choice = 1;
      }
      else if (typeName.startsWith("uri"))
      {
        choice = 6;
      }
      else if (typeName.startsWith("dns"))
      {
        choice = 2;
      }
      else if (typeName.startsWith("rid"))
      {
        choice = 8;
      }
      else if (typeName.startsWith("ip"))
      {
        choice = 7;
      }
      else if (typeName.startsWith("dirname"))
      {
        throw new DecodeException(typeName + " not supported.");
      }
      else if (typeName.startsWith("othername"))
      {
        throw new DecodeException(typeName + " not supported.");
      }
      else
      {
        throw new DecodeException(typeName + " not supported.");
      }
      // context-specific tag for the GeneralName choice
      elt.setTagType(choice | 0x80);
      seq.add(elt);
    }
    return seq;
  }

  public static String formatSubjectAltNames(byte[] ext)
  {
    GeneralNames seq = new GeneralNames();
    seq.decode(ext);
    String val = "";
    for (int i = 0; i < seq.size(); i++)
    {
      SubjectAltName elt = (SubjectAltName) seq.get(i);
      if (elt.text == null)
      {
        continue;
      }
      if (val.length() > 0)
      {
        val += ",";
      }
      String dnsList;
      switch (elt.tagType)
      {
      case 1:
        dnsList = val + "email:";
        break;
      case 2:
        dnsList = val + "dns:";
        break;
      case 4:
        dnsList = val + "dirname:";
        break;
      case 6:
        dnsList = val + "uri:";
        break;
      case 7:
        dnsList = val + "ip:";
        break;
      case 8:
        dnsList = val + "rid:";
        break;
      default:
        throw new DecodeException("SubjectAltName type is not supported.");
      }
      val = dnsList + elt.text;
    }
    return val;
  }

}
