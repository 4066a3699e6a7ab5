/*
 * Reads an enveloped message from a stream, which may be binary or Base64 text, only until its
 * recipient set is parsed. It then reports each recipient's issuer name and serial number to a
 * PartListener. decrypt feeds blocks to consumeBlock, which keeps the bytes the parser has not yet
 * consumed in partial. When the recipient set is complete, notifyRecipients walks the parsed
 * records. parser and partial keep their state between blocks, and decrypt does not reset them.
 */
package ZaldeBex;

import java.math.BigInteger;
import java.util.Vector;

class MessageSender
{
    /**
     * Receives one fireRecipientInfo call per recipient.
     */
    private PartListener recipientSource = null;
    private ContentInfo2 parser = null;
    /**
     * Bytes the parser has not consumed yet. They are put in front of the next block.
     */
    private byte[] partial = new byte[0];

    /**
     * Maps distinguished-name attribute OIDs to short labels. Any OID not listed here is printed
     * in dotted form.
     */
    protected java.util.Hashtable oidNames = new java.util.Hashtable();

    MessageSender(PartListener rs)
    {
        this.recipientSource = rs;
        this.parser = new ContentInfo2();

        SystemHelper.mapPut(oidNames,"1.2.840.113549.1.9.1","E");
        SystemHelper.mapPut(oidNames,"2.5.4.3","CN");
        SystemHelper.mapPut(oidNames,"2.5.4.6","C");
        SystemHelper.mapPut(oidNames,"2.5.4.7","L");
        SystemHelper.mapPut(oidNames,"2.5.4.8","S");
        SystemHelper.mapPut(oidNames,"2.5.4.9","STREET");
        SystemHelper.mapPut(oidNames,"2.5.4.10","O");
        SystemHelper.mapPut(oidNames,"2.5.4.11","OU");
        SystemHelper.mapPut(oidNames,"2.5.4.12","T");
        SystemHelper.mapPut(oidNames,"2.5.4.17","PostalCode");
    }

    /**
     * Returns without reporting anything if the stream ends before the recipient set is complete.
     * An IOException is wrapped in a ComponentException.
     */
    public void decrypt(String fileName, java.io.InputStream enc)
    {
        // Reads go into a buffer of 2*2048 = 4096 bytes; after Base64 decoding, the decoded array
        // is passed on in place of data and sz is replaced by its length.
        int sz = 0;
        byte[] data = new byte[2*2048];
        boolean firstBlock = true;

        try
        {
            Base64Decoder decoder = null;

            while(true)
            {
                sz = enc.read(data);

                // the stream ended before the recipient infos were complete
                if(sz <= 0)
                    return;

                if(firstBlock)
                {
                    // Only the first block is checked, so the whole stream is treated either as
                    // Base64 text or as binary.
                    if(SmimeProcessor.isTextual(data, 0, sz))
                        decoder = new Base64Decoder();

                    firstBlock = false;
                }

                byte[] block = data;

                if(decoder != null)
                {
                    // The same decoder object is used for every later block.
                    block = decoder.decode(data, 0, sz);

                    sz = block.length;
                }

                consumeBlock(block, 0, sz);

                // Stops reading as soon as the recipient set is done; the rest of the stream is
                // left unread.
                if(parser.contentBody.content instanceof DeflateStreamWriter && ((DeflateStreamWriter)parser.contentBody.content).windowCoder.done)
                {
                    break;
                }
            }

            notifyRecipients();
        }
        catch(java.io.IOException ex)
        {
            throw new ComponentException(ex);
        }
    }

    private void notifyRecipients()
    {
        try
        {
            DeflateStreamWriter data = (DeflateStreamWriter)parser.contentBody.content;

            // The content type must match before any recipient is reported. Both this failure and
            // the empty-set failure below are rewrapped by the catch block.
            if(!data.blockCoder.contentType.oid.equals("1.2.840.113549.1.7.1")) // pkcs-7-data
                throw new ComponentException(193,"Unrecognized encrypted content type.");

            if(data.windowCoder.size() == 0)
                throw new ComponentException(192,"No RecipientInfos specified!");
            else
            {
                for(int i = 0; i < data.windowCoder.size(); i++)
                {
                    // The serial number is read as an unsigned big-endian number and printed in
                    // lowercase hex without leading zeros, so bytes {0x00, 0xFF} give "ff".
                    byte[] serial = ((CompositeRecord)data.windowCoder.get(i)).secondPart.secondItem.data;
                    String serialStr = new BigInteger(1, serial).toString(16);

                    // The issuer name, as a list of RDN sets, each holding one or more attribute
                    // stages.
                    Vector edata1 = ((CompositeRecord)data.windowCoder.get(i)).secondPart.firstItem.value.items;

                    // this toString will really be a dn
                    String toString = "";
                    
                    for(int x = 0; x < edata1.size(); x++)
                    {
                        Vector edata2 = ((RdnSet)edata1.get(x)).items;

                        for(int y = 0; y < edata2.size(); y++)
                        {
                            DecryptionStage stageType = ((DecryptionStage)edata2.get(y));
                            String key = stageType.cipherStage.oid;
                            // ASN.1 tag 30 is BMPString, which is decoded as UTF-16BE. Any other
                            // string type is decoded with the default charset.
                            String value = (stageType.paddingStage.expectedTag == 30) ? StringCodec.newStringWithCharset(stageType.paddingStage.data, "UTF-16BE") : StringCodec.newStringDefault(stageType.paddingStage.data);

                            key = SystemHelper.mapGet(this.oidNames,key) != null ? (String)SystemHelper.mapGet(this.oidNames,key) : key;

                            // Each attribute is put in front of the ones before it, joined by
                            // ", " as EnvelopedDataDecryptor joins them, so the attributes come
                            // out in reverse order, e.g. "CN=x, C=y" when C came first.
                            toString = key + "=" + value + ((toString.length() > 0) ? ", " + toString : "");
                        }
                    }

                    // Reports the joined name, the hex serial and the content encryption algorithm
                    // OID.
                    this.recipientSource.fireRecipientInfo(toString, serialStr, data.blockCoder.algorithm.contentType.oid);
                }
            }
        }
        catch(Exception ex)
        {
            // Any failure here, including the ComponentExceptions thrown above, becomes a
            // CipherSubException with code 192.
            String msg = "Unable to decrypt message: " + ComponentException.messageOf(ex);
            throw new CipherSubException(192,msg);
        }
    }

    /**
     * Joins partial with the new bytes, lets the parser consume what it can from the start, and
     * keeps the rest. For example, 3 leftover bytes plus a 10-byte block make 13 bytes; if the
     * parser consumes 8, the last 5 become the new partial.
     */
    private int consumeBlock(byte[] b, int oi, int sz)
    {
        byte[] data = new byte[partial.length + sz];

        System.arraycopy(partial, 0, data, 0, partial.length);
        System.arraycopy(b, oi, data, partial.length, sz);

        int headerCount = parser.countConsumed(data, 0);

        partial = new byte[data.length - headerCount];

        System.arraycopy(data, headerCount, partial, 0, data.length - headerCount);

        return headerCount;
    }
}
