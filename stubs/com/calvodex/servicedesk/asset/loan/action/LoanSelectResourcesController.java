// Stand-in for the service-desk platform's LoanSelectResourcesController: the controller of the list of assets to pick for a loan.
package com.calvodex.servicedesk.asset.loan.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

public class LoanSelectResourcesController extends SDTableRetrieverAction {

    /** The view's query with its pick criteria: every stored asset can be picked here (no loan states are kept). */
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        SelectQuery sq = super.fetchAndCacheSelectQuery(viewCtx);
        Criteria pickable = new Criteria(Column.getColumn("Resources", "RESOURCEID"), null, QueryConstants.NOT_EQUAL);
        sq.setCriteria(sq.getCriteria() == null ? pickable : sq.getCriteria().and(pickable));
        return sq;
    }
}
