/*
 * Sends queued calls to the CRM over HTTP POST. post writes a JSON payload and upload streams a
 * recording, both to the call's own url with its bearer token. open sets up each connection the
 * same way, answer reads the reply and always disconnects, and copy moves bytes in 8 KB chunks. A
 * 2xx reply is parsed as JSON, and any other code throws IOException.
 */
package in.belronex.crm;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls to the CRM server. Each queued call carries the endpoint the CRM gave it when it was
 * placed: "url", and the bearer "token".
 */
public final class Net {
    private Net() {}

    public static JSONObject post(JSONObject call, JSONObject payload) throws Exception {
        HttpURLConnection http = open(call, call.getString("url"), "application/json");
        // Closing the stream here completes the body before answer asks for the response code.
        try (OutputStream out = http.getOutputStream()) { out.write(payload.toString().getBytes(StandardCharsets.UTF_8)); }
        return answer(http);
    }

    // The recording is streamed from the content resolver with a fixed length, never held whole.
    public static JSONObject upload(Context c, JSONObject call, Uri uri, String name, long size) throws Exception {
        // The name is URL-encoded, so spaces or symbols in a file name cannot break the query
        // string.
        HttpURLConnection http = open(call, call.getString("url") + "?action=upload&name=" + URLEncoder.encode(name, "UTF-8"),
                "application/octet-stream");
        // Fixed-length mode requires exactly size bytes to be written, and a mismatch makes the
        // request fail.
        http.setFixedLengthStreamingMode(size);
        try (InputStream in = c.getContentResolver().openInputStream(uri); OutputStream out = http.getOutputStream()) {
            copy(in, out);
        }
        return answer(http);
    }

    private static HttpURLConnection open(JSONObject call, String url, String type) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        // Connecting may take up to 15 s, and each read up to 60 s.
        http.setConnectTimeout(15_000);
        http.setReadTimeout(60_000);
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Authorization", "Bearer " + call.optString("token"));
        http.setRequestProperty("Content-Type", type);
        return http;
    }

    /**
     * A non-2xx answer throws with the server's "error" text, or with no message, so Sync shows
     * "Sync pending".
     */
    private static JSONObject answer(HttpURLConnection http) throws Exception {
        try {
            int code = http.getResponseCode();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            // For non-2xx codes the error stream is used, and it may be null, hence the check
            // before copying.
            try (InputStream in = code / 100 == 2 ? http.getInputStream() : http.getErrorStream()) {
                if (in != null) copy(in, text);
            }
            if (code / 100 == 2) return new JSONObject(text.toString("UTF-8"));
            String error = "";
            // An error body that is not JSON is ignored and leaves the message empty.
            try { error = new JSONObject(text.toString("UTF-8")).optString("error"); } catch (JSONException ignored) {}
            throw new IOException(error.isEmpty() ? null : error);
        } finally {
            http.disconnect();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
    }
}
