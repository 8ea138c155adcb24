/*
 * Stand-in for the LINE SDK (auth.LineLoginApi). The login screen's result extras "id" and
 * "token" sign that user in, "error" fails, and nothing is a cancel.
 */
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;

import com.linecorp.linesdk.auth.LineLoginResult.LineApiResponseCode;

public class LineLoginApi {
    public static Intent getLoginIntent(Context context, String channelId, LineAuthenticationParams params) {
        return new Intent("com.linecorp.linesdk.LOGIN")
                .putExtra("channel_id", channelId)
                .putExtra("scopes", params.mScopes.toString());
    }

    public static LineLoginResult getLoginResultFromIntent(Intent data) {
        String userId = data == null ? null : data.getStringExtra("id");
        String error = data == null ? null : data.getStringExtra("error");
        LineApiResponseCode code = error != null ? LineApiResponseCode.SERVER_ERROR
                : userId == null ? LineApiResponseCode.CANCEL : LineApiResponseCode.SUCCESS;
        return new LineLoginResult(code, userId, userId == null ? null : data.getStringExtra("token"), error);
    }
}
