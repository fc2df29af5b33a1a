/*
 * Narrows the domains in an authorization payload to those tied to an account and permitted for an
 * action. getAllowedDomains reads accountId from additionalProps and calls filterDomainForMSP.
 * That method keeps domain objects whose DOMAIN_NAME matches, ignoring case, a DomainInfo row from
 * the account's domain query. The narrowed list is written back into authInfo, then filtered by
 * each domain's action list via isActionAllowedForUser. One shared instance is created lazily.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPAdmpIntegUtil extends AdmpIntegUtil {
	
	private static Logger logger=Logger.getLogger(MSPAdmpIntegUtil.class.getName());
	private static MSPAdmpIntegUtil mspAdmpIntegUtil = null; 
	
	public static MSPAdmpIntegUtil getInstance() {
		if(mspAdmpIntegUtil == null) {
			mspAdmpIntegUtil = new MSPAdmpIntegUtil();
		}
		return mspAdmpIntegUtil;
	}
	
	/**
	 * Replaces authInfo's domainNameList in place. Any exception, such as a missing key or a
	 * non-numeric accountId, is logged and the domains collected so far are returned, so the
	 * result can be partial or empty.
	 */
	public JSONArray getAllowedDomains(JSONObject authInfo, String action, HashMap additionalProps) {
		JSONArray mspFilteredDomains=new JSONArray();
		JSONArray filteredDomains = new JSONArray();
		try {
			JSONArray allowedDomainsArray = authInfo.getJSONArray("domainNameList");

			// Stays 0 when no accountId is supplied. A supplied value must be a numeric String.
			Long accountId=0L;
            if(additionalProps.get("accountId")!=null){
                accountId=Long.valueOf((String)additionalProps.get("accountId"));
            }
			mspFilteredDomains = filterDomainForMSP(accountId, allowedDomainsArray);
			
			authInfo.put("domainNameList", mspFilteredDomains);
			allowedDomainsArray = authInfo.getJSONArray("domainNameList");
			
            JSONObject domainActionsListObj=authInfo.getJSONObject("domainsVsActionList");
            
            for(int i=0; i<allowedDomainsArray.length(); i++) {
                JSONObject domainObj=allowedDomainsArray.getJSONObject(i);
                String domain=domainObj.getString("DOMAIN_NAME");
                // The action list for each domain is stored as a JSON string keyed by the domain
                // name, and is parsed here.
                JSONArray domainActionsList=new JSONArray(domainActionsListObj.getString(domain));
                
                if(isActionAllowedForUser(domainActionsList, action)) {
                	filteredDomains.put(domainObj);
                }
            }
			
		}catch(Exception e) {
			logger.log(Level.INFO, "Exception in ADMP getAllowedDomains in action :{0}", action);
			e.printStackTrace();
		}
		return filteredDomains;
	}
	
	public JSONArray filterDomainForMSP(Long accountId, JSONArray allowedDomainsArray) throws Exception {
		MSPDeskUtil mspdeskutil = MSPDeskUtil.getInstance();
		SelectQueryImpl sql;
		// A nonzero accountId passes false as the last query flag; zero passes true.
		if(accountId!=0L){
		    sql = mspdeskutil.getSqlToGetAllAdDomains(accountId, false, false);
		}else{
		    sql = mspdeskutil.getSqlToGetAllAdDomains(accountId, false, true);
		}
		DataObject accDomainObj = ResourcesUtil.getInstance().get(sql);
		List accDomainList = new ArrayList();
		Iterator<Row> iter = accDomainObj.getRows("DomainInfo");
		while(iter.hasNext()){
		    Row row = iter.next();
		    // Both sides are lowercased, so a row "Sales.Local" matches an allowed entry
		    // "SALES.LOCAL".
		    accDomainList.add(((String)row.get("DOMAINNAME")).toLowerCase());
		}
		JSONArray mspFilteredDomains = new JSONArray();
		
		for(int i=0; i < allowedDomainsArray.length(); i++) {
			JSONObject domainObj = allowedDomainsArray.getJSONObject(i);
			String domain = domainObj.getString("DOMAIN_NAME").toLowerCase();
			if(accDomainList.contains(domain)){
				mspFilteredDomains.put(domainObj);
			}
		}
		return mspFilteredDomains;
	}

}
