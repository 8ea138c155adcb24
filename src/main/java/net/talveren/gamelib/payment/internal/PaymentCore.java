package net.talveren.gamelib.payment.internal;

import android.content.Context;

import net.talveren.gamelib.core.GLDev;
import net.talveren.gamelib.core.MainThreadInvoker;
import net.talveren.gamelib.core.http.GeneralRequest;
import net.talveren.gamelib.core.http.HttpResponse;
import net.talveren.gamelib.core.http.ResponseListener;
import net.talveren.gamelib.core.internal.LocalStorage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What every payment, shop and deposit book call shares: the game, the API server and the
 * requests to it.
 */
public class PaymentCore {
    public static final int DEFAULT_TIMEOUT = 30000;

    public final Context context;
    public final String gameId;
    public final String apiServer;
    public boolean initializationError;
    /**
     * The user this device is authorized as, kept across restarts; "" before authorization.
     */
    public String uuid;
    public String token;

    public PaymentCore(Context context, String gameId, String apiServer) {
        this.context = context;
        this.gameId = gameId;
        this.apiServer = apiServer;
        uuid = LocalStorage.get(context, "payment_uuid");
        token = LocalStorage.get(context, "payment_token");
        GLDev.Properties.put(GLDev.PARAM_UUID, uuid);
    }

    public void setUser(String uuid, String token) {
        this.uuid = uuid;
        this.token = token;
        LocalStorage.put(context, "payment_uuid", uuid);
        LocalStorage.put(context, "payment_token", token);
        GLDev.Properties.put(GLDev.PARAM_UUID, uuid);
    }

    public boolean hasInitializationError() {
        return initializationError;
    }

    /**
     * A JSON object of the given keys and values, e.g. makeParams("xuid", xuid).
     */
    public static JSONObject makeParams(Object... keysAndValues) {
        JSONObject params = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                params.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException ignore) {}
        return params;
    }

    public void request(String api, String path, JSONObject params, PaymentResponseAdapter<?> adapter) {
        request(api, path, params, adapter, DEFAULT_TIMEOUT);
    }

    /**
     * Posts params, with the game and the user, to the API server under /v1.0/path, logged as a
     * GLDev request of api; the answer reaches the adapter on the main thread.
     */
    public void request(final String api, String path, JSONObject params, final PaymentResponseAdapter<?> adapter, int timeout) {
        final String url = apiServer + "/v1.0/" + path;
        JSONObject body = (params == null) ? new JSONObject() : params;
        try {
            body.put("game_id", gameId);
            body.put("uuid", uuid);
            body.put("token", token);
        } catch (JSONException ignore) {}
        GLDev.startRequestLog(url, "Content-Type: application/json", body.toString(), api);
        GeneralRequest request = new GeneralRequest();
        request.setEntity(body.toString());
        request.request("POST", url, new ResponseListener() {
            @Override
            public void onResponse(final HttpResponse response, final String text) {
                GLDev.endRequestLog(url, (response == null ? "failed: " : response.statusCode + ": ") + text);
                MainThreadInvoker.runAsync(new Runnable() {
                    public void run() {
                        adapter.deliver(api, response, text);
                    }
                });
            }
        }, timeout);
    }
}
