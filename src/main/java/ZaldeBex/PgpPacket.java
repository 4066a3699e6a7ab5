package ZaldeBex;

import java.util.Vector;

/**
 * OpenPGP 数据包与子数据包的基类，提供正文的读写和长度编码工具。
 */
class PgpPacket extends KeyEntry {
    private ByteBuffer body;
    protected int offset;
    private boolean subpacket;
    private boolean critical;

    private boolean complete;
    private int state;

    private static final int IDLE = 0;
    private static final int WRITING = 1;
    private static final int APPENDED = 2;

    //用于生成描述文本的缓冲区。
    protected ByteBuffer output;

    // The same description buffer, under the name some subclasses use.
    protected ByteBuffer description;

    //数据包数据
    private int tag;

    /**
     * 创建一个空数据包。
     */
    public PgpPacket() {
        this.output = new ByteBuffer();
        this.description = this.output;
        this.body = new ByteBuffer();
        this.body.clear();
        this.complete = true;
        this.tag = 0;
        this.state = IDLE;
        this.offset = 0;
        this.subpacket = false;
        this.critical = false;
    }

    /**
     * 设置此数据包的标签，并标记正文需要重新生成。
     *
     * @param p_tag 数据包标签枚举值。
     */
    public void setTag(int p_tag) {
        this.tag = p_tag;
        // State is WRITING, so the next getData regenerates the body through writeBody.
        this.state = WRITING;
    }

    /**
     * 设置此对象为子数据包。
     *
     * @param p_tag   子数据包标签枚举值。
     * @param p_child 是否为关键子数据包。
     */
    public void setSubpacket(int p_tag, boolean p_child) {
        this.critical = p_child;
        this.subpacket = true;
        this.setTag(p_tag);
    }

    /**
     * 获取代表数据包正文的原始字节，必要时先生成正文。
     *
     * @return 正文字节序列。
     */
    public byte[] getData() {
        // The body is regenerated lazily, only on the first getData after setTag or startWriting.
        if (isWriting()) {
            this.body.clear();
            this.writeBody(this.body);
            this.markIdle();
        }
        return this.body.getBytes();
    }

    /**
     * 获取此数据包的长度。
     *
     * @return 正文的字节长度。
     */
    public int getLength() {
        this.getData();
        return this.body.length();
    }

    /**
     * 设置数据包正文数据，并标记需要解析。
     *
     * @param p_data  正文字节数组。
     * @param p_count 正文字节数。
     */
    public void appendData(byte[] p_data, int p_count) {
        // APPENDED means the raw bytes still have to be parsed by finishParse; getData returns
        // them unchanged.
        this.body.set(p_data, p_count);
        this.markAppended();
    }

    /**
     * 检查对象是否已完成。
     *
     * @return 完成标志。
     */
    public boolean isComplete() {
        return this.complete;
    }

    /**
     * 设置此对象完成标志的开/关。
     *
     * @param p_complete 是否设置完成标志。
     */
    public void setComplete(boolean p_complete) {
        this.complete = p_complete;
    }

    /**
     * 获取对象的标签。
     *
     * @return 数据包的类型。
     */
    public int getTag() {
        return tag;
    }

    /**
     * 检查对象是否为子数据包。
     *
     * @return 当前对象是否为子数据包。
     */
    public boolean isSubpacket() {
        return subpacket;
    }

    /**
     * 检查子数据包是否为关键子数据包。
     *
     * @return 子数据包的关键标志。
     */
    public boolean isCritical() {
        return critical;
    }

    /**
     * 检查是否为不定长度数据包。
     *
     * @return 数据包是否为不定长度。
     */
    public boolean isIndeterminate() {
        return false;
    }

    /**
     * 清空正文并重置状态。
     */
    public void reset() {
        this.body.clear();
        this.markIdle();
        this.resetOffset();
    }

    /**
     * 解析正文数据，由子类实现。
     *
     * @throws DecodeException 如果发生问题。
     */
    protected void parseBody() throws DecodeException {
    }

    /**
     * 将数据包正文写入给定缓冲区，由子类实现。
     *
     * @param p_buffer 目标缓冲区。
     * @throws DecodeException 如果发生问题。
     */
    protected void writeBody(ByteBuffer p_buffer) throws DecodeException {
    }

    /**
     * 如果正文数据已设置，则解析正文。
     */
    protected void finishParse() {
        if (this.isAppended()) {
            this.resetOffset();
            // The offset is reset first so that parseBody always reads from the start of the body.
            this.parseBody();
            this.markIdle();
        }
    }

