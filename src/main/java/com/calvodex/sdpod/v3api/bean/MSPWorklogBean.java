package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.FieldTypes;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.v3api.utils.MSPAPIUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Worklog bean with billing fields. Time-spent getters return null when a section is absent and a
 * clamped millisecond count when it is present.
 */
public class MSPWorklogBean extends WorklogBean {
    private static Logger logger = Logger.getLogger(MSPWorklogBean.class.getName());

    /**
     * To get Start Time Value
     * @return start time value
     */
    public Long getStartTimeValue() {
        // start_time may be a {"value": ...} object or a bare Long. A JSON null value, an absent
        // key or any other type, such as an Integer, gives null.
        Long startTime = null;
        if (has("start_time")) {
            Object value = get("start_time");
            if (value instanceof JSONObject) {
                JSONObject startTimeJSON = (JSONObject) value;
                startTime = startTimeJSON.get("value").equals(JSONObject.NULL) ? null :startTimeJSON.getLong("value");
            }
            else if(value instanceof Long) {
                startTime = (Long) value;
            }
        }
        return startTime;
    }

    /**
     * To get End Time Value
     * @return end time value
     */
    public Long getEndTimeValue() {
        // Same shapes and null rules as getStartTimeValue.
        Long endTime = null;
        if(has("end_time")) {
            Object value = get("end_time");
            if (value instanceof JSONObject) {
                JSONObject endTimeJSON = (JSONObject) value;
                endTime = endTimeJSON.get("value").equals(JSONObject.NULL) ? null : endTimeJSON.getLong("value");
            }
            else if(value instanceof Long) {
                endTime = (Long) value;
            }
        }
        return endTime;
    }

    /**
     * To get Account contract of the Worklog
     * @return account contract id
     */
    public Long getContractID() {
        return MSPAPIUtil.getReferEntityID(this, "accountcontract");
    }

    /**
     * To set Account contract of the Worklog
     * @param contractID
     */

    public void setAccountcontractID(Long contractID) {
        setReferEntityID("accountcontract", "accountcontract", contractID);
    }

    /**
     * To get Request ID of the Worklog
     * @return request id
     */
    public Long getRequestID() {
        return MSPAPIUtil.getReferEntityID(this, "request");
    }

    /**
     * To get UDF Fields of the Worklog
     * @return udf fields
     */
    public JSONObject getWorklogUDF() {
        if(has("udf_fields")) {
            return getJSONObject("udf_fields");
        }
        return null;
    }

    /**
     * To get Created Time Value of the Worklog
     * @return created time value
     */
    public Long getCreatedTimeValue() {
        Long createdTime = null;
        if(has("created_time")) {
            JSONObject startTimeJSON = getJSONObject("created_time");
            // A JSON null value gives 0 here, not null. Only a missing created_time key gives
            // null.
            createdTime = startTimeJSON.get("value").equals(JSONObject.NULL) ? 0 : startTimeJSON.getLong("value");
        }
        return createdTime;
    }

    /**
     * To set a referenced entity ID to the Worklog
     * @param attributeName
     * @param entity
     * @param id
     */
    public void setReferEntityID(String attributeName, String entity, Long id) {
        // A null id writes the NULL marker, so the reference is explicitly cleared in the JSON
        // rather than left out.
        if(id == null){
            put(attributeName, NULL);
        }
        else {
            try {
                // The key comes from the entity's field lookup, not the raw attribute name. The
                // value is a temporary object for the referenced entity. Any failure is only
                // logged, leaving the attribute unchanged and throwing nothing to the caller.
                put(Entity.getByName(getEntityOrRelationName()).getFieldByName(attributeName), EntityBeanUtil.getTempObject(entity, id));
            } catch(Exception ex) {
                logger.log(Level.SEVERE,ex.getMessage());
            }

        }
    }

    /**
     * To get is billable property of the worklog
     * @return is_billable value
     */
    public Boolean isBillable() {
        // A missing key gives null, which callers can tell apart from an explicit false.
        Boolean returnVal = null;
        if(has("is_billable")) {
            returnVal = getBoolean("is_billable");
        }
        return returnVal;
    }

