/*
 * Checks and reads licence strings. Decode strips the shown form down to digits and accepts it
 * only when its last four digits equal CheckDigits over the first twenty. It then splits out the
 * fields and rejects an unknown product, an impossible date or a flag above 1. Three parallel
 * arrays map a product code to an index and that index to the short and long names, and
 * ProductIndex is the single lookup the name methods share.
 */
package tq.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * A product licence. Its stored form is 24 digits:
 * <pre>
 *   PP      product code
 *   UUUU    number of users
 *   YYYYMMDD start date
 *   DDDD    days valid from the start date
 *   M       1 for a maintenance licence, else 0
 *   B       0 for a concurrent licence, 1 for pay by user
 *   CCCC    check digits over the 20 digits before them
 * </pre>
 * It is shown in groups of four digits joined by '-'. Anything else is not a licence.
 */
public class Licence
{
	private static final int[] sm_nProductCodes = { 1, 2 };

	/**
	 * The ShortProduct names of TQProductsAndCourses, by product code.
	 */
	private static final String[] sm_stShortProducts = { "KB", "JKB" };

	private static final String[] sm_stLongProducts = { "Keyboarding", "Japanese Keyboarding" };

	/**
	 * @return null for any text that is not a licence; otherwise [0] Integer users, [1] Date start,
	 *         [2] Integer days valid, [3] Integer 1 for maintenance, [4] Integer product code, [5]
	 *         Integer 0 for concurrent, 1 for pay by user.
	 */
	public ArrayList Decode(String fp_stLicence)
	{
		String stLicence = RemoveOrnaments(fp_stLicence);

		// The regex must pass first, because CheckDigits reads twenty characters by position and
		// substring(20) assumes exactly 24.
		if (!stLicence.matches("[0-9]{24}") || !stLicence.substring(20).equals(CheckDigits(stLicence)))
		{
			return null;
		}

		// Fields sit at fixed offsets: 0-2 product, 2-6 users, 6-14 start, 14-18 days, 18
		// maintenance, 19 model.
		int nProduct = Integer.parseInt(stLicence.substring(0, 2));
		int nMaintenance = Integer.parseInt(stLicence.substring(18, 19));
		int nModel = Integer.parseInt(stLicence.substring(19, 20));
		Date start;

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		// Non-lenient parsing rejects a month 13 or a day 32 instead of rolling it over into the
		// next month or year.
		dateFormat.setLenient(false);
		try
		{
			start = dateFormat.parse(stLicence.substring(6, 14));
		}
		catch (ParseException e)
		{
			return null;
		}

		if ((ProductIndex(nProduct) < 0) || (nMaintenance > 1) || (nModel > 1))
		{
			return null;
		}

		ArrayList parts = new ArrayList(6);
		parts.add(Integer.valueOf(stLicence.substring(2, 6)));
		parts.add(start);
		parts.add(Integer.valueOf(stLicence.substring(14, 18)));
		parts.add(Integer.valueOf(nMaintenance));
		parts.add(Integer.valueOf(nProduct));
		parts.add(Integer.valueOf(nModel));
		return parts;
	}

	/**
	 * The stored form: without the '-' groups, spaces and case of the shown form.
	 */
	public String RemoveOrnaments(String fp_stLicence)
	{
		return (fp_stLicence == null) ? "" : fp_stLicence.replaceAll("[-\\s]", "").toUpperCase();
	}

	/**
	 * The shown form: the stored form in groups of four joined by '-'.
	 */
	public String AddOrnaments(String fp_stLicence)
	{
		String stLicence = RemoveOrnaments(fp_stLicence);
		StringBuffer sbShown = new StringBuffer();

		for (int i = 0; i < stLicence.length(); i += 4)
		{
			if (i > 0)
			{
				sbShown.append('-');
			}
			// Math.min lets the last group be shorter than four, e.g. "abcd ef" becomes "ABCD-EF".
			sbShown.append(stLicence.substring(i, Math.min(i + 4, stLicence.length())));
		}
		return sbShown.toString();
	}

	/**
	 * "" for a code that names no product.
	 */
	public String ProductCodeToShortString(int fp_nProductCode)
	{
		int i = ProductIndex(fp_nProductCode);
		return (i < 0) ? "" : sm_stShortProducts[i];
	}

	public String ProductCodeToLongString(int fp_nProductCode)
	{
		int i = ProductIndex(fp_nProductCode);
		return (i < 0) ? "" : sm_stLongProducts[i];
	}

	/**
	 * The short name itself when it names no product.
	 */
	public String ShortStringToLongString(String fp_stShortProduct)
	{
		for (int i = 0; i < sm_stShortProducts.length; i++)
		{
			if (sm_stShortProducts[i].equalsIgnoreCase(fp_stShortProduct))
			{
				return sm_stLongProducts[i];
			}
		}
		// Matching ignores case, so "kb" gives the long name of "KB".
		return fp_stShortProduct;
	}

	private int ProductIndex(int fp_nProductCode)
	{
		for (int i = 0; i < sm_nProductCodes.length; i++)
		{
			if (sm_nProductCodes[i] == fp_nProductCode)
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Four check digits over the first 20 digits of a stored licence.
	 */
	private String CheckDigits(String fp_stLicence)
	{
		int nCheck = 0;

		for (int i = 0; i < 20; i++)
		{
			// Each step multiplies the running value by 31, adds the digit and its position, and
			// reduces modulo 9973. For example, leading digits 1 then 2 give 0*31+1+0 = 1, then
			// 1*31+2+1 = 34.
			nCheck = (nCheck * 31 + (fp_stLicence.charAt(i) - '0') + i) % 9973;
		}
		// nCheck stays below 9973, so 10000 + nCheck always has five digits, and dropping the
		// first pads the value to four, e.g. 34 gives "10034" and then "0034".
		return String.valueOf(10000 + nCheck).substring(1);
	}
}
