/*
 * Limits the users offered for backup-approver fields by account before handing the criteria to
 * the parent handler. Each branch adds a join from AaaUser to RequesterAccountMapping to the
 * caller's joins list and ANDs an ACCOUNTID condition onto the base criteria, creating that
 * criteria when it is null. The parent then always runs last with the extended criteria and joins.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;

public class MSPBackupApproverHandler extends BackupApproverHandler {

	public MSPBackupApproverHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id,
			Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins,
			APIRequest apiRequest) throws Exception {
		// This applies only to a plain ADD without a convenience operation. A backup_user
		// candidate's account is compared with the account of the approver named in the input,
		// found through a derived column on RequesterAccountMapping. The input must hold
		// backup_approver.user.id, since getJSONObject and getLong throw when it is missing.
		if("backup_user".equals(referringField.getName()) && apiRequest.convenienceOperationName==null &&  apiRequest.operation.equals(EntityOperation.ADD)){
			Join reqAccountMappingJoin = new Join("AaaUser", "RequesterAccountMapping", new String[] {"USER_ID"},	new String[] {"USERID"}, 1);
			joins.add(reqAccountMappingJoin);
			Long approverId = apiRequest.inputData.getInputJSON().getJSONObject("backup_approver").getJSONObject("user").getLong("id");
			DerivedColumn derivedColumn = HdSelectQueryUtil.getDerivedColumn("RequesterAccountMapping", "ACCOUNTID", "USERID", approverId, 0);
			if(baseCrit == null){
				 baseCrit = new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"), derivedColumn, 0);
			 }
			else {
				baseCrit = baseCrit.and(new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"), derivedColumn, 0));
			}
		}
		// For the user field, a criteria comparing ACCOUNTID with null is added; for orguser
		// requests PortalUsers is also joined.
		if("user".equals(referringField.getName())) {
			if(apiRequest.entity.getName().equals("orguser")) {
				Join portalUsersJoin = new Join("AaaUser", "PortalUsers", 
						 new String[]{"USER_ID"}, new String[]{"USERID"}, 1);
				joins.add(portalUsersJoin);
			}
			Join reqAccountMappingJoin = new Join("AaaUser", "RequesterAccountMapping", new String[] {"USER_ID"},	new String[] {"USERID"}, 1);
			 joins.add(reqAccountMappingJoin);
			 if(baseCrit == null)
				 baseCrit = new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"), null, 1);
			 else
				 baseCrit = baseCrit.and(new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"), null, 1));
		}
		return super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
		
	}

}
