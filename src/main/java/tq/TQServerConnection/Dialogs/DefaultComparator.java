/*
 * Lets sorting code order any values that are Comparable with each other, e.g. 3 before 7 for two
 * Integers; a value that is not Comparable throws ClassCastException.
 */
package tq.TQServerConnection.Dialogs;

import java.util.Comparator;

/**
 * Orders two Numbers of the same class by their own compareTo, e.g. two Integers.
 */
public class DefaultComparator implements Comparator
{
	public int compare(Object fp_First, Object fp_Second)
	{
		return ((Comparable) fp_First).compareTo(fp_Second);
	}
}
