/*
 * Models a signature packet: it holds the signature fields, writes them in writeBody and reads
 * them back in parseBody, and lets callers get and set values that version 4 keeps in typed
 * subpackets and version 3 keeps in fixed fields. The field getters call finishParse before
 * reading, and the setters call startWriting after a change, which keeps the parsed state and the
 * encoded bytes in step. Signing and verifying each build a digest with one of two routines:
 * hashSignedKey adds to a hash the caller supplies, and hashSignedContent hashes a given packet.
 * Both end with a trailer built from the signature's own fields, and that trailer differs between
 * versions. prepareSignedData then stores the left two digest bytes and the signature values, and
 * verifySignature checks those two bytes before the full check.
 */
package ZaldeBex;

import java.util.Vector;

class SignaturePacket extends PgpPacket {
   /**
    * Shared empty result returned by getIssuerKeyId and getRevocationKey when nothing is present;
    * every such caller gets the same array instance.
    */
   static final byte[] EMPTY_BYTES = new byte[0];
   /**
    * Subpackets that fall inside the hashed area; the getter hands out this same Vector, and
    * changes made through it get no startWriting call from this class.
    */
   private Vector hashedSubpackets = new Vector();
   /**
    * Subpackets written after the hashed area, so the digest does not cover them; setIssuerKeyId
    * adds a new issuer subpacket here.
    */
   private Vector unhashedSubpackets = new Vector();
   /**
    * First two digest bytes, stored when signing and compared in verifySignature before the full
    * signature check.
    */
   private ByteBuffer leftHash = new ByteBuffer();
   /**
    * The whole signature, or its first half when the public-key algorithm is 17; writeBody writes
    * each non-empty buffer as an MPI.
    */
   private ByteBuffer signedData1 = new ByteBuffer();
   /**
    * Second half of a split signature; it is cleared, and so not written, for unsplit ones.
    */
   private ByteBuffer signedData2 = new ByteBuffer();
   /**
    * Issuer key ID as a fixed field; writeBody writes it only for version 3, and version 4 readers
    * use the issuer subpacket instead.
    */
   private ByteBuffer issuerKeyId = new ByteBuffer();
   private int version;
   private int signatureType;
   private int publicKeyAlgorithm;
   private int hashAlgorithm;
   /**
    * Byte count from the start of the body to the end of the hashed subpacket area; it is set in
    * writeBody and parseBody and bounds the prefix of getData that gets hashed.
    */
   private int hashedDataLength;
   /**
    * Creation time that is read and written only for version 3; version 4 takes it from a
    * subpacket.
    */
   private long creationTime;

   public SignaturePacket() {
      // A new packet starts at version 4 with empty subpacket lists and the current time, and
      // writeBody emits these tag and algorithm numbers unless a setter changes them.
      this.setTag(2);
      this.version = 4;
      this.signatureType = 0;
      this.publicKeyAlgorithm = 1;
      this.hashAlgorithm = 2;
      this.hashedDataLength = 0;
      this.creationTime = CryptoUtil.currentTime();
   }

   public int getVersion() {
      this.finishParse();
      return this.version;
   }

   /**
    * An equal value returns early, so nothing is rewritten; any value other than 3 or 4 throws
    * before the field changes. A version of 3 or lower also clears the complete flag before the
    * body is marked for rewriting.
    */
   public void setVersion(int value) {
      if (this.version != value) {
         this.checkVersion(value);
         this.version = value;
         if (this.version <= 3) {
            this.setComplete(false);
         }

         this.startWriting();
      }

   }

   public int getSignatureType() {
      this.finishParse();
      return this.signatureType;
   }

   public void setSignatureType(int value) {
      if (this.signatureType != value) {
         this.signatureType = value;
         this.startWriting();
      }

   }

   public int getPublicKeyAlgorithm() {
      this.finishParse();
      return this.publicKeyAlgorithm;
   }

   public void setPublicKeyAlgorithm(int value) {
      if (this.publicKeyAlgorithm != value) {
         this.publicKeyAlgorithm = value;
         this.startWriting();
      }

   }

   public int getHashAlgorithm() {
      this.finishParse();
      return this.hashAlgorithm;
   }

   public void setHashAlgorithm(int value) {
      if (this.hashAlgorithm != value) {
         this.hashAlgorithm = value;
         this.startWriting();
      }

   }

   public Vector getHashedSubpackets() {
      this.finishParse();
      return this.hashedSubpackets;
   }

   public Vector getUnhashedSubpackets() {
      this.finishParse();
      return this.unhashedSubpackets;
   }

   /**
    * Returns the stored bytes of the buffer; use getLeftHashLength for how many of them are valid.
    */
   public byte[] getLeftHash() {
      this.finishParse();
      return this.leftHash.getBytes();
   }

   public int getLeftHashLength() {
      this.finishParse();
      return this.leftHash.length();
   }

   /**
    * Copies length bytes from value; prepareSignedData passes 2, so only the left two bytes of the
    * digest are kept.
    */
   public void setLeftHash(byte[] value, int length) {
      this.leftHash.copyFrom(value, length);
      this.startWriting();
   }

   public byte[] getSignedData1() {
      this.finishParse();
      return this.signedData1.getBytes();
   }

   public int getSignedData1Length() {
      this.finishParse();
      return this.signedData1.length();
   }

   public byte[] getSignedData2() {
      this.finishParse();
      return this.signedData2.getBytes();
   }

