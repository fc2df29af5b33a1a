/*
 * Lists the support groups a user may pick, as queue id to queue name.
 * getSupportGroupAllowedValues falls back to the base class under SCP or for the tasks entity, and
 * otherwise copies the result of getQueueDefinition. getQueueDefinition reads an optional
 * accounts_id from the form's list-info search fields and turns the user's sites, or that
 * account's sites, into a SITEID filter. It loads matching QueueDefinition rows and caches them
 * per user and account.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPGroupUtil extends GroupUtil {
	private static MSPGroupUtil mspQueueUtil = null;
	
	private static final Logger LOGGER = Logger.getLogger(MSPGroupUtil.class.getName());

	public static synchronized MSPGroupUtil getInstance() {
		if (mspQueueUtil == null) {
			mspQueueUtil = new MSPGroupUtil();
		}
		return mspQueueUtil;
	}

	@Override
	public Map getSupportGroupAllowedValues(SDPAPIForm apiForm) throws Exception {
		ServiceDeskUtil.getInstance();
		if(ServiceDeskUtil.isSCPLicense() || "tasks".equals(apiForm.getEntity())) {
			return super.getSupportGroupAllowedValues(apiForm);
		}
		// Copying into a new HashMap keeps changes the caller makes to the map away from the
		// cached Hashtable.
		return new HashMap(getQueueDefinition(null, apiForm));
	}
	
	/**
	 * Returns the support groups visible to the user, keyed by queue id.
	 * @return queue definition
	 */
	public Hashtable getQueueDefinition(Long userId, SDPAPIForm apiForm) throws Exception {
		final ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		Long accounts_id = null;
		if(userId == null ){
			userId = sdUtil.getUserId();
		}
		
		
		if(apiForm != null)
		{
			JSONObject listAttrJson = apiForm.getListInfoJson();
			// accounts_id is read only when search_fields is present and not an empty string; its
			// value is parsed with new Long, so non-numeric text throws.
			if(listAttrJson!=null && listAttrJson.has("search_fields") && !"".equals(listAttrJson.get("search_fields")))
			{
				JSONObject searchField = (JSONObject)listAttrJson.get("search_fields");
				if(searchField != null && searchField.has("accounts_id")){
					accounts_id = new Long(searchField.getString("accounts_id"));
				}
			}
		}
		LOGGER.log(Level.FINE," userId : {0}",userId);
        
		List tableNames = new ArrayList();
		tableNames.add("QueueDefinition");
		tableNames.add("SiteConfigSettings");
		tableNames.add("UserSiteMapping");
		
		// Cache key: user 3 gives "3", and with account 8 it gives "3_8"; account 0 gives "3_0",
		// which keeps it apart from the unfiltered entry.
		String key = userId.toString();
		if(accounts_id!=null){
			key = userId.toString() + "_" + accounts_id.toString();
		}
		
		Hashtable returnHash = (Hashtable) CacheUtil.getFromCache("QUEUEDEFINITION", key, tableNames, true);
		if(returnHash == null) {
			Criteria siteCrit = null;
	        Map userSites = null;
	        if(accounts_id!=null && accounts_id.longValue()!=0L)
	        {
	        	// A non-zero account limits the sites to that account's sites for the user;
	        	// otherwise all of the user's sites are used.
	        	userSites = AccountUtil.getInstance().getSitesForAccount(accounts_id,userId);
	        }
	        else
	        {
	        	userSites = HdServiceDeskUtil.getInstance().getUserSites(userId);
	        }
	        final ArrayList userSitesArr = new ArrayList();
	        final Iterator userSitesItr = userSites.keySet().iterator();
	        boolean addDefaultGroups = false;
	        while (userSitesItr.hasNext()) {
	            final Long siteId = (Long) userSitesItr.next();
	            // Each site is mapped to its referred site; a site without one adds no id and
	            // instead switches on the groups that have no site.
	            final Long referedSiteId = sdUtil.getReferedSiteID(siteId, 7);
	            if (referedSiteId != null) {
	                userSitesArr.add(referedSiteId);
	            }
	            else {
	                addDefaultGroups = true;
	            }
	        }
	        // Account 0 also includes groups that have no site.
	        if(accounts_id!=null && accounts_id.longValue()==0L)
	        {
	        	addDefaultGroups = true;
	        }
	        siteCrit = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), userSitesArr.toArray(), 8);
	        // The ViewRequestsNotInAnySite role, or the flag set above, widens the filter with OR
	        // to queues whose SITEID is null.
	        if (sdUtil.isUserContainsRole("ViewRequestsNotInAnySite", userId) || addDefaultGroups) {
	            final Criteria defSiteCrit = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), null, 0);
	            siteCrit = ((siteCrit == null) ? defSiteCrit : siteCrit.or(defSiteCrit));
	        }
	        LOGGER.log(Level.FINE," siteCrit : {0}",siteCrit);

	        returnHash = DBUtilities.getInstance().getKeyValueListAsHashtable("QueueDefinition", siteCrit, "QUEUEID", "QUEUENAME");
	        // The result is cached under the per-user key and tied to the queue, site-setting and
	        // user-site tables.
	        CacheUtil.addToCache("QUEUEDEFINITION", key, returnHash, tableNames);
		}
        return returnHash;
    }

}
