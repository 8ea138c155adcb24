/*
 * Robolectric tests that drive Payment through a UnityHost, whose local server records users,
 * developer logs and device records. Each test gets a new host and a Payment built by restart().
 * Restart drops the Payment singleton but keeps stored data and the server's state, so it acts as
 * a new run of the game on the same device. Payment answers through listeners on the main looper,
 * so every call goes through call() or waitFor(), which idle the looper until an answer or
 * condition arrives.
 */
package net.talveren.gamelib.payment;

import static net.talveren.gamelib.payment.PaymentTestSupport.call;
import static net.talveren.gamelib.payment.PaymentTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import gameserver.PaymentApi;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.talveren.gamelib.core.DeviceVerifyResult;
import net.talveren.gamelib.core.GLDev;
import net.talveren.gamelib.core.internal.LocalStorage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import unityhost.UnityHost;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    /**
     * Holds the activity the library is given, and the server whose users map and logs the
     * assertions read.
     */
    private UnityHost host;
    private Payment payment;

    @Before
    public void setUp() throws Exception {
        // GLDev.Properties is static and outlives a test, so a lifecycle id left by an earlier
        // test is removed before Payment is set up again.
        GLDev.Properties.values.remove("lifecycle_id");
        host = new UnityHost().start();
        restart("game1", host.server.url());
    }

    @After
    public void tearDown() {
        // Logging and pending logs are static too; tests that turn logging on would otherwise
        // leave it on, with queued logs, for the next test.
        GLDev.enableLog(false);
        GLDev.pendingLogs.clear();
        host.stop();
    }

    /** A new run of the game, with this test's properties. */
    private void restart(String gameId, String apiServer) throws Exception {
        // Every run passes gamelib_version 9.9, which initializeChecksGameIdAndServer reads back
        // from the properties.
        payment = PaymentTestSupport.restart(host.activity, gameId, apiServer, Collections.singletonMap("gamelib_version", "9.9"));
    }

    private void authorize() throws InterruptedException {
        // Succeeds only when the listener reports no error; the answer itself is ignored.
        assertNull(call((PaymentListener<Void> l) -> payment.authorize("challenge", l)).error);
    }

    @Test
    public void initializeChecksGameIdAndServer() throws Exception {
        assertFalse(payment.getCore().hasInitializationError());
        assertEquals("game1", GLDev.Properties.get("appid"));
        assertEquals("9.9", GLDev.Properties.get("gamelib_version"));
        String deviceId = payment.getDeviceId();
        assertEquals(deviceId, GLDev.Properties.get(GLDev.PARAM_DEVICE_ID));
        // A server string that is not a URL fails initialization, yet the device id read before is
        // kept, so it comes from stored data rather than from a successful start.
        restart("game1", "not a url");
        assertTrue(payment.getCore().hasInitializationError());
        assertEquals(deviceId, payment.getDeviceId());
        // An empty game id also fails initialization.
        restart("", host.server.url());
        assertTrue(payment.getCore().hasInitializationError());
    }

    @Test
    public void authorizeCreatesTheUserOnceAndSigns() throws Exception {
        // Logging on makes the library send a developer log for the auth call, which the waitFor
        // below looks for on the server.
        GLDev.enableLog(true);
        assertFalse(payment.isAuthorized());
        // Before authorization there is no token to sign with, so sign gives null.
        assertNull(payment.sign("abc"));
        authorize();
        assertTrue(payment.isAuthorized() && payment.isNewPlayer());
        JSONObject user = host.server.users.get(payment.getUuid());
        assertEquals("challenge", user.getString("challenge_key"));
        assertEquals(payment.getUuid(), GLDev.Properties.get(GLDev.PARAM_UUID));
        waitFor(() -> host.server.devLogs.stream().anyMatch(log ->
                log.optString("api").equals(GLDev.API_PAYMENT_AUTH) && log.optString("result").equals("OK")));

        // The expected signature is Base64 of HMAC-SHA256 over the UTF-8 bytes of the message,
        // keyed with the token the server stored for this user.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(user.getString("token").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String signature = Base64.getEncoder().encodeToString(mac.doFinal("abc".getBytes(StandardCharsets.UTF_8)));
        assertEquals(signature, payment.sign("abc"));

        String uuid = payment.getUuid();
        // After a restart the stored authorization holds, and a second authorize keeps the same
        // uuid, is not a new player and adds no user on the server.
        restart("game1", host.server.url());
        assertTrue(payment.isAuthorized());
        authorize();
        assertEquals(uuid, payment.getUuid());
        assertFalse(payment.isNewPlayer());
        assertEquals(1, host.server.users.size());
    }

    @Test
    public void resetsForgetTheUser() throws Exception {
        authorize();
        // resetAuthorization only forgets the user locally: the uuid becomes "" and the next
        // authorize creates a second server user.
        payment.resetAuthorization();
        assertFalse(payment.isAuthorized());
        assertEquals("", payment.getUuid());

        authorize();
        assertEquals(2, host.server.users.size());
        JSONObject user = host.server.users.get(payment.getUuid());
        String token = user.getString("token");
        // A one-element array lets the lambda store the Boolean result; null means no answer yet.
        Boolean[] reset = {null};
        // resetAuthorizationWith reaches the server: it answers true and the server replaces the
        // user's token.
        payment.resetAuthorizationWith(value -> reset[0] = value);
        waitFor(() -> reset[0] != null);
        assertTrue(reset[0]);
        assertFalse(payment.isAuthorized());
        assertNotEquals(token, user.getString("token"));
        // Nothing left to reset: the server refuses.
        reset[0] = null;
        // With the user already reset, the same call answers false.
        payment.resetAuthorizationWith(value -> reset[0] = value);
        waitFor(() -> reset[0] != null);
        assertFalse(reset[0]);
    }

    @Test
    public void xuidAgeAndToken() throws Exception {
        // Without authorization queryXuid fails with 17010; the explicit type argument lets the
        // method reference match the Consumer that call() expects.
        assertEquals("17010 Unauthorized", PaymentTestSupport.<Xuid>call(payment::queryXuid).error);
        authorize();
        assertNull(call((PaymentListener<Void> l) -> payment.registerXuid("x1", "xtoken", l)).error);
        Xuid xuid = call((PaymentListener<Xuid> l) -> payment.queryXuid(5000, l)).data;
        assertEquals("x1", new JSONObject(xuid.toString()).getString("xuid"));
        assertEquals("x1", GLDev.Properties.get(GLDev.PARAM_XUID));

        // An age registered with an empty string is marked to be verified but not verified;
        // "a.b.c" makes verified true.
        assertNull(call((PaymentListener<Void> l) -> payment.registerAge(true, "", l)).error);
        JSONObject age = call(payment::verifyAge).data.getEntry();
        assertTrue(age.getBoolean("to_be_verified"));
        assertFalse(age.getBoolean("verified"));
        call((PaymentListener<Void> l) -> payment.registerAge(true, "a.b.c", l));
        assertTrue(call(payment::verifyAge).data.getEntry().getBoolean("verified"));

        // updateUserToken replaces the core token with the server's new one, and later calls such
        // as queryXuid still succeed with it.
        String token = payment.getCore().token;
        assertNull(call(payment::updateUserToken).error);
        assertNotEquals(token, payment.getCore().token);
        assertEquals(host.server.users.get(payment.getUuid()).getString("token"), payment.getCore().token);
        assertNull(PaymentTestSupport.<Xuid>call(payment::queryXuid).error);
    }

    @Test
    public void deviceChecks() throws Exception {
        assertFalse(payment.isDeviceCompromised());
        // Build tags "test-keys" are enough for isDeviceCompromised and for the lowest bit of the
        // verify result code.
        ShadowBuild.setTags("test-keys");
        assertTrue(payment.isDeviceCompromised());
        DeviceVerifyResult result = call(payment::verifyDevice).data;
        assertTrue(result.isCompromised());
        assertEquals(1, result.getVerifyResultCode() & 1);
        DeviceVerifyResult.IntegrityResult integrity = result.getIntegrityResult();
        // The expected string starts with a space because the device recognition verdict is empty
        // here.
        assertEquals(" UNRECOGNIZED_VERSION UNLICENSED", integrity.getDeviceRecognitionVerdict() + " "
                + integrity.getAppRecognitionVerdict() + " " + integrity.getAppLicensingVerdict());
        // The server's device record carries the package name and the same result code as the
        // local result.
        JSONObject record = PaymentApi.deviceRecords.get(0);
        assertEquals(host.activity.getPackageName(), record.getString("bundle_id"));
        assertEquals(result.getVerifyResultCode(), record.getInt("verify_result_code"));
        // A sound device that the Play Store installed, as Unity hears of it.
        ShadowBuild.setTags("release-keys");
        host.activity.getPackageManager().setInstallerPackageName(host.activity.getPackageName(), "com.android.vending");
        String out = host.run("UnityPluginPayment.verifyDevice()");
        assertTrue(out, out.contains("\"integrity_entry\":{\"verify_result_code\":0,\"device_recognition_verdict\":"
                + "\"MEETS_DEVICE_INTEGRITY\",\"app_recognition_verdict\":\"PLAY_RECOGNIZED\",\"app_licensing_verdict\":\"UNLICENSED\"}"));

        authorize();
        assertFalse(payment.isDeviceChanged());
        String firstDevice = payment.getDeviceId();
        // The user's data restored on another device.
        LocalStorage.put(host.activity, "payment_device_id", "device2");
        restart("game1", host.server.url());
        authorize();
        assertTrue(payment.isDeviceChanged());
        // The server still names the first device as active until updateActiveDevice moves it to
        // device2, which also clears isDeviceChanged.
        LinkedDeviceInfo info = call(payment::requestActiveDeviceInfo).data;
        assertEquals(firstDevice, info.getJson().getString("device_id"));
        info = call(payment::updateActiveDevice).data;
        assertEquals("device2", info.getJson().getString("device_id"));
        assertFalse(payment.isDeviceChanged());
    }

    @Test
    public void infoErrorsAndConfig() throws Exception {
        Locale locale = Locale.getDefault();
        // Country and currency follow the default locale: Japan gives JP and JPY, while ENGLISH
        // has no country and so no currency.
        Locale.setDefault(Locale.JAPAN);
        assertEquals("JP", payment.getCountryCode());
        assertEquals("JPY", payment.getCurrencyCode());
        Locale.setDefault(Locale.ENGLISH);
        assertEquals("", payment.getCurrencyCode());
        // The default locale is put back so later tests see the one they started with.
        Locale.setDefault(locale);
        assertEquals("game1", payment.getAppId());
        assertEquals(Payment.STORE_TYPE, payment.getStoreType());

        // getError builds a PaymentError from a code: 17100 is info level from the store, 17010
        // comes from the server and NETWORK_ERROR from the network.
        PaymentError cancelled = payment.getError(17100);
        assertEquals(17100, cancelled.getErrorCode());
        assertEquals(PaymentError.LEVEL_INFO, cancelled.getErrorLevel());
        assertEquals("store", cancelled.getErrorLocation());
        assertEquals("server", payment.getError(17010).getErrorLocation());
        // A pending order (16010) and a server out of reach have codes of their own.
        PaymentError pending = payment.getError(16010);
        assertEquals("Exist unfinished pending order. shop", pending.getErrorMessage() + " " + pending.getErrorLocation());
        assertEquals("network", payment.getError(PaymentError.NETWORK_ERROR).getErrorLocation());
        // Port 1 on localhost does not answer, so authorize fails with 16000.
        restart("game1", "http://localhost:1");
        assertTrue(PaymentTestSupport.<Void>call(l -> payment.authorize("challenge", l)).error.startsWith("16000 Network error"));

        // A config key that was never set reads as null.
        payment.setConfig("key", "value");
        assertEquals("value", payment.getConfig("key"));
        assertNull(payment.getConfig("other"));
    }

    @Test
    public void logsOnceAndTutorialCompletion() throws Exception {
        authorize();
        // sendLogOnce accepts a key once and refuses a repeat; the overload with 0f refuses even a
        // new key, so only k1 reaches the server.
        assertTrue(payment.sendLogOnce("EVENT", "k1", "{}"));
        assertFalse(payment.sendLogOnce("EVENT", "k1", "{}"));
        assertFalse(payment.sendLogOnce("EVENT", "k2", "{}", 0f));
        payment.notifyTutorialCompletion();
        JSONObject user = host.server.users.get(payment.getUuid());
        // Waits for the tutorial flag on the server and exactly one log, which must be k1 under
        // this uuid.
        waitFor(() -> user.optBoolean("tutorial_completed") && PaymentApi.logs.size() == 1);
        assertEquals("k1", PaymentApi.logs.get(0).getString("key"));
        assertEquals(payment.getUuid(), PaymentApi.logs.get(0).getString("uuid"));
    }
}
