/*
 * Serves a whole file or one byte range of it. A non-null range makes the response 206; the header
 * then gives the range length and a Content-Range, and output seeks to the range start before
 * copying. An end of -1 stands for the file's last byte.
 */
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

class FileBodyProvider
    extends FileBodyProviderBase
{
    /**
     * Start and end offsets, both inclusive; end may be -1.
     */
    long[] m_range;

    FileBodyProvider(
            InputMethod inputMethod
            , boolean closeConnection
            , String contentType
            , File file
            , long[] range)
    {
        super(inputMethod, closeConnection, contentType, file);
        m_range = range;
        if (m_range != null)
        {
            m_httpFlag = HTTPPartialFlag;
        }
    }

    public void outputHeader(PrintStream ps)
            throws IOException
    {
        SWServer.WriteHTTPHeaderStart(ps, this);
        long fileSize = m_file.length();
        if (m_range != null)
        {
            long start = m_range[0];
            long end = m_range[1];
            if (end == -1)
            {
                end = fileSize - 1;
            }

            // Bounds are inclusive, so a range {100, -1} on a 1000-byte file becomes 100..999 with
            // length 900.
            SWServer.WriteHTTPContentLength(ps, end - start + 1);
            SWServer.WriteHTTPContentRange(ps, start, end, fileSize);
        }
        else
        {
            SWServer.WriteHTTPContentLength(ps, fileSize);
        }
        SWServer.WriteHTTPHeaderEnd(ps, this, m_contentType);
    }

    public long output(PrintStream ps)
            throws IOException
    {
        // Without an input nothing is written and zero bytes are reported.
        if (m_inputMethod == null)
        {
            return 0;
        }
        long fileSize = m_file.length();
        long count;
        if (m_range == null)
        {
            return Output(ps, m_inputMethod, fileSize);
        }
        else
        {
            long start = m_range[0];
            long end = m_range[1];
            if (end == -1)
            {
                end = fileSize - 1;
            }
            count = end - start + 1;
            // The seek must come first, since Output copies from the input's current position.
            m_inputMethod.seek(start);
            return Output(ps, m_inputMethod, count);
        }
    }
}
