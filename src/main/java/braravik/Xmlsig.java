/*
 * Wraps an XML signature engine as a property-style component: each getter and setter forwards to
 * the XmlSignatureProcessor built in init, and engine ComponentExceptions surface as
 * BraraVikException. The engine receives this object at construction, and the fire methods turn
 * its callbacks into event objects for the single registered XmlsigEventListener. The operation
 * methods (config, doEvents, reset, the stream setters, sign, verifySignature) run a license check
 * on their first successful pass before delegating. When a Context was supplied, a failed check
 * shows a dialog instead of throwing. Call dispose to release the engine; finalize does so as a
 * fallback.
 */
package braravik;

import ZaldeBex.ComponentException;
import ZaldeBex.ArmorEventListener;
import ZaldeBex.CertificateInfo;
import ZaldeBex.DecodeException;
import ZaldeBex.LicenseChecker;
import ZaldeBex.StringCodec;
import ZaldeBex.XmlSignatureProcessor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.TooManyListenersException;

/**
 * Facade over XmlSignatureProcessor; every property forwards to the engine, and each
 * DecodeException from it is rethrown as BraraVikException.
 */
public class Xmlsig implements ArmorEventListener, Serializable {
  /**
   * The text comes from AboutPropertyEditor, and setAbout ignores its argument, so the property
   * cannot be changed.
   */
  public String getAbout() {
    return AboutPropertyEditor.getAboutText();
  }
  public void setAbout(String dummy) { }


  private transient String cachedString = null;
  /**
   * Canonicalization method codes 0 to 5; each Comments variant directly follows its base form.
   */
  public static final int cmC14N = 0;
  public static final int cmC14NComments = 1;
  public static final int cmC14N11 = 2;
  public static final int cmC14N11Comments = 3;
  public static final int cmExcC14N = 4;
  public static final int cmExcC14NComments = 5;
  /**
   * Created in init; every property and operation below delegates to it.
   */
  private XmlSignatureProcessor engine = null;
  /**
   * This is the only listener the fire methods notify; being transient, a deserialized instance
   * has none until one is added.
   */
  private transient XmlsigEventListener eventListener = null;
  /**
   * The key handed to the runtime check; when null or empty, getRuntimeLicense tries to obtain
   * one.
   */
  private String runtimeLicense = null;
  /**
   * Once true, the operations skip checkLicense, so the check runs once per instance after it
   * passes or shows its dialog.
   */
  private boolean evaluationShown = false;
  /**
   * Used only to build the license dialog; checkLicense clears it on every path, so a dialog can
   * appear at most once.
   */
  private Context context;

  public int getCanonicalizationMethod() {
    return engine.getSignatureMethodId();
  }

  public void setCanonicalizationMethod(int canonicalizationMethod) throws BraraVikException {
    try {
      engine.setDigestMethod(canonicalizationMethod);
    } catch (ComponentException decexc) { throw new BraraVikException(decexc); }
  }

  /**
   * Wraps the engine's value in a new Certificate on each call, or returns null when none is set.
   */
  public Certificate getCertificate() {
    CertificateInfo info = engine.getSignerCertificate();
    return info != null ? new Certificate(info) : null;
  }

  /**
   * A null certificate is passed through as null to clear the engine's value.
   */
  public void setCertificate(Certificate certificate) throws BraraVikException {
    try {
      engine.setSignerCertificate(certificate != null ? certificate.getCertificate() : null);
    } catch (ComponentException decexc) { throw new BraraVikException(decexc); }
  }

  public byte[] getHMACKey() {
    return engine.getSignatureValue();
  }

  /**
   * The array is cloned, so later changes to the caller's array do not reach the engine; null
   * clears the key.
   */
  public void setHMACKey(byte[] HMACKey) throws BraraVikException {
    try {
      engine.setSignatureValue(HMACKey != null ? HMACKey.clone() : null);
    } catch (ComponentException decexc) { throw new BraraVikException(decexc); }
  }

  public String getInputFile() {
    return engine.getInputFile();
  }

  public void setInputFile(String inputFile) throws BraraVikException {
    try {
      engine.setInputFile(inputFile);
    } catch (ComponentException decexc) { throw new BraraVikException(decexc); }
  }

  public String getInputXML() {
    return engine.getInputXML();
  }

  public void setInputXML(String inputXML) throws BraraVikException {
    try {
      engine.setInputXML(inputXML);
    } catch (ComponentException decexc) { throw new BraraVikException(decexc); }
  }

  public String getOutputFile() {
    return engine.getOutputFile();
  }

