/*
 * Writes tar archives, optionally wrapped in gzip or bzip2 compression, and lists and extracts the
 * entries of existing ones. writeArchive walks the selected entries: writeEntry emits a 512-byte
 * header built by writeEntryHeader, then the file data padded to a 512-byte boundary, and a zero
 * trailer follows the last entry. openArchive calls readEntries, which for compressed input first
 * expands the archive into a temp file through compressArchive. It then walks the headers with
 * readEntryHeader and getNextEntryOffset, filling entries and the parallel entries2 list by index.
 * initJdkHandler later extracts entry i from the shared reader, whose opening and closing are
 * tracked by the started and stopped flags across begin, resetState and getCanonicalPaths.
 */
package ZaldeBex;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Vector;

/**
 * This object is handed to GzipStreamWriter and EncryptingOutputStream as their tap and to the
 * decompression adapters, so their callbacks arrive in write, onInputProgress and
 * onOutputProgress.
 */
public class TarArchiver extends ArchiveExtractor implements ArchiveWriter, ArchiveSink, ByteTap {

	private boolean useGzipCompression = false;
	private boolean useBzip2Compression = false;
	private int blockSize = 9; //for bzip2 compression
	/**
	 * Set by resetState in compressed mode so that begin leaves the reader open on the temp file
	 * instead of reopening it; cleared by getCanonicalPaths.
	 */
	private boolean stopped = false;
	private boolean filePermissions = false;	

	/**
	 * Path of the temp file that holds the decompressed tar when compression is on; set by
	 * compressArchive and read by readEntries and begin.
	 */
	String tempPath = "";
	private String tempDir = "";

	/**
	 * Set by resetState after it closes the reader of an uncompressed file archive; while stopped
	 * is false, getCanonicalPaths then only clears this flag instead of closing the reader again.
	 */
	private boolean started = false;
	/**
	 * File time recorded in resetState; begin re-reads the entry list when the file's time no
	 * longer matches, and getCanonicalPaths resets it to 0.
	 */
	private long archiveLastModified = 0;
	/**
	 * Zero bytes written after the last entry; the default 1024 is the two 512-byte zero blocks
	 * that end a tar archive. It is changed through the extranullbytes setting, and 0 or less
	 * writes none.
	 */
	private int extraNullBytes = 1024;

	/**
	 * Abort raised inside a progress callback, which cannot throw it; compressArchive rethrows it
	 * once decompression returns.
	 */
	ComponentException exception = null;

	ArchiveDecompressor gz = null;
	Bz2Archive bz2 = null;
	
	/**
	 * Random-access view of the tar bytes, opened by readEntries or begin and shared by every
	 * header read and by extraction.
	 */
	ByteReader reader;
	/**
	 * FileHeader list kept index for index with entries, so that initJdkHandler(i) finds the data
	 * offsets of entry i; null after finishOutput.
	 */
	Vector entries2;
	
	/**
	 * Only a CryptoStream intf becomes the progress listener; knownSize is set to true for every
	 * instance.
	 */
	public TarArchiver(Object intf, Object ex) {
    super(ex);
    if (intf instanceof CryptoStream) this.listener = (CryptoStream) intf;
    knownSize = true;
  }
	
	/**
	 * Receives bytes from the compression stream while streaming and passes b and len to
	 * reportProgress along with the running bytesProcessed.
	 */
	@Override
	public void write(byte[] b, int off, int len) {
		reportProgress(b, len, archivePath, bytesProcessed);			
	}
	/**
	 * Reads from the current reader position up to a NUL and decodes with the default charset;
	 * reaching the end of the data first is an error, so a header name must end in a NUL
	 * somewhere.
	 */
	private String readString() throws IOException {
		int n;
		String retval = "";
		ByteBuilder sb = new ByteBuilder();
		while ((n = reader.read()) > 0) {
			sb.appendInt(n);
		}
		if (n == -1) throw new IOException("Expected null character not found.");
		retval = StringCodec.newStringDefault(sb.toByteArray());
		return retval;
	}

	/**
	 * Parses an ASCII octal field: digits '0' to '7' (48 to 55) accumulate, spaces and NULs are
	 * skipped wherever they appear, and any other byte raises error 103. For example "00000001750"
	 * plus a NUL gives 1*512+7*64+5*8 = 1000.
	 */
	private long readOctalField(long offset,int length) throws IOException {
		int n;
		reader.seek(offset);
		long retval = 0;
		for (int i = 0; i < length; i++) {
			n = (byte) reader.read();
			if (n < 48 || n > 55) {
				if ((n == 32 || n == 00)) continue;
				else throw new ComponentException(103, "A numeric field in the header contains non-numeric data.");
			}
			n -= 48;
			retval = retval * 8 + n;
		}
		return retval;
	}

