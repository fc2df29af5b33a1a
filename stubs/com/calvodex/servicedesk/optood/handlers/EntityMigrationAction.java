// Stand-in for the service-desk platform's on-premise-to-cloud migration entry (/OPtoODMigration.do?entity=NAME): runs
// the entity's migration handler (optood-entities.properties) over this desk's rows and answers what it would send to
// the cloud desk, which can't be reached here.
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIExecutor;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.util.OPtoODConstants;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class EntityMigrationAction {

    /**
     * For the entity: its handler's pre-checks and count of records (when it counts them), then each row's data (the V3 API's answer for the entity, or the
     * table row) through the handler's clean-up of characters the cloud desk refuses and its transformation, with the metadata it would be sent under.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String entityName = request.getParameter("entity");
        Properties registry = new Properties();
        try (InputStream in = getClass().getResourceAsStream("/optood-entities.properties")) {
            registry.load(in);
        }
        String def = entityName == null ? null : registry.getProperty(entityName);
        if (def == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "No migration handler for " + entityName);
            return null;
        }
        String[] parts = (def + ",,,,").split(",", -1);
        DefaultEntityMigrationHandler handler = (DefaultEntityMigrationHandler) Class.forName(parts[0].trim()).getDeclaredConstructor().newInstance();
        handler.entityName = entityName;
        handler.entityTableName = parts[1].trim();
        handler.entityColumnName = parts[2].trim();
        String apiPath = parts[3].trim();
        String url = parts[4].trim().isEmpty() ? (apiPath.isEmpty() ? entityName : apiPath) + "/{id}" : parts[4].trim();

        JSONObject answer = new JSONObject().put("entity", entityName);
        if (hook(handler, "getPreValidationResults") != null) {
            answer.put("pre_validation", hook(handler, "getPreValidationResults").invoke(handler));
        }
        if (hook(handler, "getTotalCount") != null) {
            answer.put("total_count", hook(handler, "getTotalCount").invoke(handler));
        }
        if (hook(handler, "setUdfFieldsMap") != null) {
            hook(handler, "setUdfFieldsMap").invoke(handler);
        }
        JSONArray records = new JSONArray();
        for (Long id : ids(handler)) {
            JSONObject record = new JSONObject().put("id", id);
            records.put(record);
            try {
            setPrimaryKey(handler.entityDetails, id, url.replace("{id}", id.toString()));
            JSONObject data;
            if (hook(handler, "getData") != null) {
                data = (JSONObject) hook(handler, "getData").invoke(handler, handler.entityDetails);
            } else if (!apiPath.isEmpty()) {
                APIRequest get = APIExecutor.execute("/" + apiPath + "/" + id, EntityOperation.GET, null, ServiceDeskUtil.getInstance().getUserId(), true, null);
                data = get.er.getResultJSON(EntityOperation.GET);
                data.remove("response_status");
            } else {
                data = new JSONObject().put(entityName, row(handler, id));
            }
            if (hook(handler, "handleODInvalidChars") != null) {
                hook(handler, "handleODInvalidChars").invoke(handler, data);
            }
            record.put("data", handler.getTransformedEntityData(data));
            record.put("meta", handler.getMetaDataJSON(url.replace("{id}", id.toString()), entityName));
            } catch (Exception e) {
                Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
                record.put("error", String.valueOf(cause));
            }
        }
        answer.put("records", records);
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(answer.toString());
        return null;
    }

    /** The ids to migrate: the handler's own batch, else its entity query (handler hook getEntitySelectQuery) on the key column. */
    private static List<Long> ids(DefaultEntityMigrationHandler handler) throws Exception {
        if (hook(handler, "getNextBatch") != null) {
            return (List<Long>) hook(handler, "getNextBatch").invoke(handler);
        }
        List<Long> ids = new ArrayList<>();
        if (handler.entityTableName.isEmpty()) {
            return ids;
        }
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(handler.entityTableName));
        sq.addSelectColumn(Column.getColumn(handler.entityTableName, handler.entityColumnName));
        if (hook(handler, "getEntitySelectQuery") != null) {
            sq = (SelectQueryImpl) hook(handler, "getEntitySelectQuery").invoke(handler, sq);
        }
        sq.setRange(new Range(1, OPtoODConstants.BATCH_SIZE));
        DataObject dobj = DataAccessUtil.getInstance().get(sq);
        if (dobj.containsTable(handler.entityTableName)) {
            Iterator rows = dobj.getRows(handler.entityTableName);
            while (rows.hasNext()) {
                Long id = ((Number) ((Row) rows.next()).get(handler.entityColumnName)).longValue();
                if (!ids.contains(id)) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    /** The entity's row as JSON (column names in lower case). */
    private static JSONObject row(DefaultEntityMigrationHandler handler, Long id) throws Exception {
        JSONObject json = new JSONObject();
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(handler.entityTableName));
        sq.addSelectColumn(Column.getColumn(handler.entityTableName, "*"));
        sq.setCriteria(new com.adventnet.ds.query.Criteria(Column.getColumn(handler.entityTableName, handler.entityColumnName), id, 0));
        DataObject dobj = DataAccessUtil.getInstance().get(sq);
        if (dobj.containsTable(handler.entityTableName)) {
            Row row = dobj.getFirstRow(handler.entityTableName);
            for (String column : row.getColumns()) {
                json.put(column.toLowerCase(), row.get(column) == null ? JSONObject.NULL : row.get(column));
            }
        }
        return json;
    }

    /** A migration step the handler class declares (the platform's driver calls those a handler has). */
    private static Method hook(Object handler, String name) {
        for (Class<?> c = handler.getClass(); c != DefaultEntityMigrationHandler.class && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name)) {
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        return null;
    }

    /** The record being migrated and the path its files go to, as the platform's driver keeps them in the handler's entity details. */
    private static void setPrimaryKey(EntityDetailsForm details, Long id, String filePath) throws Exception {
        Field f = EntityDetailsForm.class.getDeclaredField("primaryKeyValue");
        f.setAccessible(true);
        f.set(details, id);
        f = EntityDetailsForm.class.getDeclaredField("transientValues");
        f.setAccessible(true);
        ((java.util.Map) f.get(details)).put("file_path", filePath);
    }
}
