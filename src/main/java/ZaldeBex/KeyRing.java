package ZaldeBex;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Encapsulates the logic for holding collection of keys in a keyring.
 */
class KeyRing extends KeyEntry {

   // holds PgpKey objects

   private Vector keys = new Vector();
   private ByteBuffer log = new ByteBuffer();
   private CryptoHandler listener = null;
   private boolean changed = false;

   /**
    * Constructor.
    */
   KeyRing() {
      clearKeys();
   }


   /**
    * Loads all keys from the specified file and/or directory
    *
    * @param filePath the name of the keyring file
    * @param storedPublicKeyFileRelativePath the name of the file with public keys if any
    * @param storedPrivateKeyFileRelativePath the name of the file with private keys if any
    *
    */
   public void loadKeys(String filePath, String storedPublicKeyFileRelativePath, String storedPrivateKeyFileRelativePath) {
      ByteBuffer fullPath = new ByteBuffer();
      ByteBuffer keysData = new ByteBuffer();
      ByteBuffer msg = new ByteBuffer();

      msg.setText("Starting to load keys from \"");
      msg.append(filePath);
      msg.append("\", secret key file name \"");
      msg.append(storedPrivateKeyFileRelativePath);
      msg.append("\", public key file name \"");
      msg.append(storedPublicKeyFileRelativePath);
      msg.append("\"");
      logInfo(msg.getText());

      clearKeys();

      // if filePath refers to a directory -- try to open
      // storedPublicKeyFileRelativePath and storedPrivateKeyFileRelativePath
      // else  -- try to open filePath
      if (CryptoUtil.isEmptyOrDirectory(filePath, storedPublicKeyFileRelativePath, storedPrivateKeyFileRelativePath)) {
         CryptoUtil.appendPath(filePath, storedPublicKeyFileRelativePath, fullPath);

         if (!CryptoUtil.fileExists(fullPath.getText()) || CryptoUtil.isDirectory3(fullPath.getText())) {
            msg.setText("Public keys file \"");
            msg.append(fullPath.getText());
            msg.append("\" not existed");
            logInfo(msg.getText());
         } else {
            msg.setText("Starting to load all public keys from \"");
            msg.append(fullPath.getText());
            msg.append("\"");
            logInfo(msg.getText());

            CryptoUtil.readFileInto(fullPath.getText(), keysData);
            // keysData is decoded in place and then reused for the secret file. This relies on
            // readFileInto replacing its contents.
            loadKeysFromData(keysData);
         }

         CryptoUtil.appendPath(filePath, storedPrivateKeyFileRelativePath, fullPath);

         if (!CryptoUtil.fileExists(fullPath.getText()) || CryptoUtil.isDirectory3(fullPath.getText())) {
            msg.setText("Secret keys file \"");
            msg.append(fullPath.getText());
            msg.append("\" not existed");
            logInfo(msg.getText());
         } else {
            msg.setText("Starting to load all secret keys from \"");
            msg.append(fullPath.getText());
            msg.append("\"");
            logInfo(msg.getText());
            CryptoUtil.readFileInto(fullPath.getText(), keysData);
            loadKeysFromData(keysData);
         }

      } else {
         CryptoUtil.readFileInto(filePath, keysData);
         loadKeysFromData(keysData);
      }

      if (keys.size() <= 0) {
         logStatus("No key found in keyring");
      }
   }

   /**
    * Loads all keys from the specified data.  
    * @param data 
    * @param length
    */
   public void loadKeysFromData(byte[] data, int length) {
      ByteBuffer keysData = new ByteBuffer();

      logInfo("Starting to load keys from data");

      clearKeys();
      keysData.setBytes(data, length);
      loadKeysFromData(keysData);
   }

   /**
    * Gets all keys.
    * @return a vector of PgpKey objects .
    */
   public Vector getKeys() {
      return keys;
   }

   public void setListener(CryptoHandler listener) {
      this.listener = listener;
   }

   public boolean isChanged() {
      return changed;
   }

   public void setChanged(boolean changed) {
      this.changed = changed;
   }

   // The same flag under the engine's name: invalid keys are skipped while loading.
   public boolean isContinueOnInvalidKey() {
      return isChanged();
   }