	/**
	 * The next header follows this header and its data, rounded up to 512: from 0 with a 1000-byte
	 * file, 0+512+1000 = 1512 rounds up to 1536. Returns -1 at or past the end of the data.
	 */
	private long getNextEntryOffset(long currentPosition, long filesize) throws IOException {
		long pos = currentPosition + 512 + filesize;
		if (pos % 512 != 0) pos += 512 - (pos % 512);
		if (pos >= reader.length()) return -1;
		else return pos;
	}
	
	/**
	 * All spaces, with '0' three bytes from the end and a closing NUL; for length 8 the field
	 * reads as 0 to readOctalField. Used for the uid and gid fields.
	 */
	private byte[] spacesField(int length) {
		byte[] retval = new byte[length];
		for (int i = 0; i < length; i++) retval[i] = 32;
		retval[length-3] = 48;
		retval[length-1] = 0;
		return retval;
	}

	/**
	 * Right-aligns the octal digits so that the last byte stays a space: 1000 with length 12
	 * becomes seven spaces, "1750", then a space. More than length-1 digits throws.
	 */
	private byte[] formatOctal(long value,int length) throws IOException {
		byte[] retval = new byte[length];
		for (int i = 0; i < length - 1; i++) retval[i] = 32;
		retval[length-1] = 32;
		String s = java.lang.Long.toOctalString(value);
		if (s.length() > length-1) throw new IOException("Value too large");
		System.arraycopy(StringCodec.stringToBytesDefault(s), 0, retval, length-1-s.length(), s.length());
		return retval;
	}

	/**
	 * Checksum layout: up to six octal digits ending at index 5, a NUL at index 6 and a space at
	 * index 7.
	 */
	private byte[] formatChecksum(long value) throws IOException {
		byte[] retval = new byte[8];
		for (int i = 0; i < 8; i++) retval[i] = 32;
		retval[6] = 0;
		String s = java.lang.Long.toOctalString(value);
		if (s.length() > 6) throw new IOException("Checksum too large");
		System.arraycopy(StringCodec.stringToBytesDefault(s), 0, retval, 6-s.length(), s.length());
		return retval;
	}

	/**
	 * Sums the header bytes as signed values and adds 256, the weight of the eight-byte checksum
	 * field counted as spaces (8*32); writeEntryHeader calls it while that field still holds
	 * zeros.
	 */
	long computeChecksum(byte[] b) {
		long retval = 0;
		for (int i = 0; i < b.length; i++) {
			int n = b[i];
			retval += n;
		}
		retval += 256;
		return retval;
	}

	/**
	 * Binary form for size or time: 0x80, then three zero bytes, then the value big-endian in
	 * bytes 4 to 11; hasBinaryMarker and readBinaryField read the same layout back.
	 */
	private byte[] formatBinary(long value) {
		byte[] retval = new byte[12];
		retval[0] = (byte) 128;
		retval[1] = retval[2] = retval[3] = 0;
		for (int i = 0; i < 8; i++) {
			retval[11-i] = (byte) (value & 255);
			value = value >> 8;
		}
		return retval;
	}	

	/**
	 * Fills a zeroed 512-byte header: name at 0, mode bytes at 100, uid and gid at 108 and 116,
	 * size at 124, time at 136, type at 156 with any link name at 157, and the checksum at 148
	 * last. Names longer than 99 bytes are refused, which keeps byte 99 free as a terminator.
	 */
	private byte[] writeEntryHeader(FileHeader entry) throws IOException {
		byte[] data = new byte[512];
		for (int i = 0; i < data.length; i++) data[i] = 0;

		byte[] nameb = StringCodec.stringToBytesDefault(entry.label);
		if (nameb.length > 99) throwError(103, "Compressed name of file is too long for tar header.");
		System.arraycopy(nameb, 0, data, 0, nameb.length);
		System.arraycopy(entry.headerBytes, 0, data, 100, 8);

		System.arraycopy(spacesField(8), 0, data, 108, 8);
		System.arraycopy(spacesField(8), 0, data, 116, 8);

		// 8589934592 is 8^11, the first value needing 12 octal digits; formatOctal with length 12
		// holds only 11 digits, so larger values take the binary form.
		if (entry.endOffset >= 8589934592L) System.arraycopy(formatBinary(entry.endOffset), 0, data, 124, 12);
		else System.arraycopy(formatOctal(entry.endOffset, 12), 0, data, 124, 12);

		// dataLength holds milliseconds on the writing side, while the header stores seconds.
		long ts = entry.dataLength / 1000;
		if (ts >= 8589934592L) System.arraycopy(formatBinary(ts), 0, data, 136, 12);
		else System.arraycopy(formatOctal(ts, 12), 0, data, 136, 12);

		// A symlink target wins over a hardlink target; type '5' marks a directory only when
		// neither is set, and a regular file keeps type byte 0.
		if(!entry.owner.equals("")){
			data[156] = '2';
			byte[] symnameb = StringCodec.stringToBytesDefault(entry.owner);
			if (symnameb.length > 99) throwError(103, "SymLink name of file is too long for tar header.");
			System.arraycopy(symnameb, 0, data, 157, symnameb.length);
		}else if(!entry.comment.equals("")){
			data[156] = '1';
			byte[] hardnameb = StringCodec.stringToBytesDefault(entry.comment);
			if (hardnameb.length > 99) throwError(103, "HardLink name of file is too long for tar header.");
			System.arraycopy(hardnameb, 0, data, 157, hardnameb.length);
		}else if(entry.encrypted) {
			data[156] = '5';
		}
		
		// Must run after every other field is placed, because the sum covers them all.
		System.arraycopy(formatChecksum(computeChecksum(data)), 0, data, 148, 8);
		return data;
	}

