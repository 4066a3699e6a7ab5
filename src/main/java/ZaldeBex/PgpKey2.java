/*
 * Models one key block (a primary key packet with its direct signatures, user ids, user attributes
 * and subkeys) and reads, writes, signs and verifies it. The static parseKeys turns a packet
 * stream into instances, while collectPackets and writeKey turn one back into packets in the same
 * order. createKey builds a new secret key with a self-signed user id and, for algorithm 17 with
 * encryption flags, an extra algorithm 16 subkey. Signing and encryption operations first call
 * checkNotRevoked and then findKey to pick a usable key. The revokers list holds both revocation
 * entries and designated-revoker entries, and a cache of user id names is rebuilt lazily by
 * rebuildUserIdNames.
 */
package ZaldeBex;

import java.util.Vector;

class PgpKey2 extends KeyEntry {

	/**
	 * Subkey entries in packet order; findSubkeyIndex numbers them from 1 because index 0 stands
	 * for the primary key.
	 */
	private Vector subkeys = new Vector();

	/**
	 * User id entries; several methods read element 0 without a size check, so they need at least
	 * one entry.
	 */
	private Vector userIds = new Vector();

	/**
	 * SignedKeyEntry objects for signatures made directly on the primary key, revocations and
	 * designated-revoker signatures alike; findRevocationIndex picks the first one that reports
	 * isRevoked.
	 */
	private Vector revokers = new Vector();

	/**
	 * User attribute entries, each with its own signatures; collectPackets writes them after the
	 * user ids.
	 */
	private Vector attributes = new Vector();

	/**
	 * Cached name of the user id chosen by rebuildUserIdNames; an empty buffer means the cache
	 * must be rebuilt.
	 */
	private ByteBuffer primaryUserIdBuffer = new ByteBuffer();

	/**
	 * Cached comma-separated names of the remaining user ids, filled together with
	 * primaryUserIdBuffer.
	 */
	private ByteBuffer revokerBuffer = new ByteBuffer();
	
	/**
	 * Either a PublicKeyPacket or a SecretKeyPacket; left null by parseKeys for a block that
	 * starts with a signature packet.
	 */
	private PublicKeyPacket primaryKey = null;

	private boolean dirty = false;

	public PgpKey2() {
		super();
	}

	/**
	 * Tag 5 is what parseKeys maps to SecretKeyPacket, so this is true only for a primary read or
	 * created as a secret key.
	 */
	public boolean isSecretKey() {
		return primaryKey != null && primaryKey.getTag() == 5;
	}

	public boolean hasNoPrimary() {
		return primaryKey == null;
	}

	/**
	 * A block that parseKeys started with a signature packet has no primary key; if one of its
	 * entries is a revocation, it acts as a stand-alone revocation certificate.
	 */
	public boolean isRevokedWithoutPrimary() {
		return primaryKey == null && findRevocationIndex() >= 0;
	}

	/**
	 * Needs a primary key; formats its creation time with the given pattern.
	 */
	public void writeCreationDate(ByteBuffer f) {
		CryptoUtil.appendFormattedDate(primaryKey.getCreationTime(), "dd-MMM-yyyy HH:mm:ss", f);
	}

	public void writeExpirationDate(ByteBuffer f) {
		// Version 4 takes the offset from the first user id's getSignatureType, version 3 converts
		// the stored day count to seconds; appendDateTime combines either with the creation time.
		if (primaryKey.getVersion() == 4) {
			CryptoUtil.appendDateTime(
					((UserIdEntry)userIds.get(0)).getSignatureType(), primaryKey.getCreationTime(), f);
		}
		else if (primaryKey.getVersion() == 3) {
			CryptoUtil.appendDateTime(CryptoUtil.daysToSeconds(primaryKey.getExpireDays()), primaryKey.getCreationTime(), f);
		}
		else {
			throw new ComponentException(508, "Unknown version, should not happen!");
		}
	}

	public void writePrimaryKeyId(ByteBuffer f) {
		ByteBuffer f1 = new ByteBuffer();
		// For a revocation-only block the id comes from the revoking entry, since there is no
		// primary key to fingerprint.
		if (this.isRevokedWithoutPrimary()) {
			this.writeRevokerId(f);
		}
		else {
			// Otherwise the primary's fingerprint bytes are text-encoded by appendEncodedLong.
			this.primaryKey.getFingerprint(f1);
			CryptoUtil.appendEncodedLong(f1.getBytes(), f1.length(), f);
		}
	}

	/**
	 * Key id counterpart of writePrimaryKeyId; findSubkeyIndex matches a name against both forms.
	 * The revocation-only branch replaces f's text with setText, while the other branch appends to
	 * f.
	 */
	public void writeRevokerId(ByteBuffer f) {
		ByteBuffer f1 = new ByteBuffer();
		if (this.isRevokedWithoutPrimary()) {
			f.setText(((SignedKeyEntry)revokers.get(findRevocationIndex())).getKeyId());
		}
		else {
			this.primaryKey.getKeyId(f1);
			CryptoUtil.appendEncodedLong(f1.getBytes(), f1.length(), f);
		}
	}

	public void writeRevokerBuffer(ByteBuffer f) {
		// Fills the cache if it is empty, then appends the names of all user ids except the chosen
		// one.
		this.rebuildUserIdNames(false);
		f.appendText(this.revokerBuffer.getText(), this.revokerBuffer.length());
	}

	public String getAlgorithmName() {
		// Keys of version 3 or older pass -1 instead of the stored algorithm.
		return this.primaryKey.getVersion() <= 3 ? 
				CryptoUtil.getPublicKeyAlgorithmName(-1) :
				CryptoUtil.getPublicKeyAlgorithmName(this.primaryKey.getAlgorithm());
	}

	public int getKeyBits() {
		return primaryKey.getBitLength();
	}

	public int getKeySize() {
		// The length is scaled by 8, so a getPrimeQLength of 20 yields 160.
		return primaryKey.getPrimeQLength() * 8;
	}

	public int getKeyFlags() {
		// Starts from the first user id's getHashAlgorithm value and ORs in every subkey's flags;
		// e.g. 2 from the user id and 12 from one subkey give 14. addSignedUserId passes this as
		// the new user id's flags, and addUserId requires bit 2 in it.
		int d = ((UserIdEntry)this.userIds.get(0)).getHashAlgorithm();
		for (int i = 0; i < this.subkeys.size(); i++) {
			d |= ((SubkeyEntry)this.subkeys.get(i)).getKeyFlags();
		}
		return d;
	}

	public int getUsageFlags() {
		return ((UserIdEntry)this.userIds.get(0)).getSignatureClass();
	}

	public void writePrimaryUserId(ByteBuffer f) {
		this.rebuildUserIdNames(false);
		f.appendText(this.primaryUserIdBuffer.getText(), this.primaryUserIdBuffer.length());
	}

