// Stand-in for the service-desk platform's ServiceCatalogUtil.
package com.calvodex.servicedesk.utils;

import com.adventnet.persistence.DataObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceCatalogUtil {
    private static ServiceCatalogUtil instance = new ServiceCatalogUtil();

    public static ServiceCatalogUtil getInstance() {
        return instance;
    }

    // TODO-H MSPHdDashBoardUtil.java:391 chain CHAIN CHAIN:get
    public Map getServiceMap() {
        return null;
    }

    // TODO-H MSPRequestTemplateAPIHandler.java:503 concat
    public String getServiceTemplateName(Long id) {
        return null;
    }

    // TODO-H MSPWorkOrderHandler.java:436 bool
    public boolean checkTemplateAvailability4User(Long id) {
        return false;
    }

    // TODO-H MSPWorkOrderValidationUtil.java:295 chain CHAIN CHAIN:contains
    public Object getServiceCategoriesListForAccount(Long id) {
        return null;
    }

    // TODO-H MSPWorkOrderUpdateAPIUtil.java:164 decl; MSPWorkOrderUpdateAPIUtil.java:165 decl; MSPWorkOrderValidationUtil.java:309 bool
    public boolean isCatalogTemplate(Long id) {
        return false;
    }

    // TODO-H MSPRequestMLAUtil.java:73 decl
    public ArrayList getTemplatesWithDefaultWorkflow() {
        return null;
    }

    // TODO-H MSPUserGroupUtil.java:720 decl; MSPUserGroupUtil.java:751 return
    public ArrayList getAccountsUserGroupsIds(Long id, ArrayList arrayList) {
        return arrayList;
    }

    // TODO-H MSPUserGroupUtil.java:726 decl
    public Map getAccountsForServiceTemplate(String name) {
        return null;
    }

    // TODO-H MSPRequestTemplateAPIHandler.java:170 decl
    public JSONArray getSelectedApproversForServiceTemplate(Long id, Long id1) {
        return null;
    }

    // TODO-H MSPRequestTemplateAPIHandler.java:173 decl
    public JSONObject getApprovalConfigurations(Long id, Long id1) {
        return null;
    }

    // TODO-H MSPRequestTemplateAPIHandler.java:225 stmt
    public void deleteWorkflow(Long id, Object[] objects) {
    }

    // TODO-H MSPRequestTemplateAPIHandler.java:367 decl
    public DataObject updateConfigForServiceTemplate(String name, String name1, Long id, Boolean flag, Boolean flag4, Boolean flag5, Boolean flag6, HashMap hashMap, HashMap hashMap8, Boolean flag9) {
        return null;
    }

    // TODO-H MSPRequestTemplateAPIHandler.java:442 return
    public JSONArray getAccountsUserGroups(Object value, JSONObject jSONObject) {
        return null;
    }
}
