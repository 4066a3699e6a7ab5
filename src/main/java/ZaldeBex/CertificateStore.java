package ZaldeBex;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * Class representing a certificate store.
 * This class provides the functionality needed to interact with a
 * certificate store.
 */
public class CertificateStore extends ConfigurableBase
{
	/*
	 * The action currently being performed, 0 when idle.
	 */
	private int pendingAction = 0;

	/**
	 * Contains the currently selected certificate object, if any.
	 */
	private CertificateInfo selectedCertificate = null;

	/**
	 * Name used when opening the key store for a private key export.
	 */
	protected String storeName = "";

	/**
	 * Contains the type of the certificate store.
	 */
	protected int storeType = 4;

	/**
	 * Contains the serialized form of the certificate store.
	 */
	protected byte[] storeData = DEFAULT_DATA;

	/**
	 * Passed to the store handler and to newly created certificate objects
	 * together with the store type and data.
	 */
	protected String storePath = "";

	/**
	 * Password preferred for private keys on export and import.
	 */
	protected String keyPassword = "";

	/**
	 * Collects the entries reported while the certificate list or the
	 * certificate chain is being enumerated.
	 */
	private StringBuffer output = null;

	/**
	 * Contains the number of days a certificate created by
	 * <b>CreateCertificate</b> is valid.
	 */
	private int validityDays = 365;

	/**
	 * Contains the signature algorithm used when creating certificates.
	 */
	private String signatureAlgorithm = "";

	private Vector certificates = new Vector();

	/**
	 * The store selected before any is set: the current user's "MY" store.
	 */
	private static final byte[] DEFAULT_DATA = StringCodec.stringToBytesDefault("MY");

	/**
	 * Contains the key length used when creating certificates.
	 */
	private int keyLength = 1024;

	/**
	 * Receives certificate list and chain events.
	 */
	private CertListener listener = null;

	public CertificateStore(final Object implementation,
			final Object eventhandler)
	{
		super(eventhandler);
		if (implementation instanceof CertListener)
		{
			listener = (CertListener)implementation;
		}
	}

	// -----------------------------------------------------

	/**
	 * Interrupts the current action.
	 */
	void interrupt()
	{
		synchronized (syncObject)
		{
			if (pendingAction != 0)
				setError(new DecodeException(301, "Interrupted."));
		}
	}

	/**
	 * Tests if there is not a pending action.
	 */
	private void ensureIdle()
	{
		synchronized (syncObject)
		{
			if (pendingAction != 0)
				throw new DecodeException(143, "Busy performing other action.");
		
			checkErrors();
		}
	}

	/**
	 * Returns an object that provides access to the given store.
	 */
	private KeyStoreProvider createStoreHandler()
	{
		KeyStoreProvider handler;
	
		// The order of these tests matters: types 11 and 12 always use the PKCS#7 handler, even
		// when usePlatformSecurity is set, while usePlatformSecurity turns every other type into a
		// Java key store.
		if ((storeType == 11) || (storeType == 12))
		{
			handler = new Pkcs7CertificateStore();
		}
		else if (usePlatformSecurity || (storeType == 5) || (storeType == 4))
		{
			handler = new JavaKeyStore();
		}
		else if ((storeType == 3) || (storeType == 2))
		{
			handler = new PkcsKeyStore();
		}
		else
		{
			// Types 6 and above fall through to CertificateStore2; only the unlisted values below
			// 6, such as 0 or 1, are rejected.
			if (storeType < 6)
				throw new DecodeException(271, "Store type not supported.");

			handler = new CertificateStore2();
		}
	
		// Every handler receives the type, data and path as they are at this moment, so changes
		// made to the store afterwards do not reach a handler already created.
		handler.storePassphrase(storeType, storeData, storePath);
		return handler;
	}

