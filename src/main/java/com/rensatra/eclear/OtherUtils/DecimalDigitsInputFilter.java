package com.rensatra.eclear.OtherUtils;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

/**
 * Refuses an edit when the resulting text would not be up to digitsBeforeZero digits, optionally
 * followed by a point and up to digitsAfterZero digits. With (9, 2), "123456789.12", "12." and
 * ".5" pass, while "1234567890" and "1.234" are refused.
 */
public class DecimalDigitsInputFilter implements InputFilter {
    private Pattern mPattern;

    public DecimalDigitsInputFilter(int digitsBeforeZero, int digitsAfterZero) {
        mPattern = Pattern.compile("[0-9]{0," + digitsBeforeZero + "}(\\.[0-9]{0," + digitsAfterZero + "})?");
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString()
                + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        if (!mPattern.matcher(result).matches()) {
            // Keeping the text being replaced refuses deletions as well as insertions.
            return dest.subSequence(dstart, dend);
        }
        return null;
    }
}
