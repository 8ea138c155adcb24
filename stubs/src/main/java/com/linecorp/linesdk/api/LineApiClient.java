/*
 * Stand-in for the LINE SDK (api.LineApiClient). With no LINE server, logout answers at once.
 */
package com.linecorp.linesdk.api;

import com.linecorp.linesdk.LineApiResponse;

public class LineApiClient {
    public LineApiResponse<?> logout() {
        return new LineApiResponse<Object>();
    }
}
