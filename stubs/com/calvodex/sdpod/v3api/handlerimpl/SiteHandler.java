// Stand-in for the service-desk platform's site handler: a site belongs to an account (AccountSiteMapping); the MSP layer's AccountAPIUtil checks that account on an add or edit and keeps a user's list to his accounts' sites.
// On an add, AccountAPIUtil takes the account out of the bean into the call's account (AccountThreadLocal), which the site's mapping row is written with; a new site gets its "Unassigned" department, as one added on the account screen does.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.account.AccountAPIUtil;
import com.calvodex.servicedesk.utils.AccountThreadLocal;

public class SiteHandler extends DefaultEntityHandler {
    public SiteHandler(Entity entity) {
        super(entity);
    }

    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        if (!query.getTableList().contains(Table.getTable("AccountSiteMapping"))) {
            query.addJoin(new Join("SiteDefinition", "AccountSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, Join.LEFT_JOIN));
        }
        AccountAPIUtil.getInstance().applyAccountScopeForAPI(apiRequest, query, "SiteDefinition", "SITEID", "AccountSiteMapping", "SITEID", "ACCOUNTID");
    }

    @Override
    protected void prepareNewBean(APIRequest apiRequest, EntityBeanObject bean) throws Exception {
        super.prepareNewBean(apiRequest, bean);
        Long accountId = AccountAPIUtil.getInstance().validateAccountInBean(null, bean, apiRequest);
        AccountAPIUtil.getInstance().setThreadLocalAndRemoveAccountFromBean(apiRequest, bean, accountId);
    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        DataObject dobj = super.convertToDO(apiRequest);
        dobj.getFirstRow("AccountSiteMapping").set("ACCOUNTID", AccountThreadLocal.getAccountId());
        AccountUtil.getInstance().addUnassignedDepartment(dobj, dobj.getFirstValue("SiteDefinition", "SITEID"));
        return dobj;
    }

    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
        AccountAPIUtil.getInstance().validateAccountInBean(apiRequest.authInfo.oldBean, apiRequest.inputData.getCurrentBeanObject(), apiRequest);
        super.updateDOForEdit(apiRequest, dobj);
    }
}
