package net.talveren.gamelib.payment.migration;

import org.json.JSONObject;

/**
 * A user account or third-party account that the server accepted for migration: the account's
 * uuid and its migration token. Its string form is its JSON, which requestMigration takes as a
 * MigrationCodeVerifyResult.
 */
public class MigrationVerifyResult {
    private final JSONObject mJson;

    /**
     * @hide
     */
    public MigrationVerifyResult(JSONObject json) {
        mJson = json;
    }

    @Override
    public String toString() {
        return mJson.toString();
    }
}
