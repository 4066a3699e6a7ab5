/*
 * Drives key management through one KeyCommandEngine and passes results to at most one registered
 * KeymgrEventListener. Each public operation first runs the license gate, then calls one engine
 * method and rethrows ComponentException as BraraVikException. verifyLicense runs on each call
 * until it first returns normally. When it fails while a Context is present, it shows a blocking
 * evaluation dialog, and the Context is dropped after the first check. The fire methods copy their
 * arguments into event objects for the listener, and a Throwable from that listener call is caught
 * and reported to the engine.
 */
package braravik;

import ZaldeBex.ComponentException;
import ZaldeBex.KeyCommandEngine;
import ZaldeBex.KeyEventListener;
import ZaldeBex.LicenseChecker;
import ZaldeBex.PgpKey;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.Serializable;
import java.util.TooManyListenersException;

public class Keymgr implements KeyEventListener, Serializable {

  private transient String cache = null;

  /**
   * Created once in the constructor and never reassigned; every operation and the error paths of
   * the fire methods go through it.
   */
  private KeyCommandEngine engine = null;
  /**
   * One listener slot, and transient, so a deserialized manager has no listener and its fire
   * methods do nothing until one is added.
   */
  private transient KeymgrEventListener eventListener = null;

/* ABOUT PROPERTY EDITOR */

  public String getAbout() {
    return AboutPropertyEditor.getAboutText();
  }

  /**
   * Ignores its argument, so the about text always comes from AboutPropertyEditor.
   */
  public void setAbout(String about) { }

  /**
   * When null or empty, getRuntimeLicense asks LicenseChecker for a machine key and stores the
   * answer here.
   */
  private String license = null;
  /**
   * While false, every operation runs verifyLicense first; it becomes true once the check returns,
   * including after the dialog was shown.
   */
  private boolean evaluationShown = false;
  /**
   * Used only to build the evaluation dialog; verifyLicense clears it on its first run, so a later
   * failing check is rethrown instead of shown.
   */
  private Context context = null;

  public Keymgr() {
    this(null, null);
  }

  public Keymgr(Context arg0) {
    this(arg0, null);
  }

  public Keymgr(String arg0) {
    this(null, arg0);
  }

  /**
   * The engine's initializing flag is true only around the looper setup and is reset afterwards,
   * also when a ComponentException from that setup was swallowed.
   */
  public Keymgr(Context arg0, String arg1) {
    this.license = arg1;
    this.context = arg0;
    try {
      // Hands this manager, which implements KeyEventListener, to the engine in both argument
      // positions.
      engine = new KeyCommandEngine(this, this);
      engine.initializing = true;
      if (engine.requiresLooper()) {
        // Records whether the constructing thread has an Android Looper; for example, the main
        // thread has one and a plain new Thread does not.
        engine.setLooperPresent(Looper.myLooper() == null ? false : true);
      }
    }catch(ComponentException ce) {
    }
    engine.initializing = false;
  }

  public Key getKey() {
    PgpKey key = engine.getCurrentKey();
    // The returned Key shares the engine's current PgpKey, so its setters act on the engine's key.
    // Returns null when there is no current key.
    return key != null ? new Key(key) : null;
  }

  public void setKey(Key object) throws BraraVikException {
    try {
      // Passes the Key's own delegate rather than a copy; a null Key is passed on as null.
      engine.setCurrentKey(object != null ? object.getDelegate() : null);
    } catch (ComponentException componentEx) {
      throw new BraraVikException(componentEx);
    }
  }

  public String getKeyring() {
    return engine.getKeyringName();
  }

/**
 * A stored non-empty license wins. Otherwise a machine key is requested and stored in license, any
 * exception from that lookup is swallowed, and a null answer is returned as an empty string. An
 * empty answer is stored too, but its length of zero triggers a new lookup on the next call.
 */
public String getRuntimeLicense() {
	String result = "";
	
	if (license != null && license.length() > 0)
		result = license;
	else {
		try {
			license = LicenseChecker.checkMachineKey(10, Keymgr.class, new int[1]);
		} catch (Exception e) {
		}
		if (license == null)
			result = "";
		else
			result = license;
	}
	return result;

  }

  /**
   * Only non-empty values are stored, so null and "" leave the license unchanged. "-" is stored
   * and then cleared to null; for example, setRuntimeLicense("-") makes the next getRuntimeLicense
   * fall back to a machine key lookup.
   */
  public void setRuntimeLicense(String value) {
 	if (value != null && value.length() > 0)
		license = value;

	if ("-".equals(value))
		license = null;

  }

