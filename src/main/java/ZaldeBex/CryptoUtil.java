/*
 * Static OpenPGP helpers shared by the rest of the library. The class keeps a version string,
 * three algorithm preference lists and a FIPS flag in static fields, so a setter call changes what
 * every later caller sees. It maps numeric hash, symmetric, public-key and compression ids to
 * names and back, and builds hashes, ciphers and keys through CryptoHelper, throwing
 * DecodeException when FIPS mode forbids an id. The signature helpers shorten the digest to fit a
 * DSA key's q and pad r and s before CryptoHelper does the crypto work. The rest are text, path,
 * file, date and bit helpers used while reading and writing packets and armor.
 */
package ZaldeBex;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Date;

class CryptoUtil
{
	/**
	 * Read once from File.separatorChar when the class loads; appendDirectorySeparator adds it
	 * only when the path ends in neither slash form.
	 */
	private static char separatorChar = File.separatorChar;
	/**
	 * Anchored at both ends. It needs a name part of one or more characters with no parentheses or
	 * angle brackets, then optionally whitespace and a (comment) with no nested parentheses, then
	 * optionally whitespace and <x@y> with exactly one @. An empty string fails because the name
	 * part needs at least one character.
	 */
	private static final RegexWrapper userIdPattern = new RegexWrapper("^([^\\(\\)<>]{1,})(\\s+\\([^\\(\\)]+\\))?(\\s+<[^<>@]+@[^<>@]+>)?$");

	/**
	 * Filled lazily on first read, so a setVersionString call made before any getVersionString
	 * call is kept.
	 */
	private static ByteBuffer versionBuffer = new ByteBuffer();
	/**
	 * Symmetric-algorithm preference list, seeded from
	 * AlgorithmDefaults.defaultSymmetricAlgorithms on first read; the
	 * getPreferredSymmetricAlgorithms aliases read this same buffer.
	 */
	private static ByteBuffer randomPool8 = new ByteBuffer();
	/**
	 * Hash-algorithm preference list, seeded from AlgorithmDefaults.defaultHashAlgorithms on first
	 * read.
	 */
	private static ByteBuffer randomPool7 = new ByteBuffer();
	/**
	 * Compression-algorithm preference list, seeded from
	 * AlgorithmDefaults.defaultCompressionAlgorithms on first read.
	 */
	private static ByteBuffer randomPool4 = new ByteBuffer();
	/**
	 * Starts false and changes only through setFipsMode. When true, createHash,
	 * createSymmetricCipher and the ElGamal branch of generateKey reject ids outside their allowed
	 * sets.
	 */
	private static boolean fipsMode = false;

	/**
	 * trimBuffer keeps trimFactor * 2 units, which is 8 with this default. The field is public and
	 * mutable, so changing it alters every later trim.
	 */
	public static int trimFactor = 4;

	// CRC-24 lookup table
	public static int[] crc24Table = {0, 8801531, 9098509, 825846, 9692897, 1419802, 1651692, 10452759, 10584377, 2608578,
			2839604, 11344079, 3303384, 11807523, 12104405, 4128302, 12930697, 4391538, 5217156, 13227903, 5679208,
			13690003, 14450021, 5910942, 6606768, 14844747, 15604413, 6837830, 16197969, 7431594, 8256604, 16494759,
			840169, 9084178, 8783076, 18463, 10434312, 1670131, 1434117, 9678590, 11358416, 2825259, 2590173, 10602790,
			4109873, 12122826, 11821884, 3289031, 13213536, 5231515, 4409965, 12912278, 5929345, 14431610, 13675660,
			5693559, 6823513, 15618722, 14863188, 6588335, 16513208, 8238147, 7417269, 16212302, 1680338, 10481449,
			9664223, 1391140, 9061683, 788936, 36926, 8838341, 12067563, 4091408, 3340262, 11844381, 2868234, 11372785,
			10555655, 2579964, 14478683, 5939616, 5650518, 13661357, 5180346, 13190977, 12967607, 4428364, 8219746,
			16457881, 16234863, 7468436, 15633027, 6866552, 6578062, 14816117, 1405499, 9649856, 10463030, 1698765,
			8819930, 55329, 803287, 9047340, 11858690, 3325945, 4072975, 12086004, 2561507, 10574104, 11387118, 2853909,
			13647026, 5664841, 5958079, 14460228, 4446803, 12949160, 13176670, 5194661, 7454091, 16249200, 16476294,
			8201341, 14834538, 6559633, 6852199, 15647388, 3360676, 11864927, 12161705, 4185682, 10527045, 2551230,
			2782280, 11286707, 9619101, 1346150, 1577872, 10379115, 73852, 8875143, 9172337, 899466, 16124205, 7357910,
			8182816, 16421083, 6680524, 14918455, 15678145, 6911546, 5736468, 13747439, 14507289, 5968354, 12873461,
			4334094, 5159928, 13170435, 4167245, 12180150, 11879232, 3346363, 11301036, 2767959, 2532769, 10545498,
			10360692, 1596303, 1360505, 9604738, 913813, 9157998, 8856728, 92259, 16439492, 8164415, 7343561, 16138546,
			6897189, 15692510, 14936872, 6662099, 5986813, 14488838, 13733104, 5750795, 13156124, 5174247, 4352529,
			12855018, 2810998, 11315341, 10498427, 2522496, 12124823, 4148844, 3397530, 11901793, 9135439, 862644,
			110658, 8912057, 1606574, 10407765, 9590435, 1317464, 15706879, 6940164, 6651890, 14889737, 8145950,
			16384229, 16161043, 7394792, 5123014, 13133629, 12910283, 4370992, 14535975, 5997020, 5707818, 13718737,
			2504095, 10516836, 11329682, 2796649, 11916158, 3383173, 4130419, 12143240, 8893606, 129117, 876971,
			9121104, 1331783, 9576124, 10389322, 1625009, 14908182, 6633453, 6925851, 15721184, 7380471, 16175372,
			16402682, 8127489, 4389423, 12891860, 13119266, 5137369, 13704398, 5722165, 6015427, 14517560};
	/**
	 * The same array object as crc24Table, not a copy, so a write through either name shows
	 * through both.
	 */
	public static int[] crcTable = crc24Table;
	
	public static String getVersionString()
	{
		// The built-in default is stored only when d() reports 0 or less, before a() is read.
		if(versionBuffer.d() <= 0)
			versionBuffer.b("IPWorks! OpenPGP v9.0");

		return versionBuffer.a();
	}

	public static void setVersionString(String param)
	{
		versionBuffer.b(param);
	}

	public static byte[] getRandomPool8()
	{
		// Lazy seeding: the defaults go in only on a read that finds d() at 0 or less, so a list
		// set earlier through appendRandomPool8 is left as it is.
		if(randomPool8.d() <= 0)
			randomPool8.b(AlgorithmDefaults.defaultSymmetricAlgorithms, 8);

		return randomPool8.b();
	}
	
	public static int getRandomPool8Length()
	{
		// Called only for its side effect, so d() below never reads an unseeded buffer.
		getRandomPool8();
		return randomPool8.d();
	}

