package ZaldeBex;

/**
 * Class for computing XmlDSig signature related values.
 */
class SignatureCalculator extends XmlTransformNames {

    public void setListener(TransformEventListener listener) { setMonitor(listener); }

    /**
     * Calculates the signature value.
     * @param xmlText The XML source.
     * @param signatureId The identifier of signature element.
     * @param addDefaultTransforms Whether the default transformations should be applied.
     * @param useExcludeEnveloped Whether the enveloped signature transform is used.
     * @param signatureAlgorithm The signature method.
     * @param keyCert A signing certificate.
     * @param secretKey HMAC key.
     * @param signatureValue A string buffer where to return the signature value.
     */
    public void computeSignature(String xmlText, String signatureId,
            	boolean addDefaultTransforms, boolean useExcludeEnveloped, String signatureAlgorithm,
            	CertificateInfo keyCert, ByteBuffer secretKey, ByteBuffer signatureValue) {

        ByteBuffer xmlStream = new ByteBuffer();
        // Only the signer matching the algorithm below is used; the others stay idle.
        RsaKeyEncoder rsa = new RsaKeyEncoder(null, new Object());
        DsaSigner dsa = new DsaSigner(null, new Object());
        HashCalculator2 hasher = new HashCalculator2(null, new Object());
        XmlProcessorPipe xp = new XmlProcessorPipe();
        
        notifyKind2("Starting to calculate signature value.");
        notifyKind2(formatOne("Signature method: {0}", signatureAlgorithm));
        
        // Prepare the XML for canonicalization.
        xp.setMonitor(getMonitor());
        // The canonicalized SignedInfo of the given signature is what gets signed, not the whole
        // document.
        xp.addTransform(signatureId, "SignedInfo", addDefaultTransforms,
        						useExcludeEnveloped, "");
        xp.feedInput(xmlText, true);
        
        // Prepare the data.
        xmlStream.write(xp.initBuffers());        

        // alg picks the signer: 0 for RSA, 1 for DSA, 2 for HMAC.
        int alg;
        if (matches(signatureAlgorithm, "RSA-SHA256")) {
            rsa.setHashType(2);
            alg = 0;
        } else if (matches(signatureAlgorithm, "RSA-SHA1")) {
            rsa.setHashType(0);
            alg = 0;			
        } else if (matches(signatureAlgorithm, "DSA-SHA1")) {
            dsa.setHashType(0);
            alg = 1;
        } else if (matches(signatureAlgorithm, "HMAC-SHA1")) {
            alg = 2;
        } else {
            // Unknown algorithm names fail here, before any key is used.
            throw new DecodeException(602,
                formatOne("Signature algorithm '{0}' is not supported.", signatureAlgorithm));
        }
        
        // The canonical text is signed as its UTF-8 bytes.
        byte[] sval = StringCodec.canonicalToUtf8Bytes(xmlStream.getString());
        if (alg == 0) {
            rsa.setKeyCertificate(keyCert);
            rsa.setData(sval);
            rsa.sign();
            // The result is base64 with the flag set to false, written as UTF-8 into the caller's
            // buffer.
            signatureValue.write(StringCodec.stringToUtf8Bytes(StringCodec.encodeBase64Flag(rsa.getSignature(), false)));
        } else if (alg == 1) {
            dsa.setKeyCertificate(keyCert);
            dsa.setData(sval);
            dsa.sign();
            signatureValue.write(StringCodec.stringToUtf8Bytes(StringCodec.encodeBase64Flag(dsa.getSignature(), false)));
        } else if (alg == 2) {
            hasher.setComplete(false);
            hasher.setAlgorithm(11);
            hasher.setInputBuffer(sval);
            
            // With an empty secret key, no key is set and the hash runs with whatever key the
            // hasher already holds.
            if (secretKey.length() > 0) {        					
                hasher.setKeyBuffer(secretKey.getBytes());
            }
            hasher.hashStream();
            signatureValue.write(StringCodec.stringToUtf8Bytes(StringCodec.encodeBase64Flag(hasher.getHash(), false)));
        }
        notifyKind2(formatOne("Signature value: {0}", signatureValue.getString()));
    }

}
