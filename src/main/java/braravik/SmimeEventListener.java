/*
 * Receives the three kinds of Smime event; Smime holds at most one implementation, set by
 * addSmimeEventListener.
 */
package braravik;

import java.util.EventListener;

public interface SmimeEventListener extends EventListener {

	/**
	 * Also called when recipientInfo or signerCertInfo throws.
	 */
	public void error(SmimeErrorEvent e);
	public void recipientInfo(SmimeRecipientInfoEvent e);
	public void signerCertInfo(SmimeSignerCertInfoEvent e);

}
