package net.talveren.gamelib.core.http;

import java.util.List;
import java.util.Map;

/**
 * Status and headers of an HTTP answer.
 */
public class HttpResponse {
    public final int statusCode;
    public final Map<String, List<String>> headers;

    public HttpResponse(int statusCode, Map<String, List<String>> headers) {
        this.statusCode = statusCode;
        this.headers = headers;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
