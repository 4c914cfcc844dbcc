/*
 * Plays the JS home's part against LanravoModule: each test signs in, opens HomeActivity, and
 * calls methods on the module instance built while home's React host started. It then checks the
 * screen, the footer, or the events recorded on the module's React context. Callbacks are lambdas
 * over one-slot arrays or lists, read right after the call or polled with waitFor when the answer
 * is asynchronous. The last networking tests check that LanravoMainReactPackage puts the shared
 * OkHttp client, with LanravoInterceptor, into React's NetworkingModule, and changes nothing when
 * no such module is in the list.
 */
package com.lanravo.react;

import android.content.Context;
import android.location.LocationManager;
import android.util.Pair;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.network.NetworkingModule;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.facebook.react.shell.MainReactPackage;
import com.lanravo.AppTest;
import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.api.LanravoInterceptor;
import com.lanravo.fragment.TrophyHomeFragment;
import com.lanravo.fragment.VersusFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.model.events.FooterUpdateEvent;
import com.lanravo.util.BusProvider;
import com.lanravo.util.LanravoMainReactPackage;
import com.lanravo.util.LanravoPreferences;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Does the JS home's part: calls LanravoModule's methods on the instance HomeActivity built.
 */
public class LanravoModuleTest extends AppTest {

    /**
     * Set by start(); the footer reads are taken from its window.
     */
    private HomeActivity home;

    private LanravoModule start() throws Exception {
        signIn("blokzfan", "blokz123");
        home = home();
        // The instance comes from a static accessor and exists once home's React context has been
        // built, so start() must come before any module call.
        return LanravoModule.getInstance();
    }