	public static void appendRandomPool8(byte[] buffer, int length)
	{
		randomPool8.b(buffer, length);
	}
	
	public static byte[] getRandomPool7()
	{
		// Same lazy seeding as getRandomPool8, using the default hash list.
		if(randomPool7.d() <= 0)
			randomPool7.b(AlgorithmDefaults.defaultHashAlgorithms, 7);

		return randomPool7.b();
	}
	
	public static int getRandomPool7Length()
	{
		// Forces the seeding first, as in getRandomPool8Length.
		getRandomPool7();
		return randomPool7.d();
	}

	public static void appendRandomPool7(byte[] buffer, int length)
	{
		randomPool7.b(buffer, length);
	}
	
	public static byte[] getRandomPool4()
	{
		// Same lazy seeding as getRandomPool8, using the default compression list.
		if(randomPool4.d() <= 0)
			randomPool4.b(AlgorithmDefaults.defaultCompressionAlgorithms, 4);

		return randomPool4.b();
	}
	
	public static int getRandomPool4Length()
	{
		// Forces the seeding first, as in getRandomPool8Length.
		getRandomPool4();
		return randomPool4.d();
	}

	public static void appendRandomPool4(byte[] buffer, int length)
	{
		randomPool4.b(buffer, length);
	}

	// The preference lists above under the names their callers use.
	public static byte[] getPreferredSymmetricAlgorithms() { return getRandomPool8(); }
	/**
	 * Each set alias goes to an append method, which calls b(buffer, length) on the shared static
	 * pool.
	 */
	public static void setPreferredSymmetricAlgorithms(byte[] buffer, int length) { appendRandomPool8(buffer, length); }
	public static byte[] defaultSymmetricAlgorithms() { return getRandomPool8(); }
	public static int defaultSymmetricAlgorithmsLength() { return getRandomPool8Length(); }
	public static byte[] getPreferredHashAlgorithms() { return getRandomPool7(); }
	public static void setPreferredHashAlgorithms(byte[] buffer, int length) { appendRandomPool7(buffer, length); }
	public static byte[] defaultHashAlgorithms() { return getRandomPool7(); }
	public static int defaultHashAlgorithmsLength() { return getRandomPool7Length(); }
	public static byte[] getPreferredCompressionAlgorithms() { return getRandomPool4(); }
	public static void setPreferredCompressionAlgorithms(byte[] buffer, int length) { appendRandomPool4(buffer, length); }
	public static byte[] defaultCompressionAlgorithms() { return getRandomPool4(); }
	public static int defaultCompressionAlgorithmsLength() { return getRandomPool4Length(); }
	/**
	 * The same membership test as the byte[] overload of selectHashAlgorithm: only the first
	 * arrayLength entries are checked.
	 */
	public static boolean isAlgorithmSupported(byte[] array, int arrayLength, byte value) { return containsByte(array, arrayLength, value); }
	/**
	 * count is the number of random bytes asked of CryptoHelper.randomBytes; the value of count
	 * itself is never written.
	 */
	public static void appendIntBytes(ByteBuffer output, int count) { appendRandomBytes(output, count); }
	public static byte[] bigIntegerToBytes(BigInteger number) { return toUnsignedBytes(number); }
	public static void appendEncodedBytes(byte[] hex, int length, ByteBuffer target) { appendEncodedLong(hex, length, target); }

	/**
	 * Only tests membership through containsByte; this overload chooses nothing.
	 */
	public static boolean selectHashAlgorithm(byte[] array, int arrayLength, byte value) { return containsByte(array, arrayLength, value); }
	/** Whether a leading byte is text (bit 7 clear, as armor starts) rather than a binary packet header. */
	public static boolean isAlphanumeric(byte value) { return (value & 0x80) == 0; }

	public static boolean isFipsMode()
	{
		return fipsMode;
	}

	public static void setFipsMode(boolean value)
	{
		// Checked only when hashes, ciphers or keys are created, so objects already returned are
		// not checked again after a change.
		fipsMode = value;
	}

	public static void trimBuffer(ByteBuffer buffer)
	{
		// With the default trimFactor of 4, keepSize is 8. A buffer whose d() is 20 gets g(12);
		// one whose d() is 8 or less is left alone.
		int keepSize = trimFactor * 2;
		if (buffer.d() > keepSize)
			buffer.g(buffer.d() - keepSize);
	}

	public static int daysToSeconds(int value)
	{
		// Plain int arithmetic: results fit only up to 24855 days (2,147,472,000 seconds); 24856
		// days or more wraps negative.
		return value * 24 * 60 * 60;
	}

	public static int secondsToDays(int value)
	{
		// Rounds up to whole days: 86400 gives 1, 86401 gives 1 + 1 = 2, and 0 gives 0.
		return (value / (24 * 60 * 60)) + (value % (24 * 60 * 60) != 0 ? 1 : 0);
	}

	public static void updateHash(DigestBase hashAlgorithm, byte[] data, int length)
		throws CryptException
	{
		// Passes start 0, so length becomes the exclusive end of the range.
		updateHashRange(hashAlgorithm, data, 0, length);
	}

	public static void updateHashRange(DigestBase hashAlgorithm, byte[] data, int start, int end)
		throws CryptException
	{
		// A null hash, null data or an empty range (end <= start) does nothing and raises no
		// error.
		if (hashAlgorithm != null && data != null && end > start)
		{
			// The range goes in as offset start and count end - start, with a new array of that
			// size at offset 0 as the last buffer argument.
			hashAlgorithm.a(data, start, end - start, new byte[end - start], 0);
		}
	}

	public static void hashInput(DigestBase hash, byte[] data, int length)
		throws CryptException
	{
		// A null hash is a no-op, but null data is not: it is swapped for
		// ConfigurableBase.emptyBytes with length 0, so b is still called.
		if (hash == null)
			return;

		if(data == null) {
			data = ConfigurableBase.emptyBytes;
			length = 0;
		}

		hash.b(data, 0, length);
	}

	public static void appendDigest(DigestBase hash, ByteBuffer output)
	{
		// The whole array from CryptoHelper.getHashValue is passed to output.a.
		byte[] hashValue = CryptoHelper.getHashValue(hash);
		output.a(hashValue);
	}

	public static DigestBase createHash(int algorithm)
	{
		// Under FIPS mode only ids 2, 8, 9, 10 and 11 pass, which getHashAlgorithmName names SHA1,
		// SHA256, SHA384, SHA512 and SHA224. MD5 (1) and RIPEMD160 (3) are refused.
		if (CryptoUtil.fipsMode &&
				algorithm != 2 &&
				algorithm != 8 &&
				algorithm != 9 &&
				algorithm != 10 &&
				algorithm != 11)
		{
			ByteBuffer exceptionMessage = new ByteBuffer();
			exceptionMessage.b(getHashAlgorithmName(algorithm));
			exceptionMessage.a(" is not a FIPS compliant algorithm.");

			// DecodeException is thrown without a throws clause, so it is unchecked. For id 1 the
			// message reads "MD5 is not a FIPS compliant algorithm."
			throw new DecodeException(126, exceptionMessage.a());
		}

		try
		{
			// The id becomes a name through getHashAlgorithmName and CryptoHelper builds the hash
			// by that name. An unknown id gives the unsupported marker name, and any
			// CryptException is wrapped in a DecodeException.
			return CryptoHelper.createHashAlgorithm(getHashAlgorithmName(algorithm));
		}
		catch(CryptException e)
		{
			throw new DecodeException(e);
		}
	}