   public int getSignedData2Length() {
      this.finishParse();
      return this.signedData2.length();
   }

   /**
    * hashedDataLength is assigned only in writeBody and parseBody, so getData, whose result is
    * discarded here, is called for the encoding it brings about before the field is read.
    */
   public int getHashedDataLength() {
      this.finishParse();
      this.getData();
      return this.hashedDataLength;
   }

   // adds a creation time subpacket, plus preference subpackets for certification signatures
   public void addDefaultSubpackets(int type) {
      // A new creation-time subpacket is added on each call, so two calls leave two, and
      // findSubpacket returns the first of them.
      CreationTimeSubpacket creation = (CreationTimeSubpacket)createPacket(2, false);
      creation.setTime(CryptoUtil.currentTime());
      this.hashedSubpackets.add(creation);
      // Signature types 16 through 19 get five preference subpackets whose values come from the
      // CryptoUtil defaults. Any other type gets the creation time alone.
      if (type <= 19 && type >= 16) {
         PreferredSymmetricSubpacket symmetric = (PreferredSymmetricSubpacket)createPacket(11, false);
         symmetric.setValue(CryptoUtil.defaultSymmetricAlgorithms(), CryptoUtil.defaultSymmetricAlgorithmsLength());
         this.hashedSubpackets.add(symmetric);
         PreferredHashSubpacket hash = (PreferredHashSubpacket)createPacket(21, false);
         hash.setValue(CryptoUtil.defaultHashAlgorithms(), CryptoUtil.defaultHashAlgorithmsLength());
         this.hashedSubpackets.add(hash);
         PreferredCompressionSubpacket compression = (PreferredCompressionSubpacket)createPacket(22, false);
         compression.setValue(CryptoUtil.defaultCompressionAlgorithms(), CryptoUtil.defaultCompressionAlgorithmsLength());
         this.hashedSubpackets.add(compression);
         FeaturesSubpacket features = (FeaturesSubpacket)createPacket(30, false);
         byte[] flag = new byte[]{1};
         features.setValue(flag, 1);
         this.hashedSubpackets.add(features);
         KeyServerPreferencesSubpacket keyServer = (KeyServerPreferencesSubpacket)createPacket(23, false);
         flag[0] = -128;
         keyServer.setValue(flag, 1);
         this.hashedSubpackets.add(keyServer);
      }
   }

   /**
    * Only this signature's own hashed part and trailer are added here, so whatever else the
    * signature covers must already be in hash.
    */
   public boolean verifyWithHash(PublicKeyPacket key, DigestBase hash) throws ComponentException {
      ByteBuffer digest = new ByteBuffer();
      this.hashSignedKey(hash, digest);
      return this.verifySignature(key, digest.getBytes(), digest.length());
   }

   /**
    * The digest uses this packet's hash algorithm, and the same key both frames the hashed data
    * and checks the signature.
    */
   public boolean verifyPacket(PublicKeyPacket key, PgpPacket signed) throws ComponentException {
      ByteBuffer digest = new ByteBuffer();
      this.hashSignedContent(key, signed, digest);
      return this.verifySignature(key, digest.getBytes(), digest.length());
   }

   /**
    * signedKey is hashed as the key the signature covers, while key checks the result; this is for
    * one key signing over another key's packet.
    */
   public boolean verifyPacketWithKey(PublicKeyPacket key, PublicKeyPacket signedKey, PgpPacket signed) throws ComponentException {
      ByteBuffer digest = new ByteBuffer();
      this.hashSignedContent(signedKey, signed, digest);
      return this.verifySignature(key, digest.getBytes(), digest.length());
   }

   /**
    * The version is copied from the signing key first, because the trailer hashed next differs
    * between versions 3 and 4.
    */
   public void signWithHash(SecretKeyPacket key, String passphrase, DigestBase hash) throws ComponentException {
      ByteBuffer digest = new ByteBuffer();
      this.setVersion(key.getKeyVersion());
      this.hashSignedKey(hash, digest);
      this.prepareSignedData(key, passphrase, digest.getBytes(), digest.length());
   }

   /**
    * Hashes with the signing key's public part as the framing key, then signs the digest with the
    * key opened by passphrase.
    */
   public void signPacket(SecretKeyPacket key, String passphrase, PgpPacket signed) throws ComponentException {
      ByteBuffer digest = new ByteBuffer();
      this.setVersion(key.getKeyVersion());
      this.hashSignedContent(key, signed, digest);
      this.prepareSignedData(key, passphrase, digest.getBytes(), digest.length());
   }

   /**
    * signedKey frames the hashed data and key produces the signature, as in verifyPacketWithKey.
    */
   public void signPacketWithKey(SecretKeyPacket key, PublicKeyPacket signedKey, String passphrase, PgpPacket signed) throws ComponentException {
      ByteBuffer digest = new ByteBuffer();
      this.setVersion(key.getKeyVersion());
      this.hashSignedContent(signedKey, signed, digest);
      this.prepareSignedData(key, passphrase, digest.getBytes(), digest.length());
   }

   /**
    * Delegates unchanged to verifyPacket.
    */
   public boolean verifyWithPacket(PublicKeyPacket key, PgpPacket signed) throws ComponentException {
      return this.verifyPacket(key, signed);
   }

   /**
    * Delegates unchanged to verifyPacketWithKey.
    */
   public boolean verifyWithKeyAndPacket(PublicKeyPacket key, PublicKeyPacket signedKey, PgpPacket signed) throws ComponentException {
      return this.verifyPacketWithKey(key, signedKey, signed);
   }

