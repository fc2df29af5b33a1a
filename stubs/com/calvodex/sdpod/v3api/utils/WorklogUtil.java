// Stand-in for the service-desk platform's WorklogUtil: worklog utilities.
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.validator.WorklogRuleValidator;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorklogUtil {
    private static WorklogUtil instance;

    public static synchronized WorklogUtil getInstance() throws Exception {
        if (instance == null) {
            instance = (WorklogUtil) V3Overrides.newInstance(WorklogUtil.class);
        }
        return instance;
    }

    /** A time span as "hh:mm" (hours may exceed 24). */
    public String getTimeSpentDisplayString(Long millis, com.calvodex.sdpod.v3api.entity.Field field) {
        if (millis == null) {
            return null;
        }
        return String.format("%02d:%02d", millis / 3600000L, (millis % 3600000L) / 60000L);
    }

    /** The IIF file of the charges given (its name without extension); the plain default makes none: "empty". */
    public String generatingIIFFile(Long loggedInuserID, String[] billableIDs, com.adventnet.servicedesk.utils.SDResourceBundle bnd) throws Exception {
        return "empty";
    }

    /** A worklog without any time entered is not accepted by default. */
    public Boolean isNullTimeEntryAllowed(EntityBeanObject currentBean) {
        return false;
    }

    // Hooks the worklog handler calls: an edition's own handling of a worklog's rows, form, references and access.

    public void handleConvertToDOForMSP(APIRequest apiRequest, DataObject dob) throws Exception {
    }

    public void handleUpdateDOForEditForMSP(APIRequest apiRequest, DataObject dob) throws Exception {
    }

    public JSONObject handleMetaInfoForMSP(APIRequest apiRequest, JSONObject metaInfo) throws Exception {
        return metaInfo;
    }

    public Criteria handleReferEntityCriteriaForMSP(Criteria criteria, Entity referEnt, Long referringEntityId, Field referringField, Object referEntData,
            Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        return criteria;
    }

    public boolean handleIsAuthorizedForMSP(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        return true;
    }

    /** The validator of the variables a worklog rule (e.g. a search) names. */
    public RuleValidator getRuleValidator(Entity entityForRule, EntityBeanObject currentBean, String ruleContext) {
        return new WorklogRuleValidator(entityForRule, currentBean, ruleContext);
    }

    /** Whether the worklog is in a submitted or approved timesheet (then it is not edited); none is by default. */
    public boolean checkTimeSheetFreezed(Long worklogId) throws Exception {
        return false;
    }
}