	public static DigestBase cloneHash(DigestBase hash)
	{
		try
		{
			// Dispatches on the concrete type and clones it, so the copy carries the running state
			// of the hash it came from.
			if (hash instanceof Md5Digest)
				return (DigestBase)((Md5Digest)hash).clone();
			else if (hash instanceof Sha1Digest)
				return (DigestBase)((Sha1Digest)hash).clone();
			else if (hash instanceof Sha256Digest)
				return (DigestBase)((Sha256Digest)hash).clone();
			else if (hash instanceof Sha2Hash)
				return (DigestBase)((Sha2Hash)hash).clone();
			else if (hash instanceof Ripemd160Digest)
				return (DigestBase)((Ripemd160Digest)hash).clone();
			else
				throw new DecodeException(126, "Cannot create hash algorithm.");
		}
		catch (Exception ex)
		{
			// Every failure is caught here and wrapped, including the "Cannot create hash
			// algorithm." throw inside the try, so an unlisted hash type comes out as a
			// DecodeException wrapping another.
			throw new DecodeException(ex);
		}
	}

	public static boolean verifySignature(Object key, byte[] r, int rLen, byte[] s, int sLen, byte[] hashValue, int hashLen, String hashAlgorithm)
	{
		// Keys that are neither ElGamal nor DSA have this buffer from the two a calls handed on as
		// it stands.
		ByteBuffer signatureData = new ByteBuffer();
		signatureData.a(r, rLen);
		signatureData.a(s, sLen);

		if(key instanceof ElGamalKeyData)
		{
			// ElGamal keys are refused outright for verification.
			throw new DecodeException(134, "Could not create asymmetric algorithm: \"ElGamal\" signature not supported.");
		}
		else if(key instanceof DsaKeyData)
		{
			DsaKeyData dsaKeyData = (DsaKeyData)key;

			// The digest must be at least as long as q. For example, a 32-byte q with a 20-byte
			// SHA1 hash throws and asks for a 256 bit or larger hash.
			if (dsaKeyData.q.length > hashLen)
				throw new DecodeException(120, "Incorrect hash size for DSA.  Requires a " + (dsaKeyData.q.length * 8) + " bit or larger hash.");
			
			if (dsaKeyData.q.length < hashLen)
			{
				// A longer digest keeps only its leftmost q.length bytes. A 20-byte q with a
				// 32-byte SHA256 hash sets hashLen to 20 and uses the first 20 hash bytes.
				hashLen = dsaKeyData.q.length;
				hashValue = StringCodec.copyRange(hashValue, 0, hashLen);
			}

			// c() is called before the DSA form is rebuilt, so only the padded r and s built next
			// reach CryptoHelper.
			signatureData.c();

			// Zero chars are added until d() plus rLen reaches hashLen. With hashLen 20 and rLen
			// 19, one zero goes in before r.
			while(signatureData.d() + rLen < hashLen)
				signatureData.a((char)0);

			signatureData.a(r, rLen);

			// The same padding for s, measured against hashLen * 2, so s ends at twice the
			// truncated hash length.
			while(signatureData.d() + sLen < hashLen * 2)
				signatureData.a((char)0);

			signatureData.a(s, sLen);
		}

		// CryptoHelper does the actual check with the shortened hash and the named hash algorithm.
		return CryptoHelper.verifySignature(key, signatureData.b(), hashValue, hashAlgorithm);
	}

	public static void appendSignature(Object key, byte[] digestValue, int digestLen, String hashAlgorithm, ByteBuffer signed)
		throws CryptException
	{
		byte[] hashValue = digestValue;

		if (key instanceof ElGamalKeyData)
		{
			// As in verifySignature, ElGamal keys cannot sign.
			throw new DecodeException(134, "Could not create asymmetric algorithm: \"ElGamal\" signature not supported.");
		}
		else if(key instanceof DsaKeyData)
		{
			DsaKeyData dsaKeyData = (DsaKeyData)key;

			// The same q-length rule as verifySignature; the message gives q.length * 8 bits, such
			// as 256 for a 32-byte q.
			if (dsaKeyData.q.length > digestLen)
			{
				ByteBuffer exceptionMessage = new ByteBuffer();
				exceptionMessage.b("Incorrect hash size for DSA.  Requires a ");
				exceptionMessage.a(dsaKeyData.q.length * 8);
				exceptionMessage.a(" bit or larger hash.");
				throw new DecodeException(120, exceptionMessage.a());
			}
			if (dsaKeyData.q.length < digestLen)
			{
				// Only the leftmost q.length bytes of the digest are signed.
				hashValue = StringCodec.copyRange(digestValue, 0, dsaKeyData.q.length);
				digestLen = dsaKeyData.q.length;
			}
		}

		// The shortened hash goes to CryptoHelper.signData, and the returned bytes are passed to
		// signed.a.
		signed.a(CryptoHelper.signData(key, hashValue, hashAlgorithm));
	}

	public static byte selectHashAlgorithm(String keyAlgorithm, int strength, byte candidate)
	{
		// For DSA keys, pick a hash whose digest is at least as large as the requested strength
		byte algorithm = 1;
		try
		{
			// An unknown key algorithm name is ignored here, so algorithm stays 1 and the
			// candidate is returned unchanged.
			algorithm = parsePublicKeyAlgorithm(keyAlgorithm);
		}
		catch(DecodeException e)
		{

		}

		// Only DSA (17) changes the candidate. The checks run in ascending digest size: SHA1 160,
		// SHA224 224, SHA256 256, SHA384 384, SHA512 512, so the smallest large enough hash wins.
		// Strength 256 with candidate SHA1 gives 8 (SHA256). Above 512 nothing matches and the
		// candidate is kept. An unknown candidate id throws from getHashDigestBits, which is
		// outside the try.
		if (algorithm == 17 && getHashDigestBits(candidate) < strength)
		{
			// Need to use a secondary algorithm of matching or larger size.
			if (getHashDigestBits(2) >= strength)
				candidate = 2;
			else if (getHashDigestBits(11) >= strength)
				candidate = 11;
			else if (getHashDigestBits(8) >= strength)
				candidate = 8;
			else if (getHashDigestBits(9) >= strength)
				candidate = 9;
			else if (getHashDigestBits(10) >= strength)
				candidate = 10;
		}

		return candidate;
	}

