package stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import tq.TQServerConnection.DocumentBuilderServer.DocumentBuilderServer;
import tq.TQServerConnection.HttpForm.HTTP;
import tq.utils.DateUtility;
import tq.utils.Licence;
import tq.utils.ManagePassword;
import tq.utils.StringConverter;

/**
 * Stand-in for TQServer, the database and licence server that the library talks to; the real one
 * is not part of this project. It answers the client's HTTP form protocol on 127.0.0.1 at the
 * settings' UnicastPortNumber, keeps its data in H2 (schema and seed in tqserver.sql), and answers
 * the finder's multicast query on MulticastIPAddress:MulticastPortNumber. It grants no full use of
 * any product.
 */
public class TQServer
{
	private static final String sm_stExtensionPath = HTTP.TYPEQUICK_BIN;

	private static final String sm_stQuery = "if a tree falls in the forest, does anybody hear?";

	private static final String sm_stReply = "only those who need no ears to listen";

	private final Properties m_Settings;

	private final String m_stJdbcURL;

	private Connection m_Database;

	private ServerSocket m_ServerSocket;

	private MulticastSocket m_MulticastSocket;

	private InetAddress m_Group;

	private final List m_Sessions = new ArrayList();

	/** "PRODUCT/COURSE" of every row of TQProductsAndCourses, as last read. */
	private final List m_Courses = new ArrayList();

	/** The stored licence strings, as last read. */
	private final List m_Licences = new ArrayList();

	/** One connection: the user logged on through it and the client it serves. */
	private static class Session
	{
		Socket m_Socket;

		String m_stLoginID;

		String m_stClient = "";

		String m_stLoggedOnAt = "";
	}

	public TQServer(Properties fp_Settings, String fp_stJdbcURL)
	{
		m_Settings = fp_Settings;
		m_stJdbcURL = fp_stJdbcURL;
	}

	/**
	 * Opens the database (creating the tables on first use), listens, and joins the multicast group
	 * when the settings name one.
	 *
	 * @return the port it listens on: UnicastPortNumber, or a free one when that is 0.
	 */
	public synchronized int start() throws IOException, SQLException
	{
		m_Database = DriverManager.getConnection(m_stJdbcURL);
		ResultSet tables = m_Database.getMetaData().getTables(null, null, "TQACCOUNTS", null);
		if (!tables.next())
		{
			m_Database.createStatement().execute("RUNSCRIPT FROM 'classpath:/stubs/tqserver.sql'");
		}
		refresh();

		m_ServerSocket = new ServerSocket();
		m_ServerSocket.setReuseAddress(true);
		m_ServerSocket.bind(new InetSocketAddress("127.0.0.1",
				Integer.parseInt(m_Settings.getProperty("UnicastPortNumber", "0").trim())));
		startThread(new Runnable()
		{
			public void run()
			{
				acceptConnections();
			}
		});

		String stGroup = m_Settings.getProperty("MulticastIPAddress");
		if (stGroup != null)
		{
			m_MulticastSocket = new MulticastSocket(Integer.parseInt(m_Settings.getProperty("MulticastPortNumber").trim()));
			m_MulticastSocket.setTimeToLive(Integer.parseInt(m_Settings.getProperty("TimeToLive", "0").trim()));
			m_Group = InetAddress.getByName(stGroup.trim());
			m_MulticastSocket.joinGroup(m_Group);
			startThread(new Runnable()
			{
				public void run()
				{
					answerQueries();
				}
			});
		}
		return m_ServerSocket.getLocalPort();
	}

	/**
	 * Stops listening and drops every connection; the data stays in the database.
	 */
	public synchronized void stop()
	{
		try
		{
			m_ServerSocket.close();
			if (m_MulticastSocket != null)
			{
				m_MulticastSocket.close();
			}
			dropConnections();
			m_Database.close();
		}
		catch (Exception e)
		{
		}
		notifyAll();
	}

	/**
	 * Closes every client's connection, as a server that loses them does; it goes on listening.
	 */
	public void dropConnections() throws IOException
	{
		synchronized (m_Sessions)
		{
			for (int i = 0; i < m_Sessions.size(); i++)
			{
				((Session) m_Sessions.get(i)).m_Socket.close();
			}
		}
	}

