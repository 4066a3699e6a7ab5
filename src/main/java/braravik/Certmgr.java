/*
 * Puts a component layer over a CertificateStore engine for creating, importing, listing, signing
 * and exporting certificates and keys. Property accessors and operations forward to the engine and
 * rethrow its ComponentException as BraraVikException. The first operation on an instance runs a
 * runtime key check, which shows a dialog instead of throwing when a Context was supplied. The
 * instance is handed to the engine at construction, and engine results come back through the fire
 * methods. Those methods copy their arguments into event objects for the single registered
 * CertmgrEventListener and report any failure in that listener back to the engine.
 */
package braravik;

import ZaldeBex.CertListener;
import ZaldeBex.CertificateInfo;
import ZaldeBex.CertificateStore;
import ZaldeBex.ComponentException;
import ZaldeBex.LicenseChecker;
import ZaldeBex.StringCodec;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.Serializable;
import java.util.TooManyListenersException;

/**
 * The Certmgr class creates, imports, manages, and exports X509 certificates
 * and keys kept in certificate stores.
 **/
public class Certmgr implements CertListener, Serializable {

  /**
   * Returns the shared about text. setAbout accepts a value but stores nothing, so the property is
   * read-only in effect.
   */
  public String getAbout() {
    return AboutPropertyEditor.getAboutText();
  }
  public void setAbout(String about) {
  }

	   
  //////////////////////////////////////////////////////////////////////////
  // ENUM: CertStore codes
  //////////////////////////////////////////////////////////////////////////
  /**
   * Current user.
   *
   */
  public static final int cstUser                                          = 0;
  
  /**
   * The local machine.
   *
   */
  public static final int cstMachine                                       = 1;
  
  /**
   * A PFX (PKCS #12) certificate store file.
   *
   */
  public static final int cstPFXFile                                       = 2;
  
  /**
   * A PFX (PKCS #12) certificate store blob.
   *
   */
  public static final int cstPFXBlob                                       = 3;
  
  /**
   * A Java Key Store (JKS) file.
   *
   */
  public static final int cstJKSFile                                       = 4;
  
  /**
   * A Java Key Store (JKS) binary object.
   *
   */
  public static final int cstJKSBlob                                       = 5;
  
  /**
   * A PEM-encoded certificate store file.
   *
   */
  public static final int cstPEMKeyFile                                    = 6;
  
  /**
   * A PEM-encoded certificate store string.
   *
   */
  public static final int cstPEMKeyBlob                                    = 7;
  
  /**
   * The file which contains the public key,
   * <p>i.e.: PKCS #10 certificate request, PKCS #7 certificate (chain), crl, etc &hellip; </p>.
   *
   */
  public static final int cstPublicKeyFile                                 = 8;
  
  /**
   * The byte array which contains the public key,
   * <p>i.e.: PKCS #10 certificate request, PKCS #7 certificate (chain), crl, etc &hellip; </p>.
   *
   */
  public static final int cstPublicKeyBlob                                 = 9;
  
  /**
   * The blob which contains the SSH public key.
   *
   */
  public static final int cstSSHPublicKeyBlob                              = 10;
  
  /**
   * The file which contains a PKCS#7 byte array.
   *
   */
  public static final int cstP7BFile                                       = 11;
  
  /**
   * The byte array which contains a PCKS #7 certificate store.
   *
   */
  public static final int cstP7BBlob                                       = 12;
  
  
  /**
   * Store-type code 13. Like the other cst codes, it is the kind of value setCertStoreType takes
   * and getCertStoreType returns.
   */
  public static final int cstSSHPublicKeyFile                              = 13;
  /**
   * The path to a PPK file.
   *
   */
  public static final int cstPPKFile                                       = 14;
  
  /**
   * The byte array which contains a PPK certificate.
   *
   */
  public static final int cstPPKBlob                                       = 15;
  
  /**
   * Store-type codes 16 and 17 complete a run of codes from 0 to 17 with no gaps.
   */
  public static final int cstXMLFile                                       = 16;
  
  public static final int cstXMLBlob                                       = 17;
  
  
  //////////////////////////////////////////////////////////////////////////
  // Instance Data
  //////////////////////////////////////////////////////////////////////////

