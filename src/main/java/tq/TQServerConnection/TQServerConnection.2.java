package tq.TQServerConnection;
import java.util.logging.Level;

import org.w3c.dom.Document;
import tq.TQServerConnection.HttpForm.HttpForm;
import tq.TQServerConnection.TQProperties.TQProperties;
import tq.TQServerConnection.util.AddStudent;
import tq.utils.ManagePassword;
import tq.utils.RES;
import tq.utils.StringConverter;
import tq.utils.TQDebug;

public class TQServerConnection {
	/** A thread which keeps the client-server connection alive.
	 * The thread runs while the owning connection is initialised and has
	 * an <code>HttpForm</code>.
	 */
	private static class KeepAliveThread extends Thread {

		private final TQServerConnection owner;

		/**
		 * Constructor.
		 * @param owner The instance of the <code>TQServerConnection</code> object.
		 */
		public KeepAliveThread(TQServerConnection owner) {
			super("KeepAliveThread");
			this.owner = owner;
		} // KeepAliveThreadConstructor

		/** runs the <code>KeepAliveThread</code>.
		  */
		public void run() {
			// The thread waits on its own monitor, so a notify on this thread object cuts the
			// interval short. An interrupt only ends the current wait, because the
			// InterruptedException is swallowed and the loop goes on.
			synchronized (this) {
				// The loop stops once the owner is no longer initialised or its form is gone.
				// These are checked only after each wait, so a keep-alive can be sent up to one
				// interval after they change.
				while ((true == owner.m_bIsInitialised) && (owner.m_HttpForm != null)) {
					if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINEST)) TQDebug.TQLogger.finest("!!!!!KeepAlive!!!!!");
					owner.KeepAlive(new StringBuffer());
					try {
						// A zero interval makes wait block until notified rather than loop at
						// once, and a negative one throws IllegalArgumentException, which ends the
						// thread.
						wait(TQServerConnection.sm_TQProperties.getInt("KeepAliveInterval"));
					} catch (InterruptedException ie) {
					}
				} // while initialised
			}
		} // run()

	} // KeepAliveThread

	// instance (non-static) members
	/** The KeepAliveThread.
	 */
	private KeepAliveThread m_KeepAliveThread = null;

	/** The login ID of the user.
	 * The string representing the login ID, or <code>null</code>
	 * if the client is currently not logged on.
	 */
	private String m_stLoginID = null;

	// static members
	/** The <code>TQServerConnection</code> properties.
	 */
	public static TQProperties sm_TQProperties                = null;

	/** The Http Form being used for the connection to TQServer.
	 * The <code>HttpForm</code> object used for handling information being transmitted between
	 * the client and TQServer.
	 */
	private HttpForm  m_HttpForm                              = null;

	/** TQServerConnection initialisation flag.
	 * Indicates if the <code>TQServerConnection</code> object has been initialised.
	 */
	private boolean   m_bIsInitialised                        = false;

	/** A place-holder for the encrypted version of the user name used to log on to the server.
	 * If the current session was logged on using automatic log-on, this holds the encrypted
	 * version of the user name used to log on to the server. Otherwise it holds <code>null</code>.
	 */
	private String    m_stEncryptedUserName                   = null;

	/** A place-holder for the encrypted version of the user password used to log on to the server.
	 * If the current session was logged on using automatic log-on, this holds the encrypted
	 * version of the user password used to log on to the server. Otherwise it holds <code>null</code>.
	 */
	private String    m_stEncryptedUserPassword               = null;

	/**
	 * The time the user logged onto the server in milliseconds.
	 */
	private long      m_nTimeLoggedOn                         = 0;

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
                            	// keep-alive thread and saved credentials do not carry over.
                            	Logoff();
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

		} // TQServerConnection
