/*
 * Exercises each TQServerConnection call and pins the result codes the calls share. These are 0 or
 * a count for success, -1 for a refused SQL statement, -2 for a server error reply, -3 when the
 * server is not located, no user is logged in or the server does not respond, -4 for an unreadable
 * reply and -5 for a refused request. Most tests call startServer and then connect or logOn before
 * the call under test. Several checks show that a negative result logs off, so LocateServer must
 * run again before the next call.
 */
package tq.TQServerConnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.Test;

import tq.TQServerConnection.HttpForm.HTTP;
import tq.utils.ManagePassword;
import tq.utils.TQDebug;

/**
 * Every connection call against the stand-in, and the rules they rest on.
 */
public class ConnectionCallsTest extends StandInTestCase
{
	/**
	 * Reused by every test as the row and column out-parameters, which each call refills.
	 */
	private final ArrayList m_Rows = new ArrayList();

	private final ArrayList m_Columns = new ArrayList();

	@Test
	public void autoLogonCreatesTheAccountAndChecksThePassword() throws Exception
	{
		startServer();
		connect();
		// The quote in the ID and in the full name becomes a space, and the ID is upper-cased for
		// the lookup while the full name keeps its case.
		assertEquals(0, m_Conn.AutoLogon("o'neill", "secret", "Pat O'Neill", m_Err));
		assertEquals(1, m_Conn.SQLStatement("Select FullName from TQAccounts where LoginID='O NEILL'", m_Rows, m_Columns, m_Err));
		assertEquals("Pat O Neill", ((String[]) m_Rows.get(0))[0]);

		// The second AutoLogon finds the existing account and checks the password instead of
		// creating the account, giving -5.
		assertEquals(-5, m_Conn.AutoLogon("o'neill", "wrong", "Pat O'Neill", m_Err));
		assertEquals("Logon Failed - bad password &/or username", m_Err.toString());
		// a negative result logs off
		assertEquals(-3, m_Conn.SQLStatement("Select 1", m_Rows, m_Columns, m_Err));
		assertEquals("TQServer not Located", m_Err.toString());
	}

	@Test
	public void attemptLogonChecksThePassword() throws Exception
	{
		startServer();
		connect();
		ManagePassword encoder = new ManagePassword();
		// The ID is passed both plain and encoded; the password is passed only encoded.
		assertEquals(-5, m_Conn.AttemptLogon("ADMINISTRATOR", encoder.Encode("ADMINISTRATOR"), encoder.Encode("wrong"), m_Err));
		assertEquals("Logon Failed", m_Err.toString());
		assertEquals(0, m_Conn.AttemptLogon("ADMINISTRATOR", encoder.Encode("ADMINISTRATOR"), encoder.Encode("admin"), m_Err));
		// KeepAlive returning 0 confirms that the logon took effect.
		assertEquals(0, m_Conn.KeepAlive(m_Err));
	}

	@Test
	public void callsNeedALogon() throws Exception
	{
		startServer();
		connect();
		assertEquals(-3, m_Conn.GetProductsAndCourses("ADMINISTRATOR", m_Rows, m_Columns, m_Err));
		assertEquals("User not logged in", m_Err.toString());
		for (int i = 0; i < 6; i++)
		{
			// Each failed call logs off, so LocateServer is repeated before every call in the
			// loop.
			assertTrue(m_Conn.LocateServer(m_Err));
			int nResult = (i == 0) ? m_Conn.KeepAlive(m_Err) : (i == 1) ? m_Conn.Checksum(m_Err)
					: (i == 2) ? m_Conn.RebuildProductContent(m_Err, m_Rows) : (i == 3) ? m_Conn.CopyProtection(m_Err)
							: (i == 4) ? m_Conn.ActiveUsers(m_Rows, m_Columns, new ArrayList(), m_Err)
									: m_Conn.RequestUseOfProduct("KB", "KBD", m_Err);
			assertEquals(-3, nResult);
			assertEquals("User not logged in", m_Err.toString());
		}
	}

