package net.talveren.gamelib.payment;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.talveren.gamelib.core.DeviceVerifyResult;
import net.talveren.gamelib.core.GLDev;
import net.talveren.gamelib.core.WGLCompleteListener;
import net.talveren.gamelib.core.internal.LocalStorage;
import net.talveren.gamelib.payment.internal.PaymentCore;
import net.talveren.gamelib.payment.internal.PaymentResponseAdapter;
import net.talveren.gamelib.payment.internal.http.PaymentResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The payment library: the user's account on the game's API server, this device, and the calls
 * that Shop and DepositBook share.
 */
public class Payment {
    private static Payment sInstance = null;

    /**
     * The store this library sells through.
     */
    public static final String STORE_TYPE = "google_play";
    private static final String KEY_DEVICE_ID = "payment_device_id";

    public final PaymentCore mCore;
    /**
     * Made on the first run and kept with LocalStorage.
     */
    private final String mDeviceId;
    private boolean mNewPlayer = false;
    /**
     * The device the API server last named as the user's active one; "" while unknown.
     */
    private String mActiveDeviceId = "";
    private final Map<String, String> mConfig = new HashMap<>();
    private final Set<String> mSentLogKeys = new HashSet<>();

    private Payment(PaymentCore core) {
        mCore = core;
        String deviceId = LocalStorage.get(core.context, KEY_DEVICE_ID);
        if (deviceId.isEmpty()) {
            deviceId = UUID.randomUUID().toString();
            LocalStorage.put(core.context, KEY_DEVICE_ID, deviceId);
        }
        mDeviceId = deviceId;
        GLDev.Properties.put(GLDev.PARAM_DEVICE_ID, mDeviceId);
        GLDev.Properties.put(GLDev.PARAM_DEVICE_MODEL, Build.MODEL);
        GLDev.Properties.put("storeType", STORE_TYPE);
    }

    /**
     * Sets the library up once per process. An empty game id or an apiServer that is no URL is
     * recorded as an initialization error (getCore().hasInitializationError()).
     */
    public static void initialize(Activity activity, String gameId, String apiServer, Map<String, String> properties) {
        if (sInstance != null) return;
        GLDev.startTransaction(GLDev.API_PAYMENT_INIT);
        GLDev.initialize(gameId, STORE_TYPE, properties);
        PaymentCore core = new PaymentCore(activity.getApplicationContext(), gameId, apiServer);
        sInstance = new Payment(core);
        if (TextUtils.isEmpty(gameId) || apiServer == null || !Patterns.WEB_URL.matcher(apiServer).matches()) {
            core.initializationError = true;
            GLDev.findTransactionLog(GLDev.API_PAYMENT_INIT).failure(PaymentError.ILLEGAL_DATA,
                    "Illegal game id or API server: " + gameId + ", " + apiServer);
            return;
        }
        GLDev.findTransactionLog(GLDev.API_PAYMENT_INIT).success();
    }

    public static Payment getInstance() {
        return sInstance;
    }

    public PaymentCore getCore() {
        return mCore;
    }

    public String getUuid() {
        return mCore.uuid;
    }

    /**
     * Authorizes this device's user with the API server. On the first run the server creates the
     * user and isNewPlayer() answers true; the uuid and token are kept, so a restarted game stays
     * authorized.
     */
    public void authorize(String challengeKey, PaymentListener<Void> listener) {
        callServer(GLDev.API_PAYMENT_AUTH, "user/authorize", makeParams("challenge_key", challengeKey,
                "device_id", mDeviceId, "device_model", Build.MODEL, "os_version", Build.VERSION.RELEASE),
                listener, response -> {
                    JSONObject entry = response.getEntry();
                    mCore.setUser(entry.getString("uuid"), entry.getString("token"));
                    mNewPlayer = entry.getBoolean("new_player");
                    mActiveDeviceId = entry.getString("active_device_id");
                    return null;
                });
    }

    public boolean isAuthorized() {
        return !TextUtils.isEmpty(mCore.uuid) && !TextUtils.isEmpty(mCore.token);
    }

    /**
     * True when the last authorization in this run created the user.
     */
    public boolean isNewPlayer() {
        return logLocalCall(GLDev.API_PAYMENT_IS_NEW_PLAYER, mNewPlayer);
    }

