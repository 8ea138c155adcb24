/*
 * Gives Unity static entry points that turn a plain config map and an array of platform ids into
 * SocialKit calls, all bound to UnityPlayer.currentActivity. init must run before login or logout.
 */
package net.talveren.gamelib.socialkit.unity;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import net.talveren.gamelib.socialkit.SocialKit;

/**
 * SocialKitWrapper makes it easier to call SocialKit API from Unity by passing parameters
 * in a simpler form (arrays and maps).
 */
public class SocialKitWrapper {

    private static final String TAG = "SocialKitWrapper";
    private static final boolean LOG_ENABLE = false;

    /**
     * Runs in a fixed order: initialize, then every config entry, then each platform, then
     * postInitialize. An empty providers array still reaches postInitialize.
     */
    public static void init(HashMap<String, String> config, int providers[]) {
        SocialKit.initialize(UnityPlayer.currentActivity);
        for (Map.Entry<String, String> entry : config.entrySet()) {
            SocialKit.setConfig(entry.getKey(), entry.getValue());
        }
        for (int i = 0; i < providers.length; ++i) {
            SocialKit.addPlatform(providers[i]);
        }
        SocialKit.postInitialize();
    }

    public static void login(int provider) {
        Activity activity = UnityPlayer.currentActivity;
        // Login runs in LoginActivity rather than here, which receives the provider id under the
        // "platform" extra.
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra("platform", provider);
        activity.startActivity(intent);
    }

    public static void logout(int providerId) {
        SocialKit.logout(providerId);
    }

}
