/*
 * Streams the screen to an RTSP server as a match replay, with static state shared by startReplay
 * and stopReplay. startReplay checks its preconditions and creates one background handler thread
 * on first use. It wraps the session and client set-up in a runnable that runs on that thread,
 * either at once or, through ReplayMonitor, when the activity resumes. stopReplay stops the stream
 * and clears the client, session and source so that a later start can run, and any failure during
 * start calls it.
 */
package com.lanravo.util;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.util.Log;

import com.lanravo.context.LanravoContext;
import com.lanravo.model.Match;
import com.lanravo.model.Player;
import com.lanravo.model.ReplaySettings;
import com.lanravo.model.Tournament;

import net.ixvaza.streaming.Session;
import net.ixvaza.streaming.SessionBuilder;
import net.ixvaza.streaming.rtsp.RtspClient;
import net.ixvaza.streaming.video.VideoQuality;
import net.ixvaza.streaming.video.source.ProjectionVideoSource;

public class ReplayUtil {

    private static final String TAG = "ReplayUtil";

    /**
     * Non-null once the runnable has created a client; startReplay treats it as the
     * already-running guard, and stopReplay resets it.
     */
    private static RtspClient mClient;

    private static ProjectionVideoSource mVideoSource;

    private static Session mSession;

    /**
     * Handler for the replay thread, created lazily once and kept across stopReplay, so later
     * replays reuse the same thread.
     */
    private static Handler mHandler;

    public static void startReplay(final Activity activity, final Match match, final Tournament tournament) {

        if (mClient != null) {
            Timber.i("Replay was already started");
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Timber.i("OS version does not support streaming");
            return;
        }

        try {

            final LanravoPreferences prefs = LanravoPreferences.instance(activity.getApplicationContext());

            final LanravoUserPreferences userPreferences = LanravoUserPreferences.instance(activity.getApplicationContext());

            final ReplaySettings replaySettings = prefs.getReplaySetting();
            // A missing setting, tournament or match, or a recordReplay value that is false or
            // null, ends the call quietly with no state changed.
            if (replaySettings == null || tournament == null || match == null || !Boolean.TRUE.equals(match.getRecordReplay())) {
                return;
            }

            if (mHandler == null) {
                HandlerThread thread = new HandlerThread("com.lanravo.sdk.replays");
                thread.start();
                mHandler = new Handler(thread.getLooper());
            }

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                    Player player = match.getPlayerByUser(userPreferences.getUser());

                    // The current user must be a player in this match, because the player's id
                    // becomes the last segment of the stream path.
                    if (player == null) {
                        Timber.e("Could not find player in tournament");
                        return;
                    }

                    mVideoSource = new ProjectionVideoSource(activity, LanravoContext.getReplayResultCode(), LanravoContext.getReplayResultData());

                    VideoQuality videoQuality = new VideoQuality();
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                    // Screen size in dp, rounded down to a multiple of 16 for the encoder
                    int width = (int) (displayMetrics.widthPixels / displayMetrics.density);
                    int height = (int) (displayMetrics.heightPixels / displayMetrics.density);
                    // For example, 1080 px at density 2.625 gives 411 dp, which becomes 400, and
                    // 1920 px gives 731 dp, which becomes 720.
                    width = width / 16 * 16;
                    height = height / 16 * 16;
                    // Portrait keeps width as resX and height as resY; otherwise the two are
                    // swapped, so 400x720 becomes 720x400.
                    videoQuality.resX = prefs.isPortraitOrientation() ? width : height;
                    videoQuality.resY = prefs.isPortraitOrientation() ? height : width;
                    videoQuality.framerate = replaySettings.getFrameRate();
                    videoQuality.bitrate = replaySettings.getBitRate();

                    mSession = SessionBuilder.getInstance()
                            .setContext(activity.getApplicationContext())
                            .setAudioEncoder(0)
                            .setVideoEncoder(1)
                            .setPreviewOrientation(1)
                            .setVideoSource(mVideoSource)
                            .build();

                    mSession.getVideoTrack().setVideoQuality(videoQuality);

                    mClient = new RtspClient();
                    mClient.setSession(mSession);
                    mClient.setCredentials(replaySettings.getLogin(), replaySettings.getPassword());
                    // A port that is not numeric throws NumberFormatException on the handler
                    // thread, where the catch around this body handles it.
                    mClient.setServerAddress(replaySettings.getHost(), Integer.parseInt(replaySettings.getPort()));
                    // With application name live and player id 42, the path is /live/42.
                    mClient.setStreamPath("/" + replaySettings.getApplicationName() + "/" + player.getId());
                    // Only the exact string udp selects mode 0; any other value, null included,
                    // selects mode 1.
                    mClient.setTransportMode("udp".equals(replaySettings.getNetworkProtocol()) ? 0 : 1);
                    mClient.startStream();
                    } catch (Exception ex) {
                        Timber.e(ex, "Could not start replay");
                        // A failure on the replay thread resets the static fields, so the mClient
                        // guard does not block a later startReplay.
                        stopReplay();
                    }
                }
            };

            // Streaming starts now when the activity is already on screen (a game asking for its
            // set-up); otherwise it is deferred until the activity resumes, when the monitor posts
            // the runnable to the replay thread.
            if (activity.getWindow().getDecorView().isShown()) {
                mHandler.post(runnable);
            } else {
                new ReplayMonitor(activity, runnable);
            }
        } catch (Exception ex) {
            Timber.e(ex, "Could not start replay");
            stopReplay();
        }
    }

    /**
     * The fields are cleared in finally, so they reset even when stopStream throws; with mClient
     * null, only the reset happens.
     */
    public static void stopReplay() {
        try {
            if (mClient != null) {
                mClient.stopStream();
            }
        } catch (Exception ex) {
            Timber.e(ex, "Could not stop replay");
        } finally {
            mClient = null;
            mSession = null;
            mVideoSource = null;
        }
    }

    /**
     * One-shot listener that registers itself with the Application when it is constructed and
     * waits for the activity's resume to post the replay runnable.
     */
    private static class ReplayMonitor implements Application.ActivityLifecycleCallbacks {
        private Activity mActivity;

        private Runnable mRunnable;

        public ReplayMonitor(Activity activity, Runnable runnable) {
            mActivity = activity;
            mRunnable = runnable;
            ((Application) mActivity.getApplicationContext()).registerActivityLifecycleCallbacks(this);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            // The monitor unregisters itself after the first resume of any activity, so it acts at
            // most once, even if that activity is not the target.
            Log.d(TAG, "Game activity resumed");

            // mHandler already exists here, because startReplay creates it before it makes a
            // monitor.
            if (activity == mActivity && mRunnable != null) {
                mHandler.postDelayed(mRunnable, 0);
            }

            ((Application) mActivity.getApplicationContext()).unregisterActivityLifecycleCallbacks(this);
        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }
}
