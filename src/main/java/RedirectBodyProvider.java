/*
 * Builds a 301 response: the target is kept in m_location and also shown in the page as a link.
 */
import java.io.IOException;
import java.io.PrintStream;

class RedirectBodyProvider
    extends BodyProvider
{
    RedirectBodyProvider(String location)
    {
        m_location = location;
        m_httpFlag = "301 Moved Permanently";
    }

    public long output(PrintStream ps)
            throws IOException
    {
        ps.println("<HTML>");
        ps.println("<HEAD>");
        ps.println(new StringBuffer("<TITLE>").append(m_httpFlag).append(
                "</TITLE>").toString());
        ps.println("</HEAD>");
        ps.println("<BODY>");
        // Escaping keeps a quote in the location from ending the HREF attribute early.
        ps.println(new StringBuffer("Moved to <A HREF='").append(escape(m_location)).
                append("'>here</A>.").toString());
        ps.println("</BODY>");
        ps.println("</HTML>");
        return 0;
    }
}
