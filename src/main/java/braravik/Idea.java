package braravik;

import ZaldeBex.ComponentException;
import ZaldeBex.EventSink;
import ZaldeBex.IdeaEngine;
import ZaldeBex.LicenseChecker;
import ZaldeBex.StringCodec;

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
<p>The Idea component encrypts and decrypts data using the IDEA block cipher.</p>
*/
public class Idea implements EventSink, Serializable
{
  /**
   * An about string for the component.
   * This property is read-only.
   */
  public String getAbout() { return AboutPropertyEditor.getAboutText(); }
  /**
   * Read-only: values passed here are ignored.
   */
  public void setAbout(String about) { }

  
  /**
   * Cipher mode values accepted by setCipherMode; 0 (CBC) is the default.
   */
  public static final int cmCBC = 0;

  
  public static final int cmECB = 1;

  
  public static final int cmOFB = 2;

  
  public static final int cmCFB = 3;

  
  public static final int cmCTS = 4;

  
  public static final int cm8OFB = 5;

  
  /**
   * Padding mode values accepted by setPaddingMode; 0 (PKCS7) is the default.
   */
  public static final int pmPKCS7 = 0;

  
  public static final int pmZeros = 1;

  
  public static final int pmNone = 2;

  
  public static final int pmANSIX923 = 3;

  
  public static final int pmISO10126 = 4;

  private transient String lastMessage = null;
  private IdeaEngine engine = null;
  private transient IdeaEventListener eventListener = null;
  private String runtimeLicense = null;
  private boolean evaluationShown = false;
  private Context context = null;

  /**
   * Defaults are applied with notifyDuringOperation on, and it is switched off afterwards. A
   * ComponentException from a default is ignored, so construction does not fail on it.
   */
  public Idea(Context context, String runtimeLicense) {
    this.runtimeLicense = runtimeLicense;
    this.context = context;
    try {
      engine = new IdeaEngine(this, this);
      engine.notifyDuringOperation = true;
      if (engine.supportsObeyReadOnlyAttribute()) {
        // The read-only attribute is obeyed only when the constructing thread has a Looper.
        engine.setObeyReadOnlyAttribute(Looper.myLooper() != null);
      }
      engine.setCipherMode(0);
      engine.setInputFile("");
      engine.setInputMessage(new byte[0]);
      engine.setIV(new byte[0]);
      engine.setKey(new byte[0]);
      engine.setKeyPassword("");
      engine.setOutputFile("");
      engine.setOverwrite(false);
      engine.setPaddingMode(0);
      engine.setUseHex(false);
    } catch(ComponentException e) { }
    engine.notifyDuringOperation = false;
  }

  public Idea(){
    this(null, null);
  }

  public Idea(Context context){
    this(context, null);
  }

  public Idea(String runtimeLicense){
    this(null, runtimeLicense);
  }

  /**
   * The algorithm's cipher mode; the default is CBC (Cipher Block Chain).
  <p> The available cipher modes are CBC, ECB, OFB, CFB, CTS, and 8OFB.
  */
  public int getCipherMode() {
    return engine.getCipherMode();
  }
  public void setCipherMode(int cipherMode) throws BraraVikException {
    try {
      engine.setCipherMode(cipherMode);
    } catch(ComponentException e) {
      throw new BraraVikException(e);
    }
  }

  /**
   * The name of the file to be processed (encrypted or decrypted).
   */
  public String getInputFile() {
    return engine.getInputFile();
  }
  public void setInputFile(String inputFile) throws BraraVikException {
    try {
      engine.setInputFile(inputFile);
    } catch(ComponentException e) {
      throw new BraraVikException(e);
    }
  }

  /**
   * The message that is to be processed (encrypted or decrypted).
   */
  public byte[] getInputMessage() {
    return engine.getInputMessage();
  }
  public void setInputMessage(byte[] inputMessage) throws BraraVikException {
    try {
      // Cloned so that later changes to the caller's array do not alter the stored input.
      engine.setInputMessage(inputMessage != null ? (byte[]) inputMessage.clone() : null);
    } catch(ComponentException e) {
      throw new BraraVikException(e);
    }
  }

