/*
 * Drives UnityPluginPayment through UnityHost as Unity would. run builds the call text from
 * JSON-encoded arguments. answer checks that exactly one message reached Unity's OnMessage and
 * reduces it to "name payload" or "name code message". setUp clears the plugin, Payment and Shop
 * singletons by field name, so each test starts uninitialized. initialize performs the order most
 * calls need: initializePayment, then authorize.
 */
package net.talveren.gamelib.ggllibraryunity;

import static net.talveren.gamelib.payment.PaymentTestSupport.paid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.talveren.gamelib.core.GLDev;
import net.talveren.gamelib.payment.Payment;
import net.talveren.gamelib.payment.PaymentTestSupport;
import net.talveren.gamelib.payment.internal.BillingManager;
import net.talveren.gamelib.payment.internal.BillingService;
import net.talveren.gamelib.payment.shop.Shop;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unityhost.UnityHost;

@RunWith(RobolectricTestRunner.class)
public class UnityPluginPaymentTest {
    /**
     * Prefix of the line the host prints for each message sent to Unity. answer reads the message
     * JSON that follows it.
     */
    private static final String SENT = "UnitySendMessage UnityPluginPayment.OnMessage ";
    /**
     * Log line printed when a plugin call arrives while its Payment is null, that is, before
     * initialization.
     */
    private static final String NULL_LOG = "E/UnityPluginPayment: Payment is null";
    private static final String GEMS = "{\"product_id\": \"gem_500\"}";
    private UnityHost host;

