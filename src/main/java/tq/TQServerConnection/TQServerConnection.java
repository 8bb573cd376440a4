package tq.TQServerConnection;

import java.awt.Frame;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.logging.Level;

import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

import tq.TQServerConnection.Dialogs.LoginDialog;
import tq.TQServerConnection.HttpForm.HttpForm;
import tq.TQServerConnection.TQProperties.MalformedResourceException;
import tq.TQServerConnection.TQProperties.TQProperties;
import tq.TQServerConnection.TQServerFinder.TQServerFinder;
import tq.TQServerConnection.util.AddStudent;
import tq.utils.Licence;
import tq.utils.ManagePassword;
import tq.utils.PhysicalNetworkAddressList;
import tq.utils.RES;
import tq.utils.RationalPath;
import tq.utils.StringConverter;
import tq.utils.TQDebug;

public class TQServerConnection
{
	/**
	 * Background loop that calls the owner's KeepAlive until the owner is no longer initialised,
	 * has no HttpForm or has handed the job to another thread. The condition is checked after each
	 * pause ends; Logoff's notifyAll on the owner ends the pause at once.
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
			// The owner's monitor is held so that wait() can be called on it; wait releases it
			// during each pause, so the owner's calls are not held up between pings.
			synchronized (owner)
			{
				while ((true == owner.m_bIsInitialised) && (owner.m_HttpForm != null)
						&& (owner.m_KeepAliveThread == this))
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
						// Per Object.wait, a KeepAliveInterval of 0 waits until the owner is
						// notified, and a negative value throws IllegalArgumentException.
						owner.wait(sm_TQProperties.getInt("KeepAliveInterval"));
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

	private int m_nProductUsageMode = PRODUCT_USAGE_MODE_NONE;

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
				m_nProductUsageMode = PRODUCT_USAGE_MODE_NONE;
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



	/** Automatically Log on to the TQServer, sending the encrypted username & password.
	 * @param fp_stUserName The username to be used to log on to the TQServer.
	 * @param fp_stUserPassword The password to be used to log on to TQServer.
	 * @param fp_stFullUserName The full name of the user.
	 * @param fp_stErrorString     A return-value StringBuffer parameter (passed-by-reference).
	 *                             On entry, the parameter's contents are overwritten and cleared.
	 *                             On exit, it will contain a human-readable error message that can
	 *                             be presented to the user.
	 * @return The return status code. See Return Codes for details.
 	 */
	public synchronized int AutoLogon( String fp_stUserName, String fp_stUserPassword, String fp_stFullUserName, StringBuffer fp_stErrorString) {

		// Return codes: 0 logged on, -1 server exception code 4002, -2 other non-OK response, -3
		// not ready or communications failure, -4 bad or unexpected response or a caught
		// throwable, -5 credentials rejected. Every negative result reaches the finally block and
		// calls Logoff.
		int             nRetCode        = -3;               // assume general problem.
		Document        xerXML_Document;
		String             stErrorMessage,
		stFullUserName     = null,
		stRootTag;
		int             nAttemptTX;

		//remove speech marks
		fp_stUserName = fp_stUserName.replace('\'', ' ');
		// A null user name or full name throws here, before the try, so no error text is set and
		// the finally Logoff does not run. The password is not stripped of apostrophes.
		fp_stFullUserName = fp_stFullUserName.replace('\'', ' ');

		// TQServer interaction containing ciphered username, password, and full user name.

		// A - shortcut prerequisite check: ensure we are ready to interact with TQServer.
		// =================================================================================

		try {
                  // The caller's buffer is emptied before any other check, so a stale message
                  // never survives into this call.
                  fp_stErrorString.setLength(0);
                    if (true == this.m_bIsInitialised) {                 // m_bIsInitialised is only TRUE if successful.
                        if (this.m_HttpForm != null) {
                            // B - do the Auto log on interaction with TQServer
                            // =================================================================================
                            if (m_stLoginID != null) {
                            	if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)) TQDebug.TQLogger.severe("Already logged on");
                            	// A second log-on first ends the existing session, so its
                            	// keep-alive thread and saved credentials do not carry over, and
                            	// goes on over a new connection to the same server.
                            	reConnect(getHost(), getPort(), fp_stErrorString);
                            }
						// Attempts are counted from 1. With MaxTransactionAttempts of 3 there are
						// at most 3 sends and 2 reconnects. A value of 1 or less allows a single
						// send and no reconnect.
						nAttemptTX = 0;
						while (true) {
							nAttemptTX++;
							// The form is reused on every pass, so old arguments and path must be
							// cleared before building this request.
							this.m_HttpForm.clearForm();
							this.m_HttpForm.setPath("/class-bin/tq.TQServer.Extensions.AutoLogon");     // send the encrypted user name & password to the server
							// encrypt & transmit user name & user password
							ManagePassword managePassword = new ManagePassword();
							// The user name is upper-cased before encoding, but the login ID saved
							// on success keeps the caller's case.
							String       stEncryptedUserName = managePassword.Encode( StringConverter.unicodeToAscii( fp_stUserName.toUpperCase()).toString()),
							stEncryptedUserPassword = managePassword.Encode( StringConverter.unicodeToAscii( fp_stUserPassword).toString());
							stFullUserName     = (StringConverter.unicodeToAscii(AddStudent.addQuotes(fp_stFullUserName)).toString());

							this.m_HttpForm.addRequestArgument( "User Name",      stEncryptedUserName);
							this.m_HttpForm.addRequestArgument( "User Password",  stEncryptedUserPassword);
							this.m_HttpForm.addRequestArgument( "Full User Name", stFullUserName);
							// Each attempt starts with an empty buffer so that only the latest
							// send or receive error is logged.
							fp_stErrorString.setLength(0);
							if (true == this.m_HttpForm.send(fp_stErrorString)) {
								if (true == this.m_HttpForm.receive(fp_stErrorString)) {
									if (this.m_HttpForm.getResponseMessage().equalsIgnoreCase("OK")) {          // received good response from TQServer to our AutoLogon request
										if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINE)) TQDebug.TQLogger.fine( "AutoLogon(): RECEIVE OK ");
										xerXML_Document = (Document)this.m_HttpForm.getContent(fp_stErrorString);        // get the XML doc
										if (xerXML_Document != null) {                                             // we have an XML doc from TQServer.
											stRootTag = xerXML_Document.getDocumentElement().getTagName();  // the root tag is expected to be AutoLogonSuccessful or AutoLogonFailed
											if (stRootTag.equalsIgnoreCase("AutoLogonSuccessful")) {
												// we are no longer zombies but are logged into the TQServer.
												this.m_stLoginID            = fp_stUserName;                                          // save the user name for future accesses.
												// The encrypted pair is kept only after a successful
												// log-on; failures leave the previous values, which
												// Logoff in the finally block may then act on.
												this.m_stEncryptedUserName     = stEncryptedUserName;
												this.m_stEncryptedUserPassword = stEncryptedUserPassword;
												m_nTimeLoggedOn= System.currentTimeMillis();
												nRetCode    = 0;
						                        // In single-machine mode no keep-alive thread is
						                        // started.
						                        if (!sm_TQProperties.getBoolean("SingleMachine")) {
													/* create the keep-alive thread and start it */
						                        	m_KeepAliveThread = new KeepAliveThread(this);
						                            m_KeepAliveThread.start();
						                        }
												// Success leaves nRetCode at 0, so the finally block
												// skips Logoff.
												return( nRetCode);             // normal method return point
						                    } else {
												if (stRootTag.equalsIgnoreCase("AutoLogonFailed")) {
													nRetCode = -5;
													stErrorMessage = "Logon Failed - bad password &/or username";
													if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)) TQDebug.TQLogger.severe( stErrorMessage);
													fp_stErrorString.append(RES.s(stErrorMessage));
													return(nRetCode);
												} else {
													nRetCode = -4;
													stErrorMessage = "Unexpected Document root tag from TQServer - ";
													if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)) TQDebug.TQLogger.severe (stErrorMessage + stRootTag);
													fp_stErrorString.append(RES.s(stErrorMessage) + stRootTag);
													return(nRetCode);
												}
						                    }
										} else {                                                       // we do not have a valid XML doc from TQServer.
											nRetCode = -4;
											stErrorMessage = "Null document returned";
											if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)) TQDebug.TQLogger.severe( stErrorMessage);
											fp_stErrorString.append(RES.s(stErrorMessage));
											return(nRetCode);
										}
									} else {    // NOT OK response received back from server.
										if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)) TQDebug.TQLogger.severe( "AutoLogon(): RECEIVE NOT OK - " + this.m_HttpForm.getExceptionMessage());
										// Only exception code 4002 is told apart, as -1; any other
										// non-OK response gives -2.
										if (4002 == this.m_HttpForm.getExceptionCode()) {
											nRetCode = -1;
										} else {
											nRetCode = -2;
										}
										fp_stErrorString.append(this.m_HttpForm.getExceptionMessage());
										return( nRetCode);
									}
								} else {    // cannot receive information back from TQServer - a communications failure.
						            // Communications failures keep the initial -3.
						            if (nAttemptTX >= sm_TQProperties.getInt("MaxTransactionAttempts")) {
						              // exit with zombie status if last attempt has failed.
						              if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)) TQDebug.TQLogger.severe("TQServer not responding: attempt " + nAttemptTX + " to receive failed - " + fp_stErrorString);
						              // The detailed error has been logged, so the caller is shown
						              // only the generic message.
						              fp_stErrorString.setLength(0);
						              fp_stErrorString.append(RES.s("TQServer is not responding"));
						              return( nRetCode);
						            } else {
						              if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)) TQDebug.TQLogger.severe("Attempt " + nAttemptTX + " to receive failed - " + fp_stErrorString);
						              if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)) TQDebug.TQLogger.severe("Re-attempting to connect to TQServer");
						              // After a successful reconnect the whole request is rebuilt
						              // and sent again; a failed reconnect ends the attempts at
						              // once.
						              if (true == reConnect(this.getHost(), this.getPort(), fp_stErrorString)) {
						                continue;                                                        // loop back and try the auto-logon transaction again.
						              } else {
						                if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)) TQDebug.TQLogger.severe( "TQServer not responding: Re-connection attempt failed - " + fp_stErrorString);
						                fp_stErrorString.setLength(0);
						                fp_stErrorString.append(RES.s("TQServer is not responding"));
						                return( nRetCode);
						              }
						            }
								}
							}
							else {      /* cannot send information to TQServer - a communications failure. */
						            if (nAttemptTX >= sm_TQProperties.getInt("MaxTransactionAttempts")) {
					              /* exit with zombie status if last attempt has failed. */
						              if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)) TQDebug.TQLogger.severe("TQServer not responding: attempt " + nAttemptTX + " to send failed - " + fp_stErrorString);
						              fp_stErrorString.setLength(0);
						              fp_stErrorString.append(RES.s("TQServer is not responding"));
						              return( nRetCode);
						            } else {
						              if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)) TQDebug.TQLogger.severe("Attempt " + nAttemptTX + " to send failed - " + fp_stErrorString);
						              if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)) TQDebug.TQLogger.severe("Re-attempting to connect to TQServer");
						              // open a new connection
						              if (true == reConnect(this.getHost(), this.getPort(), fp_stErrorString)) {
						                continue;                                                      // loop back and try the auto-logon transaction again.
						              } else {
						                if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)) TQDebug.TQLogger.severe( "TQServer not responding: Re-connection attempt failed - " + fp_stErrorString);
						                fp_stErrorString.setLength(0);
						                fp_stErrorString.append(RES.s("TQServer is not responding"));
						                return( nRetCode);
					              }
						            }
							}
						} // while not successful in receiving form.
							// IMPOSSIBLE TO GET HERE
						} else {
                            // TQServer not Located.
                            stErrorMessage = "TQServer not Located";
                            if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)) TQDebug.TQLogger.severe(stErrorMessage);
                            fp_stErrorString.append(RES.s(stErrorMessage));
                          }
                        } else {
                    	  stErrorMessage = "TQServerConection not initialised";
                    	  if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)) TQDebug.TQLogger.severe(stErrorMessage);
                    	  fp_stErrorString.append(RES.s(stErrorMessage));
                        }
				} catch (Exception exception) {                      // catch any other exception & its type
		nRetCode = -4;
		stErrorMessage = "General Exception. Cannot process TQServer response - ";
		if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
			TQDebug.TQLogger.severe (stErrorMessage + exception.getMessage());
			TQDebug.printStackTrace(exception);
		}
		fp_stErrorString.append(RES.s(stErrorMessage) + exception.getMessage());
		return( nRetCode);
		} catch (OutOfMemoryError memoryError) {                          // catch out of memory
	nRetCode = -4;
	stErrorMessage = "Out of memory. Cannot process TQServer response - ";
	if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
		TQDebug.TQLogger.severe (stErrorMessage + memoryError.getMessage());
		TQDebug.printStackTrace(memoryError);
	}
	fp_stErrorString.append(RES.s(stErrorMessage) + memoryError.getMessage());
	return( nRetCode);
		} catch (VirtualMachineError virtualMachineError) {  // catch JVM probs
	nRetCode = -4;
	stErrorMessage = "Java Virtual Machine Error. Cannot process TQServer Response - ";
	if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
		TQDebug.TQLogger.severe(stErrorMessage + virtualMachineError.getMessage());
		TQDebug.printStackTrace(virtualMachineError);
	}
	fp_stErrorString.append(RES.s(stErrorMessage) + virtualMachineError.getMessage());
	return( nRetCode);
		} catch (Error error) {  // catch all other JVM probs
	nRetCode = -4;
	stErrorMessage = "Java Virtual Machine General Error. Cannot process TQServer Response - ";
	if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
		TQDebug.TQLogger.severe(stErrorMessage + error.getMessage());
		TQDebug.printStackTrace(error);
	}
	fp_stErrorString.append(RES.s(stErrorMessage) + error.getMessage());
	return( nRetCode);
		} finally {
	// This runs on every exit from the try, including the returns inside the catch blocks. A
	// negative code always ends any session that may be open.
	if (nRetCode < 0) {
		if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)) TQDebug.TQLogger.severe( "User has become a zombie");
		Logoff();
	}
		}
		// Reached only when the connection is not initialised or has no form; nRetCode is still -3
		// here.
		return( nRetCode);
	} // AutoLogon


	//***************************************************************************************
	
	// Returns the number of rows received, or a negative code. A negative code logs the
	// user off, e.g. when:
	// HTTP Server does not respond
	// Server response document received but not in the expected format:
	//		RowSet not found.
	//		Null document.
	// General exception or OOME or JVME or Error. 
	public synchronized int GetProductsAndCourses(String fp_stUserName, ArrayList fp_ResultSet, ArrayList fp_ColumnNames, StringBuffer fp_stErrorString) 
	{
		// Starts at -3 so every early exit that does not set a code (not initialised, no form, not
		// logged in, send or receive failure) still counts as negative and triggers the logoff in
		// the finally block.
		int		nRetCode				= -3;
		int		nColumns				= -1;
		
		try
		{
			// Outputs are cleared first, but a failure part-way through parsing can leave rows
			// already added, so callers should check the return code before reading them.
			fp_ColumnNames.clear();
			fp_ResultSet.clear();
			fp_stErrorString.setLength(0);
			
			if (true == m_bIsInitialised)
			{
				if (m_HttpForm != null)
				{
					if (null != m_stLoginID)
					{
						setSplashScreenStatusText(RES.s("Requesting products and coures available to ") + fp_stUserName);
						
						// Login and product state is copied before the loop, so any re-logon and
						// product request use the values held when this call began.
						String stMyLoginID = m_stLoginID;
						String stMyEncryptedUserName = m_stEncryptedUserName;
						String stMyEncryptedUserPassword = m_stEncryptedUserPassword;
						String stMyShortProductName = m_stShortProductName;
						String stMyShortCourseName = m_stShortCourseName;
						int    nMyProductUsageMode = m_nProductUsageMode;
						
						ManagePassword managePassword = new ManagePassword();
						// The name is upper-cased and converted to Ascii before encoding, so the
						// same name in either case maps to the same request value.
						String stEncryptedUserName = managePassword.Encode(StringConverter.unicodeToAscii(fp_stUserName.toUpperCase()).toString());

						// Timout/reconnection detection and handle 
						int nAttemptTX = 0;
						// Leaves only through break or continue. Continue happens only after a
						// successful reconnect and logon, and the retry branches break once
						// nAttemptTX reaches MaxTransactionAttempts, so the loop is bounded.
						while (++nAttemptTX > 0)
						{

							// Cleared on every pass, so a retry does not carry arguments from the
							// previous attempt.
							m_HttpForm.clearForm();
							m_HttpForm.setPath("/class-bin/tq.TQServer.Extensions.GetProductsAndCourses");
							m_HttpForm.addRequestArgument("User Name", stEncryptedUserName);

							// Reset per attempt, so the message reflects only the latest send or
							// receive.
							fp_stErrorString.setLength(0);
							if (true == m_HttpForm.send(fp_stErrorString)) 
							{
								if (true == m_HttpForm.receive(fp_stErrorString)) 
								{
									if (m_HttpForm.getResponseMessage().equalsIgnoreCase("OK")) 
									{
										if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINE))
											TQDebug.TQLogger.fine("GetProductsAndCourses(): RECEIVE OK ");

										Document doc = (Document) m_HttpForm.getContent(fp_stErrorString);

										if (doc != null)
										{
											// The root tag is compared without regard to case.
											String stRoot = doc.getDocumentElement().getTagName();
											if (stRoot.equalsIgnoreCase("RowSet") == true)
											{
												NodeList columnNameTagList = doc.getElementsByTagName("column-name");
												// nColumns also counts column-name tags with no
												// text, which are skipped below, so fp_ColumnNames
												// can be shorter than each row array.
												nColumns = columnNameTagList.getLength();
												for (int i = 0; i < nColumns; i++) 
												{
													Element columnNameTag = (Element) columnNameTagList.item(i);
													NodeList columnNameTextList = columnNameTag.getChildNodes();
													if (columnNameTextList.getLength() > 0)
													{
														Text columnNameText = (Text) columnNameTextList.item(0);
														// Note that column name is always in Ascii
														fp_ColumnNames.add(StringConverter.asciiToUnicode(columnNameText.getData()).trim());
													}
												}

												NodeList rowTagList = doc.getElementsByTagName("row");
												// The return value becomes the row count. Zero rows
												// returns 0 and does not log the user off.
												nRetCode = rowTagList.getLength();
												for (int i = 0; i < nRetCode; i++) 
												{
													Element rowTag = (Element) rowTagList.item(i);
													NodeList columnTagList = rowTag.getChildNodes();
	
													// Each row is sized by the column-name count. More
													// col elements than that overflow the array, which
													// is caught as a general exception and returns -4.
													// Fewer leave trailing null entries.
													fp_ResultSet.add(new String[nColumns]);
													int m = 0;
													for (int j = 0; j < columnTagList.getLength(); j++) 
													{
														// Only the 'col' elements hold column values
														if (columnTagList.item(j).getLocalName() != null && columnTagList.item(j).getLocalName().compareToIgnoreCase("col") == 0) 
														{
															Element columnTag = (Element) columnTagList.item(j);
															NodeList columnTextList = columnTag.getChildNodes();
															String stColumnText = null;
															for (int k = 0; k < columnTextList.getLength(); k++) 
															{
																// Only the first CDATA section is used. Plain text
																// children of a col are ignored.
																if (columnTextList.item(k).getNodeType() == Node.CDATA_SECTION_NODE) 
																{
																	Text columnText = (Text) columnTextList.item(k);
																	// Note that column text is always in Ascii
																	stColumnText = StringConverter.asciiToUnicode(columnText.getData());
																	break;
																}
															}
															if (stColumnText != null) 
															{
																String stData = stColumnText.trim();
																// A blank value becomes a single space, unlike a col
																// with no CDATA, which becomes an empty string, so
																// the two cases stay distinguishable.
																if (stData.compareTo("") == 0)
																	stData = " ";

																((String[]) (fp_ResultSet.get(i)))[m++] = stData;
															}
															else
																((String[]) (fp_ResultSet.get(i)))[m++] = "";
														}
													}
												}
											}
											else
											{
												nRetCode = -4;
												String stErrorMessage = "Unexpected Document root tag from TQServer - ";
												if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
													TQDebug.TQLogger.severe(stErrorMessage + stRoot);
												fp_stErrorString.setLength(0);
												fp_stErrorString.append(RES.s(stErrorMessage) + stRoot);
											}
										}
										else
										{
											nRetCode = -4;
											String stErrorMessage = "Null document returned";
											if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
												TQDebug.TQLogger.severe(stErrorMessage);
											fp_stErrorString.setLength(0);
											fp_stErrorString.append(RES.s(stErrorMessage));
										}
									}
									else 
									{
										if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
											TQDebug.TQLogger.severe("GetProductsAndCourses(): RECEIVE NOT OK - " + m_HttpForm.getExceptionMessage());
										// A non-OK response is not retried. Exception code 4002
										// maps to -1 and any other code maps to -2, and both log
										// the user off.
										if (4002 == m_HttpForm.getExceptionCode())
											nRetCode = -1;
										else
										{
											nRetCode = -2;
										}
										fp_stErrorString.setLength(0);
										fp_stErrorString.append(m_HttpForm.getExceptionMessage());
									}
									break;
								}
								else // receive failed
								{
									// For example, with MaxTransactionAttempts = 3, attempts 1 and
									// 2 reconnect and retry, and attempt 3 aborts, giving at most
									// three sends.
									if (nAttemptTX < sm_TQProperties.getInt("MaxTransactionAttempts"))
									{
										if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
											TQDebug.TQLogger.severe("Attempt " + nAttemptTX + " to receive failed - " + fp_stErrorString);
										if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
											TQDebug.TQLogger.severe("Re-attempting to connect to TQServer");
										if (true == reConnect(getHost(), getPort(), fp_stErrorString))
										{
											int nLoginReturnValue = AttemptLogon(stMyLoginID,
											                                     stMyEncryptedUserName,
											                                     stMyEncryptedUserPassword,
											                                     fp_stErrorString);
											if (0 == nLoginReturnValue)
											{
												// -1 means no product was in use, so the request is
												// resent as soon as logon succeeds.
												if (PRODUCT_USAGE_MODE_NONE == nMyProductUsageMode)
													continue;

												// Per the log messages, mode 0 is FULL and positive
												// is DEMO. The retry goes ahead only if the server
												// grants the same mode again. A mismatch falls
												// through and aborts the transaction.
												int nRet = RequestUseOfProduct(stMyShortProductName, stMyShortCourseName, fp_stErrorString);
												if (nRet > 0 && nMyProductUsageMode > 0)
												{
													if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINEST))
														TQDebug.TQLogger.finest("Managed to restore client to DEMO mode usage of " + stMyShortProductName + "/" + stMyShortCourseName);
													continue;
												}
												else if (nRet == 0 && nMyProductUsageMode == PRODUCT_USAGE_MODE_FULL)
												{
													if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINEST))
														TQDebug.TQLogger.finest("Managed to restore client to FULL mode usage of " + stMyShortProductName + "/" + stMyShortCourseName);
													continue;
												}
												else
												{
													if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
														TQDebug.TQLogger.severe("Could NOT restore client to original usage mode of " + stMyShortProductName + "/" + stMyShortCourseName + "(" + ((nMyProductUsageMode == PRODUCT_USAGE_MODE_FULL)?"FULL":"DEMO") + ")");
												}
											}
											else
											{
												if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
													TQDebug.TQLogger.severe("TQServer not responding: Re-Logon attempt failed - " + fp_stErrorString);
											}
										}
										else
										{
											if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
												TQDebug.TQLogger.severe("TQServer not responding: Re-connection attempt failed - " + fp_stErrorString);
										}
									}
									else
									{
										if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
											TQDebug.TQLogger.severe("TQServer not responding: attempt " + nAttemptTX + " to receive failed. Aborting this transaction - " + fp_stErrorString);
									}
									
									// Any retry step that failed, or running out of attempts,
									// overwrites the detailed message. nRetCode is still -3 here,
									// so the user is logged off.
									fp_stErrorString.setLength(0);
									fp_stErrorString.append(RES.s("TQServer is not responding"));
									break;
								}
							}
							else // send failed
							{
								// Mirrors the receive-failure path, with the same attempt limit
								// and the same restore rules.
								if (nAttemptTX < sm_TQProperties.getInt("MaxTransactionAttempts"))
								{
									if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
										TQDebug.TQLogger.severe("Attempt " + nAttemptTX + " to send failed - " + fp_stErrorString);
									if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
										TQDebug.TQLogger.severe("Re-attempting to connect to TQServer");
									if (true == reConnect(getHost(), getPort(), fp_stErrorString))
									{
										int nLoginReturnValue = AttemptLogon(stMyLoginID,
										                                     stMyEncryptedUserName,
										                                     stMyEncryptedUserPassword,
										                                     fp_stErrorString);
										if (0 == nLoginReturnValue)
										{
											if (PRODUCT_USAGE_MODE_NONE == nMyProductUsageMode)
												continue;

											int nRet = RequestUseOfProduct(stMyShortProductName, stMyShortCourseName, fp_stErrorString);
											if (nRet > 0 && nMyProductUsageMode > 0)
											{
												if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINEST))
													TQDebug.TQLogger.finest("Managed to restore client to DEMO mode usage of " + stMyShortProductName + "/" + stMyShortCourseName);
												continue;
											}
											else if (nRet == 0 && nMyProductUsageMode == PRODUCT_USAGE_MODE_FULL)
											{
												if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINEST))
													TQDebug.TQLogger.finest("Managed to restore client to FULL mode usage of " + stMyShortProductName + "/" + stMyShortCourseName);
												continue;
											}
											else
											{
												if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
													TQDebug.TQLogger.severe("Could NOT restore client to original usage mode of " + stMyShortProductName + "/" + stMyShortCourseName + "(" + ((nMyProductUsageMode == PRODUCT_USAGE_MODE_FULL)?"FULL":"DEMO") + ")");
											}
										}
										else
										{
											if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
												TQDebug.TQLogger.severe("TQServer not responding: Re-Logon attempt failed - " + fp_stErrorString);
										}
									}
									else
									{
										if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
											TQDebug.TQLogger.severe("TQServer not responding: Re-connection attempt failed - " + fp_stErrorString);
									}
								}
								else
								{
									if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
										TQDebug.TQLogger.severe("TQServer not responding: attempt " + nAttemptTX + " to send failed. Aborting this transaction - " + fp_stErrorString);
								}
								
								fp_stErrorString.setLength(0);
								fp_stErrorString.append(RES.s("TQServer is not responding"));
								break;
							}
						} // while(1)
					}
					else
					{
						String stErrorMessage = "User not logged in";
						if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
							TQDebug.TQLogger.severe(stErrorMessage);
						fp_stErrorString.append(RES.s(stErrorMessage));
					}
				}
				else
				{
					String stErrorMessage = "TQServer not Located";
					if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
						TQDebug.TQLogger.severe(stErrorMessage);
					fp_stErrorString.append(RES.s(stErrorMessage));
				}
			}
			else
			{
				String stErrorMessage = "TQServerConnection not initialised";
				if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
					TQDebug.TQLogger.severe(stErrorMessage);
				fp_stErrorString.append(RES.s(stErrorMessage));
			}
		} catch (Exception e) 
		{
			nRetCode = -4;
			String stErrorMessage = "General Exception. Cannot process TQServer response - ";
			if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
			{
				TQDebug.TQLogger.severe(stErrorMessage + e.getMessage());
				TQDebug.printStackTrace(e); 
			}
			fp_stErrorString.append(RES.s(stErrorMessage) + e.getMessage());
		} catch (OutOfMemoryError outofmemory) 
		{
			nRetCode = -4;
			String stErrorMessage = "Out of memory. Cannot process TQServer response - ";
			if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
			{
				TQDebug.TQLogger.severe(stErrorMessage + outofmemory.getMessage());
				TQDebug.printStackTrace(outofmemory);
			}
			fp_stErrorString.append(RES.s(stErrorMessage) + outofmemory.getMessage());
		} catch (VirtualMachineError jvmerror) 
		{
			nRetCode = -4;
			String stErrorMessage = "Java Virtual Machine Error. Cannot process TQServer Response - ";
			if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
			{
				TQDebug.TQLogger.severe(stErrorMessage + jvmerror.getMessage());
				TQDebug.printStackTrace(jvmerror);
			}
			fp_stErrorString.append(RES.s(stErrorMessage) + jvmerror.getMessage());
		} catch (Error jvmerror) 
		{
			nRetCode = -4;
			String stErrorMessage = "Java Virtual Machine General Error. Cannot process TQServer Response - ";
			if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
			{
				TQDebug.TQLogger.severe(stErrorMessage + jvmerror.getMessage());
				TQDebug.printStackTrace(jvmerror);
			}
			fp_stErrorString.append(RES.s(stErrorMessage) + jvmerror.getMessage());
		} finally
		{
			// Any negative result, including the -3 precondition failures, ends the session.
			if (nRetCode < 0)
			{
				if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
					TQDebug.TQLogger.severe("User has become a zombie");
				Logoff();
			}
		}
		
		return nRetCode;
	}


    /***************************************************************************
    **
    ** Purpose of RequestUseOfProduct Asks the server for permission to use a
    **         product/course. The return code(-5 to +5) from the server
    **         indicates whether use of product is permissable and if so, in
    **         what mode.
    **
    **
    ** Preconditions
    **    1. Client must be Initialised and Logged on to the server
    **
    ** Actions
    **    1. Construct an Request for the RequestUseOfProduct service, containing
    **        CurrentProduct
    **        CurrentCourse
    **    2. Send request to server, re-connecting and logging back on when
    **        the send or receive fails
    **
    ** A negative return code logs the user off.
    **
    ***************************************************************************/



    public synchronized int RequestUseOfProduct( String     fp_stShortProductName,
                                                 String     fp_stShortCourseName,
                                                 StringBuffer fp_stErrorString )
    {
        // Return values: 0 to 5 come straight from the server's ReturnCode, and so does -5. -1
        // means exception code 4002 on a non-OK response and -2 means any other non-OK response.
        // -3 covers a missing precondition, an unknown server code and a server that stops
        // responding. -4 covers a malformed response or a caught exception. Every negative result
        // logs the user off in the finally block. fp_stErrorString must not be null, because every
        // path writes to it.
        int     nRetCode                = -3;           // prefill with error



        // Everything sits inside this try so that every exit, including the early returns and the
        // caught Errors, passes through the finally block's logoff check.
        try
        {
            fp_stErrorString.setLength( 0 );

            // If any of these three checks fails, nRetCode keeps its prefilled -3. The finally
            // block then logs off and the method returns -3 from the last line.
            if ( true == m_bIsInitialised )
            {
                if ( null != m_HttpForm )
                {
                    if ( null != m_stLoginID )
                    {
                        setSplashScreenStatusText( RES.s( "Requesting use of product " ) + fp_stShortProductName + "/" + fp_stShortCourseName );
                        // The credentials are captured once, before the first attempt, so every
                        // re-logon in the loop uses the values that were current when this request
                        // started.
                        String  stMyLoginID                     = m_stLoginID;
                        String  stMyEncryptedUserName           = m_stEncryptedUserName;
                        String  stMyEncryptedUserPassword       = m_stEncryptedUserPassword;
                        String  stMyShortProductName            = m_stShortProductName;
                        String  stMyShortCourseName             = m_stShortCourseName;
                        int     nMyProductUsageMode             = m_nProductUsageMode;

                        // Counts attempts across re-connects. The first pass makes it 1, so a
                        // MaxTransactionAttempts of 1 (or less) means no re-connect is ever tried.
                        int         nAttemptTX                  = 0;

                        // The loop ends only by a return, by a continue after a successful
                        // re-logon, or by the break taken when re-connecting after a failed send
                        // fails.
                        while ( true )
                        {
                                nAttemptTX++;

                                //
                                // clear, then Set the path element to the required servlet
                                //

                                m_HttpForm.clearForm();
                                // The form is cleared and rebuilt on every pass, so a retry after
                                // re-logon sends the same path and arguments as the first attempt.
                                m_HttpForm.setPath( "/class-bin/tq.TQServer.Extensions.RequestUseOfProduct" );

                                //
                                // Only supply ShortProductName and ShortCourseName as request arguments
                                //

                                m_HttpForm.addRequestArgument( "Short Product Name", StringConverter.unicodeToAscii( fp_stShortProductName ).toString() );
                                m_HttpForm.addRequestArgument( "Short Course Name", StringConverter.unicodeToAscii( fp_stShortCourseName ).toString() );

                                // Cleared on every pass, so the buffer only ever holds the error
                                // text of the latest attempt.
                                fp_stErrorString.setLength( 0 );

                                // A failed send goes to the retry handling at the end of the loop
                                // body.
                                if ( true == m_HttpForm.send( fp_stErrorString ) )
                                {
                                    // A failed receive goes to its own retry handling. It differs
                                    // from the send path only in how a failed re-connect exits.
                                    if ( true == m_HttpForm.receive( fp_stErrorString ) )
                                    {
                                        // Comparison is case-insensitive, so "ok" and "Ok" are
                                        // accepted as well.
                                        if ( true == m_HttpForm.getResponseMessage().equalsIgnoreCase( "OK" ) )
                                        {
                                            if ( true == TQDebug.bLogging )
                                            {
                                                if ( true == TQDebug.TQLogger.isLoggable( Level.FINE ) )
                                                {
                                                    TQDebug.TQLogger.fine( "RequestUseOfProduct(): RECEIVE OK " );
                                                }
                                            }

                                            // If getContent returns something that is not a
                                            // Document, the cast throws outside the inner try. The
                                            // outer Exception handler then reports it as -4.
                                            Document    doc         = (Document)m_HttpForm.getContent( fp_stErrorString );
                                            if ( null != doc )
                                            {
                                                //
                                                // examine the returned XML
                                                //

                                                String  stRoot     = doc.getDocumentElement().getTagName();
                                                // Root tag matching ignores case. Any other root
                                                // falls through to the -4 handling below.
                                                if ( true == stRoot.equalsIgnoreCase( "RequestUseOfProduct" ) )
                                                {
                                                    // Starts empty so that the error messages still have
                                                    // a value to show if parsing fails before the text
                                                    // is read.
                                                    String      stReturnCode = "";

                                                    try
                                                    {
                                                        // Only the first ReturnCode element and only its
                                                        // first child are read. A missing element or an
                                                        // empty element raises NullPointerException, and a
                                                        // first child that is not a text node raises
                                                        // ClassCastException. Both are reported as -4.
                                                        NodeList    returnCodeTagList   = doc.getElementsByTagName( "ReturnCode" );
                                                        Element     returnCodeTag       = (Element)(returnCodeTagList.item( 0 ));
                                                        NodeList    returnCodeTextList  = returnCodeTag.getChildNodes();
                                                        Text        returnCodeText      = (Text)(returnCodeTextList.item( 0 ) );

                                                        // Whitespace around the number is allowed, for
                                                        // example " 3\n" parses as 3.
                                                        stReturnCode = returnCodeText.getData().trim();
                                                        nRetCode = Integer.parseInt( stReturnCode );

                                                        //
                                                        // Process return code ( -5 to +5 )
                                                        //

                                                        String  stErrorString   = null;

                                                        // Each case stores the session's product state and
                                                        // returns at once. Only negative results reach the
                                                        // logoff in the finally block.
                                                        switch ( nRetCode )
                                                        {
                                                            // Clears the granted product and resets the mode to
                                                            // -1. Because -5 is negative, the finally block also
                                                            // logs the user off.
                                                            case -5:        // software does not exist in the database in any mode and so cannot be used
                                                            {
                                                                stErrorString = "Product/Course does not exist in the Typequick database and so cannot be used (in any mode)";
                                                                if ( true == TQDebug.bLogging )
                                                                {
                                                                    if ( true == TQDebug.TQLogger.isLoggable( Level.SEVERE ) )
                                                                    {
                                                                        TQDebug.TQLogger.severe( "(" + fp_stShortProductName + "/" + fp_stShortCourseName + ") " + stErrorString );
                                                                    }
                                                                }

                                                                fp_stErrorString.append( RES.s( stErrorString ) );

                                                                m_stShortProductName    = null;
                                                                m_stShortCourseName     = null;

                                                                m_nProductUsageMode    = PRODUCT_USAGE_MODE_NONE;

                                                                return  nRetCode;
                                                            }
                                                            // The only code that grants full mode. Nothing is
                                                            // appended to fp_stErrorString, so the caller gets
                                                            // an empty buffer on success.
                                                            case 0: // software can be used in full mode
                                                            {
                                                                stErrorString = m_stLoginID + " can use " + fp_stShortProductName + "/" + fp_stShortCourseName + " in FULL mode";
                                                                if ( true == TQDebug.bLogging )
                                                                {
                                                                    if ( true == TQDebug.TQLogger.isLoggable( Level.SEVERE ) )
                                                                    {
                                                                        TQDebug.TQLogger.severe( stErrorString );
                                                                    }
                                                                }

                                                                m_stShortProductName    = fp_stShortProductName;
                                                                m_stShortCourseName     = fp_stShortCourseName;

                                                                m_nProductUsageMode    = PRODUCT_USAGE_MODE_FULL;

                                                                return  nRetCode;
                                                            }
                                                            // Codes 1 to 5 all store the product/course and set
                                                            // mode 1. Each appends its explanation for the
                                                            // caller while still returning a non-negative code,
                                                            // so the user stays logged on.
                                                            case 1: // a concurrent licence exists but use would breach its terms so product can only be used in DEMO mode
                                                            {
                                                                stErrorString = "A concurrent licence for the product exists in the Typequick database however use of the product will\nbreach the terms of the licence arrangements. Product can only be used in\nDemo mode";
                                                                if ( true == TQDebug.bLogging )
                                                                {
                                                                    if ( true == TQDebug.TQLogger.isLoggable( Level.SEVERE ) )
                                                                    {
                                                                        TQDebug.TQLogger.severe( stErrorString );
                                                                    }
                                                                }
                                                                fp_stErrorString.append( RES.s( stErrorString ) );

                                                                m_stShortProductName    = fp_stShortProductName;
                                                                m_stShortCourseName     = fp_stShortCourseName;

                                                                m_nProductUsageMode    = PRODUCT_USAGE_MODE_DEMO;

                                                                return  nRetCode;
                                                            }
                                                            // Returns 2 but stores the same usage mode as code
                                                            // 1.
                                                            case 2: // There are no licences at all in the database.
                                                            {
                                                                stErrorString = "There are no licences AT ALL in the Typequick database.\nProduct use will be restricted to demo mode only";
                                                                if ( true == TQDebug.bLogging )
                                                                {
                                                                    if ( true == TQDebug.TQLogger.isLoggable( Level.SEVERE ) )
                                                                    {
                                                                        TQDebug.TQLogger.severe( stErrorString );
                                                                    }
                                                                }
                                                                fp_stErrorString.append( RES.s( stErrorString ) );

                                                                m_stShortProductName    = fp_stShortProductName;
                                                                m_stShortCourseName     = fp_stShortCourseName;

                                                                m_nProductUsageMode    = PRODUCT_USAGE_MODE_DEMO;

                                                                return  nRetCode;
                                                            }
                                                            // Returns 3 but stores the same usage mode as code
                                                            // 1.
                                                            case 3: // The signature for the installation has changed
                                                            {
                                                                stErrorString = "The signature for the installation has changed.\nProduct use will be restricted to demo mode only";
                                                                if ( true == TQDebug.bLogging )
                                                                {
                                                                    if ( true == TQDebug.TQLogger.isLoggable( Level.SEVERE ) )
                                                                    {
                                                                        TQDebug.TQLogger.severe( stErrorString );
                                                                    }
                                                                }
                                                                fp_stErrorString.append( RES.s( stErrorString ) );
                                                                m_stShortProductName    = fp_stShortProductName;
                                                                m_stShortCourseName     = fp_stShortCourseName;

                                                                m_nProductUsageMode    = PRODUCT_USAGE_MODE_DEMO;

                                                                return  nRetCode;
                                                            }
                                                            // Returns 4 but stores the same usage mode as code
                                                            // 1.
                                                            case 4: // Licences exist however not for the product requested
                                                            {
                                                                stErrorString = "Licences exist in the Typequick database however, not for the product requested.\nProduct use will be restricted to demo mode only";
                                                                if ( true == TQDebug.bLogging )
                                                                {
                                                                    if ( true == TQDebug.TQLogger.isLoggable( Level.SEVERE ) )
                                                                    {
                                                                        TQDebug.TQLogger.severe( stErrorString );
                                                                    }
                                                                }
                                                                fp_stErrorString.append( RES.s( stErrorString ) );

                                                                m_stShortProductName    = fp_stShortProductName;
                                                                m_stShortCourseName     = fp_stShortCourseName;

                                                                m_nProductUsageMode    = PRODUCT_USAGE_MODE_DEMO;

                                                                return  nRetCode;
                                                            }
                                                            // Returns 5 but stores the same usage mode as code
                                                            // 1.
                                                            case 5: // A PBU licence exists however, the product is already in use and no concurrent licences are available
                                                            {
                                                                stErrorString = "A PBU Licence exists in the Typequick database for this user however they have requested\nuse of the product more than once and there are no concurrent licences available.\nProduct can only be used in evaluation mode.";
                                                                if ( true == TQDebug.bLogging )
                                                                {
                                                                    if ( true == TQDebug.TQLogger.isLoggable( Level.SEVERE ) )
                                                                    {
                                                                        TQDebug.TQLogger.severe( stErrorString );
                                                                    }
                                                                }
                                                                fp_stErrorString.append( RES.s( stErrorString ) );

                                                                m_stShortProductName    = fp_stShortProductName;
                                                                m_stShortCourseName     = fp_stShortCourseName;

                                                                m_nProductUsageMode    = PRODUCT_USAGE_MODE_DEMO;

                                                                return  nRetCode;
                                                            }
                                                            // Any other integer lands here, including server
                                                            // values -1 to -4, because only -5 has its own case.
                                                            // For example "7" gives the message "Unknown error
                                                            // code from TQServer - 7" and the method returns -3.
                                                            default:
                                                            {
                                                                stErrorString = "Unknown error code from TQServer - ";
                                                                if ( true == TQDebug.bLogging )
                                                                {
                                                                    if ( true == TQDebug.TQLogger.isLoggable( Level.SEVERE ) )
                                                                    {
                                                                        TQDebug.TQLogger.severe( stErrorString + stReturnCode + "; Logging user off!!" );
                                                                    }
                                                                }
                                                                fp_stErrorString.append( RES.s( stErrorString ) + stReturnCode );
                                                                // Replacing the server's value with -3 keeps the
                                                                // result negative, and that is what triggers the
                                                                // logoff in the finally block.
                                                                nRetCode    = -3; // error couldn't process rc

                                                                //
                                                                // the user is logged off in the finally block
                                                                //

                                                                return  nRetCode;
                                                            }
                                                        } // switch rc
                                                    }
                                                    catch( NumberFormatException e )
                                                    {
                                                        // Raised for text that is not an integer, such as
                                                        // "abc" or an empty string. The offending text is
                                                        // quoted inside the brackets of the message.
                                                        nRetCode    = -4; // error processing response from the server

                                                        String  stErrorMessage = RES.s( "Invalid data format from TQServer - 'ReturnCode' (" ) + stReturnCode + RES.s( ") must be an integer" );
                                                        if ( true == TQDebug.bLogging )
                                                        {
                                                            if ( true == TQDebug.TQLogger.isLoggable( Level.SEVERE ) )
                                                            {
                                                                TQDebug.printStackTrace(e);
                                                            }
                                                        }
                                                        fp_stErrorString.append( stErrorMessage );

                                                        return  nRetCode;
                                                    }
                                                    catch ( NullPointerException e )
                                                    {
                                                        nRetCode    = -4; // error processing response from the server

                                                        String  stErrorMessage = RES.s( "Invalid data format from TQServer - " ) + e.getMessage();
                                                        if ( true == TQDebug.bLogging )
                                                        {
                                                            if ( true == TQDebug.TQLogger.isLoggable( Level.SEVERE ) )
                                                            {
                                                                TQDebug.printStackTrace(e);
                                                            }
                                                        }
                                                        fp_stErrorString.append( stErrorMessage );

                                                        return  nRetCode;
                                                    }
                                                    catch ( ClassCastException e )
                                                    {
                                                        nRetCode    = -4; // error processing response from the server

                                                        String  stErrorMessage = RES.s( "Invalid data format from TQServer - " ) + e.getMessage();
                                                        if ( true == TQDebug.bLogging )
                                                        {
                                                            if ( true == TQDebug.TQLogger.isLoggable( Level.SEVERE ) )
                                                            {
                                                                TQDebug.printStackTrace(e);
                                                            }
                                                        }
                                                        fp_stErrorString.append( stErrorMessage );

                                                        return  nRetCode;
                                                    }
                                                } // root node is "RequestUseOfProduct"

                                                // Reached only when the root tag is not
                                                // RequestUseOfProduct, because every path inside
                                                // that branch returns.
                                                nRetCode    = -4; // error processing response from the server

                                                // The raw text is logged, and the localised form is
                                                // what goes to the caller. The same applies to the
                                                // messages below.
                                                String  stErrorMessage = "Unexpected Document root tag from TQServer - ";

                                                if ( true == TQDebug.bLogging )
                                                {
                                                    if ( true == TQDebug.TQLogger.isLoggable( Level.SEVERE ) )
                                                    {
                                                        TQDebug.TQLogger.severe( stErrorMessage + stRoot );
                                                    }
                                                }

                                                fp_stErrorString.append( RES.s( stErrorMessage ) + stRoot );

                                                return  nRetCode;
                                            }

                                            // Reached when getContent returned null.
                                            nRetCode    = -4; // error processing response from the server

                                            String  stErrorMessage = "Null document returned";

                                            if ( true == TQDebug.bLogging )
                                            {
                                                if ( true == TQDebug.TQLogger.isLoggable( Level.SEVERE ) )
                                                {
                                                    TQDebug.TQLogger.severe( stErrorMessage );
                                                }
                                            }

                                            fp_stErrorString.append( RES.s( stErrorMessage ) );

                                            return  nRetCode;
                                        }

                                        // The server answered, but not with OK. This path is not
                                        // retried. The exception code decides between -1 and -2.
                                        if ( true == TQDebug.bLogging )
                                        {
                                            if ( true == TQDebug.TQLogger.isLoggable( Level.SEVERE ) )
                                            {
                                                TQDebug.TQLogger.severe( "RequestUseOfProduct(): RECEIVE NOT OK - " + m_HttpForm.getExceptionMessage() );
                                            }
                                        }

                                        //
                                        // response not ok. See if we can distinguish between errors that indicate
                                        // the server is not available(transport layer or other level 7 error) vs
                                        // errors that occur because the server was not able to do it's job
                                        //

                                        if ( 4002 == m_HttpForm.getExceptionCode() )
                                        {
                                            // 4002 is the only exception code treated as a
                                            // transport failure. Every other code becomes -2.
                                            nRetCode = -1;              // there was a transport layer error
                                        }
                                        else
                                        {
                                            nRetCode = -2;              // other level 7 comm error
                                        }

                                        // The HTTP form's own exception message goes to the caller
                                        // unchanged, without passing through RES.
                                        fp_stErrorString.append( m_HttpForm.getExceptionMessage() );

                                        return  nRetCode;
                                    }

                                    //
                                    // NOT OK - receive
                                    //

                                    if ( nAttemptTX >= sm_TQProperties.getInt( "MaxTransactionAttempts" ) )
                                    {
                                        // Attempts are used up and nRetCode is still -3. With
                                        // MaxTransactionAttempts = 3, attempts 1 and 2 re-connect
                                        // and re-logon, and a third failed receive ends here.
                                        if ( true == TQDebug.bLogging )
                                        {
                                            if ( true == TQDebug.TQLogger.isLoggable( Level.SEVERE ) )
                                            {
                                                TQDebug.TQLogger.severe( "TQServer not responding: attempt " + nAttemptTX + " to receive failed. Aborting this transaction - " + fp_stErrorString );
                                            }
                                        }
                                        // The detailed failure text has already been logged, so
                                        // the caller's buffer is replaced with the generic
                                        // message.
                                        fp_stErrorString.setLength( 0 );
                                        fp_stErrorString.append( RES.s( "TQServer is not responding" ) );
                                        return  nRetCode;
                                    }

                                    if ( true == TQDebug.bLogging )
                                    {
                                        if ( true == TQDebug.TQLogger.isLoggable( Level.SEVERE ) )
                                        {
                                            TQDebug.TQLogger.severe( "Attempt " + nAttemptTX + " to receive failed - " + fp_stErrorString );
                                            TQDebug.TQLogger.severe( "Re-attempting to connect to TQServer" );
                                        }
                                    }

                                    //
                                    // try and submit the request again. First we need to re-connect, then log back on
                                    //

                                    if ( true == reConnect( getHost(), getPort(), fp_stErrorString ) )
                                    {
                                        // A re-connect alone is not enough. The session has to be
                                        // logged on again with the captured credentials before the
                                        // request is resent.
                                        if ( AttemptLogon( stMyLoginID,
                                                           stMyEncryptedUserName,
                                                           stMyEncryptedUserPassword,
                                                           fp_stErrorString ) == 0 ) // 0 means logon successful
                                        {
                                            // Restarts the loop, which rebuilds the form and
                                            // counts another attempt.
                                            continue;
                                        }
                                        if ( true == TQDebug.bLogging )
                                        {
                                            if ( true == TQDebug.TQLogger.isLoggable( Level.SEVERE ) )
                                            {
                                                TQDebug.TQLogger.severe( "TQServer not responding: Re-Logon attempt failed - " + fp_stErrorString );
                                            }
                                        }
                                        // When re-logon fails, the method returns -3 without any
                                        // further attempt, even if some attempts remain.
                                        fp_stErrorString.setLength( 0 );
                                        fp_stErrorString.append( RES.s( "TQServer is not responding" ) );

                                        return  nRetCode;
                                    }

                                    if ( true == TQDebug.bLogging )
                                    {
                                        if ( true == TQDebug.TQLogger.isLoggable( Level.SEVERE ) )
                                        {
                                            TQDebug.TQLogger.severe( "TQServer not responding: Re-connection attempt failed - " + fp_stErrorString );
                                        }
                                    }
                                    // On the receive path a failed re-connect returns here
                                    // directly. The send path breaks out of the loop instead, and
                                    // both end with the same message and -3.
                                    fp_stErrorString.setLength( 0 );
                                    fp_stErrorString.append( RES.s( "TQServer is not responding" ) );

                                    return  nRetCode;
                                }
                                //
                                // NOT OK - send
                                //

                                if ( nAttemptTX >= sm_TQProperties.getInt( "MaxTransactionAttempts" ) )
                                {
                                    // Same limit as the receive path: with MaxTransactionAttempts
                                    // = 3, the third failed send returns -3 here.
                                    if ( true == TQDebug.bLogging )
                                    {
                                        if ( true == TQDebug.TQLogger.isLoggable( Level.SEVERE ) )
                                        {
                                            TQDebug.TQLogger.severe( "TQServer not responding: attempt " + nAttemptTX + " to send failed. Aborting this transaction - " + fp_stErrorString );
                                        }
                                    }
                                    fp_stErrorString.setLength( 0 );
                                    fp_stErrorString.append( RES.s( "TQServer is not responding" ) );
                                    return  nRetCode;
                                }

                                if ( true == TQDebug.bLogging )
                                {
                                    if ( true == TQDebug.TQLogger.isLoggable( Level.SEVERE ) )
                                    {
                                        TQDebug.TQLogger.severe( "Attempt " + nAttemptTX + " to send failed - " + fp_stErrorString );
                                        TQDebug.TQLogger.severe( "Re-attempting to connect to TQServer" );
                                    }
                                }

                                //
                                // try and submit the request again. First we need to re-connect, then log back on
                                //

                                if ( true != reConnect( getHost(), getPort(), fp_stErrorString ) )
                                {
                                    // Leaves the loop for the shared "not responding" handling
                                    // after it, with nRetCode still -3.
                                    break;
                                }
                                if ( AttemptLogon( stMyLoginID,
                                                   stMyEncryptedUserName,
                                                   stMyEncryptedUserPassword,
                                                   fp_stErrorString ) == 0 ) // 0 means logon successful
                                {
                                    continue;
                                }
                                if ( true == TQDebug.bLogging )
                                {
                                    if ( true == TQDebug.TQLogger.isLoggable( Level.SEVERE ) )
                                    {
                                        TQDebug.TQLogger.severe( "TQServer not responding: Re-Logon attempt failed - " + fp_stErrorString );
                                    }
                                }
                                fp_stErrorString.setLength( 0 );
                                fp_stErrorString.append( RES.s( "TQServer is not responding" ) );

                                return  nRetCode;

                        } // while loop

                        // Reached only through the break taken when re-connecting after a failed
                        // send fails.
                        if ( true == TQDebug.bLogging )
                        {
                            if ( true == TQDebug.TQLogger.isLoggable( Level.SEVERE ) )
                            {
                                TQDebug.TQLogger.severe( "TQServer is not responding: Re-connection attempt failed - " + fp_stErrorString );
                            }
                        }
                        fp_stErrorString.setLength( 0 );
                        fp_stErrorString.append( RES.s( "TQServer is not responding" ) );


                        return  nRetCode;
                    } // user logged in
                    else
                    {
                        // nRetCode is still -3 here, so the finally block logs off even though no
                        // logged-on user was found.
                        String  stErrorMessage = "User not logged in";

                        if ( true == TQDebug.bLogging )
                        {
                            if ( true == TQDebug.TQLogger.isLoggable( Level.SEVERE ) )
                            {
                                TQDebug.TQLogger.severe( stErrorMessage );
                            }
                        }
                        fp_stErrorString.append( RES.s( stErrorMessage ) );
                    }
                }
                else // dont have a valid form
                {
                    String  stErrorMessage = "TQServer not Located";

                    if ( true == TQDebug.bLogging )
                    {
                        if ( true == TQDebug.TQLogger.isLoggable( Level.SEVERE ) )
                        {
                            TQDebug.TQLogger.severe( stErrorMessage );
                        }
                    }

                    fp_stErrorString.append( RES.s( stErrorMessage ) );
                }
            }  // initialised
            else
            {
                String  stErrorMessage = "TQServerConnection not initialised";

                if ( true == TQDebug.bLogging )
                {
                    if ( true == TQDebug.TQLogger.isLoggable( Level.SEVERE ) )
                    {
                        TQDebug.TQLogger.severe( stErrorMessage );
                    }
                }

                fp_stErrorString.append( RES.s( stErrorMessage ) );
            }
        }
        catch ( Exception exp )
        {
            // Catches every Exception not handled further in, for example the cast of getContent's
            // result, or a missing sm_TQProperties when the retry limit is read. The result is
            // always -4.
            nRetCode    = -4; // error processing response from the server

            String  stErrorMessage = "General Exception. Cannot process TQServer response - ";
            if ( true == TQDebug.bLogging )
            {
                if ( true == TQDebug.TQLogger.isLoggable( Level.SEVERE ) )
                {
                    TQDebug.TQLogger.severe( stErrorMessage + exp.getMessage() );
                    TQDebug.printStackTrace(exp);
                }
            }
            fp_stErrorString.append( RES.s( stErrorMessage ) + exp.getMessage() );

            return  nRetCode;
        }
        catch ( OutOfMemoryError oome )
        {
            // The Error handlers must stay in this order. OutOfMemoryError is a
            // VirtualMachineError, which is an Error, and Java rejects a catch that follows a
            // catch for its superclass. Each one still returns -4 and so leads to a logoff.
            nRetCode    = -4; // error processing response from the server

            String  stErrorMessage = "Out of memory. Cannot process TQServer response - ";
            if ( true == TQDebug.bLogging )
            {
                if ( true == TQDebug.TQLogger.isLoggable( Level.SEVERE ) )
                {
                    TQDebug.TQLogger.severe( stErrorMessage + oome.getMessage() );
                    TQDebug.printStackTrace(oome);
                }
            }
            fp_stErrorString.append( RES.s( stErrorMessage ) + oome.getMessage() );

            return  nRetCode;
        }
        catch ( VirtualMachineError vme )
        {
            nRetCode    = -4; // error processing response from the server

            String  stErrorMessage = "Java Virtual Machine Error. Cannot process TQServer Response - ";
            if ( true == TQDebug.bLogging )
            {
                if ( true == TQDebug.TQLogger.isLoggable( Level.SEVERE ) )
                {
                    TQDebug.TQLogger.severe( stErrorMessage + vme.getMessage() );
                    TQDebug.printStackTrace(vme);
                }
            }
            fp_stErrorString.append( RES.s( stErrorMessage ) + vme.getMessage() );

            return  nRetCode;
        }
        catch ( Error e )
        {
            nRetCode    = -4; // error processing response from the server

            String  stErrorMessage = "Java Virtual Machine General Error. Cannot process TQServer Response - ";
            if ( true == TQDebug.bLogging )
            {
                if ( true == TQDebug.TQLogger.isLoggable( Level.SEVERE ) )
                {
                    TQDebug.TQLogger.severe( stErrorMessage + e.getMessage() );
                    TQDebug.printStackTrace(e);
                }
            }
            fp_stErrorString.append( RES.s( stErrorMessage ) + e.getMessage() );

            return  nRetCode;
        }
        finally
        {
            // Runs after every return in the try and catch blocks. The value being returned is
            // already fixed when this runs, and Logoff does not change it. Every negative outcome
            // logs off: -5 from the server, unknown codes, communication and parse failures, and
            // the -3 left by a failed precondition.
            if ( nRetCode < 0 )
            {
                if ( true == TQDebug.bLogging )
                {
                    if ( true == TQDebug.TQLogger.isLoggable( Level.SEVERE ) )
                    {
                        TQDebug.TQLogger.severe( "User has become a zombie" );
                    }
                }
                Logoff();
            }
        }


        // Reached only after one of the three precondition checks failed, and it returns the
        // prefilled -3.
        return  nRetCode;
    }


	/**
	*	SQL access to TQserver. The server replies either with a row set or with an update row count.
	*	@param fp_stSQLString The SQL statement, eg. "SELECT <List of Columns> FROM <Table> WHERE <SearchString>"
	*	@param fp_ResultSet An ArrayList that is cleared on entry - will contain the complete result set (0 to n rows from the SQL request).
	*	@param fp_ColumnNames An ArrayList that is cleared on entry - will contain a list of Unicode Strings containing the column names.
	*	@param fp_stErrorString A Unicode String describing errors.
	*	@return The number of rows returned (or the update row count) or less than zero in the event of an error. The error value will be as follows:
	*	<OL>
	*		<LI>If the TQServer response was not OK because it could not be connected to, returns <code>-1</code>.</LI>
	*		<LI>If the TQServer response was not OK for any other reason, returns <code>-2</code>.</LI>
	*		<LI>If sending to or receiving from the TQServer failed - returns <code>-3</code>.</LI>
	*		<LI>If processing the TQServer's response has failed (back ends, bad DTDs, etc.) - returns <code>-4</code>.</LI>
	*	</OL>
	* <p> Getting the output into the arrays:
	*	<P>
	*	The first array will contain a list of column names.
	*	</P>
	*	<P>
	*	The second arraylist will contain a list of rows (arrays of strings). 
	*	</P>
	*	<P>
	*	Visually:
	*	</P>
	*	<PRE>			
	*	Col1 Col2 :<column names>
	*	==========
	*	 a    b   : <array of strings 0>
	*	 '    '   :
	*	 x    y   : <array of strings n>
	*	</PRE>
	*/
	public synchronized int SQLStatement(String fp_stSQLString,
										 ArrayList fp_ResultSet,
										 ArrayList fp_ColumnNames,
										 StringBuffer fp_stErrorString)
	{
		int nRetCode		  = -3; 
		int nColumns		  = -1; 
		try
		{
			// Ensure we're starting from a clean slate.
			fp_ColumnNames.clear();
			fp_ResultSet.clear();
			fp_stErrorString.setLength(0);

			if (true == m_bIsInitialised)
			{
				if (m_HttpForm != null)
				{																									
					int nAttemptTX							= 0; 
					String stMyEncryptedUserName			= m_stEncryptedUserName;
					String stMyEncryptedUserPassword		= m_stEncryptedUserPassword;
					String stMyLoginID						= m_stLoginID;
					String stMyShortProductName				= m_stShortProductName;
					String stMyShortCourseName				= m_stShortCourseName;
					int	   nMyProductUsageMode				= m_nProductUsageMode;

					while (true)
					{
						nAttemptTX++;
						
						m_HttpForm.clearForm();

						// Base URL entry
						m_HttpForm.setPath("/class-bin/tq.TQServer.Extensions.SQLStatement");
						
						// SQL String
						m_HttpForm.addRequestArgument("SQL String",StringConverter.unicodeToAscii(fp_stSQLString).toString());

						fp_stErrorString.setLength(0);
						
						// Actually Send it out.
						if (true == m_HttpForm.send(fp_stErrorString))
						{		
							if (true == m_HttpForm.receive(fp_stErrorString))
							{
								// Did we receive OK
								if (m_HttpForm.getResponseMessage().equalsIgnoreCase("OK"))
								{ 
									if (true == TQDebug.bLogging)
										if (TQDebug.TQLogger.isLoggable(Level.FINE))
											TQDebug.TQLogger.fine("SQLStatement(): RECEIVE OK ");

									Document doc = (Document)m_HttpForm.getContent(fp_stErrorString);
									if (doc != null)
									{																	
										// Get the root tag type
										String stRoot = doc.getDocumentElement().getTagName();
										
										// SELECT, or UPDATE reply?
										if(stRoot.equalsIgnoreCase("RowSet"))
										{
											/*======================================================
											1/ Process column names
											======================================================*/		
											NodeList columnNameTagList = doc.getElementsByTagName("column-name");
											int noColumns = columnNameTagList.getLength();

											
											// Process each column name
											for (int i = 0; i < noColumns; i++)
											{
												// Get a single column tag - <column-name>
												Element columnNameTag = (Element)columnNameTagList.item(i);
				
												// Get the column text
												NodeList columnNameTextList = columnNameTag.getChildNodes();
												if (columnNameTextList.getLength() > 0)
												{									
													// grab a TEXT element
													Text columnNameText = (Text)columnNameTextList.item(0);
													
													// get the column name
													// and store it in the arraylist
													fp_ColumnNames.add(StringConverter.asciiToUnicode(columnNameText.getData()));
												}	
											}
											
											// there were no problems (yet) in processing the fields..
											nColumns = 	noColumns;
											
											/*======================================================
											2/ Process all the rows -	e.g.:
																		<RowSet>
																		<column-name>column_a</column-name>
																		<column-name>column_b</column-name>
																		<row>
																			<col><![CDATA[value a]]></col>
																			<col><![CDATA[value b]]></col>
																		</row>
																		</RowSet>				
											======================================================*/
							
											NodeList rowTagList = doc.getElementsByTagName("row");
											
											int noRows = rowTagList.getLength();
						

											nRetCode = noRows; 
											
											// Process each row
											for (int i = 0; i < noRows; i++) // Add a new row 
											{
												// Get a single row tag - e.g. <row>
							
												Element rowTag = (Element)rowTagList.item(i);
							
												// Process each column, and store in the arraylist ...
												
												// extract the result elements from the root element	
												NodeList columnTagList = rowTag.getChildNodes();
												
												// pre-initialise the output array to suit the # of columns
												fp_ResultSet.add(new String[nColumns]);
												
												int m = 0;

												for (int j = 0; j < columnTagList.getLength(); j++)
												{
													// Only process the relevant <col> tags
													if (columnTagList.item(j).getLocalName() != null)														
													if (columnTagList.item(j).getLocalName().compareToIgnoreCase("col") == 0)
													{													
														// Get a single column tag - <col>
														Element columnTag = (Element)columnTagList.item(j);
						
														// Get the column text
														NodeList columnTextList = columnTag.getChildNodes();
														
														String stColumnText = null;
														
														// Get the TEXT leaf node.... go thru list till we get a TEXT Node
														for (int k = 0; k < columnTextList.getLength(); k++)
														{	
															// Look for CDATA in the node list - ignore the rest
															if (columnTextList.item(k).getNodeType() == Node.CDATA_SECTION_NODE)
															{															
																// This is the TEXT node, so process it...
																	
																// grab a TEXT element
																Text columnText = (Text)columnTextList.item(k);
																	
																stColumnText = StringConverter.asciiToUnicode(columnText.getData());
																break;
															}
														}
														
														// Store the column text form the node
														if (stColumnText != null)
														{		
															// trim removes whitespace before and after
															String stData = stColumnText.trim();
															
															// If we've called trim() its preferable to return a single space, than nothing at all
															if (stData.compareTo("") == 0)
																stData = " ";

															((String [])fp_ResultSet.get(i))[m++] = stData;
														}
														else
														{
															((String [])fp_ResultSet.get(i))[m++] = "";
														}
													} 
												}	
											}
											
											return nRetCode;
										}
										else if (stRoot.equalsIgnoreCase("Update"))
										{
											String stRowCount = "";
											String stErrorMessage = "";
											
											// Treat as an update (does not return rowset, returns row count)
					
											try
											{												
												// Read the row count tag
												NodeList rowCountTagList = doc.getElementsByTagName("row-count");
											
												// There is only one row count for an update operation - get that value
												Element rowCountTag = (Element)rowCountTagList.item(0);
												NodeList rowCountTextList = rowCountTag.getChildNodes();

												// grab a TEXT element
												Text rowCountText = (Text)rowCountTextList.item(0);
												
												// Parse the String into an integer
												stRowCount = rowCountText.getData().trim();
												nRetCode = Integer.parseInt(stRowCount);										
												
												return nRetCode;
											}
											catch (NumberFormatException e)
											{
												nRetCode = -4;

												stErrorMessage = RES.s("Invalid data format from TQServer - 'ReturnCode' (") + stRowCount + RES.s(") must be an integer");

												if (true == TQDebug.bLogging)
													if (TQDebug.TQLogger.isLoggable(Level.SEVERE))													
														TQDebug.printStackTrace(e);
													
												fp_stErrorString.append(stErrorMessage);
					
												return nRetCode; 
											}
											catch (NullPointerException e)
											{
												nRetCode = -4;
												
												stErrorMessage = "Invalid data format from TQServer - ";

												if (true == TQDebug.bLogging)
													if (TQDebug.TQLogger.isLoggable(Level.SEVERE))
														TQDebug.printStackTrace(e);
												
												fp_stErrorString.append(RES.s(stErrorMessage) + e.getMessage());
					
												return nRetCode; 
											}
											catch (ClassCastException e)
											{
												nRetCode = -4;
												
												stErrorMessage = "Invalid data format from TQServer - ";

												if (true == TQDebug.bLogging)
													if (TQDebug.TQLogger.isLoggable(Level.SEVERE))
														TQDebug.printStackTrace(e);
												
												fp_stErrorString.append(RES.s(stErrorMessage) + e.getMessage());
					
												return nRetCode; 
											}											
										}
										else
										{
											// Unexpected stRoot type.
																				
											nRetCode = -4;

											String stErrorMessage = "Unexpected Document root tag from TQServer - ";

											if (true == TQDebug.bLogging)
												if(TQDebug.TQLogger.isLoggable(Level.SEVERE))													
													TQDebug.TQLogger.severe(stErrorMessage + stRoot);
												
											fp_stErrorString.append(RES.s(stErrorMessage) + stRoot);
					
											return nRetCode; 
										}
									}
									else
									{
										String stErrorMessage = "Null document returned";

										if (true == TQDebug.bLogging)
											if (TQDebug.TQLogger.isLoggable(Level.SEVERE))
												TQDebug.TQLogger.severe(stErrorMessage);
												
										nRetCode = -4;
										
										fp_stErrorString.append(RES.s(stErrorMessage));
					
										return nRetCode; 
									}
								}
								else
								{
									if (true == TQDebug.bLogging)
										if (TQDebug.TQLogger.isLoggable(Level.SEVERE))										
											TQDebug.TQLogger.severe("SQLStatement(): RECEIVE NOT OK - " + m_HttpForm.getExceptionMessage());
									
									// 4002: the TQServer could not be connected to
									if (4002 == m_HttpForm.getExceptionCode())
										nRetCode = -1;
									else
										nRetCode = -2;

									fp_stErrorString.append(m_HttpForm.getExceptionMessage());
									
									return nRetCode;
								}
							}
							else
							{
								if (true == TQDebug.bLogging)
									if (TQDebug.TQLogger.isLoggable(Level.SEVERE))									
										TQDebug.TQLogger.severe("TQServer not responding: First & only receive attempt failed. Aborting this transaction - " + fp_stErrorString);

								fp_stErrorString.setLength(0);

								fp_stErrorString.append(RES.s("TQServer is not responding"));
					
								return nRetCode;
							}
						}
						else
						{
							// Re-attempt to send it out?
							if (nAttemptTX < sm_TQProperties.getInt("MaxTransactionAttempts"))
							{ 
								if (true == TQDebug.bLogging)
									if (TQDebug.TQLogger.isLoggable(Level.SEVERE))												
										TQDebug.TQLogger.severe("Attempt " + nAttemptTX + " to send failed - " + fp_stErrorString);

								/* 
								*	We want to re-attempt to make a connection.
								*/
								if (true == TQDebug.bLogging)
									if (TQDebug.TQLogger.isLoggable(Level.SEVERE))									
										TQDebug.TQLogger.severe("Re-attempting to connect to TQServer");
	
								if (true == reConnect(getHost(),getPort(),fp_stErrorString))
								{
									// w00t! We can continue
									
									// Do we have an account to reinstate? 
									if (stMyLoginID != null)									
									{
										/*
										*	Re-logon.
										*/
										if (AttemptLogon(stMyLoginID,stMyEncryptedUserName,stMyEncryptedUserPassword,fp_stErrorString) == 0)
										{
											/*
											*	Reacquisition of Product/Course -
											*	have we failed originally to RequestUseOfProduct()?
											*/
											if (PRODUCT_USAGE_MODE_NONE != nMyProductUsageMode)
											{
												/*
												*	Try and reacquire usage of a Product (and Course).
												*/
												int nRet = RequestUseOfProduct(stMyShortProductName,stMyShortCourseName,fp_stErrorString);
												if (nRet > 0)
												{
													/*
													*	Original request was for DEMO usage of the Product.
													*/
													if (nMyProductUsageMode > 0)
													{
														if (true == TQDebug.bLogging)
															if (TQDebug.TQLogger.isLoggable(Level.FINEST))
																TQDebug.TQLogger.finest("Managed to restore client to DEMO mode usage of " + stMyShortProductName + "/" + stMyShortCourseName);
													
														// YAY!
														continue;
													}
													/*
													*	Originally gained FULL access to the Product.
													*/
													else
													{
														/*
														*	DEMO mode is currently fine, but FULL access is not granted.
														*/
														if (true == TQDebug.bLogging)
															if (TQDebug.TQLogger.isLoggable(Level.SEVERE))
																TQDebug.TQLogger.severe("Could NOT restore client to original usage mode of " + stMyShortProductName + "/" + stMyShortCourseName + "(" + (nMyProductUsageMode == PRODUCT_USAGE_MODE_FULL ? "FULL" : "DEMO") + ")");
													}
												}
												else if (nRet == 0)
												{
													/*
													*	Original request was for FULL usage of the Product.
													*/
													if (nMyProductUsageMode == PRODUCT_USAGE_MODE_FULL)
													{
														if (true == TQDebug.bLogging)
															if (TQDebug.TQLogger.isLoggable(Level.FINEST))												
																TQDebug.TQLogger.finest("Managed to restore client to FULL mode usage of " + stMyShortProductName + "/" + stMyShortCourseName);												
														
														// YAY!
														continue;
													}
													/*
													*	Originally gained DEMO access to the Product.
													*/
													else
													{
														/*
														*	FULL mode is currently fine, but the original DEMO usage was not restored.
														*/
														if (true == TQDebug.bLogging)
															if (TQDebug.TQLogger.isLoggable(Level.SEVERE))																											
																TQDebug.TQLogger.severe("Could NOT restore client to original usage mode of " + stMyShortProductName + "/" + stMyShortCourseName + "(" + (nMyProductUsageMode == PRODUCT_USAGE_MODE_FULL ? "FULL" : "DEMO") + ")");
													}
												}
												else
												{
													/*
													*	Neither DEMO or FULL access is currently available
													*	for client.
													*/
													if (true == TQDebug.bLogging)
														if (TQDebug.TQLogger.isLoggable(Level.SEVERE))																											
															TQDebug.TQLogger.severe("Could NOT restore client to original usage mode of " + stMyShortProductName + "/" + stMyShortCourseName + "(" + (nMyProductUsageMode == PRODUCT_USAGE_MODE_FULL ? "FULL" : "DEMO") + ")");
												}

												// Original usage mode could not be restored - give up.
												fp_stErrorString.setLength(0);
				
												fp_stErrorString.append(RES.s("TQServer is not responding"));
								
												return nRetCode;
											}
											else
											{
												/*
												*	Didn't actually request usage of a Product/Course, so just carry on regardless.
												*/
												continue;
											}

										}
										else
										{
											/*
											*	Re-Logon failure.
											*/
											if (true == TQDebug.bLogging)
												if (TQDebug.TQLogger.isLoggable(Level.SEVERE))
													TQDebug.TQLogger.severe("TQServer not responding: Re-Logon attempt failed - " + fp_stErrorString);
				
											fp_stErrorString.setLength(0);
				
											fp_stErrorString.append(RES.s("TQServer is not responding"));
								
											return nRetCode;
										}
									}
									else
									{
										/*
										*	If no account to reinstate, then do nothing, which will continue attempting the SQLStatement()
										*	on the server.
										*/
										continue;
									}
								}
								else
								{
									/*
									*	Re-connect failed.
									*/
									if (true == TQDebug.bLogging)
										if (TQDebug.TQLogger.isLoggable(Level.SEVERE))
											TQDebug.TQLogger.severe("TQServer not responding: Re-connection attempt failed - " + fp_stErrorString);

									fp_stErrorString.setLength(0);

									fp_stErrorString.append(RES.s("TQServer is not responding"));

									return nRetCode;
								}	
							}
							else
							{
								// Give up. 
								
								if (true == TQDebug.bLogging)
									if (TQDebug.TQLogger.isLoggable(Level.SEVERE)) 
										TQDebug.TQLogger.severe("TQServer not responding: attempt " + nAttemptTX + " to send failed. Aborting this transaction - " + fp_stErrorString);

								fp_stErrorString.setLength(0);
																	
								fp_stErrorString.append(RES.s("TQServer is not responding"));

								return nRetCode;
							}
						}
					}
				}
				else
				{
					String stErrorMessage = "TQServer not Located";
					
					if (TQDebug.bLogging)
						if (TQDebug.TQLogger.isLoggable(Level.SEVERE))
							TQDebug.TQLogger.severe(stErrorMessage);

					fp_stErrorString.append(RES.s(stErrorMessage));
				}				
			}
			else
			{
				String stErrorMessage = "TQServerConnection not initialised";

				if (TQDebug.bLogging)
					if (TQDebug.TQLogger.isLoggable(Level.SEVERE))
						TQDebug.TQLogger.severe(stErrorMessage);

				fp_stErrorString.append(RES.s(stErrorMessage));
			}	
		}
		catch(Exception e)
		{
			nRetCode = -4; 
			
			String stErrorMessage = "General Exception. Cannot process TQServer response - ";
			
			if (true == TQDebug.bLogging)
			{
				if (TQDebug.TQLogger.isLoggable(Level.SEVERE)) 
				{
					TQDebug.TQLogger.severe(stErrorMessage + e.getMessage());
					TQDebug.printStackTrace(e);
				}
			}

			fp_stErrorString.append(RES.s(stErrorMessage) + e.getMessage());
								
			return nRetCode;
		}			
		catch(OutOfMemoryError e) 
		{
			nRetCode = -4; 

			String stErrorMessage = "Out of memory. Cannot process TQServer response - ";
			
			if (true == TQDebug.bLogging) 
			{
				if (TQDebug.TQLogger.isLoggable(Level.SEVERE)) 
				{
					TQDebug.TQLogger.severe(stErrorMessage + e.getMessage());
					TQDebug.printStackTrace(e);
				}
			}

			fp_stErrorString.append(RES.s(stErrorMessage) + e.getMessage());
								
			return nRetCode;		
		}
		catch(VirtualMachineError e) 
		{
			nRetCode = -4; 

			String stErrorMessage = "Java Virtual Machine Error. Cannot process TQServer Response - ";
			
			if (true == TQDebug.bLogging) 
			{
				if (TQDebug.TQLogger.isLoggable(Level.SEVERE)) 
				{
					TQDebug.TQLogger.severe(stErrorMessage + e.getMessage());
					TQDebug.printStackTrace(e);
				}
			}

			fp_stErrorString.append(RES.s(stErrorMessage) + e.getMessage());
								
			return nRetCode;		
		}
		catch(Error e) 
		{
			nRetCode = -4; 

			String stErrorMessage = "Java Virtual Machine General Error. Cannot process TQServer Response - ";
			
			if (true == TQDebug.bLogging) 
			{
				if (TQDebug.TQLogger.isLoggable(Level.SEVERE)) 
				{
					TQDebug.TQLogger.severe(stErrorMessage + e.getMessage());
					TQDebug.printStackTrace(e);
				}
			}

			fp_stErrorString.append(RES.s(stErrorMessage) + e.getMessage());
								
			return nRetCode;		
		}
		finally
		{
			if (nRetCode < 0)
			{							
				if (true == TQDebug.bLogging)
					if (TQDebug.TQLogger.isLoggable(Level.SEVERE))					
						TQDebug.TQLogger.severe("User has become a zombie");
					
				// Log off on any error
				Logoff();
			}
		}
		
		return nRetCode;
	}


	//
	// Sends a batch of SQL strings to the server and parses the XML reply into
	// column names, result sets and error strings. On a failed send the connection
	// is re-established and the user logged on again before the batch is resent.
	//
	public synchronized ArrayList MultiSQLStatement(ArrayList fp_ArrayOfSQLStrings,
	ArrayList fp_ArrayOfResultSets,
	ArrayList fp_ArrayOfColumnNames,
	ArrayList fp_ArrayOfErrorStrings) {
		String stErrorMessage = null;
		int nRetCode = -3;
		// There is one return code per SQL string, preset to -3, so set(i) is always in range.
		// Statements with no parsed result keep -3.
		ArrayList retCodes = new ArrayList(fp_ArrayOfSQLStrings.size());
		StringBuffer stErrorString = new StringBuffer();
		    	//
		int nNumResults = 0;
		try {
			// Clear any previous results and error messages.
			fp_ArrayOfResultSets.clear();
			fp_ArrayOfColumnNames.clear();
			fp_ArrayOfErrorStrings.clear();
			// Preset a return code for every statement
			int i;
			for (i = 0; i < fp_ArrayOfSQLStrings.size(); i++) {
				retCodes.add(new Integer(nRetCode));
			}
			if (true == m_bIsInitialised) {
				if (m_HttpForm != null) {
					// The session is copied before the loop so that the re-logon after a reconnect
					// uses the same credentials, product, course and usage mode the call started
					// with.
					String stMyEncryptedUserName = m_stEncryptedUserName;
					String stMyEncryptedUserPassword = m_stEncryptedUserPassword;
					String stMyLoginID = m_stLoginID;
					String stMyShortProductName = m_stShortProductName;
					String stMyShortCourseName = m_stShortCourseName;
					int nMyProductUsageMode = m_nProductUsageMode;
					int nAttemptTX = 0;
					// Only a failed send loops. A failed receive, a non-OK reply or a parsed reply
					// returns at once.
					while (true) {
						nAttemptTX++;
						m_HttpForm.clearForm();
						m_HttpForm.setPath("/class-bin/tq.TQServer.Extensions.MultiSQLStatement");
							// Clear errors strings
						fp_ArrayOfErrorStrings.clear();
						stErrorString.setLength(0);
						//
						// Add arguments of servlet
						//
						for (i = 0; i < fp_ArrayOfSQLStrings.size(); i++) {
							// The SQL is sent converted by unicodeToAscii, and the text read back
							// is converted with asciiToUnicode.
							m_HttpForm.addRequestArgument("SQL String", StringConverter.unicodeToAscii((String)fp_ArrayOfSQLStrings.get(i)).toString());
						}
						if (true == m_HttpForm.send(stErrorString)) {
							// Attemt to receive the data
							if (true == m_HttpForm.receive(stErrorString)) {
								// The response message is compared to "OK" without regard to case.
								if (m_HttpForm.getResponseMessage().equalsIgnoreCase("OK")) {
									if (true == TQDebug.bLogging) {
										if (TQDebug.TQLogger.isLoggable(Level.FINE)) {
											TQDebug.TQLogger.fine("MultiSQLStatement(): RECEIVE OK ");
										}
									}
									Document doc = (Document)m_HttpForm.getContent(stErrorString);
									if (doc != null) {
										//
										// Wohey! RECEIVE OK
										//
										NodeList MultiSQL = doc.getChildNodes();
										Node Multi;
										NodeList SQLResults;
										String stRoot;
										ArrayList ColumnNames;
										ArrayList ResultSet;
										StringBuffer ErrorString;
										//
										// Step 1:
										// - Look for MultiSQL
										// item(0)
										//
										Multi = MultiSQL.item(0);
										//
										// Step 2:
										// - Look for MultiSQL children
										//
										SQLResults = Multi.getChildNodes();
										//
										// Step 3:
										// - Run through all SQL children
										//   and parse result
										for (int n = 0; n < SQLResults.getLength(); n++) {
											Node OneSQLNode = SQLResults.item(n);
										    	//
											stRoot = OneSQLNode.getNodeName();
										    	//
											if (stRoot.equalsIgnoreCase("RowSet")) {
												//
												// Step 4:
												// - Set up column names and result sets
												//
												ColumnNames = new ArrayList(10); // Arbritrary initial size
												fp_ArrayOfColumnNames.add(ColumnNames);
												ResultSet = new ArrayList(10);
												fp_ArrayOfResultSets.add(ResultSet);
												ErrorString = new StringBuffer("");
												fp_ArrayOfErrorStrings.add(ErrorString);
												//
												// Obtain a list of elements containing column names
												//
												NodeList columnNameTagList = ((Element)OneSQLNode).getElementsByTagName("column-name");
												//
												// Run through nodes, extracting the text from the child node
												//
												int nColumns = columnNameTagList.getLength();
												for (i = 0; i < nColumns; i++) {
													// Pick out the column text
													Element columnNameTag = (Element)columnNameTagList.item(i);
													NodeList columnNameTextList = columnNameTag.getChildNodes();
													//
													// Only do anything if the text was defined...
													//
													if (columnNameTextList.getLength() > 0) {
														Text columnNameText = (Text) columnNameTextList.item(0);
														ColumnNames.add(StringConverter.asciiToUnicode(columnNameText.getData()).trim());
													}
												}
												//
												// Step 4:
												//  Run through all rows...
												//
												NodeList rowTagList = ((Element)OneSQLNode).getElementsByTagName("row");
												// For a RowSet the statement's return code is its
												// row count, so 0 means an empty result.
												nRetCode = rowTagList.getLength();
												for (i = 0; i < nRetCode; i++) {
													Element rowTag = (Element)rowTagList.item(i);
													NodeList columnTagList = rowTag.getChildNodes();
													// Each row gets one slot per column-name element,
													// including names with no text. Slots with no col
													// element stay null, and an extra col throws, which
													// the outer catch reports as -4.
													ResultSet.add(new String[nColumns]);
													int m = 0;
													//
													// Step 5:
													//  Run through all columns
													for (int j = 0; j < columnTagList.getLength(); j++) {
														// Text and whitespace nodes between col elements
														// have no local name and are skipped, so m counts
														// col elements only.
														if (columnTagList.item(j).getLocalName() != null) {
															if (columnTagList.item(j).getLocalName().compareToIgnoreCase("col") == 0) {
																Element columnTag = (Element)columnTagList.item(j);
																NodeList columnTextList = columnTag.getChildNodes();
																String stColumnText = null;
																for (int k = 0; k < columnTextList.getLength(); k++) {
																	// Only the first CDATA child is read. Plain text
																	// children of a col are ignored.
																	if (columnTextList.item(k).getNodeType() == Node.CDATA_SECTION_NODE) {
																		Text columnText = (Text) columnTextList.item(k);
																		stColumnText = StringConverter.asciiToUnicode(columnText.getData());
																		break;
																	}
																}
																//  Null is equivilent to empty string ("")
																//
																// Only do anything if the text was defined...
																//
																if (stColumnText != null) {
																	String stData = stColumnText.trim();
																	// A CDATA section that is blank after trimming is
																	// stored as a single space, so callers can tell it
																	// apart from a col with no CDATA, which is stored as
																	// "". For example, "<![CDATA[  ]]>" gives " ".
																	if (stData.compareTo("") == 0) {
																		stData = " ";
																	}
																	((String[])ResultSet.get(i))[m++] = stData;
																} else {
																	((String[])ResultSet.get(i))[m++] = "";
																}
															}
														}
													}
												}
												// Results are matched to SQL strings by position in
												// the reply. A reply with more results than strings
												// makes set() throw, and the outer catch then turns
												// every code into -4.
												retCodes.set(nNumResults++, new Integer(nRetCode));
											} else if (stRoot.equalsIgnoreCase("Update")) {
												//
												// if a row count is defined return it
												//
												ColumnNames = new ArrayList(10); // Arbritrary initial size
												fp_ArrayOfColumnNames.add(ColumnNames);
												ResultSet = new ArrayList(10);
												fp_ArrayOfResultSets.add(ResultSet);
												ErrorString = new StringBuffer("");
												fp_ArrayOfErrorStrings.add(ErrorString);
												//
												// Look for XML child item <row-count></row-count>
												//
												String stRowCount = null;
												// The code stays 0 only if a row-count is found and
												// parsed. A missing tag or text gives a
												// NullPointerException, and a non-text child gives a
												// ClassCastException. Both are reported as -4 with a
												// message.
												nRetCode = 0;
												ErrorString.setLength(0);
												try {
													NodeList rowCountTagList = ((Element)OneSQLNode).getElementsByTagName("row-count");
													Element rowCountTag = (Element)rowCountTagList.item(0);
													NodeList rowCountTextList = rowCountTag.getChildNodes();
													Text rowCountText = (Text) rowCountTextList.item(0);
													stRowCount = rowCountText.getData().trim();
													nRetCode = Integer.parseInt(stRowCount);
												} catch (NumberFormatException e) {
													if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)) TQDebug.printStackTrace(e);
													nRetCode = -4;
													ErrorString.append(RES.s("Invalid data format from TQServer - 'row-count' (" ) + stRowCount + RES.s(") must be an integer"));
												} catch (NullPointerException e) {
													if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)) TQDebug.printStackTrace(e);
													nRetCode = -4;
													ErrorString.append(RES.s("Invalid data format from TQServer - ") + e.getMessage());
												} catch (ClassCastException e) {
													if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)) TQDebug.printStackTrace(e);
													nRetCode = -4;
													ErrorString.append(RES.s("Invalid data format from TQServer - ") + e.getMessage());
												}
												retCodes.set(nNumResults++, new Integer(nRetCode));
											}
										}
										//
										// ... and we are done...!
										//
										return(retCodes);
									} else {
										//
										// NULL document returned
										//
										stErrorMessage = "Null document returned";
										if (true == TQDebug.bLogging) {
											if (TQDebug.TQLogger.isLoggable(Level.SEVERE)) TQDebug.TQLogger.severe(stErrorMessage);
										}
										for (i = 0; i < fp_ArrayOfSQLStrings.size(); i++) {
											retCodes.set(i, new Integer(-4));
											fp_ArrayOfErrorStrings.add(new StringBuffer(RES.s(stErrorMessage)));
										}
										return(retCodes);
									}
								} else {
									//
									// RECEIVE NOT OK
									//
									if (true == TQDebug.bLogging) {
										if (TQDebug.TQLogger.isLoggable(Level.SEVERE)) TQDebug.TQLogger.severe("MultiSQLStatement(): RECEIVE NOT OK - " + m_HttpForm.getExceptionMessage());
									}
									// Exception code 4002 is reported as -1 and every other code
									// as -2, for every statement.
									if (4002 == m_HttpForm.getExceptionCode()) {
										nRetCode = -1;
									} else {
										nRetCode = -2;
									}
									for (i = 0; i < fp_ArrayOfSQLStrings.size(); i++) {
										retCodes.set(i, new Integer(nRetCode));
										fp_ArrayOfErrorStrings.add(new StringBuffer(m_HttpForm.getExceptionMessage()));
									}
									return(retCodes);
								}
							} else {
								//
								// RECEIVE FAILED
								//
								if (true == TQDebug.bLogging) {
									if (TQDebug.TQLogger.isLoggable(Level.SEVERE)) TQDebug.TQLogger.severe("TQServer not responding: First & only receive attempt failed. Aborting this transaction - " + stErrorString);
								}
								nRetCode = -3;
								stErrorMessage = RES.s("TQServer is not responding");
								for (i = 0; i < fp_ArrayOfSQLStrings.size(); i++) {
									retCodes.set(i, new Integer(nRetCode));
									fp_ArrayOfErrorStrings.add(new StringBuffer(stErrorMessage));
								}
								return(retCodes);
							}
						} else {
							//
							// SEND NOT OK
							//
							if (nAttemptTX >= sm_TQProperties.getInt("MaxTransactionAttempts")) {
								if (true == TQDebug.bLogging) {
									if (TQDebug.TQLogger.isLoggable(Level.SEVERE)) TQDebug.TQLogger.severe("TQServer not responding: attempt " +
										nAttemptTX + " to send failed. Aborting this transaction - " + stErrorString);
								}
								nRetCode = -3;
								stErrorMessage = RES.s("TQServer is not responding");
								for (i = 0; i < fp_ArrayOfSQLStrings.size(); i++) {
									retCodes.set(i, new Integer(nRetCode));
									fp_ArrayOfErrorStrings.add(new StringBuffer(stErrorMessage));
								}
								return(retCodes);
							}
							if (true == TQDebug.bLogging) {
								if (TQDebug.TQLogger.isLoggable(Level.SEVERE)) TQDebug.TQLogger.severe("Attempt " + nAttemptTX + " to send failed - " + stErrorString);
								if (TQDebug.TQLogger.isLoggable(Level.SEVERE)) TQDebug.TQLogger.severe("Re-attempting to connect to TQServer");
							}
							// The failure codes and messages are set before reconnecting, so every
							// early return below reports -3. A successful retry clears the
							// messages again at the top of the loop.
							nRetCode = -3;
							stErrorMessage = RES.s("TQServer is not responding");
							for (i = 0; i < fp_ArrayOfSQLStrings.size(); i++) {
								retCodes.set(i, new Integer(nRetCode));
								fp_ArrayOfErrorStrings.add(new StringBuffer(stErrorMessage));
							}
							if (true != reConnect(getHost(), getPort(), stErrorString)) {
								if (true == TQDebug.bLogging) {
									if (TQDebug.TQLogger.isLoggable(Level.SEVERE)) TQDebug.TQLogger.severe("TQServer not responding: Re-connection attempt failed - " + stErrorString);
								}
								return(retCodes);
							}
							// With no login ID the batch is resent on the new connection without
							// logging on.
							if (stMyLoginID != null) {
								if (AttemptLogon(stMyLoginID, stMyEncryptedUserName, stMyEncryptedUserPassword, stErrorString) == 0) {
									// A usage mode of -1 means no product was explicitly
									// requested, so none is requested again.
									if (PRODUCT_USAGE_MODE_NONE != nMyProductUsageMode) {
										int nRet = RequestUseOfProduct(stMyShortProductName, stMyShortCourseName, stErrorString);
										// A positive reply restores DEMO mode and 0 restores FULL
										// mode. Any result that differs from the saved mode aborts
										// the batch with -3, and the finally block then logs off.
										if ((nRet > 0) && (nMyProductUsageMode > 0)) {
											// DEMO mode restored
											if (true == TQDebug.bLogging) {
												if (TQDebug.TQLogger.isLoggable(Level.FINEST)) TQDebug.TQLogger.finest("Managed to restore client to DEMO mode usage of " +
													stMyShortProductName + "/" + stMyShortCourseName);
											}
										} else if ((nRet == 0) && (nMyProductUsageMode == PRODUCT_USAGE_MODE_FULL)) {
											// FULL mode restored
											if (true == TQDebug.bLogging) {
												if (TQDebug.TQLogger.isLoggable(Level.FINEST)) TQDebug.TQLogger.finest("Managed to restore client to FULL mode usage of " +
													stMyShortProductName + "/" + stMyShortCourseName);
											}
										} else {
											// Not restored to original DEMO mode setting
											if (true == TQDebug.bLogging) {
												if (TQDebug.TQLogger.isLoggable(Level.SEVERE)) TQDebug.TQLogger.severe("Could NOT restore client to original usage mode of " +
 													stMyShortProductName + "/" + stMyShortCourseName + "(" + ((nMyProductUsageMode == PRODUCT_USAGE_MODE_FULL) ? "FULL" : "DEMO") + ")");
											}
											return(retCodes);
										}
									}
								} else {
									if (true == TQDebug.bLogging) {
										if (TQDebug.TQLogger.isLoggable(Level.SEVERE)) TQDebug.TQLogger.severe("TQServer not responding: Re-Logon attempt failed - " + stErrorString);
									}
									return(retCodes);
								}
							}
						}
					}
				} else {
					// Only error strings are added here. The return codes keep -3, so the finally
					// block logs off.
					stErrorMessage = RES.s("TQServer not Located");
					for (i = 0; i < fp_ArrayOfSQLStrings.size(); i++) {
						fp_ArrayOfErrorStrings.add(new StringBuffer(stErrorMessage));
					}
				}
			} else {
				stErrorMessage = RES.s("TQServerConection not initialised");
				for (i = 0; i < fp_ArrayOfSQLStrings.size(); i++) {
					fp_ArrayOfErrorStrings.add(new StringBuffer(stErrorMessage));
				}
			}
		} catch (Exception e) {
			nRetCode = -4;
			stErrorMessage = "General Exception. Cannot process TQServer response - ";
			if (true == TQDebug.bLogging) {
				if (TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
					TQDebug.TQLogger.severe(stErrorMessage+e.getMessage());
					TQDebug.printStackTrace(e);
				}
			}
			// Error strings are cleared so that partial entries from parsing do not precede the
			// single message per statement. Result sets and column names are left as parsed.
			fp_ArrayOfErrorStrings.clear();
			for (int i = 0; i < fp_ArrayOfSQLStrings.size(); i++) {
				retCodes.set(i, new Integer(nRetCode));
				fp_ArrayOfErrorStrings.add(new StringBuffer(RES.s(stErrorMessage) + e.getMessage()));
			}
			return(retCodes);
		} catch (OutOfMemoryError e) {
			nRetCode = -4;
			stErrorMessage = "Out of memory. Cannot process TQServer response - ";
			if (true == TQDebug.bLogging) {
				if (TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
					TQDebug.TQLogger.severe(stErrorMessage+e.getMessage());
					TQDebug.printStackTrace(e);
				}
			}
			fp_ArrayOfErrorStrings.clear();
			for (int i = 0; i < fp_ArrayOfSQLStrings.size(); i++) {
				retCodes.set(i, new Integer(nRetCode));
				fp_ArrayOfErrorStrings.add(new StringBuffer(RES.s(stErrorMessage) + e.getMessage()));
			}
			return(retCodes);
		} catch (VirtualMachineError e) {
			nRetCode = -4;
			stErrorMessage = "Java Virtual Machine Error. Cannot process TQServer Response - ";
			if (true == TQDebug.bLogging) {
				if (TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
					TQDebug.TQLogger.severe(stErrorMessage+e.getMessage());
					TQDebug.printStackTrace(e);
				}
			}
			fp_ArrayOfErrorStrings.clear();
			for (int i = 0; i < fp_ArrayOfSQLStrings.size(); i++) {
				retCodes.set(i, new Integer(nRetCode));
				fp_ArrayOfErrorStrings.add(new StringBuffer(RES.s(stErrorMessage) + e.getMessage()));
			}
			return(retCodes);
		} catch (Error e) {
			nRetCode = -4;
			stErrorMessage = "Java Virtual Machine General Error. Cannot process TQServer Response - ";
			if (true == TQDebug.bLogging) {
				if (TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
					TQDebug.TQLogger.severe(stErrorMessage+e.getMessage());
					TQDebug.printStackTrace(e);
				}
			}
			fp_ArrayOfErrorStrings.clear();
			for (int i = 0; i < fp_ArrayOfSQLStrings.size(); i++) {
				retCodes.set(i, new Integer(nRetCode));
				fp_ArrayOfErrorStrings.add(new StringBuffer(RES.s(stErrorMessage) + e.getMessage()));
			}
			return(retCodes);
		} finally {
			//
			// Housekeeping...
			//
			if (nRetCode < 0) {
				if (true == TQDebug.bLogging) {
					if (TQDebug.TQLogger.isLoggable(Level.SEVERE)) TQDebug.TQLogger.severe("User has become a zombie");
				}
				Logoff();
			}
		}
		// Only the not-located and not-initialised branches reach this line.
		return(retCodes);
	}


	/**
	 * Stub: always returns -3 and leaves every argument untouched, including the error buffer.
	 */
	public synchronized int PreparedSQLQuery(String fp_stSQLString,Object[] fp_ParameterList,Object[] fp_ParameterTypeList,ArrayList fp_Rows,ArrayList fp_ColumnNames,StringBuffer fp_stErrorString)
	{
		int nRetCode = -3;
		
		return nRetCode;
	}
	


	/**
	 * Asks TQServer to verify checksums over the existing login, and retries with a reconnect and
	 * re-logon when sending or receiving fails. Returns 0 when they match and -5 when they differ.
	 * Returns -4 on a missing or unexpected document or any caught throwable. A not-OK response
	 * gives -1 for exception code 4002 and -2 otherwise. Returns -3 when not initialised, not
	 * logged in, or when retrying is given up. Any negative result logs off in the finally block.
	 */
	public synchronized int Checksum(StringBuffer fp_stErrorString)
	{
		int nRetCode = -3;
		
		try
		{
			// Cleared first so the caller only sees error text from this call.
			fp_stErrorString.setLength(0);
			
			//Is this TQServerConnection class instance properly instantiated?
			if(true == m_bIsInitialised)
			{
				if(m_HttpForm != null)
				{
					if(null != m_stLoginID)																				//is the user logged in?
					{
						// The login values are captured once here, so every re-logon in the loop
						// uses the values held on entry, whatever reConnect or AttemptLogon does
						// to the fields.
						String stMyLoginID = m_stLoginID;
						String stMyEncryptedUserName = m_stEncryptedUserName;
						String stMyEncryptedUserPassword = m_stEncryptedUserPassword;
						
						String stErrorMessage;
						Document doc = null;
						String stRoot = "";
			
					   // The loop only leaves by break; a successful reconnect and re-logon falls
					   // through and sends again. With MaxTransactionAttempts at 3, up to three
					   // sends are made and the connection is rebuilt after each of the first two
					   // failures. A value of 1 or less gives up after the first failure.
					   int nAttemptTX = 0;
						do
						{
						   nAttemptTX++;
						   
						   // Cleared on every attempt so a retry does not carry form state from
						   // the previous one.
						   m_HttpForm.clearForm();
							m_HttpForm.setPath("/class-bin/tq.TQServer.Extensions.CheckSum");
							
							if(true == m_HttpForm.send(fp_stErrorString))
							{
								//message has been sent to TQServer. Wait for reponse
								if(true == m_HttpForm.receive(fp_stErrorString))
								{
//									We have a response from TQServer. Now we check if it's OK or Not OK
									if(m_HttpForm.getResponseMessage().equalsIgnoreCase("OK") == true)
									{
										//Document from TQServer?
										if(true == TQDebug.bLogging && true == TQDebug.TQLogger.isLoggable(Level.FINE))
										{
											TQDebug.TQLogger.fine("Checksum(): " + "RECEIVE OK " );
										}
										
										if((doc = (Document)m_HttpForm.getContent(fp_stErrorString)) != null)
										{
											//yup. let's see what it has to say...
											stRoot = doc.getDocumentElement().getTagName();
											stErrorMessage = "";
											
											if(stRoot.equalsIgnoreCase("CheckSumsMatch") == true)
											{
//												TQServer has verified that Checksum's match				
//												return successfuly
												nRetCode = 0;
												
												if(true == TQDebug.bLogging && true == TQDebug.TQLogger.isLoggable(Level.FINER))
												{
													TQDebug.TQLogger.finer("Check Sums Match");
												}
											}
											else if(stRoot.equalsIgnoreCase("CheckSumsDiffer") == true)
											{
//												TQServer has verified that Checksum's do not match
												nRetCode = -5;
												stErrorMessage = "Check Sums Differ";
												if(true == TQDebug.bLogging && true == TQDebug.TQLogger.isLoggable(Level.SEVERE))
												{
													TQDebug.TQLogger.severe(stErrorMessage);
												}
												fp_stErrorString.append(RES.s(stErrorMessage));
											}
											else
											{
//												TQServer has sent back an unknown root tag
												nRetCode = -4;
												stErrorMessage = "Unexpected Document root tag from TQServer - ";
												if(true == TQDebug.bLogging && true == TQDebug.TQLogger.isLoggable(Level.SEVERE))
												{
													TQDebug.TQLogger.severe(stErrorMessage + stRoot);
												}
												fp_stErrorString.append(RES.s(stErrorMessage) + stRoot);
											}
											// Any parsed document ends the loop; only send and
											// receive failures are retried.
											break;
										}
										else
										{
//											No document from TQServer.
//											Any parse error will have been written to the error StringBuffer by the above HttpForm.getContent call.
											nRetCode = -4;
											
											stErrorMessage = "Null document returned";
											if(true == TQDebug.bLogging && true == TQDebug.TQLogger.isLoggable(Level.SEVERE))
											{
												TQDebug.TQLogger.severe(stErrorMessage);
											}
											fp_stErrorString.append(RES.s(stErrorMessage));
											break;
										}
									}
									else
									{
										//status not OK, details are in the form's exception message
										if(true == TQDebug.bLogging && true == TQDebug.TQLogger.isLoggable(Level.SEVERE))
										{
											TQDebug.TQLogger.severe("Checksum(): RECEIVE NOT OK - " + m_HttpForm.getExceptionMessage());
										}
										// Only exception code 4002 maps to -1; every other not-OK
										// response maps to -2. Neither is retried.
										if(4002 == m_HttpForm.getExceptionCode())
									   {
											nRetCode = -1;
									   }
										else
										{
											nRetCode = -2;
										}
										fp_stErrorString.append(m_HttpForm.getExceptionMessage());
										break;
									}
								}
								else
								{
									//failed to receive a response from TQServer
									if(nAttemptTX >= TQServerConnection.sm_TQProperties.getInt("MaxTransactionAttempts"))
									{
									   if(true == TQDebug.bLogging && true == TQDebug.TQLogger.isLoggable(Level.SEVERE))
									   {
									      TQDebug.TQLogger.severe("TQServer not responding: attempt " + nAttemptTX + " to receive failed - " + fp_stErrorString);
									   }
									   // The per-attempt details have already been logged; the
									   // caller receives only this single message. The result
									   // stays at -3.
									   fp_stErrorString.setLength(0);
									   fp_stErrorString.append(RES.s("TQServer is not responding"));
									   break;
									}
									if(true == TQDebug.bLogging && true == TQDebug.TQLogger.isLoggable(Level.SEVERE))
									{
										TQDebug.TQLogger.severe("Attempt " + nAttemptTX + " to receive failed - " + fp_stErrorString);
										TQDebug.TQLogger.severe("Re-attempting to connect to TQServer");
									}
								   if(true == reConnect(getHost(),getPort(),fp_stErrorString))
									{
									   //ok, now try to re-logon
										if(AttemptLogon(stMyLoginID,stMyEncryptedUserName,stMyEncryptedUserPassword,fp_stErrorString) == 0)
										{
//									      ok... time to reattempt transaction!
										}
										else
										{
//											Login failed. Log it and give up.
											if(true == TQDebug.bLogging && true == TQDebug.TQLogger.isLoggable(Level.SEVERE))
											{
												TQDebug.TQLogger.severe("TQServer not responding: Re-Logon attempt failed - " + fp_stErrorString);
											}
											fp_stErrorString.setLength(0);
											fp_stErrorString.append(RES.s("TQServer is not responding"));
											break;
										}
								   }
									else
									{
//									   connection attempt failed. Log it and give up.
									   if(true == TQDebug.bLogging && true == TQDebug.TQLogger.isLoggable(Level.SEVERE))
									   {
									      TQDebug.TQLogger.severe("TQServer not responding: Re-connection attempt failed - " + fp_stErrorString);
									   }
									   fp_stErrorString.setLength(0);
									   fp_stErrorString.append(RES.s("TQServer is not responding"));
										break;
									}
								}
							}
							else
							{
//								Failed to send packet
					         if(nAttemptTX >= TQServerConnection.sm_TQProperties.getInt("MaxTransactionAttempts"))
					         {
					            if(true == TQDebug.bLogging && true == TQDebug.TQLogger.isLoggable(Level.SEVERE))
					            {
					               TQDebug.TQLogger.severe("TQServer not responding: attempt " + nAttemptTX + " to send failed - " + fp_stErrorString);
					            }
					            fp_stErrorString.setLength(0);
					            fp_stErrorString.append(RES.s("TQServer is not responding"));
					            break;
					         }
					         if(true == TQDebug.bLogging && true == TQDebug.TQLogger.isLoggable(Level.SEVERE))
					         {
					            TQDebug.TQLogger.severe("Attempt " + nAttemptTX + " to send failed - " + fp_stErrorString);
					            TQDebug.TQLogger.severe("Re-attempting to connect to TQServer");
					         }
					         if(true == reConnect(getHost(),getPort(),fp_stErrorString))
					         {
					            //ok, now try to re-logon
					            //note, by login details here I mean userName, encryptedUserName and userPassword, not the stLoginID
					            if(AttemptLogon(stMyLoginID,stMyEncryptedUserName,stMyEncryptedUserPassword,fp_stErrorString) == 0)
					            {
//					               ok... time to reattempt transaction!
					            }
					            else
					            {
//					               Login failed. Log it and give up.
					               if(true == TQDebug.bLogging && true == TQDebug.TQLogger.isLoggable(Level.SEVERE))
					               {
					                  TQDebug.TQLogger.severe("TQServer not responding: Re-Logon attempt failed - " + fp_stErrorString);
					               }
					               fp_stErrorString.setLength(0);
					               fp_stErrorString.append(RES.s("TQServer is not responding"));
					               break;
					            }
					         }
					         else
					         {
//					            connection attempt failed. Log it and give up.
					            if(true == TQDebug.bLogging && true == TQDebug.TQLogger.isLoggable(Level.SEVERE))
					            {
					               TQDebug.TQLogger.severe("TQServer not responding: Re-connection attempt failed - " + fp_stErrorString);
					            }
					            fp_stErrorString.setLength(0);
					            fp_stErrorString.append(RES.s("TQServer is not responding"));
					            break;
					         }
							}
						}while(true);
					}
					else
					{
						String stErrorMessage = "User not logged in";
						if(true == TQDebug.bLogging && true == TQDebug.TQLogger.isLoggable(Level.SEVERE))
						{
							TQDebug.TQLogger.severe(stErrorMessage);
						}
						fp_stErrorString.append(RES.s(stErrorMessage));
					}
				}
				else
				{
					String stErrorMessage = "TQServer not Located";
					if(true == TQDebug.bLogging && true == TQDebug.TQLogger.isLoggable(Level.SEVERE))
					{
						TQDebug.TQLogger.severe(stErrorMessage);
					}
					fp_stErrorString.append(RES.s(stErrorMessage));
				}
			}
			else
			{
				String stErrorMessage = "TQServerConnection not initialised";
				if(true == TQDebug.bLogging && true == TQDebug.TQLogger.isLoggable(Level.SEVERE))
				{
					TQDebug.TQLogger.severe(stErrorMessage);
				}
				fp_stErrorString.append(RES.s(stErrorMessage));
			}
		}
		catch(Exception e)
		{
//			whatever happens, hit Logoff. Rather not have zombies
			nRetCode = -4;
			
			// Setting -4 in every catch makes the finally block log off after any throwable,
			// including one raised by logging or the property lookup.
			String stErrorMessage = "General Exception. Cannot process TQServer response - ";
			if(true == TQDebug.bLogging && true == TQDebug.TQLogger.isLoggable(Level.SEVERE))
			{
				TQDebug.TQLogger.severe(stErrorMessage + e.getMessage());
				TQDebug.printStackTrace(e);
			}
			fp_stErrorString.append(RES.s(stErrorMessage) + e.getMessage());
		}
		catch(OutOfMemoryError e)
		{
//			whatever happens, hit Logoff. Rather not have zombies
			nRetCode = -4;
			
			// OutOfMemoryError is a VirtualMachineError, which is an Error, so these catches must
			// stay ordered most specific first; a broader catch placed earlier would make the
			// later ones unreachable and fail to compile.
			String stErrorMessage = "Out of memory. Cannot process TQServer response - ";
			if(true == TQDebug.bLogging && true == TQDebug.TQLogger.isLoggable(Level.SEVERE))
			{
				TQDebug.TQLogger.severe(stErrorMessage + e.getMessage());
				TQDebug.printStackTrace(e);
			}
			fp_stErrorString.append(RES.s(stErrorMessage) + e.getMessage());
		}
		catch(VirtualMachineError e)
		{
			nRetCode = -4;
			
			String stErrorMessage = "Java Virtual Machine Error. Cannot process TQServer Response - ";
			if(true == TQDebug.bLogging && true == TQDebug.TQLogger.isLoggable(Level.SEVERE))
			{
				TQDebug.TQLogger.severe(stErrorMessage + e.getMessage());
				TQDebug.printStackTrace(e);
			}
			fp_stErrorString.append(RES.s(stErrorMessage) + e.getMessage());
		}
		catch(Error e)
		{
			nRetCode = -4;
			
			String stErrorMessage = "Java Virtual Machine General Error. Cannot process TQServer Response - ";
			if(true == TQDebug.bLogging && true == TQDebug.TQLogger.isLoggable(Level.SEVERE))
			{
				TQDebug.TQLogger.severe(stErrorMessage + e.getMessage());
				TQDebug.printStackTrace(e);
			}
			fp_stErrorString.append(RES.s(stErrorMessage) + e.getMessage());
		}
		finally
		{
			// Every negative result logs off, including -3 when the instance was not initialised,
			// the user was not logged in, or retrying was given up.
			if(nRetCode < 0)
			{
				if(true == TQDebug.bLogging && true == TQDebug.TQLogger.isLoggable(Level.SEVERE))
				{
					TQDebug.TQLogger.severe("User has become a zombie");
				}
				Logoff();
			}
		}
		return nRetCode;
	}


    /**
     * Pings TQServer and returns 0 if it is ready, 1 if it is busy, -1 or -2 if the reply is not
     * OK, and -4 for a bad or missing document or any throwable. It returns -3 when not
     * initialised, when no form or login exists, or when it gives up after retries. Every negative
     * result logs the user off in the finally block. fp_stErrorString always ends up holding this
     * call's message only.
     */
    public synchronized int KeepAlive(StringBuffer fp_stErrorString)
    {
        // -3 is never reassigned on the give-up paths, so those paths return it unchanged.
        int nReturnValue = -3;
        try
        {
            // Callers read this buffer after the call returns, so text left over from an earlier
            // call must not leak into this one.
            fp_stErrorString.setLength(0);

            if (true == m_bIsInitialised)
            {
                if (null != m_HttpForm)
                {
                    if (null != m_stLoginID)
                    {
                        // The session values are copied once before the loop. Every re-logon and
                        // product request in this call then uses the values held on entry,
                        // whatever the reconnect steps do to the fields.
                        String stMyLoginID = m_stLoginID;
                        String stMyEncryptedUserName = m_stEncryptedUserName;
                        String stMyEncryptedUserPassword = m_stEncryptedUserPassword;
                        String stMyShortProductName = m_stShortProductName;
                        String stMyShortCourseName = m_stShortCourseName;
                        int nMyProductUsageMode = m_nProductUsageMode;

                        // This counts attempts, including the one in progress. It is compared with
                        // MaxTransactionAttempts after each failed send or receive.
                        int nAttemptTX = 0;
                        keep_alive_loop: while (true)
                        {
                            nAttemptTX ++;

                            // Clear the form before each transaction
                            m_HttpForm.clearForm();

                            // Only the root tags TQServerReady and TQServerBusy are accepted in
                            // the reply. Any other root gives -4.
                            m_HttpForm.setPath("/class-bin/tq.TQServer.Extensions.Echo");

                            // Send the request
                            if (true == m_HttpForm.send(fp_stErrorString))
                            {
                                // Receive the response
                                if (true == m_HttpForm.receive(fp_stErrorString))
                                {
                                    // check Response Code
                                    if(m_HttpForm.getResponseMessage().equalsIgnoreCase("OK") == true)
                                    {
                                        // Every log call is guarded by both flags, so the message
                                        // string is only built when it will actually be written.
                                        if ((true == TQDebug.bLogging) && (true == TQDebug.TQLogger.isLoggable(Level.FINE)))
                                        {
                                            TQDebug.TQLogger.fine ("KeepAlive(): RECEIVE OK ");
                                        }

                                        // Get the returned Document
                                        Document doc = (Document)m_HttpForm.getContent(fp_stErrorString);

                                        // A received OK response with no document counts as a
                                        // response error (-4), not as a connection failure, so it
                                        // is not retried.
                                        if (null != doc)
                                        {
                                            // Get the Root Tag of the incoming Document
                                            String stRoot = doc.getDocumentElement().getTagName();
                                            String stErrorMessage = "";

                                            // check that the TQServer is ready
                                            if (true == stRoot.equalsIgnoreCase("TQServerReady"))
                                            {
                                                nReturnValue = 0;
                                                stErrorMessage = "TQServer is ready";

                                                if ((true == TQDebug.bLogging) && (true == TQDebug.TQLogger.isLoggable(Level.SEVERE)))
                                                {
                                                    TQDebug.TQLogger.severe(stErrorMessage);
                                                }

                                                fp_stErrorString.append(RES.s(stErrorMessage));

                                                return nReturnValue;
                                            }
                                            else if (true == stRoot.equalsIgnoreCase("TQServerBusy"))
                                            {
                                                // Tell Caller that the TQServer is busy
                                                nReturnValue = 1;
                                                stErrorMessage = "TQServer is busy";

                                                if ((true == TQDebug.bLogging) && (true == TQDebug.TQLogger.isLoggable(Level.SEVERE)))
                                                {
                                                    TQDebug.TQLogger.severe(stErrorMessage);
                                                }

                                                fp_stErrorString.append(RES.s(stErrorMessage));

                                                return nReturnValue;
                                            }
                                            else
                                            {
                                                // An error when handling the Http/XML response
                                                nReturnValue = -4;
                                                stErrorMessage = "Unexpected Document root tag from TQServer - " + stRoot;

                                                if ((true == TQDebug.bLogging) && (true == TQDebug.TQLogger.isLoggable(Level.SEVERE)))
                                                {
                                                    TQDebug.TQLogger.severe(stErrorMessage);
                                                }

                                                // Only the fixed prefix goes through RES.s. The root
                                                // tag is appended as received.
                                                fp_stErrorString.append(RES.s("Unexpected Document root tag from TQServer - ") + stRoot);

                                                return nReturnValue;
                                            }
                                        }
                                        else
                                        {
                                            // An error when handling the Http/XML response
                                            nReturnValue = -4;
                                            String stErrorMessage = "Null document returned";

                                            if ((true == TQDebug.bLogging) && (true == TQDebug.TQLogger.isLoggable(Level.SEVERE)))
                                            {
                                                TQDebug.TQLogger.severe(stErrorMessage);
                                            }

                                            fp_stErrorString.append(RES.s(stErrorMessage));

                                            return nReturnValue;
                                        }
                                    }
                                    else
                                    {
                                        // A response message other than OK is not retried. It
                                        // returns -1 or -2 at once, and the finally block then
                                        // logs the user off.
                                        if ((true == TQDebug.bLogging) && (true == TQDebug.TQLogger.isLoggable(Level.SEVERE)))
                                        {
                                            TQDebug.TQLogger.severe("KeepAlive(): RECEIVE NOT OK - " + m_HttpForm.getExceptionMessage());
                                        }

                                        // 4002: the form failed to receive
                                        if (4002 == m_HttpForm.getExceptionCode())
                                        {
                                            // -1 marks exception code 4002 from the form. Every
                                            // other code maps to -2.
                                            nReturnValue = -1;
                                        }
                                        else
                                        {
                                            nReturnValue = -2;
                                        }

                                        fp_stErrorString.append(m_HttpForm.getExceptionMessage());

                                        return nReturnValue;
                                    }
                                }
                                else
                                {
                                    // With >=, the attempt that reaches the limit gives up without
                                    // reconnecting. For example, with a limit of 3, failures on
                                    // attempts 1 and 2 reconnect and retry, and a failure on
                                    // attempt 3 aborts. With a limit of 1 or less, no reconnect is
                                    // ever tried.
                                    if (nAttemptTX >= sm_TQProperties.getInt("MaxTransactionAttempts"))
                                    {
                                        //we've had our go - give up.
                                        if ((true == TQDebug.bLogging) && (true == TQDebug.TQLogger.isLoggable(Level.SEVERE)))
                                        {
                                            // This is logged before the buffer is cleared, because
                                            // at this point it still holds the detail of the
                                            // receive failure.
                                            TQDebug.TQLogger.severe("TQServer not responding: attempt " + nAttemptTX + " to receive failed. Aborting this transaction - " + fp_stErrorString);
                                        }
                                        // The detailed failure text is replaced by the generic
                                        // message for the caller.
                                        fp_stErrorString.setLength(0);
                                        fp_stErrorString.append(RES.s("TQServer is not responding"));
                                        return nReturnValue;
                                    }

                                    if ((true == TQDebug.bLogging) && (true == TQDebug.TQLogger.isLoggable(Level.SEVERE)))
                                    {
                                        TQDebug.TQLogger.severe("Attempt " + nAttemptTX + " to receive failed - " + fp_stErrorString);
                                        TQDebug.TQLogger.severe("Re-attempting to connect to TQServer");
                                    }


                                    // Recovery runs in a fixed order: reconnect, log on again with
                                    // the saved credentials, then re-request the product if one
                                    // was held. A retry happens only if every step succeeds.
                                    if (true == reConnect(getHost(),getPort(), fp_stErrorString))
                                    {
                                        if (0 == AttemptLogon(stMyLoginID,stMyEncryptedUserName,stMyEncryptedUserPassword,fp_stErrorString))
                                        {
                                            // With no product allocated, a successful logon is
                                            // enough to restore the session.
                                            if (PRODUCT_USAGE_MODE_NONE == nMyProductUsageMode)
                                            {
                                                // no product was allocated. Go back and try again.
                                                continue keep_alive_loop;
                                            }
                                            else
                                            {
                                                //we had a product allocated - find out if we can still get one
                                                int nRet = RequestUseOfProduct(stMyShortProductName,stMyShortCourseName,fp_stErrorString);
                                                // Demo use counts as restored only if it was held
                                                // before and is granted again. For example, mode 2
                                                // with nRet 1 retries. Mode 0 with nRet 1 is a
                                                // downgrade from Full and is not accepted.
                                                if ((nRet > 0) && (nMyProductUsageMode > 0))
                                                {
                                                    //managed to restore Demo allocation
                                                    // Just go back and try again
                                                    if (true == TQDebug.bLogging && true ==  TQDebug.TQLogger.isLoggable(Level.FINEST))
                                                    {
                                                        TQDebug.TQLogger.finest("Managed to restore client to DEMO mode usage of " +  stMyShortProductName + "/" + stMyShortCourseName);
                                                    }
                                                    // The retry goes back through the loop, so
                                                    // nAttemptTX rises and the attempt limit still
                                                    // applies.
                                                    continue keep_alive_loop;
                                                }
                                                else
                                                {
                                                    // Full use counts as restored only when it was held
                                                    // before and is granted again.
                                                    if ((0 == nRet) && (PRODUCT_USAGE_MODE_FULL == nMyProductUsageMode))
                                                    {
                                                        //managed to restore Full allocation
                                                        // Just go back and try again
                                                        if (true == TQDebug.bLogging && true ==  TQDebug.TQLogger.isLoggable(Level.FINEST))
                                                        {
                                                            TQDebug.TQLogger.finest("Managed to restore client to FULL mode usage of " +  stMyShortProductName + "/" + stMyShortCourseName);
                                                        }
                                                        continue keep_alive_loop;
                                                    }
                                                    else
                                                    {
                                                        if (true == TQDebug.bLogging && true ==  TQDebug.TQLogger.isLoggable(Level.SEVERE))
                                                        {
                                                            // This falls through to the give-up code below, so
                                                            // the call returns -3 and the user is logged off.
                                                            TQDebug.TQLogger.severe("Could NOT restore client to original usage mode of " +  stMyShortProductName + "/" + stMyShortCourseName + "(" + ((PRODUCT_USAGE_MODE_FULL == nMyProductUsageMode)?"FULL":"DEMO") + ")");
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        else
                                        {
                                            if ((true == TQDebug.bLogging) && (true == TQDebug.TQLogger.isLoggable(Level.SEVERE)))
                                            {
                                                TQDebug.TQLogger.severe("TQServer not responding: Re-Logon attempt failed - " + fp_stErrorString);
                                            }
                                        }
                                        // This is reached when the re-logon failed or the original
                                        // usage mode could not be restored. nReturnValue is still
                                        // -3.
                                        fp_stErrorString.setLength(0);
                                        fp_stErrorString.append(RES.s("TQServer is not responding"));
                                        return nReturnValue;
                                    }

                                    // This is reached only when reConnect() returned false.
                                    if ((true == TQDebug.bLogging) && (true == TQDebug.TQLogger.isLoggable(Level.SEVERE)))
                                    {
                                        TQDebug.TQLogger.severe("TQServer not responding: Re-connection attempt failed - " + fp_stErrorString);
                                    }

                                    fp_stErrorString.setLength(0);
                                    fp_stErrorString.append(RES.s("TQServer is not responding"));
                                    return nReturnValue;
                                }
                            }
                            else
                            {
                                //Failed to send
                                if (nAttemptTX >= sm_TQProperties.getInt("MaxTransactionAttempts"))
                                {
                                    //we've had our go - give up.
                                    if ((true == TQDebug.bLogging) && (true == TQDebug.TQLogger.isLoggable(Level.SEVERE)))
                                    {
                                        TQDebug.TQLogger.severe("TQServer not responding: attempt " + nAttemptTX + " to send failed. Aborting this transaction - " + fp_stErrorString);
                                    }
                                    fp_stErrorString.setLength(0);
                                    fp_stErrorString.append(RES.s("TQServer is not responding"));
                                    return nReturnValue;
                                }
                                if ((true == TQDebug.bLogging) && (true == TQDebug.TQLogger.isLoggable(Level.SEVERE)))
                                {
                                    TQDebug.TQLogger.severe("Attempt " + nAttemptTX + " to send failed - " + fp_stErrorString);
                                    TQDebug.TQLogger.severe("Re-attempting to connect to TQServer");
                                }

                                // A failed send uses the same recovery as a failed receive, with
                                // the same attempt limit and the same rules for restoring the
                                // usage mode.
                                if (true == reConnect(getHost(),getPort(), fp_stErrorString))
                                {
                                    if (0 == AttemptLogon(stMyLoginID,stMyEncryptedUserName,stMyEncryptedUserPassword,fp_stErrorString))
                                    {
                                        if (PRODUCT_USAGE_MODE_NONE == nMyProductUsageMode)
                                        {
                                            // no product was allocated. Go back and try again.
                                            continue keep_alive_loop;
                                        }
                                        else
                                        {
                                            //we had a product allocated - find out if we can still get one
                                            int nRet = RequestUseOfProduct(stMyShortProductName,stMyShortCourseName,fp_stErrorString);
                                            if ((nRet > 0) && (nMyProductUsageMode > 0))
                                            {
                                                //managed to restore Demo allocation
                                                // Just go back and try again
                                                if (true == TQDebug.bLogging && true ==  TQDebug.TQLogger.isLoggable(Level.FINEST))
                                                {
                                                    TQDebug.TQLogger.finest("Managed to restore client to DEMO mode usage of " +  stMyShortProductName + "/" + stMyShortCourseName);
                                                }
                                                continue keep_alive_loop;
                                            }
                                            else
                                            {
                                                if ((0 == nRet) && (PRODUCT_USAGE_MODE_FULL == nMyProductUsageMode))
                                                {
                                                    //managed to restore Full allocation
                                                    // Just go back and try again
                                                    if (true == TQDebug.bLogging && true ==  TQDebug.TQLogger.isLoggable(Level.FINEST))
                                                    {
                                                        TQDebug.TQLogger.finest("Managed to restore client to FULL mode usage of " +  stMyShortProductName + "/" + stMyShortCourseName);
                                                    }
                                                    continue keep_alive_loop;
                                                }
                                                else
                                                {
                                                    if (true == TQDebug.bLogging && true ==  TQDebug.TQLogger.isLoggable(Level.SEVERE))
                                                    {
                                                        TQDebug.TQLogger.severe("Could NOT restore client to original usage mode of " +  stMyShortProductName + "/" + stMyShortCourseName + "(" + ((PRODUCT_USAGE_MODE_FULL == nMyProductUsageMode)?"FULL":"DEMO") + ")");
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    else
                                    {
                                        if ((true == TQDebug.bLogging) && (true == TQDebug.TQLogger.isLoggable(Level.SEVERE)))
                                        {
                                            TQDebug.TQLogger.severe("TQServer not responding: Re-Logon attempt failed - " + fp_stErrorString);
                                        }
                                    }
                                    fp_stErrorString.setLength(0);
                                    fp_stErrorString.append(RES.s("TQServer is not responding"));
                                    return nReturnValue;
                                }

                                if ((true == TQDebug.bLogging) && (true == TQDebug.TQLogger.isLoggable(Level.SEVERE)))
                                {
                                    TQDebug.TQLogger.severe("TQServer not responding: Re-connection attempt failed - " + fp_stErrorString);
                                }

                                fp_stErrorString.setLength(0);
                                fp_stErrorString.append(RES.s("TQServer is not responding"));
                                return nReturnValue;
                            }
                        } //while (true)
                        }
                        else
                        {
                            // no login ID
                            String stErrorMessage = "User not logged in";

                            // This path leaves nReturnValue at -3, so the finally block calls
                            // Logoff() even though no user is logged in.
                            if ((true == TQDebug.bLogging) && (true == TQDebug.TQLogger.isLoggable(Level.SEVERE)))
                            {
                                TQDebug.TQLogger.severe(stErrorMessage);
                            }

                            fp_stErrorString.append(RES.s(stErrorMessage));
                        }
                    }
                    else
                    {
                        // Not possible to make a connection to the TQServer
                        String stErrorMessage = "TQServer not Located";

                        if ((true == TQDebug.bLogging) && (true == TQDebug.TQLogger.isLoggable(Level.SEVERE)))
                        {
                            TQDebug.TQLogger.severe(stErrorMessage);
                        }

                        fp_stErrorString.append(RES.s(stErrorMessage));
                    }
                }
                else
                {
                    // The Object has not yet been initialised
                    String stErrorMessage = "TQServerConnection not initialised";

                    if ((true == TQDebug.bLogging) && (true == TQDebug.TQLogger.isLoggable(Level.SEVERE)))
                    {
                        TQDebug.TQLogger.severe(stErrorMessage);
                    }

                    fp_stErrorString.append(RES.s(stErrorMessage));
                }
            }
        catch (Exception e)
        {
            // An unexpected Exception occured when handling the response from TQServer
            nReturnValue = -4;

            // The exception message is appended after the localised prefix, and may be null.
            String stErrorMessage = "General Exception. Cannot process TQServer response - ";

            if ((true == TQDebug.bLogging) && (true == TQDebug.TQLogger.isLoggable(Level.SEVERE)))
            {
                TQDebug.TQLogger.severe(stErrorMessage + e.getMessage());
                TQDebug.printStackTrace(e);
            }

            fp_stErrorString.append(RES.s(stErrorMessage) + e.getMessage());
        }
        catch (OutOfMemoryError e)
        {
            // An unexpected Exception occured when handling the response from TQServer
            nReturnValue = -4;

            // OutOfMemoryError is caught before VirtualMachineError, and that before Error,
            // because Java rejects a catch clause that an earlier, wider one already covers.
            String stErrorMessage = "Out of memory. Cannot process TQServer response - ";

            if ((true == TQDebug.bLogging) && (true == TQDebug.TQLogger.isLoggable(Level.SEVERE)))
            {
                TQDebug.TQLogger.severe(stErrorMessage + e.getMessage());
                TQDebug.printStackTrace(e);
            }
            fp_stErrorString.append(RES.s(stErrorMessage) + e.getMessage());
        }
        catch (VirtualMachineError e)
        {
            // An unexpected Exception occured when handling the response from TQServer
            nReturnValue = -4;

            String stErrorMessage = "Java Virtual Machine Error. Cannot process TQServer Response - ";

            if ((true == TQDebug.bLogging) && (true == TQDebug.TQLogger.isLoggable(Level.SEVERE)))
            {
                TQDebug.TQLogger.severe(stErrorMessage + e.getMessage());
                TQDebug.printStackTrace(e);
            }
            fp_stErrorString.append(RES.s(stErrorMessage) + e.getMessage());
        }
        catch (Error e)
        {
            // An unexpected Exception occured when handling the response from TQServer
            nReturnValue = -4;

            String stErrorMessage = "Java Virtual Machine General Error. Cannot process TQServer Response - ";

            if ((true == TQDebug.bLogging) && (true == TQDebug.TQLogger.isLoggable(Level.SEVERE)))
            {
                TQDebug.TQLogger.severe(stErrorMessage + e.getMessage());
                TQDebug.printStackTrace(e);
            }
            fp_stErrorString.append(RES.s(stErrorMessage) + e.getMessage());
        }
        finally
        {
            // This also runs for the returns inside the loop. Only 0 (ready) and 1 (busy) keep the
            // session. Every negative code, including the default -3, logs the user off.
            if (nReturnValue < 0)
            {
                // On any failure, log the user off
                if ((true == TQDebug.bLogging) && (true == TQDebug.TQLogger.isLoggable(Level.SEVERE)))
                {
                    TQDebug.TQLogger.severe("User has become a zombie");
                }
                Logoff();
            }
        }

        // This is reached only after a catch block or one of the not-initialised, no-form or
        // no-login paths. Every outcome of the loop returns directly.
        return nReturnValue;
    }


	/*
	 * Sends a system refresh request to the TQServer. When a send or receive fails,
	 * the connection is re-established, the user is logged on again and the previous
	 * product usage mode is restored before the request is retried.
	 */
	public synchronized int SystemRefresh (StringBuffer	fp_stErrorString)
	{
		// Starts at -3, the "TQServer is not responding" result. Every give-up path, and the
		// not-initialised and not-located branches, return it unchanged. The other results are: 0
		// for success, -5 when the server refuses, -4 for a bad or missing document or a thrown
		// exception, -1 for form exception code 4002, and -2 for any other non-OK reply.
		int	nRetCode = -3;
		try
		{
			String	stMyLoginID;
			int	nAttemptTX;
			int	nRet;
			String	stMyEncryptedUserName;
			String	stMyEncryptedUserPassword;
			String	stMyShortProductName;
			String	stMyShortCourseName;
			int	nMyProductUsageMode;
			// Cleared once on entry. Failed attempts and the logon and product calls append to it,
			// so it can carry text from several steps until an exit replaces or extends it.
			fp_stErrorString.setLength (0);
			if (true == m_bIsInitialised)
			{
				if (null != m_HttpForm)
				{
					// State is read once before the loop. Every retry then restores the login and
					// product use that held when the call began, whatever the reconnect and logon
					// calls leave in the fields.
					stMyLoginID = this.m_stLoginID;
					stMyEncryptedUserName = this.m_stEncryptedUserName;
					stMyEncryptedUserPassword = this.m_stEncryptedUserPassword;
					stMyShortProductName = this.m_stShortProductName;
					stMyShortCourseName = this.m_stShortCourseName;
					nMyProductUsageMode = this.m_nProductUsageMode;
					nAttemptTX = 0;
					while (true)
					{
						nAttemptTX += 1;
						// Each attempt starts from an empty form, so nothing from an earlier
						// attempt goes out with this request.
						m_HttpForm.clearForm ();
						m_HttpForm.setPath ("/class-bin/tq.TQServer.Extensions.SystemRefresh");
						if (true == m_HttpForm.send (fp_stErrorString))
						{
							if (true == m_HttpForm.receive (fp_stErrorString))
							{
								// A reply that arrives but is not OK is not retried; it returns -1
								// or -2 at once.
								if (m_HttpForm.getResponseMessage().equalsIgnoreCase ("OK"))
								{
									if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable (Level.FINE)))
									{
										TQDebug.TQLogger.fine ("SystemRefresh(): RECEIVE OK ");
									}
									Document	doc = (Document) m_HttpForm.getContent (fp_stErrorString);
									String	stRoot;
									String	stErrorMessage;
									if (null != doc)
									{
										stRoot = doc.getDocumentElement ().getTagName ();
										stErrorMessage = "";
										// Root tags are compared case-insensitively. Any other tag
										// gives -4, with the tag appended after the RES.s text.
										if (stRoot.equalsIgnoreCase ("SystemRefreshSucceeded"))
										{
											nRetCode = 0;
											if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable (Level.SEVERE)))
											{
												TQDebug.TQLogger.severe ("System Refresh Succeeded");
											}
											return nRetCode;
										}
										else if (stRoot.equalsIgnoreCase ("SystemRefreshFailed"))
										{
											stErrorMessage = "System Refresh Failed";
											nRetCode = -5;
											if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable (Level.SEVERE)))
											{
												TQDebug.TQLogger.severe (stErrorMessage);
											}
											fp_stErrorString.append (RES.s (stErrorMessage));
											return nRetCode;
										}
										else
										{
											stErrorMessage = "Unexpected Document root tag from TQServer - ";
											nRetCode = -4;
											if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable (Level.SEVERE)))
											{
												TQDebug.TQLogger.severe (stErrorMessage + stRoot);
											}
											fp_stErrorString.append (RES.s (stErrorMessage) + stRoot);
											return nRetCode;
										}
									}
									else
									{
										nRetCode = -4;
										stErrorMessage = "Null document returned";
										if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable (Level.SEVERE)))
										{
											TQDebug.TQLogger.severe (stErrorMessage);
										}
										fp_stErrorString.append (RES.s (stErrorMessage));
										return nRetCode;
									}
								}
								else
								{
									if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable (Level.SEVERE)))
									{
										TQDebug.TQLogger.severe ("SystemRefresh(): RECEIVE NOT OK - " + m_HttpForm.getExceptionMessage ());
									}
									if (4002 == m_HttpForm.getExceptionCode ())
									{
										nRetCode = -1;
									}
									else
									{
										nRetCode = -2;
									}
									fp_stErrorString.append (m_HttpForm.getExceptionMessage ());
									return nRetCode;
								}
							}
							else
							{
								// Only a failed send or receive is retried. With
								// MaxTransactionAttempts of 3, attempts 1 and 2 reconnect and
								// retry, and a third failure returns -3.
								if (nAttemptTX >= sm_TQProperties.getInt ("MaxTransactionAttempts"))
								{
									if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable (Level.SEVERE)))
									{
										TQDebug.TQLogger.severe ("TQServer not responding: attempt " + nAttemptTX + " to receive failed - " + fp_stErrorString);
									}
									// The detailed failure text has already been logged; the
									// caller only gets the generic message.
									fp_stErrorString.setLength (0);
									fp_stErrorString.append (RES.s ("TQServer is not responding"));
									return nRetCode;
								}
								else
								{
									if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable (Level.SEVERE)))
									{
										TQDebug.TQLogger.severe ("Attempt " + nAttemptTX + " to receive failed - " + fp_stErrorString);
										TQDebug.TQLogger.severe ("Re-attempting to connect to TQServer");
									}
									if (true != this.reConnect (this.getHost(), this.getPort(), fp_stErrorString))
									{
										if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable (Level.SEVERE)))
										{
											TQDebug.TQLogger.severe ("TQServer not responding: Re-connection attempt failed - " + fp_stErrorString);
										}
										fp_stErrorString.setLength (0);
										fp_stErrorString.append (RES.s ("TQServer is not responding"));
										return nRetCode;
									}
									else
									{
										// Without a login ID there is nothing to restore, so the
										// call gives up with -3 even though reconnection
										// succeeded.
										if (null != stMyLoginID)
										{
											if (this.AttemptLogon (stMyLoginID, stMyEncryptedUserName, stMyEncryptedUserPassword, fp_stErrorString) == 0)
											{
												// -1 marks that no product was in use, so the retry
												// goes ahead straight after logon.
												if (PRODUCT_USAGE_MODE_NONE == nMyProductUsageMode)
												{
													continue;
												}
												nRet = this.RequestUseOfProduct (stMyShortProductName, stMyShortCourseName, fp_stErrorString);
												// A restore counts only when the result matches the
												// saved mode: a positive result for DEMO (mode above
												// 0), or 0 for FULL (mode 0). Any mismatch falls
												// through to the -3 exit.
												if ((nRet > 0) && (nMyProductUsageMode > 0))
												{
													if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable (Level.FINEST)))
													{
														TQDebug.TQLogger.finest ("Managed to restore client to DEMO mode usage of " + stMyShortProductName + "/" + stMyShortCourseName);
													}
													continue;
												}
												else
												{
													if ((nRet == 0) && (nMyProductUsageMode == PRODUCT_USAGE_MODE_FULL))
													{
														if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable (Level.FINEST)))
														{
															TQDebug.TQLogger.finest ("Managed to restore client to FULL mode usage of " + stMyShortProductName + "/" + stMyShortCourseName);
														}
														continue;
													}
													else
													{
														if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable (Level.SEVERE)))
														{
															TQDebug.TQLogger.severe ("Could NOT restore client to original usage mode of " + stMyShortProductName + "/" + stMyShortCourseName + "(" + (nMyProductUsageMode == PRODUCT_USAGE_MODE_FULL ? "FULL" : "DEMO" ) + ")");
														}
													}
												}
											}
											else
											{
												if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable (Level.SEVERE)))
												{
													TQDebug.TQLogger.severe ("TQServer not responding: Re-Logon attempt failed - " + fp_stErrorString);
												}
											}
											fp_stErrorString.setLength (0);
											fp_stErrorString.append (RES.s ("TQServer is not responding"));
											return nRetCode;
										}
									}
								}
							}
						}
						else
						{
							// Same rule as a failed receive: reconnect, log on again and restore
							// product use until MaxTransactionAttempts is reached.
							if (nAttemptTX >= sm_TQProperties.getInt ("MaxTransactionAttempts"))
							{
								if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable (Level.SEVERE)))
								{
									TQDebug.TQLogger.severe ("TQServer not responding: attempt " + nAttemptTX + " to send failed - " + fp_stErrorString);
								}
								fp_stErrorString.setLength (0);
								fp_stErrorString.append (RES.s ("TQServer is not responding"));
								return nRetCode;
							}
							else
							{
								if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable (Level.SEVERE)))
								{
									TQDebug.TQLogger.severe ("Attempt " + nAttemptTX + " to send failed - " + fp_stErrorString);
									TQDebug.TQLogger.severe ("Re-attempting to connect to TQServer");
								}
								if (true != this.reConnect (this.getHost(), this.getPort(), fp_stErrorString))
								{
									if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable (Level.SEVERE)))
									{
										TQDebug.TQLogger.severe ("TQServer not responding: Re-connection attempt failed - " + fp_stErrorString);
									}
									fp_stErrorString.setLength (0);
									fp_stErrorString.append (RES.s ("TQServer is not responding"));
									return nRetCode;
								}
								else
								{
									if (null != stMyLoginID)
									{
										if (this.AttemptLogon (stMyLoginID, stMyEncryptedUserName, stMyEncryptedUserPassword, fp_stErrorString) == 0)
										{
											if (PRODUCT_USAGE_MODE_NONE == nMyProductUsageMode)
											{
												continue;
											}
											nRet = this.RequestUseOfProduct (stMyShortProductName, stMyShortCourseName, fp_stErrorString);
											if ((nRet > 0) && (nMyProductUsageMode > 0))
											{
												if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable (Level.FINEST)))
												{
													TQDebug.TQLogger.finest ("Managed to restore client to DEMO mode usage of " + stMyShortProductName + "/" + stMyShortCourseName);
												}
												continue;
											}
											else
											{
												if ((nRet == 0) && (nMyProductUsageMode == PRODUCT_USAGE_MODE_FULL))
												{
													if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable (Level.FINEST)))
													{
														TQDebug.TQLogger.finest ("Managed to restore client to FULL mode usage of " + stMyShortProductName + "/" + stMyShortCourseName);
													}
													continue;
												}
												else
												{
													if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable (Level.SEVERE)))
													{
														TQDebug.TQLogger.severe ("Could NOT restore client to original usage mode of " + stMyShortProductName + "/" + stMyShortCourseName + "(" + (nMyProductUsageMode == PRODUCT_USAGE_MODE_FULL ? "FULL" : "DEMO" ) + ")");
													}
												}
											}
										}
										else
										{
											if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable (Level.SEVERE)))
											{
												TQDebug.TQLogger.severe ("TQServer not responding: Re-Logon attempt failed - " + fp_stErrorString);
											}
										}
										fp_stErrorString.setLength (0);
										fp_stErrorString.append (RES.s ("TQServer is not responding"));
										return nRetCode;
									}
								}
							}
						}
					}
				}
				else
				{
					String	stErrorMessage = "TQServer not Located";
					if ( (true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable (Level.SEVERE)) )
					{
						TQDebug.TQLogger.severe (stErrorMessage);
					}
					fp_stErrorString.append (RES.s (stErrorMessage));
				}
			}
			else
			{
				String	stErrorMessage = "TQServerConnection not initialised";
				if ( (true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable (Level.SEVERE)) )
				{
					TQDebug.TQLogger.severe (stErrorMessage);
				}
				fp_stErrorString.append (RES.s (stErrorMessage));
			}
		}
		catch (Exception e)
		{
			nRetCode = -4;
			String	stErrorMessage = "General Exception. Cannot process TQServer response - ";
			if ( (true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable (Level.SEVERE)) )
			{
				TQDebug.TQLogger.severe (stErrorMessage + e.getMessage ());
				TQDebug.printStackTrace (e);
			}
			fp_stErrorString.append (RES.s (stErrorMessage) + e.getMessage ());
			return nRetCode;
		}
		catch (OutOfMemoryError e)
		{
			// This handler and the VirtualMachineError one must precede the Error handler.
			// OutOfMemoryError extends VirtualMachineError, which extends Error, and Java rejects
			// a catch already covered by an earlier one.
			nRetCode = -4;
			String stErrorMessage = "Out of memory. Cannot process TQServer response - ";
			if ( (true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable (Level.SEVERE)) )
			{
				TQDebug.TQLogger.severe (stErrorMessage + e.getMessage ());
				TQDebug.printStackTrace (e);
			}
			fp_stErrorString.append (RES.s (stErrorMessage) + e.getMessage ());
			return nRetCode;
		}
		catch (VirtualMachineError e)
		{
			nRetCode = -4;
			String stErrorMessage = "Java Virtual Machine Error. Cannot process TQServer Response - ";
			if ( (true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable (Level.SEVERE)) )
			{
				TQDebug.TQLogger.severe (stErrorMessage + e.getMessage ());
				TQDebug.printStackTrace (e);
			}
			fp_stErrorString.append (RES.s (stErrorMessage) + e.getMessage ());
			return nRetCode;
		}
		catch (Error e)
		{
			nRetCode = -4;
			String stErrorMessage = "Java Virtual Machine General Error. Cannot process TQServer Response - ";
			if ( (true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable (Level.SEVERE)) )
			{
				TQDebug.TQLogger.severe (stErrorMessage + e.getMessage ());
				TQDebug.printStackTrace (e);
			}
			fp_stErrorString.append (RES.s (stErrorMessage) + e.getMessage ());
			return nRetCode;
		}
		finally
		{
			// Every negative result logs the user off, including the -3 from the not-initialised
			// and not-located branches. This block also runs after the returns in the catch
			// blocks, which set nRetCode first, so the check sees their code.
			if ( nRetCode < 0)
			{
				// Any failure logs the user off
				if ( (true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable (Level.SEVERE)) )
				{
					TQDebug.TQLogger.severe ("User has become a zombie");
				}
				this.Logoff ();
			}				
		}
		// Reached only from the not-initialised and not-located branches, since the loop exits
		// only by return; the result there is -3.
		return nRetCode;
	}


    // METHODS

    // Rebuild Product Content on the TQServer and collect the returned course labels
	public synchronized int RebuildProductContent(StringBuffer fp_stErrorString,ArrayList fp_ReturnedData)
    {
	// RebuildProductContent is synchronized because retries reconnect and log on again through the
	// shared form and login fields. Interleaved calls would otherwise mix requests on one
	// connection.
	String stMyLoginID;
	String stMyEncryptedUserName;
	String stMyEncryptedUserPassword;
	int nAttemptTX;
	// Starts at -3 so that every transport failure, exhausted retry and not-logged-in path returns
	// -3 without setting it. Codes: 0 success, -1 non-OK response with exception code 4002, -2
	// other non-OK response, -3 not attempted or server not responding, -4 bad or missing document
	// or a caught throwable, -5 server reported RebuildFailed.
	int nRetCode = -3;

	try
	{
	    // Clear Out the Error String
	    fp_stErrorString.setLength(0);
	
	    // Initialised ?
	    if ( true == this.m_bIsInitialised)
	    {
                // TQ Server Available ?
                if (null != this.m_HttpForm)
                {
		    // Check Login
		    if (null != m_stLoginID)
		    {
			// Cache Login ID and Credentials 
			stMyLoginID = m_stLoginID;
			// The credentials are copied before the loop so that each re-logon replays the values
			// held when this call began.
			stMyEncryptedUserName = m_stEncryptedUserName;
			stMyEncryptedUserPassword = m_stEncryptedUserPassword;

			// Attempt to Transact, Reconnect and Relogon if necessary
			nAttemptTX = 0;
			// Each failed send or receive counts one attempt, then reconnects and logs on again
			// before resending. The loop ends only by return. With MaxTransactionAttempts at 1,
			// the first failure returns. A failed reconnect or re-logon returns at once, whatever
			// the count.
			do
			{
			    // Count Transaction Attempt
			    nAttemptTX++;
			    
                            // Set Defaults
                            this.m_HttpForm.clearForm();
                            // The form is cleared and the path set again on every attempt, so a
                            // retry after reconnecting does not carry state from the failed
                            // request.
                            this.m_HttpForm.setPath("/class-bin/tq.TQServer.Extensions.RebuildProductContent");
                            
                            // Send Rebuild Request
                            if (true == this.m_HttpForm.send(fp_stErrorString))
                            {
                                // Receive Rebuild Response
                                if (true == this.m_HttpForm.receive(fp_stErrorString))
                                {
                                    // Response Type OK ?
                                    if (true == this.m_HttpForm.getResponseMessage().equalsIgnoreCase("OK"))
                                    {
                                        // bLogging is checked before isLoggable, so no message
                                        // string is built when logging is off.
                                        if (true == TQDebug.bLogging)
                                        {
                                            if (true == TQDebug.TQLogger.isLoggable(Level.FINE))
                                            {
						TQDebug.TQLogger.fine("RebuildProductContent(): RECEIVE OK ");
                                            }
                                        }	
    
                                        // Get Content from TQServer
                                        Object obj = this.m_HttpForm.getContent(fp_stErrorString);
                                        // A null content object comes back as -4, with no retry.
                                        if (null != obj)
                                        {
                                            // Rebuild Successful ?
                                            Document doc = (Document)obj;
                                            // The cast assumes getContent returns a DOM Document.
                                            // Any other type is caught by the Exception handler
                                            // and reported as -4.
                                            String stRoot = doc.getDocumentElement().getTagName();
                                            // Root tags are compared case-insensitively. Anything
                                            // other than RebuildSuccessful or RebuildFailed is
                                            // reported as -4.
                                            if (true == stRoot.equalsIgnoreCase("RebuildSuccessful"))
                                            {
                                                NodeList nl;
                                                NodeList children;
                                                Text c;
                                                 
						String stCourseLabel;
				
						nl = doc.getElementsByTagName("course");
						// Walks the course elements from last to first, so the labels are appended
						// to fp_ReturnedData in reverse document order. The list is not cleared
						// first, so labels add to whatever the caller passed in.
						for (int ii =(nl.getLength()-1); ii >= 0; ii--)
						{ 
						    // Get Child Node Data (The Course Label)
						    children = nl.item(ii).getChildNodes();
				
						    // A course with no CDATA child still contributes an empty label, so
						    // the list always gets one entry per course element. Only the first
						    // CDATA child is used.
						    stCourseLabel = "";
						    for (int j=0; j < children.getLength(); j++) 
						    {
							if (children.item(j).getNodeType() == Node.CDATA_SECTION_NODE) 
							{
							    c = (Text)children.item(j);
							    stCourseLabel = StringConverter.asciiToUnicode(c.getData());
							    break;
							}
						    }
						    
						    fp_ReturnedData.add(stCourseLabel);
						}
                                                
                                                // Success
                                                if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable(Level.SEVERE)))
                                                {
                                                    // Logged at SEVERE, so a success is recorded at the
                                                    // same level as the failures.
                                                    TQDebug.TQLogger.severe("Rebuild Succeeded");
                                                }
                                                
                                                // RETURN Rebuild Succeeded
                                                nRetCode = 0;
						return nRetCode;
					    }
                                            // Reached only when the root is not RebuildSuccessful,
                                            // because that branch returns.
                                            if (true == stRoot.equalsIgnoreCase("RebuildFailed"))
                                            {
                                                // Prepare Error String;
                                                String stErrorMessage = "Rebuild Failed - ";
                                                NodeList nl = doc.getElementsByTagName("msg");
                                                // Only the first msg element's first CDATA child
                                                // forms the failure text.
                                                NodeList n = nl.item(0).getChildNodes();
                                               String stText = "";
                                                Text c;
                                                for (int j = 0; j < n.getLength(); j++) 
                                                {
                                                    if (n.item(j).getNodeType() == Node.CDATA_SECTION_NODE) 
                                                    {
                                                        c = (Text)n.item(j);
                                                        stText = StringConverter.asciiToUnicode(c.getData());
                                                        break;
                                                    }
                                                }
                                                // Only the fixed prefix goes through RES.s. The
                                                // server's message text is appended as received,
                                                // after asciiToUnicode.
                                                fp_stErrorString.append(RES.s(stErrorMessage)+stText);
                                                
                                                // Log Error
                                                nRetCode = -5;
                                                if (true == TQDebug.bLogging)
                                                {
                                                    if (true == TQDebug.TQLogger.isLoggable(Level.SEVERE))
                                                    {
                                                        TQDebug.TQLogger.severe(stErrorMessage+stText);
                                                    }
                                                }

                                                // RETURN Rebuild Failed
                                                return nRetCode;
                                            }
                                            else
                                            {
                                                // Prepare Error String
                                                String stErrorMessage = "Unexpected Document root tag from TQServer - ";
                                                
                                                // Log Error
                                                nRetCode = -4;
                                                if (true == TQDebug.bLogging)
                                                {
                                                    if (true == TQDebug.TQLogger.isLoggable(Level.SEVERE))
                                                    {
                                                        TQDebug.TQLogger.severe(stErrorMessage+stRoot);
                                                    }
                                                }

                                                // RETURN Rebuild Failed
                                                fp_stErrorString.append(RES.s(stErrorMessage)+stRoot);	
                                                return nRetCode;
                                            }
                                        }
                                        else
                                        {
                                            // Prepare Error String
                                            String stErrorMessage = "Null document returned";
                                            
                                            // Log Error
                                            nRetCode = -4;
                                            if (true == TQDebug.bLogging)
                                            {
                                                if (true == TQDebug.TQLogger.isLoggable(Level.SEVERE))
                                                {
                                                    TQDebug.TQLogger.severe(stErrorMessage);
                                                }
                                            }

                                            // RETURN Rebuild Failed
                                            fp_stErrorString.append(RES.s(stErrorMessage));	
                                            return nRetCode;
                                        }
                                    }
                                    else
                                    {
                                        // Log Error
                                        if (true == TQDebug.bLogging)
                                        {
                                            if (true == TQDebug.TQLogger.isLoggable(Level.SEVERE))
                                            {
                                                TQDebug.TQLogger.severe("RebuildProductContent(): RECEIVE NOT OK - "+this.m_HttpForm.getExceptionMessage());
                                            }
                                        }
                                        
                                        // Check the HTTP Exception Code
                                        if (4002 == this.m_HttpForm.getExceptionCode())
                                        {
                                            // A non-OK response is returned without retrying,
                                            // unlike a failed send or receive.
                                            nRetCode = -1;
                                        }
                                        else
                                        {
                                            nRetCode = -2;
                                        }
                                        
                                        // RETURN Response NOT OK
                                        fp_stErrorString.append(this.m_HttpForm.getExceptionMessage());	
                                        return nRetCode;
                                    }
                                }
                                else
                                {
                                    // We have failed to receive a response from the TQServer
				    
				    // Maximum Re-connection attempts exceeded?
				    if (nAttemptTX >= sm_TQProperties.getInt("MaxTransactionAttempts"))
				    {
					// TQServer Not Responding
					if (true == TQDebug.bLogging)
					{
					    if (true == TQDebug.TQLogger.isLoggable(Level.SEVERE))
					    {
						TQDebug.TQLogger.severe("TQServer not responding: "+
									"attempt "+nAttemptTX+" to receive failed - "+
									fp_stErrorString);
					    }
					}

					// RETURN Rebuild Failed
					fp_stErrorString.setLength(0);
					fp_stErrorString.append(RES.s("TQServer is not responding"));
					return nRetCode;										    
				    }
				    
				    // Log Error
				    if (true == TQDebug.bLogging)
				    {
					if (true == TQDebug.TQLogger.isLoggable(Level.SEVERE))
					{
					    TQDebug.TQLogger.severe("Attempt "+nAttemptTX+" to receive failed - "+fp_stErrorString);
					    TQDebug.TQLogger.severe("Re-attempting to connect to TQServer");
					}
				    }
				    
				    // Re-connect to TQServer;
				    if (true == this.reConnect(this.getHost(), this.getPort(), fp_stErrorString))
				    {
					// Successfully Re-Connected - Re-Logon
					if (0 != this.AttemptLogon(stMyLoginID,stMyEncryptedUserName,stMyEncryptedUserPassword,fp_stErrorString))
					{
					    // Re-Logon Failed
					    if (true == TQDebug.bLogging)
					    {
						if (true == TQDebug.TQLogger.isLoggable(Level.SEVERE))
						{
						    TQDebug.TQLogger.severe("TQServer not responding: Re-Logon attempt failed - "+fp_stErrorString);
						}
					    }

					    // RETURN Rebuild Failed
					    fp_stErrorString.append(RES.s("TQServer is not responding"));
					    return nRetCode;
					}
				    }
				    else
				    {
					// TQServer Not Responding
					if (true == TQDebug.bLogging)
					{
					    if (true == TQDebug.TQLogger.isLoggable(Level.SEVERE))
					    {
						TQDebug.TQLogger.severe("TQServer not responding: Re-connection attempt failed - "+fp_stErrorString);
					    }
					}

					// RETURN Rebuild Failed
					fp_stErrorString.setLength(0);
					fp_stErrorString.append(RES.s("TQServer is not responding"));
					return nRetCode;
				    }
                                }
                            }
                            else
                            {
                                // We have failed to Send the Rebuild Request to the TQServer

				// Maximum Re-connection attempts exceeded?
				if (nAttemptTX >= sm_TQProperties.getInt("MaxTransactionAttempts"))
				{
				    // TQServer Not Responding
				    if (true == TQDebug.bLogging)
				    {
					if (true == TQDebug.TQLogger.isLoggable(Level.SEVERE))
					{
					    TQDebug.TQLogger.severe("TQServer not responding: "+
								    "attempt "+nAttemptTX+" to send failed - "+
								    fp_stErrorString);
					}
				    }

				    // RETURN Rebuild Failed
				    fp_stErrorString.setLength(0);
				    fp_stErrorString.append(RES.s("TQServer is not responding"));
				    return nRetCode;										    
				}

				// Log Error
				if (true == TQDebug.bLogging)
				{
				    if (true == TQDebug.TQLogger.isLoggable(Level.SEVERE))
				    {
					TQDebug.TQLogger.severe("Attempt "+nAttemptTX+" to send failed - "+fp_stErrorString);
					TQDebug.TQLogger.severe("Re-attempting to connect to TQServer");
				    }
				}

				// Re-connect to TQServer;
				if (true == this.reConnect(this.getHost(), this.getPort(), fp_stErrorString))
				{
				    // Successfully Re-Connected - Re-Logon
				    if (0 != this.AttemptLogon(stMyLoginID,stMyEncryptedUserName,stMyEncryptedUserPassword,fp_stErrorString))
				    {
					// Re-Logon Failed
					if (true == TQDebug.bLogging)
					{
					    if (true == TQDebug.TQLogger.isLoggable(Level.SEVERE))
					    {
						TQDebug.TQLogger.severe("TQServer not responding: Re-Logon attempt failed - "+fp_stErrorString);
					    }
					}

					// RETURN Rebuild Failed
					fp_stErrorString.append(RES.s("TQServer is not responding"));
					return nRetCode;
				    }
				}
				else
				{
				    // TQServer Not Responding
				    if (true == TQDebug.bLogging)
				    {
					if (true == TQDebug.TQLogger.isLoggable(Level.SEVERE))
					{
					    TQDebug.TQLogger.severe("TQServer not responding: Re-connection attempt failed - "+fp_stErrorString);
					}
				    }

				    // RETURN Rebuild Failed
				    fp_stErrorString.setLength(0);
				    fp_stErrorString.append(RES.s("TQServer is not responding"));
				    return nRetCode;
				}
			    }
                        } while (true == true);
                    }
                    else
                    {
                        // Log Error - User not logged in
                        String stErrorMessage = "User not logged in";
                        if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable(Level.SEVERE)))
                        {
                            TQDebug.TQLogger.severe(stErrorMessage);
                        }
                        // nRetCode stays -3 and falls through to the final return, so the finally
                        // block still logs off.
                        fp_stErrorString.append(RES.s(stErrorMessage));
                    }
                }
                else
                {
                    // TQ Server Not Available
                    nRetCode = -3;
                    String stErrorMessage = "TQServer not Located";
                    if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable(Level.SEVERE)))
                    {
                        TQDebug.TQLogger.severe(stErrorMessage);
                    }
                    
                    // RETURN Rebuild not attempted
                    fp_stErrorString.append(RES.s(stErrorMessage));
                    return nRetCode;
                }
	    }
            else
            {
		// TQServer Connection Module is not initialised
                nRetCode = -3;
                // Initialisation is checked before the form and login, so an uninitialised module
                // reports this message even when the other fields are null too.
                String stErrorMessage = "TQServerConnection not initialised";
                if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable(Level.SEVERE)))
                {
                    TQDebug.TQLogger.severe(stErrorMessage);
                }
                
		// RETURN Rebuild not attempted
                fp_stErrorString.append(RES.s(stErrorMessage));
                return nRetCode;
            }
        }   
        catch (Exception e)
        {
            // General Exceptions
            nRetCode = -4;
            
            // Prepare Error Message
            String stErrorMessage = "General Exception. Cannot process TQServer response - ";
            
            // Log Error Message
            if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable(Level.SEVERE)))
            {
                // Log Error
                TQDebug.TQLogger.severe(stErrorMessage + e.getMessage());
                
                // Print Stack Trace
                TQDebug.printStackTrace(e);
            }
            
            // Return Error Message
            fp_stErrorString.append(RES.s(stErrorMessage) + e.getMessage());
        }
        catch (OutOfMemoryError e)
        {
            // Out of Memory
            nRetCode = -4;
            
            // Prepare Error Message
            String stErrorMessage = "Out of memory. Cannot process TQServer response - ";
            
            // Log Error Message
            if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable(Level.SEVERE)))
            {
                // Log Error
                TQDebug.TQLogger.severe(stErrorMessage + e.getMessage());
                
                // Print Stack Trace
                TQDebug.printStackTrace(e);
            }
            
            // Return Error Message
            fp_stErrorString.append(RES.s(stErrorMessage) + e.getMessage());
        }
        catch (VirtualMachineError e)
        {
            // Virtual Machine Errors
            nRetCode = -4;
            
            // Prepare Error Message
            String stErrorMessage = "Java Virtual Machine Error. Cannot process TQServer Response - ";
            
            // Log Error Message
            if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable(Level.SEVERE)))
            {
                // Log Error
                TQDebug.TQLogger.severe(stErrorMessage + e.getMessage());
                
                // Print Stack Trace
                TQDebug.printStackTrace(e);
            }
            
            // Return Error Message
            fp_stErrorString.append(RES.s(stErrorMessage) + e.getMessage());
        }
        catch (Error e)
        {
            // General Errors
            nRetCode = -4;
            
            // Prepare Error Message
            String stErrorMessage = "Java Virtual Machine General Error. Cannot process TQServer Response - ";
            
            // Log Error Message
            if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable(Level.SEVERE)))
            {
                // Log Error
                TQDebug.TQLogger.severe(stErrorMessage + e.getMessage());
                
                // Print Stack Trace
                TQDebug.printStackTrace(e);
            }
            
            // Return Error Message
            fp_stErrorString.append(RES.s(stErrorMessage) + e.getMessage());
        }
        finally
        {
            // Failed ?
            if (nRetCode < 0)
            {
                // Yes - Log us off
                if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable(Level.SEVERE)))
                {
                    // Log Error
                    TQDebug.TQLogger.severe("User has become a zombie");
                }
                
                // Reached on every path whose code is negative, including the early returns,
                // because finally runs after the return value is set. Any failure, even "User not
                // logged in" or a rejected rebuild, therefore ends the session.
                this.Logoff();
            }
        }
	// Reached only from the not-logged-in path and the catch blocks. Every other path returns
	// inside the try.
	return nRetCode;
    }// RebuildProductContent()


	/**
	 * Function: CopyProtection
	 * Operation: Asks TQServer for a copy protection check
	 * Inputs: Error Reporting StringBuffer
	 * Return: return code describing what happened
	 * Errors:
	 * 0 - if copy protection is secure
	 * -5 - if copy protection was violated
	 * -4 - if the server response could not be processed
	 * -1 - if the server reported a transport error
	 * -2 - if the server reported any other error
	 * -3 - if there are communications problems with the TQServer or the user is not logged on
	 */
	public synchronized int CopyProtection( StringBuffer fp_stErrorString )
	{
		// Starts as -3, so every exit that never sets a code reports a communications or logon
		// problem. That covers not initialised, not located, not logged on, retries used up and a
		// failed reconnect.
		int nRetCode = -3;

		// Every negative result, including -5 and -3, reaches the finally block below and logs the
		// user off.
		try
		{
			// The buffer only carries output. Anything the caller left in it is discarded.
			fp_stErrorString.setLength( 0 );

			/*
			 * Check if we already initialised the class
			 */
			if ( true == m_bIsInitialised )
			{
				/*
				 * Check if TQServer was located
				 */
				if ( m_HttpForm != null )
				{
					/* Check if we logged on first */
					if ( m_stLoginID != null )
					{

						/*
						 * Retry Protocol for transmitting packets to TQServer
						 */
						String stMyLoginID = m_stLoginID;
						// Relogon uses the values captured here, not whatever the fields hold once
						// reconnecting has started.
						String stMyEncryptedUserName = m_stEncryptedUserName;
						String stMyEncryptedUserPassword = m_stEncryptedUserPassword;

						// Counts both send and receive failures. With MaxTransactionAttempts at 3,
						// a third failed attempt ends the loop instead of reconnecting again.
						int nAttemptTX = 0;
						// Leaves only through a break. A successful relogon starts the next pass,
						// with an explicit continue after a receive failure and by falling through
						// after a send failure.
						for ( ; ; )
						{
							nAttemptTX++;

							/*
							 * Clear the control packet
							 */
							m_HttpForm.clearForm( );

							/*
							 * Set the path
							 */
							m_HttpForm.setPath( "/class-bin/tq.TQServer.Extensions.CopyProtection" );

							/*
							 * Send the request
							 */
							if ( true == m_HttpForm.send( fp_stErrorString ) )
							{
								/*
								 * Get the response
								 */
								if ( true == m_HttpForm.receive( fp_stErrorString ) )
								{
									/*
									 * Check response code
									 */
									if ( true == m_HttpForm.getResponseMessage( ).equalsIgnoreCase( "OK" ) )
									{
										if ( true == TQDebug.bLogging )
										{
											if ( true == TQDebug.TQLogger.isLoggable( Level.FINE ) )
											{
												TQDebug.TQLogger.fine( "CopyProtection(): RECEIVE OK " );
											}
										}

										/*
										 * Get the document XML object
										 */
										Document doc = ( Document )m_HttpForm.getContent( fp_stErrorString );

										// A null document or an unknown root tag gives -4. The
										// loop then ends at the unconditional break after the
										// response check.
										if ( doc != null )
										{

											// The root tag name alone decides the outcome,
											// compared without regard to case.
											String stRoot = doc.getDocumentElement( ).getTagName( );
											String stErrorMessage = "";

											if ( true == stRoot.equalsIgnoreCase( "CopyProtectionSecure" ) )
											{
											    stErrorMessage = "Copy Protection Secure";

											    if ( true == TQDebug.bLogging )
												{
													if ( true == TQDebug.TQLogger.isLoggable( Level.SEVERE ) )
													{
														TQDebug.TQLogger.severe( stErrorMessage );
													}
												}

												// The only path that returns 0 and so keeps the user
												// logged on.
												nRetCode = 0;
												break;
											}

											if ( true == stRoot.equalsIgnoreCase( "CopyProtectionViolated" ) )
											{
											   stErrorMessage = "Copy Protection Violated";

											    if ( true == TQDebug.bLogging )
												{
													if ( true == TQDebug.TQLogger.isLoggable( Level.SEVERE ) )
													{
														TQDebug.TQLogger.severe( stErrorMessage );
													}
												}
												// -5 still counts as a failure, so the finally block
												// logs the user off.
												fp_stErrorString.append( RES.s( stErrorMessage ) );
												nRetCode = -5;
												break;
											}

											/*
											 * Unexpected response from the server
											 */
                    						nRetCode = -4;

											stErrorMessage = "Unexpected Document root tag from TQServer - ";
											if ( true == TQDebug.bLogging )
											{
												if ( true == TQDebug.TQLogger.isLoggable( Level.SEVERE ) )
												{
													// The unknown tag is appended after the localised
													// text, so the tag itself is never passed through
													// RES.
													TQDebug.TQLogger.severe(( stErrorMessage + stRoot ) );
												}
											}

											fp_stErrorString.append( RES.s( stErrorMessage ) + stRoot );

										}
										else
										{
											nRetCode = -4;

											String stErrorMessage = "Null document returned";
											if ( true == TQDebug.bLogging )
											{
												if ( true == TQDebug.TQLogger.isLoggable( Level.SEVERE ) )
												{
													TQDebug.TQLogger.severe( stErrorMessage );
												}
											}

											fp_stErrorString.append( RES.s( stErrorMessage ) );
										}

									}
									else
									{

										/*
										 * Display error message
										 */
										if ( true == TQDebug.bLogging )
										{
											if ( true == TQDebug.TQLogger.isLoggable( Level.SEVERE ) )
											{
												TQDebug.TQLogger.severe( "CopyProtection(): RECEIVE NOT OK - " + m_HttpForm.getExceptionMessage( ) );
											}
										}
										/*
										 * A transport error gets its own return code
										 */
										if ( 4002 == m_HttpForm.getExceptionCode( ) )
										{
											nRetCode = -1;
										}
										else
										{
											nRetCode = -2;
										}

										fp_stErrorString.append( m_HttpForm.getExceptionMessage( ) );
									}
									// A response that arrived is never retried, whatever it says.
									// Only send and receive failures lead to reconnecting.
									break;
								}
								else
								{
									/*
									 * Check if we re-attempted too much already. Report error if so
									 */
									if ( nAttemptTX >= sm_TQProperties.getInt( "MaxTransactionAttempts" ) )
									{
										if ( true == TQDebug.bLogging )
										{
											if ( true == TQDebug.TQLogger.isLoggable( Level.SEVERE ) )
											{
												TQDebug.TQLogger.severe( "TQServer not responding: attempt " + nAttemptTX + " to receive failed - " + fp_stErrorString );
											}
										}

										// The detailed transport error has been logged, so the
										// caller gets only the generic message.
										fp_stErrorString.setLength( 0 );

										fp_stErrorString.append( RES.s( "TQServer is not responding" ) );

										break;
									}

									if ( true == TQDebug.bLogging )
									{
										if ( true == TQDebug.TQLogger.isLoggable( Level.SEVERE ) )
										{
											TQDebug.TQLogger.severe( "Attempt " + nAttemptTX + " to receive failed - " + fp_stErrorString );
											TQDebug.TQLogger.severe( "Re-attempting to connect to TQServer" );
										}
									}

									/*
									 * Attempt to reconnect the socket
									 */
									if ( true == reConnect( getHost( ), getPort( ), fp_stErrorString ) )
									{
										/*
										 * Attempt to relogon
										 */
										if ( AttemptLogon( stMyLoginID, stMyEncryptedUserName, stMyEncryptedUserPassword, fp_stErrorString ) != 0 )
										{
											if ( true == TQDebug.bLogging )
											{
												if ( true == TQDebug.TQLogger.isLoggable( Level.SEVERE ) )
												{
													TQDebug.TQLogger.severe( "TQServer not responding: Re-Logon attempt failed - " + fp_stErrorString );
												}
											}

											// Unlike the other give-up paths, the buffer is not
											// cleared here. The relogon error stays in front of
											// the generic message.
											fp_stErrorString.append( RES.s( "TQServer is not responding" ) );

											break;
										}
										else
										{
											continue;
										}
									}
									else
									{
										if ( true == TQDebug.bLogging )
										{
											if ( true == TQDebug.TQLogger.isLoggable( Level.SEVERE ) )
											{
												TQDebug.TQLogger.severe( "TQServer not responding: Re-connection attempt failed - " + fp_stErrorString );
											}
										}

										fp_stErrorString.setLength( 0 );

										fp_stErrorString.append( RES.s( "TQServer is not responding" ) );

										break;
									}
								}

							}
							else
							{

								/*
								 * Check if we re-attempted too much already. Report error if so
								 */
								if ( nAttemptTX >= sm_TQProperties.getInt( "MaxTransactionAttempts" ) )
								{
									if ( true == TQDebug.bLogging )
									{
										if ( true == TQDebug.TQLogger.isLoggable( Level.SEVERE ) )
										{
											TQDebug.TQLogger.severe( "TQServer not responding: attempt " + nAttemptTX + " to send failed - " + fp_stErrorString );
										}
									}

									fp_stErrorString.setLength( 0 );

									fp_stErrorString.append( RES.s( "TQServer is not responding" ) );

									break;
								}

								if ( true == TQDebug.bLogging )
								{
									if ( true == TQDebug.TQLogger.isLoggable( Level.SEVERE ) )
									{
										TQDebug.TQLogger.severe( "Attempt " + nAttemptTX + " to send failed - " + fp_stErrorString );
										TQDebug.TQLogger.severe( "Re-attempting to connect to TQServer" );
									}
								}

								/*
								 * Attempt to reconnect the socket
								 */
								if ( true == reConnect( getHost( ), getPort( ), fp_stErrorString ) )
								{
									/*
									 * Attempt to relogon
									 */
									if ( AttemptLogon( stMyLoginID, stMyEncryptedUserName, stMyEncryptedUserPassword, fp_stErrorString ) != 0 )
									{
										if ( true == TQDebug.bLogging )
										{
											if ( true == TQDebug.TQLogger.isLoggable( Level.SEVERE ) )
											{
												TQDebug.TQLogger.severe( "TQServer not responding: Re-Logon attempt failed - " + fp_stErrorString );
											}
										}

										fp_stErrorString.append( RES.s( "TQServer is not responding" ) );

										break;
									}
								}
								else
                                {
									if ( true == TQDebug.bLogging )
									{
										if ( true == TQDebug.TQLogger.isLoggable( Level.SEVERE ) )
										{
											TQDebug.TQLogger.severe( "TQServer not responding: Re-connection attempt failed - " + fp_stErrorString );
										}
									}

									fp_stErrorString.setLength( 0 );

									fp_stErrorString.append( RES.s( "TQServer is not responding" ) );

									break;
								}
							}

						}
					}
					else
					{

						String stErrorMessage = "User not logged in";
						if ( true == TQDebug.bLogging )
						{
							if ( true == TQDebug.TQLogger.isLoggable( Level.SEVERE ) )
							{
								TQDebug.TQLogger.severe( stErrorMessage );
							}
						}

						fp_stErrorString.append( RES.s( stErrorMessage ) );
					}

				}
				else
				{

					String stErrorMessage = "TQServer not Located";
					if ( true == TQDebug.bLogging )
					{
						if ( true == TQDebug.TQLogger.isLoggable( Level.SEVERE ) )
						{
							TQDebug.TQLogger.severe( stErrorMessage );
						}
					}

					fp_stErrorString.append( RES.s( stErrorMessage ) );
				}

			}
			else
			{

				String stErrorMessage = "TQServerConnection not initialised";
				if ( true == TQDebug.bLogging )
				{
					if ( true == TQDebug.TQLogger.isLoggable( Level.SEVERE ) )
					{
						TQDebug.TQLogger.severe( stErrorMessage );
					}
				}

				fp_stErrorString.append( RES.s( stErrorMessage ) );

			}
		}
		catch ( Exception e )
		{
			nRetCode = -4;

			String stErrorMessage = "General Exception. Cannot process TQServer response - ";
			if ( true == TQDebug.bLogging )
			{
				if ( true == TQDebug.TQLogger.isLoggable( Level.SEVERE ) )
				{
					TQDebug.TQLogger.severe( stErrorMessage + e.getMessage( ) );
					TQDebug.printStackTrace( e );
				}
			}

			fp_stErrorString.append( RES.s( stErrorMessage ) + e.getMessage( ) );
		}
		catch ( OutOfMemoryError e )
		{
			nRetCode = -4;

			String stErrorMessage = "Out of memory. Cannot process TQServer response - ";
			if ( true == TQDebug.bLogging )
			{
				if ( true == TQDebug.TQLogger.isLoggable( Level.SEVERE ) )
				{
					TQDebug.TQLogger.severe( stErrorMessage + e.getMessage( ) );
					TQDebug.printStackTrace( e );
				}
			}

			fp_stErrorString.append( RES.s( stErrorMessage ) + e.getMessage( ) );
		}
		catch ( VirtualMachineError e )
		{
			nRetCode = -4;

			String stErrorMessage = "Java Virtual Machine Error. Cannot process TQServer Response - ";
			if ( true == TQDebug.bLogging )
			{
				if ( true == TQDebug.TQLogger.isLoggable( Level.SEVERE ) )
				{
					TQDebug.TQLogger.severe( stErrorMessage + e.getMessage( ) );
					TQDebug.printStackTrace( e );
				}
			}

			fp_stErrorString.append( RES.s( stErrorMessage ) + e.getMessage( ) );
		}
		catch ( Error e )
		{
			nRetCode = -4;

			String stErrorMessage = "Java Virtual Machine General Error. Cannot process TQServer Response - ";
			if ( true == TQDebug.bLogging )
			{
				if ( true == TQDebug.TQLogger.isLoggable( Level.SEVERE ) )
				{
					TQDebug.TQLogger.severe( stErrorMessage + e.getMessage( ) );
					TQDebug.printStackTrace( e );
				}
			}

			fp_stErrorString.append( RES.s( stErrorMessage ) + e.getMessage( ) );
		}
		finally
		{
			/*
			 * If anything failed then consider the user a zombie and log them off.
			 */
			if ( nRetCode < 0 )
			{

				if ( true == TQDebug.bLogging )
				{
					if ( true == TQDebug.TQLogger.isLoggable( Level.SEVERE ) )
					{
						TQDebug.TQLogger.severe( "User has become a zombie" );
					}
				}

				// Runs even when the user was never logged on or the server was never located.
				Logoff( );
			}
		}
		return ( nRetCode );
	}


  /**
   * Runs one ActiveUsers request with reconnect and re-logon retries. It returns the row count on
   * success. It returns -1 or -2 when the reply's response message is not OK, -4 when the reply
   * cannot be used, and -3 when no request completes. The three lists and the error buffer are
   * cleared first and filled in place. Any negative result logs the user off in the finally block.
   */
  public synchronized int ActiveUsers (ArrayList fp_ResultSet,
                                       ArrayList fp_ColumnNames,
                                       ArrayList fp_ColumnTypes,
                                       StringBuffer fp_stErrorString)
  {
    // -3 stays in place on every path that never reaches a reply, so that value alone marks "no
    // answer obtained".
    int                nRetCode                = -3;

    try {
      fp_stErrorString.setLength (0);
      fp_ResultSet.clear ();
      fp_ColumnNames.clear ();
      fp_ColumnTypes.clear ();

      if (true == m_bIsInitialised)
      {
        if (null == m_HttpForm)
        {
/*LOC*/   String stErrorMessage = "TQServer not Located";
          if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable (Level.SEVERE))
          {
            TQDebug.TQLogger.severe (stErrorMessage);
          }
          fp_stErrorString.append (RES.s (stErrorMessage));
        }
        else
        {
          if ((null == m_stLoginID))
          {
/*LOC*/     String stErrorMessage = "User not logged in";
            if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable (Level.SEVERE))
            {
              TQDebug.TQLogger.severe (stErrorMessage);
            }
            fp_stErrorString.append (RES.s (stErrorMessage));
          }
          else
          {
            // Local copies of the credentials, used to log on again after a reconnect
            String    stMyLoginID              = m_stLoginID;
            String    stMyEncryptedUserName    = m_stEncryptedUserName;
            String    stMyEncryptedUserPassword = m_stEncryptedUserPassword;
            boolean   bNotOurRequest           = false;
            int       nAttemptTX               = 0;
            do
            {
              nAttemptTX++;

              // The form is reset on every attempt, including those after a reconnect, before the
              // path is set again.
              m_HttpForm.clearForm ();
              m_HttpForm.setPath ("/class-bin/tq.TQServer.Extensions.ActiveUsers");

              if (true == m_HttpForm.send (fp_stErrorString))
              {
                if (true == m_HttpForm.receive (fp_stErrorString))
                {
                  if (m_HttpForm.getResponseMessage ().equalsIgnoreCase ("OK"))
                  {
                    Document doc = (Document)m_HttpForm.getContent (fp_stErrorString);
                    if (null != doc)
                    {
                      String  stRoot = doc.getDocumentElement ().getTagName ();
                      if (stRoot.equalsIgnoreCase ("ActiveUsers"))
                      {
                        // A missing count element or first child throws NullPointerException. A
                        // non-numeric count throws NumberFormatException. Both end in the generic
                        // catch with -4.
                        Text columnCount = (Text)(doc.getElementsByTagName ("column-count").item (0).getFirstChild ());
                        Text rowCount = (Text)(doc.getElementsByTagName ("row-count").item (0).getFirstChild ());
                        int nRows = Integer.valueOf (rowCount.getData ().trim ()).intValue ();
                        int nColumns = Integer.valueOf (columnCount.getData ().trim ()).intValue ();
                        NodeList rowTagList = doc.getElementsByTagName ("row");
                        // A row count of zero is rejected here with -4, so an empty result also
                        // logs the user off. The count must also equal the number of row elements
                        // anywhere in the document.
                        if ((0 < nRows) && (rowTagList.getLength () == nRows))
                        {
                          for (int nRow = 0; nRow < nRows; nRow++)
                          {
                            Element rowTag = (Element)(rowTagList.item (nRow));
                            NodeList columnTagList = rowTag.getElementsByTagName ("column");
                            if ((0 < nColumns) && (columnTagList.getLength () == nColumns))
                            {
                              String [] l_vstData = new String [nColumns];
                              fp_ResultSet.add (l_vstData);
                              // This is set once per accepted row. If a later row fails its column
                              // check, -4 replaces it, but rows already added stay in the result
                              // list.
                              nRetCode = nRows;
                              for (int nCol = 0; nCol < nColumns; nCol++)
                              {
                                Element columnTag = (Element)(columnTagList.item (nCol));
                                // Names and types are read from the first row only, and later rows
                                // are assumed to share that column layout.
                                if (nRow == 0)
                                {
                                  NodeList nameTagList = columnTag.getElementsByTagName ("name");
                                  Element nameTag = (Element)(nameTagList.item (0));
                                  NodeList nl = nameTag.getChildNodes ();
                                  // Only the first CDATA child is used. A name sent as plain text
                                  // adds nothing, which leaves the names list shorter than
                                  // nColumns.
                                  for (int m = 0; m < nl.getLength (); m++)
                                  {
                                    if (nl.item (m).getNodeType () == Node.CDATA_SECTION_NODE)
                                    {
                                      Text nameText = (Text)(nl.item (m));
                                      String stNameText = StringConverter.asciiToUnicode (nameText.getData ().trim ());
                                      fp_ColumnNames.add (stNameText);
                                      break;
                                    }
                                  }
                                  NodeList typeTagList = columnTag.getElementsByTagName ("type");
                                  Element typeTag = (Element)(typeTagList.item (0));
                                  Text typeText = (Text)(typeTag.getFirstChild ());
                                  String stTypeText = typeText.getData ().trim ();
                                  fp_ColumnTypes.add (stTypeText);
                                }
                                NodeList dataTagList = columnTag.getElementsByTagName ("data");
                                Element dataTag = (Element)(dataTagList.item (0));
                                NodeList nl = dataTag.getChildNodes ();
                                // A data value without a CDATA child leaves that cell null in the
                                // row array.
                                for (int m = 0; m < nl.getLength (); m++)
                                {
                                  if (nl.item (m).getNodeType () == Node.CDATA_SECTION_NODE)
                                  {
                                    Text dataText = (Text)(nl.item (m));
                                    String stDataText = StringConverter.asciiToUnicode (dataText.getData ().trim ());
                                    // Row nRow sits at index nRow because each accepted row adds
                                    // exactly one entry, and a rejected row ends the loop.
                                    l_vstData = (String [])(fp_ResultSet.get (nRow));
                                    l_vstData [nCol] = stDataText;
                                    break;
                                  }
                                }
                              }
                            }
                            else
                            {
                              nRetCode = -4;
/*LOC*/                         String stErrorMessage = null;
                              if (nColumns <= 0)
                              {
                                stErrorMessage = "Bad number of columns indicated from TQServer for ActiveUsers - ";
                              }
                              else if (columnTagList.getLength () != nColumns)
                              {
                                stErrorMessage = "Bad number of columns indicated from TQServer for ActiveUsers (column counts in the XML do not match) - ";
                              }
                              else
                              {
                                stErrorMessage = "Bad number of columns indicated from TQServer for ActiveUsers - ";
                              }
                              if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable (Level.SEVERE))
                              {
                                TQDebug.TQLogger.severe (stErrorMessage +nColumns);
                              }
                              fp_stErrorString.append (RES.s (stErrorMessage) + nColumns);
                              // The first row with a bad column count stops all further rows.
                              break;
                            }
                          }
                        }
                        else
                        {
                          nRetCode = -4;
/*LOC*/                     String stErrorMessage = null;
                          if (nRows <= 0)
                          {
                            stErrorMessage = "Bad number of rows indicated from TQServer for ActiveUsers - ";
                          }
                          else if (rowTagList.getLength () != nRows)
                          {
                            stErrorMessage = "Bad number of rows indicated from TQServer for ActiveUsers (row counts in the XML do not match) - ";
                          }
                          else
                          {
                            stErrorMessage = "Bad number of rows indicated from TQServer for ActiveUsers - ";
                          }
                          if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable (Level.SEVERE))
                          {
                            TQDebug.TQLogger.severe (stErrorMessage +nRows);
                          }
                          fp_stErrorString.append (RES.s (stErrorMessage) + nRows);
                        }
                      }
                      else
                      {
                        nRetCode = -4;
/*LOC*/                   String stErrorMessage = "Unexpected Document root tag from TQServer - ";
                        if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable (Level.SEVERE))
                        {
                          TQDebug.TQLogger.severe (stErrorMessage +stRoot);
                        }
                        fp_stErrorString.append (RES.s (stErrorMessage) + stRoot);
                      }
                    }
                    else
                    {
                      nRetCode = -4;
/*LOC*/                 String stErrorMessage = "Null document returned";
                      if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable (Level.SEVERE))
                      {
                        TQDebug.TQLogger.severe (stErrorMessage);
                      }
                      fp_stErrorString.append (RES.s (stErrorMessage));
                    }
                  }
                  else
                  {
                    if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable (Level.SEVERE))
                    {
                      TQDebug.TQLogger.severe ("RECEIVE NOT OK - " +m_HttpForm.getExceptionMessage ());
                    }
                    // Exception code 4002 is reported as -1 so the caller can tell it apart from
                    // other non-OK replies, which give -2.
                    if (4002 == m_HttpForm.getExceptionCode ())
                    {
                      nRetCode = -1;
                    }
                    else
                    {
                      nRetCode = -2;
                    }
                    fp_stErrorString.append (m_HttpForm.getExceptionMessage ());
                  }
                  // Any reply that is received ends the loop, whether or not its response message
                  // is OK and whether or not it parses. Only a failed send or receive is retried.
                  break;
                }
                else if (nAttemptTX < sm_TQProperties.getInt ("MaxTransactionAttempts"))
                {
                  if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable (Level.SEVERE))
                  {
                    TQDebug.TQLogger.severe ("Attempt " +nAttemptTX +" to receive failed - " +fp_stErrorString);
                    TQDebug.TQLogger.severe ("Re-attempting to connect to TQServer");
                  }

                  if (true == reConnect (getHost (), getPort (), fp_stErrorString))
                  {
                    // A failed re-logon appends to the message already in the buffer. A failed
                    // reconnect clears the buffer first.
                    if (AttemptLogon (stMyLoginID, stMyEncryptedUserName, stMyEncryptedUserPassword, fp_stErrorString) != 0)
                    {
                      /*LOC*/if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable (Level.SEVERE))
                      {
                        TQDebug.TQLogger.severe ("TQServer not responding: Re-Logon attempt failed - " +fp_stErrorString);
                      }
                      fp_stErrorString.append (RES.s ("TQServer is not responding"));
                      // Setting this flag and breaking both leave the loop with nRetCode still -3.
                      bNotOurRequest = true;
                      break;
                    }
                  }
                  else
                  {
                    /*LOC*/if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable (Level.SEVERE))
                    {
                      TQDebug.TQLogger.severe ("TQServer not responding: Re-connection attempt failed - " +fp_stErrorString);
                    }
                    fp_stErrorString.setLength (0);
                    fp_stErrorString.append (RES.s ("TQServer is not responding"));
                    bNotOurRequest = true;
                    break;
                  }
                }
                else
                {
                  if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable (Level.SEVERE))
                  {
                    TQDebug.TQLogger.severe ("TQServer not responding: attempt " +nAttemptTX +" to receive failed - " +fp_stErrorString);
                  }
                  fp_stErrorString.setLength (0);
                  fp_stErrorString.append (RES.s ("TQServer is not responding"));
                  bNotOurRequest = true;
                  break;
                }
              }
              else if (nAttemptTX < sm_TQProperties.getInt ("MaxTransactionAttempts"))
              {
                if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable (Level.SEVERE))
                {
                  TQDebug.TQLogger.severe ("Attempt " +nAttemptTX +" to send failed - " +fp_stErrorString);
                  TQDebug.TQLogger.severe ("Re-attempting to connect to TQServer");
                }
                if (true == reConnect (getHost (), getPort (), fp_stErrorString))
                {
                  // When the re-logon succeeds, the flag stays false and the loop sends the
                  // request again.
                  if (AttemptLogon (stMyLoginID, stMyEncryptedUserName, stMyEncryptedUserPassword, fp_stErrorString) != 0)
                  {
                    /*LOC*/if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable (Level.SEVERE))
                    {
                      TQDebug.TQLogger.severe ("TQServer not responding: Re-Logon attempt failed - " +fp_stErrorString);
                    }
                    fp_stErrorString.append (RES.s ("TQServer is not responding"));
                    bNotOurRequest = true;
                  }
                }
                else
                {
                  /*LOC*/if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable (Level.SEVERE))
                  {
                    TQDebug.TQLogger.severe ("TQServer not responding: Re-connection attempt failed - " +fp_stErrorString);
                  }
                  fp_stErrorString.setLength (0);
                  fp_stErrorString.append (RES.s ("TQServer is not responding"));
                  bNotOurRequest = true;
                }
              }
              else
              {
                if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable (Level.SEVERE))
                {
                  TQDebug.TQLogger.severe ("TQServer not responding: attempt " + nAttemptTX + " to send failed - " +fp_stErrorString);
                }
                fp_stErrorString.setLength (0);
                fp_stErrorString.append (RES.s ("TQServer is not responding"));
                bNotOurRequest = true;
              }
            }
            while (false == bNotOurRequest);
          }
        }
      }
      else
      {
/*LOC*/ String stErrorMessage = "TQServerConnection not initialised";
        if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable (Level.SEVERE))
        {
          TQDebug.TQLogger.severe (stErrorMessage);
        }
        fp_stErrorString.append (RES.s (stErrorMessage));
      }
    }
    catch (Exception e)
    {
      nRetCode = -4;
/*LOC*/ String stErrorMessage = "General Exception. Cannot process TQServer response - ";
      if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable (Level.SEVERE))
      {
        TQDebug.TQLogger.severe (stErrorMessage +e.getMessage ());
        TQDebug.printStackTrace (e);
      }
      fp_stErrorString.append (RES.s (stErrorMessage) + e.getMessage ());
    }
    catch (OutOfMemoryError e)
    {
      nRetCode = -4;
/*LOC*/ String stErrorMessage = "Out of memory. Cannot process TQServer response - ";
      if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable (Level.SEVERE))
      {
        TQDebug.TQLogger.severe (stErrorMessage +e.getMessage ());
        TQDebug.printStackTrace (e);
      }
      fp_stErrorString.append (RES.s (stErrorMessage) + e.getMessage ());
    }
    catch (VirtualMachineError e)
    {
      nRetCode = -4;
/*LOC*/ String stErrorMessage = "Java Virtual Machine Error. Cannot process TQServer Response - ";
      if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable (Level.SEVERE))
      {
        TQDebug.TQLogger.severe (stErrorMessage +e.getMessage ());
        TQDebug.printStackTrace (e);
      }
      fp_stErrorString.append (RES.s (stErrorMessage) + e.getMessage ());
    }
    catch (Error e)
    {
      nRetCode = -4;
/*LOC*/ String stErrorMessage = "Java Virtual Machine General Error. Cannot process TQServer Response - ";
      if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable (Level.SEVERE))
      {
        TQDebug.TQLogger.severe (stErrorMessage +e.getMessage ());
        TQDebug.printStackTrace (e);
      }
      fp_stErrorString.append (RES.s (stErrorMessage) + e.getMessage ());
    }
    finally
    {
      // Every negative code leads to Logoff. That includes -3 from the not initialised, not
      // located and not logged in paths, and from running out of attempts.
      if (nRetCode < 0)
      {
        /*LOC*/if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable (Level.SEVERE))
        {
          TQDebug.TQLogger.severe ("User has become a zombie");
        }
        Logoff ();
      }
    }

    return (nRetCode);
  }

  public synchronized int GetTableProperties (String fp_stTableName,
                                              ArrayList fp_PropertyNamePatterns,
                                              ArrayList fp_PropertyNames,
                                              ArrayList fp_PropertyValues,
                                              StringBuffer fp_stErrorString)
  {
    return (-1);
  }