  /**
   * The initialization vector.
   */
  public byte[] getIV() {
    return engine.getIV();
  }
  public void setIV(byte[] IV) throws BraraVikException {
    try {
      engine.setIV(IV != null ? (byte[]) IV.clone() : null);
    } catch(ComponentException e) {
      throw new BraraVikException(e);
    }
  }

  /**
   * A raw key, which should be set before Encrypt or Decrypt is called.  Applications should set either KeyPassword or Key before starting 
   an encryption or decryption operation.
   */
  public byte[] getKey() {
    return engine.getKey();
  }
  public void setKey(byte[] key) throws BraraVikException {
    try {
      engine.setKey(key != null ? (byte[]) key.clone() : null);
    } catch(ComponentException e) {
      throw new BraraVikException(e);
    }
  }

  /**
   * A password to use to generate a key.
   */
  public String getKeyPassword() {
    return engine.getKeyPassword();
  }
  public void setKeyPassword(String keyPassword) throws BraraVikException {
    try {
      engine.setKeyPassword(keyPassword);
    } catch(ComponentException e) {
      throw new BraraVikException(e);
    }
  }

  /**
   * The name of the file the encrypted or decrypted data will be written to when Encrypt or Decrypt is called.
   */
  public String getOutputFile() {
    return engine.getOutputFile();
  }
  public void setOutputFile(String outputFile) throws BraraVikException {
    try {
      engine.setOutputFile(outputFile);
    } catch(ComponentException e) {
      throw new BraraVikException(e);
    }
  }

  /**
   * The message that is the result of an encryption or decryption operation.
   */
  public byte[] getOutputMessage() {
    return engine.getOutputMessage();
  }

  /**
   * If set, any existing output file may be overwritten.
   */
  public boolean isOverwrite() {
    return engine.isOverwrite();
  }
  public void setOverwrite(boolean overwrite) throws BraraVikException {
    try {
      engine.setOverwrite(overwrite);
    } catch(ComponentException e) {
      throw new BraraVikException(e);
    }
  }

  /**
   * The algorithm's padding mode; the default is PKCS7.
  <p> The available padding modes are PKCS7, Zeros, None, ANSIX923, and ISO10126.
  */
  public int getPaddingMode() {
    return engine.getPaddingMode();
  }
  public void setPaddingMode(int paddingMode) throws BraraVikException {
    try {
      engine.setPaddingMode(paddingMode);
    } catch(ComponentException e) {
      throw new BraraVikException(e);
    }
  }

  /**
   * Whether values are hex-encoded.
  <p> The default value is false.
  */
  public boolean isUseHex() {
    return engine.isUseHex();
  }
  public void setUseHex(boolean useHex) throws BraraVikException {
    try {
      engine.setUseHex(useHex);
    } catch(ComponentException e) {
      throw new BraraVikException(e);
    }
  }

  /**
   * The message that is to be processed (encrypted or decrypted).
   */
  public void setInputMessage(byte[] inputMessage, int offset, int length) throws BraraVikException {
    try {
      // Only the given slice is copied into the engine.
      engine.setInputMessage(StringCodec.copyRange(inputMessage, offset, length));
    } catch(ComponentException e) {
      throw new BraraVikException(e);
    }
  }
  public void setInputMessage(String inputMessage) throws BraraVikException {
    try {
      // The String overloads encode with the platform default charset.
      engine.setInputMessage(inputMessage.getBytes());
    } catch(ComponentException e) {
      throw new BraraVikException(e);
    }
  }

  /**
   * The initialization vector.
   */
  public void setIV(byte[] IV, int offset, int length) throws BraraVikException {
    try {
      engine.setIV(StringCodec.copyRange(IV, offset, length));
    } catch(ComponentException e) {
      throw new BraraVikException(e);
    }
  }
  public void setIV(String IV) throws BraraVikException {
    try {
      engine.setIV(IV.getBytes());
    } catch(ComponentException e) {
      throw new BraraVikException(e);
    }
  }

