/*
 * Implements RSA encryption, decryption, signing and verification directly on BigInteger
 * arithmetic. Encryption supports PKCS#1 v1.5 and OAEP padding, and signatures support PKCS#1 v1.5
 * and PSS. Each padding routine builds or checks a block of the modulus byte length, and then
 * calls applyPublicKey or applyPrivateKey for the raw modPow. Key components are held in mutable
 * fields that setEngine fills, reset clears, and generateKeyPair or generateKeyPairLoop create. A
 * key must therefore be present before any cipher or signature call, except for export, which can
 * generate one first.
 */
package ZaldeBex;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

public class RsaEngine extends AbstractAsymmetricCipher
{
	/**
	 * Fixed label hashes for OAEP when no label is supplied, chosen by hash length in bytes (20,
	 * 28, 32, 48 or 64); any other length falls back to the 20-byte table.
	 */
	private static final byte[] emptyLabelSha1 = new byte[] {(byte)218,(byte)57,(byte)163,(byte)238,(byte)94,(byte)107,(byte)75,(byte)13,(byte)50,(byte)85,(byte)191,(byte)239,(byte)149,(byte)96,(byte)24,(byte)144,(byte)175,(byte)216,(byte)7,(byte)9};
	private static final byte[] sha224EmptyHash = new byte[] {(byte)209,(byte)74,(byte)2,(byte)140,(byte)42,(byte)58,(byte)43,(byte)201,(byte)71,(byte)97,(byte)2,(byte)187,(byte)40,(byte)130,(byte)52,(byte)196,(byte)21,(byte)162,(byte)176,(byte)31,(byte)130,(byte)142,(byte)166,(byte)42,(byte)197,(byte)179,(byte)228,(byte)47};
	private static final byte[] sha256EmptyHash = new byte[] {(byte)227,(byte)176,(byte)196,(byte)66,(byte)152,(byte)252,(byte)28,(byte)20,(byte)154,(byte)251,(byte)244,(byte)200,(byte)153,(byte)111,(byte)185,(byte)36,(byte)39,(byte)174,(byte)65,(byte)228,(byte)100,(byte)155,(byte)147,(byte)76,(byte)164,(byte)149,(byte)153,(byte)27,(byte)120,(byte)82,(byte)184,(byte)85};
	private static final byte[] sha384EmptyHash = new byte[] {(byte)56,(byte)176,(byte)96,(byte)167,(byte)81,(byte)172,(byte)150,(byte)56,(byte)76,(byte)217,(byte)50,(byte)126,(byte)177,(byte)177,(byte)227,(byte)106,(byte)33,(byte)253,(byte)183,(byte)17,(byte)20,(byte)190,(byte)7,(byte)67,(byte)76,(byte)12,(byte)199,(byte)191,(byte)99,(byte)246,(byte)225,(byte)218,(byte)39,(byte)78,(byte)222,(byte)191,(byte)231,(byte)111,(byte)101,(byte)251,(byte)213,(byte)26,(byte)210,(byte)241,(byte)72,(byte)152,(byte)185,(byte)91};
	private static final byte[] sha512EmptyHash = new byte[] {(byte)207,(byte)131,(byte)225,(byte)53,(byte)126,(byte)239,(byte)184,(byte)189,(byte)241,(byte)84,(byte)40,(byte)80,(byte)214,(byte)109,(byte)128,(byte)7,(byte)214,(byte)32,(byte)228,(byte)5,(byte)11,(byte)87,(byte)21,(byte)220,(byte)131,(byte)244,(byte)169,(byte)33,(byte)211,(byte)108,(byte)233,(byte)206,(byte)71,(byte)208,(byte)209,(byte)60,(byte)93,(byte)133,(byte)242,(byte)176,(byte)255,(byte)131,(byte)24,(byte)210,(byte)135,(byte)126,(byte)236,(byte)47,(byte)99,(byte)185,(byte)49,(byte)189,(byte)71,(byte)65,(byte)122,(byte)129,(byte)165,(byte)56,(byte)50,(byte)122,(byte)249,(byte)39,(byte)218,(byte)62};
	/**
	 * Byte prefixes written in front of the hash in PKCS#1 v1.5 signature blocks; signPkcs1 and
	 * verifyPkcs1 require the hash length to equal each prefix's last byte.
	 */
	private static final byte[] md2Prefix = new byte[] {48,32,48,12,6,8,42,(byte)134,72,(byte)134,(byte)247,13,2,2,5,0,4,16};
	private static final byte[] md5Prefix = new byte[] {48,32,48,12,6,8,42,(byte)134,72,(byte)134,(byte)247,13,2,5,5,0,4,16};
	private static final byte[] sha1Prefix = new byte[] {48,33,48,9,6,5,43,14,3,2,26,5,0,4,20};
	private static final byte[] sha256Prefix = new byte[] {48,49,48,13,6,9,96,(byte)134,72,1,101,3,4,2,1,5,0,4,32};
	private static final byte[] sha384Prefix = new byte[] {48,65,48,13,6,9,96,(byte)134,72,1,101,3,4,2,2,5,0,4,48};
	private static final byte[] sha512Prefix = new byte[] {48,81,48,13,6,9,96,(byte)134,72,1,101,3,4,2,3,5,0,4,64};
	private static final byte[] sha224Prefix = new byte[] {48,45,48,13,6,9,96,(byte)134,72,1,101,3,4,2,4,5,0,4,28};
	private static final byte[] ripemd160Prefix = new byte[] {48,33,48,9,6,5,43,36,3,2,1,5,0,4,20};
	/**
	 * signPkcs1 and verifyPkcs1 test this array by reference identity, so the shared instance must
	 * be passed, not an equal copy.
	 */
	private static final byte[] md5Sha1Prefix = new byte[] {36};
	/**
	 * Key components stay null until setEngine or key generation fills them, and reset() nulls
	 * them again. Public operations need modulus and publicExponent; private ones need either
	 * privateExponent with modulus, or the CRT set.
	 */
	private BigInteger modulus = null;
	private BigInteger publicExponent = null;
	private BigInteger privateExponent = null;
	private BigInteger prime1 = null;
	private BigInteger prime2 = null;
	private BigInteger crtCoefficient = null;
	private BigInteger exponent1 = null;
	private BigInteger exponent2 = null;
	/**
	 * When true, setEngine rejects a modulus whose bit length lies outside legalKeySizes.
	 */
	private boolean keySizeChecked = false;
	/**
	 * The first matching instanceof wins, so Sha224Digest, Sha256Digest and Sha384Digest are
	 * tested before the broader Sha2Hash test that selects the sha512 prefix; unknown types throw.
	 */
	private static byte[] getDigestPrefix(DigestBase digest) throws CryptException
	{
		byte[] prefix;
		if (digest instanceof Md5Digest)
			prefix = md5Prefix;
		else if (digest instanceof Md2Digest)
			prefix = md2Prefix;
		else if (digest instanceof Sha1Digest)
			prefix = sha1Prefix;
		else if (digest instanceof Sha224Digest)
			prefix = sha224Prefix;
		else if (digest instanceof Sha256Digest)
			prefix = sha256Prefix;
		else if (digest instanceof Sha384Digest)
			prefix = sha384Prefix;
		else
		if (digest instanceof Sha2Hash)
			prefix = sha512Prefix;
		else
		if (digest instanceof Md5Sha1Digest)
			prefix = md5Sha1Prefix;
		else
		if (digest instanceof Ripemd160Digest)
			prefix = ripemd160Prefix;
		else
			throw new CryptException("Unsupported hash.");

		return prefix;
	}