	/**
	 * Performs the given action; 0 interrupts the current action.
	 * Errors are reported through the error state; the selected certificate
	 * is restored afterwards.
	 */
	public void performAction(int action)
	{
		// Action 0 never claims the pending slot; it only flags an error on the action already
		// running, which that action reports when it finishes.
		if (action == 0)
		{
			interrupt();
			return;
		}

		synchronized (syncObject)
		{
			ensureIdle();
			// The idle check and the claim of the slot happen under one lock, so two threads
			// cannot both pass ensureIdle and start actions at once.
			pendingAction = action;
		}

		CertificateInfo previous = selectedCertificate;
		try
		{
			switch (action)
			{
				case 1:
				case 4:
					throw new DecodeException(702, "Functionality not available");
				case 2:
					KeyStoreProvider handler = createStoreHandler();
					try {
						handler.load(this);
					} catch (Exception e) {
						throw new DecodeException(274, "Cannot get certificate list: " + DecodeException.messageOf(e));
					}
					break;
				case 3:
					Certificate[] certChain;
					if (selectedCertificate == null)
						throw new DecodeException(
								274,
								"Cannot get certificate chain: a certificate has not be selected.");

					try {
						certChain = selectedCertificate.getCertificateChain();
					} catch (Exception e) {
						throw new DecodeException(274,
								"Cannot get certificate chain: " + DecodeException.messageOf(e));
					}

					// Entries that are not X.509 certificates are skipped silently, so the output
					// may list fewer entries than the chain holds.
					for (int i = 0; i < certChain.length; ++i) {
						if (!(certChain[i] instanceof X509Certificate))
							continue;

						X509Certificate xc = (X509Certificate)certChain[i];
						String sn = xc.getSubjectDN().getName();
						String in = xc.getIssuerDN().getName();
						// The serial is written in lowercase hexadecimal with no padding; for
						// example, serial 255 is written as "ff".
						String serial = xc.getSerialNumber().toString(16);
						appendCertChainEntry(xc.getEncoded(), sn, in, serial, 0, 0);
					}
					break;
				default:
					break;
			}
		}
		catch (Exception e)
		{
			setError(e);
		}
		finally
		{
			synchronized (syncObject) {
				// The selection is put back even when the action failed, so an action never leaves
				// a different certificate selected than the one it started with.
				selectedCertificate = previous;
				// Clearing the flag here, under the same lock that set it, is what lets ensureIdle
				// accept the next action; a failure inside the switch cannot leave the store
				// marked busy.
				pendingAction = 0;
				// Errors recorded by setError in the catch block, including an interrupt that
				// arrived while the action ran, surface here after the state has been restored.
				checkErrors();
			}
		}
	}

	/**
	 * Returns the serialized certificate store.
	 */
	public byte[] getData()
	{
		return storeData;
	}

	public String getStoreName()
	{
		return storePath;
	}

	/**
	 * Type of the certificate store.
	 */
	public int getStoreType()
	{
		return storeType;
	}

	/**
	 * Returns the selected certificate, if any.
	 */
	public CertificateInfo getCertificate()
	{
		return selectedCertificate;
	}

	public void setCertificate(final CertificateInfo value)
	{
		selectedCertificate = value;
	}

	/**
	 * Returns the extensions of the selected certificate, or the last known
	 * ones if no certificate is selected.
	 */
	public Vector getCertificates()
	{

		if (selectedCertificate != null)
		{
			// The cached list is replaced by the selected certificate's extensions, so the last
			// value stays available after the selection is cleared.
			certificates = selectedCertificate.getExtensions();
		}
		return certificates;
	}

	public void setData(byte[] data) {
		setData(data, 0, data.length);
	}

	public void setData(byte[] data, int offset, int length) {
		storeData = StringCodec.copyRange(data, offset, length);
	}

	public void setStoreName(final String value)
	{
		storePath = value;
	}

	public void setStoreType(final int value)
	{
		storeType = value;
	}

	/**
	 * Appends a certificate list entry to the output and passes it to the
	 * listener, if any.
	 */
	public void appendCertListEntry(final byte[] certData,
			final String subject, final String issuer, final String serial,
			final boolean hasPrivateKey)
	{
		if (listener != null) {
			listener.fireCertList(certData, subject, issuer, serial, hasPrivateKey);
		}

		// Each entry is one line of tab-separated fields: subject, issuer, serial and the private
		// key flag written as true or false.
		output.append(subject + "\t" + issuer + "\t" + serial + "\t"
				+ hasPrivateKey + CodecBase.lineSeparator());
	}

	public void addEntry(final byte[] certData, final String subject, final String issuer,
			final String serial, final boolean hasPrivateKey)
	{
		appendCertListEntry(certData, subject, issuer, serial, hasPrivateKey);
	}