  private transient String cachedText = null;   
  /**
   * Holds the store selection and carries out every operation. It is assigned in the constructor,
   * and the accessors use it without a null check.
   */
  private CertificateStore      engine = null;
  /**
   * Holds a single event receiver. The field is transient, so a deserialized instance starts with
   * none, and every fire method does nothing until one is added.
   */
  private transient CertmgrEventListener listener = null;
  /**
   * Key given to the runtime check. getRuntimeLicense may fill it in lazily.
   */
  private String runtimeLicense = null;
  /**
   * Becomes true once the runtime check has completed or its dialog has been shown, so later
   * operations skip the check.
   */
  private boolean evaluated = false;
  /**
   * Context for the evaluation dialog. checkLicense clears it on every path, so the dialog can
   * appear at most once per instance.
   */
  private Context context;
  
  //////////////////////////////////////////////////////////////////////////
  // Constructors
  //////////////////////////////////////////////////////////////////////////

  /**
   * Creates a new instance of this class.
   *
   */
  public Certmgr() {
    // Passes no context and no key, so a failed runtime check throws instead of showing a dialog.
    this(null, null);
  }
 
  public Certmgr(String key) {
	  this(null, key);
  }
    
  public Certmgr(Context ctx) {
	  this(ctx, null);
  }
  
  public Certmgr(Context ctx, String key) {
    runtimeLicense = key;
    this.context = ctx;

    try {
      // Passes this instance for both constructor arguments. The fire methods below are how the
      // engine reports back.
      this.engine = new CertificateStore(this, this);

      // closed is raised for the initial setup and lowered after the try block, so it is reset
      // even when one of the setters throws.
      this.engine.closed = true;
  
      if (this.engine.isClosed()) {
        // Records whether the constructing thread has a Looper. Looper.myLooper returns null on
        // plain worker threads.
        if (Looper.myLooper() == null) {
          this.engine.setMainThread(false);
        } else {
          this.engine.setMainThread(true);
        }
      }
      // Default selection: data is the bytes of "MY" and the store type is 0, the same value as
      // cstUser.
      this.engine.setData("MY".getBytes());
      this.engine.setStoreName("");
      this.engine.setStoreType(0);
    } catch (ComponentException ie) {
    }
    this.engine.closed = false;
  }
  
  ////////////////////////////////////////////////////////////////////////////////
  // Properties
  ////////////////////////////////////////////////////////////////////////////////    

  /**
   * The selected certificate.
   *
   */
  public Certificate getCert() {
    Certificate result = null;
    
    // Builds a fresh Certificate wrapper on every call, so two calls return different objects over
    // the same info. Returns null when the engine has no certificate.
    CertificateInfo info = this.engine.getCertificate();
    if (info != null) {		      
      result = new Certificate(info);		      
      
    }    
    return result;
  }
  
  public void setCert(Certificate c) throws BraraVikException {
    try {
    	// Passing null clears the certificate on the engine.
    	this.engine.setCertificate((c != null) ? c.getCertificate() : null);
    } catch(ComponentException ie) {
    	throw new BraraVikException(ie);
    }
  }
  /**
   * The list of extensions for the selected certificate.
   *
   */
  public CertExtensionList getCertExtensions() {
    // The list is writable (readOnly false) and is built over the engine's certificate list on
    // each call.
    return new CertExtensionList(this.engine.getCertificates(), false);
  }
  
  /**
   * Use in combination with CertStoreType to select a certificate.
   *
   */
  public byte[] getCertStore() {
    byte[] result;
    
    result = this.engine.getData();
    return result;
  }
  
  public void setCertStore(byte[] cv) throws BraraVikException {
		try {
			// Clones the caller's array, so later edits to it do not change the engine's data. A
			// null array is passed through unchanged.
			this.engine.setData((cv != null) ? cv.clone() : null);
		}catch(ComponentException ie) {
			throw new BraraVikException(ie);
		}	
  }
  
  /**
   * CSP Name or PFX Password.
   *
   */
  public String getCertStorePassword() {
    String result;

    // The password is kept in the engine's store-name slot, so this getter and
    // setCertStorePassword share one value with the store name.
    result = this.engine.getStoreName();
    return result;
  }
  
  public void setCertStorePassword(String cv) throws BraraVikException {
	  try {
		  this.engine.setStoreName(cv);
	  }catch(ComponentException ie){
		  throw new BraraVikException(ie);
	  }
 }
  
  /**
   * Type of certificate store. 
   *
   */
  public int getCertStoreType() {
    int result;
     
    result = this.engine.getStoreType();
    return result;
  }
  
