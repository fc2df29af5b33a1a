/*
 * Starts the service desk in this JVM on a free port the first time any test asks for its address,
 * and keeps that one Tomcat for the rest of the run. Every request goes through call, which
 * resolves the base address (starting the server if needed), sets a form content type and, unless
 * given null, sends a key in the authtoken header. v3 and signIn parse the answer as JSON on top
 * of call. in, ref, status and firstMessage build or read the V3 JSON shapes the tests pass
 * around.
 */
package com.calvodex.mspdesk;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.catalina.startup.Tomcat;
import org.json.JSONObject;

/** The running service desk, started once per test run, and plain HTTP calls to it as the seeded administrator. */
public final class Http {

    /**
     * Sent as the authtoken header by the three-argument call, and so by v3 and every test that
     * does not pass its own key.
     */
    public static final String ADMIN_KEY = "8F4C2A10-5B3E-4D7A-9C61-2E0F7B9D3A55";
    /**
     * Shared by every test class in the JVM; null until the first base call and never stopped
     * here.
     */
    private static Tomcat tomcat;

    public static synchronized String base() throws Exception {
        if (tomcat == null) {
            tomcat = Main.start(0);
        }
        return "http://127.0.0.1:" + tomcat.getConnector().getLocalPort();
    }

    /** Form-encodes name/value pairs. */
    public static String form(String... nameValues) {
        // Walks the indices 0, 2, 4 and pairs each with the next, so arguments must come in
        // name/value pairs. URLEncoder turns a space into + and & into %26, so form("a b", "x&y")
        // gives a+b=x%26y.
        return Stream.iterate(0, i -> i < nameValues.length, i -> i + 2)
                .map(i -> URLEncoder.encode(nameValues[i], StandardCharsets.UTF_8) + "=" + URLEncoder.encode(nameValues[i + 1], StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
    }

    /** Sends METHOD path with a form body (null for none) and the given key (null for none). */
    public static HttpResponse<String> call(String method, String path, String formBody, String key) throws Exception {
        // The content type is sent even when there is no body.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base() + path))
                .header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                .method(method, formBody == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(formBody));
        if (key != null) {
            request.header("authtoken", key);
        }
        // Uses a new client for each call. A 401 or 500 comes back as a response rather than an
        // exception.
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    public static HttpResponse<String> call(String method, String path, String formBody) throws Exception {
        return call(method, path, formBody, ADMIN_KEY);
    }

    /** A V3 API call: /api/v3/PATH with input_data, answered as JSON. */
    public static JSONObject v3(String method, String path, JSONObject inputData) throws Exception {
        String body = inputData == null ? null : form("input_data", inputData.toString());
        // For GET the encoded input_data goes into the query string, and the request has no body.
        // Other methods send it as the form body.
        if (body != null && method.equals("GET")) {
            return new JSONObject(call(method, "/api/v3/" + path + "?" + body, null).body());
        }
        return new JSONObject(call(method, "/api/v3/" + path, body).body());
    }

    /** Signs a user in over the v1 API (/sdpapi/auth); answers the "operation" of the answer (details: technicianKey, technicianId, permissions). */
    public static JSONObject signIn(String loginName, String password) throws Exception {
        // Sent with a null key, because signing in is what hands out a key.
        return new JSONObject(call("POST", "/sdpapi/auth", form("username", loginName, "password", password, "format", "json"), null).body()).getJSONObject("operation");
    }

    private static final AtomicInteger SEQ = new AtomicInteger();

    /** A name no other test uses. */
    public static String unique(String name) {
        // The counter keeps two names apart when nanoTime repeats, e.g. "Sam 81234567-3" and "Sam
        // 81234567-4".
        return name + " " + System.nanoTime() + "-" + SEQ.incrementAndGet();
    }

    /** V3 input: the fields under the entity's name. */
    public static JSONObject in(String entity, JSONObject fields) {
        return new JSONObject().put(entity, fields);
    }

    /** A reference to another entity by id. */
    public static JSONObject ref(String id) {
        return new JSONObject().put("id", id);
    }

    /** The status of a V3 answer: success or failed. */
    public static String status(JSONObject answer) {
        // Throws JSONException when response_status or its status is absent.
        return answer.getJSONObject("response_status").getString("status");
    }

    /** The first message of a V3 answer. */
    public static JSONObject firstMessage(JSONObject answer) {
        // Throws JSONException when there are no messages.
        return answer.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
    }

    private Http() {
    }
}