   /**
    * Delegates unchanged to signPacket.
    */
   public void signKeyPacket(SecretKeyPacket key, String passphrase, PgpPacket signed) throws ComponentException {
      this.signPacket(key, passphrase, signed);
   }

   public byte[] getKeyId() {
      return this.getIssuerKeyId();
   }

   /**
    * Version 3 returns the fixed field. Otherwise the result is the ID from the first issuer
    * subpacket found, hashed list first, or EMPTY_BYTES if there is none.
    */
   public byte[] getIssuerKeyId() {
      byte[] keyId;
      if (this.getVersion() == 3) {
         keyId = this.issuerKeyId.getBytes();
      } else {
         IssuerSubpacket issuer = (IssuerSubpacket)this.findSubpacket(16);
         keyId = issuer == null ? EMPTY_BYTES : issuer.getKeyId();
      }

      return keyId;
   }

   /**
    * Stores the ID in two places: in an issuer subpacket, created in the unhashed list when
    * neither list has one, and in the version 3 field. Because a new subpacket goes outside the
    * hashed area, adding it after the digest is taken leaves the signed bytes unchanged.
    */
   public void setIssuerKeyId(byte[] value, int length) {
      IssuerSubpacket issuer = (IssuerSubpacket)this.findSubpacket(16);
      if (issuer == null) {
         IssuerSubpacket created = (IssuerSubpacket)createPacket(16, false);
         created.setKeyId(value, length);
         this.getUnhashedSubpackets().add(created);
      } else {
         issuer.setKeyId(value, length);
      }

      this.issuerKeyId.copyFrom(value, length);
      this.startWriting();
   }

   /**
    * A version 4 packet with no creation-time subpacket reports 0, not the constructor's time.
    */
   public long getCreationTime() {
      long time;
      if (this.getVersion() == 3) {
         time = this.creationTime;
      } else {
         CreationTimeSubpacket creation = (CreationTimeSubpacket)this.findSubpacket(2);
         time = creation == null ? 0L : creation.getTime();
      }

      return time;
   }

   /**
    * The certify flag and the revocation-key data share one type 12 subpacket; both setters find
    * it or create it in the hashed list, so later calls update the same object.
    */
   public void setRevocationKeySensitive(boolean value) {
      PublicKeyPacket2 subpacket = (PublicKeyPacket2)this.findSubpacket(12);
      if (subpacket == null) {
         PublicKeyPacket2 created = (PublicKeyPacket2)createPacket(12, false);
         created.setCertifyFlag(value);
         this.getHashedSubpackets().add(created);
      } else {
         subpacket.setCertifyFlag(value);
      }

      this.startWriting();
   }

   public void setRevocationKey(byte[] value, int length) {
      PublicKeyPacket2 subpacket = (PublicKeyPacket2)this.findSubpacket(12);
      if (subpacket == null) {
         PublicKeyPacket2 created = (PublicKeyPacket2)createPacket(12, false);
         created.setKeyData(value, length);
         this.getHashedSubpackets().add(created);
      } else {
         subpacket.setKeyData(value, length);
      }

      this.startWriting();
   }

   /**
    * With no subpacket present, true adds nothing, and only false creates one. An existing
    * subpacket is updated with either value.
    */
   public void setRevocable(boolean value) {
      RevocableSubpacket subpacket = (RevocableSubpacket)this.findSubpacket(7);
      if (subpacket == null) {
         if (!value) {
            RevocableSubpacket created = (RevocableSubpacket)createPacket(7, false);
            created.setRevocable(value);
            this.getHashedSubpackets().add(created);
         }
      } else {
         subpacket.setRevocable(value);
      }

      this.startWriting();
   }

   /**
    * Returns 0 for version 3 or when no type 9 subpacket exists.
    */
   public int getKeyExpirationTime() {
      int seconds = 0;
      if (this.getVersion() != 3) {
         BlockCipherParams subpacket = (BlockCipherParams)this.findSubpacket(9);
         seconds = subpacket == null ? 0 : subpacket.getSeconds();
      }

      return seconds;
   }

   /**
    * A positive value creates or updates the subpacket, and zero or a negative value removes an
    * existing one from the hashed list. A missing subpacket with a value of 0 or less changes
    * nothing, but the packet is still marked for rewriting.
    */
   public void setKeyExpirationTime(int seconds) {
      BlockCipherParams subpacket = (BlockCipherParams)this.findSubpacket(9);
      if (subpacket == null && seconds > 0) {
         BlockCipherParams created = (BlockCipherParams)createPacket(9, false);
         created.setSeconds(seconds);
         this.getHashedSubpackets().add(created);
      } else if (subpacket != null) {
         if (seconds <= 0) {
            this.getHashedSubpackets().remove(subpacket);
         } else {
            subpacket.setSeconds(seconds);
         }
      }

      this.startWriting();
   }

   /**
    * Lets callers tell a real flags subpacket apart from the default of 15 that getKeyFlags
    * reports when none exists.
    */
   public boolean hasKeyFlags() {
      return this.getVersion() != 3 && this.findSubpacket(27) != null;
   }

   /**
    * 15 sets the low four bits; version 3 packets, and version 4 ones without a type 27 subpacket,
    * report it. Otherwise the first value byte is read as unsigned.
    */
   public int getKeyFlags() {
      int flags;
      if (this.getVersion() == 3) {
         flags = 15;
      } else {
         KeyFlagsSubpacket subpacket = (KeyFlagsSubpacket)this.findSubpacket(27);
         flags = subpacket == null ? 15 : subpacket.getValue()[0] & 255;
      }

      return flags;
   }

