package tq.TQServerConnection.Dialogs;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Comparator;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Edit document that only accepts numbers within a given range.
 */

public class BoundedNumberDocument extends PlainDocument
{
    /**
     * No limit on the number of fractional digits.
     */
    public static final int UNLIMITED_FRACTION_DIGITS = -1;

    /**
     * @serial Minimum allowable value.
     */
    protected Number minValue;

    /**
     * @serial Maximum allowable value.
     */
    protected Number maxValue;

    /**
     * @serial Comparator for Numbers.
     */
    protected Comparator comparator;

    /**
     * Last validated value.
     */
    protected Number currentValue = null;

    /**
     * @serial Fractional digits limit.
     */
    protected int maxFracts = UNLIMITED_FRACTION_DIGITS;

    /**
     * Construct a bounded number document.
     *
     * @param minValue Minimum allowed value.
     * @param maxValue Maximum allowed value.
     */
    public BoundedNumberDocument (Number minValue, Number maxValue)
    {
        this (minValue, maxValue, new DefaultComparator());
    } /* BoundedNumberDocument constructor */

    /**
     * Construct a bounded number document.
     *
     * @param minValue Minimum allowed value.
     * @param maxValue Maximum allowed value.
     * @param comparator Comparator for Numbers.
     */
    public BoundedNumberDocument (Number minValue, Number maxValue,
      Comparator comparator)
    {
        super();
        // Both bounds must share one class. parseNumberFromString picks the parse type from
        // minValue alone, and the comparator compares the parsed value against both bounds. The
        // setters below do not recheck this.
        if(minValue.getClass() == maxValue.getClass()) {
            this.minValue = minValue;
            this.maxValue = maxValue;
            setComparator(comparator);
        } else
           throw new IllegalArgumentException ("Bounded values must " +
                                               "be of the same class");
    } /* BoundedNumberDocument constructor */

    /**
     * Returns the value in this field.
     *
     * @return value of this field.
     * 
     * @exception BadLocationException on error.
     * @exception NumberFormatException on error.
     */
    public Number getValue () throws BadLocationException, NumberFormatException
    {
        // This parses the whole text, so an empty field throws NumberFormatException rather than
        // returning null.
        return parseNumberFromString (getText(0, getLength()));
    } /* getValue */

    /**
     * Set the current comparator for Numbers.
     *
     * @see java.lang.Number
     */
    public void setComparator (Comparator newComparator)
    {
        comparator = newComparator;
    } /* setComparator */

    /**
     * Set the minimum value for this document.
     */
    public void setMinimumValue(Number minValue) {
    this.minValue = minValue;
    }

    /**
     * Set the maximum value for this document.
     */
    public void setMaximumValue(Number maxValue) {
    this.maxValue = maxValue;
    }

    /**
     * Returns the maximum number of fractional digits.  If the maximum fraction is
     * UNLIMITED_FRACTION_DIGITS, no limit exists.
     *
     * @return Maximum number of fractional digits.
     */
    public int getMaximumFractionDigits ()
    {
        return maxFracts;
    } /* getMaximumFractionDigits */

    /**
     * Set the maximum number of fractional digits.
     *
     * @param maxDigits Maximum number of fractional digits.
     */
    public void setMaximumFractionDigits (int maxDigits)
    {
        maxFracts = maxDigits;
    } /* setMaximumFractionDigits */

    /**
     * Insert the indicated string at offset. If the resulting string is a valid
     * number, insert it into the document.
     *
     * @param offset Offset to insert at.
     * @param text String to insert.
     * @param a Attributes to attach to string.
     *
     * @exception BadLocationException on error.
     */
    public void insertString (int offset, String text, AttributeSet a)
    throws BadLocationException
    {
        // This builds the text as it would read after the insert and validates the whole string. A
        // rejected insert is silently dropped. Example: inserting "3" at offset 1 of "12" checks
        // "132".
        String curText = getText (0, getLength());
        String preOffset = curText.substring (0, offset);
        String postOffset = curText.substring (offset, curText.length());
        String newStr =  preOffset + text + postOffset;

        if (verifyString (newStr))
        super.insertString (offset, text, a);
    } /* insertString */

