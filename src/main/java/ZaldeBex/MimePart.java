/*
 * Models one MIME body part: its Content-Type, Content-Disposition, Content-ID and
 * Content-Transfer-Encoding values with their parameters, plus raw and extra headers and either
 * content bytes or an associated file. Incoming headers pass through setHeaders, which stores each
 * one and, when parsing, splits values into the typed fields through setContentType,
 * setDisposition and the parse methods. When getHeaders finds the list empty, buildHeaders
 * rebuilds the outgoing headers from those fields. A part may be created unloaded with a
 * MimeMultipart source; its content is then fetched once by loadFromSource. Until that happens,
 * the source also controls filename sanitizing, boundary quoting and the default charset.
 */
package ZaldeBex;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * MIME部件
 */
public class MimePart extends KeyEntry
{
    /**
     * 支持的传输编码方式
     */
    private static final String TRANSFER_ENCODINGS[] = {
        "7bit", "quoted-printable", "base64", "8bit", "binary"
    };

    /**
     * 文件名中的非法字符
     */
    private static final char ILLEGAL_FILENAME_CHARS[] = {
        92, 47, 34, 58, 63, 42, 60, 62, 
        124
    };

    /**
     * 根据扩展名映射MIME类型和传输编码
     * key: extension
     * value: new String[] {contentType, encoding}
     */
    private static final Hashtable MIME_TYPES = new Hashtable();

    /**
     * MIME部件的头
     */
    protected Vector headers;

    /**
     * 创建头部时追加的其他头字段。
     */
    protected Vector extraHeaders;

    /**
     * 内容类型
     */
    protected String contentType;

    /**
     * Content-Type: 中其它属性。
     */
    protected String contentParams;

    /**
     * Content-ID；
     */
    protected String contentId;

    /**
     * Content-Disposition
     */
    protected String disposition;

    /**
     * Content-Disposition: 其它参数
     */
    protected String dispositionParams;

    /**
     * Content-Transfer-Encoding
     */
    protected String transferEncoding;

    /**
     * 消息部件中附着的文件名。
     */
    protected String fileName;

    /**
     * 内容名称。
     */
    protected String name;

    /**
     * 关联文件的全路径名。
     */
    protected String filePath;

    /**
     * 边界标识符。
     */
    protected String boundary;

    /**
     * 内容编码所使用的字符集。
     */
    protected String charset;

    /**
     * When set, getSize reports this stream's available() count ahead of the file and the byte
     * array.
     */
    protected InputStream inputStream;

    protected OutputStream outputStream;

    /**
     * 内容
     */
    public byte content[];

    /*
     * 内容编码类型的索引(7bit, quoted-printable, base64, 8bit or binary).
     */
    public int encodingIndex;

    /**
     * 当前部件是否已装载。
     */
    protected boolean loaded;

    /**
     * 如果该部件未载入内容，所引用的邮件部件。
     */
    private MimeMultipart dataSource;

    /**
     * 内容开始偏移（从源stream）。
     */
    public long readOffset;

    /**
     * 内容的长度。
     */
    public long size;

    private boolean keepSource;

    /**
     * Every string field starts empty rather than null, so the length checks in the build methods
     * never meet null. readOffset and size start at -1, and encodingIndex at -1, meaning no known
     * encoding. A non-null source supplies the default charset and the keepSource flag.
     */
    public MimePart(boolean loaded, MimeMultipart datasrc)
    {
        headers = new Vector();
        extraHeaders = new Vector();
        contentType = "";
        contentParams = "";
        contentId = "";
        disposition = "";
        dispositionParams = "";
        transferEncoding = "";
        fileName = "";
        name = "";
        filePath = "";
        boundary = "";
        charset = "";
        inputStream = null;
        outputStream = null;
        content = EMPTY_BYTES;
        encodingIndex = -1;
        this.loaded = true;
        dataSource = null;
        readOffset = -1L;
        size = -1L;
        keepSource = false;
        this.loaded = loaded;
        dataSource = datasrc;
        if (datasrc != null)
        {
            setKeepSource(datasrc.isAutoJapaneseCharset());
            charset = datasrc.getDefaultCharset();
        }
    }

