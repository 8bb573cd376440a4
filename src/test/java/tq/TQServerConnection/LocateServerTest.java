/*
 * Exercises LocateServer's search paths. These cover a server started by startServer, the local
 * server it starts itself on the shipped port 4774, raw sockets that cut replies short, multicast,
 * and a WebRelay on port 80. Each connection is built by newConnection from a settings file plus
 * an optional explicit address, then initialised with init, then searched. Failing searches run on
 * a thread in giveUp, so the test can acknowledge the timeout message and still require the search
 * to end within ten seconds. Networked cases use unused multicast ports so that nothing else
 * answers.
 */
package tq.TQServerConnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Properties;

import org.junit.Test;

import stubs.WebRelay;

/**
 * Locating the server: at the settings' address, by starting the local server, at the
 * constructor's address, by multicast, and giving up; reaching it through the web relay.
 */
public class LocateServerTest extends StandInTestCase
{
	@Test
	public void locateServerFindsTheStandIn() throws Exception
	{
		startServer();
		connect();
		assertEquals("127.0.0.1", m_Conn.getHost());
		assertEquals(m_nPort, m_Conn.getPort());
		assertEquals("Available TQServer found", m_Err.toString());
		// the search is over: no more cancelling
		assertFalse(m_CancelButton.isEnabled());
		assertFalse(m_CancelButton.isVisible());
	}

	@Test
	public void locateServerStartsTheLocalServer() throws Exception
	{
		try
		{
			// A successful connect means something already holds 4774, and the test could not tell
			// whether LocateServer started anything. ConnectException is the expected outcome.
			new Socket("127.0.0.1", 4774).close();
			fail("A server already listens on the shipped port");
		}
		catch (ConnectException e)
		{
			// nothing listens: the finder must start it
		}
		newConnection(getClass().getResource("/TQServerConnection.properties"), false, null, 0);
		assertTrue(m_Conn.init(m_Err));
		try
		{
			assertTrue(m_Err.toString(), m_Conn.LocateServer(m_Err));
			assertEquals(4774, m_Conn.getPort());
		}
		finally
		{
			// the server started by sh TQServer runs in its own process until shut down
			assertEquals(m_Err.toString(), 0, m_Conn.Shutdown("ADMINISTRATOR", "admin", m_Err));
		}
	}

	@Test
	public void locateServerReachesTheGivenAddress() throws Exception
	{
		startServer();
		int nServerPort = m_nPort;
		// m_nPort is moved to an unused port before the settings file is written, so only the
		// address passed to newConnection can lead to nServerPort.
		m_nPort = freePort();
		newConnection(settingsFile(), true, "127.0.0.1", nServerPort);
		m_Conn.setRemoveCancelButton(false);
		assertTrue(m_Conn.init(m_Err));
		assertTrue(m_Err.toString(), m_Conn.LocateServer(m_Err));
		assertEquals(nServerPort, m_Conn.getPort());
		assertFalse(m_CancelButton.isEnabled());
		assertTrue(m_CancelButton.isVisible());
	}

	@Test
	public void locateServerGivesUpAfterTheTimeout() throws Exception
	{
		// a first search finds the server, which then goes away
		startServer();
		// LocateServerTimeout (1000 ms) is shorter than the UDP read timeout (3000 ms), so the
		// locate timer fires while the read on the unused multicast port is still waiting.
		connect("SingleMachine", "false", "MulticastPortNumber", String.valueOf(freePort()),
				"LocateServerTimeout", "1000", "UDPSocketReadTimeout", "3000");
		m_Server.stop();
		m_Server = null;
		giveUp();
	}

	/** A search that ends when the locate timeout is told to the user. */
	private void giveUp() throws Exception
	{
		// bFound starts as true, so assertFalse proves that LocateServer returned false, not that
		// it never got to assign a result.
		final boolean[] bFound = { true };
		Thread locate = new Thread()
		{
			public void run()
			{
				bFound[0] = m_Conn.LocateServer(m_Err);
			}
		};
		locate.start();
		answer("Could not connect to a server", "OK");
		// The join is bounded at 10 s, and the isAlive check turns a hung search into a failure
		// rather than a hung test.
		locate.join(10000);
		assertFalse(locate.isAlive());
		assertFalse(bFound[0]);
		assertEquals("FindServer operation timed out, please wait...", m_Err.toString());
	}