	/**
	 * This and the next two writers read only the first user id.
	 */
	public void writeUserIdName(ByteBuffer f) {
		((UserIdEntry)this.userIds.get(0)).writeSignaturePacket(f);
	}

	public void writeUserIdComment(ByteBuffer f) {
		((UserIdEntry)this.userIds.get(0)).writeTrustPacket(f);
	}

	public void writeUserIdEmail(ByteBuffer f) {
		((UserIdEntry)this.userIds.get(0)).writeRevocationPacket(f);
	}

	public void writeRevokerNames(ByteBuffer f) {
		ByteBuffer f1 = new ByteBuffer();
		// Only entries that are not revocations are listed, so the result names the designated
		// revokers.
		for (int i = 0; i < this.revokers.size(); i++) {
			SignedKeyEntry dm1 = (SignedKeyEntry)this.revokers.get(i);
			if (!dm1.isRevoked()) {
				// The separator depends on f's length, so an f that is not empty on entry also
				// gets ", " before the first name.
				if (f.length() > 0) f.append(", ");
				f1.setText(dm1.getFingerprint());
				CryptoUtil.trimBuffer(f1);
				f.append(f1.getText());
			}
		}
	}

	public boolean isRevoked() {
		return findRevocationIndex() >= 0;
	}

	public int getRevocationClass() {
		// The class comes from getKeyLength of the first revoked entry; checkNotRevoked treats
		// classes 1 and 3 as allowing signatures made before the revocation.
		return !this.isRevoked() ? 0 :
			 ((SignedKeyEntry)this.revokers.get(this.findRevocationIndex())).getKeyLength();
	}

	public void writeRevocationReason(ByteBuffer f) {
		// f is cleared even when the key is not revoked, so callers get an empty buffer in that
		// case.
		f.clear();
		if (isRevoked()) {
			((SignedKeyEntry)this.revokers.get(this.findRevocationIndex())).copySignatureBytesInto(f);
		}
	}

	/**
	 * Returns the live vector, so changes made by callers affect this key; copyKeyDataTo relies on
	 * that.
	 */
	public Vector getSubkeyList() {
		return this.subkeys;
	}

	public Vector getUserIdList() {
		return this.userIds;
	}

	public Vector getRevokerList() {
		return this.revokers;
	}
	
	/**
	 * Appends to hi1's lists without clearing them, so hi1 should be new. The copy's primary is
	 * always rebuilt as a PublicKeyPacket from this primary's encoded bytes.
	 */
	public void copyTo(PgpKey2 hi1) {
		int i;
		hi1.primaryKey = new PublicKeyPacket();
		hi1.primaryKey.appendData(this.primaryKey.getData(), this.primaryKey.getEncodedLength());
		// Any exception from copying or cloning an entry is wrapped in a ComponentException.
		try {
			for (i = 0; i < this.subkeys.size(); i++) {
				SubkeyEntry c = (SubkeyEntry)this.subkeys.get(i);
				SubkeyEntry c1 = new SubkeyEntry();
				c.copyTo(c1, true);
				hi1.subkeys.add(c1);
			}
			for (i = 0; i < this.userIds.size(); i++) {
				hi1.userIds.add(((UserIdEntry)this.userIds.get(i)).clone());
			}
			for (i = 0; i < this.revokers.size(); i++) {
				hi1.revokers.add(((SignedKeyEntry)this.revokers.get(i)).clone());
			}
			for (i = 0; i < this.attributes.size(); i++) {
				hi1.attributes.add(((AttributeEntry)this.attributes.get(i)).clone());
			}
		}
		catch (Exception e) {
			throw new ComponentException(e);
		}
	}

	public boolean hasUserId(String s) {
		return this.findUserIdIndex(s) > -1;
	}

	public boolean hasSubkey(String s) {
		return this.findSubkeyIndex(s) > -1;
	}

	public void setPassword(String s) {
		if (!this.isSecretKey()) {
			throw new ComponentException(508, "No secret key, should not happen!");
		}
		// Only the primary's current passphrase is set; subkeys are left unchanged, unlike in
		// setKeyPassword.
		SecretKeyPacket m = (SecretKeyPacket)this.primaryKey;
		m.setCurrentPassphrase(s);
	}

	public void setKeyPassword(String s, String s1) {
		if (!this.isSecretKey()) {
			throw new ComponentException(508, "No secret key, should not happen!");
		}
		// Sets the current passphrase s and the new passphrase s1 on the primary and on each
		// subkey packet that is a SecretKeyPacket; public-only subkeys are skipped.
		SecretKeyPacket m = (SecretKeyPacket)this.primaryKey;
		m.setCurrentPassphrase(s);
		m.setPassphrase(s1);
		for (int i = 0; i < this.subkeys.size(); i++) {
			PublicKeyPacket k = ((SubkeyEntry)this.subkeys.get(i)).getKeyPacket();
			if (k instanceof SecretKeyPacket) {
				((SecretKeyPacket)k).setCurrentPassphrase(s);
				((SecretKeyPacket)k).setPassphrase(s1);
			}
		}
	}

	public void addSignedUserId(PgpKey2 hi1, String s,
			byte hashAlg, String s1) {
		if ((hi1 == null) || !hi1.isSecretKey()) {
			throw new ComponentException(508, "No secret key, should not happen!");
		}
		// The new user id's expiration value is taken from the first user id's getSignatureType,
		// the same value writeExpirationDate uses for version 4.
		UserIdEntry u = (UserIdEntry)this.userIds.get(0);
		
		this.addUserId(s1, (SecretKeyPacket)hi1.primaryKey, s, 
			 this.getKeyFlags(), hashAlg, u.getSignatureType());
		// Forces the name cache to be rebuilt so the new user id can become the chosen one.
		this.rebuildUserIdNames(true);
	}

	public void protectKeys(PgpKey2 hi1, String s, int i) {
		if ((hi1 == null) || !hi1.isSecretKey()) {
			throw new ComponentException(508, "No secret key, should not happen!");
		}
		hi1.checkNotRevoked(0L);
		// "*" selects the first key of hi1 that can sign, the primary first and then subkeys in
		// order.
		SecretKeyPacket m = (SecretKeyPacket)hi1.findKey("*", false, true);
		if (m == null) {
			throw new ComponentException(128, CryptoUtil.getArmorErrorMessage(128));
		}
		int i1;
		// Each user id and then each subkey is handed the signing key together with s and i.
		for (i1 = 0; i1 < this.userIds.size(); i1++) {
			((UserIdEntry)this.userIds.get(i1)).signWith(m, s, i);
		}
		for (i1 = 0; i1 < this.subkeys.size(); i1++) {
			((SubkeyEntry)this.subkeys.get(i1)).protectPrimaryKey(m, s, i);
		}
	}

