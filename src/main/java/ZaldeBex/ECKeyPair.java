package ZaldeBex;

/**
 * Represents a public/private EC key pair.
 */
public class ECKeyPair extends KeyEntry {
    
    /* Fields */
    private ByteBuffer privateKey = new ByteBuffer();
    private ByteBuffer pubX = new ByteBuffer();
    private ByteBuffer pubY = new ByteBuffer();
	private ByteBuffer publicPem = new ByteBuffer();
	private ByteBuffer privatePem = new ByteBuffer();
    private int curve;
    
    /**
     * Constructs an empty instance of the key pair.
     */
    public ECKeyPair() { }
    
    /**
     * Constructs an instance of the key pair with specified public key coordinates.
     * @param pubXVal X-coordinate of the public key.
     * @param pubYVal Y-coordinate of the public key.
     */
    public ECKeyPair(byte[] pubXVal, byte[] pubYVal) {
        // Every constructor starts from cleared buffers and curve 0, so fields not given stay
        // empty.
        clear();
        pubX.write(pubXVal);
        pubY.write(pubYVal);
    }
    
    /**
     * Constructs an instance of the key pair with specified public key coordinates.
     * @param pubXVal X-coordinate of the public key.
     * @param pubYVal Y-coordinate of the public key.
     * @param curX Index of algorithm.
     */
    public ECKeyPair(byte[] pubXVal, byte[] pubYVal, int curX) {
        clear();
        pubX.write(pubXVal);
        pubY.write(pubYVal);
        curve = curX;
    }

    /**
     * Constructs an instance of the key pair with specified private key and public key coordinates.
     * @param privateKeyVal The private key.
     * @param pubXVal X-coordinate of the public key.
     * @param pubYVal Y-coordinate of the public key.
     */
    public ECKeyPair(byte[] privateKeyVal, byte[] pubXVal, byte[] pubYVal) {
        clear();
        privateKey.write(privateKeyVal);
        pubX.write(pubXVal);
        pubY.write(pubYVal);
    }

    /**
     * Constructs an instance of the key pair with specified private key and public key coordinates.
     * @param privateKeyVal The private key.
     * @param pubXVal X-coordinate of the public key.
     * @param pubYVal Y-coordinate of the public key.
     * @param curX Index of algorithm.
     */
    public ECKeyPair(byte[] privateKeyVal, byte[] pubXVal, byte[] pubYVal, int curX) {
        clear();
        privateKey.write(privateKeyVal);
        pubX.write(pubXVal);
        pubY.write(pubYVal);
        curve = curX;
    }
    
    /**
     * Gets the private key part of the object.
     * @return Byte array representing the private key.
     */
    public byte[] getPrivateKey() {
        return toBytes(privateKey);
    }

    /**
     * Sets the private key representation.
     * @param value Byte array containing the private key.
     */
    public void setPrivateKey(byte[] value) {
        // A null array counts as length 0, which clears the private key instead of failing.
        assignFromBytes(privateKey, value, 0, value == null ? 0 : value.length);
    }
    
    /**
     * Sets the private key from a region in a byte array.
     * @param buffer A byte array which contains the private key.
     * @param start Start index of the private key into the byte array.
     * @param length The length of the private key.
     */
    public void setPrivateKey(byte[] buffer, int start, int length) {
        assignFromBytes(privateKey, buffer, start, length);
    }
    
    /**
     * Gets or sets the x coordinate component of the public key.
     * @return The x coordinate component.
     */
    public byte[] getPubX() {
        return toBytes(pubX);
    }
    
    /**
     * Gets or sets the x coordinate component of the public key.
     * @param value The x coordinate component.
     */
    public void setPubX(byte[] value) {
        assignFromBytes(pubX, value, 0, value == null ? 0 : value.length);
    }
    
    /**
     * Gets or sets the x coordinate of the public key from a region of the byte array.
     * @param buffer A byte array which contains the x coordinate.
     * @param start Start index of the x coordinate into the byte array.
     * @param length The length of the x coordinate.
     */
    public void setPubX(byte[] buffer, int start, int length) {
        assignFromBytes(pubX, buffer, start, length);
    }

    /**
     * Gets or sets the y coordinate component of the public key.
     * @return The y coordinate component.
     */
    public byte[] getPubY() {
        return toBytes(pubY);
    }
    
