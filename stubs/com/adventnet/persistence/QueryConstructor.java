// Stand-in for the service-desk platform's QueryConstructor: a query over tables joined by their relations.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import java.util.List;

public class QueryConstructor {
    private QueryConstructor() {
    }

    /** The first table joined to each following one (a left join where the flag says so), with the criteria. */
    public static SelectQuery get(List tableNames, boolean[] leftJoins, Criteria criteria) throws Exception {
        SelectQuery q = new SelectQueryImpl(Table.getTable((String) tableNames.get(0)));
        for (int i = 1; i < tableNames.size(); i++) {
            String next = (String) tableNames.get(i);
            int type = leftJoins != null && leftJoins.length > i && leftJoins[i] ? Join.LEFT_JOIN : Join.INNER_JOIN;
            Join j = null;
            for (int k = i - 1; k >= 0 && j == null; k--) {
                try {
                    j = MetaDataUtil.getJoin((String) tableNames.get(k), next, type);
                } catch (java.sql.SQLException e) {
                    j = null;
                }
            }
            if (j == null) {
                throw new DataAccessException("No relation of " + next + " to the tables before it");
            }
            q.addJoin(j);
        }
        q.setCriteria(criteria);
        return q;
    }

    /** A personality is named after its main table: the query reads that table. */
    public static SelectQuery getForPersonality(String personalityName, Criteria criteria) throws Exception {
        SelectQuery q = new SelectQueryImpl(Table.getTable(personalityName));
        q.setCriteria(criteria);
        return q;
    }
}
