package tq.TQServerConnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ConnectException;
import java.net.Socket;

import org.junit.Test;

/**
 * J2 locating the server: at the settings' address, by starting the local server, at the
 * constructor's address, and giving up.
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
	}

	@Test
	public void locateServerStartsTheLocalServer() throws Exception
	{
		try
		{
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
		m_nPort = freePort();
		newConnection(settingsFile(), true, "127.0.0.1", nServerPort);
		assertTrue(m_Conn.init(m_Err));
		assertTrue(m_Err.toString(), m_Conn.LocateServer(m_Err));
		assertEquals(nServerPort, m_Conn.getPort());
	}

	@Test
	public void locateServerGivesUpAfterTheTimeout() throws Exception
	{
		m_nPort = freePort();
		newConnection(settingsFile("SingleMachine", "false", "MulticastPortNumber", String.valueOf(freePort()),
				"LocateServerTimeout", "1000", "UDPSocketReadTimeout", "3000"), false, null, 0);
		assertTrue(m_Conn.init(m_Err));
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
		locate.join();
		assertFalse(bFound[0]);
		assertEquals("FindServer operation timed out, please wait...", m_Err.toString());
	}
}
