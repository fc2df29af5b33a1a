/*
 * Limits the list view's query to sites linked to an account. The account id is taken from the
 * request, or else from the view's saved state. It is dropped when the user is not authorized for
 * it. The id is then saved back to the state and put into the thread-local resource map before the
 * parent builds the base query. That query gets a join to AccountSiteMapping and an account
 * filter, combined with any criteria it already had.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.HashMap;

public class MSPCABSearchListViewController extends SDTableRetrieverAction {

 

	 public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {

			
			   System.out.println("This is inside MSPCABSearchListViewController ");
			   String accountId = viewCtx.getRequest().getParameter("accountId");
			   System.out.println("The account id is :::"+accountId);
				   
				if(accountId == null){
					// Falls back to the id saved by an earlier request to this view, so the
					// account carries over when the parameter is absent.
					accountId = (String)viewCtx.getStateParameter("accountId");
					System.out.println("Inside account null case  :::"+accountId);
						
				}
				// An id the user may not access is replaced by null, and that null is stored in
				// the state too, so the id does not carry over.
				if(accountId != null && !AccountUtil.getInstance().isUserAuthorizedForAccount(accountId)){
					accountId = null;
				}

			   viewCtx.setStateParameter("accountId", accountId);
			  
			   HashMap resources = MSPThreadLocal.get();
			// Set before the parent call, so the account is already in the map while the base
			// query is built.
			resources.put("1" , accountId);
			MSPThreadLocal.set(resources);

			 SelectQuery sql = super.fetchAndCacheSelectQuery(viewCtx);
			    	      System.out.println("The value of sql from super is :::"+sql);
			    	      sql.addJoin(new Join("SiteDefinition","AccountSiteMapping",new String[]{"SITEID"},new String[]{"SITEID"},2));
			   Criteria accountCriteria = new Criteria(Column.getColumn("AccountSiteMapping","ACCOUNTID"),accountId,0);
			Criteria mspCriteria = new Criteria(Column.getColumn("AccountSiteMapping","ACCOUNTID"),ServiceDeskUtil.getInstance().getAvailableOrganization(),0);
			// Rows match either the chosen account or the available organization; any existing
			// criteria must also hold, so the parent's filters stay in force.
			mspCriteria = mspCriteria.or(accountCriteria);
			       Criteria oldCriteria =sql.getCriteria();
			       if(oldCriteria != null){
						mspCriteria = mspCriteria.and(oldCriteria);
			       }

			       sql.setCriteria(mspCriteria);
			System.out.println("The value of criteria is :::"+mspCriteria);
			System.out.println("The value of sql at the end of MSPCABSearchListViewController" +sql);
			return sql;
     
}
}
