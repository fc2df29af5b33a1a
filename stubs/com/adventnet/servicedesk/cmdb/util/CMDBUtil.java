// Stand-in for the service-desk platform's CMDBUtil: CI types (table CIType), CIs (CI, PortalAccounts) and their
// additional attributes (Attributes, CITypeAttribute, a pick list's values in PicklistValues). Attribute data types are rows of Datatype.
package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.form.AddCIForm;
import com.adventnet.servicedesk.setup.form.TechnicianDefForm;
import com.adventnet.servicedesk.utils.SDQueryUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public class CMDBUtil {
    private static CMDBUtil instance = new CMDBUtil();

    public static CMDBUtil getInstance() {
        return instance;
    }

    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, 0);
    }

    public boolean isCMDBEnabled(HttpServletRequest request) {
        return ServiceDeskUtil.getInstance().isModuleEnabled("CMDB");
    }

    /** The CI type that stands for a built-in one (CIType.MAPTO), or the built-in type itself. */
    public String getEditedCIType(String ciType) {
        String edited = SDQueryUtil.stringValue("SELECT TYPENAME FROM CIType WHERE LOWER(MAPTO) = LOWER(?)", ciType);
        return edited != null ? edited : ciType;
    }

    public Long getCITypeId(String ciTypeName) {
        return SDQueryUtil.longValue("SELECT COALESCE(CITYPEID, TYPEID) FROM CIType WHERE LOWER(TYPENAME) = LOWER(?)", ciTypeName);
    }

    public String getCIType(Long ciTypeId) {
        return SDQueryUtil.stringValue("SELECT TYPENAME FROM CIType WHERE COALESCE(CITYPEID, TYPEID) = ?", ciTypeId);
    }

    /** The table that holds a CI type's CIs (CIType.VIEWNAME), "CI" when it names none. */
    public static String getCITypeTableName(Long ciTypeId) {
        String table = SDQueryUtil.stringValue("SELECT VIEWNAME FROM CIType WHERE COALESCE(CITYPEID, TYPEID) = ?", ciTypeId);
        return table != null ? table : "CI";
    }

    /** The name shown for a CI: the account it stands for (PortalAccounts). */
    public String getCINameToDisplay(Long ciId) {
        return SDQueryUtil.stringValue("SELECT a.ORG_NAME FROM PortalAccounts p JOIN AccountDefinition a ON a.ORG_ID = p.ACCOUNTID WHERE p.CIID = ?", ciId);
    }

    /** The type name of the CI shown under that name. */
    public String getCITypeName(String ciName) {
        return SDQueryUtil.stringValue("SELECT t.TYPENAME FROM PortalAccounts p JOIN AccountDefinition a ON a.ORG_ID = p.ACCOUNTID"
                + " JOIN CI c ON c.CIID = p.CIID JOIN CIType t ON COALESCE(t.CITYPEID, t.TYPEID) = c.CITYPEID WHERE a.ORG_NAME = ?", ciName);
    }

    /** Users have no CI of their own in these tables. */
    public Long getCIIDForUser(Long userId) {
        return null;
    }

    /** Adds the CI of a technician (its type and site from the form) and answers its rows. */
    public DataObject handleAddCI(TechnicianDefForm form) throws Exception {
        DataObject dobj = DataAccess.constructDataObject();
        Row ci = new Row("CI");
        ci.set("CITYPEID", form.getCiTypeId() != null ? Long.valueOf(form.getCiTypeId()) : null);
        dobj.addRow(ci);
        return DataAccess.add(dobj);
    }

    /** The CI's row with the type of the form, marked changed; the caller writes it. */
    public DataObject updateCIDetails(AddCIForm form, Object attachments, boolean write) throws Exception {
        if (form.getCiId() == null || form.getCiId().isEmpty()) {
            return DataAccess.constructDataObject();
        }
        DataObject dobj = DataAccess.get("CI", eq("CI", "CIID", Long.valueOf(form.getCiId())));
        if (dobj.containsTable("CI") && form.getCiTypeId() != null && !form.getCiTypeId().isEmpty()) {
            Row ci = dobj.getRow("CI");
            ci.set("CITYPEID", Long.valueOf(form.getCiTypeId()));
            dobj.updateRow(ci);
        }
        return write ? DataAccess.update(dobj) : dobj;
    }

    /** Attribute column -> value of the CI attributes the request carries (parameters named by Attributes.COLUMNNAME). */
    public HashMap getCIAttributeValuesAsHashMap(HttpServletRequest request) {
        HashMap map = new HashMap();
        for (Object[] r : SDQueryUtil.rows("SELECT TABLENAME, COLUMNNAME FROM Attributes WHERE COLUMNNAME IS NOT NULL")) {
            String value = request.getParameter((String) r[1]);
            if (value != null) {
                map.put(r[0] + "_" + r[1], value);
            }
        }
        return map;
    }

    public DataObject getCITypeAttrDOFromCache(Long ciTypeId) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("Attributes", "ATTRIBUTEID"),
                SDQueryUtil.column("SELECT ATTRIBUTEID FROM CITypeAttribute WHERE CITYPEID = ?", ciTypeId).toArray(), 8);
        return DataAccess.get("Attributes", crit);
    }

    public static DataObject getAttributeDO(Long attributeId) throws Exception {
        return DataAccess.get("Attributes", eq("Attributes", "ATTRIBUTEID", attributeId));
    }

    public String getDataType(Integer dataTypeId) {
        return dataTypeId == null ? null : SDQueryUtil.stringValue("SELECT DATATYPE FROM Datatype WHERE DATATYPEID = ?", dataTypeId);
    }

    public String getAttributeDataType(Integer dataTypeId) {
        return getDataType(dataTypeId);
    }

    /** The Datatype row of that name (case ignored); the String one for a name it does not hold. */
    private static int dataTypeId(String dataType) {
        Long id = SDQueryUtil.longValue("SELECT DATATYPEID FROM Datatype WHERE LOWER(DATATYPE) = LOWER(?)", dataType);
        return (id != null ? id : SDQueryUtil.longValue("SELECT DATATYPEID FROM Datatype WHERE DATATYPE = ?", "String")).intValue();
    }

    /** Adds an attribute to a CI type (rows of Attributes and CITypeAttribute); its id. */
    public static Long addCIAttribute(String name, String description, String dataType, String fieldType, String[] pickListValues, Long ciTypeId,
            Object unused, String defaultValue) throws Exception {
        Long id = SDQueryUtil.longValue("SELECT COALESCE(MAX(ATTRIBUTEID), 0) + 1 FROM Attributes");
        int typeId = dataTypeId(dataType);
        SDQueryUtil.execute("INSERT INTO Attributes (ATTRIBUTEID, ATTRIBUTE, ATTRIBUTENAME, DESCRIPTION, TYPEOFFIELD, DATATYPEID, DEFAULT_VALUE, TABLENAME, COLUMNNAME, ISDELETABLE)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, TRUE)", id, name, name, description, fieldType, typeId, defaultValue, getCITypeTableName(ciTypeId), "UDF_" + id);
        SDQueryUtil.execute("INSERT INTO CITypeAttribute (ATTRIBUTEID, CITYPEID, ATTRIBUTE, TYPEOFFIELD, DATATYPEID, ISDELETABLE) VALUES (?, ?, ?, ?, ?, TRUE)",
                id, ciTypeId, name, fieldType, (long) typeId);
        addPickListValues(id, pickListValues);
        return id;
    }

    private static void addPickListValues(Long attributeId, String[] values) {
        for (String value : values == null ? new String[0] : values) {
            SDQueryUtil.execute("INSERT INTO PicklistValues (PICKLISTID, ATTRIBUTEID, VALUE) SELECT COALESCE(MAX(PICKLISTID), 0) + 1, ?, ? FROM PicklistValues", attributeId, value);
        }
    }

    /** Updates an attribute from the request (parameters fieldName, description, defaultValue; attribute pickListValues); its id. */
    public static Long updateCIAttribute(HttpServletRequest request, Long attributeId, Long ciTypeId) {
        if (request.getAttribute("pickListValues") != null) {
            SDQueryUtil.execute("DELETE FROM PicklistValues WHERE ATTRIBUTEID = ?", attributeId);
            addPickListValues(attributeId, (String[]) request.getAttribute("pickListValues"));
        }
        String name = request.getParameter("fieldName");
        String description = request.getParameter("description");
        if (name != null) {
            SDQueryUtil.execute("UPDATE Attributes SET ATTRIBUTE = ?, ATTRIBUTENAME = ? WHERE ATTRIBUTEID = ?", name, name, attributeId);
            SDQueryUtil.execute("UPDATE CITypeAttribute SET ATTRIBUTE = ? WHERE ATTRIBUTEID = ?", name, attributeId);
        }
        if (description != null) {
            SDQueryUtil.execute("UPDATE Attributes SET DESCRIPTION = ? WHERE ATTRIBUTEID = ?", description, attributeId);
        }
        return attributeId;
    }

    public static void deleteAttributes(Long ciTypeId, Long attributeId, boolean deletable) {
        SDQueryUtil.execute("DELETE FROM CITypeAttribute WHERE ATTRIBUTEID = ? AND CITYPEID = ?", attributeId, ciTypeId);
        SDQueryUtil.execute("DELETE FROM Attributes WHERE ATTRIBUTEID = ?", attributeId);
        SDQueryUtil.execute("DELETE FROM PicklistValues WHERE ATTRIBUTEID = ?", attributeId);
    }
}
