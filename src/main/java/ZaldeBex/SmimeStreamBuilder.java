/*
 * Builds an S/MIME output as a chain of InputStream wrappers. wrapStream layers compression,
 * signing, compression after signing and encryption over the input in a fixed order, and after
 * each layer it replaces mimeHeaders with the headers that describe that layer. The setters only
 * store settings that wrapStream reads, so they must be called before it. The
 * compression-after-signing and enveloping streams receive the previous layer's headers as inner
 * text, while the signing streams read through hashingStream. When tempFileConfig is enabled, each
 * stage's output is also teed with its headers under a stage suffix.
 */
package ZaldeBex;

import java.io.InputStream;
import java.util.Vector;

/**
 * 根据签名、压缩和加密选项逐层包装输入流，
 * 生成 S/MIME 数据流及其对应的 MIME 标题。
 */
class SmimeStreamBuilder extends TimedTask {
    /**
     * Each element must be a CertificateInfo, because wrapStream casts the elements to collect
     * certificate data when encrypting.
     */
    public void setRecipients(Vector recipients) {
        this.recipients = recipients;
    }

    public void setChainCert(CertificateInfo chain) {
        this.chainCert = chain;
    }

    public void setSignCert(CertificateInfo cert) {
        this.signCert = cert;
    }

    public void setCipher(String p_name) {
        // Upper-casing lets names such as aescbc256 match the checks below; the key size derived
        // there is kept after the name is replaced by its OID.
        this.cipherName = p_name.toUpperCase();
        this.cipherName = StringCodec.orEmptyString(this.cipherName);
        // The RC2 names all share one OID, so only the names set 40 or 64. The bare OID hits the
        // first branch and gets 40; SmimeMessage then gives the size it chose through setKeySize.
        if (this.cipherName.equals("RC2CBC40") || this.cipherName.equals("1.2.840.113549.3.2")) {
            this.keySize = 40;
        } else if (this.cipherName.equals("RC2CBC64") || this.cipherName.equals("1.2.840.113549.3.2")) {
            this.keySize = 64;
        } else if (this.cipherName.equals("RC2CBC128") || this.cipherName.equals("1.2.840.113549.3.2")) {
            this.keySize = 128;
        } else if (this.cipherName.equals("AESCBC128") || this.cipherName.equals("2.16.840.1.101.3.4.1.2")) {
            this.keySize = 128;
        } else if (this.cipherName.equals("AESCBC192") || this.cipherName.equals("2.16.840.1.101.3.4.1.22")) {
            this.keySize = 192;
        } else if (this.cipherName.equals("AESCBC256") || this.cipherName.equals("2.16.840.1.101.3.4.1.42")) {
            this.keySize = 256;
        } else {
            this.keySize = 0;
        }
        // From here on cipherName holds an OID, which is what EnvelopedInputStream receives.
        this.cipherName = AlgorithmOid.oidOf(this.cipherName);
        // Gives 128 bits when none of the checks above set a size but oidOf still mapped the name
        // to one of these two OIDs.
        if (this.cipherName.equals("1.2.840.113549.3.2") && this.keySize == 0) {
            this.keySize = 128;
        } else if (this.cipherName.equals("2.16.840.1.101.3.4.1.2") && this.keySize == 0) {
            this.keySize = 128;
        }
    }

    public void setKeySize(int keySize) {
        // setCipher overwrites keySize, so this call only takes effect after it.
        this.keySize = keySize;
    }

    //报头信息
    private String mimeHeaders = "";
    private Vector recipients = new Vector();
    private boolean encryptRequested = false;
    private boolean compress = false;
    private boolean signRequested = false;
    private String cipherName = "";
    private int keySize = 0;
    /**
     * Chooses whether compression wraps the hashed input before signing (true) or wraps the signed
     * result (false).
     */
    private boolean compressFirst = false;
    private boolean embedContent = false;
    /**
     * The default gives a multipart/signed message; false gives an opaque signed-data object
     * instead.
     */
    private boolean detachedSignature = true;
    private boolean embedCerts = true;
    private boolean embedChain = true;
    private boolean embedCrls = false;
    private String hashName = "";
    private CertificateInfo signCert = null;
    private CertificateInfo chainCert = null;

    //流与临时文件配置
    private DigestingInputStream hashingStream = null;
    /**
     * While this is null, usesTempFiles returns false and no stage is teed.
     */
    private OutputSink tempFileConfig = null;

