package ZaldeBex;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A basic abstract class for Basic over-stream style coding activities such as
 * File archiving and zip files.
 */
abstract class ArchiveStream extends TimedTask {

  /**
   * the size of the buffer to use for I/O
   */
  protected static int bufferSize = 4096;

  /**
   * the character to separate directories in the archive
   */
  protected static char separatorChar = File.separatorChar;

  /**
   * True if and only if the platform separator is '/'.
   */
  protected static boolean unixSeparator = ('/' == separatorChar);


  /**
   * Total count of bytes written for the current operation; nothing in this class updates it.
   */
  protected long bytesWritten = 0;


  /**
   * State: The current state for the component
   */
  protected int state = 0;

  /**
   * Encoding: The encoding used for strings in archives
   */
  protected String encoding = "";

  /**
   * Aborted: true if and only if the user has aborted the operation
   */
  protected boolean aborted = false;

  /**
   * Delete on Abort: if true, deletes on abort, true by default
   */
  protected boolean deleteOnAbort = true;

  /**
   * Close after compress: true if and only if the user wants to close the
   * stream after compressing.
   */
  protected boolean closeAfterCompress = true;

  /**
   * Close after extract: true if and only if the user wants close the stream
   * after extracting.
   */
  protected boolean closeAfterExtract = true;

  /**
   * Sets whether the data read is written to the file specified in FileName or
   * not.
   */
  protected boolean writeToFile = true;

  /**
   * Sets whether to preserve the modified time of the files in the archive.
   */
  protected boolean preserveModifiedTime = true;

  /**
   * Stream that receives the output when no archive file is set
   */
  protected OutputStream outputStream = null;

  /**
   * The compressed input
   */
  protected InputStream inputStream = null;

  /**
   * True when the available byte count of the input is the expected entry size
   */
  protected boolean knownSize = false;

  /**
   * When running the listener is held
   */
  CryptoListener2 listener = null;

  /**
   *  True if existing files should be overwritten.
   */
  protected boolean overwriteExisting = true;

  /**
   *  Default response passed to the listener on errors; when true the error
   *  is not thrown.
   */
  protected boolean confirmOverwrite = false;

  /**
   *  True if readonly files should be overwritten.
   */
  protected boolean overwriteReadonly = false;

  /**
   * Number of retries allowed for an operation; this class never reads it.
   */
  protected int retryCount = 4;

  /**
   *  Sets whether data should be streamed to the Listener instead of a file
   */
  protected boolean streaming = false;

  /**
   *  Stores the total number of bytes processed (in or out, depending on the
   *  operation that is being performed)
   */
  protected long bytesProcessed = 0;

  /**
   *  Contains the total number of bytes that will be processed.
   */
  protected long totalBytes = 0;

  /**
   *  The path of the archive file
   */
  protected String archivePath = "";

  /**
   * Constructor for the ArchiveStream class.
   */
  public ArchiveStream(Object cparent) {
    super(cparent);
    // The component starts with no active operations.
    setActiveCount(0);
  }

  /**
   * Returns true if this component is busy.
   */
  protected boolean isBusy() {
    // States 2 and 3 count as busy; setters that change the input or output refuse to run while
    // busy.
    return (state == 2) || (state == 3);
  }

  /**
   * Helper method to determine a files attributes based on it's File object.
   */
  protected int getFileAttributes(File file, boolean isDir) {
    return getFileAttributes(file, isDir, true);
  }

  /**
   * Helper method to determine a files attributes based on it's File object.
   */
  protected int getFileAttributes(File file, boolean isDir, boolean first) {
    int ret = 0;
    // On the first call the caller's isDir flag decides the directory bit, so an entry known to be
    // a directory is marked even if the path is not one on disk yet; later calls ask the file
    // system.
    if (first ? isDir : file.isDirectory()) {
      // Directory bit 16 is assigned, not ORed, so it is the base that the hidden and read-only
      // bits are added to.
      ret = 16;
    }

    if (file.isHidden()) {
      ret |= 2;
    }

    if (!file.canWrite()) {
      ret |= 1;
    }

    return ret;
  }

  /**
   * Fires the error event and resets the component.
   */
  protected void throwError(int code, String description)
    throws DecodeException {
    // State is reset before the throw so the component is not left busy by an error.
    resetState();

    throw new DecodeException(code, description);
  }

  /**
   * Fires the error event and resets the component.
   */
  protected void handleException(Exception e) throws DecodeException {
    // Every exception leaves this method as a DecodeException; one that already is a
    // DecodeException is rethrown unchanged so its code is kept.
    resetState();

    if (e instanceof DecodeException) {
      throw (DecodeException) e;
    }

    throw new DecodeException(e);
  }

