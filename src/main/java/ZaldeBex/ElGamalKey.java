package ZaldeBex;

/**
 * 表示 ElGamal 密钥及其参数，各值以字节形式存放在 ByteBuffer 中。
 */
public class ElGamalKey extends KeyEntry {
    //密钥参数。
    private ByteBuffer prime;
    private ByteBuffer generator;
    private ByteBuffer publicValue;
    private ByteBuffer privateValue;
    //导出结果缓存。
    private ByteBuffer publicExport;
    private ByteBuffer privateExport;

    /**
     * 创建一个空实例。
     */
    public ElGamalKey() {
        this.prime = new ByteBuffer();
        this.generator = new ByteBuffer();
        this.publicValue = new ByteBuffer();
        this.privateValue = new ByteBuffer();
        this.publicExport = new ByteBuffer();
        this.privateExport = new ByteBuffer();
    }

    /**
     * 填充一个实例。
     *
     * @param p_prime     素数模数的字节表示。
     * @param p_generator 生成器的字节表示。
     * @param p_public    公钥值的字节表示。
     */
    public ElGamalKey(byte[] p_prime, byte[] p_generator, byte[] p_public) {
        this();
        // reset is redundant after this() but harmless; values that are not passed stay empty.
        this.reset();
        this.prime.set(p_prime);
        this.generator.set(p_generator);
        this.publicValue.set(p_public);
    }

    /**
     * 填充一个实例。
     *
     * @param p_prime     素数模数的字节表示。
     * @param p_generator 生成器的字节表示。
     * @param p_public    公钥值的字节表示。
     * @param p_private   私钥值的字节表示。
     */
    public ElGamalKey(byte[] p_prime, byte[] p_generator, byte[] p_public, byte[] p_private) {
        this();
        this.reset();
        this.prime.set(p_prime);
        this.generator.set(p_generator);
        this.publicValue.set(p_public);
        this.privateValue.set(p_private);
    }

    /**
     * 获取生成器值。
     *
     * @return 生成器的字节数组。
     */
    public byte[] getGenerator() {
        return toBytes(this.generator);
    }

    /**
     * 设置该域的生成器。
     *
     * @param p_data 生成器值。
     */
    public void setGenerator(byte[] p_data) {
        // A null or empty value clears the field rather than throwing, so setters double as
        // clearers.
        this.assignField(this.generator, p_data, 0, p_data == null ? 0 : p_data.length);
    }

    /**
     * 设置该域的生成器。
     *
     * @param p_data   生成器值。
     * @param p_offset 要开始复制的偏移量。
     * @param p_length 要复制的长度。
     */
    public void setGenerator(byte[] p_data, int p_offset, int p_length) {
        this.assignField(this.generator, p_data, p_offset, p_length);
    }

    /**
     * 获取素数模数。
     *
     * @return 素数模数的字节数组。
     */
    public byte[] getPrime() {
        return toBytes(this.prime);
    }

    /**
     * 设置素模数值。
     *
     * @param p_value 要使用的模数。
     */
    public void setPrime(byte[] p_value) {
        this.assignField(this.prime, p_value, 0, p_value == null ? 0 : p_value.length);
    }

    /**
     * 设置素模数值。
     *
     * @param p_value  要使用的模数。
     * @param p_offset 要开始复制的偏移量。
     * @param p_length 要复制的长度。
     */
    public void setPrime(byte[] p_value, int p_offset, int p_length) {
        this.assignField(this.prime, p_value, p_offset, p_length);
    }

    /**
     * 获取私钥值。
     *
     * @return 实例的私钥值。
     */
    public byte[] getPrivateValue() {
        return toBytes(this.privateValue);
    }

    /**
     * 设置私钥值。
     *
     * @param p_value 新私钥值。
     */
    public void setPrivateValue(byte[] p_value) {
        this.assignField(this.privateValue, p_value, 0, p_value == null ? 0 : p_value.length);
    }

    /**
     * 设置私钥值。
     *
     * @param p_value  新私钥值。
     * @param p_offset 要开始复制的偏移量。
     * @param p_length 要复制的长度。
     */
    public void setPrivateValue(byte[] p_value, int p_offset, int p_length) {
        this.assignField(this.privateValue, p_value, p_offset, p_length);
    }

