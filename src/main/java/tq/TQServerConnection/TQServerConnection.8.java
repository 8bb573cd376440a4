package tq.TQServerConnection;
import java.util.logging.Level;

import org.w3c.dom.Document;
import tq.TQServerConnection.HttpForm.HttpForm;
import tq.TQServerConnection.TQProperties.TQProperties;
import tq.utils.RES;
import tq.utils.TQDebug;

/**
 * Holds the session state of one user logged on to TQServer, and keeps that session alive with
 * KeepAlive().
 */
public class TQServerConnection
{


    /* Login ID of the logged-on user; null while no user is logged in */
    private String m_stLoginID = null;
    /**
     * Shared by every connection. KeepAlive() reads it only after a failed send or receive, so a
     * null value there surfaces as a General Exception and returns -4.
     */
    public static TQProperties sm_TQProperties;

    /**
     * This one form is reused for every transaction and is cleared at the start of each attempt.
     */
    private HttpForm  m_HttpForm = null;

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
                        int nMyProductUsageMode = m_stProductUsageMode;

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
                                            if (-1 == nMyProductUsageMode)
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
                                                    if ((0 == nRet) && (0 == nMyProductUsageMode))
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
                                                            TQDebug.TQLogger.severe("Could NOT restore client to original usage mode of " +  stMyShortProductName + "/" + stMyShortCourseName + "(" + ((0 == nMyProductUsageMode)?"FULL":"DEMO") + ")");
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
                                        if (-1 == nMyProductUsageMode)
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
                                                if ((0 == nRet) && (0 == nMyProductUsageMode))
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
                                                        TQDebug.TQLogger.severe("Could NOT restore client to original usage mode of " +  stMyShortProductName + "/" + stMyShortCourseName + "(" + ((0 == nMyProductUsageMode)?"FULL":"DEMO") + ")");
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

    /**
     * These credentials are reused by KeepAlive() to log on again after a reconnect.
     */
    private String   m_stEncryptedUserName = null;     // Encrypted name of the user
    private String   m_stEncryptedUserPassword = null; // Encrypted password for the user

    /**
     * These names are used to re-request the product after a re-logon when m_stProductUsageMode is
     * not -1.
     */
    private String   m_stShortProductName = null;      // The short product name of the application
    private String   m_stShortCourseName = null;       // The short course name that the client wishes to work on
    /**
     * Despite its name this field is an int. KeepAlive() reads it only once, at entry.
     */
    private int      m_stProductUsageMode = -1;          // Product usage mode. 0 = Full; >0 = Demo; -1 = no product allocated

    /**
     * While this is false, KeepAlive() only reports the error and logs off.
     */
    private boolean      m_bIsInitialised = false;

}
