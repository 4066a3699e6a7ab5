package braravik;

/**
 * Filled in by Xmlencrypt before encryptedDataInfo is called. The package-private constructor
 * keeps construction inside this package.
 */
public class XmlencryptEncryptedDataInfoEvent extends java.util.EventObject
{
   /**
    * The parsed Encrypted Data ID of the XML document.
    */
   public String encryptedDataId = null;

   /**
    * The scope of the encrypted data.
    */
   public int scope = 0;

   /**
    * MIME type of the encrypted content.
    */
   public String MIMEType = null;

   XmlencryptEncryptedDataInfoEvent(Object source)
   {
      super (source);
   }
}
