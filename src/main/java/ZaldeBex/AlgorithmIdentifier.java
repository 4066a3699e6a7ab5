package ZaldeBex;

/**
 * AlgorithmIdentifier: SEQUENCE of an algorithm OID and optional parameters. The OID element is
 * the header of PaddedCipherEncoder, also reachable as algorithm, oid and contentType; the
 * parameters are the trailer, also reachable as params and parameters.
 */
class AlgorithmIdentifier extends PaddedCipherEncoder
{
  /** The OID element under the name PKCS#12 readers use. */
  ObjectIdentifier value = header;
  ObjectIdentifier algorithm = header;
  /** The same OID element under other names. */
  ObjectIdentifier oid = header;
  ObjectIdentifier contentType = header;
  /** The parameters: the trailer under the names callers set. */
  AsnDecoder params = trailer;
  AsnDecoder parameters = trailer;

  /** A caller may hand in another OID element or other parameters under any name: that one wins. */
  private void syncFields()
  {
    if (algorithm != header)
      header = algorithm;
    else if (oid != header)
      header = oid;
    else if (contentType != header)
      header = contentType;
    else if (value != header)
      header = value;
    value = algorithm = oid = contentType = header;
    if (params != trailer)
      trailer = params;
    else if (parameters != trailer)
      trailer = parameters;
    params = parameters = trailer;
  }

  @Override
  public void encodeTo(DerStream dst) throws ComponentException
  {
    syncFields();
    super.encodeTo(dst);
  }

  @Override
  public int decode(byte[] input, int pos) throws ComponentException
  {
    syncFields();
    return super.decode(input, pos);
  }
}
