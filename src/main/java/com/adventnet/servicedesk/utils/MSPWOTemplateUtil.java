/*
 * Answers template questions for the MSP desk. Account fit is checked against the list MSPDeskUtil
 * gives for a template, and the parent service is read from RequestTemplate_List.SERVICEID. One
 * lazily created instance is shared through getInstance.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.MSPDeskUtil;

/**
 * Request templates of the MSP desk: their accounts (through the request_template account scope)
 * and their parent service.
 */
public class MSPWOTemplateUtil extends WOTemplateUtil {

    private static MSPWOTemplateUtil instance = null;

    public static synchronized MSPWOTemplateUtil getInstance() {
        if (instance == null) {
            instance = new MSPWOTemplateUtil();
        }
        return instance;
    }

    /** Whether the template may be used for the account: no template, a template for all accounts, or one of its accounts. */
    public boolean isTemplateAssociatedToAccount(Long templateId, Long accountId) throws Exception {
        // With no template or no account there is nothing to restrict, so the check passes without
        // a lookup.
        if (templateId == null || accountId == null) {
            return true;
        }
        java.util.ArrayList<Long> accounts = MSPDeskUtil.getInstance().getAccountsForTemplate(templateId);
        // A null list means the template is for all accounts. Otherwise the account must be in the
        // list, e.g. [5, 7] with account 7 → true, with 9 → false.
        return accounts == null || accounts.contains(accountId);
    }

    /** The service category a service-catalog template belongs to (RequestTemplate_List.SERVICEID). */
    public Long getParentService(Long templateId) throws Exception {
        Object serviceId = DBUtilities.getInstance().getResultObject("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, QueryConstants.EQUAL), "SERVICEID");
        // Converted through its string form, so any numeric column type yields a Long.
        return (serviceId == null) ? null : Long.valueOf(serviceId.toString());
    }
}
