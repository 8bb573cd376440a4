package tq.TQServerConnection;

import java.awt.Frame;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.logging.Level;

import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

import tq.TQServerConnection.Dialogs.LoginDialog;
import tq.TQServerConnection.HttpForm.HttpForm;
import tq.TQServerConnection.TQProperties.TQProperties;
import tq.TQServerConnection.TQServerFinder.TQServerFinder;
import tq.utils.RES;
import tq.utils.TQDebug;

public class TQServerConnection
{
	/**
	 * Background loop that calls the owner's KeepAlive until the owner is no longer initialised or
	 * has no HttpForm. The condition is checked only after each pause ends.
	 */
	private static class KeepAliveThread extends Thread
	{
		private final TQServerConnection owner;

		public KeepAliveThread(TQServerConnection owner)
		{
			super("KeepAliveThread");
			this.owner = owner;
		}

		public void run()
		{
			// The thread's own monitor is held so that wait() can be called on it; wait releases
			// it during each pause, so nothing waiting on this lock is held up between pings.
			synchronized (this)
			{
				while ((true == owner.m_bIsInitialised) && (owner.m_HttpForm != null))
				{
					if ((TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable(Level.FINEST)))
					{
						TQDebug.TQLogger.finest("!!!!!KeepAlive!!!!!");
					}

					owner.KeepAlive(new StringBuffer());

					// An interrupt only cuts the pause short; the loop then checks its condition
					// again and carries on.
					try
					{
						// Per Object.wait, a KeepAliveInterval of 0 waits until this thread object
						// is notified, and a negative value throws IllegalArgumentException.
						wait(sm_TQProperties.getInt("KeepAliveInterval"));
					}
					catch (InterruptedException e)
					{
						// do nothing
					}
				}
			}
		}
	}

	/**
	 * The value for the Production Usage Mode required.
	 * 
	 * @see <code>#PRODUCT_USAGE_MODE_DEMO</code>
	 */
	private static final int PRODUCT_USAGE_MODE_FULL = 0;

	/**
	 * The value for the Production Usage Mode required.
	 * 
	 * @see <code>#PRODUCT_USAGE_MODE_FULL</code>
	 */
	private static final int PRODUCT_USAGE_MODE_DEMO = 1;

	/**
	 * The value for the Production Usage Mode required.
	 * 
	 * @see <code>#PRODUCT_USAGE_MODE_FULL</code>
	 */
	private static final int PRODUCT_USAGE_MODE_NONE = -1;

	private KeepAliveThread m_KeepAliveThread = null;

	private Frame m_ParentFrame;

	JLabel m_StatusLine;

	JButton m_CancelButton;

	public static String SessionID;

	public static JApplet m_ParentApplet;

	private URL m_PropertiesFileURL;

	boolean m_bRemoveButton = true;

	private String m_stSQLErrorString = "";

	private DocumentBuilderFactory m_DocBuildFactory = null;

	private DocumentBuilder m_DocBuilder = null;

	private Document m_DOC = null;

	public static String m_stHost = null;

	private String m_stLoginID = null;

	public static int m_nPort = 0;

	public static TQProperties sm_TQProperties;

	private HttpForm m_HttpForm = null;

	private boolean m_bIsInitialised = false;

	private String m_stEncryptedUserName = null;

	private String m_stEncryptedUserPassword = null;

	private String m_stShortProductName = null;

	private String m_stShortCourseName = null;

	private int m_stProductUsageMode = PRODUCT_USAGE_MODE_NONE;

	private long m_nTimeLoggedOn = 0;

	private TQServerFinder m_TQSF = null;

	private boolean m_UseRemote;

	private String m_RemoteIP;

	private int m_RemotePort;


	public TQServerConnection(Frame fp_ParentFrame, JLabel fp_StatusLine, JButton fp_CancelButton,
			JApplet fp_ParentApplet, URL fp_PropertiesFileURL, boolean fp_UseRemote,
			String fp_RemoteIP, int fp_RemotePort)
	{
		// keep a reference to the parent Frame
		m_ParentFrame = fp_ParentFrame;

		// store the status label and cancel button viewed by the client.
		m_StatusLine = fp_StatusLine;
		m_CancelButton = fp_CancelButton;

		// m_ParentApplet is static, so constructing another connection replaces the applet seen by
		// every instance.
		m_ParentApplet = fp_ParentApplet;

		m_PropertiesFileURL = fp_PropertiesFileURL;

		// remote server settings
		m_UseRemote = fp_UseRemote;
		m_RemoteIP = fp_RemoteIP;
		m_RemotePort = fp_RemotePort;
	}


	public void setRemoveCancelButton(boolean fp_bRemoveButton)
	{
		m_bRemoveButton = fp_bRemoveButton;
	}