	/**
	 * Fills a one-pass signature header (hash, algorithm, type 0 and the signing key's id);
	 * nothing is signed here.
	 */
	public void writeSecretKey(byte b, OnePassSignaturePacket cl1) {
		if (!this.isSecretKey()) {
			throw new ComponentException(508, "No secret key, should not happen!");
		}
		this.checkNotRevoked(0);
		SecretKeyPacket m = (SecretKeyPacket)this.findKey("*", false, true);
		if (m == null) {
			throw new ComponentException(128, CryptoUtil.getArmorErrorMessage(128));
		}
		ByteBuffer f = new ByteBuffer();

		cl1.setHashAlgorithm(b);
		cl1.setPublicKeyAlgorithm(m.getAlgorithm());
		cl1.setSignatureType(0);
		m.getKeyId(f);
		cl1.setKeyId(f.getBytes(), f.length());
	}

	public void addSelfCertification(DigestBase jm, byte b, String s, SignaturePacket ci1) {
		if ((!this.isSecretKey())) {
			throw new ComponentException(508, "No secret key, should not happen!");
		}
		this.checkNotRevoked(0);
		SecretKeyPacket m = (SecretKeyPacket)this.findKey("*", false, true);
		if (m == null) {
			throw new ComponentException(128, CryptoUtil.getArmorErrorMessage(128));
		}
		// A type 0 signature with default subpackets, signed over the digest state held in jm.
		ci1.setSignatureType(0);
		ci1.addDefaultSubpackets(0);

		ci1.setHashAlgorithm(b);
		ci1.setPublicKeyAlgorithm(m.getAlgorithm());
		ci1.signKeyHash(m, s, jm);
	}

	public boolean verifyCertification(SignaturePacket ci1, String s, DigestBase jm) {
		// Passing the signature's creation time lets a key revoked with class 1 or 3 still verify
		// signatures made before the revocation.
		this.checkNotRevoked(ci1.getCreationTime());
		PublicKeyPacket ff1 = this.findKey(s, false, true);
		if (ff1 == null) {
			throw new ComponentException(128, CryptoUtil.getArmorErrorMessage(128));
		}
		return ci1.verifyWithHash(ff1, jm);
	}

	public void writeSecretKeyPacket(PublicKeySessionPacket gv1) {
		this.checkNotRevoked(0L);
		// The flags ask findKey for a key usable for encryption rather than signing.
		PublicKeyPacket ff1 = this.findKey("*", true, false);
		if (ff1 == null) {
			throw new ComponentException(128, CryptoUtil.getArmorErrorMessage(128));
		}
		ByteBuffer f = new ByteBuffer();
		ff1.getKeyId(f);
		gv1.setKeyId(f.getBytes(), f.length());
		gv1.setPublicKeyAlgorithm((int)ff1.getAlgorithm());

		try {
			// Encrypts the session key with the chosen key's key data; a CryptException becomes
			// error 123.
			gv1.encryptSessionKey(ff1.getKeyData());
		}
		catch (CryptException es1) {
			throw new ComponentException(es1, 123, "Cannot encrypt secret key.");
		}
	}

	public void unlockSecretKey(PublicKeySessionPacket gv1, String s) {
		if (!this.isSecretKey()) {
			throw new ComponentException(508, "No secret key, should not happen!");
		}
		ByteBuffer f = new ByteBuffer();
		// The session packet's 8-byte key id is encoded as text so findKey can match it like a key
		// id typed by a user.
		CryptoUtil.appendEncodedLong(gv1.getKeyId(), 8, f);

		this.checkNotRevoked(0L);
		SecretKeyPacket m = (SecretKeyPacket)this.findKey(f.getText(), true, false);
		if (m == null) {
			throw new ComponentException(128, CryptoUtil.getArmorErrorMessage(128));
		}
		try {
			// Decrypts the secret key data with passphrase s, then uses it to recover the session
			// key; a CryptException becomes error 130.
			gv1.decryptSessionKey(m.decryptKeyData(s));
		}
		catch (CryptException es1) {
			throw new ComponentException(es1, 130, "Cannot decrypt secret key.");
		}
	}

	public void certifyUserIds(PgpKey2 hi1, String s, byte b, String s1) {
		if ((hi1 == null) || !hi1.isSecretKey()) {
			throw new ComponentException(508, "No secret key, should not happen!");
		}
		hi1.checkNotRevoked(0L);
		
		int i;
		int i1 = 0;
		ByteBuffer f = new ByteBuffer();
		f.setText(s1);
		// i is the exclusive end of the range [i1, i) of user ids to certify: "*" covers 0 to
		// size, while a match at index 2 gives 2 to 3, one user id.
		if (f.equalsText("*")) {
			i = this.userIds.size();
		}
		else {
			i1 = this.findUserIdIndex(s1);
			if (i1 <= -1) {
				throw new ComponentException(508, "No user id, should not happen!");
			}
			i = i1 + 1;
		}
		
		hi1.checkNotRevoked(0L);
		SecretKeyPacket m = (SecretKeyPacket)hi1.findKey("*", false, true);
		if (m == null) {
			throw new ComponentException(128, CryptoUtil.getArmorErrorMessage(128));
		}
		for (; i1 < i; i1++) {
			UserIdEntry u = (UserIdEntry)this.userIds.get(i1);
			SignaturePacket ci1 = new SignaturePacket();
			// Type 16 with default subpackets, signed over this key's primary and the user id,
			// then stored on the user id as a certification with status 2.
			ci1.setSignatureType(16);
			ci1.addDefaultSubpackets(16);

			ci1.setHashAlgorithm(b);
			ci1.setPublicKeyAlgorithm(m.getAlgorithm());
			ci1.signUserPacket(m, this.primaryKey, s, u.getUserId());
			u.addCertification(ci1, 2);
		}
	}

	/**
	 * Returns false rather than throwing when ci1 is null, when hi1 is revoked at the signature's
	 * creation time, when the issuer id differs from hi1's primary key id, or when verification
	 * throws.
	 */
	public boolean verifySignatureWith(PgpKey2 hi1, SignaturePacket ci1, PgpPacket bx1) {
		boolean flag = false;
		if (ci1 != null) {
			try {
				hi1.checkNotRevoked(ci1.getCreationTime());
			}
			catch (Exception e) {
				return flag;
			}
			ByteBuffer f = new ByteBuffer();
			hi1.primaryKey.getKeyId(f);
			// Compares the issuer id with hi1's primary key id only, so a signature issued by one
			// of hi1's subkeys gives false.
			if (f.equalsBytes(ci1.getIssuerKeyId(), f.length())) {
				try {
					flag = ci1.verifyWithKeyAndPacket(hi1.primaryKey, this.primaryKey, bx1);
				}
				catch (Exception e) {}
			}
		}
		return flag;
	}

