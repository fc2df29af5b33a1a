/*
 * Turns each site cell of a table into a JavaScript link that calls addSelectedSite with the
 * site's display text and its SITEID. initCellRendering runs before the cells are rendered. For a
 * logged-in user without the SDAdmin role, it loads that user's site ids into sites, and any
 * failure is only logged. renderCell keeps persistentAccountId in the session, and when that id is
 * "0" it puts the owning account's name before the site text.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPSiteQueryLinkTransformer extends SiteQueryLinkTransformer {
	private static Logger logger = Logger.getLogger(MSPSiteQueryLinkTransformer.class.getName());
	private Vector sites = null;
	public void initCellRendering(TransformerContext transformerContext) throws Exception {
		super.initCellRendering(transformerContext);
		try {
			Long userID = ServiceDeskUtil.getInstance().getUserId();
			if(userID != null && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
				sites = DBUtilities.getInstance().getResultVector("UserSiteMapping", new Criteria(Column.getColumn("UserSiteMapping", "USERID"), userID, 0), "SITEID");
			}
		}
		catch(Exception exception) {
			logger.log(Level.FINE, "Exception occured while fetching sites for the user--->"+exception);
		}
	}

	public void renderCell(TransformerContext tableContext) throws Exception {
		super.renderCell(tableContext);
		// Cells that the superclass marked NOLINK are left without a link.
		if (tableContext.getRenderedAttributes().get("NOLINK")==null){
			String propName = tableContext.getPropertyName();
			String accountId = tableContext.getRequest().getParameter("persistentAccountId");
			if(accountId == null){
				accountId = (String) tableContext.getRequest().getSession().getAttribute("persistentAccountId");	
			}
			// The value is written back on every cell, so later requests that lack the parameter
			// reuse the session value. If both sources are empty, null is stored.
			tableContext.getRequest().getSession().setAttribute("persistentAccountId", accountId);	
			
			if(propName == null){
				// With no property name, the column alias from the column configuration picks the
				// value to show.
				propName = (String) tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
			}
			logger.log(Level.FINE, "Prop Name to render link : {0}", propName);
			String accName = "";
			String formSiteValue = tableContext.getAssociatedPropertyValue(propName).toString();
			Long siteId = (Long)tableContext.getAssociatedPropertyValue("SITEID");
			// For example, account "North" and site "Main" give the text "North ,Main".
			if(accountId != null && "0".equals(accountId)) {
				AccountUtil accUtil = AccountUtil.getInstance();
				accName = accUtil.getAccountName(accUtil.getAccountForSite(siteId));
				formSiteValue = accName + " ," + formSiteValue;
			}
			// escape for use inside a single-quoted JavaScript string
			formSiteValue = formSiteValue.replace("\\", "\\\\").replace("'", "\\'");

			tableContext.getRenderedAttributes().put("LINK","javascript:addSelectedSite('"+formSiteValue+"',"+siteId+")");	
		}
	
	}

}
