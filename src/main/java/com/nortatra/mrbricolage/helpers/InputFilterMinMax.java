package com.nortatra.mrbricolage.helpers;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Refuses an edit whose resulting whole number lies outside min..max. An empty result passes, and
 * so does a number below min that more typed digits can still bring into range (with 1..10, "0"
 * passes because "05" is 5), so that a value can be typed one key at a time. Zero may only be a
 * lone "0": "00" and the like are refused.
 */
public class InputFilterMinMax implements InputFilter {
    private final int min, max;

    public InputFilterMinMax(int min, int max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString()
                + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        if (result.isEmpty()) {
            return null;
        }
        try {
            long value = Long.parseLong(result);
            if ((value != 0 || result.length() == 1) && canReachRange(value)) {
                return null;
            }
        } catch (NumberFormatException e) {
            // Not a whole number: refused below.
        }
        // Keeping the replaced part of dest refuses insertions and deletions alike.
        return dest.subSequence(dstart, dend);
    }

    /**
     * True when value, or value followed by more digits, can lie in min..max. Appending digits
     * turns value into a number in low..high; each step multiplies both by ten.
     */
    private boolean canReachRange(long value) {
        if (value < 0) {
            return value >= min && value <= max;
        }
        long low = value, high = value;
        while (low <= max) {
            if (high >= min) {
                return true;
            }
            low *= 10;
            high = high * 10 + 9;
        }
        return false;
    }
}
