package net.talveren.gamelib.payment.migration;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A migration code and password that the server accepted: the account's uuid and the migration
 * token with which requestMigration takes the account over. Its string form is its JSON, from
 * which it is built again.
 */
public class MigrationCodeVerifyResult {
    private final JSONObject mJson;

    public MigrationCodeVerifyResult(String json) throws JSONException {
        mJson = new JSONObject(json);
    }

    @Override
    public String toString() {
        return mJson.toString();
    }
}