  public void setCertStoreType(int cv) throws BraraVikException {
 	 try {
 		this.engine.setStoreType(cv);
     }catch(ComponentException ie) {
  	   throw new BraraVikException(ie);
     }
  }
  
  public void setCertStore(byte[] cv, int cl, int cm) throws BraraVikException {
	  try {
		  // Unlike setCertStore(byte[]), this overload does not clone the array. It passes the
		  // result of StringCodec.copyRange over cv, cl and cm to the engine.
		  this.engine.setData(StringCodec.copyRange(cv, cl, cm));
	  }catch(ComponentException ie) {
		  throw new BraraVikException(ie);
	  }
  }
 
  /*String Version */
  public void setCertStore(String cv) throws BraraVikException {
	  try {
		  // Encodes with the platform default charset. A null cv throws NullPointerException
		  // directly instead of a BraraVikException.
		  this.engine.setData(cv.getBytes());
	  }catch(ComponentException ie){
		  throw new BraraVikException(ie);
	  }
  }

  
  

  public String getRuntimeLicense() {
    String result;
    // A non-empty stored key is returned as is. Otherwise a machine key is looked up and cached in
    // runtimeLicense.
    if (this.runtimeLicense != null && this.runtimeLicense.length() > 0) {
      result = this.runtimeLicense;
    } else {
      try {
        // Any failure of the lookup is swallowed, and runtimeLicense keeps its previous value.
        this.runtimeLicense = LicenseChecker.checkMachineKey(57, Certmgr.class, new int[1]);
      } catch (Exception e) { }
      // Never returns null: a missing key comes back as an empty string.
      result = (this.runtimeLicense == null) ? "" : this.runtimeLicense;
    }
    return result; 
  }
  
  /**
   * Null or empty keys leave the current value in place; "-" clears the key.
   */
  public void setRuntimeLicense(String key) {
    if (key != null && key.length() > 0) {
      runtimeLicense = key;
    }
    if ("-".equals(key)) {
      runtimeLicense = null;
    }
  }
	
	////////////////////////////////////////////////////////////////////////////////
	// Methods
	////////////////////////////////////////////////////////////////////////////////
	
	private void checkLicense() {
		try {
			// A rejected key surfaces as a RuntimeException. The catch turns it into a dialog only
			// when a Context is available.
			LicenseChecker.checkRuntimeKey(57, Certmgr.class, runtimeLicense);
		} catch (RuntimeException e){
			Log.e("IP*Works! Encrypt V9", e.getMessage());
			if (context == null) {
				// Without a context no dialog can be built, so the failure reaches the caller.
				// Callers set evaluated only after checkLicense returns, so the next operation
				// runs the check again and, with the context now cleared, throws again.
				throw e;
			} 
			String text = "IP*Works! Encrypt V9 (Certmgr component).\r\n";
			text += "This application uses an evaluation version of the component. ";
			text += "You may test it for a period of 30 days as specified in the Licensing ";
			text += "Agreement.  Further use requires a license.  For more information, ";
			text += "please visit www.component-vendor.example.";
			// On a thread without a Looper this call blocks until the user presses OK.
			showDialog(text);
						
			this.evaluated = true;
		} finally {
			// Runs on every path, so the Context reference is dropped after the first check
			// whether it passed, failed or showed the dialog.
			this.context = null;
		}
	}

