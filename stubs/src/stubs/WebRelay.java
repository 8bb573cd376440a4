package stubs;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the web relay that carries the library's requests to TQServer when
 * AccessServerViaWeb is set. It reads the wrapped requests as HTTP POSTs whose bodies hold
 * "Open=0" or "Session=id", then the inner request in hex; "Close=id" ends a session. It sends
 * each inner request to the server over one kept connection per session, and answers
 * "TQSession=id" followed by the server's reply as it came.
 */
public class WebRelay
{
	private final int m_nPort;

	private final String m_stServerHost;

	private final int m_nServerPort;

	private ServerSocket m_ServerSocket;

	private final Map m_Sessions = Collections.synchronizedMap(new HashMap());

	private int m_nLastSession = 0;

	public WebRelay(int fp_nPort, String fp_stServerHost, int fp_nServerPort)
	{
		m_nPort = fp_nPort;
		m_stServerHost = fp_stServerHost;
		m_nServerPort = fp_nServerPort;
	}

	public void start() throws IOException
	{
		m_ServerSocket = new ServerSocket();
		m_ServerSocket.setReuseAddress(true);
		m_ServerSocket.bind(new InetSocketAddress("127.0.0.1", m_nPort));
		startThread(new Runnable()
		{
			public void run()
			{
				while (!m_ServerSocket.isClosed())
				{
					try
					{
						final Socket client = m_ServerSocket.accept();
						startThread(new Runnable()
						{
							public void run()
							{
								relay(client);
							}
						});
					}
					catch (IOException e)
					{
						// closed by stop()
					}
				}
			}
		});
	}

	public void stop() throws IOException
	{
		m_ServerSocket.close();
	}

	private static void startThread(Runnable fp_Runnable)
	{
		Thread thread = new Thread(fp_Runnable, "WebRelay stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Serves the wrapped requests of one client connection; one that sends nothing is left idle.
	 * Each is an HTTP POST whose body, Content-Length bytes after the blank line that ends the
	 * headers, holds the command line and, for Open and Session, the request in hex.
	 */
	private void relay(Socket fp_Client)
	{
		try
		{
			InputStream in = new BufferedInputStream(fp_Client.getInputStream());
			OutputStream out = fp_Client.getOutputStream();
			String stLine;

			while (TQServer.readLine(in) != null)
			{
				int nContentLength = 0;
				while ((stLine = TQServer.readLine(in)) != null && stLine.length() > 0)
				{
					if (stLine.toLowerCase().startsWith("content-length:"))
					{
						nContentLength = Integer.parseInt(stLine.substring(15).trim());
					}
				}
				byte[] body = new byte[nContentLength];
				new DataInputStream(in).readFully(body);
				String[] lines = new String(body, "UTF-8").split("\r\n");
				stLine = lines[0];

				if (stLine.startsWith("Close="))
				{
					Socket server = (Socket) m_Sessions.remove(stLine.substring(6));
					if (server != null)
					{
						server.close();
					}
				}
				else if (stLine.startsWith("Open=") || stLine.startsWith("Session="))
				{
					byte[] request = hexToBytes(lines[1]);

					String stSession = stLine.startsWith("Session=") ? stLine.substring(8) : null;
					Socket server = (Socket) m_Sessions.get(stSession);
					if (server == null)
					{
						stSession = String.valueOf(++m_nLastSession);
						server = new Socket(m_stServerHost, m_nServerPort);
						m_Sessions.put(stSession, server);
					}
					server.getOutputStream().write(request);
					server.getOutputStream().flush();

					out.write(("TQSession=" + stSession + "\r\n").getBytes("UTF-8"));
					copyReply(new BufferedInputStream(server.getInputStream(), 1), out);
				}
			}
		}
		catch (IOException e)
		{
			// the client or the server went away, or a body was cut short
		}
	}

	/**
	 * Copies one HTTP reply: its head up to the blank line, then Content-Length bytes of body.
	 */
	private static void copyReply(InputStream fp_Server, OutputStream fp_Client) throws IOException
	{
		int nContentLength = 0;
		String stLine;

		do
		{
			stLine = TQServer.readLine(fp_Server);
			if (stLine == null)
			{
				throw new IOException("The server closed the connection");
			}
			if (stLine.toLowerCase().startsWith("content-length:"))
			{
				nContentLength = Integer.parseInt(stLine.substring(15).trim());
			}
			fp_Client.write((stLine + "\r\n").getBytes("UTF-8"));
		}
		while (stLine.length() > 0);

		for (int i = 0; i < nContentLength; i++)
		{
			fp_Client.write(fp_Server.read());
		}
		fp_Client.flush();
	}

	private static byte[] hexToBytes(String fp_stHex)
	{
		byte[] bytes = new byte[fp_stHex.length() / 2];
		for (int i = 0; i < bytes.length; i++)
		{
			bytes[i] = (byte) Integer.parseInt(fp_stHex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/**
	 * Relays port 80 (or the first argument) to the server at the UnicastPortNumber of the
	 * library's shipped settings (or of the settings file given second).
	 */
	public static void main(String[] args) throws Exception
	{
		Properties settings = new Properties();
		settings.load(new FileInputStream((args.length > 1) ? args[1] : "../src/main/resources/TQServerConnection.properties"));
		new WebRelay((args.length > 0) ? Integer.parseInt(args[0]) : 80, "127.0.0.1",
				Integer.parseInt(settings.getProperty("UnicastPortNumber").trim())).start();
		System.out.println("Web relay stand-in listening on 127.0.0.1:" + ((args.length > 0) ? args[0] : "80"));
		Thread.sleep(Long.MAX_VALUE);
	}
}
