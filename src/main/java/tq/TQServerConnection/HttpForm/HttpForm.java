/*
 * Sends one HTTP form exchange to the server over a socket and reads back the reply. An
 * HttpRequest collects the method, host, path, headers and arguments, and an HttpResponse reads
 * the status, headers and body from the same socket. Callers set up the form, call send() (which
 * calls connect() first), then receive(), then read the status, headers or getContent(). The
 * AccessServerViaWeb property picks the mode: direct, where one socket is kept while m_bConnected
 * is true, or web relay, where each connect() opens a fresh socket on port 80 or 443 and
 * disconnect() posts a Close for the session. Whenever m_SocketConnection changes, both request
 * and response must be bound to it again.
 */
package tq.TQServerConnection.HttpForm;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownServiceException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;

import javax.net.SocketFactory;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import tq.TQServerConnection.TQServerConnection;
import tq.TQServerConnection.TQServerFinder.TimedSocket;
import tq.utils.RES;
import tq.utils.TQDebug;

/**
* An HTTP form connection to the TQServer
*/
public class HttpForm
{
	/**
	 * The request is given this form when it is created. Request and response are reset by clear()
	 * and bind() but never replaced, so every socket change must go through bind() on both.
	 */
	private HttpRequest		m_Request			= new HttpRequest(this);
	private HttpResponse	m_Response			= new HttpResponse(256 * 1024);
	private Socket			m_SocketConnection	= null;	// Our connection to the server
	private URL				m_URL;
	/**
	 * These hold cached copies of the last status read by getResponseCode() and
	 * getResponseMessage(). clearForm() and disconnect() reset them to HTTP.DEFAULT_RESPONSE_CODE
	 * and "OK".
	 */
	private int				m_nResponseCode;
	private String			m_stResponseMessage;
	/**
	 * These flags gate getInputStream() and getOutputStream(). clearForm() sets both to true, and
	 * only setDoInput() or setDoOutput() turns them off.
	 */
	private boolean			m_bDoInput;
	private boolean			m_bDoOutput;
	/**
	 * True from the end of the constructor until disconnect(). In direct mode connect() opens a
	 * socket only while this is false, and receive() and getErrorStream() do nothing while it is
	 * false.
	 */
	private boolean			m_bConnected;
	private int				m_nSocketOpenTimeout;
	/**
	 * Passed to the response each time it is bound to a socket.
	 */
	private int				m_nSocketReadTimeout;

	/**
	 * Builds the URL from the open socket's remote IP address and port plus the bin path. The
	 * scheme comes from the UseHttps property.
	 */
	public HttpForm(Socket fp_Socket, int fp_nSocketReadTimeout, String fp_stBinPathOnServer, String fp_stClientConfiguration) throws IOException, MalformedURLException
	{
		m_nSocketReadTimeout = fp_nSocketReadTimeout;

		if (true == TQServerConnection.sm_TQProperties.getBoolean("UseHttps"))
		{
			m_URL = new URL("https", fp_Socket.getInetAddress().getHostAddress(), fp_Socket.getPort(), fp_stBinPathOnServer);
		}
		else
		{
			m_URL = new URL("http", fp_Socket.getInetAddress().getHostAddress(), fp_Socket.getPort(), fp_stBinPathOnServer);
		}
		if (true==TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.INFO))
		{
			TQDebug.TQLogger.info("TQServerConnection is CONNECTED to " + m_URL.getHost() + " on port " + m_URL.getPort());
		}
		// This must run after m_URL is set, because clearForm() copies host, port and path from
		// it. The request host and port it sets are then overwritten below for the chosen mode.
		clearForm();

