// Stand-in for the service-desk platform's ChatUtil.
package com.calvodex.servicedesk.utils;

import com.calvodex.sdpod.v3api.bean.WorkOrder;

import com.adventnet.persistence.DataObject;
import java.util.HashMap;

import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatUtil {
    // TODO-H MSPChatUtil.java:172 stmt
    public void deleteTableRows(String name, String name1) {
    }

    // TODO-H MSPChatUtil.java:193 stmt
    public void addTableRows(String name, String name1, JSONArray jSONArray, int num) {
    }

    // TODO-H MSPChatUtil.java:210 decl; MSPChatUtil.java:240 decl; MSPChatUtil.java:292 decl
    public String getChatCriteria() {
        return null;
    }

    // TODO-H MSPChatUtil.java:216 decl
    public ArrayList getExcludeOrIncludeSitesList() {
        return new ArrayList();
    }

    // TODO-H MSPChatUtil.java:320 decl
    public JSONObject getChatSettingsObj() {
        return new JSONObject();
    }

    // TODO-H MSPChatUtil.java:341 decl
    public String getChatRequesterID(Long id) {
        return null;
    }

    protected ArrayList getTablesList() {
        return new ArrayList();
    }

    protected JSONObject buildChatSettingsObj() {
        return new JSONObject();
    }

    protected JSONObject addExcludedDetails(JSONArray inputData, DataObject dataObject) throws Exception {
        return new JSONObject();
    }

    public boolean isChatEnabled(Long userId, String userType) throws Exception {
        return false;
    }

    protected com.calvodex.sdpod.v3api.bean.WorkOrder getPropertiesForCreateRequest(Long chatId, Long userId) throws Exception {
        return null;
    }

    protected ArrayList getModifiedTechList(Long chatID) throws Exception {
        return new ArrayList();
    }

    public JSONObject addChatSettings(JSONArray inputData, Long userId) throws Exception {
        return new JSONObject();
    }

    // TODO-H MSPChatUtil.java:487 decl
    public JSONArray getChatSettingsSites(String name) {
        return new JSONArray();
    }

    // TODO-H MSPChatUtil.java:513 decl
    public JSONArray getChatSettingsGroups() {
        return new JSONArray();
    }

    // TODO-H MSPChatUtil.java:541 decl
    public JSONArray getChatSettingsUserGroups() {
        return new JSONArray();
    }

    protected JSONArray getOrgTypeAssociations(Long orgRoleId, Long entityId) throws Exception {
        return new JSONArray();
    }

    protected void modifyDollarVars(HashMap dollarVars, Long userId, Long chatId, String field, JSONObject transferIds, String support_group) throws Exception {
    }
}
