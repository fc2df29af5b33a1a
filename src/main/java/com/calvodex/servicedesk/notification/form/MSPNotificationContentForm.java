/*
 * Adds account support to notification templates. An AccountName variable is registered for
 * project, task and comment content. For milestone or project modules, account dollar-variables in
 * the content are filled in from the account that owns the project.
 */
package com.calvodex.servicedesk.notification.form;

import com.calvodex.sdpod.v3api.utils.account.AccountAPIUtil;
import com.calvodex.servicedesk.framework.util.SDFormUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.project.config.MSPProjectConfigUtil;

import java.util.HashMap;

public class MSPNotificationContentForm extends NotificationContentForm
{
	@Override
	protected HashMap getProjectVariableMap()
	{
		HashMap variableToForm = super.getProjectVariableMap();
		variableToForm.put("AccountName", "AccountName");
		return variableToForm;
	}
	
	@Override
	protected HashMap getTaskVariableMap()
	{
		HashMap variableToForm = super.getTaskVariableMap();
		// Task forms expose the account through "Disp_AccountId", while the project and comment
		// maps read "AccountName".
		variableToForm.put("AccountName", "Disp_AccountId");		
		return variableToForm;
	}
	
	@Override
	protected HashMap getCommentVariableMap()
	{
		HashMap variableToForm = super.getCommentVariableMap();
		variableToForm.put("AccountName", "AccountName");
		return variableToForm;
	}
	
	protected String replaceMSPVariables(String content, ActionForm form) throws Exception
	{
        String module = getModule();
        String methodVar = "AccountId";
        Object value = null;
		// For any other module the value stays null, and the content is returned unchanged.
		if("MileStone".equals(module) || "Project".equals(module))
		{
			methodVar = "Projectid";
           // The form's Projectid accessor supplies the id, and the project's account is then
           // looked up from it.
           Long projectID = (Long) SDFormUtil.getInstance().getFormMethodReturnValue(methodVar, form);
			value = MSPProjectConfigUtil.getInstance().getProjectAccountID(projectID);
		}
		
		if(value != null)
		{
			Long accID = (Long) value;
			content = AccountAPIUtil.getInstance().replaceAccountDollarVariables(content, accID);
		}
		return content;
	}
}