  /**
   * A raw key, which should be set before Encrypt or Decrypt is called.
   */
  public void setKey(byte[] key, int offset, int length) throws BraraVikException {
    try {
      engine.setKey(StringCodec.copyRange(key, offset, length));
    } catch(ComponentException e) {
      throw new BraraVikException(e);
    }
  }
  public void setKey(String key) throws BraraVikException {
    try {
      engine.setKey(key.getBytes());
    } catch(ComponentException e) {
      throw new BraraVikException(e);
    }
  }

  /**
   * The run-time license key for the component.
   */
  public String getRuntimeLicense() {
    // A null or empty value falls back to a machine key lookup. If that fails, "" is returned.
    if (runtimeLicense == null || runtimeLicense.length() <= 0) {
      try {
        runtimeLicense = LicenseChecker.checkMachineKey(65, Idea.class, new int[1]);
      } catch(Exception e) { }
      return (runtimeLicense != null) ? runtimeLicense : "";
    }
    return runtimeLicense;
  }

  /**
   * The runtime key used to access the component at runtime.
   * This method is used to set the runtime license key at runtime with a String; "-" clears it.
   */
  public void setRuntimeLicense(String runtimeLicense) {
    // Null or empty values are ignored, and "-" clears the stored license.
    if (runtimeLicense != null && runtimeLicense.length() > 0)
      this.runtimeLicense = runtimeLicense;
    if ("-".equals(runtimeLicense))
      this.runtimeLicense = null;
  }

  /**
   * Without a Context, the license error propagates to the caller; with one, an evaluation dialog
   * is shown instead. The context is cleared either way, so the dialog can only appear once.
   */
  private void checkLicense() {
    try {
      LicenseChecker.checkRuntimeKey(65, Idea.class, runtimeLicense);
    } catch(RuntimeException e) {
      Log.e("IP*Works! Encrypt V9", e.getMessage());
      if (context == null) {
        throw e;
      }
      String msg = "IP*Works! Encrypt V9 (Idea component).\r\n" +
        "This application uses an evaluation version of the component. " +
        "You may test it for a period of 30 days as specified in the Licensing " +
        "Agreement.  Further use requires a license.  For more information, " +
        "please visit www.vendor.example.";
      showEvaluationDialog(msg);
      evaluationShown = true;
    } finally {
      context = null;
    }
  }

