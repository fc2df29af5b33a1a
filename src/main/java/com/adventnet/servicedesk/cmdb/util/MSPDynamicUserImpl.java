/*
 * Builds the JSON used to create a user at login: it adds the account, that account's default site
 * and the site's unassigned department to the base data. For a domain login, the account comes
 * from the domain's account mapping. For a SAML login, it comes from the requester's email when
 * the identity provider sends email name IDs, or else from the only account linked to the
 * provider. With no account, the login fails unless it was email-based, in which case the
 * default-requester-approval setting may mark the new user unapproved.
 */
package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.authentication.saml.util.MSPSamlUtil;

import java.util.List;

import org.json.JSONObject;

public class MSPDynamicUserImpl extends DynamicUserImpl {

	@Override
	protected JSONObject getUserInputData(String userName, String userPassword,String domainName, Long samlId) throws Exception {        
        // Starts from the base class's data, so only the MSP keys below are added or replaced.
        JSONObject userInputData = super.getUserInputData(userName, userPassword, domainName, samlId);
        String siteId=null;
        Long accountId=null;
        boolean eamilBased=false;
        if(domainName != null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("DomainInfo"));
            sql.addJoin(new Join("DomainInfo","DomainAccountMapping",new String[]{"DOMAINID"},new String[]{"DOMAINID"},2));
            sql.addJoin(new Join("DomainAccountMapping","AccountDefinition",new String[]{"ACCOUNTID"},new String[]{"ORG_ID"},2));
            sql.addSelectColumn(Column.getColumn("AccountDefinition","ORG_ID"));
            sql.setCriteria(new Criteria(Column.getColumn("DomainInfo","DOMAINNAME"),domainName,0));
            // The single ORG_ID value returned is parsed to a Long, so the domain is expected to
            // map to exactly one account.
            accountId = new Long(DBUtilities.getInstance().getOneValue(RelationalAPI.getInstance().getSelectSQL(sql)));
        } else if(samlId != null) {
        	if(MSPSamlUtil.getInstance().canCreateUserForEmail()){
        		JSONObject idp = MSPSamlUtil.getInstance().getIDPProperties(samlId);
            	// Only a provider whose name ID format is the SAML 1.1 email address treats the
            	// user name as an email. The account is looked up by it, and the name is also
            	// stored as email_id.
            	String email = "urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress";
            	String authMode = idp.getString("name_id_format");
            	if(email.equals(authMode)){
            		accountId = MSPDeskUtil.getInstance().getAccountIdForRequester(userName);
            		userInputData.put("email_id", userName);
                    eamilBased=true;
            	}
        	}
        	// This fallback runs when the email lookup was skipped or found nothing. The
        	// provider's list is used only when it holds exactly one account, so zero or several
        	// leave accountId null.
        	if(accountId == null) {
        		List<Long> accountList = MSPSamlUtil.getInstance().getAccountsForSP(samlId);
                if(accountList != null && accountList.size() == 1){
                    accountId = accountList.get(0);
                }   
            }
        }
        if(accountId != null) {
            // Ids are turned into strings by concatenation. The department lookup parses the site
            // string back to a Long, so the site must come back as a number.
            siteId = ""+AccountUtil.getInstance().getDefaultSiteForAccount(accountId);
            JSONObject siteJSON = new JSONObject();
            siteJSON.put("id",siteId);
            userInputData.put("site",siteJSON);

            JSONObject deptJSON = new JSONObject();
            String department = ""+MSPDeskUtil.getInstance().getUnassignedDepartmentForSite(new Long(siteId));
            deptJSON.put("id",department);
            userInputData.put("department",deptJSON);

            JSONObject accJSON = new JSONObject();
            accJSON.put("id",accountId);
            userInputData.put("account",accJSON);
        } else {
            // if user tries to login using email_id then default approval status need to be checked. checking done only if account is not available
            if(!eamilBased) {
                throw new Exception("Account Cant be determined for given user");
            }
            // A null or "0" setting leaves Status unset, and "1" marks the user UNAPPROVED. Any
            // other value also marks UNAPPROVED, since this branch is only reached with accountId
            // null.
            String requesterApproval = GlobalConfigUtil.getInstance().getGlobalConfigValue("DEFAULT_REQUESTER_APPROVAL", "SSP_TERNARY_VIEW");
            if(requesterApproval != null && !"0".equals(requesterApproval)) {
                if("1".equals(requesterApproval)) {
                    userInputData.put("Status", "UNAPPROVED");
                } else if(accountId == null) {
                    userInputData.put("Status", "UNAPPROVED");
                }
            }
        }
        return userInputData;
    }
}
