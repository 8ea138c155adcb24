package net.talveren.gamelib.core.http;

/**
 * Receives the answer of a GeneralRequest; response is null when the connection failed.
 */
public interface ResponseListener {
    void onResponse(HttpResponse response, String text);
}