    /**
     * 清空正文并标记正文需要重新生成。
     */
    protected void startWriting() {
        this.body.clear();
        this.state = WRITING;
    }

    /**
     * 标记正文数据已设置，需要解析。
     */
    protected void markAppended() {
        this.state = APPENDED;
    }

    /**
     * 标记正文处于空闲状态。
     */
    protected void markIdle() {
        this.state = IDLE;
    }

    /**
     * 检查正文是否需要重新生成。
     *
     * @return 正文是否需要重新生成。
     */
    protected boolean isWriting() {
        return this.state == WRITING;
    }

    /**
     * 检查正文是否需要解析。
     *
     * @return 正文是否需要解析。
     */
    protected boolean isAppended() {
        return this.state == APPENDED;
    }

    /**
     * 获取正文数据的读取偏移量。
     *
     * @return 正文内的位置。
     */
    protected int getOffset() {
        return this.offset;
    }

    /**
     * 重置正文缓冲区的偏移量。
     */
    protected void resetOffset() {
        this.offset = 0;
    }

    /**
     * 检查正文是否仍有未读字节。
     *
     * @return 是否有可读取的字节。
     */
    protected boolean hasMoreData() {
        return this.offset < this.body.length();
    }

    /**
     * 读取给定数量的字节，并将其转换为整型。
     *
     * @param p_length 字节数量（1 到 4）。
     * @return 读取的整数值。
     * @throws DecodeException 如果长度无效或数据不足。
     */
    protected int readFixedInt(int p_length) throws DecodeException {
        if (p_length < 1 || p_length > 4) {
            throw new DecodeException(105, CryptoUtil.getArmorErrorMessage(105));
        }
        this.ensureAvailable(p_length);
        //单字节按无符号处理。
        int returnValue = (p_length == 1) ? (((int) this.body.getBytes()[this.offset]) & 0xFF)
                : CryptoUtil.decodeInt(this.body.getBytes(), this.offset, p_length);
        this.offset += p_length;
        return returnValue;
    }

    /**
     * 将整数写入目标缓冲区。
     *
     * @param p_out    目标缓冲区。
     * @param p_value  要写入的值。
     * @param p_length 要写入到目标的字节数量（1 到 4）。
     * @throws DecodeException 如果长度无效。
     */
    protected static void writeFixedInt(ByteBuffer p_out, int p_value, int p_length) throws DecodeException {
        if (p_length < 1 || p_length > 4) {
            throw new DecodeException(106, CryptoUtil.getArmorErrorMessage(106));
        } else if (p_length == 1) {
            p_out.append((byte) (p_value & 0xFF));
        } else {
            CryptoUtil.appendBigEndian(p_out, p_value, p_length);
        }
    }

    /**
     * 读取以秒为单位的时间戳，并将其转换为毫秒。
     *
     * @return 以毫秒为单位的时间戳。
     * @throws DecodeException 如果数据不足。
     */
    protected long readTimestamp() throws DecodeException {
        this.ensureAvailable(4);
        // The 1000L factor makes the multiplication long. For example, 1 second becomes 1000 ms.
        long rv = CryptoUtil.decodeInt(this.body.getBytes(), this.offset, 4) * 1000L;
        this.offset += 4;
        return rv;
    }

    /**
     * 将给定的以毫秒为单位的时间戳按秒写入目标缓冲区。
     *
     * @param p_out 目标缓冲区。
     * @param p_ts  以毫秒为单位的时间戳。
     * @throws DecodeException 如果写入失败。
     */
    protected static void writeTimestamp(ByteBuffer p_out, long p_ts) throws DecodeException {
        // Milliseconds below a whole second are dropped; the cast to int keeps only 32 bits of the
        // second count.
        writeFixedInt(p_out, (int) (p_ts / 1000L), 4);
    }

    /**
     * 读取 MPI 值，并去除前导零字节。
     *
     * @param p_value 接收 MPI 数字的缓冲区。
     * @throws DecodeException 如果数据不足。
     */
    protected void readMpi(ByteBuffer p_value) throws DecodeException {
        this.readMpiValue(p_value, true);
    }