	@Test
	public void productsCoursesAndTheirUse() throws Exception
	{
		startServer();
		logOn();
		// The ID is matched regardless of case, and the columns come back upper-cased in the order
		// listed.
		assertEquals(2, m_Conn.GetProductsAndCourses("administrator", m_Rows, m_Columns, m_Err));
		assertEquals(Arrays.asList("SHORTPRODUCT", "SHORTCOURSE", "TITLE", "LONGPRODUCT"), m_Columns);
		assertEquals("JKB", ((String[]) m_Rows.get(0))[0]);

		// no licences at all: demo use only
		assertEquals(2, m_Conn.RequestUseOfProduct("KB", "KBD", m_Err));
		assertTrue(m_Err.toString(), m_Err.toString().startsWith("There are no licences AT ALL"));
		// a licence for another product, read on SystemRefresh
		m_Conn.SQLStatement("Insert into TQLicences (Licence, DateInserted) values ('not a licence', '2026-01-01')", m_Rows, m_Columns, m_Err);
		// SystemRefresh rereads the licences, after which the grant for KB changes from 2 to 4
		// even though the row is not a valid licence.
		assertEquals(0, m_Conn.SystemRefresh(m_Err));
		assertEquals(4, m_Conn.RequestUseOfProduct("KB", "KBD", m_Err));

		// An unknown course gives -5 and logs off, which the -3 from KeepAlive confirms.
		assertEquals(-5, m_Conn.RequestUseOfProduct("KB", "NOSUCH", m_Err));
		assertTrue(m_Err.toString(), m_Err.toString().startsWith("Product/Course does not exist"));
		assertEquals(-3, m_Conn.KeepAlive(m_Err));
	}

	@Test
	public void sqlStatementReturnsRowsAndUpdateCounts() throws Exception
	{
		startServer();
		logOn();
		m_Conn.SQLStatement("Create table Cells (Id int, Name varchar(60))", m_Rows, m_Columns, m_Err);
		// A multi-row insert returns its update count, 3.
		assertEquals(3, m_Conn.SQLStatement("Insert into Cells values (1, '  padded  '), (2, ''), (3, null)", m_Rows, m_Columns, m_Err));
		assertEquals(3, m_Conn.SQLStatement("Select Name, Id from Cells order by Id", m_Rows, m_Columns, m_Err));
		assertEquals(Arrays.asList("NAME", "ID"), m_Columns);
		// trimmed; blank as one space; NULL as ""
		assertEquals(Arrays.asList("padded", "1"), Arrays.asList((String[]) m_Rows.get(0)));
		assertEquals(Arrays.asList(" ", "2"), Arrays.asList((String[]) m_Rows.get(1)));
		assertEquals(Arrays.asList("", "3"), Arrays.asList((String[]) m_Rows.get(2)));

		// Mixes characters above 0xFF, a backslash and both kinds of quote to check the round trip
		// through the escaping in each direction; only the single quote needs doubling for SQL.
		String stText = "Zo\u00eb \u20ac5 \\ \u65e5\u672c \"quoted\" 'x'";
		assertEquals(1, m_Conn.SQLStatement("Update Cells set Name='" + stText.replace("'", "''") + "' where Id=1", m_Rows, m_Columns, m_Err));
		assertEquals(1, m_Conn.SQLStatement("Select Name from Cells where Id=1", m_Rows, m_Columns, m_Err));
		assertEquals(stText, ((String[]) m_Rows.get(0))[0]);

		// a statement the database refuses gives -1 with its message, and logs off
		assertEquals(-1, m_Conn.SQLStatement("Select nothing from nowhere", m_Rows, m_Columns, m_Err));
		// The database's message names the table in upper case.
		assertTrue(m_Err.toString(), m_Err.toString().contains("NOWHERE"));
		assertEquals(-3, m_Conn.KeepAlive(m_Err));
	}