    public MimePart()
    {
        this(true, null);
    }

    public void setKeepSource(boolean keepSource)
    {
        this.keepSource = keepSource;
    }

    /**
     * 获取包围部件的边界标识符。
     */
    public String getBoundary()
    {
        return this.boundary;
    }

    /**
     * 设置MIME部分的边界字符串。
     * 
     * @param boundary 该部分边界字符串。
     */
    public void setBoundary(String boundary)
    {
        // Null becomes the empty string, keeping the non-null rule the build methods rely on.
        this.boundary = boundary != null ? boundary : "";
    }

    /**
     * 设置部件内容的处理方式（对应Content-Disposition字段）。
     * 
     * @param disposition 内容的处理方式（如：attachment等）。
     */
    public void setDisposition(String disposition)
    {
        // The value is split only on a ';' after position 0; a value that starts with ';' or has
        // none is stored whole. For example, 'attachment; filename="a.txt"' gives disposition
        // 'attachment' and passes ' filename="a.txt"' to parseDisposition. A null argument throws
        // NullPointerException.
        int paramStartPos = disposition.indexOf(";");
        if (paramStartPos > 0)
        {
            this.disposition = disposition.substring(0, paramStartPos);
            paramStartPos++;
            parseDisposition(disposition.substring(paramStartPos));
        }
        else
        {
            this.disposition = disposition;
        }
    }

    /**
     * 获取部件内容的处理方式（即Content-Disposition字段的值）。
     */
    public String getDisposition()
    {
        return disposition;
    }

    public void parseDisposition(String s)
    {
        // Only the extra parameters are reset; fileName and name keep their earlier values unless
        // this value supplies them. filename and name are unfolded and pulled out, and every other
        // parameter is joined into dispositionParams with '; '.
        dispositionParams = "";
        Vector parameters = MimeParameter.parseParameters(s);
        for (int i = 0; i < parameters.size(); i++)
        {
            MimeParameter param = (MimeParameter) parameters.elementAt(i);
            if (param.hasName("filename"))
            {
                fileName = MimeHeaders.unfold(param.getValue());
                fileName = sanitizeIfNeeded(fileName);
            }
            else if (param.hasName("name"))
            {
                name = MimeHeaders.unfold(param.getValue());
            }
            else
            {
                if (dispositionParams.length() > 0)
                    dispositionParams += "; ";
                dispositionParams += param.toString();
            }
        }

    }

	private String sanitizeIfNeeded(String fileName) {
		// Without a data source the name is kept as given; sanitizing applies only when the source
		// asks for it.
		if (dataSource == null) {
			return fileName;
		}
		return dataSource.isSanitizeFilename() ? sanitizeFileName(fileName) : fileName;
	}
	
	/**
	 * Replaces every control character (0 to 0x1F) and every character listed in
	 * ILLEGAL_FILENAME_CHARS with '_', one for one, so the length never changes; for example,
	 * 'a<TAB>b' becomes 'a_b'. A null name throws NullPointerException from the StringBuffer
	 * constructor.
	 */
	public static String sanitizeFileName(String fileName) {
		StringBuffer cleanedFileName = new StringBuffer(fileName);
		for (int i = 0; i < cleanedFileName.length(); i++) {
			char ch = cleanedFileName.charAt(i);
			boolean replace = ((ch >= 0 && ch <= 0x1F));
			if (!replace) {
				for (int j = 0; j < ILLEGAL_FILENAME_CHARS.length; j++) {
					if (ILLEGAL_FILENAME_CHARS[j] == ch) {
						replace = true;
						break;
					}
				}
			}
			if (replace) {
				cleanedFileName.setCharAt(i, '_');
			}
		}
		return cleanedFileName.toString();
	}
    
    /**
     * 获取Content-Type字段的参数。
     */
    public String getContentTypeHeader()
    {
        return buildContentTypeParams();
    }