	@Override
	protected void resetState() throws IOException {
		// In compressed mode the reader stays open on the temp file, and stopped tells begin not
		// to reopen it. For an uncompressed file the reader is closed and the file time kept so
		// that begin can spot a change; a reader over a stream is left open.
		if (useGzipCompression || useBzip2Compression) {
			stopped = true;
		} else {
			if (inputStream == null) {
				reader.close();
				started = true;
				archiveLastModified = (new File(archivePath)).lastModified();
			}
		}
	}

	protected void getCanonicalPaths() throws IOException {
		// If resetState already closed the reader, only the flag is cleared; otherwise the reader
		// is closed here and stopped is cleared.
		if (started && !stopped) started = false;
		else {
			reader.close();
			stopped = false;
		}
		archiveLastModified = 0;
	}

	@Override
	protected void begin() throws IOException, ComponentException {
		started = false;  
		if (!stopped) {
			// A caller's stream cannot be reopened, so its reader is rewound to the start instead.
			if (!useGzipCompression && !useBzip2Compression && inputStream != null) reader.seek(0);
			else {
				File f = new File((useGzipCompression || useBzip2Compression) ? tempPath : archivePath);
				reader = new ByteReader(f, "r");
				// Outside the listing state 1, a file whose time differs from the one resetState
				// recorded is listed again, so that entries2 matches its current contents.
				if (state != 1 && archiveLastModified != f.lastModified()) {
					try {
						readEntries();
					} catch (IOException iex) {
						// Note: File is not yet closed here, so the try/catch is needed.
						reader.close();
						throw iex;
					}
				}
			}
		}
	}
	public boolean getUseBzip2Compression(){
		return this.useBzip2Compression;
	}
	/**
	 * Selects bzip2 compression for writing and reading; refused with error 125 while busy.
	 */
	public void processEntries(boolean useBzip2Compression) throws ComponentException {
		if (isBusy()) throwError(125, "Component is busy.");
		this.useBzip2Compression = useBzip2Compression;
	}
	public int getBlockSize(){
		return this.blockSize;
	}
	/**
	 * Stores the bzip2 block size handed to EncryptingOutputStream; refused while busy.
	 */
	public void supportsJdk(int blockSize ) throws ComponentException {
		if (isBusy()) throwError(125, "Component is busy.");
		this.blockSize = blockSize;
	}
	public boolean getFilePermissions() {
		return this.filePermissions;
	}
	public void setFilePermissions(boolean permissions ) throws ComponentException {
		this.filePermissions = permissions;
	}
	/**
	 * Writes entry entryIndex to os: header, data and zero padding for a file, the header alone
	 * for a directory or link. os may be null, in which case only sizes and progress are produced.
	 */
	private void writeEntry(int entryIndex, OutputStream os) throws IOException, ComponentException {
		FileEntry fe = (FileEntry) entries.elementAt(entryIndex);
		String filename = fe.getDecompressedName();
		FileHeader entry = new FileHeader();
		entry.label = toArchivePath(fe.getCompressedName());
    
    // regular file or directory: neither a symlink nor a hardlink target is set
    if(fe.getSymlink().equals("") && fe.getHardlink().equals("") ){
      
      // checkFileAccess gives the first skip decision; notifyPrompt gets a one-element array so
      // the listener can overwrite it.
      boolean skip = (checkFileAccess(filename, entryIndex));
      boolean [] skipArray = new boolean[1];
      skipArray[0] = skip;
      notifyPrompt(entryIndex, skipArray);
      skip = skipArray[0]; 
		
      if (!skip) {
        File f = new File(filename);
        InputStream in = fe.getInputStream();
								
        byte[] temp = fe.getModeBytes();
        // Without mode bytes from the entry, the header keeps the mode bytes FileHeader starts
        // with.
        if (temp != null) entry.headerBytes = temp;

        // A directory gets size 0 and type '5' through the encrypted flag; an input stream takes
        // its size from the bytes read and its time from the entry; otherwise the file on disk
        // supplies both.
        if (f.isDirectory())  {
          entry.endOffset = 0L;
          entry.setBigIndexes();
          entry.encrypted = true;  
          entry.dataLength = f.lastModified();
        } else if(in != null) {
          // available() need not be the whole length that the header must give: read it all first
          byte[] content = in.readAllBytes();
          in = new ByteArrayInputStream(content);
          entry.endOffset = content.length;
          entry.dataLength = fe.getModifiedTime();
        } else {
          entry.endOffset = f.length();
          entry.dataLength = f.lastModified();
        }

        // A negative time would not fit formatOctal, which throws on the long octal string a
        // negative long gives, so it is clamped to 0.
        if (entry.dataLength < 0) entry.dataLength = 0;

        // Tar stores data unpacked, so both sizes are the data length.
        fe.setCompressedSize(entry.endOffset);
        fe.setDecompressedSize(entry.endOffset);

        // Checked only after the size is taken; an entry backed by a stream needs no file on disk.
        if (in == null && !f.exists()) throw new ComponentException(111, "File not found: " + filename);

								byte[] temp2 = writeEntryHeader(entry);
								if (os != null) os.write(temp2);
								// Header bytes reach the progress event only when streaming an
								// uncompressed archive; with compression, the writer returns its
								// compressed bytes through write instead.
								if (!useGzipCompression && !useBzip2Compression) if(streaming) reportProgress(temp2, temp2.length, archivePath, bytesProcessed);

								if (!f.isDirectory()) {
									byte[] b = new byte[bufferSize];
									if (in == null) in = new FileInputStream(filename);
									int n;
									int pad = 0;
									while ((n = in.read(b, 0, bufferSize)) != -1 && !aborted) {
										bytesProcessed += n;
                    // Without streaming, only the byte count is reported.
                    if(!streaming) 
                      reportProgress(null, 0, archivePath, bytesProcessed);
                    else if (!useGzipCompression && !useBzip2Compression)
                      reportProgress(b, n, archivePath, bytesProcessed);

										if (os != null) os.write(b, 0, n);
										// pad is the distance to the next 512 boundary. One
										// 1000-byte read gives 512-(1512%512) = 24; a further 100
										// bytes gives 512-((488+100)%512) = 436, and 1100+436 =
										// 1536.
										pad = 512 - ((512 - pad + n) % 512);
										checkAbort(0);
									}
									in.close();
									// A total that is already a multiple of 512 leaves pad at 512,
									// meaning no padding; an empty file never enters the loop and
									// keeps 0.
									if (pad == 512) pad = 0;
									byte[] temp10 = new byte[pad];
									for (int i = 0; i < pad; i++) temp10[i] = 0;
									if (os != null) os.write(temp10);
									if (!useGzipCompression && !useBzip2Compression) if(streaming) reportProgress(temp10, pad, archivePath, bytesProcessed);
									notifyTotal(entryIndex);
								}
            }
        } else {
          // Link entries carry no data and take the current time as their modification time.
          entry.endOffset = 0L;
          entry.dataLength = System.currentTimeMillis();
          entry.owner = fe.getSymlink();
          entry.comment = fe.getHardlink();
          byte[] temp8 = writeEntryHeader(entry);
          if (os != null) os.write(temp8);
          if (streaming) reportProgress(temp8, temp8.length, archivePath, bytesProcessed);
        }
	}