    /**
     * 获取公钥值。
     *
     * @return 实例的公钥值。
     */
    public byte[] getPublicValue() {
        return toBytes(this.publicValue);
    }

    /**
     * 设置公钥值。
     *
     * @param p_value 新公钥值。
     */
    public void setPublicValue(byte[] p_value) {
        this.assignField(this.publicValue, p_value, 0, p_value == null ? 0 : p_value.length);
    }

    /**
     * 设置公钥值。
     *
     * @param p_value  新公钥值。
     * @param p_offset 要开始复制的偏移量。
     * @param p_length 要复制的长度。
     */
    public void setPublicValue(byte[] p_value, int p_offset, int p_length) {
        this.assignField(this.publicValue, p_value, p_offset, p_length);
    }

    /**
     * 将公钥导出为字符串表示形式。
     *
     * @return ELGAMAL PUBLIC KEY 格式的公钥；实例为空时返回空字符串。
     */
    public String exportPublicKey() {
        if (this.isEmpty()) {
            return "";
        }
        this.publicExport.clear();
        // The export is cached in publicExport, so each call overwrites the earlier result.
        this.exportKey(false, this.publicExport);
        return this.publicExport.asString();
    }

    /**
     * 从字符串表示形式导入公钥。
     *
     * @param p_encoded 以字符串表示的公钥。
     */
    public void importPublicKey(String p_encoded) {
        if (p_encoded == null || p_encoded.length() <= 0) {
            return;
        }
        // Validation runs first so that a string without the expected BEGIN marker throws before
        // any field changes.
        this.validateKey(p_encoded, false);
        this.parseKey(p_encoded, false);
    }

    /**
     * 将私钥导出为字符串表示形式。
     *
     * @return ELGAMAL PRIVATE KEY 格式的私钥；没有私钥时返回空字符串。
     */
    public String exportPrivateKey() {
        // An instance without a private value exports "" rather than a public-only string.
        if (this.isPublicOnly()) {
            return "";
        }

        this.privateExport.clear();
        this.exportKey(true, this.privateExport);
        return this.privateExport.asString();
    }

    /**
     * 从字符串表示形式导入私钥。
     *
     * @param p_encoded 以字符串表示的私钥。
     */
    public void importPrivateKey(String p_encoded) {
        if (p_encoded == null || p_encoded.length() <= 0) {
            return;
        }
        this.validateKey(p_encoded, true);
        this.parseKey(p_encoded, true);
    }

    /**
     * 从密钥参数结构加载密钥值。
     *
     * @param p_params ElGamal 密钥参数容器。
     */
    public void loadParams(ElGamalKeyData p_params) {
        // Null fields in the parameter structure clear the matching values here through
        // assignField.
        this.setPrime(p_params.p);
        this.setGenerator(p_params.g);
        this.setPublicValue(p_params.y);
        this.setPrivateValue(p_params.x);
    }

    /**
     * 将密钥值保存到密钥参数结构中。
     *
     * @param p_params ElGamal 密钥参数容器。
     * @return 始终返回 0。
     */
    public int storeParams(ElGamalKeyData p_params) {
        int returnValue = 0;
        p_params.p = this.getPrime();
        p_params.g = this.getGenerator();
        p_params.y = this.getPublicValue();
        // An absent private value is stored as whatever getBytes returns for an empty buffer.
        p_params.x = this.getPrivateValue();

        return returnValue;
    }

    /**
     * 将该对象的数据重置为空状态。
     */
    public void reset() {
        this.prime.clear();
        this.generator.clear();
        this.publicValue.clear();
        this.privateValue.clear();
        this.publicExport.clear();
        this.privateExport.clear();
    }

    /**
     * 检查实例是否为空。
     *
     * @return 如果所有值都为空，则为 true，否则为 false。
     */
    public boolean isEmpty() {
        return this.prime.length() <= 0 && this.publicValue.length() <= 0 && this.generator.length() <= 0 && this.privateValue.length() <= 0;
    }

    /**
     * 指示对象是否仅有公钥。
     *
     * @return 如果实例为空或私钥为空，则为 true；否则为 false。
     */
    public boolean isPublicOnly() {
        return this.isEmpty() || this.privateValue.length() <= 0;
    }

