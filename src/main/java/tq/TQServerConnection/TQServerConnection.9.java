package tq.TQServerConnection;

import org.w3c.dom.Document;
import tq.TQServerConnection.HttpForm.HttpForm;
import tq.TQServerConnection.TQProperties.TQProperties;
import tq.utils.RES;
import tq.utils.TQDebug;

public class TQServerConnection
{
	private String		m_stLoginID = null;
	public static TQProperties	sm_TQProperties;
	private HttpForm	m_HttpForm = null;
	private boolean		m_bIsInitialised = false;
	
	private String		m_stEncryptedUserName = null;
	private String		m_stEncryptedUserPassword = null;
	private String		m_stShortProductName = null;
	private String		m_stShortCourseName = null;
	private int		m_stProductUsageMode = -1;
	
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
					nMyProductUsageMode = this.m_stProductUsageMode;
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
									if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable (java.util.logging.Level.FINE)))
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
											if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable (java.util.logging.Level.SEVERE)))
											{
												TQDebug.TQLogger.severe ("System Refresh Succeeded");
											}
											return nRetCode;
										}
										else if (stRoot.equalsIgnoreCase ("SystemRefreshFailed"))
										{
											stErrorMessage = "System Refresh Failed";
											nRetCode = -5;
											if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable (java.util.logging.Level.SEVERE)))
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
											if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable (java.util.logging.Level.SEVERE)))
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
										if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable (java.util.logging.Level.SEVERE)))
										{
											TQDebug.TQLogger.severe (stErrorMessage);
										}
										fp_stErrorString.append (RES.s (stErrorMessage));
										return nRetCode;
									}
								}
								else
								{
									if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable (java.util.logging.Level.SEVERE)))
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
									if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable (java.util.logging.Level.SEVERE)))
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
									if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable (java.util.logging.Level.SEVERE)))
									{
										TQDebug.TQLogger.severe ("Attempt " + nAttemptTX + " to receive failed - " + fp_stErrorString);
										TQDebug.TQLogger.severe ("Re-attempting to connect to TQServer");
									}
									if (true != this.reConnect (this.getHost(), this.getPort(), fp_stErrorString))
									{
										if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable (java.util.logging.Level.SEVERE)))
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
												if (-1 == nMyProductUsageMode)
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
													if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable (java.util.logging.Level.FINEST)))
													{
														TQDebug.TQLogger.finest ("Managed to restore client to DEMO mode usage of " + stMyShortProductName + "/" + stMyShortCourseName);
													}
													continue;
												}
												else
												{
													if ((nRet == 0) && (nMyProductUsageMode == 0))
													{
														if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable (java.util.logging.Level.FINEST)))
														{
															TQDebug.TQLogger.finest ("Managed to restore client to FULL mode usage of " + stMyShortProductName + "/" + stMyShortCourseName);
														}
														continue;
													}
													else
													{
														if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable (java.util.logging.Level.SEVERE)))
														{
															TQDebug.TQLogger.severe ("Could NOT restore client to original usage mode of " + stMyShortProductName + "/" + stMyShortCourseName + "(" + (nMyProductUsageMode == 0 ? "FULL" : "DEMO" ) + ")");
														}
													}
												}
											}
											else
											{
												if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable (java.util.logging.Level.SEVERE)))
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
								if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable (java.util.logging.Level.SEVERE)))
								{
									TQDebug.TQLogger.severe ("TQServer not responding: attempt " + nAttemptTX + " to send failed - " + fp_stErrorString);
								}
								fp_stErrorString.setLength (0);
								fp_stErrorString.append (RES.s ("TQServer is not responding"));
								return nRetCode;
							}
							else
							{
								if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable (java.util.logging.Level.SEVERE)))
								{
									TQDebug.TQLogger.severe ("Attempt " + nAttemptTX + " to send failed - " + fp_stErrorString);
									TQDebug.TQLogger.severe ("Re-attempting to connect to TQServer");
								}
								if (true != this.reConnect (this.getHost(), this.getPort(), fp_stErrorString))
								{
									if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable (java.util.logging.Level.SEVERE)))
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
											if (-1 == nMyProductUsageMode)
											{
												continue;
											}
											nRet = this.RequestUseOfProduct (stMyShortProductName, stMyShortCourseName, fp_stErrorString);
											if ((nRet > 0) && (nMyProductUsageMode > 0))
											{
												if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable (java.util.logging.Level.FINEST)))
												{
													TQDebug.TQLogger.finest ("Managed to restore client to DEMO mode usage of " + stMyShortProductName + "/" + stMyShortCourseName);
												}
												continue;
											}
											else
											{
												if ((nRet == 0) && (nMyProductUsageMode == 0))
												{
													if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable (java.util.logging.Level.FINEST)))
													{
														TQDebug.TQLogger.finest ("Managed to restore client to FULL mode usage of " + stMyShortProductName + "/" + stMyShortCourseName);
													}
													continue;
												}
												else
												{
													if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable (java.util.logging.Level.SEVERE)))
													{
														TQDebug.TQLogger.severe ("Could NOT restore client to original usage mode of " + stMyShortProductName + "/" + stMyShortCourseName + "(" + (nMyProductUsageMode == 0 ? "FULL" : "DEMO" ) + ")");
													}
												}
											}
										}
										else
										{
											if ((true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable (java.util.logging.Level.SEVERE)))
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
					if ( (true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable (java.util.logging.Level.SEVERE)) )
					{
						TQDebug.TQLogger.severe (stErrorMessage);
					}
					fp_stErrorString.append (RES.s (stErrorMessage));
				}
			}
			else
			{
				String	stErrorMessage = "TQServerConnection not initialised";
				if ( (true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable (java.util.logging.Level.SEVERE)) )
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
			if ( (true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable (java.util.logging.Level.SEVERE)) )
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
			if ( (true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable (java.util.logging.Level.SEVERE)) )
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
			if ( (true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable (java.util.logging.Level.SEVERE)) )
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
			if ( (true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable (java.util.logging.Level.SEVERE)) )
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
				if ( (true == TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable (java.util.logging.Level.SEVERE)) )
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
}