	/**
	 * Appends a certificate chain entry to the output and passes it to the
	 * listener, if any.
	 */
	public void appendCertChainEntry(final byte[] certData,
			final String subject, final String issuer, final String serial,
			final int keyUsage, final int depth)
	{
		synchronized (syncObject)
		{
			if (listener != null)
				listener.fireCertChain(certData, subject, issuer, serial, keyUsage, depth);

			// Key usage and depth are written in hexadecimal; for example, a depth of 10 is
			// written as "a".
			output.append(subject + "\t" + issuer + "\t" + serial + "\t"
					+ Integer.toHexString(keyUsage) + "\t"
					+ Integer.toHexString(depth) + CodecBase.lineSeparator());
		}
	}

	/**
	 * Contains the number of days a certificate created by CreateCertificate
	 * is valid.
	 */
	public int getValidityDays()
	{
		return validityDays;
	}

	public void setValidityDays(final int value)
	{
		this.validityDays = value;
	}

	/**
	 * Contains the signature algorithm used when creating certificates.
	 */
	public String getSignatureAlgorithm()
	{
		return signatureAlgorithm;
	}

	public void setSignatureAlgorithm(String value)
	{
		if (value == null)
			value = "";

		this.signatureAlgorithm = value;
	}

	/**
	 * Contains the key length used when creating certificates.
	 */
	public int getKeyLength()
	{
		return keyLength;
	}

	public void setKeyLength(final int value)
	{
		this.keyLength = value;
	}

	/**
	 * Not available in Java; always throws.
	 */
	public String listCertificateStores()
	{
		throw new DecodeException(702, "ListCertificateStores is not available in Java.");
	}

	/**
	 * Not available in Java; always throws.
	 */
	public String listMachineStores()
	{
		throw new DecodeException(702, "ListMachineStores is not available in Java.");
	}

	/**
	 * Creates a list of certificates.
	 */
	public String getCertificateList()
	{
		// The buffer must exist before the action starts, because the append methods write into it
		// without a null check; each call starts a fresh list.
		output = new StringBuffer();
		performAction(2);
		return output.toString();
	}

	/**
	 * Lists the certificate chain of the selected certificate.
	 */
	public String getCertificateChain()
	{
		output = new StringBuffer();
		performAction(3);
		return output.toString();
	}

	/**
	 * Clears the pending action.
	 */
	public void reset()
	{
		pendingAction = 0;
	}

	/**
	 * Not available in Java; always throws.
	 */
	public String generateCSR(final String keyName, final String dn)
	{
		throw new DecodeException(702, "GenerateCSR is not available in Java.");
	}

	/**
	 * Not available in Java; always throws.
	 */
	public String signCSR(final byte[] request, final long durationInDays)
	{
		throw new DecodeException(702, "SignCSR is not available in Java.");
	}

	/**
	 * Not available in Java; always throws.
	 */
	public void importSignedCSR(final byte[] certificate, final String privateKeyAlias)
	{
		throw new DecodeException(702, "ImportSignedCSR is not available in Java.");
	}

	/**
	 * Not available in Java; always throws.
	 */
	public void createKey(final String subjectName)
	{
		throw new DecodeException(702, "CreateKey is not available in Java.");
	}

	/**
	 * Not available in Java; always throws.
	 */
	public void deleteKey(final String nameOrThumbprint)
	{
		throw new DecodeException(702, "DeleteKey is not available in Java.");
	}

	/**
	 * Not available in Java; always throws.
	 */
	public String listKeys()
	{
		throw new DecodeException(702, "ListKeys is not available in Java.");
	}