    /**
     * 获取Content-Disposition字段的参数。
     */
    public String getDispositionHeader()
    {
        return buildDispositionParams();
    }

    /**
     * 设置部件的内容Content-ID。
     *
     * @param id 部件内容的Content-ID。
     */
    public void setContentId(String id)
    {
        contentId = id;
    }

    /**
     * 获取部件的内容Content-ID。
     */
    public String getContentId()
    {
        return contentId;
    }

    /**
     * 设置部件的内容MIME类型（对应Content-Type字段）。
     *
     * @param type 内容MIME类型（如：text/html, image/gif等）
     */
    public void setContentType(String type)
    {
        // Splits the same way as setDisposition: 'text/plain; charset=utf-8' stores 'text/plain'
        // and hands ' charset=utf-8' to parseContentType. Without a ';' after position 0, the
        // whole value becomes the type, and the stored parameters, name, boundary and charset keep
        // their previous values.
        int paramStartPos = type.indexOf(";");
        if (paramStartPos > 0)
        {
            contentType = type.substring(0, paramStartPos);
            paramStartPos++;
            parseContentType(type.substring(paramStartPos));
        }
        else
        {
            contentType = type;
        }
    }

    /**
     * 获取部件的内容MIME类型（对应的Content-Type字段的值）。
     */
    public String getContentType()
    {
        return contentType;
    }

    public void parseContentType(String s)
    {
        // Resets contentParams and charset but not name or boundary. name and boundary are stored
        // separately and left out of contentParams, because buildContentTypeParams writes them
        // itself; charset is both kept in contentParams and copied into the charset field.
        contentParams = "";
        charset = "";
        Vector parameters = MimeParameter.parseParameters(s);
        for (int i = 0; i < parameters.size(); i++)
        {
            MimeParameter param = (MimeParameter)parameters.elementAt(i);
            if (param.hasName("name"))
                name = MimeHeaders.unfold(param.getValue());
            else if (param.hasName("boundary"))
                boundary = param.getValue();
            else
            {
                if (contentParams.length() > 0)
                    contentParams += "; ";
                contentParams += param.toString();
                if (param.hasName("charset"))
                    charset = param.getValue();
            }
        }

    }

    public void setEncodingIndex(int encodingIndex)
    {
        this.encodingIndex = encodingIndex;
        // An index outside 0 to 4 clears transferEncoding to the empty string, while encodingIndex
        // keeps the value given.
        this.transferEncoding = (encodingIndex >= 0 && encodingIndex < TRANSFER_ENCODINGS.length) ? TRANSFER_ENCODINGS[encodingIndex] : "";
    }

    public int getEncodingIndex()
    {
        return encodingIndex;
    }

    /**
     * 设置部件内容的传输编码（对应Content-Transfer-Encoding字段）。
     *
     * @param encoding 内容传输编码。
     */
    public void setTransferEncoding(String encoding)
    {
        // The text is stored as given. The index is found case-insensitively, so 'BASE64' gives 2;
        // an unknown name leaves the index at -1 with the text still kept.
        transferEncoding = encoding;
        encodingIndex = -1;
        for (int i = 0; i < TRANSFER_ENCODINGS.length; i++)
        {
        	if (StringCodec.equalsIgnoreCaseStr(TRANSFER_ENCODINGS[i], encoding)){
        		encodingIndex = i;
        		break;
        	}
            
        }
    }

    /**
     * 获取部件内容的传输编码（即Content-Transfer-Encoding字段的值）。
     */
    public String getTransferEncoding()
    {
        return transferEncoding;
    }

