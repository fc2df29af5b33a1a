/*
 * Configures the shared template-account helper for project templates by setting its table,
 * column, cache and message names in the constructor. It also adds criteria that let template
 * members come from the MSP organization account plus, when the template is tied to exactly one
 * account, that account.
 */
package com.calvodex.servicedesk.project_template.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPTemplateUtil;

import java.util.List;
import java.util.logging.Logger;

public class MSPProjectTemplateUtil extends MSPTemplateUtil {

    private static Logger logger = Logger.getLogger(MSPProjectTemplateUtil.class.getName());
    /**
     * A single shared instance, created on the first getInstance call.
     */
    private static MSPProjectTemplateUtil mspProjectTemplateUtil = null;

    /**
     * These are inherited fields that point the generic template-account logic at the project
     * template tables; the private constructor leaves getInstance as the only way to obtain one.
     */
    private MSPProjectTemplateUtil() {
        this.cacheKey = "PROJ_TEMP_ASSOC_ACCS_LIST";
        this.templateTable = "ProjectTemplate";
        this.mappingTable = "ProjectTempAccountMapping";
        this.accountIdColumn = "ACCOUNTID";
        this.templateTableIdColumn = "PROJECTTEMPLATEID";
        this.mappingTableIdColumn = "PROJECTTEMPLATEID";
        this.allAccountsFieldName = "checkall";
        this.entityName = "project_template";
        this.validationErrorMessage = "sdp.api.v3.validation.account.template.invalid";
    }

    public static MSPProjectTemplateUtil getInstance() {
        if (mspProjectTemplateUtil == null) {
            mspProjectTemplateUtil = new MSPProjectTemplateUtil();
        }
        return mspProjectTemplateUtil;
    }

    public Criteria getProjectTemplateMemberCriteria(Long projectTemplateID) throws Exception {
        Long mspAccountID = AccountUtil.getInstance().getMSPOrganization();
        Criteria accountCri = new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"), mspAccountID, QueryConstants.EQUAL);
        List<Long> tempAccounts = getAccountsForTemplate(projectTemplateID);
        // The first -1 entry is removed before counting, so it never counts as one of the
        // template's accounts.
        tempAccounts.remove(Long.valueOf(-1));
        int accountsLen = tempAccounts.size();
        // Only a template tied to exactly one account adds that account. For example, accounts [6]
        // give MSP OR 6, while [6, 8] or an empty list leave only MSP users allowed.
        if(accountsLen == 1) {
            Long projectTemplateAccountID = tempAccounts.get(0);
            if (!mspAccountID.equals(projectTemplateAccountID)) {
                accountCri = accountCri.or(new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"), projectTemplateAccountID, QueryConstants.EQUAL));
            }
        }
        return accountCri;
    }

    /**
     * Same subquery pattern as the project member criteria: SDUser.USERID IN (USERIDs from
     * RequesterAccountMapping matching the account criteria).
     */
    public Criteria getAllowedProjectTemplateMembersCriteria(Long projectTemplateID) throws Exception {
        Criteria accountCri = getProjectTemplateMemberCriteria(projectTemplateID);
        SelectQueryImpl subQuery = new SelectQueryImpl(Table.getTable("RequesterAccountMapping"));
        subQuery.addSelectColumn(Column.getColumn("RequesterAccountMapping", "USERID"));
        subQuery.setCriteria(accountCri);
        DerivedColumn dc = new DerivedColumn("USERID", subQuery);
        return new Criteria(Column.getColumn("SDUser", "USERID"), dc, QueryConstants.IN);
    }
}
