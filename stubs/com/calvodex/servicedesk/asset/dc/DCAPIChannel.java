// Stand-in for the service-desk platform's DCAPIChannel: calls to the endpoint manager (DC). That server can't run
// here: no call is sent and each answers the neutral value (no key, an empty answer).
package com.calvodex.servicedesk.asset.dc;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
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

    private static DCAPIChannel instance = new DCAPIChannel();

    public static DCAPIChannel getInstance() {
        return instance;
    }

    public JSONObject performHttpGet(String name, HashMap hashMap, Object value) {
        return new JSONObject();
    }

    public JSONObject performHttpDelete(String name, HashMap hashMap, StringEntity stringEntity) {
        return new JSONObject();
    }

    public JSONObject performHttpPost(String name, HashMap hashMap, HashMap hashMap2, StringEntity stringEntity) {
        return new JSONObject();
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
