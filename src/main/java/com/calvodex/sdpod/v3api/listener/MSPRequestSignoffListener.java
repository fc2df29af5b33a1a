/*
 * Handles signoffs added under a request. Before the new signoff is stored, it finds the request's
 * existing WorkOrderSignoff row and passes that row's attachment id to deleteAttachments. After
 * the store, it tries to move the request to the Closed status and records a success or warning
 * message on the response. Both methods act only on ADD events. Both take the request id from the
 * parent id of APIContext's navigation info, so they must run inside an API call whose parent is
 * the request.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.workorder.MSPWorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.MSPWorkOrderUpdateAPIUtil;

import java.util.HashMap;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPRequestSignoffListener implements EntityListener{
private static final Logger LOGGER= Logger.getLogger(MSPRequestSignoffListener.class.getName());
	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		
		EventType eventType = event.getType();
		
		if(EventType.ADD.equals(eventType)){
			NavigationInfo navInfo = APIContext.getNavigationInfo();
			Long reqID = navInfo.getParentId();
			// Only the first signoff row found for the request is read. If none exists, the
			// attachment step is skipped.
			Row oldSignoffRow = DBUtilities.getInstance().getTheFirstRow("WorkOrderSignoff",new Criteria(Column.getColumn("WorkOrderSignoff", "WORKORDERID"), reqID, 0));
			if(oldSignoffRow != null){
				Long oldSignAttachmentID = (Long)oldSignoffRow.get("ATTACHMENTID");
				AttachmentUtil.getInstance().deleteAttachments(oldSignAttachmentID);
			}
		}
		
	}
	
	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
				
		EventType eventType = event.getType();
		if(EventType.ADD.equals(eventType)){
			EntityMessages em = new EntityMessages();
			NavigationInfo navInfo = APIContext.getNavigationInfo();
			Long woID = navInfo.getParentId();
			
			/*Close request after adding signoff*/
				
			WorkOrder woBean = (WorkOrder)EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
			// A fresh request bean marks the requester as having acknowledged the resolution. It
			// is sent along with the status change instead of the stored request bean.
			woBean.setRequester_Ack_Resolution(true);
			// The Closed status id is looked up by name and applied as the API user. The call is
			// tagged as the SIGNOFF internal operation.
			JSONObject closeAPIOutput = MSPWorkOrderUpdateAPIUtil.getInstance().updateStatusForRequest(woID, ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), HdServiceDeskUtil.getInstance().getStatusID("Closed"), woBean, Boolean.TRUE, new HashMap<>(), MSPWorkOrderAPIUtil.INTERNAL_OPERATIONS.SIGNOFF);
			
			// Success needs an operation_status key whose text equals SUCCESS, ignoring case. A
			// missing key or any other value falls through to the warning.
			if(closeAPIOutput.has("operation_status")
					&& (closeAPIOutput.get("operation_status").toString().equalsIgnoreCase(MessageType.SUCCESS.name()))){
				em.addLocalizedMesasge(MessageType.SUCCESS, "sdpmsp.request.signoff.success");
			}
			else{
				// The signoff has already been stored by now, so only the message differs.
				em.addLocalizedMesasge(MessageType.WARNING, "sdpmsp.request.signoff.success.close.failure");
			}
			
			// The messages go onto the event's request response rather than being thrown.
			event.request.er.addMessages(em);
		}
	}
}
