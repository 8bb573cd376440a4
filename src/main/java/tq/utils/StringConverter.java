/*
 * The two conversions are a pair: unicodeToAscii escapes in one pass and asciiToUnicode reverses
 * it in one left-to-right scan. byteToHex shares only the hex digit table.
 */
package tq.utils;

/**
 * Text as it travels to and from TQServer: every value sent goes through unicodeToAscii and every
 * text that comes back through asciiToUnicode. Characters outside printable ASCII are written as a
 * backslash, "u" and four hex digits (an e with an acute accent as the six characters
 * backslash-u00E9), and a backslash is written twice.
 */
public class StringConverter
{
	private static final String sm_stHexDigits = "0123456789ABCDEF";

	public static StringBuffer unicodeToAscii(String fp_stText)
	{
		StringBuffer sbAscii = new StringBuffer(fp_stText.length());

		for (int i = 0; i < fp_stText.length(); i++)
		{
			char c = fp_stText.charAt(i);

			// The backslash is tested before the printable range, since it is printable ASCII
			// itself and, left single, would read back as the start of an escape.
			if (c == '\\')
			{
				sbAscii.append("\\\\");
			}
			else if ((c >= 0x20) && (c < 0x7F))
			{
				sbAscii.append(c);
			}
			else
			{
				sbAscii.append("\\u");
				// Four hex digits are written from the top nibble down; for 0xE9 the shifts 12, 8,
				// 4, 0 give 0, 0, E, 9. A character outside the BMP arrives as two surrogate chars
				// and is escaped as two sequences.
				for (int nShift = 12; nShift >= 0; nShift -= 4)
				{
					sbAscii.append(sm_stHexDigits.charAt((c >> nShift) & 0xF));
				}
			}
		}
		return sbAscii;
	}

	/**
	 * The inverse of unicodeToAscii. A backslash that starts no escape is kept as it is.
	 */
	public static String asciiToUnicode(String fp_stText)
	{
		StringBuffer sbUnicode = new StringBuffer(fp_stText.length());
		int i = 0;

		while (i < fp_stText.length())
		{
			char c = fp_stText.charAt(i);

			// The doubled backslash is tested before an escape, so backslash, backslash, u0041
			// decodes to one backslash followed by the text u0041, not to a backslash and an A.
			if ((c == '\\') && fp_stText.startsWith("\\", i + 1))
			{
				sbUnicode.append('\\');
				i += 2;
			}
			else if ((c == '\\') && fp_stText.startsWith("u", i + 1) && (i + 6 <= fp_stText.length())
					&& fp_stText.substring(i + 2, i + 6).matches("[0-9A-Fa-f]{4}"))
			{
				// Lower-case hex digits are accepted here too, although unicodeToAscii writes
				// upper case.
				sbUnicode.append((char) Integer.parseInt(fp_stText.substring(i + 2, i + 6), 16));
				i += 6;
			}
			else
			{
				sbUnicode.append(c);
				i++;
			}
		}
		return sbUnicode.toString();
	}

	/**
	 * Two upper-case hex digits a byte, e.g. {0x0A, 0xFF} gives "0AFF".
	 */
	public static String byteToHex(byte[] fp_Bytes)
	{
		StringBuffer sbHex = new StringBuffer(fp_Bytes.length * 2);

		for (int i = 0; i < fp_Bytes.length; i++)
		{
			// The mask after the shift drops the sign bits of a negative byte, e.g. (byte)0xFF >>
			// 4 is -1, and & 0xF makes it 15.
			sbHex.append(sm_stHexDigits.charAt((fp_Bytes[i] >> 4) & 0xF));
			sbHex.append(sm_stHexDigits.charAt(fp_Bytes[i] & 0xF));
		}
		return sbHex.toString();
	}
}
