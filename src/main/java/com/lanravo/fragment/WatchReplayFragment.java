/*
 * Shows two match replays side by side, one for the signed-in user and one for the opponent, each
 * in its own SurfaceView driven by a MyMediaPlayer, and shows the user's and opponent's names,
 * avatars and the tournament cash prize. The match comes from the fragment arguments, and the
 * player list comes either from the factory argument or from the match. onCreateView builds both
 * players, and each surface's creation callback binds a display and starts async preparation.
 * onPrepared then wires the matching VideoControllerView, sizes the surface and starts playback.
 * Going full screen releases both players, so the next surface creation rebuilds them through
 * videoSetup.
 */
package com.lanravo.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.lanravo.R;
import com.lanravo.activity.FullScreenVideoActivity;
import com.lanravo.activity.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.model.Match;
import com.lanravo.model.Player;
import com.lanravo.model.Tournament;
import com.lanravo.model.User;
import com.lanravo.util.MyMediaPlayer;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.Timber;
import com.lanravo.util.VideoControllerView;
import com.lanravo.util.ViewUtils;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit.LanravoError;

public class WatchReplayFragment extends Fragment implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener {
    public static final int START_WATCH_REPLAY_CODE = 2456;
    private MyMediaPlayer myPlayer;
    private MyMediaPlayer opponentPlayer;
    private ImageView myAvatarImage;
    private ImageView opponentAvatarImage;
    private VideoControllerView myVideoController;
    private VideoControllerView opponentVideoController;
    private SurfaceView myVideoSurfaceView;
    private SurfaceView opponentVideoSurfaceView;
    private SurfaceHolder myVideoHolder;
    private SurfaceHolder opponentVideoHolder;
    private FrameLayout myVideoFrameLayout;
    private FrameLayout opponentVideoFrameLayout;
    private TextView myNameTextView;
    private TextView opponentNameTextView;
    private Match mMatch;
    private Player mMyPlayer;
    private List<Player> playersArray;
    private User mUser;
    private LayoutInflater inflater;
    private TextView winnerGetValue;
    onChangeFragmentsListener changeFragmentsListener;
    /**
     * Fallback address used as the video source and share text whenever a player has no replay
     * URL.
     */
    private static final String NULL_REPLAY_STRING = "https://replay-storage.example/no_replay_found.mp4";

    /**
     * Host activities implement this so the close button can ask them to show their PLOW screen.
     */
    public interface onChangeFragmentsListener {
        public void showPLOW();
    }

    public static WatchReplayFragment newInstance(Match match) {
        WatchReplayFragment frag = new WatchReplayFragment();
        final Bundle args = new Bundle();
        args.putParcelable("match", match);
        frag.setArguments(args);
        return frag;
    }

    /**
     * The list is stored directly on the instance rather than in the arguments bundle. onCreate
     * keeps it instead of taking the match's own player list.
     */
    public static WatchReplayFragment newInstance(ArrayList<Player> playersArray, Match match) {
        WatchReplayFragment frag = new WatchReplayFragment();
        frag.playersArray = playersArray;
        final Bundle args = new Bundle();
        args.putParcelable("match", match);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If the activity does not implement the interface, the cast failure is only logged and
        // changeFragmentsListener stays null.
        try {
            changeFragmentsListener = (onChangeFragmentsListener) activity;
        } catch (final ClassCastException e) {
            Timber.d("Must implement onChangeEventListener");
        }
    }

    @Override
    public void onCreate(final Bundle state) {
        super.onCreate(state);
        mMatch = getArguments().getParcelable("match");
        final LanravoUserPreferences mPrefs = LanravoUserPreferences.instance(getActivity());
        mUser = mPrefs.getUser();
        // With a match, the user's own player is looked up from it. Without one, the first entry
        // of the passed list is taken as the user's player, so that list must be non-empty.
        if (mMatch != null) {
            mMyPlayer = mMatch.getPlayerByUser(mUser);
            if (playersArray == null) {
                playersArray = mMatch.getPlayers();
            }
        } else {
            mMyPlayer = playersArray.get(0);
        }
    }

