/*
 * Collects development diagnostics (transaction outcomes, error messages and HTTP request records)
 * as JSON objects and posts them one at a time to a development log endpoint. Callers open a
 * TransactionLog with startTransaction and close it with success or failure, which enqueues it.
 * errorLog and the request-log methods add entries tied to a transaction through its tran_id.
 * enqueueLog feeds a shared FIFO queue, which flushLogs drains on a single background worker,
 * waiting for each response before sending the next entry. Nothing is recorded while enabled is
 * false, and initialize must run first, because toJsonString copies the Properties values into
 * every log at send time.
 */
package net.talveren.gamelib.core;

import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.sql.Timestamp;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

import net.talveren.gamelib.core.http.GeneralRequest;
import net.talveren.gamelib.core.http.HttpResponse;
import net.talveren.gamelib.core.http.ResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

public class GLDev {

    /**
     * Gate checked by every recording method and by the sender loop; while false, nothing new is
     * recorded and the worker stops.
     */
    public static boolean enabled = false;
    /**
     * True while a sender worker is running; it is set under the pendingLogs lock so that at most
     * one worker is started at a time.
     */
    public static boolean sending = false;
    /**
     * FIFO queue of logs awaiting delivery. The head stays in place until its POST gets a non-null
     * response, so entries go out strictly in order.
     */
    public static final Queue<GLDev.Log> pendingLogs = new ArrayDeque<>();
    /**
     * Open transactions, looked up by their api value; the same object may also sit in
     * pendingLogs.
     */
    public static final List<GLDev.TransactionLog> activeTransactions = new ArrayList<>();
    /**
     * Request logs started but not yet ended, matched by their normalized req_url.
     */
    public static final List<GLDev.RequestLog> activeRequests = new ArrayList<>();
    private static final String GL_DEV_ENDPOINT = "https://devlog.example/develop/log";
    /**
     * Properties key of an endpoint that replaces GL_DEV_ENDPOINT, e.g. a server on this machine.
     */
    public static final String PARAM_DEV_ENDPOINT = "gldev_endpoint";
    /**
     * Sentinel returned when no transaction matches. removeTransaction skips it, so it is never
     * queued or removed, and it stays the current transaction until the first startTransaction.
     */
    public static final GLDev.TransactionLog notFoundTransaction = new GLDev.TransactionLog("not_found", "");
    /**
     * Most recently started transaction; ErrorLog and RequestLog take their api and tran_id from
     * it when no matching api is given.
     */
    public static GLDev.TransactionLog currentTransaction = notFoundTransaction;
    /**
     * Properties keys; toJsonString reads device_id, device_model, uuid and xuid from the map
     * under these names.
     */
    public static final String PARAM_DEVICE_ID = "device_id";
    public static final String PARAM_DEVICE_MODEL = "device_model";
    public static final String PARAM_UUID = "uuid";
    public static final String PARAM_XUID = "xuid";
    public static final String PARAM_PGS_ID = "pgs";
    /**
     * Module.method identifiers; when passed as the api argument of startTransaction they become
     * the value that findTransactionLog matches exactly.
     */
    public static final String API_SOCIALKIT_INIT = "Socialkit.initialize";
    public static final String API_SOCIALKIT_LOGIN = "Socialkit.login";
    public static final String API_SOCIALKIT_LOGOUT = "Socialkit.logout";
    public static final String API_SOCIALKIT_ACTIVE_RESULT = "Socialkit.activeResult";
    public static final String API_PAYMENT_INIT = "Payment.initialize";
    public static final String API_PAYMENT_REGISTER_AGE = "Payment.registerAge";
    public static final String API_PAYMENT_VERIFY_AGE = "Payment.verifyAge";
    public static final String API_PAYMENT_TRY_CAPTCHA = "Payment.tryCaptchaAuth";
    public static final String API_PAYMENT_AUTO_RSET_AUTH = "Payment.resetAuthorizeWith";
    public static final String API_PAYMENT_AUTO_RSET_AUTH_OLD = "Payment.resetAuthorize";
    public static final String API_PAYMENT_AUTO_QUERY_XUID = "Payment.queryXuid";
    public static final String API_PAYMENT_AUTO_MIGRATION = "Payment.autoMigration";
    public static final String API_PAYMENT_INIT_MIGRATION = "Payment.initializeMigration";
    public static final String API_PAYMENT_REQ_MIGRATION = "Payment.requestMigration";
    public static final String API_PAYMENT_REGISTER_MIGRATION_ACCOUNT = "Payment.registerMigrationUserAccount";
    public static final String API_PAYMENT_REGISTER_MIGRATION_PASS = "Payment.registerMigrationPassword";
    public static final String API_PAYMENT_REQ_MIGRATION_CODE = "Payment.requestMigrationCode";
    public static final String API_PAYMENT_VERIFY_MIGRATION_CODE = "Payment.verifyMigrationCode";
    public static final String API_PAYMENT_VERIFY_MIGRATION_ACCOUNT = "Payment.verifyMigrationUserAccount";
    public static final String API_PAYMENT_EXE_WEBUI_CALLBACK = "Payment.executeWebUICallback";
    public static final String API_PAYMENT_AUTH = "Payment.authorize";
    public static final String API_PAYMENT_GET_COUNTRY_CODE = "Payment.getCountryCode";
    public static final String API_PAYMENT_GET_CURRENCY_CODE = "Payment.getCurrencyCode";
    public static final String API_PAYMENT_UPDATE_USER_TOKEN = "Payment.updateUserToken";
    public static final String API_PAYMENT_UPDATE_ACTIVE_DEVICE = "Payment.updateActiveDevice";
    public static final String API_PAYMENT_VERIFY_DEVICE_SAFETYNET = "Payment.verifyDeviceWithSafetyNet";
    public static final String API_PAYMENT_VERIFY_DEVICE = "Payment.verifyDevice";
    public static final String API_PAYMENT_REQ_ACTIVE_DEVICE_INFO = "Payment.requestActiveDeviceInfo";
    public static final String API_PAYMENT_LOGIN_3RD_ACCOUNT_WEB = "Payment.login3rdPartyUserAccountByWeb";
    public static final String API_PAYMENT_UNREGISTER_3RD_ACCOUNT = "Payment.unregister3rdPartyUserAccount";
    public static final String API_PAYMENT_MANAGE_3RD_ACCOUNT_LINKS = "Payment.manage3rdPartyAccountLinks";
    public static final String API_PAYMENT_REQ_3RD_ACCOUNT = "Payment.request3rdPartyUserAccount";
    public static final String API_PAYMENT_REGISTER_3RD_ACCOUNT = "Payment.register3rdPartyUserAccount";
    public static final String API_PAYMENT_VERIFY_3RD_ACCOUNT = "Payment.verify3rdPartyUserAccount";
    public static final String API_PAYMENT_CLEAR_3RD_ACCOUNT = "Payment.clear3rdPartyUserAccount";
    public static final String API_PAYMENT_NOTIFY_TUTORIAL_COMPLETION = "Payment.notifyTutorialCompletion";
    public static final String API_PAYMENT_VERIFY_3RD_ACCOUNT_WEB = "Payment.verify3rdPartyUserAccountByWeb";
    public static final String API_PAYMENT_VERIFY_MIGRATION_CODE_WEB = "Payment.verifyMigrationCodeByWeb";
    public static final String API_PAYMENT_REGISTER_MIGRATION_PASS_WEB = "Payment.registerMigrationPasswordByWeb";
    public static final String API_PAYMENT_REQ_QRMIGRATION = "Payment.requestQrMigration";
    public static final String API_PAYMENT_GEN_QRMIGRATION_TOKEN = "Payment.generateQrMigrationToken";
    public static final String API_PAYMENT_QUERY_QRMIGRATION_TOKEN = "Payment.queryQrMigrationToken";
    public static final String API_PAYMENT_REQ_QRMIGRATION_TIMEOUT = "Payment.requestQrMigrationTimeout";
    public static final String API_PAYMENT_REQ_QRMIGRATION_ACCESS_TOKEN = "Payment.requestQrMigrationAccessToken";
    public static final String API_PAYMENT_REQ_QRMIGRATION_APPROVAL = "Payment.requestQrMigrationApproval";
    public static final String API_PAYMENT_REQ_QRMIGRATION_CANCEL = "Payment.requestQrMigrationCancel";
    public static final String API_PAYMENT_REQ_SECUREBRIDGE_JWT = "Payment.requestSecureBridgeJWT";
    public static final String API_PAYMENT_VAL_SECUREBRIDGE_JWT = "Payment.validateSecureBridgeJWT";
    public static final String API_PAYMENT_REGISTER_PLAYGAMES = "Payment.registerPlayGames";
    public static final String API_PAYMENT_IS_NEW_PLAYER = "Payment.isNewPlayer";
    public static final String API_PAYMENT_REQ_QRMIGRATION_SIMPLE_SUBMIT = "Payment.requestSimpleQrMigrationSubmit";
    public static final String API_PAYMENT_IS_DEVICE_CHANGED = "Payment.isDeviceChanged";
    public static final String API_PAYMENT_IS_DEVICE_COMPROMISED = "Payment.isDeviceCompromised";
    public static final String API_DEPOSIT_QUERY_BALANCE = "Deposit.queryBalance";
    public static final String API_DEPOSIT_QUERY_HISTORY = "Deposit.queryHistory";
    public static final String API_DEPOSIT_QUERY_REFUND_BALANCE = "Deposit.queryRefundBalance";
    public static final String API_DEPOSIT_QUERY_BALANCE_UNIT_LIST = "Deposit.queryBalanceUnitList";
    public static final String API_DEPOSIT_QUERY_BALANCE_UNIT_HISTORY = "Deposit.queryBalanceUnitHistory";
    public static final String API_SHOP_QUERY_PRODUCT_LIST = "Shop.queryProductList";
    public static final String API_SHOP_QUERY_SUB_PRODUCT_LIST = "Shop.querySubscriptionProductList";
    public static final String API_SHOP_SUBMIT = "Shop.submit";
    public static final String API_SHOP_HANDLE_ACTIVITY_RESULT = "Shop.handleActivityResult";
    public static final String API_SHOP_QUERY_ORDER = "Shop.queryOrder";
    public static final String API_SHOP_QUERY_UNFINISH_ORDER = "Shop.queryUnfinishedOrder";
    public static final String API_SHOP_QUERY_UNFINISH_ORDERS = "Shop.queryUnfinishedOrders";
    public static final String API_SHOP_QUERY_SUBMIT_ORDER = "Shop.querySubmittedOrder";
    public static final String API_SHOP_QUERY_TICKET_STATUS = "Shop.queryTicketStatus";
    public static final String API_SHOP_CONFIRM_PURCHASE_TRAN = "Shop.confirmPurchaseTransaction";
    public static final String API_SHOP_RESTORE_PURCHASE_TRAN = "Shop.restorePurchaseTransaction";
    public static final String API_SHOP_QUERY_SUBSCRIPTION_STATUS = "Shop.querySubscriptionStatus";
    public static final String API_SHOP_QUERY_SUBSCRIPTION_HISTORY = "Shop.querySubscriptionHistory";
    public static final String API_SHOP_QUERY_PURCHASE_ALERT = "Shop.queryPurchaseAlert";
    public static final String API_SHOP_GET_PURCHASE_ALERT_SETTING = "Shop.getPurchaseAlertSetting";
    public static final String API_SHOP_UPDATE_PURCHASE_ALERT_SETTING = "Shop.updatePurchaseAlertSetting";
    public static final String API_SHOP_QUERY_RESTORE_RESULTS = "Shop.queryRestoreOrderResults";
    public static final String API_MODERATION_INIT = "Keywordfilter.initialize";
    public static final String API_MODERATION_AUTH = "Keywordfilter.authorize";
    public static final String API_MODERATION_RESET_AUTH = "Keywordfilter.resetAuthorization";
    public static final String API_MODERATION_FILTER = "Keywordfilter.filter";
    public static final String API_MODERATION_IS_RESTRICTED = "Keywordfilter.isRestricted";
    public static final String API_MODERATION_QUERY_KEYWORD_LIST = "Keywordfilter.queryKeywordList";
    public static final String API_MODERATION_ENABLE_CACHE = "Keywordfilter.enableCache";
    public static final String API_MODERATION_CLEAR_CACHE = "Keywordfilter.clearCache";

