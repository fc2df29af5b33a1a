// Stand-in for the service-desk platform's WorklogValidator: works out a worklog's time spent and total charge; a worklog
// of a submitted or approved timesheet is not edited.
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Map;

import org.json.JSONObject;

public class WorklogValidator extends DefaultEntityValidator {
    public WorklogValidator(Entity entity) {
        super(entity);
    }

    /** A worklog needs a time (time spent, or start and end) unless WorklogUtil allows an empty one. */
    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        boolean noTime = (!currentBean.has("time_spent") || currentBean.isNull("time_spent"))
                && (currentBean.getDateTimeValue("start_time") == null || currentBean.getDateTimeValue("end_time") == null);
        if (noTime && !com.calvodex.sdpod.v3api.utils.WorklogUtil.getInstance().isNullTimeEntryAllowed(currentBean)) {
            throw new com.calvodex.sdpod.v3api.SDPAPIException("Enter the time spent", 4012, "time_spent");
        }
        if (apiRequest.operation == com.calvodex.sdpod.v3api.EntityOperation.UPDATE && com.calvodex.sdpod.v3api.utils.WorklogUtil.getInstance().checkTimeSheetFreezed(currentBean.getId())) {
            throw new com.calvodex.sdpod.v3api.SDPAPIException("The worklog is in a submitted or approved timesheet", 4002, "id");
        }
        return super.validate(diff, currentBean, apiRequest);
    }

    @Override
    public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
        if (isTimeCalculationNeeded(diff, currentBean)) {
            handleTimeFields(diff, currentBean);
        }
        calculateTotalCharge(currentBean);
        return super.doFieldValidation(diff, apiRequest, currentBean);
    }

    protected boolean isTimeCalculationNeeded(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
        return diff != null && (diff.containsKey("start_time") || diff.containsKey("end_time") || diff.containsKey("time_spent"));
    }

    /** Time spent is the gap between start and end time when it is not given. */
    protected void handleTimeFields(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
        Long start = currentBean.getDateTimeValue("start_time");
        Long end = currentBean.getDateTimeValue("end_time");
        if (start != null && end != null && !currentBean.isUserGivenField("time_spent")) {
            JSONObject timeSpent = new JSONObject();
            timeSpent.put("value", String.valueOf(end - start));
            currentBean.put("time_spent", timeSpent);
        }
    }

    /** Total charge is the technician charge plus the other charge. */
    protected void calculateTotalCharge(EntityBeanObject currentBean) throws Exception {
        double tech = currentBean.optDouble("owner_cost", 0d);
        double other = currentBean.optDouble("other_cost", 0d);
        if (currentBean.has("owner_cost") || currentBean.has("other_cost")) {
            currentBean.put("total_cost", tech + other);
        }
    }
}
