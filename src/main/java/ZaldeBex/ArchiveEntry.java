package ZaldeBex;

/**
 * Archive Entry, machine that stores the date, time, filename of a single
 * entry in an archive.
 */
public class ArchiveEntry extends BufferedCodec {

  /**
   * fileName
   */
  private ByteBuffer fileName = new ByteBuffer();

  /**
   * data
   */
  private ByteBuffer data = new ByteBuffer();

  /**
   * format
   */
  private int format;

  /**
   * modifiedTime
   */
  private long modifiedTime;

  /**
   * Simple, default constructor.
   */
  public ArchiveEntry() {
    super();
    setType(11);
    // Every new entry starts with format 98 and the current time as its modification time.
    format = 98;
    modifiedTime = CryptoUtil.currentTime();
  }

  /**
   * Returns the file's format.
   */
  public int readHeader() {
    ensureParsed();

    return format;
  }

  /**
   * Sets the format for the entry.
   */
  public void setFormat(int format) {
    if (this.format != format) {
      this.format = format;
      markModified();
    }
  }

  /**
   * Get the name of the file
   */
  public String getFileName() {
    ensureParsed();

    return (String) fileName.getString();
  }

  /**
   * Set the name of the file
   */
  public void setFileName(String value) {
    // A null or empty name is always stored and marked as modified, without the content check.
    if (CryptoUtil.isNullOrEmpty(value)) {
      fileName.setString(value);
      markModified();
    } else if (!fileName.contentEquals(value)) {
      fileName.setString(value);
      markModified();
    }
  }

  /**
   * Returns the modified time (as a long)
   */
  public long getModifiedDate() {
    ensureParsed();

    return modifiedTime;
  }

  /**
   * Returns the data bytes of the entry
   */
  public byte[] getData2() {
    ensureParsed();

    return data.getBytes();
  }

  public byte[] getContent() {
    return getData2();
  }

  public int getContentLength() {
    return getDataLength();
  }

  /**
   * Get the Length of the data
   */
  public int getDataLength() {
    ensureParsed();

    return data.length();
  }

  /**
   * Sets the raw data of the entry
   */
  public void setData(byte[] data, int count) {
    this.data.setBytes(data, count);
    markModified();
  }

  /**
   * Returns the record mode.
   */
  @Override
  public int getMode() {
    return 2;
  }

  /**
   * Returns the record length including its header.
   */
  public int getHeaderLength(byte[] mRawData) {
    // Byte 1 holds the body length; 4 header bytes are added, so 0x10 gives a record of 20 bytes.
    return (mRawData[1] & 0xff) + 4;
  }

  /**
   * Writes the body of the record into the buffer.
   */
  @Override
  protected void writeBody(ByteBuffer buff) throws DecodeException {
    // Layout: 1-byte format, 1-byte UTF-8 name length, the name, the 8-byte time, then the data to
    // the end. Names over 255 UTF-8 bytes cannot fit the length byte.
    super.writeInt(buff, format, 1);

    if (fileName.length() <= 0) {
      super.writeInt(buff, 0, 1);
    } else {
      super.writeInt(buff,
        StringCodec.stringToUtf8Bytes((String) fileName.getString()).length, 1);
      super.writeString(buff, (String) fileName.getString());
    }

    super.writeLong(buff, modifiedTime);
    buff.append(data.getBytes(), data.length());
  }

  /**
   * Parses the body of the data and puts the variables in the right state.
   */
  @Override
  protected void parseBody() throws DecodeException {
    format = super.readInt(1);

    fileName.clear();
    super.readField(fileName, super.readInt(1));

    modifiedTime = super.readLong();

    data.clear();
    // With -1 the data field takes all remaining bytes of the body.
    readData(data, -1);
  }

  /**
   * Do the fill operation.
   */
  @Override
  protected void fill() throws DecodeException {
    readPos = 0;
    writePos = 0;

    // Each fill starts a fresh buffer and reads at most 131072 bytes; a read of 0 or less leaves
    // it empty.
    int numberRead = super.readInput(this.buffer, 131072);

    if (numberRead > 0) {
      writePos = numberRead;
    }
  }

  /**
   * Do the Drain operation.
   */
  @Override
  protected void drain() throws DecodeException {
    super.writeOutput(buffer, writePos);
    writePos = 0;
  }

  /**
   * To String
   */
  @Override
  public String toString() {
    super.toString();

    output.append("\r\n\tFormat: ");
    output.append(CryptoUtil.getLiteralFormatName((int) readHeader()));
    output.append("\r\n\tFilename: ");
    output.append(getFileName());
    output.append("\r\n\tModification Date: ");
    CryptoUtil.appendFormattedDate((long) getModifiedDate(), "dd-MMM-yyyy HH:mm:ss", output);
    output.append("\r\n\tData: ");

    if (isDynamicWithLength() || isDynamicStream()) {
      output.append("[Dynamic Data]");

      if (isDynamicWithLength()) {
        output.append(", len = ");
        output.append(getDynamicLength());
      }
    } else if ((readHeader() == (byte) 116)
        || (readHeader() == (byte) 117)) {
      CryptoUtil.appendEncoded(output, (byte[]) getData2(), 0, getDataLength());
    } else {
      CryptoUtil.appendEncodedLong((byte[]) getData2(), (int) getDataLength(), output);
    }

    return output.asString();
  }
};
