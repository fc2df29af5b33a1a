// Stand-in for the service-desk platform's TransformerContext: one cell of a list view as its column transformer sees it.
package com.adventnet.client.components.web;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * One instance serves a whole column: setCell moves it from row to row and replaces the
 * rendered-attribute map each time, so callers copy that map first. Alias lookup tries the exact
 * key, then any case.
 */
public class TransformerContext {

    private final ViewContext viewContext;
    private final Row columnConfigRow;
    private final DataObject columnConfiguration;
    private String propertyName;
    private Map<String, Object> rowValues = new HashMap<String, Object>();
    private HashMap renderedAttributes = new HashMap();

    /** columnConfiguration holds the column's ACColumnConfiguration row (COLUMNALIAS, TRIM_LENGTH...). */
    public TransformerContext(ViewContext viewContext, DataObject columnConfiguration, Row columnConfigRow) {
        this.viewContext = viewContext;
        this.columnConfiguration = columnConfiguration;
        this.columnConfigRow = columnConfigRow;
    }

    /** Moves the context to a cell: the row's values by column alias, the cell's own value as VALUE. */
    public void setCell(String propertyName, Map<String, Object> rowValues, Object value) {
        this.propertyName = propertyName;
        this.rowValues = rowValues;
        this.renderedAttributes = new HashMap();
        renderedAttributes.put("VALUE", value);
    }

    public ViewContext getViewContext() {
        return viewContext;
    }

    public HttpServletRequest getRequest() {
        return viewContext.getRequest();
    }

    public String getPropertyName() {
        return propertyName;
    }

    public DataObject getColumnConfiguration() {
        return columnConfiguration;
    }

    public Row getColumnConfigRow() {
        return columnConfigRow;
    }

    public HashMap getRenderedAttributes() {
        return renderedAttributes;
    }

    /** The value of another column of the same row, by its alias (case does not matter). */
    public Object getAssociatedPropertyValue(String alias) {
        if (rowValues.containsKey(alias)) {
            return rowValues.get(alias);
        }
        for (Map.Entry<String, Object> e : rowValues.entrySet()) {
            if (e.getKey().equalsIgnoreCase(alias)) {
                return e.getValue();
            }
        }
        return null;
    }
}