	public static BlockCipher3 createSymmetricCipher(int algorithm)
	{
		// Under FIPS mode only 7, 8 and 9 (AES128, AES192, AES256) and 2 (TripleDES) are allowed.
		if(CryptoUtil.fipsMode &&
				algorithm != 7 &&
				algorithm != 8 &&
				algorithm != 9 &&
				algorithm != 2)
		{
			ByteBuffer exceptionMessage = new ByteBuffer();
			exceptionMessage.b(getSymmetricAlgorithmName(algorithm));
			exceptionMessage.a(" is not a FIPS compliant algorithm.");
			throw new DecodeException(125, exceptionMessage.a());
		}

		try
		{
			// The id is turned into a name for CryptoHelper and into a key size for initCipher. Id
			// 9 becomes "AES256" with 256 bits, and an unlisted id gets 0 bits.
			BlockCipher3 cipher = CryptoHelper.createSymmetricAlgorithm(getSymmetricAlgorithmName(algorithm));
			CryptoHelper.initCipher(cipher, getSymmetricKeyBits(algorithm));
			return cipher;
		}
		catch(CryptException e)
		{
			// CryptoHelper's checked CryptException comes out as an unchecked DecodeException.
			throw new DecodeException(e);
		}
	}

	public static void setCipherParameter(BlockCipher3 cipher, int rounds)
	{
		CryptoHelper.setCipherRounds(cipher, rounds);
	}

	public static void setCipherOption(BlockCipher3 cipher, int blockSize)
	{
		CryptoHelper.setCipherBlockSize(cipher, blockSize);
	}

	public static void setCipherKey(BlockCipher3 cipher, byte[] key, int length)
		throws CryptException
	{
		CryptoHelper.setCipherKey(cipher, key);
	}

	public static void setCipherIv(BlockCipher3 cipher, byte[] iv, int length)
		throws CryptException
	{
		CryptoHelper.setCipherIv(cipher, iv);
	}

	public static int getCipherBlockSize(BlockCipher3 cipher)
		throws CryptException
	{
		return CryptoHelper.getCipherBlockSize(cipher);
	}

	public static Object generateKey(int algorithm, int keyBits)
		throws CryptException
	{
		// Ids 1, 2 and 3 (RSA, encrypt-only, sign-only) all produce the same kind of RSA key; only
		// keyBits varies.
		if (algorithm == 1 || algorithm == 2 || algorithm == 3)
		{
			AbstractAsymmetricCipher rsa = (AbstractAsymmetricCipher)CryptoHelper.createAsymmetricAlgorithm("RSA");
			rsa.setKeySize(keyBits);
			return rsa.createEngine(true);
		}
		else if (algorithm == 17)
		{
			TransformFactory dsa = (TransformFactory)CryptoHelper.createAsymmetricAlgorithm("DSA");
			dsa.setKeySize(keyBits);
			// DSA goes through TransformFactory.createTransform, while RSA and ElGamal use
			// createEngine.
			return dsa.createTransform(true);
		}
		else if (algorithm == 16)
		{
			// ElGamal is the only branch this method refuses in FIPS mode; RSA and DSA generation
			// are not checked against the flag.
			if (CryptoUtil.fipsMode)
				throw new DecodeException(109, "ElGamal is not a FIPS compliant algorithm.");

			ElGamalKeyGenerator elgamal = (ElGamalKeyGenerator)CryptoHelper.createAsymmetricAlgorithm("ElGamal");
			elgamal.setKeySize(keyBits);
			return elgamal.createEngine(true);
		}
		else
		{
			ByteBuffer exceptionMessage = new ByteBuffer();
			exceptionMessage.b("Unsupported public key algorithm: ");
			exceptionMessage.a(algorithm);
			exceptionMessage.a(".");
			// Unlisted ids throw with the number in the message, such as "Unsupported public key
			// algorithm: 18."
			throw new DecodeException(109, exceptionMessage.a());
		}
	}

	public static byte[] toUnsignedBytes(BigInteger number)
	{
		return CryptoHelper.toUnsignedBytes(number);
	}

	public static void appendRandomBytes(ByteBuffer output, int count)
	{
		output.a(CryptoHelper.randomBytes(count));
	}

	public static long currentTime()
	{
		// The current time in milliseconds, read from a DateUtil through its Date.
		return toMillis(DateUtil.create());
	}

	public static void appendChecksum(byte[] data, int length, ByteBuffer output)
	{
		// A 16-bit sum of the unsigned byte values over the first length bytes. Null data gives a
		// sum of 0.
		int b = 0;
		int s = 0;

		while(data != null && b < length)
		{
			s = (s + (data[b] & 0xFF)) % 65536;
			b++;
		}

		// Written high byte first. The bytes 0xFF and 0x02 sum to 257 and write 0x01 then 0x01.
		output.a((byte)((s & 0xFF00) >> 8));
		output.a((byte)(s & 0x00FF));
	}

	public static boolean isValidUserId(String userId)
	{
		// Defers to the anchored userIdPattern, so extra text before or after the accepted parts
		// fails.
		return userIdPattern.matches(userId);
	}

	private static DateUtil toDateWrapper(long millis)
	{
		return new DateUtil(new Date(millis));
	}

	private static long toMillis(DateUtil wrapper)
	{
		return wrapper.getTime().getTime();
	}

	// ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ Generic Library Functions ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ 

	public static int arrayLength(byte[] array)
	{
		// A null array counts as length 0.
		return array == null ? 0 : array.length;
	}

	public static boolean isArmorText(byte header)
	{
		// True when the high bit of the byte is clear, as in ASCII armor; a packet header has it set
		return (header & 128) == 0;
	}

	public static int getPacketTag(byte header)
	{
		// Bit 6 picks the header layout. 0xC2 has bit 6 set, giving 0xC2 & 63 = 2 (Signature
		// Packet). 0x99 has bit 6 clear, giving (0x99 & 60) >> 2 = 6 (Public-Key Packet).
		if (testBit(header, 6))
		{
			//New format
			return (int)(header & 63);
		}
		else
		{
			//Old Format
			return (int)((header & 60) >> 2);
		}
	}

	public static boolean isEmptyOrDirectory(String path, String errorMessage, String resolvedPath)
	{
		// The last two arguments are not used.
		if (isNullOrEmpty(path))
			return true;

		// True both for null or empty paths and for existing directories; a missing path or a
		// regular file gives false.
		return isDirectory3(path);
	}

	public static void appendPath(String path1, String path2, ByteBuffer output)
	{
		// Three outcomes. An empty path1 gives path2. An existing directory path1 gives path2 if
		// it is absolute, otherwise path1 joined with path2. Any other path1 is used alone and
		// path2 is dropped.
		if (isNullOrEmpty(path1))
			output.b(path2);
		else if (isDirectory3(path1))
		{
			if (isAbsolutePath(path2))
				output.b(path2);
			else
				appendPathComponent(path1, path2, output);
		}
		else
			output.b(path1);
	}

	public static boolean isAbsolutePath(String path)
	{
		boolean isAbsolute = false;
		ByteBuffer check = new ByteBuffer();
		check.b(path);

		if (check.d() != 0)
		{
			// A path counts as absolute when f matches a backslash or a slash, or when b(':')
			// returns 1. An empty path is never absolute.
			if (check.f("\\") || check.f("/"))
			{
				isAbsolute = true;
			}
			else if(check.b(':') == 1)
			{
				isAbsolute = true;
			}
		}

		return isAbsolute;
	}

