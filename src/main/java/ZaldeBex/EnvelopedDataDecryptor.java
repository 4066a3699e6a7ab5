/*
 * Decrypts an enveloped S/MIME stream piece by piece. processInput base64-decodes the input when
 * its first 512 bytes look textual, then feeds it to a ContentInfo2 parser that was built with
 * this object as its ChunkSink, so the bytes to decrypt come back through write. The first write
 * calls initCipher, which picks a recipient info by comparing its serial number with the
 * certificates' key values, RSA-decrypts the content key and creates the symmetric decryptor.
 * Decryption always holds back the final block, so finish must be called after all input.
 */
package ZaldeBex;

import java.math.BigInteger;
import java.util.Hashtable;
import java.util.Vector;

/**
* <p> This is a helper class that should decrypt pieces of SMIME data.
*/
class EnvelopedDataDecryptor implements ChunkSink 
{
  /**
   * The given certificate becomes the first entry of recipientCerts, ahead of any added later, and
   * the constructor rejects unusable setups before any data is read.
   */
  EnvelopedDataDecryptor ( PartListener listener, ChunkWriter output, CertificateInfo recipients,  String email, String subject) {
    this.listener = listener;
    this.output = output;
    recipientCerts.clear();
    recipientCerts.add(recipients);
    streamParser = new ContentInfo2( this );
    recipientEmail = email;
    this.recipientSubject = subject;
    // Short names for issuer attribute OIDs, used by matchRecipient for display; an OID missing
    // here is shown in dotted form.
    SystemHelper.mapPut(oidNames, "1.2.840.113549.1.9.1", "E");
    SystemHelper.mapPut(oidNames, "2.5.4.3", "CN");
    SystemHelper.mapPut(oidNames, "2.5.4.6", "C");
    SystemHelper.mapPut(oidNames, "2.5.4.7", "L");
    SystemHelper.mapPut(oidNames, "2.5.4.8", "S");
    SystemHelper.mapPut(oidNames, "2.5.4.9", "STREET");
    SystemHelper.mapPut(oidNames, "2.5.4.10", "O");
    SystemHelper.mapPut(oidNames, "2.5.4.11", "OU");
    SystemHelper.mapPut(oidNames, "2.5.4.12", "T");
    SystemHelper.mapPut(oidNames, "2.5.4.17", "PostalCode");

	if(recipients == null || !recipients.hasPrivateKey()) 
	    throw new DecodeException(222, "No digital id was specified.");

		String encoded= recipients.getKeyFormat();
		// At least one way to identify the recipient is required: an email, a subject, or a
		// non-empty getKeyFormat on the given certificate.
		if((recipientEmail == null || recipientEmail.length()==0 ) && (recipientSubject == null || recipientSubject.length()==0 )  && (encoded == null || encoded.length()==0 ) ) {
			throw new DecodeException(201, 
			  "No recipient info could be matched with this certificate.  Please select another certificate or set the RecipientCert configuration.");
		}
     
  }

  /**
   * Added certificates become candidates in initCipher, so they must be added before the first
   * write; the cipher is set up only while it is still null.
   */
  public void addCertificate(CertificateInfo cinfo) {
    recipientCerts.add(cinfo);
  }
   
  //Get oid from encrypted data
  public String getCipherOid() {
    // Stays null until initCipher has run.
    return cipherOid;
  }

