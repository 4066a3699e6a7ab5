/*
 * Exposes a CipherCore as bean-style properties and as operation methods that work on whole
 * messages, files, streams or single blocks. Setters forward values straight to the core, passing
 * byte arrays in as copies. When the license check fails, it throws if no Context was given;
 * otherwise it shows a blocking dialog and lets the call go on. The core reports back through
 * fireError and fireProgress, which wrap its reports in event objects for the one registered
 * AesEventListener.
 */
package braravik;

import ZaldeBex.CipherCore;
import ZaldeBex.ComponentException;
import ZaldeBex.EncryptionComponent;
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
 * Wraps a CipherCore and exposes its settings as bean properties. Every operation method runs the
 * license check once before delegating, and checked ComponentExceptions are rethrown as
 * BraraVikException.
 */
public class Aes  implements  EncryptionComponent, Serializable {

	  // PUBLIC FIELDS
	  public static final int cmCBC = 0,
	             cmECB = 1,
	             cmOFB = 2,
	             cmCFB = 3,
	             cmCTS = 4,
	             cm8OFB = 5,
	             cmGCM = 6;
	  /**
	   * Padding mode values for setPaddingMode; the constructor's default of 0 selects pmPKCS7.
	   */
	  public static final int pmPKCS7 = 0,
	             pmZeros = 1,
	             pmNone = 2,
	             pmANSIX923 = 3,
	             pmISO10126 = 4;
	   
	  // PUBLIC METHODS
	
	  public String getAbout() { return AboutPropertyEditor.getAboutText(); }
	  /**
	   * Writes are ignored, so getAbout always returns the text from AboutPropertyEditor.
	   */
	  public void setAbout(String about) { }

	/**
	 * Only one listener is held at a time; being transient, it is dropped when the object is
	 * serialized.
	 */
	private transient AesEventListener eventListener = null;
	private String runtimeLicense = null;

	/**
	 * Stays false until a license check returns, so an operation whose check threw is checked
	 * again on the next call.
	 */
	private boolean evaluated = false;
	private CipherCore cipher = null;
	private transient String cachedValue = null;
	/**
	 * Used only to build the license dialog, and cleared after the first license check whatever
	 * its outcome.
	 */
	private Context context = null;
	
	/**
	 * The shorter constructors all delegate to the two-argument one, filling the missing arguments
	 * with null.
	 */
	public Aes() {
		this(null, null);
	}
	public Aes( Context context ) {
		this(context, null);
	}
	public Aes( String runtimeLicense ) {
		this( null, runtimeLicense );
	}
	public Aes(Context context, String runtimeLicense) {
		this.runtimeLicense = runtimeLicense;
		this.context = context;
		try {
			// The wrapper is passed in twice, so the core can call back into it through the fire
			// methods.
			cipher = new CipherCore(this, this);
			// The initializing flag stays true only while the default values below are applied.
			cipher.initializing = true;
			if( cipher.requiresLooper() ){
				// Tells the core whether the constructing thread already has a Looper.
				cipher.initLooper( Looper.myLooper() != null );
			}
			// Default cipher mode 0 is cmCBC; the remaining lines reset every input, key and
			// output setting to empty or false.
			cipher.setCipherMode(0);
			cipher.setInputFile("");
			cipher.setInputMessage( new byte[0] );
			cipher.setIV( new byte[0] );
			cipher.setKey( new byte[0] );
			cipher.setKeyPassword("");
			cipher.setOutputFile("");
			cipher.setOverwrite(false);
			cipher.setPaddingMode(0);
			cipher.setUseHex(false);
		} catch (ComponentException e) {
		}

		// Runs even when a default setter threw a ComponentException, so the core never stays in
		// initializing state.
		cipher.initializing = false;
	}

	/**
	 * The encryption/decryption cipher mode.
	 */
	public int getCipherMode() {
		return cipher.getCipherMode();
	}

	public void setCipherMode( int cipherMode ) throws BraraVikException {
		try {
			cipher.setCipherMode(cipherMode);
		} catch (ComponentException exc) {
			throw new BraraVikException(exc);
		}
	}

	/**
	 * The path to an input file.
	 */
	public String getInputFile() {
		return cipher.getInputFile();
	}

	public void setInputFile( String inputFile ) throws BraraVikException {
		try {
			cipher.setInputFile(inputFile);
		} catch (ComponentException exc) {
			throw new BraraVikException(exc);
		}
	}

	/**
	 * The input message.
	 */
	public byte[] getInputMessage() {
		return cipher.getInputMessage();
	}

