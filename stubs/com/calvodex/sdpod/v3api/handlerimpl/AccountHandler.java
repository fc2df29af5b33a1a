// Stand-in for the service-desk platform's account handler: an account is an organisation (SDOrganization) with its AccountDefinition, postal address and contact info; the MSP layer's AccountAPIUtil fills them in.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.account.AccountAPIUtil;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountHandler extends AdminEntityHandler {
    public AccountHandler(Entity entity) {
        super(entity);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        return AccountAPIUtil.getInstance().isAuthorized(eob, apiRequest, info) && super.isAuthorized(info, definedRoles, eob, apiRequest);
    }

    /** The account's rows: AccountDefinition, SDOrganization, and the postal address and contact info linked to it. */
    @Override
    public DataObject getEntityDO(Long id) throws Exception {
        DataObject dobj = super.getEntityDO(id);
        if (!dobj.containsTable("AccountDefinition")) {
            return dobj;
        }
        dobj.merge(DataAccess.get("SDOrganization", eq("SDOrganization", "ORG_ID", id)));
        link(dobj, "SDOrgPostalAddr", "POSTALADDR_ID", "AaaPostalAddress", id);
        link(dobj, "SDOrgContactInfo", "CONTACTINFO_ID", "AaaContactInfo", id);
        return dobj;
    }

    private static void link(DataObject dobj, String linkTable, String column, String table, Long orgId) throws Exception {
        DataObject links = DataAccess.get(linkTable, eq(linkTable, "ORG_ID", orgId));
        if (links.containsTable(linkTable)) {
            dobj.merge(links);
            dobj.merge(DataAccess.get(table, eq(table, column, links.getFirstValue(linkTable, column))));
        }
    }

    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    /** A user who may not view every account lists his own (AccountAPIUtil.applyAccountScopeForAPI). */
    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        // the accounts of the entity the web client's account picker is opened for (ref_entity, ref_entity_id), marked in the list
        AccountAPIUtil.getInstance().setTransObjectForAccountComponent(apiRequest);
        AccountAPIUtil.getInstance().applyAccountScopeForAPI(apiRequest, query, "AccountDefinition", "ORG_ID", "AccountDefinition", "ORG_ID", "ORG_ID");
    }

    /**
     * The account's fields, with its status ({is_active}) read from AccountDefinition.INACTIVE, its country ({name}) from its postal
     * address, and its CI's additional fields (AccountAPIUtil).
     */
    @Override
    protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
        EntityBeanObject bean = super.convertToJSON(apiRequest, dobj);
        bean.put("status", new JSONObject().put("is_active", !Boolean.TRUE.equals(dobj.getFirstValue("AccountDefinition", "INACTIVE"))));
        Object country = dobj.containsTable("AaaPostalAddress") ? dobj.getFirstValue("AaaPostalAddress", "COUNTRY") : null;
        bean.put("country", country == null ? JSONObject.NULL : new JSONObject().put("name", country));
        AccountAPIUtil.getInstance().addAccountCIAdditionalFieldsIntoBean(bean);
        return bean;
    }

    /** The meta info of the accounts for the use the input names ("for"), without the fields AccountAPIUtil leaves out for it. */
    @Override
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
        JSONObject meta = super.getMetaInfoFor(apiRequest);
        JSONObject input = apiRequest.inputData.getInputJSON();
        for (String field : AccountAPIUtil.getInstance().getFieldsToRemoveFromMetaInfo(input == null ? null : input.optString("for", null))) {
            meta.getJSONObject("fields").remove(field);
        }
        return meta;
    }

    /**
     * The account's rows with the organisation row made for its description (whose id the account takes), completed by
     * AccountAPIUtil.accountAddHanlder, and its CI (of the account CI type) with the PortalAccounts row naming it.
     */
    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        DataObject dobj = super.convertToDO(apiRequest);
        Row org = dobj.getFirstRow("SDOrganization");
        Object name = dobj.getFirstValue("AccountDefinition", "ORG_NAME");
        AccountAPIUtil.getInstance().accountAddHanlder(apiRequest, dobj, org.get("ORG_ID"), name == null ? null : name.toString());
        Row ci = new Row("CI");
        ci.set("CITYPEID", CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Account")));
        dobj.addRow(ci);
        // the new account's bean names its CI (ciid), which its listener moves to the account's default site
        apiRequest.inputData.getCurrentBeanObject().put("ciid", ci.get("CIID"));
        AccountAPIUtil.getInstance().addOrUpdatePortalAccountsTable(dobj, ci.get("CIID"), org.get("ORG_ID"));
        // The account takes the organisation's id: its mail domains are kept under it.
        Iterator<Row> domains = dobj.containsTable("EMailDomainAccountMapping") ? dobj.getRows("EMailDomainAccountMapping") : java.util.Collections.emptyIterator();
        while (domains.hasNext()) {
            domains.next().set("ACCOUNTID", org.get("ORG_ID"));
        }
        return dobj;
    }

    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
        super.updateDOForEdit(apiRequest, dobj);
        EntityBeanObject current = apiRequest.inputData.getCurrentBeanObject();
        AccountAPIUtil.getInstance().accountEditHandler(apiRequest, dobj, current, EntityBeanUtil.getDiff(apiRequest.authInfo == null ? null : apiRequest.authInfo.oldBean, current));
    }

    /** Deletes the account with its sites and mappings (AccountUtil.deleteAccount) and its address and contact rows. */
    @Override
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {
        Long id = apiRequest.entityId;
        for (String[] l : new String[][]{{"SDOrgPostalAddr", "POSTALADDR_ID", "AaaPostalAddress"}, {"SDOrgContactInfo", "CONTACTINFO_ID", "AaaContactInfo"}}) {
            if (entityDO.containsTable(l[0])) {
                DataAccess.delete(l[2], eq(l[2], l[1], entityDO.getFirstValue(l[0], l[1])));
                DataAccess.delete(l[0], eq(l[0], "ORG_ID", id));
            }
        }
        AccountUtil.getInstance().deleteAccount(id, apiRequest.userId);
    }
}