	@Test
	public void multiSQLStatementGivesOneResultAStatement() throws Exception
	{
		startServer();
		logOn();
		// MultiSQLStatement fills one entry in results, columns and errors per statement and
		// returns the codes as a list.
		ArrayList results = new ArrayList(), columns = new ArrayList(), errors = new ArrayList();
		ArrayList codes = m_Conn.MultiSQLStatement(new ArrayList(Arrays.asList(
				"Insert into TQServerProperties values ('A', '1'), ('B', '2')",
				"Select PropertyValue from TQServerProperties where PropertyName in ('A', 'B') order by 1",
				"Delete from TQServerProperties where PropertyName='A'")), results, columns, errors);
		// The codes follow SQLStatement: an update count for Insert and Delete, the row count for
		// Select.
		assertEquals(Arrays.asList(2, 2, 1), codes);
		assertEquals(3, results.size());
		assertEquals(3, errors.size());
		assertEquals(Arrays.asList("PROPERTYVALUE"), columns.get(1));
		// Rows are ordered by value, so the second row of the second result is "2".
		assertEquals("2", ((String[]) ((ArrayList) results.get(1)).get(1))[0]);

		// one bad statement fails the batch and keeps none of it
		codes = m_Conn.MultiSQLStatement(new ArrayList(Arrays.asList("Insert into TQServerProperties values ('C', '3')",
				"Insert into NoSuchTable values (1)")), results, columns, errors);
		// Every statement gets -1 when any one fails, and the failing statement carries the
		// database message.
		assertEquals(Arrays.asList(-1, -1), codes);
		assertTrue(errors.get(1).toString(), errors.get(1).toString().contains("NOSUCHTABLE"));
		// The failed batch logged off, so the server is located again before the check.
		assertTrue(m_Conn.LocateServer(m_Err));
		assertEquals(0, m_Conn.SQLStatement("Select * from TQServerProperties where PropertyName='C'", m_Rows, m_Columns, m_Err));
	}

	@Test
	public void serverPropertiesMatchByPrefix() throws Exception
	{
		startServer();
		// Properties are read without any logon.
		connect();
		ArrayList names = new ArrayList(), values = new ArrayList();
		// Names match by prefix: Level1 yields Level1Name and two Level1Value entries, each paired
		// by index with a value, while NoSuch adds nothing. The count is the number of pairs.
		assertEquals(3, m_Conn.GetTQServerProperties(new ArrayList(Arrays.asList("Level1", "NoSuch")), names, values, m_Err));
		assertEquals(Arrays.asList("Level1Name", "Level1Value", "Level1Value"), names);
		assertEquals(Arrays.asList("Class", "Class A", "Class B"), values);
		// A call that matches nothing returns 0 and empties the names left over from the previous
		// call.
		assertEquals(0, m_Conn.GetTQServerProperties(new ArrayList(Arrays.asList("NoSuch")), names, values, m_Err));
		assertTrue(names.isEmpty());
	}

	@Test
	public void serverChecksAndUsers() throws Exception
	{
		startServer();
		logOn();
		assertEquals(0, m_Conn.KeepAlive(m_Err));
		// A successful KeepAlive leaves the server's status text in m_Err.
		assertEquals("TQServer is ready", m_Err.toString());
		assertEquals(0, m_Conn.Checksum(m_Err));
		assertEquals(0, m_Conn.SystemRefresh(m_Err));

		ArrayList labels = new ArrayList();
		assertEquals(0, m_Conn.RebuildProductContent(m_Err, labels));
		// read from the last course to the first
		assertEquals(Arrays.asList("Keyboarding course", "Keyboarding course for Japanese keyboards"), labels);

		ArrayList types = new ArrayList();
		// ActiveUsers returns one row per logged-on user, column names in their given case, and
		// one SQL type name per column in types.
		assertEquals(1, m_Conn.ActiveUsers(m_Rows, m_Columns, types, m_Err));
		assertEquals(Arrays.asList("LoginID", "Client", "LoggedOnAt"), m_Columns);
		assertEquals(Arrays.asList("VARCHAR", "VARCHAR", "VARCHAR"), types);
		assertEquals("ADMINISTRATOR", ((String[]) m_Rows.get(0))[0]);
		assertEquals("StandAlone", ((String[]) m_Rows.get(0))[1]);

		// CopyProtection is refused with -5 here, like the other refused requests.
		assertEquals(-5, m_Conn.CopyProtection(m_Err));
		assertEquals("Copy Protection Violated", m_Err.toString());
	}

	@Test
	public void shutdownNeedsTheAdministrator() throws Exception
	{
		startServer();
		connect();
		// The wrong administrator password leaves the server running.
		assertEquals(-5, m_Conn.Shutdown("ADMINISTRATOR", "wrong", m_Err));
		assertEquals("Shutdown Failed", m_Err.toString());
		assertFalse(m_Server.isStopped());
		// The refusal logged off, so the server is located again before the second attempt.
		assertTrue(m_Conn.LocateServer(m_Err));
		// The ID is matched regardless of case.
		assertEquals(0, m_Conn.Shutdown("administrator", "admin", m_Err));
		assertTrue(m_Server.isStopped());
	}