  /*
  Decodes base64 input if needed and feeds the data to the stream parser.
  Returns the number of bytes the parser consumed.
  */
  public int processInput(byte[] buf, int index, int count) {

    int retCount = 0;

    if(firstBlock) {
      // Until the first block is settled, input collects in headerBuffer and 0 is returned while
      // it is under 512 bytes. For example, chunks of 300 and 300 bytes return 0 and then continue
      // as one 600-byte block.
      if (headerBuffer != null) {
        headerBuffer.appendRange(buf, index, count);
        if (headerBuffer.length() < 512) {
          return retCount;
        }

        buf=headerBuffer.toByteArray();
        count=buf.length;
        headerBuffer=null;
        index=0;
      }
      // detect base64 content
      if (SmimeProcessor.isTextual(buf, index, count)) {
        // The textual test runs only once, on that first block (or on the shorter whole stream at
        // finish), and fixes base64 decoding for the entire stream.
        decompressor=new Base64Decoder();
      }
      firstBlock=false;
    }

    if (decompressor != null) {
      buf=decompressor.decode(buf, index, count);
      count=buf.length;
      index=0;
    }

    // Bytes the parser left unused last time go in front of the new ones, so it always resumes
    // where it stopped. For example, 10 pending plus 100 new bytes give 110; if 80 are consumed,
    // the last 30 are kept. The returned count includes those earlier pending bytes.
    byte[] data=new byte[pendingBytes.length + count];
    System.arraycopy(pendingBytes, 0, data, 0, pendingBytes.length);
    System.arraycopy(buf, index, data, pendingBytes.length, count);

    retCount=streamParser.decode(data, 0);

    pendingBytes=new byte[data.length - retCount];
    System.arraycopy(data, retCount, pendingBytes, 0, data.length - retCount);

    return retCount;
  }


  /*
  For Decrypt data. We should save the incoming bytes, return and wait for the rest.
  */
  @Override
  public void write(byte[] buf, int index, int count){

    // initCipher reads the algorithm and recipient infos that the parser has already decoded from
    // the stream.
    if(cipher == null) 
      initCipher();
    // need temp buffer
    if(this.bufferedLength + count >= inputBuffer.length ) {
      // Once buffered plus new bytes reach the 64 KiB buffer size, both are joined and decrypted
      // together. For example, 65000 buffered plus 600 new gives 65600 bytes decrypted and an
      // emptied buffer.
      byte[] data = new byte[this.bufferedLength + count];
      System.arraycopy(inputBuffer, 0, data, 0 , this.bufferedLength  ); 
      System.arraycopy(buf, index, data, this.bufferedLength, count); 
      decryptBlock( data, 0, data.length);
      this.bufferedLength = 0;
    }
    else {
      // The >= test above guarantees this copy fits in inputBuffer.
      System.arraycopy(buf, index, inputBuffer, bufferedLength, count); 
      this.bufferedLength += count;
    }
  }

  /**
   * Returns true when any RDN set of the recipient's issuer has every attribute value occurring as
   * a substring of info. It also builds the issuer display string in lastIssuer[0] as an
   * out-parameter.
   */
  private static boolean matchRecipient( String info, SignedDataPacket wrapper, Hashtable oids, String[] lastIssuer ) {

    Vector rdnSets = wrapper.header.rdnSequence.items;
    boolean match = false;

    for(int i=0; i<rdnSets.size(); i++ ) { 

      Vector attributes = ((RdnSet) rdnSets.get(i)).attributes;

      // an empty set never matches
      boolean thisSetMatches = attributes.size() > 0;

      if( attributes.size() > 0 ) { 
        for(int j=0; j< attributes.size(); j++ ) {

          boolean thisNameMatches = true;

          DecryptionStage rdn = ((DecryptionStage) attributes.get(j));

          // get oid and value
          String oid = rdn.type.id;
          String value;

          // ASN.1 tag 30 is BMPString, which is UTF-16BE; other string types use the default
          // decoding.
          if( rdn.value.tag == 30  ) { // unicode
            value = StringCodec.newStringWithCharset( rdn.value.data, "UTF-16BE" );
          } 
          else {
            value = StringCodec.newStringDefault( rdn.value.data );
          }

          // test a match
          if(info.indexOf(value) == -1 ) 
            thisNameMatches = false;

          // prepend to the issuer display string
          String name = SystemHelper.mapGet(oids, oid) != null ? (String) SystemHelper.mapGet(oids, oid) : oid;
          // Each attribute is prepended, so the display string lists the last one first: CN=A then
          // O=B yields "O=B, CN=A".
          String newDisplay = name + "=" + value + ((lastIssuer[0].length() > 0) ? ", " + lastIssuer[0] : lastIssuer[0]);

          lastIssuer[0] = newDisplay;


          if(!thisNameMatches)
            thisSetMatches = false;
        }
      }
      if(thisSetMatches)
        match = true;
    }

    return(match);
  }


