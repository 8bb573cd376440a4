package tq.TQServerConnection.TQServerFinder;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.logging.Level;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import tq.TQServerConnection.TQServerConnection;
import tq.utils.JVM;
import tq.utils.RES;
import tq.utils.StringConverter;
import tq.utils.TQDebug;
import tq.utils.TQOptionPane;

/**
* This class is responsible for locating an available TQServer. The search
* strategy is as follows:
* <ol>
* <li>If the SingleMachine field of the server connection parameters TQProperties
* object is set to 'true' then only the local host is searched for a running
* TQServer. If one is not found then one is started</li>
* <li>The host name specified by the ServerIP field in the server connection
* parameters TQProperties object is searched for a running TQServer (unicast).
* If one is not found then</li>
* <li>A multicast query is sent to the host and if a running TQServer exists on
* the host it returns its IP and PortNumber to which we then try to unicast. If
* a TQServer is not found to be running</li>
* <li>We give up</li>
* </ol>
*/

public class TQServerFinder
{
   // The needed services of the frame with which we are associated
   //
   private Frame m_ParentFrame;

   // A handle to the StatusLine for updating
   //
   JLabel m_StatusLine;

   JButton m_CancelButton;   // Cancel operation button
   private boolean m_bIsSingleMachine;

   private StartLocalServer m_StartLocalServer = null;
   private boolean m_bIsApplet = false;

   // Multicast attributes
   //
   private int m_nMulticastPortNumber;
   private InetAddress m_MulticastGroup;
   private int m_nMulticastTTL;
   private MulticastSocket m_MulticastSocket = null;
   private boolean m_bTQPropertiesModified = false;
   private DatagramPacket m_incomingPacket = null;
   private DatagramPacket m_outgoingPacket = null;
   private String m_stFoundIP = null;
   private int m_nFoundPortNumber = 0;
   private ArrayList m_ListOfAvailableServers = new ArrayList (1);

   /**
    * These flags are set by Swing listeners on the event thread and polled by the searching
    * thread.
    */
   boolean m_bOperationCancelled = false;
   boolean m_bLocateServerTimedOut = false;
   boolean m_bServerFound = false;

   /**
    * This is the multicast query text. A server's first reply line must match the next constant,
    * ignoring case.
    */
   private static final String sm_stKoan = "if a tree falls in the forest, does anybody hear?";
   private static final String sm_stSombreReply = "only those who need no ears to listen";

   /**
    * The status line and cancel button may be null; status text and cancel handling are then
    * skipped.
    */
   public TQServerFinder ( Frame fp_ParentFrame, JLabel fp_StatusLine,
   					  					  JButton fp_CancelButton, boolean fp_IsSingleMachine,
   					  					  boolean fp_bIsApplet )

   {
       m_ParentFrame    = fp_ParentFrame;
       m_StatusLine     = fp_StatusLine;
       m_CancelButton     = fp_CancelButton;
       m_bIsSingleMachine = fp_IsSingleMachine;
       m_bIsApplet = fp_bIsApplet;
   }

   /**
    * This is null until a ready server has been found by the current search.
    */
   public String GetFoundIP()
   {
   		return m_stFoundIP;
   }

   /**
    * This is 0 until a ready server has been found by the current search.
    */
   public int GetServerPort()
   {
   		return m_nFoundPortNumber;
   }

   public ArrayList getListOfAvailableServers()
   {
		return m_ListOfAvailableServers;
   }

	/**
	 * This is false until FindServer has launched a local server in single-machine mode. Each
	 * search clears the launcher.
	 */
	public boolean isLocalTQServerStarted()
	{
   	boolean bLocalTQServerStarted = false;

		if ( null != m_StartLocalServer )
		{
   		 bLocalTQServerStarted = m_StartLocalServer.isLocalTQServerStarted();
		}

		return bLocalTQServerStarted;
	}


	public boolean isErrorStartingLocalTQServer()
	{
   	boolean bErrorStartingLocalTQServer = false;

		if ( null != m_StartLocalServer )
		{
   		 bErrorStartingLocalTQServer =
   		 					m_StartLocalServer.isErrorStartingLocalTQServer();
		}

		return bErrorStartingLocalTQServer;
	}

	/**
	 * This returns null when no local launch has been attempted in the current search.
	 */
	public String getErrorStartingLocalTQServer()
	{
		String stErrorString = null;

		if ( null != m_StartLocalServer )
		{
   		 stErrorString = m_StartLocalServer.getErrorString();
		}

		return stErrorString;
	}

/**
* The outer shell that attempts to:
* <ol>
* <li>If SingleMachine=TRUE then a local TQServer is launched if not already
* running</li>
* <li>Else a multicast query is sent to locate a running TQServer on the local
* area network and if found it's IP and UnicastPortNumber are returned</li>
* </ol>
* @param fp_stServerUnicastIP         Server IP Address or Name
* @param fp_nServerUnicastPortNumber  Server PortNumber
* @param fp_nTCPSocketOpenTimeout     Socket open timeout (milliseconds)
* @param fp_nTCPSocketReadTimeout     Socket read timeout (milliseconds)
* @param fp_stServerMulticastIP       Server Multicast IP Address
* @param fp_nServerMulticastPortNumber Server Multicast PortNumber
* @param fp_nServerMulticastTTL       Multicast TTL
* @param fp_nUDPSocketReadTimeout     UDP Socket timeout (milliseconds)
* @param fp_nLocateServerTimeout      Overall locate timeout (milliseconds)
* @param fp_stErrorString             Error/status string buffer
* @return the socket connected to a running TQServer, or null if none was found
*/

public Socket FindServer( String fp_stServerUnicastIP, int fp_nServerUnicastPortNumber,
								int fp_nTCPSocketOpenTimeout, int fp_nTCPSocketReadTimeout,
								String fp_stServerMulticastIP, int fp_nServerMulticastPortNumber,
								int fp_nServerMulticastTTL, int fp_nUDPSocketReadTimeout,
								int fp_nLocateServerTimeout,
								StringBuffer fp_stErrorString )