    /**
     * 创建对象。
     *
     * @param p_jdk 传递给基类的对象。
     */
    SmimeStreamBuilder(Object p_jdk) {
        super(p_jdk);
    }

    /**
     * 确定对象是否将各阶段结果写入临时文件。
     *
     * @return 如果使用临时文件，则为 true；否则为 false。
     */
    public boolean usesTempFiles() {
        return this.tempFileConfig != null && this.tempFileConfig.isEnabled();
    }

    /**
     * 设置分离签名时是否在签名中包含内容。
     *
     * @param p_cert 是否包含内容。
     */
    public void setEmbedContent(boolean p_cert) {
        // Only SignedMimeStream receives this flag, so it affects detached signatures alone.
        this.embedContent = p_cert;
    }

    /**
     * 设置是否分开签名。
     *
     * @param p_detached 设置是否分开签名。
     */
    public void setDetachedSignature(boolean p_detached) {
        this.detachedSignature = p_detached;
    }

    /**
     * 设置是否在邮件中嵌入证书。
     *
     * @param p_cert 是否嵌入证书。
     */
    public void setEmbedCerts(boolean p_cert) {
        this.embedCerts = p_cert;
    }

    /**
     * 设置是否在邮件中嵌入证书链。
     *
     * @param p_chain 是否嵌入证书链。
     */
    public void setEmbedChain(boolean p_chain) {
        this.embedChain = p_chain;
    }

    /**
     * 设置是否在邮件中嵌入 CRL。
     *
     * @param p_crl 是否嵌入 CRL。
     */
    public void setEmbedCrls(boolean p_crl) {
        this.embedCrls = p_crl;
    }

    /**
     * 设置签名使用的散列算法。
     *
     * @param p_hash 散列算法名称或 OID。
     */
    public void setHashName(String p_hash) {
        this.hashName = p_hash;
    }

    /**
     * 获取与最外层数据流对应的 MIME 标题。
     *
     * @return 所有与此消息对应的 MIME 标题。
     */
    public String getMimeHeaders() {
        return this.mimeHeaders;
    }