	private void showDialog(String text) {
		boolean quit = false;
		// A Handler needs a Looper on its thread. One is prepared here, and this method stops it
		// after the dialog.
		if (Looper.myLooper() == null) {
			quit = true;
			Looper.prepare();
		}
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// The Handler binds to this thread's Looper, which was prepared just above if it was
		// missing.
		final Handler handler = new Handler();
		final boolean q = quit;
		DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
        // Quits only the temporary Looper that this method started; a Looper that already existed
        // is left running.
        if (q) {
	        handler.post(new Runnable() {
	        	public void run() {
	        		Looper.myLooper().quit();
	        	}
	        });
        }
      }
    };
		builder.setMessage(text)
		.setCancelable(false)
		.setPositiveButton("OK", ocl);

		if (quit) {
			// The show is posted so that it runs once Looper.loop below starts processing
			// messages.
			handler.post(new Runnable() {
				public void run() {
					builder.show();
				}
			});
			// Blocks this thread until the OK handler posts quit. For example, an operation called
			// from a worker thread resumes only after the dialog is dismissed.
			Looper.loop();
			Log.d("SSL", "Out of looper!");
		} else {
			// On a thread that already has a Looper, the dialog is shown without waiting for the
			// user.
			builder.show();
		}
	}
        
  /**
   * Gets the value of the specified configuration setting.
   *
   */
  public String config(String configurationString) throws BraraVikException {
	  try {		  
		  // Every public operation starts with this same guard. The check repeats until one call
		  // completes it, and after that evaluated stays true for the life of the instance.
		  if(!this.evaluated) { checkLicense(); this.evaluated = true; }						
		  // Returns the engine's value for the named setting; a ComponentException is wrapped in a
		  // BraraVikException.
		  return engine.getConfig(configurationString);	    	
	    } catch (ComponentException ie) {
	      throw new BraraVikException(ie);
	    }
  }
  
  
  /**
   * Creates a new certificate and places it in the store which is specified by certStore.
   *
   */
  public void createCertificate(String subject, int key_size) throws BraraVikException {
	  try {
		  if(!this.evaluated) { checkLicense(); this.evaluated = true; }						
		  this.engine.createCertificate(subject, key_size);
		} catch (ComponentException ie) {
	      throw new BraraVikException(ie);
		}
	}

	/**
	 * Generates a new key pair and places it in certStore.
	 *
	 */
	public void createKey(String keyContainer) throws BraraVikException {
		try {
			if(!this.evaluated) { checkLicense(); this.evaluated = true; }						
			this.engine.createKey(keyContainer);
		} catch (ComponentException ie) {
	      throw new BraraVikException(ie);
		}
	}

	/**
	 * Deletes the selected certificate from the certStore.
	 *
	 */
	public void deleteCertificate() throws BraraVikException {
		try {
			if(!this.evaluated) { checkLicense(); this.evaluated = true; }						
			this.engine.deleteCertificate();
		} catch (ComponentException ie) {
			throw new BraraVikException(ie);
		}
	}

	/**
	 * Deletes the specified key from the certStore.
	 *
	 */
	public void deleteKey(String keyContainer) throws BraraVikException {
		try {
			if(!this.evaluated) { checkLicense(); this.evaluated = true; }						
			this.engine.deleteKey(keyContainer);
		} catch (ComponentException ie) {
			throw new BraraVikException(ie);
		}
	}


	
	
	/**
	 * Exports a certificate (with its private key, if the certificate has an associated private key)
	 * from the certificate store to a PFX (PKCS #12) file.
	 *
	 */
	public void exportCertificate(String pfxFile, String pfxPassword) throws BraraVikException {
		try {
			if(!this.evaluated) { checkLicense(); this.evaluated = true; }						
			// Calls the engine's exportPrivateKey. saveCertificate below calls the engine's
			// exportCertificate, so the method names are crossed between the two layers.
			this.engine.exportPrivateKey(pfxFile, pfxPassword);
		} catch (ComponentException ie) {
			throw new BraraVikException(ie);
		}
	}
	
	/**
	 * Generates a certificate signing request (CSR) for the specified key. 
	 *
	 */
	public String generateCSR(String DN, String keyContainer) throws BraraVikException {
		try {			
			if(!this.evaluated) { checkLicense(); this.evaluated = true; }						
			return (this.engine.generateCSR(DN, keyContainer));	
		} catch (ComponentException ie) {
		  throw new BraraVikException(ie);
		}
	}
	
	/**
	 * Imports a certificate from a file, blob, binary file or binary blob.
	 *
	 */
	public void importCertificate(String certificate, String password, String keyContainer) throws BraraVikException {
		try {
			if(!this.evaluated) { checkLicense(); this.evaluated = true; }						
			this.engine.importCertificate(certificate, password, keyContainer);
		} catch (ComponentException ie) {
		  throw new BraraVikException(ie);
		}
	}

 	/**
 	 * Assigns a signed certificate request to a key pair.  
 	 *
 	 */
	public void importSignedCSR(byte[] request, String keyContainer) throws BraraVikException {
		try {
			if(!this.evaluated) { checkLicense(); this.evaluated = true; }						
			this.engine.importSignedCSR(request, keyContainer);	
		} catch (ComponentException ie) {
		  throw new BraraVikException(ie);
		}
	}	
	
	
    /**
     * Issues a certificate either self signed or signed by a CA. 
     *
     */
	public void issueCertificate(String subject, int key_size) throws BraraVikException {
		try {
			if(!this.evaluated) { checkLicense(); this.evaluated = true; }						
			this.engine.issueCertificate(subject, key_size);
		} catch (ComponentException ie) {
		  throw new BraraVikException(ie);
		}
	}
	

	/**
	 * Returns a list of certificate stores.
	 *
	 */
	public String listCertificateStores() throws BraraVikException {
		try {
			if(!this.evaluated) { checkLicense(); this.evaluated = true; }						
			return (this.engine.listCertificateStores());	 
		} catch (ComponentException ie) {
		  throw new BraraVikException(ie);
		}
	}
	
	/**
	 * Lists the keys indicated by certStore.
	 *
	 */
	public String listKeys() throws BraraVikException {
		try {
			if(!this.evaluated) { checkLicense(); this.evaluated = true; }						
			return (this.engine.listKeys());	 
		} catch (ComponentException ie) {
		  throw new BraraVikException(ie);
		}
	}
	
	/**
	 * Lists the machine certificate stores.
	 *
	 */
	public String listMachineStores() throws BraraVikException {
		try {
			if(!this.evaluated) { checkLicense(); this.evaluated = true; }						
			return (this.engine.listMachineStores());	 
		} catch (ComponentException ie) {
		  throw new BraraVikException(ie);
		}
	}
	
	/**
	 * Lists the certificates in the certStore.
	 *
	 */
	public String listStoreCertificates() throws BraraVikException {
		try {
			if(!this.evaluated) { checkLicense(); this.evaluated = true; }						
			// Calls getCertificateList on the engine.
			return (this.engine.getCertificateList());	 
		} catch (ComponentException ie) {
		  throw new BraraVikException(ie);
		}
	}
	
	
	/**
	 * Selects a certificate from the store set in certStoreType and certStore.
	 *
	 */
	public void readCertificate(String serialNumber) throws BraraVikException {
		try {						
			if(!this.evaluated) { checkLicense(); this.evaluated = true; }						
			// Calls the engine's selectCertificate with the given serial number.
			this.engine.selectCertificate(serialNumber);
		} catch (ComponentException ie) {
		  throw new BraraVikException(ie);
		}
	}
	
	/**
	 * Resets the component to its default values.
	 *
	 */
	public void reset() throws BraraVikException {
		try {			
			if(!this.evaluated) { checkLicense(); this.evaluated = true; }						
			// Passes the license guard like the other operations, then resets the engine.
			this.engine.reset();
		} catch (ComponentException ie) {
		  throw new BraraVikException(ie);
		}
	}
	
	/**
	 * Exports a certificate (with its public key only) to a file.
	 *
	 */
	public void saveCertificate(String certFile) throws BraraVikException {
		try {			
			if(!this.evaluated) { checkLicense(); this.evaluated = true; }						
			this.engine.exportCertificate(certFile);
		} catch (ComponentException ie) {
		  throw new BraraVikException(ie);
		}
	}
	
	/**
	 * Lists the chain of the selected certificate, including all CA certificates. 
	 *
	 */
	public String showCertificateChain() throws BraraVikException {
		try {
			if(!this.evaluated) { checkLicense(); this.evaluated = true; }						
			return (this.engine.getCertificateChain());	 
		} catch (ComponentException ie) {
		  throw new BraraVikException(ie);
		}
	}
	
	 /**
     * Signs a certificate signing request. 
     *
     */
	public String signCSR(byte[] csr, int validDays) throws BraraVikException {
		try{
			if(!this.evaluated) { checkLicense(); this.evaluated = true; }						
			return 	(this.engine.signCSR(csr, validDays));	
		} catch (ComponentException ie) {
		  throw new BraraVikException(ie);
		}
		
	}
	
	/**
	 * Calls lock on the engine; errors come back as BraraVikException.
	 */
	public void dispose() throws BraraVikException {							
		try {
	      // Unlike the other operations, dispose skips the license guard, so finalize can call it
	      // without triggering a dialog.
	      if (engine != null) {
	        engine.lock();
	      }
		} catch (ComponentException ie) {
		  throw new BraraVikException(ie);
		}
	}
	
	protected void finalize() throws Throwable {
		try {
			// An exception from dispose still lets super.finalize run, through the finally block.
			this.dispose();
		} finally {
			super.finalize();
		}
 	}
	
  ////////////////////////////////////////////////////////////////////////////
  // Event Firing Code
  ////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void fireCertChain(byte[] certEncoded, String certSubject, String certIssuer, String certSerialNumber, int trustStatus, int trustInfo) {
    // Events are dropped when no listener is registered.
    if (listener != null) {
      CertmgrCertChainEvent e = new CertmgrCertChainEvent(this);
      e.certEncoded = certEncoded;
      e.certSubject = certSubject;
      e.certIssuer = certIssuer;
      e.certSerialNumber = certSerialNumber;
      e.trustStatus = trustStatus;
      e.trustInfo = trustInfo;
      try {
        // A throwable from the listener becomes error code -1. It is reported to the same
        // listener's error method and then stored on the engine with setError.
        listener.certChain(e);
      } catch (Throwable t) {
        ComponentException ex = new ComponentException(t, -1, "External application error: " + t.getMessage());
        CertmgrErrorEvent errorEvent = new CertmgrErrorEvent(this);
        errorEvent.errorCode = ex.getErrorCode();
        errorEvent.description = ex.getMessage();
        // If error itself throws, the throwable leaves this method before setError runs.
        listener.error(errorEvent);
        engine.setError(ex);
      }
    }
	}
	
	@Override
	public void fireCertList(byte[] certEncoded, String certSubject, String certIssuer, String certSerialNumber, boolean hasPrivateKey) {
    // Same dispatch and failure handling as fireCertChain, but the event also says whether the
    // certificate has a private key.
    if (listener != null) {
      CertmgrCertListEvent e = new CertmgrCertListEvent(this);
      e.certEncoded = certEncoded;
      e.certSubject = certSubject;
      e.certIssuer = certIssuer;
      e.certSerialNumber = certSerialNumber;
      e.hasPrivateKey = hasPrivateKey;
      try {
        listener.certList(e);
      } catch (Throwable t) {
        ComponentException ex = new ComponentException(t, -1, "External application error: " + t.getMessage());
        CertmgrErrorEvent errorEvent = new CertmgrErrorEvent(this);
        errorEvent.errorCode = ex.getErrorCode();
        errorEvent.description = ex.getMessage();
        listener.error(errorEvent);
        engine.setError(ex);
      }
    }
	}
	
	public void fireError(int errorCode, String description) {
    if (listener != null) {
      CertmgrErrorEvent e = new CertmgrErrorEvent(this);
      e.errorCode = errorCode;
      e.description = description;
      try {
        listener.error(e);
      } catch (Throwable t) {
        // Failures here are only stored on the engine, because calling error again would re-enter
        // the listener that just threw.
        ComponentException ex = new ComponentException(t, -1, "External application error: " + t.getMessage());
        engine.setError(ex);
      }
    }
	}
	
	public void fireKeyList(String keyContainer, int keyType, String algId, int keyLen) {
    // Same dispatch and failure handling as fireCertList.
    if (listener != null) {
      CertmgrKeyListEvent e = new CertmgrKeyListEvent(this);
      e.keyContainer = keyContainer;
      e.keyType = keyType;
      e.algId = algId;
      e.keyLen = keyLen;
      try {
        listener.keyList(e);
      } catch (Throwable t) {
        ComponentException ex = new ComponentException(t, -1, "External application error: " + t.getMessage());
        CertmgrErrorEvent errorEvent = new CertmgrErrorEvent(this);
        errorEvent.errorCode = ex.getErrorCode();
        errorEvent.description = ex.getMessage();
        listener.error(errorEvent);
        engine.setError(ex);
      }
    }
	}
	
	public void fireStoreList(String certStore) {
    // Same dispatch and failure handling, with only the store name in the event.
    if (listener != null) {
      CertmgrStoreListEvent e = new CertmgrStoreListEvent(this);
      e.certStore = certStore;
      try {
        listener.storeList(e);
      } catch (Throwable t) {
        ComponentException ex = new ComponentException(t, -1, "External application error: " + t.getMessage());
        CertmgrErrorEvent errorEvent = new CertmgrErrorEvent(this);
        errorEvent.errorCode = ex.getErrorCode();
        errorEvent.description = ex.getMessage();
        listener.error(errorEvent);
        engine.setError(ex);
      }
    }
  }
	
	////////////////////////////////////////////////////////////////////////////
  // Event Listener Registration
  ////////////////////////////////////////////////////////////////////////////

	public synchronized void addCertmgrEventListener(CertmgrEventListener lis) throws TooManyListenersException {
		// Only one listener is kept: adding replaces any earlier one instead of throwing
		// TooManyListenersException.
		this.listener = lis;
	}

	public synchronized void removeCertmgrEventListener(CertmgrEventListener lis) {
		// Clears the single slot, whichever listener is passed.
		this.listener = null;
 	}
	
}
