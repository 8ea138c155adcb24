/*
 * Connects a Unity game to the payment library. One shared instance holds the Payment object and
 * the Activity, and each public method forwards one request to Payment, Shop or DepositBook.
 * Synchronous queries return their value directly. Asynchronous ones supply a listener that turns
 * the library's result into JSON and passes it to UnityMessageSender under a fixed callback name,
 * or sends the error code and message under that same name. initializePayment must run first: it
 * sets mPayment and mActivity, and until then the methods that check mPayment log an error and
 * return null, false or nothing, while the Shop and DepositBook requests skip that check.
 */
package net.talveren.gamelib.ggllibraryunity;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.List;
import java.util.Map;

import net.talveren.gamelib.core.DeviceVerifyResult;
import net.talveren.gamelib.core.WGLCompleteListener;
import net.talveren.gamelib.core.migration.ThirdPartyAccountList;
import net.talveren.gamelib.core.migration.ThirdPartyAuthCredential;
import net.talveren.gamelib.core.migration.ThirdPartyLinkResult;
import net.talveren.gamelib.payment.AgeVerification;
import net.talveren.gamelib.payment.LinkedDeviceInfo;
import net.talveren.gamelib.payment.Payment;
import net.talveren.gamelib.payment.PaymentError;
import net.talveren.gamelib.payment.PaymentListener;
import net.talveren.gamelib.payment.Xuid;
import net.talveren.gamelib.payment.depositbook.Balance;
import net.talveren.gamelib.payment.depositbook.BalanceUnitList;
import net.talveren.gamelib.payment.depositbook.BalanceUnitTransactionHistory;
import net.talveren.gamelib.payment.depositbook.DepositBook;
import net.talveren.gamelib.payment.depositbook.RefundBalance;
import net.talveren.gamelib.payment.depositbook.TransactionHistory;
import net.talveren.gamelib.payment.internal.http.PaymentResponse;
import net.talveren.gamelib.payment.internal.shop.PurchaseSettings;
import net.talveren.gamelib.payment.migration.MigrationCodeVerifyResult;
import net.talveren.gamelib.payment.migration.MigrationVerifyResult;
import net.talveren.gamelib.payment.shop.Order;
import net.talveren.gamelib.payment.shop.OrderListener;
import net.talveren.gamelib.payment.shop.Product;
import net.talveren.gamelib.payment.shop.ProductList;
import net.talveren.gamelib.payment.shop.PurchaseAlert;
import net.talveren.gamelib.payment.shop.PurchaseAlertSetting;
import net.talveren.gamelib.payment.shop.RestoreResult;
import net.talveren.gamelib.payment.shop.Shop;
import net.talveren.gamelib.payment.shop.SubscriptionHistory;
import net.talveren.gamelib.payment.shop.SubscriptionList;
import net.talveren.gamelib.payment.shop.Ticket;
import net.talveren.gamelib.payment.shop.TicketList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each request's success and failure messages carry the same callback name string, and several of
 * those names differ from the Java method name (authorize sends "payment_initialized", submit
 * sends "purchase", queryProductList sends "queryForProductList"), so the string passed to
 * UnityMessageSender, not the method name, identifies which request a message belongs to.
 */
public class UnityPluginPayment {

    /**
     * Log tag for the error line written by every guard that finds mPayment still null.
     */
    private static final String TAG = "UnityPluginPayment";

    private static final boolean LOG_ENABLE = false;

    /**
     * Lazily created shared instance handed out by instance(); every call from the game goes
     * through this one object, so mPayment and mActivity are shared by all requests.
     */
    private static UnityPluginPayment sUnityPluginPayment = null;

    /**
     * Activity from the most recent initializePayment call; submit and tryCancelingSubmit pass it
     * to Shop, so it is null until initializePayment has run at least once.
     */
    private Activity mActivity;

    /**
     * Payment singleton captured by the first initializePayment call; it is null until then, and
     * the guarded methods check it before forwarding anything.
     */
    private Payment mPayment = null;

    /**
     * Creates the instance on first use and returns the same one afterwards; no Payment work
     * happens here, so initializePayment is still required before guarded calls do anything.
     */
    public static UnityPluginPayment instance() {
        if (null == sUnityPluginPayment) {
            sUnityPluginPayment = new UnityPluginPayment();
        }
        return sUnityPluginPayment;
    }

    public boolean initializePayment(Activity activity, String gameId,
            String apiServer, Map<String, String> properties) {
        // The Activity is replaced on every call, even when Payment is already set up, so a later
        // call with a new Activity redirects submit and tryCancelingSubmit to that Activity.
        mActivity = activity;

        // Payment.initialize runs only while mPayment is null; once getInstance has returned an
        // object, later calls skip initialization even if gameId, apiServer or properties differ,
        // and only re-check the stored instance below.
        if (mPayment == null) {
            Payment.initialize(activity, gameId, apiServer, properties);
            mPayment = Payment.getInstance();
        }
        // Reports readiness rather than mere creation: true needs a Payment, a non-null core and
        // no initialization error flag. For example, if the core reports hasInitializationError,
        // this returns false while mPayment stays set, so the guarded methods still forward to
        // that instance afterwards.
        return mPayment != null && mPayment.getCore() != null &&
                !mPayment.getCore().hasInitializationError();
    }

    /**
     * Starts authorization with the challenge key; the outcome arrives asynchronously and is
     * reported under "payment_initialized" rather than under "authorize", with no payload on
     * success.
     */
    public void authorize(String challengeKey) {
        if (null == mPayment) {
            Log.e(TAG, "Payment is null.");
            return;
        }
        mPayment.authorize(challengeKey, new PaymentListener<Void>() {

            @Override
            public void onError(int errorCode, String errorMessage) {
                // Failure passes the library's error code and message through unchanged; the same
                // pattern holds for every onError in this class.
                UnityMessageSender.sendFailureMessage(
                        "payment_initialized", errorCode, errorMessage);
            }

            @Override
            public void onSuccess(Void value) {
                UnityMessageSender.sendSuccessMessage("payment_initialized", null);
            }
        });
    }

