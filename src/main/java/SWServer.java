/*
 * Runs a small multithreaded HTTP/1.1 file server. main parses options into static settings, then
 * accepts connections and starts one SWServer thread per socket. Each thread's receive loop reads
 * the request line and headers, collecting the method, path, keep-alive flag, content length and
 * byte ranges. On the blank line that ends the headers it calls handle, which copies the request
 * into instance fields and routes it to handlePosting or handleBrowsing. These map the decoded
 * path under HomeDir to a file, a directory listing, a redirect or a not-found reply. Every reply
 * goes through outputTo, which writes headers, a blank line and a provider's body, and may close
 * the stream to end the connection.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Each instance serves one accepted socket on its own thread, while the static members hold
 * settings shared by all connections.
 */
public class SWServer implements Runnable {
	
	final static public boolean HandlePosting = false;

	final static public String Version         = "1.2";

	/**
	 * When set by -debug, receive logs every raw header line.
	 */
	static public boolean Debug                = false;
	static public String  HostName             = "";
	static public String  HostAddress          = "";
	static public String  HomeDir              = "c:/";
	static public String  DefaultFile          = "";
	static public int     Port                 = 80;
	static public boolean Verbose              = false;
	static public double  TransferSpeed        = -1;        //unlimited
	static public int     TransferDelay        = 0;
	static public int     TransferBufferSize   = 10240;     //10Kb
	static public int     TransferBufferDelay  = -1;        //set by transfer speed
	/**
	 * A negative value refuses keep-alive. Zero allows it with no read timeout, and a positive
	 * value is the socket read timeout in seconds.
	 */
	static public int     KeepAliveTimeout     = -1;        //off

	/**
	 * Maps upper-case file extensions to MIME types; GetType upper-cases the extension before
	 * looking it up.
	 */
	static public Hashtable Types = new Hashtable();

	/**
	 * Request kinds recorded by receive and stored in m_kind.
	 */
	static final int KindGet  = 0;
	static final int KindHead = 1;
	static final int KindPost = 2;

	static {
		Types.put("DOC", "application/msword");
		Types.put("PS", "application/postscript");
		Types.put("ZIP", "application/zip");
		Types.put("WAV", "audio/wav");
		Types.put("GIF", "image/gif");
		Types.put("JPEG", "image/jpeg");
		Types.put("JPG", "image/jpeg");
		Types.put("HTML", "text/html");
		Types.put("HTM", "text/html");
		Types.put("TXT", "text/plain");
		Types.put("RTF", "text/richtext");
		Types.put("TSV", "text/tab-separated-values");
		Types.put("MPEG", "video/mpeg");
		Types.put("MPG", "video/mpeg");
		Types.put("QT", "video/quicktime");
		Types.put("MOV", "video/quicktime");
		Types.put("AVI", "video/msvideo");
		Types.put("JS", "text/javascript");
	}

	/**
	 * An unknown extension falls back to ext/ext, so "xyz" gives "xyz/xyz".
	 */
	public static String GetType(String p_ext)
	{
		String type = (String) Types.get(p_ext.toUpperCase());
		if (type == null) {
			if (p_ext != null)
				type = p_ext + "/" + p_ext;
			else
				type = "???/???";
		}
		return type;
	}

	/**
	 * Prefixes each log line with the connection id so lines from concurrent threads can be told
	 * apart.
	 */
	public static void WriteLog(int p_id, String p_text)
	{
		System.out.println(p_id + ":: " + p_text);
	}

