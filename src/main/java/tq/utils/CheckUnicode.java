/*
 * Rejects a text at its first character above 0xFF or its first control character, e.g. a tab or a
 * euro sign; an empty text passes.
 */
package tq.utils;

/**
 * Whether a text fits the account tables: they take the printable characters of ISO 8859-1.
 */
public class CheckUnicode
{
	public static boolean CheckString(String fp_stText)
	{
		for (int i = 0; i < fp_stText.length(); i++)
		{
			char c = fp_stText.charAt(i);
			if ((c > 0xFF) || Character.isISOControl(c))
			{
				return false;
			}
		}
		return true;
	}
}