	/**
	 * Name matching ignores case; null selects the SHA1 prefix and both RIPEMD spellings share one
	 * prefix. Hyphenated names such as SHA-256 match nothing and throw.
	 */
	private static byte[] getDigestPrefixByName(String hashName) throws CryptException
	{
		if (hashName != null)
			hashName = hashName.toUpperCase();

		byte[] prefix;
		if ((hashName == null) || hashName.equals("SHA1"))
			prefix = sha1Prefix;
		else if (hashName.equals("MD5")) prefix = md5Prefix;
		else if (hashName.equals("MD2")) prefix = md2Prefix;
		else if (hashName.equals("SHA256")) prefix = sha256Prefix;
		else if (hashName.equals("SHA384")) prefix = sha384Prefix;
		else if (hashName.equals("SHA512")) prefix = sha512Prefix;
		else if (hashName.equals("SHA224")) prefix = sha224Prefix;
		else if (hashName.equals("RIPEMD160") || hashName.equals("RIPEMD-160")) prefix = ripemd160Prefix;
		else if (hashName.equals("MD5SHA1")) prefix = md5Sha1Prefix;
		else throw new CryptException("Unsupported hash.");

		return prefix;
	}

	/**
	 * Accepts a hash name, resolved through CryptoHelper.createHashAlgorithm, or a ready
	 * DigestBase; null throws NullArgumentException and any other type throws
	 * IllegalArgumentException.
	 */
	private static DigestBase toDigest(Object halg) throws CryptException
	{
		if (halg == null)
			throw new NullArgumentException("halg");

		DigestBase digest;
		if (halg instanceof String)
			digest = CryptoHelper.createHashAlgorithm((String)halg);
		else
		if (halg instanceof DigestBase)
			digest = (DigestBase)halg;
		else
			throw new IllegalArgumentException("RSA requires a hash.");

		return digest;
	}

	/**
	 * Legal sizes run from 384 to 4096 bits in steps of 8; the default of 1024 only matters when a
	 * key is generated instead of imported.
	 */
	public RsaEngine(boolean keySizeChecked)
	{
		this.keySizeChecked = keySizeChecked;
		legalKeySizes = new KeySizeRange[] { new KeySizeRange(384, 4096, 8) };
		keySize = 1024;
	}

	public RsaEngine()
	{
		this(false);
	}

	/**
	 * Computes value^e mod n on value read as an unsigned integer, then left-pads with zeros to
	 * keySize/8 bytes so outputs have a fixed length. For a 1024-bit key, a 127-byte result gains
	 * one leading zero.
	 */
	private byte[] applyPublicKey(byte[] value) throws CryptException
	{
		if (modulus == null || publicExponent == null)
			throw new CryptException("RSA parameters not set (public key data missing).");

		byte[] result;
		BigInteger num = new BigInteger(1, value);
		BigInteger num2 = num.modPow(publicExponent, modulus);
		result = CryptoHelper.toUnsignedBytes(num2);
		if (result.length < (keySize / 8))
		{
			byte[] buffer2 = new byte[keySize / 8];
			SystemHelper.copyBytes(result, 0, buffer2, buffer2.length - result.length, result.length);
			result = buffer2;
		}

		return result;
	}

	/**
	 * Raises value to the private exponent, through CRT when every CRT field is present, else as
	 * value^d mod n. toByteArray may add a sign byte, which is stripped below, so callers left-pad
	 * the result themselves.
	 */
	private byte[] applyPrivateKey(byte[] value) throws CryptException
	{
		// Passes if either (d, n) or (p, q, qInv) is present. The CRT branch also needs both CRT
		// exponents; without them, control reaches the d branch, which checks again.
		if ((privateExponent == null || modulus == null) && (prime1 == null || prime2 == null || crtCoefficient == null))
			throw new CryptException("RSA parameters not set (private key data missing).");

		byte[] result;
		BigInteger b = new BigInteger(1, value);
		if (exponent1 != null && exponent2 != null && prime1 != null && prime2 != null && crtCoefficient != null)
		{
			// Chinese remainder theorem path
			BigInteger num = b.modPow(exponent1, prime1);
			// Together with the mod-p result above, this splits one full-size exponentiation into
			// two half-size ones.
			BigInteger num2 = b.modPow(exponent2, prime2);
			// BigInteger.mod always returns a value in [0, p), even when m1 < m2, so h never goes
			// negative.
			BigInteger num3 = num.subtract(num2).multiply(crtCoefficient).mod(prime1);
			// Recombines as m = m2 + q*h. Example with p=5, q=3, qInv=2, m1=4, m2=2: h=(2*2) mod
			// 5=4 and m=14, and 14 mod 5=4, 14 mod 3=2.
			b = num2.add(prime2.multiply(num3));
			result = b.toByteArray();
		}
		else
		{
			if (privateExponent == null || modulus == null)
				throw new CryptException("RSA parameters not set (private key data missing).");

			result = b.modPow(privateExponent, modulus).toByteArray();
		}

		// Drops the zero sign byte toByteArray adds when the top bit is set; a zero result ([0])
		// becomes an empty array.
		if (result[0] == 0)
		{
			byte[] buffer2 = new byte[result.length - 1];
			System.arraycopy(result, 1, buffer2, 0, buffer2.length);
			result = buffer2;
		}

		return result;
	}