    /**
     * Gets or sets the y coordinate component of the public key.
     * @param value The y coordinate component.
     */
    public void setPubY(byte[] value) {
        assignFromBytes(pubY, value, 0, value == null ? 0 : value.length);
    }
    
    /**
     * Gets or sets the y coordinate of the public key from a region of the byte array.
     * @param buffer A byte array which contains the y coordinate.
     * @param start Start index of the y coordinate into the byte array.
     * @param length The length of the y coordinate.
     */
    public void setPubY(byte[] buffer, int start, int length) {
        assignFromBytes(pubY, buffer, start, length);
    }
    
    /**
     * Returns the effective curve.
     * @return Ordinal number of the algorithm.
     */
    public int getCurve() { return curve;
    }
    
    /**
     * Sets the effective curve.
     * @param value Ordinal number of the algorithm. 0...2.
     */
    public void setCurve(int value) {
        // Values outside 0..2 are ignored and the current curve is kept.
        if (value >= 0 && value <= 2) {
            curve = value;
        }
    }
    
    /**
     * Retrieves the public key part of the key pair in the PEM (Privacy Enhanced Mail)
     * format.
     * @return String that contains the public key in the PEM format.
     */
    public String getPublicKeyPem() {
        String result = "";
        // An empty key pair yields an empty string, not a PEM with empty fields.
        if (!isEmpty()) {
            publicPem.clear();
            encodeKey(false, publicPem);
            result = publicPem.getString();
        }
        return result;
    }
    
    /**
     * Imports value from PEM containing the public key. The PEM can be obtained with a call
     * to the <i>GetPublicKeyPem</i> property.
     * @param input A string representation of the public key from PEM.
     */
    public void importPem(String input) {
        if (input == null || input.length() <= 0) {
            return;
        }
        // Throws DecodeException before any decoding when the header is wrong; nothing is changed
        // in that case.
        checkPem(input, false);
        decodePem(input, false);
    }
    
    /**
     * Retrieves the private key part of the key pair in the PEM (Privacy Enhanced Mail)
     * format.
     * @return String that contains the private key in the PEM format.
     */
    public String getPrivateKeyPem() {
        String result = "";
        // Only a pair that holds a private key produces a private PEM; otherwise the result is
        // empty.
        if (!hasNoPrivateKey()) {
            privatePem.clear();
            encodeKey(true, privatePem);
            result = privatePem.getString();
        }
        return result;
    }
    
    /**
     * Sets the private key from a PEM string. The PEM can be obtained with a call
     * to the <i>PrivateKeyPem</i> property.
     * @param value PEM representation of the key pair.
     */
    public void setPrivateKeyPem(String value) {
        if (value == null || value.length() <= 0) {
            return;
        }
        checkPem(value, true);
        decodePem(value, true);
    }
    
    /**
     * Clears the fields of the object and returns them to default state.
     */
    public void clear() {
        privateKey.clear();
        pubX.clear();
        pubY.clear();
        publicPem.clear();
        privatePem.clear();
        curve = 0;
    }
    
    /**
     * Determines whether the key is empty.
     * @return <i>True</i>, if the key does not have any properties defined; otherwise <i>false</i>.
     */
    public boolean isEmpty() 
          { return  (pubX.length() <= 0
              && pubY.length() <= 0
              && privateKey.length() <= 0);
                 }
    
    /**
     * Determines whether the private key does not exist in the key pair.
     * @return <i>True</i> , if the key pair does not have the private key defined;
     * otherwise <i>false</i>.
     */
    public boolean hasNoPrivateKey() {
        // Also true for a pair holding only public coordinates.
        return isEmpty() || privateKey.length() <= 0;
    }

    /**
     * Extracts the sequence of bytes from the buffer
     * @param buffer A buffer containing the bytes.
     * @return A byte array containing the bytes.
     */
    private byte[] toBytes(ByteBuffer buffer) {
        return buffer.getBytes();
    }
    
    /**
     * Assign a sequence of bytes in the buffer
     * @param buffer The buffer where to assign the bytes.
     * @param source A byte array to extract the bytes from.
     * @param start Start index of the bytes within the array.
     * @param length The number of the bytes.
     */
    private void assignFromBytes(ByteBuffer buffer, byte[] source, int start, int length) {
        // A null source or a length of zero or less clears the buffer rather than writing.
        if (source != null && length > 0) {
            // Only the upper bound is checked; the message says RSA though this class holds EC
            // keys.
            if (start + length > source.length) {
                throw new DecodeException(105, "RSA key parameters incorrect.");
            }
            buffer.write(StringCodec.copyRange(source, start, length));
        } else {
            buffer.clear();
        }
    }
    