   /**
    * Reads the first value byte as unsigned, with no version check; returns 0 when no type 30
    * subpacket is present.
    */
   public int getFeatures() {
      FeaturesSubpacket subpacket = (FeaturesSubpacket)this.findSubpacket(30);
      return subpacket == null ? 0 : subpacket.getValue()[0] & 255;
   }

   public void setKeyFlags(int flags) {
      // Only the low 8 bits are stored; for example 0x123 is kept as 0x23.
      byte[] value = new byte[]{(byte)(flags & 255)};
      KeyFlagsSubpacket subpacket = (KeyFlagsSubpacket)this.findSubpacket(27);
      if (subpacket == null) {
         KeyFlagsSubpacket created = (KeyFlagsSubpacket)createPacket(27, false);
         created.setValue(value, 1);
         this.getHashedSubpackets().add(created);
      } else {
         subpacket.setValue(value, 1);
      }

      this.startWriting();
   }

   /**
    * Returns EMPTY_BYTES for version 3 or when no type 12 subpacket is present.
    */
   public byte[] getRevocationKey() {
      byte[] key;
      if (this.getVersion() == 3) {
         key = SignaturePacket.EMPTY_BYTES;
      } else {
         PublicKeyPacket2 subpacket = (PublicKeyPacket2)this.findSubpacket(12);
         key = subpacket == null ? SignaturePacket.EMPTY_BYTES : subpacket.getPublicKey();
      }

      return key;
   }

   /**
    * The code and the reason text share one type 29 subpacket; its absence or a version 3 packet
    * gives 0.
    */
   public int getRevocationCode() {
      int code = 0;
      if (this.getVersion() != 3) {
         ReasonCodeElement subpacket = (ReasonCodeElement)this.findSubpacket(29);
         code = subpacket == null ? 0 : subpacket.getCode();
      }

      return code;
   }

   /**
    * Finds or creates the shared type 29 subpacket in the hashed list, so setting the code leaves
    * any reason already there untouched.
    */
   public void setRevocationCode(int code) {
      ReasonCodeElement subpacket = (ReasonCodeElement)this.findSubpacket(29);
      if (subpacket == null) {
         ReasonCodeElement created = (ReasonCodeElement)createPacket(29, false);
         created.setCode(code);
         this.getHashedSubpackets().add(created);
      } else {
         subpacket.setCode(code);
      }

      this.startWriting();
   }

   /**
    * Returns an empty string for version 3 or when no type 29 subpacket is present.
    */
   public String getRevocationReason() {
      String reason;
      if (this.getVersion() == 3) {
         reason = "";
      } else {
         ReasonCodeElement subpacket = (ReasonCodeElement)this.findSubpacket(29);
         reason = subpacket == null ? "" : subpacket.getReason();
      }

      return reason;
   }

   /**
    * Updates the same subpacket that setRevocationCode uses, creating it in the hashed list when
    * missing.
    */
   public void setRevocationReason(String reason) {
      ReasonCodeElement subpacket = (ReasonCodeElement)this.findSubpacket(29);
      if (subpacket == null) {
         ReasonCodeElement created = (ReasonCodeElement)createPacket(29, false);
         created.setReason(reason);
         this.getHashedSubpackets().add(created);
      } else {
         subpacket.setReason(reason);
      }

      this.startWriting();
   }

   public void appendPreferredSymmetric(ByteBuffer out) {
      if (this.getVersion() == 3) {
         out.append(AlgorithmDefaults.DEFAULT_SYMMETRIC_ALGORITHMS, 8);
      }

      // Without a type 11 subpacket, the 8-entry default list is appended.
      PreferredSymmetricSubpacket subpacket = (PreferredSymmetricSubpacket)this.findSubpacket(11);
      if (subpacket == null) {
         out.append(AlgorithmDefaults.DEFAULT_SYMMETRIC_ALGORITHMS, 8);
      } else {
         out.append(subpacket.getValue(), subpacket.getValueLength());
      }

   }

   public void appendPreferredHash(ByteBuffer out) {
      if (this.getVersion() == 3) {
         out.append(AlgorithmDefaults.DEFAULT_HASH_ALGORITHMS, 7);
      }

      // Without a type 21 subpacket, the 7-entry default list is appended.
      PreferredHashSubpacket subpacket = (PreferredHashSubpacket)this.findSubpacket(21);
      if (subpacket == null) {
         out.append(AlgorithmDefaults.DEFAULT_HASH_ALGORITHMS, 7);
      } else {
         out.append(subpacket.getValue(), subpacket.getValueLength());
      }

   }

   public void appendPreferredCompression(ByteBuffer out) {
      if (this.getVersion() == 3) {
         out.append(AlgorithmDefaults.DEFAULT_COMPRESSION_ALGORITHMS, 4);
      }

      // Without a type 22 subpacket, the 4-entry default list is appended.
      PreferredCompressionSubpacket subpacket = (PreferredCompressionSubpacket)this.findSubpacket(22);
      if (subpacket == null) {
         out.append(AlgorithmDefaults.DEFAULT_COMPRESSION_ALGORITHMS, 4);
      } else {
         out.append(subpacket.getValue(), subpacket.getValueLength());
      }

   }

