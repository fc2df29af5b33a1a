/*
 * Runs the parent export/import action with the thread-local key "1" temporarily set to the
 * account of the site chosen on a submitted form. Only a copy of the map is changed, so the
 * original is untouched, and the finally block puts the original back.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.asset.form.ExportImportForm;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MSPExportImportAction extends ExportImportAction
{
	public ActionForward execute(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception
	{	
		
		HashMap resources = MSPThreadLocal.get();
		ExportImportForm eiForm=(ExportImportForm) form;		
		String submit=eiForm.getSubmit();		
		ActionForward returnValue = null;
		try{
			if(submit != null)
			{
				String site = eiForm.getSite();
				if(site != null && !site.equals("-1")){
					// Example: site "12" whose account is 5 gives a copy with "1" = "5". A site of
					// "-1", or a form with no submit, keeps the current map.
					HashMap tempMap = new HashMap(resources);
					tempMap.put("1",""+AccountUtil.getInstance().getAccountForSite(new Long(site)));
					MSPThreadLocal.set(tempMap);						
				}
			}
			returnValue = super.execute(mapping, form, request, response);
		}catch (Exception e){
			e.printStackTrace();
		}finally{
			MSPThreadLocal.set(resources);
		}
		return  returnValue;
	}
}
