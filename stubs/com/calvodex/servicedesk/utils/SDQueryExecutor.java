// Stand-in for the service-desk platform's SDQueryExecutor: runs a query and hands its DataSet to a transformer.
package com.calvodex.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import java.sql.Connection;

public class SDQueryExecutor {
    public interface SDDataSetTransformer<T> {
        T transform(DataSet ds) throws Exception;
    }

    public static <T> T execQuery(SelectQuery query, SDDataSetTransformer<T> transformer) throws Exception {
        RelationalAPI api = RelationalAPI.getInstance();
        try (Connection c = api.getConnection(); DataSet ds = api.executeQuery(query, c)) {
            return transformer.transform(ds);
        }
    }
}
