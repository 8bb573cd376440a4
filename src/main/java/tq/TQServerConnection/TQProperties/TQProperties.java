package tq.TQServerConnection.TQProperties;

import java.awt.Color;
import java.awt.Font;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;

import tq.utils.DateUtility;
import tq.utils.TQDebug;

/**
 * Some properties file utilities.
 *
 */
public class TQProperties extends Properties
{
	protected String m_stPropertiesFileName = null;
	protected URL    m_PropertiesFileURL = null;
	//the input stream used to load the properties.
	protected InputStream inStr  = null;
	/**
	 * Each load and save opens a new stream, closing the one held before; the last is held until
	 * close().
	 */
	protected OutputStream outStr = null;
	
	
	//Constructors
	//------------
	//The constructor that only takes a string will not cascade to any "master property sets".
	/**
	 * Constructor
	 * @param  fp_stPropertiesFileName  the file name that the new properties object will be loaded from.
	 * @throws IOException if there is some issue where loading properties from the filename.
	 */
	public TQProperties(String fp_stPropertiesFileName) throws IOException
	{
		// The name is stored before loading so the extension fallback in load can append
		// ".properties" to it.
		m_stPropertiesFileName = fp_stPropertiesFileName;
		load(fp_stPropertiesFileName);
	}
	
	
	/**
	 * Constructor
	 * @param  fp_stPropertiesFileName  the file name that the new properties object will be loaded from.
	 * @param  defProp                  the default properties.
	 * @throws IOException if there is some issue where loading properties from the filename.
	 */
	public TQProperties(String fp_stPropertiesFileName, Properties defProp) throws IOException
	{		
		//Set the properties file name for this TQProperties instance.
		super(defProp);
		// The defaults are consulted by getProperty, and so by every getter here, for keys this
		// file lacks.
		m_stPropertiesFileName = fp_stPropertiesFileName;
		
		//Load the properties file associated with this TQProperties object.
		load(fp_stPropertiesFileName);
	}
	
	/**
	 * Constructor
	 * @param  fp_PropertiesFileURL  the file URL that the new properties object will be loaded from.
	 * @param  defProp               the default properties.
	 */
	public TQProperties(URL fp_PropertiesFileURL, Properties defProp) throws IOException
	{
		//Set the properties file name for this TQProperties instance.
		super(defProp);
		m_PropertiesFileURL = fp_PropertiesFileURL;
		m_stPropertiesFileName = m_PropertiesFileURL.getPath();
		
		//Load the properties file associated with this TQProperties object.
		load(m_PropertiesFileURL);
		
	}
	
	
	//The constructor that only takes a URL will not cascade to any "master property sets".
	/**
	 * Constructor
	 * @param  fp_PropertiesFileURL  the file URL that the new properties object will be loaded from.
	 */
	public TQProperties(URL fp_PropertiesFileURL) throws IOException
	{
		//Set the properties file name for this TQProperties instance.
		m_PropertiesFileURL = fp_PropertiesFileURL;
		m_stPropertiesFileName = m_PropertiesFileURL.getPath();
		
		//Load the properties file associated with this TQProperties object.
		load(m_PropertiesFileURL);	
	}
		
	//Properties file loading.
	//------------------------
	
