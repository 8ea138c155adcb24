/*
 * Stand-in for Unity's UnityPlayer (the engine is not available here): the current activity and
 * UnitySendMessage, which prints the message that Unity would receive.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + " " + message);
    }
}