	@Test
	public void aLostConnectionIsMadeAgain() throws Exception
	{
		startServer();
		logOn();
		// reConnect returns true when it reaches the same host and port again; the logon is then
		// repeated with AutoLogon.
		assertTrue(m_Conn.reConnect(m_Conn.getHost(), m_Conn.getPort(), m_Err));
		assertEquals(0, m_Conn.AutoLogon("ADMINISTRATOR", "admin", "Administrator", m_Err));

		// the server drops every connection: the call connects and logs on again
		m_Server.dropConnections();
		// A count of 2, as in productsCoursesAndTheirUse, shows the call returned full results
		// after the drop.
		assertEquals(2, m_Conn.GetProductsAndCourses("ADMINISTRATOR", m_Rows, m_Columns, m_Err));

		// the server is gone (networked, so that no local server is started)
		connect("SingleMachine", "false", "MulticastPortNumber", String.valueOf(freePort()), "UDPSocketReadTimeout", "500");
		// The server stops after connect, so the failure happens inside the call and reports that
		// the server is not responding.
		m_Server.stop();
		assertEquals(-3, m_Conn.GetTQServerProperties(new ArrayList(Arrays.asList("Level1")), m_Rows, m_Columns, m_Err));
		assertEquals("TQServer is not responding", m_Err.toString());
	}

	@Test
	public void logoffGivesTheTimeLoggedOn() throws Exception
	{
		startServer();
		logOn();
		// The pause puts a lower bound of 20 ms on the time Logoff returns.
		Thread.sleep(20);
		long nTimeLoggedOn = Long.parseLong(m_Conn.Logoff());
		assertTrue(String.valueOf(nTimeLoggedOn), nTimeLoggedOn >= 20 && nTimeLoggedOn < 60000);
		// A second Logoff, with no user logged on, returns "0".
		assertEquals("0", m_Conn.Logoff());
		m_Conn.close();
		// After close, a call fails as not located.
		assertEquals(-3, m_Conn.KeepAlive(m_Err));
		assertEquals("TQServer not Located", m_Err.toString());
	}

	@Test
	public void keepAliveThreadPingsUntilLogoff() throws Exception
	{
		// Pings are counted through a log handler that matches the keep-alive message; the array
		// lets the anonymous class update the count.
		final int[] nPings = { 0 };
		Handler counter = new Handler()
		{
			public void publish(LogRecord fp_Record)
			{
				if ("!!!!!KeepAlive!!!!!".equals(fp_Record.getMessage()))
				{
					nPings[0]++;
				}
			}

			public void flush()
			{
			}

			public void close()
			{
			}
		};
		// Logging must be on at FINEST for the keep-alive messages to reach the handler; with
		// parent handlers off, they go only to the counter.
		TQDebug.bLogging = true;
		TQDebug.TQLogger.setLevel(Level.FINEST);
		TQDebug.TQLogger.setUseParentHandlers(false);
		TQDebug.TQLogger.addHandler(counter);
		try
		{
			startServer();
			connect("SingleMachine", "false");
			// init allows no interval under a minute
			m_Conn.getTQProperties().setProperty("KeepAliveInterval", "100");
			assertEquals(0, m_Conn.AutoLogon("ADMINISTRATOR", "admin", "Administrator", m_Err));
			Thread.sleep(1000);
			assertTrue(String.valueOf(nPings[0]), nPings[0] >= 5);
			// A single keep-alive thread runs for the logon.
			assertEquals(1, keepAliveThreads());

			// Logoff ends even a long pause at once
			m_Conn.getTQProperties().setProperty("KeepAliveInterval", "600000");
			Thread.sleep(300);
			m_Conn.Logoff();
			Thread.sleep(300);
			assertEquals(0, keepAliveThreads());
			int nPingsAtLogoff = nPings[0];

			assertTrue(m_Conn.LocateServer(m_Err));
			assertEquals(0, m_Conn.AutoLogon("ADMINISTRATOR", "admin", "Administrator", m_Err));
			// A second AutoLogon on the same connection still leaves one thread, not two.
			assertEquals(0, m_Conn.AutoLogon("ADMINISTRATOR", "admin", "Administrator", m_Err));
			Thread.sleep(300);
			assertEquals(1, keepAliveThreads());
			assertTrue(nPings[0] > nPingsAtLogoff);
		}
		finally
		{
			TQDebug.TQLogger.removeHandler(counter);
			TQDebug.TQLogger.setUseParentHandlers(true);
			TQDebug.bLogging = false;
		}
	}