	/**
	 * Re-checks every revocation entry, user id and subkey binding against the current primary
	 * key.
	 */
	public void resetSecretKey() {
		int i;
		for (i = 0; i < this.revokers.size(); i++) {
			SignedKeyEntry dm1 = (SignedKeyEntry)this.revokers.get(i);
			dm1.checkRevocation(this.primaryKey);
		}
		for (i = 0; i < this.userIds.size(); i++) {
			UserIdEntry u = (UserIdEntry)this.userIds.get(i);
			u.verify(this.primaryKey);
		}
		for (i = 0; i < this.subkeys.size(); i++) {
			SubkeyEntry c = (SubkeyEntry)this.subkeys.get(i);
			c.verifySubkeySignatures(this.primaryKey);
		}
	}

	public void addRevocationSignature(PgpKey2 hi1, String s, String s1, byte b, int i, String s2) {
		if (this.findRevocationIndex() >= 0) {
			throw new ComponentException(139, "The key is revoked already.");
		}
		hi1.checkNotRevoked(0L);
		if ((hi1 == null) || !hi1.isSecretKey()) {
			throw new ComponentException(508, "No secret key, should not happen!");
		}
		// When s1 names one of hi1's own keys no revoker check is made; otherwise hi1's primary
		// key id must be listed as a revoker of this key, else error 140.
		if (!hi1.hasSubkey(s1)) {
			ByteBuffer f = new ByteBuffer();
			hi1.writePrimaryKeyId(f);
			
			if (!this.isRevoker(f.getText())) {
				throw new ComponentException(140, "The secret key is not revoker of target key.");
			}
		}
		SecretKeyPacket m = (SecretKeyPacket)hi1.findKey("*", false, true);
		if (m == null) {
			throw new ComponentException(128, CryptoUtil.getArmorErrorMessage(128));
		}
		SignaturePacket ci1 = new SignaturePacket();
		// Index 0 (the primary) and -1 (no match) both revoke the primary with type 32; a subkey
		// index n revokes subkeys[n - 1] with type 40.
		int f = this.findSubkeyIndex(s1);
		
		boolean flag = f >= 1;
		ci1.setSignatureType(!flag ? 32 : 40);
		ci1.addDefaultSubpackets(!flag ? 32 : 40);

		ci1.setHashAlgorithm(b);
		ci1.setPublicKeyAlgorithm(m.getAlgorithm());
		ci1.setRevocationCode(i);
		ci1.setRevocationReason(s2);

		PublicKeyPacket ff1 = !flag ? this.primaryKey :
			 ((SubkeyEntry)this.subkeys.get(f - 1)).getKeyPacket();
		// Both cases sign over this key's primary; ff1 is the packet being revoked.
		ci1.signUserPacket(m, this.primaryKey, s, ff1);
		
		// A primary revocation becomes a new revokers entry with status 2, so isRevoked turns true
		// afterwards; a subkey revocation is stored on its subkey entry.
		if (!flag) {
			SignedKeyEntry dm1 = new SignedKeyEntry();
			dm1.update(hi1.primaryKey, ci1);
			dm1.setStatus(2);
			this.revokers.add(dm1);
		}
		else {
			((SubkeyEntry)this.subkeys.get(f - 1)).addSubkey(ci1);
		}
	}

	public void writeRevocationCertificate(String s, ByteBuffer f) {
		
		int f1 =  this.findSubkeyIndex(s);
		boolean flag = f1 >= 1;
		SubkeyEntry c = !flag ? null : (SubkeyEntry)this.subkeys.get(f1 - 1);
		// Fails with 508 when s names no key here, when s names the primary but the primary is not
		// revoked, or when the named subkey's hasEncryptionSubkey is false.
		if ((f1 < 0) || ((!flag &&
			 !this.isRevoked())) || (flag && !c.hasEncryptionSubkey())) {
			throw new ComponentException(508,
				"Cannot generate revocation cert, should not happen!");
		}
		// The whole key block is written for a subkey, or when the last revokers entry's key id
		// names none of this key's own keys; otherwise only that last signature packet is written.
		if (flag || !this.hasSubkey(((SignedKeyEntry)this.revokers.get(this.revokers.size() - 1)).getKeyId())) {
			writeKey(this, f);
		}
		else {
			SignedKeyEntry dm1 = (SignedKeyEntry)this.revokers.get(this.revokers.size() - 1);
			Vector vector = new Vector();
			vector.add(dm1.getSignature());
			KeyUtil.writePackets(vector, f);
		}
	}

	public void addRevoker(PgpKey2 hi1, String s, byte b, String s1, boolean flag) {
		if ((hi1 == null) || !hi1.isSecretKey()) {
			throw new ComponentException(508, "No secret key, should not happen!");
		}
		if (CryptoUtil.isNullOrEmpty(s1)) {
			throw new ComponentException(508, "Revoker is empty, should not happen!");
		}
		if (this.isRevoker(s1)) {
			throw new ComponentException(508, "Revoker already exist, should not happen!");
		}
		hi1.checkNotRevoked(0L);
		SecretKeyPacket m = (SecretKeyPacket)hi1.findKey("*", false, true);
		if (m == null) {
			throw new ComponentException(128, CryptoUtil.getArmorErrorMessage(128));
		}
		SignaturePacket ci1 = new SignaturePacket();
		ByteBuffer f = new ByteBuffer();
		// The revoker name is text-encoded before it is stored in the signature as the revocation
		// key.
		CryptoUtil.appendEncodedString(s1, f);
		// A type 31 signature over the primary key, marked non-revocable and carrying the
		// sensitive flag from flag; the entry is stored with status 2.
		ci1.setSignatureType(31);
		ci1.addDefaultSubpackets(31);

		ci1.setHashAlgorithm(b);
		ci1.setPublicKeyAlgorithm(m.getAlgorithm());

		ci1.setRevocationKey(f.getBytes(), f.length());
		ci1.setRevocationKeySensitive(flag);
		ci1.setRevocable(false);
		ci1.signKeyPacket(m, s, this.primaryKey);

		SignedKeyEntry dm1 = new SignedKeyEntry();
		dm1.update(this.primaryKey, ci1);
		dm1.setStatus(2);
		this.revokers.add(dm1);
	}

	/**
	 * Matches s against the fingerprint of every revokers entry, revocation entries included; a
	 * null or empty s gives false.
	 */
	public boolean isRevoker(String s) {
		boolean flag = false;
		if (!CryptoUtil.isNullOrEmpty(s)) {
			ByteBuffer f = new ByteBuffer();
			for (int i = 0; i < this.revokers.size(); i++) {
				
				f.setText(((SignedKeyEntry)this.revokers.get(i)).getFingerprint());
				if (f.matchesId(s)) return true;
			}
		}
		return flag;
	}

