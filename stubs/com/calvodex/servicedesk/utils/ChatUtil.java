// Stand-in for the service-desk platform's ChatUtil: chat settings (GlobalConfig, category Chat; excluded accounts in
// Chat_Exclude_Accounts, saved by the addExcludedDetails hook) and the sites, groups and user groups to choose from. No chat service runs here.
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.SDQueryUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

public class ChatUtil {
    public void deleteTableRows(String table, String column) {
        if (table.matches("\\w+")) {
            SDQueryUtil.execute("DELETE FROM " + table);
        }
    }

    public void addTableRows(String table, String column, JSONArray values, int count) {
        if (!table.matches("\\w+") || !column.matches("\\w+")) {
            return;
        }
        for (int i = 0; i < count && i < values.length(); i++) {
            Long id = SDQueryUtil.longValue("SELECT COALESCE(MAX(ID), 0) + 1 FROM " + table);
            SDQueryUtil.execute("INSERT INTO " + table + " (ID, " + column + ") VALUES (?, ?)", id, values.get(i));
        }
    }

    public String getChatCriteria() {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue("CHAT_INC_EXC_CRIT", "Chat");
    }

    public ArrayList getExcludeOrIncludeSitesList() {
        ArrayList sites = new ArrayList();
        String value = GlobalConfigUtil.getInstance().getGlobalConfigValue("EXCLUDE_INCLUDE_SITES", "Chat");
        if (value != null) {
            JSONArray array = new JSONArray(value);
            for (int i = 0; i < array.length(); i++) {
                sites.add(array.getLong(i));
            }
        }
        return sites;
    }

    public JSONObject getChatSettingsObj() {
        return buildChatSettingsObj();
    }

    public String getChatRequesterID(Long chatId) {
        return null;
    }

    protected ArrayList getTablesList() {
        return new ArrayList();
    }

    protected JSONObject buildChatSettingsObj() {
        JSONObject settings = new JSONObject();
        for (Object[] r : SDQueryUtil.rows("SELECT PARAMETER, PARAMVALUE FROM GlobalConfig WHERE CATEGORY = ?", "Chat")) {
            settings.put((String) r[0], r[1]);
        }
        return new JSONObject().put("chat_settings", settings);
    }

    protected JSONObject addExcludedDetails(JSONArray inputData, DataObject dataObject) throws Exception {
        return new JSONObject();
    }

    public boolean isChatEnabled(Long userId, String userType) throws Exception {
        return ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("Chat", "ENABLED");
    }

    protected com.calvodex.sdpod.v3api.bean.WorkOrder getPropertiesForCreateRequest(Long chatId, Long userId) throws Exception {
        return null;
    }

    protected ArrayList getModifiedTechList(Long chatID) throws Exception {
        return new ArrayList();
    }

    /** Saves each {parameter, value} as a chat setting (GlobalConfig, category Chat), lets the hook save the excluded details, and answers the settings. */
    public JSONObject addChatSettings(JSONArray inputData, Long userId) throws Exception {
        for (int i = 0; i < inputData.length(); i++) {
            JSONObject setting = inputData.getJSONObject(i);
            GlobalConfigUtil.getInstance().setGlobalConfigValue(setting.getString("parameter"), "Chat", setting.getString("value"));
        }
        DataObject settings = DataAccess.get("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "Chat", QueryConstants.EQUAL));
        return addExcludedDetails(inputData, settings).put("chat_settings", getChatSettingsObj().getJSONObject("chat_settings"));
    }

    /** The accounts chosen for chat: none without accounts. */
    public JSONArray getChatSettingsAccounts() throws Exception {
        return new JSONArray();
    }

    public JSONArray getChatSettingsSites(String isDefaultSiteAdded) {
        JSONArray sites = new JSONArray();
        for (Object o : ServiceDeskUtil.getInstance().getAllActiveSites().entrySet()) {
            java.util.Map.Entry e = (java.util.Map.Entry) o;
            sites.put(new JSONObject().put("id", e.getKey()).put("name", e.getValue()));
        }
        return sites;
    }

    public JSONArray getChatSettingsGroups() {
        JSONArray groups = new JSONArray();
        for (Object[] r : SDQueryUtil.rows("SELECT QUEUEID, QUEUENAME, SITEID FROM QueueDefinition WHERE ISDELETED IS NULL OR ISDELETED = FALSE")) {
            groups.put(new JSONObject().put("id", r[0]).put("name", r[1]).put("site", r[2] != null ? new JSONObject().put("id", r[2]) : JSONObject.NULL));
        }
        return groups;
    }

    public JSONArray getChatSettingsUserGroups() {
        JSONArray groups = new JSONArray();
        for (Object[] r : SDQueryUtil.rows("SELECT ID, NAME FROM UserGroups")) {
            groups.put(new JSONObject().put("id", r[0]).put("name", r[1]));
        }
        return groups;
    }

    protected JSONArray getOrgTypeAssociations(Long orgRoleId, Long entityId) throws Exception {
        return new JSONArray();
    }

    protected void modifyDollarVars(HashMap dollarVars, Long userId, Long chatId, String field, JSONObject transferIds, String support_group) throws Exception {
    }
}
