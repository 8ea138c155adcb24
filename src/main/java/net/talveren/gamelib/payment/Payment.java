package net.talveren.gamelib.payment;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.talveren.gamelib.core.BrowserViewHelper;
import net.talveren.gamelib.core.CallbackListener;
import net.talveren.gamelib.core.DeviceVerifyResult;
import net.talveren.gamelib.core.GLDev;
import net.talveren.gamelib.core.WGLCompleteListener;
import net.talveren.gamelib.core.internal.LocalStorage;
import net.talveren.gamelib.core.migration.ThirdPartyAccountList;
import net.talveren.gamelib.core.migration.ThirdPartyAuthCredential;
import net.talveren.gamelib.core.migration.ThirdPartyLinkResult;
import net.talveren.gamelib.payment.internal.PaymentCore;
import net.talveren.gamelib.payment.internal.PaymentResponseAdapter;
import net.talveren.gamelib.payment.internal.http.PaymentResponse;
import net.talveren.gamelib.payment.migration.MigrationCodeVerifyResult;
import net.talveren.gamelib.payment.migration.MigrationVerifyResult;

import org.json.JSONException;
import org.json.JSONObject;

import static net.talveren.gamelib.payment.internal.PaymentCore.makeParams;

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
        sInstance.mActivity = activity;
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
                    JSONObject entry = response.getEntry();
                    result.mVerifyResultCode = entry.getInt("verify_result_code");
                    JSONObject integrity = entry.optJSONObject("integrity_entry");
                    if (integrity != null) result.mIntegrityResult = new DeviceVerifyResult.IntegrityResult(integrity);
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
     * A call answered on the device: its transaction opens and closes at once with the answer.
     */
    private static <T> T logLocalCall(String api, T value) {
        GLDev.startTransaction(api);
        GLDev.findTransactionLog(api).success(String.valueOf(value));
        return value;
    }

    // Migration, third-party accounts, QR migration, captcha, SecureBridge and the web flows.

    /**
     * Code that the listener of a web flow gets when its page was left without a redirect: the
     * user cancelled.
     */
    public static final int WEB_UI_CLOSED = 17100;

    /**
     * The activity given to initialize, over which the web flows open their pages.
     */
    private Activity mActivity;
    /**
     * The QR migration token this device last received or named; requestQrMigration and
     * requestQrMigrationTimeout act on it.
     */
    private String mQrMigrationToken = "";

    /**
     * Has the API server issue a migration code for the user, waiting at most timeout
     * milliseconds. With the code and the migration password another device takes the account over.
     */
    public void requestMigrationCode(int timeout, PaymentListener<String> listener) {
        callServer(GLDev.API_PAYMENT_REQ_MIGRATION_CODE, "migration/code", makeParams(), timeout, listener,
                response -> response.getEntry().getString("migration_code"));
    }

    public void registerMigrationPassword(String password, PaymentListener<Void> listener) {
        callServer(GLDev.API_PAYMENT_REGISTER_MIGRATION_PASS, "migration/password",
                makeParams("migration_password", password), listener, response -> null);
    }

    /**
     * Checks a migration code and its password; the result goes to requestMigration.
     */
    public void verifyMigrationCode(String code, String password, PaymentListener<MigrationCodeVerifyResult> listener) {
        callServer(GLDev.API_PAYMENT_VERIFY_MIGRATION_CODE, "migration/code/verify",
                makeParams("migration_code", code, "migration_password", password), listener,
                response -> new MigrationCodeVerifyResult(response.getEntry().toString()));
    }

    /**
     * This device takes over the verified account: the account's uuid and a new token replace the
     * user of this device. Takes the result of any migration verify call.
     */
    public void requestMigration(MigrationCodeVerifyResult result, PaymentListener<Void> listener) {
        String token;
        try {
            token = new JSONObject(result.toString()).optString("migration_token");
        } catch (JSONException e) {
            token = "";
        }
        callServer(GLDev.API_PAYMENT_REQ_MIGRATION, "migration", makeParams("migration_token", token), listener,
                this::takeOver);
    }

    private Void takeOver(PaymentResponse response) throws JSONException {
        JSONObject entry = response.getEntry();
        forgetUser();
        mCore.setUser(entry.getString("uuid"), entry.getString("token"));
        return null;
    }

    /**
     * Registers a user id and password with which another device takes the account over.
     */
    public void registerMigrationUserAccount(String userId, String password, PaymentListener<Void> listener) {
        callServer(GLDev.API_PAYMENT_REGISTER_MIGRATION_ACCOUNT, "migration/account",
                makeParams("user_id", userId, "password", password), listener, response -> null);
    }

    public void verifyMigrationUserAccount(String userId, String password, PaymentListener<MigrationVerifyResult> listener) {
        callServer(GLDev.API_PAYMENT_VERIFY_MIGRATION_ACCOUNT, "migration/account/verify",
                makeParams("user_id", userId, "password", password), listener,
                response -> new MigrationVerifyResult(response.getEntry()));
    }

    /**
     * The third-party accounts linked to the user.
     */
    public void request3rdPartyUserAccount(PaymentListener<ThirdPartyAccountList> listener) {
        callServer(GLDev.API_PAYMENT_REQ_3RD_ACCOUNT, "third_party", makeParams(), listener,
                response -> new ThirdPartyAccountList(response.getEntry()));
    }

    /**
     * Links the third-party account (its id and the password or token it signs in with) to the
     * user, in place of the user's earlier account of the type.
     */
    public void register3rdPartyUserAccount(int type, String userId, String password, PaymentListener<Void> listener) {
        callServer(GLDev.API_PAYMENT_REGISTER_3RD_ACCOUNT, "third_party/register",
                makeParams("type", type, "user_id", userId, "password", password), listener, response -> null);
    }

    public void unregister3rdPartyUserAccount(int type, PaymentListener<Void> listener) {
        callServer(GLDev.API_PAYMENT_UNREGISTER_3RD_ACCOUNT, "third_party/unregister", makeParams("type", type),
                listener, response -> null);
    }

    /**
     * Checks a linked third-party account; the result goes to requestMigration.
     */
    public void verify3rdPartyUserAccount(int type, String userId, String password, PaymentListener<MigrationVerifyResult> listener) {
        callServer(GLDev.API_PAYMENT_VERIFY_3RD_ACCOUNT, "third_party/verify",
                makeParams("type", type, "user_id", userId, "password", password), listener,
                response -> new MigrationVerifyResult(response.getEntry()));
    }

    /**
     * Unlinks the third-party account from whichever user holds it; the listener gets that uuid.
     */
    public void clear3rdPartyUserAccount(int type, String userId, String password, PaymentListener<String> listener) {
        callServer(GLDev.API_PAYMENT_CLEAR_3RD_ACCOUNT, "third_party/clear",
                makeParams("type", type, "user_id", userId, "password", password), listener,
                response -> response.getEntry().getString("cleared_uuid"));
    }

    /**
     * Starts QR migration afresh: the API server drops the user's earlier QR migration tokens.
     */
    public void initializeMigration(PaymentListener<Void> listener) {
        mQrMigrationToken = "";
        callServer(GLDev.API_PAYMENT_INIT_MIGRATION, "qr_migration/initialize", makeParams(), listener, response -> null);
    }

    /**
     * On the new device: code is the QR migration token read from the QR code and state the
     * password it was made with. The access token it gives lets requestQrMigration take the
     * account over without the old device's approval.
     */
    public void requestQrMigrationAccessToken(String code, String state, PaymentListener<String> listener) {
        callServer(GLDev.API_PAYMENT_REQ_QRMIGRATION_ACCESS_TOKEN, "qr_migration/access_token",
                makeParams("code", code, "state", state), listener,
                response -> mQrMigrationToken = response.getEntry().getString("access_token"));
    }

    /**
     * On the device that holds the account: has the API server issue a QR migration token kept
     * with the password; queryQrMigrationToken gives it for the QR code.
     */
    public void generateQrMigrationToken(String password, PaymentListener<Void> listener) {
        callServer(GLDev.API_PAYMENT_GEN_QRMIGRATION_TOKEN, "qr_migration/token", makeParams("password", password),
                listener, response -> null);
    }

    public void queryQrMigrationToken(PaymentListener<String> listener) {
        callServer(GLDev.API_PAYMENT_QUERY_QRMIGRATION_TOKEN, "qr_migration/token/query", makeParams(), listener,
                response -> mQrMigrationToken = response.getEntry().getString("migration_token"));
    }

    /**
     * On the device that holds the account: approves the migration that a new device submitted.
     */
    public void requestQrMigrationApproval(String token, PaymentListener<Void> listener) {
        callServer(GLDev.API_PAYMENT_REQ_QRMIGRATION_APPROVAL, "qr_migration/approval",
                makeParams("migration_token", token), listener, response -> null);
    }

    /**
     * On the new device: submits the token read from the QR code, without the password; the old
     * device then approves it.
     */
    public void requestSimpleQrMigrationSubmit(final String token, PaymentListener<Void> listener) {
        callServer(GLDev.API_PAYMENT_REQ_QRMIGRATION_SIMPLE_SUBMIT, "qr_migration/submit",
                makeParams("migration_token", token), listener, response -> {
                    mQrMigrationToken = token;
                    return null;
                });
    }

    /**
     * On the new device: takes over the account of the approved QR migration, as requestMigration does.
     */
    public void requestQrMigration(PaymentListener<Void> listener) {
        callServer(GLDev.API_PAYMENT_REQ_QRMIGRATION, "qr_migration", makeParams("migration_token", mQrMigrationToken),
                listener, this::takeOver);
    }

    public void requestQrMigrationCancel(String token, PaymentListener<Void> listener) {
        callServer(GLDev.API_PAYMENT_REQ_QRMIGRATION_CANCEL, "qr_migration/cancel",
                makeParams("migration_token", token), listener, response -> null);
    }

    /**
     * Ends this device's QR migration when its wait ran out.
     */
    public void requestQrMigrationTimeout(PaymentListener<Void> listener) {
        callServer(GLDev.API_PAYMENT_REQ_QRMIGRATION_TIMEOUT, "qr_migration/timeout",
                makeParams("migration_token", mQrMigrationToken), listener, response -> null);
    }

    /**
     * Shows the captcha of the type on the API server's page; the answer the page redirects with
     * is exchanged for a captcha token, which requestSecurebridgeJwt takes.
     */
    public void tryCaptchaAuth(final int type, final PaymentListener<String> listener) {
        final String api = GLDev.API_PAYMENT_TRY_CAPTCHA;
        openWebUI(api, "captcha", type, listener, params -> mCore.request(api, "captcha/verify",
                makeParams("type", type, "captcha_response", params.optString("captcha_response")),
                new PaymentResponseAdapter<String>("captcha/verify", listener) {
                    @Override
                    public String toPaymentResponse(String response) throws JSONException {
                        return new PaymentResponse(response).getEntry().getString("token");
                    }
                }));
    }

    /**
     * Has the API server sign a JWT carrying params and the user. With captchaUsage the captcha
     * token of the type (from tryCaptchaAuth) must go with it.
     */
    public void requestSecurebridgeJwt(Map<String, String> params, boolean captchaUsage, String sitekey, int type,
            String token, PaymentListener<String> listener) {
        callServer(GLDev.API_PAYMENT_REQ_SECUREBRIDGE_JWT, "securebridge/jwt", makeParams("params", new JSONObject(params),
                "captcha_usage", captchaUsage, "sitekey", sitekey, "type", type, "captcha_token", token), listener,
                response -> response.getEntry().getString("jwt"));
    }

    /**
     * Has the API server check the JWT and that it carries the claims of dataset (a JSON object);
     * the listener gets its claims.
     */
    public void validateSecurebridgeJwt(String token, String dataset, PaymentListener<Map<String, String>> listener) {
        callServer(GLDev.API_PAYMENT_VAL_SECUREBRIDGE_JWT, "securebridge/validate",
                makeParams("jwt", token, "dataset", dataset), listener, response -> {
                    JSONObject entry = response.getEntry();
                    Map<String, String> claims = new HashMap<>();
                    for (Iterator<String> keys = entry.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        claims.put(key, entry.getString(key));
                    }
                    return claims;
                });
    }

    /**
     * Lets the user set the migration password on the API server's page.
     */
    public void registerMigrationPasswordByWeb(final PaymentListener<Void> listener) {
        final String api = GLDev.API_PAYMENT_REGISTER_MIGRATION_PASS_WEB;
        openWebUI(api, "migration/password", null, listener, params -> finishWebUI(api, listener, null));
    }

    /**
     * The user enters a migration code and password on the API server's page; the result goes to
     * requestMigration.
     */
    public void verifyMigrationCodeByWeb(final PaymentListener<MigrationCodeVerifyResult> listener) {
        final String api = GLDev.API_PAYMENT_VERIFY_MIGRATION_CODE_WEB;
        openWebUI(api, "migration/code/verify", null, listener,
                params -> finishWebUI(api, listener, new MigrationCodeVerifyResult(params.toString())));
    }

    /**
     * The user signs in to a linked third-party account on the API server's page; the result goes
     * to requestMigration.
     */
    public void verify3rdPartyUserAccountByWeb(final PaymentListener<MigrationVerifyResult> listener) {
        final String api = GLDev.API_PAYMENT_VERIFY_3RD_ACCOUNT_WEB;
        openWebUI(api, "third_party/verify", null, listener,
                params -> finishWebUI(api, listener, new MigrationVerifyResult(params)));
    }

    /**
     * The user signs in to a third-party account of the type on the API server's page; the
     * credential goes to register3rdPartyUserAccount or verify3rdPartyUserAccount.
     */
    public void login3rdPartyUserAccountByWeb(final int type, final PaymentListener<ThirdPartyAuthCredential> listener) {
        final String api = GLDev.API_PAYMENT_LOGIN_3RD_ACCOUNT_WEB;
        openWebUI(api, "third_party/login", type, listener,
                params -> finishWebUI(api, listener, new ThirdPartyAuthCredential(params.put("type", type))));
    }

    /**
     * Shows the user's third-party account links on the API server's page; the listener gets what
     * the page reported, or an empty result when it reported nothing.
     */
    public void manage3rdPartyAccountLinks(final WGLCompleteListener<ThirdPartyLinkResult> listener) {
        final String api = GLDev.API_PAYMENT_MANAGE_3RD_ACCOUNT_LINKS;
        final PaymentListener<ThirdPartyLinkResult> links = new PaymentListener<ThirdPartyLinkResult>() {
            @Override
            public void onSuccess(ThirdPartyLinkResult result) {
                listener.onComplete(result);
            }

            @Override
            public void onError(int errorCode, String message) {
                listener.onComplete(new ThirdPartyLinkResult(new JSONObject()));
            }
        };
        openWebUI(api, "third_party/links", null, links, params -> finishWebUI(api, links, new ThirdPartyLinkResult(params)));
    }

    /**
     * Ends the web flow whose page the user left without a redirect: its listener gets
     * WEB_UI_CLOSED. Returns whether one was waiting.
     */
    public boolean tryExecuteWebUICallback() {
        CallbackListener<Map<String, String>> callback = BrowserViewHelper.takeCallback();
        if (callback != null) callback.onError(WEB_UI_CLOSED, "The page was closed.");
        return logLocalCall(GLDev.API_PAYMENT_EXE_WEBUI_CALLBACK, callback != null);
    }

    /**
     * What a web flow makes of the parameters its page redirected with.
     */
    private interface WebResult {
        void onRedirect(JSONObject params) throws JSONException;
    }

    /**
     * Opens the transaction api and the API server's page of the flow for the user (and the type,
     * when given); the page ends by redirecting to BrowserViewHelper.getRedirectURL(). The
     * redirect's parameters reach result, or, when they carry error_code and error_message, the
     * listener as an error.
     */
    private void openWebUI(final String api, String page, Integer type, final PaymentListener<?> listener,
            final WebResult result) {
        GLDev.startTransaction(api);
        Uri.Builder url = Uri.parse(mCore.apiServer + "/web/" + page).buildUpon()
                .appendQueryParameter("game_id", mCore.gameId).appendQueryParameter("uuid", mCore.uuid)
                .appendQueryParameter("token", mCore.token)
                .appendQueryParameter("redirect_uri", BrowserViewHelper.getRedirectURL());
        if (type != null) url.appendQueryParameter("type", type.toString());
        BrowserViewHelper.openCustomTabWithUrl(mActivity, url.toString(), new CallbackListener<Map<String, String>>() {
            @Override
            public void onSuccess(Map<String, String> params) {
                JSONObject json = new JSONObject(params);
                try {
                    if (json.has("error_code")) {
                        onError(json.getInt("error_code"), json.optString("error_message"));
                    } else {
                        result.onRedirect(json);
                    }
                } catch (JSONException e) {
                    onError(PaymentError.ILLEGAL_DATA, "Illegal data.");
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                GLDev.findTransactionLog(api).failure(errorCode, message);
                listener.onError(errorCode, message);
            }
        });
    }

    private static <T> void finishWebUI(String api, PaymentListener<T> listener, T data) {
        GLDev.findTransactionLog(api).success();
        listener.onSuccess(data);
    }
}