    /**
     * 包装数据流。
     *
     * @param p_input    要包装的流内容。
     * @param p_encrypt  是否对该流进行加密。
     * @param p_compress 是否对该流进行压缩。
     * @param p_sign     是否对该流签名。
     * @param p_contentType  原始内容的 MIME 标题。
     * @param p_base64   是否为最终输出编码 Base64。
     * @param p_digestId 用于签名的摘要算法；为 0 时按散列算法名称确定。
     * @return 根据此类参数包装的输入流。
     */
    public InputStream wrapStream(InputStream p_input, boolean p_encrypt, boolean p_compress, boolean p_sign, String p_contentType,
            boolean p_base64, int p_digestId) {
        InputStream rv = p_input;
        boolean finalBase64 = p_base64;
        this.encryptRequested = p_encrypt;
        this.compress = p_compress;
        this.signRequested = p_sign;
        this.mimeHeaders = "";
        // A digest ID of 0 is looked up only when signing, and getHashId throws for names it does
        // not know, including the empty default of hashName.
        if (p_sign && p_digestId == 0) {
            p_digestId = getHashId(this.hashName);
        }

        //使用临时文件时，记录原始输入及其标题。
        if (usesTempFiles()) {
            // Records the raw input together with its content type before any later layer reads
            // it.
            rv = new HeaderTeeInputStream(p_input, this.tempFileConfig, ".input", p_contentType);
        }
        // The signer reads from hashingStream, which is given the content type along with the
        // data.
        this.hashingStream = new DigestingInputStream(rv, p_contentType, p_digestId);
        rv = this.hashingStream;

        //在签名之前压缩
        if (p_compress && this.compressFirst) {
            // The compressor receives the mimeHeaders value cleared at the start of this call,
            // which is "".
            rv = new CompressedDataStream(rv, this.mimeHeaders);
            // Base64 is applied here only when this layer is outermost, meaning nothing is signed
            // or encrypted afterwards.
            finalBase64 = p_base64 && !p_sign && !p_encrypt;
            this.mimeHeaders = "Content-Type: application/pkcs7-mime; smime-type=compressed-data; name=\"smime.p7z\"\r\n";
            this.mimeHeaders += "Content-Disposition: attachment; filename=smime.p7z\r\n";
            this.mimeHeaders += "Content-Transfer-Encoding: ";
            this.mimeHeaders += (finalBase64) ? "base64" : "binary";
            this.mimeHeaders += "\r\n\r\n";
            if (finalBase64) {
                rv = new Base64EncodingInputStream(rv);
            }
            if (usesTempFiles()) {
                rv = new HeaderTeeInputStream(rv, this.tempFileConfig, ".compress", this.mimeHeaders);
            }
            // Re-pointed so the signer reads the compressed, possibly encoded, stream together
            // with its compressed-data headers.
            this.hashingStream = new DigestingInputStream(rv, this.mimeHeaders, p_digestId);
        }

        //签名
        if (p_sign) {

            //micalg 参数使用的摘要名称。
            String digestName = supportsJdk(p_digestId);

            //确定签名输出是否使用 Base64 编码。
            if (p_base64 && !p_encrypt && (!p_compress || this.compressFirst)) {
                // Signed output is base64 only if no later layer wraps it. For example, with
                // p_base64 true, no encryption and compression after signing, this gives false,
                // and the compression step then applies base64 instead.
                finalBase64 = true;
            } else {
                finalBase64 = false;
            }
            if (this.detachedSignature) {
                String boundary = generateBoundary();
                // The detached form takes a generated boundary and the embedContent flag and is
                // not base64-wrapped here; its headers carry the boundary and the micalg digest
                // name.
                rv = new SignedMimeStream(this.hashingStream, boundary, this.embedContent, this.embedCerts, this.embedChain, this.embedCrls,
                        p_digestId, this.signCert, this.chainCert);
                this.mimeHeaders = "MIME-Version: 1.0\r\n";
                this.mimeHeaders += "Content-Type: multipart/signed; protocol=\"application/pkcs7-signature\"; micalg=" + digestName
                        + "; boundary=\"" + boundary + "\"\r\n\r\n";
            } else {
                // The opaque form gets base64 and a matching Content-Transfer-Encoding header only
                // when finalBase64 is set.
                InputStream signedStream = new Pkcs7InputStream(this.hashingStream, this.embedCerts, this.embedChain, this.embedCrls, p_digestId,
                        this.signCert, this.chainCert);
                this.mimeHeaders = "Mime-Version: 1.0\r\n";
                this.mimeHeaders += "Content-Type: application/pkcs7-mime; smime-type=signed-data; name=\"smime.p7m\"\r\n";
                if (finalBase64) {
                    this.mimeHeaders += "Content-Transfer-Encoding: base64\r\n";
                }
                this.mimeHeaders += "Content-Disposition: attachment; filename=\"smime.p7m\"\r\n\r\n";
                if (finalBase64) {
                    rv = new Base64EncodingInputStream(signedStream);
                } else {
                    rv = signedStream;
                }
            }

            //使用临时文件时，记录签名后的内容。
            if (usesTempFiles()) {
                rv = new HeaderTeeInputStream(rv, this.tempFileConfig, ".sign", this.mimeHeaders);
            }
        }

        //在签名之后、加密之前压缩
        if (p_compress && !this.compressFirst) {
            // Compresses the signed stream, or the hashed input when not signing, and passes the
            // current headers (empty when nothing was signed) so they are compressed ahead of the
            // content.
            rv = new CompressedDataStream(rv, this.mimeHeaders);
            // This layer is outermost unless encryption follows.
            finalBase64 = p_base64 && !p_encrypt;
            this.mimeHeaders = "Content-Type: application/pkcs7-mime; smime-type=compressed-data; name=\"smime.p7z\"\r\n";
            this.mimeHeaders += "Content-Disposition: attachment; filename=smime.p7z\r\n";
            this.mimeHeaders += "Content-Transfer-Encoding: ";
            this.mimeHeaders += (finalBase64) ? "base64" : "binary";
            this.mimeHeaders += "\r\n\r\n";
            if (finalBase64) {
                rv = new Base64EncodingInputStream(rv);
            }
            if (usesTempFiles()) {
                rv = new HeaderTeeInputStream(rv, this.tempFileConfig, ".compress", this.mimeHeaders);
            }
        }

        //加密
        if (p_encrypt) {

            //检索收件人证书。
            byte[][] certArray = new byte[this.recipients.size()][];
            for (int k = 0; k < this.recipients.size(); k++) {
                // The cast requires every recipient to be a CertificateInfo; with no recipients,
                // an empty array and a count of 0 are passed.
                certArray[k] = ((CertificateInfo) this.recipients.elementAt(k)).getCertificateData();
            }
            // The inner headers go into the envelope with the content, and the cipher OID and key
            // size come from setCipher and setKeySize.
            rv = new EnvelopedInputStream(rv, this.mimeHeaders, certArray, this.recipients.size(), this.cipherName, this.keySize);

            //加密数据的 MIME 标题。
            this.mimeHeaders = "Mime-Version: 1.0\r\n";
            this.mimeHeaders += "Content-Type: application/pkcs7-mime; smime-type=enveloped-data; name=\"smime.p7m\"\r\n";
            // Encryption is always the last layer, so p_base64 applies to it directly.
            if (p_base64) {
                this.mimeHeaders += "Content-Transfer-Encoding: base64\r\n";
            }
            this.mimeHeaders += "Content-Disposition: attachment; filename=\"smime.p7m\"\r\n\r\n";
            if (p_base64) {
                rv = new Base64EncodingInputStream(rv);
            }
            if (usesTempFiles()) {
                rv = new HeaderTeeInputStream(rv, this.tempFileConfig, ".encrypt", this.mimeHeaders);
            }
        }
        return rv;
    }