	/**
	 * Creates a certificate in the store and selects it.
	 * The selected certificate, if any, is passed on as the parent.
	 */
	public void createCertificate(final String subjectName, int keyAlgorithm)
	{
		if (usePlatformSecurity)
			throw new DecodeException(702, "CreateCertificate is not available in Java.");

		CertSource parentCert = null;
		KeyStoreProvider handler = createStoreHandler();
		try
		{
			// When no certificate is selected, the parent is null. getCertificates is called
			// before the new certificate is selected, so it supplies the previous selection's
			// extensions.
			handler.addKey(subjectName, keyAlgorithm, validityDays, null,
					(selectedCertificate != null) ? selectedCertificate.getEntry() : parentCert,
							getCertificates(), "", keyLength, signatureAlgorithm);
		}
		finally
		{
			// The handler is closed even if adding the key fails; in that case the selection is
			// not changed.
			handler.close();
		}

		// A blob store's new data is left in the handler: it becomes the store's data, which the
		// lookup below and getData read.
		if (storeType == 3)
			storeData = ((PkcsKeyStore) handler).emptyData;

		// The new certificate is looked up by subject name, using the store settings as they are
		// after the key was added.
		selectedCertificate =
			new CertificateInfo(storeType, storeData, storePath, subjectName);
	}

	/**
	 * Not available in Java; always throws.
	 */
	public void issueCertificate(final String parentCertificateAlias, int keyAlgorithm)
	{
		throw new DecodeException(702, "IssueCertificate is not available in Java.");
	}

	/**
	 * Deletes a certificate.
	 * This method deletes the selected certificate from the store.
	 */
	public void deleteCertificate()
	{
		if (storeData == null)
			throw new DecodeException(271,
					"A certificate store must be selected prior to this operation.");

		if (selectedCertificate == null)
			throw new DecodeException(272,
					"A certificate must be specified prior to this operation.");

		selectedCertificate.deleteEntry();
		this.selectedCertificate = null;
	}

	/**
	 * Selects a certificate.
	 * The alias argument specifies the key/certificate alias to use.
	 */
	public void selectCertificate(final String alias)
	{
		selectedCertificate = new CertificateInfo(alias);
	}

	/**
	 * Writes the raw encoding of the selected certificate to a file.
	 */
	public void exportCertificate(final String CertFilename)
	{
		if (selectedCertificate == null)
			throw new DecodeException(272,
					"A certificate must be specified prior to this operation.");

		OutputStream os = null;
		byte[] rawCert = null;
		try
		{
			rawCert = selectedCertificate.getRawCertificate();

			os = new FileOutputStream(StringCodec.orEmptyString(CertFilename));
			os.write(rawCert, 0, rawCert.length);
		}
		catch (IOException e)
		{
			throw new DecodeException(304, "Cannot write to file: " + DecodeException.messageOf(e));
		}
		finally
		{
			if (os != null)
			{
				try
				{
					os.close();
				}
				catch (Exception e)
				{

				}
			}
		}
	}

