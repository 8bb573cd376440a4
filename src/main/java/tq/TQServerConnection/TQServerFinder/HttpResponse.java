/*
 * Reads an HTTP-style response from a socket: the status line, then the headers into a table keyed
 * by lowercase name, then the body bytes into a buffer. receive drives the sequence. It resets
 * state, optionally skips relay lines to pick up a session id, parses the version, code and
 * message, then reads the headers and, unless the method is HEAD, the body. Every read goes
 * through the private read, which refills the shared buf/pos/count window from the socket;
 * readBody leaves pos at the start of the body. Failures never escape receive; they come back as a
 * false return plus text in the caller's error buffer.
 */
package tq.TQServerConnection.TQServerFinder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;
import java.net.SocketException;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.logging.Level;

import tq.TQServerConnection.TQServerConnection;
import tq.utils.JVM;
import tq.utils.RES;
import tq.utils.TQDebug;

public class HttpResponse
{
	private InputStream m_SocketInputStream = null;
	private Socket m_Socket = null;
	private Hashtable m_ResponseHeaders = new Hashtable();
	/**
	 * Bytes used by the last readLine, terminator included.
	 */
	private int m_nTrueLineLength = 0;
	/**
	 * buf[pos..count) holds the bytes received but not yet consumed; mark records where the body
	 * starts while readBody fills the buffer.
	 */
	private int pos = 0;
	private int mark = 0;
	private byte[] buf = null;
	private int count = 0;
	private String m_stResponseMessage = "OK";
	private int m_nResponseCode = 200;
	private float m_fResponseVersion = 1.1F; // default to http/1.1 unless we know otherwise
	private boolean m_bReceived = false;
	private String m_stMethod = "GET";
	private int m_nSocketReadTimeout;

	public HttpResponse(Socket fp_Socket, int fp_nSocketReadTimeout, String fp_stMethod) throws IOException
	{
		// 16 KB to start with; readBody may swap in a larger or smaller array to fit the body.
		buf = new byte[16384];

		clear();
		bind(fp_Socket, fp_nSocketReadTimeout);

		m_stMethod = fp_stMethod;
	}

	public void clear()
	{
		m_ResponseHeaders.clear();
		pos = 0;
		count = 0;
		m_stResponseMessage = "OK";
		this.m_nResponseCode = 200;
		m_fResponseVersion = 1.1F; // default to http/1.1 unless we know otherwise
		m_bReceived = false;
	}

	public void bind(Socket fp_Socket, int fp_nSocketReadTimeout) throws IOException
	{
		m_Socket = fp_Socket;
		m_SocketInputStream = fp_Socket.getInputStream();

		// A zero or negative timeout falls back to 120000 ms. With a timeout set, a blocked read
		// throws SocketTimeoutException, an InterruptedIOException, which receive turns into an
		// error message.
		if (fp_nSocketReadTimeout > 0)
		{
			m_nSocketReadTimeout = fp_nSocketReadTimeout;
		}
		else
		{
			m_nSocketReadTimeout = 120000;
		}

		m_Socket.setSoTimeout(m_nSocketReadTimeout);
	}

	public void unBind() throws IOException
	{
		// The null check makes a second call do nothing; once the stream is null, read returns -1
		// as soon as the buffered bytes run out.
		if (m_SocketInputStream != null)
		{
			m_Socket = null;

			m_SocketInputStream.close();
			m_SocketInputStream = null;
		}
	}