   /**
    * Versions 3 and 4 are the only ones accepted; any other value throws code 108 with the version
    * number in the message.
    */
   private void checkVersion(int value) {
      if (value != 3 && value != 4) {
         ByteBuffer message = new ByteBuffer();
         message.setString("Do not support version ");
         message.appendInt(value);
         message.appendString("  signature packet");
         throw new ComponentException(108, message.getString());
      }
   }

   // hashed subpackets are searched before unhashed ones, so a signed value is never overridden
   private PgpPacket findSubpacket(int tag) {
      int hashedStart = 0;
      Vector hashed = this.getHashedSubpackets();

      PgpPacket packet;
      // The getters are used so that a pending parse finishes before the search, and the first
      // match in a list wins.
      for(int i = 0; i < hashed.size(); ++i) {
         packet = (PgpPacket)hashed.get(i);
         if (packet.getTag() == tag) {
            return packet;
         }
      }

      Vector unhashed = this.getUnhashedSubpackets();

      for(int j = hashedStart; j < unhashed.size(); ++j) {
         packet = (PgpPacket)unhashed.get(j);
         if (packet.getTag() == tag) {
            return packet;
         }
      }

      return null;
   }

   private boolean verifySignature(PublicKeyPacket key, byte[] digest, int digestLength) throws ComponentException {
      this.checkVersion(this.getVersion());
      // A digest shorter than two bytes, or a stored left hash not exactly two bytes long, fails
      // at once. A match on the two bytes only filters, and CryptoUtil.verifySignature makes the
      // decision with the hash name of this packet's algorithm.
      if (digestLength >= 2 && this.getLeftHashLength() == 2 && digest[0] == this.getLeftHash()[0] && digest[1] == this.getLeftHash()[1]) {
         boolean valid = CryptoUtil.verifySignature(key.getKeyData(), this.getSignedData1(), this.getSignedData1Length(), this.getSignedData2(), this.getSignedData2Length(), digest, digestLength, CryptoUtil.getHashAlgorithmName(this.getHashAlgorithm()));
         return valid;
      } else {
         return false;
      }
   }

   /**
    * Records the left two digest bytes, signs the digest with the private key opened by
    * passphrase, and splits or stores the result. It then records the issuer ID, so a signed
    * packet ends up holding all the fields writeBody needs.
    */
   private void prepareSignedData(SecretKeyPacket key, String passphrase, byte[] digest, int digestLength) throws ComponentException {
      this.checkVersion(this.getVersion());
      this.setLeftHash(digest, 2);

      try {
         Object privateKey = key.getPrivateKey(passphrase);
         ByteBuffer signature = new ByteBuffer();
         CryptoUtil.appendSignature(privateKey, digest, digestLength, CryptoUtil.getHashAlgorithmName(this.getHashAlgorithm()), signature);
         if (this.getPublicKeyAlgorithm() == 17) {
            // DSA signatures consist of two values of equal length
            int half = signature.length() / 2;
            // A 40-byte signature gives two 20-byte values; an odd 41-byte one gives 20 and 21,
            // with the extra byte going to the second value.
            this.signedData1.copyFrom(signature.getBytes(), half);
            this.signedData2.copyFrom(signature.bytesFrom(half), signature.length() - half);
         } else {
            // Clearing the second buffer keeps a value from an earlier signature out of the
            // output, so writeBody writes a single MPI.
            this.signedData1.copyFrom(signature.getBytes(), signature.length());
            this.signedData2.clear();
         }
      } catch (CryptException e) {
         // A failure to open the key or to sign is rethrown as code 120, with the cause kept.
         throw new ComponentException(e, 120, CryptoUtil.getArmorErrorMessage(120));
      }

      // The issuer is set after the digest has been taken, which is possible because
      // setIssuerKeyId writes to the unhashed area.
      ByteBuffer keyId = new ByteBuffer();
      key.appendKeyId(keyId);
      this.setIssuerKeyId(keyId.getBytes(), keyId.length());
   }

   /**
    * A null hash throws code 508. Otherwise the version's trailer is added to hash and the result
    * is appended to digest.
    */
   private void hashSignedKey(DigestBase hash, ByteBuffer digest) throws ComponentException {
      if (hash == null) {
         throw new ComponentException(508, "hash is null, should not happen!");
      } else {
         this.checkVersion(this.getVersion());
         byte[] trailerHeader = new byte[2];

         try {
            ByteBuffer trailer = new ByteBuffer();
            // For version 4 the hashed prefix of the body is added, then bytes 4 and 0xFF, then
            // hashedDataLength in four bytes.
            if (this.getVersion() == 4) {
               trailerHeader[0] = 4;
               trailerHeader[1] = -1;
               CryptoUtil.updateHashRange(hash, this.getData(), 0, this.getHashedDataLength());
               CryptoUtil.updateHash(hash, trailerHeader, 2);
               this.writeFixedInt(trailer, this.getHashedDataLength(), 4);
            } else if (this.getVersion() == 3) {
               this.writeFixedInt(trailer, this.getSignatureType(), 1);
               this.writeTimestamp(trailer, this.getCreationTime());
            }

            CryptoUtil.hashInput(hash, trailer.getBytes(), trailer.length());
            CryptoUtil.appendDigest(hash, digest);
         } catch (CryptException e) {
            throw new ComponentException(e);
         }
      }
   }