	public static void main(String[] args)
	{
		int         index;
		int         count;
		String      arg;
    ServerSocket serverSocket;
    int          id;

		// Options come first and are matched case-insensitively. The first argument not starting
		// with a dash ends option parsing, leaving index on the home directory.
		count = args.length;
		for (index = 0; index < count; index++) {
			arg = args[index].toLowerCase();
			if (!arg.startsWith("-"))
				break;
			else
				if (arg.equals("-verbose"))
					Verbose = true;
				else
					if (arg.equals("-debug"))
						Debug = true;
					else
						if (arg.startsWith("-delay="))
							TransferDelay = Integer.parseInt(arg.substring(7));
						else
							if (arg.startsWith("-buffer="))
								TransferBufferSize = Integer.parseInt(arg.substring(8));
							else
								if (arg.startsWith("-speed="))
									TransferSpeed = Double.valueOf(arg.substring(7)).doubleValue();
								else
									if (arg.startsWith("-port="))
										Port = Integer.parseInt(arg.substring(6));
									else
										if (arg.startsWith("-keepalive="))
											KeepAliveTimeout = Integer.parseInt(arg.substring(11));
										else
											System.err.println("*** unknown option: " + arg);
		}

		// count becomes the number of positional arguments left after the options.
		count -= index;
		if (count == 0) {
			System.err.println("USAGE   : SWServer [options] <home dir> [<default file>]");
			System.err.println("options : -verbose       -- verbose mode");
			System.err.println("        : -port=<#>      -- port to use");
			System.err.println("        : -delay=<#>     -- delay (in ms) before transfer file");
			System.err.println("        : -speed=<#>     -- transfer speed (in Kbits/s)");
			System.err.println("        : -keepalive=<#> -- keep-alive timeout (in s)");
			System.err.println("        : -buffer=<#>    -- transfer buffer size (in bytes)");
			return;
		}
		HomeDir = args[index];
		if (count > 1)
			DefaultFile = args[index+1];

		//adjust transfer parameters
		if (TransferDelay < 0)
			TransferDelay = 0;
		// The buffer is kept at 64 bytes or more, and the buffer delay is never negative.
		if (TransferBufferSize < 64)
			TransferBufferSize = 64;
		// Speed is treated as ten bits per byte, so Kbits/s*1024/10 gives bytes per second and the
		// result is milliseconds per buffer. For example, 10240 bytes at 100 Kbits/s gives
		// 1000*10240/10240 = 1000 ms. With no speed set, the value stays -1 and is clamped to 0
		// below.
		if (TransferSpeed > 0.0)
			TransferBufferDelay =
				(int) Math.round(1000*TransferBufferSize/(TransferSpeed*1024/10));
		if (TransferBufferDelay < 0)
			TransferBufferDelay = 0;

		System.out.println();
		System.out.println("SWServer V" + Version + " (Simple Web Server) -- By Jordan Miller, Casey Brook");
		System.out.println();
		System.out.println("HOME DIRECTORY: " + HomeDir);
		System.out.println("DEFAULT FILE: " + DefaultFile);
		System.out.println("VERBOSE: " + Verbose);
		if (KeepAliveTimeout >= 0)
			System.out.println("KEEP-ALIVE TIMEOUT: "
				+ (KeepAliveTimeout > 0 ? KeepAliveTimeout + " s" : "NONE"));
		else
			System.out.println("KEEP-ALIVE: NOT ALLOWED");
		System.out.println("TRANSFER DELAY: " + TransferDelay + " ms");
		System.out.println("TRANSFER SPEED: "
			+ (TransferSpeed > 0.0 ? TransferSpeed + " Kbits/s" : "MAX"));
		System.out.println("TRANSFER BUFFER SIZE: " + TransferBufferSize + " bytes");
		System.out.println("TRANSFER BUFFER DELAY: " + TransferBufferDelay + " ms");

		// Host name and address are looked up once into the shared statics; on failure the error
		// is only printed and both stay empty.
		try {
			InetAddress localMachine = InetAddress.getLocalHost();
			System.out.println("LOCAL: " + localMachine.toString() + "  PORT: " + Port);
			HostName = localMachine.getHostName();
			HostAddress = localMachine.getHostAddress();
		} catch(UnknownHostException uhe) {
			System.err.println(uhe.getMessage());
		}

		System.out.println();
		System.out.println("started...");

		// Failing to bind the port ends the program; connection ids count up from zero.
		try {
			serverSocket = new ServerSocket(Port);
			id = 0;
		} catch (IOException e) {
			System.err.println(e.getMessage());
			return;
		}
		// Each accepted socket gets its own thread. An IOException from accept is ignored, and the
		// loop keeps accepting.
		while (true) {
			try {
				Socket socket;

				socket = serverSocket.accept();
				if (Verbose)
					WriteLog(id, "CONNECTED");
				new Thread(new SWServer(socket, id)).start();
				if (Verbose)
					WriteLog(id, "??? was connected from " + socket.toString());
				id++;
			} catch (IOException p_ignored) {
			}
		}
	}