	/**
	 * Exports the selected certificate with its private key and chain to a
	 * PKCS#12 file.
	 * The key password is taken from <b>keyPassword</b> if set, otherwise from
	 * the given password, which also protects the file.
	 */
	public void exportPrivateKey(final String keyFileName, String KeyPassword)
	{
		OutputStream os = null;
		if (selectedCertificate == null)
			throw new DecodeException(272,
					"A certificate must be specified prior to this operation.");

		try
		{
			char[] storePass;
			char[] keyPass = null;

			// The key password prefers the keyPassword field, while the file itself is always
			// protected by the argument. If both are empty, the key and the file are stored
			// without passwords.
			if ((keyPassword != null) && (keyPassword.length() > 0))
				keyPass = keyPassword.toCharArray();
			else if ((KeyPassword != null) && (KeyPassword.length() > 0))
				keyPass = KeyPassword.toCharArray();

			if ((KeyPassword != null) && (KeyPassword.length() > 0))
				storePass = KeyPassword.toCharArray();
			else
				storePass = null;

			KeyStore ks = CertKeyUtil.openKeyStore(2, storeName);
			// Loading with null data starts an empty key store, so the exported file holds only
			// the selected entry.
			ks.load(null, null);
			ks.setKeyEntry(selectedCertificate.getKeyName(),
					selectedCertificate.getPrivateKey(), keyPass,
					selectedCertificate.getCertificateChain());

			// An existing file is overwritten, not appended to.
			os = new FileOutputStream(keyFileName, false);
			ks.store(os, storePass);
		}

		catch (Exception e)
		{
			throw new DecodeException(288,
					"Cannot export certificate: " + DecodeException.messageOf(e));
		}
		finally
		{
			if (os != null)
			{
				try {
					os.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Imports a certificate with its private key and chain into the store.
	 * The key password is taken from <b>keyPassword</b> if set, otherwise
	 * from the second argument.
	 */
	public void importCertificate(final String certfile,
			final String privateKeyFile, String certificate)
	{
		CertificateInfo cert = new CertificateInfo(2, certfile, privateKeyFile,
				certificate);

		String keyPass = "";
		// When keyPassword is empty, the private key file argument itself is used as the key
		// password; if that is null too, the password is empty.
		if ((keyPassword != null) && (keyPassword.length() > 0))
			keyPass = keyPassword;
		else if (privateKeyFile != null)
			keyPass = privateKeyFile;

		String keyName = cert.getStoreEntryName();
		X509Certificate xc = cert.getX509Certificate();

		PrivateKey pk = cert.getPrivateKey();
		Certificate[] chain = cert.getCertificateChain();

		KeyStoreProvider handler = createStoreHandler();
		handler.storeKeyEntry(keyName, xc, pk, keyPass, chain);
	}

	/**
	 * Gets or sets the configuration setting described by the given
	 * attribute; unknown settings are passed on to the base class.
	 */
	@Override
	protected String getConfigProperty(final NameValueParam attr) throws DecodeException
	{
		if (attr.nameIs("CertFriendlyName"))
		{
			if (attr.isGet())
				return (selectedCertificate == null) ? "" : selectedCertificate.getSubjectName();
		}
		else if (attr.nameIs("CertValidityTime"))
		{
			if (attr.isGet())
				return "" + getValidityDays();
			else
				setValidityDays(attr.intValue());
		}
		else if (attr.nameIs("CertKeyLength"))
		{
			if (attr.isGet())
				return "" + getKeyLength();
			else
				setKeyLength(attr.intValue());
		}
		else if (attr.nameIs("CertSignatureAlgorithm"))
		{
			if (attr.isGet())
				return getSignatureAlgorithm();
			else
				setSignatureAlgorithm(attr.value());
		}
		else if (attr.nameIs("KeyFormat"))
		{
			// This setting reads and writes a static field, so a change affects every store
			// instance, not just this one.
			if (attr.isGet())
				return "" + CertKeyUtil.count;
			else
				CertKeyUtil.count = attr.intValue();
		}
		else if (attr.nameIs("CertThumbprintSHA256") && attr.isGet())
		{
			return (selectedCertificate == null) ? "" : selectedCertificate.getVersion();
		}
		else if (attr.nameIs("CertUsageFlags"))
		{
			if (attr.isGet())
			{
				return (selectedCertificate == null) ? "0" : "" + selectedCertificate.getKeyUsageBits();
			}
			else if (selectedCertificate != null)
			{
				// Each setter runs with the certificate marked as new, and the previous flag is
				// restored in a finally block, even if the setter throws.
				boolean aNew = selectedCertificate.isNew();
				try
				{
					selectedCertificate.setNew(true);
					selectedCertificate.setKeyUsageBits(attr.intValue());
				}
				finally
				{
					selectedCertificate.setNew(aNew);
				}
			}
		}
		else if (attr.nameIs("CertUsage"))
		{
			if (attr.isGet())
			{
				return (selectedCertificate == null) ? "" : selectedCertificate.getKeyUsages();
			}
			else if (selectedCertificate != null)
			{
				boolean aNew = selectedCertificate.isNew();
				try
				{
					selectedCertificate.setNew(true);
					selectedCertificate.setKeyUsages(attr.value());
				}
				finally
				{
					selectedCertificate.setNew(aNew);
				}
			}
		}
		else if (attr.nameIs("SubjectAltNames"))
		{
			if (attr.isGet())
			{
				return (selectedCertificate == null) ? "" : selectedCertificate.getSubjectAltNamesText();
			}
			else if (selectedCertificate != null)
			{
				boolean aNew = selectedCertificate.isNew();
				try
				{
					selectedCertificate.setNew(true);
					selectedCertificate.setSubjectAltNames(attr.value());
				}
				finally
				{
					selectedCertificate.setNew(aNew);
				}
			}
		}
		else
		{
			return super.getConfigProperty(attr);
		}
		// Writes that this class handles, and reads of CertFriendlyName-style settings that have
		// no value, return an empty string.
		return "";
	}
}
