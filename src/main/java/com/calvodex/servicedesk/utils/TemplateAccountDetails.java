/*
 * Builds the account choices for an item's edit form: accounts the current user may still pick
 * ("available") and accounts already mapped to the item ("selected"), each as ids and names joined
 * by a separator, plus a flag for global items. The nine-argument constructor does all the work
 * and the shorter ones pass nulls to it; the getters only return what it stored.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class TemplateAccountDetails
{
	private String availableAccountIds = null;
	private String availableAccountNames = null;
	private String selectedAccountIds = null;
	private String selectedAccountNames = null;
	private boolean isGlobal=false;
	
	public TemplateAccountDetails(String module,String id){
		this(module,id,false,null,null,null);
	}
	
	public TemplateAccountDetails(String module,String id, boolean isGlobalSupported, String mappingTable, String itemColumn, String accountColumn){
		this(null, null, null, module, id, isGlobalSupported, mappingTable, itemColumn, accountColumn);
	}
	
	public TemplateAccountDetails(String itemTable,String itemIdCol,String allAccountsColumn,String module,String id, boolean isGlobalSupported, String mappingTable, String mappingIdCol, String accountColumn){
		try {
			// Every entry is followed by the separator, so ids 5 and 7 become "5#----#7#----#",
			// with a trailing separator.
			String separator = "#----#";
			StringBuffer availableAccountIds = new StringBuffer();
			StringBuffer availableAccountNames = new StringBuffer();
			StringBuffer selectedAccountIds = new StringBuffer();
			StringBuffer selectedAccountNames = new StringBuffer();
			Map accountsMap = new HashMap();
			Map allAccountsMap = AccountUtil.getInstance().getAllAccounts(false);
			ServiceDeskUtil.getInstance();
			// Without the SCP license, the pickable accounts are all accounts for HelpdeskConfig
			// users editing categories, request templates or auto-action mappings, and otherwise
			// only the user's own accounts; with it, all accounts.
			if(!ServiceDeskUtil.isSCPLicense()){
			// Helpdesk config users get all accounts for categories, request templates and auto actions
			if(ServiceDeskUtil.getInstance().getUserId()!=null && ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig") && ((module!=null && (module.equals("Category")||module.equals("RequestTemplate"))) || (mappingTable!=null && mappingTable.equals("AutoActionsAccountMapping")))){
				accountsMap = AccountUtil.getInstance().getAllAccounts(true);
			}else{
				accountsMap = AccountUtil.getInstance().getAllAccounts(ServiceDeskUtil.getInstance().getUserId());
			 }
			}else{
				accountsMap = AccountUtil.getInstance().getAllAccounts(true);
			}
			ArrayList<Long> templateAccounts =null;
			// An id that is null, empty or the text "null" selects nothing and leaves isGlobal
			// false.
			if(id!=null && !"".equals(id) && !id.equals("null")){
				if(isGlobalSupported){
					templateAccounts = MSPDeskUtil.getInstance().getAccountsForItem(itemTable,itemIdCol,allAccountsColumn,id,mappingTable, mappingIdCol, accountColumn);
					// A TopicGroup item with no mapping result is global; with an all-accounts
					// column, a null entry marks global and is removed before listing; otherwise
					// an empty mapping marks global.
					if(templateAccounts==null && module.equals("TopicGroup")){
						this.isGlobal = true;
					}else if(allAccountsColumn!=null){
						if(templateAccounts!=null && templateAccounts.remove(null)){
							this.isGlobal = true;
						}
					}else{
						if(templateAccounts!=null && templateAccounts.size()<=0 && !module.equals("TopicGroup")){
							this.isGlobal = true;
						}
					}
				}else{
					// A non-numeric id throws here, and the catch below leaves every string field
					// null.
					templateAccounts = AccountUtil.getInstance().getAccountsForTemplates(new Long(id), module);
				}
				if(templateAccounts!=null){
					for(Long selId : templateAccounts){
						selectedAccountIds.append(selId).append(separator);
						// Names come from allAccountsMap rather than accountsMap, so a selected
						// account outside the user's scope still gets a name.
						selectedAccountNames.append(allAccountsMap.get(selId)).append(separator);
						// Removing each selected account from accountsMap keeps it out of the
						// available lists.
						accountsMap.remove(selId);
					}
				}
				
			}
			HttpServletRequest req = (HttpServletRequest)MSPThreadLocal.get().get("15");
			if(req != null){
				String from = req.getParameter("from");
				// Opening an Announcement from an account page preselects that account; a missing
				// accId parameter throws and ends in the catch.
				if(from != null && from.equals("account") && module.equals("Announcement")){
					String accIdStr = req.getParameter("accId");
					Long accId = new Long(accIdStr);
					selectedAccountIds.append(accId).append(separator);
					selectedAccountNames.append(accountsMap.remove(accId)).append(separator);
				}
			}
			accountsMap = MSPDeskUtil.getInstance().sortMapByValue(accountsMap);
			// After sorting, keys are read as names and values as ids.
			for(Iterator tempiter = accountsMap.keySet().iterator();tempiter.hasNext();){
				String accountName = (String)tempiter.next();
				Long accountId = (Long)accountsMap.get(accountName);
				availableAccountIds.append(accountId).append(separator);
				availableAccountNames.append(accountName).append(separator);
			}
			this.availableAccountIds = availableAccountIds.toString();
			this.availableAccountNames = availableAccountNames.toString();
			this.selectedAccountIds = selectedAccountIds.toString();
			this.selectedAccountNames = selectedAccountNames.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getAvailableAccountIds() {
		return availableAccountIds;
	}

	public String getAvailableAccountNames() {
		return availableAccountNames;
	}

	public String getSelectedAccountNames() {
		return selectedAccountNames;
	}

	public String getSelectedAccountIds() {
		return selectedAccountIds;
	}
	
	public boolean getIsGlobal() {
		return isGlobal;
	}
	
}