    /**
     * Requires mUser, playersArray and the four video views from onCreateView to be set. It
     * creates fresh players each time, which lets surfaceCreated rebuild them after they were
     * released.
     */
    public void videoSetup() {
        myPlayer = new MyMediaPlayer();
        opponentPlayer = new MyMediaPlayer();
        String myVideoURI = "";
        String opponentVideoURI = "";
        // A player whose name equals the signed-in username feeds the user's side, and every other
        // player feeds the opponent side. With more than one non-matching player, the last one in
        // the list wins.
        for (Player pl : playersArray) {
            if (pl.getName().equals(mUser.getUsername())) {
                if (pl.getReplayUrl() == null) {
                    myVideoURI = NULL_REPLAY_STRING;
                } else {
                    myVideoURI = pl.getReplayUrl();
                }
                myPlayer.setVideoURI(myVideoURI);
            } else {
                if (pl.getReplayUrl() == null) {
                    opponentVideoURI = NULL_REPLAY_STRING;
                } else {
                    opponentVideoURI = pl.getReplayUrl();
                }
                opponentPlayer.setVideoURI(opponentVideoURI);
            }
        }
        // Controllers are created here but only get a media player to control once onPrepared runs
        // for that side.
        myVideoController = new VideoControllerView(myVideoSurfaceView.getContext());
        opponentVideoController = new VideoControllerView(opponentVideoSurfaceView.getContext());
        myVideoHolder = myVideoSurfaceView.getHolder();
        // This fragment is the callback for both holders, so surfaceCreated has to work out which
        // one it received.
        myVideoHolder.addCallback(this);
        opponentVideoHolder = opponentVideoSurfaceView.getHolder();
        opponentVideoHolder.addCallback(this);
        setDataToPlayer(myPlayer, myVideoURI);
        setDataToPlayer(opponentPlayer, opponentVideoURI);
        myVideoFrameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                myVideoController.show();
            }
        });
        opponentVideoFrameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                opponentVideoController.show();
            }
        });
    }

    /**
     * Sets stream type, data source and prepared listener in that order. Any of the listed
     * exceptions is logged and swallowed, so a failing data source leaves that player without the
     * onPrepared listener.
     */
    private void setDataToPlayer(MyMediaPlayer player, String videoURI) {
        try {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(getActivity(), Uri.parse(videoURI));
            player.setOnPreparedListener(this);
        } catch (IllegalArgumentException e) {
            Timber.e(e.getStackTrace().toString());
        } catch (SecurityException e) {
            Timber.e(e.getStackTrace().toString());
        } catch (IllegalStateException e) {
            Timber.e(e.getStackTrace().toString());
        } catch (IOException e) {
            Timber.e(e.getStackTrace().toString());
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedState) {
        super.onCreateView(inflater, container, savedState);
        // Inflated without a parent, so the layout's root layout params are not applied from a
        // container.
        final View result = inflater.inflate(R.layout.fragment_watch_replay, null);
        this.inflater = inflater;
        LanravoPreferences.instance(getActivity());
        myVideoSurfaceView = ViewUtils.byId(result, R.id.my_video_surface_view);
        myVideoFrameLayout = ViewUtils.byId(result, R.id.my_video_frame_layout);
        opponentVideoSurfaceView = ViewUtils.byId(result, R.id.opponent_video_surface_view);
        opponentVideoFrameLayout = ViewUtils.byId(result, R.id.opponent_video_frame_layout);
        // Must run after the four video views above are looked up, since videoSetup reads their
        // contexts and holders and sets click listeners on the frames.
        videoSetup();


        myNameTextView = ViewUtils.byId(result, R.id.myNameTextView);
        opponentNameTextView = ViewUtils.byId(result, R.id.opponentNameTextView);

        myAvatarImage = ViewUtils.byId(result, R.id.myAvatarImage);
        opponentAvatarImage = ViewUtils.byId(result, R.id.opponentAvatarImage);
        Button closeButton = ViewUtils.byId(result, R.id.closeButton);
        Button shareButton = ViewUtils.byId(result, R.id.shareButton);
        winnerGetValue = ViewUtils.byId(result, R.id.winnerGetValue);

        // Asynchronous. On success the prize is shown with two decimals, for example a total of
        // 12.5 shows as "$12.50"; a failure is only logged and the text keeps its layout value.
        ApiClient.getInstance(getActivity()).api().getTournament(mMatch.getTournamentId(), new LanravoCallback<Tournament>(getActivity()) {
            @Override
            public void success(Tournament tournament) {
                winnerGetValue.setText(String.format("$%.2f", tournament.getTotalCashPrize()));
            }

            @Override
            public void failure(LanravoError error) {
                Timber.e("Get Tournament error", error);
            }
        });

        closeButton.setOnClickListener(new PLOWListener());
        shareButton.setOnClickListener(new ShareListener());
        return result;
    }

    @Override
    public void onDestroyView() {
        // Releases both players and drops the references so a later surfaceCreated sees both as
        // null and rebuilds them.
        super.onDestroyView();
        if (myPlayer != null) {
            myPlayer.release();
        }
        if (opponentPlayer != null) {
            opponentPlayer.release();
        }
        myPlayer = null;
        opponentPlayer = null;
        myVideoController = null;
    }

    /**
     * Refreshes names and avatars on every resume. Like videoSetup, it splits the players by
     * username and also resets mMyPlayer to the player whose name matches. The freshly inflated
     * layout is only used to get a Context for Picasso.
     */
    private void setupVideoParameters() {
        View result = inflater.inflate(R.layout.fragment_watch_replay, null);
        for (Player pl : playersArray) {
            if (pl.getName().equals(mUser.getUsername())) {
                myNameTextView.setText(pl.getName());
                this.mMyPlayer = pl;
                Picasso.with(result.getContext()).load(pl.getAvatarUrl())
                        .into((ImageView) ViewUtils.byId(myAvatarImage, R.id.myAvatarImage));
            } else {
                opponentNameTextView.setText(pl.getName());
                Picasso.with(result.getContext()).load(pl.getAvatarUrl())
                        .into((ImageView) ViewUtils.byId(opponentAvatarImage, R.id.opponentAvatarImage));
            }
        }
    }

    /**
     * Sets the URI, attaches a platform MediaController, stretches the view to fill its parent and
     * starts playback immediately.
     */
    private void setUpVideoView(View parentView, final VideoView view, final Uri videoUri) {
        view.setVideoURI(videoUri);
        view.setMediaController(new MediaController(parentView.getContext()));
        view.requestFocus(0);
        view.getLayoutParams().height = FrameLayout.LayoutParams.MATCH_PARENT;
        view.getLayoutParams().width = FrameLayout.LayoutParams.MATCH_PARENT;
        view.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both players exist again after a rebuild, so each is marked not full screen, letting the
        // controller's full-screen toggle launch the full-screen activity again.
        if (myPlayer != null && opponentPlayer != null) {
            myPlayer.setFullScreen(false);
            opponentPlayer.setFullScreen(false);
        }
        setupVideoParameters();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Both players are null after onDestroyView or after the full-screen toggle released them,
        // and are then recreated before a display is bound.
        if (myPlayer == null && opponentPlayer == null) {
            videoSetup();
        }
        // The holder is matched to a side by comparing string forms. A display must be set before
        // prepareAsync so that the video renders onto this surface once prepared.
        if (holder.toString().equalsIgnoreCase(myVideoHolder.toString())) {
            myPlayer.setDisplay(holder);
            myPlayer.prepareAsync();
        } else if (holder.toString().equalsIgnoreCase(opponentVideoHolder.toString())) {
            opponentPlayer.setDisplay(holder);
            opponentPlayer.prepareAsync();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        // Preparation can finish after the fragment is detached or after both players were
        // dropped, and then there is nothing to bind.
        if (getActivity() != null && myPlayer != null && opponentPlayer != null) {
            VideoControllerView currentVideoController = new VideoControllerView(getActivity());
            MyMediaPlayer currentMediaPlayer = new MyMediaPlayer();
            // The prepared instance is matched to a side by string form. If neither matches, the
            // placeholder controller and player created just above are used instead.
            if (mp.toString().equalsIgnoreCase(myPlayer.toString())) {
                currentVideoController = myVideoController;
                currentMediaPlayer = myPlayer;
                myPlayer.setIsPrepared(true);
            } else if (mp.toString().equalsIgnoreCase(opponentPlayer.toString())) {
                currentVideoController = opponentVideoController;
                currentMediaPlayer = opponentPlayer;
                opponentPlayer.setIsPrepared(true);
            }
            final MyMediaPlayer finalCurrentMediaPlayer = currentMediaPlayer;
            // The controller's calls go straight to the prepared MediaPlayer. Buffer progress is
            // always reported as 0, and pause and seeking in both directions are always allowed.
            currentVideoController.setMediaPlayer(new VideoControllerView.MediaPlayerControl() {
                @Override
                public void start() {
                    mp.start();
                }

                @Override
                public void pause() {
                    mp.pause();
                }

                @Override
                public int getDuration() {
                    return mp.getDuration();
                }

                @Override
                public int getCurrentPosition() {
                    return mp.getCurrentPosition();
                }

                @Override
                public void seekTo(final int pos) {
                    mp.seekTo(pos);
                }

                @Override
                public boolean isPlaying() {
                    return mp.isPlaying();
                }

                @Override
                public int getBufferPercentage() {
                    return 0;
                }

                @Override
                public boolean canPause() {
                    return true;
                }

                @Override
                public boolean canSeekBackward() {
                    return true;
                }

                @Override
                public boolean canSeekForward() {
                    return true;
                }

                @Override
                public boolean isFullScreen() {
                    return finalCurrentMediaPlayer.isFullScreen();
                }

                @Override
                public void toggleFullScreen() {
                    // Entering full screen hands the URI to FullScreenVideoActivity, then stops
                    // and releases both players and nulls them. The flag flip that follows still
                    // works because it uses the captured local reference, not the cleared fields.
                    if (!isFullScreen()) {
                        // show full screen of video
                        FullScreenVideoActivity.showRemoteVideo(
                                getActivity(),
                                finalCurrentMediaPlayer.getVideoURI());

                        if (myPlayer.isPlaying())
                            myPlayer.stop();
                        if (opponentPlayer.isPlaying())
                            opponentPlayer.stop();
                        myPlayer.release();
                        opponentPlayer.release();
                        myPlayer = null;
                        opponentPlayer = null;
                    }
                    finalCurrentMediaPlayer.setFullScreen(!finalCurrentMediaPlayer.isFullScreen());
                }
            });
            // Sizing happens before start, while the video dimensions are known from preparation.
            setProportionsForPlayers(mp);
            mp.start();
        }
    }

    /**
     * Picks the opponent's controller, frame and surface when mp matches the opponent player,
     * otherwise the user's, and anchors the controller to that frame.
     */
    private void setProportionsForPlayers(MediaPlayer mp) {
        VideoControllerView currentVideoController = myVideoController;
        FrameLayout currentVideoFrameLayout = myVideoFrameLayout;
        SurfaceView currentVideoSurfaceView = myVideoSurfaceView;
        if (mp.toString().equalsIgnoreCase(opponentPlayer.toString())) {
            currentVideoController = opponentVideoController;
            currentVideoFrameLayout = opponentVideoFrameLayout;
            currentVideoSurfaceView = opponentVideoSurfaceView;
        }
        currentVideoController.setAnchorView(currentVideoFrameLayout);
        final int videoWidth = mp.getVideoWidth();
        final int videoHeight = mp.getVideoHeight();
        final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) currentVideoSurfaceView.getLayoutParams();
        // The surface is resized to a 3:4 box only when the video's shape matches the screen
        // orientation; otherwise its layout params are set back unchanged. Integer division runs
        // first, so a portrait frame 802 px tall gives width 802/4*3 = 600 and height 802, and a
        // landscape frame 1000 px wide gives width 1000 and height 750.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (videoHeight > videoWidth) {
                // portrait mode
                lp.width = currentVideoFrameLayout.getHeight() / 4 * 3;
                lp.height = currentVideoFrameLayout.getHeight();
            }
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (videoWidth > videoHeight) {
                // landscape mode
                lp.width = currentVideoFrameLayout.getWidth();
                lp.height = currentVideoFrameLayout.getWidth() / 4 * 3;
            }
        }
        currentVideoSurfaceView.setLayoutParams(lp);
    }


    /**
     * Shares the user's own replay URL as plain text through a chooser, using the fallback address
     * when there is none. A missing handler is only logged.
     */
    private class ShareListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            if (getActivity() != null) {
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                String textToSend = mMyPlayer.getReplayUrl();
                if (textToSend == null) {
                    textToSend = NULL_REPLAY_STRING;
                }
                intent.putExtra(Intent.EXTRA_TEXT, textToSend);
                try {
                    startActivity(Intent.createChooser(intent, getString(R.string.skz_share_title)));
                } catch (final ActivityNotFoundException ex) {
                    Timber.d("Sharing error");
                }
            }
        }
    }

    /**
     * A HomeActivity host just goes back. Other hosts go back only when their launching intent's
     * plow_type extra is 322 or 323, and otherwise call showPLOW on the listener. A missing extra
     * reads as 321 and so takes the showPLOW branch.
     */
    private class PLOWListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            final Activity activity = getActivity();
            if (activity != null) {
                if (activity instanceof HomeActivity) {
                    activity.onBackPressed();
                } else if (activity.getIntent().getIntExtra("plow_type", 321) != 323 && activity.getIntent().getIntExtra("plow_type", 321) != 322) {
                    changeFragmentsListener.showPLOW();
                } else {
                    getActivity().onBackPressed();
                }
            }
        }
    }

}