	/**
	 * Derives the inner tar name stored as the gzip comment: "" gives temp.tar, "a.tar.gz" gives
	 * "a.tar", "a.tgz" gives "a.tar", and "a.gz" gives "a.gz.temp.tar".
	 */
	private String appendSeparator(String sArchivePath) {
		String newArchivePath;
    if (sArchivePath.equals("")) {
			newArchivePath = "temp.tar";
		} else {
			String fn = getFileName(sArchivePath);
			if (fn.endsWith(".tar.gz"))	newArchivePath = fn.substring(0, fn.length() - 3);
			else if (fn.endsWith(".tgz")) newArchivePath = fn.substring(0, fn.length() - 4) + ".tar";
			else newArchivePath = fn + ".temp.tar";
		}
		return newArchivePath;
	}

	/**
	 * Writes every selected entry to the caller's stream, to the archive file, or nowhere when
	 * neither is set, followed by the zero trailer. state is 2 while writing and returns to 0 on
	 * every path; an aborted run deletes the file at archivePath and resets.
	 */
	public void writeArchive() throws ComponentException {
		if (isBusy()) throwError(125, "Component is busy.");
		OutputStream os = null;
		try {
			if (!validateOutput()) return;
			state = 2;
			if (outputStream != null) os = outputStream;
			else if (archivePath.equals("")) os = null;
      else os = new FileOutputStream(archivePath);
			if (useGzipCompression) {
				// When streaming, the writer gets this object as its tap so that compressed bytes
				// arrive in write.
				os = new GzipStreamWriter(os, encoding, streaming ? this : null);
				((GzipStreamWriter) os).setComment(appendSeparator(archivePath));
				((GzipStreamWriter) os).setCloseUnderlying(outputStream == null || closeAfterCompress);
			} else if (useBzip2Compression) {
				os = new EncryptingOutputStream(os, this.blockSize, streaming ? this : null);
				((EncryptingOutputStream) os).setCloseUnderlying(outputStream == null || closeAfterCompress);
			}
			for (int i = 0; i < entries.size(); i++) {
				// Unselected entries are skipped, and once aborted no further entry is started.
				if (selected[i] && !aborted) writeEntry(i, os);
			}

			if (extraNullBytes > 0) {
				byte b[] = new byte[extraNullBytes];
				for (int i = 0; i < extraNullBytes; i++) b[i] = 0;
				if (os != null) os.write(b, 0, extraNullBytes);
				if (!useGzipCompression && !useBzip2Compression) if(streaming) reportProgress(b, extraNullBytes, getArchivePath(), bytesProcessed);
			}
			// an uncompressed caller-supplied stream stays open unless closing was requested
			if ((useGzipCompression || useBzip2Compression || outputStream == null || closeAfterCompress) && os != null) os.close();
		} catch (Exception e) {
			try {
				// Same close rule as the normal path, with close errors ignored so that
				// handleException sees the first failure.
				if ((useGzipCompression || useBzip2Compression || outputStream == null || closeAfterCompress) && os != null) os.close();
			} catch (Exception ex) {}
			handleException(e);
		} finally {
			state = 0;
		}
		if (aborted) {
			try {
				File f = new File(archivePath);
				f.delete();
			} catch (Exception e) {}
			reset();
		}
		}
    
