/*
 * Caps the encoded byte length of a text field. filter counts the bytes of the current text minus
 * the range being replaced. It then accepts the typed chars whole, cuts them to the longest prefix
 * that fits, or drops them. Bytes come from String.getBytes() in the default charset, which is
 * UTF-8 on Android.
 */
package com.nordaren.utils.filter;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * 字符长度不能超过多少bytes
 *
 */
public class LengthLimitFilter implements InputFilter {
    private final int maxBytes;

    public LengthLimitFilter(int max) {
        this.maxBytes = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int sStart, int sEnd, Spanned dest, int dStart, int dEnd) {

        String srcText = dest.toString();

        String selCharText = srcText.substring(dStart, dEnd);
        int srcMaxBytes = srcText.getBytes().length - selCharText.getBytes().length;

        String charAdd = source.toString();
        int bytesAdd = charAdd.substring(sStart, sEnd).getBytes().length;

        // Example with UTF-8 and maxBytes 10: dest "abc" leaves 7 bytes. Typing "你好世界" (12 bytes)
        // checks prefixes of 3, 6 and 9 bytes, stops at 9 > 7 and keeps "你好".
        int toBytes = maxBytes - srcMaxBytes;
        if (toBytes <= 0) {
            return "";
        } else if (toBytes >= bytesAdd) {
            // Returning null tells the InputFilter caller to keep the source unchanged.
            return null;
        } else {
            int start = sStart + 1;
            int end = sEnd;
            int total = start;
            for (int i = start; i <= end; i++) {
                int s = charAdd.substring(sStart, i).getBytes().length;
                if (s > toBytes) {
                    total = i - 1;
                    break;
                }
            }
            if (total < start) {
                return "";
            }
            return charAdd.substring(sStart, total);
        }
    }

}