    /**
	 * Encodes key parameters.
	 */
	private void encodeKey(boolean encodePrivate, ByteBuffer out) {

		ByteBuffer point = new ByteBuffer();
		DerStream algorithmId = new DerStream();
		DerStream fieldId = new DerStream();
		DerStream keyInfo = new DerStream();
		DerStream spec = new DerStream();

		EcCurveParams p = EcPointUtil.curveForIndex(curve);
		
		// prime field OID and the prime
		algorithmId.writeOid("1.2.840.10045.1.1");
		// The signed form keeps a leading zero when the top bit is set, so the prime reads as
		// positive.
		algorithmId.writeSignedBytes(p.prime, 2);
        // Wraps what was written so far into a SEQUENCE; the field ID must be finished before it
        // is embedded in spec.
        algorithmId.beginSequence();

		// curve coefficients
        fieldId.writeBytesTagged(p.coefficientA, 4);
        fieldId.writeBytesTagged(p.coefficientB, 4);
        fieldId.beginSequence();

		// curve parameters
		spec.writeInt(1);
		spec.writeStream(algorithmId);
		spec.writeStream(fieldId);

		point.clear();
		point.write(EcPointUtil.encodePoint(false, p.generatorX, p.generatorY));
		
		spec.writeBytesTagged(point.getBytes(), 4);
		spec.writeSignedBytes(p.order, 2);
		spec.writeInt(1);

		// spec becomes one SEQUENCE: version 1, field ID, coefficients, generator, order and
		// cofactor 1, in that order.
		spec.beginSequence();

		out.clear();

		// The private form is preceded by a separate EC PARAMETERS block in the same output.
		if (encodePrivate) {
			DataEncodingUtil.appendEncodedString(spec.toBytes(),
					spec.toBytes().length, "EC PARAMETERS", out);
		}

		// algorithmId is reused as scratch, so it must be emptied before the next element.
		algorithmId.reset();
		
		// writing private params
		if (encodePrivate) {
			algorithmId.writeStream(spec);
			keyInfo.writeInt(1);
			keyInfo.writeBytesTagged(privateKey.getBytes(), 4);
			// In the private form the curve parameters go into context tag [0].
			algorithmId.setTag(0xA0);

		} else {
			algorithmId.writeOid("1.2.840.10045.2.1");
			algorithmId.writeStream(spec);
			algorithmId.beginSequence();
		}

		keyInfo.writeStream(algorithmId);
		algorithmId.reset();

		// writing the public point
		point.clear();
		// The leading zero is the unused-bits count of the BIT STRING holding the point.
		point.append(new byte[] { (byte) 0 });
		point.append(EcPointUtil.encodePoint(
				false, pubX.getBytes(), pubY.getBytes()));
		algorithmId.writeOctetsTagged(point.getBytes(), 3);

		// the private key form wraps the public point in a tagged element
		if (encodePrivate) {
			// In the private form the public point goes into context tag [1].
			algorithmId.setTag(0xA1);
		}

		keyInfo.writeStream(algorithmId);
		keyInfo.beginSequence();

		// embed them
		DataEncodingUtil.appendEncodedString(keyInfo.toBytes(),
				keyInfo.toBytes().length, encodePrivate ? "EC PRIVATE KEY"
						: "PUBLIC KEY", out);
	}
    
