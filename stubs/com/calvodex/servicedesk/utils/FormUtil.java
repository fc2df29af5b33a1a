// Stand-in for the service-desk platform's FormUtil: the software packages of the endpoint-manager (DC) forms, as stored in DCSoftwareInfo.
package com.calvodex.servicedesk.utils;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class FormUtil {

    /** One DCSoftwareInfo row per software id of softwareDetails (id -> name). */
    public DataObject getSWPackageDO(Hashtable softwareDetails) throws Exception {
        DataObject dobj = DataAccess.constructDataObject();
        for (Object o : softwareDetails.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            Row row = new Row("DCSoftwareInfo");
            row.set("SOFTWAREID", e.getKey());
            row.set("SOFTWARENAME", e.getValue());
            dobj.addRow(row);
        }
        return dobj;
    }

    public DataObject getSoftwareListDOFromDB() throws Exception {
        return DataAccess.get("DCSoftwareInfo", (com.adventnet.ds.query.Criteria) null);
    }

    public LinkedHashMap getSoftwareListFromDO(DataObject softwareDO) throws Exception {
        LinkedHashMap map = new LinkedHashMap();
        if (softwareDO.containsTable("DCSoftwareInfo")) {
            Iterator it = softwareDO.getRows("DCSoftwareInfo");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                map.put(row.get("SOFTWAREID"), row.get("SOFTWARENAME"));
            }
        }
        return map;
    }
}
