// Stand-in for the service-desk platform's CVTableModelImpl: the rows of a list view's query, run through the persistence replacement.
package com.adventnet.model.table;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CVTableModelImpl {

    private final List<String> columnNames = new ArrayList<String>();
    private final List<Object[]> rows = new ArrayList<Object[]>();

    /** Runs the query and keeps its rows; column names are the query's column aliases. */
    public CVTableModelImpl(SelectQuery query) throws Exception {
        Map<String, String> aliases = new HashMap<String, String>();
        for (Object o : query.getSelectColumns()) {
            Column c = (Column) o;
            if (c.getColumnAlias() != null) {
                aliases.put(c.getColumnAlias().toUpperCase(), c.getColumnAlias());
            }
        }
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             DataSet ds = RelationalAPI.getInstance().executeQuery(query, conn)) {
            int count = ds.getColumnCount();
            List<String> labels = new ArrayList<String>();
            for (int i = 1; i <= count; i++) {
                labels.add(ds.getColumnName(i));
                String alias = aliases.get(ds.getColumnName(i).toUpperCase());
                columnNames.add(alias == null ? ds.getColumnName(i) : alias);
            }
            while (ds.next()) {
                Object[] row = new Object[count];
                for (int i = 1; i <= count; i++) {
                    row[i - 1] = ds.getValue(labels.get(i - 1));
                }
                rows.add(row);
            }
        }
    }

    public int getTotalRecordsCount() {
        return rows.size();
    }

    public int getColumnCount() {
        return columnNames.size();
    }

    public String getColumnName(int column) {
        return columnNames.get(column);
    }

    public Object getValueAt(int row, int column) {
        return rows.get(row)[column];
    }
}
