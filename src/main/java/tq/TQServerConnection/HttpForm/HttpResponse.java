package tq.TQServerConnection.HttpForm;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.logging.Level;

import tq.TQServerConnection.TQServerConnection;
import tq.utils.RES;
import tq.utils.TQDebug;

public class HttpResponse
{
	private BufferedInputStream m_SocketInputStream = null;
	private Socket              m_Socket            = null;

	private Hashtable m_ResponseHeaders = new Hashtable();

	private int m_nTrueLineLength = 0;
	private int pos    = 0;    //position of next byte in read buffer
	private int mark   = 0;    //used in body reading
	private byte buf[] = null; //read buffer
	private int count  = 0;    //number of bytes in buf

	private String m_stResponseMessage = "OK";
	private int    m_nResponseCode     = HTTP.DEFAULT_RESPONSE_CODE;
	private float  m_fResponseVersion  = 1.1F;
	private boolean m_bReceived        = false;

	private int m_nSocketReadTimeout;

	static class HttpInputStream extends ByteArrayInputStream
	{
		private final HttpResponse response;

		public HttpInputStream(HttpResponse response, byte[] buf)
		{
			super(buf);
			this.response = response;
		}
		
		public HttpInputStream(HttpResponse response, byte[] buf, int offset, int length)
		{
			super(buf, offset, length);
			this.response = response;
		}

		//Receives the response first if it has not been received yet
		public int read()
		{
			if (false == response.m_bReceived)
			{
				// receive() may replace the outer buffer while reading the body, so the stream
				// re-points at the outer buf, pos and count afterwards.
				// A failed receive gives an empty body rather than leftover bytes.
				if (!response.receive(new StringBuffer(), TQServerConnection.sm_TQProperties.getBoolean("AccessServerViaWeb")))
				{
					return -1;
				}

				buf   = response.buf;
				pos   = response.pos;
				count = response.count;
			}

			return super.read();
		}

		//Receives the response first if it has not been received yet
		public int read(byte b[], int off, int len)
		{
			if (false == response.m_bReceived)
			{
				// A failed receive gives an empty body rather than leftover bytes.
				if (!response.receive(new StringBuffer(), TQServerConnection.sm_TQProperties.getBoolean("AccessServerViaWeb")))
				{
					return -1;
				}

				buf   = response.buf;
				pos   = response.pos;
				count = response.count;
			}

			return super.read(b, off, len);
		}

		public int read(byte b[])
		throws java.io.IOException
		{
			return read(b, 0, b.length);
		}
	}

	/**
	 * fp_nSize is only the starting capacity. readBody() enlarges the buffer when a body does not
	 * fit.
	 */
	public HttpResponse(int fp_nSize)
	{
		buf = new byte[fp_nSize];

		clear();
	}

	/**
	 * buf and mark are kept, so the buffer's capacity carries over between uses. Resetting pos and
	 * count drops any leftover buffered bytes.
	 */
	public void clear()
	{
		/*
		 * All this clean up stuff allows us to re-use this object.
		 */
		m_ResponseHeaders.clear();

		pos    = 0;
		count  = 0;
		m_stResponseMessage = "OK";
		m_nResponseCode     = HTTP.DEFAULT_RESPONSE_CODE;
		m_fResponseVersion  = 1.1F;
		m_bReceived         = false;
	}

	public void bind(Socket fp_Socket, int fp_nSocketReadTimeout) throws IOException
	{
		m_Socket = fp_Socket;

		//Save off the buffered InputStream of the socket
		m_SocketInputStream = new BufferedInputStream(fp_Socket.getInputStream(), 256 * 1024);

		//Save off the Socket read timeout.
		if (fp_nSocketReadTimeout > 0) 
		{
			m_nSocketReadTimeout = fp_nSocketReadTimeout;
		}
		else
		{
			// A value of zero or less falls back to 60 seconds, so an infinite timeout is never
			// set.
			m_nSocketReadTimeout = 60 * 1000;
		}
		m_Socket.setSoTimeout(m_nSocketReadTimeout);
	}

	public void unBind() throws IOException
	{
		if (m_SocketInputStream != null)
		{
			m_Socket      = null;
			// Closing the socket's input stream also closes the socket.
			m_SocketInputStream.close();
			m_SocketInputStream = null;
		}
	}
	