  /**
   * Reports an error to the listener and throws it unless the listener
   * accepts it.
   */
  protected void confirmAction(String description, int code, int op, String fn)
    throws DecodeException {
    // The one-element array is an out parameter: the listener may flip it to accept the error.
    // With no listener, confirmOverwrite alone decides whether the error is thrown.
    boolean[] res = new boolean[1];
    res[0] = confirmOverwrite;
    notifyError(description, code, op, fn, res);

    if (!res[0]) {
      throw new DecodeException(code, description);
    }
  }

  /**
   * Hook called before an error is thrown; does nothing here.
   */
  private void resetState() {

  }

  /**
   * Sets the input for a decoded archive.
   */
  protected void setInputBytes(byte[] mInBytes) throws DecodeException {
    if (isBusy()) {
      throwError(125, "Component is busy.");
    }

    // Any half-finished output is flushed and the state returned to idle before the new input
    // replaces the old one.
    resetToIdle();

    inputStream = new ByteArrayInputStream(mInBytes);
    // Input bytes and an archive path are exclusive; clearing the path makes later reads come from
    // the byte array.
    archivePath = "";
  }

  /**
   * Resets the state without firing events.
   */
  protected void resetToIdle() {
    if (state != 0) // idle state
    {
      try {
        // Flush failures are ignored because this path must reach idle without firing events.
        finishOutput();
      } catch (IOException e) {
      }
    }

    state = 0;
  }

  /**
   * Set the Locked value.
   */
  @Override
  public void setLocked(boolean newValue) {
    // Output is finished only on the change from unlocked to locked, so locking twice does not
    // flush twice.
    if (newValue && !locked) {
      try {
        finishOutput();
      } catch (Exception e) {
      }
    }

    super.setLocked(newValue);
  }

  /**
   * Sets whether or not to confirm overwrites.
   */
  public void setConfirmOverwrite(boolean confirm) {
    confirmOverwrite = confirm;
  }

  /**
   * Set the Streaming value.
   */
  public void setStreaming(boolean value) throws DecodeException {
    if (isBusy()) {
      throwError(125, "Component is busy.");
    }

    streaming = value;
  }

  /**
   * Get the Streaming value.
   */
  public boolean isStreaming() {
    return streaming;
  }

  /**
   * sets the encoding
   */
  protected void setEncoding(String val) {
    encoding = val;
  }

  /**
   * Set the archive path.
   */
  public void setArchivePath(String fn) throws DecodeException {
    if (isBusy()) {
      throwError(125, "Component is busy.");
    }

    archivePath = fn;
  }

  /**
   * Get the archive path.
   */
  public String getArchivePath() {
    return (String) archivePath;
  }

  /**
   * Do all the preliminary steps for creating a file: setup, errors, confirm
   * overwrite, write a test file.
   */
  boolean prepareOutputFile(String[] names, int op)
    throws IOException, DecodeException {
    boolean result = true;
    boolean retValue = false;
    // The listener may rename the target through names[0]; the original name is kept to tell a
    // rename from a refusal.
    String origName = names[0];

    if (new File(names[0]).exists()) {
      boolean[] res = new boolean[1];
      res[0] = overwriteExisting;
      notifyOverwrite(names, res);

      // A refusal blocks the write only if the name was not changed; a new name is taken as a new
      // target and goes on.
      if (origName.equals(names[0]) && !res[0]) {
        result = false;
      }
    }

    File aFile = new File(names[0]);

    if (aFile.exists() && result) {
      if (!aFile.canWrite()) {
        if (overwriteReadonly) {
          // A read-only file is deleted first when overwriteReadonly is set, so the test open
          // below can create it again.
          aFile.delete();
        } else {
          // Without that permission the listener decides; if it accepts, the file is skipped
          // rather than the operation aborted.
          confirmAction("File " + names[0] + " exists and is readonly.", 112, op, names[0]);
          result = false;
        }
      }
    }

    if (result) {
      try {
        // Opening and closing the file tests that it can be written and truncates it to empty
        // before data is written.
        new FileOutputStream(names[0]).close();
      } catch (IOException ioe) {
        confirmAction("Unable to write file: "
          + DecodeException.messageOf(ioe), 112, op, names[0]);
        // A failed test write that the listener accepted returns false, so the entry is skipped.
        return retValue;
      }
    }

    retValue = result;
    return retValue;
  }

