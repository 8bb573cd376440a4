package tq.TQServerConnection;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;

import stubs.TQServer;

/**
 * Starts the TQServer stand-in on a free port with a fresh database, and connects to it as a
 * calling program does: a frame with a status label and a cancel button, settings from the
 * shipped file with a few values changed, init and LocateServer. Dialogs are driven by finding
 * their components.
 */
public abstract class StandInTestCase
{
	private static int sm_nDatabase = 0;

	protected TQServer m_Server;

	protected int m_nPort;

	protected JFrame m_Frame;

	protected TQServerConnection m_Conn;

	protected final JButton m_CancelButton = new JButton("Cancel");

	protected final StringBuffer m_Err = new StringBuffer();

	protected static Properties shippedSettings() throws IOException
	{
		Properties settings = new Properties();
		settings.load(StandInTestCase.class.getResourceAsStream("/TQServerConnection.properties"));
		return settings;
	}

	protected static int freePort() throws IOException
	{
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return socket.getLocalPort();
	}

	/** Starts the stand-in, without multicast unless the settings name a group. */
	protected void startServer(Properties fp_Settings) throws Exception
	{
		m_Server = new TQServer(fp_Settings, "jdbc:h2:mem:tq" + (++sm_nDatabase) + ";DB_CLOSE_DELAY=-1");
		m_nPort = m_Server.start();
	}

	protected void startServer() throws Exception
	{
		Properties settings = new Properties();
		settings.setProperty("UnicastPortNumber", "0");
		startServer(settings);
	}

	/** The shipped settings with the server's port and the given changes, as a file. */
	protected URL settingsFile(String... fp_Changes) throws IOException
	{
		Properties settings = shippedSettings();
		settings.setProperty("UnicastPortNumber", String.valueOf(m_nPort));
		for (int i = 0; i < fp_Changes.length; i += 2)
		{
			settings.setProperty(fp_Changes[i], fp_Changes[i + 1]);
		}
		File file = File.createTempFile("TQServerConnection", ".properties");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		settings.store(out, null);
		out.close();
		return file.toURI().toURL();
	}

	protected TQServerConnection newConnection(URL fp_Settings, boolean fp_bUseRemote, String fp_stRemoteIP, int fp_nRemotePort)
			throws Exception
	{
		// the settings are static and loaded only once
		TQServerConnection.sm_TQProperties = null;
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				m_Frame = new JFrame("client");
				m_Frame.add(new JLabel(" "));
				m_Frame.setSize(400, 300);
				m_Frame.setVisible(true);
			}
		});
		m_Conn = new TQServerConnection(m_Frame, new JLabel(), m_CancelButton, null, fp_Settings, fp_bUseRemote,
				fp_stRemoteIP, fp_nRemotePort);
		return m_Conn;
	}

	/** A connection to the stand-in, initialised and located. */
	protected TQServerConnection connect(String... fp_Changes) throws Exception
	{
		newConnection(settingsFile(fp_Changes), false, null, 0);
		assertTrue(m_Conn.init(m_Err));
		assertTrue(m_Conn.LocateServer(m_Err));
		return m_Conn;
	}

	/** A connection logged on as ADMINISTRATOR without the dialog. */
	protected TQServerConnection logOn(String... fp_Changes) throws Exception
	{
		connect(fp_Changes);
		int nResult = m_Conn.AutoLogon("ADMINISTRATOR", "admin", "Administrator", m_Err);
		assertTrue(nResult + " " + m_Err, nResult == 0);
		return m_Conn;
	}

	@After
	public void closeAll() throws Exception
	{
		if (m_Conn != null)
		{
			m_Conn.close();
		}
		if (m_Server != null)
		{
			m_Server.stop();
		}
		for (Window window : Window.getWindows())
		{
			window.dispose();
		}
	}

	// ---- dialogs ----

	/** Waits for a showing dialog whose title or text holds the given text. */
	protected static Dialog dialog(String fp_stText) throws InterruptedException
	{
		for (int i = 0; i < 300; i++)
		{
			for (Window window : Window.getWindows())
			{
				if (window instanceof Dialog && window.isShowing()
						&& (String.valueOf(((Dialog) window).getTitle()).contains(fp_stText) || text(window).contains(fp_stText)))
				{
					return (Dialog) window;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("No dialog shows " + fp_stText);
	}

	/** Waits until no dialog holding the text shows. */
	protected static void gone(String fp_stText) throws InterruptedException
	{
		for (int i = 0; i < 300; i++)
		{
			boolean bShowing = false;
			for (Window window : Window.getWindows())
			{
				bShowing |= window instanceof Dialog && window.isShowing()
						&& (String.valueOf(((Dialog) window).getTitle()).contains(fp_stText) || text(window).contains(fp_stText));
			}
			if (!bShowing)
			{
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("A dialog still shows " + fp_stText);
	}

	/** A message box's message, or else the texts of the labels, one a line. */
	protected static String text(Container fp_Container)
	{
		StringBuilder sb = new StringBuilder();
		for (JOptionPane pane : all(fp_Container, JOptionPane.class))
		{
			return pane.getMessage() + "\n";
		}
		for (JLabel label : all(fp_Container, JLabel.class))
		{
			sb.append(label.getText()).append('\n');
		}
		return sb.toString();
	}

	protected static <T> List<T> all(Container fp_Container, Class<T> fp_Type)
	{
		List<T> found = new ArrayList<T>();
		for (Component component : fp_Container.getComponents())
		{
			if (fp_Type.isInstance(component))
			{
				found.add(fp_Type.cast(component));
			}
			if (component instanceof Container)
			{
				found.addAll(all((Container) component, fp_Type));
			}
		}
		return found;
	}

	protected static <T> T find(Container fp_Container, Class<T> fp_Type, int fp_nIndex)
	{
		return all(fp_Container, fp_Type).get(fp_nIndex);
	}

	/** Clicks the button with the given text once it shows, on the event thread, without waiting. */
	protected static void click(Container fp_Container, String fp_stText) throws Exception
	{
		for (int i = 0; i < 100; i++)
		{
			for (final AbstractButton button : all(fp_Container, AbstractButton.class))
			{
				if (fp_stText.equals(button.getText()) && button.isShowing() && button.isEnabled())
				{
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							button.doClick();
						}
					});
					return;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("No button " + fp_stText);
	}

	/** Answers a message box that holds the text, and gives its whole text. */
	protected static String answer(String fp_stText, String fp_stButton) throws Exception
	{
		Dialog box = dialog(fp_stText);
		String stText = text(box);
		click(box, fp_stButton);
		return stText;
	}
}
