/*
 * Holds the parts of an XML Encryption EncryptedData or EncryptedKey element, where isKey picks
 * which one. load parses XML text with a DOM-building XmlParser and fills the attributes, the
 * EncryptionMethod algorithm, the KeyInfo, the CipherValue and, for keys only, the ReferenceList
 * targets. Output is split into writeHeader and writeFooter, so a caller can write cipher text
 * between the open CipherValue tags. writeTo does the same using the stored cipherValue. clone
 * builds a separate element by copying every value as a string.
 */
package ZaldeBex;

class EncryptedDataElement extends XmlTransformNames implements Cloneable
{
    public ByteBuffer id = new ByteBuffer();
    public ByteBuffer algorithm = new ByteBuffer();
    public ByteBuffer type = new ByteBuffer();
    public KeyInfoXml keyInfo = new KeyInfoXml();
    public ByteBuffer cipherValue = new ByteBuffer();
    public ByteBuffer mimeType = new ByteBuffer();
    /**
     * Holds the DataReference targets of an EncryptedKey with the leading '#' removed; writeFooter
     * puts the '#' back.
     */
    public ErrorHandler refList = new ErrorHandler();
    public ByteBuffer extra = new ByteBuffer();
    /**
     * Chooses the root element name used both when parsing and when writing, and whether MimeType
     * or ReferenceList apply.
     */
    public boolean isKey;

    public EncryptedDataElement()
    {
        super();

        this.reset();
    }

    /**
     * mimeType is cleared here along with the other values.
     */
    @Override
    public void reset()
    {
        this.id.clear();
        this.mimeType.clear();
        this.algorithm.clear();
        this.type.clear();
        this.cipherValue.clear();
        this.extra.clear();
        // keyInfo is reset through its own reset rather than replaced, so the same KeyInfoXml
        // instance is reused.
        this.keyInfo.reset();
        this.refList.clear();
        this.isKey = false;
    }

    public void load(String someText, boolean isKey)
    {
        // Set before parsing because the root XPath below depends on it.
        this.isKey = isKey;

        ByteBuffer xPath = new ByteBuffer();

        if(this.isKey)
        {
            xPath.set("/EncryptedKey{0}");
        }
        else
        {
            xPath.set("/EncryptedData{0}");
        }

        XmlParser temp = new XmlParser(null,new Object());

        temp.setBuildDom(true);

        temp.parse(someText);

        // The "{0}" in xPath takes a suffix: "" addresses the root element itself, and
        // "/EncryptionMethod" turns "/EncryptedKey{0}" into "/EncryptedKey/EncryptionMethod".
        this.appendOptionalValue(temp,formatOne(xPath.asString(), ""),"Id",this.id);

        this.appendOptionalValue(temp,formatOne(xPath.asString(), ""),"Type",this.type);

        // MimeType is read only for EncryptedData, matching writeHeader, which writes it only in
        // that case.
        if(!this.isKey)
            this.appendOptionalValue(temp,formatOne(xPath.asString(), ""),"MimeType",this.mimeType);

        this.appendOptionalValue(temp,formatOne(xPath.asString(), "/EncryptionMethod"),"Algorithm",this.algorithm);

        // KeyInfo is parsed from the same text, under the same root path.
        this.keyInfo.parseKeyInfo(null, temp, someText, formatOne(xPath.asString(),""), null, false);

        this.appendOptionalHeader(temp,formatOne(xPath.asString(), "/CipherData/CipherValue"),this.cipherValue);

        if(isKey)
        {
            if(temp.hasXPath("/EncryptedKey/ReferenceList/DataReference"))
            {
                // Selecting the ReferenceList makes getSelectedLength return its child count for
                // the loop.
                temp.validateXPath("/EncryptedKey/ReferenceList");

                int count = temp.getSelectedLength();
                
                for(int i = 0; i < count; i++)
                {
                    ByteBuffer temp2 = new ByteBuffer();

                	// Children are addressed by 1-based index, so i = 0 reads
                	// "/EncryptedKey/ReferenceList/[1]".
                	appendOptionalValue(temp, formatInt("/EncryptedKey/ReferenceList/[{0}]",i+1), "URI", temp2);

                    // An entry with no URI attribute is skipped rather than stored as an empty id.
                    if(temp2.size() <= 0)
                        continue;

                    // A same-document reference such as "#data1" is stored as "data1".
                    if(temp2.charAt(0) == '#')
                        temp2.dropChars(1);

                    this.refList.addElement(temp2.asString());
                }
            }
        }
    }

