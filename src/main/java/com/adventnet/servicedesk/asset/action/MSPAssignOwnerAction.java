/*
 * Owner-assignment action for assets that scopes the choices to the asset's account. execute puts
 * a placeholder account choice on the request and stores the asset's account in the thread-local
 * map under key "1". Before the parent runs, it also exposes that account and, for non-admins, the
 * user's sites in it. fillDetails later swaps the placeholder for the account of the chosen user
 * or department. When the stored account is the MSP organization, it empties the thread-local map
 * for those lookups and restores it afterwards.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.asset.form.AssignOwnerForm;
import com.adventnet.servicedesk.asset.util.MSPAssetUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.Select2Util;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class MSPAssignOwnerAction extends AssignOwnerAction
{
    private static Logger logger = Logger.getLogger(MSPAssignOwnerAction.class.getName());
    
    /**
     * The placeholder attribute is set before the parent runs, so fillDetails can find it and
     * overwrite it.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response) throws Exception
    {
    	SDResourceBundle bnd= new SDResourceBundle(request);
		String selectedAccData = "{id : -1, name : \"" + bnd.getString("sdp.msp.selectAccount") + "\"}";
		JSONObject selectedDataForSelect2 = new JSONObject();
		selectedDataForSelect2.put("selectedAccData", selectedAccData);
		
		request.setAttribute("selectedDataForSelect2",selectedDataForSelect2);
		
    	request.getParameter("resourceId");
    	// Must come before the read on the next line, which takes the account id that this call
    	// stored under key "1".
    	MSPAssetUtil.getInstance().setAssetAccountInThreadLocal(request.getParameter("resourceId"));
    	String accountId = (String) MSPThreadLocal.get().get("1");
    	
    	if(accountId != null)
    	{
    	request.setAttribute("wsAccId", Long.parseLong(accountId)); 
    	}
    	
    	// Users in the SDAdmin role get no usersites attribute. Others get the sites of this
    	// account that belong to them.
    	if(!request.isUserInRole("SDAdmin") && accountId !=null)
    	{
    	Map userSites= AccountUtil.getInstance().getSitesForAccount(new Long(accountId),ServiceDeskUtil.getInstance().getUserId());
    	request.setAttribute("usersites",userSites);
    	}
        ActionForward af = super.execute(mapping, form, request, response);
        return af;
    }
    
    public boolean validateAsset(String userId, String deptId, String assetSiteId) throws Exception
    {
    	return MSPAssetUtil.getInstance().validateAsset(userId, deptId, assetSiteId);
    }
    
    @Override
	public JSONObject fillDefaultSelectedData(Locale locale) throws Exception{
		JSONObject selectedDataForSelect2 = super.fillDefaultSelectedData(locale);
		
		SDResourceBundle bnd= new SDResourceBundle(locale);
		String selectedAccData = "{id : -1, name : \"" + bnd.getString("sdp.msp.selectAccount") + "\"}";
		selectedDataForSelect2.put("selectedAccData", selectedAccData);
		
		return selectedDataForSelect2;
	}
    
    @Override
    public void fillDetails(AssignOwnerForm f, Long resourceId, HttpServletRequest request, DataObject resourceDO) throws Exception{
    	HashMap hm = new HashMap();
		boolean isMSPacc = false;
    	try{
    		super.fillDetails(f, resourceId, request, resourceDO);
			hm = (HashMap) MSPThreadLocal.get();
			// Compares the stored account id string with the MSP organization id. Only on a match
			// is the map replaced with an empty one, so the site and account lookups below run
			// with no account set.
			if(hm.get("1") != null){
				 isMSPacc = hm.get("1").equals(AccountUtil.getInstance().getMSPOrganization().toString());
			}
			if(isMSPacc){
				MSPThreadLocal.set(new HashMap());
			}
			HashMap accDetailMap = null;
			// Same precedence as the asset form: the user's site wins, and a site of -1 leaves the
			// existing selection.
			if(f.getUser() != null){
				Long siteId = ServiceDeskUtil.getInstance().getUserSite(Long.parseLong(f.getUser()));
				if(siteId != -1){
					accDetailMap = MSPAssetUtil.getInstance().getUserAssetAccDetails(siteId);
				}
			}
			else if(f.getDepartment() != null){
				Long siteId = HdServiceDeskUtil.getInstance().getSiteOfDepartment(Long.parseLong(f.getDepartment()));
				accDetailMap = MSPAssetUtil.getInstance().getUserAssetAccDetails(siteId);
			}
			if(accDetailMap != null){
				JSONObject selectedDataForSelect2 =(JSONObject) request.getAttribute("selectedDataForSelect2");
				
				String selectedAccData = Select2Util.getInstance().constructJSONData(accDetailMap,true);	
				selectedDataForSelect2.put("selectedAccData", selectedAccData);
				
				request.setAttribute("selectedDataForSelect2",selectedDataForSelect2);
			}
		}
		finally{
			if(isMSPacc){
				MSPThreadLocal.set(hm);
			}
		}
    }
	
   
}