  //Set everything up to process the data to be decrypted.
  private void initCipher() {

    // Any failure here, including the DecodeExceptions thrown below, is rethrown as
    // CipherSubException 192 with the original message appended.
    try {

      BigInteger certRsaModulus = null;
      String certFriendlyName = "";

      // look up the recipient certificate by email or subject, if one is configured
      if(recipientEmail != null && recipientEmail.length() > 0 ) {
        // A configured email, or otherwise a subject, selects a certificate. Its friendly name is
        // matched against issuers, and its getKeyFormat, read as hex, is compared with recipient
        // serial numbers.
        CertificateInfo info = new CertificateInfo( 7, recipientEmail, "", "*");   // cert with email
        certFriendlyName= info.getFriendlyName();
        certRsaModulus = new BigInteger(info.getKeyFormat(), 16);    
      }
      else if (recipientSubject != null && recipientSubject.length() > 0 ) { 
        CertificateInfo info = new CertificateInfo( 6, recipientSubject, "", "*");   // cert with subject
        certFriendlyName= info.getFriendlyName();
        certRsaModulus = new BigInteger(info.getKeyFormat(), 16);    
      }
	  else {
		  // With neither email nor subject, some listed certificate must have a non-empty
		  // getKeyFormat.
		  boolean nomatch = true;
		  for (int i= 0; nomatch && i < this.recipientCerts.size(); i++ ) {
			CertificateInfo cert = (CertificateInfo)this.recipientCerts.get(i);
		    nomatch = StringCodec.isNullOrEmpty(cert.getKeyFormat());
		  }
		  if(nomatch)
			throw new DecodeException(201, 
			  "No recipient info could be matched with this certificate.  Please select another certificate or set the RecipientCert configuration.");

	  }


      //reference the data portion of the incoming encrypted data.
      if(!(streamParser.contentBody.content instanceof DeflateStreamWriter )) 
        throw new DecodeException (193, "Data is not encrypted data!"); 

      // get oid, key params, etc from encryptedCipher
      DeflateStreamWriter encryptedCipher = (DeflateStreamWriter)streamParser.contentBody.content;

      // check the content_type 
      if(!encryptedCipher.blockCoder.contentType.id.equals("1.2.840.113549.1.7.1"))
        throw new DecodeException (193, "Unrecognized encrypted content type.");

      // check encryption algorithm
      this.cipherOid = encryptedCipher.blockCoder.encryptionAlgorithm.algorithm.id;

      // The accepted OIDs are exactly those given a cipher below; the three AES ones share the
      // 2.16.840.1.101.3.4.1 prefix.
      if  ( 
        ! ( cipherOid.equals("1.2.840.113549.3.7") || 
        cipherOid.equals("1.2.840.113549.3.2") || 
        cipherOid.equals("1.2.840.113549.3.4") ||
        cipherOid.equals("1.3.14.3.2.7") ||
        cipherOid.equals("2.16.840.1.101.3.4.1.2") ||
        cipherOid.equals("2.16.840.1.101.3.4.1.22") ||
        cipherOid.equals("2.16.840.1.101.3.4.1.42") 

        )
        )
        throw new DecodeException (194, "Unrecognized encryption algorithm.");

      // get the init vector
      byte[] iv = null;

      AsnDecoder params = encryptedCipher.blockCoder.encryptionAlgorithm.parameters;  

      // 3DES, DES and AES take the raw parameter bytes as the IV.
      if( cipherOid.equals("1.2.840.113549.3.7") || cipherOid.equals("1.3.14.3.2.7") || cipherOid.startsWith("2.16.840.1.101.3.4.1")) {
        iv = params.data;
      }
      else if( cipherOid.equals("1.2.840.113549.3.2")) {
        // RC2 parameters are re-encoded and parsed by RC2Algorithm, whose iv field supplies the
        // IV.
        iv = params.toBytes();
        RC2Algorithm rc2 = new RC2Algorithm();
        rc2.setKey(iv);
        iv = rc2.iv.data;                              
        rc2.getKeySize(); 
      }

      // RC4 gets no IV and skips both length checks, so iv is never dereferenced while null.
      if(cipherOid.startsWith("2.16.840.1.101.3.4.1")) {
        if(iv.length != 16 )
          throw new DecodeException(192, "Length of initialization vector must be 16.");
      }
      if(!(cipherOid.equals("1.2.840.113549.3.4")) && !(cipherOid.startsWith("2.16.840.1.101.3.4.1"))) {
        if(iv.length != 8 )
          throw new DecodeException(192, "Length of initialization vector must be 8.");
      }

      // there must be at least one recipient info
      if(encryptedCipher.windowCoder.size() == 0 ) 
        throw new DecodeException(192, "No RecipientInfos specified!");

      // init our cert encryption vars (keyEncrypted and indexes of found cert)
      int fsi = -1;   // index of matched recipient info
      // fsi and fci stay -1 until a recipient info's serial equals some certificate's key value;
      // fci then selects the certificate whose private key is used.
      int fci = -1;   // index of matched cert 
      CompositeRecord keyEncrypted = null;

      // recipients that were tried, reported in the error event
      String triedRecipients = new String("");

      // Each recipient info is examined in order; the first one that is both key-matched and
      // issuer-matched is taken.
      for( int i = 0; i < encryptedCipher.windowCoder.size(); i++ ) {

        // get certSerial
        String certSerial;
        byte[] sn = ((CompositeRecord)encryptedCipher.windowCoder.get(i)).secondPart.serialNumber.data;
        // The serial is read as unsigned, so rsa_serial has BigInteger's minimal form and compares
        // directly with the key value's toByteArray.
        byte[] rsa_serial = new BigInteger( 1, sn ).toByteArray();
        certSerial = new BigInteger(1, sn).toString(16).toUpperCase();
        // Padded to whole bytes: serial bytes 0A BC give "ABC", reported as "0ABC".
        if(certSerial.length() % 2 == 1 )
          certSerial = "0" + certSerial;

        // issuer display string
        String[] info = new String[1]; 
        info[0]= "";

        boolean foundViaKey;
        boolean matched;

        // by key 
        if( certRsaModulus != null && equalBytes( rsa_serial, certRsaModulus.toByteArray())) {
          // Configured-certificate path: the key matches, and the issuer must still contain the
          // friendly name for an immediate match.
          matched = matchRecipient(certFriendlyName, 
            ((CompositeRecord)encryptedCipher.windowCoder.get(i)).secondPart,
            oidNames, 
            info
            );
          // fci defaults to the last listed certificate when none has this key value.
          fci = this.recipientCerts.size() - 1;
          for(int k = 0; k < this.recipientCerts.size(); k++ ) {
            String listedKey = ((CertificateInfo)this.recipientCerts.get(k)).getKeyFormat();
            if(!StringCodec.isNullOrEmpty(listedKey) && certRsaModulus.equals(new BigInteger(listedKey, 16))) {
              fci = k;
              break;
            }
          }
          fsi = i;
          foundViaKey = true;
        }
        else { 
          // Otherwise every listed certificate with a key value is tried. An issuer match stops
          // the scan; a key-only match is kept as a fallback, and a later one overwrites it.
          foundViaKey = false;
          matched = false;
          //check the certs against this key
          for(int j = 0; j < this.recipientCerts.size(); j++ ) {                    
            CertificateInfo cert = (CertificateInfo)this.recipientCerts.get(j);
              String keyHex = cert.getKeyFormat();
              if(!StringCodec.isNullOrEmpty(keyHex)) {
					      BigInteger keyModulus = new BigInteger(keyHex, 16);
						
				        if( equalBytes(rsa_serial, keyModulus.toByteArray()) ) {
				          foundViaKey = true;
				          certFriendlyName = cert.getFriendlyName();
				          matched = matchRecipient(certFriendlyName, 
					        ((CompositeRecord)encryptedCipher.windowCoder.get(i)).secondPart, 
					        this.oidNames,
					        info  
					        );
				          if(matched) {
					        fsi = i;
					        foundViaKey = true;
					        fci = j;
					        break;
				          }

				          fsi = i;
				          fci = j;

			          }
              }
				
          }   
        }

        // no issuer string yet
        if(StringCodec.isNullOrEmpty(info[0])) {  
          // Runs matching only to fill the issuer string for reporting; without foundViaKey this
          // recipient info still cannot be chosen.
          matched = matchRecipient(certFriendlyName, 
            ((CompositeRecord)encryptedCipher.windowCoder.get(i)).secondPart,
            oidNames, 
            info
            );  
        }

        // The listener hears of every recipient info examined, including the chosen one.
        if (this.listener != null)
          listener.fireRecipientInfo(info[0], certSerial, cipherOid);
        if(foundViaKey && matched) { 
          keyEncrypted = (CompositeRecord)encryptedCipher.windowCoder.get(i);
          break;
        }

        // this recipient info is not for the given certificates
        triedRecipients+="\r\nRecipient SerialNumber: " +
          certSerial +
          ";  ";
        triedRecipients+="Recipient Issuer: " +
          info[0];

      }

      // With no full match, the last key-only match found is used despite its issuer mismatch.
      if (keyEncrypted == null && fsi != -1 ) // fall back to the recipient info matched by key
        keyEncrypted = (CompositeRecord) encryptedCipher.windowCoder.get( fsi );

      // empty key_encrypted indicates not found
      if(keyEncrypted == null) {
        //No Recipient Found
        String triedRecipientsList = 
          "This certificate cannot be used to decrypt this message. " +
          "The message can be decrypted with one of the following " + 
          "certificates:"+ 
          triedRecipients;
        // Only the listener receives the list of tried recipients; the exception carries a generic
        // message.
        if (this.listener != null)
          listener.fireError(201,
          triedRecipientsList);
        throw new DecodeException(201, "This certificate cannot be used to decrypt this message. Check the error event for more detailed information.");
      }

      // The key transport must be rsaEncryption.
      if(!keyEncrypted.thirdPart.algorithm.id.equals("1.2.840.113549.1.1.1"))
        throw new DecodeException (194, "Unrecognized secret key encryption algorithm. Please use RSA.");

      // get key info
      byte[] encryptedValue = keyEncrypted.fourthPart.data; 

      // the certificate with which the client chose to decode
      CertificateInfo info = (CertificateInfo)this.recipientCerts.get( fci );

      // need modulus for certificate decryption
      byte[] rsaModulus = info.getRsaModulus();
      byte[] rsaPrivKey = info.getRsaPrivateExponent();
      // The RSA-decrypted value becomes the symmetric content key.
      byte[] decryptedValue = RsaPkcs1Cipher.decrypt(encryptedValue, rsaModulus, rsaPrivKey);

      // create cipher for encrypted data
      BlockCipher3 cipher = null;
      // Each accepted OID maps to one algorithm name here, so cipher is never left null.
      if(cipherOid.equals("1.2.840.113549.3.7")) {
        cipher = CryptoHelper.createSymmetricAlgorithm("3des");
      }
      else if(cipherOid.equals("1.2.840.113549.3.2")) {
        cipher = CryptoHelper.createSymmetricAlgorithm("rc2");
      }
      else if(cipherOid.equals("1.3.14.3.2.7")) {
        cipher = CryptoHelper.createSymmetricAlgorithm("des");
      }
      else if(cipherOid.equals("1.2.840.113549.3.4")) {
        cipher = CryptoHelper.createSymmetricAlgorithm("rc4");
      }
      else  if(cipherOid.startsWith("2.16.840.1.101.3.4.1")) {
        cipher = CryptoHelper.createSymmetricAlgorithm("aes");
      }
      CryptoHelper.setCipherBlockSize(cipher, 2);
      this.cipher = cipher.createDecryptor( decryptedValue, iv );
      // lastBlock holds the tail of the stream, at most one block, that decryptBlock keeps back
      // for finish.
      this.lastBlock = new byte [ this.cipher.getBlockSize() ];

    }

    catch (Exception t ) {
      String s = "Unable to decrypt message: " + DecodeException.messageOf(t);
      throw new CipherSubException(192, s);
    }
  }