   public void setContinueOnInvalidKey(boolean changed) {
      setChanged(changed);
   }

   /**
    * Throws 115 only when neither the public nor the secret file is usable. In the variables
    * isPublic and isPrivate, true means missing.
    */
   public void checkKeyring(String filePath, String storedPublicKeyFileRelativePath,
                            String storedPrivateKeyFileRelativePath) throws ComponentException {
      boolean isPublic = false;
      boolean isPrivate = false;
      ByteBuffer fullPath = new ByteBuffer();
      ByteBuffer msg = new ByteBuffer();

      msg.setText("Starting to check keyring file \"");
      msg.append(filePath);
      msg.append("\", secret key file name \"");
      msg.append(storedPrivateKeyFileRelativePath);
      msg.append("\", public key file name \"");
      msg.append(storedPublicKeyFileRelativePath);
      msg.append("\"");
      logInfo(msg.getText());

		if (CryptoUtil.isEmptyOrDirectory(filePath, storedPublicKeyFileRelativePath, storedPrivateKeyFileRelativePath)) {
			CryptoUtil.appendPath(filePath, storedPublicKeyFileRelativePath, fullPath);

			isPublic = !CryptoUtil.fileExists(fullPath.getText()) || CryptoUtil.isDirectory3(fullPath.getText());
			msg.setText("Public keys file \"");
			msg.append(fullPath.getText());
			msg.append("\" ");
			msg.append((isPublic == true) ? "not existed" : "OK");
			logStatus(msg.getText());

			CryptoUtil.appendPath(filePath, storedPrivateKeyFileRelativePath, fullPath);

			isPrivate = !CryptoUtil.fileExists(fullPath.getText()) || CryptoUtil.isDirectory3(fullPath.getText());
			msg.setText("Secret keys file \"");
			msg.append(fullPath.getText());
			msg.setText("Secret keys file \"");
			msg.append(fullPath.getText());
			msg.append("\" ");
			msg.append((isPrivate == true) ? "not existed" : "OK");
			logStatus(msg.getText());
		} else {
			// In single-file mode both flags follow the one file, so only a missing file fails.
			isPublic = !CryptoUtil.fileExists(filePath);
			isPrivate = isPublic;
		}

      if (isPublic && isPrivate) {
         throw new ComponentException(115, "Invalid Keyring file path");
      }
   }

   /**
    * Directory mode writes public keys (flag 1) and secret keys (flag 2) to separate files.
    * Single-file mode writes both (flag 3) to filePath. An IOException is rethrown as error 116.
    */
   public void saveKeyring(String filePath, String storedPublicKeyFileRelativePath,
                           String storedPrivateKeyFileRelativePath) throws ComponentException {
      ByteBuffer msg = new ByteBuffer();

      msg.setText("Starting to save current keyring to \"");
      msg.append(filePath);
      msg.append("\"");
      logInfo(msg.getText());

      try {

			if (CryptoUtil.isEmptyOrDirectory(filePath, storedPublicKeyFileRelativePath, storedPrivateKeyFileRelativePath)) {
				ByteBuffer fullPath = new ByteBuffer();
				CryptoUtil.appendPath(filePath, storedPublicKeyFileRelativePath, fullPath);
				saveKeysToFile(fullPath.getText(), 1);

				CryptoUtil.appendPath(filePath, storedPrivateKeyFileRelativePath, fullPath);
				saveKeysToFile(fullPath.getText(), 2);
			}  else {
            saveKeysToFile(filePath, 3);
         }

         logInfo("Finished saving current keyring");

      } catch (IOException ex) {
         throw new ComponentException(116, "Save keyring error: " + ComponentException.messageOf(ex));
      }
   }

	/**
    * Imports a key from specified file.
    * @param fileName the keyring file or directory
    * @param regularPublicKeyFS - the relative path of the public key collection that stores under this path.
    * @param regularSecretKeyFS - the relative path of the secret key collection that stores under this path.
    * @param userId identificator of the imported key. If userId is "*" then it is treated as a keychain import. All keys
    * from the data are imported.
    * @param isKeyring flag showing that the input contains a set of keys. In this case if the userId is "*"
    * then all keys from the input will be imported.
    */