    /**
     * Passes decompression progress on and checks for abort; a ComponentException is kept in
     * exception for compressArchive to rethrow, because this callback cannot throw it.
     */
    @Override
    public void onInputProgress(long progressBytes, int percent){
      // Forward progress to the listener.
      if (listener != null) listener.fireProgress(null, "", progressBytes, percent);

      try {
        checkAbort(0);
      }catch(ComponentException ce){
        exception = ce;
      }
    }

    /**
     * Same handling as onInputProgress, for the output side.
     */
    @Override
    public void onOutputProgress(long progressBytes, int percent){
      // Forward progress to the listener.
      if (listener != null) listener.fireProgress(null, "", progressBytes, percent);
      
      try {
        checkAbort(0);
      }catch(ComponentException ce){
        exception = ce;
      }
    }

    /**
     * Uses the directory set through TempPath, or the system default when none is set;
     * deleteOnExit removes the file when the JVM ends.
     */
    private File createTempFile(String prefix, String suffix) throws IOException {
      File temp;
      if (StringCodec.isNullOrEmpty(getTempDir())) {
        temp = File.createTempFile(prefix, suffix);
      } else {
        temp = File.createTempFile(prefix, suffix, new File(getTempDir()));
      }
      temp.deleteOnExit();
      return temp;
    }

	@Override
	protected void addEntry( ) {
		entries.add(new FileEntry());
	}

	/**
	 * Expands the gzip or bzip2 input, taken from inputStream or the file at archivePath, into a
	 * fresh temp file at tempPath for readEntries to parse. exception is cleared first so that
	 * only an abort from this run is rethrown.
	 */
	private void compressArchive() throws IOException, ComponentException {
		tempPath = createTempFile("tmp", ".tmp").getCanonicalPath();

		exception = null;
		InputStream is = inputStream;

    if (is == null) {
            is = new FileInputStream(archivePath);
    }
		
		if (useGzipCompression) {
      // gz decompress to temp
      ArchiveSinkAdapter gzsink = new ArchiveSinkAdapter(this);  
      gz = new ArchiveDecompressor (gzsink, this);    
      gz.setInputStream(is);
      gz.prepare();
      gz.makeDirectories(tempPath);
      gz.decompress();
      // then use temp file as input for tar operations
      gz.setArchivePath("");
      gz = null;
    }else if (useBzip2Compression) {
      CallbackAdapter adptr = new CallbackAdapter(this);
      bz2 = new Bz2Archive(adptr, this);
      bz2.setInputStream(is);
      bz2.open();
      bz2.makeDirectories(tempPath);
      bz2.resetState();
      bz2.setArchivePath("");
      bz2 = null;
    }
		if (exception != null) throw exception;
	}

