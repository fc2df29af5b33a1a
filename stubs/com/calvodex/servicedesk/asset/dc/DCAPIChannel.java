// Stand-in for the service-desk platform's DCAPIChannel: calls to the endpoint manager (DC, at the setting dc.url). That
// server can't run here: a call goes as far as sendAPICall, which sends nothing, and each answers the neutral value (no
// key, an empty answer).
package com.calvodex.servicedesk.asset.dc;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

import java.util.HashMap;

public class DCAPIChannel {
    public String getAPIKeyOfDCForUser(boolean tryAgain) throws Exception {
        return null;
    }

    protected Object sendAPICall(HttpPost post, int tryAgain) throws Exception {
        return new JSONObject();
    }

    protected Object sendAPICall(HttpGet get, int tryAgain) throws Exception {
        return new JSONObject();
    }

    protected JSONObject sendAPICall(HttpPut put, int tryAgain) throws Exception {
        return new JSONObject();
    }

    public String checkTestConnection(String protocol, String server, Long port, String name, String apiKey, String uemProductName, boolean isUEMCustomTrustStoreEnabled, JSONObject paramMap) throws Exception {
        return null;
    }

    private static DCAPIChannel instance;

    /** The edition's class (v3api-overrides.properties). */
    public static synchronized DCAPIChannel getInstance() throws Exception {
        if (instance == null) {
            instance = (DCAPIChannel) com.calvodex.sdpod.v3api.utils.V3Overrides.newInstance(DCAPIChannel.class);
        }
        return instance;
    }

    public JSONObject performHttpGet(String name, HashMap hashMap, Object value) {
        return send(new HttpGet(GlobalConfigUtil.getProductSetting("dc.url", "http://127.0.0.1") + name), hashMap);
    }

    /** The request, with its headers, goes through sendAPICall; its answer, else the neutral one. */
    private JSONObject send(HttpRequestBase request, HashMap<String, String> headers) {
        if (headers != null) {
            headers.forEach(request::addHeader);
        }
        try {
            Object answer = request instanceof HttpPost ? sendAPICall((HttpPost) request, 1) : sendAPICall((HttpGet) request, 1);
            return answer instanceof JSONObject ? (JSONObject) answer : new JSONObject();
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public JSONObject performHttpDelete(String name, HashMap hashMap, StringEntity stringEntity) {
        return new JSONObject();
    }

    public JSONObject performHttpPost(String name, HashMap hashMap, HashMap hashMap2, StringEntity stringEntity) {
        HttpPost post = new HttpPost(GlobalConfigUtil.getProductSetting("dc.url", "http://127.0.0.1") + name);
        post.setEntity(stringEntity);
        return send(post, hashMap);
    }

    public static String desktopCentralAPIVersion = "";

    public static boolean isAdminSynched = false;

    public String getAPIKeyOfDCForUser() {
        return null;
    }

    public JSONObject initiateBulkWorkstationScan(Object value, Object value1) {
        return new JSONObject();
    }
}
