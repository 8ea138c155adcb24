/*
 * Stand-in for the game's API server, account and device part: it creates users and their tokens,
 * keeps each user's xuid, age, active device and tutorial completion, records the device
 * examinations and the logs the clients send, and answers from what the clients sent.
 */
package gameserver;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PaymentApi {
    /** Logs the clients sent (uuid, event_type, key, json), in order; new with each server. */
    public static List<JSONObject> logs;
    /** Device examinations the clients sent, each with its verify_result_code; new with each server. */
    public static List<JSONObject> deviceRecords;

    public static void register(GameServer server) {
        logs = new ArrayList<>();
        deviceRecords = new ArrayList<>();
        // A request without a uuid creates the user; a user's first device becomes its active one.
        server.route("/v1.0/user/authorize", request -> {
            boolean created = request.body.optString("uuid").isEmpty();
            JSONObject user;
            if (created) {
                user = new JSONObject().put("uuid", UUID.randomUUID().toString()).put("token", UUID.randomUUID().toString());
                server.users.put(user.getString("uuid"), user);
            } else {
                user = server.user(request);
            }
            if (!user.has("active_device")) user.put("active_device", device(request.body));
            user.put("challenge_key", request.body.optString("challenge_key"));
            return new JSONObject().put("uuid", user.get("uuid")).put("token", user.get("token"))
                    .put("new_player", created)
                    .put("active_device_id", user.getJSONObject("active_device").get("device_id"));
        });
        // The token is replaced by one that no client holds.
        server.route("/v1.0/user/reset", request -> {
            server.user(request).put("token", UUID.randomUUID().toString());
            return null;
        });
        server.route("/v1.0/user/token", request -> {
            JSONObject user = server.user(request).put("token", UUID.randomUUID().toString());
            return new JSONObject().put("token", user.get("token"));
        });
        server.route("/v1.0/user/xuid/register", request -> {
            server.user(request).put("xuid", request.body.getString("xuid"))
                    .put("xuid_access_token", request.body.getString("xuid_access_token"));
            return null;
        });
        server.route("/v1.0/user/xuid", request -> new JSONObject().put("xuid", server.user(request).optString("xuid")));
        server.route("/v1.0/user/age/register", request -> {
            server.user(request).put("age", new JSONObject()
                    .put("to_be_verified", request.body.getBoolean("to_be_verified"))
                    .put("jwt", request.body.optString("jwt")));
            return null;
        });
        // An age is verified when it needs no verification or came with a token that proves it.
        server.route("/v1.0/user/age", request -> {
            JSONObject age = server.user(request).optJSONObject("age");
            boolean toBeVerified = age != null && age.getBoolean("to_be_verified");
            return new JSONObject().put("registered", age != null).put("to_be_verified", toBeVerified)
                    .put("verified", age != null && (!toBeVerified || !age.getString("jwt").isEmpty()));
        });
        // The result code has a bit for each sign: 1 root, 2 emulator, 4 debuggable; 0 is a sound device.
        server.route("/v1.0/device/verify", request -> {
            JSONObject body = request.body;
            int code = (body.getBoolean("compromised") ? 1 : 0) | (body.getBoolean("emulator") ? 2 : 0)
                    | (body.getBoolean("debug") ? 4 : 0);
            JSONObject record = new JSONObject(body.toString()).put("verify_result_code", code);
            record.remove("token");
            deviceRecords.add(record);
            // Play Integrity's verdicts, from what the client reported; the licence verdict always
            // refuses, as a licence check's stand-in does.
            JSONObject integrity = new JSONObject().put("verify_result_code", code)
                    .put("device_recognition_verdict", (code & 3) == 0 ? "MEETS_DEVICE_INTEGRITY" : "")
                    .put("app_recognition_verdict", body.getString("installer").equals("com.android.vending")
                            ? "PLAY_RECOGNIZED" : "UNRECOGNIZED_VERSION")
                    .put("app_licensing_verdict", "UNLICENSED");
            return new JSONObject().put("verify_result_code", code).put("integrity_entry", integrity);
        });
        server.route("/v1.0/device/active", request -> server.user(request).getJSONObject("active_device"));
        server.route("/v1.0/device/active/update", request -> {
            JSONObject device = device(request.body);
            server.user(request).put("active_device", device);
            return device;
        });
        server.route("/v1.0/log", request -> {
            logs.add(new JSONObject().put("uuid", request.body.optString("uuid"))
                    .put("event_type", request.body.getString("event_type"))
                    .put("key", request.body.getString("key")).put("json", request.body.optString("json")));
            return null;
        });
        server.route("/v1.0/user/tutorial", request -> {
            server.user(request).put("tutorial_completed", true);
            return null;
        });
    }

    private static JSONObject device(JSONObject body) throws JSONException {
        return new JSONObject().put("device_id", body.getString("device_id"))
                .put("device_model", body.optString("device_model")).put("os_version", body.optString("os_version"));
    }
}
