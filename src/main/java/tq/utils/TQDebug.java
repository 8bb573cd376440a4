/*
 * Static state shared by the whole library. printStackTrace logs at SEVERE with the stack
 * regardless of bLogging.
 */
package tq.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The library's log. Callers write to TQLogger only while bLogging is set; a few calls write
 * unguarded, so the logger always exists.
 */
public class TQDebug
{
	public static boolean bLogging = false;

	public static Logger TQLogger = Logger.getLogger("tq");

	public static void printStackTrace(Throwable fp_Throwable)
	{
		TQLogger.log(Level.SEVERE, fp_Throwable.toString(), fp_Throwable);
	}
}