	/**
	 * Decodes %XX escapes into single chars, expecting two hex digits after each %. For "a%20b" it
	 * appends "a", parses "20" as 32 (space), and the loop's += 2 moves i to 4, where the
	 * remaining "b" is appended. Null input returns null.
	 */
	public static String translateString(String p_s)
	{
		if (p_s == null)
			return null;
		int length = p_s.length();
		StringBuffer sb = new StringBuffer(length);
		for (int i = 0; i < length; i += 2) {
			int index = p_s.indexOf("%", i);
			if (index == -1) {
				sb.append(p_s.substring(i));
				break;
			}
			sb.append(p_s.substring(i, index));
			i = index + 1;
			sb.append((char) Integer.parseInt(p_s.substring(i, i + 2), 16));
		}
		return sb.toString();
	}

	//true if p_file is the home dir or lies below it
	public static boolean IsInHomeDir(File p_file) throws IOException
	{
		String home = new File(HomeDir).getCanonicalPath();
		String path = p_file.getCanonicalPath();
		// Canonical paths resolve .. segments and links before comparing. The separator is
		// appended so that a home of /www accepts /www/a but not /www2.
		return path.equals(home)
			|| path.startsWith(home.endsWith(File.separator) ? home : home + File.separator);
	}

	Socket        m_socket;
	int           m_connectionId;
	/**
	 * The request fields below are filled by handle so the output methods can read the current
	 * request.
	 */
	int           m_kind;
	String        m_fileName;
	boolean        m_closeConnection;
	PrintStream   m_printStream;
	DataInputStream m_postInputStream;
	long          m_contentLength;
	/**
	 * Holds one row per requested range, [start, end], with end -1 when the range is open-ended.
	 */
	long[][]      m_ranges;

	public SWServer(Socket p_socket, int p_connectionId)
	{
		m_socket = p_socket;
		m_connectionId = p_connectionId;
		// Only a positive keep-alive timeout limits how long a read blocks; the value is in
		// seconds, so 15 becomes 15000 ms.
		if (KeepAliveTimeout > 0) {
  		try {
	  		m_socket.setSoTimeout(1000 * KeepAliveTimeout);
		  } catch (SocketException e) {
		  }
		}
	}

	/**
	 * Builds the buffered PrintStream used by every reply, runs the request loop, and closes the
	 * stream and socket however receive ends.
	 */
	public void run()
	{
		try {
			BufferedOutputStream outputStream =
				new BufferedOutputStream(m_socket.getOutputStream());
			m_printStream = new PrintStream(outputStream);
			receive();
		} catch (Exception e) {
			// Any error, including a read timeout while idling on keep-alive, ends the connection,
			// and it is logged only in verbose mode.
			if (Verbose)
				WriteLog(m_connectionId, "XXX error receiving: " + e.getMessage());
		}
		try {
			// m_printStream is null when outputTo has already closed it.
			if (m_printStream != null)
				m_printStream.close();
			m_socket.close();
		} catch (IOException e2) {
		}
	}

