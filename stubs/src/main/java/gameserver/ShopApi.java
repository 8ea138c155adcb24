/*
 * Stand-in for the game API server's shop paths (see GameServer): product lists from the catalog,
 * the orders it issues, purchase commits (into server.purchases), purchase alerts with the month's
 * total, and tickets and subscriptions (30 days) from the committed purchases.
 */
package gameserver;

import gameserver.GameServer.ApiError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.Instant;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Registers handlers on the given server that answer shop requests from the catalog and from the
 * shared server.purchases list, keeping issued orders in a map local to register that only its
 * handlers see. An order records its product under a random id; commit looks the id up there,
 * falls back to the request's product_id, and appends a record holding the user's uuid, the
 * current epoch second and the product's price, unit and amount. Alerts, tickets and subscriptions
 * read those records back filtered by the requesting user's uuid, and the alert sums only prices
 * from the current UTC month. Dates are returned as ISO-8601 UTC instants.
 */
public class ShopApi {
    private static final long DAY = 86400;

    public static void register(GameServer server) {
        Map<String, String> orders = new HashMap<>();
        server.route("/v1.0/shop/products", request -> new JSONObject().put("products", catalog("inapp")));
        server.route("/v1.0/shop/subscription_products", request -> new JSONObject().put("products", catalog("subs")));
        server.route("/v1.0/shop/order", request -> {
            JSONObject product = product(request.body.optString("product_id"));
            String id = UUID.randomUUID().toString();
            orders.put(id, product.getString("product_id"));
            return new JSONObject().put("purchase_id", id).put("product_id", product.get("product_id"))
                    .put("need_caution", alert(server, server.user(request), product).getBoolean("display_alert"));
        });
        // An issued order names its product; a recovered purchase names it in the request. A
        // purchase id commits once; committing it again answers the same purchase.
        server.route("/v1.0/shop/purchase/commit", request -> {
            String uuid = server.user(request).getString("uuid");
            String id = request.body.getString("purchase_id");
            for (JSONObject purchase : server.purchases) {
                if (purchase.getString("purchase_id").equals(id)) return purchase;
            }
            JSONObject product = product(orders.getOrDefault(id, request.body.getString("product_id")));
            JSONObject purchase = new JSONObject().put("uuid", uuid).put("purchase_id", id).put("time", Instant.now().getEpochSecond());
            for (String key : new String[]{"product_id", "price", "unit_id", "amount"}) purchase.put(key, product.get(key));
            server.purchases.add(purchase);
            return purchase;
        });
        server.route("/v1.0/shop/purchase_alert", request ->
                alert(server, server.user(request), product(request.body.getString("product_id"))));
        server.route("/v1.0/shop/purchase_alert_setting", request -> setting(server.user(request)));
        server.route("/v1.0/shop/purchase_alert_setting/update", request -> {
            server.user(request).put("purchase_alert", request.body.getBoolean("purchase_alert"))
                    .put("threshold_amount", request.body.getDouble("threshold_amount"));
            return null;
        });
        // A ticket (balance unit 2 in the catalog) lasts its amount in days from its purchase.
        server.route("/v1.0/shop/tickets", request -> {
            JSONArray tickets = new JSONArray();
            long now = Instant.now().getEpochSecond();
            for (JSONObject purchase : mine(server, request, "inapp")) {
                if (!"2".equals(purchase.optString("unit_id"))) continue;
                long start = purchase.getLong("time");
                long end = start + purchase.getLong("amount") * DAY;
                tickets.put(new JSONObject().put("amenity_label", product(purchase.getString("product_id")).get("name"))
                        .put("ticket_start_datetime", at(start)).put("ticket_end_datetime", at(end))
                        .put("allow_next_purchase", end <= now).put("valid_days", Math.max(0, (end - now) / DAY)));
            }
            return tickets;
        });
        server.route("/v1.0/shop/subscriptions", request -> subscriptions(server, request));
        server.route("/v1.0/shop/subscription_history", request -> {
            JSONArray all = subscriptions(server, request);
            int offset = request.body.getInt("offset");
            int limit = request.body.getInt("limit");
            JSONArray page = new JSONArray();
            for (int i = offset; i < Math.min(all.length(), offset + limit); i++) {
                page.put(all.getJSONObject(i).put("notification_type", "purchased"));
            }
            return new JSONObject().put("offset", offset).put("limit", limit)
                    .put("has_next", offset + limit < all.length()).put("subscriptions", page);
        });
    }

    /** The catalog's products of a type (null: all), without the store flag. */
    private static JSONArray catalog(String type) throws JSONException {
        JSONArray products = new JSONArray();
        JSONArray catalog = GameServer.catalog();
        for (int i = 0; i < catalog.length(); i++) {
            JSONObject product = catalog.getJSONObject(i);
            product.remove("in_store");
            if (type == null || type.equals(product.get("type"))) products.put(product);
        }
        return products;
    }

    private static JSONObject product(String id) throws JSONException, ApiError {
        JSONArray catalog = catalog(null);
        for (int i = 0; i < catalog.length(); i++) {
            if (catalog.getJSONObject(i).get("product_id").equals(id)) return catalog.getJSONObject(i);
        }
        throw new ApiError(404, 404, "Unknown product: " + id);
    }

    private static JSONObject setting(JSONObject user) throws JSONException {
        return new JSONObject().put("purchase_alert", user.optBoolean("purchase_alert"))
                .put("threshold_amount", user.optDouble("threshold_amount", 0));
    }

    /** The alert shows when this month's total with the price would pass the threshold. */
    private static JSONObject alert(GameServer server, JSONObject user, JSONObject product) throws JSONException {
        double total = 0;
        for (JSONObject purchase : server.purchases) {
            if (purchase.get("uuid").equals(user.get("uuid")) && YearMonth.now(ZoneOffset.UTC).equals(
                    YearMonth.from(Instant.ofEpochSecond(purchase.getLong("time")).atOffset(ZoneOffset.UTC)))) {
                total += purchase.getDouble("price");
            }
        }
        JSONObject alert = setting(user);
        double price = product.getDouble("price");
        return alert.put("total_amount", total).put("price", price).put("display_alert",
                alert.getBoolean("purchase_alert") && total + price > alert.getDouble("threshold_amount"));
    }

    /** The requesting user's committed purchases of a product type. */
    private static List<JSONObject> mine(GameServer server, GameServer.Request request, String type) throws JSONException, ApiError {
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject purchase : server.purchases) {
            if (purchase.get("uuid").equals(server.user(request).get("uuid"))
                    && type.equals(product(purchase.getString("product_id")).get("type"))) mine.add(purchase);
        }
        return mine;
    }

    private static JSONArray subscriptions(GameServer server, GameServer.Request request) throws JSONException, ApiError {
        JSONArray list = new JSONArray();
        for (JSONObject purchase : mine(server, request, "subs")) {
            long start = purchase.getLong("time");
            list.put(new JSONObject().put("product_id", purchase.get("product_id")).put("purchase_id", purchase.get("purchase_id"))
                    .put("start_datetime", at(start)).put("end_datetime", at(start + 30 * DAY)));
        }
        return list;
    }

    private static String at(long time) {
        return Instant.ofEpochSecond(time).toString();
    }
}
