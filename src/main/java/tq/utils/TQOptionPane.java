/*
 * All three public calls go through show, which returns a JOptionPane option code. A message box
 * is a confirm dialog with only the default option.
 */
package tq.utils;

import java.lang.reflect.InvocationTargetException;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Modal message boxes that may be called from the event dispatch thread or from any other thread;
 * the caller waits until the box is closed.
 */
public class TQOptionPane
{
	public static void showError(String fp_stMessage, String fp_stTitle)
	{
		show(fp_stMessage, fp_stTitle, JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION);
	}

	public static void showInformation(String fp_stMessage, String fp_stTitle)
	{
		show(fp_stMessage, fp_stTitle, JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION);
	}

	/**
	 * @return JOptionPane.YES_OPTION, NO_OPTION or CLOSED_OPTION.
	 */
	public static int confirmDialog(String fp_stMessage, String fp_stTitle)
	{
		return show(fp_stMessage, fp_stTitle, JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION);
	}

	private static int show(final String fp_stMessage, final String fp_stTitle, final int fp_nMessageType,
			final int fp_nOptionType)
	{
		// The one-element array lets the anonymous Runnable hand back its result. It starts as
		// CLOSED_OPTION, so an interrupted or failed show reports the box as closed.
		final int[] nResult = { JOptionPane.CLOSED_OPTION };
		Runnable showPane = new Runnable()
		{
			public void run()
			{
				nResult[0] = JOptionPane.showConfirmDialog(null, fp_stMessage, fp_stTitle, fp_nOptionType,
						fp_nMessageType);
			}
		};

		if (SwingUtilities.isEventDispatchThread())
		{
			// invokeAndWait throws an Error when called on the event dispatch thread, so the pane
			// is shown directly there. It is still modal, so the call waits either way.
			showPane.run();
		}
		else
		{
			try
			{
				SwingUtilities.invokeAndWait(showPane);
			}
			catch (InterruptedException e)
			{
			}
			catch (InvocationTargetException e)
			{
				TQDebug.printStackTrace(e.getCause());
			}
		}
		return nResult[0];
	}
}
