/*
 * Adapts a plain input stream to InputMethod, seeking by skipping forward.
 */
import java.io.IOException;
import java.io.InputStream;

class InputStreamInputMethod
        implements InputMethod
{
    InputStream m_inStream;
    boolean m_read;

    public InputStreamInputMethod(InputStream inStream)
    {
        m_inStream = inStream;
    }

    public int read(byte[] buffer)
            throws IOException
    {
        m_read = true;
        return m_inStream.read(buffer);
    }

    public void seek(long pos)
            throws IOException
    {
        // A stream can skip ahead but not go back, so seek works only before the first read; after
        // one it throws InternalError.
        if (m_read)
        {
            throw new InternalError("cannot seek");
        }
        else
        {
            m_inStream.skip(pos);
        }
    }
}
