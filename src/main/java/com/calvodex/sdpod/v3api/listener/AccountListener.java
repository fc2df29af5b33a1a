/*
 * After an account or subaccount is added, creates the records that go with it. On MSP licenses it
 * creates a default site, named from the request's transient input and linked to the account and
 * its CI. It creates a super group unless the entity is a subaccount, and notifications unless the
 * license is SCP. Other operations are ignored.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.logging.Logger;

public class AccountListener implements EntityListener{
	private static Logger logger = Logger.getLogger(AccountListener.class.getName());
	
	public void afterDBEvent(EntityEvent event) throws Exception
	{ 
		if(event.request.operation == EntityOperation.ADD)
		{
			EntityBeanObject eob = event.new_beanobj;
			if(ServiceDeskUtil.isMSPLicense()) {
				updateDefSiteId(eob);
			}
			Long accountId = eob.getId();
			// The name check ignores case, so only the subaccount entity skips super group
			// creation.
			if(!"subaccount".equalsIgnoreCase(event.getEntity().getName())) {
				AccountUtil.getInstance().createSuperGroupForAccount(accountId, eob.get("name").toString());
			}
			if(!ServiceDeskUtil.isSCPLicense()){
				AccountUtil.getInstance().createNotificationsForAccount(accountId);
			}
		}
	}
	
	private void updateDefSiteId(EntityBeanObject eob) throws Exception {
		Long accountId = eob.getId();
		APIRequest apiRequest = APIContext.getAPIRequest();
		// Expects an earlier step of the same request to have stored the
		// default_site_name_in_input transient value.
		String siteName = apiRequest.getTransientValue("default_site_name_in_input").toString();
		Long defSiteId = AccountUtil.getInstance().createSite( siteName, accountId);
		if(defSiteId != null){
			UpdateQuery upd = new UpdateQueryImpl("AccountDefinition");
			upd.setUpdateColumn("DEFAULTSITEID", defSiteId);
		    upd.setCriteria(new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accountId, 0));
		    DataAccessUtil.getInstance().update(upd);
		    // Puts a minimal site bean holding only the id and name on the account bean, under
		    // default_site.
		    EntityBeanObject siteEob = EntityBeanObject.getNewBeanObject(Entity.getByName("site"));
		    siteEob.put("id", defSiteId);
		    siteEob.put("name", siteName);
		    eob.put("default_site", siteEob);
		    // A CI linked to the account is moved to the new site only when ciid is present and
		    // not null.
		    if(eob.has("ciid") && !eob.isNull("ciid")) {
		    	Long ciid = eob.getLong("ciid");
		    	UpdateQuery ciUpd = new UpdateQueryImpl("CI");
		    	ciUpd.setUpdateColumn("SITEID", defSiteId);
		    	ciUpd.setCriteria(new Criteria(Column.getColumn("CI", "CIID"), ciid, 0));
		    	DataAccessUtil.getInstance().update(ciUpd);
		    }
		}
		else
		{
			// A null site id aborts the add with error code 4004 on default_site.
			throw new SDPAPIException("Error while creating default site",4004,"default_site");
		}
	}
}
