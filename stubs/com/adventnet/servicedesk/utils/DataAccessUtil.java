// Stand-in for the service-desk platform's DataAccessUtil: an instance face of DataAccess.
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataAccessUtil {
    private static final DataAccessUtil INSTANCE = new DataAccessUtil();

    public static DataAccessUtil getInstance() {
        return INSTANCE;
    }

    public DataObject constructDataObject() {
        return DataAccess.constructDataObject();
    }

    public DataObject get(SelectQuery query) throws DataAccessException {
        return DataAccess.get(query);
    }

    public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        return DataAccess.get(tableName, criteria);
    }

    public DataObject get(List tableNames, Criteria criteria) throws DataAccessException {
        return DataAccess.get(tableNames, criteria);
    }

    public DataObject get(String tableName, Row condition) throws DataAccessException {
        return DataAccess.get(tableName, condition);
    }

    public DataObject add(DataObject dobj) throws DataAccessException {
        return DataAccess.add(dobj);
    }

    public DataObject update(DataObject dobj) throws DataAccessException {
        return DataAccess.update(dobj);
    }

    public int update(UpdateQuery query) throws DataAccessException {
        return DataAccess.update(query);
    }

    public int delete(Criteria criteria) throws DataAccessException {
        return DataAccess.delete(criteria);
    }

    public void delete(Row row) throws DataAccessException {
        DataAccess.delete(row);
    }

    /** Gives every new row of the object its generated id. */
    public DataObject fillGeneratedValues(DataObject dobj) throws DataAccessException {
        for (String table : dobj.getTableNames()) {
            for (Iterator<Row> it = dobj.getRows(table); it.hasNext(); ) {
                DataAccess.generateValues(it.next());
            }
        }
        return dobj;
    }
}