	final void receive() throws IOException
	{
		String line, lineUpper;
		int kind;
		boolean closeConnection;
		String fileName;
		long[][] ranges;
		long contentLength;

		// The configured delay applies once per connection, before any request is read.
		if (TransferDelay > 0) {
			if (Verbose)
				WriteLog(m_connectionId, "delay for " + TransferDelay + " ms ...");
			try {
				Thread.sleep(TransferDelay);
			} catch (InterruptedException e) {
			}
		}

		DataInputStream inputStream =
			new DataInputStream(new BufferedInputStream(m_socket.getInputStream()));
		//process data from client
		line = null;
		kind = -1;
		// Connections close by default; only a Connection: Keep-Alive header with keep-alive
		// enabled turns this off.
		closeConnection = true;
		fileName = null;
		ranges = null;
		contentLength = 0;
		// Reads one header line at a time until a blank line ends the request; a null line means
		// the client closed the stream.
		while (true) {
			line = inputStream.readLine();
			if (Debug)
				WriteLog(m_connectionId, "LINE [" + line + "]");
			if (line == null)
				return; //exit
			lineUpper = line.toUpperCase();
			// A blank line completes the headers, and a request is handled only if a request line
			// supplied a file name.
			if (lineUpper.equals("")) {
				if (fileName != null) {
					if (kind == KindPost)
						closeConnection = true; //always close after a post
					handle(kind, fileName, closeConnection,
						kind == KindPost ? inputStream : null, contentLength, ranges);
				}
				//check for socket/connection close
				if (m_printStream == null) //socket/connection closed
					return; //exit!
				else
					if (closeConnection) {
						//no more keep-alive, so just exit
						return; //exit!
					} else {
						// For keep-alive, the per-request header values are reset before the next
						// request. kind and fileName keep their values until the next request line
						// replaces them.
						closeConnection = true; //reset to default close mode
						ranges = null;
						contentLength = 0;
						continue; //wait for next request
					}
			} else
				if (lineUpper.startsWith("GET /")) {
					kind = KindGet;
					// The path runs from after the leading slash up to the last " HTTP", so "GET
					// /a/b.html HTTP/1.1" yields "a/b.html". It is cut from the original line so
					// the path keeps its case.
					fileName = line.substring(5, lineUpper.lastIndexOf(" HTTP"));
				} else
					if (lineUpper.startsWith("HEAD /")) {
						kind = KindHead;
						fileName = line.substring(6, lineUpper.lastIndexOf(" HTTP"));
					} else
						if (lineUpper.startsWith("POST /")) {
							kind = KindPost;
							fileName = line.substring(6, lineUpper.lastIndexOf(" HTTP"));
						} else
							if (lineUpper.startsWith("CONNECTION: KEEP-ALIVE"))
								closeConnection = (KeepAliveTimeout < 0);
							else
								if (lineUpper.startsWith("CONTENT-LENGTH: "))
									contentLength = Long.parseLong(lineUpper.substring(16));
								else
									if (lineUpper.startsWith("RANGE: BYTES=")) {
										// Each comma-separated token becomes a [start, end] row,
										// so "0-99,200-" gives {0,99} and {200,-1}. A token
										// starting with a dash, such as "-500", has pos 0 and is
										// parsed whole, giving start -500 and end -1. Any
										// unparsable number discards all ranges.
										lineUpper = lineUpper.substring(13);
										try {
											StringTokenizer tokenizer =
												new StringTokenizer(lineUpper, ",");
											int numRanges = tokenizer.countTokens();
											long[][] newRanges = new long[numRanges][2];
											for (int i = 0; i < numRanges; i++) {
												String rangeText = tokenizer.nextToken();
												int pos = rangeText.indexOf("-");
												long start, end;
												if (pos > 0) {
													start = Long.parseLong(rangeText.substring(0, pos).trim());
													if (pos < rangeText.length() - 1)
														end =
															Long.parseLong(rangeText.substring(pos + 1).trim());
													else
														end = -1;
												} else {
													start = Long.parseLong(rangeText);
													end = -1;
												}
												//store range
												newRanges[i][0] = start;
												newRanges[i][1] = end;
											}
											ranges = newRanges;
										} catch (NumberFormatException nfe) {
											ranges = null;
										}
									}
		} //while (true)
	}

	/**
	 * Copies the request into the instance fields the output methods read, then routes POST to
	 * handlePosting and GET or HEAD to handleBrowsing. Output errors are logged rather than
	 * thrown, so receive still decides whether to read another request.
	 */
	final void handle(int kind, String fileName, boolean closeConnection,
		DataInputStream inputStream, long contentLength, long[][] ranges)
		throws IOException
	{
		m_kind = kind;
		m_fileName = fileName;
		m_closeConnection = closeConnection;
		m_postInputStream = inputStream;
		m_contentLength = contentLength;
		m_ranges = ranges;

		//process request
		long bodyLength = 0;
		try {
			// HEAD requests are logged as GET here.
			if (Verbose)
				WriteLog(m_connectionId, (m_kind == KindPost ? "POST" : "GET")
					+ " [" + m_fileName + "] ...");
			if (m_kind == KindPost)
				bodyLength = handlePosting();
			else
				bodyLength = handleBrowsing();
			// Flushing pushes the buffered reply out when the stream was left open for keep-alive.
			if (m_printStream != null)
				m_printStream.flush();
		} catch (IOException e) {
			WriteLog(m_connectionId,
				"Error outputting: " + e);
		}

		//debugg message
		String statsMessage = null;
		double time = -1;
		// This is only an estimate from the configured speed at ten bits per byte. For example,
		// 20480 bytes at 100 Kbits/s gives 1000*(204800/102400) = 2000 ms.
		if (TransferSpeed > 0 && bodyLength > 0) {
			time = 1000 * (10*bodyLength / (1024 * TransferSpeed));
			statsMessage = " in " + Math.round(time)
				+ " ms [" + bodyLength + " bytes]";
		}
		if (Verbose)
			WriteLog(m_connectionId, "done" + (statsMessage != null ? statsMessage : ""));
	}

	
  static class WriteThread extends Thread {
  	private SWServer outer;
  	PrintStream m_printStream;
  	
