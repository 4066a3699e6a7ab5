/*
 * Collects the content of an element tagged 4 from byte chunks, in three forms: a primitive value,
 * a constructed value whose nested segments lie inside the outer length, or an indefinite-length
 * value whose segments continue until the parser marks it complete. Each segment goes to the sink
 * when one is set; otherwise it is appended to content by copying into a larger array. A primitive
 * value longer than the current chunk can be streamed in pieces only when a sink exists.
 */
package ZaldeBex;

class BufferedBase64Decoder extends SequenceElement {
  ChunkSink sink = null;
  /**
   * Bytes of a primitive value already handed to the sink over earlier calls; a nonzero value
   * sends later calls to the piecewise branch.
   */
  int written = 0;

  public BufferedBase64Decoder() {
    this.tag = 4;
  }

  public BufferedBase64Decoder(ChunkSink sink) {
    this.tag = 4;
    this.sink = sink;
    this.written = 0;
  }

  @Override
  public void writeHeader(DerStream writer) throws DecodeException {
    // With no content, an indefinite-length header with bit 0x20 set is written in place of the
    // inherited one.
    if (this.content.length == 0) {
      DerStream body = new DerStream();
      body.setDefiniteLength(false);
      body.setTag(this.tag | 0x20);
      writer.write(body.finish());
    } else {
      super.writeHeader(writer);
    }
  }

  @Override
  protected int decodeChunk(byte[] data, int pos) {
    if (this.indefiniteLength) {
      // each nested segment carries its own header
      while (!this.complete) {
        this.headerComplete = false;
        int chunkStart = this.parseHeader(data, pos);
        // Restored after each nested header so the next call stays in this branch.
        this.indefiniteLength = true;
        if (this.complete) {
          break;
        }

        if (!this.headerComplete) {
          this.headerComplete = true;
          // Returning the segment's start makes the caller retry the whole header once more bytes
          // arrive.
          return pos;
        }

        if (this.complete) {
          break;
        }

        // Because the test is >=, a segment ending exactly at the end of data is also deferred:
        // with chunkStart 10, contentLength 6 and 16 bytes, pos is returned unchanged.
        if (this.currentTag <= 0 || this.contentLength + chunkStart >= data.length) {
          return pos;
        }

        if (this.sink != null) {
          this.sink.append(data, chunkStart, this.contentLength);
        } else {
          byte[] orig = StringCodec.copyBytes(this.content);
          this.content = new byte[orig.length + this.contentLength];
          System.arraycopy(orig, 0, this.content, 0, orig.length);
          System.arraycopy(data, chunkStart, this.content, orig.length, this.contentLength);
        }

        pos = chunkStart + this.contentLength;
      }
    } else if (this.headerComplete && this.written == 0 && this.contentLength + pos <= data.length) {
      if ((this.currentTag & 0x20) == 32) {
        // constructed encoding: walk the nested segments inside the outer length
        int dataLen = this.contentLength + pos;
        int chunkStart;
        for (; !this.complete && pos < dataLen; pos = chunkStart + this.contentLength) {
          this.headerComplete = false;
          chunkStart = this.parseHeader(data, pos);
          if (this.complete || chunkStart > dataLen) {
            break;
          }

          if (!this.headerComplete) {
            this.headerComplete = true;
            break;
          }

          if (this.currentTag <= 0 || this.contentLength + chunkStart > data.length) {
            break;
          }

          if (this.sink != null) {
            this.sink.append(data, chunkStart, this.contentLength);
          } else {
            byte[] orig = StringCodec.copyBytes(this.content);
            this.content = new byte[orig.length + this.contentLength];
            System.arraycopy(orig, 0, this.content, 0, orig.length);
            System.arraycopy(data, chunkStart, this.content, orig.length, this.contentLength);
          }
        }

        // However the walk stopped, the element is marked complete and pos jumps to the outer end.
        this.complete = true;
        pos = dataLen;
        return pos;
      }

      if (this.sink != null) {
        this.sink.append(data, pos, this.contentLength);
      } else {
        this.content = StringCodec.copyRange(data, pos, this.contentLength);
      }

      pos += this.contentLength;
    } else {
      if (!this.headerComplete || this.sink == null) {
        return pos;
      }

      // content spans several chunks: pass on what is available
      int chunkLen = Math.min(this.contentLength - this.written, data.length - pos);
      this.sink.append(data, pos, chunkLen);
      pos += chunkLen;
      this.written += chunkLen;
      if (this.written < this.contentLength) {
        return pos;
      }
    }

    pos = this.finishElement(data, pos);
    return pos;
  }
}