	public synchronized boolean isStopped()
	{
		return m_ServerSocket.isClosed();
	}

	private void startThread(Runnable fp_Runnable)
	{
		Thread thread = new Thread(fp_Runnable, "TQServer stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	private void acceptConnections()
	{
		while (!m_ServerSocket.isClosed())
		{
			try
			{
				final Session session = new Session();
				session.m_Socket = m_ServerSocket.accept();
				synchronized (m_Sessions)
				{
					m_Sessions.add(session);
				}
				startThread(new Runnable()
				{
					public void run()
					{
						serve(session);
					}
				});
			}
			catch (IOException e)
			{
				// closed by stop()
			}
		}
	}

	/**
	 * Answers the finder's query datagram with the server's address, and ignores everything else.
	 */
	private void answerQueries()
	{
		byte[] buffer = new byte[2048];

		while (!m_MulticastSocket.isClosed())
		{
			try
			{
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				m_MulticastSocket.receive(packet);
				String stQuery = new String(packet.getData(), 0, packet.getLength(), "UTF-8").trim();
				if (stQuery.equalsIgnoreCase(sm_stQuery))
				{
					byte[] reply = (sm_stReply + "\r\n" + HTTP.HEADER_VALUE_TQSERVER_VERSION + "\r\nTQServer ready\r\n"
							+ m_ServerSocket.getInetAddress().getHostAddress() + "\r\n" + m_ServerSocket.getLocalPort()
							+ "\r\n").getBytes("UTF-8");
					m_MulticastSocket.send(new DatagramPacket(reply, reply.length, m_Group, m_MulticastSocket.getLocalPort()));
				}
			}
			catch (IOException e)
			{
				// closed by stop()
			}
		}
	}

	/**
	 * Serves request after request on one connection until the client closes it.
	 */
	private void serve(Session fp_Session)
	{
		try
		{
			InputStream in = new BufferedInputStream(fp_Session.m_Socket.getInputStream());
			OutputStream out = fp_Session.m_Socket.getOutputStream();
			String stRequestLine;

			while ((stRequestLine = readLine(in)) != null)
			{
				if (stRequestLine.length() == 0)
				{
					continue;
				}
				Map headers = new HashMap();
				String stHeader;
				while ((stHeader = readLine(in)) != null && stHeader.length() > 0)
				{
					int nColon = stHeader.indexOf(':');
					if (nColon > 0)
					{
						headers.put(stHeader.substring(0, nColon).trim().toLowerCase(), stHeader.substring(nColon + 1).trim());
					}
				}
				byte[] body = new byte[Integer.parseInt((String) (headers.containsKey("content-length")
						? headers.get("content-length") : "0"))];
				for (int nRead = 0; nRead < body.length;)
				{
					int n = in.read(body, nRead, body.length - nRead);
					if (n < 0)
					{
						return;
					}
					nRead += n;
				}

				String[] requestLine = stRequestLine.split(" ");
				String stExtension = requestLine[1].startsWith(sm_stExtensionPath) ? requestLine[1].substring(sm_stExtensionPath.length()) : "";
				if (headers.containsKey("client-configuration"))
				{
					fp_Session.m_stClient = (String) headers.get("client-configuration");
				}

				if (requestLine[0].equals("GET") && stExtension.equals("Echo"))
				{
					write(out, "HTTP/1.1 200 OK\r\n" + HTTP.HEADER_TQSERVER + ": " + HTTP.HEADER_VALUE_TQSERVER_VERSION
							+ "\r\n" + HTTP.HEADER_TQSERVER_STATUS + ": Ready\r\nContent-Length: 0\r\n\r\n");
					continue;
				}

				String stReply;
				try
				{
					stReply = answer(fp_Session, stExtension, arguments(body));
				}
				catch (SQLException e)
				{
					writeError(out, 4002, e.getMessage());
					continue;
				}
				catch (Exception e)
				{
					writeError(out, 4001, e.toString());
					continue;
				}
				byte[] reply = stReply.getBytes("UTF-8");
				write(out, "HTTP/1.1 200 OK\r\nContent-Type: text/xml\r\nContent-Length: " + reply.length + "\r\n\r\n");
				out.write(reply);
				out.flush();

				if (stExtension.equals("Shutdown") && stReply.equals("<ShutdownSuccessful/>"))
				{
					stop();
				}
			}
		}
		catch (IOException e)
		{
			// the connection was dropped
		}
		finally
		{
			synchronized (m_Sessions)
			{
				m_Sessions.remove(fp_Session);
			}
			try
			{
				fp_Session.m_Socket.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	/**
	 * The "Key=Value" arguments of a request body, each value decoded with asciiToUnicode.
	 */
	private static List arguments(byte[] fp_Body) throws Exception
	{
		List arguments = new ArrayList();

		if (fp_Body.length > 0)
		{
			NodeList argumentTags = DocumentBuilderServer.getDocumentBuilder(false)
					.parse(new ByteArrayInputStream(fp_Body)).getElementsByTagName("Argument");
			for (int i = 0; i < argumentTags.getLength(); i++)
			{
				String stArgument = "";
				for (Node child = argumentTags.item(i).getFirstChild(); child != null; child = child.getNextSibling())
				{
					if (child.getNodeType() == Node.CDATA_SECTION_NODE)
					{
						stArgument = child.getNodeValue();
					}
				}
				int nEquals = stArgument.indexOf('=');
				arguments.add(new String[] { stArgument.substring(0, nEquals), StringConverter.asciiToUnicode(stArgument.substring(nEquals + 1)) });
			}
		}
		return arguments;
	}

	private static String argument(List fp_Arguments, String fp_stKey)
	{
		for (int i = 0; i < fp_Arguments.size(); i++)
		{
			String[] argument = (String[]) fp_Arguments.get(i);
			if (argument[0].equals(fp_stKey))
			{
				return argument[1];
			}
		}
		return null;
	}

	private static List argumentList(List fp_Arguments, String fp_stKey)
	{
		List values = new ArrayList();
		for (int i = 0; i < fp_Arguments.size(); i++)
		{
			String[] argument = (String[]) fp_Arguments.get(i);
			if (argument[0].equals(fp_stKey))
			{
				values.add(argument[1]);
			}
		}
		return values;
	}

	/**
	 * Does the work of one extension and gives the XML it answers with.
	 */
	private String answer(Session fp_Session, String fp_stExtension, List fp_Arguments) throws Exception
	{
		synchronized (this)
		{
			if (fp_stExtension.equals("Echo"))
			{
				return "<TQServerReady/>";
			}
			else if (fp_stExtension.equals("Logon"))
			{
				String stLoginID = account(argument(fp_Arguments, "User Name"), argument(fp_Arguments, "User Password"));
				logOn(fp_Session, stLoginID);
				return (stLoginID != null) ? "<LogonSuccessful/>" : "<LogonFailed/>";
			}
			else if (fp_stExtension.equals("AutoLogon"))
			{
				return autoLogon(fp_Session, fp_Arguments);
			}
			else if (fp_stExtension.equals("GetProductsAndCourses"))
			{
				return productsAndCourses(account(argument(fp_Arguments, "User Name"), null));
			}
			else if (fp_stExtension.equals("RequestUseOfProduct"))
			{
				return "<RequestUseOfProduct><ReturnCode>"
						+ useOfProduct(argument(fp_Arguments, "Short Product Name"), argument(fp_Arguments, "Short Course Name"))
						+ "</ReturnCode></RequestUseOfProduct>";
			}
			else if (fp_stExtension.equals("SQLStatement"))
			{
				return execute(argument(fp_Arguments, "SQL String"));
			}
			else if (fp_stExtension.equals("MultiSQLStatement"))
			{
				return executeAll(argumentList(fp_Arguments, "SQL String"));
			}
			else if (fp_stExtension.equals("GetTQServerProperties"))
			{
				return serverProperties(argumentList(fp_Arguments, "PropertyName"));
			}
			else if (fp_stExtension.equals("CheckSum"))
			{
				// the stand-in holds no product content to compare
				return "<CheckSumsMatch/>";
			}
			else if (fp_stExtension.equals("SystemRefresh"))
			{
				refresh();
				return "<SystemRefreshSucceeded/>";
			}
			else if (fp_stExtension.equals("RebuildProductContent"))
			{
				return rebuildProductContent();
			}
			else if (fp_stExtension.equals("CopyProtection"))
			{
				return "<CopyProtectionViolated/>";
			}
			else if (fp_stExtension.equals("ActiveUsers"))
			{
				return activeUsers();
			}
			else if (fp_stExtension.equals("Shutdown"))
			{
				String stLoginID = account(argument(fp_Arguments, "User Name"), argument(fp_Arguments, "User Password"));
				return "ADMINISTRATOR".equals(stLoginID) ? "<ShutdownSuccessful/>" : "<ShutdownFailed/>";
			}
			throw new IllegalArgumentException("Unknown extension " + fp_stExtension);
		}
	}

	private static void logOn(Session fp_Session, String fp_stLoginID)
	{
		fp_Session.m_stLoginID = fp_stLoginID;
		fp_Session.m_stLoggedOnAt = (fp_stLoginID == null) ? "" : new Date().toString();
	}

	/**
	 * The LoginID whose encoded name is the one given and, unless fp_stEncodedPassword is null,
	 * whose stored password is the one given; null when there is none.
	 */
	private String account(String fp_stEncodedName, String fp_stEncodedPassword) throws SQLException
	{
		ResultSet accounts = m_Database.createStatement().executeQuery("SELECT LoginID, Password FROM TQAccounts");
		while (accounts.next())
		{
			String stLoginID = accounts.getString(1);
			if (encode(stLoginID).equals(fp_stEncodedName)
					&& ((fp_stEncodedPassword == null) || fp_stEncodedPassword.equals(accounts.getString(2))))
			{
				return stLoginID;
			}
		}
		return null;
	}

	private static String encode(String fp_stText)
	{
		return new ManagePassword().Encode(StringConverter.unicodeToAscii(fp_stText).toString());
	}

	/**
	 * Logs on with the encoded name and password, creating the account with the full name when
	 * there is none.
	 */
	private String autoLogon(Session fp_Session, List fp_Arguments) throws SQLException
	{
		String stEncodedName = argument(fp_Arguments, "User Name");
		String stEncodedPassword = argument(fp_Arguments, "User Password");

		if (account(stEncodedName, null) == null)
		{
			// ManagePassword encodes the bytes of the ASCII name, two hex digits each.
			byte[] name = new byte[stEncodedName.length() / 2];
			for (int i = 0; i < name.length; i++)
			{
				name[i] = (byte) Integer.parseInt(stEncodedName.substring(2 * i, 2 * i + 2), 16);
			}
			PreparedStatement insert = m_Database.prepareStatement("INSERT INTO TQAccounts (LoginID, Password, FullName, StartDate, AdminFlag, LastProductUsed) VALUES (?, ?, ?, ?, '0', 'NONE')");
			insert.setString(1, StringConverter.asciiToUnicode(new String(name)));
			insert.setString(2, stEncodedPassword);
			insert.setString(3, argument(fp_Arguments, "Full User Name").replace("''", "'"));
			insert.setString(4, DateUtility.Format(new Date()));
			insert.executeUpdate();
		}
		String stLoginID = account(stEncodedName, stEncodedPassword);
		logOn(fp_Session, stLoginID);
		return (stLoginID != null) ? "<AutoLogonSuccessful/>" : "<AutoLogonFailed/>";
	}

	/**
	 * The products and courses that the user sees: a course's visibility row for the user, or else
	 * its 'default' row, has the flag 1.
	 */
	private String productsAndCourses(String fp_stLoginID) throws SQLException
	{
		ResultSet courses = m_Database.createStatement().executeQuery("SELECT ShortProduct, ShortCourse, Title, LongProduct FROM TQProductsAndCourses ORDER BY ShortProduct, ShortCourse");
		StringBuffer sbRows = new StringBuffer();
		int nColumns = courses.getMetaData().getColumnCount();

		while (courses.next())
		{
			PreparedStatement visibility = m_Database.prepareStatement("SELECT Flag FROM " + courses.getString(1) + courses.getString(2)
					+ "CourseVisibility WHERE LoginID IN (?, 'default') ORDER BY CASE WHEN LoginID = 'default' THEN 1 ELSE 0 END");
			visibility.setString(1, String.valueOf(fp_stLoginID));
			ResultSet flag = visibility.executeQuery();
			if (flag.next() && "1".equals(flag.getString(1)))
			{
				sbRows.append(row(courses, nColumns));
			}
		}
		return "<RowSet>" + columnNames(courses.getMetaData()) + sbRows + "</RowSet>";
	}

	/**
	 * -5 for an unknown product or course; otherwise a demo code: 2 with no licences at all, 4 with
	 * none for this product, 1 when the licences there are give no free use.
	 */
	private int useOfProduct(String fp_stProduct, String fp_stCourse)
	{
		if (!m_Courses.contains((fp_stProduct + "/" + fp_stCourse).toUpperCase()))
		{
			return -5;
		}
		if (m_Licences.isEmpty())
		{
			return 2;
		}
		Licence licence = new Licence();
		for (int i = 0; i < m_Licences.size(); i++)
		{
			ArrayList parts = licence.Decode((String) m_Licences.get(i));
			if ((parts != null) && licence.ProductCodeToShortString(((Integer) parts.get(4)).intValue()).equalsIgnoreCase(fp_stProduct))
			{
				return 1;
			}
		}
		return 4;
	}

	/**
	 * Runs the client's SQL as it is: a RowSet for a query, else the update count.
	 */
	private String execute(String fp_stSQL) throws SQLException
	{
		Statement statement = m_Database.createStatement();
		if (statement.execute(fp_stSQL))
		{
			ResultSet rows = statement.getResultSet();
			ResultSetMetaData columns = rows.getMetaData();
			StringBuffer sbRowSet = new StringBuffer("<RowSet>").append(columnNames(columns));
			while (rows.next())
			{
				sbRowSet.append(row(rows, columns.getColumnCount()));
			}
			return sbRowSet.append("</RowSet>").toString();
		}
		return "<Update><row-count>" + statement.getUpdateCount() + "</row-count></Update>";
	}

	/**
	 * Runs the statements in one transaction: if one fails, none of them is kept.
	 */
	private String executeAll(List fp_SQL) throws SQLException
	{
		StringBuffer sbResults = new StringBuffer("<MultiSQLStatement>");
		m_Database.setAutoCommit(false);
		try
		{
			for (int i = 0; i < fp_SQL.size(); i++)
			{
				sbResults.append(execute((String) fp_SQL.get(i)));
			}
			m_Database.commit();
		}
		catch (SQLException e)
		{
			m_Database.rollback();
			throw e;
		}
		finally
		{
			m_Database.setAutoCommit(true);
		}
		return sbResults.append("</MultiSQLStatement>").toString();
	}

	/**
	 * The properties whose names start with one of the patterns.
	 */
	private String serverProperties(List fp_Patterns) throws SQLException
	{
		StringBuffer sbRowSet = new StringBuffer("<RowSet><column-name>PropertyName</column-name><column-name>PropertyValue</column-name>");
		PreparedStatement select = m_Database.prepareStatement("SELECT PropertyName, PropertyValue FROM TQServerProperties WHERE PropertyName LIKE ? ESCAPE '\\' ORDER BY PropertyName, PropertyValue");

		for (int i = 0; i < fp_Patterns.size(); i++)
		{
			select.setString(1, ((String) fp_Patterns.get(i)).replaceAll("([\\\\%_])", "\\\\$1") + "%");
			ResultSet rows = select.executeQuery();
			while (rows.next())
			{
				sbRowSet.append(row(rows, 2));
			}
		}
		return sbRowSet.append("</RowSet>").toString();
	}

	private String rebuildProductContent() throws SQLException
	{
		ResultSet titles = m_Database.createStatement().executeQuery("SELECT Title FROM TQProductsAndCourses ORDER BY ShortProduct, ShortCourse");
		StringBuffer sbCourses = new StringBuffer("<RebuildSuccessful>");
		while (titles.next())
		{
			sbCourses.append("<course>").append(cdata(titles.getString(1))).append("</course>");
		}
		return sbCourses.append("</RebuildSuccessful>").toString();
	}

	/**
	 * One row for each connection that is logged on.
	 */
	private String activeUsers()
	{
		String[] columnNames = { "LoginID", "Client", "LoggedOnAt" };
		StringBuffer sbRows = new StringBuffer();
		int nRows = 0;

		synchronized (m_Sessions)
		{
			for (int i = 0; i < m_Sessions.size(); i++)
			{
				Session session = (Session) m_Sessions.get(i);
				if (session.m_stLoginID != null)
				{
					String[] data = { session.m_stLoginID, session.m_stClient, session.m_stLoggedOnAt };
					sbRows.append("<row>");
					for (int j = 0; j < data.length; j++)
					{
						sbRows.append("<column><name>").append(cdata(columnNames[j])).append("</name><type>VARCHAR</type><data>")
								.append(cdata(data[j])).append("</data></column>");
					}
					sbRows.append("</row>");
					nRows++;
				}
			}
		}
		return "<ActiveUsers><column-count>" + columnNames.length + "</column-count><row-count>" + nRows + "</row-count>"
				+ sbRows + "</ActiveUsers>";
	}

	/**
	 * Reads again the courses and licences that RequestUseOfProduct works from.
	 */
	private void refresh() throws SQLException
	{
		m_Courses.clear();
		ResultSet courses = m_Database.createStatement().executeQuery("SELECT ShortProduct, ShortCourse FROM TQProductsAndCourses");
		while (courses.next())
		{
			m_Courses.add((courses.getString(1) + "/" + courses.getString(2)).toUpperCase());
		}
		m_Licences.clear();
		ResultSet licences = m_Database.createStatement().executeQuery("SELECT Licence FROM TQLicences");
		while (licences.next())
		{
			m_Licences.add(licences.getString(1));
		}
	}

	private static String columnNames(ResultSetMetaData fp_Columns) throws SQLException
	{
		StringBuffer sbNames = new StringBuffer();
		for (int i = 1; i <= fp_Columns.getColumnCount(); i++)
		{
			sbNames.append("<column-name>").append(cdata(fp_Columns.getColumnLabel(i))).append("</column-name>");
		}
		return sbNames.toString();
	}

	/**
	 * A row of cells; a NULL is a col without CDATA.
	 */
	private static String row(ResultSet fp_Row, int fp_nColumns) throws SQLException
	{
		StringBuffer sbRow = new StringBuffer("<row>");
		for (int i = 1; i <= fp_nColumns; i++)
		{
			String stValue = fp_Row.getString(i);
			sbRow.append((stValue == null) ? "<col/>" : "<col>" + cdata(stValue) + "</col>");
		}
		return sbRow.append("</row>").toString();
	}

	private static String cdata(String fp_stText)
	{
		return "<![CDATA[" + StringConverter.unicodeToAscii(fp_stText) + "]]>";
	}

	private static void writeError(OutputStream fp_Out, int fp_nCode, String fp_stMessage) throws IOException
	{
		write(fp_Out, "HTTP/1.1 500 Error\r\nContent-Type: text/xml\r\nexception-code: " + fp_nCode + "\r\nexception-message: "
				+ StringConverter.unicodeToAscii(String.valueOf(fp_stMessage).replaceAll("\\s+", " ")) + "\r\nContent-Length: 0\r\n\r\n");
	}

	private static void write(OutputStream fp_Out, String fp_stText) throws IOException
	{
		fp_Out.write(fp_stText.getBytes("UTF-8"));
		fp_Out.flush();
	}

	/**
	 * A line without its CR LF; null at the end of the stream.
	 */
	static String readLine(InputStream fp_In) throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = fp_In.read()) != -1 && c != '\n')
		{
			if (c != '\r')
			{
				line.write(c);
			}
		}
		return ((c == -1) && (line.size() == 0)) ? null : line.toString("UTF-8");
	}

	/**
	 * Starts the stand-in with a settings file (by default the library's shipped one) and a JDBC
	 * URL (by default a database in target/), and runs until an ADMINISTRATOR shuts it down.
	 */
	public static void main(String[] args) throws Exception
	{
		Properties settings = new Properties();
		settings.load(new FileInputStream((args.length > 0) ? args[0] : "../src/main/resources/TQServerConnection.properties"));
		TQServer server = new TQServer(settings, (args.length > 1) ? args[1] : "jdbc:h2:./../target/tqserver");
		int nPort = server.start();
		System.out.println("TQServer stand-in listening on 127.0.0.1:" + nPort);
		synchronized (server)
		{
			while (!server.isStopped())
			{
				server.wait();
			}
		}
		System.exit(0);
	}
}
