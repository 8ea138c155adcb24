package net.talveren.gamelib.payment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.Purchase;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.talveren.gamelib.payment.internal.BillingService;

import org.json.JSONObject;

/**
 * What the payment tests share: a listener that keeps the answer, a call that waits for it,
 * a new run of the game and a purchase that test code paid for.
 */
public class PaymentTestSupport {
    /** A listener that keeps the answer: the data, or "code message". */
    public static class Answer<T> implements PaymentListener<T> {
        public T data;
        public String error;
        public boolean done;

        public void onSuccess(T data) {
            this.data = data;
            done = true;
        }

        public void onError(int errorCode, String message) {
            error = errorCode + " " + message;
            done = true;
        }
    }

    /** Clears the singleton that a class keeps in a private static field. */
    public static void reset(Class<?> type, String field) throws Exception {
        Field instance = type.getDeclaredField(field);
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** A new run of the game: Payment is set up again over what the last run kept. */
    public static Payment restart(Activity activity, String gameId, String apiServer, Map<String, String> properties)
            throws Exception {
        reset(Payment.class, "sInstance");
        Payment.initialize(activity, gameId, apiServer, properties);
        return Payment.getInstance();
    }

    /** Runs the main looper until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Starts the call and waits for its answer. */
    public static <T> Answer<T> call(Consumer<PaymentListener<T>> call) throws InterruptedException {
        Answer<T> answer = new Answer<>();
        call.accept(answer);
        waitFor(() -> answer.done);
        return answer;
    }

    /** A purchase that test code paid for; state 0 paid, 4 pending. */
    public static Purchase paid(String productId, String token, int state, String owner) throws Exception {
        return new Purchase(new JSONObject().put("productId", productId).put("purchaseToken", token).put("purchaseState", state)
                .put("obfuscatedAccountId", BillingService.hashUuid(owner)).toString(), "");
    }
}