    /**
     * 读取 MPI 值。
     *
     * @param p_value     接收 MPI 数字的缓冲区。
     * @param p_stripZero 是否去除前导零字节。
     * @throws DecodeException 如果数据不足。
     */
    protected void readMpiValue(ByteBuffer p_value, boolean p_stripZero) throws DecodeException {
        //读取位数并转换为字节数，向上取整。
        this.ensureAvailable(2);
        // The bit count is rounded up to whole bytes. For example, 9 bits needs 2 bytes and 0 bits
        // needs 0.
        int numBytes = (int) (((this.readFixedInt(2) + 7) / 8));
        this.ensureAvailable(numBytes);
        ByteBuffer numBuffer = new ByteBuffer();
        numBuffer.set(this.body.bytesFrom(this.offset), numBytes);
        // Stripping leading zeros changes the stored length, but the offset still moves by the
        // encoded byte count.
        while (p_stripZero && numBuffer.length() > 0 && numBuffer.getBytes()[0] == 0) {
            numBuffer.removeFirst(1);
        }
        p_value.append(numBuffer.getBytes(), numBuffer.length());
        this.offset += numBytes;
    }

    /**
     * 计算给定值的有效位数（不计前导零位），并将其写入目标缓冲区。
     *
     * @param p_out   目标缓冲区。
     * @param p_value 字节值。
     * @param p_count 字节数。
     * @throws DecodeException 如果值为空。
     */
    protected static void writeMpiBitCount(ByteBuffer p_out, byte[] p_value, int p_count) throws DecodeException {
        if (p_value == null) {
            throw new DecodeException(106, CryptoUtil.getArmorErrorMessage(106));
        }
        int numBits = p_count * 8;
        int numShift = -1;
        // numBits drops by one for each leading zero bit. For example, bytes 00 01 give 16 - 15 =
        // 1.
        for (int x = 0; numShift < 0 && x < p_count; x++) {
            for (int y = 7; y >= 0; y--) {
                if (CryptoUtil.testBit(p_value[x], y)) {
                    numShift = y;
                    break;
                }
                numBits--;
            }
        }
        writeFixedInt(p_out, numBits, 2);
    }

    /**
     * 将 MPI（位数加去除前导零字节后的值）写入目标缓冲区。
     *
     * @param p_out   目标缓冲区。
     * @param p_value 字节值。
     * @param p_count 字节数。
     * @throws DecodeException 如果值为空。
     */
    protected static void writeMpi(ByteBuffer p_out, byte[] p_value, int p_count) throws DecodeException {
        if (p_value == null) {
            throw new DecodeException(106, CryptoUtil.getArmorErrorMessage(106));
        }
        int numBits = p_count * 8;
        int numShift = -1;
        int x;
        for (x = 0; numShift < 0 && x < p_count; x++) {
            for (int y = 7; y >= 0; y--) {
                if (CryptoUtil.testBit(p_value[x], y)) {
                    numShift = y;
                    break;
                }
                numBits--;
            }
        }
        writeFixedInt(p_out, numBits, 2);
        // x ends one past the first non-zero byte, so x - 1 is where the value starts. An all-zero
        // value gives x = p_count and copies only the last byte.
        p_out.append(StringCodec.copyRange(p_value, x - 1, p_count - x + 1));
    }

    /**
     * 读取给定长度的字节。
     *
     * @param p_value 保存已读取字节的目标，追加写入。
     * @param p_count 要读取的字节数量，负数为全部。
     * @throws DecodeException 如果数据不足。
     */
    protected void readBytes(ByteBuffer p_value, int p_count) throws DecodeException {
        if (p_count < 0) {
            p_count = this.body.length() - this.offset;
        }
        this.ensureAvailable(p_count);
        p_value.append(this.body.bytesFrom(this.offset), p_count);
        this.offset += p_count;
    }

    /**
     * 读取给定长度的字节，并经转换追加到目标缓冲区。
     *
     * @param p_value 用于写入的输出缓冲区，现有内容不会被清除。
     * @param p_count 要读取的字节数量，负数为全部。
     * @throws DecodeException 如果数据不足。
     */
    protected void readBytesInto(ByteBuffer p_value, int p_count) throws DecodeException {
        if (p_count < 0) {
            p_count = this.body.length() - this.offset;
        }
        this.ensureAvailable(p_count);
        CryptoUtil.appendEncoded(p_value, this.body.getBytes(), this.offset, p_count);
        this.offset += p_count;
    }

    /**
     * 将字符串写入目标缓冲区。
     *
     * @param p_out   目标缓冲区。
     * @param p_value 要写入的字符串。
     * @throws DecodeException 如果写入失败。
     */
    protected static void writeString(ByteBuffer p_out, String p_value) throws DecodeException {
        CryptoUtil.appendDecodedString(p_out, p_value);
    }

    /**
     * 读取八个字节的密钥 ID。
     *
     * @param p_value 储存结果的缓冲区，现有内容不会被清除。
     * @throws DecodeException 如果数据不足。
     */
    protected void readKeyId(ByteBuffer p_value) throws DecodeException {
        this.readBytes(p_value, 8);
    }

