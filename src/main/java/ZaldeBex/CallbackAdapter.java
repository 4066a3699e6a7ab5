/*
 * Adapts the ProgressListener callbacks to an ArchiveWriter. Only onBlock acts: it passes its byte
 * count and block count to reportProgress, and does nothing when the writer is null. The other
 * callbacks ignore their arguments and never set a cancel flag.
 */
package ZaldeBex;

class CallbackAdapter implements ProgressListener
{
    ArchiveWriter writer = null;

    public CallbackAdapter(ArchiveWriter writer) {
        this.writer = writer;
    }

    @Override
    public void onBlock(byte[] block, String password, long count, int blockCount)
    {
        if(writer != null)
        {
            writer.reportProgress(count, blockCount);
        }
    }

    @Override
    public void onNames(String[] names, boolean[] cancel)
    {
        // no need to handle
    }

    @Override
    public void onItem(String name, int entryType, int errorType, String password, boolean[] cancel) { }

    @Override
    public void onIndex(int count, boolean[] cancel) { }

    @Override
    public void onCount(int size) { }
}
