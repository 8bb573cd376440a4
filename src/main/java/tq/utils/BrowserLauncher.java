/*
 * Logs the request while logging is on, checks that the desktop can browse, and then hands the
 * address to the platform's browser.
 */
package tq.utils;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;

/**
 * Opens a web page in the system's browser.
 */
public class BrowserLauncher
{
	/**
	 * @throws IOException when the address is malformed or no browser can be opened here.
	 */
	public static void openURL(String fp_stURL) throws IOException
	{
		if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.INFO))
		{
			TQDebug.TQLogger.info("Opening " + fp_stURL + " in the browser");
		}

		// Both checks are needed: getDesktop throws when the desktop is unsupported, and BROWSE
		// may be unsupported even where the desktop is.
		if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
		{
			throw new IOException("No browser can be opened on this system");
		}
		try
		{
			Desktop.getDesktop().browse(new URI(fp_stURL));
		}
		catch (URISyntaxException e)
		{
			// The syntax error is rethrown as an IOException, so callers catch a single type.
			throw new IOException(e.getMessage());
		}
	}
}
