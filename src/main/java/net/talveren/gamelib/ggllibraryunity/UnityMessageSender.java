package net.talveren.gamelib.ggllibraryunity;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands each answer of UnityPluginPayment to Unity as one message to the game object
 * "UnityPluginPayment", method "OnMessage". The message is JSON:
 * {"name": name, "result": "success", "payload": payload or null} or
 * {"name": name, "result": "failure", "error_code": code, "error_message": message}.
 */
public class UnityMessageSender {
    private static final String UNITY_OBJECT = "UnityPluginPayment";
    private static final String UNITY_METHOD = "OnMessage";

    public static void sendSuccessMessage(String name, JSONObject payload) {
        try {
            send(new JSONObject().put("name", name).put("result", "success")
                    .put("payload", payload == null ? JSONObject.NULL : payload));
        } catch (JSONException ignore) {
        }
    }

    public static void sendFailureMessage(String name, int errorCode, String errorMessage) {
        try {
            send(new JSONObject().put("name", name).put("result", "failure")
                    .put("error_code", errorCode).put("error_message", errorMessage));
        } catch (JSONException ignore) {
        }
    }

    private static void send(JSONObject message) {
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, UNITY_METHOD, message.toString());
    }
}
