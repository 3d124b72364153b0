/*
 * Starts a second SWServer with a 200 ms delay, a speed of 80 and 1024-byte buffers, and no
 * keep-alive. It checks that a 4096-byte file arrives whole but no faster than the throttle
 * allows, and that a keep-alive request is answered with Connection: Close.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A second configuration of the static settings: throttled, without keep-alive. */
public class SWServerThrottleTest
{
    @ClassRule
    public static TemporaryFolder s_home = new TemporaryFolder();

    static int s_port;

    @BeforeClass
    public static void startServer() throws Exception
    {
        // Cycles through the letters a to z, 4096 one-byte chars, which makes exactly four
        // 1024-byte buffers.
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 4096; i++)
        {
            text.append((char) ('a' + i % 26));
        }
        SWServerTest.write(s_home.getRoot(), "big.txt", text.toString());
        s_port = SWServerTest.start(new String[] {
                "-delay=200", "-speed=80", "-buffer=1024", s_home.getRoot().getPath()});
    }

    @Test
    public void throttledTransferWaitsTheDelayAndBetweenBuffers() throws Exception
    {
        // 1024 bytes at 80 Kbits/s (10 bits a byte): 125 ms a buffer, slept after each of the 4
        long start = System.currentTimeMillis();
        String response = SWServerTest.request(s_port, "GET /big.txt HTTP/1.1\r\n\r\n");
        long elapsed = System.currentTimeMillis() - start;
        assertEquals(4096, SWServerTest.body(response).length());
        // The lower bound counts the delay and three buffer waits: 200 + 375 = 575 ms.
        assertTrue("elapsed " + elapsed, elapsed >= 200 + 3 * 125);
    }

    @Test
    public void withoutTheOptionKeepAliveIsRefused() throws Exception
    {
        // Without the keepalive option the server is expected to answer Close and end the
        // connection, which is what lets request return.
        String response = SWServerTest.request(s_port,
                "HEAD /big.txt HTTP/1.1\r\nConnection: keep-alive\r\n\r\n");
        assertTrue(SWServerTest.head(response).contains("\nConnection: Close\n"));
    }
}
