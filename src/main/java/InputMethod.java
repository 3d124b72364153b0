/*
 * A source of body bytes that can fill a buffer and move its position.
 */
import java.io.IOException;

interface InputMethod
{
    int read(byte[] buffer)
            throws IOException;

    void seek(long pos)
            throws IOException;
}
