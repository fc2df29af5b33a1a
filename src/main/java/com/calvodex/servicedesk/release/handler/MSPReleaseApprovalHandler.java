/*
 * Narrows the selectable approvers of a release to those allowed for the release's account. It
 * keeps the base handler's criteria and, only for the approver field, merges in a scoping
 * criterion from MSPDeskUtil built from the account that owns the release.
 */
package com.calvodex.servicedesk.release.handler;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;

import java.util.ArrayList;
import java.util.logging.Logger;

public class MSPReleaseApprovalHandler extends ReleaseApprovalHandler {

    private Logger logger = Logger.getLogger(MSPReleaseApprovalHandler.class.getName());
    /**
     * Created eagerly when the class loads, so getInstance returns this one object on every call.
     */
    private static MSPReleaseApprovalHandler changeApprovalHandler = new MSPReleaseApprovalHandler(); 

    public static MSPReleaseApprovalHandler getInstance() {
        return changeApprovalHandler;
    }

    public Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList < Join > joins, APIRequest apiRequest) throws Exception {
        baseCrit = super.modifyCriteriaForReferEntityAllowedValues(baseCrit,referEnt, id, referringField, referEntData, currentValueInDB, joins,apiRequest);

        if ("approver".equals(referringField.getName())) {
            // The release id is resolved from the request's entity or relationship name and
            // navigation info, then used to look up the release's account.
            Long releaseId = MultiLevelApprovalUtil.getInstance().getModuleId(apiRequest.getEntityOrRelationshipName(), apiRequest.navigationInfo);
            Long accountId = MSPDeskUtil.getInstance().getEntityAccountID("release", releaseId);
            baseCrit =  APIFrameworkUtil.mergeCriteria(baseCrit, MSPDeskUtil.getInstance().getApproverAccountScopingCriteria("release", accountId));
        }
        return baseCrit;
    }
}
