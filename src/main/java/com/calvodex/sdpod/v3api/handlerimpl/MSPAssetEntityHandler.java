/*
 * Narrows the asset choices offered to a request or request_maintenance field so that they match
 * the account, site and requester behind that record. The first override starts from the parent's
 * criteria. It then fills user, site and account ids from several sources in order: list-info
 * search criteria, the input JSON, the current MSPWorkOrder bean, and on update the stored old
 * bean. Lookups then derive a missing site from the user and a missing account from the site. From
 * these ids it adds a requester-site restriction, an account restriction and, for accounts other
 * than the MSP organization, an OR-ed branch of shared or user- and department-owned assets. The
 * second override skips the parent's narrowing for site referrals when the SDAccountManager role
 * check passes.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.MSPWorkOrder;
import com.calvodex.sdpod.v3api.bean.RequestMaintenance;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.utils.AccountThreadLocal;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPAssetEntityHandler extends AssetEntityHandler{
	private static Logger logger=Logger.getLogger(MSPAssetEntityHandler.class.getName());
	public MSPAssetEntityHandler(Entity entity) {
		super(entity);
	}

	/**
	 * For referring entities other than request and request_maintenance, the parent's criteria is
	 * returned unchanged. Any id can stay null when no source supplies it. Most later sources only
	 * fill an id that is still null, but the work order bean replaces site and account whenever it
	 * has them.
	 */
	@Override
	protected Criteria getBaseCriteriaForAllowedValues(Criteria toReturn, Entity referringEntity, Field referringField,
			Long referringEntityId, JSONObject thisEntityJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest)
					throws Exception {
		// The incoming criteria is kept from before the parent call because the shared-asset
		// branch below is built on it, and that branch is OR-ed against the parent's result.
		Criteria baseCri = toReturn;
		toReturn = super.getBaseCriteriaForAllowedValues(toReturn,referringEntity,referringField,referringEntityId,thisEntityJSON,currentValueInDB,apiRequest);
		Long userId = null;
		Long deptId = null;
		Long siteId = null;
		if("request".equals(referringEntity.getName()) || "request_maintenance".equals(referringEntity.getName())) {
			// When this flag is true, the requester-site restriction below is never added.
			boolean defaultConfigVal = (boolean) HdServiceDeskUtil.getInstance().getDefaultConfigValue("SHOWWSOFREQINSS");
			Long accountID = AccountThreadLocal.getAccountId();
			if(apiRequest.inputData.listInfoObj!=null) {
				JSONObject listInfo = apiRequest.inputData.listInfoObj.getListInfo();
				if(listInfo.has("search_criteria")) {
					JSONArray searchCriteria = new JSONArray();
					// search_criteria may be an array or a single object; a single object is
					// wrapped so that one loop handles both, and any other type leaves the array
					// empty.
					if(listInfo.get("search_criteria") instanceof JSONArray) {
						searchCriteria = listInfo.getJSONArray("search_criteria");
					}
					else if(listInfo.get("search_criteria") instanceof JSONObject) {
						searchCriteria.put(listInfo.getJSONObject("search_criteria"));
					}
					// Since getJSONArray returns the stored array, removing an entry changes the
					// list info itself, while a wrapped single object stays in listInfo.
					for(int i=0; i<searchCriteria.length(); i++){
						JSONObject crit = searchCriteria.getJSONObject(i);
						// site.id is taken only when the thread's account id is exactly 0. The
						// loop stops at the first matched entry, so one call consumes at most one
						// site or user entry: a list with user.id first and site.id second yields
						// only the user id.
						if(("site.id").equals(crit.get("field")) && accountID != null && accountID == 0) {
							try {
								siteId = crit.optLong("value");
							} 
							catch (NumberFormatException nfe) {
								logger.log(Level.INFO, "Exception while trying to convert string to lonf serch criteria account id {0}", nfe.getMessage());
							}
							searchCriteria.remove(i);
							break;
						}
						if(("user.id").equals(crit.get("field"))) {
							try {
								userId = crit.optLong("value");
							} 
							catch (NumberFormatException nfe) {
								logger.log(Level.INFO, "Exception while trying to convert string to lonf serch criteria account id {0}", nfe.getMessage());
							}
							searchCriteria.remove(i);
							break;
						}
					}
				}

			}
			// The input JSON is keyed by the referring entity's name, and its requester, site and
			// account ids fill only the ids that are still null.
			JSONObject inputJSON = apiRequest.inputData.getInputJSON().optJSONObject(referringEntity.getName());
			if(inputJSON!=null && userId==null && inputJSON.has("requester") && inputJSON.getJSONObject("requester").has("id")) {
				userId = inputJSON.getJSONObject("requester").optLong("id");
			}
			if(inputJSON!=null && siteId==null && inputJSON.has("site")) {
				siteId = inputJSON.getJSONObject("site").optLong("id");
			}
			if(inputJSON!=null && accountID==null && inputJSON.has("account")) {
				accountID = inputJSON.getJSONObject("account").optLong("id");
			}
			if("request".equals(referringEntity.getName())) {
				MSPWorkOrder woBean = (MSPWorkOrder) apiRequest.inputData.getCurrentBeanObject();
				if(woBean!=null) {
					if(woBean.has("site")) {
						siteId = woBean.getJSONObject("site").optLong("id");
					}
					if(woBean.has("account")) {
						accountID = woBean.getJSONObject("account").optLong("id");
					}
					if(userId==null) {
						userId = woBean.getRequesterID();		
					}
				}
			}
			// On update the old bean fills ids that are still missing; for request_maintenance
			// there is no account fallback.
			if(apiRequest.operation.equals(EntityOperation.UPDATE)) {
				if("request".equals(referringEntity.getName())) {
					MSPWorkOrder oldBean = (MSPWorkOrder)apiRequest.authInfo.oldBean;
					if(userId==null)
						userId = oldBean.getRequesterID();
					if(siteId==null)
						siteId = oldBean.getSiteID();
					if(accountID==null)
						accountID=oldBean.getAccountID();
				}
				if("request_maintenance".equals(referringEntity.getName())) {
					RequestMaintenance oldBean = (RequestMaintenance)apiRequest.authInfo.oldBean;
					if(userId==null)
						userId = oldBean.getRequesterID();
					if(siteId==null)
						siteId = oldBean.getSiteID();
				}
			}

			// The site comes from the user only when both site and account are unknown. A known
			// site then supplies the account when the account is null or 0; for example, site 5
			// with thread account 0 takes site 5's account.
			if(siteId==null && accountID == null && userId!=null) {
				siteId = ServiceDeskUtil.getInstance().getUserSite(userId);
			}
			if(siteId != null && (accountID==null || accountID==0)) {
				accountID = AccountUtil.getInstance().getAccountForSite(siteId);
			}
			// The requester-site restriction applies only to an ordinary requester: the config
			// flag and the View_All_Sites setting are both off, and the user is not an MSP user,
			// not a technician and does not hold SDAccountManager.
			if(userId!=null && !defaultConfigVal && !AccountUtil.getInstance().isMSPUser(userId) && !ServiceDeskUtil.getInstance().isTechnicianCheck(userId) && !ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("Requester_WOAssetView", "View_All_Sites") && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager", userId)){
				toReturn = toReturn.and(new Criteria(Column.getColumn("ResourceLocation", "SITEID"), ServiceDeskUtil.getInstance().getRequesterSite(userId), 0));
			}
			// An account of null or 0 adds neither the account restriction nor the shared-asset
			// branch.
			if(accountID!=null && accountID!=0){
				toReturn = toReturn.and(new Criteria(Column.getColumn("ResourceAccountMapping", "ACCOUNTID"), accountID, 0));
				// For a non-MSP-organization account, assets shared with the account or owned by
				// the user or the user's department form a branch. That branch is limited by the
				// original incoming criteria plus the type criteria and is OR-ed with the
				// account-restricted result.
				if(!AccountUtil.getInstance().isMSPOrganization(accountID)){
					Criteria shareAssetCriteria = MSPDeskUtil.getInstance().getShareAssetCriteria(accountID, "Resources");
					ArrayList<Long> resourceTypeId = new ArrayList<>(); //exclude consumable and software assets
					resourceTypeId.add(AssetUtil.getInstance().getResourceTypeId("Consumable"));
					resourceTypeId.add(AssetUtil.getInstance().getResourceTypeId("Software"));
					Criteria typeCriteria = new Criteria(Column.getColumn("ComponentType", "RESOURCETYPEID"), resourceTypeId.toArray(), 9);
					baseCri = baseCri == null ? typeCriteria : baseCri.and(typeCriteria);
					if(userId!=null) {
						Criteria userCrit = new Criteria(Column.getColumn("ResourceOwner", "USERID"), userId, 0);//get asset ownned by user
						deptId = ServiceDeskUtil.getInstance().getUserDeptID(userId);
						if(deptId!=null) {
							userCrit = userCrit.or(new Criteria(Column.getColumn("ResourceOwner", "DEPTID"), deptId, 0));//get asset owned by user's dept
						}
						shareAssetCriteria = shareAssetCriteria.or(userCrit);
					}
					shareAssetCriteria = shareAssetCriteria.and(baseCri);
					// If the parent returned null, the shared branch becomes the whole criteria.
					toReturn = toReturn == null ? shareAssetCriteria : toReturn.or(shareAssetCriteria);
				}
			}
		}
		return toReturn;
	}

	/**
	 * For a site referral by a user holding SDAccountManager, the base criteria is returned
	 * without the parent's changes.
	 */
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id,
			Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest)
					throws Exception {
		if("site".equals(referEnt.getName()) && ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")) {
			return baseCrit;
		}
		else {
			return super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntJSON, currentValueInDB, apiRequest);
		}
	}

}
