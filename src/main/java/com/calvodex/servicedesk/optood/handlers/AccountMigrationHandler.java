/*
 * Prepares account records for migration: it marks the first batch in its metadata, reports
 * problems found before migrating, and rewrites each account JSON. setUdfFieldsMap fills the
 * inherited udfFieldsMap. Its keys are generated names such as udf_sline_<attribute id> and its
 * values are target field names. getTransformedEntityData reads that map and drops any
 * user-defined field key it lacks, so the map must be built before accounts are transformed.
 * getUdfModuleList and getUDFCriteria feed the attribute query in setUdfFieldsMap, and
 * getOPtoODAtrributeMap supplies the source-to-target attribute renames.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.calvodex.sdpod.v3api.utils.DButilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountMigrationHandler extends DefaultEntityMigrationHandler {
  private static Logger logger = Logger.getLogger(AccountMigrationHandler.class.getName());

  public AccountMigrationHandler() {
    logger.log(Level.INFO, "AccountMigrationHandler instantiated");
  }

  public JSONObject getMetaDataJSON(String url, String entityName) {
    JSONObject jObj = super.getMetaDataJSON(url, entityName);

    // A missing or zero last processed ID is treated as the start of the run, so only the first
    // batch's metadata carries isFirstEntity=true. Later batches leave the key absent rather than
    // setting it to false.
    if ((this.entityDetails.getLastProcessedID() == null) || (this.entityDetails.getLastProcessedID().longValue() == 0L)) {
      jObj.put("isFirstEntity", Boolean.valueOf(true));
    }
    return jObj;
  }

  /**
   * Returns one problem entry per issue, each with entity_id, field_name and message; an empty
   * array means nothing was found. Two separate queries run: a count of accounts joined to
   * organizations, and a per-account check of the address door number.
   */
  public JSONArray getPreValidationResults()
          throws Exception
  {
    JSONArray toReturnArray = new JSONArray();
    Table tb = Table.getTable("AccountDefinition");
    SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
    Join join = new Join("AccountDefinition", "SDOrganization", new String[]{"ORG_ID"}, new String[]{"ORG_ID"}, 1);

    sqImpl.addJoin(join);
    Column col = Column.getColumn("AccountDefinition", "ORG_ID");
    sqImpl.addSelectColumn(col.count());

    // The comparison is strict, so exactly 500 accounts passes while 501 adds a single entry. That
    // entry uses entity_id 0 because it concerns the whole set rather than one account.
    long count = DButilities.getInstance().executeAndGetCountFromDB(sqImpl, 1);
    if (count > 500L)
    {
      JSONObject jObj = new JSONObject();
      jObj.put("entity_id", Long.valueOf(0L));
      jObj.put("field_name", "Account Limit Reached");
      jObj.put("message", "No of Account to get migrated is 500. This migration process has more than 500 Account.");
      toReturnArray.put(jObj);
    }

    // A fresh query is built instead of reusing the count query, whose select list holds only the
    // COUNT column.
    sqImpl = new SelectQueryImpl(tb);
    join = new Join("AccountDefinition", "SDOrganization", new String[]{"ORG_ID"}, new String[]{"ORG_ID"}, 1);

    sqImpl.addJoin(join);
    join = new Join("SDOrganization", "SDOrgPostalAddr", new String[]{"ORG_ID"}, new String[]{"ORG_ID"}, 1);

    sqImpl.addJoin(join);
    join = new Join("SDOrgPostalAddr", "AaaPostalAddress", new String[]{"POSTALADDR_ID"}, new String[]{"POSTALADDR_ID"}, 1);

    sqImpl.addJoin(join);

    sqImpl.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_ID"));
    sqImpl.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
    sqImpl.addSelectColumn(Column.getColumn("SDOrgPostalAddr", "ORG_ID"));
    sqImpl.addSelectColumn(Column.getColumn("SDOrgPostalAddr", "POSTALADDR_ID"));
    sqImpl.addSelectColumn(Column.getColumn("AaaPostalAddress", "POSTALADDR_ID"));
    sqImpl.addSelectColumn(Column.getColumn("AaaPostalAddress", "DOOR_NO"));

    // LENGTH(DOOR_NO) is given an alias so it can serve as the left side of the criterion below;
    // only rows satisfying that length comparison come back.
    Column doorNoCol = Column.createFunction("LENGTH", new Object[] { Column.getColumn("AaaPostalAddress", "DOOR_NO") });
    doorNoCol.setColumnAlias("LENGTH");

    Criteria crit = new Criteria(doorNoCol, Integer.valueOf(10), 5);
    sqImpl.setCriteria(crit);

    DataObject dObj = DataAccessUtil.getInstance().get(sqImpl);

    // Each AccountDefinition row left after the criterion yields one entry keyed by its ORG_ID.
    // When no row matches, the table is absent and nothing is added.
    if (dObj.containsTable("AccountDefinition")) {
      Iterator itr = dObj.getRows("AccountDefinition");
      while (itr.hasNext()) {
        Row row = (Row)itr.next();
        Long orgId = (Long)row.get("ORG_ID");
        JSONObject jObj = new JSONObject();
        jObj.put("entity_id", orgId);
        jObj.put("field_name", "Door No length");
        jObj.put("message", "Door no for Account address is too large");
        toReturnArray.put(jObj);
      }
    }
    return toReturnArray;
  }

  /**
   * Lists the two logo fields reported as HTML fields; the same two keys get the Default-to-null
   * handling in getTransformedEntityData.
   */
  public ArrayList<String> getHTMLFieldNames() {
    ArrayList<String> htmlFieldNames = new ArrayList();
    htmlFieldNames.add("header_logo");
    htmlFieldNames.add("login_logo");
    return htmlFieldNames;
  }

  /**
   * Replaces the object under the account key with a rewritten copy and returns the same outer
   * entityJson. Keys are read from the untouched accountJson while edits go to the copy, so adding
   * is_msp or replacing accountudf_fields never changes the key set being iterated.
   */
  public JSONObject getTransformedEntityData(JSONObject entityJson) throws Exception {
    super.getTransformedEntityData(entityJson);
    JSONObject accountJson = entityJson.getJSONObject("account");
    JSONObject modifiedJson = new JSONObject(accountJson.toString());
    Long mspACId = MSPFactory.getAccountUtil().getMSPOrganization();
    Iterator iterator = accountJson.keys();
    while (iterator.hasNext()) {
      String key = (String)iterator.next();
      String modifiedKey = key;

      if (("login_logo".equals(key)) || ("header_logo".equals(key))) {
        String loginLogo = modifiedJson.getString(key);
        // A logo value of Default becomes JSON null; any other value is written back unchanged.
        if ("Default".equals(loginLogo))
          modifiedJson.put(key, JSONObject.NULL);
        else {
          modifiedJson.put(key, loginLogo);
        }
      }
      else if ("website".equals(key)) {
        String website = modifiedJson.optString(key);
        if ((website != null) && (!"".equals(website)) && (website.indexOf("https://") != 0)) {
          if (website.indexOf("http://") == 0)
            website = "https://" + website.substring(7);
          else if (website.indexOf("http://") != 0) {
            website = "https://" + website;
          }
        }
        modifiedJson.put(modifiedKey, website);
      }
      else if ("id".equals(key)) {
        // The account ID arrives as a string, and a non-numeric value throws
        // NumberFormatException. is_msp is true only when the ID equals the MSP organization ID
        // fetched once before the loop.
        String id = modifiedJson.getString(key);
        Long acId = new Long(id);
        modifiedJson.put("is_msp", mspACId.equals(acId));
      }
      else if ("accountudf_fields".equals(key))
      {
        // Builds a new UDF object that holds only keys present in udfFieldsMap, each renamed to
        // its mapped target name. Unmapped keys are dropped, and null values are kept under the
        // new name without cleaning.
        JSONObject udf_fields = (JSONObject)modifiedJson.get(key);

        JSONObject modifiedJson1 = new JSONObject();

        Iterator<String> keys = udf_fields.keys();
        while (keys.hasNext()) {
          String key1 = (String)keys.next();

          if (this.udfFieldsMap.get(key1) != null) {
            Object value = udf_fields.get(key1);
            if ((value != null) && (value != JSONObject.NULL))
            {
              // A pick-list value is cleaned as a single string. A multi-select array is cleaned
              // element by element in place within the copied object.
              if (key1.startsWith("udf_pick_")) {
                value = removeInvalidCharsInUDFOptions(value.toString());
              }
              else if (key1.startsWith("udf_multiselect_")) {
                JSONArray jsonArray = (JSONArray)value;
                for (int i = 0; i < jsonArray.length(); i++) {
                  jsonArray.put(i, removeInvalidCharsInUDFOptions(jsonArray.getString(i)));
                }

              }

              // Only string values of single-line and multi-line fields get the safe-string
              // conversion; values under other prefixes are left as they are.
              if (((value instanceof String)) && ((key1.startsWith("udf_sline_")) || (key1.startsWith("udf_mline_"))))
              {
                value = convertToODSDPSafeString(value.toString());
              }
            }
            modifiedJson1.put((String)this.udfFieldsMap.get(key1), value);
          }

        }

        modifiedJson.put("accountudf_fields", modifiedJson1);
      }
    }
    entityJson.put("account", modifiedJson);
    return entityJson;
  }

  /**
   * Keys are source attribute names and values are target names. login_logo, header_logo and
   * website among the targets are the keys that getTransformedEntityData handles specially.
   */
  public Map<String, String> getOPtoODAtrributeMap() throws Exception {
    Map renamedAttributes = new HashMap();
    renamedAttributes.put("sendername", "support_name");
    renamedAttributes.put("log_logo", "login_logo");
    renamedAttributes.put("weburl", "website");
    renamedAttributes.put("postalcode", "postal_code");
    renamedAttributes.put("domain_name", "domain");
    renamedAttributes.put("head_logo", "header_logo");
    renamedAttributes.put("doornumber", "door_no");
    renamedAttributes.put("emailid", "email_id");
    renamedAttributes.put("site", "sites");
    renamedAttributes.put("supportmailaddress", "support_email");
    return renamedAttributes;
  }

  /**
   * Returns a single module entry. setUdfFieldsMap uses its module value to fetch the target UDF
   * fields and skips any entry without one.
   */
  public List<Map<String, String>> getUdfModuleList() throws Exception {
    List udfModuleMap = new ArrayList();
    Map udfMap = new HashMap();
    udfMap.put("module", "CUSTOMER");
    udfMap.put("tablename", "AccountCI*");
    udfModuleMap.add(udfMap);
    return udfModuleMap;
  }

  public Criteria getUDFCriteria() throws Exception {
    // Restricts the Attributes query in setUdfFieldsMap by matching COLUMNNAME against the pattern
    // *ATTRIBUTE_*. Returning null instead would leave that query unfiltered.
    Criteria crit = new Criteria(Column.getColumn("Attributes", "COLUMNNAME"), "*ATTRIBUTE_*", 2);
    return crit;
  }

  /**
   * Each source attribute gets a generated key built from its field type, data type and ID. That
   * key is mapped to the target field whose name equals the attribute name after safe-string
   * conversion. Nothing is added when the target module returns no UDF fields.
   */
  public void setUdfFieldsMap() throws Exception {
    logger.log(Level.INFO, "AccountMigrationHandler setUdfFieldsMap() instantiated");
    List<Map<String, String>> udfModuleMap = getUdfModuleList();
    for (Map udfMap : udfModuleMap) {
      if (udfMap.get("module") != null) {
        SelectQuery attributeSq = new SelectQueryImpl(Table.getTable("Attributes"));
        attributeSq.addJoin(new Join("Attributes", "Datatype", new String[] { "DATATYPEID" }, new String[] { "DATATYPEID" }, 1));
        attributeSq.addSelectColumn(Column.getColumn("Attributes", "ATTRIBUTEID"));
        attributeSq.addSelectColumn(Column.getColumn("Attributes", "ATTRIBUTE"));
        attributeSq.addSelectColumn(Column.getColumn("Attributes", "TYPEOFFIELD"));
        attributeSq.addSelectColumn(Column.getColumn("Attributes", "COLUMNNAME"));
        attributeSq.addSelectColumn(Column.getColumn("Attributes", "DATATYPEID"));
        attributeSq.addSelectColumn(Column.getColumn("Datatype", "DATATYPEID"));
        attributeSq.addSelectColumn(Column.getColumn("Datatype", "DATATYPE"));
        Criteria crit = getUDFCriteria();
        if (crit != null) {
          attributeSq.setCriteria(crit);
        }
        DataObject dob = DataAccessUtil.getInstance().get(attributeSq);
        if (dob.containsTable("Attributes")) {
          JSONObject udfFieldsJson = getODUdfFieldsJSON((String)udfMap.get("module"));
          if (udfFieldsJson.length() > 0) {
            Iterator itr = dob.getRows("Attributes");
            while (itr.hasNext())
            {
              Row row = (Row)itr.next();
              String attributeId = ((Long)row.get("ATTRIBUTEID")).toString();
              // The alias is converted before the lookup, so it is compared with the target field
              // names in converted form.
              String aliasName = convertToODSDPSafeString((String)row.get("ATTRIBUTE"));
              Integer dataTypeId = (Integer)row.get("DATATYPEID");
              String dataType = null;
              if (dataTypeId != null) {
                // The data type name is read from the Datatype rows already fetched in the same
                // DataObject, so no extra query runs. A null DATATYPEID leaves dataType null.
                Criteria dataTypeCrit = new Criteria(Column.getColumn("Datatype", "DATATYPEID"), dataTypeId, 0);
                dataType = (String)dob.getValue("Datatype", "DATATYPE", dataTypeCrit);
              }
              String fieldType = (String)row.get("TYPEOFFIELD");
              // Chooses the key prefix. A single-line field with data type Long gives udf_long_,
              // so attribute 301 becomes udf_long_301; DateTime gives udf_date_. Pick-list and
              // Radio give udf_pick_. A type matching no branch keeps its raw TYPEOFFIELD text as
              // the key.
              if ("single-line".equals(fieldType)) {
                fieldType = "udf_sline_" + attributeId;
                if ("Long".equals(dataType)) {
                  fieldType = "udf_long_" + attributeId;
                } else if ("DateTime".equals(dataType)) {
                  fieldType = "udf_date_" + attributeId;
                }
              } else if ("multi-line".equals(fieldType)) {
                fieldType = "udf_mline_" + attributeId;
              } else if (("pick-list".equals(fieldType)) || ("Radio".equals(fieldType))) {
                fieldType = "udf_pick_" + attributeId;
              } else if (("Date/Time".equals(fieldType)) || ("Date/Time Field".equals(fieldType)) || ("DateTime".equals(dataType))) {
                fieldType = "udf_date_" + attributeId;
              } else if (("Numeric".equals(fieldType)) || ("Numeric Field".equals(fieldType)) || ("Long".equals(dataType)))
              {
                fieldType = "udf_long_" + attributeId;
              }

              // An attribute without a matching target field is only logged, so its values are
              // later dropped by getTransformedEntityData.
              if (udfFieldsJson.has(aliasName))
                this.udfFieldsMap.put(fieldType, (String)udfFieldsJson.get(aliasName));
              else {
                logger.log(Level.INFO, "ERROR : udf field not imported in OD. Field name ::{0}", new Object[] { aliasName });
              }
            }
          }
        }
      }
    }
    logger.log(Level.INFO, "UDFMap for OP and OD Account udf fields  :::::::::::::::::: {0}", new Object[] { this.udfFieldsMap });
  }
}