   {
       // We try and use the passed IP & Port variables if available.
       //
   	boolean bOK = false;
		Socket tqServerSocket = null;

   	fp_stErrorString.setLength (0);
		// Results from any earlier search are cleared so that getters never report a stale server.
		m_stFoundIP = null;
		m_nFoundPortNumber = 0;
   	m_StartLocalServer = null;
   	m_bLocateServerTimedOut = false;
   	m_bOperationCancelled = false;
   	m_bServerFound = false;

      if ( null != m_CancelButton )
         m_CancelButton.addActionListener(
         	new ActionListener()
         	{
               public void actionPerformed( ActionEvent evt )
               {
                     if ( JVM.bSupportsLogging &&
                          TQDebug.bLogging &&
                          TQDebug.TQLogger.isLoggable(Level.SEVERE) )
                        TQDebug.TQLogger.severe ( "Recieved FindServer operation Cancel event" );
						setStatusText(RES.s("FindServer operation cancelled by user, please wait..."));
                     m_bOperationCancelled = true;
               }
            } );

		setStatusText(RES.s("Attempting to locate a running TQServer"));

      // Enable the locateServer timeout timer
      Timer FindServerTimer = null;
      if (fp_nLocateServerTimeout > 0)
      {
         FindServerTimer = new Timer (
                fp_nLocateServerTimeout,
                new ActionListener()
                {
                     public void actionPerformed( ActionEvent evt )
                     {
                         if ( false == m_bServerFound &&
                             false == m_bOperationCancelled )
                         {
		                     if ( JVM.bSupportsLogging &&
		                          TQDebug.bLogging &&
		                          TQDebug.TQLogger.isLoggable(Level.SEVERE) )
		                        TQDebug.TQLogger.severe ( "Recieved FindServer operation timeout event" );

                          if ( null != m_StatusLine )
                          {
						    		    m_StatusLine.setText(RES.s("FindServer operation timed out, please wait..."));
						            TQOptionPane.showError ( RES.s("Could not connect to a server"), RES.s("TQClient" ) );

						      }
		                  m_bLocateServerTimedOut = true;
		              }
                    }
                } );

         // The timer fires once. Its only effect is to set the timeout flag and tell the user; the
         // loop below does the stopping, and the timer is stopped when the search ends.
         FindServerTimer.setRepeats (false);
         FindServerTimer.start();
      }

       // If we're a SingleMachine is selected then we don't send out a
       // multicast to fellow computers - we use our LocalHost but we
       // will attempt to establish a unicast connection
       //
      while ( false == m_bOperationCancelled && false == m_bLocateServerTimedOut)
      {
      	tqServerSocket = attemptUnicastConnect( fp_stServerUnicastIP,
                      fp_nServerUnicastPortNumber,
                      fp_nTCPSocketOpenTimeout,
                      fp_nTCPSocketReadTimeout,
                      fp_stErrorString );

         // The flags are checked again after the connect attempt, because it can run for a long
         // time.
         if ( true == m_bOperationCancelled || true == m_bLocateServerTimedOut ||
         	null != tqServerSocket )
            break;

           // If SingleMachine=true and we've not managed to connect to a
           // TQServer then it's time to send the command to
           // launch one in a separate thread.  Then we're back at square
           // one but we run through the the unicast test again with the
           // knowledge that a TQServer thread is running
         //
         if ( true == m_bIsSingleMachine )
         {
		      if ( null == m_StartLocalServer )
		      {
		      	setStatusText(RES.s("Local TQServer not running, launching TQServer"));
		
		         if ( JVM.bSupportsLogging &&
		              TQDebug.bLogging &&
		              TQDebug.TQLogger.isLoggable(Level.FINE) )
		            TQDebug.TQLogger.fine ( "Local TQServer not running, launching TQServer" );
		
		         m_StartLocalServer = new StartLocalServer();
		
           	try {
		            m_StartLocalServer.setPriority (Thread.MAX_PRIORITY );
 		         }
		      	catch ( IllegalArgumentException e2 )
		      	{
		      	}
		      	catch ( SecurityException e )
		      	{
		      	}			            

		         m_StartLocalServer.start();
		         // This spins until the launcher thread reports either success or an error. If it
		         // reports neither, this never returns.
		         while ( ( false == m_StartLocalServer.isLocalTQServerStarted() ) &&
		         		( false == m_StartLocalServer.isErrorStartingLocalTQServer() ) )
		         	Thread.yield();
		
				// An error reported by the launcher ends the search, and its text is kept for the
				// caller.
				if ( false ==  m_StartLocalServer.isLocalTQServerStarted() )
				{
					fp_stErrorString.setLength (0);
		            fp_stErrorString.append (RES.s(
		               "TQServer is not responding - ") + m_StartLocalServer.getErrorString() );
					break;
		      }
		      }
		      else if ( false == m_StartLocalServer.isLocalTQServerStarted() )
		      {
					fp_stErrorString.setLength (0);
		            fp_stErrorString.append (RES.s(
		               "TQServer is not responding - ") + m_StartLocalServer.getErrorString() );
		         break;
		      }
		   }
			else if ( true == m_bIsApplet )
			{
				// If we're an applet then we cannot multicast. We only attempt
				// applet specific server connect methods in attemptUnicastConnect()
				//
				continue;
			}
		   else
	      {
            bOK = attemptMulticastConnect ( fp_stServerMulticastIP,
                                         fp_nServerMulticastPortNumber,
                                         fp_nUDPSocketReadTimeout,
                                         fp_nServerMulticastTTL,
                                         fp_stErrorString );

            if ( true == bOK )
            {
            	// The parameters are rewritten so the next loop pass unicasts to the server that
            	// answered the multicast.
            	fp_stServerUnicastIP = m_stFoundIP;
            	fp_nServerUnicastPortNumber = m_nFoundPortNumber;
            }
            else
               break;
      	}
		}

		if ( null != FindServerTimer )
			FindServerTimer.stop();

		// The cancel and timeout results take priority over any socket that was found.
		if ( false == m_bOperationCancelled && false == m_bLocateServerTimedOut)
		{
			if ( null != tqServerSocket )
			{
				String stMessage = RES.s("Available TQServer found");
				setStatusText(stMessage);
				fp_stErrorString.setLength (0);
				fp_stErrorString.append (stMessage);
                	if ( JVM.bSupportsLogging &&
              	   TQDebug.bLogging &&
	                 TQDebug.TQLogger.isLoggable(Level.SEVERE) )
                  TQDebug.TQLogger.severe ( fp_stErrorString.toString() );
			}
			else
			{
				setStatusText(fp_stErrorString.toString());
			}
		}
		else
		{
            String stMessage = (m_bOperationCancelled ?
                                "FindServer operation cancelled by user, please wait..." :
                                "FindServer operation timed out, please wait...");
		   setStatusText(RES.s(stMessage));
			fp_stErrorString.setLength (0);
			fp_stErrorString.append(RES.s(stMessage));

            if ( JVM.bSupportsLogging &&
         	    TQDebug.bLogging &&
         	    TQDebug.TQLogger.isLoggable(Level.SEVERE) )
               TQDebug.TQLogger.severe ( stMessage );

			// A socket obtained just before a cancel or timeout is closed and not returned.
			try {
                 if ( null != tqServerSocket )
                     tqServerSocket.close();
            }
			catch ( IOException e )
			{
			}

			tqServerSocket = null;
		}

        return tqServerSocket;
   }