	/**
	 * Loads the Properties of this instance from a URL.
	 * @param fp_PropertiesFileURL  the URL of the properties file
	 *
	 * @throws IOException If there is some read error.
	 */
	public void load(URL fp_PropertiesFileURL) throws IOException
	{
		//Add a ".properties" to the file name if it's not already there.
		try
		{
			//Close the stream of an earlier load and open this URL.
			if( inStr != null)
				inStr.close();
			// The stream stays open after loading until close() is called.
			inStr = new BufferedInputStream(fp_PropertiesFileURL.openStream());
		}
		catch(IOException fnf)
		{
			//Add extension if not already there..
			if( !fp_PropertiesFileURL.getPath().endsWith(".properties"))
			{
				//Rebuild the URL since it has not properties extension.
				String stExtension = ".properties";
				URL propertiesFileURL = new URL(fp_PropertiesFileURL.getProtocol(), fp_PropertiesFileURL.getHost(),(fp_PropertiesFileURL.getPath()+stExtension));
				inStr = new BufferedInputStream(propertiesFileURL.openStream());
				//Set the name of the properties file to the newly fully qualified properties file.
				m_stPropertiesFileName += stExtension;
				//Set the URL of the properties file to the newly fully qualified properties file.
				m_PropertiesFileURL = propertiesFileURL;
			}
			else throw fnf;
		}
		//Call back to the methods that actually load properties form an input stream.
		load(inStr);
	}
	
	
	/**
	 * Loads the Properties of this instance from a file.
	 * @param fp_stPropertiesFileName  the name of the properties file 
	 *                                 to load.
	 *
	 * @throws IOException If there is some read error.
	 */
	public void load(String fp_stPropertiesFileName) throws IOException
	{
		//Add a ".properties" to the file name if it's not already there.
		try
		{
			//Close the stream of an earlier load and open this file.
			if( inStr != null)
				inStr.close();
			inStr = new FileInputStream(fp_stPropertiesFileName);
		}
		catch(FileNotFoundException fnf)
		{
			//Add extension if not already there..
			if( !fp_stPropertiesFileName.endsWith(".properties"))
			{
				String stExtension = ".properties";
				// Only FileNotFoundException triggers this retry, e.g. "server" is retried as
				// "server.properties", and a second failure propagates. The extension is appended
				// to the stored name, not to the argument.
				inStr = new FileInputStream(fp_stPropertiesFileName + stExtension);
				//Set the name of the properties file to the newly fully qualified properties file.
				m_stPropertiesFileName += stExtension;
			}
			else throw fnf;
		}
		//Call back to the methods that actually load properties form an input stream.
		load(inStr);
	}
	
	
	//Properties file saving.
	//-----------------------
	
	/**
	 * Saves the Properties of this instance to a file. The properties is streamed to the file name set 
	 * in the TQProperties object name.
	 * 
	 * @param fp_stAuthor the name of the object saving this Properties instance. This name is added as a comment
	 *                    to the file.
	 * @throws IOException If there is some write error.
	 */
	public void save(final String fp_stAuthor) throws IOException
	{
		//Close the stream of an earlier save and write the file anew.
		if( outStr != null)
			outStr.close();
		// The file name includes any ".properties" suffix added by load. Each save replaces the
		// file with one full copy.
		outStr = new FileOutputStream(m_stPropertiesFileName);
		
		// store writes its own "#" before the comment, so this line appears as "## Written by ..."
		// followed by the timestamp line that store adds.
		this.store( outStr,	"# Written by automatic save() from " + fp_stAuthor + " at " +
							DateUtility.Format(new DateUtility().Today()));
	}
	
	/**
	 * Close the associated TQProperties file references.
	 */
	public void close()
	{
		// Close failures are swallowed so close() always returns normally.
		try
		{			
			if( inStr != null)
				inStr.close();
			if( outStr != null)
				outStr.close();			
		}
		catch(IOException e)
		{		
		}
	}
	
	
	/**
	 * Gets the name of the property file loaded to create this TQProperties object.
	 * @return Returns the name of the file that was loaded as the properties.
	 */
	public String getPropertyFileName()
	{
		return m_stPropertiesFileName;
	}
	
	/**
	 * Gets the URL of the property file loaded to create this TQProperties object.
	 * @return Returns the URL of the file that was loaded as the properties.
	 */
	public String getPropertyFileURL()
	{
		// Callable only on instances built from a URL; the file-name constructors leave the URL
		// null.
		return m_PropertiesFileURL.toString();
	}
	
	/**
	 * Gets the property of this <code>Properties</code> object
	 * for the specified key value.
	 *
	 * @param key  the key that corresponds to the value to return.
	 * 
	 * @return  the value for the key of this property list, or null if the key is missing.
	 */
	public String getString(String key)
	{
		// Values taken from the defaults are trimmed too, since getProperty falls back to them.
		String stResource = getProperty(key);
		//Trim the value on retrieval.
		if( stResource != null)
			stResource = stResource.trim();
		
		return stResource;
	}
	
