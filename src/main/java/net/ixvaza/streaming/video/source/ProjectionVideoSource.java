/*
 * Captures the device screen into a MediaCodec encoder by mirroring it onto a virtual display that
 * renders into the codec's input surface. The constructor stores the screen-capture permission
 * result and sets up a shared background handler thread plus window and display listeners that
 * only log. Most recorder and encoder hooks are empty. beforeMediaCodecStart creates the input
 * surface, then the projection, then the virtual display, and blocks until the display resumes;
 * resetMediaCodec rebuilds all three against a new surface, and afterStop releases them and
 * detaches the window listeners.
 */
package net.ixvaza.streaming.video.source;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.Map;
import java.util.concurrent.Semaphore;

import net.ixvaza.streaming.hw.NV21Convertor;

public class ProjectionVideoSource extends VideoSource {

    private static String TAG = "ProjectionVideoSource";

    /**
     * Shared by every instance and started only by the first constructor call; all handlers here
     * use its looper, so display callbacks and surface teardown run off the caller's thread.
     */
    private static HandlerThread sHandlerThread;
    /**
     * Registered once for the whole process, on the first construction, and never unregistered in
     * this class; it only logs display events.
     */
    private static DisplayManager.DisplayListener sDisplayListener;

    // Manager used to obtain the MediaProjection
    private MediaProjectionManager mMediaProjectionManager;
    // Data received from the startActivityForResult() intent used to start the user authorization activity
    private int mResultCode;
    /**
     * Passed with mResultCode to getMediaProjection each time a projection is created, including
     * after a reset, so the same permission result is reused.
     */
    private Intent mResultData;
    // The projection used to capture the screen of the device.
    private MediaProjection mMediaProjection;
    /**
     * Input surface of the current MediaCodec; the virtual display draws into it, and it is
     * replaced on reset and released in afterStop.
     */
    private Surface mSurface;
    private VirtualDisplay mVirtualDisplay;
    // Handler to be used with the virtual display.
    private Handler mHandler;
    private static Handler staticHandler;

    private ViewTreeObserver.OnWindowFocusChangeListener mFocusChangeListener;
    private ViewTreeObserver.OnWindowAttachListener mWindowAttachedListener;
    private ViewTreeObserver mViewTreeObserver;

    private MediaProjection.Callback mMediaProjectionCallback;

    @SuppressLint("NewApi")
    public ProjectionVideoSource(final Activity activity, int resultCode, Intent resultData) {
        // The null check makes the first constructor call create the thread and later calls reuse
        // it.
        if (sHandlerThread == null) {
            sHandlerThread = new HandlerThread("com.lanravo.sdk.ProjectionVideoSource");
            sHandlerThread.start();
        }

        // Listeners are attached only if the activity has a focused view; otherwise both listener
        // fields stay null, and afterStop then skips removing them.
        View view = activity.getCurrentFocus();
        if (view != null) {
            mViewTreeObserver = view.getViewTreeObserver();
            if (mViewTreeObserver != null) {
                mFocusChangeListener = new ViewTreeObserver.OnWindowFocusChangeListener() {
                    @Override
                    public void onWindowFocusChanged(boolean hasFocus) {
                        if (hasFocus) {
                            Log.v(TAG, "Window Focus CHANGED to TRUE");
                        } else {
                            Log.v(TAG, "Window Focus CHANGED to FALSE");
                        }
                    }
                };
                mWindowAttachedListener = new ViewTreeObserver.OnWindowAttachListener() {
                    @Override
                    public void onWindowAttached() {
                        Log.v(TAG, "Window ATTACHED");
                    }

                    @Override
                    public void onWindowDetached() {
                        Log.v(TAG, "Window DETACHED");
                    }
                };
                mViewTreeObserver.addOnWindowFocusChangeListener(mFocusChangeListener);
                mViewTreeObserver.addOnWindowAttachListener(mWindowAttachedListener);
            }
        }

        if (staticHandler == null) {
            staticHandler = new Handler(sHandlerThread.getLooper());
        }
        // Each instance gets its own Handler, but all of them share the single static thread.
        mHandler = new Handler(sHandlerThread.getLooper());

        mResultCode = resultCode;
        mResultData = resultData;

        // The projection itself is not created here; that waits until the codec's input surface
        // exists in beforeMediaCodecStart.
        mMediaProjectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);

