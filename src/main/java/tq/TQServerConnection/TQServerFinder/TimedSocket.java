/*
 * Connects a new socket to the given host and port within the timeout and returns it already
 * connected.
 */
package tq.TQServerConnection.TQServerFinder;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Opens a plain socket whose connect gives up after a time.
 */
public class TimedSocket
{
	/**
	 * @param fp_nTimeout milliseconds allowed for the connect; 0 or less allows any time.
	 */
	public static Socket getSocket(String fp_stHost, int fp_nPort, int fp_nTimeout) throws IOException
	{
		Socket socket = new Socket();

		try
		{
			// Math.max turns a negative timeout into 0, which Socket.connect treats as no limit.
			socket.connect(new InetSocketAddress(fp_stHost, fp_nPort), Math.max(fp_nTimeout, 0));
		}
		catch (IOException e)
		{
			// Closing the unconnected socket before rethrowing means a failed connect leaves no
			// socket open.
			socket.close();
			throw e;
		}
		return socket;
	}
}
