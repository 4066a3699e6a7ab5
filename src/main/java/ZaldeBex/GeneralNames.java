package ZaldeBex;

/**
 * GeneralNames: SEQUENCE OF GeneralName, as in the subject alternative name extension.
 */
class GeneralNames extends SegmentGroup
{
  public GeneralNames()
  {
    expectedTag = 48;
  }

  /** An extension value as the stores keep it is still wrapped in its OCTET STRING (KeyUsageValue reads it so too). */
  @Override
  public void decode(byte[] encoded) throws ComponentException
  {
    super.decode(encoded.length > 0 && encoded[0] == 4 ? new DerStream(encoded).readBytes() : encoded);
  }

  @Override
  protected AsnDecoder createChild()
  {
    return new SubjectAltName();
  }
}
