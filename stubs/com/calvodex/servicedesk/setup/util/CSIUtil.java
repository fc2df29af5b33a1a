// Stand-in for the service-desk platform's CSIUtil: the category, subcategory and item ("CSI") choices of the forms
// (CategoryDefinition, SubCategoryDefinition, ItemDefinition), kept in the cache, and the allowed values of those fields.
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.SDQueryUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.utils.V3Overrides;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CSIUtil {

    /** The MSP class registered in place of this one (v3api-overrides.properties), else this one. */
    public static CSIUtil getInstance() throws Exception {
        return (CSIUtil) V3Overrides.newInstance(CSIUtil.class);
    }

    /** The cache key of the choices: one per csi_model input of the call. */
    protected String getCacheKey() throws Exception {
        JSONObject input = APIContext.getAPIRequest() == null ? null : APIContext.getAPIRequest().inputData.getInputJSON();
        return "CSI_MODEL" + (input == null || !input.has("csi_model") ? "" : "_" + input.get("csi_model"));
    }

    protected SelectQueryImpl getModifiedQueryForCSI(SelectQueryImpl sql) throws Exception {
        return sql;
    }

    protected List getModifiedTableNameForCSI(List tableNames) throws Exception {
        return tableNames;
    }

    protected JSONObject getModifiedCategoryObj(JSONObject categoryobj) throws Exception {
        return categoryobj;
    }

    /**
     * The categories (getModifiedQueryForCSI, each through getModifiedCategoryObj), each with its subcategories and their
     * items; read once per cache key and kept until one of the tables (getModifiedTableNameForCSI) is written.
     */
    public JSONArray getCSIModel() throws Exception {
        String key = getCacheKey();
        Object cached = SDCacheUtil.getFromCache(key);
        if (cached == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CategoryDefinition"));
            sql.addSelectColumn(Column.getColumn("CategoryDefinition", "*"));
            sql.setCriteria(new Criteria(Column.getColumn("CategoryDefinition", "CATEGORYID"), null, QueryConstants.NOT_EQUAL));
            sql.addSortColumn(new SortColumn(Column.getColumn("CategoryDefinition", "CATEGORYNAME"), true));
            JSONArray categories = new JSONArray();
            Iterator<Row> rows = DataAccess.get(getModifiedQueryForCSI(sql)).getRows("CategoryDefinition");
            while (rows.hasNext()) {
                Row row = rows.next();
                JSONArray subcategories = new JSONArray();
                for (Object[] sub : SDQueryUtil.rows("SELECT SUBCATEGORYID, NAME FROM SubCategoryDefinition WHERE CATEGORYID = ? ORDER BY NAME", row.get("CATEGORYID"))) {
                    JSONArray items = new JSONArray();
                    for (Object[] item : SDQueryUtil.rows("SELECT ITEMID, NAME FROM ItemDefinition WHERE SUBCATEGORYID = ? ORDER BY NAME", sub[0])) {
                        items.put(new JSONObject().put("id", item[0].toString()).put("name", item[1]));
                    }
                    subcategories.put(new JSONObject().put("id", sub[0].toString()).put("name", sub[1]).put("items", items));
                }
                categories.put(getModifiedCategoryObj(new JSONObject().put("id", row.get("CATEGORYID").toString())
                        .put("name", row.get("CATEGORYNAME")).put("subcategories", subcategories)));
            }
            cached = categories.toString();
            SDCacheUtil.addToCache(key, cached, getModifiedTableNameForCSI(new ArrayList<>(Arrays.asList("CategoryDefinition", "SubCategoryDefinition", "ItemDefinition"))));
        }
        return new JSONArray((String) cached);
    }

    /** The categories a field referring to categories offers the user, for the account of the entity: all here. */
    public Criteria getUsersAssociatedCategory(Criteria baseCrit, Long userId, Long accountID) throws Exception {
        return baseCrit;
    }

    public Criteria getUsersAssociatedSubCategory(Criteria baseCrit, Long userId, Long accountID) throws Exception {
        return baseCrit;
    }

    public Criteria getUsersAssociatedItems(Criteria baseCrit, Long userId, Long accountID) throws Exception {
        return baseCrit;
    }

    /** The account of the entity whose field's allowed values are asked (its "account" reference), or null. */
    public static Long accountOf(Object entityData) {
        JSONObject account = entityData instanceof JSONObject ? ((JSONObject) entityData).optJSONObject("account") : null;
        return account == null || account.isNull("id") || !account.has("id") ? null : Long.valueOf(account.get("id").toString());
    }
}
