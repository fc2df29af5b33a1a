// Stand-in for the service-desk platform's list-view request processor: /ListView.do?viewName=V runs view V as the list-view registry (listviews.properties) names it.
package com.adventnet.client.view.web;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.common.listview.CommonListPreProcessor;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Registry keys for a view V: V.controller (class with fetchAndCacheSelectQuery(ViewContext),
 * default SDTableRetrieverAction), V.preprocessor (a CommonListPreProcessor), V.transformer.ALIAS
 * or V.transformer.* (an SDDefaultTransformer), V.trim.ALIAS (TRIM_LENGTH of a column), V.filter
 * (a custom filter of the view's module, V.module). The query of a custom view C: C.table, C.columns
 * ("Table.COLUMN alias, ..."), C.joins ("Base.COL Referenced.COL inner|left [alias], ..."), C.groupby
 * ("Table.COLUMN, ...").
 */
public class ListViewAction {

    /**
     * Reads listviews.properties once into a shared Properties and runs one list view per request.
     * The controller's fetchAndCacheSelectQuery gives the query, an optional preprocessor rewrites
     * it, CVTableModelImpl runs it, and every cell passes through its column's transformer.
     * Transformers run column by column while the output is row by row, so each rendered-attribute
     * map is copied into its row's list. A view gets a 404 unless the registry has V.controller or
     * V.table. In getSelectQuery a join's fourth word is the referenced alias, so "Request.USER_ID
     * AaaUser.USER_ID left u" gives a left join aliased u.
     */
    private static Properties registry;

    static synchronized Properties registry() throws IOException {
        if (registry == null) {
            Properties p = new Properties();
            try (InputStream in = ListViewAction.class.getResourceAsStream("/listviews.properties")) {
                p.load(in);
            }
            registry = p;
        }
        return registry;
    }

    /** The query of custom view cvName as the registry defines it. */
    public static SelectQuery getSelectQuery(String cvName) throws Exception {
        Properties reg = registry();
        String table = reg.getProperty(cvName + ".table");
        if (table == null) {
            throw new IllegalArgumentException("No list view query " + cvName);
        }
        SelectQuery sq = new SelectQueryImpl(Table.getTable(table));
        for (String join : list(reg.getProperty(cvName + ".joins"))) {
            String[] p = join.split("\\s+");
            String[] base = p[0].split("\\.");
            String[] ref = p[1].split("\\.");
            int type = p.length > 2 && "left".equals(p[2]) ? Join.LEFT_JOIN : Join.INNER_JOIN;
            if (p.length > 3) {
                sq.addJoin(new Join(base[0], ref[0], new String[]{base[1]}, new String[]{ref[1]}, base[0], p[3], type));
            } else {
                sq.addJoin(new Join(base[0], ref[0], new String[]{base[1]}, new String[]{ref[1]}, type));
            }
        }
        for (String col : list(reg.getProperty(cvName + ".columns"))) {
            String[] p = col.split("\\s+");
            String[] tc = p[0].split("\\.");
            sq.addSelectColumn(Column.getColumn(tc[0], tc[1], p.length > 1 ? p[1] : tc[1]));
        }
        List<Column> groupBy = new ArrayList<Column>();
        for (String col : list(reg.getProperty(cvName + ".groupby"))) {
            String[] tc = col.split("\\.");
            groupBy.add(Column.getColumn(tc[0], tc[1]));
        }
        if (!groupBy.isEmpty()) {
            sq.setGroupByClause(new GroupByClause(groupBy));
        }
        return sq;
    }

    private static List<String> list(String value) {
        List<String> items = new ArrayList<String>();
        if (value != null) {
            for (String s : value.split(",")) {
                if (!s.trim().isEmpty()) {
                    items.add(s.trim());
                }
            }
        }
        return items;
    }

    private static Object create(String className) throws Exception {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Properties reg = registry();
        String viewName = request.getParameter("viewName");
        if (viewName == null || (reg.getProperty(viewName + ".controller") == null && reg.getProperty(viewName + ".table") == null)) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "No list view " + viewName);
            return null;
        }
        WritableDataObject viewConfig = new WritableDataObject();
        Row configRow = new Row("ACTableViewConfig");
        configRow.set("NAME", viewName);
        configRow.set("CVNAME", reg.getProperty(viewName + ".cvname", viewName));
        viewConfig.addRow(configRow);
        ViewContext viewCtx = new ViewContext(request, new ViewModel(viewName, viewConfig));

        Object controller = create(reg.getProperty(viewName + ".controller", SDTableRetrieverAction.class.getName()));
        SelectQuery query = (SelectQuery) controller.getClass().getMethod("fetchAndCacheSelectQuery", ViewContext.class).invoke(controller, viewCtx);
        String pre = reg.getProperty(viewName + ".preprocessor");
        if (pre != null) {
            CommonListPreProcessor preProcessor = (CommonListPreProcessor) create(pre);
            preProcessor.init(request, viewName);
            query = preProcessor.getModifiedSQL(query);
        }
        String filter = reg.getProperty(viewName + ".filter");
        if (filter != null) {
            request.setAttribute("customFilter", CustomFilters.describe(filter, reg.getProperty(viewName + ".module"), viewName));
        }

        CVTableModelImpl model = new CVTableModelImpl(query);
        List<String> columns = new ArrayList<String>();
        for (int c = 0; c < model.getColumnCount(); c++) {
            columns.add(model.getColumnName(c));
        }
        List<Map<String, Object>> values = new ArrayList<Map<String, Object>>();
        for (int r = 0; r < model.getTotalRecordsCount(); r++) {
            Map<String, Object> row = new LinkedHashMap<String, Object>();
            for (int c = 0; c < columns.size(); c++) {
                row.put(columns.get(c), model.getValueAt(r, c));
            }
            values.add(row);
        }
        List<List<Map>> cells = new ArrayList<List<Map>>();
        for (int r = 0; r < values.size(); r++) {
            cells.add(new ArrayList<Map>());
        }
        for (String alias : columns) {
            String tClass = reg.getProperty(viewName + ".transformer." + alias, reg.getProperty(viewName + ".transformer.*"));
            SDDefaultTransformer transformer = (SDDefaultTransformer) create(tClass == null ? SDDefaultTransformer.class.getName() : tClass);
            WritableDataObject columnConfig = new WritableDataObject();
            Row columnRow = new Row("ACColumnConfiguration");
            columnRow.set("VIEWNAME", viewName);
            columnRow.set("COLUMNALIAS", alias);
            String trim = reg.getProperty(viewName + ".trim." + alias);
            columnRow.set("TRIM_LENGTH", trim == null ? null : Integer.valueOf(trim));
            columnConfig.addRow(columnRow);
            TransformerContext tc = new TransformerContext(viewCtx, columnConfig, columnRow);
            transformer.initCellRendering(tc);
            for (int r = 0; r < values.size(); r++) {
                tc.setCell(alias, values.get(r), values.get(r).get(alias));
                transformer.renderCell(tc);
                cells.get(r).add(new HashMap(tc.getRenderedAttributes()));
            }
        }
        request.setAttribute("viewName", viewName);
        request.setAttribute("listColumns", columns);
        request.setAttribute("listRows", cells);
        return mapping.findForward("listView");
    }
}
