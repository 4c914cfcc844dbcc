/*
 * One otto Bus for the whole process, created when the class loads and handed to every caller.
 */
package com.lanravo.util;

import com.squareup.otto.Bus;

/**
 * Holds the otto bus for user and footer updates; post and register on the main thread.
 */
public final class BusProvider
{
    private static final Bus BUS = new Bus();

    private BusProvider()
    {
    }

    public static Bus getInstance()
    {
        return BUS;
    }
}
