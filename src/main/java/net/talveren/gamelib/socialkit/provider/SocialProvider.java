/*
 * Base type for social login providers and their shared settings. create maps a platform constant
 * to a concrete provider, whose constructor reads settings through getConfig. Values put with
 * setConfig live in one static map shared by all providers, so they must be set before create to
 * take effect. Subclasses implement login, logout and onActivityResult and report outcomes to a
 * SocialListener.
 */
package net.talveren.gamelib.socialkit.provider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.talveren.gamelib.socialkit.SocialListener;
import net.talveren.gamelib.socialkit.SocialUserAccount;

/***
 * Define interface that allow for logging into, logging out, receiving
 * activity results, and adding social authentication function for user
 *
 */
public abstract class SocialProvider {
    private static final String TAG = "SocialProvider";
    protected static final boolean DEBUG = false;

    public static final int SOCIAL_PLATFORM_FACEBOOK = 1;
    public static final int SOCIAL_PLATFORM_TWITTER  = 2;
    public static final int SOCIAL_PLATFORM_GOOGLE   = 3;
    public static final int SOCIAL_PLATFORM_LINE     = 4;

    public static final int ERROR_CODE_LOGIN_FAILED = 1100;
    public static final String ERROR_MESSAGE_LOGIN_FAILED = "Login Failed";

    private String name;

    public String getName() {
        return this.name;
    }

    protected static Map<String, String> mConfig = new HashMap<String, String>();

    public SocialProvider(String name) {
        this.name = name;
    }

    /**
     * Returns null for an unknown platform number, or when the provider constructor throws, in
     * which case the exception is only printed.
     */
    public static SocialProvider create(Context context, int platform) {
        SocialProvider ret = null;
        try {
            switch(platform) {
            case SOCIAL_PLATFORM_FACEBOOK:
                ret = new FacebookProvider(context);
                break;

            case SOCIAL_PLATFORM_TWITTER:
                ret = new TwitterProvider(context);
                break;

            case SOCIAL_PLATFORM_GOOGLE:
                ret = new GoogleProvider(context);
                break;

            case SOCIAL_PLATFORM_LINE:
                ret = new LINEProvider(context);
                break;

            default:
                break;
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    public static void setConfig(String key, String value) {
        mConfig.put(key, value);
    }

    // Looks up the key in the set config, then in string resources, then in the manifest meta-data
    protected String getConfig(Context context, String key) {
        // The result can be null, for a map entry set to null or a meta-data key that is absent;
        // the initial empty string is returned when the package lookup throws.
        String ret = "";
        try {
            if (mConfig.containsKey(key)) {
                ret = mConfig.get(key);
            }
            else {
                // getIdentifier returns 0 when no string resource of that name exists, which sends
                // the lookup on to the meta-data.
                int identifier = context.getResources().getIdentifier(key, "string", context.getPackageName());
                if (identifier != 0) {
                    ret = context.getResources().getString(identifier);
                }
                else {
                    ret = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString(key);
                }
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return ret;
    }

    public static Map<String, String> getReadonlyConfig() {
        // Copies the map and masks every value as "-", so callers learn which keys were set but
        // not their values; for example {google_client_id=abc} becomes {google_client_id=-}.
        // Replacing the values of existing keys while iterating the key set does not change the
        // map's structure.
        Map<String, String> ret = new HashMap<String, String>(mConfig);
        Set<String> keySet = ret.keySet();
        for (String key: keySet) {
            ret.put(key, "-");
        }
        return ret;
    }

    public abstract void login(Activity activity, final SocialListener<SocialUserAccount> listener);
    public abstract void logout();
    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
};