	public boolean receive(StringBuffer fp_stErrorString, boolean IsRelay)
	{
		String stResponse = null;
		String stTmp = null;
		int nIdx = 0;
		String stRespMess = null;
		boolean bOK = false;

		// Cleared first so the buffer holds only this call's failure text, and stays empty on
		// success.
		fp_stErrorString.setLength(0);

		try
		{
			clear();

			/*
			 * Read and parse the headers for response version, code and message
			 */
			stResponse = readLine();

			// In relay mode, lines before one starting with "TQSession=" are dropped. The text
			// after that 10-character prefix becomes the session id, so "TQSession=abc" stores
			// "abc", and the next line is taken as the status line. If no such line arrives,
			// stResponse ends up null and the null-response branch runs.
			if (IsRelay)
			{
				while (stResponse != null && !stResponse.startsWith("TQSession="))
				{
					stResponse = readLine();
				}
				if (stResponse != null && stResponse.startsWith("TQSession="))
				{
					// Connect the TQSession to the Reply from Relay once
					TQServerConnection.SessionID = stResponse.substring(10);
				}
				stResponse = readLine();
			}

			if (JVM.bSupportsLogging && TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINEST))
			{
				TQDebug.TQLogger.finest("<-- REPLY TRANSACTION DUMP from TQServer");
			}

			if ((stResponse == null) || (stResponse.length() == 0))
			{
				fp_stErrorString.append(RES.s("Null response"));
				if (JVM.bSupportsLogging && TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
				{
					TQDebug.TQLogger.severe("Null Response from TQServer");
				}
			}
			else
			{
				if (JVM.bSupportsLogging && TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINEST))
				{
					TQDebug.TQLogger.finest(stResponse);
				}

				// Splits on whitespace. For "HTTP/1.1 404 Not Found", version is "HTTP/1.1" and
				// code is "404". The first message token is "Not", and the substring from where it
				// is found gives "Not Found", spaces kept.
				StringTokenizer parts = new StringTokenizer(stResponse);

				try
				{
					// point retrieve 1st 3 parts of http reply
					parseResponseVersion(parts.nextToken());
					parseResponseCode(parts.nextToken());

					/*
					 * we map all the remaining tokens to 1 so that we can handle response messages which
					 * contain 1 or more blanks, then we call the base gettoken method to get all remaining
					 * data
					 */
					stTmp = parts.nextToken();
					nIdx = stResponse.indexOf(stTmp);
					stRespMess = stResponse.substring(nIdx);

					parseResponseMessage(stRespMess);

					// version 1.0+ is req'd since that's the lowest version of
					// http we
					// support
					if (m_fResponseVersion >= 1)
					{
						readResponseHeaders();

						checkHeaders();

						// HEAD responses carry no body, so the body is not read even when a
						// content-length header is present.
						if (false == m_stMethod.equalsIgnoreCase("HEAD"))
						{
							readBody();
						}

						// Success is reported only once the status line, the headers and any body
						// have all been read.
						bOK = true;
						m_bReceived = true;
					}
					else
					{
						String stMessage = RES.s("Versions of Http < 1.0 are not supported");
						if (JVM.bSupportsLogging && TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
						{
							TQDebug.TQLogger.severe(stMessage);
						}
						fp_stErrorString.append(stMessage);

					}
				}
				catch (NoSuchElementException ex)
				{
					// Reached when the status line has fewer than three tokens. Parse failures
					// inside the helpers instead throw IOException and land in the general handler
					// below.
					String stMessage = RES.s("Bad Http response line: ") + stResponse;
					if (JVM.bSupportsLogging && TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
					{
						TQDebug.TQLogger.severe(stMessage);
					}
					fp_stErrorString.append(stMessage);
				}
			}
		}
		catch (SocketException e)
		{
			String stMessage = RES.s("Read failure (SocketException) on port ") + m_Socket.getLocalPort() + " - "
					+ e.getMessage();
			if (JVM.bSupportsLogging && TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
			{
				TQDebug.TQLogger.severe(stMessage);
			}
			fp_stErrorString.append(stMessage);
		}
		catch (InterruptedIOException e)
		{
			String stMessage = RES.s("Read failure (InterruptedIOException) on port ") + m_Socket.getLocalPort()
					+ " - " + e.getMessage();
			if (JVM.bSupportsLogging && TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
			{
				TQDebug.TQLogger.severe(stMessage);
			}
			fp_stErrorString.append(stMessage);
		}
		catch (IOException e)
		{
			if (JVM.bSupportsLogging && TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
			{
				StringWriter trace = new StringWriter();
				e.printStackTrace(new PrintWriter(trace, true));
				TQDebug.TQLogger.severe(trace.toString());
			}
			fp_stErrorString.append(e.getMessage());
		}

		if (JVM.bSupportsLogging && TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINEST))
		{
			TQDebug.TQLogger.finest("<-- END REPLY TRANSACTION DUMP from TQServer");
		}

		return bOK;
	}

	public Hashtable getResponseHeaders()
	{
		return m_ResponseHeaders;
	}

	public String getResponseHeader(String fp_stKey)
	{
		return (String) m_ResponseHeaders.get(fp_stKey);
	}

	public String getExceptionMessage()
	{
		String sResult = getResponseHeader("exception-message");
		if (sResult != null)
			return sResult.trim();
		return null;
	}

	public String getResponseMessage()
	{
		return m_stResponseMessage;
	}

	public void setResponseMessage(String s)
	{
		m_stResponseMessage = s;
	}

	public int getResponseCode()
	{
		return m_nResponseCode;
	}

	private int read() throws IOException
	{
		int nCount = 0;
		int c = -1;

		// Masking with 0xFF maps a signed byte to 0–255, so -1 can only mean end of stream.
		if (pos < count)
		{
			c = buf[pos++] & 0xFF;
		}
		else
		{
			if (m_SocketInputStream != null)
			{
				nCount = -1;

				// New data is appended after count, so bytes already buffered keep their offsets;
				// readBody depends on this to keep the body contiguous from mark.
				if (count < buf.length)
				{
					nCount = m_SocketInputStream.read(buf, count, buf.length - count);
				}
				else
				{
					// When the buffer is full, reading restarts at offset 0 and every buffered
					// byte is dropped.
					count = 0;
					pos = 0;
					nCount = m_SocketInputStream.read(buf);
				}

				// A read of 0 or -1 leaves count unchanged and returns -1.
				if (nCount > 0)
				{
					count += nCount;
					c = buf[pos++] & 0xFF;
				}
			}
		}

		return c;
	}

	private String readLine() throws IOException
	{
		StringBuffer line = new StringBuffer();
		m_nTrueLineLength = 0;
		int c;

		while ((c = read()) != -1 && c != '\n' && c != '\r')
		{
			line.append((char) c);
			++m_nTrueLineLength;
		}

		if (c != -1)
		{
			++m_nTrueLineLength; // the EOL
		}

		if (c == '\r')
		{
			c = read();
			if (c == '\n' || c == -1)
			{
				if (c != -1)
				{
					++m_nTrueLineLength; // added unix ver of EOL
				}
			}
			else
			{ // mac style
				// Unreads the byte after a lone CR; this works because read has just stored it at
				// pos - 1.
				--pos;
			}
		}

		return (c == -1 && line.length() == 0) ? null : line.toString();
	}

	private float parseResponseVersion(String fp_stResponseVersion) throws IOException
	{
		float fVersion = 1.1F; // default to http/1.1 unless we know otherwise

		// "HTTP/1.0" passes this check and parses to 1.0; anything without the prefix is rejected.
		if (!fp_stResponseVersion.startsWith("HTTP/"))
		{
			throw new IOException("Bad version: " + fp_stResponseVersion);
		}

		try
		{
			fVersion = Float.valueOf(fp_stResponseVersion.substring(5)).floatValue();
		}
		catch (NumberFormatException ex)
		{
			throw new IOException("Bad version: " + fp_stResponseVersion);
		}

		m_fResponseVersion = fVersion;
		
		return fVersion;
	}

	private int parseResponseCode(String fp_stResponseCode) throws IOException
	{
		int nCode = 200;

		try
		{
			nCode = Integer.parseInt(fp_stResponseCode);
		}
		catch (NumberFormatException ex)
		{
			throw new IOException("Bad response code: " + fp_stResponseCode);
		}

		m_nResponseCode = nCode;
		
		return nCode;
	}

	private String parseResponseMessage(String fp_stResponseMessage) throws IOException
	{
		if ((fp_stResponseMessage == null) || (fp_stResponseMessage.length() == 0))
		{
			throw new IOException("Bad/missing response message");
		}

		m_stResponseMessage = fp_stResponseMessage;
		
		return fp_stResponseMessage;
	}

	private void readResponseHeaders() throws IOException
	{
		String stHeader;
		int colonIdx;
		String name;
		String value;

		// Stops at the blank line that ends the headers, or at end of stream. Lines without a
		// colon are skipped, and a repeated name keeps its last value. "Content-Length: 12" is
		// stored as "content-length" → "12".
		while ((stHeader = readLine()) != null)
		{
			if (stHeader.equals(""))
			{
				break;
			}

			if (JVM.bSupportsLogging && TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINEST))
			{
				TQDebug.TQLogger.finest(stHeader);
			}

			colonIdx = stHeader.indexOf(':');

			if (colonIdx != -1)
			{
				name = stHeader.substring(0, colonIdx);
				value = stHeader.substring(colonIdx + 1);
				m_ResponseHeaders.put(name.toLowerCase(), value.trim());
			}
		}

		// Logs the line that ended the loop, which is either empty or null.
		if (JVM.bSupportsLogging && TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINEST))
		{
			TQDebug.TQLogger.finest(stHeader);
		}
	}

	private boolean checkHeaders() throws IOException
	{
		boolean bOK = true;

		return bOK;
	}

	private void readBody() throws IOException
	{
		String stContentLength = null;
		byte[] tmp = null;
		int nBodySize = 0;

		stContentLength = (String) m_ResponseHeaders.get("content-length");

		// With no content-length, no extra bytes are read; whatever is already buffered stays from
		// pos on.
		if (stContentLength == null)
		{
			return;
		}

		try
		{
			nBodySize = Integer.parseInt(stContentLength);
		}
		catch (NumberFormatException e)
		{
			throw new IOException("Bad Header --> content-length: " + stContentLength);
		}

		if (nBodySize < 0)
		{
			throw new IOException("Bad Header --> content-length: " + stContentLength);
		}

		try
		{
			mark = pos;

			// More data is fetched only when fewer than nBodySize bytes are buffered after pos.
			if (count - pos < nBodySize)
			{
				// move the body to the front of a buffer that grows as the data arrives
				// when the remaining space cannot hold the whole body
				if (buf.length - pos < nBodySize)
				{
					tmp = new byte[Math.min(nBodySize, Math.max(buf.length, count - pos))];
					System.arraycopy(buf, pos, tmp, 0, count - pos);
					buf = tmp;
					count = count - pos;
					mark = 0;
				}

				// Continuing that example: reads append until count hits 16384, then the buffer
				// grows to min(0 + 20000, 32768) = 20000, and the loop stops once count - mark
				// reaches 20000.
				while ((nBodySize - (count - mark)) > 0)
				{
					if (count == buf.length)
					{
						// The long arithmetic keeps mark + nBodySize and buf.length * 2 from
						// overflowing int.
						growBuffer((int) Math.min((long) mark + nBodySize, (long) buf.length * 2));
					}
					// Setting pos to count makes each read call fetch from the socket, appending
					// at count.
					pos = count;
					if (read() == -1)
					{
						throw new IOException("Unexpected end of body");
					}
				}
				// Rewinds to the body start so callers find the body at buf[pos..].
				pos = mark;
			}
		}
		catch (IOException ex)
		{
			StringWriter trace = new StringWriter();
			ex.printStackTrace(new PrintWriter(trace, true));

			// Any body-read failure is rethrown with the original stack trace as its message.
			throw new IOException("Internal Error --> :" + trace);
		}
		finally
		{
			if (JVM.bSupportsLogging && TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINEST))
			{
				// Only bodies under 15 KB are logged in full, decoded with the platform default
				// charset.
				if ((count - pos) < 15 * 1024)
				{
					String stBody = new String(buf, pos, count - pos);
					TQDebug.TQLogger.finest(stBody);
				}
				else
				{
					TQDebug.TQLogger.finest("<<<OVERSIZE BODY TRUNCATED>>>");
				}
			}
		}

	}

	private void growBuffer(int fp_nNewSize)
	{
		byte[] tmp = new byte[fp_nNewSize];
		// Copies only buf[0..count); the caller passes a size no smaller than count.
		System.arraycopy(buf, 0, tmp, 0, count);
		buf = tmp;
	}

	private int getTrueLineLength()
	{
		return m_nTrueLineLength;
	}
}