	/**
	 * Takes the archive from data; resetToIdle and clearing archivePath drop the earlier
	 * file-based state. Refused while busy.
	 */
	public void setInputData(byte[] data) throws ComponentException {
		if (isBusy()) throwError(125, "Component is busy.");
		try {
			resetTimes();
			resetToIdle();
			setInputBytes(data);
      archivePath = "";
		} catch (IOException ex) {
			handleException(ex);
		}
	}

	/**
	 * PgpProcessor's names for setEnabled, setBasePath, addPaths, writeArchive, setInputData,
	 * openArchive and extractAll.
	 */
	public void setOverwrite(boolean overwrite) throws ComponentException { setEnabled(overwrite); }

	public void setExtractDirectory(String path) throws ComponentException { setBasePath(path); }

	public void addDirectory(String paths) throws ComponentException { addPaths(paths); }

	public void compress() throws ComponentException { writeArchive(); }

	public void setArchiveData(byte[] data) throws ComponentException { setInputData(data); }

	public void open() throws ComponentException { openArchive(); }

	public void extract() throws ComponentException { extractAll(); }

	/**
	 * The archive is the file at path: a buffer or data set before is no longer used.
	 */
	public void setArchiveFile(String path) throws ComponentException {
		setArchivePath(path);
		inputStream = null;
		outputStream = null;
	}

	/**
	 * The archive is written into buffer, appended as it is made.
	 */
	public void setArchiveBuffer(final ByteBuffer buffer) throws ComponentException {
		// The archive path is cleared so that writeArchive writes into this stream rather than to
		// a file.
		setArchivePath("");
		outputStream = new OutputStream() {
			@Override
			public void write(int b) {
				buffer.appendByte((byte) b);
			}

			@Override
			public void write(byte[] b, int off, int len) {
				// Only the range from off for len bytes is appended, copied out by copyRange.
				buffer.appendBytes(StringCodec.copyRange(b, off, len), len);
			}
		};
	}

	/**
	 * Builds entries and entries2 from the headers, reading from the original data or, for
	 * compressed input, from the temp file.
	 */
	private void readEntries() throws IOException, ComponentException {
		if (!useGzipCompression && !useBzip2Compression) {
			if (inputStream != null) reader = new ByteReader(inputStream);
			else reader = new ByteReader(archivePath, "r");
		} else {
			compressArchive();
			if (aborted) return;
			reader = new ByteReader(tempPath, "r");
		}
		entries2 = new Vector();
		FileHeader entry;
		// Empty data gives offset -1, so no entries are listed.
		long offset = reader.length()==0 ? -1 : 0;
		String longLabel = null;
		loop_ :
		while (offset != -1) {
			try { 
				entry = readEntryHeader(offset);
			}
			catch (ComponentException com){
				// A malformed header is reported through confirmAction with the count of entries
				// so far; if that returns, the header counts as empty.
				confirmAction(com.getMessage(), com.getErrorCode(), entries2.size(), "");
				entry = null;
			}
			if (entry == null) {
				// An empty or bad header is passed over by 512 bytes, and a second one right after
				// it ends the listing, matching the two zero blocks that close a tar.
				offset = getNextEntryOffset(offset, 0L);
				if (offset == -1) break loop_;
				else {
					try {
						entry = readEntryHeader(offset);
					}
					catch (ComponentException com){
						confirmAction(com.getMessage(), com.getErrorCode(), entries2.size(), "");
					}
					if (entry == null) break loop_;
				}
      }
      // The offset moves past this entry's data before the entry is examined, so a long-name entry
      // is passed over too.
      offset = getNextEntryOffset(offset, entry.endOffset);
			// A GNU 'L' entry only carries the name for the entry after it.
			if (entry.compressed) {
				longLabel = entry.label;
				continue loop_;
			}
			if (!StringCodec.isNullOrEmpty(longLabel)) { 
				entry.label = longLabel;
				longLabel = null;
			}
			entries2.add(entry);							
		}
		// entries is rebuilt from scratch in the same order as entries2, which keeps the two lists
		// aligned by index.
		entries.clear();
		for (int i = 0; i < entries2.size(); i++) {
			FileHeader fh = (FileHeader)entries2.elementAt(i);
			entries.add(new FileEntry());
			FileEntry fe = (FileEntry)entries.elementAt(i);
			// Header times are seconds, while FileEntry holds milliseconds.
			fe.setModifiedTime( fh.dataLength * 1000 );
			fe.setCompressedName( toArchivePath(fh.label) );
			fe.setDecompressedName( toNativePath(fh.label) );
			fe.setCompressedSize( fh.endOffset);
			fe.setDecompressedSize( fe.getCompressedSize());
			fe.setCompressionLevel(0);
			fe.setModeBytes(fh.headerBytes);
			fe.setSymlink( fh.owner);
			fe.setHardlink( fh.comment);
		}
	}

