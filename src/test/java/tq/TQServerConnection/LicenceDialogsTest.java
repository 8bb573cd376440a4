/*
 * Drives the licence dialogs through their own buttons. LicenceDlg is built and shown on the event
 * thread, and ReplaceLicence wizards start either through main or with a chosen volatile data
 * folder. The test thread then finds dialogs by title and answers their messages. The wizard's
 * progress comes from its first JTextPane, with whitespace collapsed so that text wrapped over
 * lines still matches. Cases that use the network run LicenceWebService on a fixed or free port.
 * They stop it, restore logging and clear the proxy property in finally blocks.
 */
package tq.TQServerConnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

import stubs.LicenceWebService;
import tq.TQServerConnection.util.LicenceDlg;
import tq.TQServerConnection.util.ReplaceLicence;
import tq.utils.TQDebug;

/**
 * The licence list, adding, buying and replacing licences, and the proxy for the
 * automatic replacement. No licence that the checks accept exists, so every try is refused.
 */
public class LicenceDialogsTest extends StandInTestCase
{
	private int sql(String fp_stSQL)
	{
		// Result lists and the error buffer are thrown away. The int returned is what callers
		// compare as a row count, for example 0 rows in TQLicences after every refused add.
		return m_Conn.SQLStatement(fp_stSQL, new ArrayList(), new ArrayList(), new StringBuffer());
	}

