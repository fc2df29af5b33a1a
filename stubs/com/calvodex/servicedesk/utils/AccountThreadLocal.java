// Stand-in for the service-desk platform's AccountThreadLocal.
package com.calvodex.servicedesk.utils;

public class AccountThreadLocal {
    // TODO-H AccountAPIUtil.java:231 stmt; MSPProjectImportAgent.java:28 stmt; MSPRequestMLAUtil.java:123 stmt; MSPRequestMLAUtil.java:133 stmt
    public static void setAccountId(Long id) {
    }

    // TODO-H AccountContractHandler.java:459 decl; MSPAssetEntityHandler.java:50 decl; MSPCSIUtil.java:140 decl; MSPCSIUtil.java:168 arg; MSPCSIUtil.java:63 decl; MSPFFRHandler.java:35 decl; MSPProjectUtil.java:62 decl; MSPRequestMLAUtil.java:119 decl; MSPUserAPIUtil.java:1069 decl
    public static Long getAccountId() {
        return null;
    }
}
