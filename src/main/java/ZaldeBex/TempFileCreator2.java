package ZaldeBex;

import java.io.File;
import java.io.IOException;

/**
 * Creates temporary files with prefix ipw in the given directory when it exists, otherwise in the
 * default temp directory.
 */
class TempFileCreator2 implements TempFileProvider {
    @Override
    public File createTempFile() throws DecodeException {
        return createTempFile(null);
    }

    @Override
    public File createTempFile(String str) throws DecodeException {
        try {
            File file;
            if (str == null || str.length() <= 0) {
                file = null;
            } else {
                File file2 = new File(str);
                // A directory that does not exist is quietly replaced by the system default, so
                // creation does not fail.
                file = file2.exists() ? file2 : null;
            }
            return File.createTempFile("ipw", null, file);
        } catch (IOException e) {
            String str2 = "Error creating temporary file: ";
            throw new DecodeException(285, str2 + DecodeException.messageOf(e));
        }
    }
}
