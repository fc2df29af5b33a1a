/*
 * Extends request notification pre-write handling for conversation notifications that a
 * non-technician adds while CC user notification is enabled. For these, sending is switched back
 * on when the workorder has the EmailCCUsers_ReqReply e-mail setting enabled and no request mail
 * properties are set.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPWorkOrderUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.notification.NotificationTransientObject;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;

public class MSPRequestNotificationListener extends RequestNotificationListener 
{
	public void beforeDBEvent(EntityEvent event) throws Exception 
	{
		// The parent's handling runs first, so this step can only clear its skip flag afterward.
		super.beforeDBEvent(event);
		if(EventType.ADD.equals(event.getType())){
			NotificationBean notificationBean = (NotificationBean) event.new_beanobj;
			if("conversation".equalsIgnoreCase(notificationBean.getNotificationType()) && !HdServiceDeskUtil.getInstance().isTechnicianInAPIContext() && ServiceDeskUtil.IS_NOTIFY_CC_USERS_ENABLED){
				NotificationTransientObject notifyTrans = NotificationV3APIUtil.getNotificationTransientObject(event.request);
				WorkOrder woBean = (WorkOrder) notifyTrans.getParentBean();
				// Without a parent workorder, nothing is changed.
				if(woBean != null){
					Long woID = woBean.getWorkOrderID();
					boolean isccReReplyEnabled = MSPWorkOrderUtil.getInstance().checkNotifyEnabled("EmailCCUsers_ReqReply", "E-Mail",woID);
					if(isccReReplyEnabled){
						if(notifyTrans.getRequestMailProperties().isEmpty()){
							notifyTrans.setSkipSendNotification(Boolean.FALSE);
						}
					}
				}
			}
		}
	}
}
