package tq.TQServerConnection;

import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import tq.TQServerConnection.HttpForm.HttpForm;
import tq.TQServerConnection.TQProperties.TQProperties;
import tq.utils.RES;
import tq.utils.StringConverter;
import tq.utils.TQDebug;

/**
 * Holds the state of one logged-on client session: the login ID, the encrypted credentials used to
 * log back on, and the product/course last granted with its usage mode. sm_TQProperties is static,
 * so every connection shares it and reads MaxTransactionAttempts from it.
 */
public class TQServerConnection
{
    private     String              m_stLoginID                     = null;

    /**
     * Must be set before any send or receive fails, because the retry limit is read from it only
     * on the failure paths.
     */
    public      static TQProperties sm_TQProperties                 = null;
    private     HttpForm            m_HttpForm                      = null;
    /**
     * RequestUseOfProduct refuses to talk to the server unless this is true, m_HttpForm is
     * non-null and m_stLoginID is non-null.
     */
    private     boolean             m_bIsInitialised                = false;
    private     String              m_stEncryptedUserName           = null;
    private     String              m_stEncryptedUserPassword       = null;
    private     String              m_stShortProductName            = null;
    private     String              m_stShortCourseName             = null;
    /**
     * Holds -1 when no product is granted, 0 for full mode, and 1 for the restricted mode granted
     * by server codes 1 through 5.
     */
    private     int                 m_stProductUsageMode            = -1;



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
                        setSplashScreenStatusText( String.valueOf( String.valueOf( new StringBuffer( String.valueOf( String.valueOf( RES.s( "Requesting use of product " ) ) ) ).append( fp_stShortProductName ).append( "/" ).append( fp_stShortCourseName ) ) ) );
                        // The credentials are captured once, before the first attempt, so every
                        // re-logon in the loop uses the values that were current when this request
                        // started.
                        String  stMyLoginID                     = m_stLoginID;
                        String  stMyEncryptedUserName           = m_stEncryptedUserName;
                        String  stMyEncryptedUserPassword       = m_stEncryptedUserPassword;
                        String  stMyShortProductName            = m_stShortProductName;
                        String  stMyShortCourseName             = m_stShortCourseName;
                        int     nMyProductUsageMode             = m_stProductUsageMode;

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
                                                                        TQDebug.TQLogger.severe( String.valueOf( String.valueOf( new StringBuffer( "(" ).append( fp_stShortProductName ).append( "/" ).append( fp_stShortCourseName ).append( ") " ).append( stErrorString ) ) ) );
                                                                    }
                                                                }

                                                                fp_stErrorString.append( RES.s( stErrorString ) );

                                                                m_stShortProductName    = null;
                                                                m_stShortCourseName     = null;

                                                                m_stProductUsageMode    = -1;

                                                                return  nRetCode;
                                                            }
                                                            // The only code that grants full mode. Nothing is
                                                            // appended to fp_stErrorString, so the caller gets
                                                            // an empty buffer on success.
                                                            case 0: // software can be used in full mode
                                                            {
                                                                stErrorString = String.valueOf( String.valueOf( new StringBuffer( String.valueOf( String.valueOf( m_stLoginID ) ) ).append( " can use " ).append( fp_stShortProductName ).append( "/" ).append( fp_stShortCourseName ).append( " in FULL mode" ) ) );
                                                                if ( true == TQDebug.bLogging )
                                                                {
                                                                    if ( true == TQDebug.TQLogger.isLoggable( Level.SEVERE ) )
                                                                    {
                                                                        TQDebug.TQLogger.severe( stErrorString );
                                                                    }
                                                                }

                                                                m_stShortProductName    = fp_stShortProductName;
                                                                m_stShortCourseName     = fp_stShortCourseName;

                                                                m_stProductUsageMode    = 0;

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

                                                                m_stProductUsageMode    = 1;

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

                                                                m_stProductUsageMode    = 1;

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

                                                                m_stProductUsageMode    = 1;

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

                                                                m_stProductUsageMode    = 1;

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

                                                                m_stProductUsageMode    = 1;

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
                                                                        TQDebug.TQLogger.severe( String.valueOf( String.valueOf( new StringBuffer( String.valueOf( String.valueOf( stErrorString ) ) ).append( stReturnCode ).append( "; Logging user off!!" ) ) ) );
                                                                    }
                                                                }
                                                                fp_stErrorString.append( String.valueOf( String.valueOf( RES.s( stErrorString ) ) ).concat( String.valueOf( String.valueOf( stReturnCode ) ) ) );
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

                                                        String  stErrorMessage = String.valueOf( String.valueOf( new StringBuffer( String.valueOf( String.valueOf( RES.s( "Invalid data format from TQServer - 'ReturnCode' (" ) ) ) ).append( stReturnCode ).append( RES.s( ") must be an integer" ) ) ) );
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

                                                        String  stErrorMessage = String.valueOf( String.valueOf( RES.s( "Invalid data format from TQServer - " ) ) ).concat( String.valueOf( String.valueOf( e.getMessage() ) ) );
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

                                                        String  stErrorMessage = String.valueOf( String.valueOf( RES.s( "Invalid data format from TQServer - " ) ) ).concat( String.valueOf( String.valueOf( e.getMessage() ) ) );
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
                                                        TQDebug.TQLogger.severe( String.valueOf( String.valueOf( stErrorMessage ) ).concat( String.valueOf( String.valueOf( stRoot ) ) ) );
                                                    }
                                                }

                                                fp_stErrorString.append( String.valueOf( String.valueOf( RES.s( stErrorMessage ) ) ).concat( String.valueOf( String.valueOf( stRoot ) ) ) );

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
                                                TQDebug.TQLogger.severe( String.valueOf( String.valueOf( new StringBuffer( "TQServer not responding: attempt " ).append( nAttemptTX ).append( " to receive failed. Aborting this transaction - " ).append( fp_stErrorString ) ) ) );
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
                                            TQDebug.TQLogger.severe( String.valueOf( String.valueOf( new StringBuffer( "Attempt " ).append( nAttemptTX ).append( " to receive failed - " ).append( fp_stErrorString ) ) ) );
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
                                            TQDebug.TQLogger.severe( String.valueOf( String.valueOf( new StringBuffer( "TQServer not responding: attempt " ).append( nAttemptTX ).append( " to send failed. Aborting this transaction - " ).append( fp_stErrorString ) ) ) );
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
                                        TQDebug.TQLogger.severe( String.valueOf( String.valueOf( new StringBuffer( "Attempt " ).append( nAttemptTX ).append( " to send failed - " ).append( fp_stErrorString ) ) ) );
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
                    TQDebug.TQLogger.severe( String.valueOf( String.valueOf( stErrorMessage ) ).concat( String.valueOf( String.valueOf( exp.getMessage() ) ) ) );
                    TQDebug.printStackTrace(exp);
                }
            }
            fp_stErrorString.append( String.valueOf( String.valueOf( RES.s( stErrorMessage ) ) ).concat( String.valueOf( String.valueOf( exp.getMessage() ) ) ) );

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
                    TQDebug.TQLogger.severe( String.valueOf( String.valueOf( stErrorMessage ) ).concat( String.valueOf( String.valueOf( oome.getMessage() ) ) ) );
                    TQDebug.printStackTrace(oome);
                }
            }
            fp_stErrorString.append( String.valueOf( String.valueOf( RES.s( stErrorMessage ) ) ).concat( String.valueOf( String.valueOf( oome.getMessage() ) ) ) );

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
                    TQDebug.TQLogger.severe( String.valueOf( String.valueOf( stErrorMessage ) ).concat( String.valueOf( String.valueOf( vme.getMessage() ) ) ) );
                    TQDebug.printStackTrace(vme);
                }
            }
            fp_stErrorString.append( String.valueOf( String.valueOf( RES.s( stErrorMessage ) ) ).concat( String.valueOf( String.valueOf( vme.getMessage() ) ) ) );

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
                    TQDebug.TQLogger.severe( String.valueOf( String.valueOf( stErrorMessage ) ).concat( String.valueOf( String.valueOf( e.getMessage() ) ) ) );
                    TQDebug.printStackTrace(e);
                }
            }
            fp_stErrorString.append( String.valueOf( String.valueOf( RES.s( stErrorMessage ) ) ).concat( String.valueOf( String.valueOf( e.getMessage() ) ) ) );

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

}