   public void importKey(String fileName, String regularPublicKeyFS, String regularSecretKeyFS,
                         ByteBuffer userId, boolean isKeyring) throws ComponentException {
      PgpKey importedKey;
      ByteBuffer msg = new ByteBuffer();

      msg.setText("Starting to import key \"");
      msg.append(userId.getText());
      msg.append("\" from file \"");
      msg.append(fileName);
      msg.append("\", secret key file name \"");
      msg.append(regularSecretKeyFS);
      msg.append("\", public key file name \"");
      msg.append(regularPublicKeyFS);
      msg.append("\"");
      logInfo(msg.getText());

      // For a keyring import with an empty userId or "*", every key is merged. userId is
      // overwritten with each key's own user id in turn, so the caller's buffer ends holding the
      // last one.
      if (isKeyring && (userId.length() == 0 || userId.equalsText("*"))) {
         KeyRing importKeyRing = new KeyRing();
         importKeyRing.checkKeyring(fileName, regularPublicKeyFS, regularSecretKeyFS);
         importKeyRing.loadKeys(fileName, regularPublicKeyFS, regularSecretKeyFS);
         Vector keysToImport = importKeyRing.getKeys();
         for (int i = 0; i < keysToImport.size(); i++) {
            PgpKey key = (PgpKey) keysToImport.get(i);
            // After the first key, userId is no longer empty or "*", so later keys keep that first
            // id.
            if (userId.length() == 0 || userId.equalsText("*")) {
               userId.clear();
               key.getUserId(userId);
            }
            addImportedKey(key, userId);
         }
      } else {
         importedKey = new PgpKey();
         importedKey.loadKey(fileName, regularPublicKeyFS, regularSecretKeyFS, userId.getText());
         addImportedKey(importedKey, userId);
      }
      logInfo("Finished key importing");
   }

   /**
    * Imports a key from specified array of bytes.
    * @param Data
    * @param Length
    * @param userId identificator of the imported key. If userId is "*" then it is treated as a keychain import. All keys
    * from the data are imported.
    * @param isKeyring flag showing that the input contains a set of keys. In this case if the userId is "*"
    * then all keys from the input will be imported.
    */
   public void importKeyFromData(byte[] Data, int Length, ByteBuffer userId, boolean isKeyring) throws
         ComponentException {
      PgpKey importedKey;
      ByteBuffer msg = new ByteBuffer();

      msg.setText("Starting to import key \"");
      msg.append(userId.getText());
      msg.append("\" from data (length = ");
      msg.append(Length);
      msg.append(")");
      logInfo(msg.getText());

      if (isKeyring && (userId.length() == 0 || userId.equalsText("*"))) {
         KeyRing importKeyRing = new KeyRing();
         importKeyRing.loadKeysFromData(Data, Length);
         Vector keysToImport = importKeyRing.getKeys();
         for (int i = 0; i < keysToImport.size(); i++) {
            PgpKey key = (PgpKey) keysToImport.get(i);
            if (userId.length() == 0 || userId.equalsText("*")) {
               userId.clear();
               key.getUserId(userId);
            }
            addImportedKey(key, userId);
         }
      } else {
         importedKey = new PgpKey();
         importedKey.loadKey(Data, Length, userId.getText());
         addImportedKey(importedKey, userId);
      }
      logInfo("Finished key importing");
   }

   /**
    * Deletes the key associated with the specified identifier.
    * @param userId user identifier.
    */
   public void deleteKey(String userId) {
      ByteBuffer msg = new ByteBuffer();

      msg.setText("Starting to delete key \"");
      msg.append(userId);
      msg.append("\"");
      logInfo(msg.getText());

      PgpKey currentKey = findKey(userId);
      if (currentKey == null) {
         throw new ComponentException(114, CryptoUtil.getArmorErrorMessage(114));
      }
      notifyKeyChanged(currentKey, true, true);
      keys.remove(currentKey);
      logInfo("The key is deleted");
   }

