// Stand-in for the service-desk platform's SQL utility: parameterised SQL on the service desk's database (H2),
// used by the platform stand-ins to read the tables the code names.
package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SDQueryUtil {
    private static final Logger LOGGER = Logger.getLogger(SDQueryUtil.class.getName());

    /** The rows of a query, each an array of its column values; none when the query fails. */
    public static List<Object[]> rows(String sql, Object... params) {
        List<Object[]> out = new ArrayList<>();
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                int n = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    Object[] row = new Object[n];
                    for (int i = 0; i < n; i++) {
                        row[i] = rs.getObject(i + 1);
                    }
                    out.add(row);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Query failed: " + sql, e);
        }
        return out;
    }

    /** The first column of the first row, or null. */
    public static Object value(String sql, Object... params) {
        List<Object[]> r = rows(sql, params);
        return r.isEmpty() ? null : r.get(0)[0];
    }

    public static Long longValue(String sql, Object... params) {
        Object v = value(sql, params);
        if (v == null) {
            return null;
        }
        return v instanceof Number ? Long.valueOf(((Number) v).longValue()) : Long.valueOf(v.toString().trim());
    }

    public static String stringValue(String sql, Object... params) {
        Object v = value(sql, params);
        return v != null ? v.toString() : null;
    }

    /** The first column of every row. */
    public static List<Object> column(String sql, Object... params) {
        List<Object> out = new ArrayList<>();
        for (Object[] row : rows(sql, params)) {
            out.add(row[0]);
        }
        return out;
    }

    /** Runs an insert, update or delete; the count of rows changed, -1 when it fails. */
    public static int execute(String sql, Object... params) {
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            return ps.executeUpdate();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Update failed: " + sql, e);
            return -1;
        }
    }
}