		if (true == TQServerConnection.sm_TQProperties.getBoolean("AccessServerViaWeb"))
		{	// We do not necessarily have a socket connection yet
			// In web mode the passed socket carries no traffic. A new socket is opened to the host
			// and port held by TQServerConnection, using the TCPSocketReadTimeout property.
			m_SocketConnection = TimedSocket.getSocket(TQServerConnection.m_stHost, TQServerConnection.m_nPort, TQServerConnection.sm_TQProperties.getInt("TCPSocketReadTimeout"));
			// ... so just fill in the request
			m_Request.setClientConfiguration(fp_stClientConfiguration);
			m_Request.setHost(TQServerConnection.m_stHost);
			m_Request.setPort(TQServerConnection.m_nPort);
		}
		else
		{	// We already have a socket connection
			m_SocketConnection = fp_Socket;
			m_Request.setClientConfiguration(fp_stClientConfiguration);
			m_Request.setHost(m_URL.getHost());
			m_Request.setPort(fp_Socket.getPort());
		}
		m_Request.setPath(fp_stBinPathOnServer);
		// Both sides are bound to one socket, so the request writes and the response reads over
		// the same connection.
		m_Request.bind(m_SocketConnection);
		m_Response.bind(m_SocketConnection, m_nSocketReadTimeout);		// Make sure response knows I/O stream
		m_bConnected = true;
	}

	/**
	 * Resets the form to a default POST to m_URL. It clears the request and the response and turns
	 * input and output back on. m_URL must already be set.
	 */
	public void clearForm()
	{
		m_nResponseCode = HTTP.DEFAULT_RESPONSE_CODE;										// Default response code
		m_stResponseMessage = "OK";									// Default response message
		m_Request.clear();
		m_Response.clear();
		m_Request.setHost(m_URL.getHost());
		m_Request.setPort(m_URL.getPort());
		m_Request.setPath(m_URL.getPath());
		m_Request.setMethod("POST");									// Default request method
		m_bDoInput = true;
		m_bDoOutput = true;
	}

	public void setURL(URL fp_URL)
	{
		m_URL = fp_URL;
		// Replacing the URL discards all request and response state.
		clearForm();
	}

	/**
	 * Keeps the host and port of the current URL, takes the scheme from UseHttps and replaces only
	 * the path. On success the form is cleared as in setURL(). On a MalformedURLException it
	 * returns false and leaves the URL and form untouched.
	 */
	public boolean setPath(String fp_stPath)
	{
		boolean bOK = true;

		try
		{
			if (true == TQServerConnection.sm_TQProperties.getBoolean("UseHttps"))
			{
				m_URL = new URL("https", m_URL.getHost(), m_URL.getPort(), fp_stPath);
			}
			else
			{
				m_URL = new URL("http", m_URL.getHost(), m_URL.getPort(), fp_stPath);
			}
			clearForm();
		}
		catch (MalformedURLException e)
		{
			bOK = false;
		}
		return (bOK);
	}

	/**
	 * Clears the error buffer, binds a socket through connect() and writes the request. It returns
	 * true only when the request reports success. An IOException in the try block, such as failing
	 * to open the socket, gives false with the "Not connected" message.
	 */
	public boolean send(StringBuffer fp_stErrorString)
	{
		boolean bOK = false;

		fp_stErrorString.setLength(0);
		try
		{
			connect();
			if (true==TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINE))
			{
				TQDebug.TQLogger.fine("TQServerConnection SENDING");
			}
			bOK = m_Request.send(fp_stErrorString, TQServerConnection.sm_TQProperties.getBoolean("AccessServerViaWeb"));
			if (true==TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINE))
			{
				TQDebug.TQLogger.fine("TQServerConnection SEND FINISHED");
			}
		}
		catch (IOException e)
		{
			fp_stErrorString.append(RES.s("Not connected"));
			if (true==TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING))
			{
				TQDebug.TQLogger.warning("Not connected");
			}
		}
		return (bOK);
	}

	/**
	 * Reads the reply without calling connect(), so send() must come first. When the form is not
	 * connected it fails at once with the "Not connected" message.
	 */
	public boolean receive(StringBuffer fp_stErrorString)
	{
		boolean bOK = false;

		fp_stErrorString.setLength(0);
		if (true == m_bConnected)
		{
			if (true==TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINE))
			{
				TQDebug.TQLogger.fine("TQServerConnection RECEIVING");
			}
			bOK = m_Response.receive(fp_stErrorString, TQServerConnection.sm_TQProperties.getBoolean("AccessServerViaWeb"));
			if (true==TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINE))
			{
				TQDebug.TQLogger.fine("TQServerConnection RECEIVE FINISHED");
			}
		}
		else
		{
			fp_stErrorString.append(RES.s("Not connected"));
			if (true==TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING))
			{
				TQDebug.TQLogger.warning("Not connected");
			}
		}
		return (bOK);
	}

	/**
	 * Binds request and response to a live socket and sets m_bConnected. If opening a socket
	 * fails, the IOException goes to the caller.
	 */
	public void connect() throws IOException
	{
		// In web mode a new socket is opened on every call, whatever m_bConnected says, and the
		// last one is closed.
		if (true == TQServerConnection.sm_TQProperties.getBoolean("AccessServerViaWeb"))
		{ // Go via Web Server
			if (null != m_SocketConnection)
			{
				m_SocketConnection.close();
			}
			// An applet connects to the host it was loaded from. The socket goes to the code base
			// host while the request still names m_URL's host.
			if (null != TQServerConnection.m_ParentApplet)	// An applet using a relay
			{
				URL host_URL = TQServerConnection.m_ParentApplet.getCodeBase();
				TQDebug.TQLogger.severe("Web URL=" + host_URL.getHost());
				// Port 80 is used for plain HTTP and switched to 443 when UseHttps is set. The
				// request port follows this choice.
				int nPort = 80;
				String stPath = m_URL.getPath();

				if (true == TQServerConnection.sm_TQProperties.getBoolean("UseHttps"))
				{
					SocketFactory factory = SSLSocketFactory.getDefault();
					nPort = 443;
					m_SocketConnection = factory.createSocket(host_URL.getHost(), nPort);
					// Host name checking is turned on before any data is written, because the TLS
					// handshake starts with the first I/O on the socket.
					checkServerHost(m_SocketConnection);
				}
				else
				{
					m_SocketConnection = new Socket(host_URL.getHost(), nPort);
				}
				m_Request.setHost(m_URL.getHost());
				m_Request.setPort(nPort);
				m_Request.setPath(stPath);
			}
			else
			{	// We cannot use the web page as connection
				// Without an applet, the relay is reached on whatever host is currently set in the
				// request.
				if (true == TQServerConnection.sm_TQProperties.getBoolean("UseHttps"))
				{
					SocketFactory factory = SSLSocketFactory.getDefault();

					m_SocketConnection = factory.createSocket(m_Request.getHost(), 443);
					checkServerHost(m_SocketConnection);
				}
				else
				{
					m_SocketConnection = new Socket(m_Request.getHost(), 80);
				}
				m_Request.setPort(80);
			}

			// The new socket replaces the closed one in both request and response. Without
			// rebinding, both would keep using the closed socket.
			m_Request.bind(m_SocketConnection);
			m_Response.bind(m_SocketConnection, m_nSocketReadTimeout);
			m_bConnected = true;
		}
		else
		{	// Direct
			// In direct mode an open connection is reused, so repeated send() calls share one
			// socket until disconnect().
			if (false == m_bConnected)
			{

				int nPort = m_URL.getPort();
				String stPath = m_URL.getPath();

				// URL.getPort() returns -1 when no port was given, so that case falls back to
				// HTTP.DEFAULT_UNICAST_PORT.
				if (nPort <= 0)
				{
					nPort = HTTP.DEFAULT_UNICAST_PORT;
				}
				// A URL with only a host has an empty path, which is sent as "/".
				if ((null==stPath) || ("".equals(stPath)))
				{
					stPath = "/";
				}

				if (true==TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.INFO))
				{
					TQDebug.TQLogger.info("TQServerConnection CONNECTING to " + m_URL.getHost() + " on port " + nPort);
				}				
				m_SocketConnection = new Socket(m_URL.getHost(), nPort);
	
				m_Request.setHost(m_URL.getHost());
				m_Request.setPort(nPort);
				m_Request.setPath(stPath);
				m_Request.bind(m_SocketConnection);												// Make sure request knows I/O stream
				m_Response.bind(m_SocketConnection, m_nSocketReadTimeout);						// Make sure response knows I/O stream
				m_bConnected = true;
			}
		}
	}

	/**
	 * Makes the TLS handshake check that the server's certificate names the host it was asked for.
	 */
	private static void checkServerHost(Socket fp_Socket)
	{
		// The cast holds because every caller passes a socket made by SSLSocketFactory.
		SSLParameters parameters = ((SSLSocket) fp_Socket).getSSLParameters();
		parameters.setEndpointIdentificationAlgorithm("HTTPS");
		((SSLSocket) fp_Socket).setSSLParameters(parameters);
	}

	/**
	 * Acts only while connected. In web mode it first opens a separate socket to the relay and
	 * posts a Close form for the current session. It then unbinds both sides, resets the request
	 * to a loopback POST on the default port and closes the socket. Any IOException is ignored,
	 * and the finally block marks the form disconnected either way, so a later direct connect()
	 * opens a fresh socket.
	 */
	public void disconnect()
	{
		if (true == m_bConnected)
		{
			if (true==TQDebug.bLogging)
			{
				TQDebug.TQLogger.info("TQServerConnection DISCONNECTING");
			}
			
			try
			{
				if (true == TQServerConnection.sm_TQProperties.getBoolean("AccessServerViaWeb"))
				{ // Using Web Server for access
					// As in connect(), an applet reaches the relay on its code base host and an
					// application on the host it found.
					String stRelayHost = (null != TQServerConnection.m_ParentApplet) ? TQServerConnection.m_ParentApplet.getCodeBase().getHost() : m_Request.getHost();
					TQDebug.TQLogger.severe("Web URL=" + stRelayHost);
					int nPort = 80;
					if (true == TQServerConnection.sm_TQProperties.getBoolean("UseHttps"))
					{
						nPort = 443;
						m_SocketConnection = SSLSocketFactory.getDefault().createSocket(stRelayHost, nPort);
						checkServerHost(m_SocketConnection);
					}
					else
					{
						m_SocketConnection = new Socket(stRelayHost, nPort);
					}
					String request	= "";

					// Tell the web relay to close this session
					request = request + "POST " + TQServerConnection.sm_TQProperties.getString("WebRelayPath") + " HTTP/1.0\r\n";

					request = request + "Content-Type: application/x-www-form-urlencoded\r\n";
					// The body follows the blank line that ends the headers: "Close=", the session id
					// and CR LF.
					request = request + "Content-Length: " + Integer.toString(8 + TQServerConnection.SessionID.length()) + "\r\n\r\n";
					request = request + "Close=" + TQServerConnection.SessionID + "\r\n";
					
					// The relay's reply is not read. Closing this stream also closes the socket,
					// so the later close() finds it already closed.
					BufferedOutputStream		DataStream = new BufferedOutputStream(m_SocketConnection.getOutputStream());
					DataStream.write(request.getBytes("UTF-8"));
					DataStream.flush();
					DataStream.close();
				}
	
				m_Request.unBind();
				m_Response.unBind();
				m_Request.setHost("127.0.0.1");
				m_Request.setPort(HTTP.DEFAULT_UNICAST_PORT);
				m_Request.setPath("/");
				m_Request.setMethod("POST");
				m_nResponseCode = HTTP.DEFAULT_RESPONSE_CODE;																			// Default response code
				m_stResponseMessage = "OK";																		// Default response message
				m_Response.clear();
				if (null != m_SocketConnection)
				{	// Just ditch socket and input / output connections
					m_SocketConnection.close();
					m_SocketConnection = null;
				}
			}
			catch (IOException e)
			{
			}
			finally
			{
				m_bConnected = false;
			}
		}
	}

	/**
	 * Accepts only GET, POST and HEAD, matched case-sensitively. Any other value, such as "post",
	 * throws ProtocolException and leaves the current method unchanged.
	 */
	public void setRequestMethod(String fp_stMethod) throws ProtocolException
	{
		if ((!fp_stMethod.equals("GET")) && (!fp_stMethod.equals("POST")) && (!fp_stMethod.equals("HEAD")))
		{
			throw new ProtocolException("Http form method not supported:" + fp_stMethod);
		}
		m_Request.setMethod(fp_stMethod);
	}

	/**
	 * Returns -1 when the content-length header is missing or is not a plain integer.
	 */
	public int getResponseContentLength()
	{
		return (getResponseHeaderInt("content-length", -1));
	}

	/**
	 * Looked up under the lower-case key, and null when the header is absent.
	 */
	public String getResponseContentType()
	{
		return (String)m_Response.getResponseHeaders().get("content-type");
	}

	public String getResponseContentEncoding()
	{
		return (String)m_Response.getResponseHeaders().get("content-encoding");
	}

	/**
	 * Each date getter returns 0 when the header is absent or cannot be parsed.
	 */
	public long getResponseExpiration()
	{
		return (getResponseHeaderDate("expires", 0));
	}

	public long getResponseLastModified()
	{
		return (getResponseHeaderDate("last-modified", 0));
	}

	public long getResponseDate()
	{
		return (getResponseHeaderDate("date", 0));
	}

	public String getResponseMessage()
	{
		m_stResponseMessage = m_Response.getResponseMessage();
		return (m_stResponseMessage);
	}

	public String getExceptionMessage()
	{
		String sResult = getResponseHeader("exception-message");
		if (sResult!=null) return sResult.trim();
		return null;
	}
	
	/**
	 * Returns 0 when the exception-code header is absent. A present value that is not an integer
	 * after trimming throws NumberFormatException.
	 */
	public int getExceptionCode()
	{
		String sResult = getResponseHeader("exception-code");
		if (sResult!=null) return Integer.parseInt(sResult.trim());
		return 0;
	}
	
	public int getResponseCode() throws IOException
	{
		m_nResponseCode = m_Response.getResponseCode();
		return (m_nResponseCode);
	}

	/**
	 * Calls connect() first, so in web mode each call opens a new socket. After setDoInput(false)
	 * it throws UnknownServiceException until clearForm() turns input back on.
	 */
	public synchronized InputStream getInputStream() throws IOException
	{
		if (m_bDoInput)
		{
			connect();
			return (m_Response.getInputStream());
		}
		else
		{
			throw new UnknownServiceException("This service does not support input");
		}
	}

	/**
	 * Works like getInputStream(), but is gated by setDoOutput() and returns the request stream.
	 */
	public synchronized OutputStream getOutputStream() throws IOException
	{
		if (m_bDoOutput)
		{
			connect();
			return (m_Request.getOutputStream());
		}
		else
		{
			throw new UnknownServiceException("This service does not support output");
		}
	}

	/**
	 * Returns the response body stream only when the form is connected, the status is outside
	 * 200-299 and a status message exists. For example, 404 gives the stream and 200 gives null.
	 * An IOException while reading the status also gives null.
	 */
	public InputStream getErrorStream()
	{
		InputStream is = null;

		if (m_bConnected)
		{
			try
			{
				int nResponseCode;
				String stResponseMessage;

				nResponseCode = m_Response.getResponseCode();
				stResponseMessage = m_Response.getResponseMessage();
				if ((nResponseCode < 200) || (nResponseCode >= 300))
				{
					if (stResponseMessage != null)
					{
						is = m_Response.getInputStream();
					}
				}
			}
			catch (IOException e)
			{
			}
		}
		return (is);
	}

	public void ClearRequest()
	{
		m_Request.clear();
	}

	public Map getRequestHeaders()
	{
		return (new Hashtable(m_Request.getRequestHeaders())); // Return a copy
	}

	public void ClearRequestHeaders()
	{
		m_Request.clearRequestHeaders();
	}

	public String getRequestHeader(String fp_stKey)
	{
		return (m_Request.getRequestHeader(fp_stKey));
	}

	public void removeRequestHeader(String fp_stKey)
	{
		m_Request.removeRequestHeader(fp_stKey);
	}

	public void setRequestHeader(String fp_stKey, String fp_stValue)
	{
		m_Request.setRequestHeader(fp_stKey, fp_stValue);
	}

	/**
	 * Joins values into a comma-separated list. For example, an existing "a" plus "b" is stored as
	 * "a,b".
	 */
	public void addRequestHeader(String fp_stKey, String fp_stValue) throws NullPointerException
	{
		String stValue = null;

		if ((stValue = m_Request.getRequestHeader(fp_stKey)) != null)
		{
			stValue += ","+fp_stValue;	// Append to the existing value as a comma separated list
			m_Request.setRequestHeader(fp_stKey, stValue);
		}
		else
		{
			m_Request.setRequestHeader(fp_stKey, fp_stValue);
		}
	}

	public void ClearRequestArguments() throws IOException
	{
		m_Request.ClearArguments();
	}

	public String getRequestArgument(int fp_nIndex) throws IOException
	{
		return (m_Request.getArgument(fp_nIndex));
	}

	public void setRequestArgument(int fp_nIndex, String fp_stKey, String fp_stValue)
	{
		m_Request.replaceArgument(fp_nIndex, fp_stKey, fp_stValue);
	}

	public void addRequestArgument(String fp_stKey, String fp_stValue)
	{
		m_Request.addArgument(fp_stKey, fp_stValue);
	}

	public void ClearResponse()
	{
		m_Response.clear();
	}

	public void ClearResponseHeaders()
	{
		m_Response.getResponseHeaders().clear();
	}

	public Map getResponseHeaders()
	{
		return (new Hashtable(m_Response.getResponseHeaders())); // Return a copy
	}

	public String getResponseHeader(String fp_stKey)
	{
		return (String)m_Response.getResponseHeaders().get(fp_stKey);
	}

	/**
	 * Indexes the header values in the map's iteration order. Any index out of range, negative
	 * ones included, returns null.
	 */
	public String getResponseHeader(int n)
	{
		String stValue = null;

		try
		{
			stValue = (String)(m_Response.getResponseHeaders().values().toArray()[n]);
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			stValue = null;
		}
		catch (IndexOutOfBoundsException e)
		{
			stValue = null;
		}
		return (stValue);
	}

	/**
	 * Indexes the header keys the same way, and returns null for any index out of range.
	 */
	public String getResponseHeaderKey(int n)
	{
		String stKey = null;

		try
		{
			stKey = (String)(m_Response.getResponseHeaders().keySet().toArray()[n]);
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			stKey = null;
		}
		catch (IndexOutOfBoundsException e)
		{
			stKey = null;
		}
		return (stKey);
	}

	/**
	 * Falls back to fp_nDefault when the header is absent or Integer.parseInt rejects it. For
	 * example, "12" gives 12, while "12 " gives the default.
	 */
	public int getResponseHeaderInt(String fp_stKey, int fp_nDefault)
	{
		String stValue = (String)m_Response.getResponseHeaders().get(fp_stKey);
		int nValue = fp_nDefault;

		if (stValue != null)
		{
			try
			{
				nValue = Integer.parseInt(stValue);
			}
			catch (NumberFormatException e)
			{
			}
		}
		return (nValue);
	}

	/**
	 * Parses with DateFormat.getDateInstance(), which uses the default locale's default date
	 * style, and returns milliseconds since the epoch. A value it cannot parse leaves fp_nDefault.
	 */
	public long getResponseHeaderDate(String fp_stKey, long fp_nDefault)
	{
		String stValue = (String)m_Response.getResponseHeaders().get(fp_stKey);
		long nValue = fp_nDefault;

		if (stValue != null)
		{
			try
			{
				nValue = DateFormat.getDateInstance().parse(stValue).getTime();
			}
			catch (ParseException e)
			{
			}
		}
		return (nValue);
	}

	public void setDoInput(boolean fp_bDoInput)
	{
		m_bDoInput = fp_bDoInput;
	}

	public void setDoOutput(boolean fp_bDoOutput)
	{
		m_bDoOutput = fp_bDoOutput;
	}

	/**
	 * Picks a handler from the response content type and lets it parse the response through this
	 * form. It returns null, with a message in fp_stErrorString, when the type is not text/xml or
	 * text/html or when parsing or reading fails.
	 */
	public Object getContent(StringBuffer fp_stErrorString)
	{
		HttpFormContentHandler httpFormContentHandler = HttpFormContentHandlerFactory.createContentHandler(getResponseContentType());
		Object oContent = null;

		fp_stErrorString.setLength(0);
		if (httpFormContentHandler != null)
		{
			try
			{
				oContent = httpFormContentHandler.getContent(this);
			}
			catch (ParserConfigurationException e)
			{
				if (true==TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
				{
					TQDebug.printStackTrace(e);
				}
				fp_stErrorString.append(RES.s("Error processing transaction response from TQServer - " + e.getMessage()));
			}
			catch (SAXException e)
			{
				if (true==TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
				{
					TQDebug.printStackTrace(e);
				}
				fp_stErrorString.append(RES.s("Error processing transaction response from TQServer - " + e.getMessage()));
			}
			catch (IOException e)
			{
				if (true==TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
				{
					TQDebug.printStackTrace(e);
				}
				fp_stErrorString.append(RES.s("Error processing transaction response from TQServer - " + e.getMessage()));
			}
		}
		else
		{
			if (true==TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
			{
				TQDebug.TQLogger.severe("Bad MIME type (" + getResponseContentType() + "). Expected text/xml or text/html");
			}
			fp_stErrorString.append(RES.s("Bad MIME type received from TQServer"));
		}
		return (oContent);
	}
}