   /**
    * Creates a new key and stores in the specified key ring
    * @param userId user identifier
    * @param passphrase pass phrase for protect the secret key (must not be empty)
    * @param keyLength primary key length
    * @param subKeyLength subkey length
    * @param keyFlags key flags; must include 0x02 (the key may be used to sign data).
    * @param signingAlgorithm type of the signature hash algorithm.
    * @param symAlgorithm type of the symmetric key algorithm.
    * @param pubAlgorithm asymmetric algorithm for generating a pair of the public and secret key of the new created key.
    * RSA-LEGACY selects legacy RSA key generation.
    * @param validityTimeSpan validity time of the created key, in seconds.
    */
   public PgpKey createKey(String userId, String passphrase, int keyLength, int subKeyLength, int keyFlags,
                           String signingAlgorithm, String symAlgorithm, String pubAlgorithm,
                           int validityTimeSpan) {
      boolean legacy = false;
      ByteBuffer msg = new ByteBuffer();

      msg.setText("UserId: ");
      msg.append(userId);
      msg.append(", KeyLength: ");
      msg.append(keyLength);
      msg.append(", SubKeyLength: ");
      msg.append(subKeyLength);
      msg.append(", KeyFlags: ");
      msg.append(keyFlags);
      msg.append(", Signature algorithm: ");
      msg.append(signingAlgorithm);
      msg.append(", Symmetric algorithm: ");
      msg.append(symAlgorithm);
      msg.append(", Public Key algorithm: ");
      msg.append(pubAlgorithm);
      msg.append(keyLength);
      msg.append(", Validity Time: ");
      msg.append(validityTimeSpan);
      msg.append(" sec");

      logStatus(msg.getText());

      if (!CryptoUtil.isValidUserId(userId)) {
         throw new ComponentException(121, CryptoUtil.getArmorErrorMessage(121));
      }

      if (CryptoUtil.isNullOrEmpty(passphrase)) {
         throw new ComponentException(122, CryptoUtil.getArmorErrorMessage(122));
      }

      // Bit 0x02 is required; for example, flags 0x0C are rejected with error 124.
      if ((keyFlags & 2) == 0) {
         throw new ComponentException(124, "Key must support signing. KeyUsage flag must include 0x02.");
      }

      if (!CryptoUtil.selectHashAlgorithm(AlgorithmDefaults.SIGNATURE_HASH_ALGORITHM, 7,
                                          CryptoUtil.parseHashAlgorithm(signingAlgorithm))) {
         msg.setText("Unsupported hash: ");
         msg.append(signingAlgorithm);
         msg.append(".");
         throw new ComponentException(126, msg.getText());
      }

      if (!CryptoUtil.selectHashAlgorithm(AlgorithmDefaults.SYMMETRIC_HASH_ALGORITHM,
                                          8, CryptoUtil.parseSymmetricAlgorithm(symAlgorithm))) {
         msg.setText("Unsupported symmetric algorithm: ");
         msg.append(symAlgorithm);
         msg.append(".");
         throw new ComponentException(125, msg.getText());
      }

      // check whether User has specified legacy key generation
      msg.setText(pubAlgorithm);
      msg.trim();

      // RSA-LEGACY is mapped to plain RSA before validation, with the legacy flag kept for
      // PgpKey.createKey.
      if (msg.equalsText("RSA-LEGACY")) {
         pubAlgorithm = "RSA";
         legacy = true;
      }

      if (!CryptoUtil.selectHashAlgorithm(AlgorithmDefaults.ASYMMETRIC_HASH_ALGORITHM, 3,
                                          CryptoUtil.parsePublicKeyAlgorithm(pubAlgorithm))) {
         msg.setText("Unsupported public key algorithm: ");
         msg.append(pubAlgorithm);
         msg.append(".");
         throw new ComponentException(109, msg.getText());
      }

      try {
         PgpKey key = PgpKey.createKey(userId, passphrase, keyFlags, CryptoUtil.parseHashAlgorithm(signingAlgorithm),
                                       CryptoUtil.parseSymmetricAlgorithm(symAlgorithm), CryptoUtil.parsePublicKeyAlgorithm(
               pubAlgorithm), keyLength, subKeyLength, validityTimeSpan, legacy);
         logInfo("The key is created");
         notifyKeyChanged(key, true, true);
         keys.add(key);
         return key;         
      } catch (CryptException ex) {
         throw new ComponentException(ex, 124, "Cannot create key.");
      }
   }

