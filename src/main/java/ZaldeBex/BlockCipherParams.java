/*
 * A TypedValuePacket subclass whose constructor presets its tag flags and an indent of three.
 */
package ZaldeBex;

class BlockCipherParams extends TypedValuePacket
{
  public BlockCipherParams()
   {
    setTagTypeFlag( 9, 6, false);
    indent = 3;
   }
}
