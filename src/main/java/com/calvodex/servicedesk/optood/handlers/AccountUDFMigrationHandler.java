/*
 * Migrates the definitions of account user-defined fields rather than their values, turning each
 * source attribute into a JSON field description. getTotalCount and getNextBatch page through
 * attribute IDs using the shared entityTableName and entityColumnName. getTotalCount assigns those
 * fields and getNextBatch reads them, so getTotalCount must run first. getData loads one attribute
 * by the current primary key through getAccountUDFArray, which also produces the total count.
 * handleODInvalidChars converts the name field inside array values of an entity object.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.util.OPtoODConstants;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountUDFMigrationHandler extends UDFMigrationHandler
{
  /**
   * Returns fresh metadata naming only the udf_field entity, without calling the inherited method;
   * getData wraps its result under the same key.
   */
  public JSONObject getMetaDataJSON(String url, String entityName)
  {
    JSONObject meta = new JSONObject();
    meta.put("entity", "udf_field");
    return meta;
  }

  /**
   * Lists the fields that handleODInvalidChars converts to safe strings.
   */
  public ArrayList<String> getODSDPSafeStrFields() throws Exception {
    ArrayList list = new ArrayList();
    list.add("name");
    return list;
  }

  /**
   * Ignores the passed query and builds a new one from PortalAccounts through CI, CITypeAttribute
   * and Attributes. Datatype and PicklistValues are joined as well, so getAccountUDFArray reads
   * data types and pick-list options from one DataObject without further queries.
   */
  public SelectQueryImpl getEntitySelectQuery(SelectQueryImpl sql)
          throws Exception
  {
    sql = new SelectQueryImpl(Table.getTable("PortalAccounts"));
    sql.addJoin(new Join("PortalAccounts", "CI", new String[] { "CIID" }, new String[] { "CIID" }, 1));

    sql.addJoin(new Join("CI", "CITypeAttribute", new String[] { "CITYPEID" }, new String[] { "CITYPEID" }, 1));

    sql.addJoin(new Join("CITypeAttribute", "Attributes", new String[] { "ATTRIBUTEID" }, new String[] { "ATTRIBUTEID" }, 1));

    sql.addJoin(new Join("Attributes", "Datatype", new String[] { "DATATYPEID" }, new String[] { "DATATYPEID" }, 1));

    sql.addJoin(new Join("Attributes", "PicklistValues", new String[] { "ATTRIBUTEID" }, new String[] { "ATTRIBUTEID" }, 1));

    sql.addSelectColumn(Column.getColumn("Attributes", "ATTRIBUTE"));
    sql.addSelectColumn(Column.getColumn("Attributes", "ATTRIBUTEID"));
    sql.addSelectColumn(Column.getColumn("Attributes", "COLUMNNAME"));
    sql.addSelectColumn(Column.getColumn("Attributes", "ISDELETABLE"));
    sql.addSelectColumn(Column.getColumn("Attributes", "DEFAULT_VALUE"));
    sql.addSelectColumn(Column.getColumn("Attributes", "DATATYPEID"));
    sql.addSelectColumn(Column.getColumn("Attributes", "TYPEOFFIELD"));
    sql.addSelectColumn(Column.getColumn("Datatype", "DATATYPEID"));
    sql.addSelectColumn(Column.getColumn("Datatype", "DATATYPE"));
    sql.addSelectColumn(Column.getColumn("PicklistValues", "PICKLISTID"));
    sql.addSelectColumn(Column.getColumn("PicklistValues", "ATTRIBUTEID"));
    sql.addSelectColumn(Column.getColumn("PicklistValues", "VALUE"));

    return sql;
  }

  public Long getTotalCount() throws Exception
  {
    // These assignments set the table and key column that getNextBatch pages over.
    this.entityTableName = "Attributes";
    this.entityColumnName = "ATTRIBUTEID";
    Criteria crit = null;

    // With a null criterion, every attribute reached by the joins is counted, one for each
    // Attributes row in the result.
    JSONArray accountUdfArr = getAccountUDFArray(crit);

    int udfLen = accountUdfArr.length();
    Long totalCount = new Long(udfLen);

    return totalCount;
  }

  /**
   * Returns up to OPtoODConstants.BATCH_SIZE attribute IDs, sorted on ATTRIBUTEID. When a last
   * processed ID exists, a criterion on it limits the rows; without one, the batch starts from the
   * beginning. An empty list results when the query returns no Attributes rows.
   */
  public ArrayList<Long> getNextBatch()
          throws Exception
  {
    Long lastProcessedID = Long.valueOf(0L);
    Criteria criteria = null;
    ArrayList entityIdList = new ArrayList();

    SelectQueryImpl entityQuery = new SelectQueryImpl(Table.getTable(this.entityTableName));

    entityQuery = getEntitySelectQuery(entityQuery);
    entityQuery.addSelectColumn(Column.getColumn(this.entityTableName, this.entityColumnName));
    entityQuery.addSortColumn(new SortColumn(Column.getColumn(this.entityTableName, this.entityColumnName), false));

    if (this.entityDetails.getLastProcessedID() != null) {
      lastProcessedID = this.entityDetails.getLastProcessedID();
      criteria = new Criteria(Column.getColumn(this.entityTableName, this.entityColumnName), lastProcessedID, 7);
    }

    if (criteria != null) {
      // Any criterion already on the query is combined with the paging criterion, so neither is
      // lost.
      criteria = entityQuery.getCriteria() != null ? criteria.and(entityQuery.getCriteria()) : criteria;

      entityQuery.setCriteria(criteria);
    }

    Range range = new Range(1, OPtoODConstants.BATCH_SIZE);

    entityQuery.setRange(range);

    DataObject dob = DataAccessUtil.getInstance().get(entityQuery);
    if (dob.containsTable(this.entityTableName)) {
      Iterator itr = dob.getRows(this.entityTableName);
      while (itr.hasNext()) {
        Row row = (Row)itr.next();
        entityIdList.add((Long)row.get(this.entityColumnName));
      }
    }
    return entityIdList;
  }

  public JSONObject getData(EntityDetailsForm parentEntityDetails)
          throws Exception
  {
    // Loads only the attribute whose ID is the current primary key; if none matches,
    // getJSONObject(0) throws JSONException.
    Criteria crit = new Criteria(Column.getColumn("Attributes", "ATTRIBUTEID"), this.entityDetails.getPrimaryKeyValue(), 0);
    JSONArray accountUdfJsonArr = getAccountUDFArray(crit);
    JSONObject acUDFJson = accountUdfJsonArr.getJSONObject(0);
    JSONObject jsonObj = new JSONObject();
    jsonObj.put("udf_field", acUDFJson);
    return jsonObj;
  }

  /**
   * Builds one field description per Attributes row. Single-line maps to Single Line, or to
   * Numeric Field for data type Long, or to Date/Time Field for DateTime. Pick-list maps to Pick
   * List and multi-line to Multi Line, and any other type gives an empty field_type.
   */
  public JSONArray getAccountUDFArray(Criteria criteria) throws Exception
  {
    SelectQueryImpl sqImpl = null;
    sqImpl = getEntitySelectQuery(sqImpl);
    sqImpl.setCriteria(criteria);

    DataObject dobj = DataAccessUtil.getInstance().get(sqImpl);
    JSONArray acUdfArray = new JSONArray();

    Iterator itr = dobj.getRows("Attributes");
    while (itr.hasNext()) {
      Row row = (Row)itr.next();
      JSONObject json = new JSONObject();
      Long attributeId = row.getLong("ATTRIBUTEID");
      String attribute = row.getString("ATTRIBUTE");
      String typeOfField = row.getString("TYPEOFFIELD");
      String defaultVal = row.getString("DEFAULT_VALUE");
      boolean isDeletable = row.getBoolean("ISDELETABLE");
      String fieldType = "";

      boolean isDefaultValueNeeded = true;

      if ("single-line".equals(typeOfField)) {
        fieldType = "Single Line";
        int dataTypeId = row.getInt("DATATYPEID");
        Criteria crit = new Criteria(Column.getColumn("Datatype", "DATATYPEID"), Integer.valueOf(dataTypeId), 0);

        // The data type comes from the Datatype rows in the same DataObject, matched by this
        // attribute's DATATYPEID.
        Row dataTypeRow = dobj.getRow("Datatype", crit);
        String dataType = dataTypeRow.getString("DATATYPE");
        if ("Long".equals(dataType)) {
          fieldType = "Numeric Field";
        } else if ("DateTime".equals(dataType)) {
          fieldType = "Date/Time Field";
          // Date/Time fields get an allowed_days constraint listing all seven days, and no
          // default_value is written for them.
          JSONArray constraintsJSONArr = new JSONArray();
          JSONObject constraintsJson = new JSONObject();
          JSONArray constraintsValJSONArr = new JSONArray();
          constraintsValJSONArr.put("sunday");
          constraintsValJSONArr.put("monday");
          constraintsValJSONArr.put("tuesday");
          constraintsValJSONArr.put("wednesday");
          constraintsValJSONArr.put("thursday");
          constraintsValJSONArr.put("friday");
          constraintsValJSONArr.put("saturday");
          constraintsJson.put("constraint_value", constraintsValJSONArr);
          constraintsJson.put("constraint_name", "allowed_days");
          constraintsJSONArr.put(constraintsJson);
          json.put("constraints", constraintsJSONArr);
          isDefaultValueNeeded = false;
        }
      }
      else if ("pick-list".equals(typeOfField)) {
        fieldType = "Pick List";
        JSONArray pickListArr = new JSONArray();
        // Pick-list options are the PicklistValues rows for this attribute, each used as both
        // display value and value. allowed_values is omitted when there are none.
        Criteria crit = new Criteria(Column.getColumn("PicklistValues", "ATTRIBUTEID"), attributeId, 0);
        Iterator itr1 = dobj.getRows("PicklistValues", crit);
        while (itr1.hasNext()) {
          Row pickListRow = (Row)itr1.next();
          String pickListValue = pickListRow.getString("VALUE");
          JSONObject pickListJson = new JSONObject();
          pickListJson.put("display_value", pickListValue);
          pickListJson.put("value", pickListValue);
          pickListArr.put(pickListJson);
        }
        if (pickListArr.length() > 0) {
          json.put("allowed_values", pickListArr);
        }
      }
      else if ("multi-line".equals(typeOfField)) {
        fieldType = "Multi Line";
      }

      json.put("id", attributeId);
      json.put("name", attribute);
      json.put("udf_module", "CUSTOMER");
      json.put("field_type", fieldType);
      json.put("only_numeric", false);
      json.put("encrypted", false);
      json.put("pii", false);
      // to_delete copies ISDELETABLE, while only_numeric, encrypted and pii are always false.
      json.put("to_delete", isDeletable);
      if (isDefaultValueNeeded) {
        json.put("default_value", defaultVal);
      }
      acUdfArray.put(json);
    }
    return acUdfArray;
  }

  /**
   * Walks every key except meta and handles only values that are JSONArrays. In every element of
   * such an array, each listed safe-string field that is present and not null is converted; all
   * other values are left untouched.
   */
  public void handleODInvalidChars(JSONObject entityData) throws Exception
  {
    Iterator keys = entityData.keys();
    while (keys.hasNext()) {
      String key = (String)keys.next();

      if ("meta".equals(key)) {
        continue;
      }

      if ((entityData.get(key) instanceof JSONArray)) {
        JSONArray entityJSONArr = (JSONArray)entityData.get(key);
        JSONObject entityJSON = entityJSONArr.getJSONObject(0);

        for (int i = 0; i < entityJSONArr.length(); i++)
        {
          entityJSON = entityJSONArr.getJSONObject(i);

          for (String safeStringField : getODSDPSafeStrFields())
          {
            if ((entityJSON.has(safeStringField)) && (entityJSON.get(safeStringField) != null) && (entityJSON.get(safeStringField) != JSONObject.NULL))
            {
              String str = entityJSON.optString(safeStringField);
              entityJSON.put(safeStringField, convertToODSDPSafeString(str));
            }
          }
        }
      }
    }
  }
}
