/*
 * Specialises request workflow rules for the MSP edition. It is reached through a cached singleton
 * taken from the parent's getInstance. Notification addresses for the account managers role are
 * resolved from the account bound to the current thread. Everything else is delegated to the
 * parent. It also validates a workflow's actions, throwing an API error when any field update
 * targets "account". Nested conditional sub-rules are followed recursively by fetching each
 * sub-action through the "wfaction" GET API.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.bean.WFRuleBean;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.action.WorkFlowNotificationActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPRequestWorkFlowRuleUtil extends RequestWorkFlowRuleUtil {

    private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger(MSPRequestWorkFlowRuleUtil.class.getName());

    private static MSPRequestWorkFlowRuleUtil mspRequestWorkFlowRuleUtil = null;

    /**
     * The first call casts whatever the parent's getInstance returns, so it throws
     * ClassCastException unless that object is this subclass. Later calls return the stored
     * reference.
     */
    public static MSPRequestWorkFlowRuleUtil getInstance() throws Exception {
        if (mspRequestWorkFlowRuleUtil == null) {
            mspRequestWorkFlowRuleUtil = (MSPRequestWorkFlowRuleUtil) RequestWorkFlowRuleUtil.getInstance();
        }
        return mspRequestWorkFlowRuleUtil;
    }

    @Override
    public List<Long> getAddressesForOrgRole(Long orgRoleId, EntityDOHolder entityDOHolder, WorkFlowNotificationActionDispatcher.NotificationActionDetail notificationActionDetail, WorkFlowNotificationActionDispatcher.NotificationAddressType addressType, WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
        // Only the role id equal to the account managers role is handled here. Any other id,
        // including null, goes to the parent.
        if (MSPFactory.getMSPDeskUtil().getAccountManagersRoleId().equals(orgRoleId)) {
            // The account comes from MSPThreadLocal, so the result depends on the account context
            // set on the calling thread, not on the entity being processed.
            Hashtable accManagers = AccountUtil.getInstance().getAccManagersForAccount(MSPThreadLocal.getAccountId());
            // The Hashtable keys are returned as the address ids. Its values are ignored.
            return new ArrayList<>(accManagers.keySet());
        }
        return super.getAddressesForOrgRole(orgRoleId, entityDOHolder, notificationActionDetail, addressType, workFlowExecutionIO);
    }

    /**
     * Returns true when any field update action of the bean has a "name" equal to fieldName. A
     * missing array or an empty array gives false.
     */
    public boolean isUpdateActionForField(String fieldName, WFActionBean actionBean) {
        JSONArray fieldUpdateActions = actionBean.getFieldUpdateActions();
        if(fieldUpdateActions == null) {
            return false;
        }
        // Scans from the last element down and returns at the first match, so order does not
        // change the result.
        for (int j = fieldUpdateActions.length() - 1; j > -1; j--) {
            if (fieldName.equals(((JSONObject) fieldUpdateActions.getJSONObject(j)).optString("name"))) {
                return true;
            }
        }
        return false;
    }

    public void throwErrorIfAccountFieldUpdateAction(JSONArray actions, APIRequest apiRequest) throws Exception {
        if (actions == null) {
            return;
        }
        // Walks actions last to first and throws at the first account field update found,
        // including those inside nested sub-rules.
        for (int i = actions.length() - 1; i > -1; i--) {
            WFActionBean actionBean = (WFActionBean) actions.getJSONObject(i);
            // Null beans and actions whose type is JSON null are skipped rather than rejected.
            if (actionBean == null || JSONObject.NULL.equals(actionBean.getActionType())) continue;
            WorkFlowConfig.ActionType actionType = WorkFlowConfig.ActionType.getValueForString(actionBean.getActionType());
            if (actionType == WorkFlowConfig.ActionType.FIELD_UPDATE) {
                if (isUpdateActionForField("account", actionBean)) {
                    // Error code 4001 is tied to the "events" field, so the caller reports the
                    // problem against the rule's events.
                    throw new SDPAPIException("account.field.update.supported.events.error", 4001, "events");
                }
            } else if (actionType == WorkFlowConfig.ActionType.SUB_RULES) {
                WorkFlowConfig.ActionType.SubActionType subActionType = WorkFlowConfig.ActionType.SubActionType.getValueForString(actionBean.getSubActionType());
                // Only these three sub-rule kinds are inspected. Other sub-action types are passed
                // over without a lookup.
                if (subActionType == WorkFlowConfig.ActionType.SubActionType.CONDITIONAL_ACTION || subActionType == WorkFlowConfig.ActionType.SubActionType.IF_ELSE || subActionType == WorkFlowConfig.ActionType.SubActionType.IF_IF) {
                    // The sub-action is fetched through the GET API as the requesting user, since
                    // the bean in the list does not carry its sub-rules here.
                    APIRequest subActionRequest = SDPAPIUtil.invokeGetAPI("wfaction", actionBean.getId(), null, apiRequest.userId, false, false, false, null);
                    // A failed fetch is only logged, so account updates inside that sub-action go
                    // unchecked and validation continues.
                    if (!SDPAPIUtil.isAPICallSuccessfull(subActionRequest)) {
                        logger.log(Level.WARNING, "Unable to get the WFAction ID {0}: {1}", new Object[]{actionBean.getId(), subActionRequest.er.getResultJSON(EntityOperation.GET)});
                    } else {
                        WFActionBean subAction = (WFActionBean) subActionRequest.er.getData();
                        if (subAction != null) {
                            JSONArray subActionRules = subAction.getSubRules();
                            for (int j = subActionRules.length() - 1; j > -1; j--) {
                                WFRuleBean subActionRule = (WFRuleBean) subActionRules.getJSONObject(j);
                                JSONArray subRuleActions = subActionRule.getActions();
                                // Recursion follows the nesting depth of conditional sub-rules.
                                // Each level makes one API call per conditional action.
                                this.throwErrorIfAccountFieldUpdateAction(subRuleActions, apiRequest);
                            }
                        }
                    }
                }
            }
        }
    }
}