	public void setInputMessage( byte[] inputMessage ) throws BraraVikException {
		try {
			// Cloning means later changes to the caller's array do not reach the core; a null
			// array is passed through as null.
			cipher.setInputMessage(inputMessage != null ? (byte[]) inputMessage.clone() : null);
		} catch (ComponentException exc) {
			throw new BraraVikException(exc);
		}
	}

	/**
	 * Initialization vector for the cipher.
	 */
	public byte[] getIV() {
		return cipher.getIV();
	}

	public void setIV( byte[] IV ) throws BraraVikException {
		try {
			cipher.setIV(IV != null ? (byte[]) IV.clone() : null);
		} catch (ComponentException exc) {
			throw new BraraVikException(exc);
		}
	}

	/**
	 * The encryption/decryption key data.
	 */
	public byte[] getKey() {
		return cipher.getKey();
	}

	public void setKey( byte[] key ) throws BraraVikException {
		try {
			cipher.setKey(key != null ? (byte[]) key.clone() : null);
		} catch (ComponentException exc) {
			throw new BraraVikException(exc);
		}
	}

	/**
	 * A password string from which to generate the encryption key.
	 */
	public String getKeyPassword() {
		return cipher.getKeyPassword();
	}

	public void setKeyPassword( String keyPassword ) throws BraraVikException {
		try {
			cipher.setKeyPassword(keyPassword);
		} catch (ComponentException exc) {
			throw new BraraVikException(exc);
		}
	}

	/**
	 * The path to an output file.
	 */
	public String getOutputFile() {
		return cipher.getOutputFile();
	}

	public void setOutputFile( String outputFile ) throws BraraVikException {
		try {
			cipher.setOutputFile(outputFile);
		} catch (ComponentException exc) {
			throw new BraraVikException(exc);
		}
	}

	/**
	 * The output message.
	 */
	public byte[] getOutputMessage() {
		return cipher.getOutputMessage();
	}

	/**
	 * Determines if the cipher will overwrite an existing output file.
	 */
	public boolean isOverwrite() {
		return cipher.isOverwrite();
	}

	public void setOverwrite( boolean overwrite ) throws BraraVikException {
		try {
			cipher.setOverwrite(overwrite);
		} catch (ComponentException exc) {
			throw new BraraVikException(exc);
		}
	}

	/**
	 * The message padding method.
	 */
	public int getPaddingMode() {
		return cipher.getPaddingMode();
	}

	public void setPaddingMode( int paddingMode ) throws BraraVikException {
		try {
			cipher.setPaddingMode(paddingMode);
		} catch (ComponentException exc) {
			throw new BraraVikException(exc);
		}
	}

	/**
	 * Determines if data is handled as hex.
	 */
	public boolean isUseHex() {
		return cipher.isUseHex();
	}

	public void setUseHex( boolean useHex ) throws BraraVikException {
		try {
			cipher.setUseHex(useHex);
		} catch (ComponentException exc) {
			throw new BraraVikException(exc);
		}
	}


	/**
	 * Set the initial contents of the {@link #getInputMessage inputMessage} property based on the content of the provided byte array.
	 */
	public void setInputMessage( byte[] input, int offset, int length ) throws BraraVikException { 
		try {
			// Only the range selected by offset and length, taken through StringCodec.copyRange,
			// reaches the core.
			cipher.setInputMessage( StringCodec.copyRange( input, offset, length ) );
		} catch( ComponentException exc ) {
			throw new BraraVikException(exc);
		}
	}
	
	/**
	 * Set the value of the {@link #getInputMessage inputMessage} property using the value of a string.
	 */
	public void setInputMessage(String value) throws BraraVikException {
		try {
			// getBytes uses the platform default charset; a null string throws
			// NullPointerException before the core is reached.
			cipher.setInputMessage(value.getBytes());
		} catch (ComponentException exc) {
			throw new BraraVikException(exc);
		}
	}
	/**
	 * Set the initial contents of the {@link #getIV IV} property based on the content of the provided byte array.
	 */
	public void setIV( byte[] input, int offset, int length ) throws BraraVikException { 
		try {
			cipher.setIV( StringCodec.copyRange( input, offset, length ) );
		} catch( ComponentException exc ) {
			throw new BraraVikException(exc);
		}
	}
	
	/**
	 * Set the value of the {@link #getIV IV} property using the value of a string.
	 */
	public void setIV(String value) throws BraraVikException {
		try {
			cipher.setIV(value.getBytes());
		} catch (ComponentException exc) {
			throw new BraraVikException(exc);
		}
	}
	/**
	 * Set the initial contents of the {@link #getKey Key} property based on the content of the provided byte array.
	 */
	public void setKey( byte[] input, int offset, int length ) throws BraraVikException { 
		try {
			cipher.setKey( StringCodec.copyRange( input, offset, length ) );
		} catch( ComponentException exc ) {
			throw new BraraVikException(exc);
		}
	}
	
