/*
 * Opens a URL in a Custom Tab on top of Unity's current activity.
 */
package net.torbetec.wfsiap;

import android.app.Activity;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

import com.unity3d.player.UnityPlayer;

public class CustomTabs {

    static public void launch(String url) {
        // This can be null if Unity has no current activity.
        Activity context = UnityPlayer.currentActivity;
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        customTabsIntent.launchUrl(context, Uri.parse(url));
    }
}
