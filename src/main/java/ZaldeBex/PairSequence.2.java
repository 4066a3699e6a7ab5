package ZaldeBex;

class PairSequence extends Asn1Element
{
    DsaPublicKeyEncoder firstField = new DsaPublicKeyEncoder();
    DsaPublicKeyEncoder secondField = new DsaPublicKeyEncoder();

    public PairSequence()
    {
        expectedTag = 48;
    }

    @Override
    public void encodeTo(DerWriter ou) throws DecodeException
    {
        DerWriter ob = new DerWriter();
        firstField.encodeTo(ob);
        secondField.encodeTo(ob);
        ob.setTag(expectedTag);
        ou.write(ob.finish());
    }

    @Override
    protected int decodeContent(byte[] data, int pos)
    {
        pos = firstField.decode(data, pos);
        if (firstField.decoded)
        {
            pos = secondField.decode(data, pos);
            if (secondField.decoded)
            {
                pos = finishDecode(data, pos);
            }
        }
        return pos;
    }
}
