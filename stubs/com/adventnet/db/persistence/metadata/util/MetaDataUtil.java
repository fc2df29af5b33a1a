// Stand-in for the service-desk platform's MetaDataUtil: table and foreign key definitions read from the H2 schema.
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.ds.query.Join;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MetaDataUtil {
    private MetaDataUtil() {
    }

    /** The column names of the table, or null when the schema has no such table. */
    public static List<String> getTableDefinitionByName(String tableName) {
        List<String> cols = RelationalAPI.getInstance().getColumnNames(tableName);
        return cols.isEmpty() ? null : cols;
    }

    /** Foreign keys of other tables that refer to the table. */
    public static List<ForeignKeyDefinition> getReferringForeignKeyDefinitions(String masterTableName) throws SQLException {
        return foreignKeys(masterTableName.toUpperCase(), null);
    }

    /** Foreign keys of the slave table that refer to the master table. */
    public static List<ForeignKeyDefinition> getForeignKeys(String masterTableName, String slaveTableName) throws SQLException {
        return foreignKeys(masterTableName.toUpperCase(), slaveTableName.toUpperCase());
    }

    private static List<ForeignKeyDefinition> foreignKeys(String master, String slave) throws SQLException {
        Map<String, ForeignKeyDefinition> fks = new LinkedHashMap<>();
        try (Connection c = RelationalAPI.getInstance().getConnection();
             ResultSet rs = c.getMetaData().getExportedKeys(null, "PUBLIC", master)) {
            while (rs.next()) {
                String slaveTable = rs.getString("FKTABLE_NAME");
                if (slave != null && !slave.equals(slaveTable)) {
                    continue;
                }
                ForeignKeyDefinition fk = fks.computeIfAbsent(rs.getString("FK_NAME"),
                        n -> new ForeignKeyDefinition(n, slaveTable, master));
                fk.getFkColumns().add(rs.getString("FKCOLUMN_NAME"));
                fk.getFkRefColumns().add(rs.getString("PKCOLUMN_NAME"));
            }
        }
        return new ArrayList<>(fks.values());
    }

    /**
     * The join from one table to the next: by a foreign key between them, else by a column of the same name that is
     * the primary key of one of them.
     */
    public static Join getJoin(String baseTable, String referencedTable) throws SQLException {
        return getJoin(baseTable, referencedTable, Join.INNER_JOIN);
    }

    public static Join getJoin(String baseTable, String referencedTable, int joinType) throws SQLException {
        for (ForeignKeyDefinition fk : getForeignKeys(baseTable, referencedTable)) {
            return new Join(baseTable, referencedTable, fk.getFkRefColumns().toArray(new String[0]), fk.getFkColumns().toArray(new String[0]), joinType);
        }
        for (ForeignKeyDefinition fk : getForeignKeys(referencedTable, baseTable)) {
            return new Join(baseTable, referencedTable, fk.getFkColumns().toArray(new String[0]), fk.getFkRefColumns().toArray(new String[0]), joinType);
        }
        RelationalAPI api = RelationalAPI.getInstance();
        List<String> keys = new ArrayList<>(api.getPrimaryKey(baseTable));
        keys.addAll(api.getPrimaryKey(referencedTable));
        for (String k : keys) {
            if (api.getColumnNames(baseTable).contains(k) && api.getColumnNames(referencedTable).contains(k)) {
                return new Join(baseTable, referencedTable, new String[] {k}, new String[] {k}, joinType);
            }
        }
        throw new SQLException("No relation between " + baseTable + " and " + referencedTable);
    }
}
