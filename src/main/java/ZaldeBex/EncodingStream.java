package ZaldeBex;

class EncodingStream extends DecompressorBase implements EncodedDataSink {
  private int blockSize = 16;

  private BlockEncoder encoder = null;

  private ByteTap outputListener = null;

  public EncodingStream(int paramInt) {
    this.blockSize = paramInt;
    this.state = 0;
    this.coder = new BitWriter();
    reset();
  }

  @Override
  public int readBlock(byte[] paramArrayOfbyte, int paramInt1, int paramInt2) throws DecodeException {
    int n = 0;
    try {
      int i;
      switch (this.state) {
        case 0:
          this.state = 3;
          this.encoder = new BlockEncoder(null, this.blockSize, this, (paramInt2 <= 0) ? 4096 : paramInt2);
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
            this.encoder = new BlockEncoder(null, this.blockSize, this, paramInt2); 
          this.encoder.finish();
          this.state = 2;
          break;
      } 
      return n;
    } catch (Exception exception) {
      throw new DecodeException(104, "Error encoding data.");
    } 
  }

  public void setOutputListener(ByteTap paramOutputListener) {
    this.outputListener = paramOutputListener;
  }

  @Override
  public void forwardOutput(byte[] paramArrayOfbyte, int paramInt1, int paramInt2) {
    if (this.outputListener != null)
      this.outputListener.onOutput(paramArrayOfbyte, paramInt1, paramInt2);
    this.totalOut += paramInt2;
  }
}
