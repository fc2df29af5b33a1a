/*
 * Work-order helpers for the MSP desk: site and department lookups, a closed check that combines
 * WorkOrderStates with StatusDefinition, and the point-of-contact test on a loaded request. It
 * also holds the updates applied when a request moves to another account: clearing its technician,
 * moving its tasks' account mapping and removing its sharing. Each of these runs its own update;
 * the task move only touches rows still on the old account, so it must run while
 * TaskAccountMapping still holds that old id.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Requests of the MSP desk: their site and department, and what follows a change of a
 * request's account.
 */
public class MSPWorkOrderUtil extends WorkOrderUtil {

    /**
     * Created lazily by the synchronized getInstance, so one instance is shared.
     */
    private static MSPWorkOrderUtil instance = null;

    public static synchronized MSPWorkOrderUtil getInstance() {
        if (instance == null) {
            instance = new MSPWorkOrderUtil();
        }
        return instance;
    }

    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    /**
     * Works through the string form, so Integer, Long or numeric text all convert; null stays
     * null.
     */
    private static Long toLong(Object value) {
        return (value == null) ? null : Long.valueOf(value.toString());
    }

    public Long getWorkorderSiteId(Long workOrderId) throws Exception {
        return toLong(DBUtilities.getInstance().getResultObject("WorkOrder", eq("WorkOrder", "WORKORDERID", workOrderId), "SITEID"));
    }

    /** The site's unassigned department, else its first department. */
    public String getDepartmentId(String siteId) throws Exception {
        // siteId is parsed as a number; a non-numeric or null string throws NumberFormatException.
        Long deptId = getUnassignedDepartmentForSite(Long.valueOf(siteId));
        if (deptId == null) {
            // Fallback when the site has no unassigned department: any department row of the site
            // that getResultObject returns.
            deptId = toLong(DBUtilities.getInstance().getResultObject("DepartmentDefinition", eq("DepartmentDefinition", "SITEID", Long.valueOf(siteId)), "DEPTID"));
        }
        return (deptId == null) ? null : deptId.toString();
    }

    public Long getUnassignedDepartmentForSite(Long siteId) throws Exception {
        return MSPDeskUtil.getInstance().getUnassignedDepartmentForSite(siteId);
    }

    /** A request is closed when its status is not a pending one. */
    public Boolean isWorkOrderClosed(Long workOrderId) throws Exception {
        Long statusId = toLong(DBUtilities.getInstance().getResultObject("WorkOrderStates", eq("WorkOrderStates", "WORKORDERID", workOrderId), "STATUSID"));
        // A request with no state row counts as not closed.
        if (statusId == null) {
            return Boolean.FALSE;
        }
        Object pending = DBUtilities.getInstance().getResultObject("StatusDefinition", eq("StatusDefinition", "STATUSID", statusId), "ISPENDING");
        // Only an ISPENDING value that parses as false means closed. "false" → closed, "true" in
        // any case → open, and a missing value → open.
        return pending != null && !Boolean.parseBoolean(pending.toString());
    }

    /** Whether the request's requester is the point of contact of the request's account. */
    public boolean isRequesterPOC(DataObject dataObject, Criteria criteria) throws Exception {
        // Values come from the supplied DataObject, not the database, so it must already hold the
        // WorkOrder row and, for a true answer, the WorkOrderAccountMapping row.
        Object requester = dataObject.getFirstValue("WorkOrder", "REQUESTERID");
        Object accountId = dataObject.containsTable("WorkOrderAccountMapping") ? dataObject.getFirstValue("WorkOrderAccountMapping", "ACCOUNTID") : null;
        if (requester == null || accountId == null) {
            return false;
        }
        Object poc = DBUtilities.getInstance().getResultObject("AccountDefinition", eq("AccountDefinition", "ORG_ID", toLong(accountId)), "POCID");
        // Compared as strings, so a Long POCID and an Integer requester id with the same value
        // match.
        return poc != null && poc.toString().equals(requester.toString());
    }

    /** After an account change the request's technician of the old account no longer applies. */
    public void clearWorkOrderAssociations(Long workOrderId, Long newSiteId) throws Exception {
        UpdateQuery states = new UpdateQueryImpl("WorkOrderStates");
        // Setting OWNERID to null removes the assigned technician from the request's state row.
        states.setUpdateColumn("OWNERID", null);
        states.setCriteria(eq("WorkOrderStates", "WORKORDERID", workOrderId));
        DataAccessUtil.getInstance().update(states);
    }

    /** The request's tasks move from the old account to the new one (TaskAccountMapping). */
    public void updateWorkOrderAssociatedTaskAccount(Long workOrderId, Long newAccountId, Long oldAccountId) throws Exception {
        DataObject taskDO = DataAccessUtil.getInstance().get("WorkOrderToTaskDetails", eq("WorkOrderToTaskDetails", "WORKORDERID", workOrderId));
        // A request without tasks has nothing to move.
        if (!taskDO.containsTable("WorkOrderToTaskDetails")) {
            return;
        }
        List<Long> taskIds = new ArrayList<Long>();
        Iterator it = taskDO.getRows("WorkOrderToTaskDetails");
        while (it.hasNext()) {
            taskIds.add(toLong(((Row) it.next()).get("TASKID")));
        }
        UpdateQuery upd = new UpdateQueryImpl("TaskAccountMapping");
        upd.setUpdateColumn("ACCOUNTID", newAccountId);
        // Only mapping rows still on the old account change. E.g. tasks 11 and 12, with 12 already
        // on the new account, update only 11's row.
        upd.setCriteria(new Criteria(Column.getColumn("TaskAccountMapping", "TASKID"), taskIds.toArray(new Long[0]), QueryConstants.IN).and(eq("TaskAccountMapping", "ACCOUNTID", oldAccountId)));
        DataAccessUtil.getInstance().update(upd);
    }

    /** A request shared with technicians of another account is no longer shared after the move. */
    public void handleSharedRequestForAccountChange(Long workOrderId) throws Exception {
        // Deletes every SharedWorkOrder row of the request directly through DataAccess.
        DataAccess.delete("SharedWorkOrder", eq("SharedWorkOrder", "WORKORDERID", workOrderId));
    }
}
