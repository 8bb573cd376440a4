/*
 * The constructor decides once whether the text is a URL, normalises it, and keeps both results
 * for the getters.
 */
package tq.utils;

import java.io.File;
import java.io.IOException;

/**
 * A path or URL as a setting gives it, in its normal form: a local path becomes absolute and
 * canonical, and a folder ends with a separator, so a file name can be appended to getPath().
 */
public class RationalPath
{
	private String m_stPath;

	private boolean m_bIsURL;

	public RationalPath(String fp_stPath, boolean fp_bIsFolder)
	{
		// A scheme of two letters or more ("file:", "http:") marks a URL; "C:" is a drive.
		m_bIsURL = fp_stPath.matches("[A-Za-z][A-Za-z0-9+.-]+:.*");

		if (m_bIsURL)
		{
			m_stPath = fp_stPath;
		}
		else
		{
			File file = new File(fp_stPath);
			try
			{
				m_stPath = file.getCanonicalPath();
			}
			catch (IOException e)
			{
				// When canonicalising fails, the absolute but unresolved path is kept instead.
				m_stPath = file.getAbsolutePath();
			}
		}

		// A URL folder gets '/' whatever the platform, while a local folder gets the platform
		// separator. For example, "data" as a folder becomes its absolute path plus "/" on Unix.
		String stSeparator = m_bIsURL ? "/" : File.separator;
		if (fp_bIsFolder && !m_stPath.endsWith(stSeparator))
		{
			m_stPath += stSeparator;
		}
	}

	public boolean isDirectory()
	{
		// A URL never counts as a directory; a local path is checked on disk at each call.
		return (false == m_bIsURL) && new File(m_stPath).isDirectory();
	}

	public boolean isURL()
	{
		return m_bIsURL;
	}

	public String getPath()
	{
		return m_stPath;
	}
}
