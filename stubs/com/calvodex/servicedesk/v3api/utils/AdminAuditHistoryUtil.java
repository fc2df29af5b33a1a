// Stand-in for the service-desk platform's AdminAuditHistoryUtil: the audit trail of admin setting changes (to the log here).
package com.calvodex.servicedesk.v3api.utils;

import com.calvodex.sdpod.v3api.FieldDiff;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class AdminAuditHistoryUtil {
    private static final Logger LOGGER = Logger.getLogger(AdminAuditHistoryUtil.class.getName());
    private static final AdminAuditHistoryUtil INSTANCE = new AdminAuditHistoryUtil();

    public static AdminAuditHistoryUtil getInstance() {
        return INSTANCE;
    }

    public void populateAdminAuditHistory(List<FieldDiff> diffs, Object entity, Map paramMap) throws Exception {
        for (FieldDiff d : diffs) {
            LOGGER.info("admin audit " + paramMap + ": " + d.getFieldOrColName() + " " + d.getOldValue() + " -> " + d.getNewValue());
        }
    }
}
