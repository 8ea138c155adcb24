/*
 * Robolectric tests drive SocialKit through a UnityHost that runs one text command per call and
 * returns as text what the app did. Commands are wrapper calls such as SocialKitWrapper.login,
 * "@result" lines that deliver an activity result as request code, result code and JSON, and
 * "@open" lines that deliver a browser redirect. Tests check that text for the UnitySendMessage
 * line a login sends to Unity. setUp resets static state kept by SocialKit, its providers and the
 * sign-in SDKs, then starts a fresh host with known manifest meta-data, and tearDown stops it.
 */
package net.talveren.gamelib.socialkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import net.talveren.gamelib.core.BrowserViewHelper;
import net.talveren.gamelib.core.GLDev;
import net.talveren.gamelib.socialkit.provider.SocialProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unityhost.UnityHost;

@RunWith(RobolectricTestRunner.class)
public class SocialKitTest {
    /**
     * Prefix of a successful login in host output; tests append the expected start of the account
     * JSON and match with contains.
     */
    private static final String OK = "UnitySendMessage SocialKit.OnLoginSuccess ";
    private UnityHost host;

    @Before
    public void setUp() throws Exception {
        // Static state outlives a single test, so each piece is reset here before the host starts.
        GLDev.enableLog(false);
        GLDev.activeTransactions.clear();
        // With no providers, isSupported is false for every platform until init runs, as the last
        // test shows.
        SocialKit.clear();
        // Provider config sits in a private static map; clearing it keeps one test's
        // google_client_id from hiding the meta-data fallback that another test checks.
        Field config = SocialProvider.class.getDeclaredField("mConfig");
        config.setAccessible(true);
        ((Map<?, ?>) config.get(null)).clear();
        BrowserViewHelper.takeCallback();
        // Drops the account a Google sign-in left behind, so the silent sign-in test starts signed
        // out.
        GoogleSignIn.sLastAccount = null;
        FacebookSdk.setAutoInitEnabled(true);
        host = new UnityHost().start();
        // the game's manifest meta-data, as a Unity app always has some
        Bundle metaData = new Bundle();
        // These values differ from any init config, so output naming meta-ch or meta-cid shows the
        // key came from the meta-data.
        metaData.putString("line_channel_id", "meta-ch");
        metaData.putString("google_client_id", "meta-cid");
        setMetaData(metaData);
    }