  /**
   * Flushes in order: the short-stream header, the buffered input, and then the held-back block.
   * This order keeps the decrypted output in stream order.
   */
  public void finish() {
    byte[] temp = null;

    // A stream shorter than 512 bytes never left headerBuffer. Nulling it before the call makes
    // processInput go straight to detection.
    if (firstBlock && headerBuffer != null && headerBuffer.length() > 0) {
      temp = headerBuffer.toByteArray();
      headerBuffer = null;
      processInput(temp, 0, temp.length);
    }
    if ( this.bufferedLength > 0 ) 
      decryptBlock(inputBuffer,0,this.bufferedLength);

    // If the parser has not reached the end of its structure, the stream is incomplete and the
    // call fails with 447.
    if(!streamParser.finished) { 
      String msg = "No more data.";
      throw new CipherSubException(447, msg);
    }

    // decrypt the held back last block
    try {
      // The held-back tail is decrypted with transformBytes instead of processBlock.
      temp = this.cipher.transformBytes(lastBlock, 0 ,this.pendingLength);
    }
    catch ( Exception t ) {
      throw new CipherSubException(192, "Could not decode message.");
    }
    this.output.writeDecrypted(temp,0 ,temp.length);
  }

  /**
   * Decrypts the held-back tail plus the new bytes, except for a new tail. That tail is always
   * kept so the final block reaches finish.
   */
  private void decryptBlock(byte[] buffer,int offset, int nBytes) {

    this.workBuffer.reset(); 

    this.workBuffer.appendRange(lastBlock,0,this.pendingLength);
    this.workBuffer.appendRange(buffer,offset,offset + nBytes);
    
    // identify length of last
    this.pendingLength = this.workBuffer.length() % this.cipher.getBlockSize();
    this.pendingLength = this.pendingLength > 0 ? this.pendingLength : this.cipher.getBlockSize();
    
    
    int len = this.workBuffer.length() - this.pendingLength;   // adj len to avoid last block
    System.arraycopy( this.workBuffer.toByteArray() , len, lastBlock , 0, this.pendingLength );  

    // allocate space for new stuff
    byte[] temp = new byte[ len ]; 
    
    // decrypt the contents
    try {
      // processBlock reports how many bytes it wrote, and only that many are passed on.
      len = this.cipher.processBlock(this.workBuffer.toByteArray(),0,len,temp,0); 
    }
    catch(Exception t ) {

      throw new CipherSubException(220, "Unknown crypto error: " + DecodeException.messageOf(t));
    }
    
    this.output.writeDecrypted( temp,0 , len );
  }

  
  /**
   * Two nulls are equal. One null or differing lengths are unequal; otherwise the arrays are
   * compared byte by byte.
   */
  public static boolean equalBytes( byte[] a, byte[] b ) {
    boolean match = false;
    
    if( a == null && b == null ) return true;
      
    if(a != null && b != null && a.length == b.length ) {
      match = true;
      
      for(int i = 0; i < a.length; i++ ) 
        if( a[i] != b[i] ) return false;
    }  
    return(match); 
  } 
  


     
  /**
   * Candidate certificates in the order given; the constructor's certificate is entry 0.
   */
  private Vector recipientCerts = new Vector();
  //The recipient certificates
  private ChunkWriter output = null;
  //Receives the decrypted data
  private String cipherOid;
  //Algorithm used
  private ContentInfo2 streamParser = null;
  //Parses the incoming data
  private BlockCipher6 cipher = null;
  private PartListener listener;
  protected Hashtable oidNames = new Hashtable();    //Hashtable used to store OID names
  private int pendingLength = 0;    //The length of the pending data waiting for the rest to be decrypted.
  /**
   * Sized to one cipher block by initCipher.
   */
  private byte[] lastBlock = null;
  /**
   * Input bytes that the parser has not consumed yet.
   */
  private byte[] pendingBytes = new byte[0]; 
  private String recipientEmail; 
  private int bufferedLength = 0 ;  // the number of bytes in input buffer
  private byte[] inputBuffer = new byte[65536]; // the unprocessed input
  /**
   * True until the first block has passed base64 detection.
   */
  private boolean firstBlock = true;
  /**
   * Holds the first input bytes until 512 are available; null afterwards.
   */
  private ByteBuilder headerBuffer = new ByteBuilder(); 
  private Base64Decoder decompressor = null;
  private String recipientSubject="";
  /**
   * Reused by each decryptBlock call after a reset.
   */
  private ByteBuilder workBuffer = new ByteBuilder();    
}
