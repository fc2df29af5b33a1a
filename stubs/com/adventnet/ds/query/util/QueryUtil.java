// Stand-in for the service-desk platform's QueryUtil.
package com.adventnet.ds.query.util;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;

public class QueryUtil {
    private QueryUtil() {
    }

    /** A query saved under an id; this stand-in keeps no saved queries. */
    public static SelectQuery getSelectQuery(Long queryId) throws DataAccessException {
        throw new DataAccessException("No saved query " + queryId);
    }
}
