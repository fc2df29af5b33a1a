/*
 * Limits O365 domain listings to the user's accounts. Users who may view all accounts get the
 * inherited criteria unchanged. For everyone else, a subquery collects domain ids whose account
 * mappings match the user's accounts, and the list is restricted to those ids.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

public class MSPO365DomainHandler extends DefaultEntityHandler{
	public MSPO365DomainHandler(Entity entity) {
		super(entity);
	}
	
	protected Criteria getSearchCriteria (ListInfo input,SelectQuery sq) throws Exception {
        Criteria toRet = super.getSearchCriteria(input,sq);
        // When the user can see all accounts, no subquery is built.
        if (MSPDeskUtil.getInstance().canUserViewAllAccountsInAPIContext()) {
            return toRet;
        }
        // The subquery joins DomainInfo to both mapping tables on DOMAINID and selects only
        // DOMAINID.
        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("DomainInfo"));
        subQuery.addSelectColumn(Column.getColumn("DomainInfo", "DOMAINID"));
        subQuery.addJoin(new Join("DomainInfo", "DomainAccountMapping",
                 new String[]{"DOMAINID"}, new String[]{"DOMAINID"}, 1));
        subQuery.addJoin(new Join("DomainInfo", "SharedDomainAccMapping",
        		 new String[]{"DOMAINID"}, new String[]{"DOMAINID"}, 1));
        Object[] userAccounts = (AccountUtil.getInstance()).getUserAccounts((ServiceDeskUtil.getInstance()).getUserIdFromAPIContext()).toArray();
        Criteria criteria = new Criteria(Column.getColumn("DomainAccountMapping", "ACCOUNTID"), userAccounts, 8);
        // The two account conditions are ANDed, so a domain is selected only when both its direct
        // mapping and its shared mapping fall within the user's accounts.
        subQuery.setCriteria(criteria.and(new Criteria(Column.getColumn("SharedDomainAccMapping", "ACCOUNTID"), userAccounts, 8)));
        // The outer criterion keeps O365AccountDomain rows whose DOMAINID appears in the subquery
        // result.
        return APIFrameworkUtil.mergeCriteria(toRet, new Criteria(Column.getColumn("O365AccountDomain", "DOMAINID"), new DerivedColumn("DOMAINID", subQuery), 8));
    }
}
