/*
 * Robolectric tests of the app's start and of HomeActivity entry points. Most tests first set up
 * state: stored preferences, package metadata or Build.TAGS. They then build BlokzActivity from a
 * MAIN intent and check which activity it hands off to: the welcome screen, home, or the
 * rooted-device screen. Because that state decides the branch, it must be in place before launch()
 * runs. The last two tests build or reach HomeActivity directly to check drawer navigation and a
 * deep link that the React module turns into an emitted tab-switch event.
 */
package com.lanravo.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Pair;

import com.bradelia.blokzwithskillz.BlokzActivity;
import com.lanravo.AppTest;
import com.lanravo.R;
import com.lanravo.fragment.HelpFragment;
import com.lanravo.model.User;
import com.lanravo.react.LanravoModule;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {

    /**
     * setup() takes the activity through create, start and resume, so its start-up routing has run
     * before the instance is returned; the MAIN intent matches a launch from the device's
     * launcher.
     */
    private BlokzActivity launch() {
        return Robolectric.buildActivity(BlokzActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    }

    @Test
    public void firstStartReachesWelcome() {
        idle();
        // With no signed-in player stored, the start is expected to end on WelcomeActivity; follow
        // is given the launcher and the expected class and returns that activity.
        follow(launch(), WelcomeActivity.class);
    }

    @Test
    public void signedInStartShowsThePlayersBalancesFromTheServer() throws Exception {
        // signIn returns the User whose balances the footer assertions compare against.
        User user = signIn("blokzfan", "blokz123");
        // The flag is set before launching so that a signed-in start goes to HomeActivity rather
        // than WelcomeActivity.
        LanravoUserPreferences.instance(app).setHasSeenFTUE(true);
        BlokzActivity launcher = launch();
        idle();
        final HomeActivity home = follow(launcher, HomeActivity.class);
        // The footer is filled asynchronously from the server's answer, so the test polls until
        // the cash text is non-empty; an immediate read could see the empty initial text.
        waitFor("footer", () -> !text(home.getWindow().getDecorView(), R.id.skz_home_footer_cash).isEmpty());
        // Cash is expected with two decimals, so a balance of 12.5 must read "12.50"; the Z
        // balance is compared as its plain String.valueOf form.
        assertEquals(String.format("%.2f", user.getCashBalance()), text(home.getWindow().getDecorView(), R.id.skz_home_footer_cash));
        assertEquals(String.valueOf(user.getZBalance()), text(home.getWindow().getDecorView(), R.id.skz_home_footer_z));
    }

    @Test
    public void startCarriesOverThePlayersOldSettingsWhateverTheirType() {
        // The old per-user store is named "lanravo_user_" plus the current user id, here
        // "lanravo_user_7"; an int, a long and a boolean are written so that every type is
        // covered, and commit() writes synchronously before the launch.
        LanravoPreferences.instance(app).setCurrentUserId("7");
        app.getSharedPreferences("lanravo_user_7", Context.MODE_PRIVATE).edit()
                .putInt("games_played", 3).putLong("last_match_at", 5L).putBoolean("seen_first_match", true).commit();
        idle();
        follow(launch(), WelcomeActivity.class);
        // After the start, the same keys must be read back from the shared "lanravo" file with
        // their original types; a key stored under another type would make getInt, getLong or
        // getBoolean throw ClassCastException.
        SharedPreferences carried = app.getSharedPreferences("lanravo", Context.MODE_PRIVATE);
        assertEquals(3, carried.getInt("games_played", 0));
        assertEquals(5L, carried.getLong("last_match_at", 0));
        assertTrue(carried.getBoolean("seen_first_match", false));
    }

    @Test
    public void rootedDeviceIsBlocked() {
        // A TAGS value containing "test-keys" is what this test uses to make the device count as
        // rooted. Build.TAGS is a static field shared by every test in the JVM, so the finally
        // block writes "release-keys" back even when follow fails.
        ReflectionHelpers.setStaticField(Build.class, "TAGS", "release-keys,test-keys");
        try {
            BlokzActivity launcher = launch();
            idle();
            follow(launcher, RootedDeviceDetected.class);
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "TAGS", "release-keys");
        }
    }

    @Test
    public void missingIntegrationSettingShowsTheAlertWhoseOkLeaves() throws Exception {
        // Both integration keys are removed from the manifest metadata held by Robolectric's
        // package manager shadow before the launch, so the start sees neither setting.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("lanravo_game_id");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("lanravo_allow_exit");
        BlokzActivity launcher = launch();
        idle();
        WelcomeActivity welcome = follow(launcher, WelcomeActivity.class);
        // The latest dialog is taken to be the integration alert; its message must name both
        // removed settings by their string resources.
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf(alert).getMessage().toString().contains(app.getString(R.string.skz_integration_game_id)));
        assertTrue(shadowOf(alert).getMessage().toString().contains(app.getString(R.string.skz_integration_allow_exit)));
        // Pressing OK is expected to start BlokzActivity and finish the welcome screen. The shadow
        // records the started intent without running it.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent exit = shadowOf(welcome).getNextStartedActivity();
        assertEquals(BlokzActivity.class.getName(), exit.getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void drawerItemOpensItsScreen() throws Exception {
        signIn("blokzfan", "blokz123");
        HomeActivity home = home();
        // The menu button opens the drawer and menu_help picks the help item; idle() lets the
        // fragment transaction commit before contents_container is inspected.
        home.findViewById(R.id.skz_home_menu).performClick();
        home.findViewById(R.id.menu_help).performClick();
        idle();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.contents_container) instanceof HelpFragment);
    }

    @Test
    public void storeDeepLinkSwitchesToTheStoreTab() throws Exception {
        signIn("blokzfan", "blokz123");
        // The deep link travels in the ".lanravo_deep_link" extra, with the leading dot as
        // written. setup() runs the activity's creation, which handles the link. The pair compares
        // by equals, so both the name "switchToTab" and the payload "STORE" must match.
        Intent intent = new Intent(app, HomeActivity.class).putExtra(".lanravo_deep_link", "lanravo://showStore");
        Robolectric.buildActivity(HomeActivity.class, intent).setup();
        assertTrue(LanravoModule.getInstance().getReactApplicationContext().getEmittedEvents()
                .contains(new Pair<String, Object>("switchToTab", "STORE")));
    }
}