    /**
     * To set is billable property to the worklog
     * @param value
     */
    public void setIsBillalble(Boolean value) {
        put("is_billable", value);
    }

    /**
     * To set is paid property to the worklog
     * @param value
     */
    public void setIsPaid(Boolean value) {
        put("is_paid", value);
    }

    /**
     * To get Tech Charges of the worklog
     * @return tech charge
     */
    public Double getTechCharge() {
        return (getDouble("owner_cost"));
    }

    /**
     * To get Total Charges of the worklog
     * @return total charge
     */
    public Double getTotalCharge() {
        return (getDouble("total_cost"));
    }

    /**
     * To set Other charges to the worklog
     * @param otherCharge
     */
    public void setOtherCharge(Double otherCharge) {
        put("other_cost", otherCharge);
    }

    /**
     * To get billing status of the worklog
     * @return billing status
     */
    public Long getBillingStatus() {
        Long billingStatus = null;
        // Absent and explicitly null billing_status both give null.
        if(has("billing_status") && !isNull("billing_status")) {
            JSONObject statusJson = getJSONObject("billing_status");
            billingStatus = statusJson.getLong("id");
        }
        return billingStatus;
    }

    /**
     * To get billed through of the worklog
     * @return billed through Id
     */
    public Long getBilledThrough() {
        Long billingStatus = null;
        // Same rule as getBillingStatus, applied to billed_through.
        if(has("billed_through") && !isNull("billed_through")) {
            JSONObject statusJson = getJSONObject("billed_through");
            billingStatus = statusJson.getLong("id");
        }
        return billingStatus;
    }

    /**
     * To get billable time of the worklog
     * @return billable time
     */
    public Long getBillableTime() {
        Long billableTime = null;
        if(has("billable_time")) {
            // Reads the value member of the nested billable_time object. An absent key gives null.
            billableTime = getJSONObject("billable_time").getLong("value");
        }
        return billableTime;
    }

    /**
     * To set Billable Time Spent JSON to the worklog
     * @param timeSpentJSON
     */
    public void setBillableTimeSpentJSON(Object timeSpentJSON) {
        // Takes an Object, so the caller decides the shape stored. getBillableTime expects an
        // object with a value member.
        put("billable_time", timeSpentJSON);
    }

    /**
     * To get time in milli seconds from time spent JSON
     * @param timeSpentJSON
     * @return time in milli seconds
     * @throws Exception
     */
    public Long getTimeMilliSec(JSONObject timeSpentJSON) throws Exception {
        // Every time-spent section is parsed with the worklog time_spent field type, and the
        // result's text is turned into a Long, so it must be a plain integer string. A null JSON
        // gives 0.
        Long timeSpentMilliSec = (timeSpentJSON != null)
                ? new Long(FieldTypes.valueOf(Entity.getByName("worklog").getFieldByName("time_spent"), timeSpentJSON).toString())
                : 0;
        // Negative results are clamped, so -5000 becomes 0 and 90000 stays 90000.
        timeSpentMilliSec = timeSpentMilliSec < 0 ? 0 : timeSpentMilliSec;
        return timeSpentMilliSec;
    }

    /**
     * To get Operational Time in Milli Secs of the worklog
     * @return operational time in milli seconds
     * @throws Exception
     */

    public Long getOperationalTimeInMilliSec() throws Exception {
        Long time = null;
        // Null means the section is absent or JSON null. A present section always yields a value
        // of 0 or more, because getTimeMilliSec clamps negatives.
        if(has("operational_time_spent") && !isNull("operational_time_spent") && getJSONObject("operational_time_spent") !=null) {
            time = getTimeMilliSec(getJSONObject("operational_time_spent"));
        }
        return time;
    }

    /**
     * To get Non Operational Time in Milli Secs of the worklog
     * @return non operational time in milli seconds
     * @throws Exception
     */
    public Long getNonOperationalTimeInMilliSec() throws Exception {
        Long time = null;
        // Same null-versus-zero rule as getOperationalTimeInMilliSec.
        if (has("non_operational_time_spent") && !isNull("non_operational_time_spent")  && getJSONObject("non_operational_time_spent") !=null) {
            time = getTimeMilliSec(getJSONObject("non_operational_time_spent"));
        }
        return time;
    }