    @Before
    public void setUp() throws Exception {
        PaymentTestSupport.reset(UnityPluginPayment.class, "sUnityPluginPayment");
        PaymentTestSupport.reset(Payment.class, "sInstance");
        PaymentTestSupport.reset(Shop.class, "sInstance");
        // GLDev properties are static and outlive each test, so the lifecycle_id kept there is
        // dropped.
        GLDev.Properties.values.remove("lifecycle_id");
        host = new UnityHost().start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Calls UnityPluginPayment.method(args) as Unity does; returns what the host printed. */
    private String run(String method, Object... args) throws Exception {
        // The arguments become a JSON array with its brackets cut off. For example,
        // ("queryHistory", 0, 10) gives "UnityPluginPayment.queryHistory(0,10)", and strings
        // arrive quoted.
        String list = new JSONArray(Arrays.asList(args)).toString();
        return host.run("UnityPluginPayment." + method + "(" + list.substring(1, list.length() - 1) + ")");
    }

    /** The one message the call sent Unity: "name payload", or "name code message" for a failure. */
    private String answer(String method, Object... args) throws Exception {
        String out = run(method, args);
        int at = out.indexOf(SENT);
        // Exactly one message: a first occurrence must exist and a search after it must find none.
        assertTrue(out, at >= 0 && out.indexOf(SENT, at + 1) < 0);
        // The message JSON runs from the end of the prefix to the end of that line.
        JSONObject message = new JSONObject(out.substring(at + SENT.length(), out.indexOf('\n', at)).trim());
        // result must agree with the payload: "success" when a payload is present, "failure"
        // otherwise.
        assertEquals(message.has("payload") ? "success" : "failure", message.get("result"));
        return message.get("name") + " " + (message.has("payload") ? message.get("payload")
                : message.get("error_code") + " " + message.get("error_message"));
    }

    private static JSONObject payload(String answer) throws Exception {
        // Drops the message name up to the first space, leaving the payload JSON.
        return new JSONObject(answer.substring(answer.indexOf(' ') + 1));
    }

    private void initialize() throws Exception {
        assertTrue(run("initializePayment", "activity", "game1", "${server}", new JSONObject()).contains("= true"));
        // A successful authorize answers payment_initialized with a null payload.
        assertEquals("payment_initialized null", answer("authorize", "key"));
    }

    @Test
    public void sessionFromUnity() throws Exception {
        initialize();
        assertTrue(answer("queryProductList").startsWith("queryForProductList {\"products\":[{\"product_id\":\"gem_100\""));
        String order = answer("queryOrder", "{\"product_id\": \"gem_100\"}");
        // With no purchase alert set yet, the order is not marked need_caution.
        assertTrue(order, order.startsWith("queryForOrder {") && !payload(order).getBoolean("need_caution"));
        // Unity hands the order back; the billing stand-in leaves it unpaid
        assertEquals("purchase 17100 The payment transaction is cancelled", answer("submit", payload(order).toString()));
        assertEquals("queryBalance {\"balances\":[]}", answer("queryBalance", -1));
    }

    @Test
    public void messageNamesAndPayloadShapes() throws Exception {
        initialize();
        // The uuid is read after initialization so the cleared_uuid answer below can be compared
        // with it.
        String uuid = Payment.getInstance().getUuid();
        assertEquals("registerXUserID null", answer("registerXuid", "x1", "t1"));
        assertEquals("queryXUserId {\"xuid\":\"x1\"}", answer("queryXuid", 5000));
        assertTrue(answer("requestMigrationCode", 5000).matches("requestMigrationCode \\{\"migration_code\":\"\\w+\"\\}"));
        // Its answer is not checked. It only registers the account so the clear call has one to
        // clear.
        answer("registerMigration3rdPartyUserAccount", 1, "fb1", "t1");
        assertEquals("clearMigration3rdPartyUserAccount {\"cleared_uuid\":\"" + uuid + "\"}",
                answer("clearMigration3rdPartyUserAccount", 1, "fb1", "t1"));
        assertTrue(answer("queryHistory", 0, 10).startsWith("queryTransactionHistory {"));
        assertEquals("restoreOrder 17000 There is no remain order", answer("restorePurchaseTransaction"));

        // Alert on with threshold 500: gem_100 stays unflagged, while gem_500 costs 600, and 0
        // spent plus 600 passes 500, so it is flagged.
        answer("updatePurchaseAlertSetting", true, 500);
        assertFalse(payload(answer("queryOrder", "{\"product_id\": \"gem_100\"}")).getBoolean("need_caution"));
        assertTrue(payload(answer("queryOrder", GEMS)).getBoolean("need_caution"));
        assertEquals("queryPurchaseAlert {\"totalAmount\":0,\"thresholdAmount\":500,\"price\":600,"
                + "\"purchaseAlert\":true,\"displayAlert\":true}", answer("queryPurchaseAlert", GEMS));

        assertEquals("resetAuthorization {\"status\":\"true\"}", answer("resetAuthorizationWith"));
        // A second reset in a row answers "false".
        assertEquals("resetAuthorization {\"status\":\"false\"}", answer("resetAuthorizationWith"));
    }

    @Test
    public void confirmedPurchasesAnswerStatusAsText() throws Exception {
        initialize();
        List<Purchase> owned = new ArrayList<>();
        BillingResult ok = BillingResult.newBuilder().setResponseCode(0).build();
        // A store that test code paid in.
        BillingService billing = ((BillingManager) Shop.getInstance().purchaseHandler).billing;
        // Every purchase query answers response code 0 with the current contents of owned, and
        // every consume succeeds for the given token. Adding to owned therefore changes the next
        // confirm.
        billing.billingClient = new BillingClient(billing) {
            @Override
            public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
                l.onQueryPurchasesResponse(ok, owned);
            }

            @Override
            public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
                l.onConsumeResponse(ok, params.getPurchaseToken());
            }
        };
        String uuid = Payment.getInstance().getUuid();
        owned.add(paid("gem_100", "t1", 0, uuid));
        assertEquals("confirmPurchaseTransaction {\"status\":\"true\"}", answer("confirmPurchaseTransaction"));
        // pending: not committed
        owned.add(paid("gem_500", "t2", 4, uuid));
        // With the pending purchase among those owned, status turns "false".
        assertEquals("confirmPurchaseTransaction {\"status\":\"false\"}", answer("confirmPurchaseTransaction"));
        JSONObject result = payload(answer("queryRestoreOrderResults")).getJSONArray("results").getJSONObject(0);
        JSONObject order = result.getJSONObject("order");
        // The restore result records the pending gem_500 purchase as failed with code 17101.
        assertEquals("false 17101 gem_500 false", result.get("success") + " " + result.get("error_code") + " "
                + order.get("product_id") + " " + order.get("need_caution"));
        JSONObject unfinished = payload(answer("queryUnfinishedOrders")).getJSONArray("orders").getJSONObject(0);
        // The unfinished order is the same purchase as the failed restore result.
        assertEquals(order.get("purchase_id"), unfinished.get("purchase_id"));
    }

    @Test
    public void initializeOnceAndNothingBeforeIt() throws Exception {
        // Ten calls made before any initialization, each expected to log the null-Payment line and
        // send nothing to Unity.
        String out = run("authorize", "key") + run("requestMigrationCode", 5000) + run("initializeMigration")
                + run("getUuid") + run("isAuthorized") + run("verifyDevice") + run("setConfig", "k", "v")
                + run("getConfig", "k") + run("sendLogOnce", "e", "k", "{}") + run("notifyTutorialCompletion");
        assertFalse(out, out.contains(SENT));
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one counts the
        // occurrences: one per call, ten in all.
        assertEquals(10, out.split(NULL_LOG, -1).length - 1);
        assertTrue(out, out.contains("= null") && out.contains("= false"));

        // A failed first initialization stays: a later one with a good game id is ignored.
        assertTrue(run("initializePayment", "activity", "", "${server}", new JSONObject()).contains("= false"));
        assertTrue(run("initializePayment", "activity", "game1", "${server}", new JSONObject()).contains("= false"));
        // After the failed first initialization, the app id prints as empty.
        assertTrue(run("getAppId").contains("= \n"));
    }

    @Test
    public void jsonFromUnityThatDoesNotParse() throws Exception {
        // answered before the shop is reached, so even before initializePayment
        assertEquals("queryForOrder 0 Illegal data.", answer("queryOrder", "{"));
        initialize();
        // Input that is not JSON answers with code 0 and "Illegal data." under the call's message
        // name.
        assertEquals("queryPurchaseAlert 0 Illegal data.", answer("queryPurchaseAlert", "nope"));
        // A truncated object is rejected the same way, here under requestMigration.
        assertEquals("requestMigration 0 Illegal data.", answer("requestMigration", "{\"uuid\""));
    }
}
