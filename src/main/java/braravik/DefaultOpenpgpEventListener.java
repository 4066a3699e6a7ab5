/*
 * Do-nothing OpenpgpEventListener: each of its seven handlers, from error and keyPassphrase to
 * verificationStatus, ignores its event, so a subclass overrides only what it needs.
 */
package braravik;

public class DefaultOpenpgpEventListener implements OpenpgpEventListener
{
	public void error(OpenpgpErrorEvent e) { }
	public void keyPassphrase(OpenpgpKeyPassphraseEvent e) { }
	public void progress(OpenpgpProgressEvent e) { }
	public void recipientInfo(OpenpgpRecipientInfoEvent e) { }
	public void signatureInfo(OpenpgpSignatureInfoEvent e) { }
	public void status(OpenpgpStatusEvent e) { }
	public void verificationStatus(OpenpgpVerificationStatusEvent e) { }
}
