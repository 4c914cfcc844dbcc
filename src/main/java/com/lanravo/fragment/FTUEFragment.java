/*
 * Runs the first-run intro screen: it themes a header and footer, picks a background from a
 * drawable resource, then a gradient, then a downloaded image, and decides what to show first.
 * Returning users, or launches carrying the sign-in extra, go straight to the avatar picker, and
 * the extra also opens the sign-in fragment on top. New users get the slide fragment while a video
 * interstitial loads; slides start if the ad fails or does not load within the timeout. mState
 * records the current phase, and doPause cancels the ad timeout, progress timer and pending slide
 * start. Once an ad loads, the fragment registers for activity lifecycle callbacks and lays its
 * own intro bar over the video player activity.
 */
package com.lanravo.fragment;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanravo.Lanravo;
import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.db.LanravoDBHelper;
import com.lanravo.model.MoPubAdUnits;
import com.lanravo.model.User;
import com.lanravo.mopub.mobileads.AdProviderMoPub;
import com.lanravo.mopub.mobileads.BaseVideoPlayerActivity;
import com.lanravo.mopub.mobileads.FTUEInterstitialDelegate;
import com.lanravo.mopub.mobileads.MoPubErrorCode;
import com.lanravo.mopub.mobileads.MoPubInterstitial;
import com.lanravo.react.ReactStyleManagerModule;
import com.lanravo.util.AppUtils;
import com.lanravo.util.GameSetting;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.Timber;
import com.lanravo.util.ViewUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the avatar picker's target for completion and, after an ad loads, as an app-wide
 * activity lifecycle listener that watches the video player activity.
 */
public class FTUEFragment extends Fragment implements PickAvatarFragment.PickAvatarListener, Application.ActivityLifecycleCallbacks {
    /**
     * Phases of the intro. launchSlideFragment sets SHOWING_SLIDES, the loaded interstitial sets
     * SHOWING_VIDEO, launchAvatarScreen sets EDITING_AVATAR and launchSignIn sets
     * SIGN_IN_EXISTING; INITIALIZED holds until one of these runs.
     */
    enum FTUEState {
        INITIALIZED,
        SHOWING_SLIDES,
        SHOWING_VIDEO,
        EDITING_AVATAR,
        SIGN_IN_EXISTING
    }

    /**
     * Read by the ad failure callback, the progress timer's finish, onResume and onActivityStopped
     * to decide whether slides, the avatar screen or ad cleanup should follow.
     */
    private FTUEState mState = FTUEState.INITIALIZED;
    private LayoutInflater mLayoutInflater;

    /**
     * Milliseconds; only a third of it, 3000 ms, is used as the wait before falling back to
     * slides.
     */
    private final long LOAD_AD_TIMEOUT = 9000;
    private final String PHONE_LANDSCAPE_AD_UNIT_KEY = "AndroidPhone_landscape";
    private final String PHONE_PORTRAIT_AD_UNIT_KEY = "AndroidPhone_portrait";
    private final String TABLET_LANDSCAPE_AD_UNIT_KEY = "AndroidTablet_landscape";
    private final String androidTabletPortrait = "AndroidTablet_portrait";
    private Context mContext;
    /**
     * Set by either sign-in button so that the progress timer's finish does not open the avatar
     * screen.
     */
    private boolean didSignIn = false;
    Button mSignIn;
    Button mBack;
    /**
     * Elapsed-realtime mark taken just before the ad request, used only to log the load duration.
     */
    private long mStartLoadTime;
    /**
     * True when the hosting activity's intent carries the sign-in extra, whatever its value.
     */
    private boolean mSignInExisting;

