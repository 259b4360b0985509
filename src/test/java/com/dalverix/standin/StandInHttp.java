package com.dalverix.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** HTTP calls against a running AEM stand-in, for the tests. */
public final class StandInHttp {

    public static final class Response {
        public final int status;
        public final String body;

        Response(int status, String body) {
            this.status = status;
            this.body = body;
        }

        /**
         * Parses anew on each call; a body that is not JSON makes Gson throw.
         */
        public JsonElement json() {
            return new JsonParser().parse(body);
        }

        @Override
        public String toString() {
            return status + " " + body;
        }
    }

    private final AemStandIn aem;

    public StandInHttp(AemStandIn aem) {
        this.aem = aem;
    }

    public Response get(String pathAndQuery) throws IOException {
        return call("GET", pathAndQuery, null, null);
    }

    /** POST with form parameters given as name, value, name, value... */
    public Response post(String path, String... params) throws IOException {
        StringBuilder form = new StringBuilder();
        // Reads params in pairs, so an odd count fails on the last name; post(p, "q", "a b") sends
        // the body q=a+b.
        for (int i = 0; i < params.length; i += 2) {
            form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(params[i], "UTF-8"))
                    .append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        return call("POST", path, form.toString(), "application/x-www-form-urlencoded");
    }

    public Response postJson(String path, String json) throws IOException {
        return call("POST", path, json, "application/json");
    }

    public Response call(String method, String path, String body, String contentType) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(aem.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        // A null body sends nothing; an empty form from post with no params is still sent, with
        // its content type.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        // From 400 up, getInputStream throws, so the body is read from the error stream instead,
        // which can be null when there is no body.
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream stream = in) {
                byte[] buffer = new byte[8192];
                for (int n; (n = stream.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            }
        }
        return new Response(status, new String(bytes.toByteArray(), StandardCharsets.UTF_8));
    }
}
