/*
 * Reads account groups and the accounts they hold, and returns them as maps, id arrays or JSON.
 * Every group query goes through one private helper that selects all definition columns under an
 * optional criteria and sorts by group name, so the maps and arrays built from it keep
 * alphabetical order. Account ids come from the mapping table and account names from AccountUtil.
 * Groups flagged for all accounts are handled separately: they can be left out of the full list,
 * detected among given ids, or listed on their own.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Account groups (AccountGroupsDefinition: GROUPID, GROUPNAME, ALL_ACCOUNTS) and their accounts
 * (AccountGroupsAccountMapping: GROUPID, ACCOUNTID).
 */
public class MSPAccountGroupUtil {

    /**
     * Lazily created singleton; the class keeps no other state, so one instance serves every
     * caller.
     */
    private static MSPAccountGroupUtil instance = null;

    public static synchronized MSPAccountGroupUtil getInstance() {
        if (instance == null) {
            instance = new MSPAccountGroupUtil();
        }
        return instance;
    }

    /**
     * A null criteria reads every group.
     */
    private DataObject groups(Criteria criteria) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AccountGroupsDefinition"));
        sq.addSelectColumn(Column.getColumn("AccountGroupsDefinition", "*"));
        if (criteria != null) {
            sq.setCriteria(criteria);
        }
        // Ascending by name; the LinkedHashMap and JSON results below keep this order.
        sq.addSortColumn(new SortColumn(Column.getColumn("AccountGroupsDefinition", "GROUPNAME"), true));
        return DataAccessUtil.getInstance().get(sq);
    }

    /** Group id -> name of every group; without the all-accounts groups unless withAllAccountsGroups. */
    public Map<Long, String> getAllAccountGroups(Boolean withAllAccountsGroups) throws Exception {
        // Null or FALSE leaves out the groups whose ALL_ACCOUNTS is true; only TRUE keeps every
        // group.
        Criteria criteria = Boolean.TRUE.equals(withAllAccountsGroups) ? null : new Criteria(Column.getColumn("AccountGroupsDefinition", "ALL_ACCOUNTS"), Boolean.FALSE, QueryConstants.EQUAL);
        Map<Long, String> map = new LinkedHashMap<Long, String>();
        DataObject dobj = groups(criteria);
        // An empty result may hold no table, so the check avoids reading rows from it, and the map
        // is then empty.
        if (dobj.containsTable("AccountGroupsDefinition")) {
            Iterator it = dobj.getRows("AccountGroupsDefinition");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                map.put(Long.valueOf(row.get("GROUPID").toString()), (String) row.get("GROUPNAME"));
            }
        }
        return map;
    }

    /** Whether one of the groups is for all accounts. */
    public Boolean isContainsAllAccAgs(Long[] groupIds) throws Exception {
        if (groupIds == null || groupIds.length == 0) {
            return Boolean.FALSE;
        }
        // Matches any given id whose group is flagged for all accounts; one such row is enough for
        // TRUE.
        Criteria criteria = new Criteria(Column.getColumn("AccountGroupsDefinition", "GROUPID"), groupIds, QueryConstants.IN)
                .and(new Criteria(Column.getColumn("AccountGroupsDefinition", "ALL_ACCOUNTS"), Boolean.TRUE, QueryConstants.EQUAL));
        return !groups(criteria).isEmpty();
    }

    /** Accounts of the groups, each once. */
    public Long[] getAccountIdsOfAccountGroups(Long[] groupIds) throws Exception {
        List<Long> accounts = new ArrayList<Long>();
        // Null or empty ids give an empty array without a query.
        if (groupIds == null || groupIds.length == 0) {
            return new Long[0];
        }
        DataObject dobj = DataAccessUtil.getInstance().get("AccountGroupsAccountMapping", new Criteria(Column.getColumn("AccountGroupsAccountMapping", "GROUPID"), groupIds, QueryConstants.IN));
        if (dobj.containsTable("AccountGroupsAccountMapping")) {
            Iterator it = dobj.getRows("AccountGroupsAccountMapping");
            while (it.hasNext()) {
                Long accountId = Long.valueOf(((Row) it.next()).get("ACCOUNTID").toString());
                // List.contains keeps each account once, in order of first appearance, so an
                // account in two groups is listed once.
                if (!accounts.contains(accountId)) {
                    accounts.add(accountId);
                }
            }
        }
        return accounts.toArray(new Long[0]);
    }

    /** The accounts of the given groups ([{id} or {name}]) as [{id, name}]. */
    public JSONArray getAccountJsonOfAccountGroup(JSONArray accountGroups) throws Exception {
        // Name to id over every group, all-accounts groups included; when two groups share a name,
        // the one read later stays in the map.
        Map<String, Long> byName = new LinkedHashMap<String, Long>();
        for (Map.Entry<Long, String> entry : getAllAccountGroups(Boolean.TRUE).entrySet()) {
            byName.put(entry.getValue(), entry.getKey());
        }
        List<Long> groupIds = new ArrayList<Long>();
        for (int i = 0; i < accountGroups.length(); i++) {
            JSONObject group = accountGroups.optJSONObject(i);
            if (group == null) {
                continue;
            }
            // An id is taken as given, number or text, through toString; a name unknown to the map
            // yields null and the entry is skipped, as are entries that are not objects.
            Long id = group.has("id") ? Long.valueOf(group.get("id").toString()) : byName.get(group.optString("name"));
            if (id != null) {
                groupIds.add(id);
            }
        }
        JSONArray accounts = new JSONArray();
        // Duplicates across groups are already removed; each account's name is looked up
        // separately.
        for (Long accountId : getAccountIdsOfAccountGroups(groupIds.toArray(new Long[0]))) {
            accounts.put(new JSONObject().put("id", accountId.toString()).put("name", AccountUtil.getInstance().getAccountName(accountId)));
        }
        return accounts;
    }

    /** The groups for all accounts, as [{id, name}]. */
    public JSONArray getGlobalAGs() throws Exception {
        JSONArray array = new JSONArray();
        // Reuses the sorted helper, so the groups come out in name order.
        DataObject dobj = groups(new Criteria(Column.getColumn("AccountGroupsDefinition", "ALL_ACCOUNTS"), Boolean.TRUE, QueryConstants.EQUAL));
        if (dobj.containsTable("AccountGroupsDefinition")) {
            Iterator it = dobj.getRows("AccountGroupsDefinition");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                // The id is sent as text; the name is sent as stored.
                array.put(new JSONObject().put("id", row.get("GROUPID").toString()).put("name", row.get("GROUPNAME")));
            }
        }
        return array;
    }
}