  	WriteThread(SWServer outer, PrintStream printStream) {
  		this.outer = outer;
  		m_printStream = printStream;
  	}
  	
  	public void run() {
  	}
  }
  

	/**
	 * Posts are answered with a not-found reply, which also closes the connection.
	 */
	final long handlePosting() throws IOException
	{
		//done output not found
		return outputNotFound("POSTING");
	}

	final long handleBrowsing() throws IOException
	{
		return _handleBrowsing(null);
	}

	/**
	 * Builds the path from HomeDir and the decoded request name, plus p_subName when retrying with
	 * the default file. A trailing slash marks a directory request; any other name must exist and
	 * lie under HomeDir.
	 */
	final long _handleBrowsing(String p_subName) throws IOException
	{
		//test for root of home dir or not
		String fileName = HomeDir + "/" + translateString(m_fileName);
		if (p_subName != null)
			fileName += p_subName;
		if (fileName.endsWith("/")) {
			File dir = new File(fileName);
			boolean exist = (dir.exists() && dir.isDirectory());
			if (exist) {
				if (!IsInHomeDir(dir))
					exist = false;
			}
			// If a default file such as index.html exists, a request for "docs/" recurses with
			// that name appended; otherwise the directory is listed.
			if (exist) {
				//try to see if default file exists
				if (!DefaultFile.equals("") && new File(fileName + "/" + DefaultFile).exists()) {
					//show default file
					return _handleBrowsing(DefaultFile);
				} else {
					//output dir
					return outputDir(dir);
				}
			} else {
				//done output not found
				return outputNotFound("DIR");
			}
		} else {
			File file = new File(fileName);
			if (!file.exists() || !IsInHomeDir(file)) {
				//done output not found
				return outputNotFound("FILE");
			} else {
				// A directory requested without a trailing slash is redirected to the same path
				// with one, so the follow-up request takes the directory branch.
				if (file.isDirectory()) {
					//done output redirect
					return outputRedirect("/" + m_fileName + "/");
				} else {
					//output file
					int pos = fileName.lastIndexOf(".");
					// The extension is whatever follows the last dot in the full path; with no dot
					// it stays empty.
					String ext = "";
					if (pos >= 0)
						ext = fileName.substring(pos + 1);
					return outputFile(file, GetType(ext));
				}
			}
		}
	}

	/**
	 * Redirect, not-found and listing replies all pass true to outputTo, so the connection ends
	 * after them even under keep-alive.
	 */
	final long outputRedirect(String p_toLocation) throws IOException
	{
		WriteLog(m_connectionId,
			"[" + m_fileName + "]: redirect to [" + p_toLocation + "]");
		return outputTo(new RedirectBodyProvider(p_toLocation), true);
	}

	final long outputNotFound(String p_what) throws IOException
	{
		WriteLog(m_connectionId,
			"[" + m_fileName + "]: " + p_what + " not found");
		return outputTo(
			new NotFoundBodyProvider(p_what + " " + m_fileName + " not found!!!"), true);
	}

	final long outputFile(File p_file, String p_type) throws IOException
	{
		WriteLog(m_connectionId,
			(m_kind == KindHead ? "HEAD" : "FILE")
			+ " [" + p_file.getCanonicalPath() + "]"
			+ (m_ranges != null ? " (" + m_ranges.length + " range/s)" : ""));

		//create file access method
  	RandomAccessInputMethod inputMethod;
  	RandomAccessFile fileAccess;
  	
  	fileAccess = null;
		// Only GET opens the file; a HEAD request hands the provider a null input method.
		if (m_kind == KindGet) {
			fileAccess = new RandomAccessFile(p_file, "r");
			inputMethod = new RandomAccessInputMethod(fileAccess);
		} else {
			inputMethod = null;
		}
		//select body provider
		int numRanges = (m_ranges != null ? m_ranges.length : 0);
		FileBodyProviderBase bodyProvider;
		// Zero or one range uses FileBodyProvider, and more than one uses the multipart provider.
		// File replies pass false to outputTo, so the stream stays open for keep-alive, and the
		// file is closed once the body is written.
		if (numRanges <= 1) {
			bodyProvider = new FileBodyProvider(inputMethod,
				m_closeConnection, p_type, p_file, (numRanges == 1 ? m_ranges[0] : null));
		} else {
			bodyProvider =	new MultiPartFileBodyProvider(inputMethod,
				m_closeConnection, p_type, p_file, m_ranges);
		}

		//output data access method
		long length = outputTo(bodyProvider, false);

		//close files, if any
		if (fileAccess != null)
			fileAccess.close();

		return length;
	}

