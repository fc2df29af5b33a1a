/*
 * Adds account data to the loan resource-selection query built by LoanSelectResourcesController.
 * The account comes from the request's accountId parameter, not from the thread-local. It joins
 * each site to its AccountSiteMapping row and the owning organisation's name, then limits rows to
 * that account.
 */
package com.calvodex.servicedesk.asset.loan.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPLoanSelectResourcesController extends LoanSelectResourcesController {
    private static Logger logger = Logger.getLogger(MSPAssetLoanRegistryController.class.getName());
    
    @Override 
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception{
        // The parameter is read before the parent builds the query. A missing value or "0" means
        // no account filter.
        String accountId = viewCtx.getRequest().getParameter("accountId");
        SelectQuery sQuery = super.fetchAndCacheSelectQuery(viewCtx);
        // The account name is added through ServiceDeskUtil's max-aggregate wrapper rather than as
        // a plain column.
        Column cc1 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("assetAcc", "NAME", "AccountName"));
        sQuery.addSelectColumn(cc1);
        sQuery.addJoin(new Join("SiteDefinition", "AccountSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, Join.INNER_JOIN));
        sQuery.addJoin(new Join("AccountSiteMapping", "SDOrganization", new String[]{"ACCOUNTID"}, new String[]{"ORG_ID"}, "AccountSiteMapping", "assetAcc", Join.LEFT_JOIN));
        if (accountId != null && !"0".equals(accountId)) {
            // The account match is ANDed onto the parent's criteria, so the parent's other filters
            // still apply.
            Criteria cr = sQuery.getCriteria();
            cr = cr.and(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL, false));
            sQuery.setCriteria(cr);
        }
        logger.log(Level.FINE, "lonable select List view msp {0}", RelationalAPI.getInstance().getSelectSQL(sQuery));
        return sQuery;
    }
}
