/*
 * Sends one HTTP request on a background-pool thread and gives the status and body text to the
 * listener on that same thread. When an entity is set, it is written as the UTF-8 JSON body. On an
 * IOException the listener gets a null response and the exception's text.
 */
package net.talveren.gamelib.core.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import net.talveren.gamelib.core.BackgroundThreadInvoker;

/**
 * One HTTP request with a JSON body, sent off the main thread. The listener is called on that
 * thread with the response and its text, or with a null response when no answer came.
 */
public class GeneralRequest {
    private String mEntity = null;

    public void setEntity(String entity) {
        mEntity = entity;
    }

    public void request(final String method, final String url, final ResponseListener listener, final int timeout) {
        BackgroundThreadInvoker.runAsync(new Runnable() {
            public void run() {
                HttpResponse response = null;
                String text = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod(method);
                    // The same timeout in milliseconds bounds the connect and each read; 0 means
                    // no limit.
                    connection.setConnectTimeout(timeout);
                    connection.setReadTimeout(timeout);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    if (mEntity != null) {
                        connection.setDoOutput(true);
                        try (OutputStream out = connection.getOutputStream()) {
                            out.write(mEntity.getBytes(StandardCharsets.UTF_8));
                        }
                    }
                    int status = connection.getResponseCode();
                    // Statuses of 400 and up carry their body on the error stream, which can be
                    // null and is then read as "".
                    InputStream in = (status < 400) ? connection.getInputStream() : connection.getErrorStream();
                    text = (in == null) ? "" : readAll(in);
                    response = new HttpResponse(status);
                    connection.disconnect();
                } catch (IOException e) {
                    // The response stays null, which tells the listener that no answer arrived.
                    text = e.toString();
                }
                listener.onResponse(response, text);
            }
        });
    }

    private static String readAll(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = stream.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            // The bytes are decoded only once all are read, so a UTF-8 character split across two
            // buffer reads still decodes intact.
            return out.toString("UTF-8");
        }
    }
}