	public static boolean isDirectory3(String path)
	{
		File checkFile = new File(path);
		// java.io.File.isDirectory returns false for a path that does not exist, as well as for
		// regular files.
		return checkFile.isDirectory();
	}

	public static boolean fileExists(String path)
	{
		File checkFile = new File(path);
		return checkFile.exists();
	}

	public static void appendDirectorySeparator(String path, ByteBuffer output)
	{
		output.b(path);

		// A separator is added only to a non-empty result that ends with neither slash form, so
		// "dir/" stays as it is and "dir" becomes "dir" plus File.separatorChar.
		if (output.d() != 0 && !output.e("\\") && !output.e("/"))
			output.a(separatorChar);
	}

	public static void appendPathComponent(String path, String component, ByteBuffer output)
	{
		// c() is called on output before anything is written, then comes path with its separator
		// if needed, then component.
		output.c();

		appendDirectorySeparator(path, output);

		output.a(component);
	}

	public static void readFileInto(String fileLocation, ByteBuffer output)
		throws DecodeException
	{
		FileInputStream in = null;

		try
		{
			// Data is read in 4096-byte blocks. The loop stops when read returns -1 at end of
			// file, and each block passes only count bytes on.
			byte[] buffer = new byte[4096]; // read 4K blocks
			int count;
			in = new FileInputStream(fileLocation);
			while((count = in.read(buffer)) > 0)
			{
				output.a(buffer, count);
			}
		}
		catch(IOException e)
		{
			// Any IOException, including a missing file, becomes DecodeException 115. Blocks read
			// before the failure have already gone to output.
			throw new DecodeException(115, "Read key file error: " + DecodeException.messageOf(e));
		}
		finally
		{
			if(in != null)
			{
				try
				{
					// Errors while closing are ignored, so a read that succeeded is not turned
					// into a failure by close.
					in.close();
				}
				catch(IOException e)
				{
				}
			}
		}
	}

	public static int safeLength(String value)
	{
		// Null or empty strings count as length 0.
		return isNullOrEmpty(value) ? 0 : value.length();
	}

	public static void trimNewlines(ByteBuffer data)
	{
		// Each pass calls g(1) or a(0, d() - 1) once and then tests both characters again, so the
		// loops go on until neither CR nor LF matches at that end.
		while (data.f("\r") || data.f("\n"))
			data.g(1);

		while (data.e("\r") || data.e("\n"))
			data.a(0, data.d() - 1);
	}

	public static void appendCrlfBytes(byte[] data, int length, ByteBuffer output)
	{
		int i = 0;

		while (i < length)
		{
			char ch = (char)data[i];
			// A bare LF gets a CR written before it, but an LF already after a CR does not. The
			// bytes a LF b CR LF c come out as a CR LF b CR LF c. Each byte is cast to char, and
			// data must hold at least length bytes.
			if (ch == '\n')
			{
				// Make sure '\n' is written as '\r\n'
				if (i == 0)
					output.a('\r');
				else if ((char)data[i - 1] != '\r')
					output.a('\r');
			}
			output.a(ch);
			i++;
		}
	}

	public static void appendLines(ByteBuffer lines, ByteBuffer output)
	{
		// trimAll is true and tail is null, so the whole buffer is handled in one call and a final
		// unterminated line is written with its trailing blanks removed.
		appendTrimmedLines(lines.b(), lines.d(), true, output, null);
	}

	public static void appendTrimmedLines(byte[] chunk, int len, boolean trimAll, ByteBuffer output, ByteBuffer tail)
	{
		byte[] data = chunk;
		int dataLen = len;
		
		// A leftover partial line from the previous call is put in front of this chunk, so a line
		// split across chunks is trimmed as a whole.
		if (tail != null && tail.d() > 0)
		{
			byte[] oldChunk = new byte[len];
			System.arraycopy(chunk, 0, oldChunk, 0, len);

			dataLen = len + tail.d();
			data = new byte[dataLen];

			System.arraycopy(tail.b(), 0, data, 0, tail.d());
			System.arraycopy(oldChunk, 0, data, tail.d(), oldChunk.length);
		}

		// Trailing spaces and tabs are removed from every line.
		int lineStart = 0;
		// possibleLineEnd is the index just past the last character of the current line that is
		// not a space or tab; everything from there to the line break is dropped.
		int possibleLineEnd = 0;
		int i = 0;

		while (i < dataLen)
		{
			char ch = (char)data[i];

			// CR and LF are each written on their own as line breaks. In "ab  " CR LF, the CR ends
			// the line "ab" and then the LF ends an empty line, so nothing but the LF is written
			// for it.
			if (ch == '\r' || ch == '\n')
			{
				// A line of only spaces and tabs never moves possibleLineEnd past lineStart, so
				// only its line-break character is written. Blanks inside a line stay because the
				// copy runs from lineStart.
				if (possibleLineEnd > lineStart)
				{
					// Write the line without its trailing whitespace
					byte[] lineBytes = new byte[possibleLineEnd - lineStart];
					System.arraycopy(data, lineStart, lineBytes, 0, lineBytes.length);
					output.a(lineBytes);
				}
				output.a(ch);
				lineStart = i + 1;
				possibleLineEnd = lineStart;
			}
			else if (ch == ' ' || ch == '\t')
			{
				// Trim this space
			}
			else
			{
				// Only a non-blank character extends the line, so trailing blanks are left outside
				// the copied range.
				possibleLineEnd = i + 1;
			}
			i++;
		}

		// Bytes after the last CR or LF form an unterminated line.
		if (lineStart < dataLen)
		{
			//Line did not end in newline, so buffer it up for the next one
			byte[] lineBytes = new byte[dataLen - lineStart];
			System.arraycopy(data, lineStart, lineBytes, 0, lineBytes.length);

			// With trimAll, the remainder is written now with its trailing spaces and tabs cut
			// from the end.
			if (trimAll)
			{
				int trimmedLength = lineBytes.length;
				while (trimmedLength > 0)
				{
					if (lineBytes[trimmedLength - 1] == ' ' || lineBytes[trimmedLength - 1] == '\t')
						trimmedLength--;
					else
						break;
				}
				output.a(lineBytes, trimmedLength);
			}
			else
			{
				// Without trimAll the remainder is kept in tail for the next call. If tail is also
				// null, the remainder is not written at all.
				if (tail != null)
				{
					tail.b(lineBytes);
				}
			}
		}
		else
		{
			// The chunk ended on a line break, so tail has nothing left to carry forward.
			if (tail != null)
			{
				// This new chunk ended on a newline, so clear the old "tail"
				tail.c();
			}
		}
	}

	public static boolean isNullOrEmpty(String value)
	{
		// Null and zero-length strings are treated alike.
		return value == null || value.length() <= 0;
	}