    /**
     * Registers the given user ID and its access token with Payment; the result is reported under
     * "registerXUserID", whose spelling differs from this method's name, with no payload on
     * success.
     */
    public void registerXuid(String xuid, String xuidAccessToken) {
        if (null == mPayment) {
            Log.e(TAG, "Payment is null.");
            return;
        }
        mPayment.registerXuid(xuid, xuidAccessToken, new PaymentListener<Void>() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                UnityMessageSender.sendFailureMessage(
                        "registerXUserID", errorCode, errorMessage);
            }

            @Override
            public void onSuccess(Void v) {
                UnityMessageSender.sendSuccessMessage("registerXUserID", null);
            }
        });
    }

    /**
     * Forwards the verification flag and the JWT unchanged; success carries no payload and failure
     * carries the library's code and message, both under "registerAge".
     */
    public void registerAge(boolean toBeVerified, String jwt) {
        if (null == mPayment) {
            Log.e(TAG, "Payment is null.");
            return;
        }
        mPayment.registerAge(toBeVerified, jwt, new PaymentListener<Void>() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                UnityMessageSender.sendFailureMessage(
                        "registerAge", errorCode, errorMessage);
            }

            @Override
            public void onSuccess(Void v) {
                UnityMessageSender.sendSuccessMessage(
                        "registerAge", null);
            }
        });
    }

    /**
     * Asks Payment for the age verification state; on success the AgeVerification entry JSON is
     * sent unchanged under "verifyAge".
     */
    public void verifyAge() {
        if (null == mPayment) {
            Log.e(TAG, "Payment is null.");
            return;
        }
        mPayment.verifyAge(new PaymentListener<AgeVerification>() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                UnityMessageSender.sendFailureMessage(
                        "verifyAge", errorCode, errorMessage);
            }

            @Override
            public void onSuccess(AgeVerification data) {
                try {
                    UnityMessageSender.sendSuccessMessage(
                            "verifyAge", data.getEntry());
                } catch (JSONException e) {
                    // If the entry can't be built as JSON, the response is turned into an
                    // ILLEGAL_DATA failure, so a success callback still produces one message
                    // rather than none.
                    UnityMessageSender.sendFailureMessage(
                            "verifyAge", PaymentError.ILLEGAL_DATA,
                            "illegal response.");
                }
            }
        });
    }

    /**
     * Synchronous getter that returns Payment's UUID, or null after an error log when
     * initializePayment hasn't set mPayment yet.
     */
    public String getUuid() {
        if (null == mPayment) {
            Log.e(TAG, "Payment is null.");
            return null;
        }
        return mPayment.getUuid();
    }

    /**
     * Queries the user ID without a timeout; the overload that takes a timeout reports under the
     * same "queryXUserId" name, so the callback name alone does not show which overload produced a
     * message.
     */
    public void queryXuid() {
        if (null == mPayment) {
            Log.e(TAG, "Payment is null.");
            return;
        }
        mPayment.queryXuid(new PaymentListener<Xuid>() {

            @Override
            public void onError(int errorCode, String errorMessage) {
                UnityMessageSender.sendFailureMessage(
                        "queryXUserId", errorCode, errorMessage);
            }

            @Override
            public void onSuccess(Xuid data) {
                try {
                    // The Xuid's string form is parsed back into a JSONObject; a string that isn't
                    // a JSON object makes the constructor throw JSONException, which the catch
                    // below turns into an ILLEGAL_DATA failure.
                    UnityMessageSender.sendSuccessMessage(
                            "queryXUserId",
                            new JSONObject(data.toString()));
                } catch (JSONException e) {
                    UnityMessageSender.sendFailureMessage(
                            "queryXUserId", PaymentError.ILLEGAL_DATA,
                            "Illegal data.");
                }
            }
        });
    }

    /**
     * Returns false instead of throwing when Payment isn't set up, so a false result can mean
     * either not authorized or not initialized.
     */
    public boolean isAuthorized() {
        if (null == mPayment) {
            Log.e(TAG, "Payment is null.");
            return false;
        }
        return mPayment.isAuthorized();
    }

    /**
     * Synchronous reset that sends no message; resetAuthorizationWith is the variant that reports
     * completion to the game.
     */
    public void resetAuthorization() {
        if (null == mPayment) {
            Log.e(TAG, "Payment is null.");
            return;
        }
        mPayment.resetAuthorization();
    }

    /**
     * Resets authorization through a completion listener and reports under "resetAuthorization",
     * not this method's name; it always sends a success message, and the payload carries the
     * outcome.
     */
    public void resetAuthorizationWith() {
        if (null == mPayment) {
            Log.e(TAG, "Payment is null.");
            return;
        }

        mPayment.resetAuthorizationWith(new WGLCompleteListener<Boolean>() {
            @Override
            public void onComplete(Boolean value) {

                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject();
                    // The status is sent as the strings "true" or "false" rather than JSON
                    // booleans, the same form confirmPurchaseTransaction uses, so the receiver has
                    // to compare text.
                    if (value) {
                        jsonObject.put("status", "true");
                    }else {
                        jsonObject.put("status", "false");
                    }
                } catch (JSONException e) {
                }

                UnityMessageSender.sendSuccessMessage("resetAuthorization", jsonObject);
            }
        });
    }

    /**
     * Synchronously signs the challenge key through Payment and returns the result, or null after
     * an error log when Payment isn't set up.
     */
    public String sign(String challengeKey) {
        if (null == mPayment) {
            Log.e(TAG, "Payment is null.");
            return null;
        }
        return mPayment.sign(challengeKey);
    }

    /**
     * Same flow as queryXuid() but passes the timeout through unchanged; its unit and range are
     * whatever Payment.queryXuid accepts, as nothing is checked here.
     */
    public void queryXuid(int timeout) {
        if (null == mPayment) {
            Log.e(TAG, "Payment is null.");
            return;
        }
        mPayment.queryXuid(timeout, new PaymentListener<Xuid>() {

            @Override
            public void onError(int errorCode, String errorMessage) {
                UnityMessageSender.sendFailureMessage(
                        "queryXUserId", errorCode, errorMessage);
            }

            @Override
            public void onSuccess(Xuid data) {
                try {
                    UnityMessageSender.sendSuccessMessage(
                            "queryXUserId",
                            new JSONObject(data.toString()));
                } catch (JSONException e) {
                    UnityMessageSender.sendFailureMessage(
                            "queryXUserId", PaymentError.ILLEGAL_DATA,
                            "Illegal data.");
                }
            }
        });
    }

    /**
     * Requests a migration code with the given timeout; on success the code string is wrapped as
     * {"migration_code": code} under "requestMigrationCode".
     */
    public void requestMigrationCode(int timeout) {
        if (null == mPayment) {
            Log.e(TAG, "Payment is null");
            return;
        }
        mPayment.requestMigrationCode(timeout, new PaymentListener<String>() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                UnityMessageSender.sendFailureMessage(
                        "requestMigrationCode", errorCode,
                        errorMessage);
            }

            @Override
            public void onSuccess(String data) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    // JSONObject.put with a null value removes the key, so a null code would
                    // arrive as an empty object rather than as a null field.
                    jsonObject.put("migration_code", data);
                    UnityMessageSender.sendSuccessMessage(
                            "requestMigrationCode", jsonObject);
                } catch (JSONException e) {
                    UnityMessageSender.sendFailureMessage(
                            "requestMigrationCode", PaymentError.ILLEGAL_DATA,
                            "Illegal data.");
                }
            }
        });
    }

    /**
     * Registers the migration password with Payment; success carries no payload and both outcomes
     * use "registerMigrationPassword".
     */
    public void registerMigrationPassword(String migrationPassword) {
        if (null == mPayment) {
            Log.e(TAG, "Payment is null");
            return;
        }
        mPayment.registerMigrationPassword(migrationPassword, new PaymentListener<Void>() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                UnityMessageSender.sendFailureMessage(
                        "registerMigrationPassword", errorCode,
                        errorMessage);

            }

            @Override
            public void onSuccess(Void v) {
                UnityMessageSender.sendSuccessMessage("registerMigrationPassword",
                        null);
            }
        });
    }

    /**
     * Web-based variant of password registration that takes no arguments here; both outcomes are
     * reported under "registerMigrationPasswordByWeb" with no success payload.
     */
    public void registerMigrationPasswordByWeb() {
        if (null == mPayment) {
            Log.e(TAG, "Payment is null");
            return;
        }
        mPayment.registerMigrationPasswordByWeb(new PaymentListener<Void>() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                UnityMessageSender.sendFailureMessage(
                        "registerMigrationPasswordByWeb",
                        errorCode, errorMessage);
            }

            @Override
            public void onSuccess(Void value) {
                UnityMessageSender.sendSuccessMessage(
                        "registerMigrationPasswordByWeb",
                        null);
            }
        });
    }

    /**
     * Checks a migration code and password; the MigrationCodeVerifyResult is sent as the JSON
     * parsed from its toString, and requestMigration later accepts JSON text to rebuild the same
     * type.
     */
    public void verifyMigrationCode(String migrationCode, String migrationPassword) {
        if (null == mPayment) {
            Log.e(TAG, "Payment is null");
            return;
        }

        mPayment.verifyMigrationCode(migrationCode, migrationPassword, new PaymentListener<MigrationCodeVerifyResult>() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                UnityMessageSender.sendFailureMessage(
                        "verifyMigrationCode", errorCode,
                        errorMessage);
            }

            @Override
            public void onSuccess(MigrationCodeVerifyResult data) {
                try {
                    UnityMessageSender.sendSuccessMessage(
                            "verifyMigrationCode",
                            new JSONObject(data.toString()));
                } catch (JSONException e) {
                    UnityMessageSender.sendFailureMessage(
                            "verifyMigrationCode", PaymentError.ILLEGAL_DATA,
                            "Illegal data.");
                }
            }
        });
    }

    /**
     * Web-based variant of code verification; the result goes through the same toString-to-JSON
     * step as verifyMigrationCode, under its own callback name.
     */
    public void verifyMigrationCodeByWeb() {
        if (null == mPayment) {
            Log.e(TAG, "Payment is null");
            return;
        }
        mPayment.verifyMigrationCodeByWeb(new PaymentListener<MigrationCodeVerifyResult>() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                UnityMessageSender.sendFailureMessage(
                        "verifyMigrationCodeByWeb", errorCode,
                        errorMessage);
            }

            @Override
            public void onSuccess(MigrationCodeVerifyResult data) {
                try {
                    UnityMessageSender.sendSuccessMessage(
                            "verifyMigrationCodeByWeb",
                            new JSONObject(data.toString()));
                } catch (JSONException e) {
                    UnityMessageSender.sendFailureMessage(
                            "verifyMigrationCodeByWeb", PaymentError.ILLEGAL_DATA,
                            "Illegal data.");
                }
            }
        });
    }

    /**
     * Registers a user ID and password pair for migration; success carries no payload under
     * "registerMigrationUserAccount".
     */
    public void registerMigrationUserAccount(String userId, String password) {
        if (null == mPayment) {
            Log.e(TAG, "Payment is null");
            return;
        }
        mPayment.registerMigrationUserAccount(userId, password, new PaymentListener<Void>() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                UnityMessageSender.sendFailureMessage(
                        "registerMigrationUserAccount", errorCode,
                        errorMessage);
            }

            @Override
            public void onSuccess(Void v) {
                UnityMessageSender.sendSuccessMessage(
                        "registerMigrationUserAccount",
                        null);
            }
        });
    }

    /**
     * Verifies a user ID and password pair; the MigrationVerifyResult string form is parsed to
     * JSON, with ILLEGAL_DATA sent when it isn't a JSON object.
     */
    public void verifyMigrationUserAccount(String userId, String password) {
        if (null == mPayment) {
            Log.e(TAG, "Payment is null");
            return;
        }
        mPayment.verifyMigrationUserAccount(userId, password, new PaymentListener<MigrationVerifyResult>() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                UnityMessageSender.sendFailureMessage(
                        "verifyMigrationUserAccount", errorCode,
                        errorMessage);
            }

            @Override
            public void onSuccess(MigrationVerifyResult data) {
                try {
                    UnityMessageSender.sendSuccessMessage(
                            "verifyMigrationUserAccount",
                            new JSONObject(data.toString()));
                } catch (JSONException e) {
                    UnityMessageSender.sendFailureMessage(
                            "verifyMigrationUserAccount", PaymentError.ILLEGAL_DATA,
                            "Illegal data.");
                }
            }
        });
    }

    /**
     * The Payment method called here is request3rdPartyUserAccount, while the callback name
     * follows this Java method, "requestMigration3rdPartyUserAccount"; the account list is sent as
     * JSON parsed from its toString.
     */
    public void requestMigration3rdPartyUserAccount() {
        if (null == mPayment) {
            Log.e(TAG, "Payment is null");
            return;
        }
        mPayment.request3rdPartyUserAccount(new PaymentListener<ThirdPartyAccountList>() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                UnityMessageSender.sendFailureMessage(
                        "requestMigration3rdPartyUserAccount", errorCode,
                        errorMessage);
            }

            @Override
            public void onSuccess(ThirdPartyAccountList data) {
                try {
                    UnityMessageSender.sendSuccessMessage(
                            "requestMigration3rdPartyUserAccount",
                            new JSONObject(data.toString()));
                } catch (JSONException e) {
                    UnityMessageSender.sendFailureMessage(
                            "requestMigration3rdPartyUserAccount", PaymentError.ILLEGAL_DATA,
                            "Illegal data.");
                }
            }
        });
    }

    /**
     * type, userId and password pass through unchanged to register3rdPartyUserAccount; nothing is
     * validated here, and success carries no payload.
     */
    public void registerMigration3rdPartyUserAccount(int type, String userId, String password) {
        if (null == mPayment) {
            Log.e(TAG, "Payment is null");
            return;
        }
        mPayment.register3rdPartyUserAccount(type, userId, password, new PaymentListener<Void>() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                UnityMessageSender.sendFailureMessage(
                        "registerMigration3rdPartyUserAccount", errorCode,
                        errorMessage);
            }

            @Override
            public void onSuccess(Void v) {
                UnityMessageSender.sendSuccessMessage(
                        "registerMigration3rdPartyUserAccount",
                        null);
            }
        });
    }

    /**
     * Removes the third-party link chosen by type alone; no credentials are passed, and success
     * carries no payload.
     */
    public void unregisterMigration3rdPartyUserAccount(int type) {
        if (null == mPayment) {
            Log.e(TAG, "Payment is null");
            return;
        }
        mPayment.unregister3rdPartyUserAccount(type, new PaymentListener<Void>() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                UnityMessageSender.sendFailureMessage(
                        "unregisterMigration3rdPartyUserAccount", errorCode,
                        errorMessage);
            }

            @Override
            public void onSuccess(Void v) {
                UnityMessageSender.sendSuccessMessage(
                        "unregisterMigration3rdPartyUserAccount",
                        null);
            }
        });
    }

    /**
     * Opens third-party link management with a completion listener rather than a PaymentListener,
     * so this method has no library error path and reports only success messages.
     */
    public void manage3rdPartyAccountLinks() {
        if (null == mPayment) {
            Log.e(TAG, "Payment is null");
            return;
        }
        mPayment.manage3rdPartyAccountLinks(new WGLCompleteListener<ThirdPartyLinkResult>() {
            @Override
            public void onComplete(ThirdPartyLinkResult result) {
                JSONObject jsonObject = null;
                try {
                    // The anonymous PaymentResponse overrides initJSONObject to take the result's
                    // own JSON and add "result": "OK"; the object returned by getJson is what gets
                    // sent.
                    jsonObject = new PaymentResponse() {
                        @Override
                        protected JSONObject initJSONObject() throws JSONException {
                            JSONObject object = result.toJSONObject();
                            object.put("result", "OK");
                            return object;
                        }
                    }.getJson();
                } catch (JSONException e) {
                    // On a JSON error the stack trace is printed and the method returns, so no
                    // message of any kind is sent for this call.
                    e.printStackTrace();
                    return;
                }
                UnityMessageSender.sendSuccessMessage(
                        "manage3rdPartyAccountLinks",
                        jsonObject);
            }
        });
    }

    /**
     * Clears a third-party account link; on success the returned string is wrapped as
     * {"cleared_uuid": value}, and a null value leaves the object empty because put removes null
     * keys.
     */
    public void clearMigration3rdPartyUserAccount(int type, String userId, String password) {
        if (null == mPayment) {
            Log.e(TAG, "Payment is null");
            return;
        }
        mPayment.clear3rdPartyUserAccount(type, userId, password, new PaymentListener<String>() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                UnityMessageSender.sendFailureMessage(
                        "clearMigration3rdPartyUserAccount", errorCode,
                        errorMessage);
            }

            @Override
            public void onSuccess(String data) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("cleared_uuid", data);
                    UnityMessageSender.sendSuccessMessage(
                            "clearMigration3rdPartyUserAccount", jsonObject);
                } catch (JSONException e) {
                    UnityMessageSender.sendFailureMessage(
                            "clearMigration3rdPartyUserAccount", PaymentError.ILLEGAL_DATA,
                            "Illegal data.");
                }
            }
        });
    }

    /**
     * Verifies third-party credentials chosen by type; the MigrationVerifyResult reaches the game
     * as JSON parsed from its toString.
     */
    public void verifyMigration3rdPartyUserAccount(int type, String userId, String password) {
        if (null == mPayment) {
            Log.e(TAG, "Payment is null");
            return;
        }
        mPayment.verify3rdPartyUserAccount(type, userId, password,
                new PaymentListener<MigrationVerifyResult>() {
                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        UnityMessageSender.sendFailureMessage(
                                "verifyMigration3rdPartyUserAccount", errorCode,
                                errorMessage);
                    }

                    @Override
                    public void onSuccess(MigrationVerifyResult data) {
                        try {
                            UnityMessageSender.sendSuccessMessage(
                                    "verifyMigration3rdPartyUserAccount",
                                    new JSONObject(data.toString()));
                        } catch (JSONException e) {
                            UnityMessageSender.sendFailureMessage(
                                    "verifyMigration3rdPartyUserAccount", PaymentError.ILLEGAL_DATA,
                                    "Illegal data.");
                        }
                    }
                });
    }

    /**
     * Web-based third-party verification with no arguments; same result handling as
     * verifyMigration3rdPartyUserAccount under its own callback name.
     */
    public void verifyMigration3rdPartyUserAccountByWeb() {
        if (null == mPayment) {
            Log.e(TAG, "Payment is null");
            return;
        }
        mPayment.verify3rdPartyUserAccountByWeb(new PaymentListener<MigrationVerifyResult>() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                UnityMessageSender.sendFailureMessage(
                        "verifyMigration3rdPartyUserAccountByWeb", errorCode,
                        errorMessage);
            }

            @Override
            public void onSuccess(MigrationVerifyResult data) {
                try {
                    UnityMessageSender.sendSuccessMessage(
                            "verifyMigration3rdPartyUserAccountByWeb",
                            new JSONObject(data.toString()));
                } catch (JSONException e) {
                    UnityMessageSender.sendFailureMessage(
                            "verifyMigration3rdPartyUserAccountByWeb", PaymentError.ILLEGAL_DATA,
                            "Illegal data.");
                }
            }
        });
    }

    /**
     * Logs in through the web flow for the given type; the credential's string form is parsed to
     * JSON, and onSuccess being declared before onError makes no difference to how the listener
     * behaves.
     */
    public void login3rdPartyUserAccountByWeb(int type) {
        if (null == mPayment) {
            Log.e(TAG, "Payment is null");
            return;
        }
        mPayment.login3rdPartyUserAccountByWeb(type,
                new PaymentListener<ThirdPartyAuthCredential>() {
                    @Override
                    public void onSuccess(ThirdPartyAuthCredential data) {
                        try {
                            UnityMessageSender.sendSuccessMessage(
                                    "login3rdPartyUserAccountByWeb",
                                    new JSONObject(data.toString()));
                        } catch (JSONException e) {
                            UnityMessageSender.sendFailureMessage(
                                    "login3rdPartyUserAccountByWeb", PaymentError.ILLEGAL_DATA,
                                    "Illegal data.");
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        UnityMessageSender.sendFailureMessage(
                                "login3rdPartyUserAccountByWeb", errorCode,
                                errorMessage);
                    }
                });
    }

    /**
     * Parses the supplied JSON text into a MigrationCodeVerifyResult before any request is made;
     * text that doesn't parse sends an ILLEGAL_DATA failure and Payment is never called.
     */
    public void requestMigration(String jsonDataString) {
        if (null == mPayment) {
            Log.e(TAG, "Payment is null");
            return;
        }
        MigrationCodeVerifyResult codeVerifyResult = null;
        try {
            codeVerifyResult = new MigrationCodeVerifyResult(jsonDataString);
        } catch (JSONException e) {
            UnityMessageSender.sendFailureMessage(
                    "requestMigration", PaymentError.ILLEGAL_DATA,
                    "Illegal data.");
            return;
        }

        mPayment.requestMigration(codeVerifyResult, new PaymentListener<Void>() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                UnityMessageSender.sendFailureMessage(
                        "requestMigration", errorCode,
                        errorMessage);
            }

            @Override
            public void onSuccess(Void v) {
                // Success carries no payload; the outcome of the migration itself is known only
                // from which of the two messages arrives.
                UnityMessageSender.sendSuccessMessage("requestMigration", null);
            }
        });
    }

    /**
     * Returns false after an error log when Payment isn't set up, otherwise Payment's own answer.
     */
    public boolean isDeviceChanged() {
        if (null == mPayment) {
            Log.e(TAG, "Payment is null.");
            return false;
        }
        return mPayment.isDeviceChanged();
    }

    /**
     * Refreshes the user token through Payment; both outcomes report under "updateUserToken" with
     * no success payload.
     */
    public void updateUserToken() {
        if (null == mPayment) {
            Log.e(TAG, "Payment is null");
            return;
        }
        mPayment.updateUserToken(new PaymentListener<Void>() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                UnityMessageSender.sendFailureMessage(
                        "updateUserToken", errorCode,
                        errorMessage);
            }

            @Override
            public void onSuccess(Void v) {
                UnityMessageSender.sendSuccessMessage("updateUserToken", null);
            }
        });
    }

    /**
     * Returns false when Payment isn't set up, so false does not by itself mean the device was
     * checked and found uncompromised.
     */
    public boolean isDeviceCompromised() {
        if (null == mPayment) {
            Log.e(TAG, "Payment is null.");
            return false;
        }
        return mPayment.isDeviceCompromised();
    }

    /**
     * Shop requests go straight to Shop.getInstance() without the mPayment guard; the product list
     * entry is sent unchanged under "queryForProductList".
     */
    public void queryProductList() {
        Shop.getInstance().queryProductList(new PaymentListener<ProductList>() {

            @Override
            public void onError(int errorCode, String errorMessage) {
                UnityMessageSender.sendFailureMessage(
                        "queryForProductList", errorCode,
                        errorMessage);
            }

            @Override
            public void onSuccess(ProductList data) {
                try {
                    UnityMessageSender.sendSuccessMessage(
                            "queryForProductList",
                            data.getEntry());
                } catch (JSONException e) {
                    UnityMessageSender.sendFailureMessage(
                            "queryForProductList", PaymentError.ILLEGAL_DATA,
                            "Illegal data.");
                }
            }
        });
    }

    /**
     * Builds a Product from JSON text; catching Exception rather than only JSONException makes any
     * construction failure end as an ILLEGAL_DATA message before Shop is called.
     */
    public void queryOrder(String productJsonString) {
        Product product = null;
        try {
            product = new Product(new JSONObject(productJsonString));
        } catch (Exception e) {
            UnityMessageSender.sendFailureMessage(
                    "queryForOrder", PaymentError.ILLEGAL_DATA,
                    "Illegal data.");
            return;
        }
        // OrderListener adds a third outcome: onSuccess and onNeedCautionBeforePurchase both send
        // a success under "queryForOrder", and the need_caution flag is the only field that tells
        // them apart.
        Shop.getInstance().queryOrder(product, new OrderListener() {

            @Override
            public void onError(int errorCode, String errorMessage) {
                UnityMessageSender.sendFailureMessage(
                        "queryForOrder", errorCode,
                        errorMessage);
            }

            @Override
            public void onSuccess(Order order) {
                try {
                    JSONObject jsonObject = getJsonOrder(order);
                    jsonObject.put("need_caution", false);
                    UnityMessageSender.sendSuccessMessage(
                            "queryForOrder", jsonObject);
                } catch (JSONException e) {
                    UnityMessageSender.sendFailureMessage(
                            "queryForOrder", PaymentError.ILLEGAL_DATA,
                            "Illegal data.");
                }
            }

            @Override
            public void onNeedCautionBeforePurchase(Order order){
                try {
                    JSONObject jsonObject = getJsonOrder(order);
                    // Overwrites the false that getJsonOrder set, so this path sends need_caution
                    // as true.
                    jsonObject.put("need_caution", true);
                    UnityMessageSender.sendSuccessMessage(
                            "queryForOrder", jsonObject);
                } catch (JSONException e) {
                    UnityMessageSender.sendFailureMessage(
                            "queryForOrder", PaymentError.ILLEGAL_DATA,
                            "Illegal data.");
                }
            }
        });
    }

    /**
     * Fetches a single unfinished order and sends it through getJsonOrder, so it has the same keys
     * as the orders from queryForOrder.
     */
    public void queryUnfinishedOrder() {
        Shop.getInstance().queryUnfinishedOrder(new PaymentListener<Order>() {

            @Override
            public void onError(int errorCode, String errorMessage) {
                UnityMessageSender.sendFailureMessage(
                        "queryUnfinishedOrder", errorCode,
                        errorMessage);
            }

            @Override
            public void onSuccess(Order data) {
                try {
                    UnityMessageSender.sendSuccessMessage(
                            "queryUnfinishedOrder",
                            getJsonOrder(data));
                } catch (JSONException e) {
                    UnityMessageSender.sendFailureMessage(
                            "queryUnfinishedOrder", PaymentError.ILLEGAL_DATA,
                            "Illegal data.");
                }
            }
        });
    }

    /**
     * Collects every unfinished order into {"orders": [...]}; an empty list sends an empty array,
     * and a JSON error on any one order fails the whole batch with ILLEGAL_DATA without sending a
     * partial list.
     */
    public void queryUnfinishedOrders() {
      Shop.getInstance().queryUnfinishedOrders(new PaymentListener<List<Order>>() {

        @Override
        public void onError(int errorCode, String errorMessage) {
          UnityMessageSender.sendFailureMessage(
              "queryUnfinishedOrders", errorCode,
              errorMessage);
        }

        @Override
        public void onSuccess(List<Order> data) {
          try {
              JSONArray jsonArray = new JSONArray();
              for (Order order : data) {
                JSONObject jsonObject = getJsonOrder(order);
                jsonArray.put(jsonObject);
              }
              JSONObject jsonObject = new JSONObject();
              jsonObject.put("orders", jsonArray);
              UnityMessageSender.sendSuccessMessage("queryUnfinishedOrders", jsonObject);
          } catch (JSONException e) {
            UnityMessageSender.sendFailureMessage(
                "queryUnfinishedOrders", PaymentError.ILLEGAL_DATA,
                "Illegal data.");
          }
        }
      });
    }

    /**
     * Shared order serializer: parses order.toString() as a JSON object, then sets need_caution to
     * false and writes purchase_id and product_id from the getters, overwriting same-named keys
     * from the string; a null getter value removes that key instead.
     */
    JSONObject getJsonOrder(Order order) throws JSONException {
      JSONObject jsonObject = new JSONObject(order.toString());
      jsonObject.put("need_caution", false);
      jsonObject.put("purchase_id", order.getPurchaseId());
      jsonObject.put("product_id", order.getProductId());
      return jsonObject;
    }

    /**
     * Each restore result becomes an object with order, success, error_code and error_message
     * inside a "results" array; a null error message drops the error_message key, since put
     * removes a key given null.
     */
    public void queryRestoreOrderResults() {
      Shop.getInstance().queryRestoreOrderResults(new PaymentListener<List<RestoreResult>>() {
        @Override
        public void onSuccess(List<RestoreResult> results) {
          try {
            JSONArray jsonArray = new JSONArray();
            for (RestoreResult result : results) {
              JSONObject jsonObject = new JSONObject();
              jsonObject.put("order", getJsonOrder(result.getOrder()));
              jsonObject.put("success", result.isSuccess());
              jsonObject.put("error_code", result.getErrorCode());
              jsonObject.put("error_message", result.getErrorMessage());
              jsonArray.put(jsonObject);
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("results", jsonArray);
            UnityMessageSender.sendSuccessMessage("queryRestoreOrderResults", jsonObject);
          } catch (JSONException e) {
            UnityMessageSender.sendFailureMessage("queryRestoreOrderResults", PaymentError.ILLEGAL_DATA, "Illegal data.");
          }
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
          UnityMessageSender.sendFailureMessage("queryRestoreOrderResults", errorCode, errorMessage);
        }
      });
    }

    /**
     * Hands the submitted-list JSON array text to Shop without parsing it here, and sends the
     * single matching order through getJsonOrder.
     */
    public void querySubmittedOrder(String submittedListJsonArrayString) {
      Shop.getInstance().querySubmittedOrder(submittedListJsonArrayString, new PaymentListener<Order>() {

        @Override
        public void onError(int errorCode, String errorMessage) {
          UnityMessageSender.sendFailureMessage(
              "querySubmittedOrder", errorCode,
              errorMessage);
        }

        @Override
        public void onSuccess(Order data) {
          try {
          UnityMessageSender.sendSuccessMessage(
              "querySubmittedOrder",
              getJsonOrder(data));
          } catch (JSONException e) {
          UnityMessageSender.sendFailureMessage(
              "querySubmittedOrder", PaymentError.ILLEGAL_DATA,
              "Illegal data.");
          }
        }
      });
    }

    /**
     * Rebuilds an Order from JSON text and starts the purchase on the Activity stored by
     * initializePayment; both outcomes report under "purchase" with no success payload.
     */
    public void submit(String orderJsonString) {
        Order order = null;
        try {
            order = new Order(orderJsonString);
        } catch (JSONException e) {
        }


        Shop.getInstance().submit(mActivity, order, new PaymentListener<Void>() {

            @Override
            public void onSuccess(Void v) {
                UnityMessageSender.sendSuccessMessage("purchase", null);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                UnityMessageSender.sendFailureMessage("purchase", errorCode, errorMessage);
            }
        });
    }

    /**
     * Forwards activity results to Shop and returns its boolean unchanged; it works without
     * mPayment because Shop is reached directly.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return Shop.getInstance().handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Confirms the pending purchase; the Boolean outcome is sent as the string "true" or "false"
     * under "status", matching resetAuthorizationWith.
     */
    public void confirmPurchaseTransaction() {
      Shop.getInstance().confirmPurchaseTransaction(new PaymentListener<Boolean>() {
        @Override
        public void onError(int errorCode, String errorMessage) {
          UnityMessageSender.sendFailureMessage("confirmPurchaseTransaction", errorCode, errorMessage);
        }

        @Override
        public void onSuccess(Boolean success) {
          try {
            JSONObject jsonObject = new JSONObject();
            if (success) {
              jsonObject.put("status", "true");
            } else {
              jsonObject.put("status", "false");
            }
            UnityMessageSender.sendSuccessMessage("confirmPurchaseTransaction", jsonObject);
          } catch (JSONException e) {
            UnityMessageSender.sendFailureMessage("confirmPurchaseTransaction", PaymentError.ILLEGAL_DATA, "Illegal data.");
          }
        }
      });
    }

    /**
     * Reports only that restoring finished: the Boolean from Shop is not forwarded, and success
     * always sends a null payload under "restoreOrder".
     */
    public void restorePurchaseTransaction() {
      Shop.getInstance().restorePurchaseTransaction(new PaymentListener<Boolean>() {
        @Override
        public void onError(int errorCode, String errorMessage) {
          UnityMessageSender.sendFailureMessage("restoreOrder", errorCode, errorMessage);
        }

        @Override
        public void onSuccess(Boolean success) {
          UnityMessageSender.sendSuccessMessage("restoreOrder", null);
        }
      });
    }

    /**
     * Parses the product the same way queryOrder does, with any exception ending as ILLEGAL_DATA
     * before Shop is asked about the purchase alert.
     */
    public void queryPurchaseAlert(String productJsonString) {
      Product product = null;
      try {
        product = new Product(new JSONObject(productJsonString));
      } catch (Exception e) {
        UnityMessageSender.sendFailureMessage("queryPurchaseAlert", PaymentError.ILLEGAL_DATA, "Illegal data.");
        return;
      }

      PaymentListener<PurchaseAlert> callback = new PaymentListener<PurchaseAlert>() {
        // Keeping the name in the listener lets the success, JSON-failure and library-error paths
        // share one callback name; the later listeners follow the same pattern.
        private String mCallbackName = "queryPurchaseAlert";
        @Override
        public void onSuccess(PurchaseAlert alert) {
          JSONObject jsonAlert = new JSONObject();
          try {
            // Keys in this payload are camelCase, unlike the snake_case keys of the order and
            // migration payloads, so receivers must not assume one naming style.
            jsonAlert.put("totalAmount", alert.getTotalAmount());
            jsonAlert.put("thresholdAmount", alert.getThresholdAmount());
            jsonAlert.put("price", alert.getPrice());
            jsonAlert.put("purchaseAlert", alert.isPurchaseAlert());
            jsonAlert.put("displayAlert", alert.isDisplayAlert());
            UnityMessageSender.sendSuccessMessage(mCallbackName, jsonAlert);
          } catch (JSONException e) {
            UnityMessageSender.sendFailureMessage(mCallbackName, PaymentError.ILLEGAL_DATA, "Illegal data.");
          }
        }
        @Override
        public void onError(int errorCode, String errorMessage) {
          UnityMessageSender.sendFailureMessage(mCallbackName, errorCode, errorMessage);
        }
      };

      Shop.getInstance().queryPurchaseAlert(product, callback, "UTF-8");
    }

    /**
     * The Shop method is getPurchaseAlertSetting while the callback name is
     * "queryPurchaseAlertSetting"; the payload carries the purchaseAlert flag and thresholdAmount.
     */
    public void queryPurchaseAlertSetting() {
      PaymentListener<PurchaseAlertSetting> callback = new PaymentListener<PurchaseAlertSetting>() {
        private String mCallbackName = "queryPurchaseAlertSetting";
        @Override
        public void onSuccess(PurchaseAlertSetting setting) {
          JSONObject jsonSetting = new JSONObject();
          try {
            jsonSetting.put("purchaseAlert", setting.isPurchaseAlert());
            jsonSetting.put("thresholdAmount", setting.getThresholdAmount());
            UnityMessageSender.sendSuccessMessage(mCallbackName, jsonSetting);
          } catch (JSONException e) {
            UnityMessageSender.sendFailureMessage(mCallbackName, PaymentError.ILLEGAL_DATA, "Illegal data.");
          }
        }
        @Override
        public void onError(int errorCode, String errorMessage) {
          UnityMessageSender.sendFailureMessage(mCallbackName, errorCode, errorMessage);
        }
      };

      Shop.getInstance().getPurchaseAlertSetting(callback);
    }

    /**
     * Forwards the enabled flag and the threshold as a double with no range check here, so any
     * value, negative included, reaches Shop as given.
     */
    public void updatePurchaseAlertSetting(boolean enabled, double thresholdAmount) {
      PaymentListener<Void> callback = new PaymentListener<Void>() {
        private String mCallbackName = "updatePurchaseAlertSetting";
        @Override
        public void onSuccess(Void v) {
          UnityMessageSender.sendSuccessMessage(mCallbackName, null);
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
          UnityMessageSender.sendFailureMessage(mCallbackName, errorCode, errorMessage);
        }
      };

      Shop.getInstance().updatePurchaseAlertSetting(enabled, thresholdAmount, callback, "UTF-8");
    }

    /**
     * Flattens each Ticket into five keys inside {"tickets": [...]}; an empty ticket list sends an
     * empty array, and a JSON error on any ticket fails the whole message.
     */
    public void queryTicketStatus() {
      PaymentListener<TicketList> callback = new PaymentListener<TicketList>() {
        private String mCallbackName = "queryTicketStatus";
        @Override
        public void onSuccess(TicketList ticketList) {
          try {
            JSONArray ticketArray = new JSONArray();
            for (Ticket ticket : ticketList.getTickets()) {
              JSONObject jsonTicket = new JSONObject();
              jsonTicket.put("amenityLabel", ticket.getAmenityLabel());
              jsonTicket.put("ticketStartDatetime", ticket.getTicketStartDatetime());
              jsonTicket.put("ticketEndDatetime", ticket.getTicketEndDatetime());
              jsonTicket.put("allowNextPurchase", ticket.getAllowNextPurchase());
              jsonTicket.put("validDays", ticket.getValidDays());
              ticketArray.put(jsonTicket);
            }

            JSONObject jsonList = new JSONObject();
            jsonList.put("tickets", ticketArray);

            UnityMessageSender.sendSuccessMessage(mCallbackName, jsonList);
          } catch (JSONException e) {
            UnityMessageSender.sendFailureMessage(mCallbackName, PaymentError.ILLEGAL_DATA, "Illegal data.");
          }
        }
        @Override
        public void onError(int errorCode, String errorMessage) {
          UnityMessageSender.sendFailureMessage(mCallbackName, errorCode, errorMessage);
        }
      };

      Shop.getInstance().queryTicketStatus(callback);
    }

    /**
     * Same shape as queryProductList but for subscription products, reported under
     * "querySubscriptionProductList".
     */
    public void querySubscriptionProductList() {
      Shop.getInstance().querySubscriptionProductList(new PaymentListener<ProductList>() {
        @Override
        public void onError(int errorCode, String errorMessage) {
          UnityMessageSender.sendFailureMessage(
              "querySubscriptionProductList", errorCode,
              errorMessage);
        }

        @Override
        public void onSuccess(ProductList data) {
          try {
            UnityMessageSender.sendSuccessMessage(
                "querySubscriptionProductList",
                data.getEntry());
          } catch (JSONException e) {
            UnityMessageSender.sendFailureMessage(
                "querySubscriptionProductList", PaymentError.ILLEGAL_DATA,
                "Illegal data.");
          }
        }
      });
    }

    /**
     * Wraps the subscription array entry under "subscriptions"; building finishes before sending,
     * so a JSON error sends only the ILLEGAL_DATA message and returns.
     */
    public void querySubscriptionStatus() {
      PaymentListener<SubscriptionList> callback = new PaymentListener<SubscriptionList>() {
        private String mCallbackName = "querySubscriptionStatus";
        @Override
        public void onSuccess(SubscriptionList subscriptionList) {
          JSONObject response = new JSONObject();
          try {
            response.put("subscriptions", subscriptionList.getArrayEntry());
          } catch (JSONException e) {
            UnityMessageSender.sendFailureMessage(mCallbackName, PaymentError.ILLEGAL_DATA, "Illegal data.");
            return;
          }

          UnityMessageSender.sendSuccessMessage(mCallbackName, response);
        }
        @Override
        public void onError(int errorCode, String errorMessage) {
          UnityMessageSender.sendFailureMessage(mCallbackName, errorCode, errorMessage);
        }
      };

      Shop.getInstance().querySubscriptionStatus(callback);
    }

    /**
     * offset and limit go straight to Shop for paging without checks, and the history entry is
     * sent unchanged.
     */
    public void querySubscriptionHistory(int offset, int limit) {
      PaymentListener<SubscriptionHistory> callback = new PaymentListener<SubscriptionHistory>() {
        private String mCallbackName = "querySubscriptionHistory";
        @Override
        public void onSuccess(SubscriptionHistory subscriptionHistory) {
          JSONObject response = null;
          try {
            response = subscriptionHistory.getEntry();
          } catch (JSONException e) {
            UnityMessageSender.sendFailureMessage(mCallbackName, PaymentError.ILLEGAL_DATA, "Illegal data.");
            return;
          }

          UnityMessageSender.sendSuccessMessage(mCallbackName, response);
        }
        @Override
        public void onError(int errorCode, String errorMessage) {
          UnityMessageSender.sendFailureMessage(mCallbackName, errorCode, errorMessage);
        }
      };

      Shop.getInstance().querySubscriptionHistory(offset, limit, callback);
    }

    public void queryBalance(int unitId) {
      // -1 selects the overload without a unit; any other value, other negatives included, queries
      // that unit. For example queryBalance(-1) calls queryBalance(listener) and queryBalance(3)
      // calls queryBalance(3, listener), and both report under "queryBalance".
      if (unitId == -1) {
        DepositBook.getInstance().queryBalance(new PaymentListener<Balance>() {
          @Override
          public void onError(int errorCode, String errorMessage) {
            UnityMessageSender.sendFailureMessage(
                "queryBalance", errorCode,
                errorMessage);
          }

          @Override
          public void onSuccess(Balance data) {
            try {
              UnityMessageSender.sendSuccessMessage(
                  "queryBalance",
                  data.getEntry());
            } catch (JSONException e) {
              UnityMessageSender.sendFailureMessage(
                  "queryBalance", PaymentError.ILLEGAL_DATA,
                  "Illegal data.");
            }
          }
        });
      } else {
        DepositBook.getInstance().queryBalance(unitId, new PaymentListener<Balance>() {
          @Override
          public void onError(int errorCode, String errorMessage) {
            UnityMessageSender.sendFailureMessage(
                "queryBalance", errorCode,
                errorMessage);
          }

          @Override
          public void onSuccess(Balance data) {
            try {
              UnityMessageSender.sendSuccessMessage(
                  "queryBalance",
                  data.getEntry());
            } catch (JSONException e) {
              UnityMessageSender.sendFailureMessage(
                  "queryBalance", PaymentError.ILLEGAL_DATA,
                  "Illegal data.");
            }
          }
        });
      }
    }

    /**
     * Paged deposit history, reported under "queryTransactionHistory" rather than this method's
     * name; offset and limit pass through unchanged.
     */
    public void queryHistory(int offset, int limit) {
      DepositBook.getInstance().queryHistory(offset, limit, new PaymentListener<TransactionHistory>() {
        @Override
        public void onError(int errorCode, String errorMessage) {
          UnityMessageSender.sendFailureMessage(
              "queryTransactionHistory", errorCode,
              errorMessage);
        }

        @Override
        public void onSuccess(TransactionHistory transactionHistory) {
          try {
          UnityMessageSender.sendSuccessMessage(
              "queryTransactionHistory",
              transactionHistory.getEntry());
          } catch (JSONException e) {
          UnityMessageSender.sendFailureMessage(
              "queryTransactionHistory", PaymentError.ILLEGAL_DATA,
              "Illegal data.");
          }
        }
      });
    }

    /**
     * Fetches the refundable balance; its entry JSON is sent unchanged, with ILLEGAL_DATA if the
     * entry can't be built.
     */
    public void queryRefundBalance() {
      DepositBook.getInstance().queryRefundBalance(new PaymentListener<RefundBalance>() {
        @Override
        public void onError(int errorCode, String errorMessage) {
          UnityMessageSender.sendFailureMessage(
              "queryRefundBalance", errorCode,
              errorMessage);
        }

        @Override
        public void onSuccess(RefundBalance refundBalance) {
          try {
          JSONObject jsonObject = refundBalance.getEntry();
          UnityMessageSender.sendSuccessMessage(
              "queryRefundBalance",
              jsonObject);
          } catch (JSONException e) {
          UnityMessageSender.sendFailureMessage(
              "queryRefundBalance", PaymentError.ILLEGAL_DATA,
              "Illegal data.");
          }
        }
      });
    }

    /**
     * page, size, order and descending go to DepositBook unchanged; order is an int whose values
     * aren't checked here.
     */
    public void queryBalanceUnitList(int page, int size, int order, boolean descending) {
      PaymentListener<BalanceUnitList> callback = new PaymentListener<BalanceUnitList>() {
        private String mCallbackName = "queryBalanceUnitList";
        @Override
        public void onSuccess(BalanceUnitList balanceUnitList) {
          try {
            UnityMessageSender.sendSuccessMessage(
                mCallbackName,
                balanceUnitList.getEntry());
          } catch (JSONException e) {
            UnityMessageSender.sendFailureMessage(
                mCallbackName, PaymentError.ILLEGAL_DATA,
                "Illegal data.");
          }
        }
        @Override
        public void onError(int errorCode, String errorMessage) {
          UnityMessageSender.sendFailureMessage(
              mCallbackName, errorCode,
              errorMessage);
        }
      };

      DepositBook.getInstance().queryBalanceUnitList(page, size, order, descending, callback);
    }

    /**
     * Same parameters and handling as queryBalanceUnitList, but for the per-unit transaction
     * history.
     */
    public void queryBalanceUnitHistory(int page, int size, int order, boolean descending) {
      PaymentListener<BalanceUnitTransactionHistory> callback = new PaymentListener<BalanceUnitTransactionHistory>() {
        private String mCallbackName = "queryBalanceUnitHistory";
        @Override
        public void onSuccess(BalanceUnitTransactionHistory balanceUnitTransactionHistory) {
          try {
            UnityMessageSender.sendSuccessMessage(
                mCallbackName,
                balanceUnitTransactionHistory.getEntry());
          } catch (JSONException e) {
            UnityMessageSender.sendFailureMessage(
                mCallbackName, PaymentError.ILLEGAL_DATA,
                "Illegal data.");
          }
        }
        @Override
        public void onError(int errorCode, String errorMessage) {
          UnityMessageSender.sendFailureMessage(
              mCallbackName, errorCode,
              errorMessage);
        }
      };

      DepositBook.getInstance().queryBalanceUnitHistory(page, size, order, descending, callback);
    }

    /**
     * Synchronous getter; this and the store type, device ID, country and currency getters return
     * null after an error log when Payment isn't set up.
     */
    public String getAppId() {
        if (null == mPayment) {
            Log.e(TAG, "Payment is null.");
            return null;
        }
        return mPayment.getAppId();
    }

    public String getStoreType() {
        if (null == mPayment) {
            Log.e(TAG, "Payment is null.");
            return null;
        }
        return mPayment.getStoreType();
    }

    public String getDeviceId() {
        if (null == mPayment) {
            Log.e(TAG, "Payment is null.");
            return null;
        }
        return mPayment.getDeviceId();
    }

    /**
     * Looks up a PaymentError for a code and returns it as JSON text with error_code,
     * error_message, error_level and error_location; unlike the asynchronous methods, the result
     * is returned rather than sent as a message.
     */
    public String getError(int errorCodeToHandle) {
        if (null == mPayment) {
            Log.e(TAG, "Payment is null.");
            return null;
        }
        PaymentError error = mPayment.getError(errorCodeToHandle);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("error_code", error.getErrorCode())
                    .put("error_message", error.getErrorMessage())
                    .put("error_level", error.getErrorLevel())
                    .put("error_location", error.getErrorLocation());
        } catch (JSONException e) {
            // A JSON failure yields null, the same value as the missing-Payment case, so callers
            // can't tell the two apart.
            return null;
        }
        return jsonObject.toString();
    }

    /**
     * Device check results go out under "verifyDevice" as one flat object, plus an integrity block
     * when one exists.
     */
    public void verifyDevice() {
        // Uses Payment.getInstance() directly rather than mPayment, so the guard checks that instance.
        if (null == Payment.getInstance()) {
            Log.e(TAG, "Payment is null.");
            return;
        }
        Payment.getInstance().verifyDevice(new PaymentListener<DeviceVerifyResult>() {
            @Override
            public void onSuccess(DeviceVerifyResult result) {
              JSONObject jsonObject;
              try {
                jsonObject = new JSONObject();
                // Top-level keys mirror DeviceVerifyResult's getters; bundle_id comes from
                // getPackageName, and the chained puts stop at the first JSONException.
                jsonObject.put("verify_result_code", result.getVerifyResultCode())
                    .put("compromised", result.isCompromised())
                    .put("emulator", result.isEmulator())
                    .put("debug", result.isDebug())
                    .put("installer", result.getInstaller())
                    .put("bundle_id", result.getPackageName())
                    .put("app_version", result.getAppVersion())
                    .put("os_version", result.getOsVersion());

                DeviceVerifyResult.IntegrityResult integrityResult = result.getIntegrityResult();
                // integrity_entry is added only when an integrity result exists, so the receiver
                // must treat that key as optional.
                if (integrityResult != null) {
                  JSONObject integrityEntry = new JSONObject();
                  integrityEntry.put("verify_result_code", integrityResult.getVerifyResultCode())
                      .put("device_recognition_verdict", integrityResult.getDeviceRecognitionVerdict())
                      .put("app_recognition_verdict", integrityResult.getAppRecognitionVerdict())
                      .put("app_licensing_verdict", integrityResult.getAppLicensingVerdict());
                  jsonObject.put("integrity_entry", integrityEntry);
                }
              } catch (JSONException e) {
                UnityMessageSender.sendFailureMessage("verifyDevice", PaymentError.ILLEGAL_DATA, "Illegal data.");
                return;
              }
              UnityMessageSender.sendSuccessMessage("verifyDevice", jsonObject);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                UnityMessageSender.sendFailureMessage("verifyDevice", errorCode, errorMessage);
            }
        });
    }

    /**
     * Requests the active device info; getJson is sent without a try block because it throws no
     * checked JSONException, unlike the getEntry calls elsewhere.
     */
    public void requestActiveDeviceInfo() {
      if (null == mPayment) {
        Log.e(TAG, "Payment is null.");
        return;
      }
      mPayment.requestActiveDeviceInfo(new PaymentListener<LinkedDeviceInfo>() {
        @Override
        public void onError(int errorCode, String errorMessage) {
          UnityMessageSender.sendFailureMessage(
              "requestActiveDeviceInfo", errorCode,
              errorMessage);
        }

        @Override
        public void onSuccess(LinkedDeviceInfo linkedDeviceInfo) {
          UnityMessageSender.sendSuccessMessage(
              "requestActiveDeviceInfo",
              linkedDeviceInfo.getJson());
        }
      });
    }

    /**
     * Makes this device the active one through Payment and sends the resulting LinkedDeviceInfo
     * JSON under "updateActiveDevice".
     */
    public void updateActiveDevice() {
      if (null == mPayment) {
        Log.e(TAG, "Payment is null.");
        return;
      }
      mPayment.updateActiveDevice(new PaymentListener<LinkedDeviceInfo>() {
        @Override
        public void onError(int errorCode, String errorMessage) {
          UnityMessageSender.sendFailureMessage(
              "updateActiveDevice", errorCode,
              errorMessage);
        }

        @Override
        public void onSuccess(LinkedDeviceInfo linkedDeviceInfo) {
          UnityMessageSender.sendSuccessMessage(
              "updateActiveDevice",
              linkedDeviceInfo.getJson());
        }
      });
    }

    public String getCountryCode() {
        if (null == mPayment) {
            Log.e(TAG, "Payment is null.");
            return null;
        }
        return mPayment.getCountryCode();
    }

    public String getCurrencyCode() {
        if (null == mPayment) {
            Log.e(TAG, "Payment is null.");
            return null;
        }
        return mPayment.getCurrencyCode();
    }

    /**
     * Debug switch that writes the static PurchaseSettings flag directly, needing neither mPayment
     * nor Shop; the value stays for the life of the process until set again.
     */
    public void debugSetForceFailPurchaseCommit(boolean flag) {
      PurchaseSettings.sForceFailPurchaseCommit = flag;
    }

    /**
     * Same direct static write as the other debug switches, for the skip-consume flag.
     */
    public void debugSetSkipConsumePurchase(boolean flag) {
      PurchaseSettings.sSkipConsumePurchase = flag;
    }

    /**
     * Same direct static write, for the product-list priority flag.
     */
    public void debugGameLibProductListPriority(boolean flag) {
      PurchaseSettings.sPrioritizeGameLibProductList = flag;
    }

    /**
     * Asks Shop to cancel an in-progress submit on the stored Activity and returns Shop's answer.
     */
    public boolean tryCancelingSubmit() {
      return Shop.getInstance().tryCancelingSubmit(this.mActivity);
    }

    /**
     * Uses preprocess as the mPayment guard; false means either Payment isn't set up or
     * Payment.sendLogOnce itself returned false.
     */
    public boolean sendLogOnce(String eventType, String key, String json) {
      if (!preprocess("sendLogOnce")) return false;
      return this.mPayment.sendLogOnce(eventType, key, json);
    }

    /**
     * Overload that adds a float rate, passed through unchanged to Payment.
     */
    public boolean sendLogOnce(String eventType, String key, String json, float rate) {
      if (!preprocess("sendLogOnce")) return false;
      return this.mPayment.sendLogOnce(eventType, key, json, rate);
    }

    /**
     * Returns false when Payment isn't set up, so false does not by itself mean an existing
     * player.
     */
    public boolean isNewPlayer() {
      if (null == mPayment) {
        Log.e(TAG, "Payment is null.");
        return false;
      }
      return mPayment.isNewPlayer();
    }

    /**
     * Does nothing beyond the log when Payment isn't set up, so a value set before
     * initializePayment is not stored.
     */
    public void setConfig(String key, String value) {
      if (!preprocess("setConfig")) return;
      this.mPayment.setConfig(key, value);
    }

    /**
     * Returns null when Payment isn't set up, the same value an absent key may produce from
     * Payment.
     */
    public String getConfig(String key) {
      if (!preprocess("getConfig")) return null;
      return this.mPayment.getConfig(key);
    }

    /* QR Migration Start */
    public void initializeMigration() {
      // The same string serves as the guard label and as the callback name, so every method in the
      // QR migration group reports under its own Java method name.
      String METHOD = "initializeMigration";
      if (!preprocess(METHOD)) return;
      // VoidPaymentListener reports success with a null payload and failure with the library's
      // code and message.
      mPayment.initializeMigration(new VoidPaymentListener(METHOD));
    }

    public void requestQrMigrationAccessToken(String code, String state) {
      String METHOD = "requestQrMigrationAccessToken";
      if (!preprocess(METHOD)) return;
      // StringPaymentListener wraps the returned string as {"access_token": value} under
      // "requestQrMigrationAccessToken".
      mPayment.requestQrMigrationAccessToken(code, state, new StringPaymentListener(METHOD, "access_token"));
    }

    public void generateQrMigrationToken(String password) {
      String METHOD = "generateQrMigrationToken";
      if (!preprocess(METHOD)) return;
      // Generates a migration token protected by the password; success carries no payload.
      mPayment.generateQrMigrationToken(password, new VoidPaymentListener(METHOD));
    }

    public void queryQrMigrationToken() {
      String METHOD = "queryQrMigrationToken";
      if (!preprocess(METHOD)) return;
      // The queried token comes back wrapped as {"migration_token": value}.
      mPayment.queryQrMigrationToken(new StringPaymentListener(METHOD, "migration_token"));
    }

    public void requestQrMigrationApproval(String token) {
      String METHOD = "requestQrMigrationApproval";
      if (!preprocess(METHOD)) return;
      // Approval, submit, migration, cancel and timeout requests in this group all report through
      // VoidPaymentListener with no success payload.
      mPayment.requestQrMigrationApproval(token, new VoidPaymentListener(METHOD));
    }

    public void requestSimpleQrMigrationSubmit(String token) {
      String METHOD = "requestSimpleQrMigrationSubmit";
      if (!preprocess(METHOD)) return;
      mPayment.requestSimpleQrMigrationSubmit(token, new VoidPaymentListener(METHOD));
    }

    public void requestQrMigration() {
      String METHOD = "requestQrMigration";
      if (!preprocess(METHOD)) return;
      mPayment.requestQrMigration(new VoidPaymentListener(METHOD));
    }

    public void requestQrMigrationCancel(String token) {
      String METHOD = "requestQrMigrationCancel";
      if (!preprocess(METHOD)) return;
      mPayment.requestQrMigrationCancel(token, new VoidPaymentListener(METHOD));
    }

    public void requestQrMigrationTimeout() {
      String METHOD = "requestQrMigrationTimeout";
      if (!preprocess(METHOD)) return;
      mPayment.requestQrMigrationTimeout(new VoidPaymentListener(METHOD));
    }
    /* QR Migration End */
    /* CaptchaHandling Start */
    public void tryCaptchaAuth(int type) {
      String METHOD = "tryCaptchaAuth";
      if (!preprocess(METHOD)) return;
      // The captcha token comes back as {"token": value}; type passes through unchanged.
      mPayment.tryCaptchaAuth(type, new StringPaymentListener(METHOD, "token"));
    }
    /* CaptchaHandling End */

  /* SecureBridge Start */
  public void requestSecurebridgeJwt(Map<String, String> params, boolean captchaUsage, String sitekey,
                                     int type, String token) {
    String METHOD = "requestSecurebridgeJwt";
    if (!preprocess(METHOD)) return;
    // params, captchaUsage, sitekey, type and token pass through unchanged; the resulting JWT
    // arrives as {"token": value} under "requestSecurebridgeJwt".
    mPayment.requestSecurebridgeJwt(params, captchaUsage, sitekey, type, token, new StringPaymentListener(METHOD, "token"));
  }

  public void validateSecurebridgeJwt(String token, String dataset) {
    String METHOD = "validateSecurebridgeJwt";
    if (!preprocess(METHOD)) return;
    // The Map result is copied key by key into a JSONObject; that constructor throws no checked
    // JSONException, so this listener has no ILLEGAL_DATA path.
    mPayment.validateSecurebridgeJwt(token, dataset, new PaymentListener<Map<String, String>>() {

      @Override
      public void onSuccess(Map<String, String> data) {
        UnityMessageSender.sendSuccessMessage("validateSecurebridgeJwt",
            new JSONObject(data));
      }

      @Override
      public void onError(int errorCode, String errorMessage) {
        UnityMessageSender.sendFailureMessage("validateSecurebridgeJwt",
            errorCode, errorMessage);
      }
    });
  }
  /* SecureBridge End */

  /* WebView Start */
  public boolean tryExecuteWebUICallback() {
    // Returns false when Payment isn't set up, otherwise Payment's own answer.
    if (null == mPayment) {
      Log.e(TAG, "Payment is null.");
      return false;
    }
    return mPayment.tryExecuteWebUICallback();
  }
  /* WebView End */

    /* Platform tutorial Start */
    public void notifyTutorialCompletion() {
      // No listener is passed and no message is sent back, so the game learns nothing about the
      // outcome.
      if (!preprocess("notifyTutorialCompletion")) return;
      mPayment.notifyTutorialCompletion();
    }
    /* Platform tutorial End */

    private boolean preprocess(String method) {
      // Shared guard for the newer methods: it logs and returns false while mPayment is null, and
      // each caller then returns early with its default value.
      if (null == mPayment) {
        Log.e(TAG, "Payment is null.");
        return false;
      }
      return true;
    }

    /**
     * Reusable listener for requests without a result value: success sends the stored method name
     * with a null payload, failure forwards the code and message.
     */
    class VoidPaymentListener implements PaymentListener<Void> {
      /**
       * Callback name used for both outcomes of the request this listener serves.
       */
      private String method;
      public VoidPaymentListener(String method) {
        this.method = method;
      }

      @Override
      public void onSuccess(Void v) {
        UnityMessageSender.sendSuccessMessage(method, null);
      }

      @Override
      public void onError(int errorCode, String errorMessage) {
        UnityMessageSender.sendFailureMessage(method, errorCode, errorMessage);
      }
    }

    /**
     * Reusable listener for string results that wraps the value under parameterKey; for example,
     * parameterKey "token" and value "abc" give {"token":"abc"}, and a null value leaves the
     * object empty because put removes null keys.
     */
    class StringPaymentListener implements PaymentListener<String> {
      private String method;
      /**
       * JSON key for the returned string, such as "access_token", "migration_token" or "token".
       */
      private String parameterKey;
      public StringPaymentListener(String method, String parameterKey) {
        this.method = method;
        this.parameterKey = parameterKey;
      }

      @Override
      public void onSuccess(String data) {
        try {
          JSONObject jsonObject = new JSONObject();
          jsonObject.put(parameterKey, data);
          UnityMessageSender.sendSuccessMessage(method, jsonObject);
        } catch (JSONException e) {
          // A JSON error while wrapping turns the success into an ILLEGAL_DATA failure under the
          // same callback name.
          UnityMessageSender.sendFailureMessage(method, PaymentError.ILLEGAL_DATA, "Illegal data.");
        }
      }

      @Override
      public void onError(int errorCode, String errorMessage) {
        UnityMessageSender.sendFailureMessage(method, errorCode, errorMessage);
      }
    }
}
