/*
 * Produces a CMS compressed-data encoding as a pull stream. The constructor encodes the
 * ContentInfo once and splits the bytes at contentOffset into a header and a trailer. Each read
 * then drives fillBuffer, a state machine that emits the header, then the compressed MIME text if
 * there is any, then compressed source chunks, and finally the trailer. All compressed output
 * comes from one DeflateStream, and each non-empty chunk is framed as its own OCTET STRING by
 * writeTagAndLength. The buffer, bufferPos and bufferLength fields are shared by every read
 * method, and a bufferLength of -1 marks the end.
 */
package ZaldeBex;

import java.io.IOException;
import java.io.InputStream;

/**
 * 将输入数据打包为 CMS 压缩数据（CompressedData）结构的流。
 * <p>
 * 构造函数预先编码 ContentInfo 结构，并将其拆分为头部和尾部。
 * 读取时依次输出头部、压缩后的 MIME 头信息、压缩后的源数据以及尾部。
 * 所用结构如下：
 * </p>
 * <pre>
 * ContentInfo ::= SEQUENCE
 * 内容类型 ::= OBJECT IDENTIFIER compressedData
 * 内容 [0] EXPLICIT CompressedData
 * CompressedData ::= SEQUENCE
 * version CMSVersion
 * compressionAlgorithm CompressionAlgorithmIdentifier
 * encapContentInfo EncapsulatedContentInfo
 * </pre>
 * <p>
 * 每段压缩输出都以 OCTET STRING 的标签和长度开头，放入缓冲区后供读取。
 * </p>
 */
public class CompressedDataStream extends InputStream {
    private InputStream source = null;
    private byte[] buffer = new byte[0];
    private int bufferPos = 0;
    /**
     * Starts at 0 like bufferPos, so the first read sees an empty buffer and calls fillBuffer; it
     * becomes -1 once state 4 is reached.
     */
    private int bufferLength;
    private byte[] header = null;
    private byte[] trailer = null;
    /**
     * States run 0 header, 1 MIME text, 2 body, 3 trailer, 4 ended, and fillBuffer only ever moves
     * forward through them.
     */
    private int state = 0;
    private String text = "";
    private DeflateStream compressor = null;

    /**
     * 包装源输入流和 MIME 头信息，并创建编码结构和压缩器。
     *
     * @param p_source  要压缩的内容。
     * @param p_message 要压缩的 MIME 消息头信息。
     */
    CompressedDataStream(InputStream p_source, String p_message) {
        this.source = p_source;
        this.text = p_message;
        AsnSequence l_content = new AsnSequence();
        l_content.compressionAlgorithm.algorithm.value = "1.2.840.113549.1.9.16.3.8";
        l_content.compressionAlgorithm.parameters.setPresent(false);
        l_content.encapContentInfo.content.value = new BufferedBase64Decoder();
        l_content.encapContentInfo.contentType.value = "1.2.840.113549.1.7.1";
        ContentInfo2 l_signed = new ContentInfo2();
        l_signed.contentBody.value = l_content;
        l_signed.contentType.value = "1.2.840.113549.1.9.16.1.9";
        EncodedBytes l_encoded = l_signed.encode();
        // Bytes before contentOffset are emitted before any compressed data and the rest after it,
        // so the compressed OCTET STRING chunks sit between the two parts in the output.
        this.header = StringCodec.copyRange(l_encoded.bytes, 0, l_encoded.contentOffset);
        this.trailer = StringCodec.copyRange(l_encoded.bytes, l_encoded.contentOffset, l_encoded.bytes.length - l_encoded.contentOffset);
        // One compressor serves both the MIME text and the body, so the text is compressed ahead
        // of the first source bytes.
        this.compressor = new DeflateStream();
    }

    /**
     * 读取一个字节。
     *
     * @return 缓冲区中的下一个字节，流结束时为 -1。
     * @throws IOException 如果内容读取失败。
     */
    public int read() throws IOException {
        // This is a loop rather than a single fill because a fill can yield zero bytes, for
        // example when the compressor returns nothing for a chunk, and the next state must then be
        // tried.
        while (this.bufferPos >= this.bufferLength) {
            this.fillBuffer();
            if (this.bufferLength < 0) {
                return -1;
            }
        }
        // Masking with 0xFF returns a byte such as 0x9C as 156, which keeps -1 free as the end
        // marker.
        return this.buffer[this.bufferPos++] & 0xFF;
    }

    /**
     * 读取数据填满给定缓冲区。
     *
     * @param p_buffer 要读取到的缓冲区
     * @return 读取的字节数
     * @throws IOException 如果内容读取失败。
     */
    public int read(byte[] p_buffer) throws IOException {
        return this.read(p_buffer, 0, p_buffer.length);
    }