   /**
    * Builds a fresh hash of this packet's algorithm and feeds it, in order, the framed key, the
    * signed packet's bytes as its tag requires, and the trailer. The signature type is checked
    * against the tag first, so a mismatch throws 111 before anything is signed or verified.
    */
   private void hashSignedContent(PublicKeyPacket key, PgpPacket signed, ByteBuffer digest) throws ComponentException {
      this.checkVersion(this.getVersion());
      ByteBuffer buffer = new ByteBuffer();

      try {
         int[] allowedTypes = new int[5];
         byte[] marker = new byte[2];
         DigestBase hash = CryptoUtil.createHash(this.getHashAlgorithm());
         // All packets except tag 11 are preceded by the key, framed as byte 0x99, the key length
         // in two bytes and the key body.
         if (signed.getTag() != 11) {
            marker[0] = -103;
            CryptoUtil.updateHash(hash, marker, 1);
            buffer.clear();
            this.writeFixedInt(buffer, key.getEncodedLength(), 2);
            CryptoUtil.updateHash(hash, buffer.getBytes(), buffer.length());
            CryptoUtil.updateHash(hash, key.getData(), key.getEncodedLength());
         }

         // Tag 13 packets allow signature types 16 to 19; version 4 also frames their bytes with
         // 0xB4 and a four-byte length, while version 3 hashes the raw bytes.
         if (signed.getTag() == 13) {
            allowedTypes[0] = 16;
            allowedTypes[1] = 17;
            allowedTypes[2] = 18;
            allowedTypes[3] = 19;
            marker[0] = -76;
            // A count of 4 keeps the unused fifth slot, which holds 0, from letting a type 0
            // signature through.
            this.checkSignatureType(allowedTypes, 4);
            if (this.getVersion() == 4) {
               CryptoUtil.updateHash(hash, marker, 1);
               buffer.clear();
               this.writeFixedInt(buffer, signed.getLength(), 4);
               CryptoUtil.updateHash(hash, buffer.getBytes(), buffer.length());
            }

            CryptoUtil.updateHash(hash, signed.getData(), signed.getLength());
         } else if (signed.getTag() != 6 && signed.getTag() != 14 && signed.getTag() != 5 && signed.getTag() != 7) {
            if (signed.getTag() != 11) {
               throw new ComponentException(112, "Unsupported signature type.");
            }

            // Tag 11 allows types 0 and 1 and hashes only the entry's content, with no key in
            // front.
            allowedTypes[0] = 0;
            allowedTypes[1] = 1;
            ArchiveEntry literal = (ArchiveEntry)signed;
            this.checkSignatureType(allowedTypes, 2);
            CryptoUtil.updateHash(hash, literal.getContent(), literal.getContentLength());
         } else {
            // Binding and revocation-style types 24, 25, 40, 32 and 31 are accepted for key
            // packets.
            allowedTypes[0] = 24;
            allowedTypes[1] = 25;
            allowedTypes[2] = 40;
            allowedTypes[3] = 32;
            allowedTypes[4] = 31;
            this.checkSignatureType(allowedTypes, 5);
            // Types 24, 25 and 40 also hash the signed packet as a second key, with the same 0x99
            // framing; types 32 and 31 cover only the key hashed above.
            if (this.getSignatureType() == 24 || this.getSignatureType() == 25 || this.getSignatureType() == 40) {
               marker[0] = -103;
               PublicKeyPacket boundKey = (PublicKeyPacket)signed;
               CryptoUtil.updateHash(hash, marker, 1);
               buffer.clear();
               this.writeFixedInt(buffer, boundKey.getEncodedLength(), 2);
               CryptoUtil.updateHash(hash, buffer.getBytes(), buffer.length());
               CryptoUtil.updateHash(hash, boundKey.getData(), boundKey.getEncodedLength());
            }
         }

         // Same trailer as hashSignedKey: the hashed body prefix, bytes 4 and 0xFF, and the prefix
         // length in four bytes.
         if (this.getVersion() == 4) {
            marker[0] = 4;
            marker[1] = -1;
            CryptoUtil.updateHash(hash, this.getData(), this.getHashedDataLength());
            CryptoUtil.updateHash(hash, marker, 2);
            buffer.clear();
            this.writeFixedInt(buffer, this.getHashedDataLength(), 4);
         } else if (this.getVersion() == 3) {
            buffer.clear();
            this.writeFixedInt(buffer, this.getSignatureType(), 1);
            this.writeTimestamp(buffer, this.getCreationTime());
         }

         // The buffer now holds the version's trailer bytes, and hashInput adds them before the
         // digest is read out.
         CryptoUtil.hashInput(hash, buffer.getBytes(), buffer.length());
         CryptoUtil.appendDigest(hash, digest);
      } catch (CryptException e) {
         throw new ComponentException(e);
      }
   }

   /**
    * Only the first count entries are compared; a null array or no match throws 111.
    */
   private void checkSignatureType(int[] allowedTypes, int count) throws ComponentException {
      if (allowedTypes != null) {
         for(int i = 0; i < count; ++i) {
            if (this.getSignatureType() == allowedTypes[i]) {
               return;
            }
         }
      }

      throw new ComponentException(111, "Unexpected signature type.");
   }