	public static String getArmorErrorMessage(int code)
	{
		String message;

		// Unlisted codes give an empty string. That includes 109, 115, 125, 126 and 134, which
		// this class throws itself.
		switch(code)
		{
			case 101:
				message = "Cannot decode ASCII Armor data.";
				break;
			case 102:
				message = "Unknown ASCII Armor data type.";
				break;
			case 103:
				message = "Checksum failed.";
				break;
			case 104:
				message = "Unknown ASCII Armor header.";
				break;
			case 105:
				message = "Cannot decode PGP Packet.";
				break;
			case 106:
				message = "Cannot encode PGP Packet.";
				break;
			case 107:
				message = "Unknown PGP Packet tag.";
				break;
			case 111:
				message = "Internal error.";
				break;
			case 112:
				message = "Feature not supported.";
				break;
			case 113:
				message = "Secret data was not encrypted.";
				break;
			case 114:
				message = "Cannot find the key.";
				break;
			case 120:
				message = "Cannot create signature.";
				break;
			case 121:
				message = "Invalid UserId.";
				break;
			case 122:
				message = "Invalid passphrase.";
				break;
			case 123:
				message = "Data encryption failed.";
				break;
			case 128:
				message = "Invalid key usage.";
				break;
			case 129:
				message = "Component is busy.";
				break;
			case 130:
				message = "Cannot decrypt data.";
				break;
			case 131:
				message = "Data is not compressed.";
				break;
			case 141:
				message = "No input data.";
				break;
			default:
				message = "";
		}

		return message;
	}

	public static void appendBigEndian(ByteBuffer data, long value, int length)
	{
		// Exactly length bytes are allocated and StringCodec.writeLongBytes fills them from value,
		// so the count written does not depend on how large value is.
		byte[] bytes = new byte[length];
		StringCodec.writeLongBytes(value, bytes, 0, length);
		data.a(bytes);
	}

	public static int decodeInt(byte[] input, int start, int end)
	{
		// StringCodec.bytesToInt does the work; start and end are passed on unchanged.
		return StringCodec.bytesToInt(input, start, end);
	}

	public static void appendEncoded(ByteBuffer output, byte[] data, int offset, int length)
	{
		// The byte range is read as UTF-8 into a String before output.a gets it.
		output.a(StringCodec.bytesToUtf8String(data, offset, length));
	}

	public static void appendDecodedString(ByteBuffer output, String data)
	{
		// The String is turned into UTF-8 bytes before output.a gets it.
		output.a(StringCodec.stringToUtf8Bytes(data));
	}

	public static void appendFileName(String filePath, ByteBuffer output)
	{
		File file = new File(filePath);
		// File.getName keeps only the last name part, so "keys/pub.asc" gives "pub.asc".
		output.b(file.getName());
	}

	public static boolean testBit(byte bits, int bitNo)
	{
		// Shift binds tighter than &, so this tests (1 << bitNo) & bits. The byte widens with its
		// sign, which does not change bits 0 to 7.
		return (1 << bitNo & bits) != 0;
	}

	public static void copyBytes(byte[] source, int sourceOffset, byte[] destination, int destOffset, int length)
	{
		SystemHelper.copyBytes(source, sourceOffset, destination, destOffset, length);
	}

	public static int min(int a, int b)
	{
		if (a < b)
			return a;
		return b;
	}

	public static int getSymmetricKeyBits(int algorithm)
	{
		// In bits
		switch(algorithm)
		{
		// Key size in bits by symmetric id: TripleDES (2) and AES192 (8) give 192, AES256 (9) and
		// Twofish (10) give 256, and unlisted ids, Plaintext (0) among them, give 0.
		case 1:
			return 128;
		case 2:
			return 192;
		case 3:
			return 128;
		case 4:
			return 128;
		case 7:
			return 128;
		case 8:
			return 192;
		case 9:
			return 256;
		case 10:
			return 256;
		default:
			return 0;
		}
	}

	public static boolean containsByte(byte[] array, int arrayLength, byte value)
	{
		// A null array or a non-positive count gives false. arrayLength must not exceed
		// array.length when the value is absent, or indexing fails.
		if (array == null || arrayLength <= 0)
			return false;

		for(int i = 0; i < arrayLength; i++)
		{
			if(array[i] == value)
				return true;
		}

		return false;
	}

	public static boolean isAlphanumeric(char value)
	{
		// Only ASCII letters and digits count; accented and other Unicode letters return false.
		return (value >= 'a' && value <= 'z') || (value >= 'A' && value <= 'Z') || (value >= '0' && value <= '9');
	}

	public static String getSignatureTypeName(int signatureType)
	{
		String name;
		// Maps a signature type number to a readable label. Unlisted numbers give the unsupported
		// marker text, and the order of the cases has no effect.
		switch (signatureType)
		{
			case 0:
				name = "Signature of a binary document";
				break;
			case 1:
				name = "Signature of a canonical text document";
				break;
			case 2:
				name = "Standalone signature";
				break;
			case 16:
				name = "Generic certification of a User ID and Public-Key packet";
				break;
			case 17:
				name = "Persona certification of a User ID and Public-Key packet";
				break;
			case 18:
				name = "Casual certification of a User ID and Public-Key packet";
				break;
			case 19:
				name = "Positive certification of a User ID and Public-Key packet";
				break;
			case 31:
				name = "Signature directly on a key";
				break;
			case 32:
				name = "Key revocation signature";
				break;
			case 40:
				name = "Subkey revocation signature";
				break;
			case 24:
				name = "Subkey Binding Signature";
				break;
			case 25:
				name = "Primary Key Binding Signature";
				break;
			case 48:
				name = "Certification revocation signature";
				break;
			case 64:
				name = "Timestamp signature";
				break;
			case 80:
				name = "Third-Party Confirmation signature";
				break;
			default:
				name = "Unsupported Signature Type!!!";
		}
		
		return name;
	}

	public static String getPacketTypeName(int packetType)
	{
		String name;
		// Labels packet tags such as those from getPacketTag; tags 15 and 16 and anything above 19
		// give the unknown marker.
		switch (packetType)
		{
			case 1:
				name = "Public-Key Encrypted Session Key Packet";
				break;
			case 2:
				name = "Signature Packet";
				break;
			case 3:
				name = "Symmetric-Key Encrypted Session Key Packet";
				break;
			case 4:
				name = "One-Pass Signature Packet";
				break;
			case 5:
				name = "Secret-Key Packet";
				break;
			case 6:
				name = "Public-Key Packet";
				break;
			case 7:
				name = "Secret-Subkey Packet";
				break;
			case 8:
				name = "Compressed Data Packet";
				break;
			case 9:
				name = "Symmetrically Encrypted Data Packet";
				break;
			case 10:
				name = "Marker Packet (Obsolete Literal Packet)";
				break;
			case 11:
				name = "Literal Data Packet";
				break;
			case 12:
				name = "Trust Packet";
				break;
			case 13:
				name = "User ID Packet";
				break;
			case 14:
				name = "Public-Subkey Packet";
				break;
			case 17:
				name = "User Attribute Packet";
				break;
			case 18:
				name = "Symmetrically Encrypted Integrity Protected Data Packet";
				break;
			case 19:
				name = "Modification Detection Code Packet";
				break;
			default:
				name = "UNKNOWN Packet!!!";
		}
		
		return name;
	}

