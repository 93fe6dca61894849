package com.nordaren.utils;

import android.text.InputFilter;
import android.text.Spanned;

public class InputFilters {

    /**
     * Limits the text to a number of bytes (see filter.LengthLimitFilter).
     */
    public static class LengthLimitFilter extends com.nordaren.utils.filter.LengthLimitFilter {
        public LengthLimitFilter(int maxBytes) {
            super(maxBytes);
        }
    }

    /**
     * Keeps only the typed characters found in chars (or, with allowed false, not found in it).
     */
    public static class AllowedCharsFilter implements InputFilter {
        private final String chars;
        private final boolean allowed;

        public AllowedCharsFilter(String chars) {
            this(chars, true);
        }

        AllowedCharsFilter(String chars, boolean allowed) {
            this.chars = chars;
            this.allowed = allowed;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            StringBuilder sb = new StringBuilder();
            for (int i = start; i < end; i++) {
                if ((chars.indexOf(source.charAt(i)) >= 0) == allowed) {
                    sb.append(source.charAt(i));
                }
            }
            // null keeps the source as it is.
            return sb.length() == end - start ? null : sb;
        }
    }

    /**
     * Drops the special characters that device names do not support.
     */
    public static class NameCharsFilter extends AllowedCharsFilter {
        public NameCharsFilter() {
            super("~`!@#$%^&*()_+=-?<>,.;:'\"\n\t|\\/[]{}", false);
        }
    }
}
