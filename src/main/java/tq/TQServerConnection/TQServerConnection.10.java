package tq.TQServerConnection;
import java.util.ArrayList;
import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import tq.TQServerConnection.HttpForm.HttpForm;
import tq.TQServerConnection.TQProperties.TQProperties;
import tq.utils.RES;
import tq.utils.StringConverter;
import tq.utils.TQDebug;

/**
 * TQServerConnection
 * <P>
 * Provides TQServer Connection
 */

public class TQServerConnection 
{
    // ATTRIBUTES
    private String m_stLoginID = null;
    /**
     * Static, so every connection reads MaxTransactionAttempts from the same properties object.
     */
    public static TQProperties sm_TQProperties;
    private HttpForm m_HttpForm = null;
    private boolean m_bIsInitialised = false;
    /**
     * The encrypted user name and password are kept so that a reconnect can log on again without
     * asking the caller.
     */
    private String m_stEncryptedUserName = null;
    private String m_stEncryptedUserPassword = null;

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
                                        Object Object = this.m_HttpForm.getContent(fp_stErrorString);
                                        // A null content object comes back as -4, with no retry.
                                        if (null != Object)
                                        {
                                            // Rebuild Successful ?
                                            Document doc = (Document)Object;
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
				    if (nAttemptTX >= this.sm_TQProperties.getInt("MaxTransactionAttempts"))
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
				if (nAttemptTX >= this.sm_TQProperties.getInt("MaxTransactionAttempts"))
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
}
