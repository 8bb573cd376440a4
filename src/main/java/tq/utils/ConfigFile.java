/*
 * Loads key-value settings from a URL when openFile is called. getString then reads the loaded
 * table, and closeFile releases the stream, which stays open after a successful load until then.
 */
package tq.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;
import java.util.logging.Level;

/**
 * A properties file read from a URL ("file:..." or "http:...").
 */
public class ConfigFile
{
	private final String m_stURL;

	private final Properties m_Properties = new Properties();

	private InputStream m_InputStream = null;

	public ConfigFile(String fp_stURL)
	{
		m_stURL = fp_stURL;
	}

	/**
	 * A file that cannot be read leaves no entries.
	 */
	public void openFile()
	{
		try
		{
			m_InputStream = new URL(m_stURL).openStream();
			m_Properties.load(m_InputStream);
		}
		catch (IOException e)
		{
			// The failure is only logged; afterwards getString returns null for every key.
			if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING))
			{
				TQDebug.TQLogger.warning("Cannot read " + m_stURL + " - " + e.getMessage());
			}
		}
	}

	/**
	 * The trimmed value, or null when the key is absent.
	 */
	public String getString(String fp_stKey)
	{
		String stValue = m_Properties.getProperty(fp_stKey);
		return (stValue == null) ? null : stValue.trim();
	}

	public void closeFile()
	{
		try
		{
			if (m_InputStream != null)
			{
				m_InputStream.close();
			}
		}
		catch (IOException e)
		{
		}
		// The field is cleared even when close fails, so a second closeFile does nothing.
		m_InputStream = null;
	}
}
