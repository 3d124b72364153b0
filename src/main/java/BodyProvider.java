/*
 * Base of all response bodies: each subclass sets the status text, connection, date and location
 * fields in its constructor, then writes its body with output. The default header is written by
 * SWServer, which is given this provider.
 */
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;

abstract class BodyProvider
{
    static final String HTTPOKFlag = "200 OK";
    static final String HTTPPartialFlag = "206 Partial Content";

    public String m_httpFlag = HTTPOKFlag;
    public boolean m_closeConnection = true;
    public Date m_lastModified = null;
    public String m_location;

    BodyProvider()
    {
        m_location = null;
    }

    // escapes the characters that would end an attribute or start markup
    static String escape(String text)
    {
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            // indexOf gives c's position among the five special characters, and the entity at the
            // same index replaces it; -1 keeps c, so "a<b" becomes "a&lt;b".
            int k = "&<>\"'".indexOf(c);
            sb.append(k < 0 ? String.valueOf(c) :
                    new String[] {"&amp;", "&lt;", "&gt;", "&quot;", "&#39;"}[k]);
        }
        return sb.toString();
    }

    public void outputHeader(PrintStream ps) throws IOException
    {
        SWServer.WriteHTTPSimpleHeader(ps, this);
    }

    public abstract long output(PrintStream ps)
            throws IOException;
}