	/**
	 * Undoes OAEP by unmasking the seed and DB with deriveKey masks, then checking byte 0, the
	 * label hash and the 0x01 separator. Without halg, hashLen stays 20 and a label is hashed with
	 * Sha1Digest.
	 */
	byte[] decryptOaep(byte[] rgb, byte[] label, Object halg, String mgfHashName) throws CryptException
	{
		if (rgb == null)
			throw new NullArgumentException("rgb");

		if (modulus == null)
			throw new CryptException("RSA parameters not set.");

		int hashLen = 20;
		DigestBase digest = null;
		if (halg != null)
		{
			digest = toDigest(halg);
			hashLen = CryptoHelper.getHashSize(digest) / 8;
		}

		int emLen = (modulus.bitLength() + 7) / 8;
		// The block needs a zero byte, the seed, the label hash and the separator, so with hashLen
		// 20 a key needs at least 42 bytes.
		if (emLen < ((hashLen * 2) + 2))
			throw new CryptException("RSA key too short.");

		byte[] em = applyPrivateKey(rgb);
		if (em.length > emLen)
			throw new CryptException("Invalid cipher text length.");

		// Restores leading zeros lost in integer conversion, so byte 0, the seed and DB sit at
		// fixed offsets.
		byte[] numArray3 = new byte[emLen];
		System.arraycopy(em, 0, numArray3, emLen - em.length, em.length);
		em = numArray3;
		Pkcs12Derivation pkcs2 = new Pkcs12Derivation();
		// If setHashName throws, the exception is swallowed and the derivation keeps whatever hash
		// it had.
		if (StringCodec.isNullOrEmpty(mgfHashName) == false)
		{
			try { pkcs2.setHashName(mgfHashName); }
			catch (Exception exception1) { }
		}

		// buffer4 is the masked DB: the emLen - hashLen - 1 bytes after byte 0 and the seed. For
		// emLen 128 and hashLen 20, that is 107 bytes from offset 21.
		byte[] buffer4 = new byte[(emLen - hashLen) - 1];
		System.arraycopy(em, hashLen + 1, buffer4, 0, (emLen - hashLen) - 1);
		// The seed mask comes from the masked DB and is XORed into bytes 1..hashLen to recover the
		// seed.
		byte[] buffer5 = pkcs2.deriveKey(buffer4, hashLen);
		byte[] buffer6 = new byte[hashLen];
		for (int j = 0; j < hashLen; j++)
			buffer6[j] = (byte)(em[j + 1] ^ buffer5[j]);

		// The mask derived from the recovered seed unmasks DB in place, leaving label hash, zeros,
		// 0x01 and the message.
		byte[] buffer3 = pkcs2.deriveKey(buffer6, buffer4.length);
		for (int k = 0; k < buffer4.length; k++)
			buffer4[k] = (byte)(buffer4[k] ^ buffer3[k]);

		// num9 collects every failure as nonzero bits, starting with byte 0, which must be zero. A
		// single test at the end means the work done does not depend on which check fails.
		int num9 = em[0];
		byte[] buffer1;
		// A non-empty label is hashed with the chosen digest or SHA-1; an empty or null label uses
		// a fixed table.
		if ((label != null) && (label.length > 0))
		{
			if (digest != null)
				buffer1 = digest.digest(label);
			else
				buffer1 = new Sha1Digest().digest(label);
		}
		else
		{
			switch (hashLen)
			{
				case 20:
					buffer1 = emptyLabelSha1;
					break;

				case 28:
					buffer1 = sha224EmptyHash;
					break;

				case 32:
					buffer1 = sha256EmptyHash;
					break;

				case 48:
					buffer1 = sha384EmptyHash;
					break;

				case 64:
					buffer1 = sha512EmptyHash;
					break;

				default:
					buffer1 = emptyLabelSha1;
					break;
			}
		}

		int num10 = 0;
		// ORs each difference between the first hashLen bytes of DB and the expected label hash
		// into num9.
		while (num10 < hashLen)
		{
			num9 |= (byte)(buffer4[num10] ^ buffer1[num10]);
			num10++;
		}

		int num8 = 0;
		int found = 0;
		// Branch-free search for the first nonzero byte after the label hash. (value-1)>>>31 is 1
		// only for value 0, so isNonZero is 1 for bytes 1..255. first is set only at the first
		// such byte.
		for (int i = hashLen; i < buffer4.length; i++)
		{
			int value = buffer4[i] & 0xFF;
			int isNonZero = ((value - 1) >>> 31) ^ 1;
			int first = isNonZero & ~found & 1;
			// -first is all ones when first is 1 and zero otherwise, so the index and the value^1
			// check (nonzero unless the byte is 0x01) apply at one position only.
			num8 |= -first & i;
			num9 |= -first & (value ^ 1);
			found |= isNonZero;
		}

		// A DB with no nonzero byte after the label hash has no separator, so decoding fails.
		num9 |= found ^ 1;
		if (num9 != 0)
			throw new CryptException("Invalid cipher text length.");

		// Skips the separator. Example: a separator at index 100 of a 107-byte DB leaves 6 message
		// bytes.
		num8++;
		byte[] buffer7 = new byte[buffer4.length - num8];
		System.arraycopy(buffer4, num8, buffer7, 0, buffer4.length - num8);
		return buffer7;
	}

