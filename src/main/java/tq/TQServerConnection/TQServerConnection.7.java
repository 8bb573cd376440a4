package tq.TQServerConnection;

import java.util.ArrayList;
import java.util.logging.Level;

import org.w3c.dom.Document;
import tq.TQServerConnection.HttpForm.HttpForm;
import tq.TQServerConnection.TQProperties.TQProperties;
import tq.utils.RES;
import tq.utils.TQDebug;

public class TQServerConnection 
{
	private String m_stLoginID = null;
	public static TQProperties sm_TQProperties = null;
	private HttpForm m_HttpForm = null; 
	private boolean m_bIsInitialised = false;
	private String m_stEncryptedUserName = null;
	private String m_stEncryptedUserPassword = null;
	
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
	

}
