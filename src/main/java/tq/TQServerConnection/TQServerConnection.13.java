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
import tq.utils.RES;
import tq.utils.StringConverter;
import tq.utils.TQDebug;

/**
 * Holds one connection to a TQServer together with the login and product details that
 * GetTQServerProperties replays after a socket failure.
 */
public class TQServerConnection
{


    private String  m_stLoginID = null;
    /**
     * Shared by all instances and read here only for MaxTransactionAttempts. It must be set before
     * a retry is needed, or the retry branch throws NullPointerException and the call ends with
     * -4.
     */
    public static TQProperties sm_TQProperties;
    private HttpForm m_HttpForm = null;
    private boolean m_bIsInitialised = false;
    private String m_stEncryptedUserName = null;
    private String m_stEncryptedUserPassword = null;
    private String m_stShortProductName = null;
    private String m_stShortCourseName = null;
    /**
     * -1 means no product is in use. The restore checks below treat 0 as FULL mode and a positive
     * value as DEMO mode.
     */
    private int m_stProductUsageMode = -1;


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
                int nMyProductUsageMode = m_stProductUsageMode;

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
                                                        String stData = new String(stColumnText.trim());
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
                                                            fp_PropertyNames.add(new String(""));
                                                        }
                                                        else
                                                        {
                                                            fp_PropertyValues.add(new String(""));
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
                                            if(-1!=nMyProductUsageMode)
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
                                                else if(nRet==0 && nMyProductUsageMode==0)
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
                                                        TQDebug.TQLogger.severe("Could NOT restore client to original usage mode of "+ stMyShortProductName + "/" + stMyShortCourseName+"("+(nMyProductUsageMode==0?"FULL":"DEMO")+")");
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
                                        if(-1!=nMyProductUsageMode)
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
                                            else if(nRet==0 && nMyProductUsageMode==0)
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
                                                    TQDebug.TQLogger.severe("Could NOT restore client to original usage mode of "+ stMyShortProductName + "/" + stMyShortCourseName+"("+(nMyProductUsageMode==0?"FULL":"DEMO")+")");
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

}// public class TQServerConnection
