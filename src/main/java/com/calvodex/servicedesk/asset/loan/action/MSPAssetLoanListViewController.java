/*
 * Narrows the asset-loan list queries built by AccountSiteMapping to one customer account, for a
 * deployment where sites belong to accounts. Each query method first takes the parent's
 * SelectQuery, then joins AccountSiteMapping and SDOrganization to pull in account names. When
 * MSPThreadLocal holds a non-zero account id, it ANDs a match on AccountSiteMapping.ACCOUNTID into
 * the query's criteria. getFilterCriteria changes how the site filter is applied, except for the
 * loanable-assets view.
 */
package com.calvodex.servicedesk.asset.loan.action;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.MSPThreadLocal;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPAssetLoanListViewController extends AssetLoanListViewController {
    private static Logger logger = Logger.getLogger(MSPAssetLoanListViewController.class.getName());

    @Override
    public SelectQuery getLoanableListViewSQ(Criteria criteria) throws Exception {
        SelectQuery sQuery = super.getLoanableListViewSQ(criteria);
        Long accID = MSPThreadLocal.getAccountId();
        sQuery.addSelectColumn(Column.getColumn("assetAcc", "NAME", "AccountName"));
        sQuery.addJoin(new Join("SiteDefinition", "AccountSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, Join.INNER_JOIN));
        sQuery.addJoin(new Join("AccountSiteMapping", "SDOrganization", new String[]{"ACCOUNTID"}, new String[]{"ORG_ID"}, "AccountSiteMapping", "assetAcc", Join.LEFT_JOIN));
        // restrict to the current account when one is set
        if (accID != null && accID != 0) {
            Criteria cr = sQuery.getCriteria();
            if(cr != null){
                cr = cr.and(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accID, QueryConstants.EQUAL, false));
            }else{
                cr = new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accID, QueryConstants.EQUAL, false);
            }
            sQuery.setCriteria(cr);
        }
        // getSelectSQL runs even when FINE logging is off, because the SQL is built before log is
        // called.
        logger.log(Level.FINE, "Loanable List view msp query {0}", RelationalAPI.getInstance().getSelectSQL(sQuery));
        return sQuery;
    }
    
    @Override
    public SelectQuery getLoanListViewSQ(Criteria criteria)throws Exception{
        SelectQuery sQuery = super.getLoanListViewSQ(criteria);
        Long accID = MSPThreadLocal.getAccountId();
        sQuery.addJoin(new Join("DepartmentDefinition", "AccountSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, Join.INNER_JOIN));
        sQuery.addJoin(new Join("Loan", "AccountSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, "Loan", "assetAccSite", Join.INNER_JOIN));
        sQuery.addJoin(new Join("AccountSiteMapping", "SDOrganization", new String[]{"ACCOUNTID"}, new String[]{"ORG_ID"}, "assetAccSite", "assetAcc", Join.LEFT_JOIN));
        sQuery.addJoin(new Join("AccountSiteMapping", "SDOrganization", new String[]{"ACCOUNTID"}, new String[]{"ORG_ID"}, "AccountSiteMapping", "loanedAcc", Join.LEFT_JOIN));
        sQuery.addJoin(new Join("DepartmentDefinition", "SDOrganization", new String[]{"SITEID"}, new String[]{"ORG_ID"}, "DepartmentDefinition", "loanedSite", Join.LEFT_JOIN));
        sQuery.addSelectColumn(Column.getColumn("loanedAcc", "NAME", "loanedAccountName"));
        sQuery.addSelectColumn(Column.getColumn("loanedSite", "NAME", "loanedSite"));
        sQuery.addSelectColumn(Column.getColumn("assetAcc", "NAME", "AccountName"));
        sQuery.addSelectColumn(Column.getColumn("AccountSiteMapping", "ACCOUNTID", "LoanedAccountId"));
        // restrict to the current account when one is set
        if (accID != null && accID != 0) {
            Criteria cr = sQuery.getCriteria();
            if(cr != null){
                cr = cr.and(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accID, QueryConstants.EQUAL, false));
            }else{
                cr = new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accID, QueryConstants.EQUAL, false);
            }
            sQuery.setCriteria(cr);
        }
        logger.log(Level.FINE, "Loanable List view msp query {0}", RelationalAPI.getInstance().getSelectSQL(sQuery));
        return sQuery;
    }
    
    @Override
    protected Criteria getFilterCriteria(String assetType, String expireIn, String productType, String product, String site) throws Exception {
        if("LoanableAssets".equals(assetType)){
            return super.getFilterCriteria(assetType, expireIn, productType, product, site);
        }
        Criteria criteria = super.getFilterCriteria(assetType, expireIn, productType, product, null);
        if(site != null && !"-1".equals(site)){
            if("0".equals(site)){
                site = null;
            }
            Criteria siteCri = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), site, QueryConstants.EQUAL);
            if(criteria != null){
                criteria = criteria.and(siteCri);
            }else{
                criteria = siteCri;
            }
        }
        return criteria;
    }
}