	public static String getSubpacketTypeName(int subpacketType)
	{
		String name;
		// Labels signature subpacket types. Types 11, 21 and 22 are the preference lists that
		// describeAlgorithmList can turn into text.
		switch (subpacketType)
		{
			case 2:
				name = "Signature Creation Time";
				break;
			case 3:
				name = "Signature Expiration Time";
				break;
			case 4:
				name = "Exportable Certification";
				break;
			case 5:
				name = "Trust Signature";
				break;
			case 6:
				name = "Regular Expression";
				break;
			case 7:
				name = "Revocable";
				break;
			case 9:
				name = "Key Expiration Time";
				break;
			case 10:
				name = "Placeholder for backward compatibility";
				break;
			case 11:
				name = "Preferred Symmetric Algorithms";
				break;
			case 12:
				name = "Revocation Key";
				break;
			case 16:
				name = "Issuer";
				break;
			case 20:
				name = "Notation Data";
				break;
			case 21:
				name = "Preferred Hash Algorithms";
				break;
			case 22:
				name = "Preferred Compression Algorithms";
				break;
			case 23:
				name = "Key Server Preferences";
				break;
			case 24:
				name = "Preferred Key Server";
				break;
			case 25:
				name = "Primary User ID";
				break;
			case 26:
				name = "Policy URI";
				break;
			case 27:
				name = "Key Flags";
				break;
			case 28:
				name = "Signer's User ID";
				break;
			case 29:
				name = "Reason for Revocation";
				break;
			case 30:
				name = "Features";
				break;
			case 31:
				name = "Signature Target";
				break;
			case 32:
				name = "Embedded Signature";
				break;
			default:
				name = "UNKNOWN Subpacket!!!";
		}
		
		return name;
	}

	public static byte parseHashAlgorithm(String algorithm)
	{
		byte hashAlg;

		// A null or empty name falls back to the first entry of
		// AlgorithmDefaults.defaultHashAlgorithms, not to the current preference list in
		// randomPool7.
		if(isNullOrEmpty(algorithm))
		{
			hashAlg = AlgorithmDefaults.defaultHashAlgorithms[0];
		}
		else
		{
			ByteBuffer buffer = new ByteBuffer();
			buffer.b(algorithm);
			// g() is applied first and then each upper-case name is tested in turn with c(). A
			// name that matches none throws with the text as the caller gave it.
			buffer.g();

			if(buffer.c("MD5"))
			{
				hashAlg = 1;
			}
			else if(buffer.c("SHA1"))
			{
				hashAlg = 2;
			}
			else if(buffer.c("RIPEMD160"))
			{
				hashAlg = 3;
			}
			else if(buffer.c("SHA256"))
			{
				hashAlg = 8;
			}
			else if(buffer.c("SHA384"))
			{
				hashAlg = 9;
			}
			else if(buffer.c("SHA512"))
			{
				hashAlg = 10;
			}
			else if(buffer.c("SHA224"))
			{
				hashAlg = 11;
			}
			else
			{
				throw new DecodeException(126, "Unknown hash: " + algorithm + ".");
			}
		}

		return hashAlg;
	}

	public static byte parsePublicKeyAlgorithm(String algorithm)
	{
		// Unlike the other parsers, null or empty input gives 1 (RSA) directly instead of reading
		// a defaults table.
		byte pubAlg = 1;

		if(!isNullOrEmpty(algorithm))
		{
			ByteBuffer buffer = new ByteBuffer();
			buffer.b(algorithm);
			buffer.g();

			if(buffer.c("RSA"))
			{
				pubAlg = 1;
			}
			else if(buffer.c("RSA ENCRYPT-ONLY"))
			{
				pubAlg = 2;
			}
			else if(buffer.c("RSA SIGN-ONLY"))
			{
				pubAlg = 3;
			}
			else if(buffer.c("ELGAMAL"))
			{
				pubAlg = 16;
			}
			else if(buffer.c("DSA"))
			{
				pubAlg = 17;
			}
			else
			{
				throw new DecodeException(109, "Unknown public-key algorithm: " + algorithm + ".");
			}
		}

		return pubAlg;
	}

	public static byte parseSymmetricAlgorithm(String algorithm)
	{
		byte symmAlg = 0;

		// Null or empty input gives the first entry of
		// AlgorithmDefaults.defaultSymmetricAlgorithms.
		if(isNullOrEmpty(algorithm))
		{
			symmAlg = AlgorithmDefaults.defaultSymmetricAlgorithms[0];
		}
		else
		{
			ByteBuffer buffer = new ByteBuffer();
			buffer.b(algorithm);
			buffer.g();

			if(buffer.c("PLAINTEXT"))
			{
				symmAlg = 0;
			}
			else if(buffer.c("IDEA"))
			{
				symmAlg = 1;
			}
			else if(buffer.c("TRIPLEDES") || buffer.c("3DES"))
			{
				// Two spellings are accepted for TripleDES, and CAST5 below has two as well.
				symmAlg = 2;
			}
			else if(buffer.c("CAST5") || buffer.c("CAST"))
			{
				symmAlg = 3;
			}
			else if(buffer.c("BLOWFISH"))
			{
				symmAlg = 4;
			}
			else if(buffer.c("AES128"))
			{
				symmAlg = 7;
			}
			else if(buffer.c("AES192"))
			{
				symmAlg = 8;
			}
			else if(buffer.c("AES256"))
			{
				symmAlg = 9;
			}
			else if(buffer.c("TWOFISH"))
			{
				symmAlg = 10;
			}
			else
			{
				throw new DecodeException(109, "Unknown symmetric algorithm: " + algorithm + ".");
			}
		}

		return symmAlg;
	}

	public static void appendDateTime(int timeStamp, long baseTime, ByteBuffer output)
	{
		// timeStamp is in seconds and widened to long before the multiply, so large values cannot
		// overflow int. For example, 86400 with baseTime 0 gives 86,400,000 ms. A zero or negative
		// timeStamp appends nothing.
		if (timeStamp > 0)
		{
			appendFormattedDate(((long)timeStamp * 1000) + baseTime, "dd-MMM-yyyy HH:mm:ss", output);
		}
	}

	public static void appendFormattedDate(long timeStamp, String format, ByteBuffer output)
	{
		// The milliseconds are wrapped in a DateUtil and formatted with the given pattern through
		// DateUtil.formatDate.
		output.a(DateUtil.formatDate(toDateWrapper(timeStamp).getTime(), format));
	}

	public static void appendEncodedLong(byte[] hex, int length, ByteBuffer target)
	{
		// The whole hex array goes to StringCodec.transcodeFlag, and its result is turned into a
		// String through StringCodec.newStringDefault.
		target.a(StringCodec.newStringDefault(StringCodec.transcodeFlag(8, hex, true)));
	}

	public static void appendEncodedString(String nonAscii, ByteBuffer target)
	{
		// The String is turned into bytes with StringCodec.stringToBytesDefault before
		// transcodeBytes runs on them.
		byte[] unicode = StringCodec.stringToBytesDefault(nonAscii);
		target.a(StringCodec.transcodeBytes(8, unicode));
	}

