/*
 * Do-nothing SmimeEventListener; its three handlers ignore events, so override only those needed.
 */
package braravik;

public class DefaultSmimeEventListener implements SmimeEventListener
{
	public void error(SmimeErrorEvent e) { }
	public void recipientInfo(SmimeRecipientInfoEvent e) { }
	public void signerCertInfo(SmimeSignerCertInfoEvent e) { }
}
