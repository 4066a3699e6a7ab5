package ZaldeBex;

/**
 * A SEQUENCE (tag 48) made of first and then second.
 */
class PairSequence extends AsnDecoder {
   FirstComponent first = new FirstComponent();
   SecondComponent second = new SecondComponent();

   public PairSequence() {
      this.expectedTag = 48;
   }

   @Override
   public void encodeTo(DerWriter derwriter) throws ComponentException {
      DerWriter content = new DerWriter();
      first.encodeTo(content);
      second.encodeTo(content);
      // Uses beginSequence rather than setTag(expectedTag), so this encoder ignores expectedTag.
      content.beginSequence();
      derwriter.write(content.finish());
   }

   @Override
   protected int decodeContent(byte[] data, int i) {
      i = first.decode(data, i);
      if (first.done) {
         i = second.decode(data, i);
         if (second.done) {
            i = skipEndOfContents(data, i);
         }
      }
      return i;
   }
}
