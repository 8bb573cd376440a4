/*
 * Opens each Help id through DoHelp on its own thread and checks that a showing JHelp viewer ends
 * on that id and that the viewer's page can be read. One visible parent frame stays open
 * throughout, and every other window is disposed between ids. An unknown id must instead log "Help
 * ID missing", which a handler on TQDebug.TQLogger collects for that case only.
 */
package tq.TQServerConnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javax.help.JHelp;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

import tq.TQServerConnection.util.DoHelp;
import tq.utils.TQDebug;

/**
 * Every id the dialogs' Help buttons give opens its topic of the TQAdminHelp help set.
 */
public class HelpTest extends StandInTestCase
{
	/**
	 * Polls all windows up to 100 times, 50 ms apart (about five seconds), for a showing viewer
	 * that has a current id. It returns null if none appears, and that null then fails the
	 * caller's assertEquals.
	 */
	private static String shownTopic() throws Exception
	{
		for (int i = 0; i < 100; i++)
		{
			for (Window window : Window.getWindows())
			{
				for (JHelp help : all(window, JHelp.class))
				{
					if (window.isShowing() && help.getModel().getCurrentID() != null)
					{
						// the page is there to show
						help.getModel().getCurrentURL().openStream().close();
						return help.getModel().getCurrentID().id;
					}
				}
			}
			Thread.sleep(50);
		}
		return null;
	}

	@Test
	public void helpShowsEachTopic() throws Exception
	{
		final JFrame[] parent = new JFrame[1];
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				parent[0] = new JFrame("parent");
				parent[0].setVisible(true);
			}
		});
		for (String stID : new String[] { "logon", "addsinglestudent1", "add_a_licence", "licence_list", "replace_licence_main",
				"replace_licence_automatically", "replace_licence_manually" })
		{
			DoHelp help = new DoHelp(parent[0], stID);
			help.start();
			help.join();
			assertEquals(stID, shownTopic());
			// Disposing every window except the parent keeps the viewer from the last id from
			// answering the next id's search.
			for (Window window : Window.getWindows())
			{
				if (window != parent[0])
				{
					window.dispose();
				}
			}
		}

		final StringBuffer logged = new StringBuffer();
		Handler handler = new Handler()
		{
			public void publish(LogRecord fp_Record)
			{
				logged.append(fp_Record.getMessage());
			}

			public void flush()
			{
			}

			public void close()
			{
			}
		};
		// The handler is added only around the unknown id and removed in finally, so the logger
		// keeps no reference to it after the test.
		TQDebug.TQLogger.addHandler(handler);
		try
		{
			DoHelp help = new DoHelp(parent[0], "no_such_topic");
			help.start();
			help.join();
			assertTrue(logged.toString(), logged.toString().contains("Help ID missing:no_such_topic"));
		}
		finally
		{
			TQDebug.TQLogger.removeHandler(handler);
		}
	}
}
