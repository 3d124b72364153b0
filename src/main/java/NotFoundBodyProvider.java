/*
 * Builds a 404 page with the status text as its title and the given message, escaped, as its body;
 * output returns 0.
 */
import java.io.IOException;
import java.io.PrintStream;

class NotFoundBodyProvider
    extends BodyProvider
{
    String m_message;

    NotFoundBodyProvider(String msg)
    {
        m_message = msg;
        m_httpFlag = "404 Not Found";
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
        ps.println(escape(m_message));
        ps.println("</BODY>");
        ps.println("</HTML>");
        return 0;
    }
}