	public void addRevocationFrom(PgpKey2 hi1) {
		int o = hi1.findRevocationIndex();
		if (o < 0)
		{
			throw new ComponentException(508, 
					"Not revocation cert key, should not happen!");
		}
		// Only the first revoked entry of hi1 is taken.
		SignedKeyEntry dm1 = (SignedKeyEntry)hi1.revokers.get(o);
		SignedKeyEntry dm2 = new SignedKeyEntry();
		// For a secret key the new entry is bound to a public copy of the primary built from its
		// encoded bytes; a public primary is used directly.
		if (this.isSecretKey()) {
			PublicKeyPacket ff1 = new PublicKeyPacket();
			ff1.appendData(this.primaryKey.getData(), this.primaryKey.getEncodedLength());
			dm2.update(ff1, dm1.getSignature());
		}
		else {
			dm2.update(this.primaryKey, dm1.getSignature());
		}
		// Checked first: a revocation that does not verify (119) is not added.
		dm2.checkRevocation(this.primaryKey);
		this.revokers.add(dm2);
	}

	public void copyKeyDataTo(PgpKey2 hi1) {
		// hi1's revokers list is cleared and refilled with this key's entry objects, which both
		// keys then share.
		Vector vector = hi1.getRevokerList();
		Vector vector1 = this.revokers;
		vector.clear();
		for (int i = 0; i < vector1.size(); i++) {
			vector.add((SignedKeyEntry)vector1.get(i));
		}
		vector = hi1.getSubkeyList();
		vector1 = this.subkeys;
		// Subkeys are paired by index, so hi1 must have at least as many subkeys as this key, in
		// the same order.
		for (int j = 0; j < vector1.size(); j++) {
			((SubkeyEntry)this.subkeys.get(j)).copySubkeysTo((SubkeyEntry)vector.get(j));
		}
	}


	/**
	 * Returns the position of the first entry that reports isRevoked, or -1 when none does.
	 */
	private int findRevocationIndex() {
		int i;
		for (i = 0; i < this.revokers.size(); i++) {
			if (((SignedKeyEntry)this.revokers.get(i)).isRevoked()) {
				return i;
			}
		}
		i = -1;
		return i;
	}

	private void addUserId(String s, SecretKeyPacket m, String s1, int i, byte hashAlg, int i1) {
		// Bit 2 of the flags must be set; createKey clears only bits 4 and 8 before calling here,
		// so a request without bit 2 fails.
		if ((i & 2) == 0) {
			throw new ComponentException(508, 
					"The key cannot be used to signature, should not happen!");
		}
		this.checkNotRevoked(0L);
		TextProperty ao1 = new TextProperty();
		ao1.setValue(s);
		UserIdEntry u = new UserIdEntry();
		u.setUserId(ao1);
		SignaturePacket ci1 = new SignaturePacket();
		// A type 19 self-signature carrying the flags, hash algorithm and expiration value i1,
		// signed over the user id text and stored with status 2.
		ci1.setSignatureType(19);
		ci1.addDefaultSubpackets(19);
		ci1.setKeyFlags(i);
		ci1.setHashAlgorithm(hashAlg);
		ci1.setKeyExpirationTime(i1);
		ci1.setPublicKeyAlgorithm(m.getAlgorithm());
		ci1.signKeyPacket(m, s1, ao1);
		u.setSelfSignature(ci1, 2);
		userIds.add(u);
	}

	/**
	 * i is an algorithm number and i1 a flags value; flag asks for encryption, flag1 for signing.
	 * With positive flags, encryption needs bit 4 or 8 and signing needs bit 2; e.g. flags 12
	 * allow encryption but not signing.
	 */
	private boolean isKeyUsable(int i, int i1, boolean flag, boolean flag1) {
		if (i1 > 0) {
			return ((!flag) || ((i1 & 4) != 0) || ((i1 & 8) != 0)) &&
				((!flag1) || ((i1 & 2) != 0));
		}
		else {
			// Without positive flags the algorithm decides: 17 and 3 are refused for encryption,
			// 16 and 2 for signing, and any other number passes both.
			return ((!flag) || ((i != 17) && (i != 3))) &&
				((!flag1) || ((i != 16) && (i != 2)));
		}
	}

	/**
	 * An empty name or "*" returns the first usable key, primary before subkeys; any other name is
	 * tried as a user id (meaning the primary) and then as a key id or fingerprint. Returns null
	 * when the chosen key is not usable for the requested purpose.
	 */
	private PublicKeyPacket findKey(String s, boolean flag, boolean flag1) {
		int i = -1;
		ByteBuffer f = new ByteBuffer();
		f.setText(s);
		if ((f.length() <= 0) || (f.equalsText("*"))) {
			UserIdEntry u = (UserIdEntry)userIds.get(0);
			// An unverified user id passes -1, so the primary's algorithm alone decides.
			if (isKeyUsable(primaryKey.getAlgorithm(), !u.isVerified() ? -1 : u
					.getHashAlgorithm(), flag, flag1)) {
				return primaryKey;
			}
			for (int i1 = 0; i1 < subkeys.size(); i1++) {
				SubkeyEntry c = (SubkeyEntry)subkeys.get(i1);
				// Subkeys whose hasEncryptionSubkey is true are skipped, and an invalid subkey's
				// flags are replaced by -1 so its algorithm decides.
				if ((!c.hasEncryptionSubkey()) && isKeyUsable(c.getKeyBits(), !c.isValid() ? -1 : c.getKeyFlags(),
						 flag, flag1)) {
					return c.getKeyPacket();
				}
			}
		}
		else { 
			int i1;
			if (hasUserId(s)) i1 = 0;
			else {
				i1 = -1;
			}
			if (i1 <= -1) {
				i1 = findSubkeyIndex(s);
			}
			if (i1 == 0) {
				UserIdEntry u = (UserIdEntry)userIds.get(0);
				// i is still -1 here, so an unverified user id again leaves the choice to the
				// algorithm.
				if (isKeyUsable(primaryKey.getAlgorithm(), !u.isVerified() ? i : u
						 .getHashAlgorithm(), flag, flag1)) {
					return primaryKey;
				}
			}
			else if (i1 > 0) {
				SubkeyEntry c = (SubkeyEntry)subkeys.get(i1 - 1);
				if ((!c.hasEncryptionSubkey()) && isKeyUsable(c.getKeyBits(), !c.isValid() ? i : c.getKeyFlags(),
						 flag, flag1)) {
					return c.getKeyPacket();
				}
			}
		}
		return null;
	}

	/**
	 * l is a signature creation time or 0. A revoked key throws 139 unless l is non-zero, the
	 * revocation class is 1 or 3, and the revoking entry reports isCreatedAfter(l); so l = 0
	 * always throws on a revoked key.
	 */
	private void checkNotRevoked(long l) {
		if (this.isRevoked()) {
			int j = this.getRevocationClass();
			if (((l == 0L) || ((j != 1) && (j != 3))) ||
				 !((SignedKeyEntry)this.revokers.get(this.findRevocationIndex()))
					.isCreatedAfter(l)) 
				throw new ComponentException(139, "The key is revoked.");
		}
	}