    private LanravoUserPreferences mPrefs;
    private LanravoPreferences globalPref;
    private CountDownTimer mProgressBarTimer;
    private TimerTask mLoadAdTimerTask;
    /**
     * Static, so they are shared by every instance and overwritten on each setupBackgroundByUrl
     * call.
     */
    private static String otaBasePackageURL = "";
    private static String customThemeURL = "";
    private boolean didPause;
    /**
     * Pending end-of-video task scheduled while the overlay is on the player; null once it runs or
     * is cancelled.
     */
    private TimerTask mVideoTimer;
    private FTUESlideFragment mSlideFragment;
    private ProgressBar mProgressBar;
    private SignInFragment mSignInFragment;
    private MoPubInterstitial mopubInterstitial;
    private ViewGroup mMiddleView;
    private boolean slideFragmentLoaded;
    /**
     * Main-looper handler for the delayed slide start, so doPause can drop a pending start with
     * removeCallbacksAndMessages.
     */
    private final Handler mSlideHandler = new Handler(Looper.getMainLooper());

    /**
     * Caches the context and both preference singletons; onCreateView and the later setup steps
     * read globalPref and mPrefs, so this must run first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getContext();
        mPrefs = LanravoUserPreferences.instance(getActivity());
        globalPref = LanravoPreferences.instance(getActivity());
    }

    /**
     * Order matters here: setupFTUEIntroFooterBar assigns mBack before setBackButtonVisibility
     * reads it. setupFTUEIntroMopub caches mProgressBar before onViewCreated passes it on to the
     * slide or avatar setup.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        super.onCreateView(inflater, container, savedState);
        mLayoutInflater = inflater;
        final ViewGroup view = (ViewGroup) inflater.inflate(R.layout.skz_fragment_ftue_intro, container, false);
        mSignInExisting = (getActivity().getIntent().hasExtra("lanravo.sign_in_existing"));
        // Short-circuit chain: the drawable resource wins, the gradient is tried only if no
        // drawable resolved, and the URL download runs only when both return false. Because the
        // download is asynchronous, the layout keeps its default background until it finishes.
        if (!setupBackgroundByImage(view)
                && !setupBackgroundByGradient(view)) {
            setupBackgroundByUrl(view);
        }
        setupFTUEIntroFooterBar(view);
        setupFTUEIntroHeaderBar(view);
        setupFTUEIntroMopub(view);
        setBackButtonVisibility(mBack, globalPref);
        setupFTUETheme(view, getContext());
        return view;
    }

    /**
     * AdProviderMoPub.onDestroy is called before any new ad request below. Returning users skip
     * both the slides and the ad and go to the avatar picker; new users get the slide fragment
     * first, then the interstitial request.
     */
    @Override
    public void onViewCreated(View view, Bundle savedState) {
        FragmentActivity activity = getActivity();
        getFragmentManager();
        AdProviderMoPub.onDestroy();
        // The database is cleared here and again inside launchAvatarScreen.
        if (mSignInExisting || mPrefs.hasSeenFTUEIntro()) {//should skip to name
            LanravoDBHelper lanravoDBHelper = LanravoDBHelper.getInstance(activity);
            lanravoDBHelper.clearDBOnExists();
            launchAvatarScreen();
        }
        else
        {
            setupSlideFragment();
            setupInterstitialDelegate();
        }

        // With the extra present, launchAvatarScreen has already run while mSignInFragment was
        // still null, so the sign-in fragment is added on top of the avatar picker.
        if (mSignInExisting) {
            launchSignIn();
        }
    }

    /**
     * Adds the sign-in fragment by tag only, with no container, and puts it on the back stack.
     * Storing it in mSignInFragment turns later ad-loaded callbacks, ad-failure fallbacks and
     * launchAvatarScreen into no-ops. doPause then stops the ad timeout, the progress timer and
     * any pending slide start.
     */
    protected void launchSignIn() {

        mState = FTUEState.SIGN_IN_EXISTING;

        SignInFragment frag = new SignInFragment();
        mSignInFragment = frag;
        getFragmentManager().beginTransaction()
                .add(frag, "SKZ_SIGN_IN_FRAGMENT")
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(null)
                .commit();

        doPause();

    }

