/*
 * Adds MSP account scoping for the cab entity to list searches and single-record authorization,
 * and leaves all other cases to the cached admin handler. Both overrides take the entity name from
 * the APIRequest held in APIContext rather than from their parameters.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.common.MSPProblemAndChangeUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.project.util.MSPProjectUtil;

import java.util.ArrayList;

import org.json.JSONArray;

public class MSPCMCachedAdminEntityHandler extends CMCachedAdminEntityHandler {

	public MSPCMCachedAdminEntityHandler(Entity entity) {
		super(entity);
	}

	/**
	 * The CABAccountMapping join is added only when that table is not already in the query, so
	 * repeated calls do not join it twice. The CAB scope criteria is then merged with the parent's
	 * search criteria.
	 */
	@Override
	protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
		Criteria criteria = super.getSearchCriteria(input, sq);
			String entityName = APIContext.getAPIRequest().getEntityOrRelationshipName();
			if ("cab".equals(entityName) && MSPDeskUtil.getInstance().isAccountScopingNeededForV3API(true)) {
				ArrayList tableList = (ArrayList) sq.getTableList();
				if (!tableList.contains(Table.getTable("CABAccountMapping"))) {
					sq.addJoin(new Join("CABDefinition", "CABAccountMapping", new String[] { "CABID" },	
							new String[] { "CABID" }, 1));
				}
				Criteria scopingCrit = MSPProblemAndChangeUtil.getInstance().getCABScopeCriteria();
				criteria = APIFrameworkUtil.mergeCriteria(criteria, scopingCrit);
			}
		return criteria;
	}

	/**
	 * A GET on an existing cab is refused when the current user fails the requester-and-account
	 * check against the CAB's account. A null bean or a null id skips this check. The bean must
	 * carry account.id, or getJSONObject or getLong throws. Otherwise the parent decides, and it
	 * also runs after the check passes.
	 */
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		EntityOperation oper = info.originalEntityOperation;
		String entityName = APIContext.getAPIRequest().getEntityOrRelationshipName();
		if(EntityOperation.GET.equals(oper) && "cab".equals(entityName) && MSPDeskUtil.getInstance().isAccountScopingNeededForV3API(false)) {
			Long cabID = eob != null ? eob.getId() : null;
			if (cabID != null) {
				Long cabAccountID = eob.getJSONObject("account").getLong("id");
				if(!MSPProjectUtil.getInstance().validateRequesterAndAccount(ServiceDeskUtil.getInstance().getUserId(), cabAccountID, true) ) {
					return false;
				}
			}
		}
		return super.isAuthorized(info, definedRoles, eob, apiRequest);
	}

}