	private void addSubkey(SubkeyEntry c, SecretKeyPacket m, String s, int i, byte hashAlg, int i1) {
		SignaturePacket ci1 = new SignaturePacket();
		// A type 24 binding signature over the subkey packet with flags, hash and expiration; it
		// is set on the entry through setPrimaryKey before the entry is added.
		ci1.setSignatureType(24);
		ci1.addDefaultSubpackets(24);

		ci1.setKeyFlags(i);
		ci1.setHashAlgorithm(hashAlg);
		ci1.setKeyExpirationTime(i1);
		ci1.setPublicKeyAlgorithm(m.getAlgorithm());
		ci1.signKeyPacket(m, s, c.getKeyPacket());
		c.setPrimaryKey(ci1);
		this.subkeys.add(c);
	}

	/**
	 * The cache is rebuilt only when forced or empty. The user id with the newest self-signature
	 * fills primaryUserIdBuffer, and all the others are joined with ", " into revokerBuffer.
	 */
	private void rebuildUserIdNames(boolean flag) {
		if ((flag) || (this.primaryUserIdBuffer.length() <= 0)) {
			this.primaryUserIdBuffer.clear();
			this.revokerBuffer.clear();
			
			if (this.userIds.size() > 0) {
				if (this.userIds.size() == 1) {
					UserIdEntry u = (UserIdEntry)this.userIds.get(0);
					this.primaryUserIdBuffer.setText(u.getUserIdName());
				}
				else {
					UserIdEntry u = null;
					// The entry already held is kept unless the next one reports isNewerThan it,
					// so on a tie the earlier user id stays chosen.
					for (int i = 0; i < this.userIds.size(); i++) {
						UserIdEntry u1 = (UserIdEntry)this.userIds.get(i);
						if (u != null && !u1.isNewerThan(u)) {
							u1 = u;
						}
						u = u1;
					}
					if (u != null) {
						this.primaryUserIdBuffer.setText(u.getUserIdName());
						for (int i = 0; i < this.userIds.size(); i++) {
							UserIdEntry u1 = (UserIdEntry)this.userIds.get(i);
							// Compares by identity, so only the chosen entry itself is left out.
							if (u != u1) {
								if (this.revokerBuffer.length() > 0) this.revokerBuffer.append(", ");
								
								this.revokerBuffer.append(u1.getUserIdName());
							}
						}
					}
				}
			}
		}
	}

	private int findUserIdIndex(String s) {
		// Returns the index of the first user id matching s by matchesUserId. When s contains "@"
		// after its first character, a name containing "<s>" after its start also matches, e.g. s
		// "a@b" matches "Ann <a@b>".
		if (CryptoUtil.isNullOrEmpty(s)) {
			return -1;
		}
		else {
			ByteBuffer f = new ByteBuffer();
			f.appendChar('<');
			f.append(s);
			f.appendChar('>');
			ByteBuffer f1 = new ByteBuffer();
			f1.setText(s);
			boolean flag = f1.indexOf("@") > 0;
			for (int i = 0; i < this.userIds.size(); i++) {
				f1.setText(((UserIdEntry)this.userIds.get(i)).getUserIdName());
				if (f1.matchesUserId(s) || 
					 flag && f1.indexOf(f.getText()) > 0) {
					return i;
				}
			}
			return -1;
		}
	}

	private int findSubkeyIndex(String s) {
		if (CryptoUtil.isNullOrEmpty(s)) {
			return -1;
		}
		else {
			ByteBuffer f = new ByteBuffer();
			this.writePrimaryKeyId(f);
			ByteBuffer f1 = new ByteBuffer();
			this.writeRevokerId(f1);
			// Index 0 is the primary, matched by fingerprint or key id text; subkeys return their
			// position plus 1, and -1 means no match.
			if (f.matchesKeyId(s) || f1.matchesKeyId(s)) return 0;
			
			for (int i = 0; i < this.subkeys.size(); i++) {
				SubkeyEntry c = (SubkeyEntry)this.subkeys.get(i);
				f.setText(c.exportSecretKey());
				f1.setText(c.exportPublicKey());
				if (f.matchesKeyId(s) || f1.matchesKeyId(s)) {
					return i + 1;
				}
			}
			return -1;
		}
	}
	
	private void attachSubkeyPacket(SignaturePacket ci1) 
	throws ComponentException
	{
		// Only these four signature types are handled and others are ignored: types 24 and 25 are
		// set on the most recent subkey through setPrimaryKey, types 32 and 40 are added with
		// addSubkey.
		if (ci1.getSignatureType() == 24 || ci1.getSignatureType() == 25
				 || ci1.getSignatureType() == 40 || ci1.getSignatureType() == 32) {
			if (this.primaryKey == null) {
				throw new ComponentException(119, "Missing Primary key packet.");
			}
			if (this.subkeys.size() <= 0) {
				throw new ComponentException(119, "Missing User Id packet.");
			}
			SubkeyEntry c = (SubkeyEntry)this.subkeys.get(this.subkeys.size() - 1);
			if (ci1.getSignatureType() != 24 && 
				ci1.getSignatureType() != 25) {
				c.addSubkey(ci1);
			}
			else {
				c.setPrimaryKey(ci1);
			}
		}
	}

	private void attachUserIdPacket(SignaturePacket ci1) 
	throws ComponentException
	{
		// Types 16 to 19 go to the most recently read user id; other types are ignored.
		if (ci1.getSignatureType() >= 16 && 
			 ci1.getSignatureType() <= 19) {
			if (this.primaryKey == null) {
				throw new ComponentException(119, "Missing Primary key packet.");
			}
			if (this.userIds.size() <= 0) {
				throw new ComponentException(119, "Missing User Id packet.");
			}
			UserIdEntry u = (UserIdEntry)this.userIds.get(this.userIds.size() - 1);
			ByteBuffer f = new ByteBuffer();
			this.primaryKey.getKeyId(f);
			// The first 8 bytes of the issuer id are compared with the primary key id: a match is
			// a self-signature, anything else a certification, both with status 0.
			boolean flag = f.equalsBytes(ci1.getIssuerKeyId(), 8);
			if (flag) {
				u.setSelfSignature(ci1, 0);
			}
			else {
				u.addCertification(ci1, 0);
			}
		}
	}
	