   @Override
   protected void writeBody(ByteBuffer out) throws ComponentException {
      this.checkVersion(this.version);
      this.writeFixedInt(out, this.version, 1);
      if (this.version == 3) {
         // parseBody expects this byte and rejects any other value with code 105.
         this.writeFixedInt(out, 5, 1);
      }

      this.writeFixedInt(out, this.signatureType, 1);
      if (this.version == 3) {
         this.writeTimestamp(out, this.creationTime);
         this.writeKeyId(out, this.issuerKeyId.getBytes(), this.issuerKeyId.length());
      }

      this.writeFixedInt(out, this.publicKeyAlgorithm, 1);
      this.writeFixedInt(out, this.hashAlgorithm, 1);
      if (this.version == 4) {
         writeSubpackets(out, this.hashedSubpackets);
         // Counts every byte in out so far, so it marks the end of the hashed area only when out
         // starts empty. For example, 4 header bytes, a two-byte length and 20 subpacket bytes
         // give 26.
         this.hashedDataLength = out.length();
         writeSubpackets(out, this.unhashedSubpackets);
      }

      // The two left-hash bytes are written raw, with no length prefix, which is why parseBody
      // reads exactly 2.
      out.append(this.leftHash.getBytes(), this.leftHash.length());
      // Empty buffers are skipped, so an unsigned packet ends after the left hash.
      if (this.signedData1.length() > 0) {
         this.writeMpi(out, this.signedData1.getBytes(), this.signedData1.length());
      }

      if (this.signedData2.length() > 0) {
         this.writeMpi(out, this.signedData2.getBytes(), this.signedData2.length());
      }

   }

   @Override
   protected void parseBody() throws ComponentException {
      this.version = this.readFixedInt(1);
      this.checkVersion(this.version);
      if (this.version == 3 && this.readFixedInt(1) != 5) {
         throw new ComponentException(105, "Unexpected data.");
      } else {
         this.signatureType = this.readFixedInt(1);
         if (this.version == 3) {
            this.creationTime = this.readTimestamp();
            this.issuerKeyId.clear();
            this.readKeyId(this.issuerKeyId);
         }

         this.publicKeyAlgorithm = this.readFixedInt(1);
         this.hashAlgorithm = this.readFixedInt(1);
         if (this.version == 4) {
            this.hashedSubpackets.clear();
            this.readSubpackets(this.hashedSubpackets);
            // The offset after the hashed area is the same count that writeBody stores.
            this.hashedDataLength = this.getOffset();
            this.unhashedSubpackets.clear();
            this.readSubpackets(this.unhashedSubpackets);
         }

         this.leftHash.clear();
         this.readBytes(this.leftHash, 2);
         this.signedData1.clear();
         // Each MPI is read only if data remains, so a body may carry zero, one or two signature
         // values.
         if (this.hasMoreData()) {
            this.readMpi(this.signedData1);
         }

         this.signedData2.clear();
         if (this.hasMoreData()) {
            this.readMpi(this.signedData2);
         }

      }
   }

   /**
    * Reads a two-byte total length and then decodes subpackets until that many bytes are used; a
    * total of zero leaves target empty.
    */
   private void readSubpackets(Vector target) throws ComponentException {
      this.ensureAvailable(2);
      int totalLength = this.readFixedInt(2);
      if (totalLength > 0) {
         this.ensureAvailable(totalLength);
         int end = this.offset + totalLength;

         while(this.offset < end) {
            // subpacket length takes one, two or five octets
            int length = this.getData()[this.offset++] & 255;
            // A first byte from 192 to 223 starts a two-byte length: bytes 200 and 10 give (8 <<
            // 8) + 10 + 192 = 2250. Values below 192 are the length itself, and 255 is followed by
            // a four-byte length.
            if (length >= 192 && length <= 223) {
               length -= 192;
               length = (length << 8) + (this.getData()[this.offset++] & 255) + 192;
            } else if (length == 255) {
               length = CryptoUtil.decodeInt(this.getData(), this.offset, 4);
               this.offset += 4;
            }

            byte type = this.getData()[this.offset++];
            // The low 7 bits choose the subpacket class, and bit 7 marks it as critical.
            PgpPacket subpacket = createPacket(type & 127, CryptoUtil.testBit(type, 7));
            // The decoded length includes the type byte already read, so one is taken off before
            // the body is copied.
            --length;
            subpacket.appendData(StringCodec.copyRange(this.getData(), this.offset, length), length);
            this.offset = length + this.offset;
            target.add(subpacket);
         }
      }

   }

   /**
    * Encodes each subpacket as length, type and body, then writes the total size in two bytes
    * ahead of them. A null or empty list writes a total of zero.
    */
   private static void writeSubpackets(ByteBuffer out, Vector subpackets) throws ComponentException {
      ByteBuffer encoded = new ByteBuffer();
      ByteBuffer body = new ByteBuffer();

      for(int i = 0; subpackets != null && i < subpackets.size(); ++i) {
         PgpPacket subpacket = (PgpPacket)subpackets.get(i);
         // Only packets marked as subpackets may appear; any other packet throws 106.
         if (!subpacket.isSubpacket()) {
            throw new ComponentException(106, CryptoUtil.getArmorErrorMessage(106));
         }

         body.copyFrom(subpacket.getData(), subpacket.getLength());
         // One is added for the type byte, which the length covers.
         int length = body.length() + 1;
         // 8383 is the largest two-byte length, (223 - 192) * 256 + 255 + 192. A length of 2250
         // becomes 2058 and is written as bytes 200 and 10, as readSubpackets decodes it.
         if (length > 8383) {
            encoded.appendByte((byte)-1);
            CryptoUtil.appendBigEndian(encoded, length, 4);
         } else if (length >= 192) {
            length -= 192;
            encoded.appendByte((byte)((length >> 8) + 192));
            encoded.appendByte((byte)(length & 255));
         } else {
            encoded.appendByte((byte)(length & 255));
         }

         byte type = (byte)(subpacket.getTag() & 255);
         // A critical subpacket gets bit 7 set on its type byte.
         encoded.appendByte(subpacket.isCritical() ? (byte)(type | 128) : type);
         encoded.append(body.getBytes(), body.length());
      }

      writeFixedInt(out, encoded.length(), 2);
      out.append(encoded.getBytes(), encoded.length());
   }