    /**
     * 设置附件文件名和文件类型。
     *
     * @param file 附件的文件名。
     */
    private void setFileNameAndType(String file)
    {
        // The text after the last occurrence of the searched character is lowercased and looked up
        // in MIME_TYPES. For an extension of 'txt', the table gives text/plain with
        // quoted-printable; an unlisted extension gives application/octet-stream and leaves the
        // transfer encoding alone. No lookup happens when a content type is already set or the
        // character is absent, and any exception from the lookup is swallowed.
        fileName = file;

        // 设置文件类型，根据扩展名
        int dotpos = file.lastIndexOf(46);
        if (contentType.length() == 0 && dotpos > -1)
        {
    		dotpos++;
            try
            {
                String ext = file.substring(dotpos).toLowerCase();
                String info[] = (String[])SystemHelper.mapGet(MIME_TYPES, ext);
                if (info != null)
                {
                    setContentType(info[0]);
                    setTransferEncoding(info[1]);
                } else
                {
                	setContentType("application/octet-stream");
                }
            } catch (Exception ex) { }
        }
        // dispositionParams is always cleared, even when no type was looked up.
        dispositionParams = "";
    }

    /**
     * 设置部件的Content-Disposition：的name值。
     *
     * @param name 消息部件的名字。
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * 设置部件中的原始头字段。
     *
     * @param headers 原始消息部件的头
     */
    public void setHeaders(Vector headers)
    {
        setHeaders(headers, true);
    }

    /**
     * 设置部件中的原始头字段。
     *
     * @param rawHeads 原始消息部件的头
     * @param parse 是否解析原始消息的头字段
     */
    public void setHeaders(Vector rawHeads, boolean parse)
    {
    	setHeaders(rawHeads, parse, false);
    }
    
    /**
     * 设置部件中的原始头字段。
     *
     * @param rawHeads 原始消息部件的头
     * @param parse 是否解析原始消息的头字段
     */
    public void setHeaders(Vector rawHeads, boolean parse, boolean ignoreMimeVersion)
    {
        Attribute head;
        // Both lists are emptied first, so the call replaces the headers rather than merging them.
        // Every header, including the four Content-* ones, goes into headers whether or not parse
        // is set; parse only decides whether their values also fill the typed fields.
        extraHeaders.clear();
        headers.clear();
        for (int i = 0; i < rawHeads.size(); i++)
        {
            head = (Attribute)rawHeads.elementAt(i);
            if (head.nameEquals("Content-Type"))
            {
                if (parse)
                    setContentType(head.getValue());
            } else
            if (head.nameEquals("Content-ID"))
            {
                if (parse)
                    setContentId(head.getValue());
            } else
            if (head.nameEquals("Content-Disposition"))
            {
                if (parse)
                    setDisposition(head.getValue());
            } else
            if (head.nameEquals("Content-Transfer-Encoding"))
            {
                if (parse)
                    setTransferEncoding(head.getValue());
            } else
            if (head.nameEquals("MIME-Version") && ignoreMimeVersion) {
            }
            headers.add(head);
        }

    }

    /**
     * 获取部件所有的头。
     */
    public Vector getHeaders()
    {
        // Headers are built from the typed fields only while the list is empty. After setHeaders
        // or an earlier build, later field changes do not show up here until the list is emptied
        // again.
        if (headers.size() == 0)
            buildHeaders();
        return headers;
    }

    /**
     * 提供一种简单的方法来设置MIME部件的头部
     * MimePart.setHeadersFromString(s) 等价于
     * { Vector headers = new Vector(); MimeHeaders.parse(headers, s); MimePart.setHeaders(headers); }
     *
     * @param headers 头部信息。
     */
    public void setHeadersFromString(String headers)
    {
        Vector heads = new Vector();
        MimeHeaders.parse(heads, headers);
        setHeaders(heads);
    }

    /**
     * 返回部件消息头的字符串表示。
     */
    public String getHeadersString()
    {
        return MimeHeaders.format(getHeaders());
    }

    /**
     * 设置部件关联的文件的全路径名。
     */
    public void setFilePath(String filePath)
    {
        setFile(filePath, false);
    }

    /**
     * 获取部件关联的文件的全路径名。
     */
    public String getFilePath()
    {
        // Triggers the one-time, forced load from the source before returning the path.
        loadFromSource(true);
        return filePath;
    }

