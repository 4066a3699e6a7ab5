package braravik;

/**
 * isEOF is the only field read back after progress returns, so a listener can set it to change the
 * engine's end-of-data flag.
 */
public class XmlencryptProgressEvent extends java.util.EventObject
{
   /**
    * The number of bytes processed so far.
    */
   public long bytesProcessed = 0;

   /**
    * The approximate percentage of total data processed.
    */
   public int percentProcessed = 0;

   /**
    * The operation being performed.
    */
   public int operation = 0;

   /**
    * Indicate if this is the last iteration or not.
    */
   public boolean isEOF = false;

   XmlencryptProgressEvent(Object source)
   {
      super (source);
   }
}
