/*
 * Wraps one Otto bus as an enum singleton. post moves the event to the main thread when needed,
 * and deliver either passes it to the bus or queues it while paused. setPaused(false) drains that
 * queue in order. mPaused and mHeldEvents are touched only on the main thread, which is what keeps
 * them consistent without locks.
 */
package com.lanravo.api;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

import java.util.ArrayList;
import java.util.List;

/**
 * App-wide event bus. Events are delivered on the main thread; while paused they are held and
 * delivered, in order, when the bus is unpaused.
 */
public enum SingletonBus
{
    INSTANCE;

    /**
     * Otto's default bus accepts posts only on the main thread, which is why post hands background
     * events over.
     */
    private final Bus mBus = new Bus();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Touched only from deliver and setPaused, both on the main thread, so it needs no lock.
     */
    private final List<Object> mHeldEvents = new ArrayList<>();
    private boolean mPaused;

    /**
     * A post from a background thread is handed to the main thread.
     */
    public void post(final Object aEvent)
    {
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            deliver(aEvent);
        }
        else
        {
            // Queued on the main looper; events from one background thread keep their order among
            // themselves.
            mMainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    deliver(aEvent);
                }
            });
        }
    }

    /**
     * Runs on the main thread only. A paused bus appends the event, so for example A then B held
     * gives A then B on unpause.
     */
    private void deliver(Object aEvent)
    {
        if (mPaused)
        {
            mHeldEvents.add(aEvent);
        }
        else
        {
            mBus.post(aEvent);
        }
    }

    public void register(Object aObject)
    {
        mBus.register(aObject);
    }

    public void unregister(Object aObject)
    {
        mBus.unregister(aObject);
    }

    /**
     * Call on the main thread. Unpausing delivers the held events.
     */
    public void setPaused(boolean aPaused)
    {
        mPaused = aPaused;
        if (!aPaused)
        {
            // Copies, then clears, so events held again while the loop posts are kept for the next
            // unpause and the list being iterated never changes.
            List<Object> events = new ArrayList<>(mHeldEvents);
            mHeldEvents.clear();
            for (Object event : events)
            {
                mBus.post(event);
            }
        }
    }
}
