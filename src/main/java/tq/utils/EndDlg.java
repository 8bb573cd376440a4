/*
 * Meant to be started as its own thread: run only queues the hide and dispose on the event
 * dispatch thread and returns at once, without waiting for them.
 */
package tq.utils;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * Closes a dialog on the event dispatch thread, so that the modal show() waiting on it returns.
 */
public class EndDlg extends Thread
{
	private final JDialog m_Dialog;

	public EndDlg(JDialog fp_Dialog)
	{
		super("EndDlg");
		m_Dialog = fp_Dialog;
	}

	public void run()
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				m_Dialog.setVisible(false);
				m_Dialog.dispose();
			}
		});
	}
}