	/**
	 * True when the four bytes at offset are 0x80, 0, 0, 0, the prefix formatBinary writes.
	 */
	private boolean hasBinaryMarker(long offset) throws IOException {
		reader.seek(offset);
		return ((byte) reader.read() == (byte) 128 && (byte) reader.read() == (byte) 0 && (byte) reader.read() == (byte) 0 && (byte) reader.read() == (byte) 0);
	}

	/**
	 * Reads eight bytes as one big-endian value.
	 */
	private long readBinaryField(long offset) throws IOException {
		reader.seek(offset);
		long retval = 0;
		for (int i = 0; i < 8; i++) {
			retval = retval << 8;
			retval = retval | reader.read();
		}
		return retval;
	}

	/**
	 * Parses the 512-byte header at offset and returns null when the name is empty, as in a zero
	 * block. startOffset is where the data begins, 512 bytes further on.
	 */
	private FileHeader readEntryHeader(long offset) throws IOException {
		reader.seek(offset);
		FileHeader entry = new FileHeader();
		entry.startOffset = 512 + offset;
		
		entry.label = readString();

		if (entry.label.equals("")) return null;

		if (hasBinaryMarker(offset + 124)) entry.endOffset = readBinaryField(offset + 124 + 4);
		else entry.endOffset = readOctalField(offset + 124, 12);

		if (hasBinaryMarker(offset + 136)) entry.dataLength = readBinaryField(offset + 136 + 4);
		else entry.dataLength = readOctalField(offset + 136, 12);

		// The stored checksum is kept in checksumOffset but not compared here.
		entry.checksumOffset = readOctalField(148 + offset, 8);
		reader.seek(156 + offset);
		// type flag at offset 156
		byte c = reader.readByte();
		if(c == '2') {
			//symlink
			ByteBuilder sb = new ByteBuilder();
			// The link name runs from byte 157 up to the next NUL.
			while((c = reader.readByte()) != 0){
				sb.appendInt(c);	
			}
			entry.owner = StringCodec.newStringDefault(sb.toByteArray());
		}else if(c == '1') {
			//hardlink
			ByteBuilder sb = new ByteBuilder();
			while((c = reader.readByte()) != 0){
				sb.appendInt(c);	
			}
			entry.comment = StringCodec.newStringDefault(sb.toByteArray());
		}else {
			// regular file, directory or GNU long name entry
			entry.encrypted = (c == '5');
			entry.compressed = (c == 'L');
			reader.seek(100 + offset);
			if (reader.read(entry.headerBytes, 0, 8) < 8) throw new ComponentException(103, "Unable to read Tar headers.");
			if (c == 'L') { 
				reader.seek(entry.startOffset);
				// The long name is the entry's data minus its final NUL: a size of 120 reads 119
				// bytes.
				byte[] b = new byte[(int) entry.endOffset - 1];
				if (reader.read(b) > 0) entry.label = StringCodec.newStringDefault(b);
			}
		}
		return entry;
	}

	/**
	 * Lists the archive from inputStream or the file at archivePath; without a stream, the path
	 * must name an existing file. A reader left open is closed first, state 1 marks listing for
	 * begin, and getCanonicalPaths closes the reader that readEntries opened.
	 */
	@Override
	public void openArchive() throws ComponentException {
		aborted=false;
		if (isBusy()) throwError(125, "Component is busy.");
		if (inputStream == null && archivePath.equals("")) throwError(119, "A valid archive filename must be specified.");
		if (inputStream == null && !new File(archivePath).exists()) throwError(119, "Archive does not exist. Please specify a valid archive filename.");
      try {
        if (reader != null) getCanonicalPaths();
        state = 1;
        aborted=false;
        readEntries();
        getCanonicalPaths();
      } catch (IOException ex) {
        entries.clear();
        resetToIdle();
        handleException(ex);
      }
    }

	/**
	 * A bare query returns the current value as text; a query with a value sets it and returns "".
	 * Names not matched here go to the superclass.
	 */
	@Override
	protected String getConfigProperty(NameValueParam query) throws ComponentException {
		String retval = "";
		if (query.nameEquals("setfilepermissions")) {
      if (query.isBare()) {
        retval = "" + getFilePermissions();
      } else {
        setFilePermissions(query.parseBoolean());
      }
		}
    else if (query.nameEquals("writetoprogressevent")) {
      if (query.isBare()) {
        retval = "" + isStreaming();
      } else {
        setStreaming(query.parseBoolean());
      }
		}
		else if (query.nameEquals("extranullbytes")) {
      if (query.isBare()) {
        retval = "" + extraNullBytes;
      } else {
       this.extraNullBytes = query.parseInt();
      }
		}
		else if (query.nameEquals("UseBzip2Compression")) {
      if (query.isBare()) {
        retval = "" + getUseBzip2Compression();
      } else {
       this.processEntries(query.parseBoolean());
      }
		}
		else if (query.nameEquals("BlockSize")) {
      if (query.isBare()) {
        retval = "" + getBlockSize();
      } else {
        supportsJdk(query.parseInt());
      }
		}
	else if (query.nameEquals("TempPath")) {
		  if (query.isBare()) {
			retval = "" + getTempDir();
		  } else {
			// TempPath sets the directory createTempFile uses.
			makeDirectories(query.getRawValue());
		  }
	}
		else retval = super.getConfigProperty(query);
		return retval;
	}