  public void setOutputFile(String outputFile) throws BraraVikException {
    try {
      engine.setOutputFile(outputFile);
    } catch (ComponentException decexc) { throw new BraraVikException(decexc); }
  }

  public String getOutputXML() {
    return engine.getOutputXML();
  }

  public void setOutputXML(String outputXML) throws BraraVikException {
    try {
      engine.setOutputXML(outputXML);
    } catch (ComponentException decexc) { throw new BraraVikException(decexc); }
  }

  public boolean isOverwrite() {
    return engine.isOverwrite();
  }

  public void setOverwrite(boolean overwrite) throws BraraVikException {
    try {
      engine.setOverwrite(overwrite);
    } catch (ComponentException decexc) { throw new BraraVikException(decexc); }
  }

  /**
   * Builds a new XMLSigReferenceList around the engine's signature collection on every call.
   */
  public XMLSigReferenceList getReferences() {
    return new XMLSigReferenceList(engine.getSignatures(), false);
  }

  /**
   * Stored in the engine as its base URI value.
   */
  public String getSignatureXPath() {
    return engine.getBaseUri();
  }

  public void setSignatureXPath(String signatureBaseUri) throws BraraVikException {
    try {
      engine.setBaseUri(signatureBaseUri);
    } catch (ComponentException decexc) { throw new BraraVikException(decexc); }
  }

  public Certificate getSignerCert() {
    CertificateInfo info = engine.getCertificate();
    return info != null ? new Certificate(info) : null;
  }

  public void setSignerCert(Certificate certificate) throws BraraVikException {
    try {
      engine.setCertificate(certificate != null ? certificate.getCertificate() : null);
    } catch (ComponentException decexc) { throw new BraraVikException(decexc); }
  }

  public String getSigningAlgorithm() {
    return engine.getSignatureAlgorithm();
  }

  public void setSigningAlgorithm(String signingAlgorithm) throws BraraVikException {
    try {
      engine.setSignatureAlgorithm(signingAlgorithm);
    } catch (ComponentException decexc) { throw new BraraVikException(decexc); }
  }


  /**
   * The result of StringCodec.copyRange for the given start and length becomes the key.
   */
  public void setHMACKey(byte[] text, int start, int length) throws BraraVikException {
    try {
      engine.setSignatureValue(StringCodec.copyRange(text, start, length));
    } catch (ComponentException decexc) { throw new BraraVikException(decexc); }
  }

  /**
   * getBytes uses the platform default charset, so key bytes for non-ASCII text depend on it; a
   * null text throws NullPointerException.
   */
  public void setHMACKey(String text) throws BraraVikException {
    try {
      engine.setSignatureValue(text.getBytes());
    } catch (ComponentException decexc) { throw new BraraVikException(decexc); }
  }
  /**
   * With no key held, asks LicenseChecker for a machine key and stores it; any exception there is
   * swallowed, and a null result is reported as an empty string.
   */
  public String getRuntimeLicense() {
    if (runtimeLicense == null || runtimeLicense.length() <= 0) {
      try {
        runtimeLicense = LicenseChecker.checkMachineKey(45, Xmlsig.class, new int[1]);
      }
      catch (Exception e) {
      }
    }
    return runtimeLicense == null ? "" : runtimeLicense;
  }
  /**
   * Null or empty keys leave the current value. A dash first passes the length test, then is
   * cleared to null, so getRuntimeLicense will look up a machine key again.
   */
  public void setRuntimeLicense(String key) {
    if (key != null && key.length() > 0) {
      runtimeLicense = key;
    }
    if ("-".equals(key)) {
      runtimeLicense = null;
    }
  }


  /**
   * On failure, logs the message, then either shows a dialog when a Context is set or rethrows to
   * the calling operation. When it rethrows, the caller never sets evaluationShown, so the next
   * operation repeats the check.
   */
  private void checkLicense() {
    try {
      LicenseChecker.checkRuntimeKey(45, Xmlsig.class, this.runtimeLicense);
    } catch (RuntimeException ex) {
      android.util.Log.e("IP*Works! Encrypt V9", ex.getMessage());
      if (this.context != null) {
        /* Build an AlertDialog to inform the user that the app is running
           the evaluation version of the component. Since that dialog must
           run on the UI thread, we will need to initiate a new Looper. */

        String eval =
          "IP*Works! Encrypt V9 (Xmlsig component).\r\n" +
          "This application uses an evaluation version of the component. " +
          "You may test it for a period of 30 days as specified in the Licensing " +
          "Agreement.  Further use requires a license.  For more information, " +
          "please visit www.vendor.example.";

        this.showDialog(eval);
        evaluationShown = true;
      }
      else
        throw ex;
    }
    finally {
      this.context = null;
    }
  }