  /**
   * Handles only RuntimeException from the check. With no Context, the exception is logged and
   * rethrown, and it passes the callers' ComponentException catch unwrapped. With a Context, the
   * dialog is shown and evaluationShown is set. The finally step drops the Context on every run,
   * so the dialog appears at most once per manager.
   */
  private void verifyLicense() {
    try {
      LicenseChecker.checkRuntimeKey(10, Keymgr.class, license);
    }catch (RuntimeException e) {
      Log.e("IP*Works! Encrypt V9", e.getMessage());
      if (context == null) {
        throw e;
      }
      String msg = "IP*Works! Encrypt V9 (Keymgr component).\r\n";
      msg += "This application uses an evaluation version of the component. ";
      msg += "You may test it for a period of 30 days as specified in the Licensing ";
      msg += "Agreement.  Further use requires a license.  For more information, ";
      msg += "please visit www.vendor.example.";
      showEvaluationDialog(msg);
      evaluationShown = true;
    }finally {
      context = null;
    }
  }

  private void showEvaluationDialog(final String msg) {
    // True when the calling thread had no Looper. Looper.prepare must then run before new
    // Handler(), which needs a looper on the current thread.
    final boolean prepared = (Looper.myLooper() == null);
    if (prepared) {
      Looper.prepare();
    }
    AlertDialog.Builder t = new AlertDialog.Builder(context);
    final Handler h = new Handler();
    DialogInterface.OnClickListener ocListener = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
          // Only the temporary looper is quit; that ends the Looper.loop() call below, so the
          // thread leaves this method after OK is pressed.
          if (prepared) {
            h.post(new Runnable() {
              public void run() {
                Looper.myLooper().quit();
              }
            });
          }
      }
    };
    // Not cancelable, so OK is the only way to dismiss the dialog and, on a temporary looper, the
    // only way out of the loop.
    t.setMessage(msg).
      setCancelable(false).
      setPositiveButton("OK", ocListener);
    if (prepared) {
      // Without a looper on this thread the dialog is shown from a temporary loop until dismissed.
      h.post(new Runnable() {
        public void run() {
          t.show();
        }
      });
      // The public operation that triggered the check waits here, so its engine call runs only
      // after the user presses OK.
      Looper.loop();
      Log.d("SSL", "Out of looper!");
    }
    else {
      // With an existing looper the dialog is queued and show() returns at once, so the operation
      // goes on while the dialog is up.
      t.show();
    }
  }


  /**
   * Adds a revoker to a key.
   */
  public void addRevoker(String id) throws BraraVikException {
    try {
      // Same gate as in every operation below. A RuntimeException from verifyLicense leaves
      // evaluationShown false, so the next call checks again.
      if(!evaluationShown) {
        verifyLicense();
        evaluationShown = true;
      }
      engine.addRevoker(id);
    } catch (ComponentException componentEx) {
      throw new BraraVikException(componentEx);
    }
  }

  /**
   * Adds a User ID to a key.
   */
  public void addUserId(String uid) throws BraraVikException {
    try {
      if(!evaluationShown) {
        verifyLicense();
        evaluationShown = true;
      }
      engine.addUserId(uid);
    } catch (ComponentException componentEx) {
      throw new BraraVikException(componentEx);
    }
  }

  /**
   * Changes the expiration date for a key or subkey.
   */
  public void changeExpirationDate(int days) throws BraraVikException {
    try {
      if(!evaluationShown) {
        verifyLicense();
        evaluationShown = true;
      }
      // The day count goes unchanged to setKeyExpiration; its meaning and range are set by the
      // engine.
      engine.setKeyExpiration(days);
    } catch (ComponentException componentEx) {
      throw new BraraVikException(componentEx);
    }
  }

  /**
   * Changes the passphrase for a key.
   */
  public void changePassphrase(String passphrase) throws BraraVikException {
    try {
      if(!evaluationShown) {
        verifyLicense();
        evaluationShown = true;
      }
      engine.changePassphrase(passphrase);
    } catch (ComponentException componentEx) {
      throw new BraraVikException(componentEx);
    }
  }

  /**
   * Sets or retrieves a configuration setting of the component.
   */
  public String config(String configurationString) throws BraraVikException {
    try {
      if(!evaluationShown) {
        verifyLicense();
        evaluationShown = true;
      }
      // Returns whatever string the engine gives back for the configuration string.
      return engine.config(configurationString);
    } catch (ComponentException componentEx) {
      throw new BraraVikException(componentEx);
    }
  }

  /**
   * Create a new key.
   */
  public void createKey(String userID, String passphrase) throws BraraVikException {
    try {
      if(!evaluationShown) {
        verifyLicense();
        evaluationShown = true;
      }
      engine.createKey(userID, passphrase);
    } catch (ComponentException componentEx) {
      throw new BraraVikException(componentEx);
    }
  }

  /**
   * Removes a key from the keyring.
   */
  public void deleteKey(String id) throws BraraVikException {
    try {
      if(!evaluationShown) {
        verifyLicense();
        evaluationShown = true;
      }
      // Forwards the id unchanged to the engine's removeKey.
      engine.removeKey(id);
    } catch (ComponentException componentEx) {
      throw new BraraVikException(componentEx);
    }
  }

  /**
   * Exports the public part of the current key.
   */
  public void exportPublicKey(String path, boolean armor) throws BraraVikException {
    try {
      if(!evaluationShown) {
        verifyLicense();
        evaluationShown = true;
      }
      engine.exportPublicKey(path, armor);
    } catch (ComponentException componentEx) {
      throw new BraraVikException(componentEx);
    }
  }

  /**
   * Exports the current secret key.
   */
  public void exportSecretKey(String path, boolean armor) throws BraraVikException {
    try {
      if(!evaluationShown) {
        verifyLicense();
        evaluationShown = true;
      }
      engine.exportSecretKey(path, armor);
    } catch (ComponentException componentEx) {
      throw new BraraVikException(componentEx);
    }
  }

  /**
   * Imports a key.
   */
  public void importKey(String inputPath, String passphrase) throws BraraVikException {
    try {
      if(!evaluationShown) {
        verifyLicense();
        evaluationShown = true;
      }
      engine.importKey(inputPath, passphrase);
    } catch (ComponentException componentEx) {
      throw new BraraVikException(componentEx);
    }
  }

  public void importKeyB(byte[] keyData, String passphrase) throws BraraVikException {
    try{
      if(!evaluationShown){
        verifyLicense();
        evaluationShown = true;
      }
      // Byte-array variant of importKey; the array goes to the engine with no copy made here.
      engine.importKey(keyData, passphrase);
    }catch(ComponentException ce){
      throw new BraraVikException(ce);
    }
  }

  /**
   * Returns a list of keys.
   */
  public String listKeys() throws BraraVikException {
    try {
      if(!evaluationShown) {
        verifyLicense();
        evaluationShown = true;
      }
      return engine.listKeys();
    } catch (ComponentException componentEx) {
      throw new BraraVikException(componentEx);
    }
  }

  /**
   * Returns a list of signatures for the current key.
   */
  public String listSignatures() throws BraraVikException {
    try {
      if(!evaluationShown) {
        verifyLicense();
        evaluationShown = true;
      }
      return engine.listSignatures();
    } catch (ComponentException componentEx) {
      throw new BraraVikException(componentEx);
    }
  }

  /**
   * Returns a list of the subkeys for the current key.
   */
  public String listSubkeys() throws BraraVikException {
    try {
      if(!evaluationShown) {
        verifyLicense();
        evaluationShown = true;
      }
      return engine.listSubkeys();
    } catch (ComponentException componentEx) {
      throw new BraraVikException(componentEx);
    }
  }

  /**
   * Loads a keyring.
   */
  public void loadKeyring(String name) throws BraraVikException {
    try {
      if(!evaluationShown) {
        verifyLicense();
        evaluationShown = true;
      }
      // Calls the engine's reopenKeyring with the given name.
      engine.reopenKeyring(name);
    } catch (ComponentException componentEx) {
      throw new BraraVikException(componentEx);
    }
  }

  /**
   * Removes all settings and resets properties.
   */
  public void reset() throws BraraVikException {
    try {
      if(!evaluationShown) {
        verifyLicense();
        evaluationShown = true;
      }
      engine.reset();
    } catch (ComponentException componentEx) {
      throw new BraraVikException(componentEx);
    }
  }

  /**
   * Revokes a key that has been distributed to other users.
   */
  public String revokeKey(String keyID) throws BraraVikException {
    try {
      if(!evaluationShown) {
        verifyLicense();
        evaluationShown = true;
      }
      // Returns the engine's result string for the revocation unchanged.
      return engine.revokeKey(keyID);
    } catch (ComponentException componentEx) {
      throw new BraraVikException(componentEx);
    }
  }

  /**
   * Saves a keyring.
   */
  public void saveKeyring(String filename) throws BraraVikException {
    try {
      if(!evaluationShown) {
        verifyLicense();
        evaluationShown = true;
      }
      // Calls the engine's loadKeyring with the given filename.
      engine.loadKeyring(filename);
    } catch (ComponentException componentEx) {
      throw new BraraVikException(componentEx);
    }
  }

  /**
   * Signs a User ID for this key.
   */
  public void signUserId(String keyId, String uid) throws BraraVikException {
    try {
      if(!evaluationShown) {
        verifyLicense();
        evaluationShown = true;
      }
      // The engine receives uid first and keyId second, the reverse of this method's parameter
      // order.
      engine.signUserId(uid, keyId);
    } catch (ComponentException componentEx) {
      throw new BraraVikException(componentEx);
    }
  }

  /**
   * Allows you to verify the passphrase for this key.
   */
  public boolean verifyPassphrase(String s) throws BraraVikException {
    try {
      if(!evaluationShown) {
        verifyLicense();
        evaluationShown = true;
      }
      // Returns the engine's checkPassphrase result for s, with no license-independent shortcut.
      return engine.checkPassphrase(s);
    } catch (ComponentException componentEx) {
      throw new BraraVikException(componentEx);
    }
  }

  /**
   * Releases the engine.
   */
  public void dispose() throws BraraVikException {
    try {
      // Does nothing when there is no engine; a ComponentException from the engine's dispose is
      // rethrown wrapped.
      if (engine != null) engine.dispose();
    } catch (ComponentException componentEx) {
      throw new BraraVikException(componentEx);
    }
  }

  protected void finalize() throws Throwable {
    try {
      // super.finalize runs in the finally block, so it still runs when dispose throws.
      dispose();
    } finally {
      super.finalize();
    }
  }

  /**
   * A listener failure here is reported only to the engine, not back to error(), which is the
   * handler that just failed. With no listener, no event is built at all.
   */
  public void fireError(int errorCode, String description) {
    if (eventListener != null) {
      KeymgrErrorEvent errorEvent = new KeymgrErrorEvent(this);
      errorEvent.errorCode = errorCode;
      errorEvent.description = description;
    try {
    	eventListener.error(errorEvent);
    } catch (Throwable t) {
    	// Wraps the listener's Throwable with code -1 and a prefixed message; for example, a
    	// listener throwing IllegalStateException("busy") gives "External application error:
    	// busy".
    	ComponentException componentEx = new ComponentException(t, -1, "External application error: " + t.getMessage());
	    
    	engine.reportError((Exception) componentEx);
	}
    
    }
  }

  /**
   * Copies the arguments into the event, with id going to keyId, haveSecret to hasSecretKey,
   * keyType to publicKeyAlgorithm and bits to publicKeyLength.
   */
  public void fireKeyList(String userId, String id, String fingerprint, boolean haveSecret, String keyType, int bits) {
    if (eventListener != null) {
      KeymgrKeyListEvent keyListEvent = new KeymgrKeyListEvent(this);
      keyListEvent.userId = userId;
      keyListEvent.keyId = id;
      keyListEvent.fingerprint = fingerprint;
      keyListEvent.hasSecretKey = haveSecret;
      keyListEvent.publicKeyAlgorithm = keyType;
      keyListEvent.publicKeyLength = bits;
      try {
      	eventListener.keyList(keyListEvent);
      }
      catch (Throwable t) {
    	  // A listener failure is first sent to the listener's own error handler, as an event
    	  // built from the wrapping exception's code and message, and then reported to the engine.
    	  ComponentException componentEx = new ComponentException(t, -1, "External application error: " + t.getMessage());
    	  
		  KeymgrErrorEvent errorEvent = new KeymgrErrorEvent(this);
	      errorEvent.errorCode = componentEx.getErrorCode();
	      errorEvent.description = componentEx.getMessage();
	      eventListener.error(errorEvent);
          
	      engine.reportError((Exception) componentEx);
      }
    }
  }

  /**
   * passphrase is an in/out slot. Element 0 goes into the event, and whatever the listener leaves
   * in passphraseEvent.passphrase is written back, even after the listener threw, so the caller
   * reads the answer from the same array. With no listener the array is untouched.
   */
  public void fireKeyPassphrase(String userId, String keyId, String[] passphrase) {
    if (eventListener != null) {
      KeymgrKeyPassphraseEvent passphraseEvent = new KeymgrKeyPassphraseEvent(this);
      passphraseEvent.userId = userId;
      passphraseEvent.keyId = keyId;
      passphraseEvent.passphrase = passphrase[0];
    try {
    	eventListener.keyPassphrase(passphraseEvent);
    } catch (Throwable t) {
    	  ComponentException componentEx = new ComponentException(t, -1, "External application error: " + t.getMessage());
	
		  KeymgrErrorEvent errorEvent = new KeymgrErrorEvent(this);
	      errorEvent.errorCode = componentEx.getErrorCode();
	      errorEvent.description = componentEx.getMessage();
	      eventListener.error(errorEvent);
          
	      engine.reportError((Exception) componentEx);
	}
      // The array must not be null or empty, or reading passphrase[0] above throws before the listener runs.
      passphrase[0] = passphraseEvent.passphrase;
    }
  }

  /**
   * Maps keyId to issuerKeyId, signatureKeyId to issuerUserId, keyType to publicKeyAlgorithm, hash
   * to hashAlgorithm, signatureDate to effectiveDate, bits to signatureClass and flags to
   * validityStatus.
   */
  public void fireSignatureList(String userId, String keyId, String signatureKeyId, String keyType, String hash, String signatureDate, int bits, int flags) {
    if (eventListener != null) {
      KeymgrSignatureListEvent listEvent = new KeymgrSignatureListEvent(this);
      listEvent.userId = userId;
      listEvent.issuerKeyId = keyId;
      listEvent.issuerUserId = signatureKeyId;
      listEvent.publicKeyAlgorithm = keyType;
      listEvent.hashAlgorithm = hash;
      listEvent.effectiveDate = signatureDate;
      listEvent.signatureClass = bits;
      listEvent.validityStatus = flags;
    try {
    	eventListener.signatureList(listEvent);
    } catch (Throwable t) {
    	ComponentException componentEx = new ComponentException(t, -1, "External application error: " + t.getMessage());
    	

	      KeymgrErrorEvent errorEvent = new KeymgrErrorEvent(this);
	      errorEvent.errorCode = componentEx.getErrorCode();
	      errorEvent.description = componentEx.getMessage();
	      eventListener.error(errorEvent);
          
	      engine.reportError((Exception) componentEx);
	}
    }
  }

  /**
   * Carries only the message; a listener failure follows the same error-event-then-engine path as
   * the other fire methods.
   */
  public void fireStatus(String message) {
    if (eventListener != null) {
      KeymgrStatusEvent statusEvent = new KeymgrStatusEvent(this);
      statusEvent.message = message;
      try {
      	eventListener.status(statusEvent);
      }
      catch (Throwable t) {
    	  ComponentException componentEx = new ComponentException(t, -1, "External application error: " + t.getMessage());
    	  

	      KeymgrErrorEvent errorEvent = new KeymgrErrorEvent(this);
	      errorEvent.errorCode = componentEx.getErrorCode();
	      errorEvent.description = componentEx.getMessage();
	      eventListener.error(errorEvent);
          
	      engine.reportError((Exception) componentEx);
	}
    }
  }

  /**
   * Maps id to keyId, type to publicKeyAlgorithm, bits to publicKeyLength, flags to usageFlags,
   * use to usage, createDate to effectiveDate, expDate to expirationDate and status to revoked.
   */
  public void fireSubkeyList(String id, String fingerprint, String type, int bits, int flags, String use, String createDate, String expDate, boolean status) {
    if (eventListener != null) {
      KeymgrSubkeyListEvent listEvent = new KeymgrSubkeyListEvent(this);
      listEvent.keyId = id;
      listEvent.fingerprint = fingerprint;
      listEvent.publicKeyAlgorithm = type;
      listEvent.publicKeyLength = bits;
      listEvent.usageFlags = flags;
      listEvent.usage = use;
      listEvent.effectiveDate = createDate;
      listEvent.expirationDate = expDate;
      listEvent.revoked = status;
      try {
      	eventListener.subkeyList(listEvent);
      }
      catch (Throwable t) {
    	  ComponentException componentEx = new ComponentException(t, -1, "External application error: " + t.getMessage());
    	  

	      KeymgrErrorEvent errorEvent = new KeymgrErrorEvent(this);
	      errorEvent.errorCode = componentEx.getErrorCode();
	      errorEvent.description = componentEx.getMessage();
	      eventListener.error(errorEvent);
          
	      engine.reportError((Exception) componentEx);
	}
    }
  }  
  
  /**
   * Holds one listener only: a second call replaces the first, and TooManyListenersException is
   * never thrown here.
   */
  public synchronized void addKeymgrEventListener(KeymgrEventListener keymgrEventListener) throws TooManyListenersException {
	  eventListener = keymgrEventListener;
  }

  /**
   * Clears the slot whatever listener is passed, even one that was never added.
   */
  public synchronized void removeKeymgrEventListener(KeymgrEventListener keymgrEventListener) {
	  eventListener = null;
  }
}