   /**
    * Known subpacket types map to their own classes. Any other type becomes a plain PgpPacket that
    * records the type and critical flag, so unknown subpackets are still kept.
    */
   private static PgpPacket createPacket(int type, boolean critical) throws ComponentException {
      PgpPacket packet;
      switch(type) {
      case 2:
         packet = new CreationTimeSubpacket();
         break;
      case 3:
         packet = new SignatureExpirationSubpacket();
         break;
      case 4:
         packet = new ExportableSubpacket();
         break;
      case 5:
         packet = new TrustSignatureSubpacket();
         break;
      case 6:
         packet = new RegularExpressionSubpacket();
         break;
      case 7:
         packet = new RevocableSubpacket();
         break;
      case 9:
         packet = new BlockCipherParams();
         break;
      case 10:
         packet = new PlaceholderSubpacket();
         break;
      case 11:
         packet = new PreferredSymmetricSubpacket();
         break;
      case 12:
         packet = new PublicKeyPacket2();
         break;
      case 16:
         packet = new IssuerSubpacket();
         break;
      case 20:
         packet = new NameValueAttribute();
         break;
      case 21:
         packet = new PreferredHashSubpacket();
         break;
      case 22:
         packet = new PreferredCompressionSubpacket();
         break;
      case 23:
         packet = new KeyServerPreferencesSubpacket();
         break;
      case 24:
         packet = new PreferredKeyServerSubpacket();
         break;
      case 25:
         packet = new PrimaryUserIdSubpacket();
         break;
      case 26:
         packet = new PolicyUriSubpacket();
         break;
      case 27:
         packet = new KeyFlagsSubpacket();
         break;
      case 28:
         packet = new SignerUserIdSubpacket();
         break;
      case 29:
         packet = new ReasonCodeElement();
         break;
      case 30:
         packet = new FeaturesSubpacket();
         break;
      case 31:
         packet = new FingerprintInfo();
         break;
      case 32:
         packet = new EmbeddedSignatureSubpacket();
         break;
      default:
         packet = new PgpPacket();
         packet.setSubpacket(type, critical);
         break;
      }

      return packet;
   }

   @Override
   public String toString() {
      super.toString();
      this.output.appendString("\r\n\tVersion: ");
      this.output.appendInt(this.getVersion());
      this.output.appendString("\r\n\tSignature Type: ");
      this.output.appendInt(this.getSignatureType());
      this.output.appendString(", ");
      this.output.appendString(CryptoUtil.getSignatureTypeName(this.getSignatureType()));
      this.output.appendString("\r\n\tPublic-key Algorithm: ");
      this.output.appendString(CryptoUtil.getPublicKeyAlgorithmName(this.getPublicKeyAlgorithm()));
      this.output.appendString("\r\n\tHash Algorithm: ");
      this.output.appendString(CryptoUtil.getHashAlgorithmName(this.getHashAlgorithm()));
      // Version 4 lists both subpacket areas; version 3 shows its fixed creation time and the
      // 8-byte issuer ID.
      if (this.getVersion() == 4) {
         this.writeSection("Hashed Subpacket", this.getHashedSubpackets(), this.output);
         this.writeSection("Unhashed Subpacket", this.getUnhashedSubpackets(), this.output);
      } else if (this.getVersion() == 3) {
         this.output.appendString("\r\n\tCreation Time: ");
         CryptoUtil.appendFormattedDate(this.getCreationTime(), "dd-MMM-yyyy HH:mm:ss", this.output);
         this.output.appendString("\r\n\tIssuer KeyId: ");
         CryptoUtil.appendEncodedLong(this.getIssuerKeyId(), 8, this.output);
      }

      this.output.appendString("\r\n\tLeft 16 bits Hash: ");
      CryptoUtil.appendEncodedLong(this.getLeftHash(), this.getLeftHashLength(), this.output);
      // Signature values are shown only when present, so an unsigned packet ends with the left
      // hash.
      if (this.getSignedData1Length() > 0) {
         this.output.appendString("\r\n\tSigned Data1: ");
         CryptoUtil.appendEncodedLong(this.getSignedData1(), this.getSignedData1Length(), this.output);
      }

      if (this.getSignedData2Length() > 0) {
         this.output.appendString("\r\n\tSigned Data2: ");
         CryptoUtil.appendEncodedLong(this.getSignedData2(), this.getSignedData2Length(), this.output);
      }

      return this.output.getString();
   }

   // Other names callers use for the methods above.
   public void signKeyHash(SecretKeyPacket key, String passphrase, DigestBase hash) throws ComponentException {
      this.signWithHash(key, passphrase, hash);
   }

   public void signUserPacket(SecretKeyPacket key, PublicKeyPacket signedKey, String passphrase, PgpPacket signed) throws ComponentException {
      this.signPacketWithKey(key, signedKey, passphrase, signed);
   }
}
