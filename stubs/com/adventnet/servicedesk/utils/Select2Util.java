// Stand-in for the service-desk platform's Select2Util: data of a select box as JSON ([{id, text}...]).
package com.adventnet.servicedesk.utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class Select2Util {
    private static Select2Util instance = new Select2Util();

    public static Select2Util getInstance() {
        return instance;
    }

    public String constructJSONData(HashMap map, boolean selected) {
        JSONArray array = new JSONArray();
        for (Object o : map.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            array.put(new JSONObject().put("id", String.valueOf(e.getKey())).put("text", String.valueOf(e.getValue())));
        }
        return array.toString();
    }
}