    /**
     * Runs once per process: a present lifecycle_id marks it done, and later calls are ignored
     * even with other arguments. putAll comes first so platform, appid, storeType and lifecycle_id
     * override any same keys in gamelibProperties.
     */
    public static void initialize(@NonNull String appId, @NonNull String storeType, @NonNull Map<String, String> gamelibProperties) {
        boolean initialized = (Properties.get("lifecycle_id") != null);
        if(initialized) return;

        Properties.putAll(gamelibProperties);
        Properties.put("platform", "android");
        Properties.put("appid", appId);
        Properties.put("storeType", storeType);
        // Generated once per process and stamped on every log by toJsonString, so all logs of one
        // run share it.
        Properties.put("lifecycle_id", UUID.randomUUID().toString());
    }

    @NonNull
    public static TransactionLog getNotFoundTransaction() {
        return notFoundTransaction;
    }

    @NonNull
    public static TransactionLog getCurrentTransaction() {
        return currentTransaction;
    }
    
    @NonNull
    public static GLDev.TransactionLog findTransactionLog(String api) {
        // Returns the first active transaction whose api equals the argument. Below API level 24
        // the stream call is skipped and the sentinel is always returned. getParam never yields
        // null, so equals needs no null check.
        GLDev.TransactionLog log = notFoundTransaction;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            synchronized (activeTransactions) {
                log = activeTransactions.stream().filter(transactionLog -> transactionLog.getParam("api").equals(api)).findFirst().orElse(notFoundTransaction);
            }
        }
        return log;
    }

    @Nullable
    public static GLDev.RequestLog findRequestLog(String url) {
        // Normalizes the URL the same way RequestLog stores req_url, so two URLs with the same
        // path from /v1.0/ onward match, whatever their host. It returns null when nothing matches
        // or below API level 24.
        String apiUrl = GLDev.RequestLog.urlToApiUrl(url);
        GLDev.RequestLog log = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            synchronized (activeRequests) {
                log = activeRequests.stream().filter(requestLog -> requestLog.getParam("req_url").equals(apiUrl)).findFirst().orElse(null);
            }
        }
        return log;
    }
    /**
     * Does not check enabled: the entry is queued anyway, but a worker only drains the queue while
     * logging is enabled.
     */
    public static void enqueueLog(@NonNull GLDev.Log log) {
        synchronized (pendingLogs) {
            pendingLogs.add(log);
        }
        // Starts a worker if none is running; otherwise the running loop picks the entry up on its
        // next pass.
        GLDev.flushLogs();
    }
    
    public static void flushLogs() {
        synchronized (pendingLogs) {
            if (sending) return;
            sending = true;
        }
        BackgroundThreadInvoker.runAsync(new Runnable() {
            // One-element array so the nested response callback can clear the flag from its own
            // thread while this loop polls it.
            final boolean[] waitForResponse = new boolean[]{ false };

            public void run() {
                while (GLDev.isEnabled()) {
                    // Nothing queued and nothing awaiting a response: the loop ends. The flag is
                    // cleared under the queue's lock, so an entry queued meanwhile starts a new loop.
                    synchronized (pendingLogs) {
                        if (pendingLogs.isEmpty() && !this.waitForResponse[0]) {
                            sending = false;
                            return;
                        }
                    }

                    // a log is in flight: poll until its response arrives
                    if (this.waitForResponse[0]) {
                        try {
                            Thread.sleep(100L);
                        } catch(InterruptedException ignore) {}
                        continue;
                    }

                    // Set before the head is examined. The closed branch below clears it at once,
                    // so only a real send leaves it set.
                    this.waitForResponse[0] = true;
                    GLDev.Log log;
                    synchronized (pendingLogs) {
                        log = pendingLogs.peek();
                    }
                
                    // A transaction object is enqueued at start and again when it ends. If both
                    // copies are pending, the first one is sent with its result and marked closed,
                    // and the second is dropped here. If the start copy was sent first with an
                    // empty result, the end copy is sent later. Error and request logs are never
                    // closed.
                    if (log.isClosed()) {
                        synchronized (pendingLogs) {
                            pendingLogs.poll();
                        }
                        
                        this.waitForResponse[0] = false;
                        GLog.i("GLDev", "isCompleted:" + log.getParam("api") + ", " + log.getParam("result"));
                        continue;
                    }

                    // Runs just before serialization, so a transaction is marked closed only when
                    // the copy about to be sent already carries its result.
                    log.preSendLog();

                    GeneralRequest request = new GeneralRequest();
                    // toJsonString writes the current Properties values into the log itself, so a
                    // resent entry carries the values present at its latest attempt.
                    request.setEntity(log.toJsonString());
                    GLog.i("GLDev", "Request:" + log.getParam("api") + ", " + log.getParam("result"));
                    request.request("POST", Properties.getOrDefault(PARAM_DEV_ENDPOINT, GL_DEV_ENDPOINT), new ResponseListener() {
                        @Override
                        public void onResponse(HttpResponse response, String text) {
                            // A null response is treated as a connection failure. The head is kept,
                            // reopened since it was not sent, and the callback thread waits 10 s
                            // before the loop resends it. Any non-null response removes the entry.
                            if (response == null) {
                                if (log instanceof TransactionLog) ((TransactionLog) log).closed = false;
                                try {
                                    Thread.sleep(10000L); // wait until reconnect if request failed.
                                } catch(InterruptedException ignore) {}
                            } else {
                                synchronized (pendingLogs) {
                                    pendingLogs.poll();
                                }
                            }

                            waitForResponse[0] = false;
                        }
                    }, 3000);
                }

                // Reached when logging is disabled; entries left stay queued for the next flush.
                sending = false;
            }
        });
    }
    
    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Disabling makes the worker leave its loop at the next check. Enabling does not restart it:
     * the next enqueueLog or flushLogs call does.
     */
    public static void enableLog(boolean enabled) {
        GLog.i("GLDev", "enableLog -> " + enabled);
        GLDev.enabled = enabled;
    }
    
    public static void startTransaction(@NonNull String api) {
        GLDev.startTransaction(api, "", true);
    }
    
    public static void startTransaction(@NonNull String api, @NonNull String startMessage) {
        GLDev.startTransaction(api, startMessage, true);
    }
    
    public static void startTransaction(@NonNull String api, @NonNull String startMessage, boolean flush) {
        if (!enabled) return;
        // A second start for an api that is already open replaces the old transaction. The old one
        // is removed without being enqueued with a result, and an error entry records the double
        // execution under the transaction that is current at that moment.
        if (findTransactionLog(api) != notFoundTransaction) {
            GLDev.errorLog("double execution. api = " + api);
            synchronized (activeTransactions) {
                activeTransactions.remove(findTransactionLog(api));
            }
        }

        TransactionLog log = new TransactionLog(api, startMessage);
        // Becomes current before it is added to the active list, so errors logged from now on
        // attach to it.
        currentTransaction = log;

        synchronized (activeTransactions) {
            activeTransactions.add(log);
        }

        // With flush false, the start is not sent on its own; the transaction reaches the queue
        // only when success or failure enqueues it.
        if(flush) GLDev.enqueueLog(log);
    }
    
    public static void errorLog(@NonNull String errorMessage, @NonNull String api) {
        if (!enabled) return;
        GLDev.enqueueLog(new GLDev.ErrorLog(errorMessage));
        // If api has no open transaction, the sentinel comes back; its failure call then enqueues
        // nothing, because removeTransaction returns early for it.
        GLDev.TransactionLog tran = GLDev.findTransactionLog(api);
        // Code 0 yields end_msg "code=0, msg=<errorMessage>" and closes the transaction.
        tran.failure(0, errorMessage);
    }
    
    public static void errorLog(@NonNull String errorMessage) {
        if (!enabled) return;
        GLDev.enqueueLog(new GLDev.ErrorLog(errorMessage));
    }
    
    public static void startRequestLog(@NonNull String url, @NonNull String requestHeader, @Nullable String startMessage, @Nullable String api) {
        if (!enabled) return;
        // Only recorded here; the log is sent once endRequestLog finds it and calls end.
        GLDev.RequestLog log = new GLDev.RequestLog(url, requestHeader, startMessage, api);
        synchronized (activeRequests) {
            activeRequests.add(log);
        }
    }
    
    public static void endRequestLog(@NonNull String url, @NonNull String endMessage) {
        if (!enabled) return;

        // When several active requests share a path, the earliest started one is ended first.
        GLDev.RequestLog log = GLDev.findRequestLog(url);
        if(log != null) log.end(endMessage);
    }

    /**
     * Process-wide string settings shared by initialize, toJsonString and the endpoint lookup in
     * flushLogs.
     */
    public static class Properties {
        public static final Map<String, String> values = new HashMap<>();
        public static String get(String key) {
            return Properties.values.get(key);
        }
        public static String getOrDefault(String key, String defaultValue) {
            // A missing key and a key mapped to null both yield defaultValue.
            if(Properties.values.get(key) == null) return defaultValue;
            return Properties.values.get(key);
        }
        public static void put(String key, String value) {
            Properties.values.put(key, value);
        }
        public static void putAll(Map<String, String> map) {
            Properties.values.putAll(map);
        }
    }

    /**
     * A JSON object preset with the common keys set to "", so getParam returns "" for them until a
     * subclass fills them in.
     */
    public abstract static class Log extends JSONObject {
        public Log() {
            try {
                this.put("api", "");
                this.put("start_msg", "");
                this.put("start_time", "");
                this.put("result", "");
                this.put("end_msg", "");
                this.put("end_time", "");
                this.put("req_url", "");
                this.put("req_header", "");
            } catch (JSONException ignore) {}
        }

        @NonNull
        public static String currentTimestamp() {
            // java.sql.Timestamp text in the device's local time zone, e.g. 2020-01-02
            // 03:04:05.678.
            return (new Timestamp(System.currentTimeMillis())).toString();
        }
        
        @NonNull
        public String getParam(@NonNull String key) {
            try {
                return this.getString(key);
            } catch (JSONException ignore) {
                // A missing key reads as "", which lets callers compare values without null
                // checks.
                return "";
            }
        }
        
        @NonNull
        public String toJsonString() {
            try {
                // Values are taken at send time, not creation time. For example, an xuid stored
                // after a log was queued still appears on it. storeType is sent as store_type and
                // gamelib_version as version.
                this.put("lifecycle_id", Properties.getOrDefault("lifecycle_id", ""));
                this.put("appid", Properties.getOrDefault("appid", ""));
                this.put("device_id", Properties.getOrDefault("device_id", ""));
                this.put("device_model", Properties.getOrDefault("device_model", ""));
                this.put("store_type", Properties.getOrDefault("storeType", ""));
                this.put("version", Properties.getOrDefault("gamelib_version", ""));
                this.put("uuid", Properties.getOrDefault("uuid", ""));
                this.put("xuid", Properties.getOrDefault("xuid", ""));
                this.put("platform", Properties.getOrDefault("platform", ""));

            } catch (JSONException ignore) {}
            return this.toString();
        }

        public boolean isClosed() {
            // By default a log is never treated as closed, so error and request logs are always
            // sent.
            return false;
        }
        
        public void preSendLog() {}
    }
    
    public static class TransactionLog extends Log {
        /**
         * Set by preSendLog once a result exists; the sender resets it when a POST gets no
         * response so that the retry is not dropped.
         */
        public boolean closed;

        public TransactionLog(@NonNull String api, @NonNull String startMessage) {
            this.closed = false;

            try {
                this.put("type", "tran");
                // Random id that error and request logs copy in order to link themselves to this
                // transaction.
                this.put("tran_id", UUID.randomUUID().toString());
                this.put("api", api);
                this.put("start_msg", startMessage);

                String curTime = currentTimestamp();
                this.put("start_time", curTime);
                // end_time starts equal to start_time and is overwritten when success or failure
                // runs.
                this.put("end_time", curTime);
            } catch (JSONException ignore) {}
        }
        
        public void success() {
            this.success("");
        }
        
        public void success(@NonNull String message) {
            try {
                this.put("result", "OK");
                this.put("end_msg", message);
                this.put("end_time", currentTimestamp());
            } catch (JSONException ignore) {}

            removeTransaction();
        }
        
        public void failure(int code, @NonNull String message) {
            // For example, failure(404, "x") stores result NG and end_msg "code=404, msg=x".
            this.failure("" + code, message);
        }
        
        public void failure(@NonNull String code, @NonNull String message) {
            try {
                this.put("result", "NG");
                this.put("end_msg", "code=" + code + ", msg=" + message);
                this.put("end_time", currentTimestamp());
            } catch (JSONException ignore) {}

            removeTransaction();
        }
        
        @Override
        public void preSendLog() {
            // Only a log with a non-empty result (OK or NG) closes. An open transaction sent at
            // its start stays open, so its later end copy is still delivered.
            if(!TextUtils.isEmpty(this.getParam("result"))) closed = true;
        }

        @Override
        public boolean isClosed() {
            return closed;
        }
        
        public final void removeTransaction() {
            // Outcomes recorded on the sentinel are never queued.
            if(this == notFoundTransaction) return;

            // Queued before it leaves the active list, so later lookups by api no longer find it
            // but delivery still happens.
            GLDev.enqueueLog(this);
            
            synchronized (activeTransactions) {
                activeTransactions.remove(this);
            }
        }
    }

    public static class ErrorLog extends Log {
        public ErrorLog(@NonNull String errorMsg) {
            try {
                // Linked to whichever transaction is current, even if that one has already ended,
                // and to the sentinel before any transaction starts.
                GLDev.TransactionLog tran = GLDev.getCurrentTransaction();
                this.put("type", "error");
                this.put("api", tran.getParam("api"));
                this.put("tran_id", tran.getParam("tran_id"));
                this.put("end_msg", errorMsg);
                this.put("end_time", currentTimestamp());
            } catch (JSONException ignore) {}
        }
    }

    public static class RequestLog extends Log {
        public RequestLog(@NonNull String requestUrl, @NonNull String requestHeader, @Nullable String startMessage, @Nullable String api) {
            try {
                GLDev.TransactionLog tran = GLDev.getCurrentTransaction();
                // The api's transaction is used only while it is still active; otherwise the log
                // falls back to the current transaction.
                if (!TextUtils.isEmpty(api) && (GLDev.findTransactionLog(api) != GLDev.getNotFoundTransaction()))
                    tran = GLDev.findTransactionLog(api);

                this.put("type", "request");
                this.put("req_url", urlToApiUrl(requestUrl));
                this.put("api", tran.getParam("api"));
                this.put("tran_id", tran.getParam("tran_id"));
                this.put("req_header", requestHeader);
                this.put("start_msg", startMessage == null ? "" : startMessage);
                this.put("start_time", currentTimestamp());
            } catch (JSONException ignore) {}
        }
        
        public static String urlToApiUrl(@NonNull String reqUrl) {
            return reqUrl.substring(reqUrl.indexOf("/v1.0/"));
        }
        
        public void end(@NonNull String endMessage) {
            try {
                this.put("end_msg", endMessage);
                this.put("end_time", currentTimestamp());
                // Queued before removal from activeRequests, so a later endRequestLog for the same
                // path ends the next matching request instead.
                GLDev.enqueueLog(this);

                synchronized (activeRequests) {
                    activeRequests.remove(this);
                }
            } catch (JSONException ignore) {}
        }
    }
}
