/*
 * Builds the select query for the software list view when accounts are in use. It first makes sure
 * an account is chosen: when the choice is "0", it picks the user's first account by name and
 * stores it in the thread-local map and the session. If the request was not forwarded from
 * elsewhere, it reads each filter from the request or the saved view state, saves it back to the
 * state, and builds a filtered software query. Otherwise the parent controller builds the query.
 */
package com.adventnet.servicedesk.software.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPSoftwareListViewController extends SoftwareListViewController
{
    private static Logger logger = Logger.getLogger(MSPSoftwareListViewController.class.getName());
	@Override
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx)throws Exception
	{
		// The thread-local map must already hold an entry under "1"; if it is missing,
		// accountChoice is null and the equals call throws.
		HashMap resources = MSPThreadLocal.get();
    	String accountChoice = (String)resources.get("1");
    	MSPFactory.getAccountUtil();
    	if(accountChoice.equals("0")){
    		// No account chosen: fall back to the first account by name
    		Map allAccounts = MSPFactory.getAccountUtil().getAllAccounts(ServiceDeskUtil.getInstance().getUserId());
    		// Keyed by name so that iteration runs in name order, and two accounts with the same
    		// name keep only the id put last. For example, {7: "Beta", 3: "Alpha"} gives "Alpha"
    		// first, so id 3 is chosen. With no accounts, accountId stays null and the string
    		// "null" is stored.
    		TreeMap sortedAccounts = new TreeMap();
    		Long accountId = null;
    		String accountName = null;
    		Iterator iterator = allAccounts.keySet().iterator();
    		while(iterator.hasNext()){
    			accountId = (Long)iterator.next();
    			accountName = (String)allAccounts.get(accountId);
    			sortedAccounts.put(accountName,accountId);
    		}
    		iterator = sortedAccounts.keySet().iterator();
    		if(iterator.hasNext()){
    			accountName = (String)iterator.next();
    			accountId = (Long)sortedAccounts.get(accountName);
    		}
    		resources.put("1",""+accountId);
    		MSPThreadLocal.set(resources);
    		viewCtx.getRequest().getSession().setAttribute("persistentAccountId",""+accountId);
    	}
		// forwardedFrom is looked up in the request attributes, then in the view state; any
		// non-null value hands the whole query to the parent.
		String forwardedFrom = (String) viewCtx.getRequest().getAttribute("forwardedFrom");
		if(forwardedFrom == null){
			forwardedFrom =  (String) viewCtx.getStateParameter("forwardedFrom");
		}
		if(forwardedFrom==null)
		{
			// -1 replaces a missing or "0" manufacturer or site, so the query builder always gets
			// a number for these two, while swTypeId may stay null.
			Long softwareManufacturerId = getId(getFromParamAndSetStateParam("softwareManufacturer", viewCtx));
			if(softwareManufacturerId == null)
				softwareManufacturerId = -1L;
			Long siteId = getId(getFromParamAndSetStateParam("site", "siteId", viewCtx));
			if(siteId == null)
				siteId = -1L;
			Long swTypeId = getId(getFromParamAndSetStateParam("swType", "SwType", viewCtx));
			
			String swCompType = getFromParamAndSetStateParam("swComplianceType", "SWCompType", viewCtx);
			// A compliance type of "0" means no filter; any other value must be numeric, because
			// it is passed to new Long.
			if("0".equals(swCompType))
				swCompType = null;
			String fromRarelyUsedLink = getFromParamAndSetStateParam("fromRarelyUsedLink", viewCtx);
			// Called only so that the value is saved in the view state; the return value is not
			// kept.
			getFromParamAndSetStateParam("isFromSoftwareHomePage", viewCtx);
			boolean appendSWUsageCriteria = false;
			if(fromRarelyUsedLink!=null)
			{
				appendSWUsageCriteria =true;
			}
			SelectQuery sq=new SoftwareUtil().getSoftwareSelectQuery(swTypeId, null, swCompType == null ? null : new Long(swCompType), siteId, softwareManufacturerId);
			logger.log(Level.INFO,"swType : {0}",swTypeId);
			SelectQuery qry=(SelectQuery)RelationalAPI.getInstance().getModifiedQuery(sq);
            return qry;
		}
		return super.fetchAndCacheSelectQuery(viewCtx);
	}

	/**
	 * The alternate key is tried only when the first key resolves to null, and the value is saved
	 * under whichever key supplied it. For example, with no "site" but "siteId"="5", this returns
	 * "5" and stores it under siteId.
	 */
	private String getFromParamAndSetStateParam(String key, String altKey, ViewContext viewCtx){
		String returnValue = getFromParamAndSetStateParam(key, viewCtx);
		if(returnValue == null)
			returnValue = getFromParamAndSetStateParam(altKey, viewCtx);
		return returnValue;
	}
	
	/**
	 * Checks request parameters, then request attributes, then the saved view state, and takes the
	 * first non-null value; the literal text "null" counts as absent. A found value is written
	 * back to the view state, so later requests without the parameter reuse it.
	 */
	private String getFromParamAndSetStateParam(String key, ViewContext viewCtx) {
		Object returnValue = null;
		if (viewCtx.getRequest().getParameter(key) != null) {
			returnValue = viewCtx.getRequest().getParameter(key);
		}
		if (returnValue == null) {
			if (viewCtx.getRequest().getAttribute(key) != null) {
				returnValue = viewCtx.getRequest().getAttribute(key);
			}
		}
		if (returnValue == null) {
			if (viewCtx.getStateParameter(key) != null) {
				returnValue = viewCtx.getStateParameter(key);
			}
		}
		if (returnValue == null || "null".equals(returnValue)) {
			return null;
		}
		viewCtx.setStateParameter(key, returnValue.toString());
		return returnValue.toString();
	}
	/**
	 * null, "null" and "0" all map to null; any other text is parsed, and non-numeric text throws
	 * NumberFormatException.
	 */
	private Long getId(String id) 
	{
		return id == null || "null".equals(id) || "0".equals(id)?null:new Long(id);
	}	
}
