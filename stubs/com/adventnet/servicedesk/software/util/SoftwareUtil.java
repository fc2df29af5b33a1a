// Stand-in for the service-desk platform's SoftwareUtil: the query of the software list (table SoftwareList).
package com.adventnet.servicedesk.software.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

public class SoftwareUtil {

    /** The software list, of one manufacturer when given (types, compliance and sites are not kept in SoftwareList). */
    public SelectQuery getSoftwareSelectQuery(Long softwareTypeId, Object viewName, Long complianceType, Long siteId, Long manufacturerId) {
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("SoftwareList"));
        query.addSelectColumn(Column.getColumn("SoftwareList", "*"));
        if (manufacturerId != null && manufacturerId != -1L) {
            query.setCriteria(new Criteria(Column.getColumn("SoftwareList", "SWMANUFACTURERID"), manufacturerId, 0));
        }
        return query;
    }
}