   //-----------------------------------------------------------------------------------
   // Unicast Methods
   //-----------------------------------------------------------------------------------
/**
* Attempt a unicast connection to the given TQServer host and port, waiting
* while the server reports that it is not ready
* @param fp_nSocketOpenTimeout  Socket Open Timeout (milliseconds)
* @param fp_nSocketReadTimeout  Socket Read Timeout (milliseconds)
* @param fp_stErrorString Error string buffer (if any)
* @return the connected Socket, or null
*/

public Socket attemptUnicastConnect(
							String fp_stServerUnicastIP,
							int fp_nServerUnicastPortNumber,
                         	int fp_nSocketOpenTimeout,
                         	int fp_nSocketReadTimeout,
                         	StringBuffer fp_stErrorString )

   {
	   // Flag indicates that the code 'fell through' to the exit without
	   // doing its job
	   //
		boolean bOK = false;
   	Socket socket = null;
		boolean bFoundTQServer = false;

         // If you're accessing the server via the web then the UnicastIP is always
         // our own web server. Hence, the ServerUnicastIP is set the same as the
         // host we downloaded from immediately prior to attempting connection to it.
         if ( TQServerConnection.sm_TQProperties != null && 
         	TQServerConnection.sm_TQProperties.getBoolean ( "AccessServerViaWeb" ) == true )
         {
		      // Over the web, the host is taken from the applet's code base and the port is forced
		      // to 443 or 80. These override whatever was passed in.
		      if ( TQServerConnection.m_ParentApplet != null )
		      {
		         URL webURL = TQServerConnection.m_ParentApplet.getCodeBase();
		         fp_stServerUnicastIP = webURL.getHost();
		      }
		
				if ( TQServerConnection.sm_TQProperties != null &&
						TQServerConnection.sm_TQProperties.getBoolean ( "UseHttps" ) == true )
				{
					fp_nServerUnicastPortNumber = 443;

					// Point TQServerConnection at the same web server
					//
					TQServerConnection.m_stHost = fp_stServerUnicastIP;
					// The shared connection settings are overwritten as well, so later traffic
					// goes to the same web server.
					TQServerConnection.m_nPort = 443;
				}
				else			
				{		
						fp_nServerUnicastPortNumber = 80;
   				
						// Point TQServerConnection at the same web server
						//
						TQServerConnection.m_stHost = fp_stServerUnicastIP;
						TQServerConnection.m_nPort = 80;
				}
         }

      if ( JVM.bSupportsLogging &&
           TQDebug.bLogging &&
           TQDebug.TQLogger.isLoggable(Level.FINE) )
         TQDebug.TQLogger.fine (
            "Attempting unicast connect to TQServer on "
              + fp_stServerUnicastIP
              + ":"
              + fp_nServerUnicastPortNumber );

		fp_stErrorString.setLength (0);
		// The found address is cleared first, so it is non-null only after a "Ready" reply on this
		// call.
		m_stFoundIP = null;
		m_nFoundPortNumber = 0;

		try {

			// If we ever run out the bottom of this try block we want the bOK flag to
			// be false and for us to close the socket and set the socket to null
			//

			// Timeout on the InputStream is handled explicitly by the HttpResponse
			// object itself. Hence, we properly timeout during the read.
         //
        	socket = TimedSocket.getSocket ( fp_stServerUnicastIP,
                          fp_nServerUnicastPortNumber,
                          fp_nSocketOpenTimeout );


			// Reads never go through this stream; the response object reads the socket directly.
			BufferedOutputStream request = new BufferedOutputStream (
				 socket.getOutputStream() );

         // Reading from the socket is delegated to the HttpResponse object.
         // This code does not execute reads on the socket at all.
         //
			HttpResponse response = new HttpResponse ( socket, fp_nSocketReadTimeout, "GET" );

         // Outgoing packet
         String stRequest = "GET /class-bin/tq.TQServer.Extensions.Echo HTTP/1.1\r\nHost: Typequick Database Server\r\nConnection: keepalive\r\n\r\n";

         // Send the request to see if there's a running server
         while ( false == m_bOperationCancelled && false == m_bLocateServerTimedOut)
         {
		         if ( JVM.bSupportsLogging &&
		              TQDebug.bLogging &&
		              TQDebug.TQLogger.isLoggable(Level.FINE) )
		            TQDebug.TQLogger.fine ( "TQServerFinder SENDING" );
    
             if ( JVM.bSupportsLogging &&
                  TQDebug.bLogging &&
                  TQDebug.TQLogger.isLoggable(Level.FINEST) )
             {
				    TQDebug.TQLogger.finest( "--> REQUEST TRANSACTION DUMP for TQServer" );
				    TQDebug.TQLogger.finest( stRequest );
				    TQDebug.TQLogger.finest( "--> END REQUEST TRANSACTION DUMP for TQServer" );
             }

				if ( TQServerConnection.sm_TQProperties != null &&
					TQServerConnection.sm_TQProperties.getBoolean ( "AccessServerViaWeb" ) )
             {
               // Wrap the hex-encoded request in a POST to the web relay
               String p = StringConverter.byteToHex(stRequest.getBytes("UTF-8"));
               // The blank line ends the relayed request.
               p = p + ("\r\n" + "\r\n");

               String s = "POST " + TQServerConnection.sm_TQProperties.getString("WebRelayPath") + " HTTP/1.0\r\n";
               s = s + "Content-Type: application/x-www-form-urlencoded\r\n";
               // The extra 8 equals the length of "Open=0\r\n", which is sent ahead of the hex
               // payload.
               s = s + "Content-Length: " + Integer.toString(p.length() + 8) + "\r\n\r\n";
               s = s + "Open=0\r\n";

               request.write( (s + p).getBytes("UTF-8"));
             }
             else
             {
                request.write(stRequest.getBytes("UTF-8"));
             }

				request.flush();

		      if ( JVM.bSupportsLogging &&
		           TQDebug.bLogging &&
		           TQDebug.TQLogger.isLoggable(Level.FINEST) )
		         TQDebug.TQLogger.finest ( "TQServerFinder SEND FINISHED" );

				Thread.yield();

				// Get the request response
					if ( false == response.receive ( fp_stErrorString, 
										TQServerConnection.sm_TQProperties != null ? 
                                        TQServerConnection.sm_TQProperties.getBoolean("AccessServerViaWeb") : false ) )
						break;

					// Any status message other than OK ends this attempt, and the response's
					// exception message is appended to the error text.
					if( !response.getResponseMessage ().equalsIgnoreCase ( "OK" ) )
					{
                   fp_stErrorString.append (
                      response.getExceptionMessage() );
	                  break;
			       }

					// Server version must be present and numeric
					//
			    	String stTQServerVersion = response.getResponseHeader(
			    			"Typequick Database Server".toLowerCase() );
			    	if ( stTQServerVersion == null )
			    			break;
			    	// The parsed value is discarded. The call only rejects a non-numeric version
			    	// header, because its NumberFormatException is an IllegalArgumentException and
			    	// lands in that catch below, which ends this attempt with no socket.
			    	Float.valueOf( stTQServerVersion ).intValue();

					// TQServer status
					//
					String stTQServerStatus = response.getResponseHeader( "TQServer Status".toLowerCase() );

	             // Only the first reply from the server is logged; later "not ready" polls are
	             // not.
	             if ( false == bFoundTQServer &&
	                  JVM.bSupportsLogging &&
	                  TQDebug.bLogging &&
	                  TQDebug.TQLogger.isLoggable(Level.FINE) )
	               TQDebug.TQLogger.fine (
	               	"Available TQServer found by unicast on "
	               		.concat ( socket.getInetAddress().getHostAddress() )
	               		.concat ( ":" )
	               		.concat ( Integer.toString( socket.getPort() ) )
	               		.concat ( " (delegating to local ephemeral port " )
	               		.concat ( Integer.toString ( socket.getLocalPort() ) )
	               		.concat ( ")" ) );

                bFoundTQServer = true;
				// This is set even when the server is busy, and the timeout timer acts only while
				// it is false. So once any server has answered, waiting for it to become ready is
				// ended only by a cancel.
				m_bServerFound = true;

				// Check that the server is ready
					//
				if ( stTQServerStatus.equalsIgnoreCase ( "Ready" ) )
				{
					m_stFoundIP = fp_stServerUnicastIP;
					m_nFoundPortNumber = fp_nServerUnicastPortNumber;

                  setStatusText(RES.s("Available TQServer found"));

		            if ( JVM.bSupportsLogging &&
		                 TQDebug.bLogging &&
		                 TQDebug.TQLogger.isLoggable(Level.FINE) )
		               TQDebug.TQLogger.fine ( "Available TQServer found & ready (by unicast)" );

					   bOK = true;
					   break;
				}

		        	// The server is available but not ready
		        	//
            String stMessage = RES.s("TQServer found but not ready. Waiting ...");
            setStatusText(stMessage);

		      	if ( JVM.bSupportsLogging &&
		      	     TQDebug.bLogging &&
		      	     TQDebug.TQLogger.isLoggable(Level.FINE) )
		 	         TQDebug.TQLogger.fine (stMessage);

            // Wait 5 seconds and try again
            try {
		           // The cancel and timeout flags are checked only at the top of the loop, so a
		           // cancel can take up to these 5 seconds to take effect. The same socket is
		           // reused for the next request.
		           Thread.sleep ( 5000 );
		        }
		        catch ( InterruptedException ie )
		        {
		        }
				}

     		} catch ( SocketException e ) {

     			// Will be thrown if the server is unavailable but the host is there
     			//
				fp_stErrorString.append ( "SocketException - " + e.getMessage() );

     		} catch ( UnknownHostException e3 ) {

     			// These IOException subclasses must stay ahead of the IOException catch, because
     			// Java rejects a catch that follows one for its superclass.
     			fp_stErrorString.append ( "UnknownHostException - " );
     			fp_stErrorString.append ( e3.getMessage() );

     		} catch ( InterruptedIOException e4 ) {

     			fp_stErrorString.append ( "InterruptedIOException - " );
     			fp_stErrorString.append ( e4.getMessage() );

     		} catch ( UnsupportedEncodingException e5 ) {

			fp_stErrorString.append ( "UnsupportedEncodingException - " );
			fp_stErrorString.append ( e5.getMessage() );

	     	} catch ( IOException e6 ) {

			fp_stErrorString.append ( "IOException - " );
			fp_stErrorString.append ( e6.getMessage() );

		} catch ( IllegalArgumentException e2 ) {

			fp_stErrorString.append ( "IllegalArgumentException - " );
			fp_stErrorString.append ( e2.getMessage() );

		} catch ( SecurityException e7 ) {

			fp_stErrorString.append ( "SecurityException - " );
			fp_stErrorString.append ( e7.getMessage() );
		}
            finally {
           		// Every exit without a ready server, including a cancel or timeout while waiting,
           		// closes the socket so that null is returned.
           		if ( false == bOK )
           		{
	            	try {
	                 		if ( null != socket )
	                 			socket.close();
	             	}
	     		     	catch ( IOException e )
	     		     	{
	     		     	}

	            	socket = null;

	            	// Log the failure, if any
	            	//
	            	if ( null == socket && fp_stErrorString.length() != 0 &&
		                 JVM.bSupportsLogging &&
		                 TQDebug.bLogging &&
		                 TQDebug.TQLogger.isLoggable(Level.SEVERE) )
		               TQDebug.TQLogger.severe (fp_stErrorString.toString() );
           		}
        }

        return socket;
   }

