package stubs;

import java.io.IOException;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the vendor's licence web service at the TQWebReplaceLicence (and TQWebBuy)
 * address of tq.properties. It sells and replaces no licence: every request is refused with
 * 403 Forbidden.
 */
public class LicenceWebService
{
	private final HttpServer m_Server;

	public LicenceWebService(int fp_nPort) throws IOException
	{
		m_Server = HttpServer.create(new InetSocketAddress("127.0.0.1", fp_nPort), 0);
		m_Server.createContext("/", new HttpHandler()
		{
			public void handle(HttpExchange fp_Exchange) throws IOException
			{
				byte[] body = "No licence is sold or replaced here.".getBytes("UTF-8");
				fp_Exchange.sendResponseHeaders(403, body.length);
				fp_Exchange.getResponseBody().write(body);
				fp_Exchange.close();
			}
		});
	}

	public void start()
	{
		m_Server.start();
	}

	public void stop()
	{
		m_Server.stop(0);
	}

	/**
	 * Listens on port 8480 of 127.0.0.1, or on the port given.
	 */
	public static void main(String[] args) throws IOException
	{
		int nPort = (args.length > 0) ? Integer.parseInt(args[0]) : 8480;
		new LicenceWebService(nPort).start();
		System.out.println("Licence web service stand-in listening on 127.0.0.1:" + nPort);
	}
}
