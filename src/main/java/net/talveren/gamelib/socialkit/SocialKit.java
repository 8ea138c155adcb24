/*
 * Keeps one social provider per integer platform key in static state and routes login, logout and
 * activity results to the matching providers. Calls must come in order: initialize stores the
 * application context, addPlatform then uses it to create each provider, and postInitialize closes
 * the "Socialkit.initialize" transaction that initialize opened. When GLDev is enabled, each
 * public call opens a named transaction and later marks it as success or failure. All state is
 * static, so every caller shares the same providers.
 */
package net.talveren.gamelib.socialkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import net.talveren.gamelib.core.GLDev;
import net.talveren.gamelib.socialkit.provider.SocialProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>Socialkit provides wrapper API between your game and possible social platform.
 * Unlike pure 'social plugins', this KIT doesn't force you to use specific platform.</p>
 */
public class SocialKit{
    private static final String TAG = "SocialKit"; 
    private static final String VERSION = "2.7.3-f3";
    private static final boolean DEBUG = false;
    
    /**
     * Holds the application context rather than the passed one, so the static field never keeps a
     * screen alive. It stays null until initialize runs, and addPlatform passes it on as it is.
     */
    private static Context mContext;
    /**
     * Holds at most one provider per key, because addPlatform skips keys that are already present.
     * Entries stay here until clear is called.
     */
    private static SparseArray<SocialProvider> mProviders = new SparseArray<SocialProvider>();
    
    /**
     * Initialize social kit.<BR>
     * 
     * <P><STRONG>Do not forget</STRONG> to call this method, before using any other socialkit API.
     * 
     * @param context Context of current applicaion
     */
    static public void initialize(final Context context){
        if (GLDev.isEnabled()) GLDev.startTransaction("Socialkit.initialize", "", false);
        mContext = context.getApplicationContext();
    }
    
    /**
     * Set configuration data.<BR>
     *
     * @param key Key
     * @param value Value
     */
    public static void setConfig(final String key,
                                final String value) {
        SocialProvider.setConfig(key, value);
    }

    /**
     * If SocialProvider.create returns null, nothing is stored, so isSupported keeps returning
     * false for that key and a later call may try again.
     */
    public static void addPlatform(final int platformKey) {
    	if (mProviders.get(platformKey) != null) {
    		return;
    	}
    	final SocialProvider provider = SocialProvider.create(mContext, platformKey);
    	if (provider != null) {
    		mProviders.put(platformKey, provider);
    	}
    }
    
    /**
     * Does nothing unless GLDev is enabled. SparseArray.valueAt walks keys in ascending order, so
     * adding keys 2 then 1 still lists platform 1's name first under "platforms".
     */
    public static void postInitialize() {
    	if (GLDev.isEnabled()) {
    		try {
    			final JSONObject root = new JSONObject();
    			final JSONArray plats = new JSONArray();
    			for (int i = 0, max = mProviders.size();i < max;i += 1) {
    				plats.put(mProviders.valueAt(i).getName());
    			}
    			root.put("platforms", plats);
    			final JSONObject conf = new JSONObject(SocialProvider.getReadonlyConfig());
    			root.put("config", conf);
    			GLDev.findTransactionLog("Socialkit.initialize").success(root.toString());
    		} catch (final JSONException e) {
    		}
    	}
    }
    
    /**
     * Login to social platform.<BR>
     * 
     * @param current current Activity
     * @param platform target social platform
     * @param listener a listener
     */
    static public void login(final Activity current,
                            final int platform,
                            final SocialListener<SocialUserAccount> listener) {
    	// If no provider is registered for this platform, the method returns without ever calling
    	// the listener.
    	if (GLDev.isEnabled()) GLDev.startTransaction("Socialkit.login", "" + platform);
        final SocialProvider provider = mProviders.get(platform);
        if (provider != null) {
            // Wraps the caller's listener so the transaction log is completed before the caller's
            // callback runs. A null listener is accepted and simply not called.
            provider.login(current, new SocialListener<SocialUserAccount>() {
                @Override
                public void onSuccess(final SocialUserAccount data) {
                	if (GLDev.isEnabled()) GLDev.findTransactionLog("Socialkit.login").success(data.toString());
                    if (listener != null) listener.onSuccess(data);
                }
                @Override
                public void onError(final int errorCode, final String error) {
                	if (GLDev.isEnabled()) GLDev.findTransactionLog("Socialkit.login").failure(errorCode, error);
                    if (listener != null) listener.onError(errorCode, error);
                }
            });
        }
    }
    
    /**
     * Logout from social platform.<BR>
     * 
     * @param platform target social platform
     */
    static public void logout(final int platform) {
    	if (GLDev.isEnabled()) GLDev.startTransaction("Socialkit.logout", "" + platform, false);
    	// An unregistered platform is skipped silently, and the transaction is still marked as a
    	// success.
    	final SocialProvider provider = mProviders.get(platform);
    	if (provider != null) provider.logout();
    	if (GLDev.isEnabled()) GLDev.findTransactionLog("Socialkit.logout").success();
    }
    
    /**
     * This method must be called in onActivityResult
     * @param requestCode requestCode
     * @param resultCode resultCode
     * @param intent intent
     */
    static public void onActivityResult(final int requestCode,
                                       final int resultCode,
                                       final Intent intent)
    {
    	if(GLDev.isEnabled()) GLDev.startTransaction("Socialkit.activeResult",requestCode +"," +resultCode,false);
        // The result is not matched to any one provider, so every provider sees it. An exception
        // from one provider is printed and does not stop the ones after it.
        for (int i = 0;i < mProviders.size();i += 1) {
            final SocialProvider provider = mProviders.valueAt(i);
            try {
                provider.onActivityResult(requestCode, resultCode, intent);
            } catch (final Exception e) {
            	e.printStackTrace();
            }
        }
        if(GLDev.isEnabled()) GLDev.findTransactionLog("Socialkit.activeResult").success();
    }

    public static boolean isSupported(final int platformKey) {
        if (mProviders.get(platformKey) != null) {
            return true;
        }
        return false;
    }
    
    /**
     * clear() clears the instances. 
     * The providers are kept in the cache until this method is called.
     */
    public static void clear() {
    	// mContext is kept, so addPlatform can rebuild providers afterwards without calling
    	// initialize again.
    	mProviders.clear();
    }
    
    public static String getVersion() {
    	return VERSION;
    }
}
