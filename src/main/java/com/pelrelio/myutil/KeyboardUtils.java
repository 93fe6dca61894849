/*
 * Hides the on-screen keyboard for the window that holds the given view.
 */
package com.pelrelio.myutil;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {
    /**
     * 隐藏键盘
     */
    public static void hideKeyboard(View anyViewOfTheFocusedEdittext){
        //隐藏键盘
        InputMethodManager imm = (InputMethodManager) anyViewOfTheFocusedEdittext.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides only while the input method is active, and uses the view's application window
        // token to pick the window.
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(anyViewOfTheFocusedEdittext
                    .getApplicationWindowToken(), 0);
        }
    }
}