    private void loadFromSource(boolean force)
    {
        // Runs at most once, because afterwards loaded is true and dataSource is null, so later
        // calls do nothing. After loading, the content is treated as starting at offset 0 with a
        // size equal to the byte array length, and an empty charset falls back to the source
        // default. Dropping dataSource also ends the source's control over filename sanitizing and
        // boundary quoting.
        if (!loaded && dataSource != null)
        {
            dataSource.loadPart(this, force);
            loaded = true;
            if (StringCodec.isNullOrEmpty(charset))
                charset = dataSource.getDefaultCharset();
            dataSource = null;
            readOffset = 0L;
            size = content.length;
        }
    }

    /**
     * 返回消息部件中数据的字节大小。
     */
    public int getSize()
    {
        // Sources are tried in order: the recorded size of an unloaded part, the stream's
        // available() count (0 if that throws), the length of the file at filePath, the content
        // array, then a positive stored size. If none applies the result is 0, and long values are
        // cast to int.
        int ret = 0;
        if (!loaded)
        {
            ret = (int)size;
        } else
        if (inputStream != null)
        {
            try
            {
                ret = inputStream.available();
            }
            catch (Exception ex) { }
        } else
        if (filePath.length() > 0)
        {
            File file = new File(filePath);
            ret = (int)file.length();
        } else
        if (content != null && content.length > 0)
            ret = content.length;
        else
        if (size > 0)
            ret = (int)size;
        return ret;
    }

    /**
     * 设置部件关联的文件。
     *
     * @param filePath 文件的全路径名。
     * @param overwrite 是否重新设置附件的头字段。
     */
    public void setFile(String filePath, boolean overwrite)
    {
        // A null path only clears filePath. Otherwise any existing content bytes are dropped
        // together with the type and encoding, which lets the attachment headers below be derived
        // from the file.
        if (filePath == null)
        {
            this.filePath = "";
        }
        else
        {
            this.filePath = filePath;
            if (content.length != 0)
            {
                content = EMPTY_BYTES;
                transferEncoding = "";
                contentType = "";
            }
            // Headers are derived again when overwrite is set or when neither a type nor an
            // encoding is present. For a path whose last element is 'report.pdf', the steps give
            // encoding index 2 (base64), name 'report.pdf', disposition 'attachment' and fileName
            // 'report.pdf', and then the type and encoding come from MIME_TYPES if no type is set.
            // With a type already set and overwrite true, the old type stays.
            if (overwrite || transferEncoding.length() == 0 && contentType.length() == 0)
            {
                String name = new File(filePath).getName();
                setEncodingIndex(2);
                setName(name);
                setDisposition("attachment");
                setFileNameAndType(name);
            }
        }
    }

    /**
     * 创建Content-Type字段的参数。
     */
    protected String buildContentTypeParams()
    {
        StringBuffer typeparams = new StringBuffer();
        // Parameters come out in a fixed order (boundary, name, then the other stored parameters),
        // separated by '; '. The boundary is quoted unless the source asks otherwise, so boundary
        // 'b1' and name 'x' give boundary="b1"; name="x".
        if (boundary.length() > 0)
        {
        	if (dataSource != null && dataSource.isDontQuoteBoundary()) {
        		typeparams.append("boundary=" + boundary);
        	}
        	else {
        		typeparams.append("boundary=\"" + boundary + "\"");
        	}
        }
        if (name.length() > 0)
        {
            if (typeparams.length() > 0)
                typeparams.append("; ");
            typeparams.append("name=\"" + name + "\"");
        }
        if (contentParams.length() > 0)
        {
            if (typeparams.length() > 0)
                typeparams.append("; ");
            typeparams.append(contentParams);
        }
        return typeparams.toString();
    }