	/** The licence list, shown as LoginDialog shows it. */
	private Dialog showLicenceList() throws Exception
	{
		final LicenceDlg list = new LicenceDlg(m_Frame, true, m_Conn, m_Conn.getTQProperties().getString("VolatileDataFolder"),
				false, "KB", "", null, false);
		// invokeLater rather than invokeAndWait: a blocking setVisible would hold the test thread,
		// which must go on to find the dialog by title.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				list.pack();
				list.SizeColumns();
				list.setVisible(true);
			}
		});
		return dialog("Licence List");
	}

	private static void type(final JTextField fp_Field, final String fp_stText) throws Exception
	{
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				fp_Field.setText(fp_stText);
			}
		});
	}

	/** Waits for the wizard's progress report to hold the text. */
	private static void progress(Dialog fp_Wizard, String fp_stText) throws Exception
	{
		JTextPane report = find(fp_Wizard, JTextPane.class, 0);
		String stReport = "";
		// Up to 300 polls, 50 ms apart (about 15 seconds). Runs of whitespace become one space, so
		// "Connecting ... Forbidden Automatic ..." matches a report that spans several lines.
		for (int i = 0; i < 300 && !stReport.contains(fp_stText); i++)
		{
			Thread.sleep(50);
			stReport = report.getDocument().getText(0, report.getDocument().getLength()).replaceAll("\\s+", " ");
		}
		assertTrue(stReport, stReport.contains(fp_stText));
	}

	/** A volatile data folder whose tq.properties holds the given lines. */
	private static String folderWith(String fp_stProperties) throws Exception
	{
		// createTempFile reserves a unique name. Deleting that file and making a directory under
		// the same name gives a fresh empty folder.
		File folder = File.createTempFile("volatile", "");
		folder.delete();
		folder.mkdir();
		FileWriter writer = new FileWriter(new File(folder, "tq.properties"));
		writer.write(fp_stProperties);
		writer.close();
		// The path ends in a separator, the same form SettingsTest expects of VolatileDataFolder,
		// so the wizard can add file names straight to it.
		return folder.getPath() + File.separator;
	}

	private Dialog startWizard(final String fp_stFolder) throws Exception
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				ReplaceLicence wizard = new ReplaceLicence(m_Frame, true, new String[] { "1122-3344-5566" }, new String[1], fp_stFolder);
				wizard.pack();
				wizard.setVisible(true);
			}
		});
		return dialog("Licence Replacement Wizard");
	}

	@Test
	public void licenceListShowsTheStoredStrings() throws Exception
	{
		startServer();
		connect();
		// An invalid licence string. The expected row shows it upper-cased, without spaces, in
		// groups of four: "not a licence" becomes NOTALICENCE, then NOTA-LICE-NCE. Column 4
		// carries the verdict.
		sql("Insert into TQLicences (Licence, DateInserted) values ('not a licence', '2026-01-01')");
		Dialog list = showLicenceList();
		JTable table = find(list, JTable.class, 0);
		assertEquals(1, table.getRowCount());
		assertEquals("NOTA-LICE-NCE", table.getValueAt(0, 0));
		assertEquals("Invalid Licence string", table.getValueAt(0, 4));

		// nothing there has expired
		click(list, "Replace Licence");
		answer("There are no expired Licences.", "OK");
		click(list, "Close");
		gone("Licence List");
	}

	@Test
	public void addLicenceRefusesWhatIsNoLicence() throws Exception
	{
		startServer();
		connect();
		click(showLicenceList(), "Add a Licence");
		Dialog add = dialog("Add a Licence");
		// Tries of different lengths must all get the same refusal, and afterwards none of them
		// may be stored in TQLicences.
		for (String stTry : new String[] { "1234-5678", "1234-5678-9012-3456-7890-1234", "0100-1020-2601-0100-3650-0000" })
		{
			type(find(add, JTextField.class, 0), stTry);
			click(add, "Add a Licence");
			answer("The licence entered is invalid.", "OK");
		}
		click(add, "Cancel");
		gone("Add a Licence");
		assertEquals(0, sql("Select * from TQLicences"));

		// the login's prompt when the database holds no licences
		sql("Insert into TQServerProperties values ('StudentAdded', 'true')");
		final String[] stLoginID = { "" };
		Thread logon = new Thread()
		{
			public void run()
			{
				stLoginID[0] = m_Conn.Logon(null, null, m_Err, "KB", true);
			}
		};
		logon.start();
		answer("Do you have a licence that can be added?", "Yes");
		add = dialog("Add a Licence");
		type(find(add, JTextField.class, 0), "no licence");
		click(add, "Add a Licence");
		answer("The licence entered is invalid.", "OK");
		click(add, "Cancel");
		click(dialog("Please log in"), "Cancel");
		logon.join();
		assertNull(stLoginID[0]);
	}

	@Test
	public void purchaseOpensTheVendorsPage() throws Exception
	{
		final StringBuffer opened = new StringBuffer();
		Handler handler = new Handler()
		{
			public void publish(LogRecord fp_Record)
			{
				opened.append(fp_Record.getMessage()).append('\n');
			}

			public void flush()
			{
			}

			public void close()
			{
			}
		};
		startServer();
		connect();
		// Logging is switched on at INFO so that the browser message reaches the handler. bLogging
		// is switched off again in finally.
		TQDebug.bLogging = true;
		TQDebug.TQLogger.setLevel(Level.INFO);
		TQDebug.TQLogger.addHandler(handler);
		try
		{
			click(showLicenceList(), "Add a Licence");
			Dialog add = dialog("Add a Licence");
			click(add, "Purchase a Licence");
			// Up to 100 waits of 50 ms. The loop ends as soon as the browser message has been
			// logged.
			for (int i = 0; i < 100 && opened.indexOf(" in the browser") < 0; i++)
			{
				Thread.sleep(50);
			}
			// TQWebBuy of the shipped tq.properties
			assertTrue(opened.toString(), opened.toString().contains("Opening http://127.0.0.1:8480/buy in the browser"));
			click(add, "Cancel");
		}
		finally
		{
			TQDebug.TQLogger.removeHandler(handler);
			TQDebug.bLogging = false;
		}
	}

	@Test
	public void replaceLicenceChecksTheReplacements() throws Exception
	{
		Thread main = new Thread()
		{
			public void run()
			{
				ReplaceLicence.main(new String[0]);
			}
		};
		main.start();
		Dialog wizard = dialog("Licence Replacement Wizard");
		for (final JRadioButton choice : all(wizard, JRadioButton.class))
		{
			if (!choice.isSelected())
			{
				// doClick runs on the event thread, so the wizard's listeners see each choice just
				// as they would see a user's click.
				SwingUtilities.invokeAndWait(new Runnable()
				{
					public void run()
					{
						choice.doClick();
					}
				});
			}
		}
		click(wizard, "Next >");
		final JTable table = find(wizard, JTable.class, 0);
		// only the rows of the list take a replacement
		assertFalse(table.isCellEditable(2, 1));
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				// An "x" in row 0's replacement column gives Update an invalid licence, which the
				// message names in quotes.
				table.setValueAt("x", 0, 1);
			}
		});
		click(wizard, "Update");
		answer("'x' is not a valid licence.", "OK");
		click(wizard, "Cancel");
		// ReplaceLicence.main returns once Cancel has closed its wizard, so the join ends the
		// first half of the case.
		main.join();

		// automatic, with no web site named in tq.properties
		wizard = startWizard(folderWith("InstallFolder=./\n"));
		click(wizard, "Next >");
		click(wizard, "Get Replacements");
		progress(wizard, "The installed options do not indicate a web site to contact. Re-install is required.");
	}

	@Test
	public void licenceWebServiceRefusesTheReplacement() throws Exception
	{
		LicenceWebService service = new LicenceWebService(8480);
		service.start();
		try
		{
			startServer();
			connect();
			// the shipped tq.properties names the service
			Dialog wizard = startWizard(m_Conn.getTQProperties().getString("VolatileDataFolder"));
			click(wizard, "Next >");
			click(wizard, "Get Replacements");
			// The service's refusal appears in the report as "Forbidden", then termination, then
			// the closing line.
			progress(wizard, "Connecting ... Forbidden Automatic Licence replacement terminated.");
			progress(wizard, "Unable to complete.");
		}
		finally
		{
			service.stop();
		}
	}

	@Test
	public void proxyIsConfiguredAfterAFailedRequest() throws Exception
	{
		// The proxy listens on one free port, and the replacement URL names a second free port
		// that nothing listens on. The direct request therefore fails with an I/O error before any
		// proxy is involved.
		int nProxyPort = freePort();
		LicenceWebService proxy = new LicenceWebService(nProxyPort);
		proxy.start();
		// an empty list lets requests to this machine go through a proxy
		System.setProperty("http.nonProxyHosts", "");
		try
		{
			Dialog wizard = startWizard(folderWith("TQWebReplaceLicence=http://127.0.0.1:" + freePort() + "/replace\n"));
			click(wizard, "Next >");
			click(wizard, "Get Replacements");
			progress(wizard, "I/O Error connecting to web site.");
			click(wizard, "Configure Proxy");

			Dialog proxyDialog = dialog("Proxy Server Information");
			JTextField port = find(proxyDialog, JTextField.class, 0);
			JTextField address = find(proxyDialog, JTextField.class, 1);
			click(proxyDialog, "OK");
			// OK with an empty port must leave the dialog open. The 300 ms pause gives it time to
			// close before isShowing is checked.
			Thread.sleep(300);
			assertTrue(proxyDialog.isShowing());
			// A port above 65535, a negative port and non-digits are each refused, leaving the
			// field empty, while 65535 itself is kept.
			for (String stPort : new String[] { "65536", "-1", "port" })
			{
				type(port, stPort);
				assertEquals("", port.getText());
			}
			type(port, "65535");
			assertEquals("65535", port.getText());

			type(port, String.valueOf(nProxyPort));
			type(address, "127.0.0.1");
			click(proxyDialog, "OK");
			// tried again through the proxy, which refuses
			progress(wizard, "Forbidden");
			progress(wizard, "Unable to complete.");
			// The retry must not leave the proxy host in the JVM's system properties.
			assertNull(System.getProperty("http.proxyHost"));
		}
		finally
		{
			System.clearProperty("http.nonProxyHosts");
			proxy.stop();
		}
	}
}