    /**
     * Replaces the app's meta-data in Robolectric's package manager; null leaves the app with
     * none.
     */
    private static void setMetaData(Bundle metaData) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
    }

    @After
    public void tearDown() {
        GLDev.enableLog(false);
        host.stop();
    }

    /**
     * Every login failure reaches Unity with code 1100 and only the message differs;
     * failure("Login Failed: Cancelled") gives the exact line expected for a cancel.
     */
    private static String failure(String message) {
        return "UnitySendMessage SocialKit.OnLoginFailure {\"code\":1100,\"message\":\"" + message + "\"}";
    }

    @Test
    public void initGivesConfigToEachPlatformOnceAndLogsItMasked() throws Exception {
        host.run("GamelibApi.setDevSupport(activity, true)");
        // Platform 4 is listed twice and 9 is unknown: 4 is set up once and 9 is dropped, so
        // isSupported(9) is false.
        host.run("SocialKitWrapper.init({\"google_client_id\":\"cid\",\"x\":\"secret\"}, [4, 3, 4, 9])");
        assertTrue(SocialKit.isSupported(3) && SocialKit.isSupported(4) && !SocialKit.isSupported(9));
        // set config comes before meta-data; a key not set is read from the meta-data
        assertTrue(host.run("SocialKitWrapper.login(3)").contains("client_id=cid"));
        assertTrue(host.run("SocialKitWrapper.login(4)").contains("channel_id=meta-ch"));
        JSONObject log = null;
        // Dev logs reach the host's server asynchronously, so this polls up to 200 times at 50 ms,
        // about 10 seconds; if the entry never comes, log stays null and the next assert throws.
        for (int i = 0; i < 200 && log == null; i++) {
            Thread.sleep(50);
            synchronized (host.server.devLogs) {
                for (JSONObject l : host.server.devLogs) {
                    if (l.getString("api").equals("Socialkit.initialize")) log = l;
                }
            }
        }
        assertEquals("OK", log.getString("result"));
        JSONObject end = new JSONObject(log.getString("end_msg"));
        // Platforms are logged by name, google for 3 and line for 4, with the duplicate 4 gone.
        assertEquals("[\"google\",\"line\"]", end.getJSONArray("platforms").toString());
        JSONObject masked = end.getJSONObject("config");
        // Two keys means only the config given to init is logged, not the meta-data; each value is
        // masked to one dash, so together they read "--".
        assertEquals(2, masked.length());
        assertEquals("--", masked.getString("x") + masked.getString("google_client_id"));
    }

    @Test
    public void facebookLoginSendsTheAccountToUnity() throws Exception {
        host.run("SocialKitWrapper.init({}, [1])");
        // 64206 is the request code for platform 1; in "@result" lines -1 is Android's RESULT_OK
        // and 0 is RESULT_CANCELED.
        assertTrue(host.run("SocialKitWrapper.login(1)").contains("startActivityForResult 64206 "));
        assertTrue(host.run("@result 64206 -1 {\"id\":\"f1\",\"token\":\"ft\"}")
                .contains(OK + "{\"platform\":1,\"user_id\":\"f1\",\"token\":\"ft\"}"));
    }

    @Test
    public void facebookAutoInitIsOnOnlyDuringLoginAndLogoutDropsTheToken() throws Exception {
        // Starting with auto-init off shows that login turns it on and the login result turns it
        // off again, after storing the token as the current access token.
        FacebookSdk.setAutoInitEnabled(false);
        host.run("SocialKitWrapper.init({}, [1])");
        host.run("SocialKitWrapper.login(1)");
        assertTrue(FacebookSdk.getAutoInitEnabled());
        host.run("@result 64206 -1 {\"id\":\"f1\",\"token\":\"ft\"}");
        assertFalse(FacebookSdk.getAutoInitEnabled());
        assertEquals("ft", AccessToken.getCurrentAccessToken().getToken());
        host.run("SocialKitWrapper.logout(1)");
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void googleLoginUsesTheConfiguredRequestCode() throws Exception {
        // The request code arrives as the string "77" and replaces the 9001 used when none is set.
        host.run("SocialKitWrapper.init({\"google_client_id\":\"cid\",\"google_request_code\":\"77\"}, [3])");
        String out = host.run("SocialKitWrapper.login(3)");
        assertTrue(out, out.contains("startActivityForResult 77 ") && out.contains("email=false"));
        assertTrue(host.run("@result 77 -1 {\"id\":\"g1\",\"token\":\"gt\"}")
                .contains(OK + "{\"platform\":3,\"user_id\":\"g1\",\"token\":\"gt\"}"));
    }

    @Test
    public void googleForIapSignsInSilentlyFirstUntilLogout() throws Exception {
        // For IAP use, sign-in asks for email, and once signed in, a second login succeeds from
        // the remembered account without starting an activity.
        host.run("SocialKitWrapper.init({\"google_client_id\":\"cid\",\"google_use_for_iap\":\"true\"}, [3])");
        String out = host.run("SocialKitWrapper.login(3)");
        assertTrue(out, out.contains("startActivityForResult 9001 ") && out.contains("email=true"));
        host.run("@result 9001 -1 {\"id\":\"g1\",\"token\":\"gt\"}");
        out = host.run("SocialKitWrapper.login(3)");
        assertTrue(out, out.contains(OK + "{\"platform\":3,\"user_id\":\"g1\"") && !out.contains("startActivityForResult"));
        // Logging out of platform 2 leaves the Google account in place; only logout(3) brings the
        // interactive sign-in back.
        host.run("SocialKitWrapper.logout(2)");
        host.run("SocialKitWrapper.logout(3)");
        assertTrue(host.run("SocialKitWrapper.login(3)").contains("startActivityForResult 9001 "));
    }

    @Test
    public void lineLoginSendsTheAccountToUnity() throws Exception {
        host.run("SocialKitWrapper.init({\"line_channel_id\":\"ch\"}, [4])");
        String out = host.run("SocialKitWrapper.login(4)");
        assertTrue(out, out.contains("startActivityForResult 8001 ") && out.contains("channel_id=ch"));
        assertTrue(host.run("@result 8001 -1 {\"id\":\"U1\",\"token\":\"lt\"}")
                .contains(OK + "{\"platform\":4,\"user_id\":\"U1\",\"token\":\"lt\"}"));
    }

    @Test
    public void twitterLoginGoesThroughTheBrowser() throws Exception {
        host.run("SocialKitWrapper.init({\"twitter_api_key\":\"k\",\"twitter_api_secret\":\"s\"}, [2])");
        assertTrue(host.run("SocialKitWrapper.login(2)").contains("startActivity https://api.twitter.com/oauth/authorize?oauth_token="));
        // The redirect's verifier, 42, becomes the user id and the start of the token in the
        // reported account.
        String out = host.run("@open talveren-gamelib://redirect?oauth_token=t&oauth_verifier=42");
        assertTrue(out, out.contains(OK + "{\"platform\":2,\"user_id\":\"42\",\"token\":\"42-"));
    }

    @Test
    public void cancelsAndErrorsReachUnityAsLoginFailed() throws Exception {
        host.run("SocialKitWrapper.init({\"google_client_id\":\"cid\"}, [1, 2, 3, 4])");
        host.run("SocialKitWrapper.login(1)");
        assertTrue(host.run("@result 64206 0").contains(failure("Login Failed: Cancelled")));
        host.run("SocialKitWrapper.login(1)");
        assertTrue(host.run("@result 64206 -1 {\"error\":\"denied\"}").contains(failure("Login Failed:denied")));
        host.run("SocialKitWrapper.login(3)");
        // A cancelled Google sign-in reports its status, code 12501, rather than the word
        // Cancelled used for Facebook and LINE.
        assertTrue(host.run("@result 9001 0").contains(failure("Login Failed:Status{statusCode=12501, message=cancelled}")));
        host.run("SocialKitWrapper.login(4)");
        assertTrue(host.run("@result 8001 0").contains(failure("Login Failed: Cancelled")));
        host.run("SocialKitWrapper.login(4)");
        assertTrue(host.run("@result 8001 -1 {\"error\":\"down\"}").contains(failure("Login Failed:LineApiError{message=down}")));
        // Twitter without keys gets no request token
        assertTrue(host.run("SocialKitWrapper.login(2)").contains(failure("Login Failed:Consumer key or callback URL is not set")));
        // Clearing lets init set up Twitter again, now with keys, for two redirect failures:
        // denied=t reads as a cancel, and a redirect without oauth_token is rejected as an invalid
        // verifier.
        SocialKit.clear();
        host.run("SocialKitWrapper.init({\"twitter_api_key\":\"k\",\"twitter_api_secret\":\"s\"}, [2])");
        host.run("SocialKitWrapper.login(2)");
        assertTrue(host.run("@open talveren-gamelib://redirect?denied=t").contains(failure("Login Failed:cancel")));
        host.run("SocialKitWrapper.login(2)");
        assertTrue(host.run("@open talveren-gamelib://redirect?oauth_verifier=x").contains(failure("Login Failed:Invalid oauth_verifier")));
    }

    @Test
    public void everyProviderSeesEachResultAndClearDropsThem() throws Exception {
        assertEquals("2.7.3-f3", SocialKit.getVersion());
        host.run("SocialKitWrapper.init({\"google_client_id\":\"cid\"}, [1, 3, 4])");
        host.run("SocialKitWrapper.login(1)");
        host.run("SocialKitWrapper.login(3)");
        // Google's result passes Facebook and LINE by, which keep waiting for their own
        String out = host.run("@result 9001 -1 {\"id\":\"g1\",\"token\":\"gt\"}");
        assertTrue(out, out.contains(OK + "{\"platform\":3") && !out.contains("OnLoginFailure"));
        // Facebook's login, still pending after Google's result, now gets its own cancel.
        assertTrue(host.run("@result 64206 0").contains(failure("Login Failed: Cancelled")));
        SocialKit.clear();
        assertFalse(SocialKit.isSupported(1));
        // After clear, a login to a platform that had been set up fails at once, with a message
        // that starts with Login Failed.
        assertTrue(host.run("SocialKitWrapper.login(1)").contains(failure("Login Failed")));
    }

    @Test
    public void readmeSocialLinesSignInWithAllFourPlatforms() throws Exception {
        // the host's own app has no meta-data
        setMetaData(null);
        String readme = new String(Files.readAllBytes(Paths.get("README.md")), "UTF-8");
        StringBuilder out = new StringBuilder();
        // Runs each line indented by four spaces, between the sign-in heading and the mention of
        // examples/session.calls, as a host command in order; with no meta-data, every key must
        // come from those lines, and all four platforms must then log in.
        for (String line : readme.substring(readme.indexOf("Social sign-in from a calls file"), readme.indexOf("`examples/session.calls`")).split("\n")) {
            if (line.startsWith("    ")) out.append(host.run(line.trim()));
        }
        for (int platform = 1; platform <= 4; platform++) {
            assertTrue(out.toString(), out.toString().contains(OK + "{\"platform\":" + platform + ","));
        }
    }
}
