package tq.TQServerConnection;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Level;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.w3c.dom.Document;
import tq.TQServerConnection.HttpForm.HttpForm;
import tq.TQServerConnection.TQProperties.TQProperties;
import tq.TQServerConnection.TQServerFinder.TQServerFinder;
import tq.utils.RES;
import tq.utils.TQDebug;

public class TQServerConnection {
	/**
	 * Sends a keep-alive request through the shared connection at a fixed interval until the
	 * connection is no longer initialised or its form has been dropped.
	 */
	private static class KeepAliveThread extends Thread {
		private final TQServerConnection connection;

		public KeepAliveThread(TQServerConnection connection) {
			super("KeepAliveThread");
			this.connection = connection;
		}

		@Override
		public void run() {
			// wait() needs this thread's own monitor. Holding it for the whole loop leaves it free
			// to be notified between waits.
			synchronized (this) {
				while ((true == connection.m_bIsInitialised)
						&& (connection.m_HttpForm != null)) {
					if (TQDebug.bLogging) {
						if (TQDebug.TQLogger.isLoggable(Level.FINEST)) {
							TQDebug.TQLogger.finest("!!!!!KeepAlive!!!!!");
						}
					}
					connection.KeepAlive(new StringBuffer());
					try {
						// A KeepAliveInterval of 0 makes wait() block until notified or
						// interrupted instead of polling.
						wait(sm_TQProperties.getInt("KeepAliveInterval"));
					} catch (InterruptedException e) {
						//Interrupted: re-check the loop condition
					}

				}
			}
		}
	}

	private KeepAliveThread m_KeepAliveThread = null;

    JLabel m_StatusLine;

    JButton m_CancelButton;

    public static JApplet m_ParentApplet;

    public static String m_stHost = null;

	private String m_stLoginID = null;

    public static int m_nPort = 0;

	public static TQProperties sm_TQProperties;

	private HttpForm m_HttpForm = null;

	private boolean m_bIsInitialised = false;

	private String m_stEncryptedUserName = null;

	private String m_stEncryptedUserPassword = null;

	private long m_nTimeLoggedOn = 0;

	private TQServerFinder m_TQSF = null;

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
		Socket tqserver = new Socket();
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
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        m_StatusLine.setText(fp_stMessage);
                    }
                });
            } catch (InterruptedException e) {}
            catch (InvocationTargetException e) {}
            catch (Error e) {}
        }
    }

    private void enableSplashScreenCancelButton(final boolean fp_bEnabled) {
        if (m_CancelButton != null) {
            try {
                // Same pattern as the status line: the caller blocks until the button state
                // changes, and any failure leaves the button unchanged.
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        m_CancelButton.setEnabled(fp_bEnabled);
                    }
                });
            } catch (InterruptedException e) {}
            catch (InvocationTargetException e) {}
            catch (Error e) {}
        }
    }

}