   //-----------------------------------------------------------------------------------
   // Multicast Methods
   //-----------------------------------------------------------------------------------
/**
* Attempt to locate a TQServer by multicasting on a  user specified IP address
* @return  true if a TQServer was found. The found TQServer's IP and Port Number
*          are stored in m_stFoundIP and m_nFoundPortNumber respectively
**/
   private boolean attemptMulticastConnect (
                      String fp_stServerMulticastIP,
                      int fp_nServerMulticastPortNumber,
                      int fp_nSocketReadTimeout,
                      int fp_ServerMulticastTTL,
                      StringBuffer fp_stErrorString )
   {
   		boolean bOK = false;
   		boolean bTQServerFound	= false;
   		boolean bTQServerReady = false;

      if ( JVM.bSupportsLogging &&
            TQDebug.bLogging &&
           TQDebug.TQLogger.isLoggable(Level.FINE) )
         TQDebug.TQLogger.fine (
            "Attempting multicast connect to TQServer on "
              + fp_stServerMulticastIP
              + ":"
              + fp_nServerMulticastPortNumber );

		fp_stErrorString.setLength (0);

		try
		{
			m_nMulticastPortNumber = fp_nServerMulticastPortNumber;
			m_MulticastGroup = getInetAddress ( fp_stServerMulticastIP );
			m_nMulticastTTL = fp_ServerMulticastTTL;

			if ( true == multicastInit ( fp_nSocketReadTimeout, fp_stErrorString ) )
			{
				fp_stErrorString.setLength (0);
				// The query payload is set once here and reused for every send.
				m_outgoingPacket.setData ( sm_stKoan.getBytes("UTF-8") );
				m_outgoingPacket.setLength ( sm_stKoan.getBytes("UTF-8").length );

				do
				{
	            // This returns false with whatever found address has been recorded so far.
	            if ( false != m_bOperationCancelled || false != m_bLocateServerTimedOut)
	               return bOK;

					boolean bQuiescentState = false;

					bTQServerFound = false;

					m_MulticastSocket.send ( m_outgoingPacket );
					while ( false == bQuiescentState && false == m_bOperationCancelled &&
					   false == m_bLocateServerTimedOut &&
					   false == bTQServerReady )
					{
						// receive() shrinks the packet length to the datagram just read. The
						// length is restored to the whole buffer before each read, or a longer
						// reply would be cut short.
						try {
							// Reset the incoming packet length
							//
							m_incomingPacket.setLength (
								m_incomingPacket.getData().length );
							m_MulticastSocket.receive (
								 m_incomingPacket );

							DatagramInputStream reply = new DatagramInputStream (
								 m_incomingPacket.getData(),
								 0,
								 m_incomingPacket.getLength() );

							String stSombreReply = reply.readLine();
							// A matching reply is read as lines: the reply phrase, a version, a
							// status, the server IP and its port. Other datagrams are ignored,
							// including this socket's own query if it loops back through the
							// group.
							if ( stSombreReply != null &&
								true == stSombreReply.equalsIgnoreCase (
										sm_stSombreReply ) )
							{
								bTQServerFound = true;
				            m_bServerFound = true;

								reply.readLine(); // Version information not used

								String stTQServerStatus = reply.readLine();
								if ( stTQServerStatus.equalsIgnoreCase (
										"TQServer ready" ) )
								{
								   String stFoundIP = reply.readLine ();
								   String stFoundPortNumber = reply.readLine();
									m_stFoundIP = stFoundIP;
									// A non-numeric port here throws a NumberFormatException. That
									// is not an IOException, so it is not handled in this method.
									m_nFoundPortNumber = Integer.valueOf( stFoundPortNumber );
		            			bTQServerReady = true;

		            			if ( JVM.bSupportsLogging &&
		            			    TQDebug.bLogging &&
		            			    TQDebug.TQLogger.isLoggable(Level.FINE) )
		            			{
		        				      TQDebug.TQLogger.fine (
		            					"TQServer found by Multicasting to "
		            						.concat ( m_MulticastGroup.getHostAddress() )
		            						.concat ( ":" )
		            						.concat ( Integer.toString (
		            								m_nMulticastPortNumber) ) );

                        TQDebug.TQLogger.fine (
		            					"TQServer on unicast address "
		            						+ m_stFoundIP
		            						+ ":"
		            						+ m_nFoundPortNumber
		            						+ " is available and ready" );
		        				}
		            		}
		      			else
		      			{
								   if ( JVM.bSupportsLogging &&
								        TQDebug.bLogging &&
								        TQDebug.TQLogger.isLoggable(Level.FINE) )
								   {
	        				         TQDebug.TQLogger.fine (
		            				"TQServer (found by Multicasting to "
		            					.concat ( m_MulticastGroup.getHostAddress() )
		            					.concat ( ":" )
		            					.concat ( Integer.toString (
		            						m_nMulticastPortNumber )  )
		            					.concat ( ") is busy" ) );
		            			}
							}
                     }
							else
								bTQServerFound = false;
						}
						catch ( InterruptedIOException e )
						{
							// A single receive timeout also raises the overall locate-timeout
							// flag. Because of that, every exit from the inner loop except a ready
							// reply returns below, and FindServer reports a timeout rather than a
							// plain failure.
							bQuiescentState = true;
							m_bLocateServerTimedOut = true;
							if ( JVM.bSupportsLogging &&
								 TQDebug.bLogging &&
								 TQDebug.TQLogger.isLoggable(Level.FINE) )
	            			TQDebug.TQLogger.fine (
	            				"Read timeout on multicast to "
	            					.concat ( m_MulticastGroup.getHostAddress() )
	            					.concat ( ":" )
	            					.concat ( Integer.toString (
	            						m_nMulticastPortNumber )  ) );
						}

	               // Cancel and timeout leave the message empty here; the block after the loop
	               // reports them instead.
	               String stMessage = "";

	               if ( true == m_bOperationCancelled )
	                  stMessage = "";
	               else if ( true == m_bLocateServerTimedOut )
	                  stMessage = "";
						else if ( false == bTQServerFound )
	                  stMessage = "TQServer not found: re-attempting to locate a running server.";
                  else if ( false == bTQServerReady )
                     stMessage = "TQServer found but not ready. Waiting ...";

	               if ( stMessage.length () > 0 )
	               {
                     setStatusText(RES.s(stMessage));

                 		// Only messages raised after a receive timeout are logged, which keeps
                 		// busy replies from flooding the log.
                 		if ( JVM.bSupportsLogging &&
                 			 TQDebug.bLogging &&
                 			 TQDebug.TQLogger.isLoggable(Level.FINE) &&
                 			 bQuiescentState )
                 			TQDebug.TQLogger.fine ( stMessage );
                     }
		         }	// while
					
					if ( true == m_bOperationCancelled || true == m_bLocateServerTimedOut )
					{
                  String stMessage = (m_bOperationCancelled ?
                                      "FindServer operation cancelled by user, please wait..." :
                                      "FindServer operation timed out, please wait...");

					    // No address is reported when the search was cancelled or timed out.
					    m_stFoundIP = null;
					    m_nFoundPortNumber = 0;

               	   fp_stErrorString.setLength (0);
               	   fp_stErrorString.append (RES.s(stMessage));

					    return bOK;
				     }
      		} while ( true != bTQServerReady );

			   String stMessage = "Available TQServer found";
			   setStatusText(RES.s(stMessage));

				if ( JVM.bSupportsLogging &&
				TQDebug.bLogging &&
				TQDebug.TQLogger.isLoggable(Level.FINE) )
					TQDebug.TQLogger.fine (stMessage);

				// This is reached only after a reply reporting "TQServer ready", with the address
				// already recorded.
				bOK = true;
			} // If initialised ok
		}
      catch ( IOException e )
      {
            String stMessage = RES.s("An unrecoverable error condition occurred while attempting to locate TQServer by multicast");
         fp_stErrorString.append ( stMessage
                                  + " - "
                                  + e.getMessage() );

         if ( JVM.bSupportsLogging &&
              TQDebug.bLogging &&
              TQDebug.TQLogger.isLoggable(Level.SEVERE) )
            TQDebug.TQLogger.severe (
               "An unrecoverable error condition occurred while attempting to locate TQServer by multicast - "
                  + e.getMessage() );

        setStatusText(stMessage);
      }
      finally
      {
         // Closing the socket also leaves the group, so each attempt starts afresh.
         if ( null != m_MulticastSocket )
            m_MulticastSocket.close();
      }

		return bOK;
   }

/**
* Initialise the multicast listen socket
**/
private boolean multicastInit ( int fp_nSocketReadTimeout, StringBuffer fp_stErrorString )
{
	boolean bOK = false;

	fp_stErrorString.setLength (0);
	m_MulticastSocket = null;

	if ( JVM.bSupportsLogging &&
	     TQDebug.bLogging &&
	     TQDebug.TQLogger.isLoggable(Level.FINE) )
		TQDebug.TQLogger.fine ( "Initialising multicast" );

	// Check the multicast port
	//
	try {
        m_MulticastSocket = new MulticastSocket (m_nMulticastPortNumber);
	}
	catch ( SecurityException e )
	{
		fp_stErrorString.append ( e.getMessage() );
	}
	catch ( IOException e )
	{
		// Get the appropriate error warning. It we're not supported then we don't attempt
		// what follows.
		//
		if ( -1 == e.getMessage().toLowerCase().indexOf ( "protocol not available" ) )
		{
			int nPort = m_nMulticastPortNumber;
			// The scan starts at the configured port and stops at 65534. For example, if 5000 is
			// taken it tries 5001, then 5002, and so on, and the first port that opens is kept.
			for ( nPort = m_nMulticastPortNumber; nPort < 65535; nPort ++ )
			{
				try {
					m_MulticastSocket = new MulticastSocket (nPort);
					// The port actually bound is recorded here. The outgoing packet built in the
					// same setup is addressed to this port, not to the one that was configured.
					m_nMulticastPortNumber = nPort;
					break;
				}
				catch ( Exception e2 )
				{
				}
			}

			if ( null == m_MulticastSocket )
				fp_stErrorString.append ( RES.s("All multicast ports in use.") );
		}
		else
		{
			// Errmm, our JVM is lacking in the Multicast department - give up
			//
			fp_stErrorString.append ( RES.s("Multicast protocol not available - ") + e.getMessage() );
		}
	}
	catch ( Exception e1 )
	{
		fp_stErrorString.append ( e1.getMessage() );
	}

	// If no socket could be opened then we couldn't find a suitable multicast port.
	// Notify the error, log and return
	//
	if ( null == m_MulticastSocket )
	{
		fp_stErrorString.append ( "\n" + RES.s("Unrecoverable condition. Unable to deduce a MulticastPortNumber.") );

		if ( JVM.bSupportsLogging &&
		     TQDebug.bLogging &&
		     TQDebug.TQLogger.isLoggable(Level.SEVERE) )
			TQDebug.TQLogger.severe ( fp_stErrorString.toString() );
     }
	else
	{
			try {
				// Set the completion timeout
				//
				if ( fp_nSocketReadTimeout > 0 )
					m_MulticastSocket.setSoTimeout ( fp_nSocketReadTimeout );
				else
					m_MulticastSocket.setSoTimeout ( 5000 );

			    try {
				// Set the TTL
			   	//
			   	m_MulticastSocket.setTimeToLive ( m_nMulticastTTL );

				try {
					// Join the multicast group
					//
					m_MulticastSocket.joinGroup ( m_MulticastGroup );
					// The one-byte buffer is a placeholder. attemptMulticastConnect replaces it
					// with the query text before sending.
					m_outgoingPacket = new DatagramPacket ( new byte [1], 1,
												 m_MulticastGroup, m_nMulticastPortNumber );

					m_incomingPacket = new DatagramPacket(
						new byte [65508],
						65508 );

					if ( JVM.bSupportsLogging &&
						 TQDebug.bLogging &&
						 TQDebug.TQLogger.isLoggable(Level.FINE) )
			            TQDebug.TQLogger.fine (
			            	"Multicasting on  "
			            		.concat ( m_MulticastGroup.getHostAddress() )
			            		.concat ( ":" )
			            		.concat ( Integer.toString ( m_nMulticastPortNumber  ) )
			            		.concat ( " (TTL = " )
			            		.concat ( Integer.toString ( m_nMulticastTTL ) )
			            		.concat ( ")" ) );

					bOK = true;
				}
		      catch ( IOException e4 )
		      {
		      	// Nope we can't join McastGroup
		      	//
					fp_stErrorString.append ( RES.s("Unrecoverable condition. Unable to join multicast group ") +
						m_MulticastGroup.getHostAddress() );
			   }  // Join Group
		      }
		      catch ( IOException e3 )
		      {
		      	// Nope we can't set the mcast TTL
		      	//
					fp_stErrorString.append ( RES.s("Unrecoverable condition. Unable to set multicast TTL ") +
						Integer.toString ( m_nMulticastTTL ) );
		      }  // Set TimeToLive
		   }
		   catch ( SocketException e2 )
		   {
		      	// Nope we can't set the mcast SoTimeout
		      	//
				fp_stErrorString.append (
					RES.s("Unrecoverable condition. Unable to set multicast socket timeout to ") +
					Integer.toString ( fp_nSocketReadTimeout / 1000) +
						RES.s(" seconds") );
			}

			// Log the failure, if any
			//
			if ( false == bOK )
			{
				if ( JVM.bSupportsLogging &&
					 TQDebug.bLogging &&
					 TQDebug.TQLogger.isLoggable(Level.SEVERE) )
					TQDebug.TQLogger.severe ( fp_stErrorString.toString() );
	  		}
      }

	return bOK;
}

