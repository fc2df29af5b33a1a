// Stand-in for the service-desk platform's WorklogHandler: a new worklog given no owner is the calling technician's; the
// worklog utility (WorklogUtil, an edition's own) has its say on the rows written, the form, the references offered and access;
// a worklog's billing status is kept on its link to its contract too.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.utils.WorklogUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorklogHandler extends DefaultEntityHandler {
    public WorklogHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected void prepareNewBean(APIRequest apiRequest, EntityBeanObject bean) throws Exception {
        super.prepareNewBean(apiRequest, bean);
        if (bean.optJSONObject("owner") == null && apiRequest.userId != null) {
            bean.put("owner", new JSONObject().put("id", String.valueOf(apiRequest.userId)));
        }
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        return WorklogUtil.getInstance().handleIsAuthorizedForMSP(info, definedRoles, eob, apiRequest) && super.isAuthorized(info, definedRoles, eob, apiRequest);
    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        DataObject dob = super.convertToDO(apiRequest);
        WorklogUtil.getInstance().handleConvertToDOForMSP(apiRequest, dob);
        keepBillingStatusOnContract(dob);
        return dob;
    }

    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
        super.updateDOForEdit(apiRequest, dobj);
        WorklogUtil.getInstance().handleUpdateDOForEditForMSP(apiRequest, dobj);
        keepBillingStatusOnContract(dobj);
    }

    /** The worklog's billing status is kept on its link to its contract too (WorklogToContract.BILLINGSTATUS). */
    private static void keepBillingStatusOnContract(DataObject dob) throws Exception {
        if (dob.containsTable("WorklogToContract") && dob.containsTable("WorklogBillingStatus")) {
            dob.getFirstRow("WorklogToContract").set("BILLINGSTATUS", dob.getFirstValue("WorklogBillingStatus", "BILLINGSTATUSID"));
        }
    }

    /** The worklog's fields; the form's end time is now. */
    @Override
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
        JSONObject metaInfo = super.getMetaInfoFor(apiRequest);
        JSONObject endTime = metaInfo.getJSONObject("fields").optJSONObject("end_time");
        if (endTime != null) {
            endTime.put("default_value", new JSONObject().put("value", System.currentTimeMillis()));
        }
        return WorklogUtil.getInstance().handleMetaInfoForMSP(apiRequest, metaInfo);
    }

    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        return WorklogUtil.getInstance().handleReferEntityCriteriaForMSP(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
    }

    @Override
    protected RuleValidator getRuleValidator(String ruleContext) throws Exception {
        return WorklogUtil.getInstance().getRuleValidator(entity, null, ruleContext);
    }
}
