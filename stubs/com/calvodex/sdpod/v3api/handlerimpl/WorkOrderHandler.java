// Stand-in for the service-desk platform's WorkOrderHandler: requests (a new one's time and status, who sees which), with the list and history hooks request handlers override, their links and custom menus; a technician a request is assigned to gets a notification.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.SDQueryUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderUpdateAPIUtil;
import com.calvodex.servicedesk.notification.plugin.MobilePushNotification;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderHandler extends DefaultEntityHandler {
    public WorkOrderHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
        Criteria c = super.getSearchCriteria(input, sq);
        if (c != null) {
            c = handleOldFormat(c);
        }
        return and(c, getCriteriaForTrashEntities(true));
    }

    /** A request the calling user may not see (getCriteriaForAllowedRequests) is refused. */
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        return (apiRequest.entityId == null || isAllowedRequest(apiRequest.entityId, apiRequest)) && super.isAuthorized(info, definedRoles, eob, apiRequest);
    }

    /** Whether the call's user may see the request. */
    public boolean isAllowedRequest(Long requestId, APIRequest apiRequest) throws Exception {
        Criteria crit = and(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), requestId, QueryConstants.EQUAL), getCriteriaForAllowedRequests(apiRequest));
        return DataAccess.get("WorkOrder", crit).containsTable("WorkOrder");
    }

    /** Lists hold only the requests the calling user may see. */
    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        super.applyScopingRulesForSelectQuery(query, apiRequest);
        query.setCriteria(and(query.getCriteria(), getCriteriaForAllowedRequests(apiRequest)));
    }

    /**
     * The requests the call's user may see (null: all of them; so for a call without a user or not authorised): a
     * technician who may view all accounts every one, another those of his accounts; a requester his own and those
     * of the sites getUsersAllowedSiteIDS allows him.
     */
    public Criteria getCriteriaForAllowedRequests(APIRequest apiRequest) throws Exception {
        Long userId = apiRequest.userId;
        if (userId == null || apiRequest.requestPolicy.skipAuthorization) {
            return null;
        }
        if (ServiceDeskUtil.getInstance().isTechnicianCheck(userId)) {
            if (MSPDeskUtil.getInstance().canUserViewAllAccountsInAPIContext()) {
                return null;
            }
            SelectQuery ofAccounts = new SelectQueryImpl(Table.getTable("WorkOrderAccountMapping"));
            ofAccounts.addSelectColumn(Column.getColumn("WorkOrderAccountMapping", "WORKORDERID"));
            ofAccounts.setCriteria(new Criteria(Column.getColumn("WorkOrderAccountMapping", "ACCOUNTID"), AccountUtil.getInstance().getUserAccounts(userId).toArray(), QueryConstants.IN));
            return new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), new DerivedColumn("WORKORDERID", ofAccounts), QueryConstants.IN);
        }
        return new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), userId, QueryConstants.EQUAL)
                .or(new Criteria(Column.getColumn("WorkOrder", "SITEID"), getUsersAllowedSiteIDS(new ArrayList<Long>(), apiRequest).toArray(), QueryConstants.IN));
    }

    protected ArrayList<Long> getUsersAllowedSiteIDS(ArrayList<Long> allowedSiteIDS, APIRequest apiRequest) throws Exception {
        return allowedSiteIDS;
    }

    /** A new request is in the status named Open, unless the input says otherwise. */
    @Override
    protected void prepareNewBean(APIRequest apiRequest, EntityBeanObject bean) throws Exception {
        super.prepareNewBean(apiRequest, bean);
        if (bean.optJSONObject("status") == null) {
            Object open = DBUtilities.getInstance().getResultObject("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "STATUSNAME"), "Open", QueryConstants.EQUAL), "STATUSID");
            bean.put("status", open == null ? JSONObject.NULL : new JSONObject().put("id", open.toString()));
        }
    }

    /**
     * Runs the request; an add or update that gives the request a technician (WorkOrderStates.OWNERID) other than
     * the one it had notifies him (REQUEST_ASSIGNED).
     */
    @Override
    public APIResult processRequest(APIRequest apiRequest) throws Exception {
        boolean written = (apiRequest.operation == EntityOperation.ADD || apiRequest.operation == EntityOperation.UPDATE) && apiRequest.convenienceOperationName == null;
        Long ownerBefore = (written && apiRequest.entityId != null) ? owner(apiRequest.entityId) : null;
        APIResult result = super.processRequest(apiRequest);
        Long owner = (written && apiRequest.entityId != null) ? owner(apiRequest.entityId) : null;
        if (owner != null && !owner.equals(ownerBefore)) {
            MobilePushNotification.getInstance().notifyUser(owner, "REQUEST_ASSIGNED", "Request", apiRequest.entityId);
        }
        return result;
    }

    private static Long owner(Long requestId) {
        return SDQueryUtil.longValue("SELECT OWNERID FROM WorkOrderStates WHERE WORKORDERID = ?", requestId);
    }

    /** A request update: the update steps of WorkOrderUpdateAPIUtil around the row changes (the status change when the status moves). */
    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
        WorkOrderUpdateAPIUtil util = WorkOrderUpdateAPIUtil.getInstance();
        WorkOrder oldBean = (WorkOrder) apiRequest.authInfo.oldBean;
        WorkOrder newBean = (WorkOrder) apiRequest.inputData.getCurrentBeanObject();
        util.invokePreDBHandlingForUpdate(apiRequest, oldBean, newBean);
        util.resetToOldValuesInBean(newBean, oldBean);
        super.updateDOForEdit(apiRequest, dobj);
    }

    /** GET /requests/{id}/links: the operations the request offers its user (LinksAPIUtil). */
    @Override
    public com.calvodex.sdpod.v3api.APIResult handleOperation(APIRequest apiRequest) throws Exception {
        if ("links".equals(apiRequest.convenienceOperationName) && apiRequest.entityId != null) {
            DataObject woDO = getEntityDO(apiRequest.entityId);
            WorkOrder woBean = (WorkOrder) convertToJSON(apiRequest, woDO);
            boolean isTech = com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().isTechnician();
            org.json.JSONArray links = com.calvodex.servicedesk.sdpapi.v3.util.links.LinksAPIUtil.getInstance().getRequestLinksDetails(apiRequest.entityId, isTech, apiRequest.userId, woDO, woBean);
            com.calvodex.sdpod.v3api.EntityOrRelationshipResponse er = new com.calvodex.sdpod.v3api.EntityOrRelationshipResponse("links");
            er.setData(new org.json.JSONObject().put("links", links));
            return new com.calvodex.sdpod.v3api.APIResult(er);
        }
        if ("menus".equals(apiRequest.convenienceOperationName)) {
            // GET /requests/menus: the request menus and the roles a menu may be allowed to; /requests/{id}/menus: the menus the request offers.
            com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil util = com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil.getInstance();
            org.json.JSONObject menus = util.getAllMenuDetails();
            if (apiRequest.entityId != null) {
                DataObject woDO = getEntityDO(apiRequest.entityId);
                menus.put("menus", util.getMenusOfRequest(menus.getJSONArray("menus"), (Long) woDO.getFirstValue("WorkOrder", "SERVICEID"), (Long) woDO.getFirstValue("WorkOrderAccountMapping", "ACCOUNTID")));
            }
            com.calvodex.sdpod.v3api.EntityOrRelationshipResponse er = new com.calvodex.sdpod.v3api.EntityOrRelationshipResponse("menu_details");
            er.setData(menus);
            return new com.calvodex.sdpod.v3api.APIResult(er);
        }
        return super.handleOperation(apiRequest);
    }

    /** The meta info; a rules screen asking for it ("for" in the input) gets under each reference field the fields of the entity referred to that it may use (includeChildFields). */
    @Override
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
        JSONObject meta = super.getMetaInfoFor(apiRequest);
        JSONObject fields = meta.getJSONObject("fields");
        for (String name : fields.keySet()) {
            Field f = entity.getFieldByName(name);
            Entity referred = f.getReferredEntityName() == null ? null : Entity.getByName(f.getReferredEntityName());
            JSONObject children = new JSONObject();
            for (Field child : referred == null ? new ArrayList<Field>() : referred.getFields()) {
                if (includeChildFields(f, child, apiRequest.inputData)) {
                    children.put(child.getName(), fieldMetaInfo(child));
                }
            }
            if (children.length() > 0) {
                fields.getJSONObject(name).put("fields", children);
            }
        }
        return meta;
    }

    /** A list-view criterion on another table: as it is. */
    public Criteria getModifiedCriteria(SelectQuery listViewSQ, Criteria simpleCriteria, SelectQuery customViewSQ, JSONArray filterFields) throws Exception {
        return simpleCriteria;
    }

    protected void addDefaultJoinsForNewQuery(WorkOrderTransientObject woTransObj) {
    }

    /** Requests in the trash are not kept apart here, so no criterion. */
    protected Criteria getCriteriaForTrashEntities(boolean excludeTrashCriteria) {
        return null;
    }

    protected Criteria getCriteriaForTrashFilter() {
        return null;
    }

    protected Criteria handleOldFormat(Criteria c) throws Exception {
        return c;
    }

    protected boolean includeChildFields(Field f, Field childfield, InputData inputData) {
        return false;
    }

    protected boolean isHistoryNeededForMSPChilds(Entity childEntity) {
        return false;
    }

    /** A grand-child's operation (one whose path goes below a child of the request) is written to the request's history only when isHistoryNeededForMSPChilds asks for it. */
    @Override
    protected void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {
        if (childEntity.getPath().split("/").length > 2 && !isHistoryNeededForMSPChilds(childEntity)) {
            return;
        }
        super.addHistoryForChildOperation(parentId, childEntity, operation, desc, childObj, childDO, entityIDMap);
    }

    public Map<String, Field> getDynamicFields(Field udfHolder) throws Exception {
        return UDFValueHandler.getDynamicFields(udfHolder);
    }
}