    /**
     * 读取数据到给定缓冲区的指定位置。
     *
     * @param p_buffer 要读取到的缓冲区
     * @param p_offset 要开始写入的偏移量
     * @param p_length 要写入的长度
     * @return 读取的字节数
     * @throws IOException 如果内容读取失败。
     */
    public int read(byte[] p_buffer, int p_offset, int p_length) throws IOException {
        int l_length = 0;
        while (l_length < p_length) {
            if (this.bufferPos >= this.bufferLength) {
                this.fillBuffer();
            }
            // Checked after every fill: at state 4 bufferLength is -1, while a fill that produced
            // 0 bytes simply loops again with l_available 0.
            if (this.bufferLength < 0) {
                break;
            }
            int l_available = Math.min(p_length - l_length, this.bufferLength - this.bufferPos);
            System.arraycopy(this.buffer, this.bufferPos, p_buffer, p_offset + l_length, l_available);
            l_length += l_available;
            this.bufferPos += l_available;
        }
        // Returns -1 when the stream has already ended and nothing was read, so callers that wait
        // for -1 on the array overloads stop.
        return (l_length == 0 && p_length > 0) ? -1 : l_length;
    }

    /**
     * 返回可读取的字节数量的估计值：缓冲区剩余字节加上源流可用字节。
     *
     * @return 估计的可读取字节数量。
     * @throws IOException 如果发生错误。
     */
    public int available() throws IOException {
        // At the end bufferLength is -1 and bufferPos is 0, so the sum can drop below zero and is
        // then clamped to 0.
        int p_length = this.bufferLength - this.bufferPos + this.source.available();
        return p_length <= 0 ? 0 : p_length;
    }

    /**
     * 关闭底层流。
     *
     * @throws IOException 如果发生错误。
     */
    public void close() throws IOException {
        this.source.close();
    }

    /**
     * 按当前状态填充输出缓冲区。
     *
     * @throws IOException 如果发生错误。
     */
    private void fillBuffer() throws IOException {
        // Every fill discards any unread bytes, so fillBuffer is only called once bufferPos has
        // reached bufferLength.
        this.bufferPos = 0;
        this.bufferLength = 0;
        switch (this.state) {
            case 0: //头部
                this.buffer = StringCodec.copyBytes(this.header);
                this.bufferLength = this.buffer.length;
                // With an empty MIME text, state 1 is skipped and the compressor sees only the
                // body.
                if (this.text.length() > 0) {
                    this.state = 1;
                } else {
                    this.state = 2;
                }
                break;
            case 1: //MIME 头信息
                this.state = 2;
                byte[] l_decoded = this.compressor.deflate(StringCodec.stringToBytesDefault(this.text));
                if (l_decoded.length > 0) {
                    // Six spare bytes cover the tag, the first length byte and up to four more
                    // length bytes written by writeTagAndLength.
                    this.buffer = new byte[l_decoded.length + 6];
                    int l_offset = writeTagAndLength(this.buffer, l_decoded.length);
                    System.arraycopy(l_decoded, 0, this.buffer, l_offset, l_decoded.length);
                    this.bufferLength = l_decoded.length + l_offset;
                }
                break;
            case 2: //正文
                byte[] body = new byte[65536];
                // Reads at most 65536 bytes per fill; each chunk's compressed output becomes one
                // OCTET STRING, or nothing if the compressor held it all back.
                int l_read = this.source.read(body);
                if (l_read > 0) {
                    l_decoded = this.compressor.deflate(body, 0, l_read);
                } else {
                    // A read of 0 or -1 bytes is taken as the end of the source: finish flushes
                    // what the compressor still holds and the state moves on to the trailer.
                    l_decoded = this.compressor.finish();
                    this.state = 3;
                }
                if (l_decoded.length > 0) {
                    this.buffer = new byte[l_decoded.length + 6];
                    int l_offset = writeTagAndLength(this.buffer, l_decoded.length);
                    System.arraycopy(l_decoded, 0, this.buffer, l_offset, l_decoded.length);
                    this.bufferLength = l_decoded.length + l_offset;
                }
                break;
            case 3: //尾部
                this.buffer = StringCodec.copyBytes(this.trailer);
                this.bufferLength = this.buffer.length;
                this.state = 4;
                break;
            case 4: //完成
                // State 4 stays put, so every later read also reports the end.
                this.buffer = new byte[0];
                //长度 -1 表示流已结束。
                this.bufferLength = -1;
                break;
            default:
                break;

        }
    }

    /**
     * 将 OCTET STRING 的标签和长度写入缓冲区。
     *
     * @param p_buffer 要写入的缓冲区
     * @param p_length 值的长度。
     * @return 标签和长度所占的字节数量。
     */
    private static int writeTagAndLength(byte[] p_buffer, int p_length) {

        //搜索高位以确定长度
        int offset = 0;
        p_buffer[0] = 0x04;
        // Lengths under 128 use the short form, e.g. 100 gives the bytes 04 64 and returns 2.
        if (p_length < 128) {
            p_buffer[1] = (byte) p_length;
            offset = 2;
        } else {
            // l_count becomes the number of significant bytes in the length, e.g. 300 gives
            // l_count 2 and the bytes 04 82 01 2C, returning 4.
            int l_count = 0;
            for (int z = 0; z < 4; z++) {
                int l_shifted = p_length >>> (z * 8);
                if (l_shifted != 0) {
                    l_count = z + 1;
                }
            }
            p_buffer[1] = (byte) (l_count | 0x80);
            offset = 2;
            while (l_count > 0) {
                p_buffer[offset] = (byte) ((p_length >>> ((l_count * 8) - 8)) & 0xFF);
                l_count--;
                offset++;
            }
        }
        return offset;
    }
}
