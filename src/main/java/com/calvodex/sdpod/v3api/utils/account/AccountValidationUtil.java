/*
 * Validates account input for API calls and throws SDPAPIException with an error code when a check
 * fails. checkExistingDomainName and checkForReferSites each build a SelectQuery, fetch a
 * DataObject through DataAccessUtil and treat any returned row as a hit. validateAccountIds
 * compares ids against account maps from AccountUtil. validateAccountsForInactiveOperation runs
 * the refer-site query only outside an SCP license.
 */
package com.calvodex.sdpod.v3api.utils.account;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;

import java.util.Arrays;
import java.util.Map;
import java.util.logging.Logger;

public class AccountValidationUtil {
	private static AccountValidationUtil accountValidationUtil = null;
	private static Logger logger = Logger.getLogger(AccountValidationUtil.class.getName());
	
	/**
	 * Creates the shared instance on the first call and returns that same object afterwards; the
	 * class keeps no per-call state.
	 */
	public static AccountValidationUtil getInstance() throws Exception{				
		if(accountValidationUtil == null){
			accountValidationUtil = new AccountValidationUtil();
		}		
		return accountValidationUtil;
	}

	/**
	 * Returns true when at least one EMailDomainAccountMapping row matches domainName. A non-null
	 * accId adds a second condition on ACCOUNTID, joined with and; a null accId leaves only the
	 * domain filter.
	 */
	public Boolean checkExistingDomainName(String domainName, Long accId) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(new Table("EMailDomainAccountMapping"));
        sql.addSelectColumn(new Column("EMailDomainAccountMapping", "*"));
        Criteria crt1 = new Criteria(new Column("EMailDomainAccountMapping", "MAILDOMAIN"), domainName, 0, false);
        if(accId != null){
        	 crt1 = crt1.and(new Criteria(new Column("EMailDomainAccountMapping", "ACCOUNTID"), accId, 1));
        }
        sql.setCriteria(crt1);
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
      
		return dObj.containsTable("EMailDomainAccountMapping");

	}

	public void validateAccountIds(String entity, Long[] accountIds) throws Exception {
	
		Map allAccounts;
		// The entity name is compared ignoring case, so "SubAccount" also selects the sub-account
		// map. Any other value, including null, uses the account map.
		if("subaccount".equalsIgnoreCase(entity)) {
			allAccounts = AccountUtil.getInstance().getAllSubAccounts();
		}
		else {
			allAccounts = AccountUtil.getInstance().getAllAccounts(false);
		}
		// Every id must be a key of the map. Ids {5, 7} checked against keys {5, 6} fail on 7 and
		// throw 4007. An empty array passes, because containsAll of an empty list is true.
		if(allAccounts.keySet().containsAll(Arrays.asList(accountIds))){
			return;
		}
		throw new SDPAPIException("apicodes.30002", 4007, "id");		
	}
		
	public void validateAccountsForInactiveOperation(Long[] accountIds) throws Exception {
   		if(!ServiceDeskUtil.isSCPLicense()) {
   			if(checkForReferSites(accountIds)){
   				throw new SDPAPIException("sdp.msp.account.inactive.refersites.error.message", 4001, "id");
   			}
   		}
   	}
	
	// Checks whether a site of another account refers to a site of the given accounts
	private boolean checkForReferSites(Long[] accountIds) throws Exception {
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SiteConfigSettings"));
        sql.addSelectColumn(Column.getColumn("SiteConfigSettings", "SITEID"));
        sql.addSelectColumn(Column.getColumn("SiteConfigSettings", "SITECONFIGID"));
        // Two aliases of AccountSiteMapping are joined: refer_site_account matches the site named
        // in REFER_TO_SITE_ID, and site_account matches the site that owns the setting. Each row
        // therefore links both sites to their accounts.
        Join refer_site_join = new Join(Table.getTable("SiteConfigSettings"), Table.getTable("AccountSiteMapping","refer_site_account"), new String[] {"REFER_TO_SITE_ID"}, new String[] {"SITEID"}, 1);
        sql.addJoin(refer_site_join);
        Join site_join = new Join(Table.getTable("SiteConfigSettings"), Table.getTable("AccountSiteMapping","site_account"), new String[] {"SITEID"}, new String[] {"SITEID"}, 1);
        sql.addJoin(site_join);
        Criteria criteria = new Criteria(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"), "refer", 0);
        criteria = criteria.and(new Criteria(Column.getColumn("refer_site_account", "ACCOUNTID"), Column.getColumn("site_account", "ACCOUNTID"), 1));   
        criteria = criteria.and(new Criteria(Column.getColumn("refer_site_account", "ACCOUNTID"), accountIds, 8));   
        // With more than one id, a further condition on site_account's ACCOUNTID is added using
        // the same id list; a single id skips it.
        if(accountIds.length > 1) {
        	criteria = criteria.and(new Criteria(Column.getColumn("site_account", "ACCOUNTID"), accountIds, 9));  	
        }
        sql.setCriteria(criteria);
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        // Any returned row means a refer setting was found, which makes
        // validateAccountsForInactiveOperation throw 4001.
        return dob.containsTable("SiteConfigSettings");
	}
}