	/**
	 * Removes type 2 padding, laid out as 00 02, nonzero padding, a zero separator, then the
	 * message; blocks under 11 bytes cannot hold that layout.
	 */
	byte[] decryptPkcs1(byte[] rgb) throws CryptException
	{
		if (rgb == null)
			throw new NullArgumentException("rgb");

		if (modulus == null)
			throw new CryptException("RSA parameters not set.");

		int emLen = (modulus.bitLength() + 7) / 8;
		if (emLen < 11)
			throw new CryptException("RSA key too short to decrypt message.");

		byte[] num2 = applyPrivateKey(rgb);
		if (num2.length > emLen)
			throw new CryptException("Invalid cipher text length.");

		byte[] em = leftPad(num2, emLen);
		// bad is zero only if byte 0 is 0x00 and byte 1 is 0x02.
		int bad = (em[0] & 0xFF) | ((em[1] & 0xFF) ^ 2);
		int found = 0;
		int index = 0;
		// Branch-free search for the first zero byte from index 2; isZero is 1 only for 0x00, and
		// index records the first hit.
		for (int i = 2; i < emLen; i++)
		{
			int isZero = ((em[i] & 0xFF) - 1) >>> 31;
			int first = isZero & ~found & 1;
			index |= -first & i;
			found |= isZero;
		}

		// Fails if there is no separator, or if it sits before index 10, meaning fewer than 8
		// padding bytes; (index-10)>>>31 is 1 exactly when index < 10.
		bad |= found ^ 1;
		bad |= (index - 10) >>> 31;
		if (bad != 0)
			throw new CryptException("Invalid cipher text. The data may not have been encrypted with the public key corresponding to the specified private key data.");

		// The message is the emLen - index - 1 bytes after the separator. With emLen 128 and the
		// separator at 100, that is 27 bytes from index 101.
		byte[] buffer2 = new byte[(emLen - index) - 1];
		index += 1;
		System.arraycopy(em, index, buffer2, 0, buffer2.length);
		return buffer2;
	}

	/**
	 * On the v1.5 path, label, halg and mgf1HashAlg are ignored.
	 */
	public byte[] decrypt(byte[] rgb, boolean oaep, byte[] label, Object halg, String mgf1HashAlg) throws CryptException
	{
		return oaep 
			? decryptOaep(rgb, label, halg, mgf1HashAlg) 
			: decryptPkcs1(rgb);
	}

	/**
	 * Default encryption uses PKCS#1 v1.5 padding.
	 */
	@Override
	public byte[] encrypt(byte[] rgb) throws CryptException
	{
		return encryptPkcs1(rgb, new RngGenerator());
	}

	/**
	 * Builds 00 || masked seed || masked DB and applies the public key. DB holds the label hash, a
	 * filler, 0x01 and the message. A non-null seed argument is copied into the filler, while the
	 * hashLen-byte mask seed comes from rnd.
	 */
	byte[] encryptOaep(byte[] rgb, byte[] seed, RandomGenerator2 rnd, byte[] label, Object halg, String mgfHashName) throws CryptException
	{
		if (rgb == null)
			throw new NullArgumentException("rgb");

		if (modulus == null)
			throw new CryptException("RSA parameters not set.");

		int hashLen = 20;
		DigestBase digest = null;
		if (halg != null)
		{
			digest = toDigest(halg);
			hashLen = CryptoHelper.getHashSize(digest) / 8;
		}

		int emLen = (modulus.bitLength() + 7) / 8;
		// Capacity is emLen - 2*hashLen - 2 bytes, so a 128-byte modulus with hashLen 20 carries
		// at most 86.
		if (rgb.length > (emLen - (hashLen * 2) - 2))
			throw new CryptException("Message too long.");

		// DB has emLen - hashLen - 1 bytes. It starts zeroed, so the filler stays zero unless seed
		// bytes are copied in.
		byte[] numArray2 = new byte[((emLen - hashLen) - 1)];
		byte[] buffer1;
		if ((label == null) || (label.length <= 0))
		{
			switch (hashLen)
			{
				case 20:
					buffer1 = emptyLabelSha1;
					break;

				case 28:
					buffer1 = sha224EmptyHash;
					break;

				case 32:
					buffer1 = sha256EmptyHash;
					break;

				case 48:
					buffer1 = sha384EmptyHash;
					break;

				case 64:
					buffer1 = sha512EmptyHash;
					break;

				default:
					buffer1 = emptyLabelSha1;
					break;
			}
		}
		else
		{
			if (digest != null)
				buffer1 = digest.digest(label);
			else
				buffer1 = new Sha1Digest().digest(label);
		}

		System.arraycopy(buffer1, 0, numArray2, 0, buffer1.length);
		int num2 = 0 + hashLen;
		// count is the filler length. Example with emLen 128, hashLen 20 and a 10-byte message:
		// count is 76, and 20+76+1+10 = 107, the DB length.
		int count = ((emLen - rgb.length) - hashLen - hashLen) - 2;
		// At most count seed bytes are copied, so they cannot reach the separator position.
		if ((count > 0) && (seed != null))
		{
			if (seed.length <= count)
				System.arraycopy(seed, 0, numArray2, num2, seed.length);
			else
				System.arraycopy(seed, 0, numArray2, num2, count);
		}

		// The 0x01 separator follows the filler, and the message fills the rest of DB.
		num2 += count;
		int num4 = num2;
		num2 = num4 + 1;
		numArray2[num4] = 1;
		System.arraycopy(rgb, 0, numArray2, num2, rgb.length);
		Pkcs12Derivation pkcs2 = new Pkcs12Derivation();
		if (StringCodec.isNullOrEmpty(mgfHashName) == false)
		{
			try { pkcs2.setHashName(mgfHashName); }
			catch (Exception exception1) { }
		}

		// A random seed masks DB, then the masked DB masks the seed; decryptOaep undoes these in
		// reverse order.
		byte[] numArray3 = CryptoHelper.randomBytesFrom(rnd, hashLen);
		byte[] buffer2 = pkcs2.deriveKey(numArray3, numArray2.length);
		for (int j = 0; j < numArray2.length; j++)
			numArray2[j] = (byte)(numArray2[j] ^ buffer2[j]);

		buffer2 = pkcs2.deriveKey(numArray2, hashLen);
		for (int k = 0; k < hashLen; k++)
			numArray3[k] = (byte)(numArray3[k] ^ buffer2[k]);

		// Byte 0 stays zero, the masked seed occupies 1..hashLen and the masked DB follows.
		byte[] message = new byte[emLen];
		System.arraycopy(numArray3, 0, message, 1, hashLen);
		System.arraycopy(numArray2, 0, message, hashLen + 1, numArray2.length);
		return applyPublicKey(message);
	}

