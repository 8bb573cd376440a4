package tq.TQServerConnection;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.util.MissingResourceException;
import java.util.logging.Level;
import javax.swing.JApplet;
import tq.TQServerConnection.TQProperties.MalformedResourceException;
import tq.TQServerConnection.TQProperties.TQProperties;
import tq.utils.Licence;
import tq.utils.PhysicalNetworkAddressList;
import tq.utils.RES;
import tq.utils.RationalPath;
import tq.utils.TQDebug;

/**
 * Loads the connection properties file once into a static TQProperties shared by all instances.
 * Each entry is validated, and missing or bad entries are replaced with defaults. The rules differ
 * depending on whether an applet is set.
 */
public class TQServerConnection
{
	/**
	 * The properties file that is loaded. Its text and host also appear in the error and log
	 * messages.
	 */
	private		URL					m_PropertiesFileURL;

	/**
	 * When this is non-null, getTQProperties applies the applet rules: unicast only, and a missing
	 * address fails the load. When it is null, the standalone rules apply.
	 */
	public		 static JApplet			m_ParentApplet					= null;
	/**
	 * Shared by every instance. It stays null until a load succeeds and is reset to null when a
	 * load fails.
	 */
	public		 static TQProperties	sm_TQProperties					= null;

    /****************************************************************/
    /**********	    Configuration File and Log Routines    **********/
    /****************************************************************/

    /** Load the TQProperties of the TQTable.
     * Fills fp_stErrorString with the error text and returns 
     * whether the properties could be loaded. */
    private boolean getTQProperties(URL fp_PropertiesFileURL, StringBuffer fp_stErrorString)
    {
		// bOK becomes false only through the applet-mode unicast checks or an IOException or
		// SecurityException. Every other bad entry is silently replaced by its default.
		boolean bOK = true;
        // The buffer is cleared first, so on success the caller always finds it empty.
        fp_stErrorString.setLength(0);
        
		// serialize through the class since the properties are shared static state
		synchronized(getClass())
		{
			// Loading happens only while no properties are held. Once a load succeeds, later calls
			// skip all validation and return true with an empty error string. After a failure the
			// properties are reset to null, so the next call loads from the file again.
			if (sm_TQProperties == null)
			{
				try
				{       
					String s = null;                                        
					sm_TQProperties = new TQProperties(m_PropertiesFileURL);
	    	
					try
					{
						// The value is read only to prove that it parses. A missing or malformed
						// entry is replaced by 0, so later getInt calls on this key succeed.
						sm_TQProperties.getInt("LocateServerTimeout");
					}
					catch (MalformedResourceException e)
					{
						if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.INFO)) TQDebug.TQLogger.info(new StringBuffer("Bad LocateServerTimeout flag specified in properties file ").append(sm_TQProperties.getPropertyFileURL()).append(". Assuming default value ").append(0).toString());
						sm_TQProperties.setProperty("LocateServerTimeout", String.valueOf(0));
					}
					catch (MissingResourceException e)
					{
						if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.INFO)) TQDebug.TQLogger.info(new StringBuffer("No LocateServerTimeout flag specified in properties file ").append(sm_TQProperties.getPropertyFileURL()).append(". Assuming default value ").append(0).toString());
						sm_TQProperties.setProperty("LocateServerTimeout", String.valueOf(0));
					}
	        