	/**
	 * Returns the value for the key of this property list, or the default if the key is missing.
	 * @param key        the key that corresponds to the value to return.
	 * @param defaultValue the default value returned if the resource is not found.
	 *
	 * @return the trimmed value, or the default value.
	 */
	public String getString(String key, String defaultValue)
	{
		// The default applies only when the key is absent here and in the defaults; a present but
		// blank value comes back as "".
		String stResource = getProperty(key);
		//Trim the value on retrieval.
		if( stResource != null )
			stResource = stResource.trim();
		else
			stResource = defaultValue;
		
		return stResource;
	}

	/**
	 * The trimmed value for a getter with a default.
	 * @throws MissingResourceException if the key is missing, so that the default is used.
	 */
	private String getPresentString(String key, String type)
	{
		String stResource = getString(key);
		if( stResource == null)
			throw new MissingResourceException("Missing \"" + type + "\" resource: " + key, type, key);
		return stResource;
	}

	/**
	 * Gets the property of this <code>Properties</code> object
	 * for the specified key value. The string is not trimmed. This method should be use only for
	 * exceptional properties that need to have leading or trailing white spaces.
	 *
	 * @param key  the key that corresponds to the value to return.
	 * 
	 * @return  the value for the key of this property list, or null if the key is missing.
	 */
	public String getUnTrimedString(String key)
	{
		return getProperty(key);
	}
	
	/**
	 * Returns the value for the key of this property list, or the default if the key is missing.
	 * The string is not trimmed. This method should be use only for
	 * exceptional properties that need to have leading or trailing white spaces.
	 * @param key        the key that corresponds to the value to return.
	 * @param defaultValue the default value returned if the resource is not found.
	 *
	 * @return the value, or the default value.
	 */
	public String getUnTrimedString(String key, String defaultValue)
	{
		// getProperty returns the default only when the key is absent here and in the whole
		// defaults chain.
		return getProperty(key,defaultValue);
	}
	
	/**
	 * Returns a List of String values for the key in this property list. The values are
	 * separated by commas, spaces or tabs.
	 *
	 * @param key The key that corresponds to the values of the list to return.
	 *
	 * @return a List of String objects, or null if the key is missing. An empty ArrayList is returned
	 * if there are no values for the key.
	 */
	public List getStringList(final String key)throws MissingResourceException
	{
		String s = getUnTrimedString(key);
		if(s==null) 
			return null;

		// Commas, spaces and tabs all split and empty tokens are dropped, so " a,, b " gives [a,
		// b] and a value of only separators gives an empty list. Trimming first would change
		// nothing.
		StringTokenizer t= new StringTokenizer(s,", \t",false);
		ArrayList list= new ArrayList();
		while(t.hasMoreTokens()) 
			list.add(t.nextToken());

		return list;
	}