    /**
     * 创建Content-Disposition字段的参数。
     */
    protected String buildDispositionParams()
    {
        // Follows the same pattern for Content-Disposition: name, then filename, then the other
        // parameters, with name and filename quoted.
        String n = name;
        String f = fileName;
        StringBuffer dispparams = new StringBuffer();
        if (n.length() > 0)
            dispparams.append("name=\"" + n + "\"");
        if (f.length() > 0)
        {
            if (dispparams.length() > 0)
                dispparams.append("; ");
            dispparams.append("filename=\"" + f + "\"");
        }
        if (dispositionParams.length() > 0)
        {
            if (dispparams.length() > 0)
                dispparams.append("; ");
            dispparams.append(dispositionParams);
        }
        return dispparams.toString();
    }

    /**
     * 创建部件所有的头信息。
     */
    protected void buildHeaders()
    {
        // Headers are emitted in a fixed order: Content-Id, Content-Disposition, Content-Type,
        // Content-Transfer-Encoding, then the extra headers. An empty field produces no header,
        // and parameters are appended after '; ' only when there are any.
        headers.clear();

        // Content-Id header.
        String id = getContentId();
        if (id.length() > 0)
            headers.addElement(new Attribute("Content-Id", id));

        // Content-Disposition header.
        String disp = getDisposition();
        if (disp.length() > 0)
        {
            String dispparams = getDispositionHeader();
            if (dispparams.length() > 0)
                disp += "; " + dispparams;
            headers.addElement(new Attribute("Content-Disposition", disp));
        }

        // Content-Type header.
        String ctype = getContentType();
        if (ctype.length() > 0)
        {
            String typeparams = getContentTypeHeader();
            if (typeparams.length() > 0)
                ctype += "; " + typeparams;
            headers.addElement(new Attribute("Content-Type", ctype));
        }

        // Content-Transfer-Encoding header.
        String encoding = getTransferEncoding();
        if (encoding.length() > 0)
            headers.addElement(new Attribute("Content-Transfer-Encoding", encoding));

        // Extra headers.
        for (int i = 0; i < extraHeaders.size(); i++)
        {
            Attribute head = (Attribute)extraHeaders.elementAt(i);
            headers.addElement(head);
        }

    }

    public InputStream getInputStream()
    {
        return inputStream;
    }

