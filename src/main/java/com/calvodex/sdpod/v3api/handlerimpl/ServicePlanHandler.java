/*
 * Shapes service plan API output to match each plan's billing setup. convertToJSON builds the bean
 * through the parent and drops keys that do not apply to the plan's type, bill mode, block-request
 * and differential-pricing flags. getMetaInfoFor prunes the matching field definitions from
 * metadata for a single plan, and strips a fixed set of billing fields in list view.
 * getNameFieldValueForEntity renders bill-rule mapping history as a JSON object of the changed
 * fields. The list-view field list is filled once in the constructor and only read afterward.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.MSPServiceplanBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ServicePlanHandler extends CachedEntityHandler {
	/**
	 * Field names dropped from metadata whenever the request's context param is list_view.
	 */
	private final ArrayList<String> removableListViewMetaInfoFields = new ArrayList<>();

    public ServicePlanHandler(Entity entity) {
        super(entity);
        
        removableListViewMetaInfoFields.add("fixed_hour_cost");
        removableListViewMetaInfoFields.add("weekend_hour_cost");
        removableListViewMetaInfoFields.add("associated_bill_rule");
        removableListViewMetaInfoFields.add("fixed_request_cost");
        removableListViewMetaInfoFields.add("deduct_only_operhours");
        removableListViewMetaInfoFields.add("roll_over_units");
        removableListViewMetaInfoFields.add("holiday_hour_cost");
        removableListViewMetaInfoFields.add("operational_hour_cost");
        removableListViewMetaInfoFields.add("allow_add_charges");
        removableListViewMetaInfoFields.add("differential_pricing");
        removableListViewMetaInfoFields.add("allow_time_modify");
        removableListViewMetaInfoFields.add("associated_topup_plans");
        removableListViewMetaInfoFields.add("nonoperational_hour_cost");
        removableListViewMetaInfoFields.add("is_active");
        removableListViewMetaInfoFields.add("base_charges");
    }

    /**
     * Lets MSPBillingUtil adjust the associated bill rule first, then removes keys that do not
     * apply to this plan. The bean returned by the parent must be an MSPServiceplanBean, or the
     * cast fails.
     */
    public EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
        EntityBeanObject bean = super.convertToJSON(apiRequest, dobj);
        MSPServiceplanBean mspBean = (MSPServiceplanBean) bean;
        MSPBillingUtil.getInstance().handleAssociatedBillRuleInResponse(bean, mspBean.getPlanType(), mspBean.getdiffPrice(), mspBean.getBillMode(), mspBean.getBlockRequest());
        // Top-up plans are hidden for bill mode 1 and for Fixed Charge plans.
        if (mspBean.getBillMode() == 1 || "Fixed Charge".equals(mspBean.getPlanType())) {
            bean.remove("associated_topup_plans");
        }
        Boolean isPerHour = "Charge Per Hour".equals(mspBean.getPlanType());
        Boolean isDeductAllUnits = (mspBean.getBillMode() == 1);
        Boolean isRollOverUnit = (!mspBean.getBlockRequest());
        Boolean isDiffPricing = mspBean.getdiffPrice();
        // deduct_only_operhours survives only when all four hold: Charge Per Hour, bill mode 1,
        // block request off and differential pricing on. For example, a Charge Per Hour plan in
        // bill mode 1 with differential pricing off loses it.
        if (!"Charge Per Hour".equals(mspBean.getPlanType()) || mspBean.getBillMode() != 1 || mspBean.getBlockRequest() || !mspBean.getdiffPrice()) {
            bean.remove("deduct_only_operhours");
        }
        if ("Fixed Charge".equals(mspBean.getPlanType())) {
            bean.remove("roll_over_units");
        }
        return bean;
    }

    /**
     * For serviceplan_billrule_mapping with at least one diff, returns a JSON string that maps
     * each field or column name to its new value, or to its old value when the new one is null. If
     * a name repeats, the last diff wins. Every other case defers to the parent.
     */
    protected String getNameFieldValueForEntity(Entity entityObj, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception {
        if (entityObj != null && entityObj.getName().toString().equals("serviceplan_billrule_mapping")) {
            if (historyDiffValues != null && !historyDiffValues.isEmpty()) {
                JSONObject historyObj = new JSONObject();
                for (FieldDiff diff : historyDiffValues) {
                	historyObj.put(diff.getFieldOrColName(), diff.getNewValue() != null ? diff.getNewValue() : diff.getOldValue());
                }
                return historyObj.toString();
            }
        }
        return super.getNameFieldValueForEntity(entityObj, dataObject, historyDiffValues);
    }

    /**
     * Starts from the parent's metadata and removes entries from its fields object in place.
     * Per-plan pruning runs only when the request carries an entity id, because it loads that
     * plan's stored values.
     */
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
        JSONObject metaInfo = super.getMetaInfoFor(apiRequest);
        ArrayList removableList = new ArrayList();
        JSONObject fields = metaInfo.getJSONObject("fields");
        Long seriveplanID = apiRequest.entityId;
        if (seriveplanID != null) {
            JSONObject serviceplanJson = SDPAPIUtil.getEntityBeanObject("serviceplan", seriveplanID);
            String planType = serviceplanJson.getString("plan_type");
            String billCycle = serviceplanJson.getString("bill_cycle");
            Boolean diffPrice = serviceplanJson.getBoolean("differential_pricing");
            Boolean blockrequest = serviceplanJson.getBoolean("block_request");
            Long billmode = serviceplanJson.getJSONObject("billingmode").getLong("id");
            // Bill mode 2, block request or Fixed Charge hides the bill rule and all cost fields.
            // For example, a Charge Per Incident plan with block request on lands here, not in the
            // branch below.
            if (billmode == 2L || blockrequest || "Fixed Charge".equals(planType)) {
                removableList.add("associated_bill_rule");
                removableList.add("operational_hour_cost");
                removableList.add("nonoperational_hour_cost");
                removableList.add("weekend_hour_cost");
                removableList.add("holiday_hour_cost");
                removableList.add("fixed_hour_cost");
                removableList.add("fixed_request_cost");
            } else if (billmode == 1 && !blockrequest) {
                if ("Charge Per Hour".equals(planType)) {
                    if (diffPrice) {
                        removableList.add("fixed_hour_cost");
                    } else {
                        removableList.add("operational_hour_cost");
                        removableList.add("nonoperational_hour_cost");
                        removableList.add("weekend_hour_cost");
                        removableList.add("holiday_hour_cost");
                    }
                    removableList.add("fixed_request_cost");
                } else if ("Charge Per Incident".equals(planType)) {
                    removableList.add("fixed_hour_cost");
                }
            }
            // This check is separate from the branches above, so bill mode 1 hides top-up plans in
            // every case, as in convertToJSON.
            if (billmode == 1) {
                removableList.add("associated_topup_plans");
            }
            for (int i = 0; i < removableList.size(); i++) {
                fields.remove((String) removableList.get(i));
            }
        }
        // Runs after, and regardless of, the per-plan pruning. Removing a key that is already gone
        // does nothing.
        if ("list_view".equals(apiRequest.inputData.getContextParam()))
		{
			for(int i = 0; i < removableListViewMetaInfoFields.size(); i++)
			{
				fields.remove(removableListViewMetaInfoFields.get(i));
			}
		}
        return metaInfo;
    }
}