    /**
     * 写入八个字节的密钥 ID。
     *
     * @param p_out    目标缓冲区。
     * @param p_value  密钥 ID。
     * @param p_length 字节数，必须为 8。
     * @throws DecodeException 如果值为空或长度不为 8。
     */
    protected static void writeKeyId(ByteBuffer p_out, byte[] p_value, int p_length) throws DecodeException {
        if (p_value == null || p_length != 8) {
            throw new DecodeException(106, CryptoUtil.getArmorErrorMessage(106));
        }
        p_out.append(p_value, p_length);
    }

    /**
     * Parses a string-to-key specifier from the body into the given object.
     *
     * @param p_value The object that receives the parsed specifier.
     * @throws DecodeException If an error occurs reading the body.
     */
    protected void readObject(StringToKey p_value) throws DecodeException {
        this.ensureAvailable(2);
        // Only two bytes are checked before parse, and parse reports how many it used; longer
        // specifiers are bounds-checked inside parse.
        this.offset += p_value.parse(this.body.getBytes(), this.offset);
    }

    /**
     * Writes a string-to-key specifier to the target buffer.
     *
     * @param p_out   The output buffer.
     * @param p_value The specifier to write.
     * @throws DecodeException If the specifier is null.
     */
    protected static void writeObject(ByteBuffer p_out, StringToKey p_value) throws DecodeException {
        if (p_value == null) {
            throw new DecodeException(106, CryptoUtil.getArmorErrorMessage(106));
        }
        p_value.write(p_out);
    }

    /**
     * Verifies that a given size is actually available.
     *
     * @param p_bytes The number of bytes that must be present.
     * @throws DecodeException If insufficient bytes are available.
     */
    protected void ensureAvailable(int p_bytes) throws DecodeException {
        if ((this.offset + p_bytes) > this.body.length()) {
            throw new DecodeException(105, CryptoUtil.getArmorErrorMessage(105));
        }
    }

    /**
     * 将数据包列表逐行写入输出缓冲区。
     *
     * @param p_out      目标缓冲区。
     * @param p_packets  要写入的数据包。
     * @param p_complete 是否使用 toString()，否则使用 describe()。
     */
    public static void writePacketList(ByteBuffer p_out, Vector p_packets, boolean p_complete) {
        for (int x = 0; p_packets != null && x < p_packets.size(); x++) {
            p_out.append(p_complete ? ((PgpPacket) p_packets.get(x)).toString()
                    : ((PgpPacket) p_packets.get(x)).describe());
            p_out.append("\r\n");
        }
    }

    /**
     * 检查新格式长度的首字节是否表示部分长度。
     *
     * @return 首字节是否在 224 到 254 之间。
     */
    public static boolean isPartialLength(byte p_length) {
        // Values from 224 to 254 in a new-format length mark partial-length chunks; 255 introduces
        // a four-byte length.
        return (((int) p_length) & 0xFF) > 223 && (((int) p_length) & 0xFF) < 255;
    }

    /**
     * 解析数据包的长度标题。
     *
     * @param p_data    长度标题数据。
     * @param p_isNew   数据包是否为新格式。
     * @param p_partial 为 true 时返回长度字段的字节数，否则返回长度值。
     * @return 长度值或长度字段的字节数；无法表示长度时为 -1。
     */
    public static int parseLength(byte[] p_data, boolean p_isNew, boolean p_partial) {
        int rv = 0;
        //新格式：小于 192 为单字节长度，192 到 223 为双字节长度，
        //224 到 254 为部分长度，255 后跟四字节长度。
        int number = p_data[0] & 0xFF;
        if (p_isNew) {
            if (isPartialLength(p_data[0])) {
                if (!p_partial) {
                    // The low five bits give the exponent. For example, 0xE1 gives 1 << 1 = 2 and
                    // 0xF1 gives 1 << 17.
                    rv = 1 << (number & 31);
                }
            } else if ((number >= 192) && (number <= 223)) {
                if (p_partial) {
                    rv = 1;
                } else {
                    // Two-byte form example: first byte 192 and second byte 0 give a length of
                    // 192; 223 and 255 give 8383.
                    rv = (((number - 192) << 8) + ((p_data[1] & 0xFF))) + 192;
                }
            } else if (number == 255) {
                if (p_partial) {
                    rv = 4;
                } else {
                    rv = CryptoUtil.decodeInt(p_data, 1, 4);
                }
            } else {
                if (!p_partial) {
                    rv = number;
                }
            }
        } else {
            int tags = (p_data[0] & 0xFF);
            //旧格式：长度类型 0、1、2 分别对应 1、2、4 个长度字节，3 为不定长度。
            tags &= 3;
            if (tags < 3) {
                // Old-format length types 0, 1 and 2 map to 1, 2 and 4 length bytes respectively.
                tags += (tags == 2) ? 2 : 1;
                if (!p_partial) {
                    rv = CryptoUtil.decodeInt(p_data, 1, tags);
                } else {
                    rv = tags;
                }
            } else {
                rv = -1; //无法表示长度
            }
        }
        return rv;
    }