    /**
     * Remove the indicated region of text. If the resulting string is a valid
     * number, remove it.
     *
     * @param offset Offset of region to remove.
     * @param len Remove this many characters.
     *
     * @exception BadLocationException Error.
     */
    public void remove (int offset, int len) throws BadLocationException
    {
        String curText = getText (0, getLength());
        String preOffset = curText.substring (0, offset);
        // offset + len must not pass the end of the text, or substring throws before anything is
        // removed.
        String postOffset = curText.substring (offset+len, curText.length());
        String newStr =  preOffset + postOffset;

        // Special case.  Empty strings are allowed.
        if (newStr.length() != 0) {
            // A removal that would leave a non-number or an out-of-range value is refused. With
            // bounds 10 to 20, deleting the "1" of "15" leaves "5", which is below the minimum, so
            // nothing is removed.
            if (verifyString (newStr))
                super.remove (offset, len);
        } else {
            // Clearing the field is always allowed even though empty text is not a valid number.
            // currentValue becomes null to mark that there is no value.
            super.remove (offset, len);
            currentValue = null;
        }
    } /* remove */

    /**
     * Helper function to verify whether this string is acceptable.
     *
     * @param str String to verify.
     * @return True if str is acceptable.
     */
    protected boolean verifyString (String str)
    {
        // Null or empty text is rejected here; only remove admits an empty field.
        boolean       retVal = false;

        // Check range
        if (str != null && str.length() != 0) {
            try {
                // The digit limit is checked before parsing, so "1.234" with a limit of 2 is
                // rejected even when it is in range.
                if (!isMaximumFractionDigitsExceeded
                        (str, getMaximumFractionDigits())) {
                    // Partial text that does not parse, such as a lone "-" or ".", is rejected
                    // like any other non-number.
                    Number newValue = parseNumberFromString (str);

                    // Both bounds are inclusive.
                    if (comparator.compare (newValue, minValue) >= 0 &&
                        comparator.compare (newValue, maxValue) <= 0) {
                        // currentValue is updated as soon as a candidate passes, before the
                        // document text itself changes.
                        currentValue = newValue;
                        retVal = true;
                    }
                }
            } catch (NumberFormatException nfe) {
                // Not a number; reject it
            }
        }
        return retVal;
    } /* verifyString */

    /**
     * Returns true if the number of fractional digits in str is greater than
     * maxDigits.  Returns false if no fractions exist or if the fractional digits
     * do not exceed maxDigits.  If maxDigits is UNLIMITED_FRACTION_DIGITS, always
     * returns false.
     *
     * @param str String to check for fractional digits.
     * @param maxDigits Maximum number of allowed digits.
     *
     * @return True if the number of fractional digits is greater
     *         than maxDigits.
     */
    public boolean isMaximumFractionDigitsExceeded (String str, int maxDigits)
    {
        boolean      retVal = false;

        if (str != null && str.length() != 0 &&
            maxDigits != UNLIMITED_FRACTION_DIGITS) {
            boolean      fractPartFound = false;
            int          fractPartDigits = 0;

            // Count the number of digits past the decimal point
            for (int i = 0; i < str.length(); i++) {
                // This counts every digit after the first '.', including exponent digits: "1.5e10"
                // counts 3.
                if (!fractPartFound) {
                    // Look for decimal point
                    fractPartFound = str.charAt (i) == '.';
                } else {
                    // Decimal point found already; start counting digits
                    if (Character.isDigit (str.charAt (i)))
                        fractPartDigits += 1;
                }
            }
            // A limit of 0 rejects any digit after a point, while "5." still passes this check.
            retVal = (fractPartDigits > maxDigits);
        }
        return retVal;
    } /* isMaximumFractionDigitsExceeded (String, int) */


    /**
     * This method attempts to parse a valid number from str.
     *
     * @param str A String representation of a number.
     *
     * @return Number object.
     *
     * @exception NumberFormatException Error.
     */
    public Number parseNumberFromString (String str) throws NumberFormatException
    {
        // The parse type follows minValue's class. Any Number subclass not listed makes every
        // string invalid.
        if(minValue instanceof Integer) {
            return Integer.valueOf(str);
        }
        else if(minValue instanceof Double) {
            return Double.valueOf(str);
        }
        else if(minValue instanceof Float) {
            return Float.valueOf(str);
        }
        else if(minValue instanceof BigDecimal) {
            return new BigDecimal(str);
        }
        else if(minValue instanceof BigInteger) {
            return new BigInteger(str);
        }
        else if(minValue instanceof Byte) {
            return Byte.valueOf(str);
        }
        else if(minValue instanceof Long) {
            return Long.valueOf(str);
        }
        else if(minValue instanceof Short) {
            return Short.valueOf(str);
        }
        else throw new NumberFormatException("Unknown Number class");
    } /* parseNumberFromString */

} /* BoundedNumberDocument */
