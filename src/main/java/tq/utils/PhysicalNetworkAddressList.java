/*
 * Wraps InetAddress.getByName so that a failed lookup or a refused permission gives null instead
 * of an exception; callers must check for null.
 */
package tq.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Resolves the host names and addresses that the settings give.
 */
public class PhysicalNetworkAddressList
{
	/**
	 * null when the name does not resolve.
	 */
	public static InetAddress getInetAddress(String fp_stHost)
	{
		try
		{
			return InetAddress.getByName(fp_stHost);
		}
		catch (UnknownHostException e)
		{
			return null;
		}
		catch (SecurityException e)
		{
			return null;
		}
	}
}
