package net.talveren.gamelib.payment;

import android.app.Activity;

import java.util.Map;

import net.talveren.gamelib.core.GLDev;
import net.talveren.gamelib.payment.internal.PaymentCore;

/**
 * The payment library: the user's account on the game's API server, this device, and the calls
 * that Shop and DepositBook share.
 */
public class Payment {
    private static Payment sInstance = null;

    public final PaymentCore mCore;

    private Payment(PaymentCore core) {
        mCore = core;
    }

    public static void initialize(Activity activity, String gameId, String apiServer, Map<String, String> properties) {
        if (sInstance != null) return;
        GLDev.startTransaction(GLDev.API_PAYMENT_INIT);
        PaymentCore core = new PaymentCore(activity.getApplicationContext(), gameId, apiServer);
        // TODO(issue 4): validation, GLDev.initialize, device id, ...
        sInstance = new Payment(core);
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

    // Migration, third-party accounts, QR migration, captcha, SecureBridge and the web flows.
}