    /**
     * Reads the OTA base package and custom theme settings, and stores either fixed values (on an
     * emulator) or those settings in the static fields. The download itself always uses the local
     * custom theme setting.
     */
    private void setupBackgroundByUrl(final View view) {
        String otaThemeUrl = globalPref.getSetting(GameSetting.OTA_BASE_PACKAGE_URL);
        String customThemeUrl = globalPref.getSetting(GameSetting.CUSTOM_THEME_URL);
        if (customThemeURL == null || customThemeURL.length() == 0) {
            customThemeURL = otaBasePackageURL;
        }
        boolean emulated = AppUtils.isEmulator(); // checks device type

        if (emulated) {
            otaBasePackageURL = "http://10.0.2.2:8081/";
            customThemeURL = "http://10.0.2.2:8081/";
        } else {
            otaBasePackageURL = otaThemeUrl;
            customThemeURL = customThemeUrl;
        }
        // Fetches the image off the main thread; onPostExecute applies it on the main thread.
        final AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                Bitmap bitmap = null;

                // Any exception, such as an empty or malformed URL or a network or I/O error,
                // returns null so the background is left unchanged. decodeStream also yields null
                // for data it cannot decode.
                try {
                    URL url = null;
                    url = new URL(customThemeUrl);

                    HttpURLConnection connection = null;
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.connect();

                    InputStream input = null;
                    input = connection.getInputStream();
                    bitmap = BitmapFactory.decodeStream(input);
                } catch (Exception e) {
                    return null;
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap potentiallyNullBitmap) {
                if (potentiallyNullBitmap != null) {
                    BitmapDrawable background = new BitmapDrawable(potentiallyNullBitmap);
                    view.setBackground(background);
                }
            }
        };

