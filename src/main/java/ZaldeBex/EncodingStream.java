/*
 * Pushes buffered input through a BlockEncoder, whose encoded output comes back through
 * forwardOutput; forwardOutput adds it to totalOut and passes it to an optional ByteTap. readBlock
 * runs a small state machine. State 0 creates the encoder and falls into state 3, and state 3
 * feeds every queued input byte to it. State 1 finishes the encoder, creating one first if none
 * exists, and moves to state 2.
 */
package ZaldeBex;

class EncodingStream extends DecompressorBase implements EncodedDataSink {
  private int blockSize = 16;

  private BlockEncoder encoder = null;

  private ByteTap outputListener = null;

  public EncodingStream(int blockSize) {
    this.blockSize = blockSize;
    this.state = 0;
    this.coder = new BitWriter();
    reset();
  }

  @Override
  public int readBlock(byte[] output, int offset, int length) throws DecodeException {
    int n = 0;
    try {
      int i;
      switch (this.state) {
        case 0:
          this.state = 3;
          // A non-positive length falls back to a 4096-byte encoder buffer. The encoder is given
          // this object, so its output arrives through forwardOutput.
          this.encoder = new BlockEncoder(null, this.blockSize, this, (length <= 0) ? 4096 : length);
          // falls through to encode the input already buffered
        case 3:
          if (!isInputEmpty()) {
            while ((i = readInputByte()) != -1)
              this.encoder.write(i);
            break;
          } 
          break;
        case 1:
          if (this.encoder == null)
            this.encoder = new BlockEncoder(null, this.blockSize, this, length); 
          this.encoder.finish();
          this.state = 2;
          break;
      } 
      return n;
    } catch (Exception exception) {
      throw new DecodeException(104, "Error encoding data.");
    } 
  }

  public void setOutputListener(ByteTap outputListener) {
    this.outputListener = outputListener;
  }

  @Override
  public void forwardOutput(byte[] data, int offset, int length) {
    // The listener is optional, but totalOut counts every forwarded byte whether or not a listener
    // is set.
    if (this.outputListener != null)
      this.outputListener.onOutput(data, offset, length);
    this.totalOut += length;
  }
}