	/**
	 * Counts live threads by name across the whole VM, so a keep-alive thread of any other
	 * connection would count too.
	 */
	private static int keepAliveThreads()
	{
		int nThreads = 0;
		for (Thread thread : Thread.getAllStackTraces().keySet())
		{
			nThreads += (thread.isAlive() && "KeepAliveThread".equals(thread.getName())) ? 1 : 0;
		}
		return nThreads;
	}

	@Test
	public void unusableRepliesGiveMinusTwoAndMinusFour() throws Exception
	{
		// The three replies are consumed in order by three calls. A 500 with exception headers
		// gives -2 and the header's message, an XML root of the wrong name gives -4, and a
		// text/plain body gives -4.
		m_nPort = scriptedServer("HTTP/1.1 500 Error\r\nexception-code: 4010\r\nexception-message: Server busy\r\nContent-Length: 0\r\n\r\n",
				"HTTP/1.1 200 OK\r\nContent-Type: text/xml\r\nContent-Length: 10\r\n\r\n<Strange/>",
				"HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: 4\r\n\r\nText");
		connect();
		assertEquals(-2, m_Conn.SQLStatement("Select 1", m_Rows, m_Columns, m_Err));
		assertEquals("Server busy", m_Err.toString());
		// Each error logs off, so the server is located again. The GET probe that locating sends
		// is answered without using up a scripted reply.
		assertTrue(m_Conn.LocateServer(m_Err));
		assertEquals(-4, m_Conn.SQLStatement("Select 1", m_Rows, m_Columns, m_Err));
		assertEquals("Unexpected Document root tag from TQServer - Strange", m_Err.toString());
		assertTrue(m_Conn.LocateServer(m_Err));
		assertEquals(-4, m_Conn.SQLStatement("Select 1", m_Rows, m_Columns, m_Err));
		assertTrue(m_Err.toString(), m_Err.toString().endsWith("Null document returned"));
	}

	/**
	 * A peer that answers the finder's probe, then each request with the next of the replies.
	 */
	private static int scriptedServer(final String... fp_Replies) throws Exception
	{
		// Port 0 lets the system pick a free port on the loopback address; that port is returned
		// to the test.
		final ServerSocket serverSocket = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		Thread peer = new Thread()
		{
			public void run()
			{
				int nReply = 0;
				try
				{
					while (nReply < fp_Replies.length)
					{
						Socket socket = serverSocket.accept();
						BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
						OutputStream out = socket.getOutputStream();
						String stLine;
						// One connection may carry several requests; the loop ends when the
						// replies run out or the client closes the socket.
						while (nReply < fp_Replies.length && (stLine = in.readLine()) != null)
						{
							int nLength = 0;
							boolean bProbe = stLine.startsWith("GET");
							// Headers are read up to the blank line, and the body length comes
							// from a content-length header written in lower case; the body is then
							// skipped.
							while ((stLine = in.readLine()).length() > 0)
							{
								nLength = stLine.startsWith("content-length:") ? Integer.parseInt(stLine.substring(15).trim()) : nLength;
							}
							for (int i = 0; i < nLength; i++)
							{
								in.read();
							}
							// A GET is the finder's probe and gets a ready reply with the TQServer
							// headers; any other request takes the next scripted reply.
							out.write((bProbe ? "HTTP/1.1 200 OK\r\n" + HTTP.HEADER_TQSERVER + ": 1.0\r\n" + HTTP.HEADER_TQSERVER_STATUS
									+ ": Ready\r\nContent-Length: 0\r\n\r\n" : fp_Replies[nReply++]).getBytes("UTF-8"));
						}
					}
					// The server socket closes after the last reply; any error simply ends the
					// thread.
					serverSocket.close();
				}
				catch (Exception e)
				{
				}
			}
		};
		// As a daemon, a peer still waiting in accept does not keep the VM running after the
		// tests.
		peer.setDaemon(true);
		peer.start();
		return serverSocket.getLocalPort();
	}
}
