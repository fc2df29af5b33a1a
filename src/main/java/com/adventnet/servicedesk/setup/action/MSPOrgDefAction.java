/*
 * Saves and displays an MSP account's organization definition. The duplicate-name check runs
 * before the inherited organization handling. Afterwards the account's AccountDefinition row is
 * loaded, and outside MDH setup its advisory and portal rows too. On update it stores uploaded
 * logos and logo choices in GlobalConfig, writes the support email and sender name, and saves
 * advisory and CI details, persisting the account and CI changes through one update. Unless an
 * earlier check returns, the form is then refilled from the stored values and a forward is chosen
 * by license and mode.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.form.AddCIForm;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.setup.form.MSPOrgDefForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MSPMDHSettings;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MSPOrgDefAction extends OrgDefAction 
{
	public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		MSPOrgDefForm f=(MSPOrgDefForm)form;
		// A duplicate account name stops the request before the superclass runs, so nothing from
		// the organization page is saved.
		if(f.getUpdateButton() != null && !validateFormData(f)){
			request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
			ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.admin.account.saveaccount.failure.duplicate"), false);
			request.removeAttribute("operation_success");
			logger.log(Level.SEVERE, "Exception while saving the account details ");
			return mapping.findForward("orgPage");
		}

		ActionForward returnValue = super.execute(mapping, form, request, response);
		
		DataObject dObj = ServiceDeskUtil.getInstance().getOrganizationDO();
		
		// Reads every account definition together with its advisory and portal rows in one query;
		// the row for this account is then picked from the result by ORG_ID.
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AccountDefinition"));
		sq.addSelectColumn(Column.getColumn("AccountDefinition", "*"));
		sq.addSelectColumn(Column.getColumn("PortalAccounts", "*"));
		sq.addSelectColumn(Column.getColumn("AccountAdvisory", "*"));
		Join j1 = new Join("AccountDefinition","AccountAdvisory", new String[]{"ORG_ID"}, new String[]{"ACCOUNTID"} , 1);
		sq.addJoin(j1);
		Join j2 = new Join("AccountDefinition","PortalAccounts", new String[]{"ORG_ID"}, new String[]{"ACCOUNTID"} , 1);
		sq.addJoin(j2);
		DataObject orgDO = DataAccessUtil.getInstance().get(sq);
		
		Row sdOrg = dObj.getRow("SDOrganization");
		Long accountId = (Long)sdOrg.get("ORG_ID");
		Row accountDef = orgDO.getRow("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accountId, 0)); 
		Long ciId		=null;
		Row advisoryRow	=null;
		Row accountPotalRow = null;
		// Under MDH setup the advisory and portal rows are not read, so ciId and advisoryRow stay
		// null and the advisory fields are not refilled below.
		if(!MSPMDHSettings.getInstance().isMDHSetup()){
			advisoryRow = orgDO.getRow("AccountAdvisory", new Criteria(Column.getColumn("AccountAdvisory","ACCOUNTID"),accountId,0));
			accountPotalRow = orgDO.getRow("PortalAccounts",new Criteria(Column.getColumn("PortalAccounts","ACCOUNTID"),accountId,0));
			ciId			= (Long)accountPotalRow.get("CIID");
		}
		
		if(f.getUpdateButton() != null )
		{
			try{
				// Must run before getLogCheck/getHeadCheck: an uploaded logo switches the matching
				// check to "UserDefined", and that value is what setLogo then stores.
				loadImages(f,request);	
				
				AddCIForm ciForm=setCIDetails(request,form,ciId);
				String showLogLogo = f.getLogCheck();
				String showHeadLogo = f.getHeadCheck();
				setLogo("SetLoglogo",showLogLogo,"LogLogo");
				setLogo("SetHeadLogo",showHeadLogo,"HeadLogo");
				
				accountDef.set("ORG_ID", accountId);
				accountDef.set("ORG_NAME", sdOrg.get("NAME"));
				
				String supportMailAddress = f.getSupportMailAddress();
				String senderName = f.getSenderName();
				
				// A blank value or the literal text "null" is treated as no address, and
				// SUPPORT_EMAIL is cleared.
				if((supportMailAddress != null) && (!supportMailAddress.trim().equals("") && !supportMailAddress.equals("null"))) {
					boolean isConfigured = MSPDeskUtil.getInstance().isConfiguredInIncomingMailServer(supportMailAddress);
					// An address already used by the incoming mail server is rejected, and the
					// request returns to the inherited page. The account, advisory and CI changes
					// gathered so far are not saved.
					if (isConfigured) {
						ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.admin.account.supportAddressConflict"), false);
        				request.removeAttribute("operation_success");
						String path = returnValue.getPath();
						path = path+"?ciId="+ciId;
						return new ActionForward(path);
					} else {
						accountDef.set("SUPPORT_EMAIL", supportMailAddress);
					}
				} else { 
					accountDef.set("SUPPORT_EMAIL",null);
				}
				
				boolean isSenderNameChanged = false;
				String oldSenderName = (String) accountDef.get("SENDERNAME");
				// Example: old "Support", new "Support" gives false; new blank with old "Support"
				// gives true; both empty gives false. Only a true flag updates the outgoing mail
				// server.
				if((senderName != null) && (!senderName.trim().equals("") && !senderName.equals("null"))) {
					accountDef.set("SENDERNAME",senderName);
					isSenderNameChanged = !(senderName.equals(oldSenderName));
				} else {
					accountDef.set("SENDERNAME",null);
					if(oldSenderName != null) {
						isSenderNameChanged = true;
					}
				}
								
				orgDO.updateRow(accountDef);
				AccountUtil.getInstance().handleAdvisoryOperation(f.getAdvisoryId(), f.getAdvisory(), f.getEnabled(), accountId);
				DataObject updtDO = CMDBUtil.getInstance().updateCIDetails(ciForm,null,false);
				// Under an SCP license the CI update result is not merged, so only the account
				// definition changes go through the update below.
				if(!ServiceDeskUtil.getInstance().isSCPLicense())
				{
					orgDO.merge(updtDO);
				}
				// The account row and the merged CI changes are written together here. The domain
				// names and the sender update follow only if this succeeds.
				orgDO = ResourcesUtil.getInstance().update(orgDO);
				
				AccountUtil.getInstance().setDomainNames(request, accountId);
				
				if(isSenderNameChanged) {
					AccountUtil.getInstance().updateSenderInOutgoingMailServer(accountId, senderName);
				}
			}
			catch(DataAccessException dae)
			{
				String key = "sdp.msp.admin.org.failure.duplicate";
				// Under an SCP license the failure shows a generic message key instead of the
				// duplicate key.
				if(ServiceDeskUtil.isSCPLicense())
				{
					key = "sdp.msp.admin.account.saveaccount.failure.defaulterror";
				}
				ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString(key), false);
				request.removeAttribute("operation_success");
				logger.log(Level.SEVERE, "Exception while saving the account details ", dae);
			}
		}
		
		// Logo flags are read back from GlobalConfig, so the form shows what is stored rather than
		// what was submitted.
		String logcheck = ServiceDeskUtil.getInstance().showLogo("SetLoglogo","LogLogo");
		f.setLogCheck(logcheck);
		String headcheck = ServiceDeskUtil.getInstance().showLogo("SetHeadLogo","HeadLogo");
		f.setHeadCheck(headcheck);
		
		// Refills the form from accountDef, which holds any values set during this request.
		f.setSupportMailAddress((String)accountDef.get("SUPPORT_EMAIL"));
		f.setSenderName((String) accountDef.get("SENDERNAME"));
		request.setAttribute("defaultSiteID", accountDef.get("DEFAULTSITEID"));
		request.setAttribute("mailDomains", new AccountUtil().getMailDomains(accountId));
		
		String mode=request.getParameter("mode");
		if(advisoryRow!=null)	{
			f.setAdvisory((String)advisoryRow.get("ADVISORY"));
			f.setEnabled(Boolean.valueOf(advisoryRow.get("ISENABLED").toString()));
			f.setAdvisoryId((Long)advisoryRow.get("ACCOUNTADVISORYID"));
		}
		if(ServiceDeskUtil.getInstance().isSCPLicense()){
			returnValue=mapping.findForward("orgPage");	
		}
		else if("edit".equals(mode)){
			returnValue=mapping.findForward("orgEdit");
		}
		else{
			// The default forward appends the CI id to the superclass's path, e.g. "/x.do" with
			// ciId 5 becomes "/x.do?ciId=5". A null ciId appears as "ciId=null".
			String path = returnValue.getPath();
			path = path+"?ciId="+ciId;
			returnValue = new ActionForward(path);
		}
		return returnValue;
	}
	
	/**
	 * Returns true only when checkDuplicateAccName reports no clash for the submitted name within
	 * the MSP organization.
	 */
	private boolean validateFormData(MSPOrgDefForm form) throws Exception{
		String name = form.getOrganizationName();
		return !AccountUtil.getInstance().checkDuplicateAccName(name,AccountUtil.getInstance().getMSPOrganization().toString());
	}
	/**
	 * Builds the CI form that updateCIDetails saves for this account. The CI type comes from the
	 * edited "Account" type, and attribute values come from the request. A null ciId leaves the
	 * form's CI id unset.
	 */
	public  AddCIForm setCIDetails(HttpServletRequest request,ActionForm f,Long ciId) throws Exception
	{
		AddCIForm form 		 		= new AddCIForm();
		MSPOrgDefForm orgForm 		= (MSPOrgDefForm)f;
		String ciTypeId 			= (CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Account"))).toString();
		HashMap dataMap 	 		= CMDBUtil.getInstance().getCIAttributeValuesAsHashMap(request);
		
		 // With no attribute values in the request, an empty map is used, so the type and name
		 // entries below are still set.
		 if(dataMap == null){
		 	dataMap = new HashMap();
		 }
		if(ciId !=null)
		{
			form.setCiId(""+ciId);
		}
		form.setCiName(orgForm.getOrganizationName());
		form.setCiTypeId(ciTypeId);
		
		// These entries overwrite any type or name values from the request with the account's own
		// values.
		dataMap.put("CI_CI_CITYPEID",ciTypeId);
		dataMap.put("CI_CI_CINAME",orgForm.getOrganizationName());
		form.setCiDescription(orgForm.getOrganizationDesc());
		
		form.setAllCIDataHash(dataMap);
		return form;
	}
	private void loadImages(MSPOrgDefForm f,HttpServletRequest request) throws Exception
	{
		// Runs only for multipart requests. Each uploaded item named headBrowse or logBrowse is
		// saved under a fixed file name, and all other fields are ignored.
		if(request.getAttribute("MULTIPART_FORM_REQUEST")!=null)
		{
			ArrayList<UploadedFileItem> fileList=(ArrayList<UploadedFileItem>)request.getAttribute("MULTIPART_FORM_REQUEST");
			for (int i = 0; i < fileList.size(); i++)
			{
				UploadedFileItem fileItem = fileList.get(i);
				String fieldName = fileItem.getFieldName();
				
				if(fieldName != null )
				{						
					File file = fileItem.getUploadedFile();	
					
					if(fieldName.equals("headBrowse"))
					{
						AccountUtil.getInstance().loadImage(file,"Custom_HeadLogo.gif",request);
						f.setHeadCheck("UserDefined");
					}
					else if(fieldName.equals("logBrowse"))
					{
						AccountUtil.getInstance().loadImage(file,"Custom_LoginLogo.gif",request);
						f.setLogCheck("UserDefined");
					}
				}
			}
			
		}	
	}
	/**
	 * Stores showLogo as the GlobalConfig PARAMVALUE keyed by category and parameter, adding the
	 * row if none exists and updating it otherwise. A null showLogo leaves the stored value
	 * unchanged.
	 */
	private void setLogo(String category,String showLogo,String logo) throws Exception
	{
		Criteria crit1 = null;
		Criteria crit2 = null;
		Criteria criteria = null;
		Column column1 = Column.getColumn("GlobalConfig","CATEGORY");
		Column column2 = Column.getColumn("GlobalConfig","PARAMETER");
		crit1 = 	new Criteria(column1,category,0);
		crit2 =		new Criteria(column2,logo,0);
		criteria = crit1.and(crit2);	
		DataObject serverDO = DataAccessUtil.getInstance().get("GlobalConfig",criteria);
		if(showLogo!=null)
		{
			if(serverDO.isEmpty())
			{
				Row nameRow = new Row("GlobalConfig");
				nameRow.set("CATEGORY",category);
				nameRow.set("PARAMETER",logo);
				nameRow.set("PARAMVALUE",showLogo);
				serverDO.addRow(nameRow);
				ResourcesUtil.getInstance().add(serverDO);
			}
			else
			{
				serverDO.set("GlobalConfig","PARAMVALUE",showLogo);
				ResourcesUtil.getInstance().update(serverDO);
			}
		}
	}
	private static Logger logger = Logger.getLogger(MSPOrgDefAction.class.getName());
}