	/**
	 * Returns a List of String values for the key in this property list. The values are
	 * separated by commas, spaces or tabs.
	 *
	 * @param key        the key that corresponds to the value to return.
	 * @param defaultValue the value returned if a MissingResourceException is thrown.
	 *
	 * @return a List of String objects, or null if the key is missing. An empty ArrayList is returned
	 * if there are no values for the key.
	 */
	public List getStringList(final String key, List defaultValue)
	{
		List theList = null;
		try
		{	
			getPresentString(key, "List");
			theList = getStringList(key);
		}
		catch ( MissingResourceException e)
		{
			theList = defaultValue;
		}
		
		return theList;
	}


	
	/**
	 * Returns a boolean value for the key in this property list.
	 * "true","yes","on" are for boolean of true; "false","no","off" are for boolean of false.
	 * Values can also be "1" or "0" for true and false respectively.
	 *
	 * @param key The key that corresponds to the value to return.
	 *
	 * @return true or false. False is returned, with a logged warning, if the resource is missing or malformed.
	 */
	public boolean getBoolean(final String key)throws MissingResourceException
	{
		// Stays false for a missing or unrecognized value; neither case throws.
		boolean bResult = false;
		String  s = getString(key);
		if (s == null)
		{
			if( TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING) )
				TQDebug.TQLogger.warning("Missing \"boolean\" resource: " +key);
		}
		else
		{
			s = s.toLowerCase();
			//"true|yes|on".
			if( s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("on"))
			{
			
				bResult = true;
			}
			else if( s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no") || s.equalsIgnoreCase("off"))
			{
				bResult = false;
			}
			else if( s.equals("1") )
			{
				bResult = true;
			}
			else if( s.equals("0") )
			{
				bResult = false;
			}
			else
			{
				// This warning shows the value, not the key, unlike the numeric getters.
				if( TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING) )
					TQDebug.TQLogger.warning("Malformed boolean key:" +s);
			}
		}
		return bResult;
	}

	/**
	 * Returns a boolean value for the key in this property list. If a MissingResourceException
	 * is thrown the default is returned; a MalformedResourceException also logs a warning.
	 * "true","yes","on" are for boolean of true; "false","no","off" are for boolean of false.
	 * Values can also be "1" or "0" for true and false respectively.
	 * @param key        the key that corresponds to the value to return.
	 * @param bDefaultValue the default value.
	 *
	 * @return true or false.
	 */
	public boolean getBoolean(final String key, boolean bDefaultValue)
	{
		boolean bResult = false;
		try
		{	
			getPresentString(key, "boolean");
			bResult = getBoolean(key);
		}
		catch ( MissingResourceException e)
		{
			if ( e instanceof MalformedResourceException)
			{
				if( TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING) )
					TQDebug.TQLogger.warning("WARNING: " + e.getMessage());
			}
				
			bResult = bDefaultValue;
		}
		
		return bResult;
	}

	
	/**
	 * Returns a int value for the key in this property list.
	 *
	 * @param key The key that corresponds to the value to return.
	 *
	 * @return an int value. Zero is returned if the key is missing or its value is not a proper int.
	 */
	public int getInt(final String key)throws MissingResourceException
	{
		int nRet =0;
		String s= getString(key);
		
		if (s == null)
		{
			if( TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING) )
				TQDebug.TQLogger.warning("Missing \"int\" resource: " +key);
		}
		else
		{
			
			try
			{
				// Integer.decode accepts hex and octal forms, so "0x1F" and "#1F" give 31 and
				// "010" gives 8. Values beyond int range, like "2147483648", fail to parse and
				// yield 0.
				nRet = Integer.decode( s).intValue();
			}
			catch (NumberFormatException e) 
			{
				//Log a warning saying that the number is malformed but return a default 0.
			if( TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING) )
				TQDebug.TQLogger.warning("Malformed int key:" +key);
			}
		}
		
		return nRet;
	}


	/**
	 * Returns a int value for the key in this property list. If a MissingResourceException
	 * is thrown the default is returned; a MalformedResourceException also logs a warning.
	 *
	 * @param key        the key that corresponds to the value to return.
	 * @param defaultValue the default value.
	 *
	 * @return an int value.
	 */
	public int getInt(final String key, int defaultValue)
	{
		int nRet = 0;
		try
		{	
			nRet = Integer.decode(getPresentString(key, "int")).intValue();
		}
		catch ( MissingResourceException e)
		{
			if ( e instanceof MalformedResourceException)
			{
				if( TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING) )
					TQDebug.TQLogger.warning("WARNING: " + e.getMessage());
			}
			
			nRet = defaultValue;
		}
		catch (NumberFormatException e)
		{
			if( TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING) )
				TQDebug.TQLogger.warning("Malformed int:" + key);
			nRet = defaultValue;
		}
		
		return nRet;
	}


	/**
	 * Returns a long value for the key in this property list.
	 *
	 * @param key The key that corresponds to the value to return.
	 *
	 * @return a long value. Zero is returned if the key is missing or its value is not a proper long.
	 */
	public long getLong(final String key)throws MissingResourceException
	{
		long lRet = 0;
		String s= getString(key);
		
		if (s == null)
		{
			if( TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING) )
				TQDebug.TQLogger.warning("Missing \"long\" resource: " +key);
		}
		else
		{
			try
			{
				// Same rules as getInt: "0x10" gives 16, "010" gives 8, and values past the long
				// range yield 0.
				lRet = Long.decode( s).longValue();
			}
			catch (NumberFormatException e) 
			{
				//Log a warning saying that the number is malformed but return a default 0.
				if( TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING) ) 
					TQDebug.TQLogger.warning("Malformed long:" +key);
			}
		}
		return lRet;
	}

	/**
	 * Returns a long value for the key in this property list. If a MissingResourceException
	 * is thrown the default is returned; a MalformedResourceException also logs a warning.
	 *
	 * @param key        the key that corresponds to the value to return.
	 * @param defaultValue the default value.
	 *
	 * @return a long value.
	 */
	public long getLong(final String key, long defaultValue)
	{
		long lRet = 0;
		try
		{	
			lRet = Long.decode(getPresentString(key, "long")).longValue();
		}
		catch ( MissingResourceException e)
		{
			if ( e instanceof MalformedResourceException)
			{
				if( TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING) )
					TQDebug.TQLogger.warning("WARNING: " + e.getMessage());
			}
			
			lRet = defaultValue;
		}
		catch (NumberFormatException e)
		{
			if( TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING) )
				TQDebug.TQLogger.warning("Malformed long:" + key);
			lRet = defaultValue;
		}
		
		return lRet;

	}
	

	/**
	 * Returns a double value for the key in this property list.
	 *
	 * @param key The key that corresponds to the value to return.
	 *
	 * @return a double value. Zero is returned if the key is missing or its value is not a proper double.
	 */
	public double getDouble(final String key)throws MissingResourceException
	{
		double dRet = 0;
		String s= getString(key);
		
		if (s == null)
		{
			if( TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING) )
				TQDebug.TQLogger.warning("Missing \"double\" resource: " + key);
		}
		else
		{

			try
			{
				// parseDouble also accepts forms such as "1e3" (1000.0), "NaN", "Infinity" and a
				// trailing "d" or "f".
				dRet = Double.parseDouble(s);
			}
			catch (NumberFormatException e) 
			{
				//Log a warning saying that the number is malformed but return a default 0.
			if( TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING) )
				TQDebug.TQLogger.warning("Malformed double:" + key);
			}
		}
		return dRet;
	}

	/**
	 * Returns a double value for the key in this property list. If a MissingResourceException
	 * is thrown the default is returned; a MalformedResourceException also logs a warning.
	 *
	 * @param key        the key that corresponds to the value to return.
	 * @param defaultValue the default value.
	 *
	 * @return a double value.
	 */
	public double getDouble(final String key, double defaultValue)
	{
		double dRet = 0;
		try
		{	
			dRet = Double.parseDouble(getPresentString(key, "double"));
		}
		catch ( MissingResourceException e)
		{
			if ( e instanceof MalformedResourceException)
			{
				if( TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING) )
					TQDebug.TQLogger.warning("WARNING: " + e.getMessage());
			}
			
			dRet = defaultValue;
		}
		catch (NumberFormatException e)
		{
			if( TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING) )
				TQDebug.TQLogger.warning("Malformed double:" + key);
			dRet = defaultValue;
		}
		
		return dRet;

	}
	
	/**
	 * Returns a Font value for the key in this property list. The Font value must be encoded in this 
	 * form to be properly interpreted: "Courier-Bold:12".
	 *
	 * @param key The key that corresponds to the value to return.
	 *
	 * @return a Font object. A default Font ("default", Font.PLAIN, 10 ) is returned if the key is missing.
	 */
	public Font getFont(final String key)throws MissingResourceException
	{
		Font fRet = null;
		String stResource= getString(key);
		
		if( stResource == null)
		{
			if( TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING) )
				TQDebug.TQLogger.warning("Missing \"Font\" resource: " +key);
			// A family name the platform does not know is mapped by Font to the logical "Dialog"
			// font.
			fRet = new Font("default", Font.PLAIN, 10 );
		}
		else
		{
			// Font.decode does not fail on odd input; missing parts fall back to PLAIN and size
			// 12, so "Courier" gives Courier plain 12, unlike the size-10 font used when the key
			// is missing.
			fRet = Font.decode(stResource);		
		}
		
		return fRet;
	}
	
	/**
	 * Returns a Font value for the key in this property list. If a MissingResourceException
	 * is thrown the default is returned; a MalformedResourceException also logs a warning.
	 *
	 * @param key        the key that corresponds to the value to return.
	 * @param defaultValue the default value.
	 *
	 * @return a Font object.
	 */
	public Font getFont(final String key, Font defaultValue)
	{
		Font fRet = null;
		try
		{	
			getPresentString(key, "Font");
			fRet = getFont(key);
		}
		catch ( MissingResourceException e)
		{
			if ( e instanceof MalformedResourceException)
			{
				if( TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING) )
					TQDebug.TQLogger.warning("WARNING: " + e.getMessage());
			}
			
			fRet = defaultValue;
		}
		
		return fRet;

	}
	
	
	
	/**
	 * Returns a Color object for the key in this property list. The color value must be encoded in this 
	 * form to be properly interpreted: The valuse are of the format #RRGGBB where RR (red), GG (green) 
	 * and BB (blue) are hexadecimal values between 00 and FF.
	 * The hex format is the format used in HTML and it is taken from the c programing language string
	 * encoding of numbers with the base indicator "0x". 
	 *
	 * @param key The key that corresponds to the value to return.
	 *
	 * @return a non-null Color object. A default Color(0,0,0) is returned if the key is missing or its
	 * value is not a proper Color.
	 */
	public Color getColor(final String key)throws MissingResourceException
	{
		Color cRet = null;
		String stResource= getString(key);
		
		if( stResource == null)
		{
			if( TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING) )
				TQDebug.TQLogger.warning("Missing \"Color\" resource: " + key);
			// Missing and malformed values both give opaque black, so a black result cannot be
			// told apart from a real "#000000".
			cRet = new Color(0,0,0);
		}
		else
		{
			try
			{
				// Color.decode reads the value through Integer.decode and keeps the low 24 bits,
				// so "#FF8000", "0xFF8000" and "16744448" all give (255,128,0).
				cRet = Color.decode(stResource);
			}
			catch (NumberFormatException e) 
			{
				if( TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING) )
					TQDebug.TQLogger.warning("Malformed color:" + key);
				cRet = new Color(0,0,0);
			}
		}
		
		return cRet;
	}
	
	
	/**
	 * Returns a Color value for the key in this property list. If a MissingResourceException
	 * is thrown the default is returned; a MalformedResourceException also logs a warning.
	 *
	 * @param key        the key that corresponds to the value to return.
	 * @param defaultValue the default value.
	 *
	 * @return a Color object.
	 */
	public Color getColor(final String key, Color defaultValue)
	{
		Color cRet = null;
		try
		{	
			cRet = Color.decode(getPresentString(key, "Color"));
		}
		catch ( MissingResourceException e)
		{
			if ( e instanceof MalformedResourceException)
			{
				if( TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING) )
					TQDebug.TQLogger.warning("WARNING: " + e.getMessage());
			}
			
			cRet = defaultValue;
		}
		catch (NumberFormatException e)
		{
			if( TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING) )
				TQDebug.TQLogger.warning("Malformed color:" + key);
			cRet = defaultValue;
		}
		
		return cRet;

	}
	
	
	
	/**
	 * Logs all available properties with their current runtime values.
	 */
	public void listAllPropertiesToDebug()
	{
		// The guard skips enumerating every key when INFO logging is off.
		if( TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.INFO) )
		{
			TQDebug.TQLogger.info("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!RUNTIME PROPERTIES!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			// propertyNames also lists keys from the defaults chain, and each value is logged
			// trimmed.
			Enumeration e = propertyNames();
			while (e.hasMoreElements())
			{
				String stKey = e.nextElement().toString();
				TQDebug.TQLogger.info(stKey + "=" + getString(stKey));
			}
		}
	}
}
