/*
 * Starts one SWServer from its main method on a free local port, serving a temporary home folder
 * filled with fixture files, and captures the settings banner it prints. Each test then sends raw
 * HTTP text over a socket. The request helper reads until the server closes the connection, while
 * readResponse reads exactly one answer by its Content-Length so the connection can be reused.
 * status, head and body split an answer on bare '\n' line ends and on the blank line between head
 * and body. All tests share the port and banner that startServer sets.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SWServerTest
{
    @ClassRule
    public static TemporaryFolder s_home = new TemporaryFolder();
    @ClassRule
    public static TemporaryFolder s_outside = new TemporaryFolder();

    static int s_port;
    static String s_homeArg;
    static String s_banner;

    @BeforeClass
    public static void startServer() throws Exception
    {
        // The fixtures cover several cases: mixed-case and spaced names, nested directories, a
        // directory holding the default file, names with a quote and angle brackets for escaping,
        // a directory name with an apostrophe for the redirect link, and a '%' not followed by two
        // hex digits.
        write(s_home.getRoot(), "Hello.TXT", "hello world\n");
        write(s_home.getRoot(), "my file.txt", "spaced");
        write(s_home.getRoot(), "Sub/Inner/a.txt", "aaa");
        write(s_home.getRoot(), "docs/index.html", "<p>docs</p>");
        write(s_home.getRoot(), "Sub/a'b<i>.txt", "");
        write(s_home.getRoot(), "Sub/it's/a.txt", "");
        write(s_home.getRoot(), "100%.txt", "");
        // This file lies in a sibling temporary folder, so a request that climbs out of the home
        // folder must not reach it.
        write(s_outside.getRoot(), "a-directory-beside-the-home-dir/s.txt", "secret");
        // Eleven empty files, which the many/ listing test expects to be shown in two tables.
        for (int i = 0; i < 11; i++)
        {
            write(s_home.getRoot(), "many/f" + i + ".txt", "");
        }
        PrintStream out = System.out;
        ByteArrayOutputStream banner = new ByteArrayOutputStream();
        // Standard output goes into banner until the finally block restores it. The home argument
        // built next replaces each segment of the current directory with "..": with current
        // directory /a/b and home /tmp/x it becomes ../../tmp/x after the leading slash is cut.
        System.setOut(new PrintStream(banner, true));
        // the home dir as a user often gives it: relative to the current directory
        s_homeArg = (new File(".").getCanonicalPath().replaceAll("[^/]+", "..")
                + s_home.getRoot().getCanonicalPath()).substring(1);
        try
        {
            // The keep-alive timeout is 1 second and index.html is the default file; the banner
            // checks and the keep-alive test depend on both.
            s_port = start(new String[] {"-keepalive=1", s_homeArg, "index.html"});
        }
        finally
        {
            System.setOut(out);
        }
        s_banner = banner.toString();
    }

    /**
     * Creates any missing parent directories, then writes the text as ISO-8859-1 so each char is
     * one byte; an empty text makes an empty file.
     */
    static void write(File home, String path, String text) throws IOException
    {
        File file = new File(home, path);
        file.getParentFile().mkdirs();
        FileOutputStream stream = new FileOutputStream(file);
        stream.write(text.getBytes("ISO-8859-1"));
        stream.close();
    }

    /** Starts SWServer.main on a free port, as a user would, and waits until it accepts. */
    static int start(String[] args) throws Exception
    {
        // Binding port 0 lets the system pick a free port; the probe is closed so the server can
        // bind that port itself.
        ServerSocket probe = new ServerSocket(0);
        int port = probe.getLocalPort();
        probe.close();
        final String[] fullArgs = new String[args.length + 1];
        fullArgs[0] = "-port=" + port;
        System.arraycopy(args, 0, fullArgs, 1, args.length);
        Thread server = new Thread()
        {
            public void run()
            {
                SWServer.main(fullArgs);
            }
        };
        // A daemon thread keeps the running main from holding the test JVM open.
        server.setDaemon(true);
        server.start();
        // Polls up to 300 times with 100 ms pauses, about 30 seconds in all; the first connection
        // that succeeds shows the server is listening and is closed at once.
        for (int i = 0; i < 300; i++)
        {
            try
            {
                new Socket("127.0.0.1", port).close();
                return port;
            }
            catch (IOException notYet)
            {
                Thread.sleep(100);
            }
        }
        throw new IOException("SWServer did not start on port " + port);
    }

    static Socket connect(int port) throws IOException
    {
        Socket socket = new Socket("127.0.0.1", port);
        // A hung read fails after 20 seconds instead of blocking the test run.
        socket.setSoTimeout(20000);
        return socket;
    }

    /** Sends one request and reads the answer until the server closes the connection. */
    static String request(int port, String request) throws IOException
    {
        Socket socket = connect(port);
        try
        {
            socket.getOutputStream().write(request.getBytes("ISO-8859-1"));
            // ISO-8859-1 maps each byte to one char, so body lengths in chars equal byte counts.
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
            StringBuffer response = new StringBuffer();
            int c;
            while ((c = in.read()) != -1)
            {
                response.append((char) c);
            }
            return response.toString();
        }
        finally
        {
            socket.close();
        }
    }

    static String get(String path) throws IOException
    {
        // No Connection header is sent, so request can read until the server closes.
        return request(s_port, "GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n");
    }

    /** Reads one answer whose body is as long as its Content-Length, leaving the connection open. */
    static String readResponse(BufferedReader in) throws IOException
    {
        StringBuffer response = new StringBuffer();
        int length = 0;
        String line;
        // readLine drops the line ends and the loop stops at the blank line; the head is rebuilt
        // with '\n' so status, head and body work on it as on a raw answer.
        while ((line = in.readLine()) != null && line.length() > 0)
        {
            response.append(line).append('\n');
            if (line.startsWith("Content-Length: "))
            {
                // The prefix "Content-Length: " is 16 chars long, so the number starts at index
                // 16; with no such header, length stays 0 and no body is read.
                length = Integer.parseInt(line.substring(16));
            }
        }
        response.append('\n');
        for (int i = 0; i < length; i++)
        {
            response.append((char) in.read());
        }
        return response.toString();
    }

    static String status(String response)
    {
        return response.substring(0, response.indexOf('\n'));
    }

    static String head(String response)
    {
        // Keeps the newline before the blank line: for "A\nB\n\nxy", indexOf gives 3 and the head
        // is "A\nB\n". With no blank line the result is empty.
        return response.substring(0, response.indexOf("\n\n") + 1);
    }

    static String body(String response)
    {
        // For "A\nB\n\nxy" the body starts at index 5 and is "xy".
        return response.substring(response.indexOf("\n\n") + 2);
    }

    @Test
    public void startPrintsUsageWithoutHomeDirAndTheSettingsWithIt() throws Exception
    {
        PrintStream err = System.err;
        ByteArrayOutputStream usage = new ByteArrayOutputStream();
        System.setErr(new PrintStream(usage, true));
        try
        {
            // main is called directly here, so this test only finishes if main returns after
            // rejecting the option.
            SWServer.main(new String[] {"-bogus"});
        }
        finally
        {
            System.setErr(err);
        }
        assertTrue(usage.toString().contains("*** unknown option: -bogus"));
        assertTrue(usage.toString().contains("USAGE   : SWServer [options] <home dir> [<default file>]"));
        assertTrue(s_banner.contains("HOME DIRECTORY: " + s_homeArg));
        assertTrue(s_banner.contains("DEFAULT FILE: index.html"));
        assertTrue(s_banner.contains("KEEP-ALIVE TIMEOUT: 1 s"));
    }

    @Test
    public void getFileAnswersItWithItsTypeAndLength() throws Exception
    {
        String response = get("/Hello.TXT");
        assertEquals("HTTP/1.1 200 OK", status(response));
        assertTrue(head(response).contains("\nContent-Type: text/plain\n"));
        // "hello world\n" is 12 bytes.
        assertTrue(head(response).contains("\nContent-Length: 12\n"));
        assertTrue(head(response).contains("\nLast-Modified: "));
        assertEquals("hello world\n", body(response));
        // %20 in the path is expected to be decoded to a space.
        assertEquals("spaced", body(get("/my%20file.txt")));
        assertEquals("", get("/100%.txt")); // a '%' without two hex digits: closed, not left hanging
    }

    @Test
    public void headAnswersTheHeadersOnly() throws Exception
    {
        // This request has no Host header, and the test expects an empty body.
        String response = request(s_port, "HEAD /Hello.TXT HTTP/1.1\r\n\r\n");
        assertEquals("HTTP/1.1 200 OK", status(response));
        assertTrue(head(response).contains("\nContent-Length: 12\n"));
        assertEquals("", body(response));
    }

    @Test
    public void oneRangeAnswersOnlyThoseBytes() throws Exception
    {
        // The range end is inclusive: 0-4 is 5 bytes, "hello", out of 12.
        String response = request(s_port, "GET /Hello.TXT HTTP/1.1\r\nRange: bytes=0-4\r\n\r\n");
        assertEquals("HTTP/1.1 206 Partial Content", status(response));
        assertTrue(head(response).contains("\nContent-Range: bytes 0-4/12\n"));
        assertTrue(head(response).contains("\nContent-Length: 5\n"));
        assertEquals("hello", body(response));
    }

    @Test
    public void severalRangesAnswerOnePartEach() throws Exception
    {
        // The open range "6-" runs to the last byte, 6-11 of 12, which is "world\n". Each part is
        // expected to start with a "--ABCXYZ" line and the body to end with "--ABCXYZ--".
        String response = request(s_port, "GET /Hello.TXT HTTP/1.1\r\nRange: bytes=0-1, 6-\r\n\r\n");
        assertEquals("HTTP/1.1 206 Partial Content", status(response));
        assertTrue(head(response).contains(
                "\nContent-Type: multipart/byteranges; boundary=ABCXYZ\n"));
        assertEquals("\n--ABCXYZ\nContent-Type: text/plain\nContent-Range: bytes 0-1/12\n\nhe"
                + "\n--ABCXYZ\nContent-Type: text/plain\nContent-Range: bytes 6-11/12\n\nworld\n"
                + "\n--ABCXYZ--\n", body(response));
    }

    @Test
    public void directoryListingLinksItsEntriesDirectoriesFirst() throws Exception
    {
        String root = get("/");
        assertEquals("HTTP/1.1 200 OK", status(root));
        int docs = root.indexOf("<A HREF='docs/'>DOCS</A>");
        int many = root.indexOf("<A HREF='many/'>MANY</A>");
        int sub = root.indexOf("<A HREF='Sub/'>SUB</A>");
        int hello = root.indexOf("<A HREF='Hello.TXT'>hello.txt</A>");
        int spaced = root.indexOf("<A HREF='my file.txt'>my file.txt</A>");
        // Directories come before files, and each group is sorted without regard to case (docs,
        // many, Sub). Directory names are shown in upper case and file names in lower case, while
        // the links keep the real names.
        assertTrue(root, 0 < docs && docs < many && many < sub && sub < hello && hello < spaced);
        // The root listing offers no link to a parent.
        assertFalse(root.contains("'../'"));

        String subDir = get("/Sub/");
        assertTrue(subDir.indexOf("<A HREF='../'>..</A>") > 0);
        assertTrue(subDir.indexOf("<A HREF='Inner/'>INNER</A>") > subDir.indexOf("'../'"));
        // An apostrophe is expected as &#39; and angle brackets as &lt; and &gt;, in both the link
        // and its text.
        assertTrue(subDir.contains("<A HREF='a&#39;b&lt;i&gt;.txt'>a&#39;b&lt;i&gt;.txt</A>"));
        assertEquals("aaa", body(get("/Sub/Inner/a.txt")));

        String manyDir = get("/many/");
        // split gives one more piece than there are "<TABLE" occurrences, so two tables give three
        // pieces.
        assertEquals(2, manyDir.split("<TABLE").length - 1);
    }

    @Test
    public void directoryWithTheDefaultFileAnswersThatFile() throws Exception
    {
        String response = get("/docs/");
        assertEquals("HTTP/1.1 200 OK", status(response));
        assertTrue(head(response).contains("\nContent-Type: text/html\n"));
        assertEquals("<p>docs</p>", body(response));
    }

    @Test
    public void directoryWithoutItsSlashIsRedirected() throws Exception
    {
        String response = get("/Sub/Inner");
        assertEquals("HTTP/1.1 301 Moved Permanently", status(response));
        assertTrue(head(response).contains("\nLocation: /Sub/Inner/\n"));
        // The redirect body is expected to carry the escaped target link.
        assertTrue(body(get("/Sub/it's")).contains("<A HREF='/Sub/it&#39;s/'>"));
    }

    @Test
    public void missingFileDirectoryAndPostAnswerNotFound() throws Exception
    {
        String file = get("/missing.txt");
        assertEquals("HTTP/1.1 404 Not Found", status(file));
        assertTrue(body(file).contains("FILE missing.txt not found!!!"));
        String dir = get("/nodir/");
        assertEquals("HTTP/1.1 404 Not Found", status(dir));
        assertTrue(body(dir).contains("DIR nodir/ not found!!!"));
        String post = request(s_port, "POST /form HTTP/1.1\r\nContent-Length: 0\r\n\r\n");
        assertEquals("HTTP/1.1 404 Not Found", status(post));
        assertTrue(body(post).contains("\nPOSTING form not found!!!\n"));
        // The missing name is expected to be escaped in the message as well.
        assertTrue(body(get("/a<b>.txt")).contains("FILE a&lt;b&gt;.txt not found!!!"));

        // outside the home dir: a file, the same encoded, and a directory with a longer path
        String outside = "/../" + s_outside.getRoot().getName() + "/a-directory-beside-the-home-dir/";
        // "/../" climbs from the home folder into the sibling temporary folder, since both come
        // from the same temporary directory; the encoded and the directory forms must also answer
        // 404.
        assertEquals("HTTP/1.1 404 Not Found", status(get(outside + "s.txt")));
        assertEquals("HTTP/1.1 404 Not Found", status(get(outside.replace("..", "%2e%2e") + "s.txt")));
        assertEquals("HTTP/1.1 404 Not Found", status(get(outside)));
    }

    @Test
    public void keepAliveAnswersEachRequestAloneUntilTheTimeOut() throws Exception
    {
        Socket socket = connect(s_port);
        try
        {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
            // This request asks for keep-alive and a range, so the answer has a Content-Length and
            // readResponse can stop after its body while the socket stays open.
            socket.getOutputStream().write(("GET /Hello.TXT HTTP/1.1\r\nConnection: keep-alive\r\n"
                    + "Range: bytes=0-4\r\n\r\n").getBytes("ISO-8859-1"));
            String first = readResponse(in);
            assertEquals("HTTP/1.1 206 Partial Content", status(first));
            assertTrue(head(first).contains("\nConnection: Keep-Alive\n"));
            assertEquals("hello", body(first));

            long sent = System.currentTimeMillis();
            socket.getOutputStream().write(
                    "GET /Hello.TXT HTTP/1.1\r\nConnection: keep-alive\r\n\r\n".getBytes("ISO-8859-1"));
            String second = readResponse(in);
            assertEquals("HTTP/1.1 200 OK", status(second));
            assertEquals("hello world\n", body(second));

            // After the second answer the server is expected to close the idle connection only
            // once the 1 second keep-alive timeout has passed.
            assertEquals(-1, in.read());
            assertTrue(System.currentTimeMillis() - sent >= 1000);
        }
        finally
        {
            socket.close();
        }
    }
}
