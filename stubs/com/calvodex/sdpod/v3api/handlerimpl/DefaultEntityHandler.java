// Stand-in for the service-desk platform's DefaultEntityHandler: runs a V3 API operation (validate, write the entity's table, tell the listeners, shape the answer) with the hooks handlers override.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.FieldTypes;
import com.calvodex.sdpod.v3api.entity.validator.DefaultEntityValidator;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EntityListener;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultEntityHandler extends APIHandler {
    protected static final Logger LOGGER = Logger.getLogger(DefaultEntityHandler.class.getName());
    protected Entity entity;

    public DefaultEntityHandler(Entity entity) {
        this.entity = entity;
    }

    // ---- the operation ----

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        return true;
    }

    /** A named (convenience) operation: "_metainfo" and "history" here; the handlers that offer others override this. */
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
        if ("_metainfo".equals(apiRequest.convenienceOperationName) && apiRequest.operation == EntityOperation.GET) {
            er.setData(getMetaInfoFor(apiRequest));
            return new APIResult(er);
        }
        if ("history".equals(apiRequest.convenienceOperationName) && apiRequest.operation == EntityOperation.GET && apiRequest.entityId != null) {
            er = new EntityOrRelationshipResponse("history");
            er.setData(new JSONObject().put("history", readHistory(apiRequest)));
            return new APIResult(er);
        }
        if ("_total_count".equals(apiRequest.convenienceOperationName) && apiRequest.operation == EntityOperation.GET && entity.getTableName() != null) {
            // The number of entities the list would show the user: {"_total_count": {<plural>: n}}.
            ListInfo all = new ListInfo(new JSONObject().put("row_count", 1000000));
            er = new EntityOrRelationshipResponse("_total_count");
            er.setData(new JSONObject().put(entity.getPluralName(), getList(all, apiRequest).beans.size()));
            return new APIResult(er);
        }
        if ("allowed_values".equals(apiRequest.convenienceOperationName) && apiRequest.operation == EntityOperation.GET) {
            JSONObject in = apiRequest.inputData.getInputJSON();
            String fieldName = in != null ? in.optString("field", null) : null;
            if (fieldName == null && apiRequest.inputData.getParams() != null && apiRequest.inputData.getParams().get("field") != null) {
                fieldName = apiRequest.inputData.getParams().get("field")[0];
            }
            Field field = fieldName == null ? null : entity.getFieldByName(fieldName);
            if (field == null || field.getReferredEntityName() == null || Entity.getByName(field.getReferredEntityName()) == null) {
                throw new SDPAPIException("sdp.api.invalid.fields", 4001, fieldName);
            }
            EntityBeanObject bean = apiRequest.entityId == null ? null : get(apiRequest.entityId);
            er = new EntityOrRelationshipResponse(fieldName);
            er.setData(readAllowedValues(apiRequest, field, bean, null).toArray(new JSONObject[0]));
            er.setListName(fieldName);
            return new APIResult(er);
        }
        throw new SDPAPIException("Invalid operation", 4007, apiRequest.convenienceOperationName);
    }

    /**
     * The allowed values of a field referring to another entity ({id, name} each, limited to onlyIds when given): the referred
     * entity's handler gives the query and its base criteria, this (the referring) handler modifies them.
     */
    private List<JSONObject> readAllowedValues(APIRequest apiRequest, Field field, EntityBeanObject bean, Object[] onlyIds) throws Exception {
        Entity referred = Entity.getByName(field.getReferredEntityName());
        DefaultEntityHandler referredHandler = (DefaultEntityHandler) referred.getHandlerInstance();
        Long id = apiRequest.entityId;
        JSONObject data = bean == null ? new JSONObject() : bean;
        ArrayList<Long> currentValueInDB = new ArrayList<>();
        EntityBeanObject stored = apiRequest.authInfo == null ? null : apiRequest.authInfo.oldBean;
        Object held = stored == null ? null : stored.opt(field.getName());
        JSONArray heldItems = held instanceof JSONArray ? (JSONArray) held : new JSONArray().put(held == null ? JSONObject.NULL : held);
        for (int i = 0; i < heldItems.length(); i++) {
            Object item = heldItems.get(i);
            Object v = item instanceof JSONObject ? ((JSONObject) item).opt("id") : item;
            if (v != null && !JSONObject.NULL.equals(v)) {
                currentValueInDB.add(Long.valueOf(v.toString()));
            }
        }
        ArrayList<Join> joins = new ArrayList<>();
        SelectQuery sq = referredHandler.getSelectQueryForAllowedValues(entity, field, id, data, apiRequest);
        Criteria crit = sq.getCriteria();
        crit = referredHandler.getBaseCriteriaForAllowedValues(crit, entity, field, id, (Object) data, (Object) currentValueInDB, joins, apiRequest);
        crit = referredHandler.getBaseCriteriaForAllowedValues(crit, entity, field, id, data, currentValueInDB, apiRequest);
        crit = modifyCriteriaForReferEntityAllowedValues(crit, referred, id, field, (Object) data, (Object) currentValueInDB, joins, apiRequest);
        crit = modifyCriteriaForReferEntityAllowedValues(crit, referred, id, field, data, currentValueInDB, apiRequest);
        crit = modifyCriteriaForReferEntityAllowedValues(crit, referred, field, (Object) data, joins, apiRequest);
        String table = referred.getTableName();
        if (onlyIds != null) {
            crit = and(crit, new Criteria(Column.getColumn(table, referred.getPkColumn()), onlyIds, QueryConstants.IN));
        }
        java.util.Set<String> joined = new java.util.HashSet<>();
        for (Table t : sq.getTableList()) {
            joined.add(t.getTableName().toUpperCase());
        }
        for (Join join : joins) {
            // A table the query already joins is not joined twice.
            if (joined.add(join.getReferencedTable().getTableName().toUpperCase())) {
                sq.addJoin(join);
            }
        }
        if (crit != null) {
            sq.setCriteria(crit);
        }
        DataObject dobj = DataAccess.get(sq);
        List<JSONObject> values = new ArrayList<>();
        java.util.Set<String> seen = new java.util.HashSet<>();
        Iterator<Row> rows = dobj.containsTable(table) ? dobj.getRows(table) : new ArrayList<Row>().iterator();
        while (rows.hasNext()) {
            Object value = rows.next().get(referred.getPkColumn());
            if (value != null && seen.add(value.toString())) {
                values.add(referredHandler.allowedValueOf(apiRequest, field, value));
            }
        }
        return values;
    }

    /** The fields each allowed value of a field referring to this entity shows; null for the reference ({id, name}). */
    protected String[] getFieldsForAllowedValues() {
        return null;
    }

    /** An allowed value: the fields getFieldsForAllowedValues lists, as this entity's bean shows them, or the reference. */
    private JSONObject allowedValueOf(APIRequest apiRequest, Field field, Object id) throws Exception {
        String[] fields = getFieldsForAllowedValues();
        if (fields == null) {
            return referenceOf(field, id);
        }
        EntityBeanObject bean = convertToJSON(apiRequest, getEntityDO(Long.valueOf(id.toString())));
        transform(apiRequest, bean, null);
        JSONObject value = new JSONObject();
        for (String name : fields) {
            if (bean.has(name)) {
                value.put(name, bean.get(name));
            }
        }
        return value;
    }

    /** Whether a class between this handler's and DefaultEntityHandler overrides a hook narrowing the allowed values. */
    private static boolean overridesAllowedValues(Class<?> cls) {
        for (Class<?> c = cls; c != null && c != DefaultEntityHandler.class; c = c.getSuperclass()) {
            for (java.lang.reflect.Method m : c.getDeclaredMethods()) {
                if (m.getName().equals("getBaseCriteriaForAllowedValues") || m.getName().equals("modifyCriteriaForReferEntityAllowedValues")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each id given to a field referring to another entity must name a row of it, and be one of the field's allowed values
     * where the referring or the referred entity's handler narrows them (before the validator adds values of its own).
     */
    private void checkGivenReferValues(APIRequest apiRequest, EntityBeanObject current) throws Exception {
        for (Field f : entity.getFields()) {
            if (f.getReferredEntityName() == null || f.isSubEntity() || !current.isUserGivenField(f.getName()) || current.isNull(f.getName())) {
                continue;
            }
            Entity referred = Entity.getByName(f.getReferredEntityName());
            if (referred == null || referred.getTableName() == null) {
                continue;
            }
            boolean narrowed = overridesAllowedValues(getClass()) || overridesAllowedValues(referred.getHandlerInstance().getClass());
            Object given = current.get(f.getName());
            JSONArray items = given instanceof JSONArray ? (JSONArray) given : new JSONArray().put(given);
            java.util.Set<String> ids = new java.util.HashSet<>();
            for (int i = 0; i < items.length(); i++) {
                Object item = items.get(i);
                Object v = item instanceof JSONObject ? ((JSONObject) item).opt("id") : item;
                if (v != null && !JSONObject.NULL.equals(v)) {
                    ids.add(v.toString());
                }
            }
            if (ids.isEmpty()) {
                continue;
            }
            List<Long> idList = new ArrayList<>();
            for (String v : ids) {
                idList.add(Long.valueOf(v));
            }
            int allowed;
            try {
                allowed = narrowed ? readAllowedValues(apiRequest, f, current, idList.toArray()).size()
                        : com.adventnet.servicedesk.utils.DBUtilities.getInstance().getResultVector(referred.getTableName(), new Criteria(Column.getColumn(referred.getTableName(), referred.getPkColumn()), idList.toArray(), QueryConstants.IN), referred.getPkColumn()).size();
            } catch (SDPAPIException e) {
                throw e;
            } catch (Exception e) {
                // A query the hooks build over tables this desk does not hold: the values are not checked.
                LOGGER.log(java.util.logging.Level.WARNING, "Allowed values of " + entity.getName() + "." + f.getName() + " can't be read", e);
                continue;
            }
            if (allowed != ids.size()) {
                throw new SDPAPIException("sdp.api.invalid.value", 4001, f.getName());
            }
        }
    }

    /** Each reference the validator left given by name ({"name": ...}) takes the id of the referred row of that name; an unknown name is refused on the field. */
    private void resolveReferNames(EntityBeanObject current) throws Exception {
        for (Field f : entity.getFields()) {
            if (f.getReferredEntityName() == null || f.isSubEntity() || f.getColumnName() == null || !current.isUserGivenField(f.getName())) {
                continue;
            }
            Object given = current.opt(f.getName());
            JSONArray items = given instanceof JSONArray ? (JSONArray) given : new JSONArray().put(given);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null && item.has("name") && (!item.has("id") || item.isNull("id"))) {
                    item.put("id", String.valueOf(com.calvodex.sdpod.v3api.utils.APIFrameworkUtil.checkAllowedValueAndGetId(entity, f, current.getId(), item, null)));
                }
            }
        }
    }

    private JSONArray readHistory(APIRequest apiRequest) throws Exception {
        String historyTable = entity.getHistoryTable();
        if (historyTable == null) {
            return new JSONArray();
        }
        ListInfo listInfo = apiRequest.inputData.listInfoObj != null ? apiRequest.inputData.listInfoObj : new ListInfo(null);
        DataObject dob = DataAccess.get(historyTable, getHistoryFilterCriteria(listInfo, apiRequest.entityId, apiRequest.navigationInfo));
        String diffTable = entity.getHistoryDiffTable();
        DataObject diffDO = DataAccess.constructDataObject();
        if (diffTable != null && dob.containsTable(historyTable)) {
            List<Object> ids = new ArrayList<>();
            Iterator<Row> rows = dob.getRows(historyTable);
            while (rows.hasNext()) {
                ids.add(rows.next().get("HISTORYID"));
            }
            diffDO = DataAccess.get(diffTable, new Criteria(Column.getColumn(diffTable, "HISTORYID"), ids.toArray(), QueryConstants.IN));
        }
        return getHistoryJSON(dob, historyTable, diffTable, diffDO, apiRequest.entityId, com.calvodex.sdpod.v3api.entity.EntityFields.getPartialFields(entity));
    }

    /** A row of the history table (and of its diff table, one per changed column) for an add, edit or delete; the parent is told through propagateHistoryToParent. */
    private void writeHistory(APIRequest apiRequest, String operation, DataObject olddo, DataObject newdo, EntityBeanObject bean) throws Exception {
        String desc = entity.getName() + " " + operation;
        List<FieldDiff> diffs = addHistoryForOperation(apiRequest.entityId, operation, desc, newdo, olddo, apiRequest.navigationInfo, apiRequest.authInfo == null ? null : apiRequest.authInfo.oldBean, bean);
        if (diffs == null) {
            diffs = new ArrayList<>();
        }
        if (apiRequest.navigationInfo != null) {
            propagateHistoryToParent(apiRequest.entityId, operation, desc, newdo != null ? newdo : olddo, apiRequest.navigationInfo, diffs, bean, com.calvodex.sdpod.v3api.utils.APIFrameworkUtil.getEntityIDMap(apiRequest), null);
        }
        addHistoryRows(apiRequest.entityId, operation, desc, apiRequest.userId, diffs);
    }

    /** The changes an add, edit or delete records in the history (none for a delete; null: none). */
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        return newdo == null ? new ArrayList<>() : getDiff(olddo, newdo);
    }

    /** A row of the entity's history table for the id, with a row of its diff table per changed column. */
    private void addHistoryRows(Long id, String operation, String desc, Long userId, List<FieldDiff> diffs) throws Exception {
        String historyTable = entity.getHistoryTable();
        if (historyTable == null) {
            return;
        }
        DataObject history = DataAccess.constructDataObject();
        Row row = new Row(historyTable);
        row.set(entity.getPkColumn(), id);
        row.set("OPERATION", operation);
        row.set("OPERATIONOWNERID", userId);
        row.set("OPERATIONTIME", System.currentTimeMillis());
        row.set("DESCRIPTION", desc);
        history.addRow(row);
        String diffTable = entity.getHistoryDiffTable();
        if (diffTable != null) {
            for (FieldDiff d : diffs) {
                Row diffRow = new Row(diffTable);
                diffRow.set("HISTORYID", row.get("HISTORYID"));
                diffRow.set("COLUMNNAME", d.getFieldOrColName());
                diffRow.set("PREV_VALUE", d.getOldValue() == null ? null : d.getOldValue().toString());
                diffRow.set("CURRENT_VALUE", d.getNewValue() == null ? null : d.getNewValue().toString());
                history.addRow(diffRow);
            }
        }
        DataAccess.add(history);
    }

    /** Runs the request: a named operation through handleOperation, otherwise add, update, delete, get or list. */
    public APIResult processRequest(APIRequest apiRequest) throws Exception {
        if (apiRequest.er == null) {
            apiRequest.er = new EntityOrRelationshipResponse(entity.getName());
        }
        if (apiRequest.convenienceOperationName != null) {
            APIResult result = handleOperation(apiRequest);
            if (result != null && result.er != null) {
                apiRequest.er = result.er;
            }
            return result == null ? new APIResult(apiRequest.er) : result;
        }
        if (entity.getTableName() == null) {
            throw new SDPAPIException("Invalid operation", 4007, entity.getName());
        }
        if (apiRequest.entityId == null && (isBulk(apiRequest))) {
            return processBulk(apiRequest);
        }
        switch (apiRequest.operation) {
            case ADD:
                doAdd(apiRequest);
                break;
            case UPDATE:
                doUpdate(apiRequest);
                break;
            case DELETE:
                doDelete(apiRequest);
                break;
            default:
                if (apiRequest.entityId != null) {
                    doGet(apiRequest);
                } else {
                    doList(apiRequest);
                }
        }
        return new APIResult(apiRequest.er);
    }

    private boolean isBulk(APIRequest apiRequest) {
        if (apiRequest.operation == EntityOperation.ADD) {
            return apiRequest.inputData.getInputJSON().optJSONArray(entity.getPluralName()) != null;
        }
        return (apiRequest.operation == EntityOperation.UPDATE || apiRequest.operation == EntityOperation.DELETE) && apiRequest.inputData.getEntityIDs() != null;
    }

    /** A bulk add (input under the plural name), or an update or delete of each of the ids: one operation per entity, their messages together. */
    private APIResult processBulk(APIRequest apiRequest) throws Exception {
        EntityOrRelationshipResponse all = apiRequest.er;
        InputData bulkInput = apiRequest.inputData;
        List<JSONObject> answers = new ArrayList<>();
        int count = apiRequest.operation == EntityOperation.ADD ? bulkInput.getInputJSON().getJSONArray(entity.getPluralName()).length() : bulkInput.getEntityIDs().length;
        for (int i = 0; i < count; i++) {
            apiRequest.er = new EntityOrRelationshipResponse(entity.getName());
            if (apiRequest.operation == EntityOperation.ADD) {
                apiRequest.entityId = null;
                apiRequest.inputData = new InputData(bulkInput.getInputJSON().getJSONArray(entity.getPluralName()).getJSONObject(i), entity, null);
            } else {
                apiRequest.entityId = bulkInput.getEntityIDs()[i];
                apiRequest.inputData = new InputData(bulkInput.getInputJSON().optJSONObject(entity.getName()), entity, apiRequest.entityId);
            }
            try {
                if (apiRequest.operation == EntityOperation.ADD) {
                    doAdd(apiRequest);
                } else if (apiRequest.operation == EntityOperation.UPDATE) {
                    doUpdate(apiRequest);
                } else {
                    doDelete(apiRequest);
                }
                if (apiRequest.er.getData() instanceof JSONObject) {
                    answers.add((JSONObject) apiRequest.er.getData());
                }
            } catch (Exception e) {
                com.calvodex.sdpod.v3api.message.EntityMessages em = new com.calvodex.sdpod.v3api.message.EntityMessages();
                em.addFailure(e);
                apiRequest.er.addMessages(em);
            }
            all.addMessages(apiRequest.er.getMessages());
        }
        apiRequest.inputData = bulkInput;
        apiRequest.entityId = null;
        all.setData(answers.toArray(new JSONObject[0]));
        all.setListName(entity.getPluralName());
        apiRequest.er = all;
        return new APIResult(all);
    }

    /** The stored bean of the request's entity id (null when none), as isAuthorized is given it. */
    public EntityBeanObject getStoredBean(APIRequest apiRequest) throws Exception {
        if (apiRequest.entityId == null || entity.getTableName() == null) {
            return apiRequest.operation == EntityOperation.ADD ? apiRequest.inputData.getBeanObjectInInput() : null;
        }
        DataObject dobj = getEntityDO(apiRequest.entityId);
        return dobj == null || !dobj.containsTable(entity.getTableName()) ? null : convertToJSON(apiRequest, dobj);
    }

    private void doAdd(APIRequest apiRequest) throws Exception {
        EntityBeanObject input = givenBean(apiRequest);
        EntityBeanObject current = entity.getNewBeanObject();
        JSONObject defaults = entity.getDefaults();
        for (String key : defaults.keySet()) {
            current.put(key, defaults.get(key));
        }
        current.merge(input);
        prepareNewBean(apiRequest, current);
        apiRequest.inputData.setCurrentBeanObject(current);
        checkGivenReferValues(apiRequest, current);
        Map<String, FieldDiff> diff = runValidator(apiRequest, null, current);
        fireEvent(apiRequest, EventType.ADD, current, null, diff, true);
        DataObject dobj = convertToDO(apiRequest);
        dobj = DataAccess.add(dobj);
        Object id = dobj.getFirstValue(entity.getTableName(), entity.getPkColumn());
        apiRequest.entityId = id == null ? null : Long.valueOf(id.toString());
        current.setId(apiRequest.entityId);
        writeSubEntityRows(apiRequest.entityId, current, false);
        writeHistory(apiRequest, "add", null, dobj, current);
        fireEvent(apiRequest, EventType.ADD, current, null, diff, false);
        apiRequest.er.setData(answerBean(apiRequest, current));
    }

    /** The entity's bean in the input; an add or update without one is refused. */
    private EntityBeanObject givenBean(APIRequest apiRequest) throws Exception {
        EntityBeanObject input = apiRequest.inputData.getBeanObjectInInput();
        if (input == null) {
            throw new SDPAPIException("input_data is missing the " + entity.getName(), 4012, entity.getName());
        }
        return input;
    }

    /** A new entity's bean before it is validated: created now where the entity has a created time (handlers that know more about a new entity fill in the rest). */
    protected void prepareNewBean(APIRequest apiRequest, EntityBeanObject bean) throws Exception {
        if (entity.getFieldByName("created_time") != null && bean.getDateTimeValue("created_time") == null) {
            bean.setDateTimeValue("created_time", System.currentTimeMillis());
        }
    }

    private void doUpdate(APIRequest apiRequest) throws Exception {
        DataObject dobj = getExistingDO(apiRequest.entityId);
        EntityBeanObject old = convertToJSON(apiRequest, dobj);
        // The stored bean an update works on holds the fields that have a value, as the platform's beans do.
        old.keySet().removeIf(key -> JSONObject.NULL.equals(old.opt(key)));
        EntityBeanObject input = givenBean(apiRequest);
        EntityBeanObject current = entity.getNewBeanObject();
        JSONObject defaults = entity.getDefaults();
        for (String key : defaults.keySet()) {
            // A field the stored rows do not hold keeps its default.
            if (!old.has(key)) {
                current.put(key, defaults.get(key));
            }
        }
        for (String key : old.keySet()) {
            Object value = old.get(key);
            if (value instanceof JSONArray) {
                // A copy of the stored collection, so what the validator adds to it is told apart from what is held.
                JSONArray copy = new JSONArray();
                ((JSONArray) value).forEach(copy::put);
                value = copy;
            }
            current.put(key, value);
        }
        current.merge(input);
        // the web client's account picker gives the accounts added and removed (account_diff)
        com.calvodex.sdpod.v3api.utils.account.AccountAPIUtil.getInstance().handleDiffForAccountComponent(apiRequest, old, current);
        current.setId(apiRequest.entityId);
        apiRequest.inputData.setCurrentBeanObject(current);
        if (apiRequest.authInfo != null) {
            apiRequest.authInfo.oldBean = old;
        }
        checkGivenReferValues(apiRequest, current);
        Map<String, FieldDiff> diff = runValidator(apiRequest, old, current);
        fireEvent(apiRequest, EventType.UPDATE, current, old, diff, true);
        DataObject olddo = (DataObject) dobj.clone();
        updateDOForEdit(apiRequest, dobj);
        DataAccess.update(dobj);
        writeSubEntityRows(apiRequest.entityId, current, true);
        writeHistory(apiRequest, "edit", olddo, dobj, current);
        fireEvent(apiRequest, EventType.UPDATE, current, old, diff, false);
        apiRequest.er.setData(answerBean(apiRequest, current));
    }

    private void doDelete(APIRequest apiRequest) throws Exception {
        DataObject dobj = getExistingDO(apiRequest.entityId);
        EntityBeanObject bean = convertToJSON(apiRequest, dobj);
        fireEvent(apiRequest, EventType.DELETE, null, bean, null, true);
        writeHistory(apiRequest, "delete", dobj, null, bean);
        handleDelete(dobj, apiRequest, bean);
        fireEvent(apiRequest, EventType.DELETE, null, bean, null, false);
    }

    private void doGet(APIRequest apiRequest) throws Exception {
        EntityBeanObject bean = convertToJSON(apiRequest, getExistingDO(apiRequest.entityId));
        transform(apiRequest, bean, null);
        apiRequest.er.setData(bean);
    }

    private void doList(APIRequest apiRequest) throws Exception {
        ListInfo listInfo = apiRequest.inputData.listInfoObj != null ? apiRequest.inputData.listInfoObj : new ListInfo(null);
        if (apiRequest.authInfo != null) {
            apiRequest.authInfo.isGetList = true;
        }
        ListResponse response = getList(listInfo, apiRequest);
        EntityTransformer transformer = newTransformer();
        // The list query's result: its column names first, then one row per listed id.
        Map<Long, Object[]> result = new java.util.LinkedHashMap<>();
        result.put(null, new Object[]{entity.getPkColumn()});
        for (EntityBeanObject bean : response.beans) {
            result.put(bean.getId(), new Object[]{bean.getId()});
        }
        transformer.initListRendering(apiRequest, result);
        JSONObject[] beans = new JSONObject[response.beans.size()];
        for (int i = 0; i < beans.length; i++) {
            EntityBeanObject bean = response.beans.get(i);
            transformer.transformEntityJSON(bean, listInfo, new HashMap(), apiRequest.navigationInfo);
            beans[i] = bean;
        }
        apiRequest.er.setData(beans);
        apiRequest.er.setListName(entity.getPluralName());
        apiRequest.er.setListInfo(response.listInfo);
    }

    private DataObject getExistingDO(Long id) throws Exception {
        DataObject dobj = id == null ? null : getEntityDO(id);
        if (dobj == null || !dobj.containsTable(entity.getTableName())) {
            throw new SDPAPIException("Invalid id", 4007, "id");
        }
        return dobj;
    }

    /** validateAndPreProcess, the references given by name made ids, then preProcess, doFieldValidation and validate on the changed fields. */
    private Map<String, FieldDiff> runValidator(APIRequest apiRequest, EntityBeanObject old, EntityBeanObject current) throws Exception {
        String cls = entity.getClassName("validator");
        DefaultEntityValidator validator = cls == null ? new DefaultEntityValidator(entity) : (DefaultEntityValidator) entity.newInstance(cls);
        validator.validateAndPreProcess(old, current);
        resolveReferNames(current);
        Map<String, FieldDiff> diff = EntityBeanUtil.getDiff(old, current);
        // An add has no stored entity to differ from: preProcess is told so (null).
        validator.preProcess(old == null ? null : diff, current);
        if (!validator.doFieldValidation(diff, apiRequest, current) || !validator.validate(diff, current, apiRequest)) {
            throw new SDPAPIException("Validation failed", 4001, entity.getName());
        }
        // Field validators the registry names ("field_validators": [{"field": ..., "validator": {"class": ..., settings}}]).
        for (JSONObject fv : entity.getFieldValidators()) {
            Object v = Class.forName(fv.getJSONObject("validator").getString("class")).getDeclaredConstructor().newInstance();
            java.lang.reflect.Method m = v.getClass().getMethod("validate", JSONObject.class, Map.class, APIRequest.class, EntityBeanObject.class);
            boolean valid;
            try {
                valid = (Boolean) m.invoke(v, fv, diff, apiRequest, current);
            } catch (java.lang.reflect.InvocationTargetException e) {
                throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
            }
            if (!valid) {
                throw new SDPAPIException("Invalid value", 4001, fv.getString("field"));
            }
        }
        return diff;
    }

    private void fireEvent(APIRequest apiRequest, EventType type, EntityBeanObject newBean, EntityBeanObject oldBean, Map<String, FieldDiff> diff, boolean before) throws Exception {
        EntityEvent event = new EntityEvent(type, apiRequest, newBean, oldBean, diff);
        for (String cls : entity.getListenerClassNames()) {
            EntityListener listener = (EntityListener) entity.newInstance(cls);
            if (before) {
                listener.beforeDBEvent(event);
            } else {
                listener.afterDBEvent(event);
            }
        }
    }

    /** The stored entity read back, over the bean the listeners saw (which may carry more, e.g. default_site). */
    private EntityBeanObject answerBean(APIRequest apiRequest, EntityBeanObject current) throws Exception {
        EntityBeanObject answer = current;
        if (apiRequest.entityId != null) {
            DataObject dobj = getEntityDO(apiRequest.entityId);
            if (dobj != null && dobj.containsTable(entity.getTableName())) {
                EntityBeanObject stored = convertToJSON(apiRequest, dobj);
                for (String key : stored.keySet()) {
                    Object given = answer.opt(key);
                    Object value = stored.get(key);
                    if (given instanceof JSONObject && value instanceof JSONObject && ((JSONObject) value).has("id")
                            && String.valueOf(((JSONObject) value).get("id")).equals(String.valueOf(((JSONObject) given).opt("id")))) {
                        for (String k : ((JSONObject) value).keySet()) {
                            ((JSONObject) given).put(k, ((JSONObject) value).get(k));
                        }
                    } else {
                        answer.put(key, value);
                    }
                }
            }
        }
        transform(apiRequest, answer, null);
        return answer;
    }

    private void transform(APIRequest apiRequest, EntityBeanObject bean, ListInfo listInfo) throws Exception {
        newTransformer().transformEntityJSON(bean, listInfo, new HashMap(), apiRequest.navigationInfo);
    }

    private EntityTransformer newTransformer() throws Exception {
        String cls = entity.getClassName("transformer");
        return cls == null ? new EntityTransformer(entity) : (EntityTransformer) entity.newInstance(cls);
    }

    // ---- reading and writing the entity's table ----

    /** The entity's row, with the rows of its joined tables. */
    public DataObject getEntityDO(Long id) throws Exception {
        DataObject dobj = DataAccess.get(entity.getTableName(), new Criteria(Column.getColumn(entity.getTableName(), entity.getPkColumn()), id, QueryConstants.EQUAL));
        if (dobj.containsTable(entity.getTableName())) {
            for (String table : entity.getAllTables()) {
                if (entity.getJoinedTables().containsKey(table) || entity.isCollectionTable(table)) {
                    dobj.merge(DataAccess.get(table, new Criteria(Column.getColumn(table, entity.getIdColumnOf(table)), id, QueryConstants.EQUAL)));
                }
            }
        }
        return dobj;
    }

    /** The stored bean of the id. */
    public EntityBeanObject get(Long id) throws Exception {
        return convertToJSON(com.calvodex.sdpod.v3api.APIContext.getAPIRequest(), getExistingDO(id));
    }

    /** A data object with a new row of each of the entity's tables, their columns set from the bean. */
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        DataObject dobj = DataAccess.constructDataObject();
        Map<String, String> joins = entity.getJoinedTables();
        Object id = null;
        for (String table : entity.getAllTables()) {
            if (entity.isCollectionTable(table)) {
                continue;
            }
            Row row = new Row(table);
            if (table.equals(entity.getTableName())) {
                id = row.get(entity.getPkColumn());
            } else if (joins.containsKey(table)) {
                row.set(joins.get(table), id);
            }
            setRowFromBean(row, apiRequest.inputData.getCurrentBeanObject(), false);
            String[] parent = parentColumn();
            if (parent != null && table.equals(parent[0]) && apiRequest.navigationInfo != null) {
                row.set(parent[1], apiRequest.navigationInfo.getParentId());
            }
            dobj.addRow(row);
        }
        setCollectionRows(dobj, id, apiRequest.inputData.getCurrentBeanObject(), false);
        return dobj;
    }

    /** One row of a collection field's table per item ({"id": ...}), in place of the rows held; on an edit, of the collections given or set by the code. */
    private void setCollectionRows(DataObject dobj, Object id, EntityBeanObject bean, boolean onlyGiven) throws Exception {
        for (Field f : entity.getFields()) {
            if (!f.isCollection() || f.getColumnName() == null || !(bean.opt(f.getName()) instanceof JSONArray)) {
                continue;
            }
            if (onlyGiven && !bean.isUserGivenField(f.getName()) && !changedByCode(f, bean)) {
                continue;
            }
            if (dobj.containsTable(f.getTableName())) {
                dobj.deleteRows(f.getTableName(), (Criteria) null);
            }
            JSONArray items = bean.getJSONArray(f.getName());
            for (int i = 0; i < items.length(); i++) {
                Object item = items.get(i);
                Object value = item instanceof JSONObject ? FieldTypes.valueOf(f, item) : item;
                Row row = new Row(f.getTableName());
                row.set(entity.getIdColumnOf(f.getTableName()), id);
                row.set(f.getColumnName(), value);
                dobj.addRow(row);
            }
        }
    }

    /**
     * The rows of each sub-entity list given ([{"id": ..., fields...}]), in place of those held under the entity: a listed
     * id keeps its row with the fields its item gives, an item without one is a new row, a row no longer listed goes.
     */
    private void writeSubEntityRows(Long id, EntityBeanObject bean, boolean onlyGiven) throws Exception {
        for (Field f : entity.getFields()) {
            if (!f.isSubEntity() || !(bean.opt(f.getName()) instanceof JSONArray) || (onlyGiven && !bean.isUserGivenField(f.getName()))) {
                continue;
            }
            Entity sub = Entity.getByName(f.getReferredEntityName());
            DefaultEntityHandler subHandler = (DefaultEntityHandler) sub.getHandlerInstance();
            String table = f.getTableName();
            DataObject held = DataAccess.get(table, new Criteria(Column.getColumn(table, f.getColumnName()), id, QueryConstants.EQUAL));
            List<Object> listed = new ArrayList<>();
            JSONArray items = bean.getJSONArray(f.getName());
            for (int i = 0; i < items.length(); i++) {
                EntityBeanObject item = sub.getNewBeanObject();
                item.merge(items.getJSONObject(i));
                Row row = item.getId() == null || !held.containsTable(table) ? null
                        : held.getRow(table, new Criteria(Column.getColumn(table, sub.getPkColumn()), item.getId(), QueryConstants.EQUAL));
                Map<String, Object> before = valuesOf(row);
                if (row == null) {
                    row = new Row(table);
                    row.set(f.getColumnName(), id);
                    subHandler.setRowFromBean(row, item, false);
                    DataAccess.add(row);
                } else {
                    subHandler.setRowFromBean(row, item, false);
                    DataAccess.update(row);
                }
                addSubEntityHistory(id, sub, before == null ? "add" : "update", before, row);
                listed.add(row.get(sub.getPkColumn()));
            }
            Iterator<Row> rows = held.containsTable(table) ? held.getRows(table) : new ArrayList<Row>().iterator();
            while (rows.hasNext()) {
                Row row = rows.next();
                if (!listed.contains(row.get(sub.getPkColumn()))) {
                    DataAccess.delete(row);
                    addSubEntityHistory(id, sub, "delete", valuesOf(row), null);
                }
            }
        }
    }

    private static Map<String, Object> valuesOf(Row row) {
        Map<String, Object> values = row == null ? null : new HashMap<>();
        for (String col : row == null ? new ArrayList<String>() : row.getColumns()) {
            values.put(col, row.get(col));
        }
        return values;
    }

    /** With sub-entity history ("sub_entity_history"), a row of the entity's history for a sub-entity row written, named by getNameFieldValueForEntity, with its changed columns. */
    private void addSubEntityHistory(Long id, Entity sub, String operation, Map<String, Object> before, Row row) throws Exception {
        if (!entity.isHistoryNeeded() || !entity.isSubEntityHistoryNeeded()) {
            return;
        }
        Map<String, Object> after = valuesOf(row);
        List<FieldDiff> diffs = new ArrayList<>();
        for (String col : (after != null ? after : before).keySet()) {
            Object o = before == null ? null : before.get(col);
            Object n = after == null ? null : after.get(col);
            if (!Objects.equals(Objects.toString(o, null), Objects.toString(n, null))) {
                diffs.add(new FieldDiff(col, o, n));
            }
        }
        DataObject childDO = DataAccess.constructDataObject();
        if (row != null) {
            childDO.addRow(row);
        }
        addHistoryRows(id, sub.getName() + "_" + operation, getNameFieldValueForEntity(sub, childDO, diffs), com.calvodex.sdpod.v3api.APIContext.getLoggedInUserId(), diffs);
    }

    /** Table and column holding the parent's id for an entity under a parent ("parent_column": "COLUMN" or "Table.COLUMN"). */
    private String[] parentColumn() {
        String spec = entity.getClassName("parent_column");
        if (spec == null) {
            return null;
        }
        return spec.contains(".") ? spec.split("\\.", 2) : new String[]{entity.getTableName(), spec};
    }

    /** Sets the fields given in the input on the entity's rows. */
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
        Map<String, String> joins = entity.getJoinedTables();
        for (String table : entity.getAllTables()) {
            if (entity.isCollectionTable(table)) {
                continue;
            }
            if (dobj.containsTable(table)) {
                Row row = dobj.getFirstRow(table);
                setRowFromBean(row, apiRequest.inputData.getCurrentBeanObject(), true);
                dobj.updateRow(row);
            } else if (joins.containsKey(table) && givesFieldOf(apiRequest.inputData.getCurrentBeanObject(), table)) {
                // A joined table's row is made when a field of it is given for the first time.
                Row row = new Row(table);
                row.set(joins.get(table), apiRequest.entityId);
                setRowFromBean(row, apiRequest.inputData.getCurrentBeanObject(), true);
                dobj.addRow(row);
            }
        }
        setCollectionRows(dobj, apiRequest.entityId, apiRequest.inputData.getCurrentBeanObject(), true);
    }

    private boolean givesFieldOf(EntityBeanObject bean, String table) {
        for (Field f : entity.getFields()) {
            if (table.equals(f.getTableName()) && f.getColumnName() != null && bean.isUserGivenField(f.getName())) {
                return true;
            }
        }
        return false;
    }

    private void setRowFromBean(Row row, EntityBeanObject bean, boolean onlyGiven) {
        for (Field f : entity.getFields()) {
            if (f.getColumnName() == null || f.isCollection() || !row.getTableName().equals(f.getTableName()) || "id".equals(f.getName()) || !bean.has(f.getName())) {
                continue;
            }
            if (onlyGiven && !bean.isUserGivenField(f.getName()) && !changedByCode(f, bean)) {
                continue;
            }
            row.set(f.getColumnName(), toColumnValue(f, bean.get(f.getName())));
        }
    }

    /** A field the update's code (validator, handler) set to another value than the stored one: written as if given. */
    private static boolean changedByCode(Field f, EntityBeanObject bean) {
        com.calvodex.sdpod.v3api.APIRequest req = com.calvodex.sdpod.v3api.APIContext.getAPIRequest();
        EntityBeanObject old = req == null || req.authInfo == null ? null : req.authInfo.oldBean;
        return old != null && !Objects.equals(toColumnValue(f, old.opt(f.getName())), toColumnValue(f, bean.opt(f.getName())));
    }

    private static Object toColumnValue(Field f, Object value) {
        if (value == null || JSONObject.NULL.equals(value)) {
            return null;
        }
        if (value instanceof JSONObject) {
            return FieldTypes.valueOf(f, value);
        }
        if (value instanceof JSONArray) {
            return value.toString();
        }
        return value;
    }

    /** The bean of the entity's rows: its id and each field's column value. */
    protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
        EntityBeanObject bean = entity.getNewBeanObject();
        Object id = dobj.getFirstValue(entity.getTableName(), entity.getPkColumn());
        bean.put("id", id == null ? JSONObject.NULL : id.toString());
        for (Field f : entity.getFields()) {
            if (f.getColumnName() == null || "id".equals(f.getName())) {
                continue;
            }
            if (f.isSubEntity()) {
                // The sub-entity's beans of the rows held under this entity.
                Entity sub = Entity.getByName(f.getReferredEntityName());
                DefaultEntityHandler subHandler = (DefaultEntityHandler) sub.getHandlerInstance();
                JSONArray items = new JSONArray();
                DataObject held = id == null ? DataAccess.constructDataObject() : DataAccess.get(f.getTableName(), new Criteria(Column.getColumn(f.getTableName(), f.getColumnName()), id, QueryConstants.EQUAL));
                Iterator<Row> rows = held.containsTable(f.getTableName()) ? held.getRows(f.getTableName()) : new ArrayList<Row>().iterator();
                while (rows.hasNext()) {
                    items.put(subHandler.convertToJSON(apiRequest, subHandler.getEntityDO(Long.valueOf(rows.next().get(sub.getPkColumn()).toString()))));
                }
                bean.put(f.getName(), items);
                continue;
            }
            if (f.isCollection()) {
                JSONArray items = new JSONArray();
                if (dobj.containsTable(f.getTableName())) {
                    Iterator<Row> rows = dobj.getRows(f.getTableName());
                    while (rows.hasNext()) {
                        Object v = rows.next().get(f.getColumnName());
                        if (v != null) {
                            // A collection of plain values (e.g. mail domains) shows them as they are.
                            items.put(f.getReferredEntityName() == null ? v : referenceOf(f, v));
                        }
                    }
                }
                bean.put(f.getName(), items);
                continue;
            }
            if (!dobj.containsTable(f.getTableName())) {
                continue;
            }
            Object v = dobj.getFirstValue(f.getTableName(), f.getColumnName());
            if (v == null) {
                bean.put(f.getName(), JSONObject.NULL);
            } else if (f.getFieldType() == FieldType.REFERED_FIELD) {
                bean.put(f.getName(), referenceOf(f, v));
            } else if (f.getFieldType() == FieldType.DATETIME || f.getFieldType() == FieldType.TIMEDIFF) {
                bean.put(f.getName(), f.getFieldType().getValueToDisplay(Long.valueOf(v.toString()), f));
            } else if (f.getFieldType() == FieldType.JSON || f.getFieldType() == FieldType.COLLECTION) {
                String s = v.toString().trim();
                bean.put(f.getName(), s.startsWith("[") ? new JSONArray(s) : s.startsWith("{") ? new JSONObject(s) : v);
            } else {
                bean.put(f.getName(), v);
            }
        }
        return bean;
    }

    /** {id, name} of the referred entity's row ({id} when the registry gives it no name). */
    private static JSONObject referenceOf(Field f, Object id) throws Exception {
        Entity referred = f.getReferredEntityName() == null ? null : Entity.getByName(f.getReferredEntityName());
        if (referred != null && UserHandler.class.getName().equals(referred.getClassName("handler"))) {
            // a user (requester, technician) as UserAPIUtil gives his partial data
            return com.calvodex.sdpod.v3api.utils.UserAPIUtil.getInstance().getUserPartialData(Long.valueOf(id.toString()), referred.getName());
        }
        JSONObject ref = referred == null ? new JSONObject() : referred.getNewBeanObject();
        ref.put("id", id.toString());
        // The referred entity's references its registry shows in a partial object ("partial_fields": "a,b").
        String partialFields = referred == null || referred.getTableName() == null ? null : referred.getClassName("partial_fields");
        for (String extra : partialFields == null ? new String[0] : partialFields.split(",")) {
            Field ef = referred.getFieldByName(extra.trim());
            if (ef == null || ef.getColumnName() == null || ef.getFieldType() != FieldType.REFERED_FIELD) {
                continue;
            }
            String idColumn = ef.getTableName().equals(referred.getTableName()) ? referred.getPkColumn() : referred.getIdColumnOf(ef.getTableName());
            DataObject extraDO = DataAccess.get(ef.getTableName(), new Criteria(Column.getColumn(ef.getTableName(), idColumn), id, QueryConstants.EQUAL));
            Object value = extraDO.containsTable(ef.getTableName()) ? extraDO.getFirstValue(ef.getTableName(), ef.getColumnName()) : null;
            if (value != null) {
                ref.put(ef.getName(), referenceOf(ef, value));
            }
        }
        Field name = referred == null || referred.getTableName() == null ? null : referred.getFieldByName("name");
        if (name != null && name.getColumnName() != null) {
            String idColumn = name.getTableName().equals(referred.getTableName()) ? referred.getPkColumn() : referred.getJoinedTables().get(name.getTableName());
            if (idColumn != null) {
                DataObject dobj = DataAccess.get(name.getTableName(), new Criteria(Column.getColumn(name.getTableName(), idColumn), id, QueryConstants.EQUAL));
                if (dobj.containsTable(name.getTableName())) {
                    Object value = dobj.getFirstValue(name.getTableName(), name.getColumnName());
                    ref.put("name", value == null ? JSONObject.NULL : value);
                }
            }
        }
        return ref;
    }

    /** Deletes the entity's row. */
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {
        for (Field f : entity.getFields()) {
            if (f.isSubEntity()) {
                DataAccess.delete(f.getTableName(), new Criteria(Column.getColumn(f.getTableName(), f.getColumnName()), apiRequest.entityId, QueryConstants.EQUAL));
            }
        }
        for (String table : entity.getAllTables()) {
            if (entity.getJoinedTables().containsKey(table) || entity.isCollectionTable(table)) {
                DataAccess.delete(table, new Criteria(Column.getColumn(table, entity.getIdColumnOf(table)), apiRequest.entityId, QueryConstants.EQUAL));
            }
        }
        DataAccess.delete(entity.getTableName(), new Criteria(Column.getColumn(entity.getTableName(), entity.getPkColumn()), apiRequest.entityId, QueryConstants.EQUAL));
    }

    /** The rows of the entity's table (under the parent in the path), filtered, scoped and paged. */
    public ListResponse getList(ListInfo input, APIRequest apiRequest) throws Exception {
        String table = entity.getTableName();
        SelectQuery sq = new SelectQueryImpl(Table.getTable(table));
        sq.addSelectColumn(Column.getColumn(table, entity.getPkColumn()));
        Criteria criteria = getSearchCriteria(input, sq);
        String[] parent = parentColumn();
        if (parent != null && apiRequest.navigationInfo != null) {
            if (!parent[0].equals(table) && !isJoined(sq, parent[0])) {
                sq.addJoin(new Join(table, parent[0], new String[]{entity.getPkColumn()}, new String[]{entity.getJoinedTables().get(parent[0])}, Join.INNER_JOIN));
            }
            criteria = and(criteria, new Criteria(Column.getColumn(parent[0], parent[1]), apiRequest.navigationInfo.getParentId(), QueryConstants.EQUAL));
        }
        if (criteria != null) {
            sq.setCriteria(criteria);
        }
        applyScopingRulesForSelectQuery(sq, apiRequest);
        applyEntityScope(sq);
        sq.addSortColumn(new SortColumn(Column.getColumn(table, entity.getPkColumn()), true));
        int start = Math.max(input.getStartIndex(), 1);
        int count = input.getRowCount();
        sq.setRange(new Range(start, count + 1));
        DataObject dobj = DataAccess.get(sq);
        List<EntityBeanObject> beans = new ArrayList<>();
        Iterator<Row> rows = dobj.getRows(table);
        while (rows.hasNext()) {
            Object id = rows.next().get(entity.getPkColumn());
            beans.add(convertToJSON(apiRequest, getEntityDO(Long.valueOf(id.toString()))));
        }
        boolean hasMore = beans.size() > count;
        if (hasMore) {
            beans.remove(beans.size() - 1);
        }
        JSONObject listInfo = new JSONObject();
        listInfo.put("start_index", start);
        listInfo.put("row_count", beans.size());
        listInfo.put("has_more_rows", hasMore);
        return new ListResponse(beans, listInfo);
    }

    protected static Criteria and(Criteria a, Criteria b) {
        if (a == null) {
            return b;
        }
        return b == null ? a : a.and(b);
    }

    /** Criteria from list_info.search_criteria: each {field, condition, value} (or values, any of them) on a field's column. */
    protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
        Criteria criteria = sq.getCriteria();
        JSONArray search = input == null ? null : input.getSearchRule();
        if (search == null) {
            return criteria;
        }
        com.calvodex.sdpod.v3api.rulevalidator.RuleValidator ruleValidator = getRuleValidator("search_criteria");
        for (int i = 0; i < search.length(); i++) {
            JSONObject rule = search.getJSONObject(i);
            Field f = entity.getFieldByName(rule.optString("field"));
            if (f == null && rule.optString("field").endsWith(".id")) {
                // "<field>.id": the id a reference field holds.
                Field ref = entity.getFieldByName(rule.optString("field").substring(0, rule.optString("field").length() - 3));
                f = ref != null && ref.getFieldType() == FieldType.REFERED_FIELD ? ref : null;
            }
            Criteria nested = f == null ? getCriteriaForNestedField(rule) : null;
            if (nested != null) {
                joinTableOf(sq, entity.getFieldByName(rule.optString("field").split("\\.")[0]).getTableName());
                criteria = and(criteria, nested);
                continue;
            }
            if (ruleValidator != null && !ruleValidator.isVariableValid(new com.calvodex.sdpod.v3api.rule.Variable(rule.optString("field")))) {
                throw new SDPAPIException("sdp.api.invalid.fields", 4001, rule.optString("field"));
            }
            if (f == null || f.getColumnName() == null) {
                throw new SDPAPIException("sdp.api.invalid.fields", 4001, rule.optString("field"));
            }
            joinTableOf(sq, f.getTableName());
            String condition = rule.optString("condition", "is");
            Object value = rule.has("values") ? rule.get("values") : rule.opt("value");
            if (value instanceof JSONObject) {
                value = FieldTypes.valueOf(f, value);
            } else if (value instanceof JSONArray) {
                value = ((JSONArray) value).toList();
            }
            int comparator = "is not".equals(condition) ? QueryConstants.NOT_EQUAL : "contains".equals(condition) ? QueryConstants.CONTAINS : QueryConstants.EQUAL;
            JSONArray values = rule.optJSONArray("values");
            if (values != null) {
                // "values": [v, ...]: any of them (none of them for "is not").
                Object[] items = new Object[values.length()];
                for (int v = 0; v < items.length; v++) {
                    items[v] = values.get(v) instanceof JSONObject ? FieldTypes.valueOf(f, values.get(v)) : values.get(v);
                }
                value = items;
                comparator = "is not".equals(condition) ? QueryConstants.NOT_IN : QueryConstants.IN;
            }
            criteria = and(criteria, getCriteriaForField(f, value, comparator));
        }
        return criteria;
    }

    /** The validator of the variables a rule on this entity (e.g. a search) names; none checks them by default. */
    protected com.calvodex.sdpod.v3api.rulevalidator.RuleValidator getRuleValidator(String ruleContext) throws Exception {
        return null;
    }

    private static boolean isJoined(SelectQuery sq, String table) {
        for (Join join : sq.getJoins()) {
            if (table.equals(join.getReferencedTableName())) {
                return true;
            }
        }
        return false;
    }

    /** Joins another table of the entity (a field searched on) to the query of its rows. */
    private void joinTableOf(SelectQuery sq, String fieldTable) {
        String table = entity.getTableName();
        if (fieldTable != null && !fieldTable.equals(table) && !isJoined(sq, fieldTable)) {
            sq.addJoin(new Join(table, fieldTable, new String[]{entity.getPkColumn()}, new String[]{entity.getIdColumnOf(fieldTable)}, Join.LEFT_JOIN));
        }
    }

    /**
     * A rule on "<reference field>.<field of the referred entity>[.id]" (e.g. "user.account.id"): the entities whose referred
     * entity matches, through a subquery on the table of the referred entity's field; null when the name is not of that form.
     */
    private Criteria getCriteriaForNestedField(JSONObject rule) throws Exception {
        String[] parts = rule.optString("field").replaceAll("\\.id$", "").split("\\.", 2);
        Field ref = parts.length == 2 ? entity.getFieldByName(parts[0]) : null;
        Entity referred = ref == null || ref.getFieldType() != FieldType.REFERED_FIELD || ref.getColumnName() == null || ref.getReferredEntityName() == null ? null : Entity.getByName(ref.getReferredEntityName());
        Field inner = referred == null ? null : referred.getFieldByName(parts[1]);
        if (inner == null || inner.getColumnName() == null || inner.isCollection()) {
            return null;
        }
        String idColumn = inner.getTableName().equals(referred.getTableName()) ? referred.getPkColumn() : referred.getIdColumnOf(inner.getTableName());
        Object value = rule.has("values") ? rule.get("values") : rule.opt("value");
        if (value instanceof JSONObject) {
            value = FieldTypes.valueOf(inner, value);
        }
        int comparator = "is not".equals(rule.optString("condition", "is")) ? QueryConstants.NOT_EQUAL : QueryConstants.EQUAL;
        SelectQuery sub = new SelectQueryImpl(Table.getTable(inner.getTableName()));
        sub.addSelectColumn(Column.getColumn(inner.getTableName(), idColumn));
        sub.setCriteria(new Criteria(Column.getColumn(inner.getTableName(), inner.getColumnName()), value, comparator));
        return new Criteria(Column.getColumn(ref.getTableName(), ref.getColumnName()), new com.adventnet.ds.query.DerivedColumn(idColumn, sub), QueryConstants.IN);
    }

    protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {
        return new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), val, comparator);
    }

    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
    }

    public void applyEntityScope(final SelectQuery query) {
    }

    // ---- allowed values of reference fields ----

    protected SelectQuery getSelectQueryForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, APIRequest apiRequest) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable(entity.getTableName()));
        sq.addSelectColumn(Column.getColumn(entity.getTableName(), "*"));
        // With the entity's other tables, so criteria on their columns (e.g. a site's account) can be applied.
        for (Map.Entry<String, String> join : entity.getJoinedTables().entrySet()) {
            if (!entity.isCollectionTable(join.getKey())) {
                sq.addJoin(new Join(entity.getTableName(), join.getKey(), new String[]{entity.getPkColumn()}, new String[]{join.getValue()}, Join.LEFT_JOIN));
            }
        }
        return sq;
    }

    protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        return crit;
    }

    protected Criteria getBaseCriteriaForAllowedValues(Criteria toReturn, Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
        return toReturn;
    }

    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        return baseCrit;
    }

    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
        return baseCrit;
    }

    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Field referringField, Object referEntData, ArrayList<Join> joinTables, APIRequest apiRequest) throws Exception {
        return baseCrit;
    }

    public String getReferringColumnName(Field refField) throws Exception {
        return refField.getColumnName();
    }

    /** {id, name} of each id, read from the entity's table. */
    public JSONArray getPartialData(Object[] valArr, String fieldName) throws Exception {
        JSONArray arr = new JSONArray();
        Field nameField = entity.getFieldByName("name");
        for (Object id : valArr) {
            JSONObject partial = new JSONObject().put("id", String.valueOf(id));
            DataObject dobj = getEntityDO(Long.valueOf(id.toString()));
            if (nameField != null && nameField.getColumnName() != null && dobj.containsTable(entity.getTableName())) {
                partial.put("name", dobj.getFirstValue(entity.getTableName(), nameField.getColumnName()));
            }
            arr.put(partial);
        }
        return arr;
    }

    protected void putInPartialObject(EntityBeanObject bean, String fieldName, Object value) {
        bean.put(fieldName, value == null ? JSONObject.NULL : value);
    }

    /** The text with each ${<entity>.<field>} replaced by the bean's value (HTML-escaped when encode). */
    public String replaceVariables(Long entityId, String data, EntityBeanObject bean, boolean encode) throws Exception {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\$\\{" + java.util.regex.Pattern.quote(entity.getName()) + "\\.([\\w.]+)\\}").matcher(data);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            Object value = bean;
            for (String part : m.group(1).split("\\.")) {
                value = value instanceof JSONObject ? ((JSONObject) value).opt(part) : null;
            }
            if (value instanceof JSONObject && ((JSONObject) value).has("name")) {
                value = ((JSONObject) value).get("name");
            }
            String text = value == null || JSONObject.NULL.equals(value) ? "" : value.toString();
            if (encode) {
                text = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
            }
            m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(text));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    // ---- meta info ----

    /** The entity's fields, as the meta info of the V3 API lists them. */
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
        JSONObject fields = new JSONObject();
        for (Field f : entity.getFields()) {
            if (includeFieldInMetainfo(f, apiRequest.inputData, apiRequest.navigationInfo)) {
                fields.put(f.getName(), fieldMetaInfo(f));
            }
        }
        return new JSONObject().put("name", entity.getName()).put("fields", fields);
    }

    /** A field's entry in the meta info: its name and type. */
    protected static JSONObject fieldMetaInfo(Field f) {
        return new JSONObject().put("name", f.getName()).put("type", f.getFieldType().name().toLowerCase());
    }

    protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
        return true;
    }

    public NavigationInfo modifyNavigationInfo(Long entityId, NavigationInfo info) throws Exception {
        return info;
    }

    // ---- history ----

    protected String getNameFieldValueForEntity(Entity entityObj, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception {
        Field nameField = entityObj.getFieldByName("name");
        if (nameField == null || nameField.getColumnName() == null || !dataObject.containsTable(entityObj.getTableName())) {
            return null;
        }
        Object name = dataObject.getFirstValue(entityObj.getTableName(), nameField.getColumnName());
        return name == null ? null : name.toString();
    }

    /** The changed columns between the entity's rows in two data objects. */
    protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
        List<FieldDiff> diffs = new ArrayList<>();
        String table = entity.getTableName();
        Row oldRow = olddo != null && olddo.containsTable(table) ? olddo.getFirstRow(table) : null;
        Row newRow = newdo != null && newdo.containsTable(table) ? newdo.getFirstRow(table) : null;
        if (newRow == null) {
            return diffs;
        }
        for (String col : newRow.getColumns()) {
            Object o = oldRow == null ? null : oldRow.get(col);
            Object n = newRow.get(col);
            if (!Objects.equals(o, n)) {
                diffs.add(new FieldDiff(col, o, n));
            }
        }
        return diffs;
    }

    protected List<FieldDiff> getDiffForHtmlField(EntityBeanObject oldBean, DataObject oldDO, EntityBeanObject newBean, DataObject newDO, List<FieldDiff> diffs) throws Exception {
        return diffs;
    }

    /** A diff per field of the child's bean that has a column, named by getColumnNameForHistoryDiff. */
    protected List<FieldDiff> getHistoryDiffValuesForChildOperation(Entity entityObj, EntityBeanObject partialObj, DataObject childDO) throws Exception {
        List<FieldDiff> diffs = new ArrayList<>();
        for (String key : partialObj == null ? new java.util.HashSet<String>() : partialObj.keySet()) {
            Field f = entityObj.getFieldByName(key);
            Object value = f == null || f.getColumnName() == null || f.isSubEntity() ? null : toColumnValue(f, partialObj.get(key));
            if (value != null) {
                diffs.add(new FieldDiff(getColumnNameForHistoryDiff(f), null, value));
            }
        }
        return diffs;
    }

    public String getColumnNameForHistoryDiff(Field field) {
        return field.getColumnName();
    }

    /** The rows of the history table as JSON, one object per row. */
    protected JSONArray getHistoryJSON(DataObject dob, String historyTable, String hisdiff, DataObject historyDiffDO, Long entityId, List<Field> partialFields) throws Exception {
        JSONArray history = new JSONArray();
        if (dob == null || historyTable == null || !dob.containsTable(historyTable)) {
            return history;
        }
        Iterator<Row> rows = dob.getRows(historyTable);
        while (rows.hasNext()) {
            Row row = rows.next();
            JSONObject json = new JSONObject();
            for (String col : row.getColumns()) {
                json.put(col.toLowerCase(), row.get(col) == null ? JSONObject.NULL : row.get(col));
            }
            String operation = transformOperationName(row.getString("OPERATION"), historyDiffDO);
            json.put("operation", operation == null ? JSONObject.NULL : operation);
            JSONArray diff = new JSONArray();
            if (hisdiff != null && historyDiffDO != null && historyDiffDO.containsTable(hisdiff)) {
                Iterator<Row> diffRows = historyDiffDO.getRows(hisdiff, new Criteria(Column.getColumn(hisdiff, "HISTORYID"), row.get("HISTORYID"), QueryConstants.EQUAL));
                while (diffRows.hasNext()) {
                    Row d = diffRows.next();
                    Object entry = transformHistoryDiffRow(d, operation, d.getString("COLUMNNAME"), d.get("PREV_VALUE"), d.get("CURRENT_VALUE"), false);
                    if (entry != null) {
                        diff.put(entry);
                    }
                }
            }
            json.put("diff", diff);
            history.put(transformHistoryJson(json, row));
        }
        return history;
    }

    protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRowData) throws Exception {
        return historyJson;
    }

    protected Object transformHistoryDiffRow(Row rowData, String operationName, String fieldOrColumnName, Object previousValue, Object currentValue, boolean isEncrypted) throws Exception {
        return new JSONObject().put("field", new JSONObject().put("name", fieldOrColumnName)).put("previous_value", previousValue == null ? JSONObject.NULL : previousValue).put("current_value", currentValue == null ? JSONObject.NULL : currentValue);
    }

    protected String transformOperationName(String operationName, DataObject historyDiffDO) {
        return operationName;
    }

    public Criteria getHistoryFilterCriteria(ListInfo input, Long entityId, NavigationInfo navigationInfo) throws Exception {
        String historyTable = entity.getHistoryTable();
        return historyTable == null ? null : new Criteria(Column.getColumn(historyTable, entity.getPkColumn()), entityId, QueryConstants.EQUAL);
    }

    /** The platform keeps no separate history of child operations here. */
    protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
    }

    /** A child's operation in this (the parent) entity's history: a row for the parent's id with the child's fields as its diff. */
    protected void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {
        addHistoryRows(parentId, operation, desc, com.calvodex.sdpod.v3api.APIContext.getLoggedInUserId(), getHistoryDiffValuesForChildOperation(childEntity, childObj, childDO));
    }

}