	/**
	 * Set the value of the {@link #getKey Key} property using the value of a string.
	 */
	public void setKey(String value) throws BraraVikException {
		try {
			cipher.setKey(value.getBytes());
		} catch (ComponentException exc) {
			throw new BraraVikException(exc);
		}
	}
	
	public String getRuntimeLicense() {
		// A stored non-empty license is returned without asking LicenseChecker again.
		if( runtimeLicense != null && runtimeLicense.length() > 0)
			return runtimeLicense;
		try {
			// Asks LicenseChecker for a machine key and caches the result; any exception is
			// swallowed, leaving the field as it was.
			runtimeLicense = LicenseChecker.checkMachineKey(33, Aes.class, new int[1]);
		} catch( Exception exc ) {
		}
		// Never returns null, so callers get "" when no license could be found.
		return (runtimeLicense == null) ? "" : runtimeLicense;
	}
	
	public void setRuntimeLicense(String runtimeLicense){
			// Null or empty input keeps the current license, e.g. set("abc") then set("") leaves
			// "abc".
			if( runtimeLicense != null && runtimeLicense.length() > 0 )
				this.runtimeLicense = runtimeLicense;
			// "-" is non-empty, so it is stored first and then cleared here, which lets
			// getRuntimeLicense look the key up again.
			if( "-".equals(runtimeLicense) ) {
				this.runtimeLicense = null;
			}
	}
	
	private void checkLicense()
	{
		try
		{
			// A failed check shows up as a RuntimeException, which the operation methods do not
			// catch because they only wrap ComponentException.
			LicenseChecker.checkRuntimeKey( 33, Aes.class, runtimeLicense );
		}
		catch( RuntimeException exc )
		{
			Log.e("IP*Works! Encrypt V9", exc.getMessage());
			// With no Context there is nothing to show a dialog on, so the exception goes back to
			// the caller unwrapped.
			if ( context == null ) throw exc;
			String msg = "IP*Works! Encrypt V9 (Aes component).\r\n";
 		msg += "This application uses an evaluation version of the component. ";
 		msg += "You may test it for a period of 30 days as specified in the Licensing ";
 		msg += "Agreement.  Further use requires a license.  For more information, ";
 		msg += "please visit www.component-vendor.example.";
 		showEvaluationDialog(msg);
 		
			// After the dialog is dismissed the check counts as passed and the operation goes on.
			evaluated = true;
		} finally {
		 context = null;
		}
	}

	// Shows a blocking dialog; runs a temporary looper when the calling thread has none.
	private void showEvaluationDialog(String msg){
 	// On a thread with no Looper, one is created so the dialog and its Handler have a message
 	// queue to run on.
 	boolean quitOnDismiss = (Looper.myLooper() == null);
 	if(quitOnDismiss) Looper.prepare();
 	
 	AlertDialog.Builder builder = new AlertDialog.Builder(context);
 	// Created after Looper.prepare, so it is bound to this thread's queue, which is the queue the
 	// quit request must reach.
 	final Handler handler = new Handler();
 	final boolean _quitOnDismiss = quitOnDismiss;
 	final AlertDialog.Builder _builder = builder;
 	
 	DialogInterface.OnClickListener clickListener = new  DialogInterface.OnClickListener() {
 		public void onClick(final DialogInterface dialog, int id){
 			dialog.dismiss();
 			
 			if(_quitOnDismiss)
 				handler.post(new Runnable(){
 					public void run(){
 						// Ends the loop started below, so showEvaluationDialog returns only after
 						// OK is pressed.
 						Looper.myLooper().quit();
 					}
 				});
 		}};
 	
 	builder.setMessage(msg).setCancelable(false).setPositiveButton("OK", clickListener);
 	
 	if(quitOnDismiss)
 	{
 		// Posted rather than called directly, so show runs only once Looper.loop is processing the
 		// queue.
 		handler.post(new Runnable(){
 			public void run(){
 				_builder.show();
 			}
 		});
 		
 		Looper.loop();
 		Log.d("SSL", "Out of looper!");
 	}
 	else
 	{
 		// With an existing Looper the dialog is shown at once and this method returns without
 		// waiting for OK.
 		builder.show();
 	}
 }
	
