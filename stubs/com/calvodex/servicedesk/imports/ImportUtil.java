// Stand-in for the service-desk platform's ImportUtil: cells of an imported row, by header name.
package com.calvodex.servicedesk.imports;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImportUtil {
    private static ImportUtil instance = new ImportUtil();

    public static ImportUtil getInstance() {
        return instance;
    }

    /** The cell of the row under the named header, or null. */
    public String getCellValueFromRow(List headers, String headerName, List rowData) {
        int i = headerName != null ? headers.indexOf(headerName) : -1;
        return i >= 0 && i < rowData.size() && rowData.get(i) != null ? rowData.get(i).toString() : null;
    }

    /** A row's V3 input from the mapping (field: header): a plain value as it is, a referred entity by its name, a collection's names split at commas. */
    public JSONObject getInputFromMapping(Entity entity, Properties mappings, List headers, List rowData) {
        JSONObject input = new JSONObject();
        for (String fieldName : mappings.stringPropertyNames()) {
            String value = getCellValueFromRow(headers, mappings.getProperty(fieldName), rowData);
            Field field = entity.getFieldByName(fieldName);
            if (value == null || value.trim().isEmpty() || field == null) {
                continue;
            }
            if (field.isCollection()) {
                JSONArray items = new JSONArray();
                for (String item : value.split(",")) {
                    items.put(new JSONObject().put("name", item.trim()));
                }
                input.put(fieldName, items);
            } else if (field.getReferredEntityName() != null) {
                input.put(fieldName, new JSONObject().put("name", value.trim()));
            } else {
                input.put(fieldName, value);
            }
        }
        return input;
    }
}
