/*
 * Adapts a RandomAccessFile to InputMethod, so a seek may move to any position, before or after
 * reads, and ranges can be served in any order.
 */
import java.io.IOException;
import java.io.RandomAccessFile;

class RandomAccessInputMethod
    implements InputMethod
{
    RandomAccessFile m_randomAccessFile;

    public RandomAccessInputMethod(RandomAccessFile randomAccessFile)
    {
        m_randomAccessFile = randomAccessFile;
    }

    public int read(byte[] buffer)
            throws IOException
    {
        return m_randomAccessFile.read(buffer);
    }

    public void seek(long pos)
            throws IOException
    {
        m_randomAccessFile.seek(pos);
    }
}