	/**
	 * Builds 00 02 || nonzero random padding || 00 || message; the emLen - 11 limit guarantees at
	 * least 8 padding bytes.
	 */
	byte[] encryptPkcs1(byte[] rgb, RandomGenerator2 rnd) throws CryptException
	{
		if (rgb == null)
			throw new NullArgumentException("rgb");

		if (modulus == null)
			throw new CryptException("RSA parameters not set.");

		int emLen = (modulus.bitLength() + 7) / 8;
		if (rgb.length > (emLen - 11))
			throw new CryptException("Message too long.");

		byte[] message = new byte[emLen];
		message[1] = 2;
		// The loop below covers indexes 2 through emLen - len - 2 and turns zeros into 1. Index
		// emLen - len - 1 keeps its initial zero as the separator. Example: emLen 128, 10-byte
		// message gives padding 2..116, separator 117, message 118..127.
		CryptoHelper.fillRandomRange(message, 2, (emLen - rgb.length) - 3);
		// padding bytes must be non-zero
		for (int i = 2; i < ((emLen - rgb.length) - 1); i++)
			if (message[i] == 0)
				message[i] = 1;

		// Copies the message into the last rgb.length bytes, directly after the separator.
		System.arraycopy(rgb, 0, message, emLen - rgb.length, rgb.length);
		return applyPublicKey(message);
	}

	/**
	 * OAEP here passes a null seed, so the filler stays zero.
	 */
	public byte[] encrypt(byte[] rgb, boolean oaep, byte[] label, Object halg, String mgfHashName) throws CryptException
	{
		if (oaep)
			return encryptOaep(rgb, null, new RngGenerator(), label, halg, mgfHashName);

		return encryptPkcs1(rgb, new RngGenerator());
	}

	@Override
	public byte[] decrypt(byte[] rgb) throws CryptException
	{
		return decryptPkcs1(rgb);
	}

	/**
	 * generateKeyPair runs only when no modulus is set and generateParameters is false.
	 * createEngine then exports, generating through generateKeyPairLoop if modulus is still null.
	 */
	public RsaKeyData exportParameters(boolean includePrivateParameters, boolean generateParameters) throws CryptException
	{
		if ((modulus == null) && (generateParameters == false))
			generateKeyPair();

		return createEngine(includePrivateParameters);
	}

	/**
	* Exports the key parameters, generating a key pair if none is set.
	*/
	
	@Override
	public RsaKeyData createEngine(boolean includePrivateParameters) throws CryptException
	{
		// The modulus uses toByteArray, which can carry a leading zero byte, while the other
		// fields go through toUnsignedBytes.
		if (modulus == null)
			generateKeyPairLoop();

		RsaKeyData rsaKeyData = new RsaKeyData();
		rsaKeyData.modulus = modulus.toByteArray();
		rsaKeyData.exponent = CryptoHelper.toUnsignedBytes(publicExponent);
		if (includePrivateParameters) {
			rsaKeyData.prime1 = CryptoHelper.toUnsignedBytes(prime1);
			rsaKeyData.prime2 = CryptoHelper.toUnsignedBytes(prime2);
			rsaKeyData.exponent1 = CryptoHelper.toUnsignedBytes(exponent1);
			rsaKeyData.exponent2 = CryptoHelper.toUnsignedBytes(exponent2);
			rsaKeyData.crtCoefficient = CryptoHelper.toUnsignedBytes(crtCoefficient);
			rsaKeyData.privateExponent = CryptoHelper.toUnsignedBytes(privateExponent);
		}

		return rsaKeyData;
	}

	/**
	* Imports the key parameters into the engine.
	*/
	
	@Override
	public void setEngine(RsaKeyData key) throws CryptException
	{
		// Every check runs before reset(), so invalid input throws and leaves the current key in
		// place.
		BigInteger modulus, exponent, x = null;
		if (key.modulus == null)
			throw new CryptException("Missing RSA parameter: Modulus.");

		modulus = new BigInteger(1, key.modulus);
		if (modulus.equals(BigInteger.ZERO))
			throw new CryptException("Invalid RSA parameter: Modulus cannot be zero.");

		// One exponent is enough: a public-only key serves encrypt and verify, and a d-only key
		// serves decrypt and sign through the non-CRT branch.
		if ((key.exponent == null) && (key.privateExponent == null))
			throw new CryptException("Missing RSA parameters: Public or Private exponent must be present.");

		if (key.exponent != null)
		{
			exponent = new BigInteger(1, key.exponent);
			if (exponent.equals(BigInteger.ZERO))
				throw new CryptException("Invalid RSA parameter: Exponent cannot be zero.");
		}
		else exponent = null;

		if (key.privateExponent != null)
		{
			x = new BigInteger(1, key.privateExponent);
			if (x.equals(BigInteger.ZERO))
				throw new CryptException("Invalid RSA paramete: D cannot be zero.");
		}
		
		// Checked only when the engine was constructed with keySizeChecked true.
		if ((keySizeChecked) && (CryptoHelper.isKeySizeSupported(legalKeySizes, modulus.bitLength()) == false))
			CryptoHelper.throwKeySizeError(legalKeySizes);

		reset();
		// keySize follows the imported modulus, so applyPublicKey pads to its byte length.
		keySize = modulus.bitLength();
		this.modulus = modulus;
		publicExponent = exponent;
		privateExponent = x;
		if ((key.prime1 != null) && (key.prime1.length > 0))
			prime1 = new BigInteger(1, key.prime1);

		if ((key.prime2 != null) && (key.prime2.length > 0))
			prime2 = new BigInteger(1, key.prime2);

		// Missing CRT exponents are derived as d mod (p-1) and d mod (q-1); they stay null without
		// d or the matching prime.
		if ((key.exponent1 != null) && (key.exponent1.length > 0))
			exponent1 = new BigInteger(1, key.exponent1);
		else if ((privateExponent != null) && (prime1 != null))
			exponent1 = privateExponent.mod(prime1.subtract(BigInteger.ONE));

		if ((key.exponent2 != null) && (key.exponent2.length > 0))
			exponent2 = new BigInteger(1, key.exponent2);
		else if ((privateExponent != null) && (prime2 != null))
			exponent2 = privateExponent.mod(prime2.subtract(BigInteger.ONE));

		// qInv = q^-1 mod p matches the m2 + q*h recombination; modInverse throws
		// ArithmeticException if no inverse exists.
		if ((key.crtCoefficient != null) && (key.crtCoefficient.length > 0))
			crtCoefficient = new BigInteger(1, key.crtCoefficient);
		else if ((prime1 != null) && (prime2 != null))
			crtCoefficient = prime2.modInverse(prime1);
	}

