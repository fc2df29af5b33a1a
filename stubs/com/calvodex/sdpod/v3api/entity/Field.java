// Stand-in for the service-desk platform's Field: one field of an entity and the column behind it.
package com.calvodex.sdpod.v3api.entity;

public class Field {
    private final Entity entity;
    private final String name;
    private final String tableName;
    private final String columnName;
    private final FieldType fieldType;
    private final String referredEntity;
    private final String displayKey;

    /** displayKey: the message key of the field's label, as the registry names it ("display_keys"); null for none. */
    public Field(Entity entity, String name, String tableName, String columnName, FieldType fieldType, String referredEntity, String displayKey) {
        this.entity = entity;
        this.name = name;
        this.tableName = tableName;
        this.columnName = columnName;
        this.fieldType = fieldType;
        this.referredEntity = referredEntity;
        this.displayKey = displayKey;
    }

    public Entity getEntity() {
        return entity;
    }

    public String getName() {
        return name;
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public FieldType getFieldType() {
        return fieldType;
    }

    public String getReferredEntityName() {
        return referredEntity;
    }

    public String getDisplayKey() {
        return displayKey;
    }

    public String getDisplayValue() {
        return name;
    }

    public boolean isDynamicField() {
        return false;
    }

    public boolean isDummyColumn() {
        return columnName == null;
    }

    public boolean isCollection() {
        return fieldType == FieldType.COLLECTION;
    }

    public boolean isSubEntity() {
        return fieldType == FieldType.SUB_ENTITY;
    }

    public boolean isInternal() {
        return false;
    }

    public boolean isUDFFieldHolder() {
        return false;
    }
}
