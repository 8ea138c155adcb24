package net.talveren.gamelib.core.http;

/**
 * The status of an HTTP answer.
 */
public class HttpResponse {
    public final int statusCode;

    public HttpResponse(int statusCode) {
        this.statusCode = statusCode;
    }
}
