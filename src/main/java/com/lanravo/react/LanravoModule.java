/*
 * Bridges the React Native JavaScript side to the native Android app. JavaScript calls the
 * @ReactMethod entry points, which read stored preferences, pass navigation, sharing, match and ad
 * work to HomeActivity and helper classes, and answer through callbacks or bus events. Native code
 * talks the other way through the static emitters, which reach the live module through a static
 * instance reference that is set on construction and cleared when the React instance is destroyed.
 * getConstants exposes fixed values to JavaScript: the server URL, locale, OTA and theme URLs, app
 * name and icon, and tracking event names. The interstitial ad methods share one delegate field,
 * so beginLoadingInterstitialForAdUnit must run before displayPreloadedInterstitialIfLoaded can
 * show anything.
 */
package com.lanravo.react;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.view.WindowManager;

import br.com.vizir.rn.paypal.PayPal;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.lanravo.activity.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.SingletonBus;
import com.lanravo.fragment.FAQFragment;
import com.lanravo.model.Device;
import com.lanravo.model.Match;
import com.lanravo.model.Tournament;
import com.lanravo.model.User;
import com.lanravo.model.events.FooterUpdateEvent;
import com.lanravo.model.events.MatchSummaryEvent;
import com.lanravo.mopub.mobileads.AdProviderMoPub;
import com.lanravo.mopub.mobileads.MopubPreloadInterstitialDelegate;
import com.lanravo.tracking.TrackManager;
import com.lanravo.util.ExtraDimensionsModule;
import com.lanravo.util.GameSetting;
import com.lanravo.util.LocationUtils;
import com.lanravo.util.MatchJoinController;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.Timber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Registered with React Native under the name returned by getName; JavaScript uses that name to
 * reach these methods and constants.
 */
@SuppressWarnings("unused")
public class LanravoModule extends ReactContextBaseJavaModule {
    private static final String SERVER_URL = "SERVER_URL";
    public static final String LOCALE = "Locale";
    public static final String OTA_BASE_PACKAGE_URL = "OTA_BASE_PACKAGE_URL";
    public static final String CUSTOM_THEME_URL = "CUSTOM_THEME_URL";
    public static final String APP_KEY = "App";
    public static final String KOCHAVA = "Kochava";
    public static final String APP_NAME = "Name";
    public static final String ICON_PATH = "IconPath";
    public static final String IDENTITY_LINK = "IdentityUserId";
    public static final String IDENTITY_LINK_EVENT = "lanravo_userId";
    public static final String DEPOSIT = "Deposit";
    public static final String DEPOSIT_EVENT = "deposit";


    /**
     * Holds the most recently constructed module so static callers can emit events without a
     * context; it is null before construction and after onCatalystInstanceDestroy, and every
     * static emitter checks for that.
     */
    static private LanravoModule sInstance;
    /**
     * Set by beginLoadingInterstitialForAdUnit and read by displayPreloadedInterstitialIfLoaded;
     * while it is null, the display call answers false.
     */
    private MopubPreloadInterstitialDelegate mMopubDelegate;

    /**
     * Each new React context replaces the static instance, so emitters always target the latest
     * module.
     */
    public LanravoModule(ReactApplicationContext reactContext) {
        super(reactContext);
        sInstance = this;
    }

    public static LanravoModule getInstance() {
        return sInstance;
    }

    @Override
    public String getName() {
        return "LanravoModule";
    }

    /**
     * Always answers through successCallback with whatever user id is stored, even when that id is
     * null; failureCallback is never invoked.
     */
    @ReactMethod
    public void getUserId(Callback failureCallback, Callback successCallback) {
        String userId = LanravoPreferences.instance(getReactApplicationContext()).getCurrentUserId();
        successCallback.invoke(userId);
    }

