/*
 * Holds the components of an RSA key in byte buffers. set*Key checks the string's format and loads
 * it through loadFromStore (DER) or loadFromString. Both paths end in loadFrom, which fills the
 * buffers from an RsaKeyData. get*KeyString saves the buffers into a new RsaKeyData with saveTo,
 * then writes it with writePem when mode is 0 and as XML through exportKey otherwise. The public
 * prime accessors are crossed with the fields: getPrime1 and setPrime1 use the prime2 buffer, and
 * getPrime2 and setPrime2 use prime1. loadFrom and saveTo use these crossed accessors in both
 * directions.
 */
package ZaldeBex;

public class RsaKey2 extends KeyEntry
{
    private ByteBuffer modulus = new ByteBuffer();
    private ByteBuffer publicExponent = new ByteBuffer();
    private ByteBuffer prime1 = new ByteBuffer();
    private ByteBuffer prime2 = new ByteBuffer();
    private ByteBuffer exponent1 = new ByteBuffer();
    private ByteBuffer exponent2 = new ByteBuffer();
    private ByteBuffer coefficient = new ByteBuffer();
    private ByteBuffer privateExponent = new ByteBuffer();

    /**
     * Hold the last string built: xmlPriv is filled by getPublicKeyString and xmlPub by
     * getPrivateKeyString. reset clears both.
     */
    private ByteBuffer xmlPriv = new ByteBuffer();
    private ByteBuffer xmlPub = new ByteBuffer();

    /**
     * The mode this key operates in: 0 writes key strings through writePem,
     * any other value through exportKey.
     */
    private int mode = 0;
 
    public RsaKey2()
    {
        this.reset();
        // reset does not touch mode, so mode is set here separately.
        this.mode = 0;
    }

    public RsaKey2(byte[] mod, byte[] pub)
    {
        this();

        this.publicExponent.set(pub);
        this.modulus.set(mod);
    }

    public RsaKey2(byte[] mod, byte[] pub, byte[] priv, byte[] q, byte[] p, byte[] dP)
    {
        // Chains to the no-argument constructor, so all buffers start cleared and mode is 0.
        this();

        this.modulus.set(mod);
        this.publicExponent.set(pub);
        this.privateExponent.set(priv);
        // q goes into the prime1 field and p into prime2, so getPrime2 returns q and getPrime1
        // returns p. exponent2 and the coefficient stay empty.
        this.prime1.set(q);
        this.prime2.set(p);
        this.exponent1.set(dP);
    }

    /* Public Key */
    public byte[] getModulus()
    {
        return readBytes(this.modulus);
    }

    public void setModulus(byte[] value)
    {
        // Each setter clears its field when given null or a zero length, through setBuffer.
        setBuffer(this.modulus,value,0,(value == null) ? 0 : value.length);
    }

    public void setModulus(byte[] value, int oi, int sz)
    {
        setBuffer(this.modulus,value,oi,sz);
    }

    public byte[] getPublicExponent()
    {
        return readBytes(this.publicExponent);
    }

    public void setPublicExponent(byte[] value)
    {
        setBuffer(this.publicExponent,value,0,(value == null) ? 0 : value.length);
    }

    public void setPublicExponent(byte[] value, int oi, int sz)
    {
        setBuffer(this.publicExponent,value,oi,sz);
    }

    /* 'Private' Key */

    public byte[] getPrime1()
    {
        // Reads the prime2 field. The prime1 field is reached through getPrime2 and setPrime2.
        return readBytes(this.prime2);
    }

    public void setPrime1(byte[] value)
    {
        setBuffer(this.prime2,value,0,(value == null) ? 0 : value.length);
    }

    public void setPrime1(byte[] value, int oi, int sz)
    {
        setBuffer(this.prime2,value,oi,sz);
    }

    public byte[] getPrime2()
    {
        return readBytes(this.prime1);
    }

    public void setPrime2(byte[] value)
    {
        setBuffer(this.prime1,value,0,(value == null) ? 0 : value.length);
    }