	/**
	 * Builds 00 01 || FF padding || 00 || prefix || hash and applies the private key.
	 */
	private byte[] signPkcs1(byte[] rgbHash, byte[] oid) throws CryptException
	{
		if (rgbHash == null)
			throw new NullArgumentException("rgbHash");

		if (rgbHash.length != oid[oid.length - 1])
			throw new CryptException("Hash size invalid.");

		if (modulus == null)
			throw new CryptException("RSA parameters not set.");

		int emLen = (modulus.bitLength() + 7) / 8;
		// Room is needed for at least 8 FF bytes plus the three framing bytes.
		if (emLen < (oid.length + rgbHash.length + 11))
			throw new CryptException("RSA key too short to sign message.");

		byte[] em = new byte[emLen];
		em[1] = 1;
		if (oid != md5Sha1Prefix)
		{
			// index is where the prefix starts; FF fills 2..index-2 and index-1 stays zero. With
			// emLen 128, a 19-byte prefix and a 32-byte hash, index is 77, so FF covers 2..75 and
			// byte 76 is zero.
			int index = emLen - oid.length - rgbHash.length;
			for (int i = 2; i < (index - 1); i++)
				em[i] = (byte)0xFF;

			System.arraycopy(oid, 0, em, index, oid.length);
			System.arraycopy(rgbHash, 0, em, index + oid.length, rgbHash.length);
		}
		else
		{
			// With no written prefix, index = emLen - len - 3, FF covers 2..index+1, byte index+2
			// is zero, and the hash follows. For emLen 128 and 36 bytes: FF 2..90, zero at 91,
			// hash at 92..127.
			int index = emLen - rgbHash.length - 3;
			for (int i = 2; i < (index + 2); i++)
				em[i] = (byte)0xFF;

			System.arraycopy(rgbHash, 0, em, index + 3, rgbHash.length);
		}

		// Left-padding restores the fixed signature length after applyPrivateKey strips leading
		// zeros.
		return leftPad(applyPrivateKey(em), emLen);
	}

	/**
	 * Prepends zeros up to blockSize; arrays of that length or longer are returned unchanged, not
	 * truncated.
	 */
	private byte[] leftPad(byte[] value, int blockSize)
	{
		if (value.length < blockSize)
		{
			byte[] message = new byte[blockSize];
			System.arraycopy(value, 0, message, blockSize - value.length, value.length);
			value = message;
		}

		return value;
	}

	/**
	 * Encodes into bitLength - 1 bits, then applies the private key and pads to the modulus byte
	 * length; a negative saltSize means the salt is as long as the hash.
	 */
	private byte[] pssEncode(byte[] rgbHash, Object halg, String mgf1HashAlg, int saltSize, RandomGenerator2 rnd) throws CryptException
	{
		if ((mgf1HashAlg == null) || (mgf1HashAlg.length() == 0))
			throw new NullArgumentException("mgf1HashAlg");

		if (rgbHash == null)
			throw new NullArgumentException("rgbHash");

		if (modulus == null)
			throw new CryptException("RSA parameters not set.");

		byte[] numArray = pssEncodeCore(rgbHash, halg, mgf1HashAlg, modulus.bitLength() - 1, saltSize, rnd);
		return leftPad(applyPrivateKey(numArray), (modulus.bitLength() + 7) / 8);
	}

	/**
	 * Produces maskedDB || H || trailer byte, where DB is zeros || 0x01 || salt and H is taken
	 * over eight zero bytes, mHash and the salt.
	 */
	private byte[] pssEncodeCore(byte[] mHash, Object halg, String mgfHashName, int countBits, int sLen, RandomGenerator2 rnd) throws CryptException
	{
		DigestBase digest = toDigest(halg);
		int emLen = (countBits + 7) / 8;
		if (sLen < 0)
			sLen = CryptoHelper.getHashSize(digest) / 8;

		if (emLen < (mHash.length + sLen + 2))
			throw new CryptException("RSA key too short to sign message.");

		byte[] numArray2 = new byte[0];
		if (sLen > 0)
			numArray2 = CryptoHelper.randomBytesFrom(rnd, sLen);

		byte[] message = new byte[mHash.length];
		byte[] buffer2 = new byte[] {0,0,0,0,0,0,0,0};
		// The eight zeros and mHash go through processBlock, and transformBytes over the salt
		// yields numArray4, which serves as H.
		digest.processBlock(buffer2, 0, buffer2.length, message, 0);
		digest.processBlock(mHash, 0, mHash.length, message, 0);
		byte[] numArray4 = digest.transformBytes(numArray2, 0, numArray2.length);
		// count is the DB length, emLen - hLen - 1; the 0x01 sits at count - sLen - 1. Example:
		// emLen 128, hLen 32, sLen 32 gives count 95, 0x01 at 62 and salt at 63..94.
		int count = (emLen - mHash.length) - 1;
		Pkcs12Derivation pkcs2 = new Pkcs12Derivation();
		try
		{ pkcs2.setHashName(mgfHashName); }
		catch (Exception exception)
		{ }

		byte[] numArray5 = pkcs2.deriveKey(numArray4, count);
		byte[] buffer5 = new byte[count];
		buffer5[(count - sLen) - 1] = 1;
		System.arraycopy(numArray2, 0, buffer5, count - sLen, sLen);
		for (int i = 0; i < count; i++)
			buffer5[i] = (byte)(buffer5[i] ^ numArray5[i]);

		// clear the leftmost bits beyond the encoded message length
		int num4 = (modulus.bitLength() - 1) & 7;
		// num4 is (bits-1) mod 8. For a 2048-bit modulus it is 7, so the mask 255>>1 = 0x7F clears
		// the top bit. At 0, byte 0 has no spare bits and is left alone.
		if (num4 > 0)
			buffer5[0] = (byte)(buffer5[0] & (byte)((255 >> (8 - num4))));

		numArray5 = new byte[(numArray4.length + count) + 1];
		System.arraycopy(buffer5, 0, numArray5, 0, count);
		System.arraycopy(numArray4, 0, numArray5, count, numArray4.length);
		// -68 is 0xBC as a signed byte, the value pssVerifyCore expects in the last position.
		numArray5[numArray5.length - 1] = -68;
		return numArray5;
	}