	@Test
	public void locateServerGivesUpOnACutShortReply() throws Exception
	{
		// Each pair is a listen port and a reply. Port "0" takes any free port. The HTTP reply
		// promises 100 body bytes but sends only 5. Port 80 turns on AccessServerViaWeb (m_nPort
		// == 80) and sends nothing.
		for (final String[] reply : new String[][] { { "0", "HTTP/1.0 200 OK\r\nContent-Length: 100\r\n\r\nshort" }, { "80", "" } })
		{
			// a server that closes before the whole body, and a relay that closes before its session line
			final ServerSocket server = new ServerSocket(Integer.parseInt(reply[0]), 50, InetAddress.getByName("127.0.0.1"));
			new Thread()
			{
				public void run()
				{
					try
					{
						while (true)
						{
							Socket client = server.accept();
							// One read of up to 4096 request bytes, then the reply and close,
							// repeated for every connection the search makes.
							client.getInputStream().read(new byte[4096]);
							client.getOutputStream().write(reply[1].getBytes("UTF-8"));
							client.close();
						}
					}
					catch (IOException e)
					{
						// closed at the end of the case
					}
				}
			}.start();
			try
			{
				m_nPort = server.getLocalPort();
				newConnection(settingsFile("SingleMachine", "false", "MulticastPortNumber", String.valueOf(freePort()), "LocateServerTimeout",
						"1000", "UDPSocketReadTimeout", "3000", "AccessServerViaWeb", String.valueOf(m_nPort == 80)), false, null, 0);
				assertTrue(m_Conn.init(m_Err));
				giveUp();
			}
			finally
			{
				// Closing the socket makes accept throw, which ends the serving thread.
				server.close();
			}
		}
	}

	@Test
	public void locateServerStopsItsTimerWhenTheSearchEnds() throws Exception
	{
		m_nPort = freePort();
		newConnection(settingsFile("SingleMachine", "false", "MulticastPortNumber", String.valueOf(freePort()),
				"LocateServerTimeout", "1500", "UDPSocketReadTimeout", "300"), false, null, 0);
		assertTrue(m_Conn.init(m_Err));
		// The 300 ms UDP read ends the search well before the 1500 ms locate timeout. The 2000 ms
		// sleep then runs past that timeout to check that the timer's message never appears.
		assertFalse(m_Conn.LocateServer(m_Err));
		// past the locate timeout, nothing tells of a search that is over
		Thread.sleep(2000);
		gone("Could not connect to a server");
	}

	@Test
	public void locateServerFindsTheStandInByMulticast() throws Exception
	{
		int nMulticastPort = freePort();
		Properties settings = new Properties();
		settings.setProperty("UnicastPortNumber", "0");
		settings.setProperty("MulticastIPAddress", "239.40.87.2");
		settings.setProperty("MulticastPortNumber", String.valueOf(nMulticastPort));
		// A TimeToLive of 0 keeps multicast datagrams on this host.
		settings.setProperty("TimeToLive", "0");
		startServer(settings);

		// networked, and nothing at the unicast address
		connect("SingleMachine", "false", "UnicastPortNumber", String.valueOf(freePort()), "MulticastPortNumber",
				String.valueOf(nMulticastPort), "TimeToLive", "0");
		assertEquals(m_nPort, m_Conn.getPort());
		assertEquals(0, m_Conn.AutoLogon("ADMINISTRATOR", "admin", "Administrator", m_Err));
	}

	@Test
	public void serverIsReachedThroughTheWebRelay() throws Exception
	{
		startServer();
		// The relay listens on 80 and forwards to the port of the server started above.
		WebRelay relay = new WebRelay(80, "127.0.0.1", m_nPort);
		relay.start();
		try
		{
			connect("AccessServerViaWeb", "true", "WebRelayPath", "/relay");
			// Through the relay, the connection reports the relay's port 80, not the server's.
			assertEquals(80, m_Conn.getPort());
			assertEquals(0, m_Conn.AutoLogon("ADMINISTRATOR", "admin", "Administrator", m_Err));
			ArrayList rows = new ArrayList();
			assertEquals(2, m_Conn.SQLStatement("Select Title from TQProductsAndCourses", rows, new ArrayList(), m_Err));
			m_Conn.Logoff();

			// Logoff closed the relay's session: only a direct logon is left
			connect();
			assertEquals(0, m_Conn.AutoLogon("ADMINISTRATOR", "admin", "Administrator", m_Err));
			int nUsers = 0;
			// Polls up to 50 times, 50 ms apart, until exactly one active user is listed, giving
			// the server time to drop the relay's session.
			for (int i = 0; i < 50 && nUsers != 1; i++)
			{
				Thread.sleep(50);
				nUsers = m_Conn.ActiveUsers(rows, new ArrayList(), new ArrayList(), m_Err);
			}
			assertEquals(1, nUsers);
		}
		finally
		{
			relay.stop();
		}
	}
}
