// Stand-in for the service-desk platform's Entity: one V3 API entity as named in the registry file v3api-entities.json.
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.APIHandler;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Entity {
    private static final String REGISTRY = "v3api-entities.json";
    private static Map<String, Entity> byKey;

    private final String key;
    private final JSONObject def;
    private final Map<String, Field> fields = new LinkedHashMap<>();

    protected Entity(String key, JSONObject def) {
        this.key = key;
        this.def = def;
        JSONObject fieldDefs = def.optJSONObject("fields");
        JSONObject displayKeys = def.optJSONObject("display_keys");
        if (fieldDefs != null) {
            for (String name : fieldDefs.keySet()) {
                // "COLUMN" or "COLUMN|TYPE" or "COLUMN|TYPE|referred entity"; an empty column is a field without one.
                String[] parts = fieldDefs.getString(name).split("\\|", -1);
                // A column of another table than the entity's is written "Table.COLUMN".
                String column = parts[0].isEmpty() ? null : parts[0];
                String table = getTableName();
                if (column != null && column.contains(".")) {
                    table = column.substring(0, column.indexOf('.'));
                    column = column.substring(column.indexOf('.') + 1);
                }
                FieldType type = parts.length > 1 && !parts[1].isEmpty() ? FieldType.valueOf(parts[1]) : FieldType.STRING;
                String referred = parts.length > 2 && !parts[2].isEmpty() ? parts[2] : null;
                fields.put(name, new Field(this, name, table, column, type, referred, displayKeys == null ? null : displayKeys.optString(name, null)));
            }
        }
    }

    private static synchronized Map<String, Entity> registry() {
        if (byKey == null) {
            Map<String, Entity> map = new LinkedHashMap<>();
            try (InputStream in = Entity.class.getClassLoader().getResourceAsStream(REGISTRY)) {
                JSONObject all = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                for (String key : all.keySet()) {
                    JSONObject def = all.getJSONObject(key);
                    map.put(key, def.optBoolean("relationship") ? new ManyToManyRelationship(key, def) : new Entity(key, def));
                }
            } catch (Exception e) {
                throw new IllegalStateException("V3 API entity registry " + REGISTRY + " can't be read", e);
            }
            byKey = map;
        }
        return byKey;
    }

    /** The entity registered under this name (its key, or the "name" an entry gives). */
    public static Entity getByName(String name) {
        Map<String, Entity> map = registry();
        Entity entity = map.get(name);
        if (entity != null) {
            return entity;
        }
        for (Entity e : map.values()) {
            if (e.getName().equals(name)) {
                return e;
            }
        }
        return null;
    }

    /** The entities an additional field may refer to: the registry entries marked "referable". */
    public static List<Entity> getReferableEntities() {
        List<Entity> referable = new ArrayList<>();
        for (Entity e : registry().values()) {
            if (e.def.optBoolean("referable")) {
                referable.add(e);
            }
        }
        return referable;
    }

    /** The entity a path of plural names (e.g. "requests/worklogs" or "accounts") leads to. */
    public static Entity getByPath(String path) {
        for (Entity e : registry().values()) {
            if (path.equals(e.def.optString("path", null))) {
                return e;
            }
        }
        String last = path.substring(path.lastIndexOf('/') + 1);
        for (Entity e : registry().values()) {
            if (!e.def.has("path") && last.equals(e.getPluralName())) {
                return e;
            }
        }
        return null;
    }

    public String getName() {
        return def.optString("name", key);
    }

    public String getPluralName() {
        return def.optString("plural", getName() + "s");
    }

    public String getPath() {
        return def.optString("path", getPluralName());
    }

    public String getPersonalityName() {
        return getName();
    }

    public String getTableName() {
        return def.optString("table", null);
    }

    public String getPkColumn() {
        return def.optString("pk", null);
    }

    public List<String> getAllTables() {
        List<String> tables = new ArrayList<>();
        if (getTableName() != null) {
            tables.add(getTableName());
        }
        for (Field f : fields.values()) {
            // A sub-entity list's table is its entity's, not one of this entity's.
            if (f.getTableName() != null && !f.isSubEntity() && !tables.contains(f.getTableName())) {
                tables.add(f.getTableName());
            }
        }
        return tables;
    }

    /** Other tables of the entity and their column holding the entity's id ("joins": {"Table": "COLUMN"}). */
    public java.util.Map<String, String> getJoinedTables() {
        java.util.Map<String, String> joins = new LinkedHashMap<>();
        JSONObject j = def.optJSONObject("joins");
        if (j != null) {
            for (String table : j.keySet()) {
                joins.put(table, j.getString(table));
            }
        }
        return joins;
    }

    /** The values a new entity's fields hold when the input gives none ("defaults": {"field": value}). */
    public JSONObject getDefaults() {
        JSONObject defaults = def.optJSONObject("defaults");
        return defaults == null ? new JSONObject() : defaults;
    }

    public List<JSONObject> getFieldValidators() {
        List<JSONObject> list = new ArrayList<>();
        JSONArray arr = def.optJSONArray("field_validators");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                list.add(arr.getJSONObject(i));
            }
        }
        return list;
    }

    /** True when the table holds a collection field's rows (one per referred entity) rather than one row of the entity. */
    public boolean isCollectionTable(String table) {
        for (Field f : fields.values()) {
            if (f.isCollection() && table.equals(f.getTableName())) {
                return true;
            }
        }
        return false;
    }

    /** The column of a joined or collection table that holds the entity's id ("joins", else the entity's id column name). */
    public String getIdColumnOf(String table) {
        String col = getJoinedTables().get(table);
        return col != null ? col : getPkColumn();
    }

    public String getHistoryTable() {
        return def.optString("history_table", null);
    }

    public String getHistoryDiffTable() {
        return def.optString("history_diff_table", null);
    }

    public String getCacheKey() {
        return "v3api_" + key;
    }

    public boolean isDynamicEntity() {
        return false;
    }

    public Field getIdentifierField() {
        return fields.get("id");
    }

    public Field getFieldByName(String name) {
        return fields.get(name);
    }

    public List<Field> getFields() {
        return new ArrayList<>(fields.values());
    }

    public boolean isHistoryNeeded() {
        return getHistoryTable() != null;
    }

    public boolean isSubEntityHistoryNeeded() {
        return def.optBoolean("sub_entity_history", false);
    }

    /** True when the registry names the other entity as this one's base ("extends"), at any depth. */
    public boolean isDescendantOf(Entity other) {
        if (other == null) {
            return false;
        }
        for (Entity e = this; e != null; e = e.def.has("extends") ? getByName(e.def.getString("extends")) : null) {
            if (e.key.equals(other.key)) {
                return true;
            }
        }
        return false;
    }

    public String getClassName(String kind) {
        return def.optString(kind, null);
    }

    public List<String> getListenerClassNames() {
        List<String> names = new ArrayList<>();
        JSONArray arr = def.optJSONArray("listeners");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                names.add(arr.getString(i));
            }
        }
        return names;
    }

    /** Creates an instance of a registered class that takes this entity (or none) in its constructor. */
    public Object newInstance(String className) throws Exception {
        Class<?> cls = Class.forName(className);
        try {
            for (java.lang.reflect.Constructor<?> c : cls.getConstructors()) {
                Class<?>[] params = c.getParameterTypes();
                if (params.length == 1 && params[0].isInstance(this)) {
                    return c.newInstance(this);
                }
            }
            return cls.getDeclaredConstructor().newInstance();
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    public APIHandler getHandlerInstance() throws Exception {
        String cls = getClassName("handler");
        return (APIHandler) newInstance(cls == null ? "com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler" : cls);
    }

    public EntityBeanObject getNewBeanObject() throws Exception {
        String cls = getClassName("bean");
        EntityBeanObject bean = cls == null ? new EntityBeanObject() : (EntityBeanObject) newInstance(cls);
        bean.setEntity(this);
        return bean;
    }
}
