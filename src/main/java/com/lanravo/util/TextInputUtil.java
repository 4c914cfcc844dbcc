/*
 * Static helper for editor action listeners that treats done, next and the enter key alike as the
 * end of input.
 */
package com.lanravo.util;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

public final class TextInputUtil {

    private TextInputUtil() {
    }

    /**
     * For an OnEditorActionListener: true when the keyboard's done or next action was used, or
     * the enter key was pressed.
     */
    public static boolean isTextInputFinished(int aActionId, KeyEvent aEvent) {
        // The event is null for IME actions. Enter counts only on key-down, so one press is not
        // reported twice by its key-up.
        return aActionId == EditorInfo.IME_ACTION_DONE
                || aActionId == EditorInfo.IME_ACTION_NEXT
                || (aEvent != null && aEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && aEvent.getAction() == KeyEvent.ACTION_DOWN);
    }
}
