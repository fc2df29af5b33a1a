/*
 * Asset form action that adds account selection to the parent asset form. execute and
 * validateAsset only delegate. fillDefaultSelectedData adds a placeholder account choice, and
 * fillDetails replaces that choice with the account of the asset's user or department.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.asset.form.AssetDefForm;
import com.adventnet.servicedesk.asset.util.MSPAssetUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.Select2Util;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class MSPAssetDefAction extends AssetDefAction
{
	private static Logger logger = Logger.getLogger(MSPAssetDefAction.class.getName());
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response) throws Exception{
		
		ActionForward af = super.execute(mapping, form, request, response);
		return af;
    }
	
	public boolean validateAsset(String userId, String deptId, String assetSiteId) throws Exception {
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
	public void fillDetails(AssetDefForm f, Long assetID, Vector udfVector, HttpServletRequest request, DataObject editAssetDO) throws Exception{
		super.fillDetails(f, assetID, udfVector, request, editAssetDO);
						
		HashMap accDetailMap = null;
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
	
}
