package braravik;

/**
 * Event listener for the Xmlencrypt component.
 */
public interface XmlencryptEventListener extends java.util.EventListener
{
   /**
    * Information about encrypted data found in the input.
    */
   void encryptedDataInfo(braravik.XmlencryptEncryptedDataInfoEvent e);

   /**
    * Information about errors.
    */
   void error(braravik.XmlencryptErrorEvent e);

   /**
    * Fired during the processing of data, to signal its progress.
    */
   void progress(braravik.XmlencryptProgressEvent e);

   /**
    * Status messages.
    */
   void status(braravik.XmlencryptStatusEvent e);
}