        // Only the first instance registers a display listener, so later activities add no further
        // listeners.
        if (sDisplayListener == null) {
            DisplayManager displayManager = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
            sDisplayListener = new DisplayManager.DisplayListener() {
                @Override
                public void onDisplayAdded(int displayId) {
                    Log.v(TAG, "Display ADDED");
                }

                @Override
                public void onDisplayRemoved(int displayId) {
                    Log.v(TAG, "Display REMOVED");
                }

                @Override
                public void onDisplayChanged(int displayId) {
                    Log.v(TAG, "Display CHANGED");
                }
            };

            // Display events are delivered on the shared handler thread, not on the main thread.
            displayManager.registerDisplayListener(sDisplayListener, new Handler(sHandlerThread.getLooper()));
        }

    }

    @Override
    public void beforeMediaRecorder() {

    }

    @Override
    public void initializeMediaRecorder(MediaRecorder mediaRecorder) {

    }

    @Override
    public void afterMediaRecorder(MediaRecorder mediaRecorder) {

    }

    @Override
    public void beforeEncodeWithMediaCodecMethod1() {

    }

    @Override
    public void afterEncodeWithMediaCodecMethod1(NV21Convertor convertor, MediaCodec mediaCodec) {

    }

    @SuppressLint("NewApi")
    @Override
    public void beforeEncodeWithMediaCodecMethod2() {
    }

    @Override
    public void afterEncodeWithMediaCodecMethod2(MediaCodec mediaCodec) {


    }

    @Override
    public void initializeMediaFormat(MediaFormat mediaFormat) {

    }

    @Override
    public void startPreview() {

    }

    @Override
    public void stopPreview() {

    }

    /**
     * Always returns false, so this source accepts no color format.
     */
    @Override
    public boolean isColorFormatValid(int colorFormat) {
        return false;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void beforeMediaCodecStart(MediaCodec mediaCodec) {
        // Android requires createInputSurface after the codec is configured and before it is
        // started; the projection and display below need this surface, so it must come first.
        mSurface = mediaCodec.createInputSurface();

        createMediaProjection();
        createVirtualDisplay();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void createMediaProjection() {
        Log.d(TAG, "CREATE Media Projection");
        try {
            // On failure the exception is only logged, and mMediaProjection keeps its previous
            // value, possibly null. createVirtualDisplay then skips creating the display.
            mMediaProjection = mMediaProjectionManager.getMediaProjection(mResultCode, mResultData);
        } catch (Exception e) {
            Log.d(TAG, "Exception on fetching MediaProjection: " + e);
        }

        // Created once per instance and kept across resets.
        if (mMediaProjectionCallback == null) {
            mMediaProjectionCallback = new MediaProjection.Callback() {
                public void doStop() {
                    Log.d(TAG, "Media projection STOPPED");
                }
            };
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void createVirtualDisplay() {
        // A failed projection fetch leaves this null, and returning here avoids waiting on a
        // semaphore that nothing would release.
        if (mMediaProjection == null) {
            Log.w(TAG, "No MediaProjection, virtual display not created");
            return;
        }
        // Starts with zero permits, so acquire blocks until onResumed releases one.
        final Semaphore semaphore = new Semaphore(0);
        VirtualDisplay.Callback virtualDisplayCallback = new VirtualDisplay.Callback() {

            @Override
            public void onPaused() {
                Log.i(TAG, "Virtual Display PAUSED");
            }

            @Override
            public void onResumed() {
                Log.i(TAG, "Virtual Display RESUMED");
                semaphore.release();
            }

            @Override
            public void onStopped() {
                Log.i(TAG, "Virtual Display STOPPED");
            }
        };
        Log.d(TAG, "CREATE virtual display");
        // Sizes the display from the stream's video quality at density 120; the auto-mirror flag
        // mirrors the default display, and its frames go to mSurface, the encoder's input.
        mVirtualDisplay = mMediaProjection.createVirtualDisplay("lanravo", mStream.getVideoQuality().resX, mStream
                        .getVideoQuality().resY, 120, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mSurface,
                virtualDisplayCallback,
                mHandler);

        // Block until the virtual display reports it has resumed
        Log.i(TAG, "WAIT for Virtual Display");
        // Runs on the caller's thread while callbacks arrive on mHandler's thread, so this wait
        // can finish; it never gives up if onResumed is never called.
        semaphore.acquireUninterruptibly();
        Log.i(TAG, "DONE Waiting for Virtual Display");
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void resetMediaCodec(final MediaCodec mediaCodec) {
        // Used to make the caller wait until the handler-thread teardown and new surface are
        // complete.
        final Semaphore semaphore = new Semaphore(0);
        Log.v(TAG, "RESET MediaCodec");

        // Release the old projection and display on the handler thread and wait for it
        Runnable releaseSurfaceRunnable = new Runnable() {
            @Override
            public void run() {
                Log.v(TAG, "STOP Media Projection");
                // Stopping the projection and releasing the display before creating a new surface
                // keeps the old display from drawing into the replaced surface.
                if (mMediaProjection != null) {
                    mMediaProjection.stop();
                }
                mMediaProjection = null;

                Log.v(TAG, "RELEASE Virtual Display");
                if (mVirtualDisplay != null) {
                    mVirtualDisplay.release();
                }
                mVirtualDisplay = null;

                Log.d(TAG, "CREATE new surface");
                // The new surface is taken from the codec passed in, so that codec must be in the
                // configured-but-not-started state the Android API requires.
                mSurface = mediaCodec.createInputSurface();
                semaphore.release();
            }
        };

        // Posting to the shared thread runs this teardown in order with the display callbacks on
        // that thread; the caller then waits on the semaphore before rebuilding.
        mHandler.post(releaseSurfaceRunnable);
        semaphore.acquireUninterruptibly();

        // Rebuilt on the caller's thread with the same permission result, targeting the fresh
        // mSurface.
        createMediaProjection();
        createVirtualDisplay();
    }

    @SuppressLint("NewApi")
    @Override
    public void afterStop() {
        // Each resource is nulled after release, so a second afterStop call finds nothing left and
        // does nothing.
        if (mMediaProjection != null) {
            mMediaProjection.stop();
            mMediaProjection = null;

            Log.d(TAG, "Media Projection RELEASED");
        }

        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
            mVirtualDisplay = null;
            Log.d(TAG, "Virtual display RELEASED");
        }

        // The surface is released after the display that draws into it has already been released
        // above.
        if (mSurface != null) {
            mSurface.release();
            Log.d(TAG, "Surface RELEASED");
            mSurface = null;
        }

        // A non-null listener implies the observer was non-null when it was added, so
        // mViewTreeObserver is set whenever these removals run.
        if (mFocusChangeListener != null) {
            mViewTreeObserver.removeOnWindowFocusChangeListener(mFocusChangeListener);
        }
        if (mWindowAttachedListener != null) {
            mViewTreeObserver.removeOnWindowAttachListener(mWindowAttachedListener);
        }
    }


    @Override
    public void beforeTestMediaCodecApi() {

    }

    @Override
    public Map<String, Object> beforeTestMediaRecorderApi() {

        // No state is collected for the recorder test; null is returned here and by the following
        // test hooks.
        return null;
    }

    @Override
    public Map<String, Object> afterTestMediaRecorderApiPrepared(Map<String, Object> stateBag,
                                                                 MediaRecorder mediaRecorder) {
        return null;
    }

    @Override
    public Map<String, Object> afterTestMediaRecorderApiStarted(Map<String, Object> stateBag,
                                                                MediaRecorder mediaRecorder) {
        return null;
    }

    @Override
    public void afterTestMediaRecorderApi(Map<String, Object> stateBag) {

    }

    @Override
    public void beforeStart() {

    }

    @Override
    public void afterStart() {

    }

    @Override
    public void beforeStop() {

    }

}
