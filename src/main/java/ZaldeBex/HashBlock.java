package ZaldeBex;

/**
 * A wrapper with an explicit tag (default 160) around a single inner element.
 */
class HashBlock extends AsnDecoder {
   AsnDecoder inner = null;
   // Other names callers use for inner.
   AsnDecoder value = null;
   AsnDecoder content = null;
   private AsnDecoder lastInner = null;

   public HashBlock() {
      this.expectedTag = 160;
   }

   public HashBlock(int i) {
      this.expectedTag = i;
   }

   @Override
   public void encodeTo(DerStream derwriter) throws ComponentException {
      syncInner();
      DerStream content = new DerStream();
      // inner must be set before encoding, since it is null until a decode call assigns it.
      inner.encodeTo(content);
      content.setTag(expectedTag);
      derwriter.write(content.finish());
   }

   @Override
   public int decode(byte[] data, int i) throws ComponentException {
      syncInner();
      if (!done) {
         i = super.decode(data, i);
         // Without a given decoder, a generic AsnDecoder is used for the inner content.
         if (inner == null) {
            inner = new AsnDecoder();
         }
         i = inner.decode(data, i);
         if (inner.done) {
            i = skipEndOfContents(data, i);
         }
      }
      syncInner();
      return i;
   }

   public int decodeWith(byte[] data, int i, AsnDecoder decoder) throws ComponentException {
      syncInner();
      i = super.decode(data, i);
      // The decoder passed in is used only if no inner element exists yet; an existing inner is
      // kept.
      if (inner == null) {
         inner = decoder;
      }
      // The other names see the decoder before it runs: a provider it calls back reads content.
      syncInner();
      i = inner.decode(data, i);
      // The end-of-contents is skipped once; a call after that leaves the bytes that follow.
      if (inner.done && !done) {
         i = skipEndOfContents(data, i);
      }
      syncInner();
      return i;
   }

   /** Sets the inner element under every name, so that each reads the one value from the start. */
   void setInner(AsnDecoder element) {
      inner = value = content = lastInner = element;
   }

   /** Whichever of inner, value and content was replaced since the last sync wins. */
   private void syncInner() {
      if (inner != lastInner) {
         lastInner = inner;
      } else if (value != lastInner) {
         lastInner = value;
      } else if (content != lastInner) {
         lastInner = content;
      }
      inner = value = content = lastInner;
   }

   @Override
   protected int decodeContent(byte[] data, int i) {
      return i;
   }
}
