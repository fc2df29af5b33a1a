// Stand-in for the service-desk platform's AssetLoanListViewController: the asset-loan list views (loans, loanable assets) with their filters.
package com.calvodex.servicedesk.asset.loan.action;

import com.adventnet.client.view.web.ListViewAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

public class AssetLoanListViewController extends SDTableRetrieverAction {

    /** assetType "LoanableAssets" lists the assets that can be loaned, anything else the loans. */
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        javax.servlet.http.HttpServletRequest request = viewCtx.getRequest();
        String assetType = request.getParameter("assetType");
        Criteria criteria = getFilterCriteria(assetType, request.getParameter("expireIn"), request.getParameter("productType"),
                request.getParameter("product"), request.getParameter("site"));
        return "LoanableAssets".equals(assetType) ? getLoanableListViewSQ(criteria) : getLoanListViewSQ(criteria);
    }

    public SelectQuery getLoanableListViewSQ(Criteria criteria) throws Exception {
        SelectQuery sq = ListViewAction.getSelectQuery("LoanableAssets");
        sq.setCriteria(criteria);
        return sq;
    }

    public SelectQuery getLoanListViewSQ(Criteria criteria) throws Exception {
        SelectQuery sq = ListViewAction.getSelectQuery("AssetLoans");
        sq.setCriteria(criteria);
        return sq;
    }

    /** The chosen product and site narrow the list; "-1" or nothing means any. */
    protected Criteria getFilterCriteria(String assetType, String expireIn, String productType, String product, String site) throws Exception {
        Criteria criteria = null;
        if (product != null && !"-1".equals(product) && !product.isEmpty()) {
            criteria = new Criteria(Column.getColumn("Resources", "COMPONENTID"), Long.valueOf(product), QueryConstants.EQUAL);
        }
        if (site != null && !"-1".equals(site) && !site.isEmpty()) {
            Criteria siteCri = new Criteria(Column.getColumn("SiteDefinition", "SITEID"), Long.valueOf(site), QueryConstants.EQUAL);
            criteria = criteria == null ? siteCri : criteria.and(siteCri);
        }
        return criteria;
    }
}
