/*
 * Converts both ways between a Date and the fixed year-month-day text. Each call builds its own
 * SimpleDateFormat, so no formatter state is shared between threads.
 */
package tq.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dates as the tables hold them, e.g. "2026-12-14". The text has no quote, so it can go inside an
 * SQL literal as it is.
 */
public class DateUtility
{
	private static final String sm_stDateFormat = "yyyy-MM-dd";

	public Date Today()
	{
		return new Date();
	}

	/**
	 * Reads the text that Format writes; null when it is not such a date.
	 */
	public Date Parse(String fp_stDate)
	{
		try
		{
			// A null text throws NullPointerException at trim. Text after the date is ignored,
			// because parse stops at the end of the pattern.
			return new SimpleDateFormat(sm_stDateFormat).parse(fp_stDate.trim());
		}
		catch (ParseException e)
		{
			return null;
		}
	}

	public static String Format(Date fp_Date)
	{
		return new SimpleDateFormat(sm_stDateFormat).format(fp_Date);
	}
}