        task.execute();
    }

    /**
     * Looks up a drawable resource name from the style module under "backgroundImage" and resolves
     * it with getIdentifier. Returns true only when a non-empty name maps to a real drawable; an
     * id of 0 or any exception returns false so the next fallback runs.
     */
    private boolean setupBackgroundByImage(final View view) {
        boolean result = false;

        android.content.res.Resources resources = getResources();

        try {
            String imgResourceName = ReactStyleManagerModule.getImageUrlByKey("backgroundImage", this.mContext);

            if (imgResourceName != null && !imgResourceName.equals("")) {
                System.out.println("LOGGING: " + imgResourceName);

                int id = resources.getIdentifier(imgResourceName, "drawable", getContext().getPackageName());
                if (id != 0) {
                    view.setBackground(resources.getDrawable(id));
                    result = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Builds a top-to-bottom gradient from the colours stored under "backgroundViewGradient". It
     * returns true whenever no exception is thrown, and any exception returns false so the URL
     * fallback runs.
     */
    private boolean setupBackgroundByGradient(final View view) {
        boolean result = false;

        try {
            int[] gradients = ReactStyleManagerModule.getGradientsByKey("backgroundViewGradient", mContext);

            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradients);

            view.setBackgroundDrawable(gradientDrawable);
            System.out.println("Succesfully setup layout by gradient");
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * Static so it can theme both this fragment's layout and the fresh copy inflated over the
     * video player. The sign-in button and logo backgrounds are cast to GradientDrawable, so those
     * layouts must use shape backgrounds or a ClassCastException follows. Fonts load from
     * assets/fonts/<name>.otf for the names the style module returns.
     */
    private static void setupFTUETheme(ViewGroup view, Context context) {

        //assign all react-native property values to xml elements
        int viewPrimaryColor = ReactStyleManagerModule.getColorForConstant("viewPrimaryColor", context.getApplicationContext());
        int textColorPrimary = ReactStyleManagerModule.getColorForConstant("textColorPrimary", context.getApplicationContext());
        String fontSecondary = ReactStyleManagerModule.getFontForConstant("fontSecondary", context.getApplicationContext());
        String fontRegular = ReactStyleManagerModule.getFontForConstant("fontRegular", context.getApplicationContext());
        Button signInButton = ViewUtils.byId(view, R.id.skz_ftue_sign_in_btn);
        Button backButton = ViewUtils.byId(view, R.id.skz_ftue_back_btn);

        Drawable background = signInButton.getBackground();
        GradientDrawable gradientDrawable = (GradientDrawable) background;
        // Stroke width is 1 pixel, in the primary text colour, for both the button outline and the
        // logo border.
        gradientDrawable.setStroke(1, textColorPrimary);
        signInButton.setTextColor(textColorPrimary);

        ImageView ftueGameLogo = ViewUtils.byId(view, R.id.ftue_game_logo);
        Drawable appIconBorder = ftueGameLogo.getBackground();
        GradientDrawable gradientDrawableIcon = (GradientDrawable) appIconBorder;
        gradientDrawableIcon.setStroke(1, textColorPrimary);

        ViewGroup footer = ViewUtils.byId(view, R.id.skz_fragment_ftue_intro_footer);
        footer.setBackgroundColor(viewPrimaryColor);
        ViewGroup header = ViewUtils.byId(view, R.id.skz_fragment_ftue_intro_header);
        header.setBackgroundColor(viewPrimaryColor);

        TextView appName = ViewUtils.byId(view, R.id.ftue_game_name);
        appName.setTextColor(textColorPrimary);
        TextView lanravoText = ViewUtils.byId(view, R.id.ftue_lanravo_text);
        lanravoText.setTextColor(textColorPrimary);
        TextView poweredText = ViewUtils.byId(view, R.id.ftue_powered_text);
        poweredText.setTextColor(textColorPrimary);

        Typeface themedFont = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/" + fontSecondary + ".otf");
        appName.setTypeface(themedFont);

        Typeface themedFontRegular = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/" + fontRegular + ".otf");
        signInButton.setTypeface(themedFontRegular);
        backButton.setTypeface(themedFontRegular);
    }

    /**
     * Shows the back button only when preferences allow exiting; otherwise it is GONE and takes no
     * layout space.
     */
    private static void setBackButtonVisibility(Button backButton, LanravoPreferences prefs) {
        if (prefs.isExitAllowed()) {
            //Android, use default back button behavior
            backButton.setVisibility(View.VISIBLE);
        } else {
            backButton.setVisibility(View.GONE);
        }
    }

    /**
     * Caches the footer buttons used by setBackButtonVisibility. The back button defers to the
     * activity's own back handling.
     */
    private void setupFTUEIntroFooterBar(ViewGroup view) {
        getFragmentManager();
        mSignIn = ViewUtils.byId(view, R.id.skz_ftue_sign_in_btn);
        mBack = ViewUtils.byId(view, R.id.skz_ftue_back_btn);

        mSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before launchSignIn so a progress timer still running cannot also open the
                // avatar screen.
                didSignIn = true;
                launchSignIn();
            }

        });

        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
    }

    /**
     * Both brand labels use the bundled SuiGeneris font. The game logo and name come from the
     * app's own icon and label through the package manager, so no extra resources are needed per
     * game.
     */
    private void setupFTUEIntroHeaderBar(ViewGroup view) {
        TextView lanravo = ViewUtils.byId(view, R.id.ftue_lanravo_text);
        Typeface custom_lanravo_font = Typeface.createFromAsset(getContext().getApplicationContext().getAssets(), "fonts/SuiGeneris.ttf");
        lanravo.setTypeface(custom_lanravo_font);

        TextView powered = ViewUtils.byId(view, R.id.ftue_powered_text);
        Typeface custom_powered_font = Typeface.createFromAsset(getContext().getApplicationContext().getAssets(), "fonts/SuiGeneris.ttf");
        powered.setTypeface(custom_powered_font);

        // for app icon
        Drawable appIcon = getActivity().getPackageManager().getApplicationIcon(getActivity().getApplicationInfo());
        String appName = getActivity().getPackageManager().getApplicationLabel(getActivity().getApplicationInfo()).toString();
        ImageView ftueGameLogo = ViewUtils.byId(view, R.id.ftue_game_logo);
        TextView ftueGameName = ViewUtils.byId(view, R.id.ftue_game_name);
        ftueGameLogo.setImageDrawable(appIcon);
        ftueGameName.setText(appName);
    }

    private boolean isFTUEIntroViewed() {
        String viewed = globalPref.getSetting("ftue.intro.viewed");
        return !"".equals(viewed) || !"false".equals(viewed);
    }

    /**
     * Its only lasting effect is caching the progress bar, which setupSlideFragment and
     * launchAvatarScreen dereference, so it must run before them.
     */
    private void setupFTUEIntroMopub(ViewGroup view) {
        getActivity();
        getFragmentManager();
        mProgressBar = (ProgressBar) view.findViewById(R.id.skz_ftue_progress_bar);

    }

    /**
     * Requests the ftue_video interstitial and arms a fallback timer. Returns true only when the
     * request was issued; otherwise slides are started at once and it returns false. Does nothing
     * when the sign-in extra is present.
     */
    private boolean setupInterstitialDelegate() {
        boolean result = false;
        if (!mSignInExisting) {


            FTUEInterstitialDelegate interstitialDelegate = new FTUEInterstitialDelegate() {
                @Override
                public void onInterstitialLoaded(MoPubInterstitial interstitial) {
                    // Locks on the fragment while checking and clearing mLoadAdTimerTask, which
                    // the timeout task also clears from the Timer thread.
                    synchronized (FTUEFragment.this) {
                        Timber.d("FTUE ad loaded in: %.02f", (float) (SystemClock.elapsedRealtime() - mStartLoadTime) / 1000F);
                        // A load counts only while the timeout task is still pending; once the
                        // timeout has fired and nulled the field, the ad is ignored and the slides
                        // continue.
                        if (mLoadAdTimerTask != null) {
                            mLoadAdTimerTask.cancel();
                            if (mSignInFragment == null) {
                                mLoadAdTimerTask = null;
                                loadedInterstitial = interstitial;
                                super.onInterstitialLoaded(interstitial);
                                ((Application) getActivity().getApplicationContext()).registerActivityLifecycleCallbacks(FTUEFragment.this);
                                if (interstitial.isReady()) {
                                    mState = FTUEState.SHOWING_VIDEO;
                                    interstitial.show();
                                }
                            }
                        }
                    }
                }

                @Override
                public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
                    // On failure the timeout is dropped, and slides start only if no sign-in
                    // fragment exists and no other phase has begun.
                    if (mLoadAdTimerTask != null) {
                        mLoadAdTimerTask.cancel();
                    }
                    mLoadAdTimerTask = null;
                    if (mSignInFragment == null && mState == FTUEState.INITIALIZED) {
                        launchSlideFragment();
                    }
                }
            };
            mStartLoadTime = SystemClock.elapsedRealtime();
            MoPubAdUnits[] moPubAdUnits = globalPref.getMopubAdUnits();
            if (moPubAdUnits != null) {
                // A non-empty key means a unit is configured for this device; otherwise the code
                // falls through to start the slides directly.
                String unitKey = AdProviderMoPub.getUnitKey("ftue_video", moPubAdUnits, getActivity());
                if (unitKey.length() > 0) {
                    AdProviderMoPub.displayAdForUnit(getActivity(), unitKey, interstitialDelegate);
                    mLoadAdTimerTask = new TimerTask() {
                        @Override
                        public void run() {
                            // Nulling the field marks the timeout as fired, so a later
                            // onInterstitialLoaded sees null and does not show the ad. The
                            // fallback is posted to the UI thread because TimerTask runs on the
                            // Timer's own thread.
                            mLoadAdTimerTask = null;
                            // Fall back to the slide show if the ad did not load in time
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    if (!slideFragmentLoaded) {
                                        launchSlideFragment();
                                    }

                                }
                            });
                        }
                    };
                    // 9000 / 3 gives a 3000 ms wait before falling back to slides.
                    new Timer().schedule(mLoadAdTimerTask, LOAD_AD_TIMEOUT / 3);
                    return true;
                }
            }
            if (!slideFragmentLoaded) {
                launchSlideFragment();
            }
            mLoadAdTimerTask = null;
        }
        return result;
    }


    /**
     * Inside HomeActivity it navigates in place; otherwise it starts HomeActivity and finishes the
     * current activity so back does not return to the intro.
     */
    @Override
    public void onPickComplete(User user) {
        if (getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).navigateHome();
        } else {
            startActivity(new Intent(getActivity(), HomeActivity.class));
            getActivity().finish();
        }
    }

    /**
     * Does nothing once a sign-in fragment exists. It hides the progress bar and sets the seen
     * flag, so the next launch takes the skip path in onViewCreated. It then replaces the content
     * container with the avatar picker, which starts the game when finished and reports back
     * through onPickComplete.
     */
    protected void launchAvatarScreen() {
        if (mSignInFragment == null) {

            mState = FTUEState.EDITING_AVATAR;
            LanravoDBHelper lanravoDBHelper = LanravoDBHelper.getInstance(getActivity());
            lanravoDBHelper.clearDBOnExists();

            mProgressBar.setVisibility(View.GONE);

            mPrefs.setHasSeenFTUEIntro(true);

            PickAvatarFragment frag = PickAvatarFragment.newInstance(R.layout.fragment_pick_avatar,
                    R.drawable.bg_unlocked, true);
            frag.setStartGameOnFinish(true);
            frag.setTargetFragment(this, 0);

            FragmentManager fm = this.getFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(R.id.skz_fragment_content_container, frag, "SKZ_PICK_AVATAR_FRAGMENT")
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .addToBackStack(null)
                    .commit();

        }
    }

    /**
     * Shows the progress bar and puts the slide fragment in the content container; the slideshow
     * itself starts only when launchSlideFragment runs. mSlideFragment must be set here before
     * that happens.
     */
    private void setupSlideFragment() {
        ViewGroup group = (ViewGroup) getActivity().findViewById(android.R.id.content);


        mProgressBar.setVisibility(View.VISIBLE);
        mSlideFragment = new FTUESlideFragment();

        mSlideFragment.setTargetFragment(this, 0);

        FragmentManager fm = this.getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.skz_fragment_content_container, mSlideFragment, "SKZ_FTUE_SLIDE_FRAGMENT")
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(mSlideFragment.getClass().getName())
                .commit();


    }

    /**
     * Reads intro.video.length as a string of seconds; a non-numeric value throws
     * NumberFormatException. The timer ticks every 15 ms and maps elapsed time to a 0–100
     * percentage, e.g. length "30" gives 30000 ms, and with 15000 ms left that is 15000 passed, so
     * the value is 50. Each call replaces mProgressBarTimer.
     */
    private void startProgressBarTimer(final ProgressBar progressBar, LanravoPreferences prefs) {
        int totalTime = Integer.valueOf((String) prefs.getSettings().get("intro.video.length"));
        final long LENGTH = totalTime * 1000;
        mProgressBarTimer = new CountDownTimer(LENGTH, 15) {

            // This is called periodically
            public void onTick(long msUntilDone) {
                long timePassed = LENGTH - msUntilDone;
                int value = (int) (100 * timePassed / LENGTH);
                progressBar.setProgress(value);
            }

            // This is called when the timer expires
            public void onFinish() {
                // Opens the avatar screen only while slides are still the phase. On the video
                // overlay mState is SHOWING_VIDEO, so this does nothing there and the video timer
                // handles the end instead.
                if (mState == FTUEState.SHOWING_SLIDES && !didSignIn) {
                    launchAvatarScreen();
                }
            }
        };
        mProgressBarTimer.start();
    }

    /**
     * Sets the phase at once so the ad-failure path will not start slides twice. The timer and
     * slideshow start 1000 ms later through mSlideHandler, which doPause can clear.
     */
    private void launchSlideFragment() {


        mState = FTUEState.SHOWING_SLIDES;
        Looper.getMainLooper();
        mSlideHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startProgressBarTimer(mProgressBar, globalPref);
                mSlideFragment.startSlideShow();
            }
        }, 1000);
    }

    public ProgressBar getProgressBar() {
        return mProgressBar;
    }

    /**
     * After a pause during slides, the progress timer restarts from zero and startSlideShow is
     * called again, because doPause cancelled both.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (didPause && mState == FTUEState.SHOWING_SLIDES) {
            launchSlideFragment();
        }
    }

    /**
     * Only onActivityStarted, onActivityStopped and onActivityDestroyed act; the other lifecycle
     * callbacks are empty.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    /**
     * For the video player only: inflates a fresh intro layout, themes it and starts its progress
     * bar. It adds the layout as the last child of the player's content view so it draws above the
     * video, with a transparent middle so the video shows through.
     */
    @Override
    public void onActivityStarted(final Activity activity) {
        if (activity instanceof BaseVideoPlayerActivity) {

            final ViewGroup adView = (ViewGroup) activity.findViewById(android.R.id.content);

            final ViewGroup rootView = (ViewGroup) mLayoutInflater.inflate(R.layout.skz_fragment_ftue_intro, null, false);
            LanravoPreferences prefs = LanravoPreferences.instance(activity);
            // Same seconds setting as the progress timer, so the bar and the end-of-video task
            // finish together.
            int videoLength = Integer.parseInt((String) prefs.getSettings().get("intro.video.length"));

            Button backButton = (Button) rootView.findViewById(R.id.skz_ftue_back_btn);
            Button signInButton = (Button) rootView.findViewById(R.id.skz_ftue_sign_in_btn);
            ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.skz_ftue_progress_bar);
            setBackButtonVisibility(backButton, globalPref);
            setupFTUETheme(rootView, getContext());
            startProgressBarTimer(progressBar, globalPref);

            Timer timer = new Timer();
            // When the video length elapses, the FTUE is marked as seen and WelcomeActivity is
            // opened from the player activity with request code START_LANRAVO_CODE.
            mVideoTimer = new TimerTask() {
                @Override
                public void run() {
                    mVideoTimer = null;
                    mPrefs.setHasSeenFTUEIntro(true);
                    Intent i = new Intent(activity, WelcomeActivity.class);
                    activity.startActivityForResult(i, Lanravo.START_LANRAVO_CODE);
                }
            };
            timer.schedule(mVideoTimer, videoLength*1000);

            ViewUtils.byId(rootView, R.id.skz_ftue_sign_in_btn);
            signInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancels the end-of-video task so WelcomeActivity is not started twice, then
                    // starts it with the sign-in extra that onCreateView reads.
                    didSignIn = true;
                    if (mVideoTimer != null) {
                        mVideoTimer.cancel();
                        mVideoTimer = null;
                    }
                    Intent i = new Intent(activity, WelcomeActivity.class);
                    i.putExtra("lanravo.sign_in_existing", true);
                    activity.startActivityForResult(i, Lanravo.START_LANRAVO_CODE);
                }
            });
            setupFTUEIntroHeaderBar(rootView);
            ViewGroup middleView = (ViewGroup) rootView.findViewById(R.id.skz_fragment_ftue_background);
            if (middleView!=null)
            middleView.setBackgroundColor(Color.TRANSPARENT);
            adView.addView(rootView, adView.getChildCount());
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    /**
     * Cancels the ad timeout, the progress timer and any pending slide start, and records the
     * pause for onResume. mVideoTimer is not touched; overlay sign-in and onActivityDestroyed
     * cancel it.
     */
    public void doPause() {
        if (mLoadAdTimerTask != null) {
            mLoadAdTimerTask.cancel();
            mLoadAdTimerTask = null;
        }
        if (mProgressBarTimer != null) {
            mProgressBarTimer.cancel();
            mProgressBarTimer = null;
        }
        mSlideHandler.removeCallbacksAndMessages(null);
        didPause = true;
    }
    @Override
    public void onPause() {
        super.onPause();
        doPause();
    }
    /**
     * Drops the lifecycle registration made when an ad loaded; any exception is swallowed so view
     * teardown continues.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Timber.d("onDestroyView");
        try {
            ((Application) getActivity().getApplicationContext()).unregisterActivityLifecycleCallbacks(this);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    /**
     * When the player stops while the video phase is active, the ad provider is released.
     */
    @Override
    public void onActivityStopped(Activity activity) {
        if (activity instanceof BaseVideoPlayerActivity) {
            if (mState == FTUEState.SHOWING_VIDEO)
                AdProviderMoPub.onDestroy();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    /**
     * When the player is destroyed, the pending end-of-video task is cancelled so it cannot start
     * WelcomeActivity from a destroyed activity, and the ad provider is released.
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity instanceof BaseVideoPlayerActivity) {
            if (mVideoTimer != null) {
                mVideoTimer.cancel();
                mVideoTimer = null;
            }
            AdProviderMoPub.onDestroy();
        }
    }


}
