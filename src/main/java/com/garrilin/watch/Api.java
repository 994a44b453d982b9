/*
 * Sends JSON requests over HTTP to a base URL and returns the parsed JSON reply. get and post both
 * go through call, which retries body-less requests once after a short pause when an I/O error
 * occurs. once makes a single request: it adds the shared static token as a Bearer header and
 * writes any body. A status of 400 or above becomes an ApiException carrying the server's detail
 * or msg text; any other reply is read as UTF-8 and parsed.
 */
package com.garrilin.watch;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

// ============================== API 客户端 ==============================
class Api {
    /**
     * The garrilin.base system property overrides this default; each path is appended as is, so
     * paths must begin with "/".
     */
    static final String BASE = System.getProperty("garrilin.base", "https://203.0.113.10/garrilin");
    /**
     * Read on every request; while it is null or empty, no Authorization header is sent.
     */
    static String token = "";
    static JSONObject get(String path) throws Exception { return call("GET", path, null); }
    static JSONObject post(String path, JSONObject body) throws Exception { return call("POST", path, body); }

    /**
     * An ApiException is rethrown at once, so rejections from the server are never retried. For a
     * GET that hits two IOExceptions, attempt 0 fails and sleeps 250 ms, attempt 1 fails, and the
     * loop ends.
     */
    static JSONObject call(String method, String path, JSONObject body) throws Exception {
        // Retry only requests without a body (GET); requests with a body run once.
        int attempts = body == null ? 2 : 1;
        IOException last = null;
        for (int attempt = 0; attempt < attempts; attempt++) {
            try { return once(method, path, body); }
            catch (ApiException e) { throw e; }
            catch (IOException e) {
                last = e;
                if (attempt + 1 < attempts) {
                    // An interrupt during the pause is swallowed and the next attempt still runs.
                    try { Thread.sleep(250); } catch (InterruptedException ignored) {}
                }
            }
        }
        // Reached only after every attempt fails with an IOException; the last failure is kept as
        // the cause.
        throw new IOException("网络波动，请重试", last);
    }

    private static JSONObject once(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(BASE + path).openConnection();
            c.setConnectTimeout(12000);
            c.setReadTimeout(20000);
            c.setRequestMethod(method);
            c.setUseCaches(false);
            c.setRequestProperty("Connection", "close");
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("User-Agent", "GarriLin-Android/2.0");
            c.setRequestProperty("X-Client-Version", MainActivity.VERSION);
            if (token != null && token.length() > 0)
                c.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                byte[] data = body.toString().getBytes("UTF-8");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // The fixed length is the UTF-8 byte count, not the character count, so multibyte
                // text is sized correctly.
                c.setFixedLengthStreamingMode(data.length);
                OutputStream os = c.getOutputStream();
                os.write(data); os.flush(); os.close();
            }
            int code = c.getResponseCode();
            // For error statuses HttpURLConnection gives the body through getErrorStream, which
            // can be null; a null stream becomes empty text.
            InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
            String text = is == null ? "" : readAll(is);
            // The default message is "请求失败(code)". A JSON error body replaces it with detail, or
            // else msg; a body that is not JSON keeps the default.
            if (code >= 400) {
                String tip = "请求失败(" + code + ")";
                try {
                    JSONObject ej = new JSONObject(text);
                    if (ej.has("detail")) tip = ej.optString("detail");
                    else if (ej.has("msg")) tip = ej.optString("msg");
                } catch (Exception ignored) {}
                throw new ApiException(code, tip);
            }
            // An empty success body is parsed as an empty object. A body that is not JSON throws a
            // JSONException, which call does not catch, so that request is not retried.
            return new JSONObject(text.length() == 0 ? "{}" : text);
        } finally { if (c != null) c.disconnect(); }
    }

    /**
     * Collects every byte before decoding, so a UTF-8 character split across two 8192-byte reads
     * still decodes correctly.
     */
    private static String readAll(InputStream is) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = is.read(b)) > 0) bo.write(b, 0, n);
        is.close();
        return new String(bo.toByteArray(), "UTF-8");
    }
}
