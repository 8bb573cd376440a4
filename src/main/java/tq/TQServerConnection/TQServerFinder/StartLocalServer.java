/*
 * Starts a local TQServer process on its own thread, picking the launch command from os.name. It
 * then copies the process's combined output to standard output until that output ends or the
 * thread is interrupted. Other threads poll the started flag, the error flag and the error string.
 * The started flag turns true just after the launch succeeds; any exception clears it and sets the
 * error flag and message. Nothing is set until start() runs the thread.
 */
package tq.TQServerConnection.TQServerFinder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

import tq.utils.JVM;
import tq.utils.TQDebug;

public class StartLocalServer extends Thread
{
	/**
	 * Handle to the launched process, set only in run.
	 */
	private Process m_TQServer = null;
	private java.lang.Runtime m_JVM = null;

	// volatile, so that the thread polling the launch sees each change
	private volatile Boolean m_bTQServerStartError = false;
	private volatile String m_stErrorString = null;

	private volatile Boolean m_bTQServerStarted = false;

	public StartLocalServer()
	{
		super("StartLocalServer");
	}

	public void run()
	{
		String osName = System.getProperty("os.name").toLowerCase();

		m_JVM = java.lang.Runtime.getRuntime();

		try
		{
			// "Mac OS X" lowercased starts with "mac os"; open is given the TQServer.app bundle
			// rather than a binary.
			if (osName.startsWith("mac os")) // Mac OSX
			{
				m_TQServer = new ProcessBuilder("open", "TQServer.app").redirectErrorStream(true).start();
			}
			else if (osName.indexOf("window") >= 0) // Windows
			{
				m_TQServer = new ProcessBuilder("TQServer").redirectErrorStream(true).start();
			}
			else if ((osName.indexOf("ux") >= 0) || (osName.indexOf("linux") >= 0)) // some
																					// derivative
																					// of
																					// unix/linux
			{
				File LinuxServer = new File("LinuxTQServer");

				// A relative File resolves against the current working directory, so the script
				// must sit there.
				if (LinuxServer.exists()) // if this file exists, we want to
											// launch it
				{
					m_TQServer = new ProcessBuilder("sh", "./LinuxTQServer").redirectErrorStream(true).start();
				}
				else // otherwise, we don't know what version we want to launch,
						// so simply start TQServer
				{
					m_TQServer = new ProcessBuilder("sh", "TQServer").redirectErrorStream(true).start();
				}
			}
			else
			// other systems
			{
				m_TQServer = new ProcessBuilder("TQServer").redirectErrorStream(true).start();
			}

			// close the server's input; its error output is merged into the output forwarded below
			m_TQServer.getOutputStream().close();
			// redirectErrorStream(true) already merges the error output into getInputStream, so
			// closing the separate error stream loses nothing.
			m_TQServer.getErrorStream().close();

			// TQServer finally started
			if (JVM.bSupportsLogging && TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.INFO))
			{
				TQDebug.TQLogger.info("Local TQServer started");
			}

			// Set before the forwarding loop, because that loop blocks for as long as the server
			// keeps writing.
			synchronized (m_bTQServerStarted)
			{
				m_bTQServerStarted = true;
			}

			BufferedInputStream in = new BufferedInputStream(m_TQServer.getInputStream());
			byte[] buffer = new byte[1024];
			int len;

			// forward the server's output to our standard output
			while (!Thread.interrupted() && (len = in.read(buffer)) != -1)
			{
				System.out.write(buffer, 0, len);
			}
		}
		catch (IOException e)
		{
			// An IOException while forwarding output also lands here, so a server that started can
			// end up reported as not started with an error.
			synchronized (m_bTQServerStarted)
			{
				m_bTQServerStarted = false;
			}

			if (JVM.bSupportsLogging && TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
			{
				TQDebug.printStackTrace(e);
			}
			synchronized (m_bTQServerStartError)
			{
				m_stErrorString = "IOException while Starting Local TQServer";
				m_bTQServerStartError = true;
			}
		}
		catch (Exception e)
		{
			// Any other exception, such as a runtime one during launch, is reported the same way
			// under a different message.
			synchronized (m_bTQServerStarted)
			{
				m_bTQServerStarted = false;
			}

			if (JVM.bSupportsLogging && TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
			{
				TQDebug.printStackTrace(e);
			}
			synchronized (m_bTQServerStartError)
			{
				m_stErrorString = "Exception while Starting Local TQServer";
				m_bTQServerStartError = true;
			}
		}
	}

	public boolean isLocalTQServerStarted()
	{
		return (m_bTQServerStarted);
	}

	public boolean isErrorStartingLocalTQServer()
	{
		return (m_bTQServerStartError);
	}

	public String getErrorString()
	{
		return (m_stErrorString);
	}

}