    /**
     * Takes alternating keys and values: map("a", 1, "b", 2) gives {a=1, b=2}. A key that is not a
     * String throws ClassCastException, and an odd count throws ArrayIndexOutOfBoundsException on
     * the last key.
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private String footer(int id) {
        // Looked up from the decor view because the footer belongs to the activity's layout, not
        // to a fragment.
        return text(home.getWindow().getDecorView(), id);
    }

    @Test
    public void joinTournamentLeadsToTheVersusScreen() throws Exception {
        LanravoModule module = start();
        // Mirrors a tournament as JS would send it: whole numbers for fees and prizes, and nested
        // lists of maps for prizes and rules.
        ReadableMap tournament = Arguments.makeNativeMap(map("id", "101", "type", "HEAD_TO_HEAD",
                "name", "Z Head to Head", "description", "Beat one player for 180 Z", "cash_fee", 0,
                "z_fee", 100, "total_cash_prize", 0, "total_z_prize", 180, "max_players", 2,
                "prizes", Collections.singletonList(map("position", 1, "cash_prize", 0, "z_prize", 180)),
                "custom_prizes", Collections.emptyList(),
                "rules", Collections.singletonList(map("name", "handCount", "value", "4"))));
        module.joinTournament(tournament, null, null);
        idle();
        // The versus screen is found by its "vs" tag, not by container.
        VersusFragment versus = (VersusFragment) home.getSupportFragmentManager().findFragmentByTag("vs");
        assertNotNull(versus);
        assertEquals("Z Head to Head", text(versus.getView(), R.id.skz_vs_match_title));
    }

    @Test
    public void gotoDestinationOpensTheNamedScreen() throws Exception {
        start().gotoDestination("Trophies", null, null);
        idle();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.contents_container) instanceof TrophyHomeFragment);
    }

    @Test
    public void updateUserBalanceChangesTheFooter() throws Exception {
        final boolean[] refreshed = new boolean[1];
        // Registered before start() so that the event from home's first refresh of the player
        // cannot be missed; the test waits for it before changing the balance.
        BusProvider.getInstance().register(new Object() {
            @Subscribe
            public void footer(FooterUpdateEvent event) {
                refreshed[0] = true;
            }
        });
        LanravoModule module = start();
        // The home's own refresh of the player from the server is in first.
        waitFor("the home's refresh", () -> refreshed[0]);
        // 25.00 is the cash the home's own refresh brings from the server; checking it first shows
        // the later value comes from the module call.
        assertEquals("25.00", footer(R.id.skz_home_footer_cash));
        // The arguments are cash, Z and ticketz. The expected formatting is cash with two decimals
        // (31.5 gives "31.50"), Z as a plain number, and ticketz shortened (2500 gives "2.5K").
        module.updateUserBalance(31.5, 1700, 2500);
        idle();
        assertEquals("31.50", footer(R.id.skz_home_footer_cash));
        assertEquals("1700", footer(R.id.skz_home_footer_z));
        assertEquals("2.5K", footer(R.id.skz_home_footer_ticketz));
    }

    @Test
    public void fetchDynamicDeviceInfoHandsBackThisDevicesDetails() throws Exception {
        LanravoModule module = start();
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS on and network off, so each flag in the answer can be told apart.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        final Object[] answer = new Object[1];
        // The answer is read right after the call, so the callback is expected to run before
        // fetchDynamicDeviceInfo returns; its first argument is the map.
        module.fetchDynamicDeviceInfo(args -> answer[0] = args[0]);
        ReadableMap info = (ReadableMap) answer[0];
        assertEquals(LanravoPreferences.instance(app).getDeviceUUID(), info.getString("id"));
        assertTrue(info.getBoolean("gps"));
        assertFalse(info.getBoolean("network_location"));
        assertFalse(info.getBoolean("rooted"));
    }

    @Test
    public void getUserIdAnswersTheSignedInPlayersId() throws Exception {
        LanravoModule module = start();
        final List<Object> answer = new ArrayList<>();
        // The failure callback comes first and the success callback second. The list must hold
        // only the success answer, the id as the string "1".
        module.getUserId(args -> answer.add("failure"), args -> answer.add(args[0]));
        assertEquals(Collections.singletonList("1"), answer);
    }

    @Test
    public void switchToTabAndUpdateUserReachTheEmitter() throws Exception {
        LanravoModule module = start();
        module.gotoHome();
        LanravoModule.updateUser();
        List<Pair<String, Object>> events = module.getReactApplicationContext().getEmittedEvents();
        // Pair equality compares both parts, so the event name and its payload must both match.
        assertTrue(events.contains(new Pair<String, Object>("switchToTab", "HOME")));
        assertTrue(events.contains(new Pair<String, Object>("UpdateUserSummary", null)));
    }

    @Test
    public void eventsAfterTheHomeIsGoneAreDropped() throws Exception {
        LanravoModule module = start();
        ReactContext context = module.getReactApplicationContext();
        // The context is kept from before the teardown, so its record of events can still be read
        // afterwards.
        int sent = context.getEmittedEvents().size();
        // As HomeActivity.onDestroy tears the React host down.
        home.getReactInstanceManager().destroy();
        LanravoModule.switchToTab("PLAY");
        LanravoModule.updateUser();
        LanravoModule.sendUserLogOutEvent();
        LanravoModule.startTabTutorial();
        // None of the four static senders may emit once the React host is destroyed, so the count
        // is unchanged.
        assertEquals(sent, context.getEmittedEvents().size());
    }

    @Test
    public void networkingPackageSwapsInItsClient() throws Exception {
        start();
        ReactContext context = home.getReactInstanceManager().getCurrentReactContext();
        NetworkingModule networking = context.getNativeModule(NetworkingModule.class);
        // The module's private client field is read by reflection.
        OkHttpClient client = ReflectionHelpers.getField(networking, "mClient");
        // It must be the very instance the shared provider hands out, so the package swapped the
        // provider's client in.
        assertSame(OkHttpClientProvider.getOkHttpClient(), client);
        // contains() uses equals, so a freshly created interceptor matches only if
        // LanravoInterceptor's equality treats the two as alike.
        assertTrue(client.interceptors().contains(new LanravoInterceptor.Creator().create()));
    }

    @Test
    public void networkingPackageLeavesTheListAloneWithoutANetworkingModule() throws Exception {
        // A bare context with no host behind it is enough here, because only the package's module
        // list is checked.
        ReactApplicationContext context = new ReactApplicationContext(app);
        OkHttpClient before = OkHttpClientProvider.getOkHttpClient();
        for (final List<NativeModule> given : Arrays.<List<NativeModule>>asList(
                new ArrayList<NativeModule>(), new ArrayList<NativeModule>(Collections.singletonList(new LanravoModule(context))))) {
            LanravoMainReactPackage reactPackage = new LanravoMainReactPackage();
            // The wrapped MainReactPackage is replaced by reflection with one that returns a copy
            // of the given list.
            ReflectionHelpers.setField(reactPackage, "mMainReactPackage", new MainReactPackage() {
                @Override
                public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
                    return new ArrayList<>(given);
                }
            });
            assertEquals(given, reactPackage.createNativeModules(context));
        }
        // Neither case may replace the shared client.
        assertSame(before, OkHttpClientProvider.getOkHttpClient());
    }

    @Test
    public void promoCodeCongratsAndInterstitialAnswer() throws Exception {
        LanravoModule module = start();
        module.showPromoCodeGrantedCongrats(Arguments.makeNativeMap(map("code", "BLOKZ5", "amount", 5.0,
                "is_percent", false, "cash_amount", 5.0)));
        idle();
        // The dialog is found by its TAG, and its text is read from the dialog's own window.
        GeneralAlertDialog alert = (GeneralAlertDialog) home.getSupportFragmentManager().findFragmentByTag(GeneralAlertDialog.TAG);
        assertTrue(text(alert.getDialog().getWindow().getDecorView(), R.id.skz_error_text).contains("BLOKZ5"));

        // No ad ever loads here: JS hears that none was shown.
        final Object[] shown = new Object[1];
        module.showInterstitialForAdUnit("match-end-phone-portrait", args -> shown[0] = args[0]);
        waitFor("the interstitial's answer", () -> shown[0] != null);
        // The answer must be false, not merely absent.
        assertEquals(false, shown[0]);
    }
}
