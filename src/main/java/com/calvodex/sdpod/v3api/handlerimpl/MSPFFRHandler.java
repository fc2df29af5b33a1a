/*
 * Scopes field-and-form rule templates by account under an MSP license. Search criteria may be
 * narrowed to an account.id named in the request's search_criteria or to the thread's current
 * account. applyAccountRestrictionForFAFR decides whether each narrowing applies. Rule lookups
 * pass the requested account and an API flag to the superclass through MSPCustomThreadLocal, which
 * is cleared afterwards. Field criteria for "account" and authorization also go through the shared
 * mapping util.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mspdesk.servlet.MSPCustomThreadLocal;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPAccMappingUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.utils.AccountThreadLocal;

import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPFFRHandler extends FFRHandler {
	/**
	 * The field is static but reassigned by every constructor, so all instances use the util of
	 * the most recently constructed entity.
	 */
	private static MSPAccMappingUtil mspFFRUtil = null;
	private static Logger logger = Logger.getLogger(MSPFFRHandler.class.getName());
	 
    public MSPFFRHandler(Entity entity) {
           super(entity);
           mspFFRUtil = MSPAccMappingUtil.getInstance(entity);
    }

   protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
		Criteria cri = super.getSearchCriteria(input, sq);
		if (ServiceDeskUtil.isMSPLicense()) {
			Long accountID = AccountThreadLocal.getAccountId();
			Long userId = (ServiceDeskUtil.getInstance()).getUserIdFromAPIContext();
			// ruleAccId starts at -1, which the later check treats as non-zero when the request
			// has no search_criteria.
			String ruleAccIdstr = "";
			Long ruleAccId = -1L;
			if (input.getListInfo().optJSONArray("search_criteria") != null) {
				JSONArray search_criteria = input.getListInfo().optJSONArray("search_criteria");
				for (int i=0; i < search_criteria.length(); i++) {
					// Only the first account.id entry is used, and only its first value.
					if ("account.id".equals(search_criteria.optJSONObject(i).optString("field"))) {
						ruleAccIdstr = search_criteria.optJSONObject(i).optJSONArray("values").optString(0);
						break;
					}
				}
				// An empty or missing value becomes 0; a non-numeric value makes Long.valueOf
				// throw NumberFormatException.
				ruleAccId = (ruleAccIdstr != null && !"".equals(ruleAccIdstr)) ? Long.valueOf(ruleAccIdstr) : 0;
				// With a non-zero id such as 5 this returns true and scopes to {5}; with 0 it
				// depends on the user's role and accounts.
				if (applyAccountRestrictionForFAFR((ServiceDeskUtil.getInstance()).getUserId(), ruleAccId, true)) {
					// The merge's return value is not used, so cri is returned as the merge leaves
					// it.
					mspFFRUtil.mergeTemplateScopeCriteria(cri, new Long[] { ruleAccId });
				}
			}
			// With a non-zero thread account the call returns false, so this merge happens only
			// when the thread account is null or 0 and the user is restricted.
			if (!ruleAccId.equals(0L) && applyAccountRestrictionForFAFR(userId, accountID, false)) {
				mspFFRUtil.mergeTemplateScopeCriteria(cri, new Long[] { accountID });
			}
		}
		return cri;
	}

   /**
    * Returns false under an SCP license. A non-zero account id returns the flag unchanged.
    * Otherwise the result is true only for a user who is neither SDAdmin nor the system user and
    * whose accounts differ from the set of all accounts.
    */
   public boolean applyAccountRestrictionForFAFR(Long userId, Long accountId, boolean setCriteriaForParticularAcc) throws Exception {
		if(ServiceDeskUtil.isSCPLicense()) {
			return false;
		}
		if (accountId != null && !accountId.equals(0L)) {
			return setCriteriaForParticularAcc;
		}
		else if (!((ServiceDeskUtil.getInstance()).isUserContainsRole("SDAdmin", userId)) && !(ServiceDeskUtil.getInstance().getSystemUser()).equals(userId)) {
			// The account list is read for the current user, not for the userId argument.
			Set accountList = AccountUtil.getInstance().getUserAccounts_ReadOnly((ServiceDeskUtil.getInstance()).getUserId());
			if (accountList.equals(AccountUtil.getInstance().getAllAccounts_ReadOnly().keySet())) {
				return false;
			}
			return true;
		}
		return false;
	}

  public JSONObject getRulesObjectFromWOTemplateUtil(String module, String req_temp, String applies_to, JSONArray search_criteria) throws Exception {
		try {
			if (ServiceDeskUtil.isMSPLicense()) {
				String ruleAccId = "";
				for (int i = 0; i < search_criteria.length(); i++) {
					if ("account.id".equals((search_criteria.optJSONObject(i)).optString("field"))) {
						ruleAccId = search_criteria.optJSONObject(i).optJSONArray("values").optString(0);
						break;
					}
				}
				// An empty account value is not stored, but "fromAPI" is still set for MSP
				// licenses.
				if (!"".equals(ruleAccId)) {
					MSPCustomThreadLocal.set("ruleAccountID", ruleAccId);
				}
				MSPCustomThreadLocal.set("fromAPI", "true");
			}
			return super.getRulesObjectFromWOTemplateUtil(module, req_temp, applies_to, search_criteria);
		} finally {
                   
                         // The finally block clears the thread-local even when the superclass call
                         // throws or no value was set.
                         MSPCustomThreadLocal.remove();

		}
	}
    
    protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {
		Criteria crit = super.getCriteriaForField(field, val, comparator);
		if ("account".equals(field.getName())) {
			// Account field criteria are merged with a null account list rather than a specific
			// account.
			mspFFRUtil.mergeTemplateScopeCriteria(crit,null);
		
		}

		return crit;
	}
     public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
    	// The inherited check runs only if the template account check passes.
    	return mspFFRUtil.isAuthorizedForTemplate(info, eob, apiRequest) && super.isAuthorized(info, definedRoles, eob,apiRequest);
	}

}