    /**
     * Builds a nested map: top-level keys for URLs and locale, plus "App" and "Kochava" sub-maps.
     * For example, JavaScript reads Kochava.Deposit as "deposit".
     */
    @Override
    public Map<String, Object> getConstants() {
        Map<String, Object> constants = new HashMap<>();

        // SERVER URL
        constants.put(SERVER_URL,
                LanravoPreferences.instance(getReactApplicationContext()).getLanravoGameUrl());
        LanravoPreferences lanravoPreferences = LanravoPreferences.instance(getReactApplicationContext());
        String basePackageUrl = lanravoPreferences.getSetting(GameSetting.OTA_BASE_PACKAGE_URL);
        String customThemeUrl = lanravoPreferences.getSetting(GameSetting.CUSTOM_THEME_URL);

        // Locale
        constants.put(LOCALE, Locale.getDefault().getLanguage());

        // OTA BASE PACKAGE URL
        constants.put(OTA_BASE_PACKAGE_URL, basePackageUrl);

        // CUSTOM THEME URL, FALLING BACK TO THE OTA BASE PACKAGE URL
        if(customThemeUrl == null || customThemeUrl.length() == 0) customThemeUrl = basePackageUrl;
        constants.put(CUSTOM_THEME_URL, customThemeUrl);

        // App Info

        Map<String, Object> appConstants = new HashMap<>();
        Resources appRes = getReactApplicationContext().getResources();
        appConstants.put(APP_NAME, getAppLabel(getReactApplicationContext()));

        // A zero icon id means the application declares no icon, so IconPath is left out of the
        // App map rather than set to a bad value.
        int iconId = getReactApplicationContext().getApplicationInfo().icon;
        if (iconId != 0) {
            String iconResourceName = appRes.getResourceName(iconId);
            // Resource names have the form package:type/entry, so "com.example:mipmap/ic_launcher"
            // splits into two parts, and the last one, "mipmap/ic_launcher", is stored.
            String[] parts = iconResourceName.split(":");
            appConstants.put(ICON_PATH, parts[parts.length -1]);
        }

        constants.put(APP_KEY, appConstants);

        // Kochava Info

        Map<String, String> kochavaConstants = new HashMap<>();

        // These map constant names to the event strings JavaScript should send back; trackEvent
        // compares against the same "deposit" value.
        kochavaConstants.put(IDENTITY_LINK, IDENTITY_LINK_EVENT);
        kochavaConstants.put(DEPOSIT, DEPOSIT_EVENT);
        constants.put(KOCHAVA, kochavaConstants);

        return constants;
    }