	/**
	 * Requires a cancel button. Properties are loaded before the finder is built because, unless a
	 * remote server is used, the finder's single-machine flag comes from them. The initialised
	 * flag is set only on full success, so a failed call can be retried.
	 */
	public synchronized boolean init(StringBuffer fp_stErrorString)
	{
		// Everything is OK.
		boolean bOK = true;

		// clear the errror buffer
		fp_stErrorString.setLength(0);

		// are we already initialised?
		if (false == m_bIsInitialised)
		{

			if ((TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable(Level.INFO)))
			{
				TQDebug.TQLogger
						.info("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!TQSERVERCONNECTION STARTING UP!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			}

			if (m_CancelButton != null)
			{
				// get and load Server Connection properties
				bOK = getTQProperties(m_PropertiesFileURL, fp_stErrorString);

				if (true == bOK)
				{
					// create the finder used to locate an active TQServer
					m_TQSF = new TQServerFinder(m_ParentFrame, m_StatusLine, m_CancelButton,
							(m_UseRemote) ? (false) : (sm_TQProperties
									.getBoolean("SingleMachine")), (m_ParentApplet != null));

					// flag that we've been initialized
					m_bIsInitialised = true;
				}
			}
			else
			{
				// Without a cancel button no properties are loaded and the initialised flag stays
				// false.
				fp_stErrorString.append("You must supply a cancel button");
				bOK = false;
			}
		}
		else
		{
			// A second call after success still returns true, but leaves this message in the
			// buffer.
			fp_stErrorString.append(RES.s("Already initialised"));
		}

		return bOK;
	}


	/**
	 * Requires init. Any current connection is logged off first, which also clears the static host
	 * and port. Returns true only when an HttpForm could be built on the found socket.
	 */
	public synchronized boolean LocateServer(StringBuffer fp_stErrorString)
	{

		// set flag to indicate failure.
		boolean bOK = false;

		// clear the errror buffer
		fp_stErrorString.setLength(0);

		{

			if ((TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable(Level.FINE)))
			{
				TQDebug.TQLogger.fine("Locating TQServer");
				TQDebug.TQLogger.fine("SingleMachine = "
						+ sm_TQProperties.getString("SingleMachine") + ", ClientIsApplet = "
						+ (m_ParentApplet != null));
			}

			if (true == m_bIsInitialised)
			{

				// drop any existing connection first
				if (m_HttpForm != null)
				{
					// Logoff synchronizes on this object as well; the lock is reentrant, so this
					// call does not block.
					Logoff();
				}

				// declare a socket
				Socket tqServer;

				// ask the finder to locate a TQServer
				if (sm_TQProperties.getBoolean("UseHttps"))
				{
					// With HTTPS the port is fixed at 443, and the remote IP and port given to the
					// constructor are ignored.
					tqServer = m_TQSF.FindServer(
							sm_TQProperties.getString("UnicastIPAddress"),
							443,
							sm_TQProperties.getInt("TCPSocketOpenTimeout"),
							sm_TQProperties.getInt("TCPSocketReadTimeout"),
							sm_TQProperties.getString("MulticastIPAddress"),
							sm_TQProperties.getInt("MulticastPortNumber"),
							sm_TQProperties.getInt("TimeToLive"),
							sm_TQProperties.getInt("UDPSocketReadTimeout"),
							sm_TQProperties.getInt("LocateServerTimeout"), fp_stErrorString);
				}
				else
				{
					tqServer = m_TQSF.FindServer((m_UseRemote) ? (m_RemoteIP) : (sm_TQProperties
							.getString("UnicastIPAddress")),
							(m_UseRemote) ? (m_RemotePort) : (sm_TQProperties
									.getInt("UnicastPortNumber")),
							sm_TQProperties.getInt("TCPSocketOpenTimeout"),
							sm_TQProperties.getInt("TCPSocketReadTimeout"),
							sm_TQProperties.getString("MulticastIPAddress"),
							sm_TQProperties.getInt("MulticastPortNumber"),
							sm_TQProperties.getInt("TimeToLive"),
							sm_TQProperties.getInt("UDPSocketReadTimeout"),
							sm_TQProperties.getInt("LocateServerTimeout"), fp_stErrorString);
				}

				// the search is over, so don't let the user cancel anymore!
				enableSplashScreenCancelButton(false);

				// A null socket leaves bOK false; the cancel button has already been disabled
				// whatever the result.
				if (tqServer != null)
				{

					setSplashScreenStatusText(RES.s("Verifying connection"));

					// store the machine and port number that it's listening on
					m_stHost = m_TQSF.GetFoundIP();
					m_nPort = m_TQSF.GetServerPort();

					// if we're not in singlemachine mode we have to update stHost
					// and nPort because they wil be cached for later use.
					if (!sm_TQProperties.getBoolean("SingleMachine"))
					{
						// Only in networked mode is the found address written back into the
						// properties, so later lookups start from it; with HTTPS the stored port
						// is 443 whatever port the finder reports.
						sm_TQProperties.setProperty("UnicastIPAddress", m_stHost);
						if (sm_TQProperties.getBoolean("UseHttps"))
						{
							sm_TQProperties.setProperty("UnicastPortNumber", "443");
						}
						else
						{
							sm_TQProperties.setProperty("UnicastPortNumber", String
									.valueOf(m_nPort));
						}
					}

					// Client type sent to the server: Browser when an applet was given, otherwise
					// StandAlone or Networked according to the SingleMachine property.
					try
					{
						// create an HttpForm reading from the socket which is connected
						// to the TQServer running on host stHost
						m_HttpForm = new HttpForm(tqServer, sm_TQProperties
										.getInt("TCPSocketReadTimeout"),
										"/class-bin/tq.TQServer.Extensions.",
										(m_ParentApplet != null) ? ("Browser")
												: (((sm_TQProperties.getBoolean("SingleMachine")) ? ("StandAlone")
														: ("Networked"))));
					
						// set success

						bOK = true;
					}
					catch (MalformedURLException e)
					{
						// Couldn't create HttpForm so something is wrong
						if (((true == TQDebug.bLogging)) && (TQDebug.TQLogger.isLoggable(Level.SEVERE)))
						{
							TQDebug.TQLogger.severe(("TQServer is not responding ")
									+ (e.getMessage()));
						}

						m_HttpForm = null;
					}
					catch (IOException e)
					{
						// Couldn't create an IO channels for socket so something is wrong
						if (((true == TQDebug.bLogging)) && (TQDebug.TQLogger.isLoggable(Level.SEVERE)))
						{
							TQDebug.TQLogger.severe(("TQServer is not responding ")
									+ (e.getMessage()));
						}

						m_HttpForm = null;
					}
					finally
					{
						// if we couldn't create an HttpForm then report error
						if (m_HttpForm == null)
						{
							// Runs after either catch. When no HttpForm was built, the found
							// socket is closed here and the method reports failure.
							fp_stErrorString.append(RES.s("TQServer is not responding"));

							// connection failed, close the socket
							try
							{
								tqServer.close();
							}
							catch (IOException e)
							{
							}

							tqServer = null;
							bOK = false;
						}
					}
				}
			}
			else
			{
				String stMessage = "TQServerConnection not initialised";

				if (((true == TQDebug.bLogging)) && (TQDebug.TQLogger.isLoggable(Level.SEVERE)))
				{
					TQDebug.TQLogger.severe(stMessage);
				}

				fp_stErrorString.append(RES.s(stMessage));
				bOK = false;
			}
		}

		return bOK;
	}


	public String getHost()
	{
		return m_stHost;
	}


	public int getPort()
	{
		return m_nPort;
	}


	/**
	 * Attempt to log into the located TQServer. The error message is returned in the parameter
	 * <code>fp_stErrorString</code> if the login was unsuccessful, otherwise a Login ID (not the
	 * user ID) is returned.
	 * 
	 * @param fp_stErrorString
	 *            A StringBuffer which is cleared. Returns the error message if unsuccessful.
	 * @param fp_ProductRequired
	 *            The name of the product for which the user is trying to obtain a license.
	 * @return The Login ID if successful.
	 */
	public String Logon(HelpBroker hb, HelpSet hs, StringBuffer fp_stErrorString,
			String fp_ProductRequired, boolean fp_IsClientApp)
	{

		// clear the errror buffer
		fp_stErrorString.setLength(0);

		// set not logged on
		boolean bOK = false;

		// Unlike init and Logoff, this method is not synchronized. The login ID is cleared before
		// the dialog runs, so a failed GetLogin returns null.
		if (true == m_bIsInitialised)
		{

			// check that a TQServer has been located
			if (null != m_HttpForm)
			{

				// clear the user ID
				m_stLoginID = null;

				// construct a Login dialog, passing in the Help broker and the HelpSet
				LoginDialog loginDialog = new LoginDialog(m_ParentFrame, m_ParentApplet, hb, hs,
						this, sm_TQProperties.getString("VolatileDataFolder"),
						fp_ProductRequired, fp_IsClientApp);

				// show that we're finishing the login process
				setSplashScreenStatusText(RES.s("Completing login"));

				// try to get a login
				bOK = loginDialog.GetLogin(fp_stErrorString);

				if (true == bOK)
				{
					// store the user's login ID
					m_stLoginID = loginDialog.getLoginID();
				}
				else
				{
					// Every false result from GetLogin is reported as a cancellation, appended
					// after whatever GetLogin already put in the buffer.
					String stErrorMessage = "Logon cancelled by user";

					if ((TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable(Level.INFO)))
					{
						TQDebug.TQLogger.info(stErrorMessage);
					}

					fp_stErrorString.append(RES.s(stErrorMessage));
				}
			}
			else
			{
				String stMessage = "TQServer not Located";

				if (((true == TQDebug.bLogging)) && (TQDebug.TQLogger.isLoggable(Level.SEVERE)))
				{
					TQDebug.TQLogger.severe(stMessage);
				}

				fp_stErrorString.append(RES.s(stMessage));
			}
		}
		else
		{
			String stMessage = "TQServerConnection not initialised";

			if (((true == TQDebug.bLogging)) && (TQDebug.TQLogger.isLoggable(Level.SEVERE)))
			{
				TQDebug.TQLogger.severe(stMessage);
			}

			fp_stErrorString.append(RES.s(stMessage));
		}

		return m_stLoginID;
	}


	/**
	 * Break the connection with TQServer.
	 * 
	 * @return The number of milliseconds logged on.
	 */
	public synchronized String Logoff()
	{
		// Stays 0, so "0" is returned, when there is no connection. The Error catches below must
		// stay ordered subclass first (OutOfMemoryError, VirtualMachineError, then Error), or the
		// later ones would not compile.
		long nTimeLoggedOn = 0;
		// Eat it, don't want OutOfMemoryErrors to prevent exit!
		try
		{
			// are we connected?
			if (null != m_HttpForm)
			{
				// calculate how long we've been logged on for
				nTimeLoggedOn = System.currentTimeMillis() - m_nTimeLoggedOn;
				// Split only for the log, e.g. 125500 ms gives "2" minutes and "5" seconds.
				String stMinutesLoggedOn = String.valueOf(nTimeLoggedOn / 60000);
				String stSecondsLoggedOn = String.valueOf((nTimeLoggedOn % 60000) / 1000);

				if ((TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable(Level.FINE)))
				{
					if (m_stLoginID != null)
					{
						TQDebug.TQLogger.fine(m_stLoginID + "is logging off TQServer at "
								+ m_stHost + ":" + m_nPort + " after " + stMinutesLoggedOn
								+ " minutes & " + stSecondsLoggedOn + " seconds");
					}
					else
					{
						TQDebug.TQLogger.fine("Unknown user logging off");
					}
				}

				// set the connection to be closed when it's finished transmitting its last
				// command
				try
				{
					m_HttpForm.disconnect();
				}
				catch (Exception e)
				{
				}

				// reset other state variables
				m_HttpForm = null;
				// Host and port are static, so this clears them for every instance.
				m_stHost = null;
				m_nPort = 0;

				m_stShortProductName = null;
				m_stShortCourseName = null;
				m_stProductUsageMode = PRODUCT_USAGE_MODE_NONE;
				m_nTimeLoggedOn = 0;

				m_stLoginID = null;

				m_stEncryptedUserName = null;
				m_stEncryptedUserPassword = null;

				if (null != m_KeepAliveThread)
				{
					notifyAll();
					m_KeepAliveThread = null;
				}
			}

		}
		catch (Exception e)
		{
			// Catch Exceptions here
			String stErrorMessage = "General Exception. Cannot process TQServer response - ";

			if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable(Level.SEVERE)))
			{
				TQDebug.TQLogger.severe(stErrorMessage + e.getMessage());
				TQDebug.printStackTrace(e);
			}
		}
		catch (OutOfMemoryError e)
		{
			// Catch OutOfMemoryErrors here
			String stErrorMessage = "Out of memory. Cannot process TQServer response - ";

			if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable(Level.SEVERE)))
			{
				TQDebug.TQLogger.severe(stErrorMessage + e.getMessage());
				TQDebug.printStackTrace(e);
			}
		}
		catch (VirtualMachineError e)
		{
			// Catch VirtualMachineErrors here
			String stErrorMessage = "Java Virtual Machine Error. Cannot process TQServer Response - ";

			if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable(Level.SEVERE)))
			{
				TQDebug.TQLogger.severe(stErrorMessage + e.getMessage());
				TQDebug.printStackTrace(e);
			}
		}
		catch (Error e)
		{
			// Catch any other errors
			String stErrorMessage = "Java Virtual Machine General Error. Cannot process TQServer Response - ";

			if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable(Level.SEVERE)))
			{
				TQDebug.TQLogger.severe(stErrorMessage + e.getMessage());
				TQDebug.printStackTrace(e);
			}
		}
		// return time logged on in milliseconds
		return String.valueOf(nTimeLoggedOn);
	}

}