	/**
	 * Every operation method follows this pattern: run checkLicense once before the first
	 * successful call, then delegate to the core and wrap any ComponentException.
	 */
	public String config(String configurationString) throws BraraVikException {
		try {
			if(!evaluated){
				checkLicense(); 
				evaluated = true;
			}
			return cipher.config(configurationString);
		} catch (ComponentException exc) {
			throw new BraraVikException(exc);
		}
	}

	/**
	 * Works from the input and output settings made through the setters.
	 */
	public void decrypt() throws BraraVikException {
		try {
			if(!evaluated){
				checkLicense(); 
				evaluated = true;
			}
			cipher.decrypt();
		} catch (ComponentException exc) {
			throw new BraraVikException(exc);
		}
	}

	/**
	 * isFinal marks the last block of a message.
	 */
	public byte[] decryptBlock(byte[] inputBlock, boolean isFinal) throws BraraVikException {
		try {
			if(!evaluated){
				checkLicense(); 
				evaluated = true;
			}
			return cipher.decryptBlock(inputBlock, isFinal);
		} catch (ComponentException exc) {
			throw new BraraVikException(exc);
		}
	}

	public void encrypt() throws BraraVikException {
		try {
			if(!evaluated){
				checkLicense(); 
				evaluated = true;
			}
			cipher.encrypt();
		} catch (ComponentException exc) {
			throw new BraraVikException(exc);
		}
	}

	public byte[] encryptBlock(byte[] inputBlock, boolean isFinal) throws BraraVikException {
		try {
			if(!evaluated){
				checkLicense(); 
				evaluated = true;
			}
			return cipher.encryptBlock(inputBlock, isFinal);
		} catch (ComponentException exc) {
			throw new BraraVikException(exc);
		}
	}

	/**
	 * The license is checked before the reset as well, like the other operations.
	 */
	public void reset() throws BraraVikException {
		try {
			if(!evaluated){
				checkLicense(); 
				evaluated = true;
			}
			cipher.reset();
		} catch (ComponentException exc) {
			throw new BraraVikException(exc);
		}
	}

	/**
	 * Setting streams counts as an operation, so a failed check stops the stream from being set.
	 */
	public void setInputStream(InputStream is) throws BraraVikException {
		try {
			if(!evaluated){
				checkLicense(); 
				evaluated = true;
			}
			cipher.setInputStream(is);
		} catch (ComponentException exc) {
			throw new BraraVikException(exc);
		}
	}

	public void setOutputStream(OutputStream os) throws BraraVikException {
		try {
			if(!evaluated){
				checkLicense(); 
				evaluated = true;
			}
			cipher.setOutputStream(os);
		} catch (ComponentException exc) {
			throw new BraraVikException(exc);
		}
	}

	

	/**
	 * The null check lets dispose run even when the core was never created.
	 */
	public void dispose() throws BraraVikException {
		try {
			if (cipher != null) {
				cipher.dispose();
			}
		} catch (ComponentException exc) {
			throw new BraraVikException(exc);
		}
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			// super.finalize runs in the finally block, so it still runs when dispose throws.
			dispose();
		} finally {
			super.finalize();
		}
	}

	@Override
	public void fireError( int errCode, String errMsg ) {
		// With no listener the report is dropped.
		if (eventListener != null) {
			AesErrorEvent e = new AesErrorEvent(this);
			e.errorCode = errCode;
			e.description = errMsg;
			try {
				eventListener.error(e);
			} catch (Throwable t) {
				ComponentException ce = new ComponentException(t, -1, "External application error: " + t.getMessage());
				cipher.reportError(ce);
			}
		}
	}
	
	@Override
	public void fireProgress( long bytesProcessed, int percentProcessed ) {
		if (eventListener != null) {
			AesProgressEvent pe = new AesProgressEvent(this);
			pe.bytesProcessed = bytesProcessed;
			pe.percentProcessed = percentProcessed;
			try {
				eventListener.progress(pe);
			} catch (Throwable t) {
				ComponentException ce = new ComponentException(t, -1, "External application error: " + t.getMessage());
				AesErrorEvent ee = new AesErrorEvent(this);
				ee.errorCode = ce.getErrorCode();
				ee.description = ce.getMessage();
				eventListener.error(ee);
				cipher.reportError(ce);
			}
		}
	}
	
	/**
	 * A second add replaces the first listener; the declared TooManyListenersException is not
	 * thrown here.
	 */
	public synchronized void addAesEventListener( AesEventListener l ) throws TooManyListenersException {
		eventListener = l;
	}
	
	/**
	 * Clears the current listener whatever l is.
	 */
	public synchronized void removeAesEventListener( AesEventListener l ) {
		eventListener = null;
	}
}
