package net.talveren.gamelib.core;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsIntent;

import java.util.HashMap;
import java.util.Map;

/**
 * Opens a web page in a Custom Tab. The page ends by sending the browser to getRedirectURL(),
 * which opens RedirectActivity (its intent filter is in the manifest), and the redirect's query
 * parameters reach the callback given with the page. One page waits at a time: opening another
 * replaces the waiting callback.
 */
public class BrowserViewHelper {
    private static final String REDIRECT_URL = "talveren-gamelib://redirect";

    private static CallbackListener<Map<String, String>> sCallback;

    public static String getRedirectURL() {
        return REDIRECT_URL;
    }

    public static void openCustomTabWithUrl(Activity activity, String url,
            CallbackListener<Map<String, String>> callback) {
        sCallback = callback;
        new CustomTabsIntent.Builder().build().launchUrl(activity, Uri.parse(url));
    }

    /**
     * Takes the callback of the page still waiting, or null. A flow the user left without a
     * redirect is ended with it; a later redirect then finds nothing to answer.
     */
    public static CallbackListener<Map<String, String>> takeCallback() {
        CallbackListener<Map<String, String>> callback = sCallback;
        sCallback = null;
        return callback;
    }

    /**
     * The browser comes back here; the query parameters go to the waiting callback.
     */
    public static class RedirectActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Uri uri = getIntent().getData();
            CallbackListener<Map<String, String>> callback = takeCallback();
            if (callback != null && uri != null) {
                Map<String, String> params = new HashMap<String, String>();
                for (String name : uri.getQueryParameterNames()) {
                    params.put(name, uri.getQueryParameter(name));
                }
                callback.onSuccess(params);
            }
            finish();
        }
    }
}
