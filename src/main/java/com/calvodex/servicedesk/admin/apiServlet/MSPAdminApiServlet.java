package com.calvodex.servicedesk.admin.apiServlet;

import com.adventnet.mspdesk.setup.util.JobSheetUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPAdminApiServlet extends AdminApiServlet{
	
	private static Logger logger = Logger.getLogger(AdminApiServlet.class.getName());
	
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) {
	try {
		new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		JSONObject outResponseJSON = new JSONObject();
		response.setContentType("application/json");//No I18N
		response.setCharacterEncoding("UTF-8");//No I18N
		PrintWriter pout = response.getWriter();
				
		
		 String action = request.getParameter("action");//No I18N
		 String notifyType = request.getParameter("notifType");//No I18N
		 // Anything other than job-sheet notifications is delegated, and the parent writes the
		 // response.
		 if(!"jobsheet".equalsIgnoreCase(notifyType)) { //No I18N
			 super.doGet(request, response);
			return;
		 }
		//--------------------------- Job sheet action (Start)-----------------------------/
		if (action.equals("notification_fields")) {//No I18N
			
			// A missing or non-numeric moduleid throws and lands in the catch, which writes no
			// output.
			Long id= Long.valueOf(request.getParameter("moduleid").toString());//No I18N
			String variable=request.getParameter("variable");//No I18N
			if(id==null) {
				id=1L;
			}
			outResponseJSON = JobSheetUtil.getInstance().getTemplateFields(id, variable);
			
		}
		//--------------------------- Job sheet action (End)-----------------------------/
		pout.print(outResponseJSON);
		pout.close();
	}catch(Exception e) {
		e.printStackTrace();
	}
		
		
	}
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.setContentType("application/json");//No I18N
		response.setCharacterEncoding("UTF-8");//No I18N
		PrintWriter pout = response.getWriter();
		JSONObject outResponseJSON = new JSONObject();
		try {
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		String action = request.getParameter("action");//No I18N
		// The action is checked before notifType, so every other action is handled by the parent
		// doPost.
		if (!action.equals("get_selected_notification_fields")) {//No I18N
			super.doPost(request, response);
			return;
	    }
		String notifyType = request.getParameter("notifType");//No I18N
		if (!"jobsheet".equalsIgnoreCase(notifyType)) { //No I18N
			super.doPost(request, response); // non-job-sheet notifications are handled by the parent servlet
			return;
		}
		String selectedList = request.getParameter("showList");//No I18N
		String unSelectedList = request.getParameter("hideList");//No I18N
		Long moduleid=Long.valueOf(request.getParameter("moduleid").toString());//No I18N
		String variable=request.getParameter("variable");//No I18N
		// showList must parse as a JSON array. More than 8 selected fields is refused, and the
		// limit is passed into the localised message.
		int maxColum = 8;
		if(new JSONArray(selectedList).length() > maxColum) {
			outResponseJSON.put("status", "failed");//no18N
			outResponseJSON.put("message",bnd.getString("api.max.limit.exceeded", new Object[] {maxColum}));//No I18N
			
			
			pout.print(outResponseJSON);
			pout.close();
			
			return;
		}
		// hideList is matched as a raw string. Any occurrence of "resource_name" refuses the save,
		// so that column cannot be hidden.
		if(!unSelectedList.contains("resource_name")) {//No I18N
			
		JobSheetUtil.getInstance(). addOrUpdateTemplateFields(moduleid, variable, selectedList, unSelectedList);
		
		outResponseJSON.put("status", "success");//No I18N
		pout.print(outResponseJSON);
		pout.close();
		}else {
			outResponseJSON.put("status", "failed"); //No I18N
			outResponseJSON.put("message",bnd.getString("notification.column.chooser.disble.assetname"));//No I18N
			pout.print(outResponseJSON);
			pout.close();
			
		}
		
		}catch(Exception e) {
            // Errors are reported as "failed" with no message.
            outResponseJSON.put("status", "failed"); //No I18N
            pout.print(outResponseJSON);
            pout.close();
            e.printStackTrace();
        }
	}
}
