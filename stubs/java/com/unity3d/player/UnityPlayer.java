// Stand-in for Unity's UnityPlayer, which com.lanravo.util.UnityUtils reaches by reflection: it
// records the messages sent to the game.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    /**
     * The Unity game's activity, set by whoever plays the Unity host.
     */
    public static Activity currentActivity;

    /**
     * Each message sent, as {gameObject, methodName, message}, in order.
     */
    public static final List<String[]> sentMessages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        sentMessages.add(new String[] {gameObject, methodName, message});
    }
}