	public static String getLiteralFormatName(int literalFormat)
	{
		String name;
		switch (literalFormat)
		{
			// The case values are the character codes of 'b', 'l', 't' and 'u'.
			case 98:
				name = "Binary";
				break;
			case 108:
				name = "Local";
				break;
			case 116:
				name = "Text";
				break;
			case 117:
				name = "UTF8";
				break;
			default:
				name = "Unsupported Literal Format!!!";
		}
		
		return name;
	}

	public static void appendKeyFlags(int keyFlags, ByteBuffer output)
	{
		// found keeps d() from before any label was added, so the final call runs only if at least
		// one label went in.
		int found = output.d();

		if ((keyFlags & 0x01) != 0)
			output.a("Certifying other Certificates, ");
		
		if ((keyFlags & 0x02) != 0)
			output.a("Signing Emails and Files, ");
		
		// Bits 0x04 and 0x08 share one label, so either or both add it once. Bit 0x40 has no
		// label.
		if ((keyFlags & 0x04) != 0 || (keyFlags & 0x08) != 0)
			output.a("Encrypting Emails and Files, ");
		
		if ((keyFlags & 0x10) != 0)
			output.a("Split Key, ");
		
		if ((keyFlags & 0x20) != 0)
			output.a("Authenticate against Servers, ");
		
		if ((keyFlags & 0x80) != 0)
			output.a("Group Key, ");

		// Each label ends with ", ". Flags 0x03 add two labels, then a(0, d() - 2) is applied
		// because d() grew.
		if (output.d() > found)
			output.a(0, output.d() - 2);
	}

	public static int getHashDigestBits(int algorithm)
	{
		// Digest sizes in bits for the hash ids; selectHashAlgorithm compares these with the
		// requested strength.
		switch (algorithm)
		{
			case 1:
				return 128;
			case 2:
				return 160;
			case 3:
				return 160;
			case 8:
				return 256;
			case 9:
				return 384;
			case 10:
				return 512;
			case 11:
				return 224;
			default:
				// Unknown ids throw, and the message carries the unsupported marker name from
				// getHashAlgorithmName.
				throw new DecodeException(126, "Unknown hash: " + getHashAlgorithmName(algorithm) + ".");
		}
	}

	public static String getHashAlgorithmName(int digestAlgorithm)
	{
		String name;
		switch (digestAlgorithm)
		{
			case 1:
				name = "MD5";
				break;
			case 2:
				name = "SHA1";
				break;
			case 3:
				name = "RIPEMD160";
				break;
			case 8:
				name = "SHA256";
				break;
			case 9:
				name = "SHA384";
				break;
			case 10:
				name = "SHA512";
				break;
			case 11:
				name = "SHA224";
				break;
			default:
				name = "Unsupported Hash Algorithm!!!";
		}
		
		return name;
	}

	public static String getPublicKeyAlgorithmName(int algorithm)
	{
		String name;
		switch (algorithm)
		{
			// -1 is labelled apart from RSA (1), though parsePublicKeyAlgorithm never returns it.
			case -1:
				name = "RSA-Legacy";
				break;
			case 1:
				name = "RSA";
				break;
			case 2:
				name = "RSA Encrypt-Only";
				break;
			case 3:
				name = "RSA Sign-Only";
				break;
			case 16:
				name = "ElGamal";
				break;
			case 17:
				name = "DSA";
				break;
			default:
				name = "Unsupported public-key Algorithm!!!";
		}
		
		return name;
	}

	public static byte parseCompressionAlgorithm(String algorithm)
	{
		byte compAlg = 0;

		if(isNullOrEmpty(algorithm))
		{
			// Null or empty input gives the first entry of
			// AlgorithmDefaults.defaultCompressionAlgorithms.
			compAlg = AlgorithmDefaults.defaultCompressionAlgorithms[0];
		}
		else
		{
			ByteBuffer buffer = new ByteBuffer();
			buffer.b(algorithm);
			buffer.g();

			// "NONE" and "UNCOMPRESSED" both map to 0.
			if(buffer.c("NONE") || buffer.c("UNCOMPRESSED"))
			{
				compAlg = 0;
			}
			else if(buffer.c("ZIP"))
			{
				compAlg = 1;
			}
			else if(buffer.c("ZLIB"))
			{
				compAlg = 2;
			}
			else if(buffer.c("BZIP2"))
			{
				compAlg = 3;
			}
			else
			{
				throw new DecodeException(109, "Unknown compression algorithm: " + algorithm + ".");
			}
		}

		return compAlg;
	}

	public static String getCompressionAlgorithmName(int compressionAlgorithm)
	{
		String name;
		switch (compressionAlgorithm)
		{
			case 0:
				name = "Uncompressed";
				break;
			case 1:
				name = "ZIP";
				break;
			case 2:
				name = "ZLIB";
				break;
			case 3:
				name = "BZip2";
				break;
			default:
				name = "UNKNOWN Compression Algorithm!!!";
		}
		
		return name;
	}

	public static String getSymmetricAlgorithmName(int encryptionAlgorithm)
	{
		String name;
		switch (encryptionAlgorithm)
		{
			case 0:
				name = "Plaintext";
				break;
			case 1:
				name = "IDEA";
				break;
			case 2:
				name = "TripleDES";
				break;
			case 3:
				name = "CAST5";
				break;
			case 4:
				name = "Blowfish";
				break;
			case 7:
				name = "AES128";
				break;
			case 8:
				name = "AES192";
				break;
			case 9:
				name = "AES256";
				break;
			case 10:
				name = "Twofish";
				break;
			default:
				name = "UNKNOWN Symmetric-Key Algorithm!!!";
		}
		
		return name;
	}

	public static String describeAlgorithmList(int subpacketType, byte[] algorithms)
	{
		ByteBuffer description = new ByteBuffer();
		// algorithms is read before the switch, so it must not be null even when the subpacket
		// type is unsupported.
		int length = algorithms.length;

		// Only preference subpacket types 11 (symmetric), 21 (hash) and 22 (compression) give
		// text; any other type returns an empty string.
		switch (subpacketType)
		{
			case 11:
				for (int i = 0; i < length; i++)
				{
					// Each byte widens with its sign, so values of 128 and above become negative
					// ids and are named with the unknown marker.
					description.a(getSymmetricAlgorithmName(algorithms[i]));
					// Only the last entry gets no separator. Type 21 with {8, 2} gives "SHA256,
					// SHA1", and an empty array gives an empty string.
					description.a(i == (length - 1) ? "" : ", ");
				}
				break;
			case 21:
				for (int i = 0; i < length; i++)
				{
					description.a(getHashAlgorithmName(algorithms[i]));
					description.a(i == (length - 1) ? "" : ", ");
				}
				break;
			case 22:
				for (int i = 0; i < length; i++)
				{
					description.a(getCompressionAlgorithmName(algorithms[i]));
					description.a(i == (length - 1) ? "" : ", ");
				}
				break;
			default:
				return "";
		}

		return description.a();
	}
}