					try
					{
						int n = sm_TQProperties.getInt("MaxTransactionAttempts");
						// Only negative counts are replaced by 2. Zero is accepted.
						if (n < 0)
						{
							if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning(new StringBuffer("Bad MaxTransactionAttempts (").append(n).append(") specified in properties file ").append(sm_TQProperties.getPropertyFileURL()).append(". Assuming default value (").append(2).append(").").toString());
							sm_TQProperties.setProperty("MaxTransactionAttempts", String.valueOf(2));
						}
					}
					catch (MalformedResourceException e)
					{
						if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.INFO)) TQDebug.TQLogger.info(new StringBuffer("Bad MaxTransactionAttempts flag specified in properties file ").append(sm_TQProperties.getPropertyFileURL()).append(". Assuming default value ").append(2).toString());
						sm_TQProperties.setProperty("MaxTransactionAttempts", String.valueOf(2));
					}
					catch (MissingResourceException e)
					{
						if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.INFO)) TQDebug.TQLogger.info(new StringBuffer("No MaxTransactionAttempts flag specified in properties file ").append(sm_TQProperties.getPropertyFileURL()).append(". Assuming default value ").append(2).toString());
						sm_TQProperties.setProperty("MaxTransactionAttempts", String.valueOf(2));
					}
	        
					s = sm_TQProperties.getString("LicenceKey");
					// An empty or undecodable key is stored as an empty string. Later readers then
					// get "" and not null or the rejected text.
					if (s == null || s.length() == 0)
					{
						if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning(new StringBuffer("No \"LicenceKey\" entry specified in properties file ").append(sm_TQProperties.getPropertyFileURL()).toString());
						sm_TQProperties.setProperty("LicenceKey", "");
					}
					else
					{
						Licence l1;
	
						l1 = new tq.utils.Licence();
						// A null result from Decode is treated as a bad key.
						if (l1.Decode(s) == null)
						{
							if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning(new StringBuffer("Bad \"LicenceKey\" entry (").append(s).append(") specified in properties file ").append(sm_TQProperties.getPropertyFileURL()).toString());
							sm_TQProperties.setProperty("LicenceKey", "");
						}
					}
	                
					s = sm_TQProperties.getString("LicenceKey_2");
					if (s == null || s.length() == 0)
					{
						if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning(new StringBuffer("No \"LicenceKey_2\" entry specified in properties file ").append(sm_TQProperties.getPropertyFileURL()).toString());
						sm_TQProperties.setProperty("LicenceKey_2", "");
					}
					else
					{
						Licence l;
	
						l = new tq.utils.Licence();
						if (l.Decode(s) == null)
						{
							if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning(new StringBuffer("Bad \"LicenceKey_2\" entry (").append(s).append(") specified in properties file ").append(sm_TQProperties.getPropertyFileURL()).toString());
							sm_TQProperties.setProperty("LicenceKey_2", "");
						}
					}
	                
					s = sm_TQProperties.getString("LicenceKey_3");
					if (s == null || s.length() == 0)
					{
						if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning(new StringBuffer("No \"LicenceKey_3\" entry specified in properties file ").append(sm_TQProperties.getPropertyFileURL()).toString());
						sm_TQProperties.setProperty("LicenceKey_3", "");
					}
					else
					{
						Licence l;
	
						l = new tq.utils.Licence();
						if (l.Decode(s) == null)
						{
							if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning(new StringBuffer("Bad \"LicenceKey_3\" entry (").append(s).append(") specified in properties file ").append(sm_TQProperties.getPropertyFileURL()).toString());
							sm_TQProperties.setProperty("LicenceKey_3", "");
						}
					}
	                
					/****************************************************************
					*									*
					*	Get or set the TCP/IP SOCKET OPEN Timeout value		*
					*									*
					*	No limitation on the range, everything is good		*
					*									*
					****************************************************************/
					try
					{
						// The result is discarded. Only a missing or non-integer entry is
						// replaced, by 20000.
						sm_TQProperties.getInt("TCPSocketOpenTimeout");
					}
					catch (MalformedResourceException e)
					{
						if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.INFO)) TQDebug.TQLogger.info(new StringBuffer("Bad TCPSocketOpenTimeout flag specified in properties file ").append(sm_TQProperties.getPropertyFileURL()).append(". Assuming default value ").append(20000).toString());
						sm_TQProperties.setProperty("TCPSocketOpenTimeout", String.valueOf(20000));
					}
					catch (MissingResourceException e)
					{
						if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.INFO)) TQDebug.TQLogger.info(new StringBuffer("No TCPSocketOpenTimeout flag specified in properties file ").append(sm_TQProperties.getPropertyFileURL()).append(". Assuming default value ").append(20000).toString());
						sm_TQProperties.setProperty("TCPSocketOpenTimeout", String.valueOf(20000));
					}
		
					/****************************************************************
					*									*
					*	Get or set the TCP/IP SOCKET READ Timeout value		*
					*									*
					*	No limitation on the range, everything is good		*
					*									*
					****************************************************************/
					try
					{
						// Only a missing or non-integer entry is replaced, by 60000. Any integer
						// is kept.
						sm_TQProperties.getInt("TCPSocketReadTimeout");
					}
					catch (MalformedResourceException e)
					{
						if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning(new StringBuffer("Bad TCPSocketReadTimeout flag specified in properties file ").append(sm_TQProperties.getPropertyFileURL()).append(". Assuming default value ").append(60000).toString());
						sm_TQProperties.setProperty("TCPSocketReadTimeout", String.valueOf(60000));
					}
					catch (MissingResourceException e)
					{
						if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning(new StringBuffer("No TCPSocketReadTimeout flag specified in properties file ").append(sm_TQProperties.getPropertyFileURL()).append(". Assuming default value ").append(60000).toString());
						sm_TQProperties.setProperty("TCPSocketReadTimeout", String.valueOf(60000));
					}
		
					/********************************************************************
					*										    *
					*	Get or set the UDP SOCKET READ Timeout value			    *
					*										    *
					*	No limitation on the range, everything is good			    *
					*										    *
					********************************************************************/
	            
					try
					{
						// Only a missing or non-integer entry is replaced, by 10000. Any integer
						// is kept.
						sm_TQProperties.getInt("UDPSocketReadTimeout");
					}
					catch (MalformedResourceException e)
					{
						if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning(new StringBuffer("Bad UDPSocketReadTimeout flag specified in properties file ").append(sm_TQProperties.getPropertyFileURL()).append(". Assuming default value ").append(10000).toString());
						sm_TQProperties.setProperty("UDPSocketReadTimeout", String.valueOf(10000));
					}
					catch (MissingResourceException e)
					{
						if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning(new StringBuffer("No UDPSocketReadTimeout flag specified in properties file ").append(sm_TQProperties.getPropertyFileURL()).append(". Assuming default value ").append(10000).toString());
						sm_TQProperties.setProperty("UDPSocketReadTimeout", String.valueOf(10000));
					}
		
					/****************************************************************
					*									*
					*	Check the validity of the install folder entry		*
					*									*
					****************************************************************/
					s = sm_TQProperties.getString("InstallFolder");
					if (s == null || s.length() == 0)
					{
						if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning(new StringBuffer("No \"InstallFolder\" entry specified in properties file ").append(sm_TQProperties.getPropertyFileURL()).append(". Assuming default value (\".").append(System.getProperty("file.separator")).append("\").").toString());
						// The default is the current directory with the platform separator, for
						// example "./" where the separator is "/".
						sm_TQProperties.setProperty("InstallFolder", "." + System.getProperty("file.separator"));
					}
					else if (m_ParentApplet == null)
					{
						/*
						* The InstallFolder entry has been specified, now check if it is a valid local directory
						*/
						RationalPath rp = new RationalPath(s,true);
						if ((rp == null) || (false == rp.isDirectory()))
						{
							if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning(new StringBuffer("Bad \"InstallFolder\" entry (").append(s).append(") specified in properties file ").append(sm_TQProperties.getPropertyFileURL()).append(". Assuming default value (\".").append(System.getProperty("file.separator")).append("\").").toString());
							sm_TQProperties.setProperty("InstallFolder", "." + System.getProperty("file.separator"));
						}
						else if (false == rp.isURL())
						{
							/* A valid Install folder has been specified */
							sm_TQProperties.setProperty("InstallFolder", rp.getPath());
						}
						else
						{
							if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning(new StringBuffer("Bad \"InstallFolder\" entry (").append(s).append(") specified in properties file ").append(sm_TQProperties.getPropertyFileURL()).append(". Assuming default value (\".").append(System.getProperty("file.separator")).append("\").").toString());
							sm_TQProperties.setProperty("InstallFolder", "." + System.getProperty("file.separator"));
						}
					}
					
					/****************************************************************
					*									*
					*	Check the validity of the volatile data folder		*
					*									*
					****************************************************************/
					s = sm_TQProperties.getString("VolatileDataFolder");
					if (s == null || s.length() == 0)
					{
						if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning(new StringBuffer("No \"VolatileDataFolder\" entry specified in properties file ").append(sm_TQProperties.getPropertyFileURL()).append(". Assuming default value (\"").append(sm_TQProperties.getString("InstallFolder")).append("\").").toString());
						// This default copies InstallFolder, so InstallFolder must already be
						// validated and normalised above. Reordering these two blocks would copy
						// an unchecked or missing value.
						sm_TQProperties.setProperty("VolatileDataFolder", sm_TQProperties.getString("InstallFolder"));
					}
					else if (m_ParentApplet == null)
					{
						/*
						* The VolatileDataFolder entry has been specified, now check if it is a valid local directory
						*/
						RationalPath rp = new RationalPath(s,true);
						if ((rp == null) || (false == rp.isDirectory()))
						{
							if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning(new StringBuffer("Bad \"VolatileDataFolder\" entry (").append(s).append(") specified in properties file ").append(sm_TQProperties.getPropertyFileURL()).append(". Assuming default value (\"").append(sm_TQProperties.getString("InstallFolder")).append("\").").toString());
							sm_TQProperties.setProperty("VolatileDataFolder", sm_TQProperties.getString("InstallFolder"));
						}
						else if (false == rp.isURL())
						{
							/* A valid volatile data folder has been specified */
							sm_TQProperties.setProperty("VolatileDataFolder", rp.getPath());
						}
						else
						{
							if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning(new StringBuffer("Bad \"VolatileDataFolder\" entry (").append(s).append(") specified in properties file ").append(sm_TQProperties.getPropertyFileURL()).append(". Assuming default value (\"").append(sm_TQProperties.getString("InstallFolder")).append("\").").toString());
							sm_TQProperties.setProperty("VolatileDataFolder", sm_TQProperties.getString("InstallFolder"));
						}
					}
					
					/****************************************************************
					*									*
					*	Check the validity of the keep alive interval entry	*
					*									*
					****************************************************************/
					if (m_ParentApplet != null)
					{
						/* We are running as an applet so take care of the keep alive method */
						s = sm_TQProperties.getString("KeepAliveInterval");
						try
						{
							if (s == null || s.length() == 0)
							{
								if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning(new StringBuffer("No KeepAliveInterval specified in properties file ").append(sm_TQProperties.getPropertyFileURL()).append(". Assuming default value (").append(300000).append(").").toString());
								sm_TQProperties.setProperty("KeepAliveInterval", String.valueOf(300000));
							}
							else if (Integer.parseInt(s) < 60000)
							{
								// Change the value
								if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning(new StringBuffer("Bad KeepAliveInterval (").append(s).append(") specified in properties file ").append(sm_TQProperties.getPropertyFileURL()).append(". Assuming default value (").append(300000).append(").").toString());
								sm_TQProperties.setProperty("KeepAliveInterval", String.valueOf(300000));
							}
						}
						catch (NumberFormatException  e)
						{
							// Not a number
							if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning(new StringBuffer("Bad KeepAliveInterval (").append(s).append(") specified in properties file ").append(sm_TQProperties.getPropertyFileURL()).append(". Assuming default value (").append(300000).append(").").toString());
							sm_TQProperties.setProperty("KeepAliveInterval", String.valueOf(300000));
						}
	
						/***************************************************************************************/
						/* The player's connection is done in UNICAST only so he must specify a valid		   */
						/* codebase server and port number to connect to. No need to check the MULTICAST values	   */
						/***************************************************************************************/
						s = sm_TQProperties.getString("UnicastIPAddress");
						if (s == null || s.length() == 0)
						{
							// In applet mode a missing UnicastIPAddress makes the whole load fail.
							// The standalone branch only logs the same case.
							fp_stErrorString.append(RES.s("No UnicastIPAddress specified in properties file ")).append(m_PropertiesFileURL.toString());
							bOK = false;
						}
						else
						{
							if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING))
							{
								TQDebug.TQLogger.warning("The Properties file indicates a unicast address of : " + s);
								TQDebug.TQLogger.warning("The host name extracted from the properties file URL is : " + this.m_PropertiesFileURL.getHost());
							}
							    
							// Check if code base IP address correponds to properties' one  
							InetAddress propertiesFileUnicastIPAddress,codebaseUnicastIPAddress;
							    
							propertiesFileUnicastIPAddress = PhysicalNetworkAddressList.getInetAddress(s);
							codebaseUnicastIPAddress = PhysicalNetworkAddressList.getInetAddress(s);
								
							if (propertiesFileUnicastIPAddress == null)
							{                                
								fp_stErrorString.append(RES.s("Bad UnicastIPAddress (")).append(s).append(RES.s(") specified in properties file ")).append(m_PropertiesFileURL.toString());
								bOK = false;	    			
							}
							else if (codebaseUnicastIPAddress == null)
							{
								fp_stErrorString.append(RES.s("Bad codebase address (")).append(this.m_PropertiesFileURL.getHost()).append(")");
								bOK = false;
							}
							else if (!propertiesFileUnicastIPAddress.equals(codebaseUnicastIPAddress))
							{
								fp_stErrorString.append(RES.s("UnicastIPAddress (")).append(s).append(RES.s(") specified in properties file ")).append(m_PropertiesFileURL.toString()).append(RES.s(" does not match codebase (")).append(this.m_PropertiesFileURL.getHost()).append(")");
								if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING))
								{
									TQDebug.TQLogger.warning(fp_stErrorString.toString());
									TQDebug.TQLogger.warning("Ignoring the supplied CodeBase address & assuming the entry for \"UnicastIPAddress\" in the properties file");
								}
							}
							else
							{
							
								s = sm_TQProperties.getString("UnicastPortNumber");
								try
								{
									/* All right, we have a valid unicast ip address but it makes sense to test if
										the port number is valid (ie. higher than the reserved ports and smaller than the maximum port number)
									*/
									if ((s == null) || (s.length() == 0))
									{
										fp_stErrorString.append(RES.s("No UnicastPortNumber specified in properties file ")).append(m_PropertiesFileURL.toString()).append(RES.s(". Assuming default value (")).append(4774).append(")");
										sm_TQProperties.setProperty("UnicastPortNumber", String.valueOf(4774));
										// In applet mode a missing or out-of-range port is fatal,
										// unlike in standalone mode where it is only logged. The
										// default written here does not outlive the failed load,
										// because the finally block discards the properties.
										bOK = false;
									}
									else if ((Integer.parseInt(s) <= 1023) || (Integer.parseInt(s) >= 65535))
									{
										fp_stErrorString.append(RES.s("Bad UnicastPortNumber (")).append(s).append(RES.s(") specified in properties file ")).append(m_PropertiesFileURL.toString()).append(RES.s(". Assuming default value (")).append(4774).append(")");
										sm_TQProperties.setProperty("UnicastPortNumber", String.valueOf(4774));
										bOK = false;
									}
								}
								catch (NumberFormatException e)
								{
									fp_stErrorString.append(RES.s("Bad UnicastPortNumber (")).append(s).append(RES.s(") specified in properties file ")).append(m_PropertiesFileURL.toString()).append(RES.s(". Assuming default value (")).append(4774).append(")");
									sm_TQProperties.setProperty("UnicastPortNumber", String.valueOf(4774));
									bOK = false;
								}
							}
						}    // valid unicast ip address in properties
						// In applet mode the gathered error text is also logged at SEVERE before
						// it is returned to the caller.
						if (false == bOK)
						{
							if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)) TQDebug.TQLogger.severe(fp_stErrorString.toString());
						}
					}   // Check only for unicast configuration
					else
					{
						/*
						**	Check the validity of the SINGLEMACHINE boolean flag, it defaults to true
						*/
						s = sm_TQProperties.getString("SingleMachine");
						if (s == null || s.length() == 0)
						{
							if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning(new StringBuffer("No SingleMachine flag specified in properties file ").append(sm_TQProperties.getPropertyFileURL()).append(". Assuming default value (SingleMachine=true).").toString());
							sm_TQProperties.setProperty("SingleMachine", "true");
						}
						else
							try
							{
								// Called only for its MalformedResourceException, which triggers
								// the default of true.
								sm_TQProperties.getBoolean("SingleMachine");
							}
							catch (MalformedResourceException e)
							{
								if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning(new StringBuffer("Bad SingleMachine flag (").append(s).append(") specified in properties file ").append(sm_TQProperties.getPropertyFileURL()).append(". Assuming default value (SingleMachine=true).").toString());
								sm_TQProperties.setProperty("SingleMachine", "true");
							}
	
						/*
						**	Check for the Keep Alive interval, but only if this install is not a single machine one
						*/
						if (false == (sm_TQProperties.getBoolean("SingleMachine")))
						{
							s = sm_TQProperties.getString("KeepAliveInterval");
							try
							{
								if (s == null || s.length() == 0)
								{
									if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning(new StringBuffer("No KeepAliveInterval specified in properties file ").append(sm_TQProperties.getPropertyFileURL()).append(". Assuming default value (").append(300000).append(").").toString());
									sm_TQProperties.setProperty("KeepAliveInterval", String.valueOf(300000));
								}
								else if (Integer.parseInt(s) < 60000)
								{
									// Change the value
									if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning(new StringBuffer("Bad KeepAliveInterval (").append(s).append(") specified in properties file ").append(sm_TQProperties.getPropertyFileURL()).append(". Assuming default value (").append(300000).append(").").toString());
									sm_TQProperties.setProperty("KeepAliveInterval", String.valueOf(300000));
								}
							}
							catch (NumberFormatException  e)
							{
								// Not a number
								if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning(new StringBuffer("Bad KeepAliveInterval (").append(s).append(") specified in properties file ").append(sm_TQProperties.getPropertyFileURL()).append(". Assuming default value (").append(300000).append(").").toString());
								sm_TQProperties.setProperty("KeepAliveInterval", String.valueOf(300000));
							}
						}
						
						/*
						**	Do what has to be done depending on the SINGLEMACHINE flag
						**	If the flag was specified to true then the Unicast Address is set to localhost
						**	Otherwise the value from the properties file is checked
						*/
						if (true == (sm_TQProperties.getBoolean("SingleMachine")))
						{
							/*
							**	Set the value to localhost
							*/
							if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning(new StringBuffer("Assuming UnicastIPAddress = ").append(String.valueOf("127.0.0.1")).toString());
							sm_TQProperties.setProperty("UnicastIPAddress", String.valueOf("127.0.0.1"));
						}
						else
						{
							/*
							**	Extract the value of the UnicastIPAddress from the properties file and check it
							*/
							s = sm_TQProperties.getString("UnicastIPAddress");
							if (s == null || s.length() == 0)
							{
								if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning(new StringBuffer("No UnicastIPAddress specified in properties file ").append(m_PropertiesFileURL.toString()).toString());
								if (true == (sm_TQProperties.getBoolean("SingleMachine")))
								{
									if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning(new StringBuffer("Assuming default (SingleMachine) UnicastIPAddress = ").append(String.valueOf("127.0.0.1")).toString());
									sm_TQProperties.setProperty("UnicastIPAddress", String.valueOf("127.0.0.1"));
								}
							}
							else if (PhysicalNetworkAddressList.getInetAddress(s) == null)
							{
								if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning(new StringBuffer("Bad UnicastIPAddress (").append(s).append(") specified in properties file ").append(m_PropertiesFileURL.toString()).toString());
								if (true == (sm_TQProperties.getBoolean("SingleMachine")))
								{
									if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning(new StringBuffer("Assuming default (SingleMachine) UnicastIPAddress = ").append(String.valueOf("127.0.0.1")).toString());
									sm_TQProperties.setProperty("UnicastIPAddress", String.valueOf("127.0.0.1"));
								}
							}
						}
	
						/*
						**	Extract the value of the UnicastPortNumber from the properties file and check it
						*/
						s = sm_TQProperties.getString("UnicastPortNumber");
						try
						{
							/* The port number must be higher than the reserved ports and smaller than the maximum port number */
							if ((s == null) || (s.length() == 0))
							{
								if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning(new StringBuffer("No UnicastPortNumber specified in properties file ").append(sm_TQProperties.getPropertyFileURL()).append(". Assuming default value (").append(4774).append(").").toString()); 
								sm_TQProperties.setProperty("UnicastPortNumber", String.valueOf(4774));
							}
							else if ((Integer.parseInt(s) <= 1023) || (Integer.parseInt(s) >= 65535))
							{
								if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning(new StringBuffer("Bad UnicastPortNumber (").append(s).append(") specified in properties file ").append(sm_TQProperties.getPropertyFileURL()).append(". Assuming default value (").append(4774).append(").").toString());
								sm_TQProperties.setProperty("UnicastPortNumber", String.valueOf(4774));
							}
						}
						catch (NumberFormatException e)
						{
							if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning(new StringBuffer("Bad UnicastPortNumber (").append(s).append(") specified in properties file ").append(sm_TQProperties.getPropertyFileURL()).append(". Assuming default value (").append(4774).append(").").toString());
							sm_TQProperties.setProperty("UnicastPortNumber", String.valueOf(4774));
						}
						
						/*
						** 	Get the port number for the multicast stuff
						*/
						s = sm_TQProperties.getString("MulticastPortNumber");
						try
						{
							if ((s == null) || (s.length() == 0))
							{
								if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning(new StringBuffer("No MulticastPortNumber specified in properties file ").append(m_PropertiesFileURL.toString()).append(". Assuming default value (").append(2001).append(").").toString());
								sm_TQProperties.setProperty("MulticastPortNumber", String.valueOf(2001));
							}
							else if ((Integer.parseInt(s) <= 1023) || (Integer.parseInt(s) >= 65535))
							{
								if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning(new StringBuffer("Bad MulticastPortNumber (").append(s).append(") specified in properties file ").append(m_PropertiesFileURL.toString()).append(". Assuming default value (").append(2001).append(").").toString());
								sm_TQProperties.setProperty("MulticastPortNumber", String.valueOf(2001));
							}
						}
						catch (NumberFormatException e)
						{
							if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning(new StringBuffer("Bad MulticastPortNumber (").append(s).append(") specified in properties file ").append(m_PropertiesFileURL.toString()).append(". Assuming default value (").append(2001).append(").").toString());
							sm_TQProperties.setProperty("MulticastPortNumber", String.valueOf(2001));
						}
	
						/*
						** 	Get the time to live value for the multicast sniffer
						*/
						s = sm_TQProperties.getString("TimeToLive");
						try
						{
							if ((s == null) || (s.length() == 0))
							{
								// The TimeToLive default depends on SingleMachine: 10 for a
								// single-machine install, 255 for a networked one. This check must
								// stay after SingleMachine is validated.
								if (true == (sm_TQProperties.getBoolean("SingleMachine")))
								{
									if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning(new StringBuffer("No Multicast TimeToLive specified in properties file ").append(m_PropertiesFileURL.toString()).append(". Assuming default value for singlemachine installation (").append(10).append(").").toString());
									sm_TQProperties.setProperty("TimeToLive", String.valueOf(10));
								}
								else
								{
									if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning(new StringBuffer("No Multicast TimeToLive specified in properties file ").append(m_PropertiesFileURL.toString()).append(". Assuming default value for networked installation (").append(255).append(").").toString());
									sm_TQProperties.setProperty("TimeToLive", String.valueOf(255));
								}
							}
							else if ((Integer.parseInt(s) < 0) || (Integer.parseInt(s) > 255))
							{
								if (true == (sm_TQProperties.getBoolean("SingleMachine")))
								{
									if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning(new StringBuffer("Bad Multicast TimeToLive (").append(s).append(") specified in properties file ").append(m_PropertiesFileURL.toString()).append(". Assuming default value for singlemachine installation (").append(10).append(").").toString());
									sm_TQProperties.setProperty("TimeToLive", String.valueOf(10));
								}
								else
								{
									if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning(new StringBuffer("Bad Multicast TimeToLive (").append(s).append(") specified in properties file ").append(m_PropertiesFileURL.toString()).append(". Assuming default value for networked installation (").append(255).append(").").toString());
									sm_TQProperties.setProperty("TimeToLive", String.valueOf(255));
								}
							}
						}
						catch (NumberFormatException e)
						{
							if (true == (sm_TQProperties.getBoolean("SingleMachine")))
							{
								if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning(new StringBuffer("Bad Multicast TimeToLive (").append(s).append(") specified in properties file ").append(m_PropertiesFileURL.toString()).append(". Assuming default value for singlemachine installation (").append(10).append(").").toString());
								sm_TQProperties.setProperty("TimeToLive", String.valueOf(10));
							}
							else
							{
								if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning(new StringBuffer("Bad Multicast TimeToLive (").append(s).append(") specified in properties file ").append(m_PropertiesFileURL.toString()).append(". Assuming default value for networked installation (").append(255).append(").").toString());
								sm_TQProperties.setProperty("TimeToLive", String.valueOf(255));
							}
						}
	            		        			
						/*
						** 	Get the multicast IP address for the multicast sniffer
						*/
						s = sm_TQProperties.getString("MulticastIPAddress");
						if ((s == null) || (s.length() == 0))
						{
							if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning(new StringBuffer("No MulticastIPAddress specified in properties file ").append(m_PropertiesFileURL.toString()).append(". Assuming default value (").append(String.valueOf("239.40.87.2")).append(").").toString());
							sm_TQProperties.setProperty("MulticastIPAddress", "239.40.87.2");
						}
						else
						{
							InetAddress multicastIPAddress = PhysicalNetworkAddressList.getInetAddress(s);
							// A resolvable address is still rejected unless it is a multicast
							// address, so an ordinary unicast address falls back to the default.
							if ((multicastIPAddress == null) || (false == multicastIPAddress.isMulticastAddress()))
							{
								// Not a valid ip or valid ip but not a multicast address
								if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING)) TQDebug.TQLogger.warning(new StringBuffer("Bad MulticastIPAddress (").append(s).append(") specified in properties file ").append(m_PropertiesFileURL.toString()).append(". Assuming default value (").append(String.valueOf("239.40.87.2")).append(").").toString());
								sm_TQProperties.setProperty("MulticastIPAddress", "239.40.87.2");
							}
						}
					}
				}
				catch (IOException e)
				{
					bOK = false;
					// Any text already gathered in the error buffer is replaced by the exception
					// message, so the caller sees only the I/O or security failure.
					fp_stErrorString.setLength(0);
					fp_stErrorString.append(e.getMessage());
					if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)) TQDebug.TQLogger.severe(fp_stErrorString.toString());
				}
				catch (SecurityException e)
				{
					bOK = false;
					fp_stErrorString.setLength(0);
					fp_stErrorString.append(e.getMessage());
					if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)) TQDebug.TQLogger.severe(fp_stErrorString.toString());
				}
				finally
				{
					// This finally block runs only when this call attempted a load. It dumps the
					// properties only on success, but always dumps the system properties.
					if (bOK && sm_TQProperties != null)
						sm_TQProperties.listAllPropertiesToDebug();
					listAllSystemPropertiesToDebug();
					// A failed load closes the properties and sets them back to null. Any defaults
					// written during validation are discarded with them, including the
					// UnicastPortNumber default set in applet mode.
					if ((false == bOK) && (sm_TQProperties != null))
					{
						sm_TQProperties.close();
						sm_TQProperties = null;
					}
				}
			}
		}
        return bOK;
    }

}
