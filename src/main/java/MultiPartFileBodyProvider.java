/*
 * Serves several byte ranges of one file as a multipart/byteranges body. The header carries only
 * the multipart content type and the fixed boundary. Each part gets a boundary line, the file's
 * content type and its Content-Range, then a blank line and the range bytes. A closing boundary
 * ending in -- follows the last part, and output returns the bytes copied for all ranges.
 */
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

class MultiPartFileBodyProvider
    extends FileBodyProviderBase
{
    public static String Boundary = "ABCXYZ";

    long[][] m_ranges;

    MultiPartFileBodyProvider(
            InputMethod inputMethod
            , boolean closeConnection
            , String contentType
            , File file
            , long[][] ranges)
    {
        super(inputMethod, closeConnection, contentType, file);
        m_ranges = ranges;
        m_httpFlag = HTTPPartialFlag;
    }

    public void outputHeader(PrintStream ps)
            throws IOException
    {
        SWServer.WriteHTTPHeaderStart(ps, this);
        SWServer.WriteHTTPHeaderEnd(ps, this, new StringBuffer(
                "multipart/byteranges; boundary=").append(Boundary).toString());
    }

    public long output(PrintStream ps)
            throws IOException
    {
        if (m_inputMethod == null)
        {
            return 0;
        }
        int len = m_ranges.length;
        long fileSize = m_file.length();
        long xferCount = 0;

        for (int i = 0; i < len; i++)
        {
            long[] range = m_ranges[i];
            long start = range[0];
            long end = range[1];
            if (end == -1)
            {
                end = fileSize - 1;
            }
            // End -1 means the last byte; the range {0, 99} gives a 100-byte part.
            long count = end - start + 1;
            ps.println();
            ps.println(new StringBuffer("--").append(Boundary).toString());
            SWServer.WriteHTTPContentType(ps, m_contentType);
            SWServer.WriteHTTPContentRange(ps, start, end, fileSize);
            ps.println();

            // Every part seeks to its own start. A random-access input can therefore serve ranges
            // in any order, but a stream input throws on any seek after its first read.
            m_inputMethod.seek(start);
            xferCount += Output(ps, m_inputMethod, count);
        }
        ps.println();
        ps.println(new StringBuffer("--").append(Boundary).append("--").toString());

        return xferCount;
    }
}
