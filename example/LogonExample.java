/*
 * A demonstration main that drives one connection through its calls in the order they depend on.
 * Every call reads or writes the same error buffer, and that buffer is what gets printed after the
 * first failure.
 */
import java.awt.BorderLayout;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;

import tq.TQServerConnection.TQServerConnection;

/**
 * Does what a calling program does: a frame with a status line and a cancel button, a connection
 * on the shipped settings (or on the settings file given), then init, LocateServer and Logon
 * through the login dialog. It prints the products and courses and the use granted of the first,
 * then logs off. Run it in stubs/, where a single-machine client that finds no server starts one
 * with sh TQServer.
 */
public class LogonExample
{
	public static void main(String[] args) throws Exception
	{
		JFrame frame = new JFrame("TQServerConnection example");
		JLabel statusLine = new JLabel("Starting");
		JButton cancelButton = new JButton("Cancel");
		frame.add(statusLine, BorderLayout.CENTER);
		frame.add(cancelButton, BorderLayout.SOUTH);
		frame.setSize(400, 120);
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);

		// the shipped settings, or the settings file given
		URL settings = (args.length > 0) ? new File(args[0]).toURI().toURL()
				: LogonExample.class.getResource("/TQServerConnection.properties");
		// The frame, status label and cancel button built above are handed to the connection
		// together with the settings URL; the remaining arguments are left at null, false and 0.
		TQServerConnection conn = new TQServerConnection(frame, statusLine, cancelButton, null, settings, false, null, 0);
		StringBuffer stError = new StringBuffer();
		String stLoginID = null;

		if (conn.init(stError) && conn.LocateServer(stError))
		{
			// The && short-circuits, so Logon runs only after init and LocateServer have both
			// returned true. Logon yields the login ID, or null with the reason left in stError.
			stLoginID = conn.Logon(null, null, stError, "KB", true);
		}
		if (stLoginID == null)
		{
			System.out.println("Not logged on: " + stError);
			System.exit(1);
		}
		System.out.println("Logged on as " + stLoginID);

		ArrayList rows = new ArrayList();
		ArrayList columns = new ArrayList();
		// Each row is a String[] whose first two cells are used below as the product and course
		// for RequestUseOfProduct; columns receives the column names.
		int nRows = conn.GetProductsAndCourses(stLoginID, rows, columns, stError);
		System.out.println(nRows + " products and courses " + columns);
		for (int i = 0; i < rows.size(); i++)
		{
			System.out.println("  " + String.join(" | ", (String[]) rows.get(i)));
		}
		// nRows is the count the call returned, so a negative result code also skips this request.
		if (nRows > 0)
		{
			String[] first = (String[]) rows.get(0);
			int nGrant = conn.RequestUseOfProduct(first[0], first[1], stError);
			System.out.println("RequestUseOfProduct(" + first[0] + ", " + first[1] + ") = " + nGrant + ": " + stError);
		}
		// Logoff returns the time spent logged on as a string of milliseconds.
		System.out.println("Logged off after " + conn.Logoff() + " ms");
		System.exit(0);
	}
}