    public void setPrime2(byte[] value, int oi, int sz)
    {
        setBuffer(this.prime1,value,oi,sz);
    }

    public byte[] getExponent1()
    {
        return readBytes(this.exponent1);
    }

    public void setExponent1(byte[] value)
    {
        setBuffer(this.exponent1,value,0,(value == null) ? 0 : value.length);
    }

    public void setExponent1(byte[] value, int oi, int sz)
    {
        setBuffer(this.exponent1,value,oi,sz);
    }

    public byte[] getExponent2()
    {
        return readBytes(this.exponent2);
    }

    public void setExponent2(byte[] value)
    {
        setBuffer(this.exponent2,value,0,(value == null) ? 0 : value.length);
    }

    public void setExponent2(byte[] value, int oi, int sz)
    {
        setBuffer(this.exponent2,value,oi,sz);
    }

    public byte[] getCoefficient()
    {
        return readBytes(this.coefficient);
    }

    public void setCoefficient(byte[] value)
    {
        setBuffer(this.coefficient,value,0,(value == null) ? 0 : value.length);
    }

    public void setCoefficient(byte[] value, int oi, int sz)
    {
        setBuffer(this.coefficient,value,oi,sz);
    }

    public byte[] getPrivateExponent()
    {
        return readBytes(this.privateExponent);
    }

    public void setPrivateExponent(byte[] value)
    {
        setBuffer(this.privateExponent,value,0,(value == null) ? 0 : value.length);
    }

    public void setPrivateExponent(byte[] value, int oi, int sz)
    {
        setBuffer(this.privateExponent,value,oi,sz);
    }

    public int getMode()
    {
        return mode;
    }

    public void setMode(int value)
    {
        mode = value;
    }

    /* This should be generated automatically based on the format in use */
    public String getPublicKeyString()
    {
        // An empty key yields "" here, so exportKey is not reached with an empty key.
        if(this.isEmpty())
            return "";

        this.xmlPriv.clear();

        if(this.mode == 0)
        {
            // The false flag makes saveTo copy only the modulus and public exponent.
            this.exportKeyData(false,this.xmlPriv);
        }
        else
        {
            this.exportKey(false,this.xmlPriv);
        }

        return this.xmlPriv.asString();
    }

    /* This will load the key directly into the properties */
    public void setPublicKey(String value)
    {
        // Null or empty input is ignored and the current values are kept.
        if(value == null || value.length() <= 0)
            return;

        checkKeyFormat(value, false);

        // DER input goes through the store loader, and any other text through parseKey.
        if(DataEncodingUtil.isDerEncoded(value))
        {
            loadFromStore(value, false);
        }
        else
        {
            loadFromString(value, false);
        }
    }

    /* This should be generated automatically based on the format in use */
    public String getPrivateKeyString()
    {
        // A private string is built only when there is a private exponent or all of prime1,
        // prime2, exponent1 and exponent2. The coefficient is not required.
        if(this.isIncomplete())
            return "";

        this.xmlPub.clear();

        if(this.mode == 0)
        {
            this.exportKeyData(true,this.xmlPub);
        }
        else
        {
            this.exportKey(true,this.xmlPub);
        }

        return this.xmlPub.asString();
    }

    /* This will load the key directly into the properties */
    public void setPrivateKey(String value)
    {
        if(value == null || value.length() <= 0)
            return;

        checkKeyFormat(value, true);

        if(DataEncodingUtil.isDerEncoded(value))
        {
            loadFromStore(value, true);
        }
        else
        {
            loadFromString(value, true);
        }
    }

    public void loadFrom(RsaKeyData key)
    {
        loadFrom(key,true);
    }