    /**
     * Clearing the static reference stops later emitter calls from reaching a destroyed React
     * instance.
     */
    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        sInstance = null;
    }

    /**
     * Looks the label up through the package manager and returns "Unknown" when the package lookup
     * throws NameNotFoundException.
     */
    public static String getAppLabel(Context context) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(context.getApplicationInfo().packageName, 0);
        } catch (final PackageManager.NameNotFoundException ignore) {
        }
        String label = "Unknown";
        if (applicationInfo != null) {
            label = (String) packageManager.getApplicationLabel(applicationInfo);
        }
        return label;
    }

    /**
     * Unlike the other emitters, this one also requires an active React instance before it emits,
     * so a call made while React is starting or shutting down is dropped silently.
     */
    public static void switchToTab(String tabIndex) {
        if(getInstance() != null && getInstance().getReactApplicationContext() != null && getInstance().getReactApplicationContext().hasActiveCatalystInstance()) {
            getInstance().getReactApplicationContext()
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("switchToTab", tabIndex);
        }
    }

    /**
     * Emits "UpdateUserSummary" with no payload; JavaScript listeners must re-read the user
     * themselves.
     */
    public static void updateUser() {
        LanravoModule instance = LanravoModule.getInstance();
        if(instance != null && instance.getReactApplicationContext() != null) {
            instance.getReactApplicationContext()
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("UpdateUserSummary", null);
        }
    }

    public static void startTabTutorial() {
        LanravoModule instance = LanravoModule.getInstance();
        if(instance != null && instance.getReactApplicationContext() != null) {
            instance.getReactApplicationContext()
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("startTabTutorial", null);
        }
    }

    public static void sendUserLogOutEvent() {
        LanravoModule instance = LanravoModule.getInstance();
        if(instance != null && instance.getReactApplicationContext() != null) {
            instance.getReactApplicationContext()
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("userDidLogOut", null);
        }
    }

    /**
     * Despite the name, this sets all three tutorial flags to true in the private "lanravo"
     * preferences, so those tutorials count as already seen after login.
     */
    public static void resetTutorialsForLogin(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("lanravo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("SKZFTUETabTutorialViewed", true);
        editor.putBoolean("hasSeenStoreTutorialSKZ", true);
        editor.putBoolean("@@@FTUE@@@hasSeenStoreTutorialSKZ", true);
        // commit writes synchronously, so the flags are on disk before the method returns.
        editor.commit();
    }

    /**
     * Window changes are made on the UI thread. true makes the window resize for the soft keyboard
     * (ADJUST_RESIZE); false leaves the layout untouched (ADJUST_NOTHING).
     */
    @ReactMethod
    public void setEnabledKeyboardManager(final boolean toggle) {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (toggle) {
                    HomeActivity.getHomeActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                } else {
                    HomeActivity.getHomeActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                }
            }
        });
    }

    @ReactMethod
    public void doesFileExistAtPath(String filePath, Callback callback) {
        //in android we don't pass paths, we just pass the file name. Drawable ids are the file name
        Resources appRes = getReactApplicationContext().getResources();
        //images could come in with a couple different extensions that android can't handle, so clean those off.
        String fileName = filePath.replace(".png", "").replace("@2x", "").replace("_SKZ", "");
        //see if a resource is here with the proper extension stripped
        int resourceId = appRes.getIdentifier(fileName, "drawable", getReactApplicationContext().getPackageName());
        // getIdentifier returns 0 when no resource matches, so the callback gets false and the
        // cleaned name; the caller can use that name as the drawable name.
        callback.invoke(resourceId != 0, fileName);
    }

    @ReactMethod
    public void showFragment(String fragment) {
        // Builds a class name such as "Store" -> "com.lanravo.react.StoreFragment". A missing class
        // is only logged.
        String fragmentName = "com.lanravo.react." + fragment + "Fragment";
        try {
            Class.forName(fragmentName);
        } catch (final ClassNotFoundException ignore) {
            Timber.d("ClassNotFoundException");
        }
    }

    /**
     * Builds the FAQ screen with its starting page title already set, then lets HomeActivity
     * handle the navigation.
     */
    @ReactMethod
    public void showFAQWithPageTitle(String pageTitle) {
        FAQFragment f = new FAQFragment();
        f.setInitialPageTitle(pageTitle);
        HomeActivity.getHomeActivity().navigateTo(f);
    }

    /**
     * Both maps are passed through unparsed; HomeActivity decides how to read them.
     */
    @ReactMethod
    public void gotoDestination(String destination, ReadableMap destinationArgs, ReadableMap displayOptions) {
        HomeActivity.getHomeActivity().gotoDestination(destination, destinationArgs, displayOptions);
    }

    @ReactMethod
    public void gotoHome() {
        HomeActivity.getHomeActivity().gotoHome();
    }

    /**
     * Only the match is turned into a model here; the bot and opponent data stay as raw maps.
     */
    @ReactMethod
    public void gotoReplay(ReadableMap matchData, ReadableMap botData, ReadableMap  opponentData) {
        Match match = Match.createFromReadableMap(matchData);
        HomeActivity.getHomeActivity().gotoReplay(match, botData, opponentData);
    }

    @ReactMethod
    public void presentShareView(String text, String imageBase64, String imageName, boolean fb) {
        HomeActivity.getHomeActivity().presentShareView(text, imageBase64, imageName, fb);
    }

    @ReactMethod
    public void showPromoCodeGrantedCongrats(ReadableMap promoCode) {
        HomeActivity.getHomeActivity().showPromoCodeCongrats(promoCode);
    }

    /**
     * The live-event code is attached only when the tournament parsed, a code was given, and the
     * tournament is a live event; in every other case it is ignored, and the match still starts.
     */
    @ReactMethod
    public void joinTournament(ReadableMap tournamentData, ReadableMap matchData, String liveEventCode) {
        Tournament tournament = Tournament.createFromReadableMap(tournamentData);
        Match match = Match.createFromReadableMap(matchData);
        if(tournament != null && liveEventCode != null && tournament.isLiveEvent()) {
            tournament.getLiveEvent().setMatch_code_entered(liveEventCode);
        }
        MatchJoinController.startMatch(tournament, match, HomeActivity.getHomeActivity());
    }

    /**
     * Converts each map into a Match in array order, totals the prizes from sumData, and posts one
     * MatchSummaryEvent on the bus for subscribers to show.
     */
    @ReactMethod
    public void displayWelcomeBackResults(ReadableArray modelData, ReadableMap sumData) {
        ArrayList<Match> matches = new ArrayList<>();
        for(int i = 0; i < modelData.size(); i++) {
            Match match = Match.createFromReadableMap(modelData.getMap(i));
            matches.add(match);
        }

        MatchSummaryEvent modelSum = new MatchSummaryEvent();
        // Cash is read as a double, while Z and ticketz prizes are read as integers.
        modelSum.totalCash = sumData.getDouble("cashPrize");
        modelSum.totalZ = sumData.getInt("zPrize");
        modelSum.totalTicketz = sumData.getInt("ticketzPrize");
        modelSum.matches = matches;
        SingletonBus.INSTANCE.post(modelSum);

    }

    /**
     * Returns the language's display name, unlike the "Locale" constant, which holds the code; on
     * an English device this gives "English" where the constant gives "en".
     */
    @ReactMethod
    public void getLocale(Callback callback) {
        String locale = Locale.getDefault().getDisplayLanguage();
        callback.invoke(locale);
    }

    /**
     * Overwrites all three balances on the stored user and saves it before the footer refresh is
     * posted, so the footer reads the new values.
     */
    @ReactMethod
    public void updateUserBalance(double cash, int z, double ticketz) {
        LanravoUserPreferences prefs = HomeActivity.getHomeActivity().prefs();
        User user = prefs.getUser();
        user.setCashBalance(cash);
        user.setZBalance(z);
        // The cast truncates toward zero, so a ticketz value of 12.9 is stored as 12.
        user.setTicketzBalance((long) ticketz);
        prefs.updateUser(user);
        // The footer shows the stored user; SingletonBus hands the event to the main thread.
        SingletonBus.INSTANCE.post(new FooterUpdateEvent());
    }

    @ReactMethod
    public void isLocationPermissionGranted(Callback callback) {
        LocationUtils location = new LocationUtils(getReactApplicationContext());
        Timber.d("Location: %B", location.isLocationManagerEnabled());
        callback.invoke(location.isLocationManagerEnabled());
    }

    @ReactMethod
    public void handleStoredDeepLink(Callback callback) {
        String deepLinkHost = HomeActivity.getHomeActivity().handleDeepLinking();
        callback.invoke(deepLinkHost);
    }

    @ReactMethod
    public void showInterstitialForAdUnit(String adUnit, Callback callback) {
        HomeActivity.getHomeActivity().showInsterstitialForAdUnit(adUnit, callback);
    }

    /**
     * Only an exact "deposit" goes to the deposit tracker; any other event type, the identity-link
     * string included, is sent as an identity-link event.
     */
    @ReactMethod
    public void trackEvent(String eventType, String data) {
        if (eventType.equals(DEPOSIT_EVENT)) {
            TrackManager.sendDepositAmountEvent(data);
        } else {
            TrackManager.sendIdentityLinkEvent(data);
        }
    }

    /**
     * Fetches the user asynchronously and returns at once; the stored user changes only when the
     * request succeeds.
     */
    @ReactMethod
    public void updateNativeUser() {

        final Activity activity = HomeActivity.getHomeActivity();

        ApiClient.getInstance(activity).user().getUser(new retrofit.Callback<User>() {
            @Override
            public void success(User user, Response response) {
                LanravoUserPreferences.instance(activity).updateUser(user);
            }

            // A failed request is ignored, so the previously stored user stays in place and
            // JavaScript is not told.
            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    /**
     * Builds a fresh Device snapshot on every call, so values that change while the app runs are
     * current.
     */
    @ReactMethod
    public void fetchDynamicDeviceInfo(Callback callback) {
        Device d = Device.getDevice(getReactApplicationContext());
        WritableMap deviceInfo = d.getMap();
        callback.invoke(deviceInfo);
    }

    @ReactMethod
    public void beginLoadingInterstitialForAdUnit(String adUnit) {
        // Start displaying ad
        AdProviderMoPub.onDestroy();
        // The new delegate replaces any earlier one, so a later display call acts on the ad for
        // this unit.
        mMopubDelegate = new MopubPreloadInterstitialDelegate(HomeActivity.getHomeActivity());
        AdProviderMoPub.displayAdForUnit(HomeActivity.getHomeActivity(), adUnit, mMopubDelegate);
    }

    /**
     * Answers false unless a MoPub interstitial exists and a delegate was kept from a load call;
     * when both exist, the delegate decides what to pass to the callback.
     */
    @ReactMethod
    public void displayPreloadedInterstitialIfLoaded(Callback callback) {
        if(AdProviderMoPub.mInterstitial != null) {
            if (mMopubDelegate != null) {
                mMopubDelegate.displayInterstitialIfLoaded(callback);
            } else {
                // return NO as the interstitial shouldn't show
                callback.invoke(false);
            }
        } else {
            // return NO as the interstitial shouldn't show
            callback.invoke(false);
        }
    }

    /**
     * Tears down the ExtraDimensions and PayPal native modules, skipping any that are not
     * registered.
     */
    public void destroyModules() {
        ReactApplicationContext reactContext = getReactApplicationContext();
        // Without an active React instance, there are no native modules to look up, so the method
        // does nothing.
        if(reactContext == null || !reactContext.hasActiveCatalystInstance()) return;

        ExtraDimensionsModule extraDimensionsModule = reactContext.getNativeModule(ExtraDimensionsModule.class);
        if(extraDimensionsModule != null) extraDimensionsModule.destroy();

        PayPal payPalModule = reactContext.getNativeModule(PayPal.class);
        if(payPalModule != null) payPalModule.destroy();
    }
}
