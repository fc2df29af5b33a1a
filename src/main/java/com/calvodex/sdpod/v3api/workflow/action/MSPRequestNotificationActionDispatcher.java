/*
 * Sends a notification through the parent dispatcher and afterwards deletes every attachment whose
 * entry in attachmentDetail is tagged "notification". The deletion runs whether the send succeeds,
 * returns false or throws.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class MSPRequestNotificationActionDispatcher extends RequestNotificationActionDispatcher {


	public MSPRequestNotificationActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetails) {
		super(workFlowExecutionIO, actionDetails);
	}


	public MSPRequestNotificationActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, String actionName, JSONObject jsonFromExternalScript) throws JSONException {
		super(workFlowExecutionIO, actionName, jsonFromExternalScript);
	}

	@Override
	protected boolean sendMailOrSMS(Long entityID, WorkFlowNotificationActionDispatcher.NotificationActionDetail notificationActionDetail, String toAddress, String cc_address, String contentType, String notificationLanguage, WorkFlowConfig.NotificationModeType notificationMode, HashMap<Long,String> attachmentDetail) throws ServiceDeskException, Exception {
		try {
			return super.sendMailOrSMS(entityID, notificationActionDetail, toAddress, cc_address, contentType, notificationLanguage, notificationMode,attachmentDetail);
		} finally {

			// The cleanup sits in finally so temporary attachments are removed even when sending
			// throws. Each deletion catches and logs its own failure, so one failed delete does
			// not stop the remaining ones or mask the send result.
			attachmentDetail.entrySet().stream()
				.filter(map -> map.getValue().equals("notification"))
				.forEach( entry -> {
					try {
						AttachmentUtil.getInstance().deleteAttachments(entry.getKey());
					} catch (Exception ex) {
						Logger.getLogger(MSPRequestNotificationActionDispatcher.class.getName()).log(Level.SEVERE, "Exception occurred while trying to delete temporary attachment while sending jobsheeet attachment in notification.", ex);
					}
				});
			
		}
	}


}
