package com.lanravo.util;

/**
 * A screen that wants to handle the back key before its activity does.
 */
public interface BackStackMonitor {

    /**
     * @return true when the screen handled the back press, false to let the activity handle it.
     */
    boolean onBackPressed();
}