    /**
     * Signs challengeKey for the user: Base64 of its HMAC-SHA256 keyed with the user's token, which
     * the API server that issued the token can check. Null while not authorized.
     */
    public String sign(String challengeKey) {
        if (!isAuthorized()) return null;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(mCore.token.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.encodeToString(mac.doFinal(challengeKey.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /**
     * Forgets the user on this device; the next authorize creates a new one.
     */
    public void resetAuthorization() {
        forgetUser();
        logLocalCall(GLDev.API_PAYMENT_AUTO_RSET_AUTH_OLD, "");
    }

    /**
     * Has the API server revoke the user's token, then forgets the user on this device. The
     * listener gets true when both are done, false when the server refused.
     */
    public void resetAuthorizationWith(final WGLCompleteListener<Boolean> listener) {
        callServer(GLDev.API_PAYMENT_AUTO_RSET_AUTH, "user/reset", makeParams(), new PaymentListener<Void>() {
            @Override
            public void onSuccess(Void data) {
                listener.onComplete(true);
            }

            @Override
            public void onError(int errorCode, String message) {
                listener.onComplete(false);
            }
        }, response -> {
            forgetUser();
            return null;
        });
    }

    private void forgetUser() {
        mCore.setUser("", "");
        mNewPlayer = false;
        mActiveDeviceId = "";
        GLDev.Properties.put(GLDev.PARAM_XUID, "");
    }

    public void registerXuid(final String xuid, String xuidAccessToken, PaymentListener<Void> listener) {
        callServer(null, "user/xuid/register", makeParams("xuid", xuid, "xuid_access_token", xuidAccessToken),
                listener, response -> {
                    GLDev.Properties.put(GLDev.PARAM_XUID, xuid);
                    return null;
                });
    }

    public void queryXuid(PaymentListener<Xuid> listener) {
        queryXuid(PaymentCore.DEFAULT_TIMEOUT, listener);
    }

    /**
     * The xuid registered for the user, waiting at most timeout milliseconds.
     */
    public void queryXuid(int timeout, PaymentListener<Xuid> listener) {
        callServer(GLDev.API_PAYMENT_AUTO_QUERY_XUID, "user/xuid", makeParams(), timeout, listener, response -> {
            JSONObject entry = response.getEntry();
            GLDev.Properties.put(GLDev.PARAM_XUID, entry.getString("xuid"));
            return new Xuid(entry);
        });
    }

    /**
     * Registers the user's age: whether it is to be verified, and the token (a JWT) that proves it.
     */
    public void registerAge(boolean toBeVerified, String jwt, PaymentListener<Void> listener) {
        callServer(GLDev.API_PAYMENT_REGISTER_AGE, "user/age/register",
                makeParams("to_be_verified", toBeVerified, "jwt", jwt), listener, response -> null);
    }

    public void verifyAge(PaymentListener<AgeVerification> listener) {
        callServer(GLDev.API_PAYMENT_VERIFY_AGE, "user/age", makeParams(), listener,
                response -> new AgeVerification(response.toString()));
    }

    /**
     * Has the API server issue a new token for the user and keeps it.
     */
    public void updateUserToken(PaymentListener<Void> listener) {
        callServer(GLDev.API_PAYMENT_UPDATE_USER_TOKEN, "user/token", makeParams(), listener, response -> {
            mCore.setUser(mCore.uuid, response.getEntry().getString("token"));
            return null;
        });
    }

    /**
     * True when the API server last named another device as the user's active one.
     */
    public boolean isDeviceChanged() {
        return logLocalCall(GLDev.API_PAYMENT_IS_DEVICE_CHANGED,
                !mActiveDeviceId.isEmpty() && !mActiveDeviceId.equals(mDeviceId));
    }

    /**
     * True when this device shows signs of root.
     */
    public boolean isDeviceCompromised() {
        return logLocalCall(GLDev.API_PAYMENT_IS_DEVICE_COMPROMISED, new DeviceVerifyResult(mCore.context).isCompromised());
    }

    /**
     * Examines this device and has the API server record it; the result carries the server's
     * result code.
     */
    public void verifyDevice(PaymentListener<DeviceVerifyResult> listener) {
        final DeviceVerifyResult result = new DeviceVerifyResult(mCore.context);
        callServer(GLDev.API_PAYMENT_VERIFY_DEVICE, "device/verify", makeParams("device_id", mDeviceId,
                "compromised", result.isCompromised(), "emulator", result.isEmulator(), "debug", result.isDebug(),
                "installer", result.getInstaller(), "bundle_id", result.getPackageName(),
                "app_version", result.getAppVersion(), "os_version", result.getOsVersion()), listener, response -> {
                    result.mVerifyResultCode = response.getEntry().getInt("verify_result_code");
                    return result;
                });
    }

    public void requestActiveDeviceInfo(PaymentListener<LinkedDeviceInfo> listener) {
        callServer(GLDev.API_PAYMENT_REQ_ACTIVE_DEVICE_INFO, "device/active", makeParams(), listener, this::toActiveDevice);
    }

    /**
     * Makes this device the user's active one.
     */
    public void updateActiveDevice(PaymentListener<LinkedDeviceInfo> listener) {
        callServer(GLDev.API_PAYMENT_UPDATE_ACTIVE_DEVICE, "device/active/update", makeParams("device_id", mDeviceId,
                "device_model", Build.MODEL, "os_version", Build.VERSION.RELEASE), listener, this::toActiveDevice);
    }

    private LinkedDeviceInfo toActiveDevice(PaymentResponse response) throws JSONException {
        JSONObject entry = response.getEntry();
        mActiveDeviceId = entry.getString("device_id");
        return new LinkedDeviceInfo(entry);
    }

    public String getAppId() {
        return mCore.gameId;
    }

    public String getStoreType() {
        return STORE_TYPE;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    /**
     * The country of the device's locale, e.g. "JP".
     */
    public String getCountryCode() {
        return logLocalCall(GLDev.API_PAYMENT_GET_COUNTRY_CODE, Locale.getDefault().getCountry());
    }

    /**
     * The currency of the device's locale, e.g. "JPY"; "" when the locale names no country.
     */
    public String getCurrencyCode() {
        String currency;
        try {
            currency = Currency.getInstance(Locale.getDefault()).getCurrencyCode();
        } catch (IllegalArgumentException e) {
            currency = "";
        }
        return logLocalCall(GLDev.API_PAYMENT_GET_CURRENCY_CODE, currency);
    }

    public PaymentError getError(int errorCode) {
        return new PaymentError(errorCode);
    }

    public boolean sendLogOnce(String eventType, String key, String json) {
        return sendLogOnce(eventType, key, json, 1.0f);
    }

    /**
     * Sends a log of eventType to the API server at most once per key in this run, with the chance
     * rate (0 never, 1 always). Returns true when it is sent.
     */
    public boolean sendLogOnce(String eventType, String key, String json, float rate) {
        if (!mSentLogKeys.add(eventType + "\n" + key) || Math.random() >= rate) return false;
        callServer(null, "log", makeParams("event_type", eventType, "key", key, "json", json), null, response -> null);
        return true;
    }

    public void setConfig(String key, String value) {
        mConfig.put(key, value);
    }

    public String getConfig(String key) {
        return mConfig.get(key);
    }

    public void notifyTutorialCompletion() {
        callServer(GLDev.API_PAYMENT_NOTIFY_TUTORIAL_COMPLETION, "user/tutorial", makeParams(), null, response -> null);
    }

    /**
     * Reads a success answer into the listener's data.
     */
    private interface ResponseReader<T> {
        T read(PaymentResponse response) throws JSONException;
    }

    private <T> void callServer(String api, String path, JSONObject params, PaymentListener<T> listener, ResponseReader<T> reader) {
        callServer(api, path, params, PaymentCore.DEFAULT_TIMEOUT, listener, reader);
    }

    /**
     * Opens the transaction api (none when null) and posts params to path; the answer, read by
     * reader, reaches the listener and closes the transaction.
     */
    private <T> void callServer(String api, String path, JSONObject params, int timeout, PaymentListener<T> listener,
            final ResponseReader<T> reader) {
        if (api != null) GLDev.startTransaction(api);
        mCore.request(api, path, params, new PaymentResponseAdapter<T>(path, listener) {
            @Override
            public T toPaymentResponse(String response) throws JSONException {
                return reader.read(new PaymentResponse(response));
            }
        }, timeout);
    }

    /**
     * A JSON object of the given keys and values, e.g. makeParams("xuid", xuid).
     */
    private static JSONObject makeParams(Object... keysAndValues) {
        JSONObject params = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                params.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException ignore) {}
        return params;
    }

    /**
     * A call answered on the device: its transaction opens and closes at once with the answer.
     */
    private static <T> T logLocalCall(String api, T value) {
        GLDev.startTransaction(api);
        GLDev.findTransactionLog(api).success(String.valueOf(value));
        return value;
    }

    // Migration, third-party accounts, QR migration, captcha, SecureBridge and the web flows.
}
