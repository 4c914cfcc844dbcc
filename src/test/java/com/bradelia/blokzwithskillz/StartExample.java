/*
 * Walks through the app's start as a user meets it. The launcher is built from a MAIN intent, each
 * activity it starts is built in turn with follow, and every visible, non-empty text on the final
 * screen is printed. The first pass runs on a fresh install and waits for the guest account and
 * the intro. The second pass signs in and marks the intro as seen, then expects the launcher to go
 * straight to home with its stream filled.
 */
package com.bradelia.blokzwithskillz;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanravo.AppTest;
import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.util.LanravoUserPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;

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
        // The guest is made over the network, so the stored user and the intro fragment are polled
        // for instead of being expected after a single idle.
        waitFor("the guest account", () -> LanravoUserPreferences.instance(app).getUser() != null
                && welcome.getSupportFragmentManager().findFragmentByTag("SKZ_FTUE_FRAGMENT") != null);
        idle();
        show(welcome);
        System.out.println("Guest account on the server: " + LanravoUserPreferences.instance(app).getUser().getUsername());

        System.out.println("\n== Next start, signed in to the server's player blokzfan, the intro seen: the launcher");
        signIn("blokzfan", "blokz123");
        LanravoUserPreferences.instance(app).setHasSeenFTUE(true);
        launcher = Robolectric.buildActivity(BlokzActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        idle();
        final HomeActivity home = follow(launcher, HomeActivity.class);
        // Waits for at least two rows in the stream, not only the first one shown.
        waitFor("the match stream", () -> ((RecyclerView) home.findViewById(R.id.match_stream)).getChildCount() > 1);
        show(home);
    }

    private static void show(FragmentActivity activity) {
        System.out.println("[" + activity.getClass().getSimpleName() + "]");
        print(activity.getWindow().getDecorView(), "  ");
    }

    /**
     * Walks the tree depth first. A hidden view ends the walk of its whole subtree, and line
     * breaks inside a text are flattened so each text prints on one line.
     */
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