/**************************************************************************
 * <p>
 *
 * <DT><B><CODE>GetTQServerProperties</CODE></B> - Requests properties
 * from the TQServer
 * <p>
 * This interface allows clients to locate properties that
 * are defined in the TQServer.
 * </p>
 * @param       fp_PropertyNamePatterns - List of property name patterns to retrieve.
 * @param       fp_PropertyNames - On return will contain the list of property names
 *              located matching the supplied patterns.
 * @param       fp_PropertyValues - On return will contain the values for each of the
 *              property names list.
 * @param       fp_stErrorString - On return will contain any error values.
 * @return      The count of properties located.
 *              return values less than 0 indicate various server problems.
 **************************************************************************
 */
public synchronized int GetTQServerProperties(
                                                ArrayList fp_PropertyNamePatterns,
                                                ArrayList fp_PropertyNames,
                                                ArrayList fp_PropertyValues,
                                                StringBuffer fp_stErrorString
                                            )
{
    // Stays -3 on every path that never gets a server reply: not initialised, no form, attempts
    // used up, or reconnect, re-logon or mode restore failing. -1 and -2 mark a fault reported by
    // the server, and -4 a bad document or a caught exception or error. Zero or more is the row
    // count. Every negative value makes the finally block log the user off.
    int nRetCode = -3;
    try
    {
        // Outputs are reset before any check, so most failures return empty lists. Only an
        // exception during parsing can leave them partly filled.
        fp_PropertyNames.clear();
        fp_PropertyValues.clear();
        // Not cleared again between attempts. A call that succeeds after retries can return a
        // count of zero or more with text from the failed attempts still in this buffer. Success
        // must be read from the return code, not from the buffer.
        fp_stErrorString.setLength(0);
        if(true==m_bIsInitialised)
        {
            // All requests share one m_HttpForm. The synchronized method keeps each clear, send,
            // receive and getContent sequence from interleaving with another thread's.
            if(m_HttpForm!=null)
            {
                // Save security details in case they are required
                // for reconnection later.
                String stMyLoginID = m_stLoginID;
                String stMyEncryptedUserName = m_stEncryptedUserName;
                String stMyEncryptedUserPassword = m_stEncryptedUserPassword;
                String stMyShortProductName = m_stShortProductName;
                String stMyShortCourseName = m_stShortCourseName;
                int nMyProductUsageMode = m_nProductUsageMode;

                // These copies are taken once, before any reconnect. Every retry therefore logs
                // back on and restores the product with the values held on entry, whatever
                // reConnect or AttemptLogon do to the fields.
                int nAttemptTX = 0;
                do
                {
                    nAttemptTX++;
                    // Cleared on every attempt so a retry does not carry the previous attempt's
                    // PropertyName arguments.
                    m_HttpForm.clearForm();
                    m_HttpForm.setPath("/class-bin/tq.TQServer.Extensions.GetTQServerProperties");
                    int i;
                    for(i=0;i<fp_PropertyNamePatterns.size();++i)
                    {
                        // One PropertyName argument per pattern. An empty pattern list sends the
                        // request with no PropertyName argument.
                        m_HttpForm.addRequestArgument(
                                                        "PropertyName",
                                                        StringConverter.unicodeToAscii((String)(fp_PropertyNamePatterns.get(i))).toString()
                                                                                                                                                );
                    }
                    if(true==m_HttpForm.send(fp_stErrorString))
                    {
                        if(true == m_HttpForm.receive(fp_stErrorString))
                        {
                            if(m_HttpForm.getResponseMessage().equalsIgnoreCase("OK"))
                            {
                                if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable(Level.FINE)))
                                {
                                    TQDebug.TQLogger.fine("GetTQServerProperties(): RECEIVE OK ");
                                }
                                Object obj = m_HttpForm.getContent(fp_stErrorString);
                                if(obj!=null)
                                {
                                    Document doc = (Document)obj;
                                    String stRoot = doc.getDocumentElement().getTagName();
                                    // The root name is compared ignoring case. Any other root
                                    // gives -4, with the root name appended to the error.
                                    if(stRoot.equalsIgnoreCase("RowSet"))
                                    {
                                        // getElementsByTagName searches the whole tree in document
                                        // order, so row elements at any depth are taken.
                                        NodeList RowList = doc.getElementsByTagName("row");
                                        int nRows = RowList.getLength();
                                        NodeList ColumnList = doc.getElementsByTagName("column-name");
                                        int nCols = ColumnList.getLength();
                                        // The count returned is the number of row elements, not
                                        // the number of names added. A row with no col children
                                        // still counts.
                                        nRetCode = nRows;
                                        for(i=0;i<nRetCode;++i)
                                        {
                                            Element RowTag = (Element)RowList.item(i);
                                            ColumnList = RowTag.getChildNodes();
                                            int m = 0;
                                            int j;
                                            for(j=0;j<ColumnList.getLength();++j)
                                            {
                                                String Type = ColumnList.item(j).getLocalName();
                                                // Text nodes between elements have a null local name
                                                // and are skipped here.
                                                if(Type!=null && Type.compareToIgnoreCase("col")==0)
                                                {
                                                    Element ColumnTag = (Element)ColumnList.item(j);
                                                    NodeList TextList = ColumnTag.getChildNodes();
                                                    int k;
                                                    String stColumnText = null;
                                                    for(k=0;k<TextList.getLength();++k)
                                                    {
                                                        // Only the first CDATA section is read. Plain text
                                                        // inside a col is ignored, so <col>abc</col> yields
                                                        // an empty string.
                                                        if(TextList.item(k).getNodeType()==Node.CDATA_SECTION_NODE)
                                                        {
                                                            Text ColumnText = (Text)TextList.item(k);
                                                            stColumnText = StringConverter.asciiToUnicode(ColumnText.getData());
                                                            break;
                                                        }
                                                    }
                                                    if(stColumnText!=null)
                                                    {
                                                        String stData = stColumnText.trim();
                                                        // A CDATA section that is empty or only whitespace
                                                        // becomes a single space. A col with no CDATA at all
                                                        // becomes an empty string, so the two cases give
                                                        // different values.
                                                        if(stData.compareTo("")==0)
                                                        {
                                                            stData=" ";
                                                        }
                                                        ++m;
                                                        // Within each row the col children alternate name,
                                                        // value, name, value, and m starts again at 0 for
                                                        // every row. Names and values stay paired index for
                                                        // index only while each row has an even number of
                                                        // col elements; a row with three adds two names and
                                                        // one value.
                                                        if(1==(m%2))
                                                        {
                                                            fp_PropertyNames.add(stData);
                                                        }
                                                        else
                                                        {
                                                            fp_PropertyValues.add(stData);
                                                        }
                                                    }
                                                    else // Use blanks for empty values
                                                    {
                                                        ++m;
                                                        if(1==(m%2))
                                                        {
                                                            fp_PropertyNames.add("");
                                                        }
                                                        else
                                                        {
                                                            fp_PropertyValues.add("");
                                                        }
                                                    }
                                                }// if(Type!=null && Type.compareToIgnoreCase("col")==0)
                                            }// for(j=0;j<ColumnList.getLength();++j)
                                        }// for(i=0;i<nRows;++i)
                                    } // Root node test.
                                    else
                                    {
                                        nRetCode = -4;
                                        String stErrorMessage = "Unexpected Document root tag from TQServer - ";
                                                // LANGUAGE BEING SET UP HERE.
                                                if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable(Level.SEVERE)))
                                                {
                                                    TQDebug.TQLogger.severe(stErrorMessage+stRoot);
                                                }
                                                fp_stErrorString.append(RES.s(stErrorMessage)+stRoot);
                                    }
                                }// if(obj!=null)
                                else
                                {
                                    nRetCode = -4;
                                    String stErrorMessage = "Null document returned";
                                    // LANGUAGE BEING SET UP HERE.
                                    if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable(Level.SEVERE)))
                                    {
                                        TQDebug.TQLogger.severe(stErrorMessage);
                                    }
                                    fp_stErrorString.append(RES.s(stErrorMessage));
                                }
                            }// if(m_HttpForm.getResponseMessage().equalsIgnoreCase("OK"))
                            else // Receive transmitted fault.
                            {
                                if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable(Level.SEVERE)))
                                {
                                    TQDebug.TQLogger.severe("GetTQServerProperties(): RECEIVE NOT OK - " + m_HttpForm.getExceptionMessage());
                                }
                                // 4002: user barred by the server
                                if(4002==m_HttpForm.getExceptionCode())
                                {
                                    nRetCode = -1;
                                }
                                else
                                {
                                    nRetCode = -2;
                                }
                                fp_stErrorString.append(m_HttpForm.getExceptionMessage());
                            }
                            // Any received response ends the loop, even a server-reported fault or
                            // an unreadable document. Only a send or receive failure leads to a
                            // reconnect and retry.
                            break; // from do loop
                        }// If transmission received OK
                            // If there is a problem with the socket connection and the connection has
                            // not been confirmed to be sound. Try to re-connect if the internet
                            // connection is down.
                        else
                        {
                            // nAttemptTX is counted before this test, so MaxTransactionAttempts
                            // caps the number of sends. With 3, failures on attempts 1 and 2
                            // reconnect and retry, and a failure on attempt 3 gives up. One send
                            // is always made, even when the setting is 0 or less.
                            if(nAttemptTX >= sm_TQProperties.getInt("MaxTransactionAttempts"))
                            {
                                // LANGUAGE BEING SET UP HERE.
                                if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable(Level.SEVERE)))
                                {
                                    TQDebug.TQLogger.severe("TQServer not responding: attempt " + nAttemptTX + " to receive failed - "+fp_stErrorString);
                                }
                                // The detailed failure text goes only to the log. The caller gets
                                // the generic message in its place.
                                fp_stErrorString.setLength(0);
                                fp_stErrorString.append(RES.s("TQServer is not responding"));
                                break;
                            }
                            else
                            {
                                // LANGUAGE BEING SET UP HERE.
                                if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable(Level.SEVERE)))
                                {
                                    TQDebug.TQLogger.severe("Attempt " + nAttemptTX + " to receive failed - "+fp_stErrorString);
                                    TQDebug.TQLogger.severe("Re-attempting to connect to TQServer");
                                }
                                // Disconnect the corrupted socket        
                                if(true==reConnect(getHost(),getPort(),fp_stErrorString))
                                {
                                    // A null login ID means no user was logged on, so reconnecting
                                    // alone is enough before the retry.
                                    if(stMyLoginID!=null)
                                    {
                                        if(AttemptLogon(
                                                        stMyLoginID,
                                                        stMyEncryptedUserName,
                                                        stMyEncryptedUserPassword,
                                                        fp_stErrorString
                                                        )==0)
                                        {
                                            // -1: no product was in use
                                            if(PRODUCT_USAGE_MODE_NONE!=nMyProductUsageMode)
                                            {
                                                int nRet = RequestUseOfProduct(
                                                                                stMyShortProductName, 
                                                                                stMyShortCourseName, 
                                                                                fp_stErrorString
                                                                                );
                                                // A restore counts only when the mode matches the
                                                // one in use before. A positive saved mode needs a
                                                // positive reply, and 0 needs exactly 0. Any other
                                                // outcome, such as coming back in the other mode,
                                                // ends the loop with -3.
                                                if(nRet>0 && nMyProductUsageMode>0)
                                                {        
                                                    if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable(Level.FINEST)))
                                                    {
                                                        TQDebug.TQLogger.finest("Managed to restore client to DEMO mode usage of "+ stMyShortProductName + "/" + stMyShortCourseName );
                                                    }
                                                    // Loop around and attempt to re-send the transaction
                                                    // if MaxAttempts not reached.
                                                }
                                                else if(nRet==0 && nMyProductUsageMode==PRODUCT_USAGE_MODE_FULL)
                                                {        
                                                    if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable(Level.FINEST)))
                                                    {
                                                        TQDebug.TQLogger.finest("Managed to restore client to FULL mode usage of "+ stMyShortProductName + "/" + stMyShortCourseName );
                                                    }
                                                    // Loop around and attempt to re-send the transaction
                                                    // if MaxAttempts not reached.
                                                }
                                                else
                                                {
                                                    if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable(Level.SEVERE)))
                                                    {
                                                        TQDebug.TQLogger.severe("Could NOT restore client to original usage mode of "+ stMyShortProductName + "/" + stMyShortCourseName+"("+(nMyProductUsageMode==PRODUCT_USAGE_MODE_FULL?"FULL":"DEMO")+")");
                                                    }
                                                    fp_stErrorString.setLength(0);
                                                    fp_stErrorString.append(RES.s("TQServer is not responding"));
                                                    break;
                                                }
                                            }
                                            else // Nothing To do, reConnected and Logged in OK 
                                            {
                                                // Loop around and attempt to re-send the transaction
                                                // if MaxAttempts not reached.
                                            }
                                        } //  Re-Logon OK
                                        else // Logon Problems
                                        {
                                            // LANGUAGE BEING SET UP HERE.
                                            if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable(Level.SEVERE)))
                                            {
                                                TQDebug.TQLogger.severe("TQServer not responding: Re-Logon attempt failed - "+fp_stErrorString);
                                            }
                                            fp_stErrorString.setLength(0);
                                            fp_stErrorString.append(RES.s("TQServer is not responding"));
                                            break;
                                        }
                                    }// Logged in previously
                                    else
                                    {
                                        // Nothing to do, reConnected OK    
                                        // Loop around and attempt to re-send the transaction
                                        // if MaxAttempts not reached.
                                    }
                                } // reconnect OK
                                else
                                {
                                    // LANGUAGE BEING SET UP HERE.
                                    if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable(Level.SEVERE)))
                                    {
                                        TQDebug.TQLogger.severe("TQServer not responding: Re-connection attempt failed - "+fp_stErrorString);
                                    }
                                    fp_stErrorString.setLength(0);
                                    fp_stErrorString.append(RES.s("TQServer is not responding"));
                                    break;
                                }
                            } // Not reached max attempts.
                        } // Failed to receive response
                    } // Request sent
                    else
                    {
                        // Same retry rule as the receive-failure branch. The two recovery paths
                        // are copies of each other and must be changed together.
                        if(nAttemptTX >= sm_TQProperties.getInt("MaxTransactionAttempts"))
                        {
                            // LANGUAGE BEING SET UP HERE.
                            if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable(Level.SEVERE)))
                            {
                                TQDebug.TQLogger.severe("TQServer not responding: attempt " + nAttemptTX + " to send failed - "+fp_stErrorString);
                            }
                            fp_stErrorString.setLength(0);
                            fp_stErrorString.append(RES.s("TQServer is not responding"));
                            break;
                        }
                        else
                        {
                            // LANGUAGE BEING SET UP HERE.
                            if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable(Level.SEVERE)))
                            {
                                TQDebug.TQLogger.severe("Attempt " + nAttemptTX + " to send failed - "+fp_stErrorString);
                                TQDebug.TQLogger.severe("Re-attempting to connect to TQServer");
                            }
                            // Disconnect the corrupted socket        
                            if(true==reConnect(getHost(),getPort(),fp_stErrorString))
                            {
                                if(stMyLoginID!=null)
                                {
                                    if(AttemptLogon(
                                                    stMyLoginID,
                                                    stMyEncryptedUserName,
                                                    stMyEncryptedUserPassword,
                                                    fp_stErrorString
                                                    )==0)
                                    {
                                        // -1: no product was in use
                                        if(PRODUCT_USAGE_MODE_NONE!=nMyProductUsageMode)
                                        {
                                            int nRet = RequestUseOfProduct(
                                                                            stMyShortProductName, 
                                                                            stMyShortCourseName, 
                                                                            fp_stErrorString
                                                                            );
                                            // Same mode check as in the receive-failure path: only
                                            // a reply in the mode held before allows a retry.
                                            if(nRet>0 && nMyProductUsageMode>0)
                                            {        
                                                if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable(Level.FINEST)))
                                                {
                                                    TQDebug.TQLogger.finest("Managed to restore client to DEMO mode usage of "+ stMyShortProductName + "/" + stMyShortCourseName );
                                                }
                                                // Loop around and attempt to re-send the transaction
                                                // if MaxAttempts not reached.
                                            }
                                            else if(nRet==0 && nMyProductUsageMode==PRODUCT_USAGE_MODE_FULL)
                                            {        
                                                if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable(Level.FINEST)))
                                                {
                                                    TQDebug.TQLogger.finest("Managed to restore client to FULL mode usage of "+ stMyShortProductName + "/" + stMyShortCourseName );
                                                }
                                                // Loop around and attempt to re-send the transaction
                                                // if MaxAttempts not reached.
                                            }
                                            else
                                            {
                                                if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable(Level.SEVERE)))
                                                {
                                                    TQDebug.TQLogger.severe("Could NOT restore client to original usage mode of "+ stMyShortProductName + "/" + stMyShortCourseName+"("+(nMyProductUsageMode==PRODUCT_USAGE_MODE_FULL?"FULL":"DEMO")+")");
                                                }
                                                fp_stErrorString.setLength(0);
                                                fp_stErrorString.append(RES.s("TQServer is not responding"));
                                                break;
                                            }
                                        }
                                        else // Nothing To do, reConnected and Logged in OK 
                                        {
                                            // Loop around and attempt to re-send the transaction
                                            // if MaxAttempts not reached.
                                        }
                                    } //  Re-Logon OK
                                    else // Logon Problems
                                    {
                                        // LANGUAGE BEING SET UP HERE.
                                        if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable(Level.SEVERE)))
                                        {
                                            TQDebug.TQLogger.severe("TQServer not responding: Re-Logon attempt failed - "+fp_stErrorString);
                                        }
                                        fp_stErrorString.setLength(0);
                                        fp_stErrorString.append(RES.s("TQServer is not responding"));
                                        break;
                                    }
                                }// Logged in previously
                                else
                                {
                                    // Nothing to do, reConnected OK    
                                    // Loop around and attempt to re-send the transaction
                                    // if MaxAttempts not reached.
                                }
                            } // reconnect OK
                            else
                            {
                                // LANGUAGE BEING SET UP HERE.
                                if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable(Level.SEVERE)))
                                {
                                    TQDebug.TQLogger.severe("TQServer not responding: Re-connection attempt failed - "+fp_stErrorString);
                                }
                                fp_stErrorString.setLength(0);
                                fp_stErrorString.append(RES.s("TQServer is not responding"));
                                break;
                            }
                        } // Not reached max attempts.
                    } // Could not send request.
                }while(true); // Attempt to resend transaction on socket error.
            } // If HTTP FORM exists
            else
            {
                String stErrorMessage = "TQServer not Located";
                // LANGUAGE BEING SET UP HERE.
                if ((TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable(Level.SEVERE)))
                {
                    TQDebug.TQLogger.severe(stErrorMessage);
                }
                fp_stErrorString.append(RES.s(stErrorMessage));
            }
        }// If initialised
        else
        {
            String stErrorMessage = "TQServerConnection not initialised";
            // LANGUAGE BEING SET UP HERE.
            if ((TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable(Level.SEVERE)))
            {
                TQDebug.TQLogger.severe(stErrorMessage);
            }
            fp_stErrorString.append(RES.s(stErrorMessage));
        }
    }// try
    catch(Exception e)
    {
        // A ClassCastException from a non-String pattern, a non-Document content object or a
        // non-Element row lands here. The lists may already hold part of the parsed rows when this
        // runs.
        nRetCode = -4;
        String stErrorMessage = "General Exception. Cannot process TQServer response - ";
        // LANGUAGE BEING SET UP HERE.
        if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable(Level.SEVERE)))
        {
            TQDebug.TQLogger.severe(stErrorMessage + e.getMessage());
            TQDebug.printStackTrace(e);
        }
        fp_stErrorString.append(RES.s(stErrorMessage) + e.getMessage());
    }
    catch(OutOfMemoryError e)
    {
        // OutOfMemoryError is caught before VirtualMachineError, its superclass, and that before
        // Error. Reversing this order makes the later catches unreachable, which Java rejects at
        // compile time.
        nRetCode = -4;
        String stErrorMessage = "Out of memory. Cannot process TQServer response - ";
        // LANGUAGE BEING SET UP HERE.
        if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable(Level.SEVERE)))
        {
            TQDebug.TQLogger.severe(stErrorMessage + e.getMessage());
            TQDebug.printStackTrace(e);
        }
        fp_stErrorString.append(RES.s(stErrorMessage) + e.getMessage());
    }
    catch(VirtualMachineError e)
    {
        nRetCode = -4;
        String stErrorMessage = "Java Virtual Machine Error. Cannot process TQServer Response - ";
        // LANGUAGE BEING SET UP HERE.
        if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable(Level.SEVERE)))
        {
            TQDebug.TQLogger.severe(stErrorMessage + e.getMessage());
            TQDebug.printStackTrace(e);
        }
        fp_stErrorString.append(RES.s(stErrorMessage) + e.getMessage());
    }
    catch(Error e)
    {
        nRetCode = -4;
        String stErrorMessage = "Java Virtual Machine General Error. Cannot process TQServer Response - ";
        // LANGUAGE BEING SET UP HERE.
        if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable(Level.SEVERE)))
        {
            TQDebug.TQLogger.severe(stErrorMessage + e.getMessage());
            TQDebug.printStackTrace(e);
        }
        fp_stErrorString.append(RES.s(stErrorMessage) + e.getMessage());
    }
    finally
    {
        // Runs for every negative code, including -3 from the not-initialised and no-form paths,
        // so any failed call ends the session. A zero-row result does not log off.
        if(nRetCode<0) // Some error.
        {
            if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable(Level.SEVERE)))
            {
                TQDebug.TQLogger.severe("User has become a zombie");
            }
            Logoff();
        }
    }
    return(nRetCode);
}// public int GetTQServerProperties(PropertyNames,PropertyValues,ErrorString)


	/**
	 * Asks the server to shut down with the given credentials. Returns 0 on success, -1 for server
	 * exception code 4002, -2 for any other server exception, -3 when not set up or the server
	 * stays unreachable, -4 for a bad or missing reply or a thrown error, and -5 when the server
	 * reports the shutdown failed. The error buffer is cleared first, so it only ever holds this
	 * call's message.
	 */
	public synchronized int Shutdown(String fp_stUserName, String fp_stUserPassword, StringBuffer fp_stErrorString) {
		// -3 is the result of every early return below until a server reply is read.
		int nRetCode = -3;
		try {
			fp_stErrorString.setLength(0);

			if (false == m_bIsInitialised){
				String stErrorMessage = "TQServerConnection not initialised";
				if (TQDebug.bLogging){
					if(TQDebug.TQLogger.isLoggable(Level.SEVERE)){
						TQDebug.TQLogger.severe(stErrorMessage);
					}
				}
				fp_stErrorString.append(RES.s(stErrorMessage));
				return nRetCode;
			}

			if (m_HttpForm == null){
				String stErrorMessage = "TQServer not Located";
				if(TQDebug.bLogging){
					if(TQDebug.TQLogger.isLoggable(Level.SEVERE)){
						TQDebug.TQLogger.severe(stErrorMessage);
					}
				}
				fp_stErrorString.append(RES.s(stErrorMessage));
				return nRetCode;
			}

			String stMyLoginID					= m_stLoginID;

			String stMyEncryptedUserName		= m_stEncryptedUserName;
			String stMyEncryptedUserPassword	= m_stEncryptedUserPassword;

			int nAttemptTX = 0;
			// Each attempt rebuilds and resends the whole request; a failed send or receive reconnects first
			while(true){
				nAttemptTX++;
				// Cleared on every attempt so arguments from a failed attempt are not sent twice.
				m_HttpForm.clearForm();
				String stPath = "/class-bin/tq.TQServer.Extensions.Shutdown";
				m_HttpForm.setPath(stPath);

				ManagePassword managePassword = new ManagePassword();
				// Only the user name is upper-cased; the password is encoded with its case kept.
				String stEncryptedUserName = managePassword.Encode(StringConverter.unicodeToAscii(fp_stUserName.toUpperCase()).toString());
				String stEncryptedUserPassword = managePassword.Encode(StringConverter.unicodeToAscii(fp_stUserPassword).toString());

				m_HttpForm.addRequestArgument("User Name", stEncryptedUserName);
				m_HttpForm.addRequestArgument("User Password", stEncryptedUserPassword);

				if (true == m_HttpForm.send(fp_stErrorString) ){
					if (true == m_HttpForm.receive(fp_stErrorString) ){
						break;
					}
					// One counter covers both send and receive failures. With
					// MaxTransactionAttempts at 3, the third failure of either kind returns -3
					// without reconnecting.
					if (nAttemptTX >= sm_TQProperties.getInt("MaxTransactionAttempts")){
						if (TQDebug.bLogging){
							if(TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
								TQDebug.TQLogger.severe("TQServer not responding: attempt " + nAttemptTX + " to receive failed - " + fp_stErrorString);
							}
						}
						// The low-level detail goes only to the log; the caller sees the generic
						// message.
						fp_stErrorString.setLength(0);
						fp_stErrorString.append(RES.s("TQServer is not responding"));
						return nRetCode;
					}

					if (TQDebug.bLogging){
						if(TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
							TQDebug.TQLogger.severe("Attempt " + nAttemptTX + " to receive failed - " + fp_stErrorString);
							TQDebug.TQLogger.severe("Re-attempting to connect to TQServer");
						}
					}

					if (true != this.reConnect(this.getHost(), this.getPort(), fp_stErrorString)){
						if (TQDebug.bLogging){
							if(TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
								TQDebug.TQLogger.severe("TQServer not responding: Re-connection attempt failed - " + fp_stErrorString);
							}
						}
						fp_stErrorString.setLength(0);
						fp_stErrorString.append(RES.s("TQServer is not responding"));
						return nRetCode;
					}
					continue;
				}

				if (nAttemptTX >= sm_TQProperties.getInt("MaxTransactionAttempts")) {
					if (TQDebug.bLogging){
						if(TQDebug.TQLogger.isLoggable(Level.SEVERE)){
							TQDebug.TQLogger.severe("TQServer not responding: attempt " + nAttemptTX + " to send failed - " + fp_stErrorString);
						}
					}
					fp_stErrorString.setLength(0);
					fp_stErrorString.append(RES.s("TQServer is not responding"));
					return nRetCode;
				}

				if (TQDebug.bLogging){
					if(TQDebug.TQLogger.isLoggable(Level.SEVERE)){
						TQDebug.TQLogger.severe("Attempt " + nAttemptTX +" to send failed - " + fp_stErrorString);
						TQDebug.TQLogger.severe("Re-attempting to connect to TQServer");
					}
				}

				if (true != this.reConnect(this.getHost(), this.getPort(), fp_stErrorString)){
					if (TQDebug.bLogging){
						if(TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
							TQDebug.TQLogger.severe("TQServer not responding: Re-connection attempt failed - " + fp_stErrorString);
						}
					}
					fp_stErrorString.setLength(0);
					fp_stErrorString.append(RES.s("TQServer is not responding"));
					return nRetCode;
				}
			}

			// The transport status is checked before the body is parsed. Server exceptions are
			// reported with their own message.
			if (m_HttpForm.getResponseMessage().equalsIgnoreCase("OK")) {
				if (TQDebug.bLogging){
					if(TQDebug.TQLogger.isLoggable(Level.FINE)){
						TQDebug.TQLogger.fine("Shutdown(): RECEIVE OK ");
					}
				}
			} else {
				if (TQDebug.bLogging){
					if(TQDebug.TQLogger.isLoggable(Level.SEVERE)){
						TQDebug.TQLogger.severe("Shutdown(): RECEIVE NOT OK - " + m_HttpForm.getExceptionMessage());
					}
				}
				if(4002 == m_HttpForm.getExceptionCode()){
					nRetCode = -1;
				}else{
					nRetCode = -2;
				}
				fp_stErrorString.append(m_HttpForm.getExceptionMessage());
				return nRetCode;
			}

			// Content that is not a Document throws ClassCastException, which is reported as -4.
			Document doc = (Document)m_HttpForm.getContent(fp_stErrorString);
			if (doc == null) {
				nRetCode = -4;
				String stErrorMessage = "Null document returned";
				if(TQDebug.bLogging){
					if (TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
						TQDebug.TQLogger.severe(stErrorMessage);
					}
				}
				fp_stErrorString.append(RES.s(stErrorMessage));
				return nRetCode;
			}

			// The reply's root tag alone decides the outcome, compared without regard to case.
			String stRoot = doc.getDocumentElement().getTagName();

			if (stRoot.equalsIgnoreCase("ShutdownSuccessful")) {
				nRetCode = 0;
				String stErrorMessage = "Shutdown Successful";
				if(TQDebug.bLogging){
					if (TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
						TQDebug.TQLogger.severe(stErrorMessage);
					}
				}
				return nRetCode;
			} else if (stRoot.equalsIgnoreCase("ShutdownFailed")) {
				nRetCode = -5;
				String stErrorMessage = "Shutdown Failed";
				if(TQDebug.bLogging){
					if (TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
						TQDebug.TQLogger.severe(stErrorMessage);
					}
				}
				fp_stErrorString.append(RES.s(stErrorMessage));
				return nRetCode;
			} else {
				nRetCode = -4;
				String stErrorMessage = "Unexpected Document root tag from TQServer - ";
				if(TQDebug.bLogging){
					if (TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
						TQDebug.TQLogger.severe(stErrorMessage + stRoot);
					}
				}
				fp_stErrorString.append(RES.s(stErrorMessage) + stRoot);
				return nRetCode;
			}
		} catch (Exception e) {
			nRetCode = -4;
			String stErrorMessage = "General Exception. Cannot process TQServer response - ";
			if(TQDebug.bLogging){
				if(TQDebug.TQLogger.isLoggable(Level.SEVERE)){
					TQDebug.TQLogger.severe(stErrorMessage + e.getMessage());
					TQDebug.printStackTrace(e);
				}
			}
			fp_stErrorString.append(RES.s(stErrorMessage) + e.getMessage());
			return nRetCode;
		} catch (OutOfMemoryError e) {
			nRetCode = -4;
			String stErrorMessage = "Out of memory. Cannot process TQServer response - ";
			if(TQDebug.bLogging){
				if(TQDebug.TQLogger.isLoggable(Level.SEVERE)){
					TQDebug.TQLogger.severe(stErrorMessage + e.getMessage());
					TQDebug.printStackTrace(e);
				}
			}
			fp_stErrorString.append(RES.s(stErrorMessage) + e.getMessage());
			return nRetCode;
		} catch (VirtualMachineError e) {
			nRetCode = -4;
			String stErrorMessage = "Java Virtual Machine Error. Cannot process TQServer Response - ";
			if(TQDebug.bLogging){
				if (TQDebug.TQLogger.isLoggable(Level.SEVERE)){
					TQDebug.TQLogger.severe(stErrorMessage + e.getMessage());
					TQDebug.printStackTrace(e);
				}
			}
			fp_stErrorString.append(RES.s(stErrorMessage) + e.getMessage());
			return nRetCode;
		} catch (Error e) {
			nRetCode = -4;
			String stErrorMessage = "Java Virtual Machine General Error. Cannot process TQServer Response - ";
			if(TQDebug.bLogging){
				if(TQDebug.TQLogger.isLoggable(Level.SEVERE)){
					TQDebug.TQLogger.severe(stErrorMessage + e.getMessage());
					TQDebug.printStackTrace(e);
				}
			}
			fp_stErrorString.append(RES.s(stErrorMessage) + e.getMessage());
			return nRetCode;
		} finally {
			// Every negative result logs the user off, including the early -3 returns.
			if (nRetCode < 0) {
				if (TQDebug.bLogging){
					if(TQDebug.TQLogger.isLoggable(Level.SEVERE)){
						TQDebug.TQLogger.severe("User has become a zombie");
					}
				}
				this.Logoff();
			}
		}
	}

	public TQProperties getTQProperties(){
		return TQServerConnection.sm_TQProperties;
	}

	/**
	 * Logs off only when the connection was initialised and a server form exists.
	 */
	public synchronized void close() {
		if (true == m_bIsInitialised){
			if (m_HttpForm != null){
				this.Logoff();
			}
		}
	}


    /****************************************************************/
    /**********	    Configuration File and Log Routines    **********/
    /****************************************************************/

    /** Load the TQProperties of the TQTable.
     * Fills fp_stErrorString with the error text and returns 
     * whether the properties could be loaded. */
    private boolean getTQProperties(URL fp_PropertiesFileURL, StringBuffer fp_stErrorString)
    {
		// bOK becomes false only through the applet-mode unicast checks or an IOException or
		// SecurityException. Every other bad entry is silently replaced by its default.
		boolean bOK = true;
        // The buffer is cleared first, so on success the caller always finds it empty.
        fp_stErrorString.setLength(0);
        
		// serialize through the class since the properties are shared static state
		synchronized(getClass())
		{
			// Loading happens only while no properties are held. Once a load succeeds, later calls
			// skip all validation and return true with an empty error string. After a failure the
			// properties are reset to null, so the next call loads from the file again.
			if (sm_TQProperties == null)
			{
				try
				{       
					String s = null;                                        
					sm_TQProperties = new TQProperties(fp_PropertiesFileURL);
	    	
					try
					{
						// The value is read only to prove that it parses. A missing or malformed
						// entry is replaced by 0, so later getInt calls on this key succeed.
						sm_TQProperties.getInt("LocateServerTimeout");
					}
					catch (MalformedResourceException e)
					{
						if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.INFO)) TQDebug.TQLogger.info("Bad LocateServerTimeout flag specified in properties file " + sm_TQProperties.getPropertyFileURL() + ". Assuming default value 0");
						sm_TQProperties.setProperty("LocateServerTimeout", String.valueOf(0));
					}
					catch (MissingResourceException e)
					{
						if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.INFO)) TQDebug.TQLogger.info("No LocateServerTimeout flag specified in properties file " + sm_TQProperties.getPropertyFileURL() + ". Assuming default value 0");
						sm_TQProperties.setProperty("LocateServerTimeout", String.valueOf(0));
					}
	        
					try
					{
						int n = sm_TQProperties.getInt("MaxTransactionAttempts");
						// Only negative counts are replaced by 2. Zero is accepted.
						if (n < 0)
						{
							if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning("Bad MaxTransactionAttempts (" + n + ") specified in properties file " + sm_TQProperties.getPropertyFileURL() + ". Assuming default value (2).");
							sm_TQProperties.setProperty("MaxTransactionAttempts", String.valueOf(2));
						}
					}
					catch (MalformedResourceException e)
					{
						if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.INFO)) TQDebug.TQLogger.info("Bad MaxTransactionAttempts flag specified in properties file " + sm_TQProperties.getPropertyFileURL() + ". Assuming default value 2");
						sm_TQProperties.setProperty("MaxTransactionAttempts", String.valueOf(2));
					}
					catch (MissingResourceException e)
					{
						if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.INFO)) TQDebug.TQLogger.info("No MaxTransactionAttempts flag specified in properties file " + sm_TQProperties.getPropertyFileURL() + ". Assuming default value 2");
						sm_TQProperties.setProperty("MaxTransactionAttempts", String.valueOf(2));
					}
	        
					s = sm_TQProperties.getString("LicenceKey");
					// An empty or undecodable key is stored as an empty string. Later readers then
					// get "" and not null or the rejected text.
					if (s == null || s.length() == 0)
					{
						if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning(new StringBuffer("No \"LicenceKey\" entry specified in properties file ").append(sm_TQProperties.getPropertyFileURL()).toString());
						sm_TQProperties.setProperty("LicenceKey", "");
					}
					else
					{
						Licence l1;
	
						l1 = new tq.utils.Licence();
						// A null result from Decode is treated as a bad key.
						if (l1.Decode(s) == null)
						{
							if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning(new StringBuffer("Bad \"LicenceKey\" entry (").append(s).append(") specified in properties file ").append(sm_TQProperties.getPropertyFileURL()).toString());
							sm_TQProperties.setProperty("LicenceKey", "");
						}
					}
	                
					s = sm_TQProperties.getString("LicenceKey_2");
					if (s == null || s.length() == 0)
					{
						if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning(new StringBuffer("No \"LicenceKey_2\" entry specified in properties file ").append(sm_TQProperties.getPropertyFileURL()).toString());
						sm_TQProperties.setProperty("LicenceKey_2", "");
					}
					else
					{
						Licence l;
	
						l = new tq.utils.Licence();
						if (l.Decode(s) == null)
						{
							if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning(new StringBuffer("Bad \"LicenceKey_2\" entry (").append(s).append(") specified in properties file ").append(sm_TQProperties.getPropertyFileURL()).toString());
							sm_TQProperties.setProperty("LicenceKey_2", "");
						}
					}
	                
					s = sm_TQProperties.getString("LicenceKey_3");
					if (s == null || s.length() == 0)
					{
						if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning(new StringBuffer("No \"LicenceKey_3\" entry specified in properties file ").append(sm_TQProperties.getPropertyFileURL()).toString());
						sm_TQProperties.setProperty("LicenceKey_3", "");
					}
					else
					{
						Licence l;
	
						l = new tq.utils.Licence();
						if (l.Decode(s) == null)
						{
							if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning(new StringBuffer("Bad \"LicenceKey_3\" entry (").append(s).append(") specified in properties file ").append(sm_TQProperties.getPropertyFileURL()).toString());
							sm_TQProperties.setProperty("LicenceKey_3", "");
						}
					}
	                
					/****************************************************************
					*									*
					*	Get or set the TCP/IP SOCKET OPEN Timeout value		*
					*									*
					*	No limitation on the range, everything is good		*
					*									*
					****************************************************************/
					try
					{
						// The result is discarded. Only a missing or non-integer entry is
						// replaced, by 20000.
						sm_TQProperties.getInt("TCPSocketOpenTimeout");
					}
					catch (MalformedResourceException e)
					{
						if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.INFO)) TQDebug.TQLogger.info("Bad TCPSocketOpenTimeout flag specified in properties file " + sm_TQProperties.getPropertyFileURL() + ". Assuming default value 20000");
						sm_TQProperties.setProperty("TCPSocketOpenTimeout", String.valueOf(20000));
					}
					catch (MissingResourceException e)
					{
						if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.INFO)) TQDebug.TQLogger.info("No TCPSocketOpenTimeout flag specified in properties file " + sm_TQProperties.getPropertyFileURL() + ". Assuming default value 20000");
						sm_TQProperties.setProperty("TCPSocketOpenTimeout", String.valueOf(20000));
					}
		
					/****************************************************************
					*									*
					*	Get or set the TCP/IP SOCKET READ Timeout value		*
					*									*
					*	No limitation on the range, everything is good		*
					*									*
					****************************************************************/
					try
					{
						// Only a missing or non-integer entry is replaced, by 60000. Any integer
						// is kept.
						sm_TQProperties.getInt("TCPSocketReadTimeout");
					}
					catch (MalformedResourceException e)
					{
						if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning("Bad TCPSocketReadTimeout flag specified in properties file " + sm_TQProperties.getPropertyFileURL() + ". Assuming default value 60000");
						sm_TQProperties.setProperty("TCPSocketReadTimeout", String.valueOf(60000));
					}
					catch (MissingResourceException e)
					{
						if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning("No TCPSocketReadTimeout flag specified in properties file " + sm_TQProperties.getPropertyFileURL() + ". Assuming default value 60000");
						sm_TQProperties.setProperty("TCPSocketReadTimeout", String.valueOf(60000));
					}
		
					/********************************************************************
					*										    *
					*	Get or set the UDP SOCKET READ Timeout value			    *
					*										    *
					*	No limitation on the range, everything is good			    *
					*										    *
					********************************************************************/
	            
					try
					{
						// Only a missing or non-integer entry is replaced, by 10000. Any integer
						// is kept.
						sm_TQProperties.getInt("UDPSocketReadTimeout");
					}
					catch (MalformedResourceException e)
					{
						if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning("Bad UDPSocketReadTimeout flag specified in properties file " + sm_TQProperties.getPropertyFileURL() + ". Assuming default value 10000");
						sm_TQProperties.setProperty("UDPSocketReadTimeout", String.valueOf(10000));
					}
					catch (MissingResourceException e)
					{
						if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning("No UDPSocketReadTimeout flag specified in properties file " + sm_TQProperties.getPropertyFileURL() + ". Assuming default value 10000");
						sm_TQProperties.setProperty("UDPSocketReadTimeout", String.valueOf(10000));
					}
		
					/****************************************************************
					*									*
					*	Check the validity of the install folder entry		*
					*									*
					****************************************************************/
					s = sm_TQProperties.getString("InstallFolder");
					if (s == null || s.length() == 0)
					{
						if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning("No \"InstallFolder\" entry specified in properties file " + sm_TQProperties.getPropertyFileURL() + ". Assuming default value (\"." + System.getProperty("file.separator") + "\").");
						// The default is the current directory with the platform separator, for
						// example "./" where the separator is "/".
						sm_TQProperties.setProperty("InstallFolder", "." + System.getProperty("file.separator"));
					}
					else if (m_ParentApplet == null)
					{
						/*
						* The InstallFolder entry has been specified, now check if it is a valid local directory
						*/
						RationalPath rp = new RationalPath(s,true);
						if ((rp == null) || (false == rp.isDirectory()))
						{
							if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning("Bad \"InstallFolder\" entry (" + s + ") specified in properties file " + sm_TQProperties.getPropertyFileURL() + ". Assuming default value (\"." + System.getProperty("file.separator") + "\").");
							sm_TQProperties.setProperty("InstallFolder", "." + System.getProperty("file.separator"));
						}
						else if (false == rp.isURL())
						{
							/* A valid Install folder has been specified */
							sm_TQProperties.setProperty("InstallFolder", rp.getPath());
						}
						else
						{
							if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning("Bad \"InstallFolder\" entry (" + s + ") specified in properties file " + sm_TQProperties.getPropertyFileURL() + ". Assuming default value (\"." + System.getProperty("file.separator") + "\").");
							sm_TQProperties.setProperty("InstallFolder", "." + System.getProperty("file.separator"));
						}
					}
					
					/****************************************************************
					*									*
					*	Check the validity of the volatile data folder		*
					*									*
					****************************************************************/
					s = sm_TQProperties.getString("VolatileDataFolder");
					if (s == null || s.length() == 0)
					{
						if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning("No \"VolatileDataFolder\" entry specified in properties file " + sm_TQProperties.getPropertyFileURL() + ". Assuming default value (\"" + sm_TQProperties.getString("InstallFolder") + "\").");
						// This default copies InstallFolder, so InstallFolder must already be
						// validated and normalised above. Reordering these two blocks would copy
						// an unchecked or missing value.
						sm_TQProperties.setProperty("VolatileDataFolder", sm_TQProperties.getString("InstallFolder"));
					}
					else if (m_ParentApplet == null)
					{
						/*
						* The VolatileDataFolder entry has been specified, now check if it is a valid local directory
						*/
						RationalPath rp = new RationalPath(s,true);
						if ((rp == null) || (false == rp.isDirectory()))
						{
							if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning("Bad \"VolatileDataFolder\" entry (" + s + ") specified in properties file " + sm_TQProperties.getPropertyFileURL() + ". Assuming default value (\"" + sm_TQProperties.getString("InstallFolder") + "\").");
							sm_TQProperties.setProperty("VolatileDataFolder", sm_TQProperties.getString("InstallFolder"));
						}
						else if (false == rp.isURL())
						{
							/* A valid volatile data folder has been specified */
							sm_TQProperties.setProperty("VolatileDataFolder", rp.getPath());
						}
						else
						{
							if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning("Bad \"VolatileDataFolder\" entry (" + s + ") specified in properties file " + sm_TQProperties.getPropertyFileURL() + ". Assuming default value (\"" + sm_TQProperties.getString("InstallFolder") + "\").");
							sm_TQProperties.setProperty("VolatileDataFolder", sm_TQProperties.getString("InstallFolder"));
						}
					}
					
					/****************************************************************
					*									*
					*	Check the validity of the keep alive interval entry	*
					*									*
					****************************************************************/
					if (m_ParentApplet != null)
					{
						/* We are running as an applet so take care of the keep alive method */
						s = sm_TQProperties.getString("KeepAliveInterval");
						try
						{
							if (s == null || s.length() == 0)
							{
								if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning("No KeepAliveInterval specified in properties file " + sm_TQProperties.getPropertyFileURL() + ". Assuming default value (300000).");
								sm_TQProperties.setProperty("KeepAliveInterval", String.valueOf(300000));
							}
							else if (Integer.parseInt(s) < 60000)
							{
								// Change the value
								if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning("Bad KeepAliveInterval (" + s + ") specified in properties file " + sm_TQProperties.getPropertyFileURL() + ". Assuming default value (300000).");
								sm_TQProperties.setProperty("KeepAliveInterval", String.valueOf(300000));
							}
						}
						catch (NumberFormatException  e)
						{
							// Not a number
							if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning("Bad KeepAliveInterval (" + s + ") specified in properties file " + sm_TQProperties.getPropertyFileURL() + ". Assuming default value (300000).");
							sm_TQProperties.setProperty("KeepAliveInterval", String.valueOf(300000));
						}
	
						/***************************************************************************************/
						/* The player's connection is done in UNICAST only so he must specify a valid		   */
						/* codebase server and port number to connect to. No need to check the MULTICAST values	   */
						/***************************************************************************************/
						s = sm_TQProperties.getString("UnicastIPAddress");
						if (s == null || s.length() == 0)
						{
							// In applet mode a missing UnicastIPAddress makes the whole load fail.
							// The standalone branch only logs the same case.
							fp_stErrorString.append(RES.s("No UnicastIPAddress specified in properties file ")).append(m_PropertiesFileURL.toString());
							bOK = false;
						}
						else
						{
							if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING))
							{
								TQDebug.TQLogger.warning("The Properties file indicates a unicast address of : " + s);
								TQDebug.TQLogger.warning("The host name extracted from the properties file URL is : " + this.m_PropertiesFileURL.getHost());
							}
							    
							// Check if code base IP address correponds to properties' one  
							InetAddress propertiesFileUnicastIPAddress,codebaseUnicastIPAddress;
							    
							propertiesFileUnicastIPAddress = PhysicalNetworkAddressList.getInetAddress(s);
							codebaseUnicastIPAddress = PhysicalNetworkAddressList.getInetAddress(s);
								
							if (propertiesFileUnicastIPAddress == null)
							{                                
								fp_stErrorString.append(RES.s("Bad UnicastIPAddress (")).append(s).append(RES.s(") specified in properties file ")).append(m_PropertiesFileURL.toString());
								bOK = false;	    			
							}
							else if (codebaseUnicastIPAddress == null)
							{
								fp_stErrorString.append(RES.s("Bad codebase address (")).append(this.m_PropertiesFileURL.getHost()).append(")");
								bOK = false;
							}
							else if (!propertiesFileUnicastIPAddress.equals(codebaseUnicastIPAddress))
							{
								fp_stErrorString.append(RES.s("UnicastIPAddress (")).append(s).append(RES.s(") specified in properties file ")).append(m_PropertiesFileURL.toString()).append(RES.s(" does not match codebase (")).append(this.m_PropertiesFileURL.getHost()).append(")");
								if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING))
								{
									TQDebug.TQLogger.warning(fp_stErrorString.toString());
									TQDebug.TQLogger.warning("Ignoring the supplied CodeBase address & assuming the entry for \"UnicastIPAddress\" in the properties file");
								}
							}
							else
							{
							
								s = sm_TQProperties.getString("UnicastPortNumber");
								try
								{
									/* All right, we have a valid unicast ip address but it makes sense to test if
										the port number is valid (ie. higher than the reserved ports and smaller than the maximum port number)
									*/
									if ((s == null) || (s.length() == 0))
									{
										fp_stErrorString.append(RES.s("No UnicastPortNumber specified in properties file ")).append(m_PropertiesFileURL.toString()).append(RES.s(". Assuming default value (")).append(4774).append(")");
										sm_TQProperties.setProperty("UnicastPortNumber", String.valueOf(4774));
										// In applet mode a missing or out-of-range port is fatal,
										// unlike in standalone mode where it is only logged. The
										// default written here does not outlive the failed load,
										// because the finally block discards the properties.
										bOK = false;
									}
									else if ((Integer.parseInt(s) <= 1023) || (Integer.parseInt(s) >= 65535))
									{
										fp_stErrorString.append(RES.s("Bad UnicastPortNumber (")).append(s).append(RES.s(") specified in properties file ")).append(m_PropertiesFileURL.toString()).append(RES.s(". Assuming default value (")).append(4774).append(")");
										sm_TQProperties.setProperty("UnicastPortNumber", String.valueOf(4774));
										bOK = false;
									}
								}
								catch (NumberFormatException e)
								{
									fp_stErrorString.append(RES.s("Bad UnicastPortNumber (")).append(s).append(RES.s(") specified in properties file ")).append(m_PropertiesFileURL.toString()).append(RES.s(". Assuming default value (")).append(4774).append(")");
									sm_TQProperties.setProperty("UnicastPortNumber", String.valueOf(4774));
									bOK = false;
								}
							}
						}    // valid unicast ip address in properties
						// In applet mode the gathered error text is also logged at SEVERE before
						// it is returned to the caller.
						if (false == bOK)
						{
							if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)) TQDebug.TQLogger.severe(fp_stErrorString.toString());
						}
					}   // Check only for unicast configuration
					else
					{
						/*
						**	Check the validity of the SINGLEMACHINE boolean flag, it defaults to true
						*/
						s = sm_TQProperties.getString("SingleMachine");
						if (s == null || s.length() == 0)
						{
							if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning("No SingleMachine flag specified in properties file " + sm_TQProperties.getPropertyFileURL() + ". Assuming default value (SingleMachine=true).");
							sm_TQProperties.setProperty("SingleMachine", "true");
						}
						else
							try
							{
								// Called only for its MalformedResourceException, which triggers
								// the default of true.
								sm_TQProperties.getBoolean("SingleMachine");
							}
							catch (MalformedResourceException e)
							{
								if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning("Bad SingleMachine flag (" + s + ") specified in properties file " + sm_TQProperties.getPropertyFileURL() + ". Assuming default value (SingleMachine=true).");
								sm_TQProperties.setProperty("SingleMachine", "true");
							}
	
						/*
						**	Check for the Keep Alive interval, but only if this install is not a single machine one
						*/
						if (false == (sm_TQProperties.getBoolean("SingleMachine")))
						{
							s = sm_TQProperties.getString("KeepAliveInterval");
							try
							{
								if (s == null || s.length() == 0)
								{
									if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning("No KeepAliveInterval specified in properties file " + sm_TQProperties.getPropertyFileURL() + ". Assuming default value (300000).");
									sm_TQProperties.setProperty("KeepAliveInterval", String.valueOf(300000));
								}
								else if (Integer.parseInt(s) < 60000)
								{
									// Change the value
									if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning("Bad KeepAliveInterval (" + s + ") specified in properties file " + sm_TQProperties.getPropertyFileURL() + ". Assuming default value (300000).");
									sm_TQProperties.setProperty("KeepAliveInterval", String.valueOf(300000));
								}
							}
							catch (NumberFormatException  e)
							{
								// Not a number
								if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning("Bad KeepAliveInterval (" + s + ") specified in properties file " + sm_TQProperties.getPropertyFileURL() + ". Assuming default value (300000).");
								sm_TQProperties.setProperty("KeepAliveInterval", String.valueOf(300000));
							}
						}
						
						/*
						**	Do what has to be done depending on the SINGLEMACHINE flag
						**	If the flag was specified to true then the Unicast Address is set to localhost
						**	Otherwise the value from the properties file is checked
						*/
						if (true == (sm_TQProperties.getBoolean("SingleMachine")))
						{
							/*
							**	Set the value to localhost
							*/
							if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning("Assuming UnicastIPAddress = 127.0.0.1");
							sm_TQProperties.setProperty("UnicastIPAddress", "127.0.0.1");
						}
						else
						{
							/*
							**	Extract the value of the UnicastIPAddress from the properties file and check it
							*/
							s = sm_TQProperties.getString("UnicastIPAddress");
							if (s == null || s.length() == 0)
							{
								if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning("No UnicastIPAddress specified in properties file " + m_PropertiesFileURL.toString());
								if (true == (sm_TQProperties.getBoolean("SingleMachine")))
								{
									if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning("Assuming default (SingleMachine) UnicastIPAddress = 127.0.0.1");
									sm_TQProperties.setProperty("UnicastIPAddress", "127.0.0.1");
								}
							}
							else if (PhysicalNetworkAddressList.getInetAddress(s) == null)
							{
								if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning("Bad UnicastIPAddress (" + s + ") specified in properties file " + m_PropertiesFileURL.toString());
								if (true == (sm_TQProperties.getBoolean("SingleMachine")))
								{
									if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning("Assuming default (SingleMachine) UnicastIPAddress = 127.0.0.1");
									sm_TQProperties.setProperty("UnicastIPAddress", "127.0.0.1");
								}
							}
						}
	
						/*
						**	Extract the value of the UnicastPortNumber from the properties file and check it
						*/
						s = sm_TQProperties.getString("UnicastPortNumber");
						try
						{
							/* The port number must be higher than the reserved ports and smaller than the maximum port number */
							if ((s == null) || (s.length() == 0))
							{
								if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning("No UnicastPortNumber specified in properties file " + sm_TQProperties.getPropertyFileURL() + ". Assuming default value (4774)."); 
								sm_TQProperties.setProperty("UnicastPortNumber", String.valueOf(4774));
							}
							else if ((Integer.parseInt(s) <= 1023) || (Integer.parseInt(s) >= 65535))
							{
								if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning("Bad UnicastPortNumber (" + s + ") specified in properties file " + sm_TQProperties.getPropertyFileURL() + ". Assuming default value (4774).");
								sm_TQProperties.setProperty("UnicastPortNumber", String.valueOf(4774));
							}
						}
						catch (NumberFormatException e)
						{
							if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning("Bad UnicastPortNumber (" + s + ") specified in properties file " + sm_TQProperties.getPropertyFileURL() + ". Assuming default value (4774).");
							sm_TQProperties.setProperty("UnicastPortNumber", String.valueOf(4774));
						}
						
						/*
						** 	Get the port number for the multicast stuff
						*/
						s = sm_TQProperties.getString("MulticastPortNumber");
						try
						{
							if ((s == null) || (s.length() == 0))
							{
								if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning("No MulticastPortNumber specified in properties file " + m_PropertiesFileURL.toString() + ". Assuming default value (2001).");
								sm_TQProperties.setProperty("MulticastPortNumber", String.valueOf(2001));
							}
							else if ((Integer.parseInt(s) <= 1023) || (Integer.parseInt(s) >= 65535))
							{
								if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning("Bad MulticastPortNumber (" + s + ") specified in properties file " + m_PropertiesFileURL.toString() + ". Assuming default value (2001).");
								sm_TQProperties.setProperty("MulticastPortNumber", String.valueOf(2001));
							}
						}
						catch (NumberFormatException e)
						{
							if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning("Bad MulticastPortNumber (" + s + ") specified in properties file " + m_PropertiesFileURL.toString() + ". Assuming default value (2001).");
							sm_TQProperties.setProperty("MulticastPortNumber", String.valueOf(2001));
						}
	
						/*
						** 	Get the time to live value for the multicast sniffer
						*/
						s = sm_TQProperties.getString("TimeToLive");
						try
						{
							if ((s == null) || (s.length() == 0))
							{
								// The TimeToLive default depends on SingleMachine: 10 for a
								// single-machine install, 255 for a networked one. This check must
								// stay after SingleMachine is validated.
								if (true == (sm_TQProperties.getBoolean("SingleMachine")))
								{
									if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning("No Multicast TimeToLive specified in properties file " + m_PropertiesFileURL.toString() + ". Assuming default value for singlemachine installation (10).");
									sm_TQProperties.setProperty("TimeToLive", String.valueOf(10));
								}
								else
								{
									if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning("No Multicast TimeToLive specified in properties file " + m_PropertiesFileURL.toString() + ". Assuming default value for networked installation (255).");
									sm_TQProperties.setProperty("TimeToLive", String.valueOf(255));
								}
							}
							else if ((Integer.parseInt(s) < 0) || (Integer.parseInt(s) > 255))
							{
								if (true == (sm_TQProperties.getBoolean("SingleMachine")))
								{
									if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning("Bad Multicast TimeToLive (" + s + ") specified in properties file " + m_PropertiesFileURL.toString() + ". Assuming default value for singlemachine installation (10).");
									sm_TQProperties.setProperty("TimeToLive", String.valueOf(10));
								}
								else
								{
									if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning("Bad Multicast TimeToLive (" + s + ") specified in properties file " + m_PropertiesFileURL.toString() + ". Assuming default value for networked installation (255).");
									sm_TQProperties.setProperty("TimeToLive", String.valueOf(255));
								}
							}
						}
						catch (NumberFormatException e)
						{
							if (true == (sm_TQProperties.getBoolean("SingleMachine")))
							{
								if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning("Bad Multicast TimeToLive (" + s + ") specified in properties file " + m_PropertiesFileURL.toString() + ". Assuming default value for singlemachine installation (10).");
								sm_TQProperties.setProperty("TimeToLive", String.valueOf(10));
							}
							else
							{
								if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning("Bad Multicast TimeToLive (" + s + ") specified in properties file " + m_PropertiesFileURL.toString() + ". Assuming default value for networked installation (255).");
								sm_TQProperties.setProperty("TimeToLive", String.valueOf(255));
							}
						}
	            		        			
						/*
						** 	Get the multicast IP address for the multicast sniffer
						*/
						s = sm_TQProperties.getString("MulticastIPAddress");
						if ((s == null) || (s.length() == 0))
						{
							if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning("No MulticastIPAddress specified in properties file " + m_PropertiesFileURL.toString() + ". Assuming default value (239.40.87.2).");
							sm_TQProperties.setProperty("MulticastIPAddress", "239.40.87.2");
						}
						else
						{
							InetAddress multicastIPAddress = PhysicalNetworkAddressList.getInetAddress(s);
							// A resolvable address is still rejected unless it is a multicast
							// address, so an ordinary unicast address falls back to the default.
							if ((multicastIPAddress == null) || (false == multicastIPAddress.isMulticastAddress()))
							{
								// Not a valid ip or valid ip but not a multicast address
								if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning("Bad MulticastIPAddress (" + s + ") specified in properties file " + m_PropertiesFileURL.toString() + ". Assuming default value (239.40.87.2).");
								sm_TQProperties.setProperty("MulticastIPAddress", "239.40.87.2");
							}
						}
					}
				}
				catch (IOException e)
				{
					bOK = false;
					// Any text already gathered in the error buffer is replaced by the exception
					// message, so the caller sees only the I/O or security failure.
					fp_stErrorString.setLength(0);
					fp_stErrorString.append(e.getMessage());
					if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)) TQDebug.TQLogger.severe(fp_stErrorString.toString());
				}
				catch (SecurityException e)
				{
					bOK = false;
					fp_stErrorString.setLength(0);
					fp_stErrorString.append(e.getMessage());
					if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)) TQDebug.TQLogger.severe(fp_stErrorString.toString());
				}
				finally
				{
					// This finally block runs only when this call attempted a load. It dumps the
					// properties only on success, but always dumps the system properties.
					if (bOK && sm_TQProperties != null)
						sm_TQProperties.listAllPropertiesToDebug();
					listAllSystemPropertiesToDebug();
					// A failed load closes the properties and sets them back to null. Any defaults
					// written during validation are discarded with them, including the
					// UnicastPortNumber default set in applet mode.
					if ((false == bOK) && (sm_TQProperties != null))
					{
						sm_TQProperties.close();
						sm_TQProperties = null;
					}
				}
			}
		}
        return bOK;
    }


	private	void listAllSystemPropertiesToDebug() {
		if (TQDebug.bLogging) {
			if (TQDebug.TQLogger.isLoggable(Level.INFO)) {
				TQDebug.TQLogger.info("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!CURRENT SYSTEM PROPERTIES!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				try {
					Properties systemProperties = System.getProperties();
					// Under a security manager, System.getProperties() can throw
					// SecurityException. Only that exception is caught, and logging just stops.
					Enumeration e = systemProperties.propertyNames();
					while (e.hasMoreElements() ) {
						String stKey = e.nextElement().toString();
						TQDebug.TQLogger.info(stKey+"="+systemProperties.getProperty(stKey));
					}
				} catch (SecurityException e) {
					TQDebug.TQLogger.info("Unable to log current System properties - Security Exception");
				}
			}
		}
	}

	/**
	 * Login to server
	 */
	public synchronized int AttemptLogon(String fp_stUserName, String fp_stEncryptedAsciiUserName, String fp_stEncryptedAsciiUserPassword, StringBuffer fp_stErrorString) {
		// Return codes: 0 logged on, -5 server answered LogonFailed, -4 unexpected root tag, null
		// document or caught exception/error, -1 response not OK with exception code 4002, -2
		// response not OK with any other code, -3 not initialised, no form or send failed. A
		// failed receive sets no code, so it keeps this initial -3.
		int nRetCode = -3;
		try {
			fp_stErrorString.setLength(0);
			if (true == m_bIsInitialised) {
				if (m_HttpForm != null) {
					setSplashScreenStatusText(RES.s("Authenticating user"));
					m_HttpForm.clearForm();
					m_HttpForm.setPath("/class-bin/tq.TQServer.Extensions.Logon");
					m_HttpForm.addRequestArgument("User Name", fp_stEncryptedAsciiUserName);
					m_HttpForm.addRequestArgument("User Password", fp_stEncryptedAsciiUserPassword);
					fp_stErrorString.setLength(0);
					if (true == m_HttpForm.send(fp_stErrorString)) {
						if (true == m_HttpForm.receive(fp_stErrorString)) {
							if ((m_HttpForm.getResponseMessage()).equalsIgnoreCase("OK")) {
								if (true == TQDebug.bLogging) {
									if (TQDebug.TQLogger.isLoggable(Level.FINE)) {
										TQDebug.TQLogger.fine("AttemptLogon(): RECEIVE OK ");
									}
								}
								Document doc =  (Document) m_HttpForm.getContent(fp_stErrorString);
								if (doc != null) {
									String stRoot = doc.getDocumentElement().getTagName();
									if (stRoot.equalsIgnoreCase("LogonSuccessful"))	{
											if (true == TQDebug.bLogging) {
												if (TQDebug.TQLogger.isLoggable(Level.INFO)) {
													TQDebug.TQLogger.info("Logon Succeeded");
												}
											}
											m_stLoginID = fp_stUserName;

											m_stEncryptedUserName = fp_stEncryptedAsciiUserName;
											m_stEncryptedUserPassword = fp_stEncryptedAsciiUserPassword;

											//+Time logged on
											m_nTimeLoggedOn = System.currentTimeMillis();
											// The keep-alive thread is started only after the
											// credentials and logon time are stored, and only in
											// networked mode. It runs while the connection stays
											// initialised and the form is non-null.
											if (sm_TQProperties.getBoolean("SingleMachine")) {
												//Single machine: no Keep Alive thread is run
											} else {
												//Keep Alive thread - periodically sends a keep alive request to the TQServer
												m_KeepAliveThread = new KeepAliveThread(this);
												m_KeepAliveThread.start();
											}

											//-Time logged on

											nRetCode = 0;
										} else {
											if (stRoot.equalsIgnoreCase("LogonFailed")) {
												nRetCode = -5;
												if (true == TQDebug.bLogging) {
													if (TQDebug.TQLogger.isLoggable(Level.INFO)) {
														TQDebug.TQLogger.info("Logon Failed");
													}
												}
												fp_stErrorString.append(RES.s("Logon Failed"));

											} else {
												nRetCode = -4;
												String stErrorMessage = "Unexpected Document root tag from TQServer - ";
												if (true == TQDebug.bLogging) {
													if (TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
														TQDebug.TQLogger.severe(stErrorMessage + stRoot);
													}
												}
												fp_stErrorString.append(RES.s(stErrorMessage) + stRoot);
											}
										}
								} else {
									nRetCode = -4;
									String stErrorMessage = "Null document returned";
									if (true == TQDebug.bLogging) {
										if (TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
											TQDebug.TQLogger.severe(stErrorMessage);
										}
									}
									fp_stErrorString.append(RES.s(stErrorMessage));
								}
							} else {
								if (true == TQDebug.bLogging) {
									if (TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
										TQDebug.TQLogger.severe("AttemptLogon(): RECEIVE NOT OK - " + m_HttpForm.getExceptionMessage());
									}
								}
								if (4002 == m_HttpForm.getExceptionCode()) {
									nRetCode = -1;
								} else {
									nRetCode = -2;
								}
								fp_stErrorString.append( m_HttpForm.getExceptionMessage());
							}
						} else {
							if (TQDebug.bLogging) {
								if (TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
									TQDebug.TQLogger.severe("TQServer is not responding (receive failed) - " + fp_stErrorString.toString());
								}
							}
							// The form has already written its own reason into the buffer, so the
							// prefix is inserted in front of it rather than appended.
							fp_stErrorString.insert(0, RES.s("TQServer is not responding - "));
						}
					} else {
						nRetCode = -3;
						if (TQDebug.bLogging) {
							if (TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
								TQDebug.TQLogger.severe("TQServer is not responding (send failed) - " + fp_stErrorString.toString());
							}
						}
						fp_stErrorString.insert(0, RES.s("TQServer is not responding - "));
					}
				} else {
					nRetCode = -3;
						String stErrorMessage = "TQServer not Located";
					if (TQDebug.bLogging) {
						if (TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
							TQDebug.TQLogger.severe(stErrorMessage);
						}
					}
					fp_stErrorString.append(RES.s(stErrorMessage));
				}
			} else {
				nRetCode = -3;
				String stErrorMessage = "TQServerConection not initialised";
				if (TQDebug.bLogging) {
					if (TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
						TQDebug.TQLogger.severe(stErrorMessage);
					}
				}
				fp_stErrorString.append(RES.s(stErrorMessage));
			}
		} catch (Exception e) {
			nRetCode = -4;
			String stErrorMessage = "General Exception. Cannot process TQServer response - ";
			if (true == TQDebug.bLogging) {
				if (TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
					TQDebug.TQLogger.severe(stErrorMessage + e.getMessage());
					TQDebug.printStackTrace(e);
				}
			}
			fp_stErrorString.append(RES.s(stErrorMessage) + e.getMessage());
    	} catch (OutOfMemoryError e) {
			nRetCode = -4;
			String stErrorMessage = "Out of memory. Cannot process TQServer response - ";
			if (true == TQDebug.bLogging) {
				if (TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
					TQDebug.TQLogger.severe(stErrorMessage + e.getMessage());
					TQDebug.printStackTrace(e);
				}
			}
			fp_stErrorString.append(RES.s(stErrorMessage) + e.getMessage());
    	} catch (VirtualMachineError e) {
			nRetCode = -4;
			String stErrorMessage = "Java Virtual Machine Error. Cannot process TQServer Response - ";
			if (true == TQDebug.bLogging) {
				if (TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
					TQDebug.TQLogger.severe(stErrorMessage + e.getMessage());
					TQDebug.printStackTrace(e);
				}
			}
			fp_stErrorString.append(RES.s(stErrorMessage) + e.getMessage());
    	}catch (Error e) {
			nRetCode = -4;
			String stErrorMessage = "Java Virtual Machine General Error. Cannot process TQServer Response - ";
			if (true == TQDebug.bLogging) {
				if (TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
					TQDebug.TQLogger.severe(stErrorMessage + e.getMessage());
					TQDebug.printStackTrace(e);
				}
			}
			fp_stErrorString.append(RES.s(stErrorMessage) + e.getMessage());
    	}

		return nRetCode;
	}

	/**
	 * Drops the current form with Logoff(), then searches for a server. The result is accepted
	 * only if it is at exactly the requested host and port. Returns true only when a new form was
	 * built, and then records host and port in the static fields.
	 */
	public synchronized boolean reConnect(String fp_stHost, int fp_nPort, StringBuffer fp_stErrorString) {
		boolean bOK = false;
		Socket tqserver;
        String stErrorMessage = RES.s("TQServerConection not initialised");
        fp_stErrorString.setLength(0);
		if (true == m_bIsInitialised) {
            setSplashScreenStatusText(RES.s("TQServer is not responding: Attempting to relocate"));
            stErrorMessage = RES.s("TQServer is not responding - ");
			if (m_HttpForm != null) {
				Logoff(); //always logoff the existing form instance
			}
			if (TQDebug.bLogging) {
				if (TQDebug.TQLogger.isLoggable(Level.FINE)) { TQDebug.TQLogger.fine("Attempting to reconnect to TQServer at " + fp_stHost + ":" + fp_nPort);}
			}
            tqserver = m_TQSF.FindServer(
            		fp_stHost,
            		fp_nPort,
            		sm_TQProperties.getInt("TCPSocketOpenTimeout"),
            		sm_TQProperties.getInt("TCPSocketReadTimeout"),
            		sm_TQProperties.getString("MulticastIPAddress"),
            		sm_TQProperties.getInt("MulticastPortNumber"),
            		sm_TQProperties.getInt("TimeToLive"),
            		sm_TQProperties.getInt("UDPSocketReadTimeout"),
            		180000,
            		fp_stErrorString
            );
			if (tqserver != null) {
				String stHost = m_TQSF.GetFoundIP();
				int nPort = m_TQSF.GetServerPort();
				// A server found at a different address is rejected and its socket closed, so a
				// caller never gets bound to another server without asking for it.
				if ((stHost.equals(fp_stHost)) && (nPort == fp_nPort)) {
					try {
	            		m_HttpForm = new HttpForm(
	            				tqserver,
	            				sm_TQProperties.getInt("TCPSocketReadTimeout"),
	            				"/class-bin/tq.TQServer.Extensions.",
	            				(m_ParentApplet != null) ? "Browser" : ((sm_TQProperties.getBoolean("SingleMachine")) ? "StandAlone" : "Networked")
	            				);
	
			            m_stHost = fp_stHost;
			            m_nPort = fp_nPort;
	
			            fp_stErrorString.setLength(0);
			            bOK = true;
					} catch (MalformedURLException e) {
			            //Host may be invalid
			            fp_stErrorString.append(stErrorMessage + e.getMessage());
						if (TQDebug.bLogging) {
							if (TQDebug.TQLogger.isLoggable(Level.SEVERE)) { TQDebug.TQLogger.severe("Unable to (re)locate TQServer at " + fp_stHost + ":" + fp_nPort +" - " + e.getMessage()); }
						}
					} catch (IOException e) {
			            //Cannot connect to remote host
						fp_stErrorString.append(stErrorMessage + e.getMessage());
						if (TQDebug.bLogging) {
							if (TQDebug.TQLogger.isLoggable(Level.SEVERE)) { TQDebug.TQLogger.severe("Unable to (re)locate TQServer at " + fp_stHost + ":" + fp_nPort +" - " + e.getMessage()); }
						}
					} finally {
						// The found socket is closed here only while m_HttpForm is still null
						// after the attempt. Otherwise it is left open.
						if (m_HttpForm == null) {
							//Connection failed: close the socket found for the server.
							if (tqserver != null) {
				            	try {
				            		tqserver.close();
				            	} catch (IOException e) {
				            		//Ignore.
				            	}
				            	tqserver = null;
				            }
						}
					}
				} else {
	            	try {
	            		tqserver.close();
	            	} catch (IOException e) {
	            		//Ignore.
	            	}
	            	tqserver = null;
	            	stErrorMessage = RES.s("TQServer is not responding");
	            	fp_stErrorString.setLength(0);
	            	fp_stErrorString.append(stErrorMessage);
					if (TQDebug.bLogging) {
						if (TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
							TQDebug.TQLogger.severe("Unable to (re)locate TQServer at " + fp_stHost + ":" + fp_nPort +" - instead, found a TQServer at " + stHost + ":" + nPort);
						}
					}
				}
			} else {
				// On a failed search the message is whatever FindServer left in the buffer.
				stErrorMessage = fp_stErrorString.toString();
				if (TQDebug.bLogging) {
					if (TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
						TQDebug.TQLogger.severe("Unable to (re)locate TQServer at " + fp_stHost + ":" + fp_nPort +" - " + fp_stErrorString.toString());
					}
				}
			}
		} else {
			fp_stErrorString.append(stErrorMessage);
		}
		// Every failed path leaves the splash screen saying the server is not responding.
		if (!bOK) {
			setSplashScreenStatusText(RES.s("TQServer is not responding"));
		}
		return bOK;
	}
	
    public void setSplashScreenStatusText(final String fp_stMessage) {
        if (m_StatusLine != null) {
            try {
                // invokeAndWait blocks the caller until the label is updated on the event dispatch
                // thread. Called from that thread itself it throws an Error, which is swallowed
                // here, so the text is silently not set.
                SwingUtilities.invokeAndWait(new SetStatusLineRunnable(this, fp_stMessage));
            } catch (InterruptedException e) {}
            catch (InvocationTargetException e) {}
            catch (Error e) {}
        }
    }

    private void enableSplashScreenCancelButton(final boolean fp_bEnabled) {
        if (m_CancelButton != null) {
            try {
                // Same pattern as the status line: the caller blocks until the button state
                // changes, and any failure leaves the button unchanged. Disabling also hides the
                // button while m_bRemoveButton is set.
                SwingUtilities.invokeAndWait(new SetCancelButtonRunnable(this, fp_bEnabled));
            } catch (InterruptedException e) {}
            catch (InvocationTargetException e) {}
            catch (Error e) {}
        }
    }

}
