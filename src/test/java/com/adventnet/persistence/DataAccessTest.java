package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.DBUtilities;
import org.junit.jupiter.api.Test;

/** A row added through DataAccess is read back through a SelectQuery with a Criteria and a Join. */
class DataAccessTest {

    @Test
    void addedRowIsReadBackThroughJoinAndSQL() throws Exception {
        DataObject dobj = DataAccess.constructDataObject();
        Row site = new Row("SDOrganization");
        site.set("NAME", "North Site");
        dobj.addRow(site);
        Row mapping = new Row("AccountSiteMapping");
        mapping.set("ACCOUNTID", 1L);
        mapping.set("SITEID", site.get("ORG_ID"));
        dobj.addRow(mapping);
        DataAccess.add(dobj);

        SelectQuery q = new SelectQueryImpl(Table.getTable("AccountSiteMapping"));
        q.addJoin(new Join("AccountSiteMapping", "SDOrganization", new String[] {"SITEID"}, new String[] {"ORG_ID"}, Join.INNER_JOIN));
        q.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
        q.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
        q.setCriteria(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), 1L, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("SDOrganization", "NAME"), "north*", QueryConstants.LIKE, false)));

        DataObject read = DataAccess.get(q);
        assertEquals("North Site", read.getFirstValue("SDOrganization", "NAME"));
        assertEquals(site.get("ORG_ID"), read.getFirstValue("SDOrganization", "ORG_ID"));
        assertEquals("North Site", DBUtilities.getInstance().getOneValue(RelationalAPI.getInstance().getSelectSQL(q)));
    }
}