    public void writeHeader(ByteBuffer dst)
    {
        ByteBuffer elName = new ByteBuffer();

        if(this.isKey)
        {
            elName.set("EncryptedKey");
        }
        else
        {
            elName.set("EncryptedData");
        }

        ByteBuffer elId = new ByteBuffer();

        if(this.id.size() > 0)
        {
            // The trailing space separates Id from the xmlns attribute that always follows. When
            // there is no Id, the space after the element name does that job.
            elId.set(formatOne("Id=\"{0}\" ", this.id.asString()));
        }

        ByteBuffer eType = new ByteBuffer();

        if(this.type.size() > 0)
        {
            eType.set(formatOne("Type=\"{0}\"", this.type.asString()));
        }

        dst.append(formatTwo("<{0} {1}",elName.asString(), elId.asString()));

        // The namespace is always written, and Type, when present, comes after it.
        if(eType.size() == 0)
            dst.append(formatOne("xmlns='{0}'", "http://www.w3.org/2001/04/xmlenc#"));
        else
            dst.append(formatTwo("xmlns='{0}' {1}","http://www.w3.org/2001/04/xmlenc#", eType.asString()));
        
        if(!this.isKey)
        {
            if(this.mimeType.size() > 0)
            {
                dst.append(formatOne(" MimeType=\"{0}\"", this.mimeType.asString()));
            }
        }

        // Closes the start tag. Child elements come next in the order EncryptionMethod, KeyInfo,
        // CipherData.
        dst.append(" >");

        if(this.algorithm.size() > 0)
        {
            dst.append(formatOne("<EncryptionMethod Algorithm='{0}'/>", this.algorithm.asString()));
        }

        ByteBuffer kiString = new ByteBuffer();

        this.keyInfo.appendKeyInfoXml(kiString, true);

        dst.append(kiString.asString());

        // CipherValue is left open. writeFooter must be called after the cipher text to close it
        // and the root element.
        dst.append("<CipherData><CipherValue>");
    }

    // Write out the footer
    public void writeFooter(ByteBuffer dst)
    {
        ByteBuffer elName = new ByteBuffer();

        if(this.isKey)
        {
            elName.set("EncryptedKey");
        }
        else
        {
            elName.set("EncryptedData");
        }

        // Closes the elements that writeHeader left open, in reverse order.
        dst.append("</CipherValue></CipherData>");

        if(this.isKey)
        {
            // A ReferenceList is written only for a key that has at least one reference.
            if(this.refList.size() > 0)
            {
                dst.append("<ReferenceList>");
                for(int i = 0; i < this.refList.size(); i++)
                {
                    dst.append(formatOne("<DataReference URI=\"#{0}\" />", this.refList.getElement(i)));
                }
                dst.append("</ReferenceList>");
            }
        }

        dst.append(formatOne("</{0}>", elName.asString()));
    }

    /**
     * Writes the whole element, with the stored cipherValue as the CipherValue text.
     */
    public void writeTo(ByteBuffer t)
    {
        this.writeHeader(t);
        t.append(this.cipherValue.asString());
        this.writeFooter(t);
    }

    /**
     * Builds a new element and copies values as strings.
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // The constructor resets the new element, so every value not copied below starts empty.
        EncryptedDataElement newEl = new EncryptedDataElement();

        newEl.id.set(this.id.asString());

        newEl.algorithm.set(this.algorithm.asString());

        newEl.type.set(this.type.asString());

        newEl.mimeType.set(this.mimeType.asString());

        newEl.cipherValue.set(this.cipherValue.asString());

        for(int i = 0; i < this.refList.size(); i++)
        {
            newEl.refList.addElement(this.refList.getElement(i));
        }

        newEl.extra.set(this.extra.asString());

        newEl.isKey = this.isKey;
        // keyInfo is copied field by field, including its valid flag, so the copy has its own
        // KeyInfoXml.
        newEl.keyInfo.keyId.set(this.keyInfo.keyId.asString());
        newEl.keyInfo.keyName.set(this.keyInfo.keyName.asString());
        newEl.keyInfo.keyValue.set(this.keyInfo.keyValue.asString());
        newEl.keyInfo.x509Data.set(this.keyInfo.x509Data.asString());
        newEl.keyInfo.retrievalType.set(this.keyInfo.retrievalType.asString());
        newEl.keyInfo.retrievalUri.set(this.keyInfo.retrievalUri.asString());
        newEl.keyInfo.transforms.set(this.keyInfo.transforms.asString());
        newEl.keyInfo.cachedXml.set(this.keyInfo.cachedXml.asString());
        newEl.keyInfo.extraXml.set(this.keyInfo.extraXml.asString());
        newEl.keyInfo.valid = this.keyInfo.valid;

        return newEl;
    }
}
