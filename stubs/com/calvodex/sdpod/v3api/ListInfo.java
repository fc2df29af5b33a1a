// Stand-in for the service-desk platform's ListInfo: the list_info of a V3 API list call.
package com.calvodex.sdpod.v3api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListInfo {
    private final JSONObject listInfo;
    private List<String> fieldsRequired;

    public ListInfo(JSONObject listInfo) {
        this.listInfo = listInfo == null ? new JSONObject() : listInfo;
        JSONArray fields = this.listInfo.optJSONArray("fields_required");
        if (fields != null) {
            fieldsRequired = new ArrayList<>();
            for (int i = 0; i < fields.length(); i++) {
                fieldsRequired.add(fields.getString(i));
            }
        }
    }

    public JSONObject getListInfo() {
        return listInfo;
    }

    public List<String> getRequiredFields() {
        return fieldsRequired;
    }

    public void setFieldsRequired(List<String> fields) {
        this.fieldsRequired = fields;
    }

    /** The search rules: an array of them, or a single one. */
    public JSONArray getSearchRule() {
        JSONObject single = listInfo.optJSONObject("search_criteria");
        return single != null ? new JSONArray().put(single) : listInfo.optJSONArray("search_criteria");
    }

    public String getFilterName() {
        return listInfo.optString("filter_by", null);
    }

    public int getRowCount() {
        return listInfo.optInt("row_count", 100);
    }

    public int getStartIndex() {
        return listInfo.optInt("start_index", 1);
    }
}
