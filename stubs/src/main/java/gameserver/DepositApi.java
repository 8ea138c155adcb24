/*
 * Stand-in for the game's API server, deposit book part: balances and their history, computed from
 * the purchases the shop committed for the requesting user, per balance unit (the unit_id of a
 * purchase). Pages count from 0; "order" numbers the key to sort by in ORDER.
 */
package gameserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DepositApi {
    private static final String[] ORDER = {"time", "unit_id", "amount"};

    public static void register(GameServer server) {
        server.route("/v1.0/deposit/balance", request -> {
            Map<String, JSONObject> units = units(purchases(server, request));
            if (!request.body.has("unit_id")) {
                return new JSONObject().put("balances", new JSONArray(units.values()));
            }
            JSONObject unit = units.get(request.body.getString("unit_id"));
            if (unit == null) {
                throw new GameServer.ApiError(404, 404, "Unknown balance unit: " + request.body.get("unit_id"));
            }
            return new JSONObject().put("balances", new JSONArray().put(unit));
        });
        server.route("/v1.0/deposit/history", request -> {
            List<JSONObject> all = purchases(server, request);
            int offset = request.body.getInt("offset");
            int limit = request.body.getInt("limit");
            int end = Math.min(all.size(), offset + limit);
            return new JSONObject().put("offset", offset).put("limit", limit).put("has_next", end < all.size())
                    .put("transactions", new JSONArray(all.subList(Math.min(offset, end), end)));
        });
        server.route("/v1.0/deposit/refund_balance", request -> {
            long price = 0;
            for (JSONObject purchase : purchases(server, request)) {
                price += purchase.optLong("price");
            }
            return new JSONObject().put("price", price);
        });
        server.route("/v1.0/deposit/balance_unit/list", request ->
                page(request, "units", new ArrayList<>(units(purchases(server, request)).values())));
        server.route("/v1.0/deposit/balance_unit/history", request ->
                page(request, "transactions", purchases(server, request)));
    }

    /** The requesting user's purchases that fill a balance unit, in the order committed. */
    private static List<JSONObject> purchases(GameServer server, GameServer.Request request) throws GameServer.ApiError {
        server.user(request);
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject purchase : server.purchases) {
            if (purchase.optString("uuid").equals(request.body.optString("uuid"))
                    && !purchase.optString("unit_id").isEmpty()) {
                mine.add(purchase);
            }
        }
        return mine;
    }

    /** Each unit's balance: unit_id, amount (the sum) and time (of the last purchase). */
    private static Map<String, JSONObject> units(List<JSONObject> purchases) throws JSONException {
        Map<String, JSONObject> units = new LinkedHashMap<>();
        for (JSONObject purchase : purchases) {
            String id = purchase.optString("unit_id");
            if (!units.containsKey(id)) {
                units.put(id, new JSONObject().put("unit_id", purchase.get("unit_id")).put("amount", 0L));
            }
            JSONObject unit = units.get(id);
            unit.put("amount", unit.getLong("amount") + purchase.optLong("amount")).put("time", purchase.opt("time"));
        }
        return units;
    }

    private static JSONObject page(GameServer.Request request, String name, List<JSONObject> items)
            throws GameServer.ApiError, JSONException {
        int page = request.body.getInt("page");
        int size = request.body.getInt("size");
        int order = request.body.getInt("order");
        if (order < 0 || order >= ORDER.length) {
            throw new GameServer.ApiError(400, "Unknown order: " + order);
        }
        Comparator<JSONObject> by = Comparator.comparing(item -> item.opt(ORDER[order]), DepositApi::compare);
        items.sort(request.body.getBoolean("descending") ? by.reversed() : by);
        int from = Math.min(items.size(), page * size);
        int to = Math.min(items.size(), from + size);
        return new JSONObject().put("page", page).put("size", size).put("has_next", to < items.size())
                .put(name, new JSONArray(items.subList(from, to)));
    }

    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }
}
