// Stand-in for the service-desk platform's UpdateQuery.
package com.adventnet.ds.query;

import java.util.Map;

public interface UpdateQuery {
    String getTableName();

    void setUpdateColumn(String columnName, Object value);

    Map<String, Object> getUpdateColumns();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();
}