    public void loadFrom(RsaKeyData key, boolean _private)
    {
        // The modulus and exponent are always overwritten, and a null field in key clears its
        // buffer. With _private false, the private buffers keep their old values.
        this.setModulus(key.modulus);

        this.setPublicExponent(key.exponent);

        if(_private)
        {
            this.setPrivateExponent(key.privateExponent);

            // Through the crossed setters, key.prime1 lands in the prime1 field and key.prime2 in
            // prime2.
            this.setPrime2(key.prime1);

            this.setPrime1(key.prime2);

            this.setExponent1(key.exponent1);

            this.setExponent2(key.exponent2);

            this.setCoefficient(key.crtCoefficient);
        }
    }

    public void saveTo(RsaKeyData key)
    {
        saveTo(key,true);
    }

    public void saveTo(RsaKeyData key, boolean _private)
    {
        // Only non-empty buffers are copied, so the matching RsaKeyData fields otherwise keep
        // their earlier values. Together with loadFrom, this maps key.prime1 to and from the
        // prime1 field.
        if(this.modulus.size() > 0)
            key.modulus = this.getModulus();

        if(this.publicExponent.size() > 0)
            key.exponent = this.getPublicExponent();

        if(_private)
        {
            if(this.privateExponent.size() > 0)
                key.privateExponent = this.getPrivateExponent();

            if(this.prime1.size() > 0)
                key.prime1 = this.getPrime2();

            if(this.prime2.size() > 0)
                key.prime2 = this.getPrime1();

            if(this.exponent1.size() > 0)
                key.exponent1 = this.getExponent1();

            if(this.exponent2.size() > 0)
                key.exponent2 = this.getExponent2();

            if(this.coefficient.size() > 0)
                key.crtCoefficient = this.getCoefficient();
        }

        // Runs on every call, even when no field was copied.
        CertKeyUtil.normalizeRsaKey(key);
    }

    public void reset()
    {
        this.modulus.clear();
        this.publicExponent.clear();
        this.prime1.clear();
        this.prime2.clear();
        this.exponent1.clear();
        this.exponent2.clear();
        this.coefficient.clear();
        this.privateExponent.clear();
        this.xmlPriv.clear();
        this.xmlPub.clear();
    }

    public boolean isEmpty()
    {
        return (this.publicExponent.size() <= 0 && this.modulus.size() <= 0 && this.prime1.size() <= 0 && this.prime2.size() <= 0 && this.exponent1.size() <= 0 && this.exponent2.size() <= 0 && this.coefficient.size() <= 0 && this.privateExponent.size() <= 0);
    }

    public boolean isIncomplete()
    {
        // Example: with only the modulus and public exponent set, the private exponent is missing
        // and the CRT parts are incomplete, so this returns true. Adding only the private exponent
        // makes it false.
        return this.isEmpty() ? true : (this.privateExponent.size() <= 0) && (!(this.prime1.size() > 0 && this.prime2.size() > 0 && this.exponent1.size() > 0 && this.exponent2.size() > 0));
    }

    private byte[] readBytes(ByteBuffer src)
    {
        return src.toBytes();
    }

    private void setBuffer(ByteBuffer dst, byte[] data, int oi, int sz)
    {
        // Null data or sz <= 0 clears the field. When oi + sz passes the end, error 105 is thrown;
        // for example, oi 2 and sz 3 on a 4-byte array give 5 > 4. Otherwise the range is copied
        // into the buffer.
        if(data == null || sz <= 0)
        {
            dst.clear();
        }
        else if(oi + sz > data.length)
        {
            throw new ComponentException(105,"RSA key parameters incorrect.");
        }
        else
        {
            dst.set(StringCodec.copyRange(data,oi,sz));
        }
    }

    private void exportKeyData(boolean withPrivate, ByteBuffer dst)
    {
        RsaKeyData key = new RsaKeyData();

        // The new RsaKeyData gets only what saveTo copies before writePem formats it.
        this.saveTo(key,withPrivate);

        RsaKey2.writePem(key, dst);
    }
    