  /**
   * Gets the operation ready for execution by performing value checks and
   * setting up error handling.
   */
  protected boolean validateOutput() throws IOException, DecodeException {
    boolean retValue = true;

    if (isBusy()) {
      throwError(125, "Component is busy.");
    }

    // Counters and the abort flag are cleared for each new operation.
    bytesProcessed = 0;
    aborted = false;

    // An empty archive path with no output stream is only valid when data goes to the listener by
    // streaming.
    if (archivePath.equals("")) {
      if (outputStream == null) {
        if (!streaming) {
          throwError(119, "No output would be produced. Specify an archive or enable streaming.");
        }
      }
    } else {
      try {
        String[] tempNames = new String[1];
        tempNames[0] = (String) archivePath;
        createParentDirs((String) archivePath);
        retValue = prepareOutputFile(tempNames, 0);
        // The listener may have renamed the archive during overwrite confirmation, so the possibly
        // new name is stored back.
        archivePath = tempNames[0];

        if (retValue) {
          createParentDirs((String) archivePath);
        }
      } catch (IOException ioe) {
        handleException(ioe);
        retValue = false;
      }
    }

    return retValue;
  }

  /**
   * Checks for a root, then ensures all the necessary directories exist
   * setting up error handling.
   */
  protected void createParentDirs(String fileName) throws DecodeException {
    String root = getRootPrefix(fileName);

    // An empty root means a bare file name in the current directory, so no directories are made.
    if ((root != null) && (root.length() != 0) && !new File(root).exists()) {
      if (!makeDirectories(root)) {
        throwError(113, "Failed to create necessary directories.");
      }
    }
  }

  /**
   * Attempts to make the directories necessary for the file.
   */
  private boolean makeDirectories(String fileName) {
    return (new File(fileName)).mkdirs();
  }

  /**
   * Writes the data from an input stream to disk or to the listener,
   * handling errors.
   */
  boolean extractEntry(String fileName, String archiveName,
    InputStream inStream, long modifiedTime, int op)
    throws IOException, DecodeException {
    boolean retValue = true;
    int numBytes;

    // With no file name there is nowhere to write unless streaming is on, so the entry is skipped.
    if (fileName.equals("") && !streaming) {
      retValue = false;
    } else {
      FileOutputStream outputFile = null;

      if (!fileName.equals("") && writeToFile) {
        if (!archivePath.equals("")) {
          // Canonical paths are compared so that a relative or differently spelled path to the
          // archive itself is still caught before it is truncated.
          if (new File(fileName).getCanonicalPath().equals(
            new File(archivePath).getCanonicalPath())) {
            throw new IOException("Archive may not be overwritten when decompressing.");
          }
        }

        String[] tempNames = new String[1];
        tempNames[0] = fileName;
        boolean result = prepareOutputFile(tempNames, op);

        if (!result) {
          return false;
        }

        fileName = tempNames[0];
        outputFile = new FileOutputStream(fileName);
      }

      try {
        byte[] mOutBuffer = new byte[bufferSize];
        numBytes = 0;

        int sizeLeft = 0;

        if (knownSize) {
          // With knownSize, available() is taken as the full entry length so a short read can be
          // detected as an early EOF after the loop.
          sizeLeft = inStream.available();
        }

        while (true) {
          // The loop runs until read returns 0 or less, so aborting still drains the input but
          // writes and reports nothing more.
          numBytes = inStream.read(mOutBuffer, 0, mOutBuffer.length);

          if (numBytes <= 0) {
            break;
          }

          if (!aborted) {
            if (inStream instanceof ByteCountingSource) {
              if (!supportsPosition()) {
                // When the source counts its own bytes and positions are not supported, its count
                // is used in place of a running sum, since it reflects compressed input read.
                bytesProcessed = ((ByteCountingSource) inStream).getBytesRead();
              } else {
                bytesProcessed += numBytes;
              }
            } else {
              bytesProcessed += numBytes;
            }

            if (streaming) {
              // Only streaming passes the data to the listener; otherwise just the progress count
              // is reported.
              reportProgress(mOutBuffer, numBytes, archiveName, bytesProcessed);
            } else {
              reportProgress(null, 0, archiveName, bytesProcessed);
            }

            sizeLeft -= numBytes;

            if (outputFile != null) {
              outputFile.write(mOutBuffer, 0, numBytes);
            }

            // Yields between buffers so other work and abort requests can be handled.
            waitFor(0);
          }
        }

        if (totalBytes == 0) {
          // With an unknown total, 100 percent is reported once at the end because no proportional
          // progress was possible.
          notifyProgress(null, archiveName, 0, 100);
        }

        // For example, available() was 1000 but the stream ended after 900 bytes: 100 bytes remain
        // and an EOF error is raised unless the listener accepts it.
        if (knownSize && (sizeLeft != 0) && !aborted) {
          boolean[] responses = new boolean[1];
          responses[0] = false;
          notifyError("Unexpected EOF in archive.", 156, op, fileName, responses);

          if (!responses[0]) {
            throwError(156, "Unexpected EOF in archive.");
          }
        }
      } catch (Exception e) {
        if (outputFile != null) {
          try {
            outputFile.close();
          } catch (Exception ex) {
          }
        }

        handleException(e);
      }

      try {
        // Entry and archive readers belong to the enclosing archive and stay open for the
        // following entries; other streams are closed here, and closing is where a CRC check may
        // fail.
        if ((!(inStream instanceof RangeInputStream))
          && !(inStream instanceof ArchiveReader)) {
          inStream.close();
        }
      } catch (DecodeException cfe) {
        if (outputFile != null) {
          try {
            outputFile.close();
          } catch (Exception ex) {
          }
        }

        // A CRC mismatch found on close is reported through the listener and is not reported after
        // an abort; other decode errors are rethrown.
        if (cfe.getErrorCode() == 127) {
          if (!aborted) {
            confirmAction("The CRC checksum is incorrect.", 127, op, fileName);
          }
        } else {
          throw cfe;
        }
      }

      if (!fileName.equals("") && writeToFile) {
        // outputFile is never null here because this branch uses the same condition under which it
        // was opened.
        outputFile.close();

        // A file from an aborted extraction holds partial data and is removed when deleteOnAbort
        // is set.
        if (aborted && deleteOnAbort) {
          try {
            (new File(fileName)).delete();
          } catch (Exception ex) {
          }
        } else {
          if (preserveModifiedTime) {
            try {
              // setLastModified returns false rather than throwing on many failures, so both
              // outcomes are reported.
              if (!(new File(fileName)).setLastModified(modifiedTime)) {
                confirmAction("Unable to set file date.", 128, op, fileName);
              }
            } catch (Exception e) {
              confirmAction("Unable to set file date.", 128, op, fileName);
            }
          }
        }
      }

      retValue = true;
    }

    return retValue;
  }