   /**
    * Clear the keys list in the keyring.
    */
   public void clearKeys() {
      keys.clear();
   }

   /**
    * Saves all private keys or all public keys or all public and private keys to the stream.
    * @param fullPath name of the stream.
    * @param storeFlags 1 - public keys, 2 - secret keys, 3 - both.
    */
   private void saveKeysToFile(String fullPath, int storeFlags) throws
         IOException {
      ByteBuffer data = new ByteBuffer();
      ByteBuffer msg = new ByteBuffer();

      msg.setText("Starting to save all ");
      msg.append((storeFlags == 1) ? "public" : ((storeFlags == 2) ? "secret" : "public and secret"));
      msg.append(" keys to \"");
      msg.append(fullPath);
      msg.append("\"");
      logInfo(msg.getText());

      collectKeyData(storeFlags, data);

      FileOutputStream stream = null;

      try {
         stream = new FileOutputStream(fullPath);
         stream.write(data.getBytes());
      }
      finally {
         if (stream != null) {
            try {
               stream.close();
            } catch (IOException ignored) {
            }
         }
      }
   }

   /**
    * Collects the private keys or/and the public keys according to the storeMode parameter.
    * @param storeMode which type of keys (private/public) are to collect, values as defined below:
    * 1 - only public keys
    * 2 - only private keys
    * 3 - both public and private keys
    * @param data receives the encoded keys
    */
   private void collectKeyData(int storeMode, ByteBuffer data) {
      Vector storedKeys = new Vector();
      ByteBuffer msg = new ByteBuffer();

      for (int i = 0; i < keys.size(); i++) {
         PgpKey key = (PgpKey) keys.get(i);
         msg.setText("Saving key: ");
         key.getUserId(msg);
         logInfo(msg.getText());
         // storeMode is a bit set: 1 adds public keys, 2 adds secret keys, and 3 adds both, in key
         // order.
         if ((storeMode & 1) != 0) {
            notifyKeyChanged(key, true, false);
            if (key.hasPublicKey()) {
               storedKeys.add(key.getPublicKey());
            }
         }
			if ((storeMode & 2) != 0) {
				notifyKeyChanged(key, false, true);
				if (key.hasSecretKey()) {
					storedKeys.add(key.getSecretKey());
				}
			}
		}

		PgpKey2.writeKeys(storedKeys, data);
	}


	/**
    * Loads all available to loading keys from OpenPGP armored stream.
    */
   private void loadKeysFromData(ByteBuffer armoredData) {
      ByteBuffer unarmoredData;
      Vector buffs;
      ErrorHandler errors;
      ArmorStream armor;

      // Empty or null input loads nothing.
      if (armoredData != null && armoredData.length() > 0) {
         // ASCII-armored data is decoded to binary first.
         if (CryptoUtil.isAlphanumeric(armoredData.getBytes()[0])) {
            logStatus("Key file is ASCII armored, starting to decode");
            armor = new ArmorStream();
            unarmoredData = new ByteBuffer();
            // parseInput consumes armoredData, so the loop ends when it is empty. The decoded
            // binary is then placed back in the same buffer for parsing.
            while (armoredData.length() > 0) {
               armor.parseInput(armoredData, true);
               unarmoredData.append(armor.getData(), armor.getDataLength());
            }

            armoredData.append(unarmoredData);
         }

         buffs = new Vector();

         logStatus("Starting to decode PGP keys");

         errors = new ErrorHandler();

         PgpKey2.parseKeys(armoredData.getBytes(), armoredData.length(), buffs, changed, errors);
         if (errors.size() > 0) {
            for (int i = 0; i < errors.size(); i++) {
               // Parse errors are reported through listener without a null check, unlike the log
               // helpers.
               listener.fireError(117, errors.getElement(i));
            }
         }

         logStatus("Starting to combine public and secret keys");
         // Combines public and secret keys.
         combineKeys(buffs);
      }
   }