	final long outputDir(File p_dir) throws IOException
	{
		String dirPath = p_dir.getCanonicalPath();
		// isRoot is true when the listed directory is HomeDir itself, compared by canonical path.
		boolean isRoot = dirPath.equals(new File(HomeDir).getCanonicalPath());
		WriteLog(m_connectionId,
			(isRoot ? "ROOT " : "")
			+ "DIR [" + dirPath + "]");
		return outputTo(
			new ListDirBodyProvider(p_dir, isRoot), true);
	}

	/**
	 * Writes the status line and the headers common to all replies but leaves the header block
	 * open for callers. A null provider gives the OK status, and outputTo writes the blank line
	 * that ends the headers.
	 */
	public static void WriteHTTPHeaderStart(PrintStream p_printStream,
		BodyProvider p_bodyProvider) throws IOException
	{
		String httpFlag = BodyProvider.HTTPOKFlag;
		String location = null;
		Date lastModified = null;
		if (p_bodyProvider != null) {
			httpFlag = p_bodyProvider.m_httpFlag;
			location = p_bodyProvider.m_location;
			lastModified = p_bodyProvider.m_lastModified;
		}
		p_printStream.println("HTTP/1.1 " + httpFlag);
		p_printStream.println("Date: " + new Date(System.currentTimeMillis()).toGMTString());
		p_printStream.println("Server: Simple Web Server");
		if (location != null)
			p_printStream.println("Location: " + location);
		if (lastModified != null)
			p_printStream.println("Last-Modified: " + lastModified.toGMTString());
		p_printStream.println("Accept-Ranges: bytes");
	}

	public static void WriteHTTPContentLength(PrintStream p_printStream,
		long p_contentLength) throws IOException
	{
		p_printStream.println("Content-Length: " + p_contentLength);
	}

	public static void WriteHTTPContentRange(PrintStream p_printStream,
		long p_start, long p_end, long p_totalLength) throws IOException
	{
		p_printStream.println("Content-Range: bytes "
			+ p_start + "-" + p_end + "/" + p_totalLength);
	}

	public static void WriteHTTPContentType(PrintStream p_printStream,
		String p_contentType) throws IOException
	{
		p_printStream.println("Content-Type: " + p_contentType);
	}

	/**
	 * Writes the Connection header from the provider's close flag and, when given, the
	 * Content-Type.
	 */
	public static void WriteHTTPHeaderEnd(PrintStream p_printStream,
		BodyProvider p_bodyProvider, String p_data_type) throws IOException
	{
		p_printStream.println("Connection: " + (p_bodyProvider.m_closeConnection ? "Close" : "Keep-Alive"));
  	if (p_data_type != null)
  		p_printStream.println("Content-Type: " + p_data_type);
	}

	/**
	 * Produces the same output as WriteHTTPHeaderStart followed by WriteHTTPHeaderEnd with the
	 * HTML type, which the Types table maps to text/html.
	 */
	public static void WriteHTTPSimpleHeader(PrintStream p_printStream,
		BodyProvider p_bodyProvider) throws IOException
	{
		WriteHTTPHeaderStart(p_printStream, p_bodyProvider);
  	String data_type = GetType("HTML");
		p_printStream.println("Connection: " + (p_bodyProvider.m_closeConnection ? "Close" : "Keep-Alive"));
  	if (data_type != null)
  		p_printStream.println("Content-Type: " + data_type);
	}

	/**
	 * Writes the headers, the separating blank line and the body, then returns the body length the
	 * provider reports. When closing, the socket goes with the stream and m_printStream becomes
	 * null, which receive checks to stop reading and run checks before closing.
	 */
	final long outputTo(BodyProvider p_bodyProvider, boolean p_enableClose) throws IOException
	{
		p_bodyProvider.outputHeader(m_printStream);
    m_printStream.println();
    long length = p_bodyProvider.output(m_printStream);
    //close socket/connection if wanted
    if (p_enableClose) {
    	m_printStream.close();
			m_printStream = null;
    }
    return length;
	}
		
}
