/*
 * Handles bulk actions on worklogs selected in a list view: marking them billable, marking them
 * billed, or deleting them. execute reads the action and a comma-separated ID list, builds a JSON
 * body for the action, and hands it to updateOrDeleteWorkLogs. That method finds each worklog's
 * request and/or task, builds the worklog's API path, and calls the worklog API. The outcome goes
 * back to the client as a small XML document carrying a status and a message.
 */
package com.calvodex.servicedesk.common.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class MSPWorkLogListViewAction
{

	private static Logger logger = Logger.getLogger(MSPWorkLogListViewAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		logger.log(Level.INFO, "Inside MSPWorkLogListViewAction ......... "); // No I18N
		SDResourceBundle bnd=new SDResourceBundle(request);
		// "checkbox" carries the worklog IDs; for example, "12,15" splits into two IDs. When it is
		// absent, or the action matches no branch, nothing is written and null is returned.
		String action = request.getParameter("action"); // No I18N
		String ids = request.getParameter("checkbox");// No I18N
		if(ids != null)
		{
			boolean result = false;
			String[] workLogIDs = ids.split(",");
	    	 int len = workLogIDs.length;
	    	 Criteria crit = null;
			if ("Billable".equals(action)) // No I18N
			{
				// The status stays -1 unless the update returns normally. Any exception swaps the
				// message for the generic error text, so the client receives -1 with that message.
				int status=-1;
				String message=bnd.getString("scp.timesheets.markedasbillable"); // No I18N
				try {
					JSONObject worklogJSON = new JSONObject().put("is_billable", true); // No I18N
    	    		updateOrDeleteWorkLogs(workLogIDs,EntityOperation.UPDATE,worklogJSON);
					status=200;
    	    	 } catch (Exception ex)
 	 	 	 	 {
 	 	 	 	 	ex.printStackTrace();
 	 	 	 	 	message=bnd.getString("sdp.msp.remote.exception.Exception");
 	 	 	 	 }
				sendResponseAsXML(response,status,message);
			}
			else if ("Billed".equals(action)) // No I18N
			{
				// The billed branch runs only when the billing utility allows marking worklogs as
				// billed. Otherwise an SDPAPIException is thrown instead of any XML reply.
				if (MSPBillingUtil.getInstance().canMarkWorklogBilledAndPaid())
				{
					 int status=-1;
					 String message=bnd.getString("scp.timesheets.markedasbilled"); // No I18N
	    	    	 for (int i=0;i<len;i++) {
	    	    		 // An exception inside one pass replaces the message but does not end the
	    	    		 // loop.
	    	    		 try{
	    	    			JSONObject billingStatus = new JSONObject(); // No I18N
 							billingStatus.put("id",MSPBillingUtil.BILLED); // No I18N
 							billingStatus.put("name","Billed"); // No I18N
 							JSONObject worklogJSON = new JSONObject(); // No I18N
 							worklogJSON.put("billing_status",billingStatus); // No I18N
    	    				updateOrDeleteWorkLogs(workLogIDs,EntityOperation.UPDATE,worklogJSON);
    	    				status=200;
 	    	    		 }catch (Exception e)
 	    	 	 	 	 {
 	    	 	 	 	 	e.printStackTrace();
							message = bnd.getString("sdp.msp.remote.exception.Exception"); // No I18N
 	    	 	 	 	 }
	    	    	 }	
	    	    	 sendResponseAsXML(response,status,message);
				}
				else
				{
					throw new SDPAPIException(4001);
				}
			}
			else if ("delete".equals(action)) {
				int status=-1;
   	    	 	String message=bnd.getString("scp.timesheets.deletetimeentry"); // No I18N
   	    	 	try {
    				// Delete sends no body; null is passed through as the API payload.
    				updateOrDeleteWorkLogs(workLogIDs,EntityOperation.DELETE,null);
    	    		status=200;
    	    		
  	    	 	 } catch (Exception ex)
  	 	 	 	 {
  	 	 	 	 	ex.printStackTrace();
  	 	 	 	 	message=bnd.getString("sdp.msp.remote.exception.Exception");
  	 	 	 	 }
   	    	 	sendResponseAsXML(response,status,message);
   	    	}
		}
		return null;
	}
	
	//Calls the API to update or delete existing worklogs
	void updateOrDeleteWorkLogs(String[] workLogIDs,EntityOperation operationName,JSONObject worklogJSON) throws Exception
    {
    	  int len = workLogIDs.length;
    	  Long loggedInUserID =  ServiceDeskUtil.getInstance().getUserId();
    	  Long chargeId;
		  // Both link tables are loaded once for the whole ID set. The loop then looks up each
		  // ID's rows in these results instead of querying per worklog.
		  DataObject reqChargeDO = DataAccessUtil.getInstance().get("WorkOrderToCharge",new Criteria(Column.getColumn("WorkOrderToCharge","CHARGEID"),workLogIDs,8)); // No I18N
 		  DataObject taskChargeDO = DataAccessUtil.getInstance().get("TaskToCharge",new Criteria(Column.getColumn("TaskToCharge","CHARGEID"),workLogIDs,8)); // No I18N
	      for (int i=0; i<len; i++)
          {
	    	  Row taskRow = taskChargeDO.getRow("TaskToCharge",new Criteria(Column.getColumn("TaskToCharge","CHARGEID"),workLogIDs[i],0)); // No I18N
 				Row reqRow =  reqChargeDO.getRow("WorkOrderToCharge",new Criteria(Column.getColumn("WorkOrderToCharge","CHARGEID"),workLogIDs[i],0));// No I18N
 				Long requestId = null;
 				Long taskId = null;
 				String url = null;
				NavigationInfo navInfo;
				// A non-numeric ID makes parseLong throw NumberFormatException, which stops the
				// remaining IDs.
				chargeId = Long.parseLong(workLogIDs[i]);
 				if (reqRow != null)
 				{
 					 requestId = (Long)reqRow.get("WORKORDERID"); // NO I18N
 					 url = "/requests/"+requestId;
 				}
 				
 				if (taskRow != null)
 				{
 					taskId = (Long)taskRow.get("TASKID"); // NO I18N
 					// Example with request 5, task 9 and worklog 12: the path becomes
 					// "/requests/5/tasks/9/worklogs/12". With task 9 only it is
 					// "/tasks/9/worklogs/12", and with request 5 only it is
 					// "/requests/5/worklogs/12".
 					url = (url !=null)? url+"/tasks/"+taskId: "/tasks/"+taskId; // No I18N
 				}
 				url = url+"/worklogs/"+chargeId; // No I18N
 				navInfo = APIFrameworkUtil.getNavigationInfo(url);
 				// The call runs as the logged-in user with the given operation and body. Its
 				// result JSON's response_status.status_code decides success below.
 				APIRequest newRequest = SDPAPIUtil.invokeAPICall("worklog",chargeId,operationName,worklogJSON, navInfo, null, null, true, false, false, loggedInUserID, false, null, false);
 				JSONObject responseJSON =  newRequest.er.getResultJSON(operationName).getJSONObject("response_status"); // No I18N
    			String statusCode =  responseJSON.get("status_code").toString(); // No I18N
	    		// A failure status (any but 2000) is logged and raised as an exception, which stops
	    		// the loop, so the caller does not report 200.
	    		if (!statusCode.equals("2000")) // No I18N
	    		{
	    			logger.log(java.util.logging.Level.SEVERE, "Unable to {0} Worklog ",operationName); // No I18N
	    			throw new Exception("Unable to " + operationName + " Worklog"); // No I18N
	    		}   	
          }
    }
	
	  /**
	   * Writes a UTF-8 XML reply of the form start/status/message. Every non-greedy match of
	   * "<...>" is stripped from the message, so "Done <b>now</b>" becomes "Done now". The writer
	   * is closed at the end.
	   */
	  private void sendResponseAsXML(HttpServletResponse response, int status, String message) throws Exception {
	        
			response.setContentType("text/xml"); // No I18N 
			response.setCharacterEncoding("UTF-8");   // No I18N 
			PrintWriter out = response.getWriter();			
			out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"); // No I18N 
			out.println("<start>"); // No I18N
			out.println("<status>"+status+"</status>"); // No I18N
			out.println("<message>"+message.replaceAll("<.*?>", "")+"</message>"); // No I18N
			out.println("</start>"); // No I18N
			out.close();
	  }
}