    static 
    {
        // Keys are lowercase extensions, matching the lowercasing in setFileNameAndType. Each
        // value pairs a content type with entry 1 or 2 of TRANSFER_ENCODINGS.
        SystemHelper.mapPut(MIME_TYPES, "avi", new String[] {
            "video/avi", TRANSFER_ENCODINGS[2]
        });
        SystemHelper.mapPut(MIME_TYPES, "bmp", new String[] {
            "image/bmp", TRANSFER_ENCODINGS[1]
        });
        
        SystemHelper.mapPut(MIME_TYPES, "com", new String[] {
            "application/octet-stream", TRANSFER_ENCODINGS[2]
        });
        SystemHelper.mapPut(MIME_TYPES, "css", new String[] {
            "text/css", TRANSFER_ENCODINGS[1]
        });
        SystemHelper.mapPut(MIME_TYPES, "doc", new String[] {
            "application/msword", TRANSFER_ENCODINGS[2]
        });
        SystemHelper.mapPut(MIME_TYPES, "exe", new String[] {
            "application/octet-stream", TRANSFER_ENCODINGS[2]
        });
        SystemHelper.mapPut(MIME_TYPES, "gif", new String[] {
            "image/gif", TRANSFER_ENCODINGS[1]
        });
        SystemHelper.mapPut(MIME_TYPES, "htm", new String[] {
            "text/html", TRANSFER_ENCODINGS[1]
        });
        SystemHelper.mapPut(MIME_TYPES, "html", new String[] {
            "text/html", TRANSFER_ENCODINGS[1]
        });
        SystemHelper.mapPut(MIME_TYPES, "jpg", new String[] {
            "image/jpeg", TRANSFER_ENCODINGS[2]
        });
        SystemHelper.mapPut(MIME_TYPES, "jpeg", new String[] {
            "image/jpeg", TRANSFER_ENCODINGS[2]
        });
        SystemHelper.mapPut(MIME_TYPES, "mid", new String[] {
            "audio/midi", TRANSFER_ENCODINGS[2]
        });
        SystemHelper.mapPut(MIME_TYPES, "midi", new String[] {
            "audio/midi", TRANSFER_ENCODINGS[2]
        });
        SystemHelper.mapPut(MIME_TYPES, "mjpg", new String[] {
            "video/x-motion-jpeg", TRANSFER_ENCODINGS[2]
        });
        SystemHelper.mapPut(MIME_TYPES, "mov", new String[] {
            "video/quicktime", TRANSFER_ENCODINGS[2]
        });
        SystemHelper.mapPut(MIME_TYPES, "mp2", new String[] {
            "audio/mpeg", TRANSFER_ENCODINGS[2]
        });
        SystemHelper.mapPut(MIME_TYPES, "mp3", new String[] {
            "audio/mpeg", TRANSFER_ENCODINGS[2]
        });
        SystemHelper.mapPut(MIME_TYPES, "mpeg", new String[] {
            "video/mpeg", TRANSFER_ENCODINGS[2]
        });
        SystemHelper.mapPut(MIME_TYPES, "mpg", new String[] {
            "video/mpeg", TRANSFER_ENCODINGS[2]
        });
        SystemHelper.mapPut(MIME_TYPES, "pdf", new String[] {
            "application/pdf", TRANSFER_ENCODINGS[2]
        });
        SystemHelper.mapPut(MIME_TYPES, "png", new String[] {
            "image/png", TRANSFER_ENCODINGS[2]
        });
        SystemHelper.mapPut(MIME_TYPES, "ppt", new String[] {
            "application/mspowerpoint", TRANSFER_ENCODINGS[2]
        });
        SystemHelper.mapPut(MIME_TYPES, "swf", new String[] {
            "application/x-shockwave-flash", TRANSFER_ENCODINGS[2]
        });
        SystemHelper.mapPut(MIME_TYPES, "sgm", new String[] {
            "text/sgml", TRANSFER_ENCODINGS[1]
        });
        SystemHelper.mapPut(MIME_TYPES, "sgml", new String[] {
            "text/sgml", TRANSFER_ENCODINGS[1]
        });
        SystemHelper.mapPut(MIME_TYPES, "tar", new String[] {
            "application/x-tar", TRANSFER_ENCODINGS[2]
        });
        SystemHelper.mapPut(MIME_TYPES, "tif", new String[] {
            "image/tiff", TRANSFER_ENCODINGS[2]
        });
        SystemHelper.mapPut(MIME_TYPES, "tiff", new String[] {
            "image/tiff", TRANSFER_ENCODINGS[2]
        });
        SystemHelper.mapPut(MIME_TYPES, "txt", new String[] {
            "text/plain", TRANSFER_ENCODINGS[1]
        });
        SystemHelper.mapPut(MIME_TYPES, "wav", new String[] {
            "audio/wav", TRANSFER_ENCODINGS[2]
        });
        SystemHelper.mapPut(MIME_TYPES, "wma", new String[] {
            "audio/x-ms-wma", TRANSFER_ENCODINGS[2]
        });
        SystemHelper.mapPut(MIME_TYPES, "wmv", new String[] {
            "video/x-ms-wmv", TRANSFER_ENCODINGS[2]
        });
        SystemHelper.mapPut(MIME_TYPES, "xml", new String[] {
            "text/xml", TRANSFER_ENCODINGS[1]
        });
        SystemHelper.mapPut(MIME_TYPES, "zip", new String[] {
            "application/x-compressed", TRANSFER_ENCODINGS[2]
        });
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException {
		// The two header lists are cloned, so adding or removing headers in the copy leaves the
		// original's lists alone. Vector.clone is shallow, so the Attribute objects themselves are
		// shared.
		MimePart copy = (MimePart) super.clone();
		copy.headers = (Vector) headers.clone();
		copy.extraHeaders = (Vector) extraHeaders.clone();
		return copy;
    }
}