    /**
     * 复制此对象。
     *
     * @return 副本。
     * @throws CloneNotSupportedException 如果不支持复制。
     */
    public Object clone() throws CloneNotSupportedException {
        // The copy gets its own ByteBuffer objects, so changing one leaves the other as it was.
        ElGamalKey obj = (ElGamalKey) super.clone();
        obj.prime = copyOf(this.prime);
        obj.generator = copyOf(this.generator);
        obj.publicValue = copyOf(this.publicValue);
        obj.privateValue = copyOf(this.privateValue);
        obj.publicExport = new ByteBuffer();
        obj.privateExport = new ByteBuffer();
        return obj;
    }

    private static ByteBuffer copyOf(ByteBuffer p_field) {
        ByteBuffer copy = new ByteBuffer();
        copy.copyFrom(p_field);
        return copy;
    }

    /**
     * 将字段包含的值作为字节数组返回。
     *
     * @return 给定 ByteBuffer 字段中的字节。
     */
    private byte[] toBytes(ByteBuffer p_field) {
        return p_field.getBytes();
    }

    /**
     * 将给定字节范围写入字段；没有数据时清空字段。
     *
     * @param p_target ByteBuffer 字段。
     * @param p_value  字节值。
     * @param p_offset 给定缓冲区中的字节偏移量。
     * @param p_length 字节数量。
     */
    private void assignField(ByteBuffer p_target, byte[] p_value, int p_offset, int p_length) {
        if (p_value == null || p_length <= 0) {
            p_target.clear();
        } else if (p_offset + p_length > p_value.length) {
            throw new DecodeException(105, "ElGamal key parameters incorrect.");
        } else {
            p_target.set(StringCodec.copyRange(p_value, p_offset, p_length));
        }
    }

    /**
     * 将该对象值导出为字符串表示形式。
     *
     * @param p_private 是否导出私钥。
     * @param p_output  在其中储存导出结果的目标缓冲区。
     */
    private void exportKey(boolean p_private, ByteBuffer p_output) {
        ByteBuffer content = new ByteBuffer();
        // The field order prime, generator, public, then private must match the order parseKey
        // reads them back.
        DataEncodingUtil.appendLengthPrefixed(content, this.prime);
        DataEncodingUtil.appendLengthPrefixed(content, this.generator);
        DataEncodingUtil.appendLengthPrefixed(content, this.publicValue);
        if (p_private) {
            DataEncodingUtil.appendLengthPrefixed(content, this.privateValue);
        }
        p_output.clear();
        DataEncodingUtil.appendEncodedString(content.getBytes(), content.length(), p_private ? "ELGAMAL PRIVATE KEY" : "ELGAMAL PUBLIC KEY", p_output);
    }

    /**
     * 解析编码字符串并导入到该对象值中。
     *
     * @param p_input   编码字符串。
     * @param p_private 设置是否解析私钥或仅公钥。
     */
    private void parseKey(String p_input, boolean p_private) {
        ByteBuffer decoded = new ByteBuffer();
        DataEncodingUtil.appendHmac(p_input, p_private ? "ELGAMAL PRIVATE KEY" : "ELGAMAL PUBLIC KEY", decoded);
        // An empty decode leaves the current values unchanged rather than clearing them.
        if (decoded.length() > 0) {
            this.reset();
            DataEncodingUtil.moveLengthPrefixed(decoded, this.prime);
            DataEncodingUtil.moveLengthPrefixed(decoded, this.generator);
            DataEncodingUtil.moveLengthPrefixed(decoded, this.publicValue);
            if (p_private) {
                DataEncodingUtil.moveLengthPrefixed(decoded, this.privateValue);
            }
        }
    }

    /**
     * 验证密钥字符串是否以预期的标记开头。
     *
     * @param p_key     要验证的密钥。
     * @param p_private 是否验证私钥或公钥。
     */
    private void validateKey(String p_key, boolean p_private) {
        ByteBuffer keyCheck = new ByteBuffer();
        keyCheck.set(p_key);
        keyCheck.normalize();
        // The public check accepts any "-----BEGIN ELGAMAL" prefix, which includes private key
        // strings.
        if (!keyCheck.startsWith(p_private ? "-----BEGIN ELGAMAL PRIVATE" : "-----BEGIN ELGAMAL")) {
            throw new DecodeException(122, "The specified key is invalid.");
        }
    }
}
