/*
 * Extends the requester admin action with MSP roles. Button states and role checkboxes are read
 * from the form before the inherited handling runs. Afterwards they are used to grant or revoke
 * the point-of-contact and account-manager roles for the requester the superclass produced. It
 * also exposes the requester's account for the site, appends ciSite and accountName to the
 * "userAdded" forward, and, when loading a user, fills the role flags and the account mapping
 * before the inherited form filling.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.MSPRequesterDefForm;
import com.adventnet.servicedesk.setup.util.MSPUserAdminUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MSPRequesterDefAction extends RequesterDefAction 
{
	UserAdminUtil userUtil=UserAdminUtil.getInstance();

	public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		// Button values, role flags and permissions are taken before the superclass runs; the role
		// handling below works from these captured values, and the permissions are copied into a
		// new Vector.
		MSPRequesterDefForm f=(MSPRequesterDefForm)form;

		String updateMyDetails=f.getUpdateMyDetails();
		String updateButton=f.getUpdateButton();
        String updateAndAddNew=f.getUpdateAndAddNew();
		String addButton=f.getAddButton();
		String addAndAddNew=f.getAddAndAddNew();
		String addReqButton=f.getAddReqButton();
		boolean isAccManager=f.getIsAccountManager();
		boolean isPOC=f.getIsPOC();
		Vector accManagerPermissions = new Vector(f.getAccManagerPermissions());
		
		ActionForward forward=super.execute(mapping,form,request,response);
		if(ServiceDeskUtil.getInstance().isSCPLicense())
		{
			request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.header.contacts"));
		}
        // The requester id comes from the "userID" attribute, or from "id" when that is missing or
        // empty.
        Object requesterId = request.getAttribute("userID");
		if(requesterId == null || "".equals(requesterId)) {
			requesterId = request.getAttribute("id");
		}
        if(requesterId != null && !"".equals(requesterId))
        {
        	String userId =  requesterId.toString(); 
        	// Parsed outside the try, so a non-numeric id propagates out of execute instead of
        	// becoming the warning message.
        	Long reqId = new Long(userId);
        	try{
        		// Update path: runs only when no add button was pressed and some update button
        		// was. Role changes are skipped for updateMyDetails, but the flags are still
        		// cleared.
        		if((addButton== null) && (addAndAddNew== null) && (addReqButton== null)){
        			if((updateMyDetails!= null) || (updateButton!= null) || (updateAndAddNew!= null)){
        	    		if(updateMyDetails ==null)
        	    		{
        	    			if(isPOC)
        	    				MSPUserAdminUtil.getInstance().addAsPointOfContact(reqId);
        	    			else
        	    				MSPUserAdminUtil.getInstance().removePointOfContact(reqId);
        	    		
        	    			// A point of contact is never made account manager here. With isPOC
        	    			// true and isAccManager true, only the point-of-contact role is added
        	    			// and the account-manager role is left as it is.
        	    			if(isAccManager && !isPOC)
        	    				MSPUserAdminUtil.getInstance().addAsAccManager(reqId,accManagerPermissions);
        	    			else if(!isPOC)
        	    				MSPUserAdminUtil.getInstance().removeAccManagerRole(reqId);
        	    		}
        	    		clearAccManagerPermissions(f);
        			}
        		}
        		else{
        			// Add path: point of contact takes precedence, then account manager. Otherwise
        			// the account-manager role is removed.
        			if(isPOC)
	    				MSPUserAdminUtil.getInstance().addAsPointOfContact(reqId);
	    			else if(isAccManager)
	    				MSPUserAdminUtil.getInstance().addAsAccManager(reqId,accManagerPermissions);
	    			else
	    				MSPUserAdminUtil.getInstance().removeAccManagerRole(reqId);
        			
        			clearAccManagerPermissions(f);
        		}
        	}
        	catch(Exception e)
        	{
        		// Any failure in the role calls is reported as a warning with the duplicate-login
        		// message, and the request carries on.
        		ServiceDeskUtil.addWarningMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.admin.saverequester.failure.duplicatelogin"));//No I18N
        	}
        	request.setAttribute("id",userId);
        }
        // Edit mode puts the site's account on the request. The detail modes keep it in the
        // session as WF_ACCOUNTID. String concatenation turns a null account into "null".
        String siteIdStr=request.getAttribute("siteID")==null?null:request.getAttribute("siteID").toString();
        String mode=request.getParameter("mode");
        logger.log(Level.INFO, "opeartion mode is {0}", mode);
        if(siteIdStr!=null)
        {
            if("edit".equals(mode))
            {
                request.setAttribute("siteIdstr",siteIdStr);
                request.setAttribute("requesterAccountId",""+AccountUtil.getInstance().getAccountForSite(new Long(siteIdStr)));
            }
            else if("showAssociationDetails".equals(mode) || "showDetails".equals(mode))
            {
               request.getSession().setAttribute("WF_ACCOUNTID",""+AccountUtil.getInstance().getAccountForSite(new Long(siteIdStr)));

            }
        }
        if(forward!=null)
        {
            if("userAdded".equals(forward.getName()))
            {
                String path = forward.getPath();
                // Example: "/Req.do?x=1" gets "&ciSite=...", while a path without "?" gets
                // "?&ciSite=...". Missing parameters appear as "null".
                if(path.contains("?")) {
                	path += ("&ciSite="+request.getParameter("ciSite")+"&accountName="+request.getParameter("accountName"));	//No I18N
                } else {
                	path += ("?&ciSite="+request.getParameter("ciSite")+"&accountName="+request.getParameter("accountName"));
                }
                System.out.println("The value of path now is:"+path);
                forward=new ActionForward (path);
                return forward;
            }
        }
        
        return forward;
	}
	
	private void clearAccManagerPermissions(MSPRequesterDefForm f) throws Exception{
		f.setIsPOC(false);
		f.setIsAccountManager(false);
		f.setViewWorkLog(false);
		f.setViewProblem(false);
		f.setViewChanges(false);
		f.setViewAssets(false);
		f.setViewReports(false);
		
	}

	/**
	 * Fills the MSP fields of the form for userID and then returns what the superclass's form
	 * filling returns. Role flags come from the user's roles: ViewInventoryWS sets viewAssets and
	 * CreateReports sets viewReports.
	 */
	protected Hashtable setUserDetailsInForm(HttpServletRequest request,Long userID,ActionForm form)throws Exception
	{
		MSPRequesterDefForm logForm	  =(MSPRequesterDefForm)form;
		DataObject userDO	  =userUtil.getUserDO(userID);
		
		if(userDO.containsTable("AaaUserContactInfo") )
		{
			logger.log(Level.FINE,"getting data from table AAAUSERCONTACTINFO");
			Long contID		  =(Long)userDO.getFirstValue("AaaUserContactInfo","CONTACTINFO_ID");
			
			if(contID!=null)
			{
				Row contRow=new Row("AaaContactInfo");
				contRow.set("CONTACTINFO_ID",contID);
				
				DataObject contactDO=DataAccessUtil.getInstance().get("AaaContactInfo",contRow);
				contactDO.getRow("AaaContactInfo");
			}
		}
		
		logForm.setIsPOC(ServiceDeskUtil.getInstance().isUserContainsRole("SDPointOfContact",userID));
		logForm.setIsAccountManager(ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager",userID));
		
		logForm.setViewWorkLog(ServiceDeskUtil.getInstance().isUserContainsRole("ViewWorkLog",userID));
		logForm.setViewProblem(ServiceDeskUtil.getInstance().isUserContainsRole("ViewProblems",userID));
		logForm.setViewChanges(ServiceDeskUtil.getInstance().isUserContainsRole("ViewChanges",userID));
		logForm.setViewAssets(ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS",userID));
		logForm.setViewReports(ServiceDeskUtil.getInstance().isUserContainsRole("CreateReports",userID));
		
		
		SelectQuery query = new SelectQueryImpl(Table.getTable("SDUser"));
		// Joins the user to RequesterAccountMapping. Account id and name are set only when that
		// table comes back, and getRow takes its first row.
		query.addJoin(new Join ("SDUser","RequesterAccountMapping",new String[] {"USERID"},new String []{"USERID"},2));		
		query.setCriteria(new Criteria(Column.getColumn("SDUser","USERID"),userID,0));
		query.addSelectColumn(new Column("SDUser","USERID"));
		query.addSelectColumn(new Column("RequesterAccountMapping","*"));
		DataObject dataObject = DataAccessUtil.getInstance().get(query);
		if(dataObject.containsTable("RequesterAccountMapping"))
		{
			Row woRow=dataObject.getRow("RequesterAccountMapping");
			Long dbAccountId = (Long)woRow.get("ACCOUNTID");
			String dbAccountName = AccountUtil.getInstance().getAccountName(dbAccountId);
			logForm.setAccountID(dbAccountId);
			logForm.setAccountName(dbAccountName);
		}
		Hashtable viewUserForm = new Hashtable();
		// The empty Hashtable created above is replaced by the superclass result.
		viewUserForm = super.setUserDetailsInForm(request,userID,form);
		return viewUserForm;
		
	}

    private static Logger logger = Logger.getLogger(MSPRequesterDefAction.class.getName());
}
