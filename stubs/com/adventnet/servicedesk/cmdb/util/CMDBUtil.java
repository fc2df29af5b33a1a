// Stand-in for the service-desk platform's CMDBUtil.
package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.servicedesk.setup.form.MSPRequesterDefForm;
import java.util.Properties;

import com.adventnet.servicedesk.cmdb.form.AddCIForm;
import com.adventnet.servicedesk.setup.form.TechnicianDefForm;
import java.util.HashMap;
import javax.servlet.http.HttpServletRequest;

import com.adventnet.persistence.DataObject;

public class CMDBUtil {
    private static CMDBUtil instance = new CMDBUtil();

    public static CMDBUtil getInstance() {
        return instance;
    }

    // TODO-H MSPAccountCIAdditionalFields.java:173 assign
    public static Long addCIAttribute(String name, String name1, String name2, String name3, String[] strings, Long id, Object value, String name7) {
        return id;
    }

    // TODO-H MSPAccountCIAdditionalFields.java:231 decl
    public static String getCITypeTableName(Long id) {
        return null;
    }

    // TODO-H MSPAccountCIAdditionalFields.java:257 stmt
    public static void deleteAttributes(Long id, Long id1, boolean flag) {
    }

    // TODO-H MSPAccountCIAdditionalFields.java:290 decl
    public static DataObject getAttributeDO(Long id) {
        return null;
    }

    // TODO-H AccountAPIUtil.java:697 arg; AccountAPIUtil.java:802 arg; AccountAdditionalFieldListViewController.java:30 arg; AccountAdditionalFieldListViewTransformer.java:28 arg; AccountDefAction.java:153 arg; MSPCMDBListViewAction.java:65 arg; MSPImportCIAction.java:370 arg; MSPImportCIAction.java:528 arg; MSP
    public String getEditedCIType(String name) {
        return null;
    }

    // TODO-H MSPImportCIAction.java:374 assign
    public DataObject handleAddCI(TechnicianDefForm technicianDefForm) {
        return null;
    }

    // TODO-H MSPCMDBListViewAction.java:64 decl
    public String getCIType(Long id) {
        return null;
    }

    // TODO-H AccountDefAction.java:639 assign; MSPCMDBListViewAction.java:82 assign
    public String getCINameToDisplay(Long id) {
        return null;
    }

    // TODO-H AccountDefAction.java:640 arg; AccountDefAction.java:647 arg; MSPCMDBListViewAction.java:101 arg; MSPCMDBListViewAction.java:93 arg
    public String getCITypeName(String name) {
        return null;
    }

    // TODO-H AccountDefAction.java:86 bool
    public boolean isCMDBEnabled(HttpServletRequest httpServletRequest) {
        return false;
    }

    // TODO-H MSPOrgDefAction.java:141 decl
    public DataObject updateCIDetails(AddCIForm addCIForm, Object value, boolean flag) {
        return null;
    }

    // TODO-H MSPOrgDefAction.java:217 decl
    public HashMap getCIAttributeValuesAsHashMap(HttpServletRequest httpServletRequest) {
        return null;
    }

    // TODO-H MSPAccountCIAdditionalFields.java:141 arg; MSPAccountCIAdditionalFields.java:164 decl; MSPAccountCIAdditionalFields.java:184 chain; MSPAccountCIAdditionalFields.java:188 arg
    public Long getCITypeId(String name) {
        return null;
    }

    // TODO-H MSPAccountCIAdditionalFields.java:307 arg
    public String getAttributeDataType(Integer integer) {
        return null;
    }

    // TODO-H MSPAPIAdminExecutor.java:369 decl; MSPUserAPIUtil.java:167 decl
    public Long getCIIDForUser(Long id) {
        return id;
    }

    // TODO-H AccountAPIUtil.java:699 decl
    public DataObject getCITypeAttrDOFromCache(Long id) {
        return null;
    }

    // TODO-H AccountAPIUtil.java:705 decl
    public String getDataType(Integer integer) {
        return null;
    }

    // TODO-H MSPAccountCIAdditionalFields.java:141 assign
    public static Long updateCIAttribute(HttpServletRequest httpServletRequest, Long id, Long id2) {
        return id;
    }

    // TODO-H MSPCMDBListViewAction.java:69 chain CHAIN CHAIN:toString
    public Long getCIIDForAccount(Long id) {
        return null;
    }

    // TODO-H AccountDefAction.java:168 chain; AccountDefAction.java:631 assign; AccountDefAction.java:721 assign; AccountDefAction.java:761 assign; AccountDefAction.java:802 decl; MSPCMDBListViewAction.java:87 assign
    public Long getAccountForCI(Long id) {
        return id;
    }

    // TODO-H MSPCiRelationshipValidator.java:40 decl; MSPCiRelationshipValidator.java:41 decl; MSPProjectAndChangeAPIValidationUtil.java:303 arg
    public Long getCIAccountId(Long id) {
        return id;
    }

    // TODO-H MSPAPIAdminExecutor.java:380 decl
    public DataObject updateCIDetails(MSPRequesterDefForm mSPRequesterDefForm) {
        return null;
    }

    // TODO-H MSPAPIAdminExecutor.java:792 cast; MSPAPIAdminExecutor.java:917 cast
    public HashMap getAttributeDataMap(Properties properties, Long id) {
        return null;
    }
}