    /**
     * To get Weekend Time in Milli Secs of the worklog
     * @return weekend time in milli seconds
     * @throws Exception
     */
    public Long getWeekendTimeInMilliSec() throws Exception {
        Long time = null;
        // Same null-versus-zero rule as getOperationalTimeInMilliSec.
        if (has("weekend_time_spent") && !isNull("weekend_time_spent")  && getJSONObject("weekend_time_spent") !=null) {
            time = getTimeMilliSec(getJSONObject("weekend_time_spent"));
        }
        return time;
    }

    /**
     * To get Holiday Time in Milli Secs of the worklog
     * @return holiday time in milli seconds
     * @throws Exception
     */
    public Long getHolidayTimeInMilliSec() throws Exception {
        Long time = null;
        // Same null-versus-zero rule as getOperationalTimeInMilliSec.
        if (has("holiday_time_spent") && !isNull("holiday_time_spent")  && getJSONObject("holiday_time_spent") !=null) {
            time = getTimeMilliSec(getJSONObject("holiday_time_spent"));
        }
        return time;
    }

    /**
     * To set Operational Time Spent JSON to the worklog
     * @param timeSpentJSON
     */
    public void setOperationalTimespent(Object timeSpentJSON) {
        put("operational_time_spent", timeSpentJSON);
    }

    /**
     * To set Non Operational Time Spent JSON to the worklog
     * @param timeSpentJSON
     */

    public void setNonOperationalTimespent(Object timeSpentJSON) {
        put("non_operational_time_spent", timeSpentJSON);
    }

    /**
     * To set Weekend Time Spent JSON to the worklog
     * @param timeSpentJSON
     */
    public void setWeekendTimespent(Object timeSpentJSON) {
        put("weekend_time_spent", timeSpentJSON);
    }

    /**
     * To set Holiday Time Spent JSON to the worklog
     * @param timeSpentJSON
     */
    public void setHolidayTimespent(Object timeSpentJSON) {
        put("holiday_time_spent", timeSpentJSON);
    }

    /**
     * To get Operational Time of the worklog is enabled or not
     * @return True or False
     */

    public boolean isOperationalTimeEnabled() {
        return getBoolean("enable_operational_time_spent");
    }

    /**
     * To get Non Operational Time of the worklog is enabled or not
     * @return True or False
     */

    public boolean isNonOperationalTimeEnabled() {
        return getBoolean("enable_non_operational_time_spent");
    }

    /**
     * To get Weekend Time of the worklog is enabled or not
     * @return True or False
     */
    public boolean isWeekendTimeEnabled() {
        return getBoolean("enable_weekend_time_spent");
    }

    /**
     * To get Holiday Time of the worklog is enabled or not
     * @return True or False
     */
    public boolean isHolidayTimeEnabled() {
        return getBoolean("enable_holiday_time_spent");
    }

    /**
     * To set Operational Cost of the worklog
     * @param cost
     */
    public void setOperationalCost(Double cost) {
        put("operational_cost", cost);
    }

    /**
     * To set Non Operational cost of the worklog
     * @param cost
     */
    public void setNonOperationalCost(Double cost) {
        put("non_operational_cost", cost);
    }

    /**
     * To set Weekend Cost of the worklog
     * @param cost
     */
    public void setWeekendCost(Double cost) {
        put("weekend_cost", cost);
    }

    /**
     * To set Holiday Cost of the worklog
     * @param cost
     */
    public void setHolidayCost(Double cost) {
        put("holiday_cost", cost);
    }

    /**
     * To set Service Plan Billing Rule ID of the worklog
     * @param id
     */
    public void setSPBRId(Long id) {
        put("sp_billrule_id", id);
    }

    /**
     * To set Include NonOperational Hours of the worklog
     * @param value
     */
    public void setInclueNonOprHours(boolean value) {
        put("include_nonoperational_hours", value);
    }

}