  private void showEvaluationDialog(final String msg) {
    // On a thread without a Looper, one is prepared and the call blocks in loop() until OK posts a
    // quit.
    final boolean shouldPrepareLooper = Looper.myLooper() == null;
    if (shouldPrepareLooper) Looper.prepare();
    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
    final Handler handler = new Handler();
    final boolean shouldQuitLooper = shouldPrepareLooper;
    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
            if(shouldQuitLooper) {
              handler.post(new Runnable() {
                public void run() {
                  Looper.myLooper().quit();
                }
              });
            }
        }
      };
    builder.setMessage(msg)
      .setCancelable(false)
      .setPositiveButton("OK", onClickListener);
    if (shouldPrepareLooper) {
      handler.post(new Runnable() {
        public void run() {
          builder.show();
        }
      });
      Looper.loop();
      android.util.Log.d("SSL", "Out of looper!");
    } else {
      builder.show();
    }
  }

  /**
   * This method allows user to set various properties or invoke certain processing directly through configurations command.
   *
   */
  public String config(String configurationString) throws BraraVikException {
    try {
      // The license is checked only on the first operation, and evaluationShown stays set even
      // after the dialog path.
      if (!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }
      return engine.config(configurationString);
    } catch(ComponentException e) {
      throw new BraraVikException(e);
    }
  }

  /**
   * Decrypts the input data.
   *
   */
  public void decrypt() throws BraraVikException {
    try {
      if (!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }
      engine.decrypt();
    } catch(ComponentException e) {
      throw new BraraVikException(e);
    }
  }

  /**
   * Decrypts a single block of data.
   *
   */
  public byte[] decryptBlock(byte[] block, boolean finalBlock) throws BraraVikException {
    try {
      if (!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }
      return engine.decryptBlock(block, finalBlock);
    } catch(ComponentException e) {
      throw new BraraVikException(e);
    }
  }

  /**
   * Encrypts the input data.
   *
   */
  public void encrypt() throws BraraVikException {
    try {
      if (!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }
      engine.encrypt();
    } catch(ComponentException e) {
      throw new BraraVikException(e);
    }
  }

  /**
   * Encrypts a single block of data.
   *
   */
  public byte[] encryptBlock(byte[] block, boolean finalBlock) throws BraraVikException {
    try {
      if (!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }
      return engine.encryptBlock(block, finalBlock);
    } catch(ComponentException e) {
      throw new BraraVikException(e);
    }
  }

  /**
   * Resets the component.
   */
  public void reset() throws BraraVikException {
    try {
      if (!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }
      engine.reset();
    } catch(ComponentException e) {
      throw new BraraVikException(e);
    }
  }

  /**
   * Sets the source stream of the data to be encrypted or decrypted.
   */
  public void setInputStream(InputStream stream) throws BraraVikException {
    try {
      if (!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }
      engine.setInputStream(stream);
    } catch(ComponentException e) {
      throw new BraraVikException(e);
    }
  }

  /**
   * Sets the stream where the encrypted or decrypted data is to be written.
   */
  public void setOutputStream(OutputStream stream) throws BraraVikException {
    try {
      if (!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }
      engine.setOutputStream(stream);
    } catch(ComponentException e) {
      throw new BraraVikException(e);
    }
  }

  /* Dispose method can be used to close the component explicitly. */
  public void dispose() throws BraraVikException { 
  try{
    if(engine != null) {
      engine.dispose();
    }
  }
  catch(ComponentException e) {
    throw new BraraVikException(e);
  }
  }

  /**
   * Finalization releases the engine when dispose was not called explicitly.
   */
  protected void finalize() throws Throwable {
    try {
      dispose();
    } finally {
      super.finalize();
    }
  }

  ////////////////////////////////////////////////////////////////////////////
  // EventSink implementation
  ////////////////////////////////////////////////////////////////////////////

  public void fireError(int errorCode, String errorDescription) {
    if(eventListener != null) {
      IdeaErrorEvent e = new IdeaErrorEvent(this);
      e.errorCode = errorCode;
      e.description = errorDescription;
      try {
        eventListener.error(e);
      } catch(Throwable t) {
        // Exceptions thrown by the listener are reported to the engine with code -1.
        ComponentException ce = new ComponentException(t, -1, "External application error: " + t.getMessage());
        engine.reportError((Exception) ce);
      }
    }
  }

  public void fireProgress(long bytesProcessed, int percentDone) {
    if(eventListener != null) {
      IdeaProgressEvent e = new IdeaProgressEvent(this);
      e.bytesProcessed = bytesProcessed;
      e.percentProcessed = percentDone;
      try {
        eventListener.progress(e);
      } catch(Throwable t) {
        ComponentException ce = new ComponentException(t, -1, "External application error: " + t.getMessage());
        IdeaErrorEvent errorEvent = new IdeaErrorEvent(this);
        errorEvent.errorCode = ce.getErrorCode();
        errorEvent.description = ce.getMessage();
        // A failure in the progress handler is also passed to the error handler before it is
        // reported.
        eventListener.error(errorEvent);
        engine.reportError((Exception) ce);
      }
    }
  }

  /* 
   * Event registration methods; only a single listener is kept.
   */
  public synchronized void addIdeaEventListener(IdeaEventListener l) throws TooManyListenersException {
          // Replaces any earlier listener; this method itself never throws
          // TooManyListenersException.
          this.eventListener = l;
  }
  public synchronized void removeIdeaEventListener(IdeaEventListener l) {
    // Clears the listener whatever the argument is.
    this.eventListener = null;
  }
}