	/**
	 * Hashes the input itself with halg before padding, unlike the String overloads, which take a
	 * finished hash.
	 */
	public byte[] sign(byte[] rgbHash, Object halg) throws CryptException
	{
		DigestBase digest = toDigest(halg);
		byte[] hash = digest.digest(rgbHash);
		return signPkcs1(hash, getDigestPrefix(digest));
	}

	/**
	 * rgbHash must already be the hash; a null name selects the SHA1 prefix.
	 */
	public byte[] sign(byte[] rgbHash, String halg) throws CryptException
	{
		return signPkcs1(rgbHash, getDigestPrefixByName(halg));
	}

	public byte[] sign(byte[] rgbHash, String halg, boolean pss, String mgf1HashAlg, int saltSize) throws CryptException
	{
		return pss 
			? pssEncode(rgbHash, halg, mgf1HashAlg, saltSize, new RngGenerator()) 
			: signPkcs1(rgbHash, getDigestPrefixByName(halg));
	}

	/**
	 * The signature must be exactly emLen bytes; the recovered block is left-padded and decoded
	 * with bitLength - 1 bits.
	 */
	private boolean pssVerify(byte[] rgbHash, Object halg, String mgf1HashAlg, byte[] rgbSignature, int saltSize) throws CryptException
	{
		if (rgbHash == null)
			throw new NullArgumentException("rgbHash");

		if (rgbSignature == null)
			throw new NullArgumentException("rgbSignature");

		if ((mgf1HashAlg == null) || (mgf1HashAlg.length() == 0))
			throw new NullArgumentException("mgf1HashAlg");

		if (modulus == null)
			throw new CryptException("RSA parameters not set.");

		int emLen = (modulus.bitLength() + 7) / 8;
		if (rgbSignature.length != emLen)
			throw new CryptException("Invalid signature.");

		return pssVerifyCore(rgbHash, leftPad(applyPublicKey(rgbSignature), emLen), halg, mgf1HashAlg, modulus.bitLength() - 1, saltSize);
	}

	/**
	 * Malformed encodings return false rather than throw; a negative sLen becomes the hash length.
	 */
	private boolean pssVerifyCore(byte[] mHash, byte[] emNOR, Object halg, String mgfHashName, int countBits, int sLen) throws CryptException
	{
		DigestBase digest = toDigest(halg);
		int length = mHash.length;
		int emLen = (countBits + 7) / 8;
		if (sLen < 0)
			sLen = CryptoHelper.getHashSize(digest) / 8;

		if (emLen < (mHash.length + sLen + 2))
			return false;

		if (emNOR[emNOR.length - 1] != (byte)0xbc)
			return false;

		// Bits of byte 0 above the encoded length must be zero: with num1 7 only the top bit is
		// tested, and with num1 0 the whole byte must be zero.
		int num1 = (modulus.bitLength() - 1) & 7;
		if ((emNOR[0] & (255 << num1)) != 0)
			return false;

		// numArray is the masked DB (emLen - hLen - 1 bytes), and buffer2 is the H that follows
		// it.
		byte[] numArray = new byte[emLen - length - 1];
		byte[] buffer2 = new byte[length];
		System.arraycopy(emNOR, 0, numArray, 0, numArray.length);
		System.arraycopy(emNOR, numArray.length, buffer2, 0, length);
		Pkcs12Derivation pkcs2 = new Pkcs12Derivation();
		try
		{ pkcs2.setHashName(mgfHashName); }
		catch (Exception exception)
		{ }

		byte[] buffer3 = pkcs2.deriveKey(buffer2, numArray.length);
		byte[] buffer4 = new byte[numArray.length];
		for (int i = 0; i < numArray.length; i++)
			buffer4[i] = (byte)(numArray[i] ^ buffer3[i]);

		if (num1 > 0)
			buffer4[0] = (byte)(buffer4[0] & (byte)((255 >> (8 - num1))));

		// Skips leading zeros of DB, stopping at the last byte; the byte reached must be 0x01.
		int index = 0;
		while ((buffer4[index] == 0) && (index < (buffer4.length - 1)))
			index++;

		int startIndex = index + 1;
		if (buffer4[index] != 1)
			return false;

		// For a positive sLen, exactly sLen bytes must follow the 0x01; with sLen 0 this length
		// test is skipped.
		if ((sLen > 0) && ((buffer4.length - startIndex) != sLen))
			return false;

		byte[] buffer5 = new byte[sLen];
		System.arraycopy(buffer4, buffer4.length - sLen, buffer5, 0, sLen);
		byte[] buffer6 = new byte[] { 0,0,0,0,0,0,0,0 };
		byte[] buffer7 = new byte[length];
		// Recomputes H from eight zeros, mHash and the salt taken from the end of DB, and compares
		// it byte by byte with the H in the signature.
		digest.reset();
		digest.processBlock(buffer6, 0, buffer6.length, buffer7, 0);
		digest.processBlock(mHash, 0, mHash.length, buffer7, 0);
		byte[] buffer8 = digest.transformBytes(buffer5, 0, buffer5.length);
		for (int j = 0; j < buffer2.length; j++)
			if (buffer2[j] != buffer8[j])
				return false;

		return true;
	}