	public boolean receive(StringBuffer fp_stErrorString, boolean IsRelay)
	{
		boolean bOK = false;

		fp_stErrorString.setLength(0);

		try
		{
			clear();

			//
			// The first line is either the version and status code 
			// or a header line
			//
			String stResponse = readLine();

			if (IsRelay == true)
			{
				// Relay mode skips lines until the session line. If the stream ends first,
				// startsWith on null throws, and the generic catch reports it.
				while (stResponse.startsWith("TQSession=") == false)
				{
					TQDebug.TQLogger.severe("have line=" + stResponse + ".");
					stResponse = readLine();
				}

				if (stResponse.startsWith("TQSession=") == true)
				{
					TQDebug.TQLogger.severe("have session=" + stResponse);
					// 10 is the length of "TQSession=".
					TQServerConnection.SessionID = stResponse.substring(10);
					TQDebug.TQLogger.severe("SessionID=" + TQServerConnection.SessionID + ".");
				}
				// The status line follows the session line.
				stResponse = readLine();
			}

			if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINEST))
				TQDebug.TQLogger.finest("<-- REPLY TRANSACTION DUMP from TQServer");
			if (stResponse != null && stResponse.length() != 0)
			{
				if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINEST))
					TQDebug.TQLogger.finest(stResponse);

				StringTokenizer parts = new StringTokenizer(stResponse);
				try
				{
					parseResponseVersion(parts.nextToken());
					parseResponseCode(parts.nextToken());

					/*
					 * Http response message may be made up of one or more
					 * tokens.  Since we already pulled out the version and response code, we can
					 * just get the rest of the line because it is the description.
					 */
					String stRespMess;
					// The message is taken from the third token to the end of the line, keeping
					// its inner spaces. A line with fewer than three tokens ends in the
					// NoSuchElementException handler.
					String stTmp = parts.nextToken();
					int nIdx = stResponse.indexOf(stTmp);
					stRespMess = stResponse.substring(nIdx);

					parseResponseMessage(stRespMess);

					// Versions below 1 are rejected before any headers or body are read.
					if (m_fResponseVersion >= 1)
					{
						readResponseHeaders();

						checkHeaders();

						readBody();

						bOK = true;
						// Set only on full success, so a failed receive leaves HttpInputStream
						// free to call receive() again.
						m_bReceived = true;
					}
					else
					{
						String stMessage = RES.s("Versions of Http less than 1.0 are not supported");
						if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
							TQDebug.TQLogger.severe(stMessage);

						fp_stErrorString.append(stMessage);
					}
				}
				catch (NoSuchElementException ex)
				{
					String stMessage = RES.s("Bad Http response line: ") + stResponse;
					if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
						TQDebug.TQLogger.severe(stMessage);

					fp_stErrorString.append(stMessage);
				}
			}
			else
			{
				fp_stErrorString.append(RES.s("Null response"));
				if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
					TQDebug.TQLogger.severe("Null Response from TQServer");
			}
		}
		catch (SocketException e)
		{
			String stMessage = RES.s("Read failure (SocketException) on port ") + m_Socket.getLocalPort() + " - " + e.getMessage();
			if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
				TQDebug.TQLogger.severe(stMessage);

			fp_stErrorString.append(stMessage);
		}
		catch (SocketTimeoutException e)
		{
			String stMessage = RES.s("Read failure (SocketTimeoutException) on port ") + m_Socket.getLocalPort() + " - " + e.getMessage();
			if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
				TQDebug.TQLogger.severe(stMessage);

			fp_stErrorString.append(stMessage);
		}
		catch (IOException e)
		{
			if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
				TQDebug.printStackTrace(e);

			fp_stErrorString.append(e.getMessage());
		}
		catch (Exception e) //for leftover junk response(not crlf) weird strings.
		{
			if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
				TQDebug.printStackTrace(e);

			fp_stErrorString.append(e.getMessage());
		}

		if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINEST))
			TQDebug.TQLogger.finest("<-- END REPLY TRANSACTION DUMP from TQServer");

		return bOK;
	}

	//---------------------------------------------------------------------------
	// Accessors
	//---------------------------------------------------------------------------
	public Hashtable getResponseHeaders()   { return m_ResponseHeaders; }

	public ByteArrayInputStream getInputStream() throws IOException
	{
		// Snapshot of the unread bytes. After receive() these are the body, starting at pos.
		return new HttpInputStream(this, buf, pos, count - pos);
	}

	public String getResponseMessage() { return m_stResponseMessage; }
	public void setResponseMessage(String s) {  m_stResponseMessage = s; }
	public int getResponseCode() { return m_nResponseCode; }

	//---------------------------------------------------------------------------
	// Private implementation methods
	//---------------------------------------------------------------------------

	private int read() throws IOException
	{
		int c = -1;

		if (pos < count)
		{
			// Masked to 0 to 255, so a 0xFF byte is not taken for the end of the stream.
			c = buf[pos++] & 0xFF;
		}
		else if (m_SocketInputStream != null)
		{
			int nCount = -1;

			/*
			 * Get more data out of the InputStream
			 */
			if (count < buf.length) //we can buffer
			{
				nCount = m_SocketInputStream.read(buf, count, buf.length - count);
			}
			else //no buffering available, fill up the buffer and read from index of zero.
			{
				// The buffer is full and fully consumed, so it is refilled from index 0 and the
				// earlier contents are discarded.
				count = 0;
				pos   = 0;
				nCount = m_SocketInputStream.read(buf);
			}

			if (nCount > 0)
			{
				count += nCount;
				c = buf[pos++] & 0xFF;
			}
		}

		return c;
	}

	private String readLine()
	throws IOException
	{
		StringBuffer line = new StringBuffer();
		// The count includes the terminator bytes: "abc\r\n" gives 5, and "abc" at end of stream
		// gives 3.
		m_nTrueLineLength = 0;
		int c;

		while ((c = read()) != -1 && c != '\n' && c != '\r')
		{
			line.append((char) c);
			m_nTrueLineLength++;
		}

		if (c != -1)
			m_nTrueLineLength++;

		if (c == '\r')
		{
			//
			// Eat the CR and check that the next
			// character is a LF
			//
			c = read();

			if (c != '\n' && c != -1)
			{
				//
				// Wasn't a LF, so put back the character
				//
				pos--;
			}
			else
			{
				if (c != -1)
					m_nTrueLineLength++;
			}
		}

		// null only at end of stream with nothing read. A blank line returns "".
		if (c == -1 && line.length() == 0)
		{
			return null;
		}
		else
		{
			return line.toString();
		}
	}

	private float parseResponseVersion(String fp_stResponseVersion) throws IOException
	{
		float fVersion = 1.1F;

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
		if (fp_stResponseMessage != null && fp_stResponseMessage.length() != 0)
		{
			m_stResponseMessage = fp_stResponseMessage;

			return fp_stResponseMessage;
		}
		else
		{
			throw new IOException("Bad/missing response message");
		}
	}

	private void readResponseHeaders()
	throws IOException
	{
		String stHeader;
		// Headers end at the first blank line or at end of stream.
		while ((stHeader = readLine()) != null && stHeader.equals("") == false)
		{
			if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINEST))
				TQDebug.TQLogger.finest(stHeader);

			int colonIdx = stHeader.indexOf(':');
			if (colonIdx != -1)
			{
				String name = stHeader.substring(0, colonIdx);
				String value = stHeader.substring(colonIdx + 1);
				// Names are lowercased and values trimmed. A repeated header replaces the earlier
				// one, and lines without a colon are ignored.
				getResponseHeaders().put(name.toLowerCase(), value.trim());
			}
		}

		if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINEST))
			TQDebug.TQLogger.finest(stHeader);
	}

	private boolean checkHeaders()
	throws IOException
	{
		boolean bOK = true;

		return bOK;
	}

	private void readBody()
	throws IOException
	{
		String stContentLength = (String) getResponseHeaders().get("content-length");

		if (stContentLength != null)
		{
			int nBodySize = 0;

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
				// A negative length is rejected here. A missing header skips body reading, and
				// only bytes already buffered reach the stream.
				throw new IOException("Bad Header --> content-length: " + stContentLength);
			}

			try
			{
				/*
				 * Record the current position and read until we have enough bytes on the buffer
				 */
				mark = pos;
				// The body is already fully buffered, so the socket is not read again.
				if (count - pos < nBodySize)
				{
					// The body would overrun the array from pos, so the unread bytes are moved to
					// the front of a new array.
					if (buf.length - pos < nBodySize)
					{
						//Allocate a buffer for the body; it grows as the body data arrives
						byte tmp[] = new byte[Math.min(nBodySize, Math.max(buf.length, count - pos))];

						//Copy all data from pos to the end of the array to the new array
						System.arraycopy(buf, pos, tmp, 0, count - pos);

						//Re-assign buf to be the new array we just created.
						buf = tmp;
						// count is rebased to the new array, which starts at the old pos.
						count -= pos;
						mark = 0; //Sets mark to 0 because it's now 0 based on the new array and not because of data position
					}
					// Loop until count - mark bytes (the body buffered so far) reach nBodySize.
					// Each read() may add more than one byte.
					while (nBodySize - (count - mark) > 0) //Fill the entire array until we have read nBodySize worth of data
					{
						if (count == buf.length)
						{
							// Doubling is capped at nBodySize, and the floor of 1 still lets an
							// empty array grow. With an 8-byte array and a 20-byte body, the array
							// grows to 16 bytes and then to 20.
							byte grown[] = new byte[(int) Math.min((long) nBodySize, Math.max(2L * buf.length, 1L))];
							System.arraycopy(buf, 0, grown, 0, count);
							buf = grown;
						}
						// Setting pos to count makes read() take its socket branch, which appends
						// the new bytes after count.
						pos = count;
						if (read() == -1)
						{
							throw new IOException("Unexpected end of body");
						}
					}
					// Rewind to the start of the body so that getInputStream() hands out only the
					// body.
					pos = mark; //We will have read all of nBody size, reset pos back to mark
				}
			}
			finally
			{
				if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINEST))
				{
					//Only bodies smaller than 15K are logged
					if (count - pos < 15 * 1024)
					{
						// The body is decoded with the platform default charset for logging only.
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
	}

	private int getTrueLineLength()
	{
		return m_nTrueLineLength;
	}
}
