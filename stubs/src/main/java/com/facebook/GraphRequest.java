/*
 * Stand-in for Facebook's Android SDK (GraphRequest). With no server, it answers at once.
 */
package com.facebook;

import android.os.Bundle;

public class GraphRequest {
    private final Callback mCallback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters,
            HttpMethod httpMethod, Callback callback) {
        mCallback = callback;
    }

    public void executeAsync() {
        mCallback.onCompleted(new GraphResponse());
    }

    public interface Callback {
        void onCompleted(GraphResponse response);
    }
}