   /**
    * Combines the public keys with the secret keys and stores them in keyring.
    */
   private void combineKeys(Vector keysData) {
      PgpKey key = null;
      PgpKey2 pgpKey;
      ByteBuffer keyName = new ByteBuffer();


      if (keysData != null && keysData.size() > 0) {
         for (int i = 0; i < keysData.size(); i++) {
            pgpKey = (PgpKey2) keysData.get(i);

            if (pgpKey.isRevocation()) {
               logStatus("Found a revocation certification");
               key = new PgpKey();
               keys.add(key);
               key.setPublicKey(pgpKey);
            } else {
            	keyName.clear();
               pgpKey.getKeyName(keyName);
               key = findKey(keyName.getText());

               if (key == null) {
                  key = new PgpKey();
                  keys.add(key);
               }

               if (pgpKey.isSecret()) {
                  key.setSecretKey(pgpKey);
                  notifyKeyChanged(key, false, true);
               } else {
                  key.setPublicKey(pgpKey);
                  notifyKeyChanged(key, true, false);
               }
            }
         }
      }
   }

   /**
    * Merges into an existing key with the same key name. Only the parts present in the import
    * replace the existing ones, and signatures are merged for those parts. A revocation with no
    * matching key is rejected with error 114.
    */
   private void addImportedKey(PgpKey importedKey, ByteBuffer userId) {
      // An imported revocation certificate must match a key already in the keyring.

      ByteBuffer uId = new ByteBuffer();      
      importedKey.getKeyName(uId);
      PgpKey currentKey = findKey(uId.getText());

      if (currentKey != null) // merging keys
      {
         // merging revocation certificate
         if (importedKey.isRevocation()) {
            currentKey.revokeWith(importedKey);
         } else {
            int storeFlags = 0;
            if (importedKey.hasPublicKey()) {
               storeFlags = 1;
               currentKey.setPublicKey(importedKey.getPublicKey());
            }
            if (importedKey.hasSecretKey()) {
               storeFlags |= 2;
               currentKey.setSecretKey(importedKey.getSecretKey());
            }
            currentKey.mergeSignatures(storeFlags);
         }
      } else if (!importedKey.isRevocation()) {
         keys.add(importedKey);
      } else {
         throw new ComponentException(114, "Cannot find the key to revoke.");
      }
   }

   /* Logging: begin */
   private void logInfo(String msg) {
      if (listener != null) {
         listener.onInfo(msg);
      }
   }

   private void logStatus(String msg) {
      if (listener != null) {
         listener.onStatus(msg);
      }
   }

   private void notifyKeyChanged(PgpKey key, boolean isPublic, boolean isSecret) {
      if (listener != null) {
         listener.onKeyChanged(key, isPublic, isSecret);
      }
   }
   /* Logging: end */

   /**
    * Finds key in keyring using userId; an empty userId or "*" returns the first key.
    * @param userId userId
    * @return PgpKey object or null if not found.
    */
   PgpKey findKey(String userId) {
      PgpKey key = null;
      ByteBuffer msg = new ByteBuffer();

      msg.setText("Trying find key \"");
      msg.append(userId);
      msg.append("\"");
      logInfo(msg.getText());

      if (this.keys != null && this.keys.size() > 0) {
         // null, empty and "*" all select the first key. An empty ring returns null.
         if (CryptoUtil.isNullOrEmpty(userId)) {
            userId = "*";
         }

         msg.setText(userId);
         if (msg.equalsText("*")) {
            key = (PgpKey) this.keys.get(0);
         } else {
            for (int i = 0; i < this.keys.size(); i++) {
               key = (PgpKey) this.keys.get(i);
               // Matches either a user id or a key id; the first match in ring order wins.
               if (key.hasUserId(userId) || key.hasKeyId(userId)) {
                  logStatus("Key is found");
                  return key;
               }
            }
            logStatus("Cannot find specified key");
            key = null;
         }
      }
      return key;
   }

   /**
    * @return a string that represents this KeyRing collection
    */
   @Override
   public String toString() {
      // The shared log buffer is rebuilt on every call.
      log.clear();
      for (int i = 0; i < keys.size(); i++) {
         PgpKey key = (PgpKey) keys.get(i);
         log.append(key.toString());
      }
      return log.getText();
   }
}