	/**
	 * Recovers the block with the public key and compares it with the expected v1.5 layout,
	 * returning false on any mismatch and throwing only on bad arguments.
	 */
	private boolean verifyPkcs1(byte[] rgbHash, byte[] oid, byte[] rgbSignature) throws CryptException
	{
		if (rgbHash == null)
			throw new NullArgumentException("rgbHash");

		if (rgbSignature == null)
			throw new NullArgumentException("rgbSignature");

		if (rgbHash.length != oid[oid.length - 1])
			throw new CryptException("Invalid hash size.");

		if (modulus == null)
			throw new CryptException("RSA parameters not set.");

		int emLen = (modulus.bitLength() + 7) / 8;
		if (emLen < (oid.length + rgbHash.length + 11))
			throw new CryptException("RSA key too short to decrypt message.");

		byte[] num3 = leftPad(applyPublicKey(rgbSignature), emLen);
		if ((num3[0] != 0) || (num3[1] != 1))
			return false;

		// index is the separator position. With emLen 128, a 19-byte prefix and a 32-byte hash it
		// is 76, so bytes 2..75 must be FF and byte 76 zero.
		int index = emLen - oid.length - rgbHash.length - 1;
		for (int i = 2; i < index; i++)
			if (num3[i] != (byte)0xFF)
				return false;

		// For md5Sha1Prefix, bytes index and index+1 are passed over unchecked, and the hash is
		// read from index+2, where signPkcs1 wrote it.
		if (oid != md5Sha1Prefix)
		{
			if (num3[index] != 0)
				return false;
		}

		index++;
		for (int k = 0; k < oid.length; k++, index++)
			// the algorithm's DigestInfo prefix; MD5SHA1 has none, its one byte is the hash length
			if (oid != md5Sha1Prefix && num3[index] != oid[k])
				return false;

		// The hash must fill the block exactly up to its last byte.
		for (int j = 0; j < rgbHash.length; j++)
		{
			if (num3[index] != rgbHash[j])
				return false;

			index++;
		}

		return true;
	}

	/**
	 * Hashes the input with halg first, like the Object sign overload.
	 */
	public boolean verify(byte[] rgbHash, Object halg, byte[] rgbSignature) throws CryptException
	{
		DigestBase digest = toDigest(halg);
		byte[] hash = digest.digest(rgbHash);
		return verifyPkcs1(hash, getDigestPrefix(digest), rgbSignature);
	}

	/**
	 * PKCS#1 v1.5 only; halg is also passed as the mgf name, which that path does not use.
	 */
	public boolean verify(byte[] rgbHash, String halg, byte[] rgbSignature) throws CryptException
	{
		return verify(rgbHash, halg, rgbSignature, false, halg, 0);
	}

	public boolean verify(byte[] rgbHash, String halg, byte[] rgbSignature, boolean pss, String mgf1HashAlg, int saltSize) throws CryptException
	{
		return pss 
			? pssVerify(rgbHash, halg, mgf1HashAlg, rgbSignature, saltSize) 
			: verifyPkcs1(rgbHash, getDigestPrefixByName(halg), rgbSignature);
	}

	/**
	* Clears all key material.
	*/
	
	public void reset()
	{
		// keySize is not reset, so later generation reuses the last size.
		modulus = null;
		publicExponent = null;
		privateExponent = null;
		prime1 = null;
		prime2 = null;
		crtCoefficient = null;
		exponent1 = null;
		exponent2 = null;
	}

	/**
	 * With e = 65537, prime1 comes from CryptoHelper.generatePrime in a fixed range, and prime2 is
	 * redrawn until the product has exactly keySize bits; after each draw the larger prime is kept
	 * as prime1.
	 */
	private void generateKeyPair() throws CryptException
	{
		publicExponent = new BigInteger("65537");
		Random random = new SecureRandom();
		BigInteger two = BigInteger.valueOf(2);
		// For keySize 1024 the range is 182·2^504 up to 2^512 - 1.
		prime1 = CryptoHelper.generatePrime(
			BigInteger.valueOf(182).shiftLeft(keySize / 2 - 8), 
				two.pow(keySize / 2).subtract(BigInteger.ONE), 
					BigInteger.ZERO, BigInteger.ONE, random);

		do
		{
			prime2 = new BigInteger(keySize / 2, 100, random);
			if (prime1.compareTo(prime2) < 0)
			{
				BigInteger temp = prime1;
				prime1 = prime2;
				prime2 = temp;
			}

			modulus = prime1.multiply(prime2);
		} 
		
		while (modulus.bitLength() != keySize);

		BigInteger p1 = prime1.subtract(BigInteger.ONE);
		BigInteger p2 = prime2.subtract(BigInteger.ONE);

		BigInteger p = p1.multiply(p2);

		// d = e^-1 mod (p-1)(q-1), and modInverse throws ArithmeticException if e shares a factor
		// with it. The CRT exponents equal d reduced mod p-1 and q-1, since e·d ≡ 1 holds modulo
		// each factor.
		privateExponent = publicExponent.modInverse(p);
		exponent1 = publicExponent.modInverse(p1);
		exponent2 = publicExponent.modInverse(p2);
		crtCoefficient = prime2.modInverse(prime1);
	}

	/**
	 * Draws two probable primes of keySize/2 bits with certainty 100 and orders them so prime1 is
	 * the larger. For keySize 1024, the loop ends only when the modulus has 1024 bits and d has
	 * 1017 to 1024 bits.
	 */
	private void generateKeyPairLoop() throws CryptException
	{
		publicExponent = new BigInteger("65537");
		Random rand = new SecureRandom();
		BigInteger a, b;
		while (true)
		{
			a = new BigInteger(keySize / 2, 100, rand);
			b = new BigInteger(keySize / 2, 100, rand);

			if (a.compareTo(b) < 0)
			{
				BigInteger temp = a;
				a = b;
				b = temp;
			}

			prime1 = a;
			prime2 = b;
			modulus = a.multiply(b);
			// A product of the wrong length discards both primes and draws a new pair.
			if (modulus.bitLength() != keySize) continue;

			a = prime1.subtract(BigInteger.ONE);
			b = prime2.subtract(BigInteger.ONE);
			BigInteger p = a.multiply(b);
			privateExponent = publicExponent.modInverse(p);
			exponent1 = publicExponent.modInverse(a);
			exponent2 = publicExponent.modInverse(b);

			crtCoefficient = prime2.modInverse(prime1);
			// retry until the private exponent fills the full key length
			if (((privateExponent.bitLength() + 7) / 8) == (keySize / 8)) break;
		}
	}
}