	/**
	 * Parses i bytes of abyte0 into key blocks appended to vector. With flag false any structure
	 * error throws 117; with flag true the failing block is reported to k and parsing resumes at
	 * the next key packet.
	 */
	public static void parseKeys(
		byte abyte0[], int i, Vector vector, boolean flag, ErrorHandler k) 
	throws ComponentException
	{
		if (abyte0 != null && i > 0) {
			Vector vector1 = new Vector();
			KeyUtil.readPackets(vector1, abyte0, i);
			
			if (vector1.size() > 0) {
				// parser state: 0 key packet, 1/6 direct key signatures, 2/3 user ids,
				// 4 user attributes, 5 subkeys
				int j = 0;
				PgpKey2 hi1 = null;
				ByteBuffer f = new ByteBuffer();
				for (int k1 = 0; k1 < vector1.size(); k1++) {
					PgpPacket bx1 = (PgpPacket)vector1.get(k1);
					// Tag 12 packets are skipped in every state.
					if (bx1.getTag() != 12) {
						switch (j) {
						case 0:
							// A new key packet closes the previous block, which is stored unless
							// it was dropped after an error.
							if (hi1 != null) {
								vector.add(hi1);
							}
							hi1 = new PgpKey2();
							if (bx1.getTag() != 6 &&
								 bx1.getTag() != 5) {
								// A signature before any key packet starts a block with no
								// primary; k1-- makes the loop read it again in state 6.
								if (bx1.getTag() == 2) {
									k1--;
									j = 6;
									continue;
								}
								f.setText("Invalid key data. Unexpected packet type.");
								if (flag) break;
								throw new ComponentException(117, f.getText());
							}
							// Tag 6 gives a PublicKeyPacket and tag 5 a SecretKeyPacket, filled
							// from the packet's data.
							hi1.primaryKey = bx1.getTag() == 6 ? 
								new PublicKeyPacket() : new SecretKeyPacket();
							hi1.primaryKey.appendData(bx1.getData(), bx1.getLength());
							j = 1;
							break;

						case 6:
						case 1:
							// Signatures right after the key are bound to the primary and stored
							// in revokers. From state 6 one signature moves straight to state 5,
							// so a stand-alone revocation is followed only by subkey handling.
							if (bx1.getTag() == 2) {
								SignedKeyEntry dm1 = new SignedKeyEntry();
								dm1.update(hi1.primaryKey, (SignaturePacket)bx1);
								hi1.revokers.add(dm1);
								if (j == 6)
									j = 5;
								continue;
							}
							// Any other packet is handed back (k1--) and read again as a user id
							// in state 2.
							k1--;
							j = 2;
							break;

						case 2:
						case 3:
							if (bx1.getTag() == 13) {
								UserIdEntry u = new UserIdEntry();
								u.setUserId((TextProperty)bx1);
								hi1.userIds.add(u);
								j = 3;
								break;
							}
							// After at least one user id, signatures attach to the last user id;
							// in state 2 a packet that is not a user id is an error.
							if ((j != 2) &&
								 bx1.getTag() == 2) {
								hi1.attachUserIdPacket((SignaturePacket)bx1);
								continue;
							}
							if (j == 2)
							{
								f.setText("Invalid key data. Expected User Id packet.");
								if (flag) break;
								throw new ComponentException(117, f.getText());
							}
							// Anything else ends the user id section and is read again in state 4.
							k1--;
							j = 4;
							break;

						case 4:
							if (bx1.getTag() == 17) {
								AttributeEntry j2 = new AttributeEntry();
								j2.setAttribute((UserAttributePacket)bx1);
								hi1.attributes.add(j2);
								break;
							}
							// A signature here always follows an attribute, because the packet
							// that enters state 4 is neither tag 13 nor tag 2, so the list is not
							// empty.
							if (bx1.getTag() == 2) {
								((AttributeEntry)hi1.attributes.get(hi1.attributes.size() - 1))
									.addSignature((SignaturePacket)bx1);
								break;
							}
							// Another user id returns to state 3; any other packet moves on to the
							// subkeys.
							if (bx1.getTag() == 13) {
								k1--;
								j = 3;
							}
							else {
								k1--;
								j = 5;
							}
							break;

						case 5:
							// Tags 14 and 7 start a subkey entry, signatures attach to the last
							// subkey, and any other packet is read again in state 0 as the next
							// key.
							if (bx1.getTag() == 14 || 
								bx1.getTag() == 7) {
								SubkeyEntry c = new SubkeyEntry();
								c.setKeyPacket((PublicKeyPacket)bx1);
								hi1.subkeys.add(c);
							}
							else if (bx1.getTag() == 2) {
								hi1.attachSubkeyPacket((SignaturePacket)bx1);
							}
							else {
								k1--;
								j = 0;
							}
							break;
						}
						// Lenient recovery: skip to the packet before the next tag 6 or 5, so the
						// outer loop's increment lands on that key packet.
						if (flag && f.length() > 0)
						{
							for (k1++; k1 < vector1.size(); k1++)
							{
								PgpPacket bx2 = (PgpPacket)vector1.get(k1);
								if (bx2.getTag() != 6 && 
									bx2.getTag() != 5) {
									continue;
								}
								k1--;
								break;
							}

							// When no further key packet exists k1 equals the size and the report
							// is left to the end-of-input check; otherwise the block is reported
							// and dropped.
							if (k1 != vector1.size())
							{
								reportLoadFailure(hi1, f.getText(), k);
								if (hi1 != null) hi1 = null;
							}
							f.clear();
							j = 0;
						}
					}
				}
				// The last block is kept only if parsing reached state 2 or beyond; e.g. a key
				// packet followed only by direct signatures ends in state 1 and is rejected.
				if (hi1 != null && j >= 2) {
					vector.add(hi1);
				}
				else if (flag) {
					reportLoadFailure(hi1, "Invalid key data.", k);
				}
				else {
					throw new ComponentException(117, "Invalid key data.");
				}
			}
		}
	}

	/**
	 * Strict collection, so a block without a primary key or without user ids throws 118.
	 */
	public static void writeKey(PgpKey2 hi1, ByteBuffer f)
	throws ComponentException
	{
		Vector vector = new Vector();
		collectPackets(hi1, true, vector);
		KeyUtil.writePackets(vector, f);
	}

	public static void writeKeys(Vector vector, ByteBuffer f)
	throws ComponentException
	{
		// A null or empty vector writes nothing; otherwise all blocks are written as one packet
		// sequence.
		if (vector != null && vector.size() > 0) {
			Vector vector1 = new Vector();
			int i;
			for (i = 0; i < vector.size(); i++) {
				PgpKey2.collectPackets((PgpKey2) vector.get(i), true, vector1);
			}
			KeyUtil.writePackets(vector1, f);
		}
	}
	
