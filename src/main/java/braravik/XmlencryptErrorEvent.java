package braravik;

/**
 * A listener exception is reported with errorCode -1.
 */
public class XmlencryptErrorEvent extends java.util.EventObject
{
   /**
    * The error code.
    */
   public int errorCode = 0;

   /**
    * The error description.
    */
   public String description = null;

   XmlencryptErrorEvent(Object source)
   {
      super (source);
   }
}
