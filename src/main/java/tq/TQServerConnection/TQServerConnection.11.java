package tq.TQServerConnection;
import java.util.logging.Level;

import org.w3c.dom.Document;
import tq.TQServerConnection.HttpForm.HttpForm;
import tq.TQServerConnection.TQProperties.TQProperties;
import tq.utils.RES;
import tq.utils.TQDebug;

/**
 * Client side of one session with TQServer, holding the login and the HTTP form used for every
 * request.
 */
public class TQServerConnection
{
	/*
	 * Login ID of the logged on user, null if not logged on
	 */
	private String m_stLoginID = null;

	/*
	 * Properties of the connection
	 */
	public static TQProperties sm_TQProperties;

	/*
	 * Control structure for the connection to TQServer
	 */
	private HttpForm m_HttpForm = null;

	/*
	 * Indicates if this class is properly initialised
	 */
	private boolean m_bIsInitialised = false;

	/**
	 * Encrypted credentials kept so a dropped connection can be logged on again without asking the
	 * user.
	 */
	private String m_stEncryptedUserName = null;
	private String m_stEncryptedUserPassword = null;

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
}
