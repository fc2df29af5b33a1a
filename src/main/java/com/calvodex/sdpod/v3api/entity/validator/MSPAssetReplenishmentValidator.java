/*
 * Fills in and checks the site of an asset replenishment record against its account. During
 * preprocessing the account is taken by ID or resolved from its name. validateForSite then
 * replaces a missing, blank or unknown-by-name site with that account's default site, or swaps a
 * known site name for its ID. During validation the site's owning account must equal the account
 * given, otherwise the record is rejected without running the inherited checks.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.mspdesk.util.AccountUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.AssetReplenishmentBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPAssetReplenishmentValidator extends AssetReplenishmentValidator {
	private static Logger logger = Logger.getLogger(MSPAssetReplenishmentValidator.class.getName());
	public MSPAssetReplenishmentValidator(Entity entity){
		super(entity);
	}
	
	/**
	 * Returns the same bean it was given, changed in place. A site given with a non-empty id and
	 * no name is left exactly as it is.
	 */
	public AssetReplenishmentBean validateForSite(AssetReplenishmentBean presentBean, Long accountId) throws Exception {
		Long defaultSiteForAccount = AccountUtil.getInstance().getDefaultSiteForAccount(accountId);
		if(presentBean.getSite() == null){
			presentBean.setSite(defaultSiteForAccount);
		}else{
			JSONObject siteInInput = presentBean.getSite();
			 // Evaluates as (id present and empty) or (name present and empty); either case falls
			 // back to the account's default site.
			 if (siteInInput.has("id") && siteInInput.get("id").toString().length() == 0 || (siteInInput.has("name") && siteInInput.getString("name").length() == 0) ) {
				 presentBean.setSite(defaultSiteForAccount);	
			 }else if(siteInInput.has("name") && AccountUtil.getInstance().getSiteId(accountId, siteInInput.getString("name")) == null) {//non-existing Site Name
				 presentBean.setSite(defaultSiteForAccount);
			 }
			 else if(siteInInput.has("name") && AccountUtil.getInstance().getSiteId(accountId, siteInInput.getString("name")) != null) {//existing Site Name
				 presentBean.setSite(AccountUtil.getInstance().getSiteId(accountId, siteInInput.getString("name")));
			 }
		}
		return presentBean;
	}
	
	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean_) throws Exception
    {
		AssetReplenishmentBean newBean = (AssetReplenishmentBean) newBean_;
        try {
            // An account given by id is used directly and one given by name is resolved through
            // the MSP account lookup; with neither, the site is left untouched. Any failure,
            // including a missing account object, is logged and rethrown.
            JSONObject accountObj = (JSONObject) newBean.get("account"); //Account
            if (accountObj.has("id")) {
                Long accountId = accountObj.getLong("id");
                newBean = validateForSite(newBean, accountId);
            } else if (accountObj.has("name")) {
            	String acountName = accountObj.getString("name");
                Long accountId = AccountUtil.getInstance().getMSPAccountId(acountName);
                newBean = validateForSite(newBean, accountId);
            }
        } catch (Exception e) {
            logger.log(Level.INFO,"Exception during validation and preprocess ", e);
            throw e;
        }
		// validateForSite changes the same object, so passing the original reference still hands
		// the site changes to the parent.
		super.validateAndPreProcess(oldBean, newBean_);
	}
	
	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest req) throws Exception {
		AssetReplenishmentBean presentBean = (AssetReplenishmentBean) currentBean;
        JSONObject siteObj = (JSONObject) presentBean.get("site"); //Site
        // Both IDs are read as strings and parsed, so a non-numeric id throws
        // NumberFormatException.
        Long siteIdInput = Long.parseLong((String)siteObj.get("id"));
        Long accountForSite = AccountUtil.getInstance().getAccountForSite(siteIdInput);
        JSONObject accountObj = (JSONObject) presentBean.get("account");
        Long accountNameInput = Long.parseLong((String) accountObj.get("id"));
        // Example: site 12 belongs to account 5. With request account 5 the parent checks run;
        // with account 7 the result is false.
        if(accountForSite.equals(accountNameInput)) {
        	return super.validate(diff, currentBean, req);
        }else {
        	logger.log(Level.INFO,"Account and Site are not mapped");
        	return false;
        }
	}
}
