/*
 * The bundle is loaded once, when the class initialises, with the default locale of that moment. A
 * bundle that cannot be found makes that initialisation fail.
 */
package tq.utils;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The user text for a key, from the RES bundle beside this class. Most keys are the English text
 * itself, so a key with no entry is shown as it is.
 */
public class RES
{
	private static final ResourceBundle sm_Bundle = ResourceBundle.getBundle("tq.utils.RES");

	public static String s(String fp_stKey)
	{
		try
		{
			return sm_Bundle.getString(fp_stKey);
		}
		catch (MissingResourceException e)
		{
			return fp_stKey;
		}
	}
}
