// Stand-in for the service-desk platform's DCCommonUtil: the endpoint manager (DC) link of accounts and sites. That
// server can't run here: nothing is sent, its API key is the setting dc.api_key (none), answers are neutral.
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import java.util.List;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import org.apache.http.entity.StringEntity;

public class DCCommonUtil {
    private static DCCommonUtil instance = new DCCommonUtil();

    public static DCCommonUtil getInstance() {
        return instance;
    }

    public String getDCApiKey(boolean refresh) {
        return getDCApiKey();
    }

    public String getDCApiKey() {
        return GlobalConfigUtil.getProductSetting("dc.api_key", null);
    }

    public String fetchRemoteResponse(String name, HashMap hashMap, StringEntity stringEntity, String name3) {
        return null;
    }

    /** The URL with one more query parameter. */
    public String addRequestParameter(String url, String name, String value) {
        return url + (url.contains("?") ? "&" : "?") + name + "=" + java.net.URLEncoder.encode(value == null ? "" : value, java.nio.charset.StandardCharsets.UTF_8);
    }

    public static JSONObject addOrMapAccountToDC(DataObject dataObject, String name, String name2, Long id, String name4) {
        return new JSONObject();
    }

    public static JSONObject addOrMapAccountToDC(DataObject dataObject, String name, String name2, Object value, String name4, String name5, String name6) {
        return new JSONObject();
    }

    public boolean syncronizeSitesforAccount(Long id) {
        return false;
    }

    public static boolean updateCustomerToDc(DataObject dataObject, boolean flag, String name, String name3, String name4) {
        return false;
    }

    public static boolean updateCustomerToDc(DataObject dataObject, boolean flag, String name) {
        return false;
    }

    public void deleteAccountIntegratedApi(List list) {
    }

    public static Criteria excludeUnimplementedMenus(Criteria criteria) {
        return criteria;
    }

    public static void createAccountJsonForApi(JSONArray jSONArray, String name, Object value, Long id, Long id4, Long id5, String name6, boolean flag, String name8, String name9, String name10) {
    }
}
