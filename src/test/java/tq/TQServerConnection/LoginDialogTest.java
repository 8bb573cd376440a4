/*
 * Runs Logon on a background thread, as a program would, while the test thread drives LoginDialog
 * and AddStudent by title, button and message. Logon's result is read after join. Rows put into
 * TQServerProperties before Logon decide the first prompt. StudentAdded gives the licence
 * question. IsTQUSB with no students gives the removable drive notice and then the first student's
 * dialog.
 */
package tq.TQServerConnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

import tq.utils.RES;

/**
 * Logging on through LoginDialog, adding a student through AddStudent.
 */
public class LoginDialogTest extends StandInTestCase
{
	/**
	 * A one-element array lets the anonymous thread hand back its result, which the test reads
	 * after join.
	 */
	private final String[] m_stLoginID = new String[1];

	private Thread m_Logon;

	/** Logon, as a program calls it, on its own thread: the dialogs are modal. */
	private void startLogon()
	{
		m_Logon = new Thread()
		{
			public void run()
			{
				m_stLoginID[0] = m_Conn.Logon(null, null, m_Err, "KB", true);
			}
		};
		m_Logon.start();
	}

	private int sql(String fp_stSQL)
	{
		return m_Conn.SQLStatement(fp_stSQL, new ArrayList(), new ArrayList(), new StringBuffer());
	}

	/** Types into the text fields, passwords into the password field, and presses OK. */
	private static void fill(final Container fp_Dialog, final String fp_stPassword, final String... fp_Texts) throws Exception
	{
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				// Texts go to the non-password fields in the order all finds them, and every
				// password field gets the same password. More plain fields than texts would throw
				// on the event thread.
				int i = 0;
				for (JTextField field : all(fp_Dialog, JTextField.class))
				{
					field.setText(field instanceof JPasswordField ? fp_stPassword : fp_Texts[i++]);
				}
			}
		});
		click(fp_Dialog, "OK");
	}

	@Test
	public void loginDialogChecksNameAndPassword() throws Exception
	{
		startServer();
		connect();
		sql("Insert into TQServerProperties values ('StudentAdded', 'true')");
		startLogon();
		answer("Do you have a licence that can be added?", "No");

		// Each failed try leaves the dialog open for the next one. The message gives the name
		// upper-cased, and the accepted id is ADMINISTRATOR although it was typed in lower case.
		fill(dialog("Please log in"), "", "nobody");
		assertTrue(answer("was not found", "OK").contains("The student login NOBODY was not found."));
		fill(dialog("Please log in"), "wrong", "administrator");
		answer("The password was incorrect.", "OK");
		fill(dialog("Please log in"), "admin", "administrator");
		m_Logon.join();
		assertEquals("ADMINISTRATOR", m_stLoginID[0]);
		// KeepAlive returning 0 shows the logged-on session is live on the server.
		assertEquals(0, m_Conn.KeepAlive(m_Err));
	}

	@Test
	public void cancelAndEscapeEndTheLogon() throws Exception
	{
		startServer();
		connect();
		sql("Insert into TQServerProperties values ('StudentAdded', 'true')");
		startLogon();
		answer("Do you have a licence that can be added?", "No");
		click(dialog("Please log in"), "Cancel");
		m_Logon.join();
		assertNull(m_stLoginID[0]);
		assertTrue(m_Err.toString(), m_Err.toString().contains("Logon cancelled by user"));

		startLogon();
		answer("Do you have a licence that can be added?", "No");
		final JTextField name = find(dialog("Please log in"), JTextField.class, 0);
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				// A KEY_RELEASED Escape sent straight to the name field ends the logon just as
				// Cancel does, with the same message in m_Err.
				name.dispatchEvent(new KeyEvent(name, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_ESCAPE, (char) KeyEvent.VK_ESCAPE));
			}
		});
		m_Logon.join();
		assertNull(m_stLoginID[0]);
		assertTrue(m_Err.toString(), m_Err.toString().contains("Logon cancelled by user"));
	}

	@Test
	public void newStudentIsAddedAndLogsOn() throws Exception
	{
		startServer();
		connect();
		sql("Update TQServerProperties set PropertyValue='true' where PropertyName='IsTQUSB'");
		startLogon();
		// no student yet: the removable drive's notice, then the first student's dialog
		assertEquals(RES.s("USBsafeprep") + "\n", answer("removable drive", "OK"));
		// Exit on the first student's dialog goes on to the login dialog rather than ending the
		// logon.
		click(dialog("Add a Student"), "Exit");
		click(dialog("Please log in"), "New Student...");

		Dialog addStudent = dialog("Add a Student");
		// After the password, the texts fill the login name and then the full name. The tries are
		// an empty name, a reserved name, an apostrophe, a login already in use, and non-ASCII
		// characters in the full name, each refused with its own message.
		fill(addStudent, "pw", "", "Bob Brown");
		answer("All edit fields must contain text.", "OK");
		fill(addStudent, "pw", "Default", "Bob Brown");
		answer("This name is reserved and can't be used as a login name.", "OK");
		fill(addStudent, "pw", "o'brien", "Bob Brown");
		answer("Single quote characters (apostrophes) are not allowed in login names.", "OK");
		fill(addStudent, "pw", "administrator", "Bob Brown");
		answer("Login name 'administrator' is already in use.", "OK");
		fill(addStudent, "pw", "bob", "Bob \u65e5\u672c");
		answer("Unicode Characters are not valid.", "OK");
		fill(addStudent, "pw", "bob", "Bob Brown");
		gone("Add a Student");

		// the new name and password are in the login dialog
		click(dialog("Please log in"), "OK");
		m_Logon.join();
		assertEquals("BOB", m_stLoginID[0]);
		ArrayList rows = new ArrayList();
		// The student is stored with the login upper-cased, the full name as typed and Level1
		// "Class A". It also gets one row in JKBKBDESummary, and StudentAdded is present exactly
		// once.
		assertEquals(1, m_Conn.SQLStatement("Select LoginID, FullName, Level1 from KBKBDSummary", rows, new ArrayList(), m_Err));
		assertEquals(Arrays.asList("BOB", "Bob Brown", "Class A"), Arrays.asList((String[]) rows.get(0)));
		assertEquals(1, sql("Select LoginID from JKBKBDESummary"));
		assertEquals(1, sql("Select * from TQServerProperties where PropertyName='StudentAdded'"));
	}
}
