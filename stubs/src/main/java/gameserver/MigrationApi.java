/*
 * Stand-in for the game API server's migration part: migration codes, user accounts, third-party
 * links, QR migrations, captcha tokens, and JWTs it signs (HMAC-SHA256) and checks; in memory. A
 * verified account gets a one-time migration token; taking it over, a new user token.
 */
package gameserver;

import gameserver.GameServer.ApiError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class MigrationApi {
    public static void register(GameServer server) {
        Map<String, String> tickets = new HashMap<>();       // migration token: uuid
        Map<String, JSONObject> accounts = new HashMap<>();  // user id: uuid, password
        Map<String, JSONObject> links = new HashMap<>();     // "type:user id": link
        Map<String, JSONObject> qr = new HashMap<>();        // QR or access token: migration
        Map<String, Integer> captchas = new HashMap<>();     // captcha token: type
        byte[] key = random().getBytes(StandardCharsets.UTF_8);

        server.route("/v1.0/migration/code", r -> {
            String code = random().substring(0, 10).toUpperCase();
            server.user(r).put("migration_code", code);
            return new JSONObject().put("migration_code", code);
        });
        server.route("/v1.0/migration/password", r -> {
            server.user(r).put("migration_password", r.body.getString("migration_password"));
            return null;
        });
        server.route("/v1.0/migration/code/verify", r -> {
            for (JSONObject user : server.users.values()) {
                if (r.body.getString("migration_code").equals(user.optString("migration_code", null))) {
                    check(r.body.getString("migration_password").equals(user.optString("migration_password", null)), 18001, "The password is wrong.");
                    return ticket(tickets, user.getString("uuid"));
                }
            }
            throw new ApiError(18000, "The migration code is not found.");
        });
        server.route("/v1.0/migration", r -> {
            String uuid = tickets.remove(r.body.optString("migration_token"));
            check(uuid != null, 18002, "The migration token is not valid.");
            return takeOver(server, uuid);
        });

        server.route("/v1.0/migration/account", r -> {
            String uuid = uuid(server, r);
            JSONObject account = accounts.get(r.body.getString("user_id"));
            check(account == null || account.getString("uuid").equals(uuid), 18010, "The user id is taken.");
            accounts.put(r.body.getString("user_id"), new JSONObject().put("uuid", uuid).put("password", r.body.getString("password")));
            return null;
        });
        server.route("/v1.0/migration/account/verify", r -> {
            JSONObject account = accounts.get(r.body.getString("user_id"));
            check(account != null, 18000, "The user account is not found.");
            check(account.getString("password").equals(r.body.getString("password")), 18001, "The password is wrong.");
            return ticket(tickets, account.getString("uuid"));
        });

        server.route("/v1.0/third_party", r -> {
            String uuid = uuid(server, r);
            JSONArray list = new JSONArray();
            for (JSONObject link : links.values()) {
                if (link.getString("uuid").equals(uuid)) list.put(new JSONObject(link, new String[]{"type", "user_id"}));
            }
            return new JSONObject().put("accounts", list);
        });
        server.route("/v1.0/third_party/register", r -> {
            String uuid = uuid(server, r);
            JSONObject link = links.get(key(r));
            check(link == null || link.getString("uuid").equals(uuid), 18021, "The account is linked to another user.");
            links.values().removeIf(l -> l.optString("uuid").equals(uuid) && l.optInt("type") == r.body.optInt("type"));
            links.put(key(r), new JSONObject(r.body, new String[]{"type", "user_id", "password", "uuid"}));
            return null;
        });
        server.route("/v1.0/third_party/unregister", r -> {
            String uuid = uuid(server, r);
            check(links.values().removeIf(l -> l.optString("uuid").equals(uuid) && l.optInt("type") == r.body.optInt("type")),
                    18020, "The account is not linked.");
            return null;
        });
        server.route("/v1.0/third_party/verify", r -> ticket(tickets, link(links, r).getString("uuid")));
        server.route("/v1.0/third_party/clear", r -> {
            JSONObject link = link(links, r);
            links.remove(key(r));
            return new JSONObject().put("cleared_uuid", link.getString("uuid"));
        });

        // A new token, or none, replaces the user's earlier ones.
        for (String path : new String[]{"initialize", "token"}) {
            server.route("/v1.0/qr_migration/" + path, r -> {
                String uuid = uuid(server, r);
                qr.values().removeIf(q -> q.optString("uuid").equals(uuid));
                String token = random();
                if (path.equals("token")) {
                    qr.put(token, new JSONObject().put("uuid", uuid).put("token", token)
                            .put("password", r.body.getString("password")).put("state", "issued"));
                }
                return null;
            });
        }
        server.route("/v1.0/qr_migration/token/query", r -> {
            String uuid = uuid(server, r);
            for (JSONObject q : qr.values()) {
                if (q.getString("uuid").equals(uuid) && !q.has("ended")) return new JSONObject().put("migration_token", q.get("token"));
            }
            throw new ApiError(18030, "QR migration is not found.");
        });
        server.route("/v1.0/qr_migration/access_token", r -> {
            JSONObject q = qr(qr, r.body.getString("code"), "issued");
            check(q.getString("password").equals(r.body.getString("state")), 18001, "The password is wrong.");
            String token = random();
            qr.put(token, q.put("state", "approved").put("target", uuid(server, r)));
            return new JSONObject().put("access_token", token);
        });
        server.route("/v1.0/qr_migration/submit", r -> {
            qr(qr, r.body.getString("migration_token"), "issued").put("state", "submitted").put("target", uuid(server, r));
            return null;
        });
        server.route("/v1.0/qr_migration/approval", r -> {
            JSONObject q = qr(qr, r.body.getString("migration_token"), "submitted");
            check(q.getString("uuid").equals(uuid(server, r)), 18031, "Not the account's device.");
            q.put("state", "approved");
            return null;
        });
        server.route("/v1.0/qr_migration", r -> {
            JSONObject q = qr(qr, r.body.getString("migration_token"), "approved");
            check(q.getString("target").equals(uuid(server, r)), 18031, "Not the approved device.");
            q.put("state", "done").put("ended", true);
            return takeOver(server, q.getString("uuid"));
        });
        for (String[] end : new String[][]{{"cancel", "cancelled"}, {"timeout", "timed out"}}) {
            server.route("/v1.0/qr_migration/" + end[0], r -> {
                server.user(r);
                qr(qr, r.body.getString("migration_token"), null).put("state", end[1]).put("ended", true);
                return null;
            });
        }

        server.route("/v1.0/captcha/verify", r -> {
            check(!r.body.optString("captcha_response").isEmpty(), 18040, "The captcha is not solved.");
            String token = random();
            captchas.put(token, r.body.getInt("type"));
            return new JSONObject().put("token", token);
        });
        server.route("/v1.0/securebridge/jwt", r -> {
            String uuid = uuid(server, r);
            if (r.body.getBoolean("captcha_usage")) {
                Integer type = captchas.remove(r.body.optString("captcha_token"));
                check(type != null && type == r.body.getInt("type"), 18040, "The captcha token is not valid.");
            }
            JSONObject claims = new JSONObject(r.body.getJSONObject("params").toString()).put("uuid", uuid)
                    .put("game_id", r.body.getString("game_id"));
            String data = encode("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes()) + "." + encode(claims.toString().getBytes(StandardCharsets.UTF_8));
            return new JSONObject().put("jwt", data + "." + sign(key, data));
        });
        server.route("/v1.0/securebridge/validate", r -> {
            String[] parts = r.body.getString("jwt").split("\\.");
            check(parts.length == 3 && sign(key, parts[0] + "." + parts[1]).equals(parts[2]), 18050, "The JWT is not valid.");
            JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            JSONObject dataset = new JSONObject(r.body.optString("dataset", "{}"));
            for (Iterator<String> keys = dataset.keys(); keys.hasNext(); ) {
                String name = keys.next();
                check(dataset.getString(name).equals(claims.optString(name)), 18051, "The JWT does not carry " + name + ".");
            }
            return claims;
        });
    }

    private static void check(boolean ok, int code, String message) throws ApiError {
        if (!ok) throw new ApiError(code, message);
    }

    private static String uuid(GameServer server, GameServer.Request r) throws ApiError, JSONException {
        return server.user(r).getString("uuid");
    }

    private static String random() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** A one-time migration token for the account. */
    private static JSONObject ticket(Map<String, String> tickets, String uuid) throws JSONException {
        String token = random();
        tickets.put(token, uuid);
        return new JSONObject().put("uuid", uuid).put("migration_token", token);
    }

    /** A new token for the account, which the device taking it over holds, the old one no longer. */
    private static JSONObject takeOver(GameServer server, String uuid) throws JSONException {
        return new JSONObject().put("uuid", uuid).put("token", server.users.get(uuid).put("token", random()).get("token"));
    }

    /** The third-party link that the request names, its password checked. */
    private static JSONObject link(Map<String, JSONObject> links, GameServer.Request r) throws ApiError, JSONException {
        JSONObject link = links.get(key(r));
        check(link != null, 18020, "The account is not linked.");
        check(link.getString("password").equals(r.body.getString("password")), 18001, "The password is wrong.");
        return link;
    }

    private static String key(GameServer.Request r) throws JSONException {
        return r.body.getInt("type") + ":" + r.body.getString("user_id");
    }

    /** The QR migration of the token, in the given state (null: any but an ended one). */
    private static JSONObject qr(Map<String, JSONObject> qr, String token, String state) throws ApiError, JSONException {
        JSONObject q = qr.get(token);
        check(q != null && (state == null ? !q.has("ended") : q.getString("state").equals(state)), 18030, "QR migration is " + (q == null ? "not found." : q.getString("state") + "."));
        return q;
    }

    private static String encode(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String sign(byte[] key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return encode(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