	/**
	 * Packet order is primary key, revokers signatures, each user id with its signatures, each
	 * attribute with its signatures, then each subkey with its packets, the order parseKeys reads
	 * back. flag turns on the primary and user id checks.
	 */
	public static void collectPackets(PgpKey2 hi1, boolean flag, Vector vector)
	throws ComponentException
	{
		int i;
		if (flag && hi1.primaryKey == null) {
			throw new ComponentException(118,
				"Invalid key structure. Key must has primary key packet.");
		}
		vector.add(hi1.primaryKey);
		for (i = 0; i < hi1.revokers.size(); i++) {
			vector.add(((SignedKeyEntry)hi1.revokers.get(i)).getSignature());
		}
		if (flag && hi1.userIds.size() <= 0) {
			throw new ComponentException(118,
				"Invalid key structure. Key must has one user id packet at least.");
		}
		for (i = 0; i < hi1.userIds.size(); i++) {
			UserIdEntry u = (UserIdEntry)hi1.userIds.get(i);
			vector.add(u.getUserId());
			u.collectSignatures(vector);
		}
		for (i = 0; i < hi1.attributes.size(); i++) {
			AttributeEntry j = (AttributeEntry)hi1.attributes.get(i);
			vector.add(j.getAttribute());
			j.collectSignatures(vector);
		}
		for (i = 0; i < hi1.subkeys.size(); i++) {
			SubkeyEntry c = (SubkeyEntry)hi1.subkeys.get(i);
			vector.add(c.getKeyPacket());
			c.collectKeys(vector);
		}
	}
	
	/**
	 * s is the user id text and s1 the passphrase; b2 and i1 go to generateKey for the primary, i2
	 * for the subkey; i holds the requested flags, i3 the expiration value, and flag selects
	 * version 3.
	 */
	public static PgpKey2 createKey(String s, String s1, int i, byte hashAlg, byte protectionAlg, byte b2,
			int i1, int i2, int i3, boolean flag) throws CryptException
	{
		PgpKey2 hi1 = new PgpKey2();
		hi1.primaryKey = new SecretKeyPacket();
		Object k1 = CryptoUtil.generateKey(b2, i1);
		((SecretKeyPacket)hi1.primaryKey).setKeyMaterial(k1);

		((SecretKeyPacket)hi1.primaryKey).setProtectionAlgorithm(protectionAlg);
		((SecretKeyPacket)hi1.primaryKey).setVersion(!flag ? 4 : 3);
		// Version 3 keeps the expiration on the key itself as days obtained from i3 through
		// secondsToDays.
		if (flag) {
			((SecretKeyPacket)hi1.primaryKey).setExpireDays(CryptoUtil.secondsToDays(i3));
		}
		((SecretKeyPacket)hi1.primaryKey).setPassphrase(s1);
		// For algorithm 17 with bit 4 or 8 requested, those bits move to a new algorithm 16
		// subkey: i = 14 leaves 14 & -13 = 2 for the user id and gives 14 & 12 = 12 to the subkey.
		// Otherwise all of i goes to the single user id.
		if (b2 == 17 && 
			 ((i & 4) != 0 || (i & 8) != 0)) {
			hi1.addUserId(s, (SecretKeyPacket)hi1.primaryKey, s1, 
				 i & -13, hashAlg, i3);
			RsaKeyData2 hg1 = new RsaKeyData2();
			SubkeyEntry c = new SubkeyEntry();
			hg1.setKeyMaterial(CryptoUtil.generateKey(16, i2));
			hg1.setAlgorithm((byte) 16);
			// The subkey is protected with the same passphrase as the primary.
			hg1.setPassphrase(s1);
			c.setKeyPacket(hg1);
			hi1.addSubkey(c, (SecretKeyPacket)hi1.primaryKey, s1, 
				 i & 12, hashAlg, i3);
		}
		else {
			hi1.addUserId(s, (SecretKeyPacket)hi1.primaryKey, s1, 
				 i, hashAlg, i3);
		}
		return hi1;
	}

	private static void reportLoadFailure(PgpKey2 hi1, String s, ErrorHandler k) {
		ByteBuffer f = new ByteBuffer();
		ByteBuffer f1 = new ByteBuffer();
		// The key id is added only when the block has a primary; a failure while writing it is
		// ignored, so a message is still produced.
		if (hi1 != null && !hi1.hasNoPrimary()) {
			try {
				hi1.writeRevokerId(f);
			}
			catch (Exception e) {}
		}
		f1.setText("Failed to load key. ");
		f1.append(s);
		if (f.length() > 0) {
			f1.append(" Key Id: ");
			f1.appendText(f.getText(), f.length());
		}
		// The message is "Failed to load key. " plus s, then " Key Id: " and the id when one was
		// found, passed to k's addPrefix.
		k.addPrefix(f1.getText(), f1.length());
	}

	// Other names PgpKey uses for the methods above.
	public void writeUserIds(ByteBuffer f) { writeRevokerBuffer(f); }
	/**
	 * Runs isRevoker, so s is matched against revoker fingerprints.
	 */
	public boolean containsUserId(String s) { return isRevoker(s); }
	public void linkPublicKey(PgpKey2 hi1) { copyTo(hi1); }
	public void certifyUserIdWith(PgpKey2 hi1, String s, byte b, String s1) { certifyUserIds(hi1, s, b, s1); }
	/**
	 * Runs addSignedUserId: s1 becomes a new user id self-signed with hi1's secret primary,
	 * unlocked with passphrase s.
	 */
	public void changeKeyPassphrase(PgpKey2 hi1, String s, byte b, String s1) { addSignedUserId(hi1, s, b, s1); }
	public void setKeyExpiration(PgpKey2 hi1, String s, int i) { protectKeys(hi1, s, i); }
	public void addRevokerKey(PgpKey2 hi1, String s, byte b, String s1, boolean flag) { addRevoker(hi1, s, b, s1, flag); }
	/**
	 * Runs addRevocationFrom, which verifies hi1's revocation and appends it to this key's
	 * revokers.
	 */
	public void removeRevoker(PgpKey2 hi1) { addRevocationFrom(hi1); }
	/**
	 * Runs addRevocationSignature, which revokes this key's primary or the subkey named by s1.
	 */
	public void certifyKeyWith(PgpKey2 hi1, String s, String s1, byte b, int i, String s2) { addRevocationSignature(hi1, s, s1, b, i, s2); }
	/** Takes hi1's revokers and subkey signatures into this half (copyKeyDataTo copies the other way). */
	public void mergeFrom(PgpKey2 hi1) { hi1.copyKeyDataTo(this); }
	public boolean verifyKeySignature(PgpKey2 hi1, SignaturePacket ci1, PublicKeyPacket bx1) { return verifySignatureWith(hi1, ci1, bx1); }
	public boolean verifyUserIdSignature(PgpKey2 hi1, SignaturePacket ci1, TextProperty bx1) { return verifySignatureWith(hi1, ci1, bx1); }
	public static void writeKeyBlock(PgpKey2 hi1, ByteBuffer f) { writeKey(hi1, f); }
	public static void writeKeys(PgpKey2 hi1, ByteBuffer f) { writeKey(hi1, f); }
	public static void collectKeyPackets(PgpKey2 hi1, boolean flag, Vector vector) { collectPackets(hi1, flag, vector); }
	public boolean isRevocation() { return isRevokedWithoutPrimary(); }
	public boolean isSecret() { return isSecretKey(); }
	public void getKeyName(ByteBuffer f) { writePrimaryKeyId(f); }
}