  /**
   * Gets a ConfigurationSetting.
   */
  @Override
  protected String getConfigProperty(NameValueParam attr)
    throws DecodeException {
    String retValue;

    // A bare attribute reads the setting; one with a value sets it and returns an empty string.
    // Unknown names go to the parent class.
    if (attr.nameEquals("encoding")) {
      if (attr.isBare()) {
        retValue = encoding;
      } else {
        setEncoding(attr.getValue());
        retValue = "";
      }
    } else if (attr.nameEquals("overwritereadonlyfiles")) {
      if (attr.isBare()) {
        retValue = "" + (boolean) overwriteReadonly;
      } else {
        overwriteReadonly = attr.parseBoolean();
        retValue = "";
      }
    } else if (attr.nameEquals("DeleteOnAbort")) {
      if (attr.isBare()) {
        retValue = "" + (boolean) deleteOnAbort;
      } else {
        deleteOnAbort = attr.parseBoolean();
        retValue = "";
      }
    } else if (attr.nameEquals("CloseStreamAfterCompress")) {
      if (attr.isBare()) {
        retValue = "" + (boolean) closeAfterCompress;
      } else {
        closeAfterCompress = attr.parseBoolean();
        retValue = "";
      }
    } else if (attr.nameEquals("CloseStreamAfterExtract")) {
      if (attr.isBare()) {
        retValue = "" + (boolean) closeAfterExtract;
      } else {
        closeAfterExtract = attr.parseBoolean();
        retValue = "";
      }
    } else if (attr.nameEquals("WriteToFile")) {
      if (attr.isBare()) {
        retValue = "" + (boolean) writeToFile;
      } else {
        writeToFile = attr.parseBoolean();
        retValue = "";
      }
    } else if (attr.nameEquals("PreserveModifiedTime")) {
      if (attr.isBare()) {
        retValue = "" + (boolean) preserveModifiedTime;
      } else {
        preserveModifiedTime = attr.parseBoolean();
        retValue = "";
      }
    } else {
      retValue = super.getConfigProperty(attr);
    }

    return retValue;
  }

