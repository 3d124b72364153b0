/*
 * Holds the input, file and content type that file bodies share, and copies bytes from the input
 * to the stream. Output reads one buffer at a time, pausing SWServer.TransferBufferDelay
 * milliseconds before every read after the first. It stops at end of input or once total bytes
 * have gone out, and returns the number written.
 */
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;

abstract class FileBodyProviderBase
    extends BodyProvider
{
    InputMethod m_inputMethod;
    File m_file;
    String m_contentType;

    static long Output(PrintStream ps, InputMethod inputMethod, long total)
            throws IOException
    {
        long xfer = 0;

        int bufferTransferSize = SWServer.TransferBufferSize;
        // A configured size below 1 is raised to 1, so each read can return at least one byte.
        bufferTransferSize = (bufferTransferSize < 1) ? 1 :
                bufferTransferSize;
        byte[] buf = new byte[bufferTransferSize];

        boolean afterFirstRead = false;
        int bytesRead;
        while (true)
        {
            if ((afterFirstRead)
                    && (SWServer.TransferBufferDelay > 0))
            {
                // An interrupt only ends the pause early; copying goes on.
                try
                {
                    Thread.sleep(SWServer.TransferBufferDelay);
                }
                catch (InterruptedException ie)
                {
                }
            }
            bytesRead = inputMethod.read(buf);
            if (bytesRead == -1)
            {
                break;
            }
            if (xfer >= total)
            {
                break;
            }
            if (bytesRead > 0)
            {
                // Trims the last chunk: with total 10, xfer 8 and 4 bytes read, only 2 are
                // written.
                if ((xfer + bytesRead) > total)
                {
                    bytesRead = (int) (total - xfer);
                }
                xfer += bytesRead;
                ps.write(buf, 0, bytesRead);
            }
            afterFirstRead = true;
        }
        return xfer;
    }

    FileBodyProviderBase(
            InputMethod inputMethod
            , boolean closeConnection
            , String contentType
            , File file)
    {
        m_inputMethod = inputMethod;
        m_closeConnection = closeConnection;
        m_file = file;
        // The modification time is taken once, when the provider is built.
        m_lastModified = new Date(m_file.lastModified());
        m_contentType = contentType;
    }
}