	/**
	 * Decodes the private or public part of the EC key from PEM.
	 */
	private void decodePem(String input, boolean decodePrivate) {

		EcCurveParams ecCurveParams;
		int curveIndex;

		ByteBuffer der = new ByteBuffer();
		// Strips the PEM armour into DER bytes; if nothing comes back, der stays empty and the key
		// is left unchanged.
		DataEncodingUtil.appendHmac(input, decodePrivate ? "EC PRIVATE KEY"
				: "PUBLIC KEY", der);
		ByteBuffer pubKey = new ByteBuffer();
		ByteBuffer paramBytes = new ByteBuffer();
		ByteBuffer privateKeyBytes = new ByteBuffer();
		ByteBuffer privateKeyAlg = new ByteBuffer();

		if (der.length() > 0) {

			DerStream p = new DerStream(der.getBytes());

			try {
				p.truncateToElement();

				// parsing the first sequence
				DerStream firstChild;

				if (decodePrivate) {
					// In the private form the key octets come before the parameters, so the order
					// of these reads matters.
					privateKeyBytes.write(p.readBytesAt(1));
					firstChild = p.readSubsequence();
				} else {
					firstChild = p.readSubsequence();
					pubKey.write(p.readBitString());
					privateKeyAlg.write(firstChild.readOid());
				}

				ecCurveParams = new EcCurveParams();

				// parsing curve params
				firstChild.truncateToElement();
				firstChild.readInteger(); // version

				// parsing second sequence
				DerStream otherChild = firstChild.readSubsequence();

				otherChild.readOid();
				ByteBuffer data0 = new ByteBuffer();
				data0.write(otherChild.readBytes());

				// adjusting params (remove first 0)
				if (data0.charAt(0) == 0) {
					data0.removeLeading(1);
				}

				ecCurveParams.prime = data0.getBytes();

				otherChild = firstChild.readSubsequence(); // third sequence
				ecCurveParams.coefficientA = otherChild.readBytes();
				ecCurveParams.coefficientB = otherChild.readBytes();

				paramBytes.write(firstChild.readBytes());
				// An uncompressed point is one prefix byte and two equal halves, e.g. 65 bytes
				// give 32-byte coordinates.
				ecCurveParams.generatorX = new byte[(paramBytes.length() - 1) / 2];
				ecCurveParams.generatorY = new byte[(paramBytes.length() - 1) / 2];
				EcPointUtil.decodePoint(paramBytes.getBytes(), ecCurveParams.generatorX, ecCurveParams.generatorY);

				data0.clear();
				data0.write(firstChild.readBytes());
				// adjusting params (remove first 0)
				if (data0.charAt(0) == 0) {
					data0.removeLeading(1);
				}

				ecCurveParams.order = data0.getBytes();

			} catch (DecodeException e) {
				// Any parse failure becomes this one generic error, so the field that failed is
				// not reported.
				throw new DecodeException(105, "Cannot decode the key.");
			}

			if (!decodePrivate && !privateKeyAlg.textEquals("1.2.840.10045.2.1")) {
				throw new DecodeException(105, "Cannot find EC public key.");
			}

			// Only curves already known by parameters are accepted; a negative index means no
			// match.
			curveIndex = EcPointUtil.curveIndexOf(ecCurveParams);
			if (curveIndex < 0) {
				throw new DecodeException(105, "Unsupported Ellipse curve.");
			}

			this.curve = curveIndex;
			if (decodePrivate) {
				pubKey.write(p.readSubsequence().readBitString());
			}

			// adjusting coordinates
			byte[] xValue = new byte[(pubKey.length() - 1) / 2];
			byte[] yValue = new byte[(pubKey.length() - 1) / 2];
			EcPointUtil.decodePoint(pubKey.getBytes(), xValue, yValue);

			// The new coordinates are written into the existing buffers.
			this.pubX.write(xValue);
			this.pubY.write(yValue);
			if (decodePrivate) {
				this.privateKey.write(privateKeyBytes.getBytes(), privateKeyBytes.length());
			}
		}
	}  
	
    /**
     * Checks for the whether the PEM has header and trailer.
     * @param input The PEM encoded object.
     * @param isPrivate If <b>true</b>, then PEM contains the private key.
     */
    private void checkPem(String input, boolean isPrivate) {
        ByteBuffer b = new ByteBuffer();
        b.write(input);
        b.trim();
        // Private PEMs must begin with an EC header; public ones may also use the generic PUBLIC
        // KEY header.
        boolean valid = b.startsWith("-----BEGIN EC ");
        if (!isPrivate) {
            valid = valid || b.startsWith("-----BEGIN PUBLIC KEY-----");
        }

        if (!valid) {
            throw new DecodeException(122, "The specified key is invalid.");
        }
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException {
        ECKeyPair copy = (ECKeyPair) super.clone();
        copy.privateKey = copyOf(privateKey);
        copy.pubX = copyOf(pubX);
        copy.pubY = copyOf(pubY);
        copy.publicPem = copyOf(publicPem);
        copy.privatePem = copyOf(privatePem);
        return copy;
    }

    private static ByteBuffer copyOf(ByteBuffer source) {
        ByteBuffer result = new ByteBuffer();
        result.write(source.getBytes());
        return result;
    }

}
