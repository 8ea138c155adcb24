/*
 * Stand-in for the LINE SDK (auth.LineLoginResult): the response code, the profile's user id,
 * the credential's access token, or the error.
 */
package com.linecorp.linesdk.auth;

public class LineLoginResult {
    public enum LineApiResponseCode { SUCCESS, CANCEL, SERVER_ERROR }

    private final LineApiResponseCode mResponseCode;
    private final String mUserId;
    private final String mAccessToken;
    private final String mError;

    LineLoginResult(LineApiResponseCode responseCode, String userId, String accessToken, String error) {
        mResponseCode = responseCode;
        mUserId = userId;
        mAccessToken = accessToken;
        mError = error;
    }

    public LineApiResponseCode getResponseCode() {
        return mResponseCode;
    }

    /**
     * Profile and credential are never null here, unlike the LINE SDK, which gives null for them
     * when login did not succeed.
     */
    public LineProfile getLineProfile() {
        return new LineProfile();
    }

    public LineCredential getLineCredential() {
        return new LineCredential();
    }

    public LineApiError getErrorData() {
        return new LineApiError();
    }

    public class LineProfile {
        public String getUserId() {
            return mUserId;
        }
    }

    public class LineCredential {
        public LineAccessToken getAccessToken() {
            return new LineAccessToken();
        }
    }

    public class LineAccessToken {
        public String getTokenString() {
            return mAccessToken;
        }
    }

    public class LineApiError {
        @Override
        public String toString() {
            return "LineApiError{message=" + mError + "}";
        }
    }
}
