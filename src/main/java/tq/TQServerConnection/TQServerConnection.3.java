package tq.TQServerConnection;
import java.util.ArrayList;
import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import tq.TQServerConnection.HttpForm.HttpForm;
import tq.TQServerConnection.TQProperties.TQProperties;
import tq.utils.ManagePassword;
import tq.utils.RES;
import tq.utils.StringConverter;
import tq.utils.TQDebug;

public class TQServerConnection 
{
	//***************************************************************************************
	
	private String									m_stLoginID							= null;		
	public static TQProperties						sm_TQProperties;
	private HttpForm								m_HttpForm							= null;		
	private boolean									m_bIsInitialised					= false;
	private String									m_stEncryptedUserName				= null;
	private String									m_stEncryptedUserPassword			= null;
	private String									m_stShortProductName				= null;
	private String									m_stShortCourseName					= null;
	private int										m_stProductUsageMode				= -1;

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
						int    nMyProductUsageMode = m_stProductUsageMode;
						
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
																String stData = new String(stColumnText.trim());
																// A blank value becomes a single space, unlike a col
																// with no CDATA, which becomes an empty string, so
																// the two cases stay distinguishable.
																if (stData.compareTo("") == 0)
																	stData = " ";

																((String[]) (fp_ResultSet.get(i)))[m++] = stData;
															}
															else
																((String[]) (fp_ResultSet.get(i)))[m++] = new String("");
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
												if (-1 == nMyProductUsageMode)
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
												else if (nRet == 0 && nMyProductUsageMode == 0)
												{
													if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINEST))
														TQDebug.TQLogger.finest("Managed to restore client to FULL mode usage of " + stMyShortProductName + "/" + stMyShortCourseName);
													continue;
												}
												else
												{
													if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
														TQDebug.TQLogger.severe("Could NOT restore client to original usage mode of " + stMyShortProductName + "/" + stMyShortCourseName + "(" + ((nMyProductUsageMode == 0)?"FULL":"DEMO") + ")");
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
											if (-1 == nMyProductUsageMode)
												continue;

											int nRet = RequestUseOfProduct(stMyShortProductName, stMyShortCourseName, fp_stErrorString);
											if (nRet > 0 && nMyProductUsageMode > 0)
											{
												if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINEST))
													TQDebug.TQLogger.finest("Managed to restore client to DEMO mode usage of " + stMyShortProductName + "/" + stMyShortCourseName);
												continue;
											}
											else if (nRet == 0 && nMyProductUsageMode == 0)
											{
												if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINEST))
													TQDebug.TQLogger.finest("Managed to restore client to FULL mode usage of " + stMyShortProductName + "/" + stMyShortCourseName);
												continue;
											}
											else
											{
												if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
													TQDebug.TQLogger.severe("Could NOT restore client to original usage mode of " + stMyShortProductName + "/" + stMyShortCourseName + "(" + ((nMyProductUsageMode == 0)?"FULL":"DEMO") + ")");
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
}