  /**
   * Shows an OK-only, non-cancelable dialog. On a thread without a Looper it prepares one, posts
   * the show call and blocks in Looper.loop until OK posts a quit, so the calling operation waits
   * for the user. On a Looper thread it shows the dialog and returns at once.
   */
  private void showDialog(String msg) {
    boolean createdLooper = false;
    if (Looper.myLooper() == null) {
      createdLooper = true;
    }
    if (createdLooper) {
      Looper.prepare();
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
    // Bound to the current thread's Looper, which exists by now because prepare ran when none did.
    final Handler handler = new Handler();
    final boolean quitLooper = createdLooper;
    DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
            if (quitLooper) {
              // Posting makes Looper.myLooper in run refer to the looper started by showDialog, so
              // quitting ends that loop.
              handler.post(new Runnable() {
                public void run() {
                  Looper.myLooper().quit();
                }
              });
            }
          }
        };
    builder.setMessage(msg).setCancelable(false)
        .setPositiveButton("OK", ocl);
    if (createdLooper) {
      // show is posted before Looper.loop starts, so it runs once the loop begins processing
      // messages.
      handler.post(new Runnable() {
        public void run() {
          builder.show();
        }
      });
      Looper.loop();
      Log.d("SSL", "Out of looper!");
    }
    else
      builder.show();
  }



  //Constructors
  public Xmlsig() {
    this.init(null, null);
  }

  public Xmlsig(Context ctx) {
    this.init(ctx, null);
  }

  public Xmlsig(String key) {
    this.init(null, key);
  }

  public Xmlsig(Context ctx, String key) {
    this.init(ctx, key);
  }

  /**
   * Stores the key and Context, then builds the engine with this object passed in. Async mode is
   * enabled only when the constructing thread has a Looper, and overwrite defaults to false. A
   * ComponentException during setup is ignored, and closed is then set to false.
   */
  private void init(Context ctx, String key) {
    this.runtimeLicense = key;
    this.context = ctx;
    try {
      this.engine = new XmlSignatureProcessor(this, this);
      this.engine.closed = true;
      if (this.engine.isClosed()) {
        this.engine.setAsyncMode(Looper.myLooper() != null);
      }
      this.engine.setOverwrite(false);
    }
    catch (ComponentException exc) {} //Can be ignored here
    this.engine.closed = false;
  }

  /**
   * As with each operation below, checkLicense runs only until evaluationShown is set; then the
   * engine's value for the configuration string is returned.
   */
  public String config(String configurationString) throws BraraVikException {
    try {
      if (!this.evaluationShown) {
        checkLicense();
        this.evaluationShown = true;
      }
      return engine.getConfig(configurationString);
    } catch (ComponentException exc) { throw new BraraVikException(exc); }
  }

  public void doEvents() throws BraraVikException {
    try {
      if (!this.evaluationShown) {
        checkLicense();
        this.evaluationShown = true;
      }
      this.engine.doEvents();
    } catch (ComponentException exc) { throw new BraraVikException(exc); }
  }

  /**
   * Clears the engine's state after the one-time license check.
   */
  public void reset() throws BraraVikException {
    try {
      if (!this.evaluationShown) {
        checkLicense();
        this.evaluationShown = true;
      }
      this.engine.clear();
    } catch (ComponentException exc) { throw new BraraVikException(exc); }
  }

  /**
   * The stream is handed to the engine as its input source.
   */
  public void setInputStream(InputStream stream) throws BraraVikException {
    try {
      if (!this.evaluationShown) {
        checkLicense();
        this.evaluationShown = true;
      }
      engine.setInputStream(stream);
    } catch (ComponentException exc) { throw new BraraVikException(exc); }
  }

  public void setOutputStream(OutputStream stream) throws BraraVikException {
    try {
      if (!this.evaluationShown) {
        checkLicense();
        this.evaluationShown = true;
      }
      engine.setOutputStream(stream);
    } catch (ComponentException exc) { throw new BraraVikException(exc); }
  }

  /**
   * Signs using the properties set above; engine errors arrive as BraraVikException.
   */
  public void sign() throws BraraVikException {
    try {
      if (!this.evaluationShown) {
        checkLicense();
        this.evaluationShown = true;
      }
      engine.sign();
    } catch (ComponentException exc) { throw new BraraVikException(exc); }
  }

  /**
   * Verification reports engine failures as BraraVikException.
   */
  public void verifySignature() throws BraraVikException {
    try {
      if (!this.evaluationShown) {
        checkLicense();
        this.evaluationShown = true;
      }
      engine.verify();
    } catch (ComponentException exc) { throw new BraraVikException(exc); }
  }

  /**
   * The null check covers an instance whose engine was never created.
   */
  public void dispose() throws BraraVikException {
    try {
      if (engine != null) {
        engine.release();
      }
    }
    catch (ComponentException exc) { throw new BraraVikException(exc); }
  }

  /**
   * super.finalize runs even if dispose throws.
   */
  protected void finalize() throws Throwable {
    try {
      this.dispose();
    }
    finally {
      super.finalize();
    }
  }

  // Component interface
 public void fireError(int errorCode, String description) {
    // Does nothing without a listener. A Throwable from the handler is wrapped as a
    // DecodeException and stored on the engine via setError instead of propagating; it is not sent
    // back to error, which would re-enter the failing handler.
    if (eventListener != null) {
      XmlsigErrorEvent event = new XmlsigErrorEvent(this);
      event.errorCode = errorCode;
      event.description = description;
      try {
        eventListener.error(event);
      }
      catch (Throwable t) {
        //Wrap the exception and pass it on to the engine
        DecodeException decexc = new DecodeException(t,
            -1, "External application error: "
             + t.getMessage());
        engine.setError(decexc);
      }
    }
  }

  /**
   * cancel is a one-element in/out array: its value reaches the listener as isEOF, and whatever
   * the listener leaves there is copied back to cancel[0], also after a handler failure. Failures
   * are reported through error and then passed to the engine.
   */
  public void fireProgress(long bytesProcessed, int percentProcessed, int operation, boolean[] cancel) {
    if (eventListener != null) {
      XmlsigProgressEvent event = new XmlsigProgressEvent(this);
      event.bytesProcessed = bytesProcessed;
      event.percentProcessed = percentProcessed;
      event.operation = operation;
      event.isEOF = cancel[0];
      try {
        eventListener.progress(event);
      }
      catch (Throwable t) {
        //Wrap the exception, report it through the error event and pass it on to the engine
        DecodeException decexc = new DecodeException(t,
            -1, "External application error: "
             + t.getMessage());
        XmlsigErrorEvent errevent = new XmlsigErrorEvent(this);
        errevent.errorCode = decexc.getErrorCode();
        errevent.description = decexc.getMessage();
        eventListener.error(errevent);
        engine.setError(decexc);
      }
      cancel[0] = event.isEOF;
    }
  }

  /**
   * Passes the signature id and whether its signer certificate was parsed; handler failures go to
   * error and then to the engine.
   */
  public void fireSignatureInfo(String signatureId, boolean signerCertParsed) {
    if (eventListener != null) {
      XmlsigSignatureInfoEvent event = new XmlsigSignatureInfoEvent(this);
      event.signatureId = signatureId;
      event.signerCertParsed = signerCertParsed;
      try {
        eventListener.signatureInfo(event);
      }
      catch (Throwable t) {
        //Wrap the exception, report it through the error event and pass it on to the engine
        DecodeException decexc = new DecodeException(t,
            -1, "External application error: "
             + t.getMessage());
        XmlsigErrorEvent errevent = new XmlsigErrorEvent(this);
        errevent.errorCode = decexc.getErrorCode();
        errevent.description = decexc.getMessage();
        eventListener.error(errevent);
        engine.setError(decexc);
      }
    }
  }

  /**
   * Handler failures are reported through error before being stored on the engine.
   */
  public void fireStatus(String message) {
    if (eventListener != null) {
      XmlsigStatusEvent event = new XmlsigStatusEvent(this);
      event.message = message;
      try {
        eventListener.status(event);
      }
      catch (Throwable t) {
        //Wrap the exception, report it through the error event and pass it on to the engine
        DecodeException decexc = new DecodeException(t,
            -1, "External application error: "
             + t.getMessage());
        XmlsigErrorEvent errevent = new XmlsigErrorEvent(this);
        errevent.errorCode = decexc.getErrorCode();
        errevent.description = decexc.getMessage();
        eventListener.error(errevent);
        engine.setError(decexc);
      }
    }
  }


  /**
   * Only one listener is held, so adding replaces any previous one.
   */
  public synchronized void addXmlsigEventListener(XmlsigEventListener event) throws TooManyListenersException {
    eventListener = event;
  }

  public synchronized void removeXmlsigEventListener(XmlsigEventListener event) {
    eventListener = null;
  }

}