    /**
     * 按新格式为给定大小写入长度标题；允许部分长度且大小足够时写入部分长度标题。
     *
     * @param p_out     此标题的目标位置。
     * @param p_size    数据包大小。
     * @param p_partial 是否允许部分长度标题。
     */
    public static void writeHeader(ByteBuffer p_out, int p_size, boolean p_partial) {
        // Sizes of at least 131072 write a single 2^17 partial chunk header; the caller must then
        // emit exactly that many bytes.
        if (p_partial && (p_size >= (8192 * 16))) {
            //部分长度：0xF1 表示 2^17 字节的块。
            p_out.append((byte) 0xF1);
        } else if (p_size > 8383) {
            p_out.append((byte) 0xFF);
            CryptoUtil.appendBigEndian(p_out, p_size, 4);
        } else if (p_size >= 192) {
            p_size -= 192;
            p_out.append((byte) (((p_size >> 8) + 192) & 0xFF));
            p_out.append((byte) (p_size & 0xFF));
        } else {
            p_out.append((byte) (p_size & 0xFF));
        }
    }

    /**
     * 将带标题的数据包列表写入给定的输出缓冲区。
     *
     * @param p_section 列表前的标题。
     * @param p_packets 数据包集合。
     * @param p_out     输出目标。
     */
    protected static void writeSection(String p_section, Vector p_packets, ByteBuffer p_out) {
        if (p_packets != null && p_packets.size() > 0) {
            p_out.append("\r\n\t");
            p_out.append(p_section);
            p_out.append(": ");
            for (int x = 0; x < p_packets.size(); x++) {
                p_out.append("\r\n\t\t");
                p_out.append(((PgpPacket) p_packets.get(x)).toString());
            }
        }
    }

    /**
     * 获取此数据包的描述。
     *
     * @return 包含标签、类型名称和长度的描述。
     */
    public String describe() {
        ByteBuffer packetBuffer = new ByteBuffer();
        // getData runs before getLength, so a pending regeneration happens only once.
        packetBuffer.set(this.getData(), this.getLength());
        //重置输出缓冲区
        this.output.clear();
        this.output.set(this.subpacket ? "subpacket type:\t" : "packet tag:\t");
        this.output.append(this.tag);
        this.output.append(",\t");
        if (this.subpacket) {
            this.output.append("critical:\t");
            this.output.append(this.critical ? "True" : "False");
            this.output.append(",\t");
        }
        this.output.append(this.subpacket ? CryptoUtil.getSubpacketTypeName(this.tag) : CryptoUtil.getPacketTypeName(this.tag));
        
        this.output.append(",\tlen: ");
        this.output.append(packetBuffer.length());

        return this.output.asString();
    }

    /**
     * 实现Object.toString()方法。
     *
     * @return 实例的描述。
     */
    public String toString() {
        return describe();
    }


    // Other names subclasses use for the helpers above.
    public void setType(int p_tag) { setTag(p_tag); }
    protected void ensureParsed() { finishParse(); }
    protected void markModified() { startWriting(); }
    protected void markDirty() { startWriting(); }
    protected int readBytesLength() { return getLength(); }
    protected int readInt(int p_length) throws DecodeException { return readFixedInt(p_length); }
    protected int readNumber(int p_length) throws DecodeException { return readFixedInt(p_length); }
    protected static void writeInt(ByteBuffer p_out, int p_value, int p_length) throws DecodeException { writeFixedInt(p_out, p_value, p_length); }
    protected static void writeNumber(ByteBuffer p_out, int p_value, int p_length) throws DecodeException { writeFixedInt(p_out, p_value, p_length); }
    protected long readLong() throws DecodeException { return readTimestamp(); }
    protected static void writeLong(ByteBuffer p_out, long p_ts) throws DecodeException { writeTimestamp(p_out, p_ts); }
    protected void readField(ByteBuffer p_value, int p_count) throws DecodeException { readBytesInto(p_value, p_count); }
    protected void readData(ByteBuffer p_value, int p_count) throws DecodeException { readBytes(p_value, p_count); }
}