   final void setStatusText(final String fp_stMessage)
   {
         if ( null != m_StatusLine )
         {
	  		 // invokeAndWait throws an Error when it is called on the event dispatch thread. That
	  		 // case, an interruption, and a failing update are all swallowed, so a status update
	  		 // never aborts the search.
	  		 try {
				// Invoke directly but know that we can timeout and throw an InvocationTargetException
				// if the main thread goes away
				//
				SwingUtilities.invokeAndWait(new Runnable() { 
								  public void run()
								  {
								  	 // A null or empty message clears the status line.
								  	 if ( null != fp_stMessage && fp_stMessage.length () != 0 )
	                                 	 m_StatusLine.setText(fp_stMessage);
	                                                                                     else
	                                 	 m_StatusLine.setText("");
								  }
							} );
			} catch (InterruptedException e) {}
				catch ( InvocationTargetException e1 ) {}
            catch (Error e2) {}
         }
   }

   private void enableCancelButton ( final boolean fp_bEnabled )
   {
         if ( null != m_CancelButton )
         {
            try {
               // Invoke directly but know that we can timeout and throw an InvocationTargetException
               // if the main thread goes away
               //
               SwingUtilities.invokeAndWait(new Runnable() { 
                        public void run()
                        {
                           // The button is hidden as well as disabled.
                           m_CancelButton.setEnabled ( fp_bEnabled );
                           m_CancelButton.setVisible( fp_bEnabled );
                        }
                     } );
            } catch (InterruptedException e) {}
              catch ( InvocationTargetException e1 ) {}
            catch (Error e2) {}
         }
   }

//-----------------------------------------------------------------------------------
// Utilities used by TQServerFinder
//-----------------------------------------------------------------------------------
/*
	 * Return the address matching the input host name.
	 */
	private static InetAddress getInetAddress(String fp_stIPAddress)
	{
		InetAddress iNetAddress = null;

		// This returns null for a null or empty name or when the lookup fails. Failures are only
		// logged.
		if ( fp_stIPAddress != null && fp_stIPAddress.length() != 0 )
		{
			try
			{
				iNetAddress = InetAddress.getByName(fp_stIPAddress);
			}
			catch ( UnknownHostException uhe)
			{
			   if ( JVM.bSupportsLogging &&
			   	     TQDebug.bLogging &&
			   	     TQDebug.TQLogger.isLoggable(Level.SEVERE) )
			      TQDebug.TQLogger.severe(
			      	"UnknownHostException while retrieving InetAddress - "
			      		+ uhe.getMessage() );
			}
			catch (SecurityException securityException )
			{
			   if ( JVM.bSupportsLogging &&
                    TQDebug.bLogging &&
			   	    TQDebug.TQLogger.isLoggable(Level.SEVERE) )
			      TQDebug.TQLogger.severe(
			      	"SecurityException while retrieving InetAddress - "
			      		+ securityException.getMessage() );
			}
			catch (Exception generalException)
			{
			   if ( JVM.bSupportsLogging &&
			   	     TQDebug.bLogging &&
			   	      TQDebug.TQLogger.isLoggable(Level.SEVERE) )
			      TQDebug.TQLogger.severe(
			      	"General Exception while retrieving InetAddress - "
			      		+ generalException.getMessage() );
			}
		}

		return iNetAddress;
	}
}
