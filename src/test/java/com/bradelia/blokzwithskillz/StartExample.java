package com.bradelia.blokzwithskillz;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanravo.AppTest;
import com.lanravo.activity.HomeActivity;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.util.LanravoUserPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: the launcher built as Android would, each activity it starts followed, and
 * what each screen shows printed. Not part of the test run (see the pom); run on its own.
 */
public class StartExample extends AppTest {

    @Test
    public void start() throws Exception {
        System.out.println("Tournament server stand-in at " + serverUrl);

        System.out.println("\n== First start: the launcher");
        Activity launcher = Robolectric.buildActivity(BlokzActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        idle();
        final WelcomeActivity welcome = follow(launcher, WelcomeActivity.class);
        waitFor("the guest account", () -> LanravoUserPreferences.instance(app).getUser() != null
                && welcome.getSupportFragmentManager().findFragmentByTag("SKZ_FTUE_FRAGMENT") != null);
        idle();
        show(welcome);
        System.out.println("Guest account on the server: " + LanravoUserPreferences.instance(app).getUser().getUsername());

        System.out.println("\n== Next start, the intro seen: the launcher");
        LanravoUserPreferences.instance(app).setHasSeenFTUE(true);
        launcher = Robolectric.buildActivity(BlokzActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        idle();
        final HomeActivity home = follow(launcher, HomeActivity.class);
        waitFor("the match stream", () -> home.getSupportFragmentManager().findFragmentByTag("stream").getView() != null);
        Thread.sleep(500);
        idle();
        show(home);
    }

    private static void show(FragmentActivity activity) {
        System.out.println("[" + activity.getClass().getSimpleName() + "]");
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
