/*
 * Encode writes each UTF-8 byte of the text as two upper-case hex digits, e.g. "ab" gives "6162";
 * a null text throws NullPointerException.
 */
package tq.utils;

import java.io.UnsupportedEncodingException;

/**
 * Encodes user names and passwords for TQServer and the TQAccounts table. The encoding is
 * deterministic and all ASCII, so an encoded value fits an SQL literal and an XML argument as it
 * is, and the server matches a name by encoding the one it holds.
 */
public class ManagePassword
{
	public String Encode(String fp_stText)
	{
		try
		{
			return StringConverter.byteToHex(fp_stText.getBytes("UTF-8"));
		}
		catch (UnsupportedEncodingException e)
		{
			// every Java VM supports UTF-8
			throw new IllegalStateException(e.getMessage());
		}
	}
}
