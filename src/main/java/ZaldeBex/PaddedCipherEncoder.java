/*
 * Handles an ASN.1 SEQUENCE (tag 0x30) that holds an object identifier followed by an optional
 * element whose tag is not checked. encodeTo writes the header and, if enabled, the trailer into a
 * nested stream tagged as a sequence. decodeContent decodes step by step across calls. After the
 * header is complete, checkPadding decides once whether a trailer follows.
 */
package ZaldeBex;

class PaddedCipherEncoder extends AsnDecoder
{
    ObjectIdentifier header = new ObjectIdentifier();

    public AsnDecoder trailer = new AsnDecoder();
    private boolean headerWritten = false;

    public PaddedCipherEncoder()
    {
        super();

        this.expectedTag = 0x30; // sequence

        this.trailer.setVerifyTags(false);

        this.trailer.setEnabled(true);
    }

    @Override
    public void encodeTo(DerStream dst) throws ComponentException
    {
        DerStream out = new DerStream();

        header.encodeTo(out);

        if(this.trailer.getEnabled())
            this.trailer.encodeTo(out);

        out.setTag(this.expectedTag);

        dst.write(out.finish());
    }

    @Override
    protected int decodeContent(byte[] buffer, int oi)
    {
        int totalConsumed = header.decode(buffer,oi);

        // Waits for more input while the header is incomplete. For indefinite length, it also
        // waits until at least two bytes after the header are available, so checkPadding can look
        // for the 00 00 end marker.
        if(!header.done || (indefinite && totalConsumed + 1 >= buffer.length))
            return totalConsumed;

        // headerWritten makes the trailer check run only once across repeated decode calls.
        if(!headerWritten)
            checkPadding(header.headerLength + header.length, buffer, totalConsumed);

        if(this.trailer.getEnabled())
        {
            totalConsumed = this.trailer.decode(buffer, totalConsumed);

            if(!this.trailer.done)
                return totalConsumed;

            this.trailer.adoptTag();
        }

        return skipEndOfContents(buffer, totalConsumed);
    }

    protected void checkPadding(int headerAndContentLength, byte[] buffer, int oi)
    {
        if(indefinite)
        {
            if(readByte(buffer,oi) == 0 && readByte(buffer,oi + 1) == 0)
            {
                trailer.setEnabled(false);
            }
        }
        else if (headerAndContentLength >= this.length)
        {
            trailer.setEnabled(false);
        }

        headerWritten = true;
    }
}