    /**
     * 依据名称或 OID 获取摘要 ID。
     *
     * @param p_name 摘要名称。
     * @return 对应的摘要 ID。
     */
    private static int getHashId(String p_name) {
        // Names match in any letter case and OIDs match exactly, e.g. SHA-256 gives 4; the IDs run
        // from 1 to 6, and supportsJdk maps them back to names.
        if (p_name.toLowerCase().equals("sha1") || p_name.equals("1.3.14.3.2.26")) {
            return 1;
        } else if (p_name.toLowerCase().equals("md5") || p_name.equals("1.2.840.113549.2.5")) {
            return 2;
        } else if (p_name.toLowerCase().equals("sha-256") || p_name.equals("2.16.840.1.101.3.4.2.1")) {
            return 4;
        } else if (p_name.toLowerCase().equals("sha-384") || p_name.equals("2.16.840.1.101.3.4.2.2")) {
            return 5;
        } else if (p_name.toLowerCase().equals("sha-512") || p_name.equals("2.16.840.1.101.3.4.2.3")) {
            return 6;
        } else if (p_name.toLowerCase().equals("sha-224") || p_name.equals("2.16.840.1.101.3.4.2.4")) {
            return 3;
        } else {
            throw new DecodeException(194, "Unrecognized hash algorithm.");
        }
    }

    /**
     * 根据摘要 ID 获取 micalg 参数使用的摘要名称。
     *
     * @param p_digestId 用于签名的摘要算法。
     * @return 摘要名称；未知 ID 返回空字符串。
     */
    private static String supportsJdk(int p_digestId) {
        String rv = "";
        // Inverse of getHashId; an unknown ID leaves the micalg parameter empty.
        if (p_digestId == 1) {
            rv = "sha1";
        } else if (p_digestId == 2) {
            rv = "md5";
        } else if (p_digestId == 4) {
            rv = "sha-256";
        } else if (p_digestId == 5) {
            rv = "sha-384";
        } else if (p_digestId == 6) {
            rv = "sha-512";
        } else if (p_digestId == 3) {
            rv = "sha-224";
        }
        return rv;
    }

    /**
     * 由对象哈希码的摘要生成分割 MIME 消息部分的边界字符串。
     */
    private String generateBoundary() {
        // The boundary is derived only from this object's hash code, digested by StreamPair with
        // algorithm 1.
        byte[] b = StringCodec.intToMinimalBytes(this.hashCode());
        StreamPair l_hash = new StreamPair(null, new Object());
        l_hash.setInput(b);
        try {
            l_hash.setAlgorithm(1);
            l_hash.run(2);
        } catch (DecodeException e) {
            //忽略错误，使用已有的输出。
        }
        b = l_hash.getOutputBytes();
        // The digest bytes are turned into one character per byte as Latin-1 and prefixed with
        // "boundary".
        return "boundary" + StringCodec.bytesToLatin1String(b);
    }
}
