// Stand-in for the service-desk platform's workflow run: after a request is added ("created") or edited ("edited"), the actions of the business rules (RuleDefinition EVENTS, ACTIONS) for that event that apply to the request's site (RequestActionExecutionUtil.getActionTriggerDO) are dispatched, in the request's account.
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.V3Overrides;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.RequestDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.action.ActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.RequestFieldUpdateActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.RequestNotificationActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkFlowListener implements EntityListener {
    private static final Logger LOGGER = Logger.getLogger(WorkFlowListener.class.getName());

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        String eventName = event.getType() == EventType.ADD ? "created" : event.getType() == EventType.UPDATE ? "edited" : null;
        if (eventName == null || Boolean.TRUE.equals(event.request.getTransientValue("workflow_run"))) {
            return;
        }
        // The rules that apply to the request's site (its account's and those for all accounts).
        org.json.JSONObject site = event.new_beanobj == null ? null : event.new_beanobj.optJSONObject("site");
        Long siteId = site == null || !site.has("id") ? null : site.getLong("id");
        DataObject rules = com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil.getInstance().getActionTriggerDO(event.getEntity().getName(), siteId);
        if (rules == null || !rules.containsTable("RuleDefinition")) {
            return;
        }
        Entity entity = event.getEntity();
        // The rules run in the request's account (MSPThreadLocal), the one the call worked in afterwards.
        java.util.HashMap previous = MSPThreadLocal.get();
        java.util.HashMap inAccount = new java.util.HashMap(previous);
        JSONObject account = event.new_beanobj == null ? null : event.new_beanobj.optJSONObject("account");
        inAccount.put("1", account == null ? null : account.optString("id", null));
        MSPThreadLocal.set(inAccount);
        try {
            runRules(rules, eventName, entity, event);
        } finally {
            MSPThreadLocal.set(previous);
        }
    }

    private void runRules(DataObject rules, String eventName, Entity entity, EntityEvent event) throws Exception {
        Iterator<Row> it = rules.getRows("RuleDefinition");
        while (it.hasNext()) {
            Row rule = it.next();
            JSONArray events = rule.getString("EVENTS") == null ? new JSONArray() : new JSONArray(rule.getString("EVENTS"));
            if (WorkFlowRuleUtil.getEventNamesAsList(events).stream().noneMatch(eventName::equalsIgnoreCase)) {
                continue;
            }
            EntityDOHolder holder = (EntityDOHolder) V3Overrides.newInstance(RequestDOHolder.class, new Class<?>[]{Entity.class, JSONObject.class, JSONObject.class}, entity, event.old_ro_beanobj, event.new_beanobj);
            WorkFlowExecutionIO io = new WorkFlowExecutionIO(holder);
            JSONArray actions = new JSONArray(rule.getString("ACTIONS"));
            for (int i = 0; i < actions.length(); i++) {
                JSONObject action = actions.getJSONObject(i);
                ActionDetail detail = new ActionDetail(action.optString("name", null), action);
                Class<?>[] types = {WorkFlowExecutionIO.class, ActionDetail.class};
                WorkFlowConfig.ActionType type = WorkFlowConfig.ActionType.getValueForString(action.optString("action_type", null));
                // A failing action is logged; the request written stays.
                try {
                    if (type == WorkFlowConfig.ActionType.FIELD_UPDATE) {
                        ((RequestFieldUpdateActionDispatcher) V3Overrides.newInstance(RequestFieldUpdateActionDispatcher.class, types, io, detail)).dispatch();
                    } else if (type == WorkFlowConfig.ActionType.NOTIFICATION) {
                        ((RequestNotificationActionDispatcher) V3Overrides.newInstance(RequestNotificationActionDispatcher.class, types, io, detail)).dispatch();
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Action " + i + " of business rule " + rule.get("RULEID") + " failed", e);
                }
            }
        }
    }
}