    /**
     * This member loads a string representation of the key into the object properties.
     * @param keyValue The key value to load
     * @param withPrivate Whether the private key parameters are loaded as well
     */
    private void loadFromString(String keyValue, boolean withPrivate)
    {
        ByteBuffer key = new ByteBuffer();

        key.set(keyValue);

        if(key.size() > 0)
        {
            // parseKey builds an RsaKeyData, and loadFrom copies it into the buffers.
            this.loadFrom(parseKey(keyValue), withPrivate);
        }
    }

    /* This is called by getPrivateKeyString and getPublicKeyString */
    public void exportKey(boolean withPrivate, ByteBuffer dst)
    {
        // Throws error 102 when called directly on an empty key. The string getters check for
        // emptiness before they get here.
        if(this.isEmpty())
            throw new ComponentException(102,"No Key specified.");

        RsaKeyData key = new RsaKeyData();

        this.saveTo(key,withPrivate);

        dst.set(CertKeyUtil.rsaToXml(key,withPrivate));
    }

    public void loadFromStore(String keyData, boolean withPrivate)
    {
        loadFrom((RsaKeyData)CertKeyUtil.toRsaKeyObject(new CertificateInfo(17, keyData, "", "*")), withPrivate);
    }

    /* This will verify that the type passed in is correct. */
    private void checkKeyFormat(String keyData, boolean withPrivate)
    {
        boolean good = false;
        ByteBuffer copy = new ByteBuffer();

        // The check runs on a trimmed copy, so leading whitespace does not cause a rejection,
        // while the untrimmed value is what gets loaded.
        copy.set(keyData);

        copy.trim();

        if(!withPrivate)
        {
            // "-----BEGIN RSA" also matches "-----BEGIN RSA PRIVATE", so the public setter accepts
            // that header too.
            if(copy.startsWith("-----BEGIN RSA") || copy.startsWith("-----BEGIN PUBLIC") || copy.startsWith("<RSAKeyValue>"))
                good = true;
        }
        else
        {
            if(copy.startsWith("-----BEGIN RSA PRIVATE") || copy.startsWith("-----BEGIN PRIVATE"))
                good = true;
            else if(copy.startsWith("<RSAKeyValue>"))
            {
                // An XML key counts as private only if it contains a D element, in upper or lower
                // case.
                if(copy.indexOf("<D>") > 0 || copy.indexOf("<d>") > 0)
                    good = true;
            }
        }

        if(good == false)
            throw new ComponentException(122,"The specified key is invalid.");
    }

    public static void writePem(RsaKeyData key, ByteBuffer buffer)
    {
        buffer.append(CertKeyUtil.rsaPrivateKeyPem(key));
    }

    public static RsaKeyData parseKey(String keyData)
    {
        return (RsaKeyData)CertKeyUtil.toRsaKeyObject(new CertificateInfo(7, keyData, "", "*"));
    }

    /**
     * Uses the clone from super and gives the copy its own buffers.
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // super.clone copies fields shallowly, so each buffer is replaced to keep the copy from
        // sharing storage with this key. The cached strings start empty.
        RsaKey2 newKey = (RsaKey2)super.clone();

        newKey.modulus = copyBuffer(this.modulus);
        newKey.publicExponent = copyBuffer(this.publicExponent);
        newKey.prime1 = copyBuffer(this.prime1);
        newKey.prime2 = copyBuffer(this.prime2);
        newKey.exponent1 = copyBuffer(this.exponent1);
        newKey.exponent2 = copyBuffer(this.exponent2);
        newKey.coefficient = copyBuffer(this.coefficient);
        newKey.privateExponent = copyBuffer(this.privateExponent);
        newKey.xmlPriv = new ByteBuffer();
        newKey.xmlPub = new ByteBuffer();

        return newKey;
    }

    private static ByteBuffer copyBuffer(ByteBuffer src)
    {
        ByteBuffer dst = new ByteBuffer();

        // An empty source yields a new empty buffer.
        if(src.size() > 0)
            dst.set(src.toBytes());

        return dst;
    }
}
