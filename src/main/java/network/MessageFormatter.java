/*
 * Builds the URL from the property plus the given path, opens one HttpURLConnection, writes an
 * optional JSON body and reads the reply. readAll drains whichever stream matches the status, and
 * first picks the error code and message from the first filled key among several. The finally
 * block disconnects the connection whether the call returns or throws.
 */
package network;

import app.offers.CaptureException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** Sends one JSON request to the backend, whose base address comes from the backend.url property. */
public abstract class MessageFormatter {

    /** Returns the body of a 2xx reply (possibly empty); any other status throws CaptureException. */
    public static String request(String method, String path, String bearer, JSONObject body) throws IOException {
        // The path is joined without a separator, so callers pass it with its leading slash, as in
        // /rest/v1/offers; with the property unset, requests go to port 8787 on the loopback
        // address.
        URL url = new URL(System.getProperty("backend.url", "http://127.0.0.1:8787") + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // Connecting may take 10 seconds and each read 20 seconds before a
            // SocketTimeoutException, an IOException that reaches the caller.
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(20_000);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            // A null bearer sends the request without an Authorization header.
            if (bearer != null) connection.setRequestProperty("Authorization", "Bearer " + bearer);
            // Output is enabled only when there is a body, so a GET with a null body sends none;
            // try-with-resources closes the stream before the reply is read.
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            // An error status does not throw here; it is handled by the code below.
            int code = connection.getResponseCode();
            boolean ok = code >= 200 && code < 300;
            // getErrorStream can be null, and readAll then returns an empty string.
            String text = readAll(ok ? connection.getInputStream() : connection.getErrorStream());
            if (ok) return text;
            JSONObject error;
            // A body that is not JSON, such as an HTML page or empty text, becomes an empty object
            // so the fallbacks apply: a 503 with an empty body gives code "" and message "HTTP
            // 503".
            try { error = new JSONObject(text); } catch (JSONException notJson) { error = new JSONObject(); }
            throw new CaptureException(code, first(error, "", "code", "error_code", "error"),
                    first(error, "HTTP " + code, "message", "msg", "error_description"));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Keys are tried in order and missing or empty values are skipped: for
     * {"message":"","msg":"x"} with keys message, msg the result is x.
     */
    private static String first(JSONObject object, String fallback, String... keys) {
        for (String key : keys) if (!object.optString(key).isEmpty()) return object.optString(key);
        return fallback;
    }

    /**
     * Reads to the end in 8 KB chunks and decodes everything once as UTF-8, so a multi-byte
     * character split across chunks stays intact; the stream is closed afterwards.
     */
    private static String readAll(InputStream in) throws IOException {
        if (in == null) return "";
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        }
    }
}
