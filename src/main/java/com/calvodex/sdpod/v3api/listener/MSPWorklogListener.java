/*
 * Extends the worklog listener's after-event handling. For worklogs under a request or request
 * task, it refreshes the parent's last-update time and adjusts billing through MSPBillingUtil. An
 * add counts the new bean, a delete removes the old bean, and an update removes the old bean and
 * then adds the new one. For tasks the module is "task", and metadata is adjusted only for worklog
 * ids above a stored threshold. Last, an add, or an update that changes the billing status, stamps
 * UPDATEDBY with the current user on matching WorklogBillingStatus rows.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.MSPWorklogBean;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.logging.Logger;

public class MSPWorklogListener extends WorklogListener{

	private static final Logger LOGGER= Logger.getLogger(MSPWorklogListener.class.getName());
	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		super.afterDBEvent(event);
		NavigationInfo navigationInfo = event.getNavigationInfo();
		String parentEntityName = navigationInfo.getParentEntity().getName();
		MSPWorklogBean worklogNewBean = (MSPWorklogBean) event.new_beanobj;
		MSPWorklogBean worklogOldBean = (MSPWorklogBean) event.old_ro_beanobj;
		if ("request".equals(parentEntityName) || "request_task".equals(parentEntityName)) {
			Long requestId = null;
			boolean handleMetaData = true;
			String module = "request";
			Long entityId = null;
			if ("request_task".equals(parentEntityName)) {
				module = "task";
				// With no grandparent in the navigation path, the request id comes from the bean.
				// The old bean is preferred when present.
				if (navigationInfo.getGrandParentInfo() == null) {
					if (worklogOldBean != null) {
						requestId = worklogOldBean.getRequestID();
					} else {
						requestId = worklogNewBean.getRequestID();
					}
				} else {
					requestId = navigationInfo.getGrandParentInfo().getParentId();
				}
				Long lastTaskWlId = 0L;
				// The threshold defaults to 0, so with no config value every positive worklog id
				// gets metadata handling. For example, with a threshold of 500, worklog 480 skips
				// it and worklog 520 is handled.
				String workLogParamValue = (String) ServiceDeskUtil.getInstance().getGlobalConfigParamValue("WorkLog", "lastRequestTaskWorklogID");
				if (workLogParamValue != null) {
					lastTaskWlId = Long.parseLong(workLogParamValue);
				}
				// Uses the old bean's id when there is one, otherwise the new bean's id.
				Long worklogId = worklogOldBean != null ? worklogOldBean.getId() : worklogNewBean.getId();
				handleMetaData = worklogId > lastTaskWlId;
				entityId = navigationInfo.getParentId();
			}
			else {
				entityId = navigationInfo.getParentId();
				// For a request parent, the entity id and the request id are both the parent id.
				requestId = navigationInfo.getParentId();
			}
			if (event.getType().equals(EventType.ADD)) {
				WorkOrderUtil.getInstance().setLastUpdateTimeInDB(navigationInfo.getParentId(), WorkOrderUtil.WOAction.TECH_WORKLOG);
				MSPBillingUtil.getInstance().addOrRemoveWorklogConsumedUnits(worklogNewBean, true,entityId,module);
				if (handleMetaData) {
					MSPBillingUtil.getInstance().addOrRemoveWorklogMetaData(requestId, worklogNewBean, true);
				 }
			} else if (event.getType().equals(EventType.UPDATE)) {
				APIRequest apiRequest = APIContext.getAPIRequest();
				// A "newBean" transient value on the API request, when set, replaces the event's
				// new bean for the update's billing steps.
				if (apiRequest.getTransientValue("newBean") != null) {
					worklogNewBean = (MSPWorklogBean) apiRequest.getTransientValue("newBean");
				}
				WorkOrderUtil.getInstance().setLastUpdateTimeInDB(navigationInfo.getParentId(), WorkOrderUtil.WOAction.TECH_WORKLOG);
				// Removing the old units before adding the new ones leaves a net change equal to
				// the difference. For example, old 2 and new 3 nets +1.
				MSPBillingUtil.getInstance().addOrRemoveWorklogConsumedUnits(worklogOldBean, false,entityId,module);
				MSPBillingUtil.getInstance().addOrRemoveWorklogConsumedUnits(worklogNewBean, true,entityId,module);
				if (handleMetaData) {
					MSPBillingUtil.getInstance().addOrRemoveWorklogMetaData(requestId, worklogOldBean, false);
					MSPBillingUtil.getInstance().addOrRemoveWorklogMetaData(requestId, worklogNewBean, true);
				}
			} else if (event.getType().equals(EventType.DELETE)) {
				MSPBillingUtil.getInstance().addOrRemoveWorklogConsumedUnits(worklogOldBean, false,entityId,module);
				if (handleMetaData) {
					MSPBillingUtil.getInstance().addOrRemoveWorklogMetaData(requestId, worklogOldBean, false);
				}
			}
		}
			// This check runs for every parent entity, not only request or task. On an update it
			// compares billing status with equals on the new bean's value.
			if((event.getType().equals(EventType.ADD) || (event.getType().equals(EventType.UPDATE) && !worklogNewBean.getBillingStatus().equals(worklogOldBean.getBillingStatus())))){
				
				UpdateQuery uquery = new UpdateQueryImpl("WorklogBillingStatus");
				// Targets the billing status rows whose CHARGEID is the worklog's id.
				Criteria criteria = new Criteria(Column.getColumn("WorklogBillingStatus","CHARGEID"),worklogNewBean.getId(),0);
				uquery.setCriteria(criteria);
				uquery.setUpdateColumn("UPDATEDBY",ServiceDeskUtil.getInstance().getUserId());
				ResourcesUtil.getInstance().update(uquery);
			}
		}
	
	
	}