	/**
	 * Runs chmod with the entry's mode on the extracted path. A nonzero exit reports up to 200
	 * bytes of chmod's error output through confirmAction; on Windows, error 131 is thrown before
	 * any command runs.
	 */
	private void applyPermissions(int fileIndex) throws ComponentException {
		if (System.getProperty("os.name").startsWith("Win")) throw new ComponentException(131, "Tar permissions are not supported in Microsoft Windows.");		
		try {
			Process p = Runtime.getRuntime().exec(new String[] { "chmod", String.valueOf(((FileEntry)entries.elementAt(fileIndex)).getMode()), toArchivePath(basePath + ((FileEntry)entries.elementAt(fileIndex)).getDecompressedName()) });

			InputStream err = p.getErrorStream();
			
			if (p.waitFor() != 0) {
				byte[] buf = new byte[200];
				int n = err.read(buf);
				if(n != 0){
					confirmAction("Unable to set file permissions: " + new String(buf, 0, n), 131, fileIndex, ((FileEntry)entries.elementAt(fileIndex)).getDecompressedName());
				}
			}
		} catch (Exception e) {
			if (!(e instanceof ComponentException)) confirmAction("Unable to set file permissions: " + e.getMessage(), 131, fileIndex, ((FileEntry)entries.elementAt(fileIndex)).getDecompressedName());
		}
	}

	/**
	 * Accepts a relative name that stays under the base after normalizing: "a/../b" passes, while
	 * "a/../../b" becomes "../b" and "/etc/x" is absolute, so both fail. Unparseable names fail;
	 * null passes.
	 */
	private static boolean isInsideBase(String name) {
		if (name == null) return true;
		try {
			Path p = Paths.get(name).normalize();
			return !p.isAbsolute() && p.getRoot() == null && !p.startsWith("..");
		} catch (InvalidPathException e) {
			return false;
		}
	}

	@Override
	protected void initJdkHandler(int i) throws ComponentException {
		// Needs a prior readEntries, because header i comes from entries2.
		FileHeader fh = (FileHeader) this.entries2.get(i);

		// The path is checked before anything is created or written.
		if (!isInsideBase(((FileEntry)entries.elementAt(i)).getDecompressedName())) {
			throwError(103, "Entry path points outside the extraction folder: " + fh.label);
		}

		// Directories are created under basePath; links are not extracted and go to confirmAction
		// with codes 134 and 135.
		if (fh.encrypted) {
			String currentFileName = basePath + ((FileEntry)entries.elementAt(i)).getDecompressedName();
			File dirs = new File(currentFileName);
			dirs.mkdirs();
			if (!dirs.isDirectory()) throwError(113, "Failed to create necessary directories.");
		}else if(fh.owner.length() > 0){
			confirmAction("The current file is a symlink, and extracting symlinked files is not supported on the current platform.",
					134, i, fh.label);
		}else if(fh.comment.length() > 0){
			confirmAction("The current file is a hardlink, and extracting hardlinked files is not supported on the current platform.",
					135, i, fh.label);
		}else {
			// The data is read in place from the shared reader, from the header's data start for
			// its size in bytes; the header time is converted to milliseconds.
			RangeInputStream s =  new RangeInputStream(reader, fh.startOffset, fh.endOffset);
			writeEntry(((FileEntry)entries.elementAt(i)).getDecompressedName(), ((FileEntry)entries.elementAt(i)).getCompressedName(), s, fh.dataLength * 1000, i);
			}
		// Runs after every entry kind once it has been handled.
		if (filePermissions) applyPermissions(i);
	}

  /**
   * Closes any open reader and drops entries2, so a later initJdkHandler needs a new listing
   * first.
   */
  @Override
  protected void finishOutput() throws IOException {
    if (reader != null) this.getCanonicalPaths();
    entries2 = null;
  }

  public String getTempDir() {
    return tempDir;
  }

  /**
   * Stores the temp directory; also used by the TempPath setting.
   */
  public void makeDirectories(String tempDir) {
    this.tempDir = tempDir;
  }

}
