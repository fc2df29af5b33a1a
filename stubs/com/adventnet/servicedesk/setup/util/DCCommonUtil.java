// Stand-in for the service-desk platform's DCCommonUtil: the endpoint manager (DC) link of accounts and sites. That
// server can't run here: nothing is sent, its API key is the setting dc.api_key (none), answers are neutral.
package com.adventnet.servicedesk.setup.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;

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

}
