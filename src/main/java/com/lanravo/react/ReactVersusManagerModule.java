/*
 * Lets a call from JS start the match on the versus screen. The constructor stores its React
 * context in a static field so that the static startGame can find the current activity. startGame
 * then looks up the fragment tagged "vs" and calls its startMatch. onCatalystInstanceDestroy
 * clears the field, after which startGame does nothing.
 */
package com.lanravo.react;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.lanravo.fragment.VersusFragment;

/**
 * Lets the pregame tutorial start the match of the versus screen it was shown over.
 */
public class ReactVersusManagerModule extends ReactContextBaseJavaModule {

    /**
     * The context of the most recently constructed module, cleared when the catalyst instance is
     * destroyed.
     */
    private static ReactApplicationContext sReactContext;

    public ReactVersusManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Overwrites any earlier context, so startGame follows the most recently built module.
        sReactContext = reactContext;
    }

    @Override
    public String getName() {
        return "ReactVersusManager";
    }

    /**
     * Starts the match of the versus screen showing in the activity in front, as its countdown
     * would; does nothing when no versus screen is showing.
     */
    public static void startGame() {
        Activity activity = sReactContext != null ? sReactContext.getCurrentActivity() : null;
        // Covers a null context, no current activity, and an activity without support fragments.
        if (!(activity instanceof FragmentActivity)) {
            return;
        }
        // MatchJoinController shows the versus screen under the "vs" tag.
        Fragment versus = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("vs");
        if (versus instanceof VersusFragment) {
            ((VersusFragment) versus).startMatch();
        }
    }

    @Override
    public void onCatalystInstanceDestroy() {
        // Drops the reference so startGame can no longer reach the destroyed context.
        sReactContext = null;
    }
}