  /**
   * Reports progress to the listener during an operation.
   */
  public void reportProgress(byte[] mOutBuffer, int numBytes,
    String entryFileName, long bytesProcessed) {
    long mappedProgress = 0;

    if (totalBytes != 0) {
      // Percentage of the total, for example 2048 of 8192 bytes gives 25. The multiply happens in
      // long, so large totals do not overflow.
      mappedProgress = (100 * bytesProcessed) / (totalBytes);
    }

    // A partly filled buffer is copied to an array of exact length so the listener never sees
    // stale bytes past numBytes.
    if ((numBytes != 0) && (numBytes < mOutBuffer.length)) {
      byte[] mValueBuffer = new byte[numBytes];
      System.arraycopy(mOutBuffer, 0, mValueBuffer, 0, numBytes);
      notifyProgress(mValueBuffer, entryFileName, bytesProcessed,
        (int) mappedProgress);
    } else {
      notifyProgress(mOutBuffer, entryFileName, bytesProcessed,
        (int) mappedProgress);
    }
  }

  /**
   * Function to notify the listener progressing.
   */
  protected void notifyProgress(byte[] mOutBuffer, String entryFileName,
    long bytesProcessed, int mappedProgress) {
    //create the listener event.
    if (listener != null) {
      listener.notifyData(mOutBuffer, entryFileName, bytesProcessed,
        mappedProgress);
    }
  }

  /**
   * Notifies the listener For Overwrite operations.
   */
  public void notifyOverwrite(String[] fileNames, boolean[] response) {
    if (listener != null) {
      listener.notifyStatus(fileNames, response);
    }
  }

  /**
   * Notifies the listener of Error events.
   */
  public void notifyError(String errorMessage, int errorCode, int op,
    String aName, boolean[] response) {
    if (listener != null) {
      listener.notifyEncryptedDataInfo(errorMessage, errorCode, op, aName,
        response);
    }
  }

  /**
   * Forwards a prompt to the listener.
   */
  public void notifyPrompt(int promptType, boolean[] response) {
    if (listener != null) {
      listener.notifyProgress(promptType, response);
    }
  }

  /**
   * Forwards a value to the listener.
   */
  public void notifyTotal(int value) {
    if (listener != null) {
      listener.notifyError(value);
    }
  }

  /**
   * Converts slashes to platform specific separator chars.
   */
  protected String toNativePath(String archivePath) {
    return archivePath.replace('/', separatorChar);
  }

  /**
   * Strips a drive prefix and converts all separator chars to forward slashes.
   */
  protected String toArchivePath(String archivePath) {
    // Everything up to and including the last ':' is dropped, so "C:\dir\f" becomes "\dir\f"
    // before separators become '/'.
    int si = archivePath.lastIndexOf(':');

    if (si != -1) {
      si++;
      archivePath = archivePath.substring(si);
    }

    return archivePath.replace(separatorChar, '/');
  }

  /**
   * Helper function to get the path portion of the archive path.
   */
  protected String getRootPrefix(String archivePath) {
    String root = "";

    int si = lastSeparatorIndex(archivePath);

    // if it's in the root dir, get the first byte
    if (si == 0) {
      // A separator at index 0 means the file is at the root, so the root is that separator alone,
      // for example "/" from "/f".
      root = archivePath.substring(0, 1);
    } else if (si == -1) {
      root = "";
    } // check for the drive on win32 systems
    else if ((si > 1) && (archivePath.charAt(si - 1) == ':')) {
      si++;
      root = archivePath.substring(0, si);
    } // this is the folder
    else {
      root = archivePath.substring(0, si);
    }

    return root;
  }

  /**
   * Helper function to get the name portion of the archive path.
   */
  protected String getFileName(String archivePath) {
    int si = lastSeparatorIndex(archivePath);

    if (si != -1) {
      si++;
      archivePath = archivePath.substring(si);
    }

    return archivePath;
  }

  /**
   * Helper function to return the index of the last '\\' or '/' in the path.
   */
  protected int lastSeparatorIndex(String path) {
    int si = path.lastIndexOf('\\');
    int si2 = path.lastIndexOf('/');

    // Both separators are checked so paths in either style split correctly on any platform; the
    // later index wins and -1 means neither is present.
    return (si <= si2 ? si2 : si);
  }

  /**
   * When false, progress is taken from the byte count of a
   * ByteCountingSource.
   */
  protected boolean supportsPosition() {
    return false;
  }

  /**
   * Other names the archive components use for waitFor: each yields between steps so that other
   * work and an abort request are handled.
   */
  void checkAbort(int milliseconds) throws ComponentException { waitFor(milliseconds); }

  void notifyEntry(int milliseconds) throws ComponentException { waitFor(milliseconds); }

  void updateProgress(int milliseconds) throws ComponentException { waitFor(milliseconds); }

  /**
   * Completes any outstanding IO Operations.
   */
  protected abstract void finishOutput() throws IOException;
}
